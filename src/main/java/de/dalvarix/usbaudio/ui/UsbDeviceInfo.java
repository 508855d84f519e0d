/*
 * Immutable record of a USB device's name, vendor id, product id and support flag, whose toString
 * gives the list label.
 */
package de.dalvarix.usbaudio.ui;

/**
 * A class allowing to store basic information about a USB device.
 */
public class UsbDeviceInfo {
	
	private final String name;
	private final int vendorId;
	private final int productId;
	private final boolean supported;
	
	public UsbDeviceInfo(String name, int vendorId, int productId, boolean supported) {
		this.name = name;
		this.vendorId = vendorId;
		this.productId = productId;
		this.supported = supported;
	}

	/**
	 * Both ids are written as lowercase hex, padded with zeros to at least four digits and never
	 * cut: vendor 0xa, product 0x1234 and name X give "0x000a:0x1234 X".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("0x");
		StringBuffer buf = new StringBuffer();
		buf.append(Integer.toHexString(vendorId));
		while (buf.length() < 4) {
			buf.insert(0, "0");
		}
		sb.append(buf.toString());
		sb.append(":0x");
		buf = new StringBuffer();
		buf.append(Integer.toHexString(productId));
		while (buf.length() < 4) {
			buf.insert(0, "0");
		}
		sb.append(buf.toString());
		sb.append(" ");
		sb.append(name);
		return sb.toString();
	}

	public boolean isSupported() {
		return supported;
	}

	public String getName() {
		return name;
	}

	public int getProductId() {
		return productId;
	}

	public int getVendorId() {
		return vendorId;
	}
}
