/*
 * Shows a dialog that previews an artist artwork image from a local file path and, on OK, hands
 * that same path back to the target fragment through DialogClickListener. The path travels in the
 * fragment arguments set by newInstance. onAttach reads it, inflates the preview view and starts
 * the image load, so onCreateDialog can later drop the ready view into an AlertDialog. The target
 * fragment has to implement the listener, or attaching fails with a ClassCastException.
 */
package com.torlemex.musicbox.MediaView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;

import image2.ImageLoader;

public class ArtistArtworkDialog extends DialogFragment  {

    private static final String TAG = "ArtistArtworkDialog";
    /**
     * Bundle key under which newInstance stores the artwork path and onAttach reads it back.
     */
    private static final String ARG_KEY = "ARG_ARTIST_ARTWORK";

    // Listener to communicate button clicks
    private DialogClickListener listener = null;

    /**
     * Built in onAttach and reused by onCreateDialog as the dialog body, so it has to exist before
     * the dialog is created.
     */
    private View artworkView = null;
    private ImageView artworkImage = null;
    private String artworkPath = null;


    // interface to communicate button clicks to dialog listener
    public interface DialogClickListener {
        void onSaveArtwork(String artworkPath);
    }

    /**
     * Inflates with a null parent because AlertDialog.Builder attaches the view later, and caches
     * the image view that onAttach hands to the loader.
     */
    private View inflateArtworkView() {
        View RootView;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        RootView = inflater.inflate(R.layout.artist_artwork_edit, null);

        artworkImage = RootView.findViewById(R.id.artist_artworkImage);
        return RootView;
    }

    public static ArtistArtworkDialog newInstance(String artistArtworkPath) {
        ArtistArtworkDialog f = new ArtistArtworkDialog();

        // Supply the artwork path as an argument.
        Bundle args = new Bundle();
        // Keeping the path in the arguments bundle, not in a field, lets it survive when the
        // framework recreates the fragment.
        args.putString(ARG_KEY, artistArtworkPath);
        f.setArguments(args);

        return f;
    }

    /*!
     *  Builds the dialog content and loads the artwork image before attaching.
     */
    @Override
    public void onAttach(Context context) {
        Log.v(TAG, "onAttach");

        // Back-press and outside touches cannot dismiss the dialog, so only the two buttons close
        // it.
        setCancelable(false);

        // verify that the target fragment implements the callback interface
        try {
            // The cast fails when the target fragment does not implement the listener, and the
            // catch rethrows it with a clearer message.
            listener = (ArtistArtworkDialog.DialogClickListener) getTargetFragment();
        } catch (ClassCastException e) {
            // The target fragment doesn't implement the interface, throw exception
            throw new ClassCastException("ArtistArtworkDialog:onCreateDialog - Calling fragment must implement DialogClickListener interface");
        }

        artworkView = inflateArtworkView();


        Bundle bundle = getArguments();
        artworkPath = bundle.getString(ARG_KEY);

        // Turns the stored path into a file: URI, for example /sdcard/a.jpg becomes
        // file:/sdcard/a.jpg.
        ImageLoader.load(artworkImage, "file:"+  artworkPath);


        super.onAttach(context);
    }

    /**
     * The system calls this only when creating the layout in a dialog.
     */
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(MusicBoxApplication.getAppContext().getString(R.string.artist_artwork_save_dialog_title));
        builder.setView(artworkView);

        setCancelable(false);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v(TAG, "Ok");
                // Returns the path that came in through the arguments, because the dialog saves
                // nothing itself.
                listener.onSaveArtwork(artworkPath);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v(TAG, "Cancel");
                // Cancel closes the dialog without calling the listener.
                dialog.cancel();
            }
        });

        // Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
        return alertDialog;
    }


    //! Creates an instance without arguments
    public static ArtistArtworkDialog newEmptyInstance() {
        return new ArtistArtworkDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
