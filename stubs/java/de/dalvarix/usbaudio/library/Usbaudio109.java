// Stand-in for the usbaudio109 native library and the USB audio device behind it (a device, not rebuilt).
package de.dalvarix.usbaudio.library;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Stand-in for the usbaudio109 native library (a libusb wrapper) and the hardware behind it. It
 * presents one USB audio 1.0 device, a stereo 16-bit microphone at 44100 or 48000 Hz: input
 * terminal 1, feature unit 2 (mute, volume), USB streaming terminal 3 on interface 1, alternate 1,
 * iso IN endpoint 0x81. It answers descriptor reads, the class control requests (feature unit
 * GET/SET, endpoint sampling frequency) and delivers iso transfers at the real-time pace, carrying a
 * 1 kHz test tone at -6 dBFS scaled by the volume and silenced by mute. One device per process,
 * as with the native library.
 */
public final class Usbaudio109 {

    public static final int VENDOR_ID = 0x1209, PRODUCT_ID = 0x0001;
    public static final int TONE_HZ = 1000;
    private static final int ERROR_IO = -1, ERROR_NOT_FOUND = -5, ERROR_PIPE = -9, PENDING = 7;
    private static final int[] RATES = { 44100, 48000 };

    private static final byte[] DEVICE = { 18, 1, 0x10, 1, 0, 0, 0, 64, 0x09, 0x12, 0x01, 0, 0, 1, 1, 2, 3, 1 };
    private static final byte[] CONFIG = {
            9, 2, 113, 0, 2, 1, 0, (byte) 0x80, 50,
            9, 4, 0, 0, 0, 1, 1, 0, 0,
            9, 0x24, 1, 0, 1, 40, 0, 1, 1,
            12, 0x24, 2, 1, 1, 2, 0, 2, 3, 0, 0, 0,
            10, 0x24, 6, 2, 1, 1, 3, 0, 0, 0,
            9, 0x24, 3, 3, 1, 1, 0, 2, 0,
            9, 4, 1, 0, 0, 1, 2, 0, 0,
            9, 4, 1, 1, 1, 1, 2, 0, 0,
            7, 0x24, 1, 3, 1, 1, 0,
            14, 0x24, 2, 1, 2, 2, 16, 2, 0x44, (byte) 0xac, 0, (byte) 0x80, (byte) 0xbb, 0,
            9, 5, (byte) 0x81, 5, (byte) 0xc0, 0, 1, 0, 0,
            7, 0x25, 1, 1, 0, 0, 0 };
    private static final String[] STRINGS = { null, "MusicBox Test", "USB Audio Tone", "0001" };

    private static final Usbaudio109 INSTANCE = new Usbaudio109();

    private boolean initialized, listed, selected, open, logging;
    private int configuration = 0;
    private final int[] alternate = new int[2];
    private final boolean[] claimed = new boolean[2];
    private int sampleRate = 48000;
    private boolean mute;
    private int volume = 0, volumeMin = -60 * 256, volumeMax = 0, volumeRes = 256;
    private double phase;
    private double frameCarry;
    private long streamTime;
    private byte[] controlResponse;
    private final HashMap<Integer, Iso> transfers = new HashMap<>();

    private static class Iso {
        int size, endpoint, status = ERROR_IO;
        int[] packetSizes = new int[0];
        int[] lengths = new int[0];
        byte[] data;
        long due;
        boolean submitted;
    }

    private Usbaudio109() {
    }

    public static Usbaudio109 load() {
        return INSTANCE;
    }

    public synchronized int init(int debugLevel) {
        initialized = true;
        return 0;
    }

    public synchronized void exit() {
        initialized = listed = selected = open = false;
        transfers.clear();
    }

    public void setLoggingEnabled(boolean enabled) {
        logging = enabled;
    }

    public synchronized boolean isDeviceOpen() {
        return open;
    }

    public synchronized int createDeviceList() {
        if (!initialized) return ERROR_IO;
        listed = true;
        return 1;
    }

    public synchronized void destroyDeviceList() {
        listed = false;
    }

    public synchronized int setDeviceByPosition(int position) {
        selected = listed && position == 0;
        return selected ? 0 : ERROR_NOT_FOUND;
    }

