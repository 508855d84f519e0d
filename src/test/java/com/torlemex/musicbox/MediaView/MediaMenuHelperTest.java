/*
 * Checks two static helpers of MediaMenuHelper without starting the app. One test inflates the
 * item context menu into a PopupMenu, applies a map of allowed entries and counts the visible
 * items. The other builds tracks that each have one audio resource and checks the quality badge
 * chosen for different durations, bit depths and sample rates.
 */
package com.torlemex.musicbox.MediaView;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;
import android.view.View;
import android.widget.PopupMenu;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.MediaResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaMenuHelperTest {

    @Test
    public void contextMenuKeepsOnlyTheItemsTheServerAllows() {
        PopupMenu popup = new PopupMenu(RuntimeEnvironment.getApplication(), new View(RuntimeEnvironment.getApplication()));
        popup.inflate(R.menu.media_item_context);
        SparseArray<String> allowed = new SparseArray<>();
        // A null value keeps the entry's title from the menu resource, as the Play… check below
        // shows.
        allowed.put(R.id.mediaitem_playMenu, null);
        // A non-null value replaces the entry's title.
        allowed.put(R.id.mediaitem_delete, "Remove");

        MediaMenuHelper.applyMenuVisibility(popup.getMenu(), allowed);

        // Counting the visible items shows that every entry not in allowed was hidden.
        int shown = 0;
        for (int i = 0; i < popup.getMenu().size(); i++)
            shown += popup.getMenu().getItem(i).isVisible() ? 1 : 0;
        assertEquals(2, shown);
        assertEquals("Play…", popup.getMenu().findItem(R.id.mediaitem_playMenu).getTitle().toString());
        assertEquals("Remove", popup.getMenu().findItem(R.id.mediaitem_delete).getTitle().toString());
    }

    /**
     * Builds a track with one FLAC resource; only the duration, sample rate and bit depth vary,
     * taken from the arguments.
     */
    private static TrackItem track(int bitsPerSample, int sampleRate, long duration) {
        TrackItem track = new TrackItem("id", "Morning", "Blue Hours", 200, 1, "Ada Quartet", "Ada Quartet");
        track.addResource(new MediaResource("http://127.0.0.1/1.flac", "http-get:*:audio/flac:*", 1000,
                duration, 0, 2, sampleRate, bitsPerSample, null));
        return track;
    }

    @Test
    public void trackBadgePrefersNoMediaThenSampleThenHiResThenCd() {
        // A zero duration gives No media even at 24 bits and 96000 Hz, so it wins over every other
        // badge.
        assertEquals("No media", MediaMenuHelper.getTrackBadge(track(24, 96000, 0)));
        // A duration of 45000 gives Sample ahead of the high-resolution format.
        assertEquals("Sample", MediaMenuHelper.getTrackBadge(track(24, 96000, 45000)));
        // At a duration of 200000, 24 bits gives Hi-Res even at 44100 Hz.
        assertEquals("Hi-Res", MediaMenuHelper.getTrackBadge(track(24, 44100, 200000)));
        // 16 bits at 44100 Hz gives CD.
        assertEquals("CD", MediaMenuHelper.getTrackBadge(track(16, 44100, 200000)));
        // 16 bits at 22050 Hz matches no badge, so null is returned.
        assertEquals(null, MediaMenuHelper.getTrackBadge(track(16, 22050, 200000)));
    }
}
