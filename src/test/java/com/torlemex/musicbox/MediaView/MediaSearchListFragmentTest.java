/*
 * Runs a search from the library tab and checks two of its result pages. The search fragment holds
 * a ViewPager of MediaSearchListFragment pages. The test reads the first page's list for the
 * single artist match and its subtitle. It then moves the pager to index 3 and waits for any page
 * to show the no-match message.
 */
package com.torlemex.musicbox.MediaView;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.child;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A search from the library tab lists the matches of each kind on its own page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class MediaSearchListFragmentTest {

    @Test
    public void theArtistPageListsTheMatchAndAKindWithoutMatchesSaysSo() throws Exception {
        MainActivity activity = MediaGridFragmentTest.startApp();
        child(activity, MediaGridFragment.class);
        ((MediaViewFragment) activity.getTabAdapter().getTabFragment(0)).search("Lane");

        // search replaces the library tab's page with a MediaSearchFragment, which child waits
        // for.
        MediaSearchFragment search = child(activity, MediaSearchFragment.class);
        ViewPager pages = search.getView().findViewById(R.id.mediaSearchView_pager);
        // The first fragment in the child manager is the artist page; the wait lasts until its
        // view exists.
        ListView artists = waitFor(() -> ((MediaSearchListFragment) search.getChildFragmentManager().getFragments().get(0))
                .getView().findViewById(R.id.mediaSearchList));
        // Exactly one artist matches the search term.
        waitFor(() -> artists.getAdapter().getCount() == 1);
        assertEquals("Ben Lane", ((MediaItem) artists.getAdapter().getItem(0)).getParentId());

        // The subtitle is the search_view_match_artists_album string filled with the count 1.
        assertEquals(activity.getString(R.string.search_view_match_artists_album, "1"),
                ((TextView) artists.getAdapter().getView(0, null, artists).findViewById(R.id.mediaView_listitem_text2)).getText().toString());

        // the tracks page: no title holds the word
        pages.setCurrentItem(3);
        // Pages are found by their message text, not by their place in the fragment list, because
        // the manager's order need not follow the pager's order.
        waitFor(() -> search.getChildFragmentManager().getFragments().stream().anyMatch(page -> page.getView() != null
                && activity.getString(R.string.no_match_found).equals(
                        ((TextView) page.getView().findViewById(R.id.mediaSearchList_message)).getText().toString())));
    }
}
