/*
 * Abstract hook returning an int for a device and a channel number.
 */
package app.usb.transfer;

import usb.device.UsbDeviceBase;

public abstract class ChannelSelector {
	public abstract int mapChannel(UsbDeviceBase device, int channel);
}
