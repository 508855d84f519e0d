/*
 * Non-cancelable dialog fragment that lets the user pick one product label from a list; the host
 * activity must implement AddCreditListener and receives the chosen index. The labels come from
 * the "products" string array in the fragment arguments, read in onCreate before onCreateDialog
 * builds the list. With no labels, the dialog shows a waiting message instead. Picking an item
 * reports it and dismisses the dialog; Cancel only cancels, with no callback.
 */
package com.torlemex.musicbox.inAppBilling;

import androidx.annotation.NonNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.torlemex.musicbox.R;

public class AddCreditDialog extends androidx.fragment.app.DialogFragment {
    public interface AddCreditListener {
        void onItemSelected(int position);
    }

    private static final String TAG = "AddCreditDialog";
    private String[] products = null;
    private AddCreditListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows the cast failure, so a host without AddCreditListener fails on attach
            // rather than at the first selection.
            listener = (AddCreditListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with setCancelable(false) on the builder, this keeps back presses and outside
        // touches from closing the dialog; only a choice or Cancel closes it.
        setCancelable(false);
        Bundle args = this.getArguments();
        if (args != null) {
            this.products = args.getStringArray("products");
        }

    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.iab_addCredit);
        if (this.products == null || this.products.length == 0) {
            builder.setMessage(R.string.iab_waitingForStore);
        } else {
            // A value of -1 leaves no item checked at first; which is the index into products and
            // is passed on unchanged.
            builder.setSingleChoiceItems(this.products, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.v(TAG, "Selected item " + which + ", " + products[which]);
                    listener.onItemSelected(which);
                    AddCreditDialog.this.dismiss();
                }
            });
        }
        builder.setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.v(TAG, "Cancel");
                        dialog.cancel();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Returns a fragment with no arguments; unless a "products" array is set through setArguments,
     * onCreateDialog shows the waiting message.
     */
    public static AddCreditDialog newInstance() {
        AddCreditDialog frag = new AddCreditDialog();
        return frag;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
