/*
 * Shows a non-cancelable dialog where the user edits a track's title, artist, track number, track
 * total and genre. It reports the result to a listener taken from the target fragment. The
 * starting values come from the fragment arguments in onCreate, and onCreateDialog copies them
 * into the text fields. The OK and Cancel buttons read the fields back and call the listener along
 * with the fragment's tag, so one listener can tell several of these dialogs apart.
 */
package com.torlemex.musicbox.mediaEdit;

import androidx.annotation.NonNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

public class MusicEditDialogFragment extends DialogFragment {

    private static final String TAG = "MusicEditDialog";

    /**
     * Implemented by the caller. Cancel delivers null for all five text values, and OK delivers
     * the edited strings; in both cases the last argument is this dialog's tag.
     */
    public interface MusicEditListener {
        public void onMusicEdited(String trackTitle, String artist, String trackNoValue, String trackNoTotal, String genre, String tag);
    }

    /**
     * Filled once in onCreate from the target fragment, so the caller must call setTargetFragment
     * before showing the dialog.
     */
    private MusicEditListener listener = null;

    private TextView trackTitleView;
    private TextView artistView;
    private TextView trackNoValueView;
    private TextView trackNoTotalView;
    private TextView genreView;
    /**
     * Start values for the text fields. They default to "", and the OK handler overwrites them
     * with what the user typed.
     */
    private String trackTitle = "";
    private String artist = "";
    private String trackNoValue = "";
    private String trackNoTotal = "";
    private String genre = "";
    /**
     * The fragment tag, echoed back to the listener. Null is turned into "" so the callback never
     * gets a null tag.
     */
    private String dialogTag;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches cannot dismiss the dialog, so it closes only through
        // the OK or Cancel buttons.
        setCancelable(false);

        // An argument key that is missing falls back to "", which leaves that field empty.
        Bundle args = getArguments();
        if(args != null) {
            artist = args.getString("artist", "");
            trackNoValue = args.getString("trackNoValue", "");
            trackNoTotal = args.getString("trackNoTotal", "");
            genre = args.getString("genre", "");
        }

        dialogTag = getTag();
        if(dialogTag == null) {
            dialogTag = "";
        }

        if(listener == null) {
            try {
                // Casting a null target fragment does not throw, so a missing target leaves
                // listener null. A target of the wrong type fails here at creation, not later at
                // click time.
                listener = (MusicEditListener) getTargetFragment();
            } catch (ClassCastException ex) {
                throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View markerEditView = getActivity().getLayoutInflater().inflate(R.layout.music_edit_dialog, null);

        trackTitleView = (TextView) markerEditView.findViewById(R.id.musicEditDialog_trackTitle);
        artistView = (TextView) markerEditView.findViewById(R.id.musicEditDialog_artist);
        trackNoValueView = (TextView) markerEditView.findViewById(R.id.musicEditDialog_trackNoValue);
        trackNoTotalView = (TextView) markerEditView.findViewById(R.id.musicEditDialog_trackNoTotal);
        genreView = (TextView) markerEditView.findViewById(R.id.musicEditDialog_genre);
        // The fields are filled from the values read in onCreate. trackTitle stays "" unless it
        // was set some other way.
        trackTitleView.setText(trackTitle);
        artistView.setText(artist);
        trackNoValueView.setText(trackNoValue);
        trackNoTotalView.setText(trackNoTotal);
        genreView.setText(genre);

        AlertDialog.Builder markerBuilder = new AlertDialog.Builder(getActivity());
        markerBuilder.setView(markerEditView);
        markerBuilder.setTitle(getString(R.string.musicEdit_dialogTitle));

        final String okTitle = getString(R.string.ok);
        final String cancelTitle = getString(R.string.cancel);

        //Alert Dialog: OK button
        markerBuilder.setCancelable(false).setPositiveButton(okTitle, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // Every field is read back into the member strings before the callback, and all
                // values are delivered as plain text with no validation.
                trackTitle = trackTitleView.getText().toString();
                artist = artistView.getText().toString();
                trackNoValue = trackNoValueView.getText().toString();
                trackNoTotal = trackNoTotalView.getText().toString();
                genre = genreView.getText().toString();

                // With an empty title the listener is not called, but the AlertDialog button still
                // closes the dialog, so the edit is dropped without any callback.
                if(!trackTitle.isEmpty()) {
                    listener.onMusicEdited(trackTitle, artist, trackNoValue, trackNoTotal, genre, dialogTag);
                }
            }
        }).setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel is signalled by nulls, not by a separate callback.
                listener.onMusicEdited(null, null, null, null, null, dialogTag);
            }
        });

        return markerBuilder.create();
    }

    /**
     * Returns a bare instance. The caller has to attach the arguments Bundle and the target
     * fragment before showing it.
     */
    public static MusicEditDialogFragment newInstance() {
        return new MusicEditDialogFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