    public synchronized int setDeviceByVidPid(int vid, int pid) {
        selected = listed && vid == VENDOR_ID && pid == PRODUCT_ID;
        return selected ? 0 : ERROR_NOT_FOUND;
    }

    public int getDeviceBusNumber() { return 1; }

    public int getDeviceAddress() { return 2; }

    public int getDeviceNumConfigurations() { return 1; }

    /** Full speed. */
    public int getDeviceSpeed() { return 2; }

    public int getVID() { return VENDOR_ID; }

    public int getPID() { return PRODUCT_ID; }

    public synchronized int allocatePrivateDevice(int fd) {
        selected = initialized && fd >= 0;
        return selected ? 0 : ERROR_NOT_FOUND;
    }

    public synchronized void freePrivateDevice() {
        selected = false;
    }

    public synchronized int open() {
        if (!selected) return ERROR_NOT_FOUND;
        open = true;
        return 0;
    }

    public synchronized int openExisting(int fd) {
        return fd >= 0 || selected ? open() : ERROR_NOT_FOUND;
    }

    public synchronized void close() {
        open = false;
        claimed[0] = claimed[1] = false;
    }

    public void closeExisting(int fd) {
        close();
    }

    public int reset() { return open ? 0 : ERROR_NOT_FOUND; }

    public synchronized int getConfiguration() { return configuration; }

    public synchronized int setConfiguration(int value) {
        if (!open || (value != 0 && value != 1)) return ERROR_NOT_FOUND;
        configuration = value;
        return 0;
    }

    /** No kernel driver holds the interfaces. */
    public int detachKernelDriver(int iface) {
        return ERROR_NOT_FOUND;
    }

    public synchronized int claimInterface(int iface) {
        if (!open || iface < 0 || iface > 1) return ERROR_NOT_FOUND;
        claimed[iface] = true;
        return 0;
    }

    public synchronized int releaseInterface(int iface) {
        if (!open || iface < 0 || iface > 1 || !claimed[iface]) return ERROR_NOT_FOUND;
        claimed[iface] = false;
        alternate[iface] = 0;
        return 0;
    }

    public synchronized int setAlternateInterface(int iface, int alt) {
        if (!open || iface < 0 || iface > 1 || !claimed[iface] || alt > iface) return ERROR_NOT_FOUND;
        alternate[iface] = alt;
        return 0;
    }

    /**
     * Reports success without sending anything to the device, whereas libusb_clear_halt sends a
     * clear-halt request to the endpoint and can fail.
     */
    public int clearHalt(short endpoint) { return 0; }

    // --- descriptors

    public byte[] getCachedDeviceDescriptor() { return DEVICE.clone(); }

    public byte[] getCachedConfigurationDescriptor(int index, int active) { return index == 0 ? CONFIG.clone() : null; }

    public synchronized byte[] getDescriptorFlexible(int type, int index, int maxLength) {
        if (!open) return null;
        byte[] full = null;
        if (type == 1 && index == 0) full = DEVICE;
        if (type == 2 && index == 0) full = CONFIG;
        if (type == 3) full = string(index);
        return full == null ? null : java.util.Arrays.copyOf(full, Math.min(Math.max(maxLength, 0), full.length));
    }

    public synchronized byte[] getStringDescriptorFlexible(int index, int language, int maxLength) {
        return getDescriptorFlexible(3, index, maxLength);
    }

    private static byte[] string(int index) {
        if (index == 0) return new byte[] { 4, 3, 9, 4 };
        if (index >= STRINGS.length) return null;
        byte[] text = STRINGS[index].getBytes(StandardCharsets.UTF_16LE);
        byte[] d = new byte[text.length + 2];
        d[0] = (byte) d.length;
        d[1] = 3;
        System.arraycopy(text, 0, d, 2, text.length);
        return d;
    }

    // --- control requests

    public synchronized int syncControlTransfer(short requestType, short request, int value, int index, byte[] buffer,
            int length, int timeout) {
        // The timeout is ignored and the request is answered at once, whereas
        // libusb_control_transfer waits up to the timeout and then fails with a timeout error.
        return control(requestType, request, value, index, buffer, 0, length);
    }

    public synchronized int allocateControlTransferBuffer(int length) {
        return open ? length : ERROR_IO;
    }

