/*
 * Runs a USB isochronous audio input stream and plays it. It allocates pipelineSize transfer
 * slots, switches to the alternate setting, optionally sets the sample rate and submits every
 * slot, then starts an AudioPlayer and feeds it each successfully received packet, optionally
 * passed through the PcmFilter. The loop waits on the slots in ring order and resubmits each one
 * until the inherited running flag becomes true. After that, the player is stopped and joined
 * before transfers are awaited and freed and the interface is reset to setting 0. Messages go out
 * through the inherited sendStatus, and each setup failure undoes only the steps already done and
 * closes the sink.
 */
package de.dalvarix.usbaudio.transfer.usb.obsolete;

import android.os.Handler;

import app.audio.AudioPlayer;
import app.audio.filter.PcmFilter;
import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.util.LogBuffer;

public class IsoStreamerWithHandler extends StoppableHandlerThread {
    private final NativeInterface nativeInterface;
    private final StreamingControlRequest request;
    private final int sampleRate;
    private final PcmFilter sink;
    private final int packetCount;
    private final int pipelineSize;

    public IsoStreamerWithHandler(NativeInterface nativeInterface, StreamingControlRequest request, int sampleRate, Handler handler, PcmFilter sink, int packetCount, int pipelineSize) {
        this.nativeInterface = nativeInterface;
        this.request = request;
        this.sampleRate = sampleRate;
        // handler and running are superclass fields; the loop in run continues while running is
        // false and stops once it is set to true.
        this.handler = handler;
        this.sink = sink;
        this.packetCount = packetCount;
        this.pipelineSize = pipelineSize;
        running = false;
    }

