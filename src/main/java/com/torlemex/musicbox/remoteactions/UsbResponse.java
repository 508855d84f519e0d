/*
 * Status snapshot, named "usbMonitor", that reports USB presence and root, CD presence, type and
 * status, whether import is available, a USB audio change value, a version code and a nanoTime
 * stamp. It is a plain holder: each field is set through its setter and read back unchanged,
 * except cdStatus, which has a default.
 */
package com.torlemex.musicbox.remoteactions;

public class UsbResponse extends RemoteResponse {
    public static final int VERSION_SUPPORTS_IXDAVAN = 4;

    private static final long serialVersionUID = 1;

    private int usbAudioChange = 0;

    /**
     * Stamped with System.nanoTime() when the response is built, unless the setter replaces it.
     */
    private long dummyOpenHomeNanoTimeUpdate = System.nanoTime();
    private boolean isAnyUsb = false;
    private String usbRoot = ""; // "" means not set
    private boolean isImportHomeAvailable = false;
    private boolean isAnyCd = false;
    private boolean isCdAudio = false; // true means that the currently loaded CD is an audio CD
    private String cdStatus; // current status of CD
    private int versionCode = 0;

    public UsbResponse() {
        super("usbMonitor");
    }

    public String getCdStatus() {
        // When cdStatus is null, "UNLOADED" is stored and returned, so later calls return the same
        // value. A later setCdStatus(null) brings the default back on the next call.
        if (cdStatus == null) {
            cdStatus = "UNLOADED";
        }
        return cdStatus;
    }

    public long getDummyOpenHomeNanoTimeUpdate() {
        return dummyOpenHomeNanoTimeUpdate;
    }

    public int getUsbAudioChange() {
        return usbAudioChange;
    }

    public String getUsbRoot() {
        return usbRoot;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isAnyCd() {
        return isAnyCd;
    }

    public boolean isAnyUsb() {
        return isAnyUsb;
    }

    public boolean isImportHomeAvailable() {
        return isImportHomeAvailable;
    }

    public void setAnyCd(boolean anyCd) {
        isAnyCd = anyCd;
    }

    public void setAnyUsb(boolean anyUsb) {
        isAnyUsb = anyUsb;
    }

    public boolean isCdAudio() {
        return isCdAudio;
    }

    public void setCdAudio(boolean cdAudio) {
        isCdAudio = cdAudio;
    }

    public void setCdStatus(String cdStatus) {
        this.cdStatus = cdStatus;
    }

    public void setDummyOpenHomeNanoTimeUpdate(long dummyOpenHomeNanoTimeUpdate) {
        this.dummyOpenHomeNanoTimeUpdate = dummyOpenHomeNanoTimeUpdate;
    }

    public void setImportHomeAvailable(boolean importHomeAvailable) {
        isImportHomeAvailable = importHomeAvailable;
    }

    /**
     * Defaults to 0 when the setter is never called.
     */
    public void setUsbAudioChange(int n) {
        usbAudioChange = n;
    }

    public void setUsbRoot(String usbRoot) {
        this.usbRoot = usbRoot;
    }

    public void setVersionCode(int val) {
        versionCode = val;
    }

    @Override
    public String toString() {
        // Shows only the three flags in the order USB, CD, audio CD; for example "USB response
        // true false false".
        return "USB response " + isAnyUsb + " " + isAnyCd + " " + isCdAudio;
    }
}
