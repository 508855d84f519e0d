package com.torlemex.musicbox.Backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

/**
 *     This Dialog is used by the user interface to execute a "backup now" request. <br>
 *     The dialog presents the user with a multi-choice list <br>
 *     The user selects the media contents types to be backed up. <br>
 *     Those selection(s) are returned to the calling client <br>
 *     using the BackupNowDialog.BackupSelectionListener interface <br>
 */
public class BackupNowDialog extends DialogFragment
{
    private static final String LOG_TAG = "BackupNowDialog";
    private BackupSelectionListener listener;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps do not dismiss the dialog; only OK or Cancel close it.
        this.setCancelable(false);
        try {
            // The listener is the target fragment, so the caller must set a target fragment that
            // implements BackupSelectionListener before showing this dialog.
            this.listener =  (BackupSelectionListener) getTargetFragment();
        }
        catch (ClassCastException e){
            // This exception is thrown when the calling fragment or context hasn't implemented the required interface
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "onCreateDialog");

        /* Use the Builder class for convenient dialog construction */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] optionList = new String[] {
                getString(com.torlemex.musicbox.R.string.fileMgr_backup_music),
                getString(com.torlemex.musicbox.R.string.fileMgr_backup_video),
                getString(com.torlemex.musicbox.R.string.fileMgr_backup_images)
        };

        // The index order matches optionList: 0 music, 1 video, 2 images. Passing null as the
        // checked items starts every box unchecked, which matches these false values.
        final boolean [] selectedItems = new boolean[]{false, false, false};

        builder.setTitle(getString(com.torlemex.musicbox.R.string.fileMgr_backup_media_select_dialog_title));
        builder.setCancelable(false).setMultiChoiceItems(optionList, null,
            new DialogInterface.OnMultiChoiceClickListener() {
                // indexSelected contains the index of item (of which checkbox checked)
                @Override
                public void onClick(DialogInterface dialog, int indexSelected,
                        boolean isChecked) {
                    selectedItems[indexSelected] = isChecked;
                }
            })
        .setPositiveButton(getString(com.torlemex.musicbox.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.v(LOG_TAG, "Ok");
                // Arguments go in the listener's parameter order. All three may be false if
                // nothing was ticked.
                listener.onBackupSelected(selectedItems[0], selectedItems[1], selectedItems[2]);
                dialog.dismiss();
            }
        })
        .setNegativeButton(getString(com.torlemex.musicbox.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.v(LOG_TAG, "Cancel");
                // Cancel reports nothing to the listener.
                dialog.cancel();
            }
        });

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static BackupNowDialog newInstance()
    {
        return new BackupNowDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * This interface is used by an AlertDialog client to return a backup selection to the user interface
     */
    public interface BackupSelectionListener
    {
        void onBackupSelected(boolean mediaTypeMusicBackup, boolean mediaTypeVideoBackup, boolean mediaTypeImagesBackup);
    }

}
