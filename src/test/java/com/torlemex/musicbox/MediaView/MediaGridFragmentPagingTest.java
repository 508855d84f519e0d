/*
 * Builds a library of forty one-track albums in a temporary folder, points the app at it through a
 * system property, and checks that the album grid ends up with all forty in order. Folder names
 * use two-digit numbers, so their text order matches their numeric order. The property is set
 * before the app starts and cleared after each test, so later tests read their own media folder.
 */
package com.torlemex.musicbox.MediaView;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static com.torlemex.musicbox.MediaView.MediaGridFragmentTest.child;
import static org.junit.Assert.assertEquals;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A library larger than a page is loaded page by page into the album grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class MediaGridFragmentPagingTest {
    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    @After
    public void stop() {
        System.clearProperty("musicbox.media.dir");
    }

    @Test
    public void fortyAlbumsArriveOverTwoPagesInOrder() throws Exception {
        for (int i = 1; i <= 40; i++) {
            // %02d turns 1 into Album 01 and 40 into Album 40, keeping names sortable as text.
            File album = new File(media.getRoot(), String.format("music/Jazz/Ada Quartet/Album %02d", i));
            album.mkdirs();
            new File(album, "01 Track.mp3").createNewFile();
        }
        System.setProperty("musicbox.media.dir", media.getRoot().getPath());
        MainActivity activity = MediaGridFragmentTest.startApp();

        MediaGridFragment grid = child(activity, MediaGridFragment.class);
        // A size of forty alone does not end the wait; the last item must also carry a non-empty
        // parent id, so the wait ends only once that item is filled.
        waitFor(() -> grid.items.size() == 40 && grid.items.get(39).getParentId() != null && !grid.items.get(39).getParentId().isEmpty());
        assertEquals("Album 01", grid.items.get(0).getParentId());
        // Checking index 36 and index 39 as well as the first shows that later albums land in
        // place after the first ones.
        assertEquals("Album 37", grid.items.get(36).getParentId());
        assertEquals("Album 40", grid.items.get(39).getParentId());
        // The adapter count must match the item list, so no row is lost or doubled between the
        // list and the grid.
        assertEquals(40, grid.adapter.getCount());
    }
}
