/*
 * Counts, for each mood cell, the library tracks not excluded from the mood lists, and publishes
 * those counts to observers and as a byte table. calcMoodTotals queries the tracks provider for
 * both mood columns and maps each track's mood ids to cells through maps built from
 * IxdavanManager.toMoodIndex. It counts into a local array, copies that into the shared totals
 * under their lock, and then notifies observers. The exclude setters and refresh change or re-read
 * the database and always end by recounting. release drops the observers and the singleton, so the
 * next getInstance builds a fresh manager.
 */
package com.torlemex.musicbox.moodgrid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.Ixdavan.IxdavanManager;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.database.MediaDatabaseUtils;
import com.torlemex.musicbox.player.events.StatusChangedEvent;

import java.util.HashMap;
import java.util.Observable;

/**
 * The box's mood totals: how many tracks of the library, not excluded, sit in each cell of the
 * 5x5 grid (mood_level_1) and of the 10x10 grid (mood_level_2). Observers get a
 * StatusChangedEvent whenever the totals change.
 */
public class MoodGridManager extends Observable {
    private static final String TAG = "MoodGridManager";
    /**
     * Layout of totals: the 5x5 cells take indices 0 to 24, and the 10x10 cells follow at 25 to
     * 124.
     */
    private static final int CELLS_5 = 25;
    private static final int CELLS_10 = 100;

    private static MoodGridManager instance;

    /**
     * This array is shared between the thread that counts and the readers, and every read or write
     * of it locks on the array itself.
     */
    private final int[] totals = new int[CELLS_5 + CELLS_10];

    public static synchronized MoodGridManager getInstance() {
        if (instance == null) {
            instance = new MoodGridManager();
        }
        return instance;
    }

    private Context context() {
        return MusicBoxApplication.getAppContext();
    }

    /** Mood id to cell index, for one grid, from the mood map. */
    private static HashMap<Integer, Integer> cellsByMood(boolean grid10) {
        HashMap<Integer, Integer> cells = new HashMap<Integer, Integer>();
        // Cells are numbered row-major from zero. For example, x=3, y=2 on the 5x5 grid gives
        // (2-1)*5+(3-1)=7. If two coordinates yield the same mood id, the later put wins.
        int size = grid10 ? 10 : 5;
        for (int y = 1; y <= size; y++) {
            for (int x = 1; x <= size; x++) {
                cells.put(IxdavanManager.getInstance().toMoodIndex(x, y, grid10), (y - 1) * size + (x - 1));
            }
        }
        return cells;
    }

    /** Counts the tracks of each mood cell again and tells the observers. */
    public void calcMoodTotals() {
        // Counting into a local array means readers never see a half-finished count. If the query
        // throws, whatever was counted so far, possibly nothing, is still published.
        int[] counts = new int[totals.length];
        HashMap<Integer, Integer> cells5 = cellsByMood(false);
        HashMap<Integer, Integer> cells10 = cellsByMood(true);
        Cursor cursor = null;
        try {
            cursor = context().getContentResolver().query(DatabaseProvider.TRACKS_URI,
                    new String[]{DatabaseProvider.MOOD_LEVEL_1_COLUMN, DatabaseProvider.MOOD_LEVEL_2_COLUMN},
                    DatabaseProvider.MOOD_EXCLUDE_COLUMN + " = ?", new String[]{"0"}, null);
            while (cursor != null && cursor.moveToNext()) {
                // A mood id with no entry in the map is skipped for that grid only. So a track can
                // be counted in one grid and not in the other.
                Integer cell5 = cells5.get(cursor.getInt(0));
                Integer cell10 = cells10.get(cursor.getInt(1));
                if (cell5 != null) {
                    counts[cell5]++;
                }
                if (cell10 != null) {
                    // The 10x10 cells are offset by 25, so 10x10 cell 0 lands at index 25.
                    counts[CELLS_5 + cell10]++;
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "calcMoodTotals: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        synchronized (totals) {
            System.arraycopy(counts, 0, totals, 0, totals.length);
        }
        // Without setChanged, notifyObservers would tell no one.
        setChanged();
        notifyObservers(new StatusChangedEvent());
    }

    /** The 125 totals, each a big-endian 4-byte integer: 25 for the 5x5 grid, then 100. */
    public byte[] getMoodTotals() {
        // 125 totals times 4 bytes gives 500 bytes.
        byte[] bytes = new byte[totals.length * 4];
        synchronized (totals) {
            for (int i = 0; i < totals.length; i++) {
                // Shifting and then casting keeps 8 bits per byte, highest first. For example, 300
                // (0x0000012C) becomes 0, 0, 1, 44.
                bytes[i * 4] = (byte) (totals[i] >> 24);
                bytes[i * 4 + 1] = (byte) (totals[i] >> 16);
                bytes[i * 4 + 2] = (byte) (totals[i] >> 8);
                bytes[i * 4 + 3] = (byte) totals[i];
            }
        }
        return bytes;
    }

    /** Takes a track out of (or back into) the mood playlists and totals. */
    public void setMoodExclude(String trackId, boolean exclude) {
        ContentValues values = new ContentValues();
        values.put(DatabaseProvider.MOOD_EXCLUDE_COLUMN, exclude ? 1 : 0);
        try {
            // A track id that is not a number makes parseLong throw NumberFormatException, which
            // is a RuntimeException. It is logged here, and the totals are still recounted.
            MediaDatabaseUtils.updateTrack(context(), Long.parseLong(trackId), values);
        } catch (RuntimeException e) {
            Log.e(TAG, "setMoodExclude " + trackId + ": " + e);
        }
        calcMoodTotals();
    }

    public void clearAllMoodExclude() {
        ContentValues values = new ContentValues();
        values.put(DatabaseProvider.MOOD_EXCLUDE_COLUMN, 0);
        try {
            // Only rows currently marked 1 are rewritten to 0.
            context().getContentResolver().update(DatabaseProvider.TRACKS_URI, values,
                    DatabaseProvider.MOOD_EXCLUDE_COLUMN + " = ?", new String[]{"1"});
        } catch (RuntimeException e) {
            Log.e(TAG, "clearAllMoodExclude: " + e);
        }
        calcMoodTotals();
    }

    /** The library changed: count again. */
    public void refresh() {
        calcMoodTotals();
    }

    public void release() {
        // The lock is the class monitor, the same one that the static synchronized getInstance
        // uses. The singleton is cleared only if it is still this object, so releasing an older
        // manager leaves a newer one in place.
        deleteObservers();
        synchronized (MoodGridManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
