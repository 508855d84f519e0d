/*
 * Parses a raw USB configuration block: it reads the nine-byte header, then steps through the
 * following descriptors by their length bytes and files each into an audio control, audio
 * streaming, MIDI streaming or other list. DescriptorFactory first types each descriptor. An
 * interface descriptor becomes the current interface, and the descriptors after it are parsed
 * again by the parser that matches that interface's subclass. The release value from an audio
 * control header is kept in bcd and handed to every later class-specific parse; descriptors parsed
 * before any header receive 0. The Terminal overrides expose the type, the length and a settable
 * description.
 */
package usb.descriptor;

import app.audio.device.Terminal;
import app.stream.AudioDescriptorFactory;
import app.stream.HeaderDescriptor;
import usb.raw.DescriptorSlicer;

import java.util.ArrayList;

public class ConfigurationDescriptor extends Terminal {
    public static final int DESCRIPTOR_TYPE_CONFIGURATION = 2;
    public static final int DESCRIPTOR_TYPE_OTHER_SPEED_CONFIGURATION = 7;

    private final short length;
    private final short type;
    private final int   totalLength;
    private final short numInterfaces;
    private final short configurationValue;
    private final short attributes;
    private final short maxPower;
    private final short configurationIndex;
    /**
     * Starts empty; setAttribute replaces it and getLabel returns it, both ignoring the index.
     */
    private String  description;

    // All interfaces are in separate lists, depending on their type.
    private final ArrayList<Terminal> audioControlInterfaces;
    private final ArrayList<Terminal> audioStreamingInterfaces;
    private final ArrayList<Terminal> midiStreamingInterfaces;
    private final ArrayList<Terminal> otherInterfaces;

    public ConfigurationDescriptor(byte[] buffer, boolean parseAllInterfaces) {
        Terminal desc = null;
        int bcd = 0;

        // Each byte is read unsigned: & 0xFF turns (byte)0xFA, which Java holds as -6, into 250.
        length                  = (short)(buffer[0] & 0xFF);
        type                    = (short)(buffer[1] & 0xFF);

		// Little-endian 16-bit total. The mask 0xFF00 removes the sign extension of byte 3, so
		// bytes 2=0x6D and 3=0x81 give 0x816D = 33133 rather than a negative value.
		totalLength 		    = (((short)buffer[3] << 8) & 0xFF00) | ((short)buffer[2] & 0xFF);

		// A mismatch is only logged; parsing goes on, bounded below by whichever length is
		// smaller.
		if(totalLength != buffer.length) {
            System.out.println("!!!!!!!!!!!! Configuration descriptor length mismatch !!!!!!!!!!!!");
            System.out.println("Received " + buffer.length + " bytes but should have received " + totalLength + " bytes!");
        }

        // Bytes 4 to 8 in order: interface count, configuration value, string index, attribute
        // bits and maximum power.
        numInterfaces           = (short)(buffer[4] & 0xFF);
        configurationValue      = (short)(buffer[5] & 0xFF);
        configurationIndex      = (short)(buffer[6] & 0xFF);
        attributes              = (short)(buffer[7] & 0xFF);
        maxPower                = (short)(buffer[8] & 0xFF);
        description             = "";

        System.out.println("This configuration has " + numInterfaces + " interfaces.");

        audioControlInterfaces   = new ArrayList<Terminal>();
        audioStreamingInterfaces = new ArrayList<Terminal>();
        midiStreamingInterfaces  = new ArrayList<Terminal>();
        otherInterfaces          = new ArrayList<Terminal>();

        int arrayIndex = 9;                 // normal offset. Add length of current descriptor to move through the array

        int memPointer = arrayIndex;        // start of main interface descriptor

        // The most recent interface descriptor, null until the first one. It decides how every
        // later non-interface descriptor is parsed and filed until the next interface descriptor
        // replaces it.
        InterfaceDescriptor myInterface = null;

        // Never walks past the bytes actually present; with totalLength 365 and a 300-byte buffer,
        // the loop stops at 300.
        int lengthToCheck = totalLength;
        if(buffer.length < totalLength)
            lengthToCheck = buffer.length;

        // loop through configuration, add descriptors that make sense.
        while(memPointer < lengthToCheck) {
            int nextDescAt = buffer[memPointer] & 0xFF;

            // A length below 2 cannot hold the length and type bytes, and a length of 0 would
            // never advance memPointer. A length running past the end would make the copies read
            // beyond the data: at offset 290 with limit 300, a length of 12 exceeds the 10 bytes
            // left, so parsing stops.
            if(nextDescAt < 2 || nextDescAt > lengthToCheck - memPointer) {
                System.err.println("Invalid descriptor length " + nextDescAt + " at offset " + memPointer + ", stopping to parse this config.");
                break;
            }

            // The generic typing by the type byte; inside an audio interface this result is
            // replaced below by a class-specific parse of the same bytes.
            desc = DescriptorFactory.create(buffer, memPointer);

            // Handle interface association
            if(desc instanceof InterfaceAssociationDescriptor) {
                System.out.println("Found interface association descriptor, just FYI.");
                InterfaceAssociationDescriptor temp = (InterfaceAssociationDescriptor)desc;
                System.out.println("Interfaces from nr. " + temp.getFirstInterface() + " to nr. " + (temp.getFirstInterface() + temp.getInterfaceCount() - 1) + " are associated to one function.");
                System.out.println("Function class is: " + temp.getFunctionClass());
                System.out.println("Function subclass is: " + temp.getFunctionSubclass());
            }
            // Handle other interfaces
            else if(desc instanceof InterfaceDescriptor) {
                myInterface = (InterfaceDescriptor)desc;
                myInterface.clear();

                // With parseAllInterfaces set, a non-audio interface falls through to the subclass
                // tests. A non-audio interface with subclass 1, 2 or 3 is then filed as audio.
                if(myInterface.getInterfaceClass() != 0x01 && !parseAllInterfaces) {
                    System.out.println("Skipping non-audio interface");
                    otherInterfaces.add(desc);
                }
                else if(myInterface.getInterfaceSubclass() == 0x01) {
                    System.out.println("Found new audio control interface descriptor!");
                    audioControlInterfaces.add(myInterface);

                }
                else if(myInterface.getInterfaceSubclass() == 0x02) {
                    System.out.println("Found new audio streaming interface descriptor!");
                    audioStreamingInterfaces.add(myInterface);
                }
                else if(myInterface.getInterfaceSubclass() == 0x03) {
                    System.out.println("Found new midi streaming interface descriptor!");
                    midiStreamingInterfaces.add(myInterface);
                }
                else {
                    System.out.println("Skipping audio interface with subclass: " + myInterface.getInterfaceSubclass());
                    otherInterfaces.add(desc);
                }
            }

            // All the following descriptors should belong inside some interface descriptor
            else if(myInterface == null) {
                System.err.println("Skipping unexpected descriptor: " + desc);
                desc.clear();
                otherInterfaces.add(desc);
            }

            // Also, don't parse if we are not inside an audio class interface, unless parseAllInterfaces is true
            else if((myInterface.getInterfaceClass() != 0x01) && !parseAllInterfaces) {
                System.out.println("Skipping interface with class: " + myInterface.getInterfaceClass());
                desc.clear();
                otherInterfaces.add(desc);
            }

            // Handle audio control descriptors
            else if(myInterface.getInterfaceSubclass() == 0x01) {
                System.out.println("Parsing audio control descriptor:");
                // Parses the same bytes again with the interface number and the release found so
                // far, which is 0 until a header has been seen.
                desc = AudioDescriptorFactory.parse(buffer, memPointer, myInterface.getInterfaceNumber(), bcd);
                desc.clear();

                if(desc instanceof HeaderDescriptor) {
                    // save UAC version for later use
                    HeaderDescriptor temp = (HeaderDescriptor)desc;
                    // Only 0x100 and 0x200 are accepted. Any other value ends the constructor at
                    // once: the header is not added, and the lists keep only what was filed before
                    // it.
                    if((temp.getRelease() != 0x100) && (temp.getRelease() != 0x200)) {
                            System.out.println("Stopping to parse this config because release version is not supported!");
                            return;
                    }
                    bcd = temp.getRelease();
                }
                audioControlInterfaces.add(desc);
            }
            // Handle audio streaming descriptors
            else if(myInterface.getInterfaceSubclass() == 0x02) {
                System.out.println("Parsing audio streaming descriptor:");
                // Fully qualified because this package's own DescriptorFactory has the same simple
                // name.
                desc = usb.audio.descriptor.DescriptorFactory.parse(buffer, memPointer, bcd);
                desc.clear();
                audioStreamingInterfaces.add(desc);
            }
            // Handle midi streaming descriptors
            else if(myInterface.getInterfaceSubclass() == 0x03) {
                System.out.println("Parsing midi streaming descriptor:");
                // DescriptorSlicer only copies the bytes into an UnknownDescriptor, so MIDI
                // streaming entries stay raw.
                desc = DescriptorSlicer.createDescriptor(buffer, memPointer, bcd);
                desc.clear();
                midiStreamingInterfaces.add(desc);
            }

            // Else, add everything else as "other"
            else {
                System.out.println("Skipping audio interface with subclass: " + myInterface.getInterfaceSubclass());
                desc.clear();
                otherInterfaces.add(desc);
            }

            // Steps by the already checked length, landing on the next descriptor's length byte.
            memPointer = memPointer + nextDescAt;
        }
    }

