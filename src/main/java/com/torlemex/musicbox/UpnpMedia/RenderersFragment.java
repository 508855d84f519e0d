/*
 * Lists the renderers known to the UPnP control point and turns the user's list selection into the
 * control point's active player. Each onStart rebuilds the list: refreshRenderers clears the
 * adapter, reloads the hidden-name list, registers the device listener again and adds the
 * renderers it returns. syncSelection then selects the row of the renderer already playing.
 * Listener callbacks are posted to the UI thread before they touch the adapter. onStop unregisters
 * the listener and sets ignoreNextSelection again, so the selection made while restoring is not
 * sent back to the control point.
 */
package com.torlemex.musicbox.UpnpMedia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import java.util.ArrayList;

public class RenderersFragment extends DialogHostFragment implements
		AdapterView.OnItemSelectedListener {

	private static final String TAG = "UpnpRenderersFragment";
	private Context context;
	private RenderersFragment self;
	private Activity activity;
	private ListView deviceList;
	private TabsPagerAdapter controlPoint;
	private UpnpControlPoint controller = null;
	private DeviceListAdapter adapter = null;
	private ArrayList<DeviceInfo> devices = null;
	private UpnpControlPoint.DeviceListener deviceListener = null;
	/**
	 * Set on every refresh; it forces the next selectRenderer call through even when the name
	 * matches the last one.
	 */
	private boolean selectionPending = true;
	private boolean renderingSelected = false;
	/**
	 * While true, the next non-dummy selection is used up without changing the player.
	 */
	private boolean ignoreNextSelection = true;
	private String selectedUdn;
	/**
	 * A device whose name is in this list gets its selected flag set, which its row switch shows
	 * as unchecked.
	 */
	private ArrayList<String> hiddenUdns = null;

	private void setupList(View view) {
		deviceList = (ListView) view.findViewById(R.id.upnpDevice_list);
		devices = new ArrayList<DeviceInfo>();
		// The full item layout gives each row the second text line and the hide switch.
		adapter = new DeviceListAdapter(activity, R.layout.upnp_device_full_item, devices);
		deviceList.setAdapter(adapter);
		deviceList.setOnItemSelectedListener(this);
	}

	private void refreshRenderers() {
		// Removing first keeps the listener registered only once across repeated refreshes.
		controller.removeRendererListener(deviceListener);
		adapter.clear();
		selectionPending = true;
		// deviceAdded and the loop below use this list to mark a device hidden.
		hiddenUdns = controller.getServerNames();
		ArrayList<UpnpControlPoint.RendererDevice> renderers = controller
				.addRendererListener(deviceListener);
		// Renderers already present come back from addRendererListener; later ones arrive through
		// deviceAdded.
		for (UpnpControlPoint.RendererDevice r : renderers) {
			Log.v(TAG, "Adding legacy renderer: " + r.getFriendlyName());
			DeviceInfo info = new DeviceInfo(r);
			info.selected = hiddenUdns.contains(info.name);
			adapter.addDeviceOrdered(info);
		}
		syncSelection();
	}

	private void selectRenderer(String name, String path) {
		// Skips setPlayer when the same renderer is picked again, unless a refresh has left
		// selectionPending set.
		if (selectionPending || !name.equals(selectedUdn)) {
			Log.v(TAG, "selectRenderer " + name);
			selectedUdn = name;
			selectionPending = false;
			controller.setPlayer(name, path);
		}
	}

	private void onRendererSelected(int position) {

		Log.v(TAG, "Selected renderer index: " + position);

		DeviceListAdapter adapter = (DeviceListAdapter) deviceList.getAdapter();
		DeviceInfo info = adapter.getItem(position);

		// Picking the header clears the remembered name, so the next renderer picked always
		// reaches setPlayer; it also drops the skip flag.
		if (info.isDummy()) {
			selectedUdn = "";
			ignoreNextSelection = false;
			return;
		} else {
			if (ignoreNextSelection)
				ignoreNextSelection = false;
			else
				selectRenderer(info.name, info.location);
		}

		logCurrentRenderer();

	}

	private void logCurrentRenderer() {
		if (controller != null) {
			UpnpControlPoint.UpnpDevice r = controller.getPlayerRenderer();
			if (r != null)
				Log.v(TAG, "setRenderer: " + r.getFriendlyName());
		}
	}

	private void syncSelection() {
		UpnpControlPoint.UpnpDevice renderer = controller.getPlayerRenderer();
		// A row is restored only when there are several renderers and the current one has a UDN.
		if (controller.hasMultipleRenderers() && renderer != null
				&& renderer.getUdn() != null) {
			Log.v(TAG, "SelectedRenderer: " + renderer.getUdn());
			int selectedIndex = 0;
			DeviceInfo info = null;
			boolean foundIt = false;
			// A row matches when the renderer's UDN equals the entry's name.
			for (selectedIndex = 0; selectedIndex < adapter.getCount(); selectedIndex++) {
				info = adapter.getItem(selectedIndex);
				if (renderer.getUdn().equals(info.name)) {
					foundIt = true;
					break;
				}
			}
			if (foundIt) {
				// The list is already on that row, so the handler is called directly instead of
				// through setSelection. While ignoreNextSelection is still set, this call only
				// uses up the flag.
				if (deviceList.getSelectedItemPosition() == selectedIndex) {
					onRendererSelected(selectedIndex);
				} else {
					deviceList.setSelection(selectedIndex);
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
		this.activity = activity;
		this.self = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.v(TAG, "::onCreateView()::");

		View view = inflater.inflate(R.layout.upnp_devices_list,
				container, false);
		this.context = view.getContext();

		deviceListener = new UpnpControlPoint.DeviceListener() {

			@Override
			public void deviceRemoved(UpnpControlPoint.UpnpDevice device) {
				final String udn = device.getUdn();
				// Adapter changes are posted to the UI thread, where the list is drawn.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						for (int i = 0; i < adapter.getCount(); i++) {
							DeviceInfo info = adapter.getItem(i);
							// Only the first entry with a matching name is removed.
							if (udn.equals(info.name)) {
								Log.i(TAG, "Removing device " + info.location);
								adapter.remove(info);
								return;
							}
						}
					}
				});
			}

			@Override
			public void deviceAdded(UpnpControlPoint.UpnpDevice device) {
				final UpnpControlPoint.UpnpDevice thisDevice = device;

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.i(TAG,
								"Adding device " + thisDevice.getFriendlyName());
						// Each added device is cast to RendererDevice, and the cast throws for any
						// other type.
						DeviceInfo info = new DeviceInfo(
								(UpnpControlPoint.RendererDevice) thisDevice);
						// Checked against the list loaded by the latest refresh.
						info.selected = hiddenUdns.contains(thisDevice.getUdn());
						if (info.selected)
							Log.i(TAG, "Device hidden "
									+ thisDevice.getFriendlyName());
						adapter.addDeviceOrdered(info);

					}
				});

			}
		};

		setupList(view);

		return view;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "Destroy");
		super.onDestroy();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position,
			long id) {
		// Selections without a row view are ignored.
		if (view == null) {
			return;
		}
		Log.v(TAG, "ItemSelected: " + position);

		// Only selections from this fragment's renderer list are handled.
		if (deviceList.equals(adapter))
			onRendererSelected(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onStart() {
		// Rebuild the renderer list each time the fragment starts.
		super.onStart();

		OpenHomeStack stack = OpenHomeStack.peekInstance();
		controller = stack.getControlPoint();

		refreshRenderers();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops device callbacks from reaching the adapter while the fragment is stopped.
		if (controller != null)
			controller.removeRendererListener(deviceListener);

		// Set again so that the selection restored by the next onStart is not re-sent.
		ignoreNextSelection = true;
		renderingSelected = false;
	}
}
