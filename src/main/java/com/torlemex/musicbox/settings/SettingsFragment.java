/*
 * Shows the settings of one remote server as a list and edits them through dialogs. onStart asks
 * the server's remote action proxy for the full list. onResponse hands each SettingsResponse to
 * the UI thread, where it either replaces the whole list or swaps in one updated item. A click
 * stores the item in selectedSetting and opens an editor chosen by its id. The dialog callbacks
 * then change that item and send it back as a write. Only the selected id survives recreation; it
 * is matched to an item again once the full list arrives.
 */
package com.torlemex.musicbox.settings;

import androidx.annotation.Nullable;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.dialogs.SingleChoiceDialog;
import com.torlemex.musicbox.dialogs.StringInputDialog;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.remoteactions.SettingsRemoteAction;
import com.torlemex.musicbox.remoteactions.SettingsResponse;

import java.util.ArrayList;

public class SettingsFragment extends DialogHostFragment implements
		MediaRemoteActionProxy.RemoteResponseCallback,
		StringInputDialog.StringInputListener,
		SingleChoiceDialog.SingleChoiceListener,
		PinCodeDialogFragment.DialogClickListener {
	private static final String TAG = "SettingsFragment";

	private SettingsAdapter adapter;
	private ArrayList<SettingItem> settingsList;
	/**
	 * Identifies the server to query; while it is null, sendSettingUpdate sends nothing.
	 */
	private String udn = null;
	/**
	 * Only changes the message text of the friendly-name dialog.
	 */
	private boolean isLocal;
	private TextView waitingView;
	private Context context;
	private Activity activity;
	/**
	 * The item whose editor was opened last; every dialog callback acts on it and returns early
	 * when it is null.
	 */
	private SettingItem selectedSetting = null;
	/**
	 * Selected id restored from saved state, or -1 for none. It is resolved to an item only after
	 * a full list response, because the items themselves are not saved.
	 */
	private int pendingSettingId;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept for runOnUiThread in onResponse; the cast requires the host to be an Activity.
		activity = (Activity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		pendingSettingId = -1;
		if (savedInstanceState != null) {
			// Reads the key that setSavedState writes.
			pendingSettingId = savedInstanceState.getInt("selectedSetting", -1);
		}
		if (getArguments() != null) {
			udn = getArguments().getString("udn");
			isLocal = getArguments().getBoolean("local");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.settings, container, false);
		// Must be set before initViews, because the adapter is built with this context.
		context = rootView.getContext();
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		setSavedState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		Log.v(TAG, "onStart");
		// Runs on every start, so each return to the fragment refetches the list and replaces the
		// shown items when the response arrives.
		super.onStart();

		// Get all settings
		sendSettingUpdate(false, null);
	}

	@Override
	public void setSavedState(Bundle outState) {
		if (outState == null) {
			return;
		}
		// Only the id is saved; the item is fetched again from the server.
		if (selectedSetting != null) {
			outState.putInt("selectedSetting", selectedSetting.getSetting());
		}
		super.setSavedState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Show the pin code/password setting dialog.
	 * @param message
	 * 		Text to be shown to indicate what the user shall do.
	 */
	private void showPinCodeDialog(String message) {
		PinCodeDialogFragment dialog = PinCodeDialogFragment.newInstance();
		Bundle args = new Bundle();
		// The old-pin field is hidden when the shown value equals the settings_pincodeEmpty text,
		// which onPinCodeEntered stores for an empty pin.
		boolean hide = selectedSetting.getValue().equals(getString(R.string.settings_pincodeEmpty));
		args.putString("dlgMessage", message);
		args.putBoolean("dlgHideOld", hide);
		dialog.setArguments(args);
		// Makes this fragment the target, so the dialog can reach its DialogClickListener methods.
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "pincode");
	}

	/**
	 * Checks which type of setting that has been clicked and presents editor.
	 */
	private void showSettingEditor() {
		// Check boxes are toggled and written at once, with no dialog. Other ids open a dialog
		// whose tag the callbacks later match. Ids not listed do nothing.
		if (selectedSetting.isCheckBox()) {
			// Simple check-box
			selectedSetting.setChecked(!selectedSetting.isChecked());
			// Refreshes the row before the write, so the new state shows without waiting for the
			// server.
			adapter.notifyDataSetChanged();
			sendSettingUpdate(true, selectedSetting);
		}
		else if (selectedSetting.getSetting() == 1) {
			StringInputDialog dialog = StringInputDialog.newInstance();
			Bundle args = new Bundle();
			args.putString("dlgTitle",
					getString(R.string.settings_friendlyNameTitle));
			if (isLocal) {
				args.putString("dlgMessage",
						getString(R.string.settings_friendlyNameChangedLocal));
			}
			else {
				args.putString("dlgMessage",
						getString(R.string.settings_friendlyNameChangedRemote));
			}
			// Pre-fills the input with the current value, which onInputEntered then compares
			// against.
			args.putString("dlgDefaultTxt", selectedSetting.getValue());
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "friendlyName");
		}
		else if (selectedSetting.getSetting() == 2) {
			SingleChoiceDialog dialog = SingleChoiceDialog.newInstance();
			Bundle args = new Bundle();
			args.putString("dlgTitle",
					getString(R.string.settings_standbyTitle));
			String[] values = new String[selectedSetting.getValues().size()];
			values = selectedSetting.getValues().toArray(values);
			args.putStringArray("dlgOptionsArray", values);
			// Pre-selects the current choice; onOptionSelected sends nothing if the same index
			// comes back.
			int checked = selectedSetting.getValueIndex();
			args.putInt("dlgSelected", checked);
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "standbyTimer");
		}
		else if (selectedSetting.getSetting() == 4) {
			SingleChoiceDialog dialog = SingleChoiceDialog.newInstance();
			Bundle args = new Bundle();
			args.putString("dlgTitle",
					getString(R.string.settings_powerAmpTitle));
			String[] values = new String[selectedSetting.getValues().size()];
			values = selectedSetting.getValues().toArray(values);
			args.putStringArray("dlgOptionsArray", values);
			int checked = selectedSetting.getValueIndex();
			args.putInt("dlgSelected", checked);
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "powerAmp");
		}
		else if (selectedSetting.getSetting() == 5) {
			SingleChoiceDialog dialog = SingleChoiceDialog.newInstance();
			Bundle args = new Bundle();
			args.putString("dlgTitle",
					getString(R.string.settings_speakerLoadTitle));
			String[] values = new String[selectedSetting.getValues().size()];
			values = selectedSetting.getValues().toArray(values);
			args.putStringArray("dlgOptionsArray", values);
			int checked = selectedSetting.getValueIndex();
			args.putInt("dlgSelected", checked);
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "speakerLoad");
		}
		else if (selectedSetting.getSetting() == 6) {
			StringInputDialog dialog = StringInputDialog.newInstance();
			Bundle args = new Bundle();
			args.putString("dlgTitle",
					getString(R.string.settings_recCacheAgeTitle));
			args.putString("dlgMessage",
					getString(R.string.settings_recCacheDesc));
			args.putString("dlgDefaultTxt", selectedSetting.getValue());
			// Marks the input as numeric, as for the other cache field.
			args.putBoolean("dlgNumberInput", true);
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "recCacheAge");
		}
		else if (selectedSetting.getSetting() == 7) {
			StringInputDialog dialog = StringInputDialog.newInstance();
			Bundle args = new Bundle();
			args.putString("dlgTitle",
					getString(R.string.settings_recCacheSizeTitle));
			args.putString("dlgMessage",
					getString(R.string.settings_recCacheDesc));
			args.putString("dlgDefaultTxt", selectedSetting.getValue());
			args.putBoolean("dlgNumberInput", true);
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "recCacheSize");
		}
		else if (selectedSetting.getSetting() == 8) {
			SingleChoiceDialog dialog = SingleChoiceDialog.newInstance();
			Bundle args = new Bundle();
			args.putString("dlgTitle",
					getString(R.string.settings_outputRateTitle));
			String[] values = new String[selectedSetting.getValues().size()];
			values = selectedSetting.getValues().toArray(values);
			args.putStringArray("dlgOptionsArray", values);
			int checked = selectedSetting.getValueIndex();
			args.putInt("dlgSelected", checked);
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "outputRate");
		}
		else if (selectedSetting.getSetting() == 11) {
			// The pin setting is edited through PinCodeDialogFragment, not a generic dialog.
			showPinCodeDialog(getString(R.string.settings_pincodeDesc));
		}
		else if (selectedSetting.getSetting() == 13) {
			SingleChoiceDialog dialog = SingleChoiceDialog.newInstance();
			Bundle args = new Bundle();
			args.putString("dlgTitle",
					getString(R.string.settings_tidalVideoQualityTitle));
			String[] values = new String[selectedSetting.getValues().size()];
			values = selectedSetting.getValues().toArray(values);
			args.putStringArray("dlgOptionsArray", values);
			int checked = selectedSetting.getValueIndex();
			args.putInt("dlgSelected", checked);
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "tidalVideoQuality");
		}
		else if (selectedSetting.getSetting() == 14) {
			SingleChoiceDialog dialog = SingleChoiceDialog.newInstance();
			Bundle args = new Bundle();
			args.putString("dlgTitle",
					getString(R.string.settings_tidalAudioQualityTitle));
			String[] values = new String[selectedSetting.getValues().size()];
			values = selectedSetting.getValues().toArray(values);
			args.putStringArray("dlgOptionsArray", values);
			int checked = selectedSetting.getValueIndex();
			args.putInt("dlgSelected", checked);
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "tidalAudioQuality");
		}
		else if (selectedSetting.getSetting() == 15) {
			SingleChoiceDialog dialog = SingleChoiceDialog.newInstance();
			Bundle args = new Bundle();
			args.putString("dlgTitle",
					getString(R.string.settings_spotifyAudioQualityTitle));
			String[] values = new String[selectedSetting.getValues().size()];
			values = selectedSetting.getValues().toArray(values);
			args.putStringArray("dlgOptionsArray", values);
			int checked = selectedSetting.getValueIndex();
			args.putInt("dlgSelected", checked);
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "spotifyAudioQuality");
		}
		else if (selectedSetting.getSetting() == 16) {
			SingleChoiceDialog dialog = SingleChoiceDialog.newInstance();
			Bundle args = new Bundle();
			args.putString("dlgTitle",
					getString(R.string.settings_qobuzAudioQualityTitle));
			String[] values = new String[selectedSetting.getValues().size()];
			values = selectedSetting.getValues().toArray(values);
			args.putStringArray("dlgOptionsArray", values);
			int checked = selectedSetting.getValueIndex();
			args.putInt("dlgSelected", checked);
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "qobuzAudioQuality");
		}
		else if (selectedSetting.getSetting() == 17) {
			SingleChoiceDialog dialog = SingleChoiceDialog.newInstance();
			Bundle args = new Bundle();
			args.putString("dlgTitle",
					getString(R.string.media_route_config_title));
			String[] values = new String[selectedSetting.getValues().size()];
			values = selectedSetting.getValues().toArray(values);
			args.putStringArray("dlgOptionsArray", values);
			int checked = selectedSetting.getValueIndex();
			args.putInt("dlgSelected", checked);
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 0);
			// This tag must also appear in the list that onOptionSelected checks, or the choice is
			// ignored.
			dialog.show(getFragmentManager(), "mirrorHdmi");
		}
	}

	/**
	 * @param write
	 * 		If true, a write is requested, otherwise, the data structure is retrieved.
	 * @param selectedSetting
	 * 		The value to be updated, may be null if write is false.
	 */
	private void sendSettingUpdate(boolean write, SettingItem selectedSetting) {
		// Clears the error flags of an earlier response, so a stale bad-pin or list error is not
		// carried into this request.
		if (selectedSetting != null) {
			// Reset the error flags before sending
			selectedSetting.setListError(false);
			selectedSetting.setBadPin(false);
		}
		// With write false and a null item, this asks for the full settings list.
		SettingsRemoteAction action = new SettingsRemoteAction(write, selectedSetting);
		// Get the server's RemoteActionProxy as the control point lists it now (a rename republishes the server)
		MediaRemoteActionProxy proxy = null;
		UpnpControlPoint controlPoint = OpenHomeStack.peekInstance().getControlPoint();
		// If the control point, udn or server is missing, or the remote action version is 0 or
		// less, the request is dropped and the waiting text stays shown.
		if (controlPoint != null && udn != null) {
			UpnpControlPoint.ServerDevice server = controlPoint.getServer(udn);
			if (server != null && server.getRemoteActionVersion() > 0) {
				proxy = server.getRemoteActionProxy();
			}
		}
		if (proxy != null) {
			// The result comes back through onResponse, which moves it to the UI thread before
			// touching any view.
			proxy.addRemoteAction(action, this);
		}
	}

	private void initViews(View rootView) {
		waitingView = (TextView) rootView.findViewById(R.id.settings_waiting);

		ListView listView = (ListView) (rootView.findViewById(R.id.settings_list));
		// This list is shared with the adapter and changed in place, so notifyDataSetChanged is
		// enough to redraw it.
		settingsList = new ArrayList<SettingItem>();
		adapter = new SettingsAdapter(context, settingsList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Keeps a reference to the list's own object, so the editors change the shown item
				// directly.
				selectedSetting = adapter.getItem(position);
				Log.d(TAG, "Clicked pos " + position + ", " + selectedSetting.getTitle());
				showSettingEditor();
			}
		});
	}

	// SettingsResponse callback
	@Override
	public void onResponse(RemoteResponse remoteResponse) {
		// Other response types are logged and ignored.
		if (!(remoteResponse instanceof SettingsResponse)) {
			Log.e(TAG, "onRemoteData: remoteResponse NOT SettingsResponse");
			return;
		}
		SettingsResponse response = (SettingsResponse) remoteResponse;

		// If no activity is attached yet, the response is dropped.
		if (activity != null) {
			activity.runOnUiThread(new RemoteDataRunnable(response));
		}
	}

	/**
	 * Runnable to be run on the UI thread.
	 */
	private class RemoteDataRunnable implements Runnable {
		private SettingsResponse response;

		/**
		 * @param response
		 * 		The response to be presented.
		 */
		public RemoteDataRunnable(SettingsResponse response) {
			this.response = response;
		}

		@Override
		public void run() {
			// A full list replaces every item and hides the waiting text.
			if (response.isListAll()) {
				waitingView.setVisibility(View.GONE);
				settingsList.clear();
				settingsList.addAll(response.getSettingsDataList());
				adapter.notifyDataSetChanged();
				// Restores the selection after recreation. For example, saved id 6 found at
				// position 3 makes item 3 selected. If the id is not found, selectedSetting stays
				// null and the dialog callbacks log and return.
				if (selectedSetting == null && pendingSettingId > -1) {
					int pos = adapter.findPositionById(pendingSettingId);
					if (pos > -1) {
						selectedSetting = adapter.getItem(pos);
						Log.d(TAG, "RemoteDataRunnable: setting selectedSetting to " + pendingSettingId + ", pos " + pos);
					}
				}
			}
			else {
				// A partial response uses only its first item, placed at the position of the same
				// id; ids not in the list are ignored.
				if (response.getSettingsDataList() != null && !response.getSettingsDataList().isEmpty()) {
					SettingItem update = response.getSettingsDataList().get(0);
					int pos = adapter.findPositionById(update.getSetting());
					if (pos > -1) {
						settingsList.set(pos, update);
						adapter.notifyDataSetChanged();
						// A rejected old pin reopens the pin dialog with the error text while the
						// fragment is added; otherwise only a toast shows it.
						if (update.getSetting() == 11 && update.isBadPin()) {
							if (isAdded()) {
								showPinCodeDialog(activity.getString(R.string.settings_pincodeOldErr));
							}
							else {
								Toast.makeText(context, R.string.settings_pincodeOldErr, Toast.LENGTH_SHORT).show();
							}
						}
						else if (update.getSetting() == 4 && update.isPwrAmpVolToast()) {
							Toast.makeText(context, R.string.limit_vol, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	}

	@Override
	public void onOptionSelected(int value, String tag) {
		// -1 means no choice was made, so nothing changes.
		if (value == -1) {
			return;
		}
		if (selectedSetting == null) {
			Log.e(TAG, "onListDialogChoice: selectedSetting is null");
			return;
		}
		// The value is an index into the item's values, and the tag must match one used in
		// showSettingEditor.
		if (tag.equals("standbyTimer")
				|| tag.equals("powerAmp")
				|| tag.equals("speakerLoad")
				|| tag.equals("outputRate")
				|| tag.equals("tidalVideoQuality")
				|| tag.equals("mirrorHdmi")
				|| tag.equals("tidalAudioQuality")
				|| tag.equals("spotifyAudioQuality")
				|| tag.equals("qobuzAudioQuality")) {
			// Sends a write only when the index really changes.
			if (value != selectedSetting.getValueIndex()) {
				selectedSetting.setValueIndex(value);
				adapter.notifyDataSetChanged();
				sendSettingUpdate(true, selectedSetting);
			}
		}
	}

	@Override
	public void onInputEntered(String input, String tag) {
		// A null input means the dialog gave nothing back.
		if (input == null) {
			return;
		}
		if (selectedSetting == null) {
			Log.e(TAG,
					"onStringInputDialog: selectedSetting is null, list "
							+ (selectedSetting == null ? "null" : "not null"));
			return;
		}
		if (tag.equals("friendlyName")
				|| tag.equals("recCacheAge")
				|| tag.equals("recCacheSize")) {
			// Empty or unchanged text is ignored. Otherwise the values become just the input, so
			// for these settings the write carries a one-entry list.
			if (!input.isEmpty() && !input.equals(selectedSetting.getValue())) {
				selectedSetting.setSingleValue(input);
				adapter.notifyDataSetChanged();
				sendSettingUpdate(true, selectedSetting);
			}
		}
	}

	@Override
	public void onPinCodeEntered(String newPinOld, String newPin, String newPin2, String tag) {
		if (newPin == null) {
			return;
		}
		if (selectedSetting == null) {
			Log.e(TAG, "onPinCodeDialog: selectedSetting is null");
			return;
		}
		// If the two new pins differ, the dialog reopens with an error and nothing is sent.
		if (!newPin.equals(newPin2)) {
			Log.d(TAG, "onPinCodeDialog: New PINs did not match");
			showPinCodeDialog(getString(R.string.settings_pincodeMatchErr));
		}
		else {
			// The shown value is the empty-pin text or a mask, never the pin itself.
			if (newPin.isEmpty()) {
				selectedSetting.setSingleValue(getString(R.string.settings_pincodeEmpty));
			}
			else {
				selectedSetting.setSingleValue("****");
			}
			adapter.notifyDataSetChanged();
			// The write then carries three entries with index 0 shown. For example, old "" and new
			// "1234" give ["****", "", "1234"], and getValue still returns "****".
			selectedSetting.addValue(newPinOld);
			selectedSetting.addValue(newPin);
			sendSettingUpdate(true, selectedSetting);
		}
	}
}
