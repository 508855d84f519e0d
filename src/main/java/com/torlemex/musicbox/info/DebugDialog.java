/*
 * Menu dialog for one server device, identified by the "udn" argument and labelled by the
 * "friendlyName" argument. onCreate looks up the device through the OpenHomeStack control point
 * and keeps its remote action proxy only when the device reports a remote action version above 0.
 * The first two menu items open a DebugInfoDialog with "send" set to false or true; the third
 * starts an InfoRemoteAction with operation 3 directly. Without a proxy the delete item does
 * nothing, and every choice closes the menu.
 */
package com.torlemex.musicbox.info;

import androidx.annotation.NonNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.InfoRemoteAction;

public class DebugDialog extends androidx.fragment.app.DialogFragment {

    private static final String TAG = "DebugDialog";

    private String friendlyName = null, udn = null;
    private MediaRemoteActionProxy remoteProxy = null;

    /**
     * Passes udn and the send flag as arguments, along with this dialog's target fragment, so
     * DebugInfoDialog can notify the same fragment.
     */
    private void showDebugInfoDialog(boolean update) {
        Bundle b = new Bundle();

        b.putString("udn", udn);
        b.putBoolean("send", update);

        DebugInfoDialog debugInfoDialog = DebugInfoDialog.newInstance();
        debugInfoDialog.setArguments(b);
        debugInfoDialog.setTargetFragment(getTargetFragment(), 0);
        debugInfoDialog.show(getFragmentManager(), "debugInfoDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        Bundle args = getArguments();
        if (args != null) {
            friendlyName = args.getString("friendlyName", null);
            udn = args.getString("udn", null);
        }

        if (udn != null) {
            UpnpControlPoint cp;
            // A null control point, an unknown udn or a device without remote actions leaves
            // remoteProxy null, which turns the delete item into a no-op.
            if ((cp = OpenHomeStack.peekInstance().getControlPoint()) != null) {
                if (udn != null) {
                    UpnpControlPoint.ServerDevice device = cp.getServer(udn);
                    if (device != null && device.getRemoteActionVersion() > 0)
                        remoteProxy = device.getRemoteActionProxy();
                }
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers

        String[] array = getResources().getStringArray(R.array.debug_menu_options);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // friendlyName fills the title's format argument and is null if it was not passed.
        builder.setTitle(getString(R.string.debug_logs_title, friendlyName));


        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Menu positions follow the order of the debug_menu_options string array, so reordering
        // that array changes which action each index runs.
        builder.setSingleChoiceItems(array, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Log.d(TAG, "onClick: collect log");
                        showDebugInfoDialog(false);
                        break;
                    case 1:
                        Log.d(TAG, "onClick: send log");
                        showDebugInfoDialog(true);
                        break;
                    case 2:
                        Log.d(TAG, "onClick: delete logs");
                        InfoRemoteAction infoRemoteAction = new InfoRemoteAction(5);
                        // operation 3: delete logs on the device
                        infoRemoteAction.setOperation(3);
                        if (remoteProxy != null) {
                            remoteProxy.startRemoteAction(infoRemoteAction);
                        }
                        break;
                }
                // Dismisses after any choice, including an index that matches no case.
                dialog.dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public static DebugDialog newInstance() {
        return new DebugDialog();
    }


}
