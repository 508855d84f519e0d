/*
 * Plays bytes pushed by a producer through an Android AudioTrack in streaming mode. writeData and
 * writeFloats add bytes to a ring buffer and notify it; run waits until one full playback chunk is
 * queued, copies it out and writes it to the track, starting playback after the first write. The
 * chunk size is the requested buffer length rounded up to a multiple of the platform's minimum
 * AudioTrack buffer. requestStop ends the loop, after which the track is stopped and released.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import audio.AudioFormat;
import de.dalvarix.usbaudio.util.LogBuffer;

// this thread shall run all the time, constantly writing data to audiotrack
public class PlaybackThread extends Thread {

    private volatile boolean stopped;
    private final AudioFormat format;
    private final Handler handler;
    private final LogBuffer logger;

    private final int minBufferSize;
    private final int playbackBufferSize;
    private final RingBuffer ringBuffer;
    int bufferFill;

    public PlaybackThread(AudioFormat format, int bufferSizeMillis, Handler handler) throws IOException {
        this.format = format;
        this.handler = handler;
        logger = LogBuffer.getInstance();

        // Two channels map to stereo and any other count to mono; 8 bits map to 8-bit PCM and any
        // other depth to 16-bit PCM, the same choice the AudioTrack in run makes.
        minBufferSize = AudioTrack.getMinBufferSize(format.getSampleRate(), format.getChannelCount() == 2 ? android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO : android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO, format.getBitDepth() == 8 ? android.media.AudioFormat.ENCODING_PCM_8BIT : android.media.AudioFormat.ENCODING_PCM_16BIT);
        logger.info("Minimum buffer size for playback=" + minBufferSize);
        // A zero or negative result means the platform rejects this combination, so construction
        // fails before any buffer exists.
        if (minBufferSize <= 0) {
            throw new IOException("This config cannot be played on Android!");
        }
        int bufferSize = format.getSampleRate() * format.getChannelCount() * (format.getBitDepth() / 8) * bufferSizeMillis / 1000;
        // round up to a multiple of the minimum buffer size
        int size;
        // Example: 44100 Hz stereo 16 bit for 100 ms is 17640 bytes; with a minimum of 7056 the
        // loop steps 0, 7056, 14112, 21168 and stops at 21168.
        for (size = 0; size < bufferSize; size += minBufferSize) {}
        playbackBufferSize = size;
        System.out.println("Used buffer size for playback=" + playbackBufferSize);
        // Room for four chunks, less the one byte the ring always keeps free.
        ringBuffer = new RingBuffer(playbackBufferSize * 4);
    }

    /**
     * Copies exactly numBytes into buff; run calls it only after waitForData has seen that many
     * bytes queued.
     */
    private void fillFromRing(byte[] buff, int start, int numBytes) throws IOException {
        for (int filled=0; filled < numBytes; ) {
            int read = ringBuffer.read(buff, start+filled, numBytes-filled);
            if (read < 0) {
                throw new IOException("Chain to data producer broken!");
            }
            filled += read;
        }
    }

    private void postMessage(String msg) {
        Message m = handler.obtainMessage();
        m.obj = msg;
        handler.sendMessage(m);
    }

    /**
     * True once numBytes are queued, false on a stop request; each check waits up to 100 ms or
     * until a writer notifies the ring.
     */
    private boolean waitForData(int numBytes) throws IOException {
        int available = 0;
        while (available < numBytes && !stopped) {
            available = ringBuffer.getAvailableBytes();
            if (available < numBytes) {
                // wait some time so we don't claim CPU cycles
                synchronized (ringBuffer) {
                    try {
                        ringBuffer.wait(100);
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
            }
        }
        return !stopped;
    }

    public void writeData(byte[] data, int start, int length) throws IOException {
        // Only as many bytes as the ring's free space allows are stored; the returned count is not
        // passed on.
        ringBuffer.write(data, start, length);
        // wake up threads waiting for data
        synchronized (ringBuffer) {
            ringBuffer.notifyAll();
        }
    }

    public void writeFloats(float[] data, int start, int length) throws IOException {
        if (format.getBitDepth() % 8 != 0) {
            throw new IOException("Consumer cannot handle float input! Conversion to used bit size " + format.getBitDepth() + " bits not supported!");
        }
        byte[] buff = new byte[length * (format.getBitDepth() / 8)];
        int j = 0;
        for (int i=start; i < start + length; i++) {
            // Each float is truncated to a whole number and stored least significant byte first,
            // so 300.9f at 16 bits becomes 2C 01.
            long b = (long)data[i];
            for (int k=0; k<format.getBitDepth()/8; k++) {
                buff[j++] = (byte)((b >> k*8) & 0xFF);
            }
        }
        ringBuffer.write(buff, 0, buff.length);
        // wake up threads waiting for data
        synchronized (ringBuffer) {
            ringBuffer.notifyAll();
        }
    }

    public void setPaused(boolean paused) {
    }

    public void requestStop() {
        this.stopped = true;
    }

    @Override
    public void run() {
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, format.getSampleRate(), format.getChannelCount() == 2 ? android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO : android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO, format.getBitDepth() == 8 ? android.media.AudioFormat.ENCODING_PCM_8BIT : android.media.AudioFormat.ENCODING_PCM_16BIT, playbackBufferSize, AudioTrack.MODE_STREAM);

        System.out.println("Native sample rate=" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC));
        System.out.println("Channel count=" + audioTrack.getChannelCount());

        boolean audioStarted = false;

        // One chunk-sized buffer is reused for every pass.
        byte[] buffer = new byte[playbackBufferSize];
        try {
            while (!stopped) {
                // Waits for a whole chunk, so each pass hands the track a full buffer.
                if (waitForData(playbackBufferSize)) {
                    fillFromRing(buffer, 0, playbackBufferSize);
                    // write may accept fewer bytes than offered; the loop continues from the new
                    // offset until the chunk is done or a stop is requested.
                    for (int nextDataOffset = 0; nextDataOffset < buffer.length && !stopped; ) {
                        int b = audioTrack.write(buffer, nextDataOffset, buffer.length - nextDataOffset);
                        // A negative code drops the rest of the chunk.
                        if (b < 0) {
                            // got error, report it
                            logger.error("Problem writing data to audio track: " + b);
                            postMessage("Problem writing data to audio track: " + b);
                            break;
                        } else {
                            if (b == 0) {
                                logger.warn("No data written???");
                            }
                            nextDataOffset += b;
                        }
                        // did we just start playback?
                        if (!audioStarted && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            audioTrack.play();
                            audioStarted = true;
                        }
                    }
                } else {
                    // waitForData returns false only after a stop request, so the loop ends after
                    // this message.
                    postMessage("Terminated waiting for data!");
                }
            }
        } catch (IOException e) {
            postMessage("Consumer data chain broken due to " + e.getMessage());
        }

        // stop is called only on an initialized track, but release always runs.
        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) audioTrack.stop();
        audioTrack.release();
    }

}