    /**
     * The summary that clear() prints; it contains only the length.
     */
    private StringBuffer buildDescription()
    {
        StringBuffer str = new StringBuffer();
        str.append("Configuration descriptor:\n");
        str.append("-------------------------\n");
        str.append("Length: " + length);
        return str;
    }

    @Override
    public String getLabel(short index) {
        return description;
    }

    @Override
    public short getWidth() {
        // Terminal's width slot carries the descriptor type byte, and the height slot carries the
        // length.
        return type;
    }

    @Override
    public short getHeight() {
        return length;
    }

    @Override
    public short getRow() {
        return 1;
    }

    @Override
    public short getAttribute(short index) {
        // Returns the attribute bits for any index.
        return attributes;
    }

    @Override
    public void setAttribute(short index, String value) {
        description = value;
    }

    @Override
    public void clear() {
        System.out.println(buildDescription().toString());
    }


	/**
	 * @return the audioControlInterfaces
	 */
	public ArrayList<Terminal> getAudioControlInterfaces() {
		// Returns the list itself, not a copy, so changes made by a caller show up in this
		// descriptor; the other list getters behave the same way.
		return audioControlInterfaces;
	}


	/**
	 * @return the audioStreamingInterfaces
	 */
	public ArrayList<Terminal> getAudioStreamingInterfaces() {
		return audioStreamingInterfaces;
	}


	/**
	 * @return the configurationValue
	 */
	public short getConfigurationValue() {
		return configurationValue;
	}

	/**
	 * @return the midiStreamingInterfaces
	 */
	public ArrayList<Terminal> getMidiStreamingInterfaces() {
		return midiStreamingInterfaces;
	}

	/**
	 * @return the numInterfaces
	 */
	public short getNumInterfaces() {
		return numInterfaces;
	}

	/**
	 * @return the otherInterfaces
	 */
	public ArrayList<Terminal> getOtherInterfaces() {
		return otherInterfaces;
	}
}
