/*
 * Decodes a clock multiplier descriptor from raw bytes into unsigned fields and answers the
 * AudioControlDescriptor graph queries with them. The constructor reads seven single-byte fields
 * in a fixed order. The queries report the clock ID, unit ID 0, one source clock and no inputs.
 * print renders the decoded fields as text. One string slot is kept; setString fills it and
 * getString reads it back.
 */
package app.stream;

import java.util.ArrayList;

// clock multiplier descriptor

public class ClockMultiplierDescriptor extends AudioControlDescriptor {

	public static final int SUBTYPE = 12;

	// Simple structure to hold field values
	private final short length;			//  1 byte
	private final short type;			//  1 byte
	private final short subtype;			//  1 byte
	private final short clockId;			//  1 byte
	private final short sourceId; 			//  1 byte
	private final short controls;			//  1 byte
	private final short stringIndex;		//  1 byte

	private final ArrayList<de.dalvarix.usbaudio.request.FeatureUnitControl> requests;
	private String string;


	/**
	 * Reads bytes 0 to 6 in order, masking each with 0xff so a byte such as 0xC8 becomes 200
	 * rather than -56; the array must hold at least seven bytes or an
	 * ArrayIndexOutOfBoundsException follows.
	 */
	public ClockMultiplierDescriptor(byte[] array) {
		int i = 0;

		length = (short)(array[i++] & 0xff);
		type = (short)(array[i++] & 0xff);
		subtype = (short)(array[i++] & 0xff);

		clockId = (short)(array[i++] & 0xff);
		sourceId = (short)(array[i++] & 0xff);
		controls = (short)(array[i++] & 0xff);
		stringIndex = (short)(array[i++] & 0xff);

		// No feature controls are decoded for this descriptor, so getRequests returns null.
		this.requests = null;
	}

	private StringBuffer describe() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Audio control interface clock multiplier descriptor:\n");
		buffer.append("----------------------------------------------------\n");
		buffer.append("Length: " + length + "\n");
		buffer.append("Descriptor subtype: " + subtype + "\n");
		buffer.append("Clock ID: " + clockId + "\n");
		buffer.append("Source ID: " + sourceId + "\n");
		buffer.append("Controls: " + controls + "\n");
		buffer.append("Selector string descriptor: " + stringIndex + "\n");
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
	 * The single upstream clock is the source ID byte, widened to int.
	 */
	@Override
	public int[] getSourceIds() { return new int[]{sourceId}; }

	@Override
	public String getLabel() { return "Clock multiplier ID=" + clockId; }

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
