/*
 * A non-cancellable dialog in which the user picks a daily or weekly backup frequency, an optional
 * weekday, and an hour and minute. The schedule listener comes from the target fragment in
 * onCreate, before onCreateDialog runs. It supplies the current schedule, which seeds the pickers
 * and the preselected frequency. Each frequency choice re-runs the visibility and Set-button
 * checks, and both of these read the checked list position from the dialog field. Pressing Set
 * turns the picker positions into a Calendar-style weekday number, a day name, an hour and a
 * minute, and hands them to the listener.
 */
package com.torlemex.musicbox.Backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.utils.TimeUtils;

import java.util.ArrayList;

/*
 * This Dialog is used to collect the scheduling parameters
 * The dialog presents the user with a list of the scheduling
 * options that are available.
 * An action is taken if the user makes a selection.
 */

public class BackupFrequencyDialog extends DialogFragment implements NumberPicker.OnValueChangeListener
{

    private static final String LOG_TAG = "BackupFrequencyDialog";
    /**
     * Positions in the single-choice list. They must follow the order in which onCreateDialog adds
     * the daily and weekly labels.
     */
    static final int DAILY_INDEX = 0;
    static final int WEEKLY_INDEX = 1;

    /**
     * The hour and minute pickers run from 0 to these maxima, so a picker's value is the hour or
     * minute itself.
     */
    private static final int MAX_HOUR = 23;
    private static final int MAX_MINUTE = 59;


    /**
     * Picker value 0 to 6 is an index into dayNames, and the number passed on is that index plus
     * 1.
     */
    private NumberPicker dayOfWeekPicker = null;
    private String[] dayNames = null;
    private NumberPicker hourPicker = null;
    private NumberPicker minutePicker = null;
    private TextView separatorView = null;

    private ScheduleListener listener;
    /**
     * Assigned only in onCreateDialog. Every method that reads the checked list item or the Set
     * button depends on it being set.
     */
    private AlertDialog dialog = null;

    /*
     * This Dialog interface is used to set the scheduling parameters
     * based on user choices
     */
    public interface ScheduleListener
    {
        /**
         * Read while the dialog is being built, to preselect the frequency and to place the
         * pickers.
         */
        Schedule getCurrentSchedule();
        /**
         * Receives a Calendar-style weekday number (index plus 1) and the matching label even when
         * the daily frequency is chosen.
         */
        void  onScheduleSelected(Schedule.Frequency  frequency, int weekDayNumber, String weekDayName, int hour, int minute);
    }

    /**
     * True while the daily or weekly picker group is shown. conditionallyEnableSetButton uses it
     * to decide whether Set is enabled.
     */
    private boolean pickersVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With cancelling turned off, only the Set and Cancel buttons close the dialog.
        this.setCancelable(false);

        try
        {
            this.listener = (ScheduleListener) getTargetFragment();
        }
        catch (ClassCastException e)
        {
            // This exception is thrown when the calling fragment or context hasn't implemented the required interface
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }


    /**
     * Example: picker index 0 becomes 1, which is Calendar.SUNDAY in the scheduler's DAY_OF_WEEK
     * comparisons.
     */
    private int convertDayNameIndexToCalendarDay(int day_value)
    {
        Log.d(LOG_TAG, " convertDayNameArrayIndexToCalendarDayOfWeek");

        // Day name array indexes start at 0, Calendar.DAY_OF_WEEK values start at 1
        return day_value + 1;
    }

    /**
     * Produces maxNumber + 1 labels, one for each value from 0 up. For example, 23 gives 24
     * labels, so a label's array index equals the picker value it stands for.
     */
    private String[] buildNumberLabels(int maxNumber)
    {
        ArrayList<String> labels = new ArrayList<>();

        for (int number = 0; number <= maxNumber; number++)
        {
            labels.add(TimeUtils.formatNumber(number));
        }

        String[] labelsArray = new String[labels.size()];

        for (int i = 0; i < labels.size(); i++)
        {
            labelsArray[i] = labels.get(i);
        }

        return labelsArray;
    }

    /**
     * Maps the checked list row to a Frequency. No selection (-1) or any other position gives
     * INVALID.
     */
    private Schedule.Frequency getSelectedFrequency()
    {
        Log.d(LOG_TAG, "getSelectedFrequency");

        switch (getSelectedFrequencyIndex())
        {
            case DAILY_INDEX:
                return Schedule.Frequency.DAILY;

            case WEEKLY_INDEX:
                return Schedule.Frequency.WEEKLY;

            default:
                return Schedule.Frequency.INVALID;
        }
    }

