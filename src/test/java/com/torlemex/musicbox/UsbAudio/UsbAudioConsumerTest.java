/*
 * Feeds 16-bit little-endian samples and floats into UsbAudioConsumer and reads them back,
 * checking gain, clipping, stopping and offsets.
 */
package com.torlemex.musicbox.UsbAudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbAudioConsumerTest {

    @Test
    public void gainScalesSamplesAndClipsAtFullScale() throws IOException {
        UsbAudioConsumer consumer = new UsbAudioConsumer(64, 0);
        // +6 dB is a factor of 10^(6/20) ≈ 1.995, so 4096 becomes 8172, while 24576 would become
        // about 49030 and is clipped to 32767, and its negative to -32768.
        consumer.setGain(6);
        // 4096, 24576, -24576, 0
        consumer.consume(new byte[] { 0x00, 0x10, 0x00, 0x60, 0x00, (byte) 0xa0, 0, 0 }, 0, 8);
        byte[] out = new byte[8];
        // Eight bytes are queued, so two reads of four bytes each return exactly what was asked.
        assertEquals(4, consumer.read(out, 0, 4));
        assertEquals(4, consumer.read(out, 4, 4));
        // 8172, 32767, -32768, 0
        assertArrayEquals(new byte[] { (byte) 0xec, 0x1f, (byte) 0xff, 0x7f, 0x00, (byte) 0x80, 0, 0 }, out);
    }

    @Test
    public void readAfterStopGivesNothing() throws IOException {
        UsbAudioConsumer consumer = new UsbAudioConsumer(64, 0);
        consumer.consume(new byte[8], 0, 8);
        consumer.stopConsuming();
        // The eight queued bytes are not handed out once consuming has stopped.
        assertEquals(0, consumer.read(new byte[4], 0, 4));
    }

    @Test(timeout = 5000)
    public void floatSamplesAreQueuedWholeFromTheirOffset() throws IOException {
        UsbAudioConsumer consumer = new UsbAudioConsumer(64, 0);
        consumer.setAudioProps(new audio.AudioFormat(48000, (short) 2, (short) 16));
        // Offset 1 and length 2 skip the 9 and queue the floats 1 and 2, which come out unscaled
        // as the 16-bit samples 1 and 2.
        consumer.consumeFloat(new float[] { 9, 1, 2 }, 1, 2);
        byte[] out = new byte[4];
        assertEquals(2, consumer.read(out, 0, 2));
        assertEquals(2, consumer.read(out, 2, 2));
        assertArrayEquals(new byte[] { 1, 0, 2, 0 }, out);
    }
}
