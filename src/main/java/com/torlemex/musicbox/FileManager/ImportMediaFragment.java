/*
 * Lets the user pick a UPnP media server from a spinner and then show either a USB import or a CD
 * detail child fragment, chosen by a radio group, beneath a breadcrumb bar. The server list is
 * filled in onStart from the control point's current servers and kept up to date by a device
 * listener that adds and removes spinner entries on the UI thread. When the chosen server is
 * missing, a placeholder entry is inserted, the radio buttons are disabled and a waiting status
 * child is shown until the server reappears. Fields such as pendingLoad, inhibitSelection and
 * dummyDevicePresent are shared between the lifecycle callbacks, the listener and the spinner
 * callbacks to decide when a selection event should really switch servers.
 */
package com.torlemex.musicbox.FileManager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.BreadCrumbsView;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.CustomDeviceSpinner;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.DeviceStatusFragment;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import java.util.ArrayList;

public class ImportMediaFragment extends ParentFragmentWrapper implements AdapterView.OnItemSelectedListener, DeviceListAdapter.OnFocusGainedListener, FragmentManager.OnBackStackChangedListener
{
    private static final String LOG_TAG = "ImportMediaFragment";

    /**
     * Child view kinds used by selectFragment; VIEW_NONE shows the waiting device status child and
     * has no radio button.
     */
    private static final int VIEW_NONE = -1;
    private static final int VIEW_USB = 0;
    private static final int VIEW_CD = 1;

    private MainActivity activity;
    private Context context;

    private UpnpControlPoint mediaServer = null;

    private CustomDeviceSpinner serverSpinner;
    private DeviceListAdapter serverAdapter = null;
    private ArrayList<DeviceInfo> servers = null;
    private UpnpControlPoint.DeviceListener deviceListener = null;
    private RadioGroup mediaRadioGroup;
    /**
     * Name of the server last committed through setServer; compared with spinner entries to skip
     * reselecting the same server.
     */
    private String selectedUdn = "";
    /**
     * Forces selectDevice to call setServer even when the name is unchanged; set in onStart and
     * when the chosen server reappears.
     */
    private boolean pendingLoad = true;
    private boolean dummyDevicePresent = false;
    /**
     * When true, the next real server selection from the spinner is consumed without switching
     * servers.
     */
    private boolean inhibitSelection = true;

    /**
     * Restored from the saved state in onCreate and kept in step with the radio group.
     */
    private int viewType = VIEW_USB; // Default view.

    /**
     * Add a dummy device to indicate we are waiting for a device.
     */
    private void addDummyDevice()
    {
        // Guards against adding a second placeholder, so removeDummyDevice only ever has one entry
        // to take out.
        if (dummyDevicePresent) {
            Log.i(LOG_TAG, "addDummyDevice: already selected");
        }
        else {
            dummyDevicePresent = true;
            setRadioButtonsEnabled(false);
            String name = "Searching";
            if (mediaServer != null) {
                String serverDevice = mediaServer.getServerData();
                if (serverDevice != null) {
                    name = "Waiting for " + serverDevice;
                }
            }
            // The label is "Waiting for <server>..." when the control point reports server data,
            // otherwise "Searching...".
            int index = serverAdapter.indexOfOrInsert(name + "...");
            serverSpinner.setSelection(index);
            // Clears any child back stack before the waiting status child replaces the current
            // import view.
            popChildBackStack(true);
            selectFragment(VIEW_NONE, null);
        }
    }

    private void setRadioButtonsEnabled(boolean enabled)
    {
        // Assumes every child of the radio group is a RadioButton; any other child type would fail
        // the cast.
        for (int i = 0 ; i < mediaRadioGroup.getChildCount() ; i++) {
            RadioButton radio = (RadioButton) mediaRadioGroup.getChildAt(i);
            radio.setEnabled(enabled);
        }
    }

    /**
     * Remove the dummy device if present.
     * @return <code>true</code> if device present and removed, <code>false</code> otherwise.
     */
    private boolean removeDummyDevice()
    {
        if (!dummyDevicePresent) {
            Log.i(LOG_TAG, "removeDummyDevice: not present");
            return false;
        }
        // Returns the adapter's result so callers learn whether the spinner positions have shifted
        // up by one.
        boolean rc = serverAdapter.removeHeader();
        dummyDevicePresent = false;
        setRadioButtonsEnabled(true);
        return rc;
    }

