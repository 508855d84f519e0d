/*
 * Runs a USB isochronous input stream on its own thread. It allocates pipelineSize native transfer
 * slots, switches the streaming interface to its alternate setting, optionally sets the endpoint
 * sample rate, and then fills and submits every slot. The loop waits on the slots in ring order,
 * prints each completed packet's status, length and bytes to standard output, and resubmits the
 * slot until the inherited running flag becomes true. Each setup failure undoes only the steps
 * already done, in reverse order, reports an error through the inherited reportError and closes
 * the sink if one was given.
 */
package de.dalvarix.usbaudio.transfer.usb.obsolete;

import app.audio.filter.PcmFilter;
import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.util.LogBuffer;

public class IsoStreamer extends StoppableErrorThread {
    private final NativeInterface nativeInterface;
    private final StreamingControlRequest request;
    private final int sampleRate;
    private final PcmFilter sink;
    private final int packetCount;
    private final int pipelineSize;

    public IsoStreamer(NativeInterface nativeInterface, StreamingControlRequest request, int sampleRate, PcmFilter sink, int packetCount, int pipelineSize) {
        this.nativeInterface = nativeInterface;
        this.request = request;
        this.sampleRate = sampleRate;
        this.sink = sink;
        this.packetCount = packetCount;
        this.pipelineSize = pipelineSize;
        // The loop in run continues while this inherited flag is false; setting it to true ends
        // streaming and starts the final cleanup.
        running = false;
    }

