/*
 * Captures audio from the device's default source with an Android AudioRecord and hands each block
 * read to a DataConsumer until a stop is requested or an error occurs. The buffers are sized in
 * run, problems are reported as text messages through the Handler, and the recorder is stopped and
 * released on every exit after it starts.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import audio.AudioFormat;
import audio.DataConsumer;
import de.dalvarix.usbaudio.util.LogBuffer;

public class RecordingThread extends Thread {

    /**
     * Volatile so requestStop from another thread ends the read loop.
     */
    private volatile boolean stopped;
    private final AudioFormat format;
    private final Handler handler;
    private final LogBuffer logger;
    private final DataConsumer consumer;

    public RecordingThread(AudioFormat format, DataConsumer consumer, Handler handler) {
        this.format = format;
        this.consumer = consumer;
        this.handler = handler;
        logger = LogBuffer.getInstance();
    }

    private void postMessage(String msg) {
        Message m = handler.obtainMessage();
        m.obj = msg;
        handler.sendMessage(m);
    }

    public void setPaused(boolean paused) {
    }

    public void requestStop() {
        this.stopped = true;
    }

    @Override
    public void run() {
        int minBufferSize = AudioRecord.getMinBufferSize(format.getSampleRate(), format.getChannelCount() == 2 ? android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO : android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO, format.getBitDepth() == 8 ? android.media.AudioFormat.ENCODING_PCM_8BIT : android.media.AudioFormat.ENCODING_PCM_16BIT);
        logger.info("Minimum buffer size for recording=" + minBufferSize);
        if (minBufferSize <= 0) {
            postMessage("This config cannot be recorded on Android!");
            return;
        }
        // One second of audio, rounded up below to a multiple of the minimum; for example 44100 Hz
        // mono 16 bit is 88200 bytes, which is exactly 25 * 3528.
        int bufferSize = format.getSampleRate() * format.getChannelCount() * (format.getBitDepth() / 8);
        // round up to a multiple of the minimum buffer size
        int recordingBufferSize;
        for (recordingBufferSize = 0; recordingBufferSize < bufferSize; recordingBufferSize += minBufferSize) {}
        System.out.println("Used buffer size for recording=" + recordingBufferSize);

        // Uses the same channel and encoding mapping as getMinBufferSize above: stereo only for
        // two channels, 8-bit PCM only for 8 bits.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, format.getSampleRate(), format.getChannelCount() == 2 ? android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO : android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO, format.getBitDepth() == 8 ? android.media.AudioFormat.ENCODING_PCM_8BIT : android.media.AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            postMessage("Audio recorder not properly initialized!");
            System.out.println("Audio recorder not properly initialized!");
            // The unusable recorder is released before returning, since the loop and cleanup below
            // are skipped.
            audioRecord.release();
            return;
        }

        audioRecord.startRecording();

        // Reads go in blocks of the minimum size, never larger than the recorder's own buffer.
        byte[] buffer = new byte[minBufferSize];
        try {
            while (!stopped) {
                int b = audioRecord.read(buffer, 0, buffer.length);
                if (b < 0) {
                    logger.error("Recording data error=" + b);
                    postMessage("Problem reading data from audio track: " + b);
                    // A negative code ends the loop after this pass.
                    stopped = true;
                } else if (b == 0) {
                    logger.warn("No data read???");
                } else {
                    // consume may throw IOException, which leaves the loop through the catch
                    // below.
                    consumer.consume(buffer, 0, b);
                }
            }
        } catch (IOException e) {
            postMessage("Producer data chain broken due to " + e.getMessage());
        }

        // Reached after a stop, a read error or a consumer failure alike, so the recorder is
        // always stopped and released.
        audioRecord.stop();
        audioRecord.release();
    }

}
