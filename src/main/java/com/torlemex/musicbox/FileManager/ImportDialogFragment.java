/*
 * Offers music, video and images as import categories for the selected item or items, and reports
 * the choice through ActionDialogFragment's listener using its ACTION_IMPORT_ codes. newInstance
 * stores the item and the multi-select flag, and onCreate reads them back and casts the target
 * fragment. onCreateDialog builds a fixed three-entry list. Cancel only closes the dialog and
 * sends nothing to the listener.
 */
package com.torlemex.musicbox.FileManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.remoteactions.FileMgrSyncResponse;

import java.util.ArrayList;

public class ImportDialogFragment extends androidx.fragment.app.DialogFragment {
    private static final String TAG = "FileMgrImportDialog";                          //For logging in android studio
    /**
     * These keys must equal the literals used in newInstance ("file" and "multiSelect"), or
     * onCreate gets no stored value.
     */
    private static final String FILE_ARG = "file";
    private static final String MULTI_SELECT_ARG = "multiSelect";

    private ActionDialogFragment.ActionDialogListener listener;                     //Target fragment that receives the chosen action
    private FileMgrSyncResponse.FileItem fileItem;                                  //Details of file associated with the dialog
    private boolean multiSelect = false;                                            //True if multiple files are selected

    /**
     * singleFile is read only to title the dialog, and only when multiSelect is false.
     */
    public static ImportDialogFragment newInstance(FileMgrSyncResponse.FileItem singleFile, boolean multiSelect) {
        ImportDialogFragment frag = new ImportDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("multiSelect", multiSelect);
        args.putSerializable("file", singleFile);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Non-cancelable, so the dialog closes only through a category tap or the Cancel button.
        setCancelable(false);
        fileItem = (FileMgrSyncResponse.FileItem)getArguments().getSerializable(FILE_ARG);
        multiSelect = getArguments().getBoolean(MULTI_SELECT_ARG);

        try {
            // The target must implement ActionDialogListener, the same interface used by
            // ActionDialogFragment, so one fragment can receive codes from both dialogs.
            listener = (ActionDialogFragment.ActionDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ArrayList<String> selTypesList = new ArrayList<>();
        selTypesList.add(getString(R.string.fileMgr_importMusic));               //Import Music files
        selTypesList.add(getString(R.string.fileMgr_importVideo));               //Import Video files
        selTypesList.add(getString(R.string.fileMgr_importImages));              //Import Image files

        final String[] selTypes = selTypesList.toArray(new String[selTypesList.size()]);

        // A single item shows its own name as the title, while a multi-selection shows the shared
        // multiple-files string.
        builder.setTitle(multiSelect ? getString(R.string.fileMgr_multipleFiles) : fileItem.getName());
        int id = R.string.cancel;
        final String cancel = getString(id);

        builder.setCancelable(false)
                .setSingleChoiceItems(selTypes, -1, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list is fixed, so positions 0, 1 and 2 map to codes 6, 7 and
                                // 8; for example, tapping the second entry sends
                                // ACTION_IMPORT_VIDEO, which is 7.
                                if (selTypes[which].equals(getString(R.string.fileMgr_importMusic))) {
                                    listener.onActionSelected(ActionDialogFragment.ACTION_IMPORT_MUSIC);
                                } else if (selTypes[which].equals(getString(R.string.fileMgr_importVideo))) {
                                    listener.onActionSelected(ActionDialogFragment.ACTION_IMPORT_VIDEO);
                                } else if (selTypes[which].equals(getString(R.string.fileMgr_importImages))) {
                                    listener.onActionSelected(ActionDialogFragment.ACTION_IMPORT_IMAGES);
                                }

                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(cancel, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                 Log.v(TAG, "Cancel");
                                // No ACTION_CANCEL is sent here, so the target gets no callback
                                // when the user backs out.
                                dialog.cancel();
                           }
                        });

        return builder.create();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
