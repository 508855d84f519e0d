/*
 * Drives RecorderService under Robolectric by sending start commands built from action strings,
 * while a shadow AudioRecord reads a generated tone, and checks what reaches the record list, the
 * audio parameters and the finished files. Each recording goes through record(). It makes room on
 * storage, starts a clip with RECORD and flag 1, waits for the clip's cache to fill, and stops it
 * with flag 0. It then polls until the newest track's path no longer starts with "/Record".
 * recordClip parses the resulting WAV and counts zero crossings to confirm the tone. After each
 * test, shutDown sends SHUTDOWN and clears the audio source so the next test starts without it.
 */
package com.torlemex.musicbox;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.MediaController.PlaybackController;
import java.security.MessageDigest;
import org.robolectric.shadows.ShadowAudioManager;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import com.torlemex.musicbox.UsbAudio.UsbAudioManagerTest;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.UsbAudioRemoteAction;
import com.torlemex.musicbox.channel.InputChannel;
import com.torlemex.musicbox.player.events.PlayerMessageEvent;
import com.torlemex.musicbox.playlist.RecordList;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderServiceTest {

    /** A 1 kHz stereo tone at 48 kHz in samples of the given bytes, delivered at the pace a sound card would. */
    private static class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Bytes per sample and channel: 2 for 16-bit, 3 for 24-bit.
         */
        private final int bytes;
        /**
         * Counts frames across calls, so the sine stays continuous from one read to the next.
         */
        private long frame;

        ToneSource(int bytes) {
            this.bytes = bytes;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Splits the request into stereo frames of two channels of the given bytes each; for
            // example, 3840 bytes at 2 bytes make 960 frames, and any leftover bytes are left
            // unwritten.
            int frames = size / 2 / bytes;
            for (int f = 0; f < frames; f++, frame++) {
                // One cycle spans 48 frames at 1 kHz and 48 kHz. The amplitude is 10000 on a
                // 16-bit scale, shifted left by 8*bytes-16 so deeper samples keep the same level;
                // at 3 bytes the shift is 8 and the peak becomes 2,560,000.
                long s = Math.round(10000 * Math.sin(2 * Math.PI * 1000 * frame / 48000.0)) << (8 * bytes - 16);
                // Writes the same sample to both channels, little-endian: b % bytes picks the byte
                // within the sample, so 2-byte samples come out low, high, low, high.
                for (int b = 0; b < 2 * bytes; b++) data[offset + 2 * bytes * f + b] = (byte) (s >> (8 * (b % bytes)));
            }
            try {
                // 48 frames are one millisecond at 48 kHz, so 960 frames sleep 20 ms; the integer
                // division means reads under 48 frames do not sleep at all.
                Thread.sleep(frames / 48);
            } catch (InterruptedException e) {
                // An interrupted read reports no bytes.
                return 0;
            }
            // Only whole frames are counted as read.
            return frames * 2 * bytes;
        }
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own created service.
     */
    private final ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class).create();
    /** The newest clip's title while it records. */
    private String title;

    /**
     * Sends the request at 16 bits per sample.
     */
    private void send(String action, int flags) {
        send(action, flags, 16);
    }

    private void send(String action, int flags, int bits) {
        // The flags carry the on/off switch the tests use: 1 begins and 0 ends a start or a
        // recording.
        Intent intent = new Intent("com.torlemex.musicbox.recorder.action." + action).setFlags(flags);
        intent.putExtra("com.torlemex.musicbox.recorder.extras.SAMPLE_RATE", 48000);
        intent.putExtra("com.torlemex.musicbox.recorder.extras.BITS_PER_SAMPLE", bits);
        service.withIntent(intent).startCommand(0, 1);
        // Runs the work the service posted to the main looper before the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void shutDown() {
        // Flag 0 with no further extras beyond the rate and depth.
        send("SHUTDOWN", 0);
        // Keeps the tone from reaching the AudioRecord of a later test.
        ShadowAudioRecord.clearSource();
    }

    /** Records until the clip's cache holds half a second of 16-bit audio; returns the finished clip, once it is a file of its own. */
    private File record() throws Exception {
        // Gives the app's external files directory 100000 total, free and available blocks, so the
        // recorder finds room.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000, 100000);
        send("RECORD", 1);
        // The same list instance later shows the finished clip replacing the recording one.
        RecordList list = RecordList.getInstance(false);
        // the input, a stand-in or a USB device, delivers slower than real time on a loaded machine
        File cache = new File(list.getTracks().get(list.getTracks().size() - 1).getPath().substring("/Record".length()));
        // Taken while the clip is still recording, for the title check after it finishes.
        title = list.getTracks().get(list.getTracks().size() - 1).getTitle();
        // Waits for 56 header bytes plus 96000 bytes of samples. At 16 bits stereo that is half a
        // second: 48000 frames per second times 4 bytes is 192000 bytes per second. At 24 bits it
        // is a third of a second.
        waitFor(() -> {
            File[] files = cache.listFiles();
            // listFiles gives null until the cache directory exists.
            return files != null && files.length > 0 && files[0].length() >= 56 + 96000;
        });
        send("RECORD", 0);
        // Polls every 20 ms for up to 30 s. If the path still starts with "/Record" at the
        // deadline, that path is returned anyway.
        for (long end = System.currentTimeMillis() + 30000; list.getTracks().get(list.getTracks().size() - 1).getPath().startsWith("/Record")
                && System.currentTimeMillis() < end; ) Thread.sleep(20);
        return new File(list.getTracks().get(list.getTracks().size() - 1).getPath());
    }

    /** Records and checks that the newest clip holds a 1 kHz tone in samples of the given bytes. */
    private void recordClip(int bytes) throws Exception {
        File clip = record();
        assertTrue(clip.getPath(), clip.getPath().endsWith(".wav"));
        byte[] wav = Files.readAllBytes(clip.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // ISO-8859-1 maps each byte to one char, so text indices equal byte offsets. The data
        // offset is moved past the 8-byte chunk id and size.
        int fmt = new String(wav, "ISO-8859-1").indexOf("fmt "), data = new String(wav, "ISO-8859-1").indexOf("data", fmt) + 8;
        // The rate sits 12 bytes into the fmt chunk, after the id, the size, the format and the
        // channel count.
        assertEquals(48000, header.getInt(fmt + 12));
        // Bits per sample sit 22 bytes into the fmt chunk.
        assertEquals(8 * bytes, header.getShort(fmt + 22));
        // Guarantees the 4800 frames scanned below lie inside the file.
        assertTrue(wav.length > data + 48000);
        int crossings = 0;
        // Scans 0.1 s of frames, comparing each left sample's sign with the previous frame's. 100
        // cycles of 1 kHz give 200 sign changes.
        for (int frame = 1; frame < 4800; frame++) {
            // the top byte of each left sample carries its sign
            if ((wav[data + 2 * bytes * frame - bytes - 1] < 0) != (wav[data + 2 * bytes * frame + bytes - 1] < 0)) crossings++;
        }
        // Allows two crossings either way, as the tone's phase at the start of the data is not
        // fixed.
        assertEquals(200, crossings, 2);
    }

    @Test
    public void recordedInputBecomesAPlayableClipOfTheRecordList() throws Exception {
        ShadowAudioRecord.setSource(new ToneSource(2));
        // The input is started before record() begins a clip on it.
        send("START", 1);
        recordClip(2);
        // the finished clip keeps the title it recorded under
        RecordList list = RecordList.getInstance(false);
        assertEquals(title, list.getTracks().get(list.getTracks().size() - 1).getTitle());
    }

    @Test
    public void recordWithoutRoomAddsNoClipAndTellsTheList() {
        ShadowAudioRecord.setSource(new ToneSource(2));
        // Zero free and available blocks, so the recorder finds no room for a clip.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 0, 0);
        RecordList list = RecordList.getInstance(false);
        int clips = list.getTracks().size();
        java.util.List<String> messages = new java.util.ArrayList<>();
        // Collects only PlayerMessageEvents; other events from the list are ignored.
        list.addObserver((observable, event) -> {
            if (event instanceof PlayerMessageEvent) messages.add(((PlayerMessageEvent) event).getMessage());
        });
        send("START", 1);
        send("RECORD", 1);
        assertEquals(clips, list.getTracks().size());
        // Exactly one message, with the storage-full text.
        assertEquals("[Message;External storage full?]", messages.toString());
    }

    @Test
    public void recordListActionWithoutItsCommandIsIgnored() {
        // Passes as long as handling the bare action throws nothing.
        send("REC_ACTION", 0);
    }

    @Test
    public void switchedInputSetsTheHardwareAndIsRecordedAtTheDepthAsked() throws Exception {
        // The extra holds name=value pairs separated by ';' for the audio hardware.
        Intent intent = new Intent("com.torlemex.musicbox.recorder.action.SWITCH")
                .putExtra("com.torlemex.musicbox.recorder.action.SWITCH", "Source Select=Analog1;Volume Trim=-2");
        // Delivered without send(), so this intent carries no rate or depth extras.
        service.withIntent(intent).startCommand(0, 1);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals("-2", shadowOf(audio).getParameter("Volume Trim"));
        // A 24-bit tone for the 24-bit recording requested below.
        ShadowAudioRecord.setSource(new ToneSource(3));
        send("START", 1, 24);
        recordClip(3);
    }

    /** Hands a USB audio action to the recorder as the box's remote actions start it. */
    private void usb(int deviceId, UsbAudioRemoteAction.Op op, InputConfig.RecordFormat format) {
        // Only the format code is set on the action; the device id and op come from the
        // constructor.
        UsbAudioRemoteAction action = new UsbAudioRemoteAction(deviceId, op);
        action.setFormat(format.getCode());
        RemoteActionManager.getInstance().addRemoteAction(action);
        // Adding the action starts a service; the intent it started is what reaches the recorder
        // here.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
    }

    @Test
    public void selectedUsbDeviceIsRecordedInTheFormatChosenOnTheUsbScreen() throws Exception {
        UsbDevice device = UsbAudioManagerTest.attachStandInDevice();
        // Nulls the recorder's static usbAudioManager and the manager's static instance before the
        // actions are sent.
        ReflectionHelpers.setStaticField(RecorderService.class, "usbAudioManager", null);
        ReflectionHelpers.setStaticField(RemoteActionManager.class, "instance", null);
        // The format is chosen with id 99, not the attached device's id.
        usb(99, UsbAudioRemoteAction.Op.FORMAT, InputConfig.RecordFormat.WAV);
        usb(device.getDeviceId(), UsbAudioRemoteAction.Op.SELECT, InputConfig.RecordFormat.WAV);
        // No AudioRecord source is set, so the 16-bit tone checked here comes from the attached
        // device.
        recordClip(2);
        // chosen while the device records, it holds for the next clip
        usb(99, UsbAudioRemoteAction.Op.FORMAT, InputConfig.RecordFormat.FLAC);
        assertTrue(record().getPath().endsWith(".flac"));
    }

    @Test
    public void amplifierSettingsOfTheBoxReachTheAudioHardware() {
        // made before the board is the box's, as the host's AudioManager takes only parameters ended by ';'
        PlaybackController controller = PlaybackController.getInstance();
        String board = Build.BOARD;
        // Only the setters run with the board set to PLATO; the finally block restores the host's
        // board, even if a setter throws.
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "PLATO");
        try {
            controller.setDelay(40);
            controller.setBias(2);
            controller.setPowerAmpMode(1);
            controller.setRecordLoad(8);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "BOARD", board);
        }
        // the recorder gets what the controller started, as Android would hand it on
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (started.getComponent().getClassName().equals(RecorderService.class.getName())) service.withIntent(started).startCommand(0, 1);
        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
        assertEquals("40", audio.getParameter("Play Delay"));
        assertEquals("2", audio.getParameter("Pwramp Bias"));
        assertEquals("1", audio.getParameter("Pwramp Mode"));
        assertEquals("8", audio.getParameter("Pwramp Load"));
    }

    @Test
    public void inputSetToFlacIsRecordedAsFlacOfItsAudioAfterItsDelay() throws Exception {
        ShadowAudioRecord.setSource(new ToneSource(2));
        // Flag 1 starts the input, with a FLAC format code and a play delay in the extras.
        Intent intent = new Intent("com.torlemex.musicbox.recorder.action.START").setFlags(1)
                .putExtra("com.torlemex.musicboxrecorder.extras.RECORD_FORMAT", InputConfig.RecordFormat.FLAC.getCode())
                .putExtra("com.torlemex.musicbox.recorder.extras.PLAY_DELAY", 25);
        service.withIntent(intent).startCommand(0, 1);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The delay reaches the hardware as soon as the input starts.
        assertEquals("25", shadowOf(audio).getParameter("Play Delay"));

        File clip = record();
        assertTrue(clip.getPath(), clip.getPath().endsWith(".flac"));
        byte[] flac = Files.readAllBytes(clip.toPath());
        // Every FLAC stream opens with these four ASCII bytes.
        assertEquals("fLaC", new String(flac, 0, 4, "US-ASCII"));
        // STREAMINFO starts at byte 8, after the magic and a 4-byte block header. Absolute reads
        // index the whole array, so the offset given to wrap does not shift them.
        ByteBuffer info = ByteBuffer.wrap(flac, 8, 34);
        // STREAMINFO: 48 kHz, 2 channels, 16 bits, and the samples and their MD5 those of the input's audio as captured
        long packed = info.getLong(8 + 10);
        assertEquals(48000, packed >>> 44);
        assertEquals(1, (packed >>> 41) & 7);
        // 15 is 16 bits minus one.
        assertEquals(15, (packed >>> 36) & 31);
        // The cache directory is the clip's path without ".flac", and data1.wav is the capture
        // inside it.
        byte[] cache = Files.readAllBytes(new File(clip.getPath().replace(".flac", ""), "data1.wav").toPath());
        // Skips the same 56-byte header that record() waits past.
        byte[] pcm = java.util.Arrays.copyOfRange(cache, 56, cache.length);
        // Each stereo 16-bit frame is 4 bytes; the mask keeps the low 36 bits, which hold the
        // count.
        assertEquals(pcm.length / 4, packed & 0xfffffffffL);
        // The MD5 fills block bytes 18 to 34, which are file bytes 26 to 42.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(pcm), java.util.Arrays.copyOfRange(flac, 8 + 18, 8 + 34));
    }
}
