/*
 * Checks that a login stored in CredentialsManager signs the box in through TidalClient, against
 * web services started once for the class. A correct stored password gives a non-empty session and
 * user id 501, and a wrong one gives an empty string.
 */
package com.torlemex.musicbox.externalServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torlemex.musicbox.externalServices.Tidal.TidalClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class CredentialsManagerTest {


    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
        // the shared client may have been built before the stand-in was named
        java.lang.reflect.Field instance = TidalClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new TidalClient());
    }

    /**
     * Stores the password for the host, logs the shared client out so no earlier session remains,
     * then logs in from the stored credentials and returns the session string.
     */
    private static String loginHeldOnTheBox(String password) {
        CredentialsManager credentials = CredentialsManager.getInstance();
        credentials.setPassword(CredentialsManager.TIDAL_HOST, "ann@example.org", password);
        TidalClient.getInstance().logout();
        return credentials.login(CredentialsManager.TIDAL_HOST, null);
    }

    @Test
    public void storedLoginSignsTheBoxIn() {
        assertFalse(loginHeldOnTheBox("harbour").isEmpty());
        assertEquals("501", TidalClient.getInstance().getUserId());
    }

    @Test
    public void storedWrongPasswordGivesNoSession() {
        assertEquals("", loginHeldOnTheBox("river"));
    }
}