    private void selectFragment(int viewType, Bundle args)
    {
        String crumbTitle = "";
        DialogHostFragment frag = null;
        Log.v(LOG_TAG, "selectFrag: " + viewType);
        switch (viewType) {
            case VIEW_USB:
                frag = ImportUsbFragment.newInstance();
                Log.v(LOG_TAG, "Show USB");
                crumbTitle = "USB";
                break;
            case VIEW_CD:
                frag = CdDetailFragment.newInstance();
                Log.v(LOG_TAG, "Show CD");
                crumbTitle = "CD";
                break;
            case VIEW_NONE:
                // Reuses a status child that is already shown, so repeated waits only set its
                // waiting flag and do not re-add the fragment.
                Fragment childFrag = getChildFragment();
                DeviceStatusFragment devFrag;
                if (childFrag instanceof DeviceStatusFragment) {
                    devFrag = (DeviceStatusFragment) childFrag;
                }
                else {
                    devFrag = DeviceStatusFragment.newDeviceInstance();
                }
                devFrag.setWaiting(true);
                String title = "wait";
                if (childFrag instanceof DeviceStatusFragment) {
                    // Already showing the device status fragment, don't try to re-add it.
                    return;
                }
                else {
                    // Add the device status fragment as a child.
                    frag = devFrag;
                    crumbTitle = title;
                }
                break;
        }
        // Only VIEW_USB, VIEW_CD and a newly created status child reach this point; the same title
        // is passed for both breadcrumb titles and the child is set under the tag "root".
        if (frag != null) {
            View container = getView();
            BreadCrumbsView breadCrumbs = container.findViewById(R.id.import_media_breadcrumbs);
            breadCrumbs.setTitles(crumbTitle, crumbTitle);
            setChildFragment(frag, "root", false);
        }
        else {
            Log.v(LOG_TAG, "selectFrag couldn't match " + viewType);
        }
    }

    private void selectDevice(String udn, String location)
    {
        // Select the current server.
        if (pendingLoad || !udn.equals(selectedUdn)) {
            mediaServer.setServer(udn, location);

            if (mediaServer.getServer(udn) != null) {
                selectedUdn = udn;
                pendingLoad = false;
            }
        }
        // The child view is rebuilt with the current view type even when the server did not
        // change.
        selectFragment(viewType, null);
    }

    /**
     * Select a server from the spinner.
     * @param pos the server index
     */
    private void selectServerIndex(int pos)
    {
        Log.v(LOG_TAG, "Selected server index: " + pos);
        DeviceListAdapter adapter = (DeviceListAdapter) serverSpinner.getAdapter();
        // Entries are DeviceInfo objects whose name field holds the device UDN, as the comparisons
        // elsewhere rely on.
        DeviceInfo server = (DeviceInfo) adapter.getItem(pos);
        if (server.isDummy()) {
            // Placeholder entry: no server to select.
            selectedUdn = "";
            inhibitSelection = false;
        } else {
            // Once the placeholder is gone the positions shift, so the server's new index is
            // looked up in the backing list and the spinner is moved to it.
            if (removeDummyDevice()) {
                pos = servers.indexOf(server);
                serverSpinner.setSelection(pos);
            }
            Log.i(LOG_TAG, "selectindex: inhibit " + inhibitSelection);
            // Consumes one selection event, used after a restore so the restored child is not
            // replaced, then later selections go through.
            if (inhibitSelection) {
                inhibitSelection = false;
            }
            else {
                selectDevice(server.name, server.location);
            }
        }
    }