    private int getSelectedFrequencyIndex()
    {
        Log.d(LOG_TAG, "getSelectedFrequencyIndex");

        // Returns ListView.INVALID_POSITION (-1) while no row is checked.
        return dialog.getListView().getCheckedItemPosition();

    }

    private void initialisePickers(View dialogView)
    {
        Log.d(LOG_TAG, "initialisePickers");

        // The picker's values 0 to 6 index this array both for display and in the Set handler, so
        // it needs at least seven entries.
        this.dayNames = getResources().getStringArray(R.array.days_of_week);
        this.dayOfWeekPicker = (NumberPicker) dialogView.findViewById(R.id.backupScheduleDayOfWeekPicker);
        this.dayOfWeekPicker.setDisplayedValues(this.dayNames);
        this.dayOfWeekPicker.setMaxValue(6);
        this.dayOfWeekPicker.setMinValue(0);
        this.dayOfWeekPicker.setWrapSelectorWheel(true);
        this.dayOfWeekPicker.setOnValueChangedListener(this);

        String[] labels = buildNumberLabels(MAX_HOUR);
        this.hourPicker = (NumberPicker) dialogView.findViewById(R.id.backupScheduleHourPicker);
        this.hourPicker.setDisplayedValues(labels);
        this.hourPicker.setMaxValue(MAX_HOUR);
        this.hourPicker.setMinValue(0);
        this.hourPicker.setWrapSelectorWheel(true);
        this.hourPicker.setOnValueChangedListener(this);

        this.separatorView = (TextView) dialogView.findViewById(R.id.backupScheduleHourMinutesSeparator);

        labels = buildNumberLabels(MAX_MINUTE);
        this.minutePicker = (NumberPicker) dialogView.findViewById(R.id.backupScheduleMinutePicker);
        this.minutePicker.setDisplayedValues(labels);
        this.minutePicker.setMaxValue(MAX_MINUTE);
        this.minutePicker.setMinValue(0);
        this.minutePicker.setWrapSelectorWheel(true);
        this.minutePicker.setOnValueChangedListener(this);

        //Set the day, minute and hour values to those of the current schedule
        Schedule currentSchedule = this.listener.getCurrentSchedule();
        // Pickers are moved to the saved values only for a valid schedule; otherwise they keep
        // their starting positions.
        if (currentSchedule.isValid())
        {
            // Turns the stored weekday number back into a picker index. For example, 1 becomes
            // index 0.
            int dayIndex = frequencyToIndex(currentSchedule.getWeekDayNumber());
            this.dayOfWeekPicker.setValue(dayIndex);
            this.hourPicker.setValue(currentSchedule.getHour());
            this.minutePicker.setValue(currentSchedule.getMinute());
        }
    }

    /**
     * Undoes the plus-one of convertDayNameIndexToCalendarDay.
     */
    private int frequencyToIndex(int frequencyValue)
    {
        // Subtract 1 because of the converse of convertDayNameIndexToCalendarDay()
        return frequencyValue - 1;
    }

    private View initialiseView()
    {
        Log.d(LOG_TAG, "initialiseView");

        // The view is inflated with no parent because AlertDialog.Builder.setView attaches it.
        return getActivity().getLayoutInflater().inflate(R.layout.backup_schedule_parameters_view, null);
    }

    /**
     * Daily shows the time pickers only; weekly adds the day picker; no selection hides all of
     * them and clears pickersVisible.
     */
    private void conditionallyDisplayPickers()
    {
        Log.d(LOG_TAG, "conditionallyDisplayPickers");

        int selectedFreqIndex = getSelectedFrequencyIndex();

        switch (selectedFreqIndex)
        {
            case DAILY_INDEX:
                this.pickersVisible = true;
                // GONE removes the day picker from the layout for a daily schedule, so the time
                // pickers take its space.
                this.dayOfWeekPicker.setVisibility(View.GONE);
                this.hourPicker.setVisibility(View.VISIBLE);
                this.separatorView.setVisibility(View.VISIBLE);
                this.minutePicker.setVisibility(View.VISIBLE);
                break;

            case WEEKLY_INDEX:
                this.pickersVisible = true;
                this.dayOfWeekPicker.setVisibility(View.VISIBLE);
                this.hourPicker.setVisibility(View.VISIBLE);
                this.separatorView.setVisibility(View.VISIBLE);
                this.minutePicker.setVisibility(View.VISIBLE);
                break;

                default:
                    //Hide pickers
                    this.pickersVisible = false;
                    // INVISIBLE keeps the layout space while nothing is selected, so the dialog
                    // size stays the same until a frequency is chosen.
                    this.dayOfWeekPicker.setVisibility(View.INVISIBLE);
                    this.hourPicker.setVisibility(View.INVISIBLE);
                    this.separatorView.setVisibility(View.INVISIBLE);
                    this.minutePicker.setVisibility(View.INVISIBLE);
                    break;

        }
    }

