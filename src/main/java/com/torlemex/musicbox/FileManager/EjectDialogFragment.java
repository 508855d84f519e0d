/*
 * Lets the user pick which USB mount point to eject, then hands the chosen path to the target
 * fragment, or null on Cancel. newInstance stores the paths in the arguments, and onCreate reads
 * them back and casts the target fragment to EjectDialogListener. onCreateDialog turns each known
 * mount path into a port label at the same index, so the tapped position maps straight back to its
 * path.
 */
package com.torlemex.musicbox.FileManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.torlemex.musicbox.R;

import java.util.ArrayList;

public class EjectDialogFragment extends androidx.fragment.app.DialogFragment {
    private static final String TAG = "FileMgrEjectDialog";                          //For logging in android studio
    public interface EjectDialogListener {
        void onEjectPortChosen(String ejectPort);
    }
    private EjectDialogListener listener;
    private ArrayList<String> ejectPaths;

    public static EjectDialogFragment newInstance(ArrayList<String> ejectPaths) {
        EjectDialogFragment frag = new EjectDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("ejectPaths", ejectPaths);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Non-cancelable, so the dialog closes only through a port tap or Cancel, and both of
        // these notify the listener.
        setCancelable(false);
        ejectPaths = getArguments().getStringArrayList("ejectPaths");

        try {
            // A target fragment that does not implement EjectDialogListener makes this cast fail,
            // and the exception is rethrown with a clearer message.
            listener = (EjectDialogFragment.EjectDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ArrayList<String> selTypesList = new ArrayList<>();

        // selTypes[i] labels ejectPaths.get(i), and each port accepts two paths; for example,
        // "/mnt/udisk1" and "/mnt/media_rw/udisk1" both become "Left Rear USB port".
        final String[] selTypes = new String[ejectPaths.size()];
        for (int i = 0; i < ejectPaths.size(); i++) {
            if ("/mnt/udisk".equals(ejectPaths.get(i)) || "/mnt/media_rw/udisk".equals(ejectPaths.get(i))) {
                selTypes[i] = "Front USB port";
            } else if ("/mnt/udisk1".equals(ejectPaths.get(i)) || "/mnt/media_rw/udisk1".equals(ejectPaths.get(i))) {
                selTypes[i] = "Left Rear USB port";
            } else if ("/mnt/udisk2".equals(ejectPaths.get(i)) || "/mnt/media_rw/udisk2".equals(ejectPaths.get(i))) {
                selTypes[i] = "Right Rear USB port";
            }
        }

        builder.setTitle("Select USB port to eject");
        int id = R.string.cancel;
        final String cancel = getString(id);

        builder.setCancelable(false)
                .setSingleChoiceItems(selTypes, -1, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is checked against the path list bounds before use; a
                                // valid tap passes the original path, not the label, and closes
                                // the dialog.
                                if (which >= 0  && which < ejectPaths.size()) {
                                    listener.onEjectPortChosen(ejectPaths.get(which));
                                    dialog.dismiss();
                                }
                            }
                        }
                )
                .setNegativeButton(cancel, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.v(TAG, "Cancel");
                                // null tells the listener that the user chose no port.
                                listener.onEjectPortChosen(null);
                                dialog.cancel();
                            }
                        });

        return builder.create();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
