/*
 * Turns float arrays into big-endian IEEE 754 bytes and pushes them through an in-process pipe
 * whose reading end this object holds. A producer calls writeFloats, and any thread waiting on the
 * input end is woken after each write. requestStop and setActive only change flags.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import android.os.Handler;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import audio.AudioFormat;
import de.dalvarix.usbaudio.util.LogBuffer;

public class FloatPipeThread extends Thread {

    private final int bufferSize;
    private final Handler handler;
    private final LogBuffer logger;
    private final AudioFormat format;

    private boolean stopped, paused;

    private final PipedInputStream pipeIn;
    private final PipedOutputStream pipeOut;

    /**
     * Both pipe ends are connected here, so writes work right away; the object starts not stopped
     * but paused.
     */
    public FloatPipeThread(AudioFormat format, int bufferSize, Handler handler) throws IOException {
        this.format = format;
        this.bufferSize = bufferSize;
        this.handler = handler;
        pipeIn = new PipedInputStream();
        pipeOut = new PipedOutputStream();
        pipeOut.connect(pipeIn);
        logger = LogBuffer.getInstance();
        stopped = false;
        paused = true;
    }


    public void writeFloats(float[] data, int start, int length) throws IOException {
        // encode 4 byte float into 4 bytes
        byte[] output = new byte[4*length];
        int i = 0;
        for (int s = start; s < start + length ; s++) {
            // Example: 1.0f has the bits 0x3F800000 and is stored as the bytes 3F 80 00 00,
            // highest byte first.
            int v = Float.floatToIntBits(data[s]);
            output[i + 0] = (byte)((v >> 24) & 0xFF);
            output[i + 1] = (byte)((v >> 16) & 0xFF);
            output[i + 2] = (byte)((v >>  8) & 0xFF);
            output[i + 3] = (byte)((v >>  0) & 0xFF);
            i += 4;
        }
        // PipedOutputStream blocks while the pipe's internal buffer is full, so this call can
        // stall until the other end reads.
        pipeOut.write(output, 0, output.length);
        // wake up threads waiting on the pipe
        synchronized (pipeIn) {
            pipeIn.notifyAll();
        }
    }

    public void consumeBytes(byte[] data, int start, int numBytes) {
    }

    public void setPaused(boolean paused) {
    }

    public void setActive(boolean active) {
        // paused always holds the inverse of active.
        this.paused = !active;
    }

    public void requestStop() {
        this.stopped = true;
    }

    @Override
    public void run() {
    }
}
