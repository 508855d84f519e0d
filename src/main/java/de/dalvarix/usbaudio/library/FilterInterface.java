package de.dalvarix.usbaudio.library;

/**
 * The filteraudio library: one Butterworth or Chebyshev filter per channel, built as a cascade of
 * second-order sections by the bilinear transform, filtering float buffers in place.
 */
public class FilterInterface {

    /** Pass-band ripple of the Chebyshev filters, in dB. */
    private static final double CHEBYSHEV_RIPPLE_DB = 1.0;

    private double[][][] sections = new double[0][][];

    public FilterInterface() {
    }

    /**
     * Makes room for index filters, one per channel; each passes its input unchanged until
     * configured.
     */
    public boolean init(int index) {
        sections = new double[Math.max(index, 0)][0][];
        return true;
    }

    /**
     * Sets filter index to the given pass band (0 low pass, 1 high pass), order (1 and up), type
     * (1 Butterworth, 2 Chebyshev), sample rate and cutoff frequency in Hz. Returns false for
     * values that make no filter.
     */
    public boolean configure(int index, int passBand, int order, int type, int sampleRate, int cutoff) {
        if (index < 0 || index >= sections.length || order < 1 || (type != 1 && type != 2)
                || cutoff <= 0 || 2 * cutoff >= sampleRate) {
            return false;
        }
        boolean highPass = passBand == 1;
        double warped = 2 * sampleRate * Math.tan(Math.PI * cutoff / sampleRate);
        double mu = 0;
        if (type == 2) {
            double eps = Math.sqrt(Math.pow(10, CHEBYSHEV_RIPPLE_DB / 10) - 1);
            mu = asinh(1 / eps) / order;
        }
        double[][] built = new double[(order + 1) / 2][];
        for (int k = 0; k < built.length; k++) {
            // analog prototype pole for a cutoff of 1 rad/s, in the left half plane
            double theta = Math.PI * (2 * k + 1) / (2 * order);
            double re = -Math.sin(theta), im = Math.cos(theta);
            if (type == 2) {
                re *= Math.sinh(mu);
                im *= Math.cosh(mu);
            }
            if (highPass) {
                // s -> 1/s
                double m = re * re + im * im;
                re = re / m;
                im = -im / m;
            }
            re *= warped;
            im *= warped;
            // bilinear transform z = (2fs + p) / (2fs - p)
            double nr = 2 * sampleRate + re, dr = 2 * sampleRate - re, di = -im;
            double dm = dr * dr + di * di;
            double zr = (nr * dr + im * di) / dm, zi = (im * dr - nr * di) / dm;
            double zero = highPass ? 1 : -1;
            boolean single = 2 * k + 1 == order;
            double b0 = 1, b1 = single ? -zero : -2 * zero, b2 = single ? 0 : 1;
            double a1 = single ? -zr : -2 * zr, a2 = single ? 0 : zr * zr + zi * zi;
            // unity gain at DC for a low pass, at half the sample rate for a high pass
            double at = highPass ? -1 : 1;
            double gain = (1 + a1 * at + a2) / (b0 + b1 * at + b2);
            built[k] = new double[] { b0 * gain, b1 * gain, b2 * gain, a1, a2, 0, 0 };
        }
        sections[index] = built;
        return true;
    }

    /**
     * Filters buffer in place with filter index, carrying its state on to the next buffer.
     */
    public boolean filter(int index, float[] buffer) {
        if (index < 0 || index >= sections.length || buffer == null) {
            return false;
        }
        for (int i = 0; i < buffer.length; i++) {
            double x = buffer[i];
            for (double[] s : sections[index]) {
                double y = s[0] * x + s[5];
                s[5] = s[1] * x - s[3] * y + s[6];
                s[6] = s[2] * x - s[4] * y;
                x = y;
            }
            buffer[i] = (float) x;
        }
        return true;
    }

    public void exit() {
        sections = new double[0][][];
    }

    private static double asinh(double x) {
        return Math.log(x + Math.sqrt(x * x + 1));
    }
}
