/*
 * Decodes an endpoint descriptor of at least 7 bytes. The trailing refresh and synchAddress bytes
 * are optional and set to -1 when the buffer ends before them. Apart from the getters and the
 * logging clear(), the Terminal overrides return fixed values.
 */
package usb.descriptor;

import app.audio.device.Terminal;

public class EndpointDescriptor extends Terminal {
    public static final int DESCRIPTOR_TYPE_ENDPOINT = 5;

    private final short length;
    private final short type;
    private final short endpointAddress;
    private final short attributes;
    private final int   maxPacketSize;
    private final short pollingInterval;
    private final short refresh;
    private final short synchAddress;

    public EndpointDescriptor(byte[] buffer) {

        length              = (short)(buffer[0] & 0xFF);
        type                = (short)(buffer[1] & 0xFF);
        endpointAddress     = (short)(buffer[2] & 0xFF);
        attributes          = (short)(buffer[3] & 0xFF);
        // Little-endian 16-bit size: bytes 0x40 then 0x02 give 0x0240 = 576, kept whole in an int.
        maxPacketSize       = (((short)buffer[5] << 8) & 0xFF00) | ((short)buffer[4] & 0xFF);
        pollingInterval     = (short)(buffer[6] & 0xFF);
        // A length of 7 leaves both fields at -1; 8 sets refresh only; 9 or more sets both. -1
        // cannot come from a byte read with & 0xFF, so it reliably marks a missing field.
        if(buffer.length > 7) {
            refresh             = (short)(buffer[7] & 0xFF);
            if(buffer.length > 8) {
                synchAddress        = (short)(buffer[8] & 0xFF);
            } else synchAddress = -1;
        } else {
            refresh         = -1;
            synchAddress    = -1;
        }

    }

    private StringBuffer buildDescription()
    {
        StringBuffer str = new StringBuffer();
        str.append("Endpoint descriptor:\n");
        str.append("--------------------\n");
        str.append("Length: " + length      +"\n");
        str.append("Endpoint address: " + endpointAddress    +"\n");
        str.append("Attributes: " + attributes  +"\n");
        str.append("Max packet size: " + maxPacketSize +"\n");
        str.append("Polling interval: " + pollingInterval +"\n");
        str.append("Refresh: " + refresh +"\n");
        str.append("Synch address: " + synchAddress +"\n");
        return str;
    }

    @Override
    public String getLabel(short index) {
        // The endpoint has no settable strings, so label, row and attribute are constants and
        // setAttribute does nothing.
        return "";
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
        return 0;
    }

    @Override
    public short getAttribute(short index) {
        return 0;
    }

    @Override
    public void setAttribute(short index, String value) {
    }

    @Override
    public void clear() {
        System.out.println(buildDescription().toString());
    }

    /**
     * @return the attributes
     */
    public short getAttributes() {
    	return attributes;
    }


    /**
     * @return the endpointAddress
     */
    public short getEndpointAddress() {
	    return endpointAddress;
    }


    /**
     * @return the pollingInterval
     */
    public short getPollingInterval() {
	    return pollingInterval;
    }


    /**
     * @return the maxPacketSize
     */
    public int getMaxPacketSize() {
	    return maxPacketSize;
    }


    /**
     * @return the refresh
     */
    public short getRefresh() {
	    return refresh;
    }


    /**
     * @return the synchAddress
     */
    public short getSynchAddress() {
        return synchAddress;
    }
}
