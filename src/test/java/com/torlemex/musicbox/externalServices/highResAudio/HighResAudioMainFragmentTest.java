package com.torlemex.musicbox.externalServices.highResAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.torlemex.musicbox.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class HighResAudioMainFragmentTest {


    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
    }

    /** Logs in through the form and returns the user data kept, "" when refused. */
    private static String logIn(String username, String password) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HighResAudioMainFragment fragment = new HighResAudioMainFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        ((EditText) root.findViewById(R.id.username)).setText(username);
        ((EditText) root.findViewById(R.id.password)).setText(password);
        root.findViewById(R.id.confirm_login).performClick();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_highres), Context.MODE_PRIVATE);
        long end = System.currentTimeMillis() + 30000;
        while (prefs.getString(activity.getString(R.string.pref_highres_userdata), "").isEmpty()
                && root.findViewById(R.id.confirm_login).isEnabled() == false && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return prefs.getString(activity.getString(R.string.pref_highres_userdata), "");
    }

    @Test
    public void loginKeepsTheAccountsUserData() throws Exception {
        assertTrue(logIn("frank@example.org", "lossless").contains("\"userID\":77"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        assertEquals("", logIn("frank@example.org", "lossy"));
    }
}
