/*
 * Abstract device hooks: a support check and a per-format configure step, both returning booleans.
 */
package app.usb.transfer;

import audio.AudioFormat;
import usb.device.UsbDeviceBase;

public abstract class TransferFactory {

	public abstract boolean isSupported(UsbDeviceBase device);

	public abstract boolean configure(UsbDeviceBase device, AudioFormat format);
	
}
