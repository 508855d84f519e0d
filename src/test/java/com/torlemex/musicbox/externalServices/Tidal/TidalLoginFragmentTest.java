/*
 * Drives TidalLoginFragment as a user would: it fills the two form fields in a Robolectric
 * activity, clicks the confirm button and waits until the login has settled. The outcome is read
 * from CredentialsManager, which is cleared before each attempt. After an accepted login the
 * stored account's user name is the one typed in, and after a refused login it is empty. Before
 * any test, the private static field instance of TidalClient is replaced with a client built after
 * WebServices.start.
 */
package com.torlemex.musicbox.externalServices.Tidal;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.externalServices.CredentialsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class TidalLoginFragmentTest {

    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
        // the shared client may have been built before the stand-in was named
        java.lang.reflect.Field instance = TidalClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new TidalClient());
    }

    /** Logs in through the form; returns the user name the box keeps for the service. */
    private static String logIn(String password) throws Exception {
        // Cleared first so that a user name stored by an earlier test cannot satisfy the wait or
        // the returned result.
        CredentialsManager.getInstance().clearCredentials(CredentialsManager.TIDAL_HOST);
        // setup() takes the activity from creation to resumed, so the fragment can be added with
        // commitNow and its view exists as soon as that call returns.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TidalLoginFragment fragment = new TidalLoginFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        ((EditText) root.findViewById(R.id.username)).setText("ann@example.org");
        ((EditText) root.findViewById(R.id.password)).setText(password);
        View confirm = root.findViewById(R.id.confirm_login);
        // The click starts the login, which completes asynchronously.
        confirm.performClick();
        // a refused login enables the button again; an accepted one keeps it disabled
        waitFor(() -> !CredentialsManager.getInstance().getAccount(CredentialsManager.TIDAL_HOST).username.isEmpty()
                || confirm.isEnabled());
        // Read only after the wait, so it reflects the settled outcome: the typed user name or an
        // empty string.
        return CredentialsManager.getInstance().getAccount(CredentialsManager.TIDAL_HOST).username;
    }

    @Test
    public void loginKeepsTheAccountForTheBox() throws Exception {
        // An accepted password leaves the typed user name stored.
        assertEquals("ann@example.org", logIn("harbour"));
    }

    @Test
    public void wrongPasswordKeepsNoAccount() throws Exception {
        // A refused password leaves the cleared, empty user name in place.
        assertEquals("", logIn("river"));
    }
}
