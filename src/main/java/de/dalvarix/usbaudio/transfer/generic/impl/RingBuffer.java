/*
 * Byte FIFO over one fixed array, with a read index and a write index that wrap to zero at the
 * end. Equal indices mean empty, and writes always leave one byte free so that a full buffer never
 * looks empty. read and write copy in at most two pieces around the wrap, and a self test with
 * counting byte ramps checks that data comes out in order.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

public class RingBuffer {
    private final byte[] data;
    /**
     * Both indices stay in 0..capacity-1; readPos never passes writePos.
     */
    private int writePos, readPos;

    public RingBuffer(int capacity) {
        this.data = new byte[capacity];
        writePos = 0;
        readPos = 0;
    }

    /**
     * Bytes count up by one from the low byte of start and wrap after 255.
     */
    private static byte[] createRamp(int start, int num) {
        byte[] b = new byte[num];
        byte value = (byte) (start & 0xFF);
        for (int i = 0; i < num; i++) {
            b[i] = (value++);
        }
        return b;
    }
    /**
     * Prints len bytes from index s in hex, breaking the line after each index whose successor is
     * a multiple of 20.
     */
    private static void dumpHex(String descr, byte[] b, int s, int len) {
        System.out.println(descr);
        for (int i=s; i<s+len; i++) {
            System.out.print(Integer.toHexString(b[i] & 0xFF) + " ");
            if ((i+1)%20 == 0) {
                System.out.println();
            }
        }
        System.out.println();
    }

    /**
     * True when the len bytes from s continue the ramp that starts at the low byte of num.
     */
    private static boolean verifyRamp(byte[] b, int num, int s, int len) {
        byte value = (byte) (num & 0xFF);
        for (int i = s; i < s+len; i++) {
            if (b[i] != value++) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes of 1..100 bytes outpace reads of 1..80, so the buffer fills and later writes store
     * only part. writeCnt adds only the count written, so the next ramp continues without a gap.
     * Both counters are kept modulo 65536, though only their low byte is checked.
     */
    public static void runSelfTest(String[] args) {
        final int BUFFER_SIZE = 4096;

        RingBuffer testBuffer = new RingBuffer(BUFFER_SIZE);

        int maxBufferSize = 80;
        byte[] readBuff = new byte[maxBufferSize];
        int writeCnt = 0;
        int readCnt = 0;

        // first, use segmented writes into readbuffer
        for (int i = 10000; i > 0; i--) {
            int writeSize = 1 + (int) (Math.random() * 100f);
            byte[] writeChunk = createRamp(writeCnt, writeSize);
            dumpHex("Write " + writeChunk.length, writeChunk, 0, writeChunk.length);
            int written = testBuffer.write(writeChunk, 0, writeChunk.length);
            writeCnt += written;
            writeCnt &= 0xFFFF;

            int readSize = 1 + (int) (Math.random() * (double) maxBufferSize);
            int read = testBuffer.read(readBuff, 0, readSize);
            dumpHex("Read " + read, readBuff, 0, read);
            if (!verifyRamp(readBuff, readCnt, 0, read)) {
                throw new Error("Test failed!");
            }
            readCnt += read;
            readCnt &= 0xFFFF;
        }

        // now use also segmented reads
        byte[] segmentBuff = new byte[1000];
        for (int i = 10000; i > 0; i--) {
            int writeSize = 1 + (int) (Math.random() * 100f);
            byte[] writeChunk = createRamp(writeCnt, writeSize);
            dumpHex("Write " + writeChunk.length, writeChunk, 0, writeChunk.length);
            // Source offsets of 1..900 make writes start inside segmentBuff rather than at index
            // 0.
            int offset = 1 + (int) (Math.random() * (double) (900));
            System.arraycopy(writeChunk, 0, segmentBuff, offset, writeChunk.length);
            int written = testBuffer.write(segmentBuff, offset, writeChunk.length);
            writeCnt += written;
            writeCnt &= 0xFFFF;

            int readSize = 1 + (int) (Math.random() * (double) maxBufferSize);
            // offset is at most 80 - readSize - 1 and clamped at 0, so the read always fits inside
            // the 80-byte readBuff.
            offset = (int) ((double) (maxBufferSize - readSize - 1) - Math.random() * 10.0);
            if (offset < 0) {
                offset = 0;
            }
            int read = testBuffer.read(readBuff, offset, readSize);
            dumpHex("Read " + read, readBuff, offset, read);
            if (!verifyRamp(readBuff, readCnt, offset, read)) {
                throw new Error("Test failed!");
            }
            readCnt += read;
            readCnt &= 0xFFFF;
        }

    }

    /**
     * Example: capacity 10, readPos 7, writePos 3 gives 3 + (10 - 7) = 6 bytes.
     */
    public int getAvailableBytes() {
        if (writePos == readPos) {
            return 0;
        } else if (writePos > readPos) {
            // just simple
            return writePos - readPos;
        } else {
            // wrap around
            return writePos + (data.length-readPos);
        }
    }

    /**
     * The same positions give 7 - 3 - 1 = 3, and free space plus available bytes always adds up to
     * capacity - 1.
     */
    public int getFreeSpace() {
        if (writePos == readPos) {
            // empty, so we can write whole buffer. But one byte less, we don't want to completely overwrite our buffer!
            return data.length-1;
        } else if (writePos > readPos) {
            // some space was left
            return data.length-(writePos-readPos)-1;
        } else {
            // write position wrapped around, only the gap up to the read position is free
            return readPos - writePos-1;
        }
    }

    /**
     * Copies min(maxBytes, available) bytes and returns that count, which is 0 when the buffer is
     * empty or maxBytes is 0.
     */
    public int read(byte[] dest, int offset, int maxBytes) {
        int numBytes = getAvailableBytes();
        if (numBytes == 0) {
            return 0;
        }
        if (maxBytes < numBytes) {
            numBytes = maxBytes;
        }
        int bytesLeft = numBytes;
        while (bytesLeft > 0) {
            int chunksize;
            // If the piece reaches the array's end, only the part up to the end is copied and
            // readPos wraps; the rest comes from index 0 on the next pass.
            if (readPos + bytesLeft >= data.length) {
                chunksize = data.length-readPos;
            } else {
                chunksize = bytesLeft;
            }
            System.arraycopy(data, readPos, dest, offset, chunksize);
            offset += chunksize;
            readPos += chunksize;
            bytesLeft -= chunksize;
            if (readPos == data.length) {
                readPos = 0;
            }
        }
        // bytesLeft is zero here, so this equals numBytes.
        return numBytes - bytesLeft;
    }

    /**
     * Stores min(maxBytes, free space) bytes and returns that count; bytes beyond it are not
     * stored, so callers must check the result.
     */
    public int write(byte[] src, int offset, int maxBytes) {
        int numBytes = getFreeSpace();
        if (numBytes == 0) {
            return 0;
        }
        if (maxBytes < numBytes) {
            numBytes = maxBytes;
        }
        int bytesLeft = numBytes;
        while (bytesLeft > 0) {
            int chunksize;
            if (writePos + bytesLeft >= data.length) {
                chunksize = data.length-writePos;
            } else {
                chunksize = bytesLeft;
            }
            System.arraycopy(src, offset, data, writePos, chunksize);
            offset += chunksize;
            writePos += chunksize;
            bytesLeft -= chunksize;
            if (writePos == data.length) {
                writePos = 0;
            }
        }
        return numBytes - bytesLeft;
    }
}
