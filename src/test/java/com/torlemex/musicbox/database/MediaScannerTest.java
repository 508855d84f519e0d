/*
 * Scans a single MP3 through MediaScanner with caller-supplied genre and mood levels, then checks
 * the tracks and albums rows the scan writes. The extractor is primed with an audio/mpeg 48000 Hz
 * format for the file's absolute path. The scan's completion callback hands its result Bundle to a
 * one-slot queue, and the test waits up to 30 seconds for it. The album id in that result then
 * links the track to the album row checked last.
 */
package com.torlemex.musicbox.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.provider.MediaStore;

import com.torlemex.musicbox.mediastore.MediaFolderProvider;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** A new media file scanned into the library database with the details its caller knows. */
@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {

    @Test
    public void aScannedTrackGetsItsFormatGenreMoodAndAlbum() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        // The expected title Morning and album artist Ada Quartet match the file name and the
        // folder two levels above it in this path.
        String path = new File("stubs/data/media/music/Jazz/Ada Quartet/Blue Hours/01 Morning.mp3").getAbsolutePath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mpeg", 48000, 2), new byte[0]);
        Bundle known = new Bundle();
        known.putString(MediaScanner.PARAM_GENRE, "Cool Jazz");
        known.putInt(MediaScanner.PARAM_MOOD_LEVEL1, 3);
        known.putInt(MediaScanner.PARAM_MOOD_LEVEL2, 5);
        // Capacity one: the callback is expected once, and a second add on a full
        // ArrayBlockingQueue would throw.
        BlockingQueue<Bundle> done = new ArrayBlockingQueue<>(1);

        new MediaScanner().start(path, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                MediaScanner.OP_SCAN_AUDIO, known, (mediaPath, mediaUri, result) -> done.add(result));
        // poll gives null after 30 seconds without a callback, which the next assertion turns into
        // a failure.
        Bundle result = done.poll(30, TimeUnit.SECONDS);
        assertNotNull(result);
        assertEquals("Morning", result.getString(MediaScanner.PARAM_TRACK_TITLE));

        // Track id 1 matches the id appended to the MediaStore uri passed to start.
        try (Cursor track = context.getContentResolver().query(DatabaseProvider.TRACKS_URI,
                new String[]{"codec", "sample_rate", "genre", "mood_level_1", "mood_level_2", "orig_path"}, "track_id=?", new String[]{"1"}, null)) {
            track.moveToFirst();
            // The six columns are joined into one string, so a single comparison shows all of the
            // fields together when any of them differs.
            assertEquals("audio/mpeg 48000 Cool Jazz 3 5 " + path, track.getString(0) + " " + track.getInt(1) + " "
                    + track.getString(2) + " " + track.getInt(3) + " " + track.getInt(4) + " " + track.getString(5));
        }
        try (Cursor album = context.getContentResolver().query(DatabaseProvider.ALBUMS_URI,
                new String[]{"album_artist"}, "album_id=?", new String[]{Long.toString(result.getLong(MediaScanner.PARAM_ALBUM_ID))}, null)) {
            album.moveToFirst();
            assertEquals("Ada Quartet", album.getString(0));
        }
    }
}
