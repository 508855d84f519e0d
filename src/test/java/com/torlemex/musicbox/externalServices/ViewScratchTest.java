package com.torlemex.musicbox.externalServices;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class ViewScratchTest {
    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { Shadows.shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
    }
    static void dump(View v, String indent, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        b.append(indent).append(v.getClass().getSimpleName());
        if (v instanceof TextView) b.append(" '").append(((TextView) v).getText()).append("'");
        b.append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ", b);
    }
    @Test
    public void views() throws Exception {
        WebServices.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("SeenPlato", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment[] fs = {new com.torlemex.musicbox.externalServices.Qobuz.QobuzLoginFragment(),
            com.torlemex.musicbox.externalServices.Tidal.TidalViewFragment.newInstance(),
            new com.torlemex.musicbox.externalServices.Qobuz.QobuzViewFragment(),
            new com.torlemex.musicbox.externalServices.Spotify.SpotifyViewFragment(),
            new com.torlemex.musicbox.externalServices.YouTube.YouTubeViewFragment()};
        for (Fragment f : fs) {
            try {
                activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
                idle(1500);
                if (f instanceof com.torlemex.musicbox.externalServices.Qobuz.QobuzLoginFragment) {
                    ((EditText) f.getView().findViewById(R.id.username)).setText("bob@example.org");
                    ((EditText) f.getView().findViewById(R.id.password)).setText("violin");
                    f.getView().findViewById(R.id.confirm_login).performClick();
                    idle(3000);
                    System.out.println("DBG qobuz account " + CredentialsManager.getInstance().getAccount(CredentialsManager.QOBUZ_HOST).username);
                }
                StringBuilder b = new StringBuilder();
                dump(f.getView(), "", b);
                System.out.println("DBG " + f.getClass().getSimpleName() + "\n" + b);
                activity.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
            } catch (Throwable t) {
                System.out.println("DBG " + f.getClass().getSimpleName() + " threw " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
