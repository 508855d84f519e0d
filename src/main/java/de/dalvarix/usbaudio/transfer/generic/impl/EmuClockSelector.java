/*
 * Selects a device clock for a known sample rate by sending a class-specific control request, then
 * reads the same control back and logs both values. The rate is looked up in SAMPLE_RATES, and the
 * code at the same index of CLOCK_CODES is written; a rate not in the table skips every request.
 * Each of the two requests allocates a 9-byte control buffer, schedules the request, waits for it
 * and frees the buffer. mapChannel returns the requested rate in every case, so a caller that
 * compares the result with the request never sees a mismatch from this class.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import app.usb.transfer.ChannelSelector;
import de.dalvarix.usbaudio.request.AudioRequestCodes;
import de.dalvarix.usbaudio.util.LogBuffer;
import usb.device.UsbDeviceBase;

public class EmuClockSelector extends ChannelSelector {
    /**
     * The two tables are parallel: 96000 sits at index 3, so code 0x03 is sent for it.
     */
    private static final int[] SAMPLE_RATES = { 44100, 48000, 88200, 96000, 176400, 192000 };
    private static final short[] CLOCK_CODES = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05 };

    private final LogBuffer log = LogBuffer.getInstance();

    @Override
    public int mapChannel(UsbDeviceBase usb, int sampleRate) {
        // srNo ends equal to the table length when no entry matches.
        int srNo = 0;
        for (srNo = 0; srNo < SAMPLE_RATES.length; srNo++) {
            if (SAMPLE_RATES[srNo] == sampleRate) {
                break;
            }
        }
        if (srNo >= SAMPLE_RATES.length) {
            // unknown rate: leave the clock selector untouched
            return sampleRate;
        }

        byte[] data = new byte[9];
        // The one-byte payload goes in the last of the nine bytes, matching the request length
        // 0x01.
        data[8] = (byte) (CLOCK_CODES[srNo] & 0xFF);
        // set clock: bm=00100001, b=0x01, wVal=0x0300, wIdx=0x0c00, len=0x01
        int status = usb.allocateControlTransferBuffer(9);

        if (status < 0) {
            this.log.error("EMU clock selector malloc error, code=" + status);
            return sampleRate;
        }
        status = usb.scheduleControlTransfer(AudioRequestCodes.SET_CUR_INTERFACE, AudioRequestCodes.SET_CUR, 0x0300, 0x0c00, 0x01, data, 1000);
        if (status < 0) {
            this.log.error("EMU clock selector request problem (schedule), code=" + status);
        } else {
            // The wait only happens when scheduling succeeded; a failed wait is logged and the
            // code still goes on to the read-back.
            status = usb.awaitControlTransfer(usb, 100);
            if (status != 0) {
                this.log.error("EMU clock selector transfer status not good=" + status);
            }
        }
        usb.freeControlTransferBuffer();

        // get clock: bm=10100001, b=0x81, wVal=0x0300, wIdx=0x0c00, len=0x01
        data[8] = (byte) (0xff & 0xFF);
        status = usb.allocateControlTransferBuffer(9);
        if (status < 0) {
            this.log.error("EMU clock selector malloc error, code=" + status);
            return sampleRate;
        }
        status = usb.scheduleControlTransfer(AudioRequestCodes.GET_CUR_INTERFACE, AudioRequestCodes.GET_CUR, 0x0300, 0x0c00, 0x01, data, 1000);
        if (status < 0) {
            this.log.error("EMU clock selector request problem (schedule), code=" + status);
        } else {
            status = usb.awaitControlTransfer(usb, 100);
            if (status != 0) {
                this.log.error("EMU clock selector transfer status not good=" + status);
            }
        }
        // data[8] is read for the log only after finalizeControlTransfer has been called with
        // data.
        usb.finalizeControlTransfer(data);
        usb.freeControlTransferBuffer();

        this.log.info("Tried to set 0x" + Integer.toHexString(CLOCK_CODES[srNo] & 0xFF) + " and read back 0x"
                + Integer.toHexString(data[8] & 0xFF) + ".");
        return sampleRate;
    }

}
