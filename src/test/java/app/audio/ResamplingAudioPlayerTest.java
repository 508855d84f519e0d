/*
 * Checks that a player fed 96 kHz stereo 16-bit PCM hands the audio track half as many bytes,
 * tagged 48000 Hz, by listening to what Robolectric's shadow AudioTrack is given.
 */
package app.audio;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class ResamplingAudioPlayerTest {

    @Test
    public void inputAbove48kHzIsConvertedDownForTheTrack() throws Exception {
        // Collects every byte written to the shadow track; the listener locks it while appending
        // and recording the rate, and the rate kept is the one from the last write.
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        int[] rate = new int[1];
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
                rate[0] = format.getSampleRate();
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            ResamplingAudioPlayer player = new ResamplingAudioPlayer(96000, 2, (short) 16, (short) 16);
            player.start();
            // 1920 frames of 4 bytes each (two identical 16-bit little-endian channels) make 7680
            // input bytes, so 960 frames, 3840 bytes, are expected out at half the rate.
            byte[] pcm = new byte[1920 * 4];
            for (int i = 0; i < 1920; i++) {
                short s = (short) Math.round(10000 * Math.sin(2 * Math.PI * 1000 * i / 96000.0));
                pcm[4 * i] = pcm[4 * i + 2] = (byte) s;
                pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) (s >> 8);
            }
            player.enqueue(pcm, 0, pcm.length);
            // Polls every 20 ms for up to 1500 rounds (30 s) until 3840 bytes have arrived, then
            // stops the player thread and waits for it before checking.
            for (int i = 0; i < 1500 && played.size() < 960 * 4; i++) Thread.sleep(20);
            player.requestStop();
            player.join();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        assertEquals(48000, rate[0]);
        assertEquals(960 * 4, played.size());
    }
}
