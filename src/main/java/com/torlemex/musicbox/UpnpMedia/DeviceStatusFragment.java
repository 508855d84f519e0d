/*
 * Shows whether discovery is still waiting for UPnP servers or renderers; the fragment arguments
 * choose which. setWaiting(true) starts a five-second Timer whose task switches the state to
 * expired on the UI thread, which changes the status text and reveals a refresh button.
 * setWaiting(false) cancels the timer. The refresh button asks the control point, fetched from the
 * OpenHome stack in onStart, to refresh the list that matches the type. onStop cancels any pending
 * timer.
 */
package com.torlemex.musicbox.UpnpMedia;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceStatusFragment extends DialogHostFragment {
	private static final String TAG = "UpnpDeviceStatusFrag";

	// Device type 2: renderers
	public static DeviceStatusFragment newRendererInstance() {
		return newInstanceOfType(2);
	}

	// Device type 1: servers
	public static DeviceStatusFragment newDeviceInstance() {
		return newInstanceOfType(1);
	}

	private static DeviceStatusFragment newInstanceOfType(int type) {
		DeviceStatusFragment f = new DeviceStatusFragment();
		Log.v(TAG, "Constructor: " + f);
		Bundle args = new Bundle();
		args.putInt("upnpDeviceType", type);
		f.setArguments(args);
		return f;
	}

	/**
	 * 1 for servers, 2 for renderers; for any other value the refresh button does nothing.
	 */
	private int deviceType = 1;
	private TextView statusText = null;
	private Button refreshButton = null;
	private boolean waiting = true;
	private UpnpControlPoint controller = null;
	private Timer expiryTimer = null;

	/**
	 * The null checks let setWaiting run before onCreateView has built the views; onCreateView
	 * calls this again to apply the current state.
	 */
	private void updateStatusText() {
		if (statusText != null) {
			statusText.setText(waiting ? R.string.waiting_for_devices
					: R.string.device_wait_expired);
		}
		if (refreshButton != null) {
			refreshButton.setVisibility(waiting ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without arguments the field keeps type 1.
		if (getArguments() != null)
			deviceType = getArguments().getInt("upnpDeviceType", 1);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v(TAG, "::onCreateView():: " + this );
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.upnp_device_status, container,
				false);

		refreshButton = (Button) view.findViewById(R.id.upnpDeviceStatus_refresh);
		// Hidden at first; updateStatusText shows it once the wait has expired.
		refreshButton.setVisibility(View.GONE);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (controller != null) {
					// Refresh selected device type on which we are waiting
					//
					if (deviceType == 1)
						controller.refreshServerList();
					else if (deviceType == 2) {
						controller.refreshRendererList();
					}
				}

			}
		});
		statusText = (TextView) view.findViewById(R.id.upnpDeviceStatus_text);
		updateStatusText();

		return view;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy: " + this);
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		Log.v(TAG, "onResume " + this);
		super.onResume();
	}

	@Override
	public void setSavedState(Bundle savedState) {

		// A null bundle stops here and is not passed to the superclass.
		if (savedState == null) return;

		super.setSavedState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSavedInstanceState");
		super.onSaveInstanceState(outState);
		setSavedState(outState);
	}

	@Override
	public void onStart() {
		Log.v(TAG, "onStart: " + this );
		OpenHomeStack stack = OpenHomeStack.peekInstance();
		controller = stack.getControlPoint();
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.v(TAG, "onStop: " + this);
		super.onStop();
		// Cancelling here keeps the expiry task from firing after the fragment has stopped.
		if (expiryTimer != null) {
			expiryTimer.cancel();
			expiryTimer = null;
		}
	}

	public void setWaiting(boolean waiting) {
		this.waiting = waiting;
		if (waiting) {
			// The previous timer is cancelled, so only the latest wait can expire.
			if (expiryTimer != null) {
				expiryTimer.cancel();
			}
			// A cancelled java.util.Timer cannot take new tasks, so each wait gets a new Timer.
			expiryTimer = new Timer();
			// The task fires 5000 ms later, on the Timer's own thread, unless setWaiting is called
			// again first.
			expiryTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						Activity activity = getActivity();
						// View updates are posted to the UI thread. getActivity can return null
						// once the fragment is detached, and the call then throws into the catch
						// below.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								DeviceStatusFragment.this.waiting = false;
								updateStatusText();
							}
						});
					} catch (Exception e) {
						// activity may be gone by now
					}
				}
			}, 5000);
		} else {
			if (expiryTimer != null) {
				expiryTimer.cancel();
				expiryTimer = null;
			}
		}
		updateStatusText();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
