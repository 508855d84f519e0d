/*
 * Checks the shared playback engine in two ways. The first test plays a track through
 * Robolectric's shadowed MediaPlayer and drives it through pause, resume, seek and stop. The
 * second broadcasts media-button key events and expects them to move a player device's OpenHome
 * playlist forward and back. That test needs the player device started and the OpenHome stack
 * acquired before any key is pressed, and it releases both in a finally block so later tests start
 * without them.
 */
package com.torlemex.musicbox.MediaController;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import devicestubs.PlayerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgPlaylist1;

/** The local playback engine and the media keys that drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {
    private static final String MORNING = "http://127.0.0.1/morning.mp3";

    @Test
    public void aTrackPlaysPausesResumesSeeksAndStops() throws Exception {
        // The shadow media player needs media info for each data source it is given; this
        // registers a 200000 ms duration with no preparation delay, so the track can be prepared
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MORNING), new ShadowMediaPlayer.MediaInfo(200000, 0));
        PlaybackController player = PlaybackController.getInstance();
        player.playTrack(new Channel(MORNING, "<DIDL-Lite><item><dc:title>Morning</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">" + MORNING + "</res></item></DIDL-Lite>", 1));
        // Playback starts asynchronously after playTrack returns, so the test polls instead of
        // asserting straight away.
        waitFor(player::isPlaying);

        player.togglePause();
        assertFalse(player.isPlaying());
        player.startPlayback();
        assertTrue(player.isPlaying());
        // The position is checked in the same units that seekTo takes, so 30 in gives 30 back once
        // the seek has landed.
        player.seekTo(30);
        waitFor(() -> player.getPosition() == 30);
        player.stopPlayback();
        assertTrue(player.isIdle());
    }

    /**
     * Sends a single key-down event as an ACTION_MEDIA_BUTTON broadcast limited to the app's own
     * package, so only the app's receivers see it, as they would a headset button.
     */
    private static void press(int keyCode) {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        RuntimeEnvironment.getApplication().sendBroadcast(button);
    }

    @Test
    public void nextAndPreviousKeysMoveThePlayersQueue() throws Exception {
        PlayerDevice device = PlayerDevice.start(RuntimeEnvironment.getApplication());
        OpenHomeStack stack = OpenHomeStack.getInstance(RuntimeEnvironment.getApplication());
        stack.acquire();
        try {
            // Waits for the control point to discover the started device as its local renderer,
            // then checks by UDN that it is that device.
            UpnpControlPoint.RendererDevice renderer = waitFor(() -> stack.getControlPoint().getLocalRenderer());
            assertEquals(device.getUdn(), renderer.getUdn());
            stack.getControlPoint().setPlayer(device.getUdn(), "");
            // Both the selected player renderer and its playlist proxy must exist before the queue
            // can be edited; the supplier yields null until they do.
            waitFor(() -> stack.getControlPoint().getPlayerRenderer() != null ? renderer.getPlaylistProxy() : null);
            CpProxyAvOpenhomeOrgPlaylist1 queue = new CpProxyAvOpenhomeOrgPlaylist1(renderer.getDevice());
            // Inserting after id 0 puts the track at the head of the queue, and the returned id
            // anchors the second insert, giving the order first then second.
            long first = queue.syncInsert(0, MORNING, "");
            long second = queue.syncInsert(first, "http://127.0.0.1/evening.mp3", "");
            // Makes the first track current, so NEXT should move to the second and PREVIOUS back
            // again.
            queue.syncSeekId(first);
            // The result is unused; the call only makes sure the shared controller exists before
            // the keys are pressed.
            PlaybackController.getInstance();

            press(KeyEvent.KEYCODE_MEDIA_NEXT);
            waitFor(() -> queue.syncId() == second);
            press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            waitFor(() -> queue.syncId() == first);
        } finally {
            // Runs even when a wait or an assertion fails, so the stack and the device never
            // outlive this test.
            stack.release();
            PlayerDevice.stop();
        }
    }
}
