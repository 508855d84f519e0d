/*
 * Checks the channel page two ways: inside the running app, and on its adapter alone. The first
 * test starts WebServices and the app, then pushes a MediaChannelDetailFragment for a ChannelItem
 * onto the library tab's back stack. It waits for four MediaItem rows in the page's video list.
 * The second test builds a MediaDetailAdapter directly over a folder and a video and reuses the
 * folder's row for the video, checking that the more button shows after recycling.
 */
package com.torlemex.musicbox.MediaView;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.child;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.names;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import webstubs.WebServices;

/** A YouTube channel opened in the library tab shows its sections. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class MediaChannelDetailFragmentTest {

    @Test
    public void aChannelListsItsSections() throws Exception {
        WebServices.start();
        MainActivity activity = MediaGridFragmentTest.startApp();
        child(activity, MediaGridFragment.class);
        MediaViewFragment library = (MediaViewFragment) activity.getTabAdapter().getTabFragment(0);
        ChannelItem aurora = new ChannelItem("youtube/search/channels/UCaurora", "Aurora Lane Official", null, 0);
        // Pushing the fragment straight onto the back stack skips browsing to the channel; child
        // below waits until it is the tab's current page.
        library.addChildFragmentToBackStack(MediaChannelDetailFragment.newInstance(aurora), "Aurora Lane Official");

        MediaChannelDetailFragment channel = child(activity, MediaChannelDetailFragment.class);
        ListAdapter sections = ((AbsListView) channel.getView().findViewById(R.id.mediaView_videoList)).getAdapter();
        List<MediaItem> items = new ArrayList<>();
        waitFor(() -> {
            items.clear();
            // Rows that are not MediaItem objects are left out, so only the four items count; the
            // list is cleared first because the check repeats.
            for (int i = 0; i < sections.getCount(); i++)
                if (sections.getItem(i) instanceof MediaItem)
                    items.add((MediaItem) sections.getItem(i));
            return items.size() == 4;
        });
        // The repeated name is expected: two rows carry the same title, and names keeps both in
        // adapter order.
        assertEquals("[Live at the Harbour, Friends, Friends, Videos]", names(items).toString());
    }

    @Test
    public void aRowRecycledFromAFolderShowsTheMoreButtonForAVideo() {
        ArrayList<MediaItem> items = new ArrayList<>(Arrays.asList(new ContainerItem("c", "Friends", "", 0),
                new VideoItem("v", "Live at the Harbour", "", null, "", "", "", "")));
        MediaDetailAdapter adapter = new MediaDetailAdapter(RuntimeEnvironment.getApplication(), items, 0);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Position 0 is the ContainerItem, so this first row is built for a folder.
        View row = adapter.getView(0, null, parent);
        // Passing row as the recycled view makes the adapter rebind that same View for the
        // VideoItem, which is the view the assertion then inspects.
        adapter.getView(1, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.gridview_media_more).getVisibility());
    }
}
