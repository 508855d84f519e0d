package com.torlemex.musicbox.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

/**
 * Dialog showing a message with an OK button.
 */
public class MessageDialog extends DialogFragment {
    /** Debug support */
    private static final String TAG = "MessageDialog";
    /** Tracks the title for the dialog */
    private String title = null;
    /** Tracks the message for the dialog */
    private String message = null;
    /** Tracks the Icon resource for title icon */
    private int iconRes = 0;

    /**
     * Default required no-args constructor.
     */
    public MessageDialog(){}

    /**
     * Title, message and icon come from the arguments Bundle read in onCreate.
     */
    public static MessageDialog newInstance() {
        return new MessageDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);    // disable dialog just being "dismissed", we want a button press
        Bundle args=getArguments();
        if (args != null) {
            title = args.getString("dlgTitle", null);
            message = args.getString("dlgMessage", null);
            // 0 means no icon; any other value is used as a drawable resource id.
            iconRes = args.getInt("dlgIcon", 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        if (title != null) dialogBuilder.setTitle(title);
        if (message != null) dialogBuilder.setMessage(message);
        if (iconRes != 0) dialogBuilder.setIcon(iconRes);
        String okText =  getString(R.string.ok);
        dialogBuilder.setCancelable(false);
        // Since the dialog cannot be cancelled otherwise, OK is the only way to close it; nobody
        // is told of the press.
        dialogBuilder.setPositiveButton(okText, (dialog, id) -> dialog.cancel());
        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
