/*
 * Forwards each device call to the Usbaudio109 object obtained in the constructor, passing the
 * arguments in the same order and returning whatever it gives back. The wrapper holds no state
 * besides that handle. Any order of open, claim, transfer and release calls, and the meaning of
 * each int result, are left to the caller and the library.
 */
package de.dalvarix.usbaudio.library;

import usb.device.UsbDeviceBase;

/**
 * Maps every UsbDeviceBase operation to the usbaudio109 library. No argument is checked on the
 * Java side and the return codes come straight from the library.
 */
public class NativeInterface extends UsbDeviceBase {

    /**
     * Assigned once in the constructor and never reassigned, so all calls on one instance reach
     * the same library object; a second instance calls Usbaudio109.load() again.
     */
    private final Usbaudio109 library;

    public NativeInterface() {
        // Loaded in the constructor, so an instance must exist before any library method is called.
        library = Usbaudio109.load();
    }

    public boolean isDeviceOpen() {
        return library.isDeviceOpen();
    }

    public void setLoggingEnabled(boolean enabled) {
        library.setLoggingEnabled(enabled);
    }

    /**
     * initValue goes through as given, and the library's int comes back unread, so a failure shows
     * up only in this return value.
     */
    @Override
    public int init(int initValue) {
        return library.init(initValue);
    }

    /**
     * Void, so nothing here reports how the shutdown went; the handle stays referenced afterwards,
     * and later calls still go to it.
     */
    @Override
    public void exit() {
        library.exit();
    }

    @Override
    public int getPID() {
        return library.getPID();
    }

    @Override
    public int getVID() {
        return library.getVID();
    }

    @Override
    public int open() {
        return library.open();
    }

    @Override
    public int setConfiguration(int idx) {
        return library.setConfiguration(idx);
    }

    @Override
    public int claimInterface(int ifc) {
        return library.claimInterface(ifc);
    }

    @Override
    public int getConfiguration() {
        return library.getConfiguration();
    }

    @Override
    public int setAlternateInterface(int ifc, int altIfc) {
        return library.setAlternateInterface(ifc, altIfc);
    }

    @Override
    public int releaseInterface(int ifc) {
        return library.releaseInterface(ifc);
    }

    @Override
    public void close() {
        library.close();
    }

    @Override
    public int detachKernelDriver(int ifc) {
        return library.detachKernelDriver(ifc);
    }

    @Override
    public int reset() {
        return library.reset();
    }

    /**
     * Takes bufferSize before buffer, the reverse of syncControlTransfer below; each wrapper keeps
     * its own order, so swapping the two methods at a call site changes what the library receives.
     */
    @Override
    public int scheduleControlTransfer(short rtype, short req, int val, int index, int bufferSize, byte[] buffer,
            int timeout) {
        return library.scheduleControlTransfer(rtype, req, val, index, bufferSize, buffer, timeout);
    }

    @Override
    public int syncControlTransfer(short rtype, short req, int val, int index, byte[] buffer, int bufferSize,
            int timeout) {
        return library.syncControlTransfer(rtype, req, val, index, buffer, bufferSize, timeout);
    }

    @Override
    public int allocateControlTransferBuffer(int len) {
        return library.allocateControlTransferBuffer(len);
    }

    @Override
    public int freeControlTransferBuffer() {
        return library.freeControlTransferBuffer();
    }

    @Override
    public int waitControlTransferComplete(int retries) {
        return library.waitControlTransferComplete(retries);
    }

    @Override
    public int cancelControlTransfer() {
        return library.cancelControlTransfer();
    }

    @Override
    public int clearHalt(short endpoint) {
        return library.clearHalt(endpoint);
    }

    @Override
    public int createDeviceList() {
        return library.createDeviceList();
    }

    /**
     * Both device selectors forward vid, pid and position as plain ints; no range check happens on
     * this side.
     */
    @Override
    public int setDeviceByVidPid(int vid, int pid) {
        return library.setDeviceByVidPid(vid, pid);
    }

