/*
 * Dialog that lists UPnP renderers with radio support in a spinner, and offers actions on a radio
 * item as radio buttons; checking an action reports it to the target fragment and closes the
 * dialog. onCreate takes the listener from the target fragment. onCreateDialog then builds the
 * spinner (registering a device listener and seeding known renderers), the radio group and the
 * error text. onStart selects the control point's current player, and onDestroy unregisters the
 * device listener. Device changes are posted to the UI thread and shift the spinner selection so
 * it stays on the same device. Picking a spinner entry makes that device the player and refreshes
 * which actions are shown.
 */
package com.torlemex.musicbox.RadioConfigure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RadioConfigure.RadioBrowseFragment.RadioItemAction;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.DeviceListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.UpnpDevice;

import java.util.ArrayList;

/**
 * Dialog to pick a player and choose what to do with a radio item.
 */
public class RadioSelectDialogFragment extends DialogFragment
        implements android.widget.RadioGroup.OnCheckedChangeListener,
        android.widget.AdapterView.OnItemSelectedListener {

    /**
     * Dialog listener. To be implemented by the target Fragment, to get callbacks from the Dialog
     */
    public interface DialogClickListener {
        /**
         * Called with PLAYNOW or ADDTOPRESET, just before the dialog dismisses itself.
         */
        void onOptionSelected(RadioItemAction radioItemAction);
    }

    private static final String TAG = "RadioSelectDialog";

    private DialogClickListener listener;
    private String title = "Select option:";
    private MainActivity activity;
    private UpnpControlPoint controlPoint;
    private Spinner spinner;
    private RadioGroup rbnGroup;
    private TextView txt_error;
    /**
     * The renderer last applied by setRenderer, compared against new requests so the spinner is
     * only moved when the device actually changes.
     */
    private RendererDevice selectedRenderer;

    private ArrayList<DeviceInfo> items = null;
    private DeviceListAdapter adapter = null;
    private DeviceListener deviceListener = null;

    /**
     * Forces the next setRenderer call to move the spinner even if the device is unchanged;
     * onStart sets it again and setRenderer clears it.
     */
    private boolean useDefault = true;

    /**
     * With no player renderer or no radio proxy, every action is hidden and the error text is
     * shown. Otherwise all actions are shown, except Add to presets, which is hidden when the
     * proxy reports no preset support.
     */
    private void updateRadioButtons() {
        RendererDevice renderer = controlPoint.getPlayerRenderer();
        if (renderer == null || renderer.getRadioProxy() == null) {
            Log.v(TAG, "Disabling radio buttons");
            for (int i=0; i < rbnGroup.getChildCount();i++)
                rbnGroup.getChildAt(i).setVisibility(View.GONE);
            txt_error.setText(activity.getString(R.string.source_select_renderer_not_found));
            txt_error.setVisibility(View.VISIBLE);
        } else {
            Log.v(TAG, "Enabling radio buttons");
            for (int i=0; i < rbnGroup.getChildCount();i++)
                if (renderer.getRadioProxy() == null || renderer.getRadioProxy().supportsPresets() || rbnGroup.getChildAt(i).getId() != R.id.RadioSelectDialog_AddToPresets)
                    rbnGroup.getChildAt(i).setVisibility(View.VISIBLE);
                else
                    rbnGroup.getChildAt(i).setVisibility(View.GONE);
            txt_error.setVisibility(View.GONE);
        }
    }


    /**
     * Sets up the radio button group
     */
    private void setupRadioGroup(View theView) {
        rbnGroup = (RadioGroup) theView.findViewById(R.id.RadioSelectDialog_radio);
        rbnGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Set up the player selection drop-down list.
     *
     * @param theView - View of the parent dialog
     */
    private void setupSpinner(View theView) {
        spinner = (Spinner) theView.findViewById(R.id.RadioSelectDialog_spinner);
        // controlPoint is only set here, which is why onStart and onDestroy guard against null
        // when the dialog view was never built.
        controlPoint = ((MainActivity) activity).getUpnpMediaManager();

        // setRenderer and onItemSelected look up spinner positions in this list, so they depend on
        // it matching the adapter's order.
        items = new ArrayList<DeviceInfo>();
        adapter = new DeviceListAdapter(activity, items);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(this);

        deviceListener = new DeviceListener() {
            @Override
            public void deviceAdded(final UpnpDevice device) {
                // Post the update to the UI thread
                if (device.getRadioVersion()>0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "Adding player " + device.getFriendlyName());
                            int spinnerPos = spinner.getSelectedItemPosition();
                            int devPos = adapter.addDeviceOrdered(new DeviceInfo((RendererDevice) device));
                            // Keeps the same device selected when a new entry lands at or above
                            // it, e.g. selection 2 and insert at 1 moves the selection to 3.
                            if (devPos <= spinnerPos)
                                spinner.setSelection(spinnerPos + 1);
                        }
                    });
                }
            }

            @Override
            public void deviceRemoved(final UpnpDevice device) {
                final String udn = device.getUdn();
                // Check if the device is in our list
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        DeviceInfo info;
                        // Devices are matched by UDN, stored in DeviceInfo.name. Removing an entry
                        // above the selection shifts it down (selected 3, removed 1, now 2).
                        // Removing the selected entry leaves the position unchanged, so the next
                        // entry becomes selected.
                        for (int j = 0; j < adapter.getCount(); j++) {
                            info = adapter.getItem(j);
                            if (udn.equals(info.name)) {
                                Log.i(TAG, "Removing player " + info.location);
                                int spinnerPos = spinner.getSelectedItemPosition();
                                adapter.remove(info);
                                if (spinnerPos > j)
                                    spinner.setSelection(spinnerPos - 1);
                                break;
                            }
                        }
                    }
                });
            }
        };

        // The renderers returned by the registration are added without adjusting the selection,
        // because the spinner has just been created.
        for (RendererDevice renderer : controlPoint.addRendererListener(deviceListener)) {
            Log.v(TAG, "Adding legacy renderer: " + renderer.getFriendlyName());
            if (renderer.getRadioVersion()>0)
                adapter.addDeviceOrdered(new DeviceInfo(renderer));
        }


    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        Log.v(TAG, "onCheckedChange");
        // Any other checked id still dismisses the dialog, but without a callback.
        if (checkedId == R.id.RadioSelectDialog_PlayNow)
        {
            listener.onOptionSelected(RadioItemAction.PLAYNOW);
        }
        else if (checkedId == R.id.RadioSelectDialog_AddToPresets)
        {
            listener.onOptionSelected(RadioItemAction.ADDTOPRESET);
        }
        dismiss();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Not cancelable, so only the Cancel button or a checked action closes the dialog.
        setCancelable(false);
        Bundle args = getArguments();

        if (args != null) {
            title = args.getString("dlgTitle", "Select option:");
        }
        // Check that caller implements callback interface
        try {
            // Get Target Fragment, which should be, or at least should implement DialogClickListener
            this.listener = (DialogClickListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {

        LayoutInflater i = getActivity().getLayoutInflater();
        View v = i.inflate(R.layout.radio_select_dialog, null);
        // activity must be assigned before setupSpinner, which uses it to build the adapter and
        // reach the control point.
        activity = (MainActivity)getActivity();
        setupSpinner(v);

        setupRadioGroup(v);

        txt_error = (TextView)v.findViewById(R.id.RadioSelectDialog_txt_error);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setTitle(title);
        String strCancel = getString(R.string.cancel);

        builder.setCancelable(false)
            .setNegativeButton(strCancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    Log.v(TAG, "Cancel");
                    dialog.cancel();

                }

            });
        return builder.create();

    }

    @Override
    public void onDestroy() {
        // Unregister ourselves as listener for when devices are added and
        // removed
        super.onDestroy();
        if (controlPoint != null)
            controlPoint.removeRendererListener(deviceListener);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        DeviceListAdapter adapter = (DeviceListAdapter) parent.getAdapter();
        DeviceInfo devInfo = adapter.getItem(position);

        Log.v(TAG, "ItemSelected: "+position+": "+devInfo.location);

        // The placeholder entry has no device, so selecting it changes neither the player nor the
        // buttons.
        if (devInfo.isDummy()) {
            // the dummy entry has no device to connect to
            return;
        }
        // connect to the selected device
        controlPoint.setPlayer(devInfo.name, devInfo.location);
        setRenderer(controlPoint.getPlayerRenderer());

        // unset first item ..
        if (!devInfo.isDummy() && adapter.removeHeader()) {
            // also reset the spinner position, as the list has shifted
            spinner.setSelection(items.indexOf(devInfo));
        }
        updateRadioButtons();
     }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With nothing selected, the buttons still follow the control point's current player.
        updateRadioButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState); // Always call the superclass so it can save the view hierarchy state
    }

    @Override
    public void onStart() {
        super.onStart();
        if (controlPoint != null) {
            Log.v(TAG, "Setting default renderer...");
            // Resetting useDefault makes setRenderer reposition the spinner even when the player
            // matches the previously selected renderer.
            useDefault = true;
            setRenderer(controlPoint.getPlayerRenderer());
        }
    }

    /**
     * Method to find the drop-down entry for a given renderer
     * and make it the current selection
     *
     * @param renderer
     */
    public void setRenderer(RendererDevice renderer) {
        Log.v(TAG, "Set Renderer: "+((renderer != null)? renderer.getFriendlyName() : "none"));
        // Skipped when the same device is already selected and no default has been requested, but
        // the buttons below are refreshed either way.
        if (useDefault || !controlPoint.isSameDevice(selectedRenderer, renderer)) {
            selectedRenderer = renderer;
            useDefault = false;

            if (renderer != null) {
                for (DeviceInfo item : items) {

                    if (renderer.getUdn().equals(item.name)) {
                        Log.v(TAG, "Setting spinner: "+item.location+" : "+items.indexOf(item));
                        spinner.setSelection(items.indexOf(item));

                        break;
                    }
                }
            } else {
                // no renderer was found ..
                Log.v(TAG, "Previous renderer could not be found..!");
                // With no renderer, a "No device" entry is found or inserted and selected, so the
                // spinner never shows a stale device.
                int renderPos = adapter.indexOfOrInsert("No device");
                spinner.setSelection(renderPos);

            }
        }
        updateRadioButtons();

    }

    /**
     * Create a new instance of the radio select dialog.
     */
    public static RadioSelectDialogFragment newInstance() {
        return new RadioSelectDialogFragment();

    }
}
