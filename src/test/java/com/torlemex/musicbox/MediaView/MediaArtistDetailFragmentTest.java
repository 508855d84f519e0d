/*
 * Drives the app from startup to an artist's page and checks what that page shows. openArtist
 * starts the app and waits for the library tab's first grid. It then switches the view-type
 * spinner to its first entry and waits for a grid of two ArtistItems before clicking one. Each
 * test then reads the album list adapter of the MediaArtistDetailFragment that opens. The second
 * test starts WebServices before the app so the artist page can fetch a biography, which it reads
 * from the adapter's first row.
 */
package com.torlemex.musicbox.MediaView;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.child;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.names;
import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import webstubs.WebServices;

/** The artist list of the library tab and an artist's page, on the app's own server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class MediaArtistDetailFragmentTest {

    /** Opens the library tab's artist list and the artist at position. */
    private static MediaArtistDetailFragment openArtist(int position) throws Exception {
        MainActivity activity = MediaGridFragmentTest.startApp();
        // Waits for the initial grid, so the library tab's view and spinner exist before they are
        // used.
        child(activity, MediaGridFragment.class);
        MediaViewFragment library = (MediaViewFragment) activity.getTabAdapter().getTabFragment(0);
        ((Spinner) library.getView().findViewById(R.id.media_view_type)).setSelection(0);
        MediaGridFragment artists = waitFor(() -> {
            MediaGridFragment grid = child(activity, MediaGridFragment.class);
            // The page stays a MediaGridFragment across the spinner change, so the count of two
            // and the type of the first item tell the artist list apart from the grid shown before
            // it.
            return grid.items != null && grid.items.size() == 2 && grid.items.get(0) instanceof ArtistItem ? grid : null;
        });
        assertEquals("[Ada Quartet, Ben Lane]", names(artists.items).toString());

        ((AbsListView) artists.getView().findViewById(R.id.gridView1)).performItemClick(null, position, position);
        // The click position picks an artist in the order asserted above, so 0 opens the first
        // name and 1 the second.
        return child(activity, MediaArtistDetailFragment.class);
    }

    @Test
    public void anArtistOpensWithItsAlbums() throws Exception {
        MediaArtistDetailFragment artist = openArtist(0);
        ListAdapter grid = ((AbsListView) artist.getView().findViewById(R.id.mediaView_albumList)).getAdapter();
        List<MediaItem> albums = new ArrayList<>();
        // The list is cleared and rebuilt on each check, so rows counted by an earlier check are
        // not added twice; only AlbumItem rows count, and other rows of the adapter are skipped.
        waitFor(() -> {
            albums.clear();
            for (int i = 0; i < grid.getCount(); i++)
                if (grid.getItem(i) instanceof AlbumItem)
                    albums.add((AlbumItem) grid.getItem(i));
            return albums.size() == 2;
        });
        assertEquals("[Blue Hours, Live Set]", names(albums).toString());
    }

    @Test
    public void anArtistKnownToLastFmShowsItsBioAsPlainText() throws Exception {
        WebServices.start();
        AbsListView grid = openArtist(1).getView().findViewById(R.id.mediaView_albumList);
        // Row 0 of the adapter holds the biography view; getView builds that row fresh, with no
        // recycled view.
        TextView bio = waitFor(() -> grid.getAdapter()).getView(0, null, grid).findViewById(R.id.mediaView_artistBio);
        waitFor(() -> bio.getText().length() > 0);
        // The expected text has no markup and no space before the link label, so the biography and
        // its read-more label are joined as plain characters.
        assertEquals("Ben Lane plays night blues.Read more", bio.getText().toString());
    }
}
