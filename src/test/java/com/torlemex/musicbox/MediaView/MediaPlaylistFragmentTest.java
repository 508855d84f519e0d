/*
 * Opens a streaming playlist page inside the running app and checks its list and header.
 * WebServices starts before the app, and the client logs in before the page opens, so the page can
 * load the playlist's items. The page is pushed straight onto the library tab's back stack from a
 * PlaylistItem. The test then waits for three MediaItem rows, two tracks and a video, and reads
 * the playlist name.
 */
package com.torlemex.musicbox.MediaView;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.child;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.names;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.externalServices.Tidal.TidalClient;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import webstubs.WebServices;

/** A streaming service's playlist opened in the library tab lists its items. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class MediaPlaylistFragmentTest {

    @Test
    public void aTidalPlaylistListsItsTracksAndVideos() throws Exception {
        WebServices.start();
        MainActivity activity = MediaGridFragmentTest.startApp();
        // syncLogin finishes before the fragment is created, so the page opens with a session in
        // place.
        TidalClient.getInstance().syncLogin("ann@example.org", "harbour");
        child(activity, MediaGridFragment.class);
        MediaViewFragment library = (MediaViewFragment) activity.getTabAdapter().getTabFragment(0);
        PlaylistItem evening = new PlaylistItem("tidal/search/playlists/pl-evening", "Evening Calm", null, 3, null);
        // newInstanceFor builds the page from the PlaylistItem; the string is the back-stack entry
        // name.
        library.addChildFragmentToBackStack(MediaPlaylistFragment.newInstanceFor(evening), "Evening Calm");

        MediaPlaylistFragment playlist = child(activity, MediaPlaylistFragment.class);
        ListView list = playlist.getView().findViewById(R.id.mediaView_trackList);
        List<MediaItem> items = new ArrayList<>();
        waitFor(() -> {
            items.clear();
            // The adapter may not be set during the first checks, so a null adapter counts as no
            // rows instead of failing.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) instanceof MediaItem)
                    items.add((MediaItem) list.getAdapter().getItem(i));
            return items.size() == 3;
        });
        // The third name is a live video, so tracks and videos share one list in this order.
        assertEquals("[Harbour Lights, Under the Oak, Harbour Lights Live]", names(items).toString());
        // The header shows the name given in the PlaylistItem.
        assertEquals("Evening Calm", ((TextView) playlist.getView().findViewById(R.id.mediaView_playlistName)).getText().toString());
    }
}