    /**
     * Look for the current UPNP media server in the server list and select it if it is there.
     * If it isn't there then instead add a dummy selection to show we are waiting for the server
     * to reappear in the list.
     */
    private void syncServerSelection()
    {
        UpnpControlPoint.UpnpDevice currentDevice = mediaServer.getSelectedServer();
        // With fewer than two servers, or no selected server, the placeholder and waiting view are
        // shown instead of a match.
        if (!mediaServer.hasMultipleServers() || currentDevice == null) {
            addDummyDevice();
        }
        else {
            String udn = currentDevice.getUdn();
            if (udn != null) {
                Log.v(LOG_TAG, "SelectedServer: " + udn);
                for (int i = 0; i < serverAdapter.getCount(); i++) {
                    DeviceInfo server = (DeviceInfo) serverAdapter.getItem(i);
                    if (udn.equals(server.name)) {
                        // Found device -- no longer need the empty place-holder if present.
                        // All the items will have shifted up one so fix the index to match.
                        if (removeDummyDevice()) {
                            // Example: match found at index 3 with the placeholder at 0; after
                            // removal the server is at 2, so i becomes 2.
                            i--;
                        }
                        // Do the server selection.
                        if (serverSpinner.getSelectedItemPosition() == i) {
                            // Spinner only seems to notify on a change, not if the same index is set again.
                            selectServerIndex(i);
                        } else {
                            serverSpinner.setSelection(i);
                        }
                        break;
                    }
                }
            }
        }
    }

