/*
 * Shows a non-cancelable number-picker dialog for entering a time, with minutes limited to a
 * range, plus seconds and tenths. It reports the result in milliseconds to a listener. The
 * arguments choose between a start or end edit and between a point or window edit. A window edit
 * shows only minutes. setListener can supply the listener up front; if it is not used, onCreate
 * takes it from the target fragment. Cancel reports -1.
 */
package com.torlemex.musicbox.mediaEdit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

public class MusicEditTimeDialogFragment  extends DialogFragment {

    private static final String TAG = "MusicEditTimeDialog";

    public interface TimeEditListener {
        public void onTimeEdited(boolean startEdit, boolean startWindowEdit, int timeMs);
    }

    private TimeEditListener listener = null;

    /**
     * startEdit picks the start or end title and is passed back to the listener. windowEdit picks
     * minutes-only mode.
     */
    private boolean startEdit = true;
    private boolean windowEdit = false;
    private int initialTimeMs = 0;
    private int lowLimitMs = 0;
    /**
     * Minute picker bounds in ms, both floored to whole minutes. A missing argument means 0.
     */
    private int highLimitMs = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);

        Bundle args = getArguments();
        if(args != null) {
            startEdit = args.getBoolean("start", true);
            windowEdit = args.getBoolean("window", false);
            initialTimeMs = args.getInt("initialTimeMs");
            lowLimitMs = args.getInt("lowLimitMs");
            highLimitMs = args.getInt("highLimitMs");
        }

        // A listener given through setListener before onCreate takes priority, and the target
        // fragment is then not consulted.
        if(listener == null) {
            try {
                listener = (MusicEditTimeDialogFragment.TimeEditListener) getTargetFragment();
            } catch (ClassCastException ex) {
                throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View timePickerView = getActivity().getLayoutInflater().inflate(R.layout.music_edit_time_picker, null);

        // Splits the start time: 125300 ms gives minutes 2, seconds 5, tenths 3. Any milliseconds
        // below a tenth are dropped.
        int tenths = (initialTimeMs / 100) % 10;
        int seconds = (initialTimeMs / 1000) % 60;
        int minutes = (initialTimeMs / 1000 / 60);
        final NumberPicker minutesPicker = (NumberPicker) timePickerView.findViewById(R.id.musicEdit_minutes);
        // The minute range is lowLimitMs / 60000 to highLimitMs / 60000, so 59999 ms allows only
        // minute 0.
        minutesPicker.setMaxValue(highLimitMs / 60000);
        minutesPicker.setMinValue(lowLimitMs / 60000);
        minutesPicker.setWrapSelectorWheel(true);
        minutesPicker.setValue(minutes);

        final NumberPicker secondsPicker = (NumberPicker) timePickerView.findViewById(R.id.musicEdit_seconds);
        secondsPicker.setMaxValue(59);
        secondsPicker.setMinValue(0);
        secondsPicker.setWrapSelectorWheel(true);
        secondsPicker.setValue(seconds);

        final NumberPicker tenthsPicker = (NumberPicker) timePickerView.findViewById(R.id.musicEdit_tenths);
        tenthsPicker.setMaxValue(9);
        tenthsPicker.setMinValue(0);
        tenthsPicker.setWrapSelectorWheel(true);
        tenthsPicker.setValue(tenths);

        // In window mode only whole minutes are edited, so the sub-minute pickers and their
        // separators are hidden.
        if(windowEdit) {
            //make invisible the tenths and seconds...
            secondsPicker.setVisibility(View.GONE);
            tenthsPicker.setVisibility(View.GONE);
            TextView colon = (TextView) timePickerView.findViewById(R.id.musicEdit_colon);
            colon.setVisibility(View.GONE);
            TextView decimalPoint = (TextView) timePickerView.findViewById(R.id.musicEdit_decimalPoint);
            decimalPoint.setVisibility(View.GONE);
        }

        String title = "";
        if(windowEdit) {
            if(startEdit) {
                title = getResources().getString(R.string.musicEdit_windowLeft);
            } else {
                title = getResources().getString(R.string.musicEdit_windowRight);
            }
        } else {
            if(startEdit) {
                title = getResources().getString(R.string.musicEdit_newStart);
            } else {
                title = getResources().getString(R.string.musicEdit_newEnd);
            }
        }

        final String okTitle = getString(R.string.ok);
        final String cancelTitle = getString(R.string.cancel);

        AlertDialog.Builder timeBuilder = new AlertDialog.Builder(getActivity());
        timeBuilder.setTitle(title);
        timeBuilder.setView(timePickerView);
        timeBuilder.setCancelable(false).setPositiveButton(okTitle, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {

                // Rebuilds milliseconds: 2 min, 5 s, 3 tenths gives 120000 + 5000 + 300 = 125300.
                // In window mode the hidden pickers are left out, so only whole minutes are
                // returned.
                int time = (minutesPicker.getValue() * 60000);
                if(!windowEdit) {
                    time += (secondsPicker.getValue() * 1000);
                    time += (tenthsPicker.getValue() * 100);
                }
                listener.onTimeEdited(startEdit, windowEdit, time);
            }
        }).setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // -1 means cancelled, because a real result is never negative.
                listener.onTimeEdited(startEdit, windowEdit, -1);
            }
        });

        AlertDialog timePickerDialog = timeBuilder.create();

        // Keeps the keyboard closed when the dialog opens.
        timePickerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return timePickerDialog;
    }

    public static MusicEditTimeDialogFragment newInstance() {
        return new MusicEditTimeDialogFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Must be called before onCreate to take effect there. If it is not used, the target fragment
     * supplies the listener.
     */
    public void setListener(TimeEditListener listener) {
        this.listener = listener;
    }
}
