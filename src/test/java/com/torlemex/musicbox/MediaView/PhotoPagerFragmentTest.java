/*
 * Opens a picture from the library tab in the photo viewer inside the running app. The test
 * switches the view-type spinner to index 5, waits for a grid whose first item is an ImageItem,
 * checks its name and clicks it. It then waits for the PhotoPagerFragment to become the tab's page
 * and for its pager to hold one photo.
 */
package com.torlemex.musicbox.MediaView;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.child;
import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The picture list of the library tab and the photo viewer, on the app's own server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class PhotoPagerFragmentTest {

    @Test
    public void aPictureOpensInThePhotoViewer() throws Exception {
        MainActivity activity = MediaGridFragmentTest.startApp();
        // Waits for the first grid, so the spinner exists before it is changed.
        child(activity, MediaGridFragment.class);
        MediaViewFragment library = (MediaViewFragment) activity.getTabAdapter().getTabFragment(0);
        ((Spinner) library.getView().findViewById(R.id.media_view_type)).setSelection(5);
        MediaGridFragment pictures = waitFor(() -> {
            MediaGridFragment grid = child(activity, MediaGridFragment.class);
            // The page stays a MediaGridFragment across the change, so an ImageItem in front shows
            // that the picture list has replaced the albums.
            return grid.items != null && !grid.items.isEmpty() && grid.items.get(0) instanceof ImageItem ? grid : null;
        });
        assertEquals("Beach", pictures.items.get(0).getParentId());

        ((AbsListView) pictures.getView().findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
        // Clicking the first picture replaces the grid with the viewer, which child waits for.
        PhotoPagerFragment viewer = child(activity, PhotoPagerFragment.class);
        ViewPager pager = viewer.getView().findViewById(R.id.photoViewPager);
        // A null adapter keeps the wait going; a count of one means the pager holds a single
        // picture.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
    }
}
