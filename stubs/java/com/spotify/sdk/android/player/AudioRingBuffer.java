// Stand-in for the Spotify Android player SDK (not served): a ring buffer of 16-bit samples between the player and the audio output.
package com.spotify.sdk.android.player;

public class AudioRingBuffer {
    private final short[] data;
    private int start;
    private int size;

    public AudioRingBuffer(int capacity) {
        data = new short[capacity];
    }

    /** Appends up to count samples; returns how many fitted. */
    public synchronized int write(short[] samples, int count) {
        int n = Math.min(count, data.length - size);
        for (int i = 0; i < n; i++)
            data[(start + size + i) % data.length] = samples[i];
        size += n;
        return n;
    }

    /** Copies the oldest samples into out without removing them; returns how many. */
    public synchronized int peek(short[] out) {
        int n = Math.min(out.length, size);
        for (int i = 0; i < n; i++)
            out[i] = data[(start + i) % data.length];
        return n;
    }

    /** Drops the count oldest samples. */
    public synchronized void remove(int count) {
        int n = Math.min(count, size);
        start = (start + n) % data.length;
        size -= n;
    }

    public synchronized void clear() {
        start = 0;
        size = 0;
    }
}
