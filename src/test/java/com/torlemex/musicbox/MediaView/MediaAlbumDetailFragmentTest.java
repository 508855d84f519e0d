/*
 * Drives the app's own UI: an album is opened from the album grid, and its tracks are played on a
 * player device started before the app. openFirstAlbum is shared with other tests; it clicks the
 * first album and waits until its list shows two tracks. The play tests select the player first
 * and then read its queue back through the playlist proxy to check what was added and in which
 * order.
 */
package com.torlemex.musicbox.MediaView;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.child;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.names;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AbsListView;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.proxies.PlaylistProxy2;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An album of the app's own server opened from the album grid, played on the stand-in player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class MediaAlbumDetailFragmentTest {
    private MainActivity activity;
    private PlayerDevice player;

    @Before
    public void start() {
        // The player device is started before the app, and it is stopped again after every test.
        player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        activity = MediaGridFragmentTest.startApp();
    }

    @After
    public void stop() {
        PlayerDevice.stop();
    }

    /** Opens the first album of the grid and waits for its tracks. */
    public static MediaAlbumDetailFragment openFirstAlbum(MainActivity activity, List<MediaItem> tracks) throws Exception {
        // Fills the caller's list with the album's tracks and returns the detail fragment, so
        // callers can use either one.
        MediaGridFragment grid = child(activity, MediaGridFragment.class);
        // The grid fills asynchronously; three albums means loading is done.
        waitFor(() -> grid.items.size() == 3);
        AbsListView view = grid.getView().findViewById(R.id.gridView1);
        // Clicking position 0 opens the first album's detail fragment.
        view.performItemClick(null, 0, 0);

        MediaAlbumDetailFragment album = child(activity, MediaAlbumDetailFragment.class);
        ListView list = album.getView().findViewById(R.id.mediaView_trackList);
        // Rebuilds the list on each poll and keeps only TrackItem rows, since the adapter may hold
        // other rows as well; two tracks means the album has loaded.
        waitFor(() -> {
            tracks.clear();
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) instanceof TrackItem)
                    tracks.add((TrackItem) list.getAdapter().getItem(i));
            return tracks.size() == 2;
        });
        return album;
    }

    @Test
    public void anAlbumOpensItsTracks() throws Exception {
        List<MediaItem> tracks = new ArrayList<>();
        openFirstAlbum(activity, tracks);
        assertEquals("[Morning, Evening]", names(tracks).toString());
    }

    @Test
    public void playAllQueuesTheAlbumInOrderAndShowsNowPlaying() throws Exception {
        // Selects the started device as the player and returns the proxy used to read its queue.
        PlaylistProxy2 playlist = MediaGridFragmentTest.usePlayer(activity, player);
        MediaAlbumDetailFragment album = openFirstAlbum(activity, new ArrayList<>());
        album.getView().findViewById(R.id.mediaView_playAll).performClick();

        // Play All queues both tracks in album order, read back here as two entries.
        assertEquals("[Morning, Evening]", MediaGridFragmentTest.queue(playlist, 2));
        // Waits for navigation tab 2, where the app lands after Play All.
        waitFor(() -> activity.getSupportActionBar().getSelectedNavigationIndex() == 2);
    }

    @Test
    public void aLongPressOffersThePlayOptionsAndAddAppendsTheTrack() throws Exception {
        PlaylistProxy2 playlist = MediaGridFragmentTest.usePlayer(activity, player);
        MediaAlbumDetailFragment album = openFirstAlbum(activity, new ArrayList<>());
        ListView list = album.getView().findViewById(R.id.mediaView_trackList);
        // List position 2 holds Evening, as the one-entry queue checked at the end shows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // Idling the main looper lets the dialog fragment be shown before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();

        MediaSelectDialogFragment options = (MediaSelectDialogFragment) album.getParentFragmentManager().findFragmentByTag("dialog");
        RadioGroup choices = options.getDialog().findViewById(R.id.MediaSelectDialog_radio);
        // The options are filled in asynchronously; a visible Play From Here means the dialog is
        // ready.
        waitFor(() -> choices.findViewById(R.id.MediaSelectDialog_PlayFromHere).getVisibility() == View.VISIBLE);
        choices.findViewById(R.id.MediaSelectDialog_AddToList).performClick();

        // Add To List appends only the pressed track, so the queue holds just Evening.
        assertEquals("[Evening]", MediaGridFragmentTest.queue(playlist, 1));
    }
}
