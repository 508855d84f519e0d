package com.torlemex.musicbox.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog showing an indeterminate progress indicator.
 */
public class ProgressBarDialog extends DialogFragment {
    /** Debug support */
    private static final String TAG = "ProgressBarDialog";
    /** Tracks the title for the dialog */
    private String title = null;
    /** Tracks the message for the dialog */
    private String message = null;

    /**
     * Default required no-args constructor.
     */
    public ProgressBarDialog(){}

    public static ProgressBarDialog newInstance() {
        return new ProgressBarDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);    // disable dialog just being "dismissed", we want a button press
        Bundle args=getArguments();
        if (args != null) {
            title = args.getString("dlgTitle", null);
            message = args.getString("dlgMessage", null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Indeterminate (true) and not cancelable (false), with no buttons, so it stays up until
        // the host dismisses this fragment; a null title or message is passed straight on.
        return ProgressDialog.show(getActivity(), title, message, true, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Just use the standard processing, no custom saves/restores needed
    }
}