    private void initView(View container)
    {
        // If we have a child fragment then we are restoring.
        Fragment childFrag = getChildFragment();
        Log.i(LOG_TAG, "initView: childFrag " + childFrag);
        // A restored child other than the status view means the first spinner selection should not
        // reload and replace it.
        if ((childFrag != null) && !(childFrag instanceof DeviceStatusFragment)) {
            inhibitSelection = true;
        }
        else {
            inhibitSelection = false;
        }

        serverSpinner = container.findViewById(R.id.import_server_spinner);
        servers = new ArrayList<>();
        // The adapter is built over the servers list, which is why selectServerIndex can use
        // servers.indexOf to find adapter positions.
        serverAdapter = new DeviceListAdapter(context, servers);
        serverAdapter.setSelectionListener(this);
        serverSpinner.setAdapter(serverAdapter);
        serverSpinner.setOnItemSelectedListener(this);

        // Set the width of the spinner to something that gives us room for wrapping text.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        serverSpinner.setLayoutParams(layoutParams);

        mediaRadioGroup = container.findViewById(R.id.import_media_sel_radio);
        // For VIEW_NONE the id is -1, which leaves the radio group with no checked button.
        mediaRadioGroup.check(viewTypeToRadioId(viewType));

        mediaRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i)
            {
                Log.v(LOG_TAG, "onCheckedChange");
                // Unknown radio ids fall back to VIEW_USB in radioIdToViewType.
                viewType = radioIdToViewType(i);
                selectFragment(viewType, null);
            }
        });
    }

    @Override
    public int getChildFragmentId()
    {
        return R.id.import_media_subfragment;
    }

    @Override
    public void onFocusGained()
    {
        if (mediaServer != null) {
            mediaServer.refreshServerList();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        // The host must be a MainActivity; the listener uses it to post work to the UI thread.
        activity = (MainActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onBackStackChanged()
    {
        Log.i(LOG_TAG, "backStackChanged");

    }

    @Override
    public void onCreate(Bundle savedState)
    {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedState);
        if (savedState != null) {
            // Uses the same key that setSavedState writes.
            viewType = savedState.getInt("ImportMedia_ViewType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "onCreateView: mViewType " + viewType);
        super.onCreateView(inflater, container, savedInstanceState);
        View viewContainer = inflater.inflate(R.layout.import_media, container, false);

        // Registered on the child fragment manager here and removed in onDestroyView, so each
        // created view registers exactly once.
        getChildFragmentManager().addOnBackStackChangedListener(this);

        BreadCrumbsView breadCrumb = viewContainer.findViewById(R.id.import_media_breadcrumbs);
        breadCrumb.setFragment(this);
        breadCrumb.setVisibility(View.GONE);

        this.context = viewContainer.getContext();

        deviceListener = new UpnpControlPoint.DeviceListener() {
            @Override
            public void deviceAdded(UpnpControlPoint.UpnpDevice device)
            {
                // Only devices on the local network or marked remote-only are listed, matching the
                // filter in onStart.
                if (device.isOnLocalNetwork() || device.isRemoteOnly()) {
                    // Adapter and spinner changes from the listener are posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            Log.i(LOG_TAG, "Adding server " + device.getFriendlyName());
                            int selected = serverSpinner.getSelectedItemPosition();
                            int pos = serverAdapter.addDeviceOrdered(new DeviceInfo((UpnpControlPoint.ServerDevice)device));
                            // An insert at or before the selected index pushes the selection down;
                            // e.g. selected 2, inserted at 1, so the spinner is moved to 3 to keep
                            // the same server.
                            if (pos <= selected) {
                                selected++;
                                serverSpinner.setSelection(selected);
                            }
                            // When the added device is the control point's chosen server, a forced
                            // reload and a resync remove the placeholder and select it.
                            if (mediaServer != null && mediaServer.getServerUdn() != null &&
                                    mediaServer.getServerUdn().equals(device.getUdn())) {
                                pendingLoad = true;
                                syncServerSelection();
                            }
                        }
                    });
                }
            }

            @Override
            public void deviceRemoved(UpnpControlPoint.UpnpDevice device)
            {
                String udn = device.getUdn();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        for (int i = 0 ; i < serverAdapter.getCount() ; i++) {
                            DeviceInfo server = (DeviceInfo) serverAdapter.getItem(i);
                            if (udn.equals(server.name)) {
                                Log.i(LOG_TAG, "Removing server " + server.location);
                                int selected = serverSpinner.getSelectedItemPosition();
                                serverAdapter.remove(server);
                                // Entries after the removed one shift up, so a selection below it
                                // moves up by one to stay on the same server.
                                if (selected > i) {
                                    serverSpinner.setSelection(selected - 1);
                                }
                                // If the current server has disappeared, put in the
                                // dummy device instead of reselecting.
                                if (selected == i || serverAdapter.getCount() == 0) {
                                    addDummyDevice();
                                }
                                break;
                            }
                        }
                    }
                });
            }
        };

        initView(viewContainer);
        return viewContainer;
    }

    @Override
    public void onDestroyView()
    {
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id)
    {
        // Selection notifications that arrive without an item view are dropped and do not change
        // the server.
        if (view == null) {
            // Ignore selection notifications that come without a view.
            return;
        }
        Log.v(LOG_TAG, "ItemSelected: " + pos);
        selectServerIndex(pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {
    }

    @Override
    public void onPause()
    {
        Log.d(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Log.d(LOG_TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Shares the view type key written by setSavedState.
        setSavedState(outState);
    }

    @Override
    public void onStart()
    {
        Log.d(LOG_TAG, "onStart");
        super.onStart();

        // Get the UPnP control point.
        mediaServer = OpenHomeStack.peekInstance().getControlPoint();
        // Clearing first avoids duplicate entries, since addServerListener supplies the full
        // current server list each time.
        serverAdapter.clear();
        for (UpnpControlPoint.ServerDevice device : mediaServer.addServerListener(deviceListener)) {
            if (device.isOnLocalNetwork() || device.isRemoteOnly()) {
                Log.v(LOG_TAG, "Adding legacy server: " + device.getFriendlyName());
                serverAdapter.addDeviceOrdered(new DeviceInfo(device));
            }
        }
        // Forces the next device selection to call setServer even if the same name was chosen
        // before the stop.
        pendingLoad = true;
        syncServerSelection();
    }

    @Override
    public void onStop()
    {
        Log.d(LOG_TAG, "onStop");
        super.onStop();
        if (mediaServer != null) {
            mediaServer.removeServerListener(deviceListener);
        }
        // The listener is removed, and the flags are reset because onStart clears the adapter and
        // rebuilds the list, placeholder included.
        inhibitSelection = true;
        dummyDevicePresent = false;
    }

    @Override
    public void setSavedState(Bundle outState)
    {
        // A null bundle is ignored, so nothing is written and the superclass is not called.
        if (outState == null){ return; }
        outState.putInt("ImportMedia_ViewType", viewType);
        super.setSavedState(outState);
    }

    private int radioIdToViewType(int id)
    {
        int type = VIEW_USB;
        switch (id) {
            case R.id.import_media_sel_cd:
                type = VIEW_CD;
                break;
            case R.id.import_media_sel_usb:
                type = VIEW_USB;
                break;
        }
        return type;
    }

    private int viewTypeToRadioId(int viewType)
    {
        // Returns -1 for VIEW_NONE or any unknown type.
        int id = -1;
        switch (viewType) {
            case VIEW_CD:
                id = R.id.import_media_sel_cd;
                break;
            case VIEW_USB:
                id = R.id.import_media_sel_usb;
                break;
        }
        return id;
    }

}
