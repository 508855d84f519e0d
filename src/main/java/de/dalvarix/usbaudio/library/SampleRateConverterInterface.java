package de.dalvarix.usbaudio.library;

/**
 * Every method except exitAll takes an index, which is also the index passed to init.
 */
public class SampleRateConverterInterface {

    public SampleRateConverterInterface() {
        System.loadLibrary("samplerateconverter");
    }

    /**
     * Takes an explicit length next to the buffer.
     */
    public native float[] pushBuffer(int index, float[] buffer, int length);

    public native boolean feedPull(int index, float[] buffer);

    public native float[] pullBuffer(int index, int length);

    public native boolean init(int index, int ratio, int srcType);

    public native void exitAll();

    public native void setPullFactor(int index, float factor);

    public native void setPushFactor(int index, float factor);
}
