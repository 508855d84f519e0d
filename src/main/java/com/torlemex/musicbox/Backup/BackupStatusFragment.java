/*
 * Drives the backup and restore status screen for one remote media server, whose udn comes from
 * the fragment arguments. On resume it asks the server's remote action proxy for the backup
 * destination, schedule, last backup time and drive availability. The reply arrives in onResponse,
 * which fills the text views, rebuilds the local schedule and recomputes the button states on the
 * UI thread. User actions either push FileMgrSyncRemoteAction or FileOperationRemoteAction
 * requests, or open a file-manager child fragment for choosing a path or doing a partial restore.
 * Action-list and progress callbacks track whether a backup or restore action is running, hide the
 * controls meanwhile, and fetch again when it ends or a USB change is seen. The proxy is looked up
 * in onStart and the listener is removed in onStop, so callbacks arrive only between those two
 * calls.
 */
package com.torlemex.musicbox.Backup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.FileManager.FileManagerFragment;
import com.torlemex.musicbox.RemoteActionStatus.RemoteActionStatusPanel;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.dialogs.YesNoDialog;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.FileMgrSyncRemoteAction;
import com.torlemex.musicbox.remoteactions.FileMgrSyncResponse;
import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.remoteactions.UsbResponse;
import com.torlemex.musicbox.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as its own listener for proxy callbacks and as the callback for the backup-now, schedule
 * and yes/no dialogs, which it opens with itself as target fragment.
 */
