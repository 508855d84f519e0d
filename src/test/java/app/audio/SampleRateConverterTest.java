/*
 * Feeds a 1 kHz sine sampled at 96 kHz through the shared converter with a push factor of 2 in two
 * uneven blocks, and checks the joined output matches the same sine sampled at 48 kHz to within
 * 1e-6.
 */
package app.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SampleRateConverterTest {

    @Test
    public void halvingTheRateKeepsTheToneAcrossBlocks() {
        SampleRateConverter converter = SampleRateConverter.getInstance();
        converter.setPushFactor(4, 2f);
        float[] in = new float[1920];
        for (int i = 0; i < in.length; i++) {
            in[i] = (float) Math.sin(2 * Math.PI * 1000 * i / 96000.0);
        }
        // The split at 959 is odd, so the second block must pick up where the first left off: 959
        // and 961 inputs together give exactly 960 outputs.
        float[] first = converter.convert(4, java.util.Arrays.copyOfRange(in, 0, 959), 959);
        float[] second = converter.convert(4, java.util.Arrays.copyOfRange(in, 959, 1920), 961);
        assertEquals(960, first.length + second.length);
        for (int n = 0; n < 960; n++) {
            float out = n < first.length ? first[n] : second[n - first.length];
            assertEquals(Math.sin(2 * Math.PI * 1000 * n / 48000.0), out, 1e-6);
        }
    }
}
