/*
 * Decodes a device qualifier descriptor from bytes 0 to 8: the same leading fields as a device
 * descriptor, plus the number of configurations at the other speed. It holds no strings, so the
 * label, attribute and row overrides return fixed values and clear() prints a summary.
 */
package usb.descriptor;

import app.audio.device.Terminal;

public class DeviceQualifierDescriptor extends Terminal {
	public static final int DESCRIPTOR_TYPE_DEVICE_QUALIFIER = 6;

    private final short length;
    private final short type;
    private final int   bcdUsb;
    private final short deviceClass;
    private final short deviceSubclass;
    private final short deviceProtocol;
    private final short maxPacketSize0;
    private final short numConfigurationsOtherSpeed;

    public DeviceQualifierDescriptor(byte[] buffer) {

        System.out.println("Device qualifier descriptor length=" + buffer.length);
        length                  			= (short)(buffer[0] & 0xFF);
        type                    			= (short)(buffer[1] & 0xFF);
        // Assembled little-endian with the same masks as in DeviceDescriptor, so bytes 0x00 0x02
        // give 0x0200.
        bcdUsb                  			= (((short)buffer[3] << 8) & 0xFF00) | ((short)buffer[2] & 0xFF);
        deviceClass             			= (short)(buffer[4] & 0xFF);
        deviceSubclass          			= (short)(buffer[5] & 0xFF);
        deviceProtocol          			= (short)(buffer[6] & 0xFF);
        maxPacketSize0          			= (short)(buffer[7] & 0xFF);
        // Byte 8 is the last field read, so the buffer needs at least 9 bytes.
        numConfigurationsOtherSpeed       	= (short)(buffer[8] & 0xFF);
    }

    private StringBuffer buildDescription()
    {
        StringBuffer str = new StringBuffer();
        str.append("Device qualifier descriptor:\n");
        str.append("----------------------------\n");
        str.append("Length: " + length + "\n");
        str.append("bcdUSB version: 0x" + Integer.toHexString(bcdUsb) + "\n");
        str.append("Number configs at other speed: " + numConfigurationsOtherSpeed +"\n");
        return str;
    }

    @Override
    public String getLabel(short index) {
        // Returns null where most of the other descriptor classes return an empty string, so
        // callers that print or compare the label must allow for null.
        return null;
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
	 * @return the bcdUsb
	 */
	public int getBcdUsb() {
		return bcdUsb;
	}

	/**
	 * @return the deviceClass
	 */
	public short getDeviceClass() {
		return deviceClass;
	}

	/**
	 * @return the deviceProtocol
	 */
	public short getDeviceProtocol() {
		return deviceProtocol;
	}

	/**
	 * @return the maxPacketSize0
	 */
	public short getMaxPacketSize0() {
		return maxPacketSize0;
	}

	/**
	 * @return the numConfigurationsOtherSpeed
	 */
	public short getNumConfigurationsOtherSpeed() {
		return numConfigurationsOtherSpeed;
	}

	/**
	 * @return the deviceSubclass
	 */
	public short getDeviceSubclass() {
		return deviceSubclass;
	}
}
