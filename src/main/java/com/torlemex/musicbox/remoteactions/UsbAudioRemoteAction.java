/*
 * Carries a request about one USB audio device, identified by our own device id, together with the
 * operation to perform on it. The constructor fixes the id and the op; deviceAttached and the
 * setters fill in the USB identifiers, gain and format that only some operations use. For example,
 * device id 3 with op GAIN passes "3" and "usbAudioActionGAIN" to the base constructor.
 */
package com.torlemex.musicbox.remoteactions;

public class UsbAudioRemoteAction extends RemoteAction {
    private static final long serialVersionUID = 1;

    public enum Op {
        ATTACH,
        DETACH,
        LIST,
        OPEN,
        PERMISSION, // user permission to access Usb device
        SELECT,
        STOP,
        GAIN,
        FORMAT}

    // Values, used by the Android's USB management
    private String deviceName;
    private int vendorId;
    private int productId;

    private int deviceId; // our own device Id
    /**
     * -1 until setGainDb is called.
     */
    private int gainDb = -1; // selected gain
    private int format = 0; // selected format
    private Op op;

    public UsbAudioRemoteAction(int deviceId, Op op) {
        super(Integer.toString(deviceId), "usbAudioAction" + op);
        this.deviceId = deviceId;
        this.op = op;
    }

    public void deviceAttached(String deviceName, int vendorId, int productId) {
        this.deviceName = deviceName;
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getFormat() {
        return format;
    }

    public int getGainDb() {
        return gainDb;
    }

    public Op getOp() {
        return op;
    }

    public int getProductId() {
        return productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setGainDb(int gainDb) {
        this.gainDb = gainDb;
    }
}
