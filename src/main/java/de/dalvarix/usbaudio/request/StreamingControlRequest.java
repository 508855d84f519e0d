/*
 * Describes one audio streaming setup: direction, interface and alternate setting, sample format
 * (subframe size, bit resolution, channels), supported sample rates and endpoint parameters. Every
 * field is final and set once. The twelve-argument constructor delegates to the thirteen-argument
 * one with isSynchronized false. printTemplate writes the values as constructor source text, and
 * printSummary builds a readable block and prints it in one go.
 */
package de.dalvarix.usbaudio.request;

import app.usb.transfer.ChannelSelector;

public class StreamingControlRequest {

    public static final String NEWLINE = "\n";
    public static final short DEFAULT_ALT_SETTING = 1;

    private final boolean isRecord; // record or playback
    private final short interfaceNumber;
    private final short alternateSetting;
    private final short subframeSize;
    private final short bitResolution;

    private final short channels;
    /**
     * The caller's array is stored without copying, and getSampleRates returns that same array, so
     * changes on either side show up in this object.
     */
    private final int[] sampleRates;
    private final short endpointAddress;
    private final int maxPackets;
    private final boolean shortPackets;
    private final boolean setSamplingFreq;
    private final boolean isSynchronized;

    /**
     * Taken from the epName parameter; printTemplate does not print it and writes null in its
     * place.
     */
    private final ChannelSelector endpointDescriptor;

    public StreamingControlRequest(boolean isRecord, short interfaceNumber, short alternateSetting, short subframeSize, short bitResolution,
            short channels, int[] sampleRates, short endpointAddress, int maxPackets,
            boolean shortPackets, boolean setSamplingFreq, ChannelSelector epName) {
        // Delegates with isSynchronized false; every other argument keeps its position.
        this(isRecord, interfaceNumber, alternateSetting, subframeSize, bitResolution, channels, sampleRates, endpointAddress, maxPackets, shortPackets, setSamplingFreq, epName, false);
    }

    public void printTemplate() {
        System.out.println("// constructor template");
        System.out.println("new StreamingControlRequest(");
        System.out.println(isRecord + ", (short) " + (int) interfaceNumber + ", (short) " + (int) alternateSetting + ",");
        System.out.println("(short) " + (int) subframeSize + ", (short) " + (int) bitResolution + ", (short) " + (int) channels + ",");
        System.out.println("new int[]{");
        // Puts a comma after every rate but the last, so {44100, 48000} prints as 44100, 48000; an
        // empty array prints only the braces.
        for (int i = 0; i < sampleRates.length; i++) {
            System.out.print(sampleRates[i]);
            if (i + 1 != sampleRates.length) {
                System.out.print(", ");
            }
        }
        System.out.println("},");
        // Writes the endpoint descriptor as a literal null and leaves out isSynchronized, so the
        // printed call has the twelve arguments of the shorter constructor.
        System.out.println("(short) " + (int) endpointAddress + ", " + maxPackets + ", " + shortPackets + ", " + setSamplingFreq + ", null);");
        System.out.println();
    }

    public void printSummary() {
        // The whole summary is built first and printed with a single print call; subframeSize and
        // the endpoint descriptor are not part of it.
        StringBuffer out = new StringBuffer();
        out.append("Streaming control request:" + NEWLINE);
        out.append("--------------------------" + NEWLINE);
        out.append((isRecord ? "Record" : "Playback") + " Int=" + interfaceNumber
                + " Alt=" + alternateSetting + NEWLINE);
        out.append("Bits=" + bitResolution + " Channels=" + channels + NEWLINE);
        for (int i = 0; i < sampleRates.length; i++) {
            out.append("Sample rate=" + sampleRates[i] + NEWLINE);
        }
        out.append("EP=" + endpointAddress + " MaxPackets=" + maxPackets + " ShortPackets=" + shortPackets
                + " SetSamplingFreq=" + setSamplingFreq + NEWLINE);
        System.out.print(out.toString());
    }

    public StreamingControlRequest(boolean isRecord, short interfaceNumber, short alternateSetting, short subframeSize, short bitResolution,
            short channels, int[] sampleRates, short endpointAddress, int maxPackets,
            boolean shortPackets, boolean setSamplingFreq, ChannelSelector epName, boolean isSynchronized) {
        this.isRecord = isRecord;
        this.interfaceNumber = interfaceNumber;
        this.alternateSetting = alternateSetting;
        this.subframeSize = subframeSize;
        this.bitResolution = bitResolution;
        this.channels = channels;
        this.sampleRates = sampleRates;
        this.endpointAddress = endpointAddress;
        this.maxPackets = maxPackets;
        this.shortPackets = shortPackets;
        this.setSamplingFreq = setSamplingFreq;
        this.endpointDescriptor = epName;
        this.isSynchronized = isSynchronized;
    }

    public short getAlternateSetting() {
        return alternateSetting;
    }

    public short getSubframeSize() {
        return subframeSize;
    }

    public boolean isSetSamplingFreq() {
        return setSamplingFreq;
    }

    public boolean isSynchronizedFlag() {
        return isSynchronized;
    }

    public short getEndpointAddress() {
        return endpointAddress;
    }

    public short getInterfaceNumber() {
        return interfaceNumber;
    }

    public int getMaxPackets() {
        return maxPackets;
    }

    public short getChannels() {
        return channels;
    }

    public ChannelSelector getEndpointDescriptor() {
        return endpointDescriptor;
    }

    public boolean isShortPackets() {
        return shortPackets;
    }

    public int[] getSampleRates() {
        return sampleRates;
    }

    public short getBitResolution() {
        return bitResolution;
    }

    public boolean isRecordDirection() {
        return isRecord;
    }
}