public class BackupStatusFragment extends DialogHostFragment
        implements MediaRemoteActionProxy.RemoteActionListener,
        MediaRemoteActionProxy.RemoteResponseCallback,
        BackupNowDialog.BackupSelectionListener,
        BackupFrequencyDialog.ScheduleListener,
        YesNoDialog.YesNoListener {

    /**
     * Tags looked for in a ProgressResponse's extras to tell which pushed setting failed;
     * showUpdateError picks its toast text from them.
     */
    public static final String BACKUP_SWITCH_RESPONSE_ID = "BACKUP_SWITCH_RESPONSE_ID";
    public static final String BACKUP_SCHEDULE_RESPONSE_ID = "BACKUP_SCHEDULE_RESPONSE_ID";
    public static final String BACKUP_DESTINATION_RESPONSE_ID = "BACKUP_DESTINATION_RESPONSE_ID";

    /**
     * English month names as written by convertTimeTo24Hour under Locale.UK; translateMonthName
     * matches the first word of that output against these.
     */
    private static final String MONTH_JANUARY ="January";
    private static final String MONTH_FEBRUARY ="February";
    private static final String MONTH_MARCH ="March";
    private static final String MONTH_APRIL ="April";
    private static final String MONTH_MAY ="May";
    private static final String MONTH_JUNE ="June";
    private static final String MONTH_JULY ="July";
    private static final String MONTH_AUGUST ="August";
    private static final String MONTH_SEPTEMBER ="September";
    private static final String MONTH_OCTOBER ="October";
    private static final String MONTH_NOVEMBER ="November";
    private static final String MONTH_DECEMBER ="December";

    /**
     * Lets the anonymous click listeners pass the fragment itself, since inside them "this" is the
     * listener object.
     */
    private BackupStatusFragment self;
    /**
     * Taken from the inflated view in onCreateView, so any method using it must run after the view
     * exists.
     */
    private Context context;

    /**
     * Copy-on-write list, so the loop in onActionsUpdated and the status panel can iterate it
     * while a later callback clears and refills it without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<RemoteAction> remoteActions;
    private MediaRemoteActionProxy remoteActionProxy = null;
    private RemoteActionStatusPanel actionStatusView;
    private Activity activity;

    private ImageButton pathEditButton = null;
    private ImageButton scheduleEditButton = null;
    private Button partialRestoreButton = null;
    private Button restoreAllButton = null;
    private Button backupNowButton = null;
    private View buttonSeparator = null;
    /**
     * Server identifier read from the arguments in onAttach; onStart uses it to find the proxy and
     * the file-manager fragments receive it.
     */
    private String udn = null;
    private TextView scheduledText = null;
    private Switch scheduleSwitch = null;
    private TextView statusText = null;
    private TextView pathText = null;

    private TextView notificationText=null;

    /**
     * Created on first use by createSchedule and replaced with a fresh copy on each remote reply;
     * onScheduleSelected edits it in place, so it must be non-null by then.
     */
    private Schedule schedule;

    /**
     * Operation types passed to FileManagerFragment under "backupRestoreOperationType" to choose
     * backup-path setup or partial-restore mode.
     */
    public final static int BACKUP_PATH_SETUP_OPERATION = 999;
    public static final int PARTIAL_RESTORE_OPERATION = 1000;

    /**
     * Remote restore root and its display form from the last reply; restore-all sends the first
     * and shows the second in its confirmation dialog.
     */
    private String restoreTop = null;
    private String restoreTopDisplay = null;

    /**
     * True while any backup or restore file operation is listed as running; restoreActionId holds
     * the id of the first such action so its FINISHED progress can trigger a refresh.
     */
    private boolean restoreInProgress = false;
    private String restoreActionId = null;

    /**
     * Availability flags from the last reply; they gate the buttons and the click handlers.
     */
    private boolean backupPathAvailable = false;
    private boolean mountPointConnectedToDrive = false;
    private boolean platoVolumeAvailable = false;

    /**
     * Count the reminder toasts shown; onResponse shows each reminder only while its count is
     * zero, so each appears at most once per fragment instance from replies, while the switch can
     * show them again.
     */
    private int pathReminderCount =0;
    private int setupReminderCount =0;

    private static final String LOG_TAG = "BackupStatusFragment";

    /**
     * Carries a message into activity.runOnUiThread so the toast is built on the UI thread.
     */
    private class ErrorToastRunnable implements Runnable {

        private String message;

        public ErrorToastRunnable(String message){
            this.message=message;
        }

        @Override
        public void run(){
            Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the connect-drive toast only when the path is unavailable and counts it; an available
     * path just logs.
     */
    private void displayBackupPathReminder(boolean backupPathAvailable){

        if(!backupPathAvailable){
            Toast.makeText(context,context.getString(R.string.backup_drive_connect_backup_path_reminder),Toast.LENGTH_SHORT).show();
            pathReminderCount++;
            Log.d(LOG_TAG,"conditionallyDisplayBackupDriveReminder: Backup path is not available");
        }else Log.d(LOG_TAG,"conditionallyDisplayBackupDriveReminder: Backup path is available");

     }

    public static final int RESTORE_OPERATION = 2;


    /**
     * Filters USB events by their nanosecond stamp so only a real change triggers a fetch.
     */
    private void  onUsbEvent(UsbResponse data){

        // The first event with a non-zero stamp becomes the baseline held in usbResponse; an event
        // with stamp zero sets no baseline.
        if(usbResponse==null) {

            long nanoTime = data.getDummyOpenHomeNanoTimeUpdate();
            if (nanoTime!=0) {
                usbResponse = new UsbResponse();
                this.usbResponse.setDummyOpenHomeNanoTimeUpdate(nanoTime);
            }
        }else if(data.getDummyOpenHomeNanoTimeUpdate()!=usbResponse.getDummyOpenHomeNanoTimeUpdate()) {

            // Trace: baseline 100, then 200 only records lastUsbNanoTime since it was 0; a repeat
            // of 200 is skipped as equal; 300 fetches. Events equal to the baseline 100 are
            // ignored entirely, because usbResponse is never replaced.
            if(lastUsbNanoTime!=0& lastUsbNanoTime!=data.getDummyOpenHomeNanoTimeUpdate()){
               Log.i(LOG_TAG,"conditionallyGetRemoteData: Genuine physical usb connection/disconnection event detected");
               fetchRemoteData();
           }
           lastUsbNanoTime = data.getDummyOpenHomeNanoTimeUpdate();
        }
    }

    /**
     * Parses a 12-hour time string and reformats it to 24 hours, keeping the month name and day.
     * For example, a time part of 02:30:00 PM becomes 14:30:00. Null, empty or unparsable input
     * returns an empty string.
     */
    private String convertTimeTo24Hour(String lastBackupTimeInput){

        SimpleDateFormat inputSdf = null;
        SimpleDateFormat outputSdf = null;

        Date date = null;

            // Locale.UK pins English month names and AM/PM markers whatever the device locale;
            // translateMonthName relies on this.
            inputSdf = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss aa", Locale.UK);
            outputSdf = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", Locale.UK);

            try {
                if (lastBackupTimeInput != null && !lastBackupTimeInput.isEmpty())
                    date = inputSdf.parse(lastBackupTimeInput);
            }catch(ParseException pe){
                Log.e(LOG_TAG, "convertTimePartTo24hour: Exception " + pe.getMessage());
                pe.printStackTrace();
            }

            String lastBackupTime24HourPart = date != null ? outputSdf.format(date) : "";



        return lastBackupTime24HourPart;
    }

    /**
     * Lazily creates the schedule and otherwise returns the existing one, so callers get a
     * non-null instance.
     */
    private Schedule createSchedule(){
        Log.i(LOG_TAG,"createSchedule");

        if(schedule==null) schedule = new Schedule();
        return schedule;
    }

    private void displaySetupPathReminder(){

        Toast.makeText(context,context.getString(R.string.backup_drive_backup_path_setup_reminder),Toast.LENGTH_LONG).show();
        setupReminderCount++;
        Log.d(LOG_TAG,"displayReminderToSetupDriveBackupPath: Backup path has not yet been configured");

    }

    /**
     * Builds the schedule line from a frequency code: 1 gives the daily word, the at word, then
     * hour and minute joined by a colon; 7 gives the every word and the weekday name before the at
     * word. Any other code leaves the text empty.
     */
    private void displayScheduleSettings(int frequencyReturned, int hourReturned, int minuteReturned, String weekdayNameReturned){

        String scheduledText="";
        Log.i(LOG_TAG," displayScheduleSettings");

        // 1: daily, 7: weekly
        if(frequencyReturned==1){

            scheduledText= context.getString(R.string.backup_frequency_daily)
                    + " "
                    + context.getString(R.string.backup_schedule_display_the_word_at)
                    + " "
                    + TimeUtils.padTwoDigits(hourReturned)
                    + ":"
                    + TimeUtils.padTwoDigits(minuteReturned);

        }else if(frequencyReturned==7){

            scheduledText=context.getString(R.string.backup_schedule_display_the_word_every)
                    + " "
                    + weekdayNameReturned
                    + " "
                    + context.getString(R.string.backup_schedule_display_the_word_at)
                    + " "
                    + TimeUtils.padTwoDigits(hourReturned)
                    +":"
                    +TimeUtils.padTwoDigits(minuteReturned);
        }
        this.scheduledText.setText(scheduledText);

        // The switch is shown only when a schedule line was produced, so an unknown frequency
        // hides it.
        if(!this.scheduledText.getText().toString().isEmpty()) scheduleSwitch.setVisibility(View.VISIBLE);
        else scheduleSwitch.setVisibility(View.INVISIBLE);

    }

    private void displayScheduleFromRemote(FileMgrSyncResponse r){

        Log.i(LOG_TAG,"displaySheduleSettingsOnRemoteData");

        displayScheduleSettings(r.getBackupFrequency(), r.getBackupHour(),r.getBackupMinute(),r.getBackupWeekDayName());
    }

    private void displayScheduleOnSave(Schedule s){
        Log.i(LOG_TAG,"displaySheduleSettingsOnSave");

        displayScheduleSettings(s.getFrequency(), s.getHour(),s.getMinute(),s.getWeekDayName());

    }

    private void displayScheduleDisabledWarning(){

        Toast.makeText(context,context.getString(R.string.backup_schedule_drive_off_reminder),Toast.LENGTH_SHORT).show();
        Log.d(LOG_TAG,"displayWarningScheduledBackupDisabled: Scheduled backup disabled");
    }

    /**
     * Ensures a schedule exists before the dialog opens, because onScheduleSelected writes into
     * it.
     */
    private void showScheduleChoices(){

        Log.i(LOG_TAG,"getBackupScheduleChoices");

        if(createSchedule()!=null) openBackupScheduleDialog();
    }


    /**
     * Builds a Schedule from a remote reply; a frequency code other than the daily or weekly code
     * maps to INVALID. The weekday name is not set here, only the number, hour and minute.
     */
    private Schedule scheduleFromRemote(FileMgrSyncResponse r){

        Log.i(LOG_TAG,"getCurrentSchedule");

        Schedule s = new Schedule();

        switch(r.getBackupFrequency()){

            case Schedule.DAILY_CODE:
                s.setFrequency(Schedule.Frequency.DAILY);
                break;
            case Schedule.WEEKLY_CODE:
                s.setFrequency(Schedule.Frequency.WEEKLY);
                break;
            default:
                s.setFrequency(Schedule.Frequency.INVALID);
        }

       s.setWeekDayNumber(r.getBackupWeekDayNumber());
       s.setHour(r.getBackupHour());
       s.setMinute(r.getBackupMinute());

        return s;
    }

    /**
     * Requests the full backup state through addRemoteAction with this fragment as callback, so
     * the reply comes back through onResponse. Does nothing while no proxy was found in onStart.
     */
    private void fetchRemoteData() {

        Log.i(LOG_TAG, "getRemoteData");
        FileMgrSyncRemoteAction fileMgrSyncRemoteAction = new FileMgrSyncRemoteAction();

        fileMgrSyncRemoteAction.setGetBackupDest(true);
        fileMgrSyncRemoteAction.setGetBackupScheduleDetails(true);
        fileMgrSyncRemoteAction.setGetLastBackupTime(true);
        fileMgrSyncRemoteAction.setGetDriveAvailabilityDetails(true);
        // Also asks the server to configure a backup path when it finds a mount point drive.
        fileMgrSyncRemoteAction.setConfigureBackupPathOnFoundMountPointDrive(true);

        if(remoteActionProxy!=null)remoteActionProxy.addRemoteAction(fileMgrSyncRemoteAction, this);

    }

    public static final int BACKUP_OPERATION = 1;

    /**
     * Opens the media-type selection dialog; its choice returns through onBackupSelected.
     */
    private void openBackupNowDialog() {

        Log.i(LOG_TAG, "openBackupNowDialog");

        BackupNowDialog dialog = BackupNowDialog.newInstance();
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), null);
    }

    private void openBackupScheduleDialog() {

        Log.i(LOG_TAG, "openBackupScheduleDialog()");
        BackupFrequencyDialog backupFrequencyDialog = BackupFrequencyDialog.newInstance();
        backupFrequencyDialog.setTargetFragment(this, 0);
        backupFrequencyDialog.show(getFragmentManager(), null);
    }

    /**
     * Picks the error toast by the first matching tag in the order switch, schedule, destination,
     * and posts it to the UI thread. Nothing is shown when extras are null or the fragment has no
     * activity.
     */
    private void showUpdateError(ProgressResponse pr) {

        ArrayList<String> arrayList = pr.getExtras();

        if (arrayList != null) {
            String toastMessage = null;
            if (arrayList.contains(BACKUP_SWITCH_RESPONSE_ID)) {
                toastMessage = context.getString(R.string.backup_remote_switch_update_error);
            } else if(arrayList.contains(BACKUP_SCHEDULE_RESPONSE_ID)){
                toastMessage = context.getString(R.string.backup_remote_schedule_update_error);
            } else if (arrayList.contains(BACKUP_DESTINATION_RESPONSE_ID)) {
                toastMessage = context.getString(R.string.backup_remote_destination_update_error);
            }
            ErrorToastRunnable ertr = new ErrorToastRunnable(toastMessage);

            if (activity != null) activity.runOnUiThread(ertr);
        }

    }

    /**
     * Pushes the scheduled backup switch state to the remote clients.
     *
     * @param state true if scheduled backup is enabled, false otherwise
     */
    private void pushBackupSwitchState(boolean state) {

        Log.i(LOG_TAG, "saveBackupScheduleSwitchStateAndPushStateToClients");

        // Pushes through startRemoteAction without a callback, so success is not confirmed here;
        // failures arrive as ERROR progress handled in onProgress.
        FileMgrSyncRemoteAction fileMgrSyncRemoteAction = new FileMgrSyncRemoteAction();
        fileMgrSyncRemoteAction.setBackupScheduleEnabled(state);
        fileMgrSyncRemoteAction.setSetBackupScheduledEnabled(true);

        if(remoteActionProxy!=null) remoteActionProxy.startRemoteAction(fileMgrSyncRemoteAction);
    }

    /**
     * Pushes the current schedule to the clients and displays it.
     */
    public void saveSchedule() {

        // The display is updated from the local schedule at once, without waiting for the server.
        Log.i(LOG_TAG, "saveSchedule");

        pushSchedule(this.schedule);
       displayScheduleOnSave(schedule);

    }

    private void pushSchedule(Schedule schedule) {
        // Sends the given schedule to the remote clients.
        Log.i(LOG_TAG, "saveScheduleToSharedPreferencesAndPushToClients");

        // Copies hour, minute, frequency and weekday number and name from the given schedule into
        // one action.
        FileMgrSyncRemoteAction fileMgrSyncRemoteAction = new FileMgrSyncRemoteAction();

        fileMgrSyncRemoteAction.setBackupHour(schedule.getHour());
        fileMgrSyncRemoteAction.setBackupMinute(schedule.getMinute());

        fileMgrSyncRemoteAction.setBackFrequency(schedule.getFrequency());
        fileMgrSyncRemoteAction.setBackupWeekDayNumber(schedule.getWeekDayNumber());
        fileMgrSyncRemoteAction.setBackupWeekDayName(schedule.getWeekDayName());

        // Marks the action as a schedule write so the server applies the fields above.
        fileMgrSyncRemoteAction.setSetBackupSchedule(true);

        if(remoteActionProxy!=null)remoteActionProxy.startRemoteAction(fileMgrSyncRemoteAction);
    }

    /**
     * Derives every button state from the current flags and dereferences the view fields, so it
     * must run on the UI thread after onCreateView.
     */
    private void updateButtonsState() {

        Log.i(LOG_TAG, "setButtonsState");
        // Backup now and restore all need an available backup path; partial restore needs a Plato
        // volume instead.
        this.backupNowButton.setEnabled(backupPathAvailable&!restoreInProgress);
        this.restoreAllButton.setEnabled(backupPathAvailable &!restoreInProgress);
        // The path edit button is only disabled during a restore, never hidden, while the other
        // buttons and the separator are hidden.
        this.pathEditButton.setEnabled(!restoreInProgress);
        this.partialRestoreButton.setEnabled(!restoreInProgress & platoVolumeAvailable);

        this.backupNowButton.setVisibility(restoreInProgress ? View.INVISIBLE : View.VISIBLE);
        this.restoreAllButton.setVisibility(restoreInProgress ? View.INVISIBLE : View.VISIBLE);
        this.partialRestoreButton.setVisibility(restoreInProgress ? View.INVISIBLE : View.VISIBLE);
        this.buttonSeparator.setVisibility(restoreInProgress ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Replaces the leading English month name of the given time string with
     * its translation from the string resources.
     */
    private String translateMonthName(String lastBackupTime24HourPart){

        // Returns null when the input has no words, such as the empty string convertTimeTo24Hour
        // gives on failure.
        String translatedTime=null;

        StringBuilder sb = new StringBuilder(lastBackupTime24HourPart);

        Scanner scanner = new Scanner(sb.toString());

        // The Scanner reads the first whitespace-delimited word, which is the month name in the
        // converter's output.
        if(scanner.hasNext()) {

            String monthName = scanner.next();

            String translatedMonthName;
            switch (monthName) {

                case MONTH_JANUARY:
                    translatedMonthName = context.getString(R.string.backup_last_backup_complete_month_name_january);
                    break;
                case MONTH_FEBRUARY:
                    translatedMonthName = context.getString(R.string.backup_last_backup_complete_month_name_february);
                    break;
                case MONTH_MARCH:
                    translatedMonthName = context.getString(R.string.backup_last_backup_complete_month_name_march);
                    break;
                case MONTH_APRIL:
                    translatedMonthName = context.getString(R.string.backup_last_backup_complete_month_name_april);
                    break;
                case MONTH_MAY:
                    translatedMonthName = context.getString(R.string.backup_last_backup_complete_month_name_may);
                    break;
                case MONTH_JUNE:
                    translatedMonthName = context.getString(R.string.backup_last_backup_complete_month_name_june);
                    break;
                case MONTH_JULY:
                    translatedMonthName = context.getString(R.string.backup_last_backup_complete_month_name_july);
                    break;
                case MONTH_AUGUST:
                    translatedMonthName = context.getString(R.string.backup_last_backup_complete_month_name_august);
                    break;
                case MONTH_SEPTEMBER:
                    translatedMonthName = context.getString(R.string.backup_last_backup_complete_month_name_september);
                    break;
                case MONTH_OCTOBER:
                    translatedMonthName = context.getString(R.string.backup_last_backup_complete_month_name_october);
                    break;
                case MONTH_NOVEMBER:
                    translatedMonthName = context.getString(R.string.backup_last_backup_complete_month_name_november);
                    break;
                case MONTH_DECEMBER:
                    translatedMonthName = context.getString(R.string.backup_last_backup_complete_month_name_december);
                    break;
                // Any first word other than the twelve English month names throws
                // IllegalArgumentException.
                default:
                    throw new IllegalArgumentException("BackupStatusFragment: translateMonthNamePart :  Invalid month name: " + monthName);
            }
            Log.i(LOG_TAG, "translateMonthNamePart: Month name to translate -  " + monthName);
            Log.i(LOG_TAG, "translateMonthNamePart: Translated month name -  " + translatedMonthName);

            // The deletion counts from index 0, so it relies on the input starting directly with
            // the month name, as the formatter output does.
            sb.delete(0, monthName.length());
            sb.insert(0, translatedMonthName);

            translatedTime =  sb.toString();

            Log.i(LOG_TAG, "translateMonthNamePart: Translated last backup time string: " + sb.toString());
        }
        scanner.close();

        return translatedTime;
    }
    /**
     * Yes/no result of the restore-all dialog; only a yes acts, and the prompt text is ignored.
     */
    @Override
    public void onResult(boolean yes, String prompt) {
        Log.i(LOG_TAG, "onYesNoDialog");

        if (yes) {
            Log.d(LOG_TAG, "onYesNoDialog: Restore all");

            // Restore all sends a single node, the restore root from the last remote reply.
            ArrayList<String> nodes = new ArrayList<String>();
            nodes.add(restoreTop);

            // 8: restore-all operation type
            FileOperationRemoteAction fileOperationAction = new FileOperationRemoteAction("restoreAll",
             context.getString(R.string.restore_id_prefix), 8,  nodes);
            fileOperationAction.setActionSrc(RemoteAction.ActionSrc.BACKUP_RESTORE);
            // Overwrite mode 1 is set, as for backup now.
            fileOperationAction.setOverwriteAll(1);

            if (remoteActionProxy != null){
               String returnedID = remoteActionProxy.startRemoteAction(fileOperationAction);

               // The proxy returns this exact string when an action with the same id already
               // exists; the user then gets the already-exists toast.
               if(returnedID!=null && returnedID.equals("Error actionId exists")){
                  Toast.makeText(context,context.getString(R.string.fileMgr_exists),Toast.LENGTH_SHORT).show();
               }
            }

        }
    }





    /**
     * Read by the schedule dialog; can be null before createSchedule or a remote reply has run.
     */
    @Override
    public Schedule getCurrentSchedule() {
        return this.schedule;
    }


    @Override
    public void onInteraction(RemoteInteraction interaction, MediaRemoteActionProxy mediaProxy) {
        // Different type of interaction - we do not use this one
    }

    /**
     * Baseline USB event; see onUsbEvent.
     */
    private UsbResponse usbResponse=null;

    private long lastUsbNanoTime = 0;

    /**
     * Handles the reply to fetchRemoteData; other response types are logged and dropped. All view
     * and field updates run inside runOnUiThread, and nothing happens when the fragment has no
     * activity.
     */
    @Override
    public void onResponse(final RemoteResponse remoteResponse){

        if (!(remoteResponse instanceof FileMgrSyncResponse)) {
            Log.e(LOG_TAG, "onRemoteData: remoteResponse NOT FileMgrSyncResponse");
            return;
        }

        final FileMgrSyncResponse r = (FileMgrSyncResponse)remoteResponse;

        if(activity!=null) this.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String path = r.getBackupDisplayPath();
                pathText.setText(path == null ? "" : path);

                String lastBackupCompleteTime = r.getLastBackupTime();
                if(lastBackupCompleteTime!=null&&!lastBackupCompleteTime.isEmpty()) {
                    // Time goes through two steps: the 24-hour conversion, then month-name
                    // translation of that result.
                    String lastBackupTime24HourPart = convertTimeTo24Hour(lastBackupCompleteTime.trim());
                    String translateLastBackupTime = translateMonthName(lastBackupTime24HourPart);
                    statusText.setText(translateLastBackupTime);
                }

                displayScheduleFromRemote(r);

                // The schedule is displayed from the raw reply first, then replaced with a fresh
                // Schedule, discarding local edits not yet confirmed.
                schedule = scheduleFromRemote(r);

                backupPathAvailable = r.isBackupPathAvailable();
                // Uses the path text set just above, so an empty or null display path means the
                // path was never configured.
                boolean pathNotConfigured = pathText.getText().toString().isEmpty();

                if(pathReminderCount==0&&!pathNotConfigured) displayBackupPathReminder(backupPathAvailable);
                if(setupReminderCount==0&&pathNotConfigured) displaySetupPathReminder();

                Log.d(LOG_TAG,"onRemoteData: isBackupPathAvailable=" + backupPathAvailable);

                // This programmatic change does not push back to the server, because the switch
                // listener acts only when the button is pressed.
                scheduleSwitch.setChecked(r.isBackupScheduleEnabled());

                restoreTop = r.getRestoreTop();
                restoreTopDisplay = r.getRestoreTopDisplay();

                // These flags gate the path-edit and restore click handlers as well as
                // updateButtonsState, which runs last so it sees every updated flag.
                mountPointConnectedToDrive = r.getAtLeastOneMountPointConnectedToDrive();
                platoVolumeAvailable = r.getAtLeastOneMountPointHasPlatoVolume();

                updateButtonsState();
            }
        });
    }


    /**
     * Receives the proxy's current action list, hands it with the latest progress to the status
     * panel and checks for a running backup or restore.
     */
    @Override
    public void onActionsUpdated(List<RemoteAction> actions, MediaRemoteActionProxy mediaProxy)
    {

        Log.i(LOG_TAG, "onActionsUpdated");

        // Keep a copy of the actions and look for a running backup/restore operation

        this.remoteActions.clear();
        // The list is replaced wholesale, so it mirrors only the latest update.
        this.remoteActions.addAll(actions);

        List<RemoteResponse> p = mediaProxy.readProgress();

        if (this.actionStatusView != null) this.actionStatusView.updateActions(this.remoteActions, p);

        boolean restoreRunning = false;

        // Backup-now actions carry the same BACKUP_RESTORE source, so a running backup also counts
        // as restoreInProgress.
        for (RemoteAction a : remoteActions) {

            if (a instanceof FileOperationRemoteAction &&
                    a.getActionSrc() == RemoteAction.ActionSrc.BACKUP_RESTORE) {
                restoreRunning = true;
                restoreActionId = a.getId();
                break;
            }
        }

        // On the transition from running to idle the state is fetched again, so the last backup
        // time and availability refresh.
        if (this.restoreInProgress & !restoreRunning) {
            fetchRemoteData();
        }

        this.restoreInProgress = restoreRunning;

        // Clearing the id stops onProgress from refetching for an action that is no longer listed.
        if (!this.restoreInProgress) this.restoreActionId = null;

        // Field updates happen on the calling thread, while the button refresh is posted to the UI
        // thread.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateButtonsState();
                }
            });
        }

    }


    /**
     * A null bundle returns early, so DialogHostFragment only ever receives a non-null bundle.
     */
    @Override
    public void setSavedState(Bundle savedInstanceState) {

        Log.d(LOG_TAG, "setSavedState");

        if (savedInstanceState == null) {
            return;
        }

        super.setSavedState(savedInstanceState);
    }



    /**
     * ProgressResponse updates go to the status panel and may trigger a refresh or an error toast;
     * UsbResponse goes to onUsbEvent; any other type is ignored.
     */
    @Override
    public void onProgress(RemoteResponse progressResponse, MediaRemoteActionProxy mediaProxy) {

        if (progressResponse instanceof ProgressResponse) {
            ProgressResponse r = (ProgressResponse) progressResponse;
            if (this.actionStatusView != null) this.actionStatusView.updateResponse(r);

            // FINISHED for the tracked action triggers a fetch so the status shows the new last
            // backup time.
            if (restoreActionId != null &&
                    (restoreActionId.equals(progressResponse.getId())) &&
                    progressResponse.getStatus() == RemoteResponse.RemoteStatus.FINISHED
                    ) {
                //Update the backup status display which should contain the latest backup time
                fetchRemoteData();
            }

            // Only errors tagged with one of the three setting ids produce a toast; other errors
            // are left to the status panel.
            if (progressResponse.getStatus() == RemoteResponse.RemoteStatus.ERROR) {
                ArrayList<String> extras = r.getExtras();

                if (extras != null && (extras.contains(BACKUP_SWITCH_RESPONSE_ID)
                        || extras.contains(BACKUP_SCHEDULE_RESPONSE_ID) || extras.contains(BACKUP_DESTINATION_RESPONSE_ID))) {
                    showUpdateError(r);
                }
            }
        }else if(progressResponse instanceof  UsbResponse)onUsbEvent((UsbResponse)progressResponse);
    }

    /**
     * Creates the action list before any proxy callback can arrive, since listeners are only added
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        this.remoteActions = new CopyOnWriteArrayList<>();
        self = this;
    }

    /**
     * Stores the host activity for runOnUiThread and reads the server udn; a missing argument
     * bundle leaves udn null, and onStart then finds no proxy.
     */
    @Override
    public void onAttach(Context context) {

        Log.d(LOG_TAG, "onAttach");
        super.onAttach(context);

        this.activity = (Activity) context;

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            this.udn = bundle.getString("udn");
        }
    }

    /**
     * Fetches on every resume so the screen reflects changes made while it was hidden.
     */
    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        fetchRemoteData();
    }

    /**
     * Looks up the views, wires the click and switch listeners, and builds the action status panel
     * for BACKUP_RESTORE actions of this server.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.backup_status_view, container, false);

        this.context = view.getContext();

        this.notificationText = view.findViewById(R.id.backup_notification);
        this.notificationText.setTextColor(getResources().getColorStateList(R.color.backup_notification_yellow));
        this.scheduleEditButton = view.findViewById(R.id.backup_schedule_edit);
        this.scheduleEditButton.setVisibility(View.VISIBLE);
        this.scheduledText = view.findViewById(R.id.backup_scheduled);

        this.scheduleSwitch = view.findViewById(R.id.backup_schedule_switch);
        // Only presses by the user push the new state and show a reminder; a checked state set
        // from code is ignored.
        this.scheduleSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                boolean pathNotConfigured = pathText.getText().toString().isEmpty();
                if (buttonView.isPressed()) {
                    Log.d(LOG_TAG, "onCreateView: isBackupPathAvailable=" + backupPathAvailable);

                    pushBackupSwitchState(b);

                    // Turning on shows the connect reminder when a path is configured, or the
                    // setup reminder when none is; turning off shows the disabled warning.
                    if(b){
                        if(!pathNotConfigured)displayBackupPathReminder(backupPathAvailable);
                        else displaySetupPathReminder();
                    }else{
                        displayScheduleDisabledWarning();
                    }
                }
            }
        });

        this.scheduleEditButton = view.findViewById(R.id.backup_schedule_edit);
        this.scheduleEditButton.setVisibility(View.VISIBLE);
        this.pathEditButton = view.findViewById(R.id.backup_path_edit);
        this.pathEditButton.setVisibility(View.VISIBLE);
        this.partialRestoreButton = view.findViewById(R.id.button_partial_restore);
        this.partialRestoreButton.setVisibility(View.VISIBLE);
        this.restoreAllButton = view.findViewById(R.id.button_restore_all);
        this.restoreAllButton.setVisibility(View.VISIBLE);
        // Backup now and restore all start disabled until the first reply lets updateButtonsState
        // enable them.
        this.restoreAllButton.setEnabled(false);
        this.backupNowButton = view.findViewById(R.id.button_backup_now);
        this.backupNowButton.setVisibility(View.VISIBLE);
        this.backupNowButton.setEnabled(false);
        this.buttonSeparator = view.findViewById(R.id.button_separator);
        this.pathText = view.findViewById(R.id.backup_path);
        this.pathText.setVisibility(View.VISIBLE);
        this.statusText = view.findViewById(R.id.backup_status);
        this.statusText.setVisibility(View.VISIBLE );

        scheduleEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScheduleChoices();
            }
        });

        // Opens the file manager in path-setup mode only when a mount point is connected to a
        // drive; otherwise a toast asks the user to connect one.
        this.pathEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mountPointConnectedToDrive) {
                    Bundle bundle = new Bundle();
                    Fragment fileManagerFragment = FileManagerFragment.newInstance();
                    bundle.putBoolean("backupOrRestore", true);
                    bundle.putString("udn", udn);
                    bundle.putInt("backupRestoreOperationType", BackupStatusFragment.BACKUP_PATH_SETUP_OPERATION);
                    fileManagerFragment.setArguments(bundle);

                    Fragment containerFragment = getParentFragment();
                    // The child fragment is pushed only when the parent is a
                    // ParentFragmentWrapper; with any other parent the click does nothing.
                    if (containerFragment instanceof ParentFragmentWrapper) {
                        ((ParentFragmentWrapper) containerFragment).addChildFragmentToBackStack(fileManagerFragment, context.getString(R.string.setup_backup_disk));
                    }
                }else{
                    Toast.makeText(context,context.getString(R.string.backup_drive_on_path_edit_connect_reminder),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Restore all asks for confirmation through a YesNoDialog whose result arrives in
        // onResult; it does nothing without a Plato volume.
        restoreAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(platoVolumeAvailable) {
                    YesNoDialog yesNoDialog = YesNoDialog.newInstance();

                    Bundle bundle = new Bundle();

                    bundle.putString("dlgTitle", context.getString(R.string.restore_all_prompt));
                    bundle.putString("dlgMessage", restoreTopDisplay);
                    yesNoDialog.setArguments(bundle);

                    yesNoDialog.setListener(self);
                    yesNoDialog.setTargetFragment(self, 0);
                    yesNoDialog.show(getFragmentManager(), "restoreAllYesNo");
                }
            }
        });

        // Partial restore opens the file manager at the restore root in PARTIAL_RESTORE_OPERATION
        // mode, and only when a Plato volume is available.
        this.partialRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(platoVolumeAvailable) {
                    Bundle bundle = new Bundle();
                    Fragment fileManagerFragment = FileManagerFragment.newInstance();

                    bundle.putBoolean("backupOrRestore", true);
                    bundle.putString("udn", udn);
                    bundle.putInt("backupRestoreOperationType", PARTIAL_RESTORE_OPERATION);
                    bundle.putString("startPath", restoreTop);

                    fileManagerFragment.setArguments(bundle);

                    Fragment containerFragment = getParentFragment();
                    if (containerFragment instanceof ParentFragmentWrapper) {
                        ((ParentFragmentWrapper) containerFragment).addChildFragmentToBackStack(fileManagerFragment,
                                context.getString(R.string.partial_restore));
                    }
                }
            }
        });

        this.backupNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the path flag again as well as the enabled state set by
                // updateButtonsState.
                if(backupPathAvailable)openBackupNowDialog();
             }
        });

        Class<? extends RemoteAction> actionClass = FileOperationRemoteAction.class;

        // The panel is bound to the progress container and filtered to FileOperationRemoteAction;
        // it receives the proxy in onStart.
        this.actionStatusView = new RemoteActionStatusPanel(view, actionClass, this.activity, R.id.backup_progress);
        this.actionStatusView.setActionSource(RemoteAction.ActionSrc.BACKUP_RESTORE);
        this.actionStatusView.setTargetUdn(this.udn);

        return view;
    }


    /**
     * Resolves the proxy from the server with this udn and registers as listener; the panel only
     * gets the proxy if onCreateView already created it.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.d(LOG_TAG, "onStart");

        UpnpControlPoint controlPoint = OpenHomeStack.peekInstance().getControlPoint();

        if (controlPoint != null && this.udn != null) {
            UpnpControlPoint.ServerDevice s = controlPoint.getServer(this.udn);
            // A server without a missing or zero remote action version yields no proxy, and every
            // remote call in this class then does nothing.
            if (s != null && s.getRemoteActionVersion() > 0) {
                this.remoteActionProxy = s.getRemoteActionProxy();
            }
        }

        if (this.remoteActionProxy != null) {
            this.remoteActionProxy.addListener(this);
            if (this.actionStatusView != null) this.actionStatusView.setProxy(remoteActionProxy);
        }
    }

    /**
     * Hands the outgoing bundle to setSavedState, which forwards it to DialogHostFragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        Log.d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        this.setSavedState(outState);
    }

    @Override
    public void onDetach() {

        super.onDetach();
        Log.d(LOG_TAG, "onDetach");

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Removing the listener here pairs with addListener in onStart, so no callbacks arrive while
     * the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop");
        if (this.remoteActionProxy != null) this.remoteActionProxy.removeListener(this);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    public static BackupStatusFragment newInstance() {
        BackupStatusFragment fragment = new BackupStatusFragment();

        return fragment;
    }


    /**
     * Applies the dialog's choice to the existing schedule; daily clears the weekday, weekly keeps
     * it, and INVALID resets the time fields.
     */
    @Override
    public void onScheduleSelected(Schedule.Frequency frequency, int weekDayNumber, String weekDayName, int hour, int minute) {

        Log.i(LOG_TAG, "getBackupScheduleChoices : frequencyToPost=" + frequency);
        Log.i(LOG_TAG, "getBackupScheduleChoices : weekdayNumberToPost="+weekDayNumber);
        Log.i(LOG_TAG,"getBackupScheduleChoices : weekdayNameToPost="+weekDayName);
        Log.i(LOG_TAG, "getBackupScheduleChoices : hourToPost="+hour);
        Log.i(LOG_TAG, "getBackupScheduleChoices : minuteToPost="+minute);


            // Writes into the current schedule object, which must exist, as ensured by
            // showScheduleChoices or a remote reply.
            schedule.setFrequency(frequency);

            switch (frequency) {
                case DAILY:
                    schedule.setHour(hour);
                    schedule.setMinute(minute);
                    schedule.setWeekDayNumber(Schedule.UNSET_WEEK_DAY_NUMBER);
                    schedule.setWeekDayName("");
                    break;
                case WEEKLY:
                    schedule.setHour(hour);
                    schedule.setMinute(minute);
                    schedule.setWeekDayNumber(weekDayNumber);
                    schedule.setWeekDayName(weekDayName);
                    break;
                // The INVALID branch leaves the weekday name unchanged.
                case INVALID:
                default:
                    schedule.setHour(Schedule.UNSET_HOUR);
                    schedule.setMinute(Schedule.UNSET_MINUTE);
                    schedule.setWeekDayNumber(Schedule.UNSET_WEEK_DAY_NUMBER);
                    break;
            }

        // Only a schedule that passes isValid is pushed and displayed; otherwise the change stays
        // local and unsent.
        if (schedule.isValid()) {
            saveSchedule();

            Log.i(LOG_TAG, "getBackupScheduleChoices : saved mSchedule.getHour()=" + schedule.getHour());
            Log.i(LOG_TAG, "getBackupScheduleChoices : saved mSchedule.getMinute()=" + schedule.getMinute());
            Log.i(LOG_TAG, "getBackupScheduleChoices : saved mSchedule.getWeekDayNumber()=" + schedule.getWeekDayNumber());
            Log.i(LOG_TAG, "getBackupScheduleChoices : saved mSchedule.getWeekDayName()="+schedule.getWeekDayName());
        }
    }


    /**
     * Starts a backup-now file operation with the chosen media types.
     */
    @Override
    public void onBackupSelected(boolean backupMusic, boolean backupVideo, boolean backupImages) {

        Log.d(LOG_TAG, "setBackupItems: music " + backupMusic + ", video " + backupVideo + ", images " + backupImages);

        // 7: backup-now operation type
        FileOperationRemoteAction fileOperationAction = new FileOperationRemoteAction("backupNow",
                this.context.getString(R.string.backup_id_prefix), 7, null);

        // The three flags pass through unchanged, so a selection with all three false is still
        // sent.
        fileOperationAction.setBackupMusic(backupMusic);
        fileOperationAction.setBackupVideo(backupVideo);
        fileOperationAction.setBackupImages(backupImages);
        fileOperationAction.setActionSrc(RemoteAction.ActionSrc.BACKUP_RESTORE);
        // Overwrite mode 1 matches restore all, and the BACKUP_RESTORE source makes
        // onActionsUpdated treat this action as in progress.
        fileOperationAction.setOverwriteAll(1);

        // Starting uses the proxy's returned id only to detect a duplicate, which gets the
        // already-exists toast.
        if (remoteActionProxy != null) {
            String returnedID = remoteActionProxy.startRemoteAction(fileOperationAction);

            if (returnedID != null && returnedID.equals("Error actionId exists")) {
                Toast.makeText(context, context.getString(R.string.fileMgr_exists), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
