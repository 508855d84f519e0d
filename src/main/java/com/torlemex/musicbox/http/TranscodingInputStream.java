/*
 * Streams a byte range of an audio file while an AudioTranscoder is still writing it, so reading
 * can start before transcoding ends. The constructor opens the transcoder's output file and, if
 * enough has been written, skips straight to rangeStart; otherwise both read methods discard bytes
 * until position reaches rangeStart. Reads check the file length every 10 ms until data arrives.
 * They end with -1 once position passes rangeEnd or, for an open range, the transcoder's reported
 * length. Thread interruption becomes an InterruptedIOException.
 */
package com.torlemex.musicbox.http;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class TranscodingInputStream extends InputStream {

    private static final String TAG = "TranscodingInputStream";

    private AudioTranscoder source;
    private File file;
    private FileInputStream fileStream;
    private long rangeStart;
    private long rangeEnd;
    /**
     * Absolute offset in the output file of the next byte that fileStream will return.
     */
    private long position;
    private long available;

    private long fileSize;

    public TranscodingInputStream(AudioTranscoder source, long rangeStart, long rangeEnd) {
        this.source = source;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.position = 0;
        this.file = source.getOutputFile();
        Log.i(TAG, "create stream " + rangeStart + " to " + rangeEnd);
        // A rangeEnd of -1 marks an open range that runs to the transcoder's length; a closed
        // range is inclusive, so 100 to 199 gives 100.
        if (this.rangeEnd == -1) {
            available = this.source.getLength() - this.rangeStart;
        } else {
            available = this.rangeEnd - this.rangeStart + 1;
        }
        Log.i(TAG, "mAvailable " + available);
        fileSize = file.length();
        try {
            fileStream = new FileInputStream(file);
            // Skip only if the file already holds rangeStart bytes; otherwise position stays 0 and
            // the read methods skip later, as data arrives.
            if (fileSize >= rangeStart) {
                fileStream.skip(rangeStart);
                position = rangeStart;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the isInterrupted check in the read loops then
            // throws InterruptedIOException.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public int read() throws IOException {
        while (position <= rangeEnd || (rangeEnd < 0 && position < source.getLength())) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            if (position < file.length()) {
                int res = fileStream.read();
                if (res >= 0) {
                    if (position == 0) {
                        sleepMillis(1000);
                    }
                    position += 1;
                    // Bytes before rangeStart are consumed but not returned.
                    if (position > rangeStart) {
                        return res;
                    }
                }
            } else {
                sleepMillis(10);
            }
        }
        return -1;
    }

    // Reads from the output file while the transcoder is still writing it,
    // waiting until enough bytes of the requested range are present.
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        while (position <= rangeEnd || (rangeEnd < 0 && position < source.getLength())) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            long currentFileSize = file.length();
            long sz = currentFileSize - position;
            if (sz > 0) {
                if (rangeStart > position) {
                    long skipLen = rangeStart - position;
                    // Skip no further than the bytes written so far, then check again from the top
                    // of the loop.
                    if (skipLen > sz)
                        skipLen = sz;
                    long muln = fileStream.skip(skipLen);
                    position += muln;
                    continue;
                }
                boolean mayWait = false;
                // When the range end has already been written, cap the read at the bytes left in
                // the range: position 190, rangeEnd 199 and a 4096 request read 10.
                if (rangeEnd >= position && rangeEnd - position < sz) {
                    sz = rangeEnd - position + 1;
                    if (sz >= byteCount) {
                        mayWait = true;
                    } else {
                        byteCount = (int) sz;
                    }
                } else if (rangeEnd >= 0 || sz >= byteCount || file.length() < source.getLength()) {
                    mayWait = true;
                } else {
                    byteCount = (int) sz;
                }
                if (mayWait && sz < byteCount) {
                    sleepMillis(10);
                    continue;
                }
                int res = fileStream.read(buffer, byteOffset, byteCount);
                if (res > 0) {
                    if (position == 0) {
                        sleepMillis(1000);
                    }
                    position += res;
                }
                return res;
            } else {
                sleepMillis(10);
            }
        }
        return -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public void close() throws IOException {
        if (fileStream != null) {
            fileStream.close();
        }
        super.close();
    }

    /**
     * Gives the range length fixed in the constructor, cast to int; it is not reduced as bytes are
     * read.
     */
    @Override
    public int available() throws IOException {
        return (int) available;
    }
}
