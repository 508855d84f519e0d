package com.torlemex.musicbox.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

/**
 * Asks for the current PIN code (hidden when none is set, "dlgHideOld") and the new one twice,
 * then hands all three to the target fragment. "dlgMessage" says what to do.
 */
public class PinCodeDialogFragment extends DialogFragment {

    public interface DialogClickListener {
        void onPinCodeEntered(String oldPin, String newPin, String newPin2, String tag);
    }

    public static PinCodeDialogFragment newInstance() {
        return new PinCodeDialogFragment();
    }

    private EditText pinField(LinearLayout layout, int hint) {
        EditText field = new EditText(getActivity());
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        field.setHint(hint);
        layout.addView(field);
        return field;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText oldPin = pinField(layout, R.string.settings_pincodeOldHint);
        if (args.getBoolean("dlgHideOld", false))
            oldPin.setVisibility(EditText.GONE);
        final EditText newPin = pinField(layout, R.string.settings_pincodeNewHint);
        final EditText newPin2 = pinField(layout, R.string.settings_pincodeRepeatHint);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_pincodeTitle)
                .setMessage(args.getString("dlgMessage"))
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getTargetFragment() instanceof DialogClickListener) {
                            ((DialogClickListener) getTargetFragment()).onPinCodeEntered(oldPin.getText().toString(),
                                    newPin.getText().toString(), newPin2.getText().toString(), getTag());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
