/*
 * Streams audio bytes to a USB endpoint through a fixed ring of isochronous transfers. Producers
 * push bytes or floats with writeData or writeFloats into a shared ring buffer and notify it. run
 * configures the stream, checks the sample rate, allocates and prefills every transfer, then loops
 * round-robin: it awaits each transfer, refills it from the ring buffer and resubmits it.
 * requestStop sets a volatile flag that ends both the data waits and the loop, after which all
 * transfers are awaited and freed; errors are reported as text messages through the Handler.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import audio.AudioFormat;
import audio.ChannelInfo;
import app.usb.transfer.ChannelSelector;
import app.usb.transfer.TransferFactory;
import de.dalvarix.usbaudio.util.LogBuffer;
import usb.device.UsbDeviceBase;

public class IsoStreamThread extends Thread {

    /**
     * Volatile so that a stop requested from another thread is seen by the waiting loops in run.
     */
    private volatile boolean stopped;
    private final UsbDeviceBase connection;
    private final AudioFormat format;
    private final ChannelInfo streamInfo;

    private final ChannelSelector rateSetter;
    private final TransferFactory streamControl;
    private final Handler handler;
    private final LogBuffer logger;

    private final int prefillBytes;
    private final RingBuffer ringBuffer;
    int packetCount;

    public IsoStreamThread(UsbDeviceBase connection, AudioFormat format, ChannelInfo streamInfo, ChannelSelector rateSetter, TransferFactory streamControl, int bufferSizeMillis, Handler handler) throws IOException {
        this.connection = connection;
        this.format = format;
        this.streamInfo = streamInfo;
        this.rateSetter = rateSetter;
        this.streamControl = streamControl;
        this.handler = handler;
        logger = LogBuffer.getInstance();

        // Rounds the bit depth up to whole bytes: 16 bits gives 2, while 20 or 24 bits give 3.
        int bytesPerSample = format.getBitDepth();
        if (bytesPerSample % 8 != 0) {
            bytesPerSample = 1 + bytesPerSample/8;
        } else {
            bytesPerSample /= 8;
        }
        // Bytes for bufferSizeMillis of audio, for example 2 bytes * 48000 Hz * 2 channels * 100
        // ms / 1000 = 19200.
        prefillBytes = bytesPerSample * (format.getSampleRate() * format.getChannelCount()) * bufferSizeMillis / 1000;

        // The ring holds four prefill amounts; one byte always stays unused, so at most 4 *
        // prefillBytes - 1 bytes can be queued.
        ringBuffer = new RingBuffer(prefillBytes*4);
    }

    /**
     * Copies exactly bytesToFill bytes into buff at start and calls read again while fewer
     * arrived. Callers wait with waitForData first, so the bytes are normally already queued.
     */
    private void fillPacket(byte[] buff, int start, int bytesToFill) throws IOException {
        for (int filled=0; filled < bytesToFill; ) {
            int read = ringBuffer.read(buff, start+filled, bytesToFill-filled);
            if (read < 0) {
                throw new IOException("Chain to data producer broken!");
            }
            filled += read;
        }
    }

    /**
     * The text goes out as the obj of a message, so it is handled on the Handler's own thread.
     */
    private void postMessage(String msg) {
        Message m = handler.obtainMessage();
        m.obj = msg;
        handler.sendMessage(m);
    }

    /**
     * Returns true once at least numBytes are queued and false as soon as a stop is requested.
     * Each check sleeps up to 100 ms on the ring buffer's monitor, or less when a writer calls
     * notifyAll; an interrupt just leads to the next check.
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
        // The ring stores only what fits in its free space, and the count it returns is not passed
        // on to the caller.
        ringBuffer.write(data, start, length);
        // wake up threads waiting for data
        synchronized (ringBuffer) {
            ringBuffer.notifyAll();
        }
    }

    public void writeFloats(float[] data, int start, int length) throws IOException {
        // A used bit size that is not a whole number of bytes is rejected before anything is
        // converted.
        if (streamInfo.getUsedBits() % 8 != 0) {
            throw new IOException("Consumer cannot handle float input! Conversion to used bit size " + streamInfo.getUsedBits() + " bits not supported!");
        }
        byte[] buff = new byte[length * (streamInfo.getUsedBits() / 8)];
        int j = 0;
        for (int i=start; i < start + length; i++) {
            // Each float is cut to a whole number and its low bytes are stored least significant
            // first; for example 1000.7f at 16 bits becomes 1000 = 0x03E8, stored as E8 03.
            long b = (long)data[i];
            for (int k=0; k<streamInfo.getUsedBits()/8; k++) {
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

    // thread main function
    @Override
    public void run() {
        try {
            // Transfers are addressed by ids from pipelineStart up to, but not including,
            // pipelineStop.
            final int pipelineStart = streamInfo.getFirstTransfer();
            final int pipelineStop = streamInfo.getFirstTransfer() + streamInfo.getTransferCount();

            int maxIsoSize = streamInfo.getMaxIsoSize();
            // One millisecond of audio per packet. For example, 48000 Hz stereo 16 bit gives 192
            // bytes. Packet n carries (n+1)*rate/1000 - n*rate/1000 frames, so 44100 Hz gives nine
            // packets of 176 bytes and one of 180 per 10 ms; isoSize is the smaller size.
            int frameSize = format.getChannelCount() * (streamInfo.getSampleBits() / 8);
            int isoSize = format.getSampleRate() * frameSize / 1000;
            long packetNo = 0;
            // When only the maximum size is allowed, every packet is maxIsoSize bytes regardless
            // of rate, with no frame more.
            if (streamInfo.isMaxSizeOnly()) {
                isoSize = maxIsoSize;
                frameSize = 0;
            }

            logger.info("Max. ISO size reported=" + maxIsoSize);
            logger.info("Max. size only required=" + streamInfo.isMaxSizeOnly());
            logger.info("Used ISO size for transfer=" + isoSize);
            logger.info("Number iso packets=" + streamInfo.getPacketsPerIso() + ", pipeline size=" + streamInfo.getTransferCount());

            // configure must succeed before the rate is set; nothing is allocated yet, so
            // returning here needs no cleanup.
            if (!streamControl.configure(connection, format)) {
                postMessage("Could not start USB streaming!");
                return;
            }

            // mapChannel returns the rate the device accepted, and any difference from the request
            // ends the stream. isSupported on streamControl is called here, as on the later
            // allocation, prefill, submit and shutdown paths.
            int realRate = rateSetter.mapChannel(connection, format.getSampleRate());
            if (realRate != format.getSampleRate()) {
                streamControl.isSupported(connection);
                postMessage("Requested sample rate could not be set!");
                return;
            }

            // A transfer holds getPacketsPerIso packets of at most isoSize + frameSize bytes each.
            // Row i - pipelineStart of dataPipeline belongs to transfer i.
            final int transferSizeBytes = streamInfo.getPacketsPerIso() * (isoSize + frameSize);
            // Example: 8 packets per transfer at 44100 Hz stereo 16 bit give rows of 8 * (176 + 4)
            // = 1568 bytes, room enough for the 180-byte packets.
            final int pipelineDepth = streamInfo.getTransferCount();
            final byte[][] dataPipeline = new byte[pipelineDepth][transferSizeBytes];

            // allocate USB transfers
            int i;
            for (i=pipelineStart; i<pipelineStop; i++) {
                // When allocation fails, only the ids already allocated, pipelineStart to i - 1,
                // are freed.
                int res = connection.allocateIsoTransfer(i, transferSizeBytes, streamInfo.getPacketsPerIso());
                if (res != 0) {
                    logger.error("Error allocating USB transfer=" + res);
                    for (int j = pipelineStart; j < i; j++) {
                        connection.freeIsoTransfer(j);
                    }
                    streamControl.isSupported(connection);
                    postMessage("Could not allocate USB transfers!");
                    return;
                }
            }

            // wait for data producer to fill some data, then fill all transfer descriptors
            int waitSize = transferSizeBytes * streamInfo.getTransferCount();
            // The wait covers whichever is larger, all transfers full or the prefill; 4 transfers
            // of 1568 bytes against a 19200-byte prefill give max(6272, 19200) = 19200.
            if (prefillBytes > waitSize) {
                waitSize = prefillBytes;
            }
            logger.info("Waiting for buffer fill of " + waitSize + " bytes.");
            // waitForData fails only on a stop request, so the transfers allocated above are freed
            // before returning.
            if (!waitForData(waitSize)) {
                // producer stopped, so free the transfers we allocated
                for (i=pipelineStart; i<pipelineStop; i++) {
                    connection.freeIsoTransfer(i);
                }
                streamControl.isSupported(connection);
                logger.info("Waiting for produced data aborted!");
                postMessage("Waiting for produced data aborted!");
                return;
            }
            // fill all transfers with data
            for (i=pipelineStart; i<pipelineStop; i++) {
                // Packets lie back to back in the transfer buffer, each after the one before.
                int packetCount = streamInfo.getPacketsPerIso();
                int packetSize[] = new int[packetCount];
                int offset = 0;
                for (int j = 0; j < packetCount; j++) {
                    // packetNo keeps counting across transfers and loop passes, so the
                    // per-millisecond rounding carries over and the frames sent average out to the
                    // rate.
                    packetSize[j] = streamInfo.isMaxSizeOnly() ? isoSize : (int) ((packetNo + 1) * format.getSampleRate() / 1000 - packetNo * format.getSampleRate() / 1000) * frameSize;
                    ++packetNo;
                    fillPacket(dataPipeline[i-pipelineStart], offset, packetSize[j]);
                    offset += packetSize[j];
                }
                // The same row is refilled only after this transfer has been awaited in the loop
                // below.
                connection.populateIsoTransfer(i, dataPipeline[i-pipelineStart], packetSize, streamInfo.getEndpoint(), 2000);
            }
            for (i=pipelineStart; i<pipelineStop; i++) {
                // Submitting is a separate pass, so every transfer is filled before the first one
                // is sent.
                int res = connection.submitIsoTransfer(i);
                if (res != 0) {
                    logger.error("Error submitting USB transfer=" + res);
                    for (int j=pipelineStart; j<i; j++) {
                        // On a failed submit, the transfers already submitted are awaited before
                        // every allocated transfer is freed.
                        connection.awaitIsoTransfer(connection, j, 100, logger);
                    }
                    for (int j = pipelineStart; j < pipelineStop; j++) {
                        connection.freeIsoTransfer(j);
                    }
                    streamControl.isSupported(connection);
                    postMessage("Could not start USB streaming!");
                    return;
                }
            }
            // now all transfers should be active and running, watch them and replace with new ones
            i = pipelineStart;
            while (!stopped) {
                // The result is used below: zero is normal, a positive value only logs a warning,
                // and a negative value ends the stream.
                int res = connection.awaitIsoTransfer(connection, i, 100, logger);
                // now this transfer may have failed for some reasons or it may just simply be done
                if (waitForData(transferSizeBytes)) {
                    if (res >= 0) {
                        if (res != 0) {
                            logger.warn("Transfer status not good: " + res);
                            // we do not cancel the stream
                        }
                        // just resubmit transfer
                        int packetCount = streamInfo.getPacketsPerIso();
                        int packetSize[] = new int[packetCount];
                        try {
                            int offset = 0;
                            for (int j = 0; j < packetCount; j++) {
                                packetSize[j] = streamInfo.isMaxSizeOnly() ? isoSize : (int) ((packetNo + 1) * format.getSampleRate() / 1000 - packetNo * format.getSampleRate() / 1000) * frameSize;
                                ++packetNo;
                                fillPacket(dataPipeline[i - pipelineStart], offset, packetSize[j]);
                                offset += packetSize[j];
                            }
                        } catch (IOException e) {
                            postMessage("Consumer data chain broken due to " + e.getMessage());
                            // break leaves the loop with stopped still false, but the cleanup
                            // below runs the same way.
                            break;
                        }
                        connection.populateIsoTransfer(i, dataPipeline[i - pipelineStart], packetSize, streamInfo.getEndpoint(), 2000);
                        res = connection.submitIsoTransfer(i);
                        if (res != 0) {
                            logger.error("Error submitting USB transfer=" + res);
                            postMessage("Unrecoverable error during USB streaming!");
                            // Setting stopped ends the loop once i has moved on; the cleanup then
                            // awaits every transfer.
                            stopped = true;
                        }
                    } else {
                        logger.error("Unrecoverable error=" + res + " --> giving up!");
                        postMessage("Unrecoverable error during USB streaming!");
                        stopped = true;
                    }
                    // next transfer
                    i++;
                    // Wraps back to the first id, so the transfers are reused in a fixed cycle.
                    if (i == pipelineStop) {
                        i = pipelineStart;
                    }
                }
            }

            // the upper loop was left due to stopping request, now await all transfers and free them
            for (int j = pipelineStart; j < pipelineStop; j++) {
                // j only counts; i keeps walking the ring from where the loop stopped, so each
                // transfer is awaited and freed once, in submission order.
                connection.awaitIsoTransfer(connection, i, 100, logger);
                connection.freeIsoTransfer(i);
                // next transfer
                i++;
                if (i == pipelineStop) {
                    i = pipelineStart;
                }
            }
            // all underlying resources are down now
            if (!streamControl.isSupported(connection)) {
                postMessage("Could not stop USB streaming!");
            }
        } catch (IOException e) {
            // Reached when an IOException escapes, for example from fillPacket during the initial
            // fill.
            postMessage("Consumer data chain broken due to " + e.getMessage());
        }
    }
}
