/*
 * Shows a confirm/cancel alert for deleting one media item and passes the confirmed item to the
 * target fragment. newInstance serializes the item into the arguments. onCreate reads it back and
 * casts the target fragment to MediaItemListener, so the caller must set a target before the
 * dialog is shown. onCreateDialog picks the message by the item's subclass and titles the dialog
 * with its parent id; only the confirm button reaches the listener.
 */
package com.torlemex.musicbox.MediaView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

public class DeleteDialogFragment extends DialogFragment {
    private static final String MEDIA_ITEM_KEY = "mediaItem";
    private MediaItem mediaItem;
    private MediaItemListener listener;  // Host's content listener

    /*
     * Creates a delete confirmation dialog for the given media item
     */
    public static DeleteDialogFragment newInstance(MediaItem item) {
        DeleteDialogFragment f = new DeleteDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(MEDIA_ITEM_KEY, item );
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item is read from the arguments bundle rather than kept from newInstance, so it is
        // still available when the system recreates the fragment.
        mediaItem = (MediaItem)(getArguments().getSerializable(MEDIA_ITEM_KEY));

        try {
            // A target that does not implement MediaItemListener fails this cast when the dialog
            // is created, rather than later when the user confirms.
            listener = (MediaItemListener) getTargetFragment();
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String msg;
        // Genre and artist items get their own wording; every other item type falls through to the
        // generic delete message.
        if( mediaItem instanceof GenreItem)
            msg = getString(R.string.delete_dialog_msgGenre);
        else if( mediaItem instanceof ArtistItem)
            msg = getString(R.string.delete_dialog_msgArtist);
        else
            msg = getString(R.string.delete_dialog_msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Dialog d = builder.setTitle(mediaItem.getParentId())
                .setMessage(msg)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Album deletes set the shared static flag, so MediaSelectDialogFragment
                        // sends its next choice to onOperationFinished instead of applyAction,
                        // unless that dialog's onCreate overwrites the flag from its arguments.
                        if (mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_ALBUM)
                            MediaSelectDialogFragment.albumOption = true;
                        listener.deleteItem(mediaItem);
                        dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss();
                    }
                })
                .create();

        return d;
    }
}