    @Override
    public void run() {
        // getMaxPackets is used as the byte size of one packet slot, and each transfer reserves
        // packetCount such slots; for example, 192 bytes times 8 packets gives 1536 bytes per
        // transfer and per row of data.
        int maxIsoSize = request.getMaxPackets();
        LogBuffer log = LogBuffer.getInstance();
        log.info("Max. ISO size reported=" + maxIsoSize);
        log.info("Number iso packets=" + packetCount + ", pipeline size=" + pipelineSize);
        // allocate iso and data buffer
        int sizePerTransfer = maxIsoSize * packetCount;
        // One Java array per pipeline slot: data[i] receives the contents of native transfer i and
        // holds packetCount full-size packets.
        byte[][] data = new byte[pipelineSize][sizePerTransfer];
        int transferStatus = 0;
        for (int i = 0; i < pipelineSize; i++) {
            // Slots are numbered 0 to pipelineSize-1, and that index identifies the native
            // transfer in every later call.
            transferStatus = nativeInterface.allocateIsoTransfer(i, sizePerTransfer, packetCount);
            if (transferStatus != 0) {
                log.error("Error allocating USB transfer=" + transferStatus);
                // clean up
                for (int k = 0; k < i; k++) {
                    // When slot i fails, only slots 0 to i-1 have been allocated, so only those
                    // are freed.
                    nativeInterface.freeIsoTransfer(k);
                }
                reportError("Could not allocate USB transfers!");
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
                // Every slot is allocated by this point, so all of them are freed.
                nativeInterface.freeIsoTransfer(k);
            }
            reportError("Could not start USB streaming!");
            if (sink != null) sink.close();
            return;
        }
        // set sample rate
        SampleRateController sampleRateControl = new SampleRateController(nativeInterface);
        if (request.isSetSamplingFreq()) {
            log.info("Change sample rate on endpoint " + request.getEndpointAddress() + ".");
            // The rate is read back only for the log; success depends solely on the result of
            // setSampleRate.
            boolean result = sampleRateControl.setSampleRate(sampleRate, request.getEndpointAddress());
            int readSampleRate = sampleRateControl.getCurrentSampleRate(request.getEndpointAddress());
            log.info("Requested sample rate=" + sampleRate + " Hz and returned sample rate=" + readSampleRate + " Hz, success=" + result + ".");
            // The interface has already been switched, so this failure first resets it to
            // alternate setting 0 and then frees all slots.
            if (!result) {
                reportError("Requested sample rate could not be set!");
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
                // Every packet is requested at the full maxIsoSize; the buffer argument is null,
                // and the received bytes are read back later through flushIsoTransfer.
                isoPacketLengths[k] = maxIsoSize;
            }
            nativeInterface.populateIsoTransfer(i, null, isoPacketLengths, request.getEndpointAddress(), 2000);
        }
        // submit ISO requests
        for (int i = 0; i < pipelineSize; i++) {
            transferStatus = nativeInterface.submitIsoTransfer(i);
            if (transferStatus != 0) {
                log.error("Fill pipeline: Error submitting USB transfer=" + transferStatus);
                // clean up
                for (int k = 0; k < i; k++) {
                    // Slots 0 to i-1 are already queued, so they are awaited before the interface
                    // is reset and all slots are freed.
                    nativeInterface.awaitIsoTransfer(nativeInterface, k, 100, log);
                }
                nativeInterface.setAlternateInterface(request.getInterfaceNumber(), 0);
                for (int k = 0; k < pipelineSize; k++) {
                    nativeInterface.freeIsoTransfer(k);
                }
                reportError("Could not start USB streaming!");
                if (sink != null) sink.close();
                return;
            }
        }

        // Slots were submitted in order 0 to pipelineSize-1, and each is resubmitted right after
        // it is awaited, so waiting in the same ring order always handles the oldest queued
        // transfer first.
        int statusIndex = 0;
        // stream until stopped
        while (!running) {
            // await result, wrap back in case of overflow
            int status = nativeInterface.awaitIsoTransfer(nativeInterface, statusIndex, 100, log);
            // The flush runs for every awaited slot, whatever its status, before the packet loop
            // reads data[statusIndex].
            nativeInterface.flushIsoTransfer(statusIndex, data[statusIndex]);
            if (status == 0) {
                int isoOffset = 0;
                for (int i = 0; i < packetCount; i++) {
                    int isoStatus = nativeInterface.getIsoBufferStatus(statusIndex, i);
                    final int isoLen = nativeInterface.getIsoBufferLength(statusIndex, i);
                    // Only the packet's status, length and bytes are written, to standard output.
                    System.out.println("Iso status index " + i + " status " + isoStatus + " length " + isoLen);
                    for (int j = isoOffset; j < isoOffset + isoLen; j++) {
                        System.out.print(data[statusIndex][j] + " ");
                    }
                    System.out.println();

                    // Packets sit at fixed maxIsoSize strides, not packed by actual length; with
                    // 192-byte slots, packet 3 starts at byte 576 even when earlier packets were
                    // short.
                    isoOffset += maxIsoSize;
                }
            }
            // respond
            if (status < 0) {
                log.error("Unrecoverable error=" + status + " --> giving up!");
                reportError("Unrecoverable error during USB streaming!");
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
                // A failed resubmission also ends the loop, after the index has advanced.
                if (submissionStatus != 0) {
                    log.error("Error submitting USB transfer=" + submissionStatus);
                    reportError("Unrecoverable error during USB streaming!");
                    running = true;
                }
            }
            // advance status index
            statusIndex++;
            if (statusIndex == pipelineSize)
                statusIndex = 0;
        }
        // clean up transfers
        for (int i = 0; i < pipelineSize; i++) {
            // Cleanup starts at the slot after the last one handled, which is the oldest transfer
            // still queued. For example, with 4 slots and the loop ending after slot 2, slots 3,
            // 0, 1 and 2 are awaited and freed in that order.
            nativeInterface.awaitIsoTransfer(nativeInterface, statusIndex, 100, log);
            nativeInterface.freeIsoTransfer(statusIndex);
            statusIndex++;
            if (statusIndex == pipelineSize)
                statusIndex = 0;
        }
        // clean up interface
        transferStatus = nativeInterface.setAlternateInterface(request.getInterfaceNumber(), 0);
        // The alternate setting is reset to 0 only after all transfers are freed; a failure here
        // is reported, but the sink is still closed.
        if (transferStatus != 0) {
            log.error("Error setting altinterface back=" + transferStatus);
            reportError("Could not stop USB streaming!");
        }
        if (sink != null) sink.close();
    }
}
