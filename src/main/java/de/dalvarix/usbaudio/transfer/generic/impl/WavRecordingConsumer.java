/*
 * Records audio bytes handed in by another thread into a series of WAV files and feeds a level
 * meter. pushData and pushFloatData write into a ring buffer and wake run through that buffer's
 * monitor. run takes 1024-byte blocks, writes them to the current file, and passes a copy of each
 * block through a shared list to the nested LevelMeter thread, which posts per-channel levels to
 * levelHandler. When a file grows past maxBytes it is closed, and either recording ends or, if
 * storage is checked and still has room, the next file name is used. requestStop ends the loop;
 * run then writes what is left in the ring buffer, closes the file, and stops and joins the meter.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import android.os.Handler;
import android.os.Message;

import audio.AudioFormat;
import de.dalvarix.usbaudio.util.LogBuffer;
import de.dalvarix.usbaudio.wav.WavFileWriter;
import storage.RecordingFileNamer;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class WavRecordingConsumer extends Thread {
    private final RingBuffer ringBuffer;
    private final AudioFormat format;
    private final Handler progressHandler;
    private final Handler levelHandler;
    private final Handler statusHandler;
    private volatile boolean stopped;
    /**
     * Size limit per file. It is also the least free storage required at construction and, with
     * checkStorageFull, before each new file.
     */
    private final long maxBytes;
    private final boolean checkStorageFull;

    private RecordingFileNamer storageFile;
    private final byte[] header;

    private final LogBuffer log;
    /**
     * Bytes covering bufferMillis of audio; the ring buffer holds four times this.
     */
    private final int bufferBytes;
    private static final int BLOCK_SIZE = 1024;
    /**
     * Progress is posted each time the file has grown by at least this many bytes since the last
     * post.
     */
    private static final long DISPLAY_BYTE_INTERVAL = 100000;

    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("####0.0");

    public WavRecordingConsumer(String filenamePattern, long maxBytes, boolean checkStorageFull,
            AudioFormat format, int bufferMillis, byte[] header,
            Handler levelHandler, Handler progressHandler, Handler statusHandler) throws IOException {
        this.storageFile =
                new RecordingFileNamer(filenamePattern, "recording", "wav");
        // Both checks run before any field is set, so a missing directory or too little free space
        // fails construction with an IOException.
        if (!this.storageFile.ensureDirectory()) {
            throw new IOException("External storage not available for writing?");
        }
        if (this.storageFile.availableBytes() < maxBytes) {
            throw new IOException("External storage full?");
        }

        this.format = format;
        this.progressHandler = progressHandler;
        this.levelHandler = levelHandler;
        this.statusHandler = statusHandler;
        this.maxBytes = maxBytes;
        this.checkStorageFull = checkStorageFull;
        this.header = header;
        this.log = LogBuffer.getInstance();

        int sampleSizeBits = format.getBitsPerSample();
        // Bits are rounded up to whole bytes, e.g. 20 or 24 bits both give 3.
        int sampleSizeBytes =
                sampleSizeBits % 8 != 0 ? sampleSizeBits / 8 + 1 : sampleSizeBits / 8;
        // The product is bytes per second of audio: 3 bytes × 2 channels × 48000 Hz = 288000. So
        // bufferMillis 500 gives 144000 buffer bytes and a 576000-byte ring.
        int bytesPerSample = sampleSizeBytes * format.getChannels() * format.getSampleRate();
        this.bufferBytes = bytesPerSample * bufferMillis / 1000;
        this.ringBuffer = new RingBuffer(this.bufferBytes * 4);

        this.stopped = false;
    }

    /**
     * Keeps reading until len bytes are copied, since one ring read may return fewer. A negative
     * count means the producer side is gone and is raised as IOException.
     */
    private void readBlock(byte[] data, int offset, int len) throws IOException {
        int read = 0;
        while (read < len) {
            int br = this.ringBuffer.read(data, offset + read, len - read);
            if (br < 0) {
                throw new IOException("Chain to data producer broken!");
            }
            read += br;
        }
    }

    private void postStatus(String message) {
        Message msg = this.statusHandler.obtainMessage();
        msg.obj = message;
        this.statusHandler.sendMessage(msg);
    }

    /**
     * Polls the available count and, between checks, waits up to 100 ms on the ring buffer's
     * monitor, where pushData's notifyAll can wake it early. Returns true only when waitUntilBytes
     * bytes were seen and no stop has been requested.
     */
    private boolean waitForData(int waitUntilBytes) throws IOException {
        int numBytes = 0;
        while (numBytes < waitUntilBytes && !this.stopped) {
            numBytes = this.ringBuffer.getAvailableBytes();
            if (numBytes < waitUntilBytes) {
                synchronized (this.ringBuffer) {
                    try {
                        // An interrupt is swallowed; the loop condition alone decides whether to
                        // go on.
                        this.ringBuffer.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        return !this.stopped;
    }

    public void pushData(byte[] data, int offset, int len) throws IOException {
        this.ringBuffer.write(data, offset, len);
        // notifyAll must hold the monitor. Waking here lets waitForData go on before its 100 ms
        // timeout.
        synchronized (this.ringBuffer) {
            this.ringBuffer.notifyAll();
        }
    }

    /**
     * Each float is cast to long without scaling, so values are taken as already in integer sample
     * range. Its low bytes are written little-endian: with 16 bits, 1000.7f becomes 1000, written
     * as 0xE8, 0x03, and -1.0f gives 0xFF, 0xFF. Depths that are not whole bytes are refused.
     */
    public void pushFloatData(float[] data, int offset, int len) throws IOException {
        if (this.format.getBitsPerSample() % 8 != 0) {
            throw new IOException("Consumer cannot handle float input! Conversion to used bit size "
                    + this.format.getBitsPerSample() + " bits not supported!");
        }
        byte[] outData = new byte[len * (this.format.getBitsPerSample() / 8)];
        int b = 0;
        for (int i = offset; i < offset + len; i++) {
            long value = (long) (data[i]);
            for (int j = 0; j < this.format.getBitsPerSample() / 8; j++) {
                byte itm = (byte) (value >> (8 * j) & 0xFF);
                outData[b] = itm;
                b++;
            }
        }

        this.ringBuffer.write(outData, 0, b);
        synchronized (this.ringBuffer) {
            this.ringBuffer.notifyAll();
        }
    }

    @Override
    public void run() {
        byte[] block = new byte[BLOCK_SIZE];
        LevelMeter lmet = null;
        WavFileWriter writer = null;
        try {
            ArrayList<byte[]> lqueue = new ArrayList<byte[]>();
            // The meter runs as a daemon thread so it cannot keep the process alive; it is still
            // stopped explicitly at the end.
            lmet =
                    new LevelMeter(lqueue, this.levelHandler, this.format.getChannels(),
                            this.format.getBitsPerSample(), this.format.getSampleRate());
            lmet.setDaemon(true);
            lmet.start();

            float rcBytes = 0;
            long lastBytes = 0;
            long lastNow = System.currentTimeMillis();
            String currentFileName = null;
            // Runs at least once, so a stop that comes before the first turn still leaves a file.
            do {
                // A null writer means no file is open, either at start or after the previous file
                // passed maxBytes. lastBytes restarts so progress is counted per file.
                if (writer == null) {
                    currentFileName = this.storageFile.nextFileName();
                    writer =
                            new WavFileWriter(currentFileName, this.format.getChannels(),
                                    this.format.getSampleRate(), this.format.getBitsPerSample(),
                                    false,
                                    this.header);
                    writer.open();
                    lastBytes = 0;
                }
                // A false result means a stop was requested; the rest of the turn still runs, and
                // then the loop ends.
                if (waitForData(BLOCK_SIZE)) {
                    readBlock(block, 0, BLOCK_SIZE);
                    writer.writeBytes(block);
                    rcBytes += BLOCK_SIZE;

                    // queue the data in the level monitor
                    byte[] d = new byte[BLOCK_SIZE];
                    // A fresh copy is queued because block is overwritten on the next turn while
                    // the meter may not have read it yet.
                    System.arraycopy(block, 0, d, 0, BLOCK_SIZE);
                    // notify wakes the meter if it is waiting on the list.
                    synchronized (lqueue) {
                        lqueue.add(d);
                        lqueue.notify();
                    }

                }
                long rwBytes = writer.getTotalSize();
                // Once the written size passes maxBytes the file is closed. Without the storage
                // check recording ends; with it, recording goes on into a new file unless free
                // space has dropped below maxBytes.
                if (rwBytes > this.maxBytes) {
                    writer.close();
                    if (!this.checkStorageFull) {
                        postStatus("Recording finished!");
                        this.stopped = true;
                    } else {
                        if (this.storageFile.availableBytes() < this.maxBytes) {
                            postStatus("External storage (almost) full!");
                            this.stopped = true;
                        }
                    }
                    writer = null;
                }

                // e.g. after a post at 0 bytes, the next post comes once the file reaches 100000
                // bytes and reads 0.1MByte.
                if (rwBytes - lastBytes >= DISPLAY_BYTE_INTERVAL) {
                    Message msg = this.progressHandler.obtainMessage();
                    msg.obj = currentFileName + " " + SIZE_FORMAT.format(rwBytes / 1e6f) + "MByte";
                    this.progressHandler.sendMessage(msg);
                    lastBytes = rwBytes;
                }
                long now = System.currentTimeMillis();

                // rcBytes is cleared roughly once a second, so the logged figure only approximates
                // kByte per second.
                if (now - lastNow > 1000) {
                    this.log.info("Current data rate=" + rcBytes / 1024 + "kByte/sec.");
                    lastNow = now;
                    rcBytes = 0;
                }
            } while (!this.stopped);
            // writer is null here when the last file was already closed at maxBytes, and then
            // nothing more is drained.
            if (writer != null) {
                // A stop ends the file with what the ring buffer still holds.
                int rest;
                // Reads until the ring returns no bytes; a partial last block is written with its
                // actual length.
                while ((rest = this.ringBuffer.read(block, 0, BLOCK_SIZE)) > 0) {
                    writer.writeRange(block, 0, rest);
                }
                writer.close();
            }
            // The meter is stopped only after the last block was queued, and join waits for its
            // run to return. On seeing the flag the meter measures at most one more block, so
            // other queued blocks are not measured.
            lmet.requestStop();
            try {
                lmet.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            // On a broken chain the meter is told to stop without a join, and the open file is
            // closed, ignoring any error from close.
            postStatus("Consumer data chain broken due to " + e.getMessage());
            if (lmet != null) {
                lmet.requestStop();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ce) {
                }
            }
        }
    }

    public void setPaused(boolean pause) {
    }

    /**
     * run sees the flag at its next loop check; waitForData checks it at least every 100 ms.
     */
    public void requestStop() {
        this.stopped = true;
    }

    /**
     * Sums squared samples per channel and reports a level every sampleRate/2 samples, e.g. 24000
     * at 48000 Hz. The arrays have one slot per channel.
     */
    private static class LevelMeter extends Thread {
        private static final DecimalFormat DB_FORMAT = new DecimalFormat("00.00");
        private final ArrayList<byte[]> queue;
        private final Handler handler;
        private volatile boolean stopRequested = false;
        /**
         * Running sum of squared samples per channel since the last report.
         */
        private float[] energySums;

        private int[] sampleCounts;
        private final int channels;
        private final int bitDepth;
        private final int sampleRate;
        private boolean[] clipped;
        /**
         * Bytes after the last whole frame of a block. They are put in front of the next block so
         * a frame never splits between measure calls.
         */
        private byte[] carry = new byte[0];

        public LevelMeter(ArrayList<byte[]> queue, Handler handler, int channels, int bitDepth,
                int sampleRate) {
            this.queue = queue;
            this.handler = handler;
            this.channels = channels;
            this.energySums = new float[channels];
            this.sampleCounts = new int[channels];
            this.clipped = new boolean[channels];
            this.bitDepth = bitDepth;
            this.sampleRate = sampleRate;
        }

        private void measure(byte[] data, int offset, int len, int channels, int bitDepth,
                              int sampleRate) {
            int i = offset;
            int sample = 0;
            float ref = 0;
            int clipT = 0;
            switch (bitDepth) {
            case 8:
                // ref is 20·log10 of full scale, e.g. about 90.31 at 16 bits. Subtracting it from
                // 20·log10(RMS) puts full-scale RMS at 0 dB and half scale near -6.02 dB.
                ref = (float) (20 * Math.log10(128.0));
                break;
            case 16:
                ref = (float) (20 * Math.log10(32768.0));
                clipT = channels * 1;
                break;
            case 24:
                ref = (float) (20 * Math.log10(8388608.0));
                clipT = channels * 2;
                break;
            case 32:
                ref = (float) (20 * Math.log10(2147483648.0));
                clipT = channels * 3;
                break;
            }
            
            
            // clipT lowers the loop bound so the loop stops before a partial frame at the end.
            // With frame-aligned len, as run passes it, every whole frame is still read: for
            // 16-bit stereo, len 1024 and clipT 2, the last frame starts at 1020, below 1022.
            while (i < offset + len - clipT) {
                for (int ch = 0; ch < channels; ch++) {
                    switch (bitDepth) {
                    case 8:
                        sample = data[i];
                        // 8-bit data is read as signed bytes, so 127 and -128 mark clipping.
                        if (sample == Byte.MAX_VALUE || sample ==  Byte.MIN_VALUE) {
                            clipped[ch] = true;
                        }
                        i++;
                        break;
                    case 16:
                        // Samples are little-endian and signed: lower bytes are masked to 0..255
                        // and the top byte stays sign-extended. For example, bytes 0x00, 0x80 give
                        // -32768, which counts as clipping.
                        sample = (data[i] & 0xFF) | (data[i + 1] << 8);
                        if (sample == Short.MAX_VALUE || sample ==  Short.MIN_VALUE) {
                            clipped[ch] = true;
                        }
                        i += 2;
                        break;
                    case 24:
                        sample = (data[i] & 0xFF) | ((data[i + 1] << 8) & 0xFF00)
                                | (data[i + 2] << 16);
                        if (sample == 8388607 || sample ==  -8388608) {
                            clipped[ch] = true;
                        }
                        i += 3;
                        break;
                    case 32:
                        sample = (data[i] & 0xFF) | ((data[i + 1] << 8) & 0xFF00)
                                | ((data[i + 2] << 16) & 0xFF0000)
                                | (data[i + 3] << 24);
                        if (sample == Integer.MAX_VALUE || sample ==  Integer.MIN_VALUE) {
                            clipped[ch] = true;
                        }
                        i += 4;
                        break;
                    }
                    // Squares are summed as float. A report uses sampleRate/2 samples per channel,
                    // that is half a second of audio.
                    this.energySums[ch] += (float) sample * sample;
                    this.sampleCounts[ch]++;
                    if (sampleRate / 2 <= this.sampleCounts[ch]) {
                        String msg = "";
                        float lvl = 0;
                        if (energySums[ch] > 0) {
                            double sqrtVal = Math.sqrt(energySums[ch] / this.sampleCounts[ch]);
                            if (sqrtVal > 0) {
                                // e.g. at 16 bits, RMS 3277 gives 20·log10(3277) ≈ 70.31, minus
                                // 90.31, which is about -20.00 dB.
                                lvl = (float) (20 * Math.log10(sqrtVal));
                                lvl -= ref;
                                msg = DB_FORMAT.format(lvl) + "dB ";
                            }
                            else {
                                msg = "muted  , ";
                            }
                            msg += !clipped[ch] ? "OK" : "CLIP";
                        } else {
                            msg = "muted  , " + (!clipped[ch] ? "OK" : "CLIP");
                        }
                        Message msgout = this.handler.obtainMessage();
                        // what carries the channel index so the handler can tell the channels
                        // apart, and obj carries the text.
                        msgout.what = ch;
                        msgout.obj = msg;
                        this.handler.sendMessage(msgout);

                        // The sum, count and clip flag restart for the channel after each report.
                        this.energySums[ch] = 0;
                        this.sampleCounts[ch] = 0;
                        clipped[ch] = false;
                    }
                }
            }
        }

        @Override
        public void run() {
            while (!this.stopRequested) {
                byte[] sData = null;
                // The list's monitor guards every access. Waits last at most 100 ms so a stop is
                // noticed, and the oldest block is taken first.
                synchronized (this.queue) {
                    while (this.queue.size() == 0 && !this.stopRequested) {
                        try {
                            this.queue.wait(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (this.queue.size() > 0) {
                        sData = this.queue.remove(0);
                    }
                }
                // Measuring runs outside the lock, so the recording loop can keep queuing
                // meanwhile.
                if (sData != null && sData.length > 0) {
                    // e.g. for 24-bit stereo, frameBytes is 6. A 1024-byte block with no carry
                    // measures 1020 bytes and carries 4; the next 1028-byte buffer measures 1026
                    // and carries 2.
                    int frameBytes = ((this.bitDepth + 7) / 8) * this.channels;
                    byte[] buf = new byte[this.carry.length + sData.length];
                    System.arraycopy(this.carry, 0, buf, 0, this.carry.length);
                    System.arraycopy(sData, 0, buf, this.carry.length, sData.length);
                    int aligned = buf.length - buf.length % frameBytes;
                    measure(buf, 0, aligned, this.channels, this.bitDepth, this.sampleRate);
                    this.carry = Arrays.copyOfRange(buf, aligned, buf.length);
                }
            }
        }

        /**
         * Volatile flag; the run loop checks it at least every 100 ms.
         */
        public void requestStop() {
            this.stopRequested = true;
        }
    }
}
