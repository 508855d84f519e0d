/*
 * Shows a non-cancelable dialog whose title comes from the newInstance argument and that offers
 * one save choice plus a cancel button. Picking the list item reports SELECTION_SAVE to the target
 * fragment, which must implement RecordListDialogListener. Cancel closes the dialog without
 * telling the listener.
 */
package com.torlemex.musicbox.RecordListTracks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

public class RecordListDialog extends DialogFragment {
	private static final String TAG = "RecordListDialog";
	private static final String TITLE_KEY = "title";

    public final static int SELECTION_NONE = 0;
    public final static int SELECTION_SAVE = 1;

	private RecordListDialogListener listener;
    private String title = "";

	public interface RecordListDialogListener {
		void onChoiceSelected(int choice);
	}

    /**
     * The public no-argument constructor lets the framework recreate the dialog, and the title
     * then comes back from the saved arguments.
     */
    public RecordListDialog() {}

    public static RecordListDialog newInstance(String message) {
        RecordListDialog frag = new RecordListDialog();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, message);
       frag.setArguments(args);
        return frag;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setCancelable(false);
        // Arguments must be set, as newInstance does. A dialog built with only the constructor
        // fails here with a NullPointerException.
        title = getArguments().getString(TITLE_KEY);
		try {
			// Throws ClassCastException when the target fragment does not implement the listener.
			listener = (RecordListDialogListener)getTargetFragment();
		} catch(ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String[] playlistChoices = new String[] {
                "Save to media library, including all above.",
        };
        builder.setTitle(title);
		String cancel = getString(R.string.cancel);

		// The checked index of -1 starts with no item selected. Index 0, the only item, maps to
		// SELECTION_SAVE, and any other index would map to SELECTION_NONE. Selecting an item does
		// not close the dialog by itself.
		builder.setCancelable(false).setSingleChoiceItems(playlistChoices,
				-1 /* selected */, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                            default:
                                listener.onChoiceSelected(RecordListDialog.SELECTION_NONE);
                                break;

                            case 0:
                                listener.onChoiceSelected(RecordListDialog.SELECTION_SAVE);
						}
					}
				}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.v(TAG, "Cancel");
				// cancel closes the dialog without calling the listener, so the caller gets no
				// choice callback for a cancel.
				dialog.cancel();
			}
		});
		return builder.create();
	}

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