    @Override
    public int setDeviceByPosition(int position) {
        return library.setDeviceByPosition(position);
    }

    @Override
    public int getDeviceBusNumber() {
        return library.getDeviceBusNumber();
    }

    @Override
    public int getDeviceAddress() {
        return library.getDeviceAddress();
    }

    @Override
    public int getDeviceNumConfigurations() {
        return library.getDeviceNumConfigurations();
    }

    @Override
    public int getDeviceSpeed() {
        return library.getDeviceSpeed();
    }

    /**
     * The array the library returns is handed back as is; this wrapper neither copies it nor
     * checks it for null or length.
     */
    @Override
    public byte[] getDescriptorFlexible(int type, int index, int maxLength) {
        return library.getDescriptorFlexible(type, index, maxLength);
    }

    @Override
    public int allocatePrivateDevice(int fdInt) {
        return library.allocatePrivateDevice(fdInt);
    }

    /**
     * numPackets, packetLength and endpoint are passed unchecked, and so is the int index taken by
     * the other iso methods; pairing an index with an allocation is left to the caller and the
     * library.
     */
    @Override
    public int allocateIsoTransfer(int numPackets, int packetLength, int endpoint) {
        return library.allocateIsoTransfer(numPackets, packetLength, endpoint);
    }

    @Override
    public int submitIsoTransfer(int index) {
        return library.submitIsoTransfer(index);
    }

    @Override
    public void flushIsoTransfer(int index, byte[] buffer) {
        library.flushIsoTransfer(index, buffer);
    }

    @Override
    public void freeIsoTransfer(int index) {
        library.freeIsoTransfer(index);
    }

    @Override
    public int getIsoTransferStatus(int index) {
        return library.getIsoTransferStatus(index);
    }

    @Override
    public int getIsoBufferLength(int index, int slaveIndex) {
        return library.getIsoBufferLength(index, slaveIndex);
    }

    @Override
    public int getIsoBufferStatus(int index, int slaveIndex) {
        return library.getIsoBufferStatus(index, slaveIndex);
    }

    @Override
    public int cancelIsoTransfer(int index) {
        return library.cancelIsoTransfer(index);
    }

    @Override
    public int waitIsoTransferComplete(int index, int retries) {
        return library.waitIsoTransferComplete(index, retries);
    }

    /**
     * All five arguments, including the references to data and packetSizes, reach the library in
     * the same order; nothing here compares their lengths with packetLength.
     */
    @Override
    public int populateIsoTransfer(int index, byte[] data, int[] packetSizes, int packetLength, int payloadOffset) {
        return library.populateIsoTransfer(index, data, packetSizes, packetLength, payloadOffset);
    }

    @Override
    public void destroyDeviceList() {
        library.destroyDeviceList();
    }

    @Override
    public byte[] getCachedDeviceDescriptor() {
        return library.getCachedDeviceDescriptor();
    }

    @Override
    public byte[] getCachedConfigurationDescriptor(int numDescriptor, int numActiveConfigDescriptor) {
        return library.getCachedConfigurationDescriptor(numDescriptor, numActiveConfigDescriptor);
    }

    @Override
    public byte[] getStringDescriptorFlexible(int index, int numLang, int bufferLen) {
        return library.getStringDescriptorFlexible(index, numLang, bufferLen);
    }

    @Override
    public int getControlTransferStatus() {
        return library.getControlTransferStatus();
    }

    @Override
    public void finalizeControlTransfer(byte[] data) {
        library.finalizeControlTransfer(data);
    }

    @Override
    public void freePrivateDevice() {
        library.freePrivateDevice();
    }

    @Override
    public void closeExisting(int fdInt) {
        library.closeExisting(fdInt);
    }

    /**
     * fdInt is forwarded unchanged, as in closeExisting and allocatePrivateDevice.
     */
    @Override
    public int openExisting(int fdInt) {
        return library.openExisting(fdInt);
    }
}
