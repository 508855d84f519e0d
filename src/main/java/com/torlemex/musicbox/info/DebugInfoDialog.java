/*
 * Full-screen form that collects a name, a description and a save-name choice and sends them to
 * one server device as an InfoRemoteAction. onCreate reads the device udn and the "send" flag from
 * the arguments and resolves the remote action proxy the same way DebugDialog does. When the
 * dialog appears, it queues an operation 0 request, and the InfoResponse to it fills the name
 * field on the UI thread. OK sends operation 2 when "send" is true and 1 otherwise, except that
 * one fixed name instead marks the application as crashed and tells the target fragment through
 * DebugDialogNotifyListener. Without a proxy no request is sent.
 */
package com.torlemex.musicbox.info;

import androidx.annotation.NonNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.InfoRemoteAction;
import com.torlemex.musicbox.remoteactions.InfoResponse;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

public class DebugInfoDialog extends androidx.fragment.app.DialogFragment implements MediaRemoteActionProxy.RemoteResponseCallback {

    private static final String TAG = "DebugInfoDialog";

    public interface DebugDialogNotifyListener {
        void onDeveloperModeEnabled();
    }

    private EditText nameEdit;

    private String udn = null;
    private boolean updateExisting = false;
    private MediaRemoteActionProxy remoteProxy = null;
    private DebugDialogNotifyListener notifyListener = null;
    /**
     * Refers to this dialog itself, so the anonymous show listener can pass it as the response
     * callback.
     */
    private MediaRemoteActionProxy.RemoteResponseCallback listener;
    /**
     * onResponse posts to this activity with runOnUiThread; if the dialog was never built it stays
     * null and the response is dropped.
     */
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        Bundle args = this.getArguments();
        if (args != null) {
            this.udn = args.getString("udn", null);
            updateExisting = args.getBoolean("send");
        }
        try {
            // A missing target fragment casts to null. A target of another type is logged and
            // notifyListener stays null, so the fixed-name path then only sets the crash flag.
            notifyListener = (DebugDialogNotifyListener) this.getTargetFragment();
        } catch (ClassCastException e) {
            Log.e(TAG, "onCreate ClassCastException: Calling fragment should implement DebugDialogNotifyListener interface");
        }

        listener = this;

        if (udn != null) {
            UpnpControlPoint cp;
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

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.debug_info_dialog, (ViewGroup) getActivity().findViewById(R.id.debugInfo));

        // nameEdit is a field because onResponse fills it later; the other two fields are only
        // read by the OK handler.
        nameEdit = view.findViewById(R.id.dbgInfo_name);
        final EditText descriptionEdit = view.findViewById(R.id.dbgInfo_description);
        final CheckBox saveNameCheck = view.findViewById(R.id.dbgInfo_saveName);

        activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dbgInfo_title));
        builder.setView(view);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The name check ignores case; any other name, including an empty one, sends the
                // form.
                if (!nameEdit.getText().toString().equalsIgnoreCase("examplecorp developer")) {
                    InfoRemoteAction infoRemoteAction = new InfoRemoteAction(5);
                    infoRemoteAction.setUserName(nameEdit.getText().toString());
                    infoRemoteAction.setDescription(descriptionEdit.getText().toString());
                    infoRemoteAction.setSaveUserName(saveNameCheck.isChecked());
                    // The operation follows the "send" argument: DebugDialog's send item gives 2,
                    // and its collect item gives 1.
                    if (updateExisting) {
                        infoRemoteAction.setOperation(2);
                    } else {
                        infoRemoteAction.setOperation(1);
                    }
                    if (remoteProxy != null) {
                        // Sent without a response callback, unlike the name request in onShow.
                        remoteProxy.startRemoteAction(infoRemoteAction);
                    }
                } else {
                    MusicBoxApplication.setAppCrashed(true);
                    if (notifyListener != null) {
                        notifyListener.onDeveloperModeEnabled();
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        // Copies the dialog's window attributes and widens them to fill the screen; they are
        // applied in onShow, once the window exists on screen.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {

                dialog.getWindow().setAttributes(layoutParams);

                // request the stored user name from the device
                InfoRemoteAction infoRemoteAction = new InfoRemoteAction(5);
                infoRemoteAction.setOperation(0);
                if (remoteProxy != null) {
                    // addRemoteAction with this callback returns the reply through onResponse.
                    remoteProxy.addRemoteAction(infoRemoteAction, listener);
                }
            }
        });

        return dialog;
    }

    @Override
    public void onResponse(RemoteResponse response) {
        if (response instanceof InfoResponse) {
            InfoResponse nameResponse = (InfoResponse) response;
            // Only the reply to operation 0 carries the stored name; other InfoResponses and other
            // response types are ignored.
            if (nameResponse.getOperation() == 0) {
                final String userName = nameResponse.getUserName();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Moving the cursor to the end lets the user add to the fetched name
                            // directly.
                            nameEdit.setText(userName);
                            nameEdit.setSelection(nameEdit.getText().length());
                        }
                    });
                }

            }
        }
    }

    public static DebugInfoDialog newInstance() {
        return new DebugInfoDialog();
    }
}
