/*
 * Dialog fragment with a fixed title, a message and one OK button, which hands control back to the
 * host activity when pressed.
 */
package com.torlemex.musicbox.Config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

/**
 * Explains why the app asks for storage access. When it is dismissed the host activity, a
 * PermissionsListener, asks for the permissions again.
 */
public class PermissionsDialog extends DialogFragment {

    public interface PermissionsListener {
        void onPermissionsExplained();
    }

    public static PermissionsDialog newInstance() {
        // Takes no arguments; everything the dialog shows comes from string resources.
        return new PermissionsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Marked not cancelable, so back presses and outside taps don't close it and the OK button
        // is the only way out.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permissions_title)
                .setMessage(R.string.permissions_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Skips the callback when the activity is null or doesn't implement
                        // PermissionsListener; the dialog closes either way.
                        if (getActivity() instanceof PermissionsListener)
                            ((PermissionsListener) getActivity()).onPermissionsExplained();
                    }
                })
                .create();
    }
}
