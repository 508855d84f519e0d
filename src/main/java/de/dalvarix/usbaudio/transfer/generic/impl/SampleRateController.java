/*
 * Reads and sets an endpoint's sampling frequency with synchronous control transfers on the USB
 * connection. Each rate travels as three bytes, least significant first. The three getters return
 * -1 when the transfer reports a negative code, and setSampleRate returns false in that case.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import usb.device.UsbDeviceBase;

public class SampleRateController {

    private final UsbDeviceBase connection;

    public SampleRateController(UsbDeviceBase connection) {
        this.connection = connection;
    }

    /**
     * Returns the 24-bit value the device reports for this endpoint, or -1 on a negative transfer
     * code.
     */
    public int getMaxSampleRate(short endpointId) {
        byte[] buffer = new byte[3];
        // class specific endpoint request 0x83 on the sampling frequency control
        int res = connection.syncControlTransfer((short) 162, (short) 131, 256, endpointId, buffer, buffer.length, 500);
        boolean success = true;
        if (res < 0) {
            success = false;
            System.out.println("Problem when querying max sample rate on endpoint " + endpointId + ", code=" + res);
        }
        // Example: bytes 80 BB 00 give 0x00BB80 = 48000; the masks drop the sign bits that bytes
        // above 0x7F bring when widened.
        int maxSampleRate = buffer[0] & 0xFF | buffer[1] << 8 & 0xFF00 | buffer[2] << 16 & 0xFF0000;
        if (!success) {
            maxSampleRate = -1;
        }
        return maxSampleRate;
    }

    /**
     * Works like getMaxSampleRate with a different request code.
     */
    public int getMinSampleRate(short endpointId) {
        byte[] buffer = new byte[3];
        // class specific endpoint request 0x82 on the sampling frequency control
        int res = connection.syncControlTransfer((short) 162, (short) 130, 256, endpointId, buffer, buffer.length, 500);
        boolean success = true;
        if (res < 0) {
            success = false;
            System.out.println("Problem when querying min sample rate on endpoint " + endpointId + ", code=" + res);
        }
        int minSampleRate = buffer[0] & 0xFF | buffer[1] << 8 & 0xFF00 | buffer[2] << 16 & 0xFF0000;
        if (!success) {
            minSampleRate = -1;
        }
        return minSampleRate;
    }

    /**
     * Works like getMaxSampleRate with a different request code.
     */
    public int getCurrentSampleRate(short endpointId) {
        byte[] buffer = new byte[3];
        // class specific endpoint request 0x81 on the sampling frequency control
        int res = connection.syncControlTransfer((short) 162, (short) 129, 256, endpointId, buffer, buffer.length, 500);
        boolean success = true;
        if (res < 0) {
            success = false;
            System.out.println("Problem when querying new sample rate on endpoint " + endpointId + ", code=" + res);
        }
        int currentSampleRate = buffer[0] & 0xFF | buffer[1] << 8 & 0xFF00 | buffer[2] << 16 & 0xFF0000;
        if (!success) {
            currentSampleRate = -1;
        }
        return currentSampleRate;
    }

    public boolean setSampleRate(int newSamplingRate, short endpoint) {
        byte[] buffer = new byte[3];
        // Example: 44100 = 0x00AC44 is sent as 44 AC 00.
        buffer[0] = (byte) (newSamplingRate & 0xFF);
        buffer[1] = (byte) (newSamplingRate >> 8 & 0xFF);
        buffer[2] = (byte) (newSamplingRate >> 16 & 0xFF);
        boolean success = true;
        // class specific endpoint request 0x01 on the sampling frequency control
        int res = connection.syncControlTransfer((short) 34, (short) 1, 256, endpoint, buffer, buffer.length, 500);
        // Only a negative code counts as failure; the result is not compared with the three bytes
        // sent.
        if (res < 0) {
            System.out.println("Problem when setting new sample rate on endpoint " + endpoint + ", code=" + res);
            success = false;
        }
        return success;
    }
}
