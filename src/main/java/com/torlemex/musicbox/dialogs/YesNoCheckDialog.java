package com.torlemex.musicbox.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

/**
 * Yes/No dialog with a "do for all" check box.
 */
public class YesNoCheckDialog extends DialogFragment {
    /** Debug support */
    private static final String TAG = "YesNoCheckDialog";
    /** Tracks our listener */
    private YesNoCheckListener listener = null;
    /** Tracks the title for the dialog */
    private String title = null;
    /** Tracks the tag for identification */
    private String fragmentTag;

    /**
     * Default required no-args constructor.
     */
    public YesNoCheckDialog(){}

    /**
     * Only the title comes from the arguments Bundle; no message is shown.
     */
    public static YesNoCheckDialog newInstance() {
        return new YesNoCheckDialog();
    }

    public void setListener(YesNoCheckListener listener) {
        this.listener = listener;
    }

    public interface YesNoCheckListener {
        /**
         * accepted is true for Yes and false for No; checked is the box state at the moment of the
         * press, sent with either answer.
         */
        void onChoice(boolean accepted, boolean checked, String fragmentTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);    // disable dialog just being "dismissed", we want a button press
        Bundle args=getArguments();
        if (args != null) {
            title = args.getString("dlgTitle", null);
        }

        // The tag, or "" when shown without one, is sent back with every choice.
        fragmentTag = this.getTag();
        if (fragmentTag == null) fragmentTag = "";

        // The cast runs only when no listener was set, so a target that does not implement the
        // interface fails at creation.
        if (listener == null) {
            try {
                // Instantiate the listener so we can send events to the host
                listener = (YesNoCheckListener)getTargetFragment();
            } catch (ClassCastException e) {
                // The host fragment does not implement
                throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        if (title != null) dialogBuilder.setTitle(title);
        String yesText =  getString(R.string.yes);
        String noText =  getString(R.string.no);
        // The box is the dialog's only view; its state is read in the button handlers, not kept in
        // a field.
        final CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setText(getResources().getString(R.string.yesNoDialog_doForAll));
        // Back and outside touches do not close the dialog, so the listener always gets one
        // choice.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(yesText, (dialog, which) -> {
            listener.onChoice(true, checkBox.isChecked(), fragmentTag);
            dismiss();
        });
        dialogBuilder.setNegativeButton(noText, (dialog, which) -> {
            listener.onChoice(false, checkBox.isChecked(), fragmentTag);
            dismiss();
        });

        dialogBuilder.setView(checkBox);

        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
