/*
 * Starts a player device and the app with a media content provider, then feeds VoiceCmdManager a
 * recognizer result saying "play" and an artist. It checks that the artist's tracks reach the
 * player's queue and that the app switches to tab 2.
 */
package com.torlemex.musicbox.VoiceCmd;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.proxies.PlaylistProxy2;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class VoiceCmdManagerTest {

    @After
    public void stopPlayer() {
        // Runs after each test, failed or not, so the player device does not outlive it.
        PlayerDevice.stop();
    }

    @Test
    public void playArtistQueuesTheArtistsTracksAndShowsNowPlaying() throws Exception {
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        PlayerDevice player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        // The EULA flag, the player's UDN as renderer and the DRIVE drawer position are written
        // with commit, so they are stored before MainActivity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("MasterConfig_eula_status", true).putString("SelectedUpnpRenderer", player.getUdn())
                .putInt("NavDrawerPosition", MainActivity.NavDrawerPosition.DRIVE.getCode()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpnpControlPoint cp = activity.getUpnpMediaManager();
        // Yields the queue only once both the player's renderer and the chosen media server are
        // known to the control point.
        PlaylistProxy2 queue = waitFor(() -> cp.getPlayerRenderer() != null && cp.getServer(cp.getServerUdn()) != null
                ? cp.getPlayerRenderer().getPlaylistProxy() : null);

        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Collections.singletonList("play Ada Quartet")));
        new VoiceCmdManager(activity).handleActivityResult(100, Activity.RESULT_OK, heard);
        // Advances the main looper by 20 ms, so posted and delayed work from handling the result
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        // Three tracks by the artist end up queued.
        waitFor(() -> queue.getTrackIds(true).size() == 3);
        waitFor(() -> activity.getSupportActionBar().getSelectedNavigationIndex() == 2);
        String tracks = queue.getTrackInfo(queue.getTrackIds(false));
        // The queued track info names two of the artist's track titles.
        assertEquals(true, tracks.contains("Morning") && tracks.contains("Opening"));
    }
}
