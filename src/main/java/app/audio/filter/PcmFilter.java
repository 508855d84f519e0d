package app.audio.filter;

import de.dalvarix.usbaudio.library.FilterInterface;

/**
 * Takes audio data and applies the filter to it
 */

public class PcmFilter {

    /**
     * A frame is 2 * channels bytes, one 16-bit sample per channel. channels must be at least 1,
     * because process divides by it.
     */
    private final int channels;
    /**
     * Holds tail bytes from the previous call that did not fill a whole frame. It is always
     * shorter than one frame and is null when there are none. Because of it, one instance carries
     * state for one stream fed in order.
     */
    private byte[] pending;
    private final FilterInterface filter;

    public PcmFilter(int channels) {
        this.channels = channels;
        this.pending = null;
        this.filter = new FilterInterface();
        filter.init(channels);
    }


    /**
     * The result is either the caller's own array, filtered in place, or a new array cut to whole
     * frames, so callers must use the returned length. With two channels, 3 pending bytes plus 10
     * new ones give a 12-byte result, and 1 byte is held back.
     */
    public byte[] process(byte[] buf) {

        if (buf == null)
            return buf;

        // only whole frames (one 16-bit sample per channel) are filtered, the rest is kept for the next call

        if (pending != null) {

            // need to merge the pending buffer with the current buffer

            int numSamplesForFilter = (((buf.length + pending.length) / 2) / channels) * 2 * channels;
            if (numSamplesForFilter == 0) {
                // still less than one frame, keep everything for the next call
                byte[] merged = new byte[pending.length + buf.length];
                System.arraycopy(pending, 0, merged, 0, pending.length);
                System.arraycopy(buf, 0, merged, pending.length, buf.length);
                pending = merged;
                return new byte[0];
            }

            byte[] bufForFilter = new byte[numSamplesForFilter];
            System.arraycopy(pending, 0, bufForFilter, 0, pending.length);
            System.arraycopy(buf, 0, bufForFilter, pending.length, bufForFilter.length - pending.length);
            if (bufForFilter.length < (buf.length + pending.length)) {
                int consumed = bufForFilter.length - pending.length;
                pending = new byte[buf.length - consumed];
                System.arraycopy(buf, consumed, pending, 0, pending.length);
            } else {
                pending = null; // done with the stashed buffer
            }
            buf = bufForFilter;

        } else {

            int numSamplesForFilter = (((buf.length / 2) / channels) * 2) * channels;
            if (numSamplesForFilter != buf.length) {
                // only full sample.channel pairs can be processed
                // the rest of the data is kept for the next call
                byte[] bufForFilter = new byte[numSamplesForFilter];
                System.arraycopy(buf, 0, bufForFilter, 0, bufForFilter.length);
                pending = new byte[buf.length - bufForFilter.length];
                System.arraycopy(buf, bufForFilter.length, pending, 0, pending.length);
                buf = bufForFilter;
            }
        }

        int numSamples = buf.length / 2 / channels;
        float[] dataLeft = new float[numSamples];
        float[] dataRight = new float[numSamples];

        // convert byte data of PCM format into float buffer
        for (int i = 0; i < numSamples; i++) {
            // assuming, that the data is s16le
            dataLeft[i] = ((buf[channels * 2 * i + 1] << 8) & 0xFF00) | (buf[channels * 2 * i] & 0xFF);
            // Samples are little-endian and assemble to 0..65535. Values above 32767 are shifted
            // into the signed range, so bytes 0xFF 0xFF give 65535 and then -1.
            if (dataLeft[i] > Short.MAX_VALUE)
                // negative value
                dataLeft[i] = dataLeft[i] + -65536;
            // Only channel 0 is converted, plus channel 1 when there are exactly two channels.
            // With more channels, the other samples in each frame are left as they were.
            if (channels == 2) {
                dataRight[i] = ((buf[channels * 2 * i + 3] << 8) & 0xFF00) | (buf[channels * 2 * i + 2] & 0xFF);
                if (dataRight[i] > Short.MAX_VALUE)
                    // negative value
                    dataRight[i] = dataRight[i] + -65536;
            }
        }

        // apply filters
        filter.filter(0, dataLeft);
        if (channels == 2)
            filter.filter(1, dataRight);

        // convert float buffer to byte data of PCM format
        for (int i = 0; i < numSamples; i++) {
            // Values are clipped to the 16-bit range and moved back to 0..65535 before the low and
            // high bytes are taken, so 40000 is written as 32767.
            dataLeft[i] = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, dataLeft[i]));
            if (dataLeft[i] < 0)
                dataLeft[i] += 65536;
            buf[channels * 2 * i + 0] = (byte) (Math.round(dataLeft[i]) & 0xff);
            buf[channels * 2 * i + 1] = (byte) ((Math.round(dataLeft[i]) >> 8) & 0xff);
            if (channels == 2) {
                dataRight[i] = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, dataRight[i]));
                if (dataRight[i] < 0)
                    dataRight[i] += 65536;
                buf[channels * 2 * i + 2] = (byte) (Math.round(dataRight[i]) & 0xff);
                buf[channels * 2 * i + 3] = (byte) ((Math.round(dataRight[i]) >> 8) & 0xff);
            }
        }
        return buf;
    }

    public void configure(int passBand, int order, FilterType type, int sampleRate, int cutoff) {
        for (int i = 0; i < channels; i++)
            filter.configure(i, passBand, order, type.getType(), sampleRate, cutoff);
    }

    public void close() {
        filter.exit();
    }
}
