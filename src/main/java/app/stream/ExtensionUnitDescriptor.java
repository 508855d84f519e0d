/*
 * Decodes an extension unit descriptor. The bytes up to the channel count are laid out the same
 * for every protocol; the rest depends on the protocol argument. For 0x100 and 0x200 the remaining
 * fields are read in their own order, and for any other value those fields are left at zero. The
 * unit reports clock ID -1, its input pins as inputs, and no source clocks. It keeps two string
 * slots: index 0 pairs with the extension string index and index 1 with the channel names index,
 * in getString, setString and getStringIndex alike.
 */
package app.stream;

// extension unit descriptor


public class ExtensionUnitDescriptor extends AudioControlDescriptor {
	public static final int SUBTYPE = 8;

	// Simple structure to hold field values
	private final short length;			//  1 byte
	private final short type;			//  1 byte
	private final short subtype;			//  1 byte
	private final short unitId;			//  1 byte 
	/**
	 * Unsigned 16-bit value, stored in an int so it never goes negative.
	 */
	private final int extensionCode;		//  2 byte
	private final short numInputPins;		//  1 byte 
	private final short[] sourceIds;		//  numInputPins * 1 byte
	private final short channelCount;   		//  1 byte
	private final int protocol;
	private final int channelConfig;		//  2 byte protocol 0x100 only
	private final short channelNamesIndex;		//  1 byte
	private final short controlSize;		//  1 byte protocol 0x100 only
	private final short[] controlBytes;		//  controlSize * 1 byte protocol 0x100 only
	/**
	 * Held as a long so that all 32 bits stay unsigned.
	 */
	private final long wideChannelConfig;		//  4 byte protocol 0x200 only
	private final short controls;			//  1 byte protocol 0x200 only
	private final short stringIndex;		//  1 byte

	private String firstString;
	private String secondString;


	public ExtensionUnitDescriptor(byte[] array, int protocol) {
		int i = 0;

		length = (short)(array[i++] & 0xff);
		type = (short)(array[i++] & 0xff);
		subtype = (short)(array[i++] & 0xff);
		unitId = (short)(array[i++] & 0xff);

		// Little-endian 16-bit read from bytes 4 and 5; bytes 0x34 then 0x12 give 0x1234.
		extensionCode = ((((int)array[i+1]) << 8) & 0xff00)|(((int)array[i]) & 0xff);
		i+=2;

		numInputPins = (short)(array[i++] & 0xff);
		// Here i is 7, and the pin IDs plus the channel count byte must fit. For example, 2 pins
		// need at least 10 bytes, otherwise IllegalArgumentException is thrown.
		if (i + numInputPins + 1 > array.length) { throw new IllegalArgumentException("Descriptor length out of range!"); }
		sourceIds = new short[numInputPins];

		for(int j = 0; j < sourceIds.length; ++j) {
			sourceIds[j] = (short)(array[i++] & 0xff);
		}

		channelCount = (short)(array[i++] & 0xff);

		this.protocol = protocol;

		// 0x100 layout: a 16-bit channel config, the channel names index, a control size, that
		// many control bytes, then the string index.
		if (protocol == 0x100) {
			channelConfig = ((((int)array[i+1]) << 8) & 0xff00)|(((int)array[i]) & 0xff);
			i+=2;

			channelNamesIndex = (short)(array[i++] & 0xff);
			controlSize = (short)(array[i++] & 0xff);
			// Ensures the control bytes and the final string index byte lie inside the array
			// before they are read.
			if (i + controlSize + 1 > array.length) { throw new IllegalArgumentException("Descriptor length out of range!"); }

			controlBytes = new short[controlSize];
			for(int j = 0; j < controlSize; ++j) {
				controlBytes[j] = (short)(array[i++] & 0xff);
			}
			wideChannelConfig = 0;
			controls = 0;
			stringIndex = (short)(array[i++] & 0xff);

		} else if (protocol == 0x200) {
			// Joins four bytes little-endian and masks with 0xffffffffL so the result stays
			// unsigned. For example, bytes 0x03, 0, 0, 0x80 give 2147483651 instead of a negative
			// int.
			wideChannelConfig = (((((int)array[i+3]) << 24) & 0xff000000) |
					    	((((int)array[i+2]) << 16) & 0x00ff0000) |
					    	((((int)array[i+1]) << 8) & 0x0000ff00) |
					    	((((int)array[i]) & 0x000000ff))) & 0xffffffffL;
			i+=4;

			channelNamesIndex = (short)(array[i++] & 0xff);
			controls = (short)(array[i++] & 0xff);
			stringIndex = (short)(array[i++] & 0xff);

			channelConfig = 0;
			controlSize = 0;
			controlBytes = new short[0];	

		} else {
			channelConfig = 0;
			channelNamesIndex = 0;
			controlSize = 0;
			controlBytes = new short[0];	
			stringIndex = 0;
			wideChannelConfig = 0;
			controls = 0;
		}
	}