    public synchronized int freeControlTransferBuffer() {
        controlResponse = null;
        return 0;
    }

    /** The buffer holds the 8 setup bytes first, as for an asynchronous libusb transfer. */
    public synchronized int scheduleControlTransfer(short requestType, short request, int value, int index, int length,
            byte[] buffer, int timeout) {
        byte[] data = java.util.Arrays.copyOf(buffer, Math.max(buffer.length, length + 8));
        // The request is answered here, when it is scheduled. With libusb, an asynchronous
        // transfer completes only later, while events are handled. Here
        // waitControlTransferComplete just reports the stored result and ignores its retries.
        int result = control(requestType, request, value, index, data, 8, length);
        controlResponse = result < 0 ? null : java.util.Arrays.copyOfRange(data, 8, 8 + length);
        return result < 0 ? result : 0;
    }

    public synchronized int waitControlTransferComplete(int retries) {
        return controlResponse == null ? ERROR_PIPE : 0;
    }

    public synchronized int getControlTransferStatus() {
        return controlResponse == null ? ERROR_PIPE : 0;
    }

    public int cancelControlTransfer() { return 0; }

    public synchronized void finalizeControlTransfer(byte[] data) {
        if (controlResponse != null && data != null) {
            System.arraycopy(controlResponse, 0, data, 0, Math.min(data.length, controlResponse.length));
        }
    }

    private int control(int requestType, int request, int value, int index, byte[] buf, int at, int length) {
        if (!open) return ERROR_NOT_FOUND;
        boolean in = (requestType & 0x80) != 0;
        int recipient = requestType & 0x1f;
        int selector = value >> 8 & 0xff;
        if (recipient == 1 && (index >> 8 & 0xff) == 2 && (index & 0xff) == 0 && (value & 0xff) == 0) {
            // feature unit 2 on interface 0, master channel
            if (selector == 1 && length >= 1) {
                if (in && request == 0x81) {
                    buf[at] = (byte) (mute ? 1 : 0);
                } else if (!in && request == 0x01) {
                    mute = buf[at] != 0;
                } else {
                    return ERROR_PIPE;
                }
                return 1;
            }
            if (selector == 2 && length >= 2) {
                int v;
                if (in) {
                    switch (request) {
                        case 0x81: v = volume; break;
                        case 0x82: v = volumeMin; break;
                        case 0x83: v = volumeMax; break;
                        case 0x84: v = volumeRes; break;
                        default: return ERROR_PIPE;
                    }
                    buf[at] = (byte) v;
                    buf[at + 1] = (byte) (v >> 8);
                } else if (request == 0x01) {
                    v = (short) ((buf[at] & 0xff) | (buf[at + 1] << 8));
                    volume = Math.max(volumeMin, Math.min(volumeMax, v));
                } else {
                    return ERROR_PIPE;
                }
                return 2;
            }
        }
        if (recipient == 2 && (index & 0xff) == 0x81 && selector == 1 && length >= 3) {
            // sampling frequency of the iso endpoint
            if (in) {
                int v;
                switch (request) {
                    case 0x81: v = sampleRate; break;
                    case 0x82: v = RATES[0]; break;
                    case 0x83: v = RATES[RATES.length - 1]; break;
                    default: return ERROR_PIPE;
                }
                buf[at] = (byte) v;
                buf[at + 1] = (byte) (v >> 8);
                buf[at + 2] = (byte) (v >> 16);
                return 3;
            }
            int v = (buf[at] & 0xff) | (buf[at + 1] & 0xff) << 8 | (buf[at + 2] & 0xff) << 16;
            for (int rate : RATES) {
                if (rate == v && request == 0x01) {
                    sampleRate = v;
                    return 3;
                }
            }
        }
        return ERROR_PIPE;
    }

    // --- iso transfers

    public synchronized int allocateIsoTransfer(int num, int size, int packets) {
        if (!open || size <= 0 || packets <= 0) return ERROR_IO;
        Iso iso = new Iso();
        iso.size = size;
        iso.data = new byte[size];
        iso.packetSizes = new int[packets];
        iso.lengths = new int[packets];
        transfers.put(num, iso);
        return 0;
    }

