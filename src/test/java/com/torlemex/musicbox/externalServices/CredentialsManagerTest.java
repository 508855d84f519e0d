package com.torlemex.musicbox.externalServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torlemex.musicbox.externalServices.Tidal.TidalClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webstubs.TidalServer;

@RunWith(RobolectricTestRunner.class)
public class CredentialsManagerTest {

    private static TidalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = (TidalServer) new TidalServer().start();
        System.setProperty("musicbox.tidal.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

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
