/*
 * Immutable description of a stream format: sample rate, channel count, bit depth and an alternate
 * number.
 */
package de.dalvarix.usbaudio.ui;

public class StreamFormat {

	private final int sampleRate;
	private final short channels;
	private final short bitDepth;
	private final int alternate;

	/**
	 * Uses alternate 0, which toString leaves out.
	 */
	public StreamFormat(int sampleRate, short channels, short bitDepth) {
			this(sampleRate, channels, bitDepth, 0);
	}
	
	public StreamFormat(int sampleRate, short channels, short bitDepth, int alternate) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitDepth = bitDepth;
		this.alternate = alternate;
	}

	public int getAlternate() {
		return alternate;
	}
	
	public short getBitDepth() {
		return bitDepth;
	}

	public short getChannels() {
		return channels;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	// custom string rep. for array adapters here...
	public String toString() {
		// For example, 48000, 2 and 16 with alternate 1 give "48000 Hz 2 channels 16 bit alt 1".
		return "" + sampleRate + " Hz " + channels + " channels " + bitDepth
				+ " bit" + (alternate!=0 ? " alt " + alternate : "");
	}
}
