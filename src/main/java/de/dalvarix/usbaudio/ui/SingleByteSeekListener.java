/*
 * Turns seek bar progress on a 0 to 100 scale into a value between the control's minimum and
 * maximum and sends it to the device as one byte.
 */
package de.dalvarix.usbaudio.ui;

import android.widget.SeekBar;

import de.dalvarix.usbaudio.request.FeatureUnitControl;
import usb.device.UsbDeviceBase;

/**
 * A specific seek bar change listener that handles the case of single byte 
 * requests.
 *
 */
public class SingleByteSeekListener implements SeekBar.OnSeekBarChangeListener {

	private final UsbDeviceBase device;
	private final FeatureUnitControl request;

	public SingleByteSeekListener(UsbDeviceBase device,
			FeatureUnitControl request) {
		this.device = device;
		this.request = request;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		byte[] data = new byte[1];
		// The value is scaled linearly and truncated toward zero: with minimum 0, maximum 255 and
		// progress 50 it is 0 + 255 * 0.5 = 127.5, so 127.
		int curr = (int) (request.getMinimum() + ((float) request.getMaximum() - request.getMinimum())
				* ((float) progress / 100.0f));
		System.out.println("Bar: Min=" + request.getMinimum()
				+ ",max=" + request.getMaximum() + ",newpos=" + progress
				+ ",new volume value: " + curr);
		if (curr < 0) {
			curr += 0x8000; // two's complement representation
		}
		// Only the low eight bits are sent.
		data[0] = (byte) (curr & 0xff);
		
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
