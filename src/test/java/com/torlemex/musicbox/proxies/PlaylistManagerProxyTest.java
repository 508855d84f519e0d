/*
 * Starts the app's provider service with the OpenHomeStack and finds its own media server among
 * the control point's servers by device UUID. It then drives PlaylistManagerProxy through a full
 * cycle: create a playlist, insert tracks, read them back, find the playlist in the
 * ContentDirectory, and remove it. The calls report through callbacks or listeners, so results are
 * collected in one-slot queues or arrays and awaited with waitFor or a 30-second poll. A second
 * test checks that inserting past the track limit reports how many tracks went in.
 */
package com.torlemex.musicbox.proxies;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlemex.musicbox.UpnpMedia.DidlObject;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored playlists on the app's own media server, as the playlist screens keep them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerProxyTest {
    private OpenHomeStack stack;
    private UpnpControlPoint.ServerDevice server;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        stack = OpenHomeStack.getInstance(RuntimeEnvironment.getApplication());
        stack.startProviderService();
        stack.setSeenPlato(true);
        stack.acquire();
        UpnpControlPoint controlPoint = stack.getControlPoint();
        String udn = OpenHomeService.getInstance().getDeviceUuid();
        // The server list can hold any server on the network; only the one whose UDN matches this
        // process's device is used.
        server = waitFor(() -> {
            for (UpnpControlPoint.ServerDevice s : controlPoint.getServers())
                if (s.getUdn().equals(udn))
                    return s;
            return null;
        });
    }

    @After
    public void tearDown() {
        stack.stopProviderService();
        stack.release();
    }

    @Test
    public void aPlaylistSavedWithTracksIsListedAndReadBack() throws Exception {
        PlaylistManagerProxy playlists = server.getPlaylistManagerProxy();
        BlockingQueue<Integer> created = new ArrayBlockingQueue<>(1);
        // created::add receives the new playlist's id; poll returns null if none arrives within 30
        // seconds.
        playlists.addItem("Evening mix", created::add);
        Integer id = created.poll(30, TimeUnit.SECONDS);
        assertNotNull(id);
        String first = "<DIDL-Lite><item id=\"Mu/Al/1/1\"><dc:title>Morning</dc:title>"
                + "<res>http://127.0.0.1/1.mp3</res></item></DIDL-Lite>";
        String second = first.replace("Morning", "Evening").replace("1/1", "1/2").replace("1.mp3", "2.mp3");
        // A one-element array lets the lambda write the count; -1 means no callback yet.
        int[] inserted = new int[]{-1};
        playlists.insertTracks(id, new ArrayList<>(Arrays.asList(first, second)), count -> inserted[0] = count);
        waitFor(() -> inserted[0] == 2);
        // Expects this to be the only playlist, carrying the name given at creation.
        waitFor(() -> playlists.getItems().size() == 1 && "Evening mix".equals(playlists.getItems().get(0).getName()));

        BlockingQueue<List<PlayListChannel>> tracks = new ArrayBlockingQueue<>(1);
        // The listener is set before readTracks, whose tracks arrive through onChannelsChanged.
        playlists.setChannelListener(new ChannelSource.ChannelListener() {
            public void onChannelSelected(int index) {
            }

            public void onChannelsChanged(int index, String name, ArrayList<PlayListChannel> items) {
                tracks.add(items);
            }
        });
        playlists.readTracks(id);
        List<PlayListChannel> read = tracks.poll(30, TimeUnit.SECONDS);
        assertNotNull(read);
        assertEquals(2, read.size());
        assertTrue(read.get(0).getMetadata().contains("Morning"));

        // the ContentDirectory lists the same playlists under Mu/Pl
        ContentDirectoryProxyImpl contentDirectory = server.getContentDirectoryProxy();
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        contentDirectory.startBrowse("Mu/Pl", "BrowseDirectChildren", 0, 100, "",
                handle -> result.add(contentDirectory.finishBrowse(handle).getResult()));
        String didl = result.poll(30, TimeUnit.SECONDS);
        assertNotNull(didl);
        List<DidlObject> listed = DidlObject.parseDidl(didl);
        // The playlist's name is checked through getArtist of the first listed object, with the
        // whole DIDL as the failure message.
        assertEquals(didl, "Evening mix", listed.get(0).getArtist());

        // Removing the playlist leaves the store empty, which the wait confirms.
        playlists.removeItem(id);
        waitFor(() -> playlists.getItems().isEmpty());
    }

    @Test
    public void savingIntoAFullPlaylistStopsAndTellsHowManyWentIn() throws Exception {
        PlaylistManagerProxy playlists = server.getPlaylistManagerProxy();
        BlockingQueue<Integer> created = new ArrayBlockingQueue<>(1);
        playlists.addItem("Long list", created::add);
        Integer id = created.poll(30, TimeUnit.SECONDS);
        assertNotNull(id);
        ArrayList<String> tracks = new ArrayList<>();
        // The bound is inclusive, so the list holds getMaxTracks()+1 tracks. With a limit of 1000
        // it holds 1001, and the callback must report 1000.
        for (int i = 0; i <= com.torlemex.musicbox.playlist.PlaylistManager.getInstance().getMaxTracks(); i++)
            tracks.add("<DIDL-Lite><item id=\"Mu/Tr/" + i + "\"><dc:title>" + i + "</dc:title></item></DIDL-Lite>");
        int[] inserted = new int[]{-1};
        playlists.insertTracks(id, tracks, count -> inserted[0] = count);
        // Waits for any reported count; the assertion below checks the value.
        waitFor(() -> inserted[0] >= 0);
        assertEquals(tracks.size() - 1, inserted[0]);
    }
}
