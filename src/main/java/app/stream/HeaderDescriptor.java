/*
 * Decodes an audio control header descriptor. The release field at bytes 3 and 4 decides which
 * layout the remaining bytes are read with. Release 0x100 carries a list of interface numbers;
 * 0x200 carries a category and a controls byte instead. Any other release leaves those fields zero
 * or empty. The descriptor has no strings, and its extra getters return the decoded release,
 * category, controls and interface numbers.
 */
package app.stream;

// describe technical details of an audio interface


public class HeaderDescriptor extends usb.audio.core.AudioDescriptor {
	public static final int SUBTYPE = 1;

	// Simple structure to hold field values
	private final short length;			//  1 byte
	private final short type;			//  1 byte
	private final short subtype;			//  1 byte
	private final int release;			//  2 bytes    "Audio device class specification release"
	private final int totalLength;			//  2 bytes
	private final short interfaceCount; 		//  1 byte
	private final short[] interfaceNumbers; 	//  interface count * 1 byte
	private final short category;			//  1 byte, protocol 0x200 only
	private final short controls;			//  1 byte, protocol 0x200 only


	public HeaderDescriptor(byte[] array) {
		int i = 0;
		length = (short)(array[i++] & 0xff);
		type = (short)(array[i++] & 0xff);
		subtype = (short)(array[i++] & 0xff);
		// Little-endian 16-bit read; bytes 0x00 then 0x02 give 0x200.
		release = ((((int)array[i+1]) << 8) & 0xff00)|(((int)array[i]) & 0xff);
		i+=2;
		if (release == 0x100) { 
			totalLength = ((((int)array[i+1]) << 8) & 0xff00)|(((int)array[i]) & 0xff);
			i+=2;
			interfaceCount = (short)(array[i++] & 0xff);
			// At this point i is 8, and every interface number byte must lie inside the array,
			// otherwise IllegalArgumentException is thrown.
			if (i + interfaceCount > array.length) { throw new IllegalArgumentException("Descriptor length out of range!"); }
			interfaceNumbers = new short[interfaceCount];
			for(int j = 0; j < interfaceNumbers.length; ++j) {
				interfaceNumbers[j] = (short)(array[i++] & 0xff);	
			}
			category = 0;
			controls = 0;
		} else if (release == 0x200 ) {
			// In this layout the category byte comes before the total length, and the controls
			// byte follows it.
			category = (short)(array[i++] & 0xff);
			totalLength = ((((int)array[i+1]) << 8) & 0xff00)|(((int)array[i]) & 0xff);
			i+=2;
			controls = (short)(array[i++] & 0xff);
			interfaceCount = 0;
			interfaceNumbers = new short[0];
		} else {
			// For an unrecognised release only length, type, subtype and release carry data.
			totalLength = 0;
			category = 0;
			controls = 0;
			interfaceCount = 0;
			interfaceNumbers = new short[0];
		}
	}

	private StringBuffer describe() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Audio control interface header descriptor:\n");
		buffer.append("------------------------------------------\n");
		buffer.append("Length: " + length + "\n");
		buffer.append("Descriptor subtype: " + subtype + "\n");
		buffer.append("Audio Device Class specification release: " + release + "\n");
		buffer.append("Total length: " + totalLength + "\n");
		if (release == 0x100) { 
			buffer.append("Number streaming interfaces: " + interfaceCount + "\n");
			for(int i = 0; i < interfaceNumbers.length; ++i) {
				buffer.append("Interface number " + i + ": " + interfaceNumbers[i] + "\n");
			}
		} else if (release == 0x200) {
			buffer.append("Category: " + category + "\n");
			buffer.append("Controls: " + controls + "\n");
		}
		return buffer;
	}

	@Override
	public short getLength() { return length; }

	/**
	 * The header refers to no strings: the count is 0, getString gives an empty string, and
	 * setString discards its argument.
	 */
	@Override
	public short getStringCount() { return 0; }

	@Override
	public short getType() { return type; }

	@Override
	public String getString(short index) { return ""; }

	@Override
	public void setString(short index, String string) {}

	@Override
	public short getStringIndex(short index) { return 0; }

	@Override
	public void print() { System.out.println(describe().toString()); }

	public int getRelease() { return release; }

	public short getCategory() { return category; }

	public short getControls() { return controls; }

	/**
	 * Returns the internal array itself, so a caller's changes show up here; it is empty unless
	 * the release is 0x100.
	 */
	public short[] getInterfaceNumbers() { return interfaceNumbers; }
}
