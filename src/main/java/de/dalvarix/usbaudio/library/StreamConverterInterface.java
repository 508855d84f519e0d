/*
 * Converts audio byte buffers in native code; the constructor loads the streamconverter library
 * before convertBuffer can be used.
 */
package de.dalvarix.usbaudio.library;

public class StreamConverterInterface {
    
    public StreamConverterInterface() {
        System.loadLibrary("streamconverter");
    }
    
    public native byte[] convertBuffer(byte[] inBuffer, int channels, int inSubframeSize, int outSubframeSize, int bitsResolution);

}
