/*
 * Turns seek bar progress on a 0 to 100 scale into a value between the control's minimum and
 * maximum and sends it to the device as two bytes, low byte first.
 */
package de.dalvarix.usbaudio.ui;

import android.widget.SeekBar;

import de.dalvarix.usbaudio.request.FeatureUnitControl;
import usb.device.UsbDeviceBase;

/**
 * A specific seek bar change listener that handles the case of word-wide data
 * transfers.
 * 
 */
public class WordSeekListener implements SeekBar.OnSeekBarChangeListener {

	private final UsbDeviceBase device;
	private final FeatureUnitControl request;

	public WordSeekListener(UsbDeviceBase device,
			FeatureUnitControl request) {
		this.device = device;
		this.request = request;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		byte[] data = new byte[2];
		// For example, minimum -7680, maximum 0 and progress 50 give -7680 + 7680 * 0.5 = -3840.
		int curr = (int) (request.getMinimum() + ((float) request.getMaximum() - request.getMinimum())
				* ((float) progress / 100.0f));
		if (curr < 0) {
			curr |= 0x8000; // two's complement representation in 2 bytes
		}
		System.out.println("Bar: Min=" + request.getMinimum()
				+ ",max=" + request.getMaximum() + ",newpos=" + progress
				+ ",new volume value: " + curr);
		// With -3840, which is 0xFFFFF100 as an int, data[0] is 0x00 and data[1] is 0xF1.
		data[0] = (byte) (curr & 0xff);
		data[1] = (byte) ((curr >> 8) & 0xff);
		
		// This runs on every progress change, whether or not the user made it; a negative result
		// is only printed.
		int ret = device.sendFeatureUnitRequest(request, data, false); 
		if (ret < 0) {
			System.out.println("Serious problem handling feature unit request!");
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// do nothing!
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// do nothing!
	}

}
