/*
 * Decodes a feature unit descriptor and turns its control bitmaps into FeatureUnitControl
 * requests, one for each feature a bitmap enables. Under protocol 0x100 each bitmap has
 * controlSize bytes with one bit per feature. Under 0x200 each bitmap is 4 bytes with two bits per
 * feature. The string index is the last byte of the array. getRequests exposes the built requests,
 * and describe lists the same features by name for print.
 */
package app.stream;

import de.dalvarix.usbaudio.request.FeatureUnitControl;

import java.util.ArrayList;

// feature unit


public class FeatureUnitDescriptor extends AudioControlDescriptor {
	/**
	 * Entry k names bit k of a 0x100 bitmap; its control selector is k+1.
	 */
	public static final String[] FEATURE_NAMES_V1 = new String[]{
		"Mute",
		"Volume",
		"Bass",
		"Mid",
		"Treble",
		"Graphic Equalizer",
		"Automatic Gain",
		"Delay",
		"Bass Boost",
		"Loudness" };

	/**
	 * Entry k names bit pair 2k and 2k+1 of a 0x200 bitmap; its control selector is k+1.
	 */
	public static final String[] FEATURE_NAMES_V2 = new String[]{
		"Mute",
		"Volume",
		"Bass",
		"Mid",
		"Treble",
		"Graphic Equalizer",
		"Automatic Gain",
		"Delay",
		"Bass Boost",
		"Loudness",
		"Input Gain",
		"Input Gain Pad",
		"Phase Inverter",
		"Underflow",
		"Overflow" };

	public static final int SUBTYPE = 6;

	// Simple structure to hold field values
	private final short length;			//  1 byte
	private final short type;			//  1 byte
	private final short subtype;			//  1 byte
	private final short unitId;			//  1 byte 
	private final short sourceId;   		//  1 byte 
	private final short controlSize;		//  bytes per control bitmap
	private final int protocol;

	/**
	 * One bitmap per entry; the entry index is passed as the channel number of each request built
	 * from it.
	 */
	private final long[] controls;
	private final ArrayList<de.dalvarix.usbaudio.request.FeatureUnitControl> requests;

	private final short stringIndex;		//  1 byte

	private String string;


