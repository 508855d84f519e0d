/*
 * Each test lays out a one-track WAV library and a matching recording cache file in a temporary
 * folder, then points the media and database content providers at it. It asks MusicEditManager to
 * save a slice of the recording, either as a new track or as a replacement for the existing one.
 * assertSamples then polls the target file until its data chunk holds exactly the expected slice
 * of the generated samples. Together the tests check the millisecond-to-byte arithmetic of the
 * save, the name of the written file and the thirty-second demo limit.
 */
package com.torlemex.musicbox.mediaEdit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.mediaFormats.AudioFileOutput;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.remoteactions.MusicEditRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** A recorded track split as MusicEditFragment saves it: the part after the marker becomes a new track. */
@RunWith(RobolectricTestRunner.class)
public class MusicEditManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void defaultMediaFolder() {
        System.clearProperty("musicbox.media.dir");
    }

    /**
     * Writes the library's original track with its tags; the duration argument is in milliseconds
     * at 4 bytes per stereo 16-bit frame, so 176400 bytes give 44100 frames and 1000 ms.
     */
    private static void wav(File file, byte[] pcm) throws Exception {
        AudioFileOutput out = AudioFileOutput.create(file, "wav");
        out.writeHeader(44100, 2, 16, 1411200, "Song", "Band", "Album", "Band", null, "Rock", "2020", "1", "1",
                pcm.length / 4 * 1000 / 44100, null);
        out.writeAudio(pcm, 0, pcm.length);
        out.flush();
        out.close();
    }

    /** A recording cache file as the recorder leaves it: fmt, an empty INFO list, then the samples. */
    private static void cacheFile(File file, byte[] pcm) throws Exception {
        // 56 header bytes: the RIFF id and size, WAVE, a 16-byte PCM fmt chunk, a LIST chunk whose
        // 4 bytes are only the INFO id, then the data id and size. The RIFF size 48 + pcm.length
        // is the file length minus its first 8 bytes; the fmt fields are PCM, 2 channels, 44100
        // Hz, 176400 bytes per second, 4-byte blocks and 16 bits.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(56 + pcm.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes("US-ASCII")).putInt(48 + pcm.length).put("WAVEfmt ".getBytes("US-ASCII")).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16)
                .put("LIST".getBytes("US-ASCII")).putInt(4).put("INFO".getBytes("US-ASCII"))
                .put("data".getBytes("US-ASCII")).putInt(pcm.length).put(pcm);
        Files.write(file.toPath(), b.array());
    }

    /** Saves the part from startMs to endMs of a recording of the library's only track; returns the samples. */
    private byte[] save(int editType, String title, int startMs, int endMs, boolean demo, File album) throws Exception {
        // endMs is rounded up to whole seconds: 250 gives one second of 176400 bytes, and 31000
        // gives 31 seconds.
        byte[] pcm = new byte[44100 * 4 * ((endMs + 999) / 1000)];
        for (int i = 0; i < pcm.length; i++) {
            // Neighbouring bytes get different values, so a slice taken from a wrong offset would
            // not compare equal.
            pcm[i] = (byte) (i * 7 + i / 4);
        }
        // The media root is the temporary folder itself, so the album passed in must lie beneath
        // it.
        File media = folder.getRoot();
        assertTrue(album.mkdirs());
        wav(new File(album, "01 Song.wav"), pcm);
        // newFolder throws on a second call with the same name, so save can run only once per
        // test.
        File cache = folder.newFolder("cache");
        cacheFile(new File(cache, "data1.wav"), pcm);

        // Set before the providers are set up; defaultMediaFolder clears it after the test.
        System.setProperty("musicbox.media.dir", media.getPath());
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        // The library holds only the track written above, so the first row's _ID identifies it.
        Cursor cursor = MusicBoxApplication.getAppContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, null, null, null);
        assertTrue(cursor.moveToFirst());
        String id = Long.toString(cursor.getLong(0));
        cursor.close();

        // The format fields match what cacheFile wrote, and the original path is the track that
        // the ID belongs to.
        MusicEditRemoteAction edit = new MusicEditRemoteAction("edit-1", MusicEditRemoteAction.Op.SAVE);
        edit.setTrackId(id);
        edit.setTrackTitle(title);
        edit.setTrackNo("2");
        edit.setDiscNo("");
        edit.setArtist("Band");
        edit.setGenre("Rock");
        edit.setCacheDir(cache.getPath());
        edit.setStartMs(startMs);
        edit.setEndMs(endMs);
        edit.setFrameRate(44100);
        edit.setNumChannels(2);
        edit.setBitsPerSample(16);
        edit.setLastFileNo(1);
        edit.setEditType(editType);
        edit.setDemo(demo);
        edit.setOrigPath(new File(album, "01 Song.wav").getPath());
        // The outcome is not read here; assertSamples polls the file system for it.
        MusicEditManager.getInstance().startSave(edit, new ProgressResponse("edit-1"));
        return pcm;
    }

    /** Waits for the file to hold the title and the given samples as its audio. */
    private static void assertSamples(File file, String title, byte[] expected) throws Exception {
        // a new track is written in its final place, and a trimmed one is deleted and renamed into it
        byte[] written = new byte[0];
        int data = -1;
        // Retries every 20 ms for up to 30 seconds; a read that fails while the file is missing or
        // being replaced simply tries again.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            try {
                written = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                continue;
            }
            String text = new String(written, "ISO-8859-1");
            // The last "data" in the file is taken as the chunk id; its little-endian size sits 4
            // bytes after it and the samples start 8 bytes after it.
            data = text.lastIndexOf("data");
            if (text.contains(title) && data >= 0 && written.length >= data + 8 + expected.length
                    && java.nio.ByteBuffer.wrap(written).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(data + 4) == expected.length
                    && Arrays.equals(expected, Arrays.copyOfRange(written, data + 8, data + 8 + expected.length)))
                break;
        }
        // The checks are repeated as assertions so that a timeout fails showing the actual size
        // and bytes.
        assertEquals(expected.length, java.nio.ByteBuffer.wrap(written).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(data + 4));
        assertArrayEquals(expected, Arrays.copyOfRange(written, data + 8, data + 8 + expected.length));
    }

    @Test
    public void splitAfterWritesTheSecondPartFromTheRecordingCache() throws Exception {
        File album = new File(folder.getRoot(), "music/Rock/Band/Album");
        // With endMs 1000 the recording is 176400 bytes, and 500 ms is 22050 frames or 88200
        // bytes, exactly half; track number 2 and the title give the expected file name.
        byte[] pcm = save(MusicEditFragment.EDIT_TYPE_NEXT, "Second Half", 500, 1000, false, album);
        assertSamples(new File(album, "02 Second Half.wav"), "Second Half", Arrays.copyOfRange(pcm, pcm.length / 2, pcm.length));
    }

    @Test
    public void trimReplacesTheTrackWithTheMarkedPart() throws Exception {
        File album = new File(folder.getRoot(), "music/Rock/Band/Album");
        // 250 ms is 11025 frames or 44100 bytes, a quarter of the one-second recording.
        byte[] pcm = save(MusicEditFragment.EDIT_TYPE_CURRENT, "Song Trimmed", 0, 250, false, album);
        assertSamples(new File(album, "01 Song.wav"), "Song Trimmed", Arrays.copyOf(pcm, pcm.length / 4));
        // The trimmed track takes the original's name, so the album still holds a single file.
        assertEquals(1, album.list().length);
    }

    @Test
    public void aDemoSaveKeepsOnlyThirtySeconds() throws Exception {
        File album = new File(folder.getRoot(), "music/Rock/Band/Album");
        // With demo set, the 31-second window is cut to 30 seconds: 30 × 44100 × 4 = 5292000
        // bytes.
        byte[] pcm = save(MusicEditFragment.EDIT_TYPE_NEXT, "Demo Part", 0, 31000, true, album);
        assertSamples(new File(album, "02 Demo Part.wav"), "Demo Part", Arrays.copyOf(pcm, 30 * 44100 * 4));
    }
}