    public synchronized int populateIsoTransfer(int num, byte[] data, int[] packetSizes, int endpoint, int timeout) {
        Iso iso = transfers.get(num);
        if (iso == null || packetSizes == null || packetSizes.length > iso.packetSizes.length) return ERROR_IO;
        iso.packetSizes = packetSizes.clone();
        iso.endpoint = endpoint;
        if (data != null) System.arraycopy(data, 0, iso.data, 0, Math.min(data.length, iso.size));
        return 0;
    }

    public synchronized int submitIsoTransfer(int num) {
        Iso iso = transfers.get(num);
        if (iso == null || iso.submitted) return ERROR_IO;
        if (iso.endpoint != 0x81 || !claimed[1] || alternate[1] != 1) return ERROR_NOT_FOUND;
        // one packet per 1 ms frame, queued after the transfers already in flight
        long now = System.currentTimeMillis();
        streamTime = Math.max(streamTime, now) + iso.packetSizes.length;
        iso.due = streamTime;
        iso.submitted = true;
        iso.status = PENDING;
        return 0;
    }

    public int waitIsoTransferComplete(int num, int timeout) {
        long wait;
        synchronized (this) {
            Iso iso = transfers.get(num);
            if (iso == null || !iso.submitted) return iso == null ? ERROR_IO : iso.status;
            wait = iso.due - System.currentTimeMillis();
            if (wait > timeout) return PENDING;
        }
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return PENDING;
            }
        }
        synchronized (this) {
            Iso iso = transfers.get(num);
            if (iso == null) return ERROR_IO;
            if (iso.submitted) complete(iso);
            return iso.status;
        }
    }

    /** Fills each packet with the frames of one millisecond of the tone. */
    private void complete(Iso iso) {
        int offset = 0;
        double gain = mute ? 0 : 0.5 * Math.pow(10, volume / 256.0 / 20);
        for (int p = 0; p < iso.packetSizes.length; p++) {
            frameCarry += sampleRate / 1000.0;
            int frames = Math.min((int) frameCarry, iso.packetSizes[p] / 4);
            frameCarry -= (int) frameCarry;
            for (int f = 0; f < frames && offset + f * 4 + 3 < iso.size; f++) {
                short sample = (short) Math.round(32767 * gain * Math.sin(phase));
                phase += 2 * Math.PI * TONE_HZ / sampleRate;
                int at = offset + f * 4;
                iso.data[at] = iso.data[at + 2] = (byte) sample;
                iso.data[at + 1] = iso.data[at + 3] = (byte) (sample >> 8);
            }
            if (phase > 2 * Math.PI) phase -= 2 * Math.PI * Math.floor(phase / (2 * Math.PI));
            iso.lengths[p] = frames * 4;
            offset += iso.packetSizes[p];
        }
        iso.submitted = false;
        iso.status = 0;
    }

    public synchronized int getIsoTransferStatus(int num) {
        Iso iso = transfers.get(num);
        return iso == null ? ERROR_IO : iso.status;
    }

    public synchronized int cancelIsoTransfer(int num) {
        Iso iso = transfers.get(num);
        if (iso == null || !iso.submitted) return ERROR_NOT_FOUND;
        iso.submitted = false;
        // Cancellation finishes here at once. libusb_cancel_transfer only starts it, and the
        // transfer is reported cancelled later through its callback.
        iso.status = 3;
        return 0;
    }

    public synchronized void flushIsoTransfer(int num, byte[] buffer) {
        Iso iso = transfers.get(num);
        if (iso != null && buffer != null) System.arraycopy(iso.data, 0, buffer, 0, Math.min(buffer.length, iso.size));
    }

    public synchronized void freeIsoTransfer(int num) {
        transfers.remove(num);
    }

    public synchronized int getIsoBufferLength(int num, int packet) {
        Iso iso = transfers.get(num);
        return iso == null || packet >= iso.lengths.length ? 0 : iso.lengths[packet];
    }

    public synchronized int getIsoBufferStatus(int num, int packet) {
        Iso iso = transfers.get(num);
        // Every packet gets the status of the whole transfer, whereas libusb keeps a separate
        // status for each isochronous packet.
        return iso == null || packet >= iso.lengths.length ? ERROR_IO : iso.status;
    }
}
