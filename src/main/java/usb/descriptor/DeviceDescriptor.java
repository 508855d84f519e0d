/*
 * Decodes a USB device descriptor from bytes 0 to 17, so the buffer must hold at least 18 bytes.
 * It also stores manufacturer, product and serial texts, which start empty. getAttribute, getLabel
 * and setAttribute share one index scheme: 0 manufacturer, 1 product, 2 serial. The string index
 * read at index i pairs with the text stored by setAttribute(i, text). clear() prints a summary of
 * the header.
 */
package usb.descriptor;

import app.audio.device.Terminal;

public class DeviceDescriptor extends Terminal {
    public static final int DESCRIPTOR_TYPE_DEVICE = 1;

    private final short length;
    private final short type;
    private final int   bcdUsb;
    private final short deviceClass;
    private final short deviceSubclass;
    private final short deviceProtocol;
    private final short maxPacketSize0;
    private final int   idVendor;
    private final int   idProduct;
    private final int   bcdDevice;
    private final short iManufacturer;
    private final short iProduct;
    private final short iSerialNumber;
    private final short numConfigurations;
    private String manufacturer;
    private String product;
    private String serial;

    public DeviceDescriptor(byte[] buffer) {

        System.out.println("Device descriptor length=" + buffer.length);
        length                  = (short)(buffer[0] & 0xFF);
        type                    = (short)(buffer[1] & 0xFF);
        // Little-endian binary-coded version: bytes 0x00 then 0x02 give 0x0200, printed by
        // buildDescription as 0x200.
        bcdUsb                  = (((short)buffer[3] << 8) & 0xFF00) | ((short)buffer[2] & 0xFF);
        deviceClass             = (short)(buffer[4] & 0xFF);
        deviceSubclass          = (short)(buffer[5] & 0xFF);
        deviceProtocol          = (short)(buffer[6] & 0xFF);
        maxPacketSize0          = (short)(buffer[7] & 0xFF);
        // Vendor, product and device release are assembled the same way and kept in int, so values
        // above 0x7FFF stay positive.
        idVendor                = (((short)buffer[9] << 8) & 0xFF00) | ((short)buffer[8] & 0xFF);
        idProduct               = (((short)buffer[11] << 8) & 0xFF00) | ((short)buffer[10] & 0xFF);
        bcdDevice               = (((short)buffer[13] << 8) & 0xFF00) | ((short)buffer[12] & 0xFF);
        // String descriptor indexes; by the USB standard, 0 means the device offers no such
        // string.
        iManufacturer           = (short)(buffer[14] & 0xFF);
        iProduct                = (short)(buffer[15] & 0xFF);
        iSerialNumber           = (short)(buffer[16] & 0xFF);
        numConfigurations       = (short)(buffer[17] & 0xFF);

        manufacturer = "";
        product = "";
        serial = "";

    }

    private StringBuffer buildDescription()
    {
        StringBuffer str = new StringBuffer();
        str.append("Device descriptor:\n");
        str.append("------------------\n");
        str.append("Length: " + length + "\n");
        str.append("bcdUSB version: 0x" + Integer.toHexString(bcdUsb) + "\n");
        str.append("Manufacturer string descriptor index: " + iManufacturer +"\n");
        str.append("Product string descriptor index: " + iProduct +"\n");
        str.append("Serial string descriptor index: " + iSerialNumber +"\n");
        return str;
    }

    @Override
    public String getLabel(short index) {
        // Any index outside 0 to 2 yields an empty string.
        switch (index) {
            case 0: return getManufacturer();
            case 1: return getProduct();
            case 2: return getSerial();
        }
        return "";
    }

	@Override
	public short getAttribute(short index) {
		// Any index outside 0 to 2 yields 0.
		switch(index)
		{
		case 0:
			return iManufacturer;
		case 1:
			return iProduct;
		case 2:
			return iSerialNumber;
		}

		return 0;
	}

	@Override
	public void setAttribute(short index, String value) {
		// Indexes outside 0 to 2 are ignored.
		switch(index)
		{
		case 0:
			manufacturer = value;
			break;
		case 1:
			product = value;
			break;
		case 2:
			serial = value;
			break;
		}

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
        // The constant 3 matches the three indexed strings handled by the methods above.
        return 3;
    }

    @Override
    public void clear() {
        System.out.println(buildDescription().toString());
    }

	/**
	 * @return the bcdDevice
	 */
	public int getBcdDevice() {
		return bcdDevice;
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
	 * @return the manufacturer
	 */
	public String getManufacturer() {
		return manufacturer;
	}

	/**
	 * @return the maxPacketSize0
	 */
	public short getMaxPacketSize0() {
		return maxPacketSize0;
	}

	/**
	 * @return the numConfigurations
	 */
	public short getNumConfigurations() {
		return numConfigurations;
	}

	/**
	 * @return the idProduct
	 */
	public int getIdProduct() {
		return idProduct;
	}

	/**
	 * @return the product
	 */
	public String getProduct() {
		return product;
	}

	/**
	 * @return the serial
	 */
	public String getSerial() {
		return serial;
	}

	/**
	 * @return the idVendor
	 */
	public int getIdVendor() {
		return idVendor;
	}

	/**
	 * @return the deviceSubclass
	 */
	public short getDeviceSubclass() {
		return deviceSubclass;
	}
}
