/*
 * Sends backup remote actions through the shared RemoteActionManager in the order a client would:
 * switch the schedule on, save a daily time, switch it off, read the details back, and set a
 * destination. Each step is checked against Robolectric's AlarmManager shadow, the JSON reply
 * decoded with the manager's Gson, or a fresh FileMgrSyncActions. The steps share the manager's
 * state, so their order matters: the alarm appears only once both the switch and a schedule are in
 * place.
 */
package com.torlemex.musicbox.Backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import com.torlemex.musicbox.FileManager.FileMgrSyncActions;
import com.torlemex.musicbox.remoteactions.FileMgrSyncRemoteAction;
import com.torlemex.musicbox.remoteactions.FileMgrSyncResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** The schedule, switch and destination as BackupStatusFragment and FileManagerFragment send them to the box. */
@RunWith(RobolectricTestRunner.class)
public class BackupAlarmSchedulerTest {
    /**
     * Reads the shadow of the application's own AlarmManager, so every check sees what the actions
     * scheduled.
     */
    private static ShadowAlarmManager alarms() {
        return Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void aSavedDailyScheduleSetsARepeatingAlarmWhileSwitchedOnAndIsShown() {
        // Each request is a new action with its value and the matching set flag filled in.
        FileMgrSyncRemoteAction on = new FileMgrSyncRemoteAction();
        on.setBackupScheduleEnabled(true);
        on.setSetBackupScheduledEnabled(true);
        RemoteActionManager.getInstance().addRemoteAction(on);
        // no schedule yet: nothing to set
        assertNull(alarms().getNextScheduledAlarm());

        FileMgrSyncRemoteAction schedule = new FileMgrSyncRemoteAction();
        schedule.setBackupHour(3);
        schedule.setBackupMinute(30);
        schedule.setBackFrequency(Schedule.DAILY_CODE);
        // A week day of -1 goes with the daily frequency.
        schedule.setBackupWeekDayNumber(-1);
        schedule.setSetBackupSchedule(true);
        RemoteActionManager.getInstance().addRemoteAction(schedule);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm repeats every AlarmManager.INTERVAL_DAY and first fires at 03:30 local time,
        // which must lie in the future, so it is today's 03:30 or tomorrow's.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        FileMgrSyncRemoteAction off = new FileMgrSyncRemoteAction();
        off.setBackupScheduleEnabled(false);
        off.setSetBackupScheduledEnabled(true);
        RemoteActionManager.getInstance().addRemoteAction(off);
        // Switching off clears the alarm entirely, not only its next occurrence.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // the status screen reads the schedule back
        FileMgrSyncRemoteAction status = new FileMgrSyncRemoteAction();
        status.setGetBackupScheduleDetails(true);
        status.setGetLastBackupTime(true);
        // addRemoteAction returns the reply as JSON, decoded here into FileMgrSyncResponse; no
        // last backup time comes back as an empty string.
        FileMgrSyncResponse shown = RemoteActionManager.getInstance().createGson().fromJson(
                RemoteActionManager.getInstance().addRemoteAction(status), FileMgrSyncResponse.class);
        assertEquals(3, shown.getBackupHour());
        assertEquals(30, shown.getBackupMinute());
        assertEquals(Schedule.DAILY_CODE, shown.getBackupFrequency());
        assertEquals("", shown.getLastBackupTime());

        FileMgrSyncRemoteAction destination = new FileMgrSyncRemoteAction();
        destination.setDir("/mnt/udisk1/Backups");
        destination.setSetBackupDest(true);
        RemoteActionManager.getInstance().addRemoteAction(destination);
        // A fresh FileMgrSyncActions reads the saved destination, so the path is kept outside the
        // action objects.
        assertEquals("/mnt/udisk1/Backups", new FileMgrSyncActions().getBackupTargetPath());
    }
}
