/*
 * Decodes a clock source descriptor, the clock entity at the start of a clock chain, from raw
 * bytes into unsigned fields. The graph queries report the clock ID and unit ID 0. getInputIds
 * reports the associated terminal, and getSourceIds reports no upstream clock. print shows every
 * decoded field, and a single string slot holds the source name.
 */
package app.stream;

import java.util.ArrayList;

// clock source descriptor

public class ClockSourceDescriptor extends AudioControlDescriptor {
	public static final int SUBTYPE = 10;

	// Simple structure to hold field values
	private final short length;			//  1 byte
	private final short type;			//  1 byte
	private final short subtype;			//  1 byte
	private final short clockId;			//  1 byte 
	private final short attributes;			//  1 byte
	private final short controls;			//  1 byte
	private final short associatedTerminalId;	//  1 byte 
	private final short stringIndex;		//  1 byte

	private final ArrayList<de.dalvarix.usbaudio.request.FeatureUnitControl> requests;
	private String string;


	/**
	 * Reads bytes 0 to 7 in fixed order, masking each with 0xff to keep it unsigned. The array
	 * needs at least eight bytes, or an ArrayIndexOutOfBoundsException is thrown; no other length
	 * check is made.
	 */
	public ClockSourceDescriptor(byte[] array) {
		int i = 0;

		length = (short)(array[i++] & 0xff);
		type = (short)(array[i++] & 0xff);
		subtype = (short)(array[i++] & 0xff);

		clockId = (short)(array[i++] & 0xff);
		attributes = (short)(array[i++] & 0xff);
		controls = (short)(array[i++] & 0xff);
		associatedTerminalId = (short)(array[i++] & 0xff);
		stringIndex = (short)(array[i++] & 0xff);
		this.requests = null;
	}

	private StringBuffer describe() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Audio control interface clock source descriptor:\n");
		buffer.append("------------------------------------------------\n");
		buffer.append("Length: " + length + "\n");
		buffer.append("Descriptor subtype: " + subtype + "\n");
		buffer.append("Clock ID: " + clockId + "\n");
		buffer.append("Attributes: " + attributes + "\n");
		buffer.append("Controls: " + controls + "\n");
		buffer.append("Associated terminal ID: " + associatedTerminalId + "\n");
		buffer.append("Clock source string descriptor: " + stringIndex + "\n");
		return buffer;
	}

	@Override
	public int getClockId() { return (int)clockId; }

	@Override
	public int getUnitId() { return 0; }

	@Override
	public int getDescriptorType() { return (int)SUBTYPE; }

	/**
	 * The associated terminal ID is returned as the only input, wrapped in a new one-element
	 * array.
	 */
	@Override
	public int[] getInputIds() { return new int[]{associatedTerminalId}; }

	/**
	 * No upstream clock is reported for a clock source, so the array is empty.
	 */
	@Override
	public int[] getSourceIds() { return new int[0]; }

	@Override

	public String getLabel() { return "Clock source ID=" + clockId; }

	@Override
	public short getLength() { return length; }

	@Override
	public short getStringCount() { return 1; }

	@Override
	public short getType() { return type; }

	/**
	 * Only one string slot exists, so the index argument is ignored here, in setString and in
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
