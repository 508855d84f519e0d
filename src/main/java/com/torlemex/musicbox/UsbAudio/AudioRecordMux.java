/*
 * Gives callers one AudioRecord-like interface that either wraps a platform AudioRecord or
 * forwards to a UsbAudioManager, picked by which constructor runs and fixed for the object's life.
 * In USB mode the two state queries return a locally kept value instead of asking hardware, so
 * callers poll state the same way in both modes.
 */
package com.torlemex.musicbox.UsbAudio;

import android.media.AudioRecord;

// multiplexes between a platform AudioRecord and a USB audio device
public class AudioRecordMux {
    private static final String TAG = "AudioRecordMux";
    /**
     * Single value reported for both state and recording state in USB mode: STATE_INITIALIZED
     * after setupRecording is called, RECORDSTATE_RECORDING after a successful start, -1 after a
     * failed one; it stays STATE_UNINITIALIZED when no manager was given.
     */
    private int fixedState = AudioRecord.STATE_UNINITIALIZED;
    private AudioRecord audioRecord = null;
    private boolean delegating;
    private UsbAudioManager delegate;
    public AudioRecordMux(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        this.delegating = false;
        this.delegate = null;
        this.audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
    }
    public AudioRecordMux(int deviceId, int bufferSizeInBytes, UsbAudioManager usbAudioManager) {
        this.delegating = true;
        this.delegate = usbAudioManager;
        if (this.delegate != null) {
            this.delegate.setupRecording(deviceId,bufferSizeInBytes);
            fixedState = AudioRecord.STATE_INITIALIZED;
        }
    }
    public int getRecordingState() {
        return delegating ? fixedState : audioRecord.getRecordingState();
    }
    public int getState() {
        return delegating ? fixedState : audioRecord.getState();
    }
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        if (delegating) {
            if (delegate != null) {
                return delegate.read(audioData, offsetInBytes, sizeInBytes);
            } else {
                // With no manager, reads report 0 bytes instead of failing.
                return 0;
            }
        } else {
            return audioRecord.read(audioData, offsetInBytes, sizeInBytes);
        }
    }
    public void release() {
        if (delegating) {
            if (delegate != null) {
                delegate.release();
            }
        } else {
            audioRecord.release();
        }
    }
    public void startRecording() {
        if (delegating) {
            if (delegate != null) {
                if (delegate.startRecording()) {
                    fixedState = AudioRecord.RECORDSTATE_RECORDING;
                } else {
                    fixedState = -1;
                }
            }
        } else {
            audioRecord.startRecording();
        }
    }
}
