/*
 * Optionally sets the device sample rate on one endpoint before streaming and returns the rate the
 * caller should treat as in effect. When disabled, it returns the requested rate untouched. When
 * enabled, it sets the rate with SampleRateController. With returnActual false it reads the
 * current rate back and returns that; with returnActual true it returns the request. Either way a
 * failed set yields -1, which UsbStreamProducer treats as a mismatch and aborts on.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import app.usb.transfer.ChannelSelector;
import de.dalvarix.usbaudio.util.LogBuffer;
import usb.device.UsbDeviceBase;

public class SampleRateSetter extends ChannelSelector {
    private final boolean enabled;
    private final short endpoint;
    private final boolean returnActual;
    private final LogBuffer log;

    public SampleRateSetter(boolean enabled, short endpoint, boolean returnActual) {
        this.enabled = enabled;
        this.endpoint = endpoint;
        this.returnActual = returnActual;
        this.log = LogBuffer.getInstance();
    }

    @Override
    public int mapChannel(UsbDeviceBase usb, int sampleRate) {
        if (this.enabled) {
            SampleRateController src = new SampleRateController(usb);
            boolean success = src.setSampleRate(sampleRate, this.endpoint);
            System.out.println("Set sample rate " + sampleRate + " on EP " + this.endpoint + ", success=" + success + ".");

            if (!this.returnActual) {
                // query the sample rate the device actually uses
                int sampleRateAct = src.getCurrentSampleRate(this.endpoint);
                this.log.info("Requested sample rate=" + sampleRate + " Hz and returned sample rate=" + sampleRateAct
                        + " Hz, success=" + success + ".");
                if (success) {
                    return sampleRateAct;
                } else {
                    return -1;
                }
            } else {
                if (!success) {
                    sampleRate = -1;
                }
            }
        }
        return sampleRate;
    }

}
