/*
 * Records clips with RecorderService, driven only by intents, while a shadowed AudioRecord reads a
 * byte ramp, and then edits the finished clip as the record list's Edit would. finishedClip points
 * the media directory at a temporary folder and registers the providers and free space. It records
 * until enough bytes have been delivered, stops, and then polls the record list until the last
 * clip has a track id. The first test reads the clip's metadata with a GET, sets the title, album
 * artist and album, and queues a SAVE; it then polls for a library file at
 * MUSIC_DIR/Band/Live/Morning Take.wav. The second test fetches music-edit data, splits and trims
 * the clip, and compares the written samples with byte ranges of the recording cache.
 */
package com.torlemex.musicbox.RecordListTracks;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import com.torlemex.musicbox.RecorderService;
import com.torlemex.musicbox.channel.InputChannel;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.mediaEdit.MetadataEditor;
import com.torlemex.musicbox.mediaEdit.MetadataItem;
import com.torlemex.musicbox.mediaEdit.MusicEditFragment;
import com.torlemex.musicbox.mediaEdit.MusicEditManager;
import com.torlemex.musicbox.mediaFormats.MediaFileUtils;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.playlist.RecordList;
import com.torlemex.musicbox.remoteactions.MetadataRemoteAction;
import com.torlemex.musicbox.remoteactions.MetadataResponse;
import com.torlemex.musicbox.remoteactions.MusicEditRemoteAction;
import com.torlemex.musicbox.remoteactions.MusicEditResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.start.ShadowMediaScanner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/** A clip the box's recorder finished, edited as the record list's Edit opens the metadata editor and saves it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class RecordListEditTest {
    /**
     * Its root becomes the musicbox.media.dir property, so recordings go to a per-test folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly created
     * RecorderService.
     */
    private final ServiceController<RecorderService> recorder = Robolectric.buildService(RecorderService.class).create();

    /**
     * The action is appended to the recorder's action prefix. For RECORD the tests pass flags 1 to
     * start and 0 to stop. The main looper is idled afterwards, so work the service posted runs
     * before the caller goes on.
     */
    private void send(String action, int flags) {
        recorder.withIntent(new Intent("com.torlemex.musicbox.recorder.action." + action).setFlags(flags)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The service is shut down and the shadow source and property cleared, so later tests start
     * with no recorder, input or media directory left over.
     */
    @After
    public void tearDown() {
        send("SHUTDOWN", 0);
        ShadowAudioRecord.clearSource();
        System.clearProperty("musicbox.media.dir");
    }

    /**
     * ISO-8859-1 maps every byte to one char, so the title is found anywhere in the file, tag
     * bytes included. A missing file gives false.
     */
    private static boolean tagged(File file) throws Exception {
        return file.isFile() && new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("Morning Take");
    }

    /** The box's input as a byte ramp at 48 kHz 16-bit stereo (192 bytes a millisecond), counting the bytes delivered. */
    static ShadowAudioRecord.AudioRecordSource ramp(AtomicLong delivered) {
        // Each read fills the requested span with the same pattern from i = 0. For example, byte 5
        // is 5*7 + 5/4 = 36. Reads of under 192 bytes do not sleep, because size / 192 is integer
        // division; 1920 bytes sleep 10 ms. Bytes are counted only after the sleep. An interrupt
        // returns 0 and counts nothing.
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (byte) (i * 7 + i / 4);
                try {
                    Thread.sleep(size / 192);
                } catch (InterruptedException e) {
                    return 0;
                }
                delivered.addAndGet(size);
                return size;
            }
        };
    }

    /** Records the given time of the input (a byte ramp); returns the finished clip once it names its library track. */
    private InputChannel finishedClip(long ms) throws Exception {
        // The property must be set before the providers are created and the recorder starts.
        System.setProperty("musicbox.media.dir", folder.getRoot().getPath());
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        // The recorder sees free space only through StatFs, which this shadow supplies for the
        // app's external files directory.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000, 100000);
        AtomicLong delivered = new AtomicLong();
        ShadowAudioRecord.setSource(ramp(delivered));
        send("RECORD", 1);
        // 48 kHz 16-bit stereo: 192 bytes a millisecond, which a loaded machine delivers slower than real time
        waitFor(() -> delivered.get() >= ms * 192);
        RecordList list = RecordList.getInstance(false);
        // The clip being recorded is the last entry in the record list.
        InputChannel clip = list.getTracks().get(list.getTracks().size() - 1);
        // what the library's scan reads from the finished clip, which Robolectric's extractor can't
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath().substring("/Record".length()) + ".wav"),
                MediaFormat.createAudioFormat("audio/raw", 48000, 2), new byte[0]);
        send("RECORD", 0);

        // the record list offers Edit for the finished clip and opens the editor on its track id
        for (long end = System.currentTimeMillis() + 30000; clip.getTrackId().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            clip = list.getTracks().get(list.getTracks().size() - 1);
        }
        assertFalse(clip.getPath().startsWith("/Record"));
        assertFalse("the clip names no track", clip.getTrackId().isEmpty());
        return clip;
    }

    @Test
    public void aFinishedClipIsEditedUnderItsOwnTrackAndSavedInTheLibrary() throws Exception {
        // 300 ms means waiting for 300 * 192 = 57600 delivered bytes.
        String trackId = finishedClip(300).getTrackId();

        MetadataRemoteAction get = new MetadataRemoteAction("track:" + trackId, MetadataRemoteAction.Op.GET);
        get.setTrackIdList(new ArrayList<>(Collections.singletonList(trackId)));
        MetadataResponse read = MetadataEditor.getInstance().processDataRequest(get);
        assertFalse(read.getMessage(), read.isError());
        // Only these three tags are changed; every other item goes back in the SAVE with the value
        // the GET read.
        for (MetadataItem item : read.getMetadataList()) {
            if (item.getTagId().equals(MetadataEditor.KEY_TRACK_TITLE)) item.setValue("Morning Take");
            if (item.getTagId().equals(MetadataEditor.KEY_ALBUM_ARTIST)) item.setValue("Band");
            if (item.getTagId().equals(MetadataEditor.KEY_ALBUM)) item.setValue("Live");
        }
        MetadataRemoteAction save = new MetadataRemoteAction("track:" + trackId, MetadataRemoteAction.Op.SAVE);
        save.setTrackIdList(get.getTrackIdList());
        save.setMetadataList(read.getMetadataList());
        // The save is queued rather than run here, which is why the file below is polled for.
        RemoteActionManager.getInstance().addRemoteAction(save);

        // the edit moves the clip into the library under the tags given
        File saved = new File(MediaFileUtils.MUSIC_DIR + "/Band/Live/Morning Take.wav");
        for (long end = System.currentTimeMillis() + 30000; !tagged(saved) && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertTrue(tagged(saved));
    }

    /** Starts a music edit save of the clip's track as the music edit screen sends it, from what its GET answered. */
    private static void saveEdit(MusicEditResponse data, String trackId, int editType, String title, int startMs, int endMs) {
        MusicEditRemoteAction save = new MusicEditRemoteAction("edit:" + title, MusicEditRemoteAction.Op.SAVE);
        save.setEditType(editType);
        save.setTrackTitle(title);
        save.setTrackNo("");
        save.setDiscNo("");
        save.setStartMs(startMs);
        save.setEndMs(endMs);
        save.setCacheDir(data.getCacheDir());
        save.setOrigPath(data.getOrigPath());
        save.setLastFileNo(data.getLastFileNo());
        save.setFrameRate(data.getFrameRate());
        save.setBitsPerSample(data.getBitsPerSample());
        save.setNumChannels(data.getNumChannels());
        save.setTrackId(trackId);
        RemoteActionManager.getInstance().addRemoteAction(save);
    }

    /** Waits for the file to carry the title and the length its RIFF header gives, as the save writes the header first; returns its samples. */
    private static byte[] samples(File file, String title) throws Exception {
        // waitFor retries while this returns null, including while the file does not exist yet.
        // The RIFF size at offset 4, plus 8, is the whole file length; for example, a header of
        // 1000 needs at least 1008 bytes. Adding 8L does the sum in long, so a size near
        // Integer.MAX_VALUE cannot overflow.
        byte[] wav = waitFor(() -> {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(file.toPath());
            } catch (NoSuchFileException e) {
                return null;
            }
            return bytes.length >= 8 && new String(bytes, "ISO-8859-1").contains(title)
                    && bytes.length >= ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(4) + 8L ? bytes : null;
        });
        // The data chunk's 4-byte size follows its "data" id, and the samples start 8 bytes after
        // the id.
        int data = new String(wav, "ISO-8859-1").lastIndexOf("data");
        return Arrays.copyOfRange(wav, data + 8, data + 8 + ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(data + 4));
    }

    @Test
    public void aFinishedClipIsSplitAndTrimmedFromItsRecordingCache() throws Exception {
        // 1300 ms makes the clip longer than 1 s, which the endMs check and the 500–1000 ms split
        // need.
        InputChannel clip = finishedClip(1300);
        String trackId = clip.getTrackId();
        File file = new File(clip.getPath());

        // the metadata editor offers Edit music for the clip
        MetadataRemoteAction get = new MetadataRemoteAction("track:" + trackId, MetadataRemoteAction.Op.GET);
        get.setTrackIdList(new ArrayList<>(Collections.singletonList(trackId)));
        MetadataResponse read = MetadataEditor.getInstance().processDataRequest(get);
        assertTrue(read.isCanEditMusic());

        MusicEditRemoteAction getData = new MusicEditRemoteAction(trackId, MusicEditRemoteAction.Op.GET);
        getData.setTrackId(trackId);
        MusicEditResponse data = MusicEditManager.getInstance().processDataRequest(getData);
        assertFalse(data.getMessage(), data.isError());
        assertEquals(0, data.getStartMs());
        assertTrue(data.getEndMs() > 1000);
        // The cache is read before any edit, so both expectations come from the unedited
        // recording.
        byte[] cache = Files.readAllBytes(new File(data.getCacheDir(), "data1.wav").toPath());

        // split after 0.5 s, then trim the clip to its first 0.5 s
        saveEdit(data, trackId, MusicEditFragment.EDIT_TYPE_NEXT, "Second Part", 500, 1000);
        assertArrayEquals(Arrays.copyOfRange(cache, 56 + 24000 * 4, 56 + 48000 * 4), samples(new File(file.getParentFile(), "Second Part.wav"), "Second Part"));
        // CURRENT rewrites the clip's own file with 0–500 ms, which is cache bytes 56 to 96056. It
        // runs after the split, with the same GET data.
        saveEdit(data, trackId, MusicEditFragment.EDIT_TYPE_CURRENT, "First Part", 0, 500);
        assertArrayEquals(Arrays.copyOfRange(cache, 56, 56 + 24000 * 4), samples(file, "First Part"));
    }
}
