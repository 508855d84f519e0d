/*
 * Holds the backup schedule read from default shared preferences and turns it into one repeating
 * RTC_WAKEUP broadcast alarm aimed at RemoteActionManager.BackupAlarmReceiver. The constructor
 * loads the preferences into a Schedule snapshot, and the getters read from that snapshot.
 * setAlarmsEnabled first cancels any pending alarm and then, only for a valid schedule, reaches
 * setScheduledAlarms. That call builds the PendingIntent and passes it to setBackupAlarmTrigger.
 * setBackupAlarmTrigger works out how many days ahead the first run falls, and setRepeatingAlarm
 * applies that shift and registers the alarm. Creating and cancelling rely on the same intent
 * action and request code, so the two stay paired.
 */
package com.torlemex.musicbox.Backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlemex.musicbox.remoteactions.RemoteActionManager;

import java.util.Calendar;

public class BackupAlarmScheduler
{

    private static final String LOG_TAG = "BackupAlarmScheduler";
    /**
     * Filled once, in the constructor. Preference changes made later are not seen by this instance
     * unless a new scheduler is built.
     */
    private Schedule schedule;

    /**
     * Preferences store the frequency as a day count, 1 or 7. These are the same numbers as
     * Schedule.DAILY_CODE and Schedule.WEEKLY_CODE.
     */
    private static final int WEEKLY_FREQUENCY_VALUE = 7;
    private static final int DAILY_FREQUENCY_VALUE = 1;

    /**
     * createBackupAlarmIntent and cancelBackupAlarms must use the same request code so that cancel
     * finds the PendingIntent that was registered.
     */
    private static final int PENDING_INTENT_REQUEST_CODE = 0;
    public static final boolean DEBUG = false;

    /**
     * Used only by the test branch of setBackupAlarmTrigger: the first run comes 10 seconds from
     * now and then repeats every 10 seconds.
     */
    private static final long TEST_REPEAT_INTERVAL_MILLIS = 10000;
    private static final int TEST_DELAY_SECONDS = 10;
    private static final long  SEVEN_DAYS_MILLIS = AlarmManager.INTERVAL_DAY * 7;
    private static final long ONE_DAY_MILLIS = AlarmManager.INTERVAL_DAY;

    /**
     * Set as the intent action on both the create and cancel paths. Intent matching includes the
     * action, so changing it on one side only would leave the old alarm uncancellable.
     */
    private static final String  BACKUP_ALARM_ACTION = "com.torlemex.musicbox.Backup.BACKUP_ALARM_RECEIVER_ACTION";

    AlarmManager alarmManager = null;

