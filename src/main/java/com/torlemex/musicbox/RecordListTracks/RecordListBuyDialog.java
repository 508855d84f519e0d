/*
 * Asks the user to confirm saving recorded tracks, with the message and buttons chosen from the
 * arguments isDemo, isDummy, numOfTracks and numSelected. The choice goes back to a
 * BuyDialogListener as an int command: 0 for cancel, 1 for save in demo mode, 2 for any other
 * save. The listener is either set through setListener or taken from the target fragment in
 * onCreate.
 */
package com.torlemex.musicbox.RecordListTracks;

import androidx.annotation.NonNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

public class RecordListBuyDialog extends DialogFragment {
	private static final String TAG = "RecordListBuyDialog";

	private BuyDialogListener listener;

	private boolean demo = false;
    private boolean dummy = false;
    private int trackCount = 0;
    private int selectedCount = 0;

    public interface BuyDialogListener {
		public void onSaveChoice(int cmd);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Back presses and outside touches do not dismiss it, so the user leaves through a button,
        // and each button reports a choice.
        setCancelable(false);
        Bundle args = getArguments();
        // Without arguments the defaults stay: not demo, not dummy and zero counts, which shows
        // the none-selected message.
        if (args != null) {
            demo = args.getBoolean("isDemo");
            dummy = args.getBoolean("isDummy");
            trackCount = args.getInt("numOfTracks", 0);
            selectedCount = args.getInt("numSelected", 0);
        }
		// A listener passed through setListener before onCreate takes precedence. Otherwise the
		// target fragment must implement BuyDialogListener, or a ClassCastException is thrown.
		if (listener == null) {
			try {
				listener = (BuyDialogListener)getTargetFragment();
			} catch(ClassCastException e) {
				throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
			}
		}
	}

	@NonNull
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getContext().getString(R.string.record_saveTracks));
        String message;
        boolean showPositive;
        // Zero selected shows only the cancel button. The dummy case is checked next and shows its
        // own message with a save button. Otherwise the first line says all tracks were selected
        // or how many, for example 3 and 10 passed to the format string when 3 of 10 tracks are
        // chosen. A demo note or a save message formatted with the selected count follows.
        if (selectedCount == 0) {
            message = getContext().getString(R.string.record_noneSelected);
            showPositive = false;
        } else if (dummy) {
            message = getContext().getString(R.string.record_dummyTrack);
            showPositive = true;
        } else {
            String selectedStr = (selectedCount == trackCount) ?
                    getContext().getString(R.string.record_allSelected) :
                    getContext().getString(R.string.record_someSelected, selectedCount, trackCount);
            // The system line separator puts the selection summary and the demo or save text on
            // separate lines.
            message = selectedStr + System.getProperty("line.separator");
            if (demo)
                message += getContext().getString(R.string.record_demo);
            else
                message += getContext().getString(R.string.record_save, selectedCount);
            showPositive = true;
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        if (showPositive) {
            builder.setPositiveButton(
                getContext().getString(R.string.record_saveTracks),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(TAG, "Save tracks");
                            int cmd;
                            // Demo mode maps to command 1 and a normal save to 2. The cancel
                            // button sends 0.
                            if (demo)
                                cmd = 1;
                            else
                                cmd = 2;
                            listener.onSaveChoice(cmd);
                            dialog.dismiss();
                        }
                    });
        }
		// Cancel is always added, so even with nothing selected the user can close the dialog and
		// the listener hears 0.
		builder.setNegativeButton(
                getContext().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "Cancel");
                        listener.onSaveChoice(0);
                        dialog.dismiss();
                    }
        });
        return builder.create();
    }

    public static RecordListBuyDialog newInstance() {
    	return new RecordListBuyDialog();
    }

    public void setListener(BuyDialogListener listener) {
    	this.listener = listener;
    }
}