    @Override
    public void run() {
        // getMaxPackets serves as the byte size of one packet slot; for example, 192 bytes times 8
        // packets gives 1536 bytes per transfer and per row of data.
        int maxIsoSize = request.getMaxPackets();
        LogBuffer log = LogBuffer.getInstance();
        log.info("Max. ISO size reported=" + maxIsoSize);
        log.info("Number iso packets=" + packetCount + ", pipeline size=" + pipelineSize);
        // allocate iso and data buffer
        int sizePerTransfer = maxIsoSize * packetCount;
        byte[][] data = new byte[pipelineSize][sizePerTransfer];
        int transferStatus = 0;
        for (int i = 0; i < pipelineSize; i++) {
            transferStatus = nativeInterface.allocateIsoTransfer(i, sizePerTransfer, packetCount);
            if (transferStatus != 0) {
                log.error("Error allocating USB transfer=" + transferStatus);
                // clean up
                for (int k = 0; k < i; k++) {
                    // When slot i fails, only slots 0 to i-1 are allocated, so only those are
                    // freed.
                    nativeInterface.freeIsoTransfer(k);
                }
                sendStatus("Could not allocate USB transfers!");
                if (sink != null) sink.close();
                return;
            }
        }
        // set alt interface
        transferStatus = nativeInterface.setAlternateInterface(request.getInterfaceNumber(), request.getAlternateSetting());
        if (transferStatus != 0) {
            log.error("Error setting altinterface=" + transferStatus);
            // clean up
            for (int k = 0; k < pipelineSize; k++) {
                // Every slot is allocated by now, so all of them are freed.
                nativeInterface.freeIsoTransfer(k);
            }
            sendStatus("Could not start USB streaming!");
            if (sink != null) sink.close();
            return;
        }
        // set sample rate
        SampleRateController sampleRateControl = new SampleRateController(nativeInterface);
        if (request.isSetSamplingFreq()) {
            log.info("Change sample rate on endpoint " + request.getEndpointAddress() + ".");
            boolean result = sampleRateControl.setSampleRate(sampleRate, request.getEndpointAddress());
            int readSampleRate = sampleRateControl.getCurrentSampleRate(request.getEndpointAddress());
            log.info("Requested sample rate=" + sampleRate + " Hz and returned sample rate=" + readSampleRate + " Hz, success=" + result + ".");
            // The interface has already been switched, so it is reset to setting 0 before the
            // slots are freed.
            if (!result) {
                sendStatus("Requested sample rate could not be set!");
                // clean up
                nativeInterface.setAlternateInterface(request.getInterfaceNumber(), 0);
                for (int k = 0; k < pipelineSize; k++) {
                    nativeInterface.freeIsoTransfer(k);
                }
                if (sink != null) sink.close();
                return;
            }
        }
        // populate iso buffers
        for (int i = 0; i < pipelineSize; i++) {
            int[] isoPacketLengths = new int[packetCount];
            for (int k = 0; k < packetCount; k++) {
                isoPacketLengths[k] = maxIsoSize;
            }
            // Each packet is requested at the full maxIsoSize with a null buffer; the received
            // bytes are copied out later by flushIsoTransfer.
            nativeInterface.populateIsoTransfer(i, null, isoPacketLengths, request.getEndpointAddress(), 2000);
        }
        // submit ISO requests
        for (int i = 0; i < pipelineSize; i++) {
            transferStatus = nativeInterface.submitIsoTransfer(i);
            if (transferStatus != 0) {
                log.error("Fill pipeline: Error submitting USB transfer=" + transferStatus);
                // clean up
                for (int k = 0; k < i; k++) {
                    // The already queued slots 0 to i-1 are awaited before the interface reset and
                    // the freeing of all slots.
                    nativeInterface.awaitIsoTransfer(nativeInterface, k, 100, log);
                }
                nativeInterface.setAlternateInterface(request.getInterfaceNumber(), 0);
                for (int k = 0; k < pipelineSize; k++) {
                    nativeInterface.freeIsoTransfer(k);
                }
                sendStatus("Could not start USB streaming!");
                if (sink != null) sink.close();
                return;
            }
        }
        // start audio player
        AudioPlayer audioPlayer = new AudioPlayer(sampleRate, request.getChannels(), request.getSubframeSize(), request.getBitResolution());
        // As a daemon thread, the player cannot keep the JVM running by itself.
        audioPlayer.setDaemon(true);
        audioPlayer.start();

        int statusIndex = 0;
        // stream until stopped
        while (!running) {
            // await result, wrap back in case of overflow
            int status = nativeInterface.awaitIsoTransfer(nativeInterface, statusIndex, 100, log);
            // The flush runs for every awaited slot, whatever its status, before packets are read
            // from data[statusIndex].
            nativeInterface.flushIsoTransfer(statusIndex, data[statusIndex]);
            if (status == 0) {
                int isoOffset = 0;
                for (int i = 0; i < packetCount; i++) {
                    int isoStatus = nativeInterface.getIsoBufferStatus(statusIndex, i);
                    int isoLen = nativeInterface.getIsoBufferLength(statusIndex, i);
                    // Only packets whose own status is 0 are played; a failed packet is skipped,
                    // but its offset still advances.
                    if (isoStatus == 0) {
                        // With a filter, the packet is copied into an array of exactly isoLen
                        // bytes for process, and the first isoLen bytes of the result are
                        // enqueued. Without a filter, the packet is enqueued straight from
                        // data[statusIndex] by offset and length.
                        if (sink != null) {
                            byte[] pcmData = new byte[isoLen];
                            System.arraycopy(data[statusIndex], isoOffset, pcmData, 0, isoLen);
                            audioPlayer.enqueue(sink.process(pcmData), 0, isoLen);
                        } else
                            audioPlayer.enqueue(data[statusIndex], isoOffset, isoLen);
                    }
                    // Packets sit at fixed maxIsoSize strides regardless of actual length; with
                    // 192-byte slots, packet 3 starts at byte 576.
                    isoOffset += maxIsoSize;
                }
            }
            // respond
            if (status < 0) {
                // A negative status ends the loop without resubmitting this slot; a zero or
                // positive status resubmits it, so a positive status drops only this transfer's
                // audio.
                log.error("Unrecoverable error=" + status + " --> giving up!");
                sendStatus("Unrecoverable error during USB streaming!");
                running = true;
            } else {
                if (status > 0)
                    log.warn("Transfer status not good: " + status);
                // submit request again
                int[] isoPacketLengths = new int[packetCount];
                for (int k = 0; k < packetCount; k++) {
                    isoPacketLengths[k] = maxIsoSize;
                }
                nativeInterface.populateIsoTransfer(statusIndex, null, isoPacketLengths, request.getEndpointAddress(), 2000);
                int submissionStatus = nativeInterface.submitIsoTransfer(statusIndex);
                // A failed resubmission also ends the loop.
                if (submissionStatus != 0) {
                    log.error("Error submitting USB transfer=" + submissionStatus);
                    sendStatus("Unrecoverable error during USB streaming!");
                    running = true;
                }
            }
            // advance status index
            statusIndex++;
            if (statusIndex == pipelineSize)
                statusIndex = 0;
        }
        // stop audio player
        audioPlayer.requestStop();
        try {
            audioPlayer.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // clean up transfers
        for (int i = 0; i < pipelineSize; i++) {
            // Cleanup starts at the slot after the last one handled, the oldest still queued. For
            // example, with 4 slots and the loop ending after slot 2, slots 3, 0, 1 and 2 are
            // awaited and freed in that order.
            nativeInterface.awaitIsoTransfer(nativeInterface, statusIndex, 100, log);
            nativeInterface.freeIsoTransfer(statusIndex);
            statusIndex++;
            if (statusIndex == pipelineSize)
                statusIndex = 0;
        }
        // clean up interface
        transferStatus = nativeInterface.setAlternateInterface(request.getInterfaceNumber(), 0);
        // A failed reset is reported, but the sink is still closed afterwards.
        if (transferStatus != 0) {
            log.error("Error setting altinterface back=" + transferStatus);
            sendStatus("Could not stop USB streaming!");
        }
        if (sink != null) sink.close();
    }
}
