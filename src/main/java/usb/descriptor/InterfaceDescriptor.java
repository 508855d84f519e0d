/*
 * Decodes a 9-byte interface descriptor and holds a description that setAttribute replaces and
 * getLabel returns, both ignoring the index. ConfigurationDescriptor reads interfaceClass and
 * interfaceSubclass to decide how the descriptors following this interface are parsed and filed.
 * It also passes interfaceNumber to the audio control parser.
 */
package usb.descriptor;

import app.audio.device.Terminal;

public class InterfaceDescriptor extends Terminal {
    public static final int DESCRIPTOR_TYPE_INTERFACE = 4;

    private final short length;
    private final short type;
    private final short interfaceNumber;
    private final short alternateSetting;
    private final short numEndpoints;
    private final short interfaceClass;
    private final short interfaceSubclass;
    private final short interfaceProtocol;
    private final short stringIndex;
    private String  description;

    public InterfaceDescriptor(byte[] buffer) {

        length                  = (short)(buffer[0] & 0xFF);
        type                    = (short)(buffer[1] & 0xFF);
        interfaceNumber         = (short)(buffer[2] & 0xFF);
        // Several interface descriptors can share one interfaceNumber with different alternate
        // settings, and ConfigurationDescriptor files each as its own entry.
        alternateSetting        = (short)(buffer[3] & 0xFF);
        numEndpoints            = (short)(buffer[4] & 0xFF);
        // For ConfigurationDescriptor, class 0x01 with subclass 1, 2 or 3 selects audio control,
        // audio streaming or MIDI streaming handling.
        interfaceClass          = (short)(buffer[5] & 0xFF);
        interfaceSubclass       = (short)(buffer[6] & 0xFF);
        interfaceProtocol       = (short)(buffer[7] & 0xFF);
        stringIndex             = (short)(buffer[8] & 0xFF);
        description             = "";

    }

    private StringBuffer buildDescription()
    {
        StringBuffer str = new StringBuffer();
        str.append("Interface descriptor:\n");
        str.append("---------------------\n");
        str.append("Length: " + length + "\n");
        str.append("Interface number: " + interfaceNumber + "\n");
        str.append("Alternate setting: " + alternateSetting +"\n");
        str.append("Number endpoints: " + numEndpoints + "\n");
        str.append("Interface class: " + interfaceClass + "\n");
        str.append("Interface subclass: " + interfaceSubclass + "\n");
        str.append("Interface protocol: " + interfaceProtocol + "\n");
        str.append("String descriptor index: " + stringIndex + "\n");

        return str;
    }

    @Override
    public String getLabel(short index) {
        return description;
    }

    @Override
    public short getWidth() {
        return type;
    }

    @Override
    public short getHeight() {
        return length;
    }

    @Override
    public short getRow() {

        // One settable string, the description.
        return 1;
    }

    @Override
    public short getAttribute(short index) {
        // Returns the string descriptor index whatever index is passed.
        return stringIndex;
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
	 * @return the alternateSetting
	 */
	public short getAlternateSetting() {
		return alternateSetting;
	}

	/**
	 * @return the interfaceClass
	 */
	public short getInterfaceClass() {
		return interfaceClass;
	}

	/**
	 * @return the interfaceNumber
	 */
	public short getInterfaceNumber() {
		return interfaceNumber;
	}


	/**
	 * @return the interfaceProtocol
	 */
	public short getInterfaceProtocol() {
		return interfaceProtocol;
	}


	/**
	 * @return the interfaceSubclass
	 */
	public short getInterfaceSubclass() {
		return interfaceSubclass;
	}


	/**
	 * @return the numEndpoints
	 */
	public short getNumEndpoints() {
		return numEndpoints;
	}
}
