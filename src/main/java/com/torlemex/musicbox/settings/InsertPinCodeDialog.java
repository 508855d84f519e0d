/*
 * Asks for a numeric PIN, shown as dots and capped at 4 characters, and hands it to a
 * PinCodeListener on confirm. The Confirm button starts disabled and is enabled only when the text
 * reaches MIN_PIN_LENGTH, so only exactly 4 digits can be confirmed. The listener is the host
 * activity, set in onAttach. When newInstance was called with fromFragment true, onCreate, which
 * runs after onAttach, replaces it with the target fragment.
 */
package com.torlemex.musicbox.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

public class InsertPinCodeDialog extends DialogFragment implements TextWatcher {
    private static final String TAG = "InsertPinCodeDialog";
    private static final String KEY_FROM_FRAGMENT = "fromFragment";
    /**
     * Equal to the LengthFilter cap in onCreateDialog, so Confirm needs exactly 4 characters.
     */
    private static final int MIN_PIN_LENGTH = 4;
    /**
     * Static, so all instances share it; it is cleared on detach. Whichever instance attached
     * last wins.
     */
    private static PinCodeListener pinCodeListener = null;

    public static InsertPinCodeDialog newInstance(boolean fromFragment) {
        InsertPinCodeDialog dialog = new InsertPinCodeDialog();

        Bundle args = new Bundle();
        // Read back in onCreate to choose the target fragment as the listener.
        args.putBoolean(KEY_FROM_FRAGMENT, fromFragment);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void afterTextChanged(Editable s) {
        Dialog dialog = getDialog();
        // Skipped until the AlertDialog exists.
        if (dialog instanceof AlertDialog) {
            Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            if (s.length() < MIN_PIN_LENGTH) {
                positiveButton.setEnabled(false);
            } else {
                positiveButton.setEnabled(true);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the cast fails, the error is logged and the listener keeps its previous value.
            pinCodeListener = (PinCodeListener) activity;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Calling activity must implement DialogOptionClickListener interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pinCodeListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // When fromFragment is true, the target fragment replaces the activity set in
            // onAttach.
            if (this.getArguments().getBoolean(KEY_FROM_FRAGMENT)) {
                pinCodeListener = (PinCodeListener) getTargetFragment();
            }
        } catch (ClassCastException ex) {
            Log.e(TAG, "Calling fragment must implement DialogOptionClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        // Number keypad with password variation; the transformation method below masks the digits.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance()); // Show as dots
        editText.addTextChangedListener(this);

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(4);
        editText.setFilters(FilterArray);

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.settings_pincode_dialog_title))
                .setMessage(getString(R.string.settings_pincode_dialog_msg))
                .setView(editText)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (pinCodeListener != null) {
                            // With no listener the PIN is dropped, but the dialog still closes.
                            pinCodeListener.onPinCodeEntered(editText.getText().toString());
                        }
                        dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();

        // The button exists only once the dialog is shown, and the text starts empty, which
        // afterTextChanged never reports. So Confirm is disabled here.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(false);
            }
        });

        return alertDialog;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
