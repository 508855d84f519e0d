/*
 * Checks that the last backup time stored in shared preferences drives the first-backup and
 * overdue checks.
 */
package com.torlemex.musicbox.FileManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.torlemex.musicbox.MusicBoxApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FileMgrSyncActionsTest {
    @Test
    public void lastBackupTimeIsReadBackForTheFirstAndOverdueChecks() {
        // Fresh preferences hold no backup time yet.
        assertTrue(FileMgrSyncActions.isFirstBackupPending());
        new FileMgrSyncActions().setBackupCompletedTimeStamp();
        assertFalse(FileMgrSyncActions.isFirstBackupPending());
        assertFalse(FileMgrSyncActions.isBackupOverdue());

        // Twenty days back, far enough for the overdue check to trip.
        Date longAgo = new Date(System.currentTimeMillis() - 20L * 24 * 3600 * 1000);
        // Written under the key and in the text form that the overdue check reads back.
        PreferenceManager.getDefaultSharedPreferences(MusicBoxApplication.getAppContext()).edit()
                .putString("lastBackupComplete", new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss aa", Locale.UK).format(longAgo))
                .commit();
        assertTrue(FileMgrSyncActions.isBackupOverdue());
    }
}
