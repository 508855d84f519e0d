package com.torlemex.musicbox.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

/**
 * Dialog asking the user for a line of text or a number.
 */
public class StringInputDialog extends DialogFragment {
    /** Debug support */
    private static final String TAG = "StringInputDialog";
    // Captures input editing in onSaveInstanceState
    private EditText inputField;
    private StringInputListener listener = null;
    private String title = null;
    private String message = null;
    private String defaultText = "";
    private String fragmentTag;
    private boolean numericInput = false;
    /**
     * Text retained across recreation; null on first creation, which onCreateDialog uses to choose
     * between the default text and the restored text.
     */
    private String savedInput;

    /**
     * Default required no-args constructor.
     */
    public StringInputDialog(){}

    public static StringInputDialog newInstance() {
        return new StringInputDialog();
    }

    /**
     * A listener set here takes precedence; without one, onCreate falls back to the target
     * fragment.
     */
    public void setListener(StringInputListener listener) {
        this.listener = listener;
    }

    /** Receives the entered text, or null when the dialog is cancelled. */
    public interface StringInputListener {
        /**
         * On OK, input is the field text, possibly empty; it is null only on Cancel, so an empty
         * entry and a cancel differ.
         */
        void onInputEntered(String input, String fragmentTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);    // disable dialog just being "dismissed", we want a button press
        Bundle args=getArguments();
        if (args != null) {
            title = args.getString("dlgTitle", null);
            message = args.getString("dlgMessage", null);
            defaultText = args.getString("dlgDefaultTxt", "");
            // A missing flag reads false, giving plain text input.
            numericInput = args.getBoolean("dlgNumberInput");
        }

        // set assumed/expected to be null at startup
        savedInput = null;
        // replace the null assumption if restoring
        if (savedInstanceState != null) {
            // Picks up the text stored under "inputStr" by onSaveInstanceState.
            savedInput = savedInstanceState.getString("inputStr");
        }

        fragmentTag = this.getTag();
        if (fragmentTag == null) fragmentTag = "";

        if (listener == null) {
            try {
                // Instantiate the listener so we can send events to the host
                listener = (StringInputListener)getTargetFragment();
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
        inputField = new EditText(getActivity());
        // if called initially
        int softInputMode;
        // First showing: the default text is selected on focus, so typing replaces it.
        if (savedInput == null) {
            inputField.setText(defaultText);
            inputField.setSelectAllOnFocus(true);
            if ("PLATO".equals(Build.BOARD) && (message != null) && (message.length() >= 50)) {
                // long message on PLATO boards: keep the soft keyboard hidden
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
            } else {
                // show the soft keyboard, but not in fullscreen mode
                inputField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            }
        } else {
            // On restore the typed text is shown as is, not selected, with the keyboard left
            // hidden.
            inputField.setText(savedInput);
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        }

        // Numeric mode only limits the keyboard; the result is still passed back as a String.
        if (numericInput) {
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        dialogBuilder.setView(inputField);

        String okText =  getString(R.string.ok);
        String cancelText =  getString(R.string.cancel);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(okText, (dialog, which) -> {
            String input = inputField.getText().toString();
            listener.onInputEntered(input, fragmentTag);
            dismiss();
        });
        dialogBuilder.setNegativeButton(cancelText, (dialog, id) -> {
            listener.onInputEntered(null, fragmentTag);
            dismiss();
        });

        final Dialog dialog = dialogBuilder.create();
        // Set after create(), once the dialog has a window to apply the mode to.
        dialog.getWindow().setSoftInputMode(softInputMode);
        // position the cursor at the END of the default or retained input text
        inputField.setSelection(inputField.getText().length());
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current text so a recreated dialog shows what was typed rather than the
        // default text.
        outState.putString("inputStr", inputField.getText().toString());
        super.onSaveInstanceState(outState);
    }
}
