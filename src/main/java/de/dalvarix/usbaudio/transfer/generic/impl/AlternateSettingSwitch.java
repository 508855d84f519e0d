/*
 * Switches one USB interface between a streaming alternate setting and alternate setting 0 through
 * the device wrapper. configure selects the stored setting and isSupported selects setting 0. Both
 * report success only when the device call returns status 0, and log the status as an error
 * otherwise. UsbStreamProducer calls configure before streaming, and calls isSupported on its
 * failure paths and at the end.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import audio.AudioFormat;
import app.usb.transfer.TransferFactory;
import de.dalvarix.usbaudio.util.LogBuffer;
import usb.device.UsbDeviceBase;

public class AlternateSettingSwitch extends TransferFactory {
    private final int interfaceNumber;
    private final int altSetting;
    private final LogBuffer log;

    public AlternateSettingSwitch(int interfaceNumber, int altSetting) {
        this.interfaceNumber = interfaceNumber;
        this.altSetting = altSetting;
        this.log = LogBuffer.getInstance();
    }

    @Override
    public boolean configure(UsbDeviceBase usb, AudioFormat format) {
        // set alt setting, start streaming
        int status = usb.setAlternateInterface(this.interfaceNumber, this.altSetting);
        System.out.println("Alternate setting " + this.altSetting + " of Interface " + this.interfaceNumber + " activated.");
        // Any nonzero status, positive or negative, counts as failure.
        if (status != 0) {
            this.log.error("Error " + status + " when setting altinterface " + this.altSetting + " of interface " + this.interfaceNumber);
            return false;
        }
        return true;
    }

    @Override
    public boolean isSupported(UsbDeviceBase usb) {
        // set alt setting 0 = zero bandwidth
        int status = usb.setAlternateInterface(this.interfaceNumber, 0);
        System.out.println("Alternate setting 0 of EP " + this.interfaceNumber + " activated.");
        if (status != 0) {
            this.log.error("Error " + status + " when setting altinterface 0 of interface " + this.interfaceNumber);
            return false;
        }

        return true;
    }

}
