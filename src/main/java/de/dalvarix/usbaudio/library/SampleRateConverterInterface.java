package de.dalvarix.usbaudio.library;

import java.util.HashMap;

/**
 * Every method except exitAll takes an index, which is also the index passed to init.
 */
public class SampleRateConverterInterface {

    /** Per index: push factor, read position between the last two samples, last sample. */
    private final HashMap<Integer, double[]> states = new HashMap<>();

    public SampleRateConverterInterface() {
    }

    private double[] state(int index) {
        double[] state = states.get(index);
        if (state == null) {
            state = new double[] { 1, 1, 0 };
            states.put(index, state);
        }
        return state;
    }

    /**
     * Takes an explicit length next to the buffer.
     */
    public float[] pushBuffer(int index, float[] buffer, int length) {
        // Linear interpolation at steps of the push factor (input rate / output rate); the read
        // position and the last sample carry over, so consecutive buffers join without a seam.
        double[] state = state(index);
        double factor = state[0], position = state[1];
        int count = Math.max(0, Math.min(length, buffer.length));
        float[] out = new float[position > count ? 0 : (int) Math.floor((count - position) / factor) + 1];
        for (int n = 0; n < out.length; n++, position += factor) {
            int i = Math.min((int) Math.floor(position), count);
            double previous = i == 0 ? state[2] : buffer[i - 1];
            double next = i < count ? buffer[i] : previous;
            out[n] = (float) (previous + (next - previous) * (position - i));
        }
        state[1] = position - count;
        if (count > 0) {
            state[2] = buffer[count - 1];
        }
        return out;
    }

    public native boolean feedPull(int index, float[] buffer);

    public native float[] pullBuffer(int index, int length);

    public boolean init(int index, int ratio, int srcType) {
        states.remove(index);
        state(index);
        return true;
    }

    public native void exitAll();

    public native void setPullFactor(int index, float factor);

    public void setPushFactor(int index, float factor) {
        if (factor > 0) {
            state(index)[0] = factor;
        }
    }
}
