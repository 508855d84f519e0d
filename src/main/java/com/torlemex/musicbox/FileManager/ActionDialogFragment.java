/*
 * Shows a non-cancelable list of file operations for one or several selected file manager items
 * and reports the chosen operation to the target fragment as an integer action code. newInstance
 * packs the item and the flags into the arguments bundle. onCreate unpacks them and casts the
 * target fragment to ActionDialogListener, and onCreateDialog builds the option list from those
 * flags. A tapped label is mapped back to its code by comparing it with the same string resources,
 * so the list and that mapping must use matching resources.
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

public class ActionDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Codes passed to onActionSelected: this dialog sends 1 to 5, 9 and 10, while 6 to 8 are sent
     * by ImportDialogFragment.
     */
    public static final int ACTION_COPY = 1;
    public static final int ACTION_IMPORT = 2;
    public static final int ACTION_DETAILS = 3;
    public static final int ACTION_DELETE = 4;
    public static final int ACTION_INSTALL = 5;
    public static final int ACTION_IMPORT_MUSIC = 6;
    public static final int ACTION_IMPORT_VIDEO = 7;
    public static final int ACTION_IMPORT_IMAGES = 8;
    public static final int ACTION_CANCEL = 9;
    public static final int ACTION_RESTORE = 10;
    private static final String TAG = "FileMgrActionDialog";                          //For logging in android studio

    private ActionDialogListener listener;
    private FileMgrSyncResponse.FileItem fileItem;
    private boolean multiSelect = false;
    private boolean onUsb = false;
    private boolean isRestore = false;
    private boolean allowRestore = false;

    /**
     * Implemented by the target fragment, which gets one code for each item tap or Cancel press.
     */
    public interface ActionDialogListener {
        void onActionSelected(int action);
    }

    /**
     * singleFile is read only when multiSelect is false, for the title and the Install check; the
     * bundle keys here must match those read in onCreate.
     */
    public static ActionDialogFragment newInstance(FileMgrSyncResponse.FileItem singleFile, boolean multiSelect,
                                                   boolean onUsb, boolean isRestore, boolean allowRestore) {
        ActionDialogFragment frag = new ActionDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("multiSelect", multiSelect);
        args.putSerializable("fileItem", singleFile);
        args.putBoolean("onUsb", onUsb);
        args.putBoolean("isRestore", isRestore);
        args.putBoolean("allowRestore", allowRestore);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses and outside touches do not close the dialog, so it ends only through an
        // item tap or Cancel, and both of these call the listener.
        setCancelable(false);
        fileItem = (FileMgrSyncResponse.FileItem)getArguments().getSerializable("fileItem");
        multiSelect = getArguments().getBoolean("multiSelect");
        onUsb = getArguments().getBoolean("onUsb");
        isRestore = getArguments().getBoolean("isRestore");
        allowRestore = getArguments().getBoolean("allowRestore");

        try {
            // A target fragment that does not implement ActionDialogListener makes this cast fail,
            // and the exception is rethrown with a clearer message.
            listener = (ActionDialogFragment.ActionDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ArrayList<String> selTypesList = new ArrayList<>();
        // On USB, Restore appears only when both isRestore and allowRestore are true; otherwise
        // Import is shown, even in restore mode.
        if (onUsb) {
            if (isRestore && allowRestore) {
                selTypesList.add(getString(R.string.restore_dialog_option));        //Restore
            } else {
                selTypesList.add(getString(R.string.fileMgr_import));               //Import
            }
        }
        // Restore mode hides Copy, Delete and Install. Example: a single "song.apk" not on USB and
        // not in restore mode gets Copy, Delete, Install and Details, while several items on USB
        // with restore allowed get only Restore.
        if (!isRestore) {
            selTypesList.add(getString(R.string.fileMgr_copy));                 //Copy
            selTypesList.add(getString(R.string.fileMgr_delete));               //Delete
            // The multiSelect test comes first, so fileItem is never read for multi-selections;
            // the suffix match is case-sensitive, so a name ending in ".APK" gets no Install.
            if (!multiSelect && !fileItem.isDirectory() && fileItem.getName().endsWith(".apk")) {
                selTypesList.add(getString(R.string.fileMgr_install));          //Install .apk file
            }
        }
        if (!multiSelect) {
            selTypesList.add(getString(R.string.fileMgr_details));              //Details
        }

        final String[] selTypes = selTypesList.toArray(new String[selTypesList.size()]);

        builder.setTitle(multiSelect ? getString(R.string.fileMgr_multipleFiles) : fileItem.getName());
        int id = R.string.cancel;
        final String cancel = getString(id);

        // With -1 nothing is preselected, and a tap acts at once and dismisses the dialog, with no
        // confirm step.
        builder.setCancelable(false)
                .setSingleChoiceItems(selTypes, -1, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The label at which is compared with each resource string in
                                // turn, and the first match decides the code.
                                if (selTypes[which].equals(getString(R.string.fileMgr_import))) {
                                    listener.onActionSelected(ACTION_IMPORT);
                                } else if (selTypes[which].equals(getString(R.string.fileMgr_copy))) {
                                    listener.onActionSelected(ACTION_COPY);
                                } else if (selTypes[which].equals(getString(R.string.restore_dialog_option))) {
                                    listener.onActionSelected(ACTION_RESTORE);
                                } else if (selTypes[which].equals(getString(R.string.fileMgr_details))) {
                                    listener.onActionSelected(ACTION_DETAILS);
                                } else if (selTypes[which].equals(getString(R.string.fileMgr_delete))) {
                                    listener.onActionSelected(ACTION_DELETE);
                                } else if (selTypes[which].equals(getString(R.string.fileMgr_install))) {
                                    listener.onActionSelected(ACTION_INSTALL);
                                }
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(cancel, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.v(TAG, "Cancel");
                                // ACTION_CANCEL is sent before closing, so the target hears back
                                // even when nothing was chosen.
                                listener.onActionSelected(ACTION_CANCEL);
                                dialog.cancel();
                            }
                        });

        return builder.create();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
