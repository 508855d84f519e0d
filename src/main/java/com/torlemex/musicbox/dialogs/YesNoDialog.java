package com.torlemex.musicbox.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

/**
 * Yes/No (or OK/Cancel) dialog showing a message or a list of items.
 */
public class YesNoDialog extends DialogFragment {
    /** Debug support */
    private static final String TAG = "YesNoDialog";
    /** Tracks our listener */
    private YesNoListener listener = null;
    /** Tracks the title for the dialog */
    private String title = null;
    /** Tracks the message for the dialog */
    private String message = null;
    /** Tracks the items for the dialog */
    private CharSequence[] items = null;
    /** Tracks OK/Cancel variation */
    private boolean okCancel = false;
    /** For the positive button */
    private String yesText;
    /** For the negative button */
    private String noText;
    /** Tracks the tag for identification */
    private String fragmentTag;

    /**
     * Default required no-args constructor.
     */
    public YesNoDialog(){}

    /**
     * Title, message, items, labels and the OK/Cancel flag come from the arguments Bundle read in
     * onCreate.
     */
    public static YesNoDialog newInstance() {
        return new YesNoDialog();
    }

    public void setListener(YesNoListener listener) {
        this.listener = listener;
    }

    public interface YesNoListener {
        /**
         * yes is true for the positive button and false for the negative one; tag is the fragment
         * tag, or "" when shown without one.
         */
        void onResult(boolean yes, String tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);    // disable dialog just being "dismissed", we want a button press
        Bundle args=getArguments();
        if (args != null) {
            title = args.getString("dlgTitle", null);
            // When this list is present it is shown instead of the message.
            items = args.getCharSequenceArray("dlgMessageBackupRestore");
            message = args.getString("dlgMessage", null);
            okCancel = args.getBoolean("dlgOkCancel");
            // Button labels fall back to the yes/no strings when the keys are absent.
            yesText = args.getString("yes", getString(R.string.yes));
            noText = args.getString("no", getString(R.string.no));
        } else {
            // assign default
            yesText = getString(R.string.yes);
            noText = getString(R.string.no);
        }

        fragmentTag = this.getTag();
        if (fragmentTag == null) fragmentTag = "";

        // The cast runs only when no listener was set, so a target that does not implement the
        // interface fails at creation.
        if (listener == null) {
            try {
                // Instantiate the listener so we can send events to the host
                listener = (YesNoListener)getTargetFragment();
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
        if (items != null) {
            // The null click listener leaves the items for reading only; tapping one reports
            // nothing.
            dialogBuilder.setItems(items, null);
        } else {
            if (message != null) dialogBuilder.setMessage(message);
        }
        // OK/Cancel overrides any labels passed in the arguments.
        if (okCancel) {
            yesText = getString(R.string.ok);
            noText = getString(R.string.cancel);
        }
        // Back and outside touches do not close the dialog, so one of the two buttons must report
        // a result.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(yesText, (dialog, id) -> {
            listener.onResult(true, fragmentTag);
            dismiss();
        });
        dialogBuilder.setNegativeButton(noText, (dialog, id) -> {
            listener.onResult(false, fragmentTag);
            dismiss();
        });

        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
