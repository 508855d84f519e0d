/*
 * Fills the track table through DatabaseProvider and checks MoodGridManager's per-cell track
 * counts. getMoodTotals returns big-endian ints: the 25 cells of the 5 by 5 grid, then the 100
 * cells of the 10 by 10 grid. Excluding a track lowers the counts of its cells, and clearing the
 * exclusions restores them.
 */
package com.torlemex.musicbox.moodgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.player.events.StatusChangedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoodGridManagerTest {
    /**
     * mood5 fills the level 1 column, which places the track in the 5 by 5 grid, and mood10 fills
     * the level 2 column for the 10 by 10 grid.
     */
    private static void track(ContentResolver resolver, int id, int mood5, int mood10) {
        ContentValues values = new ContentValues();
        values.put(DatabaseProvider.TRACK_ID_COLUMN, id);
        values.put(DatabaseProvider.TITLE_KEY_COLUMN, "t" + id);
        values.put(DatabaseProvider.MOOD_LEVEL_1_COLUMN, mood5);
        values.put(DatabaseProvider.MOOD_LEVEL_2_COLUMN, mood10);
        resolver.insert(DatabaseProvider.TRACKS_URI, values);
    }

    private static int[] totals(MoodGridManager manager) {
        ByteBuffer bytes = ByteBuffer.wrap(manager.getMoodTotals());
        // ByteBuffer reads big-endian by default, and each count takes 4 bytes.
        int[] totals = new int[bytes.capacity() / 4];
        for (int i = 0; i < totals.length; i++) {
            totals[i] = bytes.getInt();
        }
        return totals;
    }

    @Test
    public void totalsCountTheTracksOfEachCellLeavingExcludedOut() {
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        track(resolver, 1, 10, 100);    // first cell of both grids
        track(resolver, 2, 10, 111);    // 10x10: second row, second column
        track(resolver, 3, 16, 100);    // 5x5: second row, second column
        MoodGridManager manager = MoodGridManager.getInstance();
        List<Object> events = new ArrayList<>();
        manager.addObserver((o, event) -> events.add(event));

        manager.calcMoodTotals();
        int[] totals = totals(manager);
        assertEquals(125, totals.length);
        assertEquals(2, totals[0]);
        // Cell 6 is row 1, column 1 of a 5-wide grid (1 * 5 + 1). The 10 by 10 cells start at 25,
        // so its cell 11 is at 25 + 11.
        assertEquals(1, totals[6]);
        assertEquals(2, totals[25]);
        assertEquals(1, totals[25 + 11]);
        assertTrue(events.get(0) instanceof StatusChangedEvent);

        manager.setMoodExclude("1", true);
        // Cell 0 held tracks 1 and 2 and cell 25 held tracks 1 and 3, so excluding track 1 leaves
        // one track in each.
        assertEquals(1, totals(manager)[0]);
        assertEquals(1, totals(manager)[25]);
        manager.clearAllMoodExclude();
        assertEquals(2, totals(manager)[0]);
        manager.release();
    }
}
