/*
 * Decodes an 8-byte interface association descriptor, which ties a run of consecutive interfaces
 * to one function, and holds a description string. getAttribute returns the function's string
 * index for any index argument. setAttribute stores the text that getLabel returns, also ignoring
 * the index.
 */
package usb.descriptor;

import app.audio.device.Terminal;

public class InterfaceAssociationDescriptor extends Terminal {
    public static final int DESCRIPTOR_TYPE_INTERFACE_ASSOCIATION = 11;

    private final short length;
    private final short type;
    private final short firstInterface;
    private final short interfaceCount;
    private final short functionClass;
    private final short functionSubclass;
    private final short functionProtocol;
    private final short functionIndex;
    private String  description;

    public InterfaceAssociationDescriptor(byte[] buffer) {

        length                  = (short)(buffer[0] & 0xFF);
        type                    = (short)(buffer[1] & 0xFF);
        firstInterface          = (short)(buffer[2] & 0xFF);
        // The interfaces covered run from firstInterface to firstInterface + interfaceCount - 1;
        // first 2 with count 3 covers interfaces 2, 3 and 4.
        interfaceCount          = (short)(buffer[3] & 0xFF);
        functionClass           = (short)(buffer[4] & 0xFF);
        functionSubclass        = (short)(buffer[5] & 0xFF);
        functionProtocol        = (short)(buffer[6] & 0xFF);
        // Byte 7 is the last field read, so the buffer must hold at least 8 bytes.
        functionIndex           = (short)(buffer[7] & 0xFF);
        description             = "";

    }

    private StringBuffer buildDescription()
    {
        StringBuffer str = new StringBuffer();
        str.append("Interface association descriptor:\n");
        str.append("---------------------------------\n");
        str.append("Length: " + length + "\n");
        str.append("First interface: " + firstInterface + "\n");
        str.append("Interface count: " + interfaceCount +"\n");
        str.append("Function class: " + functionClass + "\n");
        str.append("Function subclass: " + functionSubclass + "\n");
        str.append("Function protocol: " + functionProtocol + "\n");
        str.append("String descriptor index: " + functionIndex + "\n");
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
        return functionIndex;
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
	 * @return the firstInterface
	 */
	public short getFirstInterface() {
		return firstInterface;
	}


	/**
	 * @return the functionClass
	 */
	public short getFunctionClass() {
		return functionClass;
	}


	/**
	 * @return the functionProtocol
	 */
	public short getFunctionProtocol() {
		return functionProtocol;
	}


	/**
	 * @return the functionSubclass
	 */
	public short getFunctionSubclass() {
		return functionSubclass;
	}


	/**
	 * @return the interfaceCount
	 */
	public short getInterfaceCount() {
		return interfaceCount;
	}
}
