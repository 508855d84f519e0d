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
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(56 + pcm.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes("US-ASCII")).putInt(48 + pcm.length).put("WAVEfmt ".getBytes("US-ASCII")).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16)
                .put("LIST".getBytes("US-ASCII")).putInt(4).put("INFO".getBytes("US-ASCII"))
                .put("data".getBytes("US-ASCII")).putInt(pcm.length).put(pcm);
        Files.write(file.toPath(), b.array());
    }

    @Test
    public void splitAfterWritesTheSecondPartFromTheRecordingCache() throws Exception {
        byte[] pcm = new byte[44100 * 4];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7 + i / 4);
        }
        File media = folder.newFolder("media");
        File album = new File(media, "music/Rock/Band/Album");
        assertTrue(album.mkdirs());
        wav(new File(album, "01 Song.wav"), pcm);
        File cache = folder.newFolder("cache");
        cacheFile(new File(cache, "data1.wav"), pcm);

        System.setProperty("musicbox.media.dir", media.getPath());
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        Cursor cursor = MusicBoxApplication.getAppContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, null, null, null);
        assertTrue(cursor.moveToFirst());
        String id = Long.toString(cursor.getLong(0));
        cursor.close();

        MusicEditRemoteAction split = new MusicEditRemoteAction("split-1", MusicEditRemoteAction.Op.SAVE);
        split.setTrackId(id);
        split.setTrackTitle("Second Half");
        split.setTrackNo("2");
        split.setDiscNo("");
        split.setArtist("Band");
        split.setGenre("Rock");
        split.setCacheDir(cache.getPath());
        split.setStartMs(500);
        split.setEndMs(1000);
        split.setFrameRate(44100);
        split.setNumChannels(2);
        split.setBitsPerSample(16);
        split.setLastFileNo(1);
        split.setEditType(MusicEditFragment.EDIT_TYPE_NEXT);
        split.setOrigPath(new File(album, "01 Song.wav").getPath());
        MusicEditManager.getInstance().startSave(split, new ProgressResponse("split-1"));

        File part = new File(album, "02 Second Half.wav");
        byte[] half = Arrays.copyOfRange(pcm, pcm.length / 2, pcm.length);
        long end = System.currentTimeMillis() + 15000;
        while (!(part.isFile() && new String(Files.readAllBytes(part.toPath()), "ISO-8859-1").contains("Second Half")
                && part.length() > half.length) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        byte[] written = Files.readAllBytes(part.toPath());
        int data = new String(written, "ISO-8859-1").lastIndexOf("data");
        assertEquals(half.length, java.nio.ByteBuffer.wrap(written).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(data + 4));
        assertArrayEquals(half, Arrays.copyOfRange(written, data + 8, data + 8 + half.length));
    }
}