    /**
     * loadSchedule runs before the AlarmManager lookup, which is harmless because loading only
     * reads preferences.
     */
    public BackupAlarmScheduler(Context context)
    {
        Log.d(LOG_TAG, "BackupAlarmScheduler");
        this.schedule = new Schedule();
        loadSchedule(context);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * With FLAG_UPDATE_CURRENT, repeated calls return the same broadcast PendingIntent for this
     * component, action and request code rather than creating new ones.
     */
    private PendingIntent createBackupAlarmIntent(Context context)
    {
        Log.d(LOG_TAG, "createSetIntent");
        Intent alarmIntent = new Intent(context, RemoteActionManager.BackupAlarmReceiver.class);
        alarmIntent.setAction(BACKUP_ALARM_ACTION);
        return PendingIntent.getBroadcast(context, PENDING_INTENT_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Maps the stored day count to a Frequency. For example, 7 gives WEEKLY, 1 gives DAILY, and a
     * missing key (-1) or any other number gives INVALID.
     */
    private void loadSchedule(Context context)
    {
        Log.d(LOG_TAG, "getSchedule");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int scheduledFrequencyDayValue = settings.getInt("backup_schedule_frequency", -1);

        switch (scheduledFrequencyDayValue)
        {
            case DAILY_FREQUENCY_VALUE:
                this.schedule.setFrequency(Schedule.Frequency.DAILY);
                break;

            case WEEKLY_FREQUENCY_VALUE:
                this.schedule.setFrequency(Schedule.Frequency.WEEKLY);
                break;

            default:
                this.schedule.setFrequency(Schedule.Frequency.INVALID);
                break;
        }

        // Missing keys fall back to the UNSET values of -1, which later make Schedule.isValid
        // return false.
        this.schedule.setHour(settings.getInt("backup_schedule_hour", Schedule.UNSET_HOUR));
        this.schedule.setMinute(settings.getInt("backup_schedule_minute", Schedule.UNSET_MINUTE));
        this.schedule.setWeekDayNumber(settings.getInt("backup_schedule_week_day_number", Schedule.UNSET_WEEK_DAY_NUMBER));
        this.schedule.setWeekDayName(settings.getString("backup_schedule_week_day_name", ""));
        this.schedule.setEnabled(settings.getBoolean("backup_schedule_enabled_state", false));

        Log.d(LOG_TAG, "getSchedule: hour - " + this.schedule.getHour());
        Log.d(LOG_TAG, "getSchedule: minute - " + this.schedule.getMinute());
        Log.d(LOG_TAG, "getSchedule: week day number - " + this.schedule.getWeekDayNumber());
        Log.d(LOG_TAG, "getSchedule: schedule switch enabled - " + this.schedule.isEnabled());
        Log.d(LOG_TAG, "getSchedule: valid schedule - " + isScheduleValid());
    }

    /**
     * Mutates nextRunTime in place by adding timeShiftDays when the first run has to move forward,
     * then registers the repeating alarm. timeShiftDays is the day count already worked out by
     * setBackupAlarmTrigger.
     */
    private void setRepeatingAlarm(Calendar currentTime, Calendar nextRunTime, int timeShiftDays
            , long repeatIntMillis, int frequency, PendingIntent pendingIntent)
    {
        // Daily: the shift is applied only when the current time is strictly after today's trigger
        // time. For example, with a 02:00 trigger and a current time of 09:15, the first run moves
        // to 02:00 tomorrow.
        if (frequency == Schedule.DAILY_CODE)
        {
            // If today's trigger time has already passed, move the first run forward
            if (currentTime.after(nextRunTime))
            {
                Log.d(LOG_TAG, " setAlarm: Have missed trigger time, so DAILY schedule shifted by " + timeShiftDays + " days");
                nextRunTime.add(Calendar.DAY_OF_MONTH, timeShiftDays);
                Log.d(LOG_TAG, "setAlarm: nextRunTime.toString()=" + nextRunTime.toString());
            }
            else
            {
                Log.d(LOG_TAG, " setAlarm: Scheduled run time is AFTER current time");
            }
            Log.d(LOG_TAG, "setAlarm: nextRunTime.toString()=" + nextRunTime.toString());
        }
        else if (frequency == Schedule.WEEKLY_CODE)
        {
            // Weekly on the scheduled day itself: the caller passes 7, so a time already missed
            // today moves to the same day next week, and a time still to come stays today.
            if (getWeekDayNumber() == currentTime.get(Calendar.DAY_OF_WEEK)) {
                if (currentTime.after(nextRunTime)) {
                    nextRunTime.add(Calendar.DAY_OF_MONTH, timeShiftDays);
                    Log.d(LOG_TAG, " setAlarm: WEEKLY schedule that was due today has been missed - so will be shifted by " + timeShiftDays + " days");
                } else {
                    Log.d(LOG_TAG, " setAlarm: WEEKLY schedule is set to run later today at:  " + getHour() + ":" + getMinute());
                }
                Log.d(LOG_TAG, "setAlarm: nextRunTime.toString()=" + nextRunTime.toString());
            }
            else
            {
                // Weekly on any other day: the shift always applies, because the trigger calendar
                // still holds today's date.
                nextRunTime.add(Calendar.DAY_OF_MONTH, timeShiftDays);
                Log.d(LOG_TAG, " setAlarm: WEEKLY schedule has been set for later in the week OR " +
                        "next week on day  " +getWeekDayNumber() + " (Where Sunday is 1) : at  " + getHour() + ":" + getMinute());
                Log.d(LOG_TAG, "setAlarm: nextRunTime.toString()=" + nextRunTime.toString());
            }
        }
        // From this first run the alarm repeats every repeatIntMillis, which is one day or seven
        // days as passed in.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextRunTime.getTimeInMillis()
                , repeatIntMillis, pendingIntent);

        Log.d(LOG_TAG, " setAlarm: Scheduled backup alarms set");
    }

    /**
     * Keeps the date already held by the calendar and replaces only the time of day. Seconds and
     * milliseconds are zeroed so the trigger lands exactly on hour:minute.
     */
    private Calendar setAlarmTriggerTime(Calendar alarmTriggerTime
            ,int hour, int minute)
    {
        Log.d(LOG_TAG, "setAlarmTriggerTime");

        alarmTriggerTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTriggerTime.set(Calendar.MINUTE, minute);
        alarmTriggerTime.set(Calendar.SECOND, 0);
        alarmTriggerTime.set(Calendar.MILLISECOND, 0);

        return alarmTriggerTime;
    }

    /**
     * Builds today's hour:minute as the base trigger, then picks the day shift from the frequency
     * and how the current weekday compares with the scheduled one. A frequency that is neither
     * daily nor weekly matches no branch, so no alarm is set.
     */
    private void setBackupAlarmTrigger(boolean isTestMode, PendingIntent pendingIntent)
    {
        // Two separate calendars are needed because alarmTriggerTime is changed in place while
        // currentTime must keep "now" for the comparisons.
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());

        Calendar alarmTriggerTime = Calendar.getInstance();
        alarmTriggerTime.setTimeInMillis(System.currentTimeMillis());

        if (isTestMode)
        {
            Log.d(LOG_TAG, "setBackupAlarmTrigger: Is test mode");
            // Only for test purposes
            // Set the alarm to start TEST_DELAY_SECONDS from now.
            alarmTriggerTime.add(Calendar.SECOND, TEST_DELAY_SECONDS);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTriggerTime.getTimeInMillis()
                    , TEST_REPEAT_INTERVAL_MILLIS, pendingIntent);
        }
        else
        {
            Log.d(LOG_TAG, "setBackupAlarmTrigger: Is live mode");

            int frequency = getFrequency();
            int hour = getHour();
            int minute = getMinute();
            int weekDayNumberScheduled = getWeekDayNumber();

            /*
            * The time chosen by the user is set up as a repeat alarm.
            * The first execution time starts from today at the scheduled hour and minute
            * and is shifted by setRepeatingAlarm() where needed.
            */
            alarmTriggerTime = setAlarmTriggerTime(alarmTriggerTime,hour, minute);

            if (frequency == Schedule.DAILY_CODE)
            {
                setRepeatingAlarm(currentTime, alarmTriggerTime, 1, ONE_DAY_MILLIS, frequency, pendingIntent);
                Log.d(LOG_TAG, "setBackupAlarmTrigger: DAILY schedule set");
            }
            else if (frequency == Schedule.WEEKLY_CODE)
            {
                // Both values use Calendar.DAY_OF_WEEK numbering, where Sunday is 1 and Saturday
                // is 7.
                int currentDayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK);
                if (currentDayOfWeek == weekDayNumberScheduled) {
                    // Alarm is set to trigger today
                    setRepeatingAlarm(currentTime, alarmTriggerTime, Schedule.WEEKLY_CODE, SEVEN_DAYS_MILLIS, frequency, pendingIntent);
                    Log.d(LOG_TAG, "setBackupAlarmTrigger: currentDayOfWeek EQUALS weekDayNumberScheduled=" + weekDayNumberScheduled);
                } else if (currentDayOfWeek > weekDayNumberScheduled) {
                    //The scheduled day has passed this week - so the alarm should trigger NEXT week
                    int timeShiftTargetDay = Schedule.WEEKLY_CODE - (currentDayOfWeek - weekDayNumberScheduled);
                    Log.d(LOG_TAG, "setBackupAlarmTrigger:  Will schedule for required day NEXT week : " +
                            "Schedule.SEVEN_DAYS - (currentDayOfWeek- weekDayNumberScheduled)=" + timeShiftTargetDay);

                    // Example: today is 6 and the scheduled day is 3, so the shift is 7 - (6 - 3)
                    // = 4 days, which lands on day 3 of next week.
                    setRepeatingAlarm(currentTime, alarmTriggerTime, timeShiftTargetDay,
                            SEVEN_DAYS_MILLIS, frequency, pendingIntent);
                }
                else if (currentDayOfWeek < weekDayNumberScheduled)
                {
                    // Before scheduled day
                    int timeShiftTargetDay = weekDayNumberScheduled - currentDayOfWeek;

                    Log.d(LOG_TAG, "setBackupAlarmTrigger: Will schedule for required day LATER THIS week : " +
                            "(weekDayNumberScheduled - currentDayOfWeek )=" + timeShiftTargetDay);

                    // Example: today is 2 and the scheduled day is 5, so the shift is 5 - 2 = 3
                    // days, later this week.
                    setRepeatingAlarm(currentTime, alarmTriggerTime, timeShiftTargetDay,
                            SEVEN_DAYS_MILLIS, frequency, pendingIntent);
                }

                Log.d(LOG_TAG, "setBackupAlarmTrigger: WEELKLY schedule set");
            }
        }
    }

    /**
     * Builds an intent identical to createBackupAlarmIntent's. Cancelling when no alarm is pending
     * does nothing.
     */
    public void cancelBackupAlarms(Context context)
    {
        Log.d(LOG_TAG, "cancelScheduledBackupAlarms");
        // The intent must match the one used to set the alarms, including its action
        Intent alarmIntent = new Intent(context, RemoteActionManager.BackupAlarmReceiver.class);
        alarmIntent.setAction(BACKUP_ALARM_ACTION);
        PendingIntent sender = PendingIntent.getBroadcast(context, PENDING_INTENT_REQUEST_CODE,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(sender);
    }


    /**
     * Enabling always cancels first, so a schedule change replaces the old alarm instead of adding
     * a second one. An invalid schedule therefore ends with no alarm at all.
     */
    public void setAlarmsEnabled(boolean enabled, Context context)
    {
        if (enabled)
        {
            Log.d(LOG_TAG, "setBackupScheduleAlarmsEnabled: Scheduled backup is enabled");
            //If any alarms are currently pending they will now be cancelled
            cancelBackupAlarms(context);
            if (isScheduleValid())
            {
                setScheduledAlarms(context);
                Log.d(LOG_TAG, "setBackupScheduleAlarmsEnabled: Valid schedule - alarms set");
            }
            else
            {
                Log.d(LOG_TAG, "setBackupScheduleAlarmsEnabled: Invalid schedule - alarms not set");
            }
        }
        else
        {
            Log.d(LOG_TAG, "setBackupScheduleAlarmsEnabled: Scheduled backup is disabled");
            cancelBackupAlarms(context);
        }
    }

    /**
     * Always takes the live path. It does not check validity itself; setAlarmsEnabled makes that
     * check before calling it.
     */
    public void setScheduledAlarms(Context context)
    {
        Log.d(LOG_TAG, "setScheduledBackupAlarms");

        setBackupAlarmTrigger(false, createBackupAlarmIntent(context));
    }

    /**
     * Returns the frequency code: 1 for daily, 7 for weekly, -1 for invalid.
     */
    public int getFrequency()
    {
        return this.schedule.getFrequency();
    }

    public int getHour()
    {
        return this.schedule.getHour();
    }

    public int getMinute()
    {
        return this.schedule.getMinute();
    }

    public int getWeekDayNumber()
    {
        return this.schedule.getWeekDayNumber();
    }

    public boolean isScheduleValid()
    {
        return this.schedule.isValid();
    }

    public boolean isScheduleEnabled()
    {
        return this.schedule.isEnabled();
    }

}
