/*
 * Runs isochronous USB input on its own thread and pushes the received packet data to a
 * DataConsumer. run first selects the streaming alternate setting and checks that the channel
 * selector keeps the requested sample rate. It then allocates, fills in and submits one transfer
 * for each index in the range given by ChannelInfo. Next it awaits the transfers round robin in
 * submission order, pushes each good packet and resubmits the transfer, until requestStop or an
 * error sets the stop flag. Afterwards it awaits and frees every transfer and returns the
 * interface to setting 0, reporting outcomes only as strings posted to the status handler.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import android.os.Handler;
import android.os.Message;

import audio.AudioFormat;
import audio.ChannelInfo;
import audio.DataConsumer;
import app.usb.transfer.ChannelSelector;
import app.usb.transfer.TransferFactory;
import de.dalvarix.usbaudio.util.LogBuffer;
import java.io.IOException;
import usb.device.UsbDeviceBase;

public class UsbStreamProducer extends Thread {
    private final UsbDeviceBase usb;
	private final AudioFormat format;
	private final ChannelInfo settings;
	/**
	 * Its mapChannel result must equal the requested rate or streaming is abandoned;
	 * SampleRateSetter yields -1 on failure to force that.
	 */
	private final ChannelSelector sampleRateController;
	/**
	 * configure starts streaming. isSupported puts the interface back to setting 0 and is called
	 * on each failure after configure succeeded, and once at the normal end.
	 */
	private final TransferFactory altSettingController;
	private final Handler handler;
	private final LogBuffer log;

    private final DataConsumer output;
    /**
     * Volatile because requestStop writes it from another thread; run also sets it itself on
     * unrecoverable errors.
     */
    private volatile boolean stopRequested;
    
    int transferCount;

    public UsbStreamProducer(UsbDeviceBase usb, AudioFormat format, ChannelInfo settings, ChannelSelector sampleRateController,
                             TransferFactory altSettingController, DataConsumer output,
			Handler statusHdl) {
        this.usb = usb;
        this.format = format;
        this.settings = settings;
        this.sampleRateController = sampleRateController;
        this.altSettingController = altSettingController;
        this.output = output;
		this.handler = statusHdl;
		this.log = LogBuffer.getInstance();
	}

	/**
	 * The handler receives the text in Message.obj and handles it on its own thread.
	 */
	private void postStatus(String message) {
		Message msg = this.handler.obtainMessage();
		msg.obj = message;
		this.handler.sendMessage(msg);

	}


    @Override
    public void run() {
        try {
            int transfNum = settings.getFirstTransferIndex();
            int firstFreeTransfer = transfNum;
            // Transfer indices form a half-open range, e.g. first index 2 and count 4 give indices
            // 2 to 5 and lastTransfer 6.
            int lastTransfer = settings.getFirstTransferIndex() + settings.getTransferCount();

            if (!this.altSettingController.configure(this.usb, this.format)) {
                postStatus("Could not start USB streaming!");
                return;
            }

            if (this.sampleRateController.mapChannel(this.usb, this.format.getSampleRate())
                    != this.format.getSampleRate()) {
                postStatus("Requested sample rate could not be set!");
                this.altSettingController.isSupported(this.usb);
                return;
            }

            int numPackets = settings.getPacketsPerTransfer();
            int packetSize = settings.getPacketSize();
            // e.g. 8 packets of 192 bytes give 1536-byte transfers.
            int transferBytes = numPackets * packetSize;

            // one receive buffer per transfer
            byte[][] buf = new byte[settings.getTransferCount()][transferBytes];

            // Each index i uses buf[i - first]. A failed allocation frees only the indices below
            // the failing one, since only those were allocated.
            for (transfNum = firstFreeTransfer; transfNum < lastTransfer; transfNum++) {
                int status = this.usb.allocateIsoTransfer(transfNum, transferBytes, settings.getPacketsPerTransfer());
                if (status != 0) {
                    this.log.error("Error allocating USB transfer=" + status);
                    for (int i = firstFreeTransfer; i < transfNum; i++) {
                        this.usb.freeIsoTransfer(i);
                    }
                    this.altSettingController.isSupported(this.usb);
                    postStatus("Could not allocate USB transfers!");
                    return;
                }
            }

            // Every transfer is set up with no buffer argument, identical packet sizes, the
            // configured endpoint and a timeout of 2000.
            for (transfNum = firstFreeTransfer; transfNum < lastTransfer; transfNum++) {
                // TODO this allocates the packet sizes repeatedly
                int[] pz = new int[settings.getPacketsPerTransfer()];
                for (int i = 0; i < pz.length; i++) {
                    pz[i] = settings.getPacketSize();
                }
                this.usb.populateIsoTransfer(transfNum, null, pz, settings.getEndpoint(), 2000);
            }

            // fill pipeline
            for (transfNum = firstFreeTransfer; transfNum < lastTransfer; transfNum++) {
                int status = this.usb.submitIsoTransfer(transfNum);
                if (status != 0) {
                    this.log.error("Fill pipeline: Error submitting USB transfer=" + status);
                    // Transfers already submitted are awaited before anything is freed; every
                    // index in the range is then freed, because all of them were allocated.
                    for (int i = firstFreeTransfer; i < transfNum; i++) {
                        this.usb.awaitIsoTransfer(this.usb, i, 100, this.log);
                    }
                    this.altSettingController.isSupported(this.usb);
                    for (transfNum = firstFreeTransfer; transfNum < lastTransfer; transfNum++) {
                        this.usb.freeIsoTransfer(transfNum);
                    }
                    postStatus("Could not start USB streaming!");
                    return;
                }
            }

            // receive loop
            transfNum = firstFreeTransfer;
            // Transfers are awaited index by index, wrapping at lastTransfer, and each is
            // resubmitted right after its data is taken, so the full set stays in flight.
            while (true && !this.stopRequested) {
                int status = this.usb.awaitIsoTransfer(this.usb, transfNum, 100, this.log);
                int bufnum = transfNum - firstFreeTransfer;
                this.usb.flushIsoTransfer(transfNum, buf[bufnum]);
                if (status == 0) {
                    // Packet data lies at fixed offsets of packetSize each, whatever length
                    // arrived: with 192-byte packets, packet 3 starts at 576, and only its
                    // reported length is pushed. Packets with nonzero status are skipped.
                    int insp = 0;
                    for (int i = 0; i < settings.getPacketsPerTransfer(); i++) {
                        int packetStatus = this.usb.getIsoBufferStatus(transfNum, i);
                        int isoSamData = this.usb.getIsoBufferLength(transfNum, i);
                        if (packetStatus == 0) {
                            this.output.pushData(buf[bufnum], insp, isoSamData);
                        }
                        insp += settings.getPacketSize();
                    }
                }

                // A positive status is only warned about, and the transfer is still resubmitted; a
                // negative status stops the stream.
                if (status >= 0) {
                    if (status > 0) {
                        this.log.warn("Transfer status not good: " + status);
                    }

                    int numPackets1 = settings.getPacketsPerTransfer();
                    int[] packetSizes = new int[numPackets1];
                    for (int i = 0; i < packetSizes.length; i++) {
                        packetSizes[i] = settings.getPacketSize();
                    }

                    this.usb.populateIsoTransfer(transfNum, null,
                            packetSizes, settings.getEndpoint(), 2000);
                    int sr = this.usb.submitIsoTransfer(transfNum);
                    if (sr != 0) {
                        this.log.error("Error submitting USB transfer=" + sr);
                        postStatus("Unrecoverable error during USB streaming!");
                        // Setting the flag ends the loop after this turn, and the drain below then
                        // runs.
                        this.stopRequested = true;
                    }
                } else {
                    this.log.error("Unrecoverable error=" + status + " --> giving up!");
                    postStatus("Unrecoverable error during USB streaming!");
                    this.stopRequested = true;
                }

                transfNum++;
                if (transfNum == lastTransfer) {
                    // roll over array...
                    transfNum = firstFreeTransfer;
                }
            }

            // at this point we try to empty the buffers
            for (int i = firstFreeTransfer; i < lastTransfer; i++) {
                // The drain starts at the index after the last one handled, which is the oldest
                // still outstanding, and walks all indices in the same wrapping order; i only
                // counts the turns.
                this.usb.awaitIsoTransfer(this.usb, transfNum, 100, this.log);
                this.usb.freeIsoTransfer(transfNum);
                transfNum++;
                if (transfNum == lastTransfer) {
                    // roll over array...
                    transfNum = firstFreeTransfer;
                }
            }
            if (!this.altSettingController.isSupported(this.usb)) {
                postStatus("Could not stop USB streaming!");
                return;
            }
        } catch (IOException e) {
            postStatus("Producer data chain broken due to " + e.getMessage());
        }
    }



    public void setPaused(boolean pause) {

    }


    /**
     * The loop sees the flag at its next check, after the current await, which waits up to 100.
     */
    public void requestStop() {
        this.stopRequested = true;
    }

}
