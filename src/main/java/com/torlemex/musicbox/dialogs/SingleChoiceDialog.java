package com.torlemex.musicbox.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

/**
 * Dialog offering a list of options of which one may be chosen.
 */
public class SingleChoiceDialog extends DialogFragment {
    /** Debug support */
    private static final String TAG = "ListDialog";
    /** Tracks our listener */
    private SingleChoiceListener listener = null;
    /** Tracks the title for the dialog */
    private String title = null;
    /** Tracks the message for the dialog */
    private String message = null;
    /** Tracks the selectable options for the dialog */
    private String[] options;
    /** Track the selected item at invocation, -1 if none selected on init */
    private int selectedIndex;
    /** Tracks the tag for identification */
    private String fragmentTag;

    /**
     * Default required no-args constructor.
     */
    public SingleChoiceDialog(){}

    /**
     * Title, message, options and preselected index come from the arguments Bundle read in
     * onCreate, not from setters.
     */
    public static SingleChoiceDialog newInstance() {
        return new SingleChoiceDialog();
    }

    /**
     * A listener set here takes precedence; without one, onCreate falls back to the target
     * fragment.
     */
    public void setListener(SingleChoiceListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the chosen option, or -1 when the dialog is cancelled.
     */
    public interface SingleChoiceListener {
        /**
         * selectedOption is an index into the options array, or -1 for Cancel; fragmentTag is the
         * dialog's tag, or "" when shown without one, so a host can tell several dialogs apart.
         */
        void onOptionSelected(int selectedOption, String fragmentTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);    // disable dialog just being "dismissed", we want a button press
        Bundle args=getArguments();
        if (args != null) {
            title = args.getString("dlgTitle", null);
            message = args.getString("dlgMessage", null);
            options = args.getStringArray("dlgOptionsArray");
            // A missing key gives -1, so no item starts checked.
            selectedIndex = args.getInt("dlgSelected", -1);
        }

        // The tag is read once here and sent back with every result.
        fragmentTag = this.getTag();
        if (fragmentTag == null) fragmentTag = "";

        // The cast runs only when no listener was set, so a target that does not implement the
        // interface fails at creation rather than on the first tap.
        if (listener == null) {
            try {
                // Instantiate the listener so we can send events to the host
                listener = (SingleChoiceListener)getTargetFragment();
            } catch (ClassCastException e) {
                // The calling fragment does not implement
                throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        if (title != null) dialogBuilder.setTitle(title);
        if (message != null) dialogBuilder.setMessage(message);
        if (options != null) {
            // Indexes past the end are reset so nothing is pre-checked; e.g. 3 options and index 5
            // gives -1.
            if (selectedIndex >= options.length) selectedIndex = -1;
            // A tap on an item reports it and closes at once; there is no OK button.
            dialogBuilder.setSingleChoiceItems(options, selectedIndex, (dialog, which) -> {
                listener.onOptionSelected(which, fragmentTag);
                dismiss();
            });
        }
        // Back and outside touches do not close the dialog, so the listener gets exactly one
        // result, from an item or from Cancel.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            // -1 tells a cancel apart from every valid index.
            listener.onOptionSelected(-1, fragmentTag);
            dismiss();
        });

        // Keep the soft keyboard hidden
        final Dialog dialog = dialogBuilder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Just use the standard processing, no custom saves/restores needed
    }
}
