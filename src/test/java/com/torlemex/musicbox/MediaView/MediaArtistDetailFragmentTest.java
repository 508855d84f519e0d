package com.torlemex.musicbox.MediaView;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.child;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.names;
import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The artist list of the library tab and an artist's page, on the app's own server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class MediaArtistDetailFragmentTest {

    @Test
    public void anArtistOpensWithItsAlbums() throws Exception {
        MainActivity activity = MediaGridFragmentTest.startApp();
        child(activity, MediaGridFragment.class);
        MediaViewFragment library = (MediaViewFragment) activity.getTabAdapter().getTabFragment(0);
        ((Spinner) library.getView().findViewById(R.id.media_view_type)).setSelection(0);
        MediaGridFragment artists = waitFor(() -> {
            MediaGridFragment grid = child(activity, MediaGridFragment.class);
            return grid.items != null && grid.items.size() == 2 && grid.items.get(0) instanceof ArtistItem ? grid : null;
        });
        assertEquals("[Ada Quartet, Ben Lane]", names(artists.items).toString());

        ((AbsListView) artists.getView().findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
        MediaArtistDetailFragment artist = child(activity, MediaArtistDetailFragment.class);
        ListAdapter grid = ((AbsListView) artist.getView().findViewById(R.id.mediaView_albumList)).getAdapter();
        List<MediaItem> albums = new ArrayList<>();
        waitFor(() -> {
            albums.clear();
            for (int i = 0; i < grid.getCount(); i++)
                if (grid.getItem(i) instanceof AlbumItem)
                    albums.add((AlbumItem) grid.getItem(i));
            return albums.size() == 2;
        });
        assertEquals("[Blue Hours, Live Set]", names(albums).toString());
    }
}
