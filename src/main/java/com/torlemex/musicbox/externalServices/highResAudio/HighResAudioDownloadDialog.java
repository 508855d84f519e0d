/*
 * Shows a non-cancelable yes/no dialog that either confirms cancelling a running high-res download
 * or picks a UPnP server to start one on. When no download is running, the spinner is filled from
 * the control point's current server snapshot. A listener keeps the spinner in step with servers
 * that are added and removed, posting each change to the UI thread. mServerProxy follows the
 * selected server, and on Yes it goes to the callback fragment with the mode. The dialog must be
 * built through newInstance, because onCreate reads its arguments and target fragment, and
 * onDestroyView removes the listener.
 */
package com.torlemex.musicbox.externalServices.highResAudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;

import java.util.ArrayList;

public class HighResAudioDownloadDialog extends DialogFragment implements AdapterView.OnItemSelectedListener{
    /**
     * Picks the mode: true shows the cancel message with no spinner, false shows the start message
     * and the device list.
     */
    private boolean isDownloading = false;
    private String itemName;
    private HighResAudioManagerCallback callback;

    private ArrayList<DeviceInfo> serverList;
    private UpnpControlPoint mControlPoint;
    /**
     * Server that goes to the callback on Yes; stays null in cancel mode, or until a spinner item
     * is selected.
     */
    private UpnpControlPoint.ServerDevice mServerProxy = null;
    private MainActivity mActivity;
    private Spinner mDeviceSpinner;
    /**
     * Left null in cancel mode, which is how onDestroyView knows there is no listener to remove.
     */
    private UpnpControlPoint.DeviceListener mServerListener = null;

    public static HighResAudioDownloadDialog newInstance(boolean isDownloading,String itemName,HighResAudioManagerCallback callback){
        HighResAudioDownloadDialog dialog = new HighResAudioDownloadDialog();
        // Kept in the arguments and the target fragment, so a dialog restored by the system, e.g.
        // after a rotation, has them too.
        Bundle args = new Bundle();
        args.putBoolean("isDownloading", isDownloading);
        args.putString("itemName", itemName);
        dialog.setArguments(args);
        // The callback must be a Fragment, or this cast throws ClassCastException.
        dialog.setTargetFragment((Fragment) callback, 0);
        return dialog;
    }
    private void populateDeviceSpinner() {
        serverList = new ArrayList<DeviceInfo>();
        final DeviceListAdapter serverListAdapter = new DeviceListAdapter(mActivity, serverList);
        serverListAdapter.setPrefix(getString(R.string.highres_download_device));
        mDeviceSpinner.setAdapter(serverListAdapter);
        mDeviceSpinner.setOnItemSelectedListener(this);

        mServerListener = new UpnpControlPoint.DeviceListener() {
            @Override
            public void deviceAdded(UpnpControlPoint.UpnpDevice dev) {
                // Only servers from the app's own manufacturer are listed, the same filter the
                // initial snapshot uses.
                if (!MusicBoxApplication.isOwnManufacturer(dev.getManufacturer())) {
                    return;
                }
                final UpnpControlPoint.UpnpDevice device = dev;
                // The adapter and spinner are views, so every change to them is posted to the UI
                // thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int pos = mDeviceSpinner.getSelectedItemPosition();
                        // If the new device lands at or before the selected index, the selection
                        // moves down one to stay on the same server. For example, with the
                        // selection at 2 and an insert at 1, the selection becomes 3.
                        if (serverListAdapter.addDeviceOrdered(new DeviceInfo((UpnpControlPoint.ServerDevice) device)) <= pos)
                            mDeviceSpinner.setSelection(pos + 1);
                    }
                });
            }

            @Override
            public void deviceRemoved(UpnpControlPoint.UpnpDevice device) {
                final UpnpControlPoint.UpnpDevice dev = device;
                final String udn = dev.getUdn();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < serverListAdapter.getCount(); i++) {
                            DeviceInfo di = serverListAdapter.getItem(i);
                            // Devices are matched by comparing the UDN with DeviceInfo.name.
                            if (udn.equals(di.name)) {
                                int pos = mDeviceSpinner.getSelectedItemPosition();
                                serverListAdapter.remove(di);
                                // If the removed row was above the selection, the selection moves
                                // up one. If it was the selected row, the proxy moves to the row
                                // that now takes index i, or to null when the last row was
                                // removed. For example, removing row 1 of 3 while it is selected
                                // makes the former row 2 the proxy.
                                if (pos > i)
                                    mDeviceSpinner.setSelection(pos - 1);
                                else if (pos == i)
                                    mServerProxy = serverListAdapter.getCount() > i ? mControlPoint.getServer(serverListAdapter.getItem(i).name) : null;
                                // Only the first row with a matching UDN is removed.
                                break;
                            }
                        }

                    }
                });
            }
        };
        // Add listeners for devices added and removed. Receive a snapshot of
        // the current list of devices.
        for (UpnpControlPoint.ServerDevice sd : mControlPoint.addServerListener(mServerListener)) {
            if (!MusicBoxApplication.isOwnManufacturer(sd.getManufacturer())) {
                continue;
            }
            serverListAdapter.add(new DeviceInfo(sd));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless the dialog came from newInstance, so this line would
        // throw.
        isDownloading = getArguments().getBoolean("isDownloading");
        itemName = getArguments().getString("itemName");
        callback = (HighResAudioManagerCallback) getTargetFragment();
        // Back and outside taps don't dismiss the dialog; only the two buttons close it.
        this.setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.highres_audio_download_dialog, null);
        // Assumes the host activity is MainActivity, which supplies the UPnP control point.
        mActivity = (MainActivity)getActivity();
        mControlPoint = mActivity.getUpnpMediaManager();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(itemName);
        builder.setView(v);

        mDeviceSpinner = v.findViewById(R.id.torlemexServerSpinner);
        TextView msg = v.findViewById(R.id.dialogMsg);
        if (isDownloading){
            msg.setText(mActivity.getString(R.string.highres_download_progress_dialog_cancel));
            mDeviceSpinner.setVisibility(View.GONE);
        }else {
            msg.setText(mActivity.getString(R.string.highres_download_progress_dialog_start));
            this.populateDeviceSpinner();
        }


        String yes = this.getString(R.string.yes);
        builder.setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // mServerProxy can still be null here, for example in cancel mode or when no
                // server was selected.
                callback.onDialogConfirm(isDownloading,mServerProxy);
                dialog.dismiss();
            }
        });

        String no = this.getString(R.string.no);
        builder.setCancelable(false).setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // No closes the dialog without calling the callback.
                dialog.cancel();
            }
        });

        return builder.create();


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The server listener added by populateDeviceSpinner goes with the dialog.
        if (mServerListener != null)
            mControlPoint.removeServerListener(mServerListener);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes serverList directly, the list the adapter was built with.
        DeviceInfo currDevice = serverList.get(position);
        mServerProxy = mControlPoint.getServer(currDevice.name);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
