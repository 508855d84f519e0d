/*
 * Asks which audio format to rip to and whether to eject afterwards. The caller creates it with
 * newInstance; the item name becomes the title and the track number is passed back unchanged.
 * onCreate reads both and takes the target fragment as the listener. There is no OK button:
 * checking a format radio reports the format, track number and current eject state and closes the
 * dialog at once, while Cancel closes it with no report.
 */
package com.torlemex.musicbox.FileManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;

public class CdRipAsDialog extends DialogFragment
    implements RadioGroup.OnCheckedChangeListener {

    private static final String ARG_TRACK_NUM = "trackNum";
    private static final String ARG_ITEM_NAME = "itemName";
    private static final String TAG = "CdRipAsDialog";

    public interface OnRipRequestedListener {
        void onRipRequested(String format, int trackNum, boolean eject);
    }

    private OnRipRequestedListener listener;
    private int trackNum;
    private String itemName;
    private UpnpControlPoint mediaItem;
    private MainActivity mainActivity;
    private RadioGroup formatGroup;
    private CheckBox  ejectCheckBox;

    public CdRipAsDialog() {
        // Required empty public constructor
    }

    /**
     * Makes this dialog the radio group's listener, so every format choice goes to
     * onCheckedChanged.
     */
    private void bindFormatGroup(View dialog_view) {
        formatGroup = (RadioGroup) dialog_view.findViewById(R.id.RipCd_format);
        formatGroup.setOnCheckedChangeListener(this);
    }

    public static CdRipAsDialog newInstance(String itemName, int trackNum) {
        CdRipAsDialog fragment = new CdRipAsDialog();
        Bundle args = new Bundle();
        args.putString(ARG_ITEM_NAME, itemName);
        args.putInt(ARG_TRACK_NUM, trackNum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        boolean ejectChecked;
        Log.v(TAG, "onCheckedChange");
        // The checkbox is read at the moment a format is picked, so the eject choice must be set
        // before the format.
        ejectChecked = ejectCheckBox.isChecked();
        switch(id) {
            case R.id.RipCd_aac :
                listener.onRipRequested("aac", trackNum, ejectChecked);
                break;
            case R.id.RipCd_mp3 :
                listener.onRipRequested("mp3", trackNum, ejectChecked);
                break;
            case R.id.RipCd_flac :
                listener.onRipRequested("flac", trackNum, ejectChecked);
                break;
            case R.id.RipCd_wav :
                listener.onRipRequested("wav", trackNum, ejectChecked);
                break;
            // An id other than the four formats sends nothing but still reaches dismiss below.
            default:
                break;
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside touches are ignored; only a format choice or Cancel closes the
        // dialog.
        setCancelable(false);

        Bundle args = this.getArguments();
        if (args != null) {
            itemName = args.getString(ARG_ITEM_NAME);
            trackNum = args.getInt(ARG_TRACK_NUM);
        }

        try {
            // The caller must set a target fragment implementing OnRipRequestedListener; any other
            // type ends in the ClassCastException below.
            listener = (OnRipRequestedListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.rip_cd_dialog,
                (ViewGroup) getActivity().findViewById(R.id.RipCdDialog));

        // Bound before the radio group so it exists when onCheckedChanged reads it.
        ejectCheckBox = v.findViewById(R.id.RipCd_eject);
        // Throws ClassCastException if the hosting activity is not a MainActivity.
        mainActivity = (MainActivity) getActivity();
        bindFormatGroup(v);

        builder.setView(v);
        builder.setTitle(itemName);
        String button_cancel = getString(R.string.cancel);
        builder.setCancelable(false).setNegativeButton(button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.v(TAG, "Cancel");
                dialog.cancel();
            }
        });
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
