package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import de.dalvarix.usbaudio.request.FeatureUnitControl;
import usb.device.UsbDeviceBase;

/**
 * Builds the control views for the feature unit controls read from the
 * device. A message without a control clears the layout.
 */
public class ControlViewHandler extends Handler {

	private final LinearLayout layout;
	private final UsbDeviceBase device;

	/**
	 * Uses the native device during event handling.
	 * 
	 * @param layout the layout receiving the control views
	 * @param device the device the control changes are sent to
	 */
	public ControlViewHandler(LinearLayout layout, UsbDeviceBase device) {
		super();
		this.layout = layout;
		this.device = device;
	}

	/**
	 * Adds a view for the feature unit control carried by the message or
	 * removes all views if the message carries none.
	 */
	public void handleMessage(Message msg) {
		// With a null layout the message is dropped and nothing is cleared or added. Entity id 2
		// gets a 16-bit seek bar, 3 an 8-bit seek bar, and any other id a toggle button.
		if (layout != null) {
			FeatureUnitControl
					fuc = (FeatureUnitControl) msg.obj;
			if (fuc != null) {
				System.out.println("Adding layout view!");
				
				if (fuc.getEntityId() == 2) { // TODO: define constant
					// 16-bit volume seek bar
					SeekBar bar = new SeekBar(layout.getContext());
					ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
							200, ViewGroup.LayoutParams.WRAP_CONTENT);
					bar.setLayoutParams(lParams);

					// This maps the current value onto the seek bar's default 0..100 scale. For
					// example, min -100, max 0 and current -50 give 50. If min equals max the
					// range is zero, and the float division yields NaN or infinity instead of
					// throwing.
					float range = fuc.getMaximum() - fuc.getMinimum();
					float pos = fuc.getCurrent() - fuc.getMinimum();
					int newpos = (int) (pos / range * 100f);
					bar.setProgress(newpos);
					System.out.println("Bar: Min=" + fuc.getMinimum()
							+ ",curr=" + fuc.getCurrent() + ",max="
							+ fuc.getMaximum() + ",pos=" + newpos);
					// The listener is attached after setProgress, so the value just read from the
					// device is not sent straight back to it.
					bar
							.setOnSeekBarChangeListener(new WordSeekListener(
									device, fuc));
					layout.addView(bar);
				} else if (fuc.getEntityId() == 3) { // TODO: use constant!
					// 8-bit seek bar
					SeekBar bar = new SeekBar(layout.getContext());
					ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
							400, ViewGroup.LayoutParams.WRAP_CONTENT);
					bar.setLayoutParams(lParams);

					float range = fuc.getMaximum() - fuc.getMinimum();
					float pos = fuc.getCurrent() - fuc.getMinimum();
					int newpos = (int) (pos / range * 100f);
					bar.setProgress(newpos);
					System.out.println("Bar: Min=" + fuc.getMinimum()
							+ ",curr=" + fuc.getCurrent() + ",max="
							+ fuc.getMaximum() + ",pos=" + newpos);
					bar.setOnSeekBarChangeListener(new SingleByteSeekListener(
							device, fuc));
					layout.addView(bar);
				}
				else {

					// one byte boolean type control: mute, AGC etc.

					ToggleButton button = new ToggleButton(layout.getContext());
					ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					button.setLayoutParams(lParams);
					// Both texts use the control name, so the label stays the same whether the
					// button is on or off.
					button.setTextOn(fuc.getName());
					button.setTextOff(fuc.getName());
					// set actual state
					button.setChecked(fuc.getCurrent() != 0);
					button.setOnClickListener(new ToggleClickListener(device,
							fuc));
					layout.addView(button);
				}
			} else {
				System.out.println("Cleaning up layout view!");
				layout.removeAllViews();
			}

			// This runs after both adding and clearing, so the layout redraws either way.
			layout.invalidate();
		}
	}

}
