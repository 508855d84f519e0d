/*
 * Starts the PlayerDevice stub, selects it as the player, and inserts two tracks at index 0
 * through PlaylistProxy2, then checks the ids and track info that come back. Because each insert
 * goes to index 0, the track added later is expected first, so ids and entries come back in the
 * reverse of insertion order.
 */
package com.torlemex.musicbox.proxies;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import devicestubs.PlayerDevice;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The play queue of the box's player, through the control point as the app chooses the player. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistProxy2Test {
    private PlayerDevice player;
    private OpenHomeStack stack;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        player = PlayerDevice.start(context);
        stack = OpenHomeStack.getInstance(context);
        stack.acquire();
    }

    @After
    public void tearDown() {
        stack.release();
        PlayerDevice.stop();
    }

    @Test
    public void theIdArrayDecodesToTheIdsOfTheInsertedTracksInOrder() throws Exception {
        UpnpControlPoint controlPoint = stack.getControlPoint();
        waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        controlPoint.setPlayer(player.getUdn(), "");
        PlaylistProxy2 playlist = waitFor(() -> controlPoint.getPlayerRenderer() == null ? null
                : controlPoint.getPlayerRenderer().getPlaylistProxy());

        playlist.addTrack(0, "http://127.0.0.1/first.mp3", "", false);
        // Waits for one id before the second insert, so that insert is made against a playlist
        // already holding the first track.
        waitFor(() -> playlist.getTrackIds(true).size() == 1 ? true : null);
        playlist.addTrack(0, "http://127.0.0.1/second.mp3", "", false);
        // getTrackIds(true) is used for waiting on both ids; the list then read with false is the
        // one checked.
        ArrayList<Integer> ids = waitFor(() -> playlist.getTrackIds(true).size() == 2 ? playlist.getTrackIds(false) : null);

        // Index 0 holds a larger id than index 1, which fits the later track standing first and
        // ids rising with each insert.
        assertTrue(ids.get(1) < ids.get(0));
        String tracks = playlist.getTrackInfo(ids);
        // Splitting on "<Entry>" yields one more piece than there are entries, hence the minus
        // one.
        assertEquals(2, tracks.split("<Entry>").length - 1);
        assertTrue(tracks.indexOf("second.mp3") < tracks.indexOf("first.mp3"));
    }
}
