/*
 * Exercises the music ID manager against web services started once for the class. A synthetic tone
 * is fingerprinted and matched to a track, and the no-match debug flag blocks matching. Album
 * cover art and artist images are fetched for the library, and moods and genre are written back to
 * a track row. Lookups run in the background, so the tests poll their result (a bundle, a file or
 * a database row) every 20 ms, mostly with 30-second limits. IxdavanManager is the shared
 * singleton whose flag, mood index and mood map the tests use.
 */
package com.torlemex.musicbox.Ixdavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.database.MediaDatabaseUtils;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicReference;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class IxdavanManagerTest {


    @BeforeClass
    public static void startServices() throws Exception {
        // Runs once, before any test of the class.
        WebServices.start();
    }

    /** One second of a 16-bit mono tone at 8 kHz, as the recorder hands it on. */
    public static byte[] recording(double pitch) {
        // 8000 samples of 2 bytes each, in the little-endian order of 16-bit PCM.
        ByteBuffer b = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 8000; i++)
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * pitch * i / 8000)));
        return b.array();
    }

    private static Bundle identify(double pitch, long waitMs) throws InterruptedException {
        MusicIdSession session = new MusicIdSession();
        byte[] audio = recording(pitch);
        // The whole buffer is submitted from offset 0.
        session.submitAudio(audio, 0, audio.length, 8000, "/tmp/rec", 8000, 16, false, -1, 200, 0);
        long end = System.currentTimeMillis() + waitMs;
        Bundle details = null;
        // Polls track 0's details every 20 ms; null after the wait means no match arrived in time.
        while (details == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            details = session.getTrackDetails(0);
        }
        return details;
    }

    @Test
    public void recordingIsIdentifiedByItsFingerprint() throws Exception {
        Bundle details = identify(523, 30000);
        assertEquals("Low Tide", details.getString("trackTitle"));
        assertEquals("Night Harbour", details.getString("albumTitle"));
        assertEquals(2, details.getInt("trackNo"));
        // The mood cell is compared through toMoodIndex, so the test follows the manager's own
        // index formula.
        assertEquals(IxdavanManager.getInstance().toMoodIndex(2, 4, true), details.getInt("moodLevel2"));
    }

    @Test
    public void noMatchWhileTheLicenceRefuses() throws Exception {
        // The flag lives on the shared singleton, so the finally clears it to let later tests
        // still match.
        IxdavanManager.getInstance().setDebugNoMatchFlag(true);
        try {
            // A 2-second wait is enough to show that no result arrives.
            assertNull(identify(523, 2000));
        } finally {
            IxdavanManager.getInstance().setDebugNoMatchFlag(false);
        }
    }

    @Test
    public void albumOfTheLibraryGetsItsCoverFound() throws Exception {
        // The album comes from the media folder provider; the database provider is set up as well
        // for the lookup.
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        long albumId;
        // Finds the id of the album named Blue Hours and fails if there is none.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID}, MediaStore.Audio.Albums.ALBUM + "=?", new String[]{"Blue Hours"}, null)) {
            assertTrue(c.moveToFirst());
            albumId = c.getLong(0);
        }
        // The lookup runs in the background, so the thumbnail folder is watched until a file
        // appears in it.
        new AlbumLookUp().getCoverArt(albumId);
        File thumbnails = new File(MediaDatabaseUtils.getAlbumThumbnailDir());
        long end = System.currentTimeMillis() + 30000;
        while ((thumbnails.list() == null || thumbnails.list().length == 0) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // Exactly one cover is expected.
        assertEquals(1, thumbnails.list().length);
        // the art reaches the media store as the album's art
        String art = null;
        end = System.currentTimeMillis() + 30000;
        // The album art column may be filled after the file is written, so it is polled
        // separately.
        while (art == null && System.currentTimeMillis() < end) {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + "=?", new String[]{"" + albumId}, null)) {
                art = c.moveToFirst() ? c.getString(0) : null;
            }
            if (art == null)
                Thread.sleep(20);
        }
        assertNotNull(art);
        assertTrue(new File(art).isFile());
        // Canonical paths keep links or relative parts from breaking the parent comparison.
        assertEquals(thumbnails.getCanonicalFile(), new File(art).getCanonicalFile().getParentFile());
    }

    /** The media store id of a track of the shipped media folder by the artist. */
    private static long trackBy(String artist) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.ARTIST + "=?", new String[]{artist}, null)) {
            // Only the first matching row is used.
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    @Test
    public void artistOfTheLibraryGetsItsImageFound() throws Exception {
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        // Two lookups started back to back, each expected to add an artist row.
        new ArtistImageLookup().checkArtist(trackBy("Ada Quartet"));
        new ArtistImageLookup().checkArtist(trackBy("Ben Lane"));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long end = System.currentTimeMillis() + 30000;
        int rows = 0;
        // Waits for both rows, up to 30 seconds.
        while (rows < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            try (Cursor c = resolver.query(DatabaseProvider.ARTISTS_URI, null, null, null, null)) {
                rows = c.getCount();
            }
        }
        // the music ID service knows the one artist and not the other, whose row has no image
        try (Cursor c = resolver.query(DatabaseProvider.ARTISTS_URI, new String[]{"artist_image"}, "artist_image IS NOT NULL", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(new File(c.getString(0)).isFile());
        }
        // The row count is checked after the image check.
        assertEquals(2, rows);
    }

    @Test
    public void libraryTrackGetsItsMoodsAndGenreWrittenBack() throws Exception {
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        // A track row with id 42 and a lowercase title key, for the lookup to update.
        row.put(DatabaseProvider.TRACK_ID_COLUMN, 42);
        row.put(DatabaseProvider.TITLE_KEY_COLUMN, "harbour lights");
        resolver.insert(DatabaseProvider.TRACKS_URI, row);
        Bundle extras = new Bundle();
        // The extras tie the lookup to row 42 and ask for the genre as well.
        extras.putLong("trackId", 42);
        extras.putString("trackTitle", "Harbour Lights");
        extras.putString("albumTitle", "Night Harbour");
        extras.putString("trackArtist", "Aurora Lane");
        extras.putBoolean("getGenre", true);
        // True means the lookup was accepted into the queue.
        assertTrue(IxdavanManager.getInstance().enqueueTrackLookup(extras));
        AtomicReference<String> genre = new AtomicReference<>();
        long end = System.currentTimeMillis() + 30000;
        while (genre.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            try (Cursor c = resolver.query(DatabaseProvider.TRACKS_URI, new String[]{DatabaseProvider.GENRE_COLUMN,
                    DatabaseProvider.MOOD_LEVEL_2_COLUMN}, "track_id=?", new String[]{"42"}, null)) {
                // Once the genre is non-null, the mood column of the same row is checked too.
                if (c.moveToFirst() && c.getString(0) != null) {
                    genre.set(c.getString(0));
                    assertEquals(IxdavanManager.getInstance().toMoodIndex(3, 7, true), c.getInt(1));
                }
            }
        }
        assertEquals("Pop", genre.get());
    }

    @Test
    public void moodMapNamesTheGridCells() throws Exception {
        IxdavanManager manager = IxdavanManager.getInstance();
        long end = System.currentTimeMillis() + 30000;
        // The mood map loads in the background, so the test waits until it is ready.
        while (!manager.isMoodMapReady() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // Both corner cells are checked by name with the flag true; with the flag false, cell
        // (3,3) only has to yield some name.
        assertEquals("Euphoric Still", manager.getMoodNameFromXY(1, 1, true));
        assertEquals("Sombre Intense", manager.getMoodNameFromXY(10, 10, true));
        assertNotNull(manager.getMoodNameFromXY(3, 3, false));
    }
}
