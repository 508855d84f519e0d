package de.dalvarix.usbaudio.library;

/**
 * Thin wrapper over the filteraudio native library; no method has a Java body.
 */
public class FilterInterface {
    
    public FilterInterface() {
        // The native methods below can only be called after this library is loaded.
        System.loadLibrary("filteraudio");
    }
    
    public native boolean init(int index);
    public native boolean configure(int channels, int sampleSaverage, int delayLength, int feedbackAttenuation, int gain, int maxGain);
    public native boolean filter(int index, float[] buffer);
    public native void exit();
}
