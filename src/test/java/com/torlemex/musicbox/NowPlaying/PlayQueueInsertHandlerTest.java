/*
 * Tests PlayQueueInsertHandler against a player device through the shared OpenHomeStack. Setup
 * starts the player and acquires the stack, and teardown releases the stack before stopping the
 * player. The test chooses the player and seeds its queue with one track. It then queues a
 * two-track album with PLAYNOW and a single track with ADDTOPLAYLIST, reading the queue back
 * through PlaylistProxy2 and the current track id through a separate OpenHome Playlist proxy.
 */
package com.torlemex.musicbox.NowPlaying;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.PlayAction;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.playlist.PlaylistUtils;
import com.torlemex.musicbox.proxies.PlaylistProxy2;

import devicestubs.PlayerDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgPlaylist1;

@RunWith(RobolectricTestRunner.class)
public class PlayQueueInsertHandlerTest {
    private PlayerDevice player;
    private OpenHomeStack stack;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        player = PlayerDevice.start(context);
        stack = OpenHomeStack.getInstance(context);
        // Acquiring the stack here is paired with the release in tearDown.
        stack.acquire();
    }

    @After
    public void tearDown() {
        stack.release();
        PlayerDevice.stop();
    }

    private static TrackItem track(String name) {
        // Each resource URI ends in the track's name plus ".mp3", which is the part that queue()
        // reads back.
        TrackItem track = new TrackItem(name, name, "Blue Hours", 200, 1, "Ada Quartet", "Ada Quartet");
        track.addResource(new MediaResource("http://127.0.0.1/" + name + ".mp3", "http-get:*:audio/mpeg:*", 1000,
                200000, 320000, 2, 44100, 16, null));
        return track;
    }

    private static String queue(PlaylistProxy2 playlist, int size) throws Exception {
        // Waits until the queue holds exactly size ids, then fetches the ids again to read their
        // track info.
        ArrayList<Integer> ids = waitFor(() -> playlist.getTrackIds(true).size() == size ? playlist.getTrackIds(true) : null);
        ArrayList<String> uris = new ArrayList<>();
        for (PlayListChannel channel : PlaylistUtils.xmlToTrackList(playlist.getTrackInfo(ids)))
            uris.add(channel.getUri().substring(channel.getUri().lastIndexOf('/') + 1));
        return uris.toString();
    }

    @Test
    public void playNowQueuesAnAlbumInOrderAndJumpsToItAndAddOnlyAppends() throws Exception {
        UpnpControlPoint controlPoint = stack.getControlPoint();
        UpnpControlPoint.RendererDevice renderer = waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        controlPoint.setPlayer(player.getUdn(), "");
        PlaylistProxy2 playlist = waitFor(() -> controlPoint.getPlayerRenderer() != null ? renderer.getPlaylistProxy() : null);
        // Seeds the queue with one track, so the checks below show the album going in after it
        // rather than replacing it.
        playlist.addTrack(0, "http://127.0.0.1/old.mp3", "", false);
        queue(playlist, 1);

        CpProxyAvOpenhomeOrgPlaylist1 box = new CpProxyAvOpenhomeOrgPlaylist1(renderer.getDevice());

        List<MediaItem> album = Arrays.asList(track("morning"), track("evening"));
        new PlayQueueInsertHandler(renderer, PlayAction.PLAYNOW).queryItems(album);
        assertEquals("[old.mp3, morning.mp3, evening.mp3]", queue(playlist, 3));
        // Index 1 is the first album track, right after the seeded one.
        long morning = playlist.getTrackIds(true).get(1);
        // PLAYNOW should move the player's current track to the first inserted track.
        waitFor(() -> box.syncId() == morning);

        new PlayQueueInsertHandler(renderer, PlayAction.ADDTOPLAYLIST).queryItem(track("night"));
        // ADDTOPLAYLIST appends the track at the end of the queue.
        assertEquals("[old.mp3, morning.mp3, evening.mp3, night.mp3]", queue(playlist, 4));
        // The current track must stay on "morning", so adding a track does not jump to it.
        assertEquals(morning, box.syncId());
    }
}