	/**
	 * requestCode is passed unchanged into every request this descriptor creates.
	 */
	public FeatureUnitDescriptor(byte[] array, short requestCode, int protocol) {
		int i = 0;
		length = (short)(array[i++] & 0xff);
		type = (short)(array[i++] & 0xff);
		subtype = (short)(array[i++] & 0xff);
		unitId = (short)(array[i++] & 0xff);
		sourceId = (short)(array[i++] & 0xff);

		this.protocol = protocol;

		if (protocol == 0x100) {
			controlSize = (short)(array[i++] & 0xff);
			// A zero size would make the bitmap count below divide by zero.
			if (controlSize == 0) { throw new IllegalArgumentException("Descriptor control size out of range!"); }

			// The bytes between the size byte and the final string index split into bitmaps. For
			// example, a 13-byte array with controlSize 2 gives (13 - 6 - 1) / 2 = 3 bitmaps.
			controls = new long[(array.length - i - 1) / controlSize];
			requests = new ArrayList<>();

			for(int j = 0; j < controls.length; ++j) {
				for(int offset = 0; offset < controlSize; ++offset) {
					// Bytes are combined little-endian, with the first byte as the lowest 8 bits.
					controls[j] |= (((int)array[i++] & 0xff) << (offset * 8));
				}
				for(int k = 0; k < FEATURE_NAMES_V1.length; ++k) {
					if ((controls[j] & (0x01 << k)) != 0) {
						// Bit k set yields a request named FEATURE_NAMES_V1[k] with selector k+1
						// and channel j, and its last flag is false. For example, bitmap 0x0003
						// yields Mute with selector 1 and Volume with selector 2.
						FeatureUnitControl request = new FeatureUnitControl(FEATURE_NAMES_V1[k], (short)(k+1), (short)j, unitId, requestCode, false);
						requests.add(request);
					}
				}
			}

			// When the control bytes do not divide evenly into bitmaps, i stops before the last
			// byte, and parsing fails here instead of misreading the string index.
			if (i != array.length - 1) { throw new UnsupportedOperationException("Internal error paring feature unit descriptor!"); }
			stringIndex = (short)(array[array.length - 1] & 0xff);	// last byte
		} else if (protocol == 0x200) {
			// This layout has no size byte; bitmaps start at byte 5 and are always 4 bytes. For
			// example, an 18-byte array gives (18 - 5 - 1) / 4 = 3 bitmaps.
			controlSize = 4;

			controls = new long[(array.length - i - 1) / controlSize];
			requests = new ArrayList<>();

			for(int j = 0; j < controls.length; ++j) {
				for(int offset = 0; offset < controlSize; ++offset) {
					controls[j] |= (((int)array[i++] & 0xff) << (offset * 8));
				}
				for(int k = 0; k < FEATURE_NAMES_V2.length * 2; k+=2) {
					// A pair value of 0 means the feature is absent and is skipped. A value of 1
					// passes true and prints as RO in describe; 2 or 3 pass false and print as RW.
					// For example, bitmap 0x0000000D yields Mute with value 1 and Volume with
					// value 3.
					int control = (int)((controls[j] >> k) & 0x03);
					if (control == 0) { continue; }
					requests.add(new FeatureUnitControl(FEATURE_NAMES_V2[k/2], (short)(k/2+1), (short)j, unitId, requestCode, control == 1));
				}
			}

			if (i != array.length - 1) { throw new UnsupportedOperationException("Internal error paring feature unit descriptor!"); }
			stringIndex = (short)(array[array.length - 1] & 0xff);	// last byte
		} else {
			// Any other protocol produces no bitmaps and an empty request list, so getRequests is
			// never null.
			controlSize = 0;
			requests = new ArrayList<>();
			controls = new long[0];
			stringIndex = 0;
		}
	}

	private StringBuffer describe() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Audio control interface feature unit descriptor:\n");
		buffer.append("------------------------------------------------\n");
		buffer.append("Length: " + length + "\n");
		buffer.append("Descriptor subtype: " + subtype + "\n");
		buffer.append("Unit ID: " + unitId + "\n");
		buffer.append("Source ID: " + sourceId + "\n");
		buffer.append("Size of bmaControl: " + controlSize + "\n");

		if (protocol == 0x100) {
			for(int i = 0; i < controls.length; ++i) {
				buffer.append("BMA control index " + i + ": " + controls[i] + "\n");
				for(int j = 0; j < FEATURE_NAMES_V1.length; ++j) {
					if ((controls[i] & (0x01 << j)) != 0) {
						buffer.append("  " + FEATURE_NAMES_V1[j] + "\n");
					}
				}
			}
		} else if (protocol == 0x200) {
			for(int i = 0; i < controls.length; ++i) {
				buffer.append("BMA control index " + i + ": " + controls[i] + "\n");
				for(int j = 0; j < FEATURE_NAMES_V2.length * 2; j+=2) {
					int control = (int)((controls[i] >> j) & 0x03);
					if (control == 0) { continue; }
					buffer.append("  " + FEATURE_NAMES_V2[j/2] + (control == 1 ? "(RO)" : "(RW)") +"\n");
				}
			}
		}

		buffer.append("Selector string descriptor: " + stringIndex + "\n");
		return buffer;
	}

	@Override
	public int getClockId() { return -1; }

	@Override
	public int getUnitId() { return (int)unitId; }

	@Override
	public int getDescriptorType() { return (int)SUBTYPE; }

	/**
	 * The single source ID is reported as the unit's only input.
	 */
	@Override
	public int[] getInputIds() { return new int[]{sourceId}; }

	@Override
	public int[] getSourceIds() { return new int[0]; }

	@Override
	public String getLabel() { return "Feature unit ID=" + unitId; }

	@Override
	public short getLength() { return length; }

	@Override
	public short getStringCount() { return 1; }

	@Override
	public short getType() { return type; }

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
