/*
 * Builds an alert dialog that states how many credits remain, using a plural string resource
 * picked by the count. The count travels in the fragment's arguments bundle, which the factory
 * method fills, so it is still there when the system recreates the fragment. With no arguments the
 * dialog shows 0.
 */
package com.torlemex.musicbox.inAppBilling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

/** Shows how many track credits are left. */
public class ViewCreditDialog extends DialogFragment {

    /**
     * Use this instead of the constructor: the framework rebuilds a DialogFragment through its
     * no-argument constructor and restores only its arguments.
     */
    public static ViewCreditDialog newInstance(int credit) {
        ViewCreditDialog dialog = new ViewCreditDialog();
        Bundle args = new Bundle();
        args.putInt("credit", credit);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int credit = getArguments() != null ? getArguments().getInt("credit") : 0;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_viewCredit)
                .setMessage(getResources().getQuantityString(R.plurals.iab_credit, credit, credit))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
