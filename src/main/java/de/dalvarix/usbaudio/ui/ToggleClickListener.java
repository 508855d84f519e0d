/*
 * Sends a toggle button's new checked state to the device as a one-byte feature unit request.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;
import android.widget.ToggleButton;

import de.dalvarix.usbaudio.request.FeatureUnitControl;
import usb.device.UsbDeviceBase;

public class ToggleClickListener implements View.OnClickListener {

	private final UsbDeviceBase device;
	private final FeatureUnitControl request;

	public ToggleClickListener(UsbDeviceBase device,
			FeatureUnitControl request) {
		this.device = device;
		this.request = request;
	}

	@Override
	public void onClick(View v) {
		boolean checked = ((ToggleButton)v).isChecked();
		byte[] data = new byte[1];
		// Checked sends 1 and unchecked sends 0, using the state after the click. A failed send is
		// only printed, and the button is not reset.
		data[0] = (byte) (checked ? (byte) 1 : (byte) 0);
		// send the new status to the device
		int ret = device.sendFeatureUnitRequest(request, data, false);
		if (ret < 0) {
			System.out.println("Serious problem handling feature unit request!");
		}
	}

}
