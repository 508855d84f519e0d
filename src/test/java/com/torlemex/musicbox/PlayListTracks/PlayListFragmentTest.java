/*
 * End-to-end test of the play-queue tab. It fills the player's queue with three tracks, then calls
 * the drag-sort list's private drop and remove listeners as gestures would. It checks each change
 * both on the player, through PlaylistProxy2, and in the list adapter. It then makes a new
 * playlist on the app's own playlist server, hands its id to the fragment and reads the playlist
 * back through a channel listener. The helpers turn track-info XML and adapter contents into "[A,
 * B]"-style title lists for comparison.
 */
package com.torlemex.musicbox.PlayListTracks;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.playlist.PlaylistUtils;
import com.torlemex.musicbox.proxies.ChannelSource;
import com.torlemex.musicbox.proxies.PlaylistManagerProxy;
import com.torlemex.musicbox.proxies.PlaylistProxy2;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The player's play queue tab: a track dragged to another place, one swiped away, and the queue saved as a playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class PlayListFragmentTest {
    @After
    public void stop() {
        PlayerDevice.stop();
    }

    /**
     * Builds a minimal DIDL-Lite item whose id and title are both the given title and whose
     * resource URI ends in that title plus ".mp3".
     */
    private static String didl(String title) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<item id=\"" + title + "\"><dc:title>" + title + "</dc:title><res>http://127.0.0.1/" + title
                + ".mp3</res></item></DIDL-Lite>";
    }

    /**
     * Parses the player's track-info XML into channels and lists their titles in order.
     */
    private static String titles(String trackInfo) {
        List<String> titles = new ArrayList<>();
        for (PlayListChannel channel : PlaylistUtils.xmlToTrackList(trackInfo))
            titles.add(channel.getTitle());
        return titles.toString();
    }

    /**
     * Lists the titles the adapter currently shows, in adapter order.
     */
    private static String shown(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((PlayListChannel) adapter.getItem(i)).getTitle());
        return titles.toString();
    }

    /**
     * Reads a private field of DragSortListView by reflection. getDeclaredField throws
     * NoSuchFieldException if no field has that name.
     */
    private static Object listener(DragSortListView list, String name) throws Exception {
        Field field = DragSortListView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(list);
    }

    @Test
    public void theQueueIsReorderedTrimmedAndSavedAsAPlaylist() throws Exception {
        PlayerDevice player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        MainActivity activity = MediaGridFragmentTest.startApp();
        UpnpControlPoint controlPoint = activity.getUpnpMediaManager();
        UpnpControlPoint.RendererDevice renderer = waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        controlPoint.setPlayer(player.getUdn(), "");
        PlaylistProxy2 playlist = waitFor(() -> controlPoint.getPlayerRenderer() != null ? renderer.getPlaylistProxy() : null);
        // Each track is added at position 0. Adding C, B and A in turn is expected to give the
        // queue [A, B, C].
        for (String title : new String[]{"C", "B", "A"}) {
            int size = playlist.getTrackIds(true).size();
            playlist.addTrack(0, "http://127.0.0.1/" + title + ".mp3", didl(title), false);
            // Each insert is confirmed before the next one is sent, so the three inserts keep
            // their order.
            waitFor(() -> playlist.getTrackIds(true).size() == size + 1);
        }

        // Tab 1 is the play-queue fragment.
        PlayListFragment queue = (PlayListFragment) activity.getTabAdapter().getTabFragment(1);
        DragSortListView list = queue.getView().findViewById(R.id.trackList);
        waitFor(() -> "[A, B, C]".equals(shown(list.getAdapter())));

        ((DragSortListView.DropListener) listener(list, "mDropListener")).drop(2, 0);
        // Drop(2, 0) moves the third item to the top: [A, B, C] becomes [C, A, B], checked first
        // on the player and then on screen.
        waitFor(() -> "[C, A, B]".equals(titles(playlist.getTrackInfo(playlist.getTrackIds(true)))));
        waitFor(() -> "[C, A, B]".equals(shown(list.getAdapter())));
        ((DragSortListView.RemoveListener) listener(list, "mRemoveListener")).remove(1);
        // Remove(1) drops the item at index 1: [C, A, B] becomes [C, B].
        waitFor(() -> "[C, B]".equals(titles(playlist.getTrackInfo(playlist.getTrackIds(true)))));
        waitFor(() -> "[C, B]".equals(shown(list.getAdapter())));

        // saved as a playlist on the box, as PlaylistNewDialog hands back the new playlist's id
        controlPoint.setPlaylistServer(OpenHomeService.getInstance().getDeviceUuid(), "");
        // Waits until the chosen playlist server has a PlaylistManagerProxy.
        PlaylistManagerProxy store = waitFor(() -> controlPoint.getPlaylistServer() != null
                ? controlPoint.getPlaylistServer().getPlaylistManagerProxy() : null);
        // The id stays at -1 until the addItem callback sets it, so the wait below ends only on a
        // real id.
        AtomicInteger id = new AtomicInteger(-1);
        store.addItem("Saved queue", id::set);
        waitFor(() -> id.get() > 0);
        // Hands the new id to the fragment as the new-playlist dialog would, and the fragment is
        // expected to copy the queue into that playlist.
        queue.onDialogResult(id.get());
        AtomicReference<String> saved = new AtomicReference<>("");
        // The listener records the titles of each channel list the store reports.
        store.setChannelListener(new ChannelSource.ChannelListener() {
            public void onChannelSelected(int index) {
            }

            public void onChannelsChanged(int index, String name, ArrayList<PlayListChannel> items) {
                List<String> titles = new ArrayList<>();
                for (PlayListChannel channel : items)
                    titles.add(channel.getTitle());
                saved.set(titles.toString());
            }
        });
        // Re-reads the playlist's tracks on every attempt until the listener reports [C, B].
        waitFor(() -> {
            store.readTracks(id.get());
            return "[C, B]".equals(saved.get());
        });
    }
}