    /**
     * Must run after dialog.show(), because getButton returns null until the dialog has been
     * created.
     */
    private void conditionallyEnableSetButton()
    {
       if (this.pickersVisible)
       {
           dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
           Log.d(LOG_TAG, "conditionallyEnableSetButton - BUTTON_POSITIVE enabled");
       }
       else
       {
           dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
           Log.d(LOG_TAG, "conditionallyEnableSetButton - BUTTON_POSITIVE disabled");
       }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "onCreateDialog");
        View dialogView = initialiseView();
        /* Use the Builder class for convenient dialog construction */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        initialisePickers(dialogView);

        builder.setTitle(R.string.backup_time_select_dialog_title);

        ArrayList<String> frequencies = new ArrayList<>();
        frequencies.add(getString(R.string.backup_frequency_daily));
        frequencies.add(getString(R.string.backup_frequency_weekly));

        String[] optionList = frequencies.toArray(new String[frequencies.size()]);

        Schedule currentSchedule = this.listener.getCurrentSchedule();
        Log.d(LOG_TAG,"BackupScheduleDialog::onCreateDialog  - currentSchedule.getFrequency()=" +  currentSchedule.getFrequency());
        Log.d(LOG_TAG,"BackupScheduleDialog::onCreateDialog  - currentSchedule.getWeekDayNumber()=" +  currentSchedule.getWeekDayNumber());
        Log.d(LOG_TAG,"BackupScheduleDialog::onCreateDialog  - currentSchedule.getHour()=" +  currentSchedule.getHour());
        Log.d(LOG_TAG,"BackupScheduleDialog::onCreateDialog  - currentSchedule.getMinute()=" +  currentSchedule.getMinute());

        // Stays -1 for an invalid schedule, so no row is checked at first and Set starts disabled.
        int currentItemIndex = -1;

        switch (currentSchedule.getFrequency())
        {
            case Schedule.DAILY_CODE:
                currentItemIndex = DAILY_INDEX;
                break;

            case Schedule.WEEKLY_CODE:
                currentItemIndex = WEEKLY_INDEX;
                break;

        }
        // Reads the picker positions at the moment of the click and passes them to the listener.
        builder.setPositiveButton(getString(R.string.backup_schedule_parameters_set), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Log.d(LOG_TAG, "Set");
                Schedule.Frequency frequency = getSelectedFrequency();
                // The weekday is always computed, even for daily, from the picker's current
                // position.
                int weekDayNumber =  convertDayNameIndexToCalendarDay(dayOfWeekPicker.getValue());
                int hour = hourPicker.getValue();
                int minute = minutePicker.getValue();

                String weekDayName = dayNames[dayOfWeekPicker.getValue()];
                listener.onScheduleSelected(frequency, weekDayNumber, weekDayName, hour, minute);
                dialog.dismiss();
            }
        })
        .setCancelable(false)
        .setSingleChoiceItems(optionList, currentItemIndex , new DialogInterface.OnClickListener(){
            // Re-runs after every row tap, which keeps the visible pickers and the Set button in
            // step with the checked frequency.
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                //When the user selects a frequency, the group of pickers appropriate to frequency should be displayed
                conditionallyDisplayPickers();
                //Conditionally enable/disable the set button
                conditionallyEnableSetButton();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                Log.v(LOG_TAG, "Cancel");
                dialog.cancel();
            }
        });


        // Create the AlertDialog object, show it
        dialog = builder.create();
        // show() comes before the two checks below so that the list view and the positive button
        // exist when they run.
        dialog.show();
        conditionallyDisplayPickers();
        conditionallyEnableSetButton();

        return dialog;
    }



    /**
     * The target fragment must be set on the instance before it is shown, because onCreate casts
     * getTargetFragment() to ScheduleListener.
     */
    public static BackupFrequencyDialog newInstance()
    {
        return new BackupFrequencyDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * NumberPicker.OnValueChangeListener interface implementation
     * @param whichPicker    the NumberPicker associated with this listener.
     * @param oldVal         the previous value.
     * @param newVal         the new value.
     */
    @Override
    public void onValueChange(NumberPicker whichPicker, int oldVal, int newVal)
    {
        // Only logs the change. The pickers' values are read when Set is pressed.
        Log.d(LOG_TAG, "onValueChange : oldValue=" + oldVal
                + " : newValue=" + newVal
                + " : whichPicker.getId()=" + whichPicker.getId());
    }

}
