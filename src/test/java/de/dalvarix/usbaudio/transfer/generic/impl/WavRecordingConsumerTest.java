/*
 * Records through the USB path end to end under Robolectric. Before each test, a NativeInterface
 * opens the first device of its list, and a temporary folder with registered free space receives
 * the files. record() builds a ProcessingOutputTransfer that feeds a RawTransfer, whose Handlers
 * turn level and status messages into strings in two lists. It then starts the producer, waits for
 * a condition, stops it, runs the pending main-looper messages and returns the sorted file names.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import app.usb.transfer.ProcessingOutputTransfer;
import app.usb.transfer.RawTransfer;
import audio.AudioFormat;
import audio.ChannelInfo;
import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.wav.WavFileWriter;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Records the stand-in device's tone through the USB producer and the WAV consumer. */
@RunWith(RobolectricTestRunner.class)
public class WavRecordingConsumerTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> levels = new ArrayList<>();
    private final List<String> status = new ArrayList<>();
    private NativeInterface usb;
    private File dir;

    private Handler collect(List<String> into) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message with what 0 and obj "-09.03dB OK" becomes "0:-09.03dB OK"; entries
                // appear only when the main looper runs its messages.
                into.add(msg.what + ":" + msg.obj);
            }
        };
    }

    @Before
    public void openDevice() throws Exception {
        usb = new NativeInterface();
        usb.init(0);
        usb.createDeviceList();
        usb.setDeviceByPosition(0);
        usb.open();
        dir = folder.newFolder("rec");
        ShadowStatFs.registerStats(dir.getPath(), 100000, 100000, 100000);
    }

    @After
    public void closeDevice() {
        usb.close();
        usb.exit();
    }

    /** Records until the condition holds. */
    private List<String> record(int rate, long maxBytes, boolean split, Callable<Boolean> until) throws Exception {
        ProcessingOutputTransfer producer = new ProcessingOutputTransfer(usb, new ChannelInfo(0x81, 1, 4, 192, 0, 8, 16, 16, false),
                new SampleRateSetter(true, (short) 0x81, false), new AlternateSettingSwitch(1, 1), collect(status));
        producer.setTransfer(new RawTransfer(dir.getPath(), maxBytes, split, 500, null, collect(levels), collect(new ArrayList<>()), collect(status)));
        producer.setCallback(new AudioFormat(rate, (short) 2, (short) 16));
        producer.start();
        waitFor(until);
        producer.stop();
        // Running the messages posted before or during stop makes the level and status lists
        // complete before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
        String[] names = dir.list();
        // Names run prefix, timestamp, then a rising index, so after sorting the _0000 file comes
        // first.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void toneIsRecordedToSplitWavFilesWithLevels() throws Exception {
        usb.claimInterface(1);
        List<String> files = record(48000, 60000, true,
                () -> dir.list().length >= 3 && levels.contains("0:-09.03dB OK") && levels.contains("1:-09.03dB OK"));
        assertTrue(files.toString(), files.size() >= 3);
        assertTrue(files.get(0), files.get(0).matches("recording__.*_0000\\.wav"));
        byte[] wav = Files.readAllBytes(new File(dir, files.get(0)).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size is the file length minus 8, and the data size at offset 40 is the length
        // minus 44, so the header is exactly 44 bytes.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(2, header.getShort(22));
        assertEquals(48000, header.getInt(24));
        // Byte rate is 48000 frames × 2 channels × 2 bytes = 192000, and the block align below is
        // 2 × 2 = 4.
        assertEquals(192000, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(wav.length - 44, header.getInt(40));
        // With maxBytes 60000 and splitting on, the first file ends a little past 60000 bytes.
        assertTrue(wav.length > 60000 && wav.length < 61500);
        // 0.1 s of the left channel: a 1 kHz tone crosses zero 200 times, at half full scale
        int crossings = 0, peak = 0;
        // Frames are 4 bytes from offset 44, left sample first; 4800 frames at 48 kHz are 0.1 s,
        // and 100 cycles of 1 kHz cross zero twice each, giving 200.
        for (int frame = 1; frame < 4800; frame++) {
            short previous = header.getShort(44 + 4 * frame - 4), sample = header.getShort(44 + 4 * frame);
            if ((previous < 0) != (sample < 0)) crossings++;
            peak = Math.max(peak, Math.abs(sample));
        }
        assertEquals(200, crossings, 2);
        // A sine peaking at 16384, half of 32768, is 6.02 dB below full scale at its peak and 3.01
        // dB lower again in RMS, which matches the −09.03dB reported per channel.
        assertEquals(16384, peak, 50);
        assertTrue(levels.toString(), levels.contains("0:-09.03dB OK") && levels.contains("1:-09.03dB OK"));
    }

    @Test
    public void sixChannelRecordingReportsEveryChannelsLevel() throws Exception {
        RawTransfer transfer = new RawTransfer(dir.getPath(), 1000000, false, 500, null, collect(levels), collect(new ArrayList<>()), collect(status));
        transfer.setCallback(new AudioFormat(8000, (short) 6, (short) 16));
        transfer.start();
        // one second of 16-bit samples of 16384, half full scale, on all six channels
        byte[] frames = new byte[8000 * 6 * 2];
        // Samples are little-endian, so a high byte of 0x40 and a low byte of 0 give 0x4000 =
        // 16384. A constant at half scale reads −6.02 dB, and 8000 × 6 × 2 = 96000 bytes is one
        // second.
        for (int i = 1; i < frames.length; i += 2) frames[i] = 0x40;
        transfer.writeBytes(frames, 0, frames.length);
        waitFor(() -> levels.contains("5:-06.02dB OK"));
        transfer.stop();
    }

    @Test
    public void withoutStorageCheckRecordingEndsAfterOneFile() throws Exception {
        usb.claimInterface(1);
        List<String> files = record(44100, 20000, false, () -> status.contains("0:Recording finished!"));
        assertEquals(1, files.size());
        assertTrue(status.toString(), status.contains("0:Recording finished!"));
    }

    @Test
    public void producerReportsRateAndInterfaceFailures() throws Exception {
        // The status list is not cleared between the two recordings, so the second one waits for a
        // message the first one never sent: after the interface is claimed, the 96000 rate is
        // refused.
        record(48000, 60000, true, () -> status.contains("0:Could not start USB streaming!"));
        usb.claimInterface(1);
        record(96000, 60000, true, () -> status.contains("0:Requested sample rate could not be set!"));
    }

    @Test
    public void threadedWriterWritesTheQueuedChunksBeforeClosing() throws Exception {
        File file = new File(dir, "threaded.wav");
        WavFileWriter writer = new WavFileWriter(file.getPath(), 2, 48000, 16, true, null);
        writer.open();
        for (int i = 0; i < 500; i++) writer.writeBytes(new byte[4096]);
        writer.close();
        // 44 header bytes plus 500 × 4096 = 2048000 data bytes give 2048044, so every queued chunk
        // reached the file before close returned.
        assertEquals(44 + 500 * 4096, file.length());
    }
}
