/*
 * Carries the answer to a USB audio request. It echoes the operation and adds whatever state that
 * operation produced: a list of devices with display details, the index of the active device, the
 * gain, the selected format and the formats the device cannot play. Each field keeps its default
 * until a setter is called, so a response fills in only what applies to its op.
 */
package com.torlemex.musicbox.remoteactions;

import com.torlemex.musicbox.remoteactions.UsbAudioRemoteAction.Op;

import java.io.Serializable;
import java.util.ArrayList;

public class UsbAudioResponse extends RemoteResponse {
    /**
     * Display data for one device. The id, name, vendor and product come from the constructor and
     * have no setters. The opened state, manufacturer, product text and error message are filled
     * in later and default to false or null. It is marked Serializable so instances can be written
     * out as part of the device list.
     */
    public static class DeviceDisplayInfo implements Serializable {
        private int deviceId;
        private String deviceName;
        private int vendorId;
        private int productId;
        private boolean opened = false;
        private String manufacturer = null;
        private String product = null;
        /**
         * When error is true, message holds the text to show in its place.
         */
        private boolean error = false;
        private String message = null; // message to display if an error

        public DeviceDisplayInfo(int deviceId, String deviceName, int vendorId, int productId) {
            this.deviceId = deviceId;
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

        public String getManufacturer() {
            return manufacturer;
        }

        public String getMessage() {
            return message;
        }

        public String getProduct() {
            return product;
        }

        public int getProductId() {
            return productId;
        }

        public int getVendorId() {
            return vendorId;
        }

        public boolean isError() {
            return error;
        }

        public boolean isOpened() {
            return opened;
        }

        public void setError(boolean error) {
            this.error = error;
        }

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setOpened(boolean opened) {
            this.opened = opened;
        }

        public void setProduct(String product) {
            this.product = product;
        }
    }

    private static final long serialVersionUID = 1;

    /**
     * Stays null until setDeviceList is called. The getter and setter pass the same list object,
     * so a caller that changes the returned list changes this response.
     */
    private ArrayList<DeviceDisplayInfo> deviceList = null;
    /**
     * Index into deviceList, not a device id. -1 means no device is active.
     */
    private int activeDevice = -1; // index of active device

    private int gainDb = 0;
    private int format = 0; // selected format
    private ArrayList<Integer> unsupportedFormats = null; // formats that cannot be played on this device
    private Op op;

    /**
     * Unlike the request, the caller supplies the message name here, and the op is stored
     * alongside it.
     */
    public UsbAudioResponse(String messageName, Op op) {
        super(messageName);
        this.op = op;
    }

    public int getActiveDevice() {
        return activeDevice;
    }

    public ArrayList<DeviceDisplayInfo> getDeviceList() {
        return deviceList;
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

    public ArrayList<Integer> getUnsupportedFormats() {
        return unsupportedFormats;
    }

    public void setActiveDevice(int activeDevice) {
        this.activeDevice = activeDevice;
    }

    public void setDeviceList(ArrayList<DeviceDisplayInfo> deviceList) {
        this.deviceList = deviceList;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setGainDb(int gainDb) {
        this.gainDb = gainDb;
    }

    public void setUnsupportedFormats(ArrayList<Integer> unsupportedFormats) {
        this.unsupportedFormats = unsupportedFormats;
    }
}