	private StringBuffer describe() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Audio control interface extension unit descriptor:\n");
		buffer.append("--------------------------------------------------\n");
		buffer.append("Length: " + length + "\n");
		buffer.append("Descriptor subtype: " + subtype + "\n");
		buffer.append("Unit ID: " + unitId + "\n");
		buffer.append("Extension code: " + extensionCode + "\n");
		buffer.append("Number input pins: " + numInputPins + "\n");
		for(int i = 0; i < sourceIds.length; ++i) {
			buffer.append("Source ID index " + i + ": " + sourceIds[i] +  "\n");
		}
		buffer.append("Number channels: " + channelCount + "\n");

		// Prints only the branch that the constructor filled, keyed on the same protocol value.
		if (protocol == 0x100) {
			buffer.append("Channel config: " + channelConfig + "\n");
			buffer.append("Channel names: " + channelNamesIndex + "\n");
			buffer.append("Control size: " + controlSize + "\n");
			for(int i = 0; i < controlBytes.length; ++i) {
				buffer.append("Controls " + i + ": " + controlBytes[i] + "\n");
			}
			buffer.append("Extension string descriptor: " + stringIndex + "\n");
		} else if (protocol == 0x200) {
			buffer.append("Channel config: " + wideChannelConfig + "\n");
			buffer.append("Channel names: " + channelNamesIndex + "\n");
			buffer.append("Controls: " + controls + "\n");
			buffer.append("Extension string descriptor: " + stringIndex + "\n");
		}
		return buffer;
	}

	/**
	 * -1 marks this descriptor as a unit rather than a clock entity.
	 */
	@Override
	public int getClockId() { return -1; }

	@Override
	public int getUnitId() { return (int)unitId; }

	@Override
	public int getDescriptorType() { return (int)SUBTYPE; }

	/**
	 * Returns a new int copy of the pin IDs; zero pins give an empty array.
	 */
	@Override
	public int[] getInputIds() {
		int[] ids = new int[sourceIds.length];
		for(int i = 0; i < ids.length; ++i) { ids[i] = (int)sourceIds[i]; }
		return ids;
	}

	@Override
	public int[] getSourceIds() { return new int[0]; }

	@Override
	public String getLabel() { return "Extension unit ID=" + unitId; }

	@Override
	public short getLength() { return length; }

	@Override
	public short getStringCount() { return 2; }

	@Override
	public short getType() { return type; }

	/**
	 * Index 0 is the extension string and index 1 the channel names string; any other index throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getString(short index) {
		if (index < 0 || index > 1) { throw new IllegalArgumentException("Descriptor index out of range!"); }
		if (index == 0) { return firstString; }
		else  {return secondString; }
	}

	@Override
	public void setString(short index, String string) {
		if (index < 0 || index > 1) { throw new IllegalArgumentException("Descriptor index out of range!"); }
		if (index == 0) { this.firstString = string; }
		else  {this.secondString = string; }
	}

	/**
	 * Uses the same mapping: 0 gives stringIndex and 1 gives channelNamesIndex, which is 0 under
	 * an unknown protocol.
	 */
	@Override
	public short getStringIndex(short index) {
		if (index < 0 || index > 1) { throw new IllegalArgumentException("Descriptor index out of range!"); }
		if (index == 0) { return stringIndex; }
		else  { return channelNamesIndex; }
	}

	@Override
	public void print() { System.out.println(describe().toString()); }
}
