package com.torlemex.musicbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import com.torlemex.musicbox.UsbAudio.UsbAudioManagerTest;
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
        private final int bytes;
        private long frame;

        ToneSource(int bytes) {
            this.bytes = bytes;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            int frames = size / 2 / bytes;
            for (int f = 0; f < frames; f++, frame++) {
                long s = Math.round(10000 * Math.sin(2 * Math.PI * 1000 * frame / 48000.0)) << (8 * bytes - 16);
                for (int b = 0; b < 2 * bytes; b++) data[offset + 2 * bytes * f + b] = (byte) (s >> (8 * (b % bytes)));
            }
            try {
                Thread.sleep(frames / 48);
            } catch (InterruptedException e) {
                return 0;
            }
            return frames * 2 * bytes;
        }
    }

    private final ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class).create();

    private void send(String action, int flags) {
        send(action, flags, 16);
    }

    private void send(String action, int flags, int bits) {
        Intent intent = new Intent("com.torlemex.musicbox.recorder.action." + action).setFlags(flags);
        intent.putExtra("com.torlemex.musicbox.recorder.extras.SAMPLE_RATE", 48000);
        intent.putExtra("com.torlemex.musicbox.recorder.extras.BITS_PER_SAMPLE", bits);
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void shutDown() {
        send("SHUTDOWN", 0);
        ShadowAudioRecord.clearSource();
    }

    /** Records for half a second and checks that the newest clip holds a 1 kHz tone in samples of the given bytes. */
    private void recordClip(int bytes) throws Exception {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000, 100000);
        send("RECORD", 1);
        Thread.sleep(500);
        send("RECORD", 0);

        InputChannel clip = RecordList.getInstance(false).getTracks().get(RecordList.getInstance(false).getTracks().size() - 1);
        assertTrue(clip.getPath(), clip.getPath().endsWith("_0000.wav"));
        byte[] wav = Files.readAllBytes(new File(clip.getPath()).toPath());
        ByteBuffer pcm = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(48000, pcm.getInt(24));
        assertEquals(8 * bytes, pcm.getShort(34));
        assertTrue(wav.length > 44 + 48000);
        int crossings = 0;
        for (int frame = 1; frame < 4800; frame++) {
            // the top byte of each left sample carries its sign
            if ((wav[44 + 2 * bytes * frame - bytes - 1] < 0) != (wav[44 + 2 * bytes * frame + bytes - 1] < 0)) crossings++;
        }
        assertEquals(200, crossings, 2);
    }

    @Test
    public void recordedInputBecomesAPlayableClipOfTheRecordList() throws Exception {
        ShadowAudioRecord.setSource(new ToneSource(2));
        send("START", 1);
        recordClip(2);
    }

    @Test
    public void recordWithoutRoomAddsNoClipAndTellsTheList() {
        ShadowAudioRecord.setSource(new ToneSource(2));
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 0, 0);
        RecordList list = RecordList.getInstance(false);
        int clips = list.getTracks().size();
        java.util.List<String> messages = new java.util.ArrayList<>();
        list.addObserver((observable, event) -> {
            if (event instanceof PlayerMessageEvent) messages.add(((PlayerMessageEvent) event).getMessage());
        });
        send("START", 1);
        send("RECORD", 1);
        assertEquals(clips, list.getTracks().size());
        assertEquals("[Message;External storage full?]", messages.toString());
    }

    @Test
    public void switchedInputSetsTheHardwareAndIsRecordedAtTheDepthAsked() throws Exception {
        Intent intent = new Intent("com.torlemex.musicbox.recorder.action.SWITCH")
                .putExtra("com.torlemex.musicbox.recorder.action.SWITCH", "Source Select=Analog1;Volume Trim=-2");
        service.withIntent(intent).startCommand(0, 1);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals("-2", shadowOf(audio).getParameter("Volume Trim"));
        ShadowAudioRecord.setSource(new ToneSource(3));
        send("START", 1, 24);
        recordClip(3);
    }

    @Test
    public void selectedUsbDeviceIsRecorded() throws Exception {
        UsbDevice device = UsbAudioManagerTest.attachStandInDevice();
        ReflectionHelpers.setStaticField(RecorderService.class, "usbAudioManager", null);
        Intent intent = new Intent("ActionStart");
        intent.putExtra("ItemExtra", new UsbAudioRemoteAction(device.getDeviceId(), UsbAudioRemoteAction.Op.SELECT));
        service.withIntent(intent).startCommand(0, 1);
        recordClip(2);
    }
}
