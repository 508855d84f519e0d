/*
 * Checks that AudioPlayer, given 8-bit mono data at 22050 Hz, writes the bytes unchanged to an
 * AudioTrack in that format; a static Robolectric listener records each write and its format.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Test
    public void eightBitMonoIsPlayedAsItCameAtItsRate() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        AudioFormat[] format = new AudioFormat[1];
        // May run on another thread, so writes lock on played; the one-slot array lets the lambda
        // store the format it saw.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, trackFormat) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
                format[0] = trackFormat;
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        // 2205 bytes is 0.1 s of one-byte mono samples at 22050 Hz; (byte)(i * 7) wraps, e.g. i =
        // 37 gives 259, stored as 3, so values span the byte range.
        byte[] pcm = new byte[2205];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        try {
            AudioPlayer player = new AudioPlayer(22050, 1, (short) 8, (short) 8);
            player.start();
            player.enqueue(pcm, 0, pcm.length);
            // Polls every 20 ms and stops once every byte has arrived, giving up after 1500 tries,
            // about 30 s.
            for (int i = 0; i < 1500 && played.size() < pcm.length; i++) Thread.sleep(20);
            player.requestStop();
            player.join();
        } finally {
            // The listener is static, so it is removed even when the test fails, keeping it out of
            // other tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        assertEquals(22050, format[0].getSampleRate());
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, format[0].getEncoding());
        assertEquals(1, format[0].getChannelCount());
        // Exact equality: no byte may be added, dropped or converted.
        assertArrayEquals(pcm, played.toByteArray());
    }
}
