package de.dalvarix.usbaudio.library;

import usb.device.UsbDeviceBase;

/**
 * Maps every UsbDeviceBase operation to native code in usbaudio109. No method has a Java body, so
 * no argument is checked on the Java side and the return codes come straight from native code.
 */
public class NativeInterface extends UsbDeviceBase {

    public NativeInterface() {
        // Loaded in the constructor, so an instance must exist before any native method is called.
        // Calling one without the library loaded throws UnsatisfiedLinkError.
        System.loadLibrary("usbaudio109");
    }

    @Override
    public native int init(int initValue);

    @Override
    public native void exit();

    @Override
    public native int getPID();

    @Override
    public native int getVID();

    @Override
    public native int open();

    @Override
    public native int setConfiguration(int idx);

    @Override
    public native int claimInterface(int ifc);

    @Override
    public native int getConfiguration();

    @Override
    public native int setAlternateInterface(int ifc, int altIfc);

    @Override
    public native int releaseInterface(int ifc);

    @Override
    public native void close();

    @Override
    public native int detachKernelDriver(int ifc);

    @Override
    public native int reset();

    /**
     * The buffer size comes before the buffer here but after it in syncControlTransfer, so check
     * the argument order when switching between the two.
     */
    @Override
    public native int scheduleControlTransfer(short rtype, short req, int val, int index, int bufferSize, byte[] buffer,
            int timeout);

    /**
     * Same arguments as scheduleControlTransfer except for the order of buffer and bufferSize.
     */
    @Override
    public native int syncControlTransfer(short rtype, short req, int val, int index, byte[] buffer, int bufferSize,
            int timeout);

    @Override
    public native int allocateControlTransferBuffer(int len);

    @Override
    public native int freeControlTransferBuffer();

    @Override
    public native int waitControlTransferComplete(int retries);

    @Override
    public native int cancelControlTransfer();

    @Override
    public native int clearHalt(short endpoint);

    @Override
    public native int createDeviceList();

    @Override
    public native int setDeviceByVidPid(int vid, int pid);

    @Override
    public native int setDeviceByPosition(int position);

    @Override
    public native int getDeviceBusNumber();

    @Override
    public native int getDeviceAddress();

    @Override
    public native int getDeviceNumConfigurations();

    @Override
    public native int getDeviceSpeed();

    @Override
    public native byte[] getDescriptorFlexible(int type, int index, int maxLength);

    /**
     * Paired with freePrivateDevice; openExisting and closeExisting take the same fdInt value.
     */
    @Override
    public native int allocatePrivateDevice(int fdInt);

    @Override
    public native int allocateIsoTransfer(int numPackets, int packetLength, int endpoint);

    @Override
    public native int submitIsoTransfer(int index);

    @Override
    public native void flushIsoTransfer(int index, byte[] buffer);

    @Override
    public native void freeIsoTransfer(int index);

    @Override
    public native int getIsoTransferStatus(int index);

    @Override
    public native int getIsoBufferLength(int index, int slaveIndex);

    @Override
    public native int getIsoBufferStatus(int index, int slaveIndex);

    @Override
    public native int cancelIsoTransfer(int index);

    @Override
    public native int waitIsoTransferComplete(int index, int retries);

    @Override
    public native int populateIsoTransfer(int index, byte[] data, int[] packetSizes, int packetLength, int payloadOffset);

    @Override
    public native void destroyDeviceList();

    @Override
    public native byte[] getCachedDeviceDescriptor();

    @Override
    public native byte[] getCachedConfigurationDescriptor(int numDescriptor, int numActiveConfigDescriptor);

    @Override
    public native byte[] getStringDescriptorFlexible(int index, int numLang, int bufferLen);

    @Override
    public native int getControlTransferStatus();

    @Override
    public native void finalizeControlTransfer(byte[] data);

    @Override
    public native void freePrivateDevice();

    @Override
    public native void closeExisting(int fdInt);

    @Override
    public native int openExisting(int fdInt);
}
