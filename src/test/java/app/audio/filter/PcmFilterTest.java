/*
 * Checks PcmFilter on 16-bit little-endian PCM: that low- and high-pass settings of each
 * FilterType damp or pass test tones, that a loud step saturates at the 16-bit limit instead of
 * wrapping, and that bytes short of a whole frame are held for the next call. Test tones are 48
 * kHz sines of amplitude 10000, whose RMS is about 7071.
 */
package app.audio.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PcmFilterTest {

    /**
     * Writes mono samples low byte first; the high byte comes from a sign-keeping shift of the
     * short.
     */
    private static byte[] tone(int hz, int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) Math.round(10000 * Math.sin(2 * Math.PI * hz * i / 48000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** RMS of the second half, past the filter's settling. */
    private static double rms(byte[] pcm) {
        double sum = 0;
        int n = pcm.length / 2;
        for (int i = n / 2; i < n; i++) {
            // The low byte is masked so it stays unsigned, while the high byte keeps its sign,
            // rebuilding the original short.
            double s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += s * s;
        }
        // Divides by the number of samples actually summed, n - n/2, which is one more than n/2
        // when n is odd.
        return Math.sqrt(sum / (n - n / 2));
    }

    @Test
    public void lowPassLowersHighToneAndKeepsLowTone() {
        // Every FilterType is run with fresh filters, so no state carries over between the high
        // and low tone.
        for (FilterType type : FilterType.values()) {
            PcmFilter high = new PcmFilter(1);
            high.configure(0, 4, type, 48000, 1000);
            // The 8 kHz tone must fall below 2% of 7071 (about 141 RMS); the 200 Hz tone must stay
            // above 85% (about 6010).
            assertTrue(type.getLabel(), rms(high.process(tone(8000, 4800))) < 0.02 * 7071);
            PcmFilter low = new PcmFilter(1);
            low.configure(0, 4, type, 48000, 1000);
            assertTrue(type.getLabel(), rms(low.process(tone(200, 4800))) > 0.85 * 7071);
        }
    }

    @Test
    public void loudStepOvershootIsClippedNotWrapped() {
        PcmFilter filter = new PcmFilter(1);
        filter.configure(0, 4, FilterType.BUTTERWORTH, 48000, 1000);
        byte[] pcm = new byte[960 * 2];
        for (int i = 0; i < 960; i++) {
            // A jump from -30000 to 30000 halfway makes the filter overshoot beyond 32767; every
            // later sample must stay above -30000 and the peak must sit exactly at
            // Short.MAX_VALUE.
            short s = (short) (i < 480 ? -30000 : 30000);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        byte[] out = filter.process(pcm);
        int max = Short.MIN_VALUE;
        for (int i = 480; i < 960; i++) {
            int s = (short) ((out[2 * i] & 0xff) | (out[2 * i + 1] << 8));
            assertTrue("sample " + i + " is " + s, s > -30000);
            max = Math.max(max, s);
        }
        assertEquals(Short.MAX_VALUE, max);
    }

    @Test
    public void highPassLowersLowTone() {
        PcmFilter filter = new PcmFilter(1);
        // First argument 1 instead of 0, with 9600 samples (0.2 s); the 100 Hz tone's second half
        // must stay under about 141 RMS.
        filter.configure(1, 4, FilterType.BUTTERWORTH, 48000, 1000);
        assertTrue(rms(filter.process(tone(100, 9600))) < 0.02 * 7071);
    }

    @Test
    public void partFrameWaitsForTheNextBuffer() {
        // Two channels make a 4-byte frame: 11 bytes give 8 and hold 3, then 3 + 9 = 12 bytes give
        // 12.
        PcmFilter filter = new PcmFilter(2);
        assertEquals(8, filter.process(new byte[11]).length);
        assertEquals(12, filter.process(new byte[9]).length);
    }

    @Test
    public void bytesShortOfAFrameWaitWithThePendingOnes() {
        // 5 bytes give 4 and hold 1; 1 + 2 = 3 is still short, so nothing comes out; 3 + 1 = 4
        // completes one frame.
        PcmFilter filter = new PcmFilter(2);
        assertEquals(4, filter.process(new byte[5]).length);
        assertEquals(0, filter.process(new byte[2]).length);
        assertEquals(4, filter.process(new byte[1]).length);
    }
}
