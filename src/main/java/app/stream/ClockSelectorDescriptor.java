/*
 * Decodes a clock selector descriptor, a clock entity with a variable list of input clock pins,
 * and exposes it through the AudioControlDescriptor accessors. The constructor reads the fixed
 * header, then pinCount pin IDs, then the controls and string index bytes. getSourceIds reports
 * those pins as the upstream clocks, and getInputIds reports none. describe and print render the
 * same fields as text. One string slot is held for the selector name.
 */
package app.stream;

import java.util.ArrayList;

// clock selector, used to select one from multiple clocks

public class ClockSelectorDescriptor extends AudioControlDescriptor {

	public static final int SUBTYPE = 11;

	// Simple structure to hold field values
	private final short length;			//  1 byte
	private final short type;			//  1 byte
	private final short subtype;			//  1 byte
	private final short clockId;			//  1 byte
	private final short pinCount;			//  1 byte
	private final short[] inputPinIds;		//  pinCount * 1 byte
	private final short controls;			//  1 byte
	private final short stringIndex;		//  1 byte

	private final ArrayList<de.dalvarix.usbaudio.request.FeatureUnitControl> requests;
	private String string;


	/**
	 * Each byte is masked with 0xff, so every stored field lies in 0..255.
	 */
	public ClockSelectorDescriptor(byte[] array) {
		int i = 0;
		int j = 0;

		length = (short)(array[i++] & 0xff);
		type = (short)(array[i++] & 0xff);
		subtype = (short)(array[i++] & 0xff);

		clockId = (short)(array[i++] & 0xff);
		pinCount = (short)(array[i++] & 0xff);
		// At this point i is 5, and the pins plus the trailing controls and string index bytes
		// must fit. For example, pinCount 3 needs an array of at least 10 bytes; anything shorter
		// throws IllegalArgumentException before any pin is read.
		if (i + pinCount + 2 > array.length) { throw new IllegalArgumentException("Descriptor length out of range!"); }
		inputPinIds = new short[pinCount];

		for(j = 0; j < inputPinIds.length; ++j) { inputPinIds[j] = (short)(array[i++] & 0xff); }

		controls = (short)(array[i++] & 0xff);
		stringIndex = (short)(array[i++] & 0xff);
		this.requests = null;
	}

	private StringBuffer describe() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Audio control interface clock selector descriptor:\n");
		buffer.append("--------------------------------------------------\n");
		buffer.append("Length: " + length + "\n");
		buffer.append("Descriptor subtype: " + subtype + "\n");
		buffer.append("Clock ID: " + clockId + "\n");
		buffer.append("Input pins: " + pinCount + "\n");

		// Pins are printed counting from 1 but are stored from index 0.
		for(int i = 0; i < inputPinIds.length; ++i) { buffer.append("Clock input pin " + (i+1) + " ID: " + inputPinIds[i] + "\n"); }

		buffer.append("Controls: " + controls + "\n");
		buffer.append("Clock selector string descriptor: " + stringIndex + "\n");
		return buffer;
	}

	@Override
	public int getClockId() { return (int)clockId; }

	@Override
	public int getUnitId() { return 0; }

	@Override
	public int getDescriptorType() { return (int)SUBTYPE; }

	@Override
	public int[] getInputIds() { return new int[0]; }

	/**
	 * Builds a new int array from the pin IDs on every call, so callers can change it without
	 * touching this descriptor; zero pins give an empty array.
	 */
	@Override
	public int[] getSourceIds() {
		int[] ids = new int[inputPinIds.length];
		for(int i = 0; i < ids.length; ++i) { ids[i] = (int)inputPinIds[i]; }
		return ids;
	}

	@Override
	public String getLabel() { return "Clock selector ID=" + clockId; }

	@Override
	public short getLength() { return length; }

	@Override
	public short getStringCount() { return 1; }

	@Override
	public short getType() { return type; }

	/**
	 * There is only one string slot, so the index argument is ignored here, in setString and in
	 * getStringIndex.
	 */
	@Override
	public String getString(short index) { return string; }

	@Override
	public void setString(short index, String string) { this.string = string; }

	@Override
	public short getStringIndex(short index) { return stringIndex; }

	public ArrayList<de.dalvarix.usbaudio.request.FeatureUnitControl> getRequests() { return requests; }

	@Override
	public void print() { System.out.println(describe().toString()); }
}
