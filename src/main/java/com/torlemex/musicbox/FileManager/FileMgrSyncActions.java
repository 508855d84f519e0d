/*
 * Serves file-manager and backup-settings requests from remote clients. executeAction reads which
 * flags a FileMgrSyncRemoteAction carries and fills one FileMgrSyncResponse, running each
 * requested step in a fixed order: directory listing, eject, backup/restore checks, schedule
 * details, last backup time, backup path reconfiguration, destination, and drive availability.
 * Backup settings live in the default SharedPreferences under fixed keys. The save methods here
 * and the readers (getBackupTargetPath, getBackupScheduleDetails, the last-backup helpers) share
 * that store as their only state. Mount point lists and volume states come from the UsbStorage
 * singleton. The save*AndPrepareResponse methods each persist one setting and answer with a
 * finished ProgressResponse.
 */
package com.torlemex.musicbox.FileManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.torlemex.musicbox.Backup.BackupAlarmScheduler;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.remoteactions.FileMgrSyncRemoteAction;
import com.torlemex.musicbox.remoteactions.FileMgrSyncResponse;
import com.torlemex.musicbox.remoteactions.FileMgrSyncResponse.FileItem;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.remoteactions.RemoteResponse.RemoteStatus;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Keeps no state besides the application context, so every instance reads and writes the same
 * default preferences, and instances are interchangeable.
 */
public class FileMgrSyncActions
{
    private final int retryLimit = 3;

    private static final String LOG_TAG = "FileMgrSyncActions";

    /**
     * Application context taken at construction; used for preferences, string resources, date
     * formatting and starting the eject screen.
     */
    private Context context;

    // Number of days since the last backup was run after which the backup will be flagged as overdue.
    private static final int BACKUP_OVERDUE_DAYS = 14;

    // Flags for formatting the modification date of listed files.
    private static final int DATE_FORMAT_FLAGS =
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME;


    public FileMgrSyncActions()
    {
        context = MusicBoxApplication.getAppContext();
    }

    /**
     * Copies the five schedule fields from the action into preferences, under the same keys that
     * getBackupScheduleDetails reads back. apply() writes to disk in the background, but it
     * updates the in-memory preferences at once, so a later read in this process already sees the
     * new values.
     */
    private void saveBackupSchedule(FileMgrSyncRemoteAction action)
    {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("backup_schedule_hour", action.getBackupHour());
        editor.putInt("backup_schedule_minute", action.getBackupMinute());
        editor.putInt("backup_schedule_frequency", action.getBackupFrequency());
        editor.putInt("backup_schedule_week_day_number", action.getBackupWeekDayNumber());
        editor.putString("backup_schedule_week_day_name", action.getBackupWeekDayName());
        editor.apply();
    }

    /**
     * Stores only the on/off flag. performActionsOnBackupSwitchToggle calls this before it builds
     * the alarm scheduler, so the new state is already stored when the scheduler is consulted.
     */
    private void saveBackupSwitchState(FileMgrSyncRemoteAction action)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("backup_schedule_enabled_state", action.isBackupScheduleEnabled());
        editor.apply();
    }

    /**
     * Stores the action's dir exactly as given. saveBackupTargetPath uses the same key, so
     * whichever of the two runs last decides the destination.
     */
    private void saveBackupDestination(FileMgrSyncRemoteAction action)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Persist path where the backup will be saved.
        editor.putString("backup_destination_string", action.getDir());
        editor.apply();
    }

    /**
     * Called by configureActiveBackupPathOnFoundMountPointDrive only when the re-rooted path
     * differs from the stored one.
     */
    private void saveBackupTargetPath(String backupPath)
    {
        // Persist path where the backup will be saved if it has been reconfigured.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("backup_destination_string", backupPath);
        editor.apply();

        Log.d(LOG_TAG, "saveBackupTargetPath : backupPath=" + backupPath);
    }

    /**
     * Returns true when, under some mounted USB mount point, the stored backup path re-rooted onto
     * that mount point contains __PLATO_BACKUP__/<some folder>/.<local server Udn>. Example:
     * stored path /mnt/usb_a/Backups with mount point /mnt/usb_b is scanned at
     * /mnt/usb_b/Backups/__PLATO_BACKUP__. The result is false when no path is stored or no
     * control point exists. Any exception ends the search and keeps whatever was found so far.
     */
    private boolean atLeastOneMountPointHasPlatoVolume()
    {
        ArrayList<String> mountPoints;
        String backupPath;
        boolean platoBackupPathAvailable = false;

        mountPoints = UsbStorage.getInstance().getUsbMountPoints();
        // Read once, so every mount point is tested against the same stored path.
        backupPath = getBackupTargetPath();

        if((backupPath != null) && (!backupPath.isEmpty()))
        {
            try
            {
                // Look on every mounted mount point for a __PLATO_BACKUP__ folder
                // that holds a backup of this device's volume.
                UpnpControlPoint controlPoint;
                // Without a control point there is no Udn to match, so nothing is scanned and the
                // result stays false.
                controlPoint = OpenHomeStack.peekInstance().getControlPoint();
                if (controlPoint != null)
                {

                    // The plato volume is expected to have this name.
                    String computerVolumeName = "." + controlPoint.getLocalServer().getUdn();

                    for (String mPoint : mountPoints)
                    {
                        // Check that mount point is mounted.
                        if (isMountPointMounted(mPoint))
                        {
                            // Check backupToPath possibilities (mode 2: append backup path to mount point).
                            String possibleBackupPath = getPossiblePlatoBackupPath(mPoint, backupPath, 2);

                            File backupRoot = new File(possibleBackupPath, "__PLATO_BACKUP__");
                            // File.listFiles returns null for a missing or unreadable folder,
                            // which skips this mount point without an error.
                            File[] directories = backupRoot.listFiles();
                            if (directories != null)
                            {
                                for (File directory : directories)
                                {
                                    if (directory.isDirectory())
                                    {
                                        File[] contents = directory.listFiles();
                                        for (File item : contents)
                                        {
                                            if ((item.getName().equals(computerVolumeName)) &&
                                                    directory.exists())
                                            {
                                                platoBackupPathAvailable = true;
                                                break;
                                            }
                                        }
                                    }
                                    // A break only leaves the innermost loop, so the flag is
                                    // tested again at each outer level to stop the remaining loops
                                    // early.
                                    if (platoBackupPathAvailable) {
                                        break;
                                    }
                                }
                            }
                        }
                        if (platoBackupPathAvailable) {
                            break;
                        }
                    }

                }
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "atLeastOneMountPointHasPlatoVolume exception: " + e.getMessage());
                e.printStackTrace();
            }
        }

        Log.d(LOG_TAG, "atLeastOneMountPointHasPlatoVolume: " + platoBackupPathAvailable);

        return platoBackupPathAvailable;
    }

    /**
     * True as soon as one mount point both reports MEDIA_MOUNTED and resolves to an existing
     * folder. An empty mount point list gives false.
     */
    private boolean atLeastOneMountPointIsConnectedToMountedDrive()
    {
        ArrayList<String> mountPoints;
        boolean valid = false;

        mountPoints = UsbStorage.getInstance().getUsbMountPoints();
        for (String mPoint : mountPoints)
        {
            if (!isMountPointMounted(mPoint))
            {
                continue;
            }
            // Verify the mount point is reachable.
            if (new File(mPoint, ".").exists())
            {
                valid = true;
                break; // finished with the for loop.
            }
        }
        Log.d(LOG_TAG, "atLeastOneMountPointIsConnectedToMountedDrive: " + valid);
        return valid;
    }

    /**
     * Plain string equality against each mount point: a trailing slash or any deeper folder makes
     * the result false.
     */
    private boolean backupPathIsMountPoint(String backupPath)
    {
        ArrayList<String> mountPoints;
        boolean isMountPoint = false;

        mountPoints = UsbStorage.getInstance().getUsbMountPoints();
        for (String mPoint : mountPoints)
        {
            if (mPoint.equals(backupPath))
            {
                isMountPoint = true;
                break; // finished with the for loop.
            }
        }

        Log.d(LOG_TAG, "backupPathIsMountPoint: " + isMountPoint + "---- backupPath: " + backupPath);
        return isMountPoint;
    }

    /**
     * The backup and restore checks are answered independently as 1 or 0, so one action can ask
     * for both.
     */
    private void fillBackupAndRestoreChecks(
            final FileMgrSyncRemoteAction action,
            final FileMgrSyncResponse response)
    {
        if (action.isBackupCheck())
        {
            // Do not allow backup onto root of USB.
            boolean allow = !UsbStorage.getInstance().getUsbRootPath().equals(action.getDir());

            // Only allow backup if the target is a directory.
            File f = new File(action.getDir());
            // isDirectory is false for a path that does not exist, so missing targets are refused
            // as well.
            allow = allow && f.isDirectory();

            // Prevent backing up to a backup directory.
            allow = allow && !action.getDir().contains("__PLATO_BACKUP__");

            response.setIsBackupAllowed(allow ? 1 : 0);
        }

        if (action.isRestoreCheck())
        {
            boolean allow;

            File f = new File(action.getDir());
            ArrayList<File> files= new ArrayList<>();
            files.add(f);
            // Restore needs the chosen folder itself to carry a backup marker, which
            // FileManagerService checks on a one-element list.
            allow = (FileManagerService.hasBackupMarker(files));

            // Not allowed while a backup or restore is running.
            allow = allow && (!FileManagerService.isBackupOrRestoreRunning());

            response.setIsRestoreAllowed(allow ? 1 : 0);
        }
    }

    /**
     * Moves the stored backup path onto whichever mount point now holds the backup. For each mount
     * point it builds the mode-2 candidate. If the stored path is still reachable it is kept for
     * display; otherwise the first available candidate is shown and saved when it differs.
     * Example: stored /mnt/usb_a/Backups, usb_a gone, /mnt/usb_b/Backups available, so that path
     * is displayed, saved, and true is returned. Without a found volume nothing is set.
     */
    private boolean configureActiveBackupPathOnFoundMountPointDrive(FileMgrSyncResponse response)
    {
        ArrayList<String> mountPoints;
        String backupPath;
        String possibleBackupPath;
        boolean isBackupPathSaved = false;

        mountPoints = UsbStorage.getInstance().getUsbMountPoints();
        backupPath = getBackupTargetPath();

        // If a PLATO backup volume was found, the configured backup path (without its
        // mount point part) is appended to each mount point and the first available
        // candidate becomes the active backup path.

        if (atLeastOneMountPointHasPlatoVolume()) {
            for (String mPoint : mountPoints) {

                // Check backupToPath possibilities (mode 2: append backup path to mount point).
                possibleBackupPath = getPossiblePlatoBackupPath(mPoint, backupPath, 2);

                if (possibleBackupPath != null)
                {
                    // When the candidate differs but the stored path is still reachable, the
                    // stored path is shown and the loop stops, so a working configuration is not
                    // replaced.
                    if (!possibleBackupPath.equals(backupPath) && isBackupPathAvailableAt(backupPath))
                    {
                        // The configured path is still available, so keep displaying it.
                        final String finalBackupPath = backupPath;
                        response.setBackupDisplayPath(finalBackupPath);
                        break;
                    }

                    // If possibleBackupPath is available
                    // then set this to be the selected backup path.
                    final String finalPossibleBackupPath = possibleBackupPath;
                    // An unavailable candidate falls through to the next mount point; if none is
                    // available, no display path is set.
                    if (isBackupPathAvailableAt(finalPossibleBackupPath))
                    {
                        response.setBackupDisplayPath(finalPossibleBackupPath);

                        if (!finalPossibleBackupPath.equals(backupPath)) {

                            String reconfiguredDateTimeStr = " : New path=" + finalPossibleBackupPath;
                            saveBackupTargetPath(finalPossibleBackupPath);
                            isBackupPathSaved =true;

                            Log.d(LOG_TAG, "configureActiveBackupPathOnFoundMountPointDrive: " +
                                    "reconfigured - " + isBackupPathSaved + reconfiguredDateTimeStr);
                        }
                        break;
                    }

                }
            }
        }

        // An empty stored path already made the volume check return false, so at this point the
        // method only logs and returns false.
        if (backupPath.isEmpty()) {
            Log.d(LOG_TAG, "configureActiveBackupPathOnFoundMountPointDrive: " +
                    "A backup path has not been set up by the user");
        }

        return isBackupPathSaved;
    }

    /**
     * Absolute difference in whole days, truncated, so the argument order does not matter.
     * Example: 14 days and 23 hours gives 14.
     */
    private static long daysBetween(Calendar one, Calendar two)
    {
        long difference =  (one.getTimeInMillis()-two.getTimeInMillis());
        return TimeUnit.MILLISECONDS.toDays(Math.abs(difference));
    }

    /**
     * Accepts the external storage root, the USB root, or anything below either one after
     * canonical resolution.
     */
    private boolean isInsideListableRoot(File dir)
    {
        return isInsideFolder(dir, FileManagerService.EXTERNAL_STORAGE_ROOT)
                || isInsideFolder(dir, UsbStorage.getInstance().getUsbRootPath());
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. A null base or an IOException from canonicalisation gives false.
     */
    private static boolean isInsideFolder(File dir, String base)
    {
        if (base == null)
        {
            return false;
        }
        try
        {
            String basePath = new File(base).getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            if (dirPath.equals(basePath))
            {
                return true;
            }
            // The separator is appended so that /a/usb2 does not count as inside /a/usb; the
            // prefix tested is /a/usb/.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return dirPath.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Removes entries in place through the iterator, so the list must be modifiable. Only names
     * that start with "." count as hidden.
     */
    private void removeHiddenFiles(List<File> files)
    {
        Iterator<File> iterator = files.iterator();
        while(iterator.hasNext())
        {
            File file = iterator.next();
            boolean isHidden = file.getName().startsWith(".");
            if(isHidden)
            {
                iterator.remove();
            }
        }
    }

    /**
     * Sets the display form of the stored destination, with the USB root shown as "USB:". It also
     * sets the restore top: the first child of <backupPath>/__PLATO_BACKUP__ that holds an entry
     * named "." plus the local Udn. Example: USB root /u and stored path /u/disk/B give the
     * display path USB:/disk/B. The restore top stays empty when no path is stored, the marker
     * folder is missing, there is no control point, nothing matches, or an exception occurs.
     */
    private void getBackupDestination(final FileMgrSyncRemoteAction action, final FileMgrSyncResponse response)
    {
        String usbRoot = UsbStorage.getInstance().getUsbRootPath();
        String backupPath = getBackupTargetPath();
        String backupDisplayPath = backupPath;
        // Only paths under the USB root are shortened; any other path is sent as stored.
        if (backupPath != null && backupPath.startsWith(usbRoot))
        {
            backupDisplayPath = backupPath.replaceFirst(usbRoot, "USB:");
        }
        response.setBackupDisplayPath(backupDisplayPath);

        // Find the backup folder that holds this device's volume.
        String restoreTopStr = "";

        try
        {
            // Check to see if backup path is valid.
            if((backupPath != null) && (!backupPath.isEmpty()))
            {
                File backupRoot = new File(backupPath, "__PLATO_BACKUP__");

                if (backupRoot.exists())
                {
                    UpnpControlPoint controlPoint = OpenHomeStack.peekInstance().getControlPoint();
                    if (controlPoint != null)
                    {
                        // The plato volume is expected to have this name.
                        String computerVolumeName = "." + controlPoint.getLocalServer().getUdn();

                        File[] contents = backupRoot.listFiles();

                        for (File item : contents)
                        {
                            if (item.isDirectory())
                            {
                                File[] directories = item.listFiles();

                                for (File dir : directories)
                                {
                                    // Verify directory is a backup directory.
                                    if ((dir.getName().equals(computerVolumeName)))
                                    {
                                        // The enclosing folder (the child of __PLATO_BACKUP__)
                                        // becomes the restore top, not the marker entry itself.
                                        restoreTopStr = item.getAbsolutePath();
                                        break;
                                    }
                                }
                                // Stops at the first matching folder. listFiles returns entries in
                                // no defined order, so when several folders match, which one is
                                // chosen is not fixed.
                                if (!restoreTopStr.isEmpty())
                                    break;
                            }
                        }
                    }

                }
            }

        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "getBackupDestination exception: " + e.getMessage());
            e.printStackTrace();
        }

        // The raw path is stored before the display copy is rewritten, so clients receive both
        // forms.
        response.setRestoreTop(restoreTopStr);

        if (restoreTopStr.startsWith(usbRoot))
        {
            restoreTopStr = restoreTopStr.replaceFirst(usbRoot, "USB:");
        }
        response.setRestoreTopDisplay(restoreTopStr);

    }

    /**
     * Drops the first three tokens of a split on "/": the empty token before the leading slash
     * plus two path elements. The rest is rejoined, each part with a leading "/". Example:
     * /mnt/usb_a/Backups/x splits into "", mnt, usb_a, Backups, x and yields /Backups/x. A path of
     * three or fewer tokens yields "". This matches mount points that sit two levels below "/".
     */
    private String getBackupPathBelowMountPoint(String backupPath)
    {

        // Calculate backup path which is the rest of the backupPath string
        // without the first 3 elements
        final String delimiter = "/";
        String[] tokens = backupPath.split(delimiter);
        String backupPathBelowMountPoint = "";
        int numOfTokensToKeep = 3;
        int tokenCount = 0;

        for (String item : tokens)
        {
            tokenCount++;
            if (tokenCount > numOfTokensToKeep)
            {
                backupPathBelowMountPoint += delimiter + item;
            }
        }

        Log.d(LOG_TAG, "getBackupPathBelowMountPoint: " + backupPathBelowMountPoint);
        return backupPathBelowMountPoint;
    }

    private void getBackupScheduleDetails(FileMgrSyncResponse response)
    {
        Log.d(LOG_TAG, "getBackupScheduleDetails");

        SharedPreferences settings;

        settings = PreferenceManager.getDefaultSharedPreferences(context);

        // -1 is the placeholder value for unset backup schedule parameters.
        response.setBackupFrequency(settings.getInt("backup_schedule_frequency", -1));
        response.setBackupHour(settings.getInt("backup_schedule_hour", -1));
        response.setBackupMinute(settings.getInt("backup_schedule_minute", -1));
        response.setBackupWeekDayNumber(settings.getInt("backup_schedule_week_day_number", -1));
        // An unset week day name comes back as an empty string.
        response.setBackupWeekDayName(settings.getString("backup_schedule_week_day_name", ""));

        // The switch reads as off when it was never saved.
        response.setBackupScheduleEnabled(settings.getBoolean("backup_schedule_enabled_state", false));
    }

    /**
     * Each flag is recomputed from the live mount state on every call; nothing is cached.
     */
    private void getDriveAvailabilityDetails(FileMgrSyncResponse response)
    {
        Log.d(LOG_TAG, "getDriveAvailabilityDetails");

        response.setBackupPathAvailable(isBackupPathAvailable());

        response.setAtLeastOneMountPointConnectedToDrive(atLeastOneMountPointIsConnectedToMountedDrive());

        response.setAtLeastOneMountPointHasPlatoVolume(atLeastOneMountPointHasPlatoVolume());
    }

    /**
     * Parses the stored completion text with the pattern used by setBackupCompletedTimeStamp.
     * Returns null when nothing is stored or parsing fails; isFirstBackupPending treats that as
     * "never backed up" and isBackupOverdue as "not overdue".
     */
    private static Calendar getLastBackupDateTimeAsCalendar()
    {
        Context mContext = MusicBoxApplication.getAppContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

        String lastBackupDateTimeStr = settings.getString("lastBackupComplete", "");
        // Locale.UK keeps month names and the AM/PM marker in English whatever the device locale
        // is.
        DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss aa", Locale.UK);

        Calendar calendar = null;

        try
        {
            if (!lastBackupDateTimeStr.isEmpty())
            {
                Date date = dateFormat.parse(lastBackupDateTimeStr);
                // getCalendar hands back the formatter's own calendar, which the parse and format
                // calls leave set to this date. The formatter is created on each call, so that
                // calendar is not shared.
                String formattedDate = dateFormat.format(date);
                calendar = dateFormat.getCalendar();

                Log.e(LOG_TAG, "getLastBackupDateTimeAsCalendar: lastBackupDateTimeStr=" + lastBackupDateTimeStr);
            }
        }
        catch (ParseException e)
        {
            Log.e(LOG_TAG, "getLastBackupDateTimeAsCalendar: Exception " + e.getMessage());
            e.printStackTrace();
        }

        return calendar;
    }

    /**
     * Mode 1 returns the stored path unchanged, and mode 2 re-roots it onto mPoint. Any other
     * mode, or an empty backupPath, gives null. Example in mode 2: backupPath /mnt/usb_a/Backups
     * and mPoint /mnt/usb_b give /mnt/usb_b/Backups. When backupPath is itself a mount point,
     * mPoint alone is returned.
     */
    private String getPossiblePlatoBackupPath(String mPoint, String backupPath, int backupPathSelectionMode)
    {
        String backupPathBelowMountPoint;
        String possibleBackupPath = null;
        // This string is only written to the log.
        String backupPathSelectionMethodStr = "Invalid mode";

        // Check backupToPath possibilities.
        if (!backupPath.isEmpty())
        {
            switch (backupPathSelectionMode)
            {
                case 1: // Return the configured backup path.
                    possibleBackupPath = backupPath;
                    backupPathSelectionMethodStr = "BackupStatusFragment.RETURN_CONFIGURED_BACKUP_PATH";
                    break;

                case 2: // Append the backup path to the mount point.
                    if (backupPathIsMountPoint(backupPath))
                    {
                        possibleBackupPath = mPoint;
                    }
                    else
                    {
                        // Get the part of the backup path below its mount point.
                        backupPathBelowMountPoint = getBackupPathBelowMountPoint(backupPath);
                        possibleBackupPath = mPoint + backupPathBelowMountPoint;
                    }
                    backupPathSelectionMethodStr = "BackupStatusFragment.APPEND_BACKUP_PATH_TO_MOUNTPOINT";
                    break;

                default:
                    break;
            }

            Log.d(LOG_TAG, "getPossiblePlatoBackupPath: Possible available backupPath: " + possibleBackupPath + " ---- backupPathSelectionMode : " + backupPathSelectionMethodStr);
        }

        return possibleBackupPath;
    }

    /**
     * Overdue only when a last backup is recorded and more than 14 whole days have passed. With no
     * record it returns false, leaving that case to isFirstBackupPending. Example: 15 days and 2
     * hours since the last backup gives 15, which is over 14, so true; 14 days and 23 hours gives
     * 14, so false.
     */
    public static boolean isBackupOverdue()
    {
        // Calculate how many days it has been since last backup was run.
        // If more than 14 days then return true, else false.
        long backup_overdue_days = 14;
        Calendar mCalendar = Calendar.getInstance();
        Calendar lastBackupCalendar = getLastBackupDateTimeAsCalendar();
        boolean isBackupOverdue = false;
        long daysSinceLastBackup;

        if (lastBackupCalendar != null)
        {
            daysSinceLastBackup = daysBetween(mCalendar,lastBackupCalendar);

            if (daysSinceLastBackup > backup_overdue_days)
            {
                Log.e(LOG_TAG, "isBackupOverdue: No backup has been done for " + daysSinceLastBackup + " days.");
                isBackupOverdue = true;
            }
        }

        return isBackupOverdue;
    }

    /**
     * True when no completion time is stored, or the stored text cannot be parsed.
     */
    public static boolean isFirstBackupPending()
    {
        // Return true if a backup has never ran according to what is in the lastBackup shared preferences.
        boolean isPendingFirstBackup = false;
        Calendar lastBackupCalendar = getLastBackupDateTimeAsCalendar();

        if (lastBackupCalendar == null)
        {
            Log.e(LOG_TAG, "isFirstBackupPending: No backup has ever been run on this device.");
            isPendingFirstBackup = true;
        }

        return isPendingFirstBackup;
    }

    // Lists the requested directory, or the USB mount points when the USB root
    // with more than one mount point is requested. Names starting with '.'
    // are treated as hidden.
    private void listFiles(final FileMgrSyncRemoteAction action,
                          final FileMgrSyncResponse response)
    {
        String dirStr;
        String listedDirStr = "";
        File dir;
        // Success never changes the status, so it stays NOT_STARTED; only failures set ERROR.
        RemoteStatus status = RemoteStatus.NOT_STARTED;
        ArrayList<FileMgrSyncResponse.FileItem> items = new ArrayList<FileMgrSyncResponse.FileItem>();
        boolean showHidden = action.isShowHidden();

        boolean isMultiUsbMountPoint = false;
        boolean dirPathIsNull = false;

        // A null dir marks the request as failed, but the response is still filled below with an
        // empty list and an empty dir.
        dirStr = action.getDir();
        if(dirStr == null)
        {
            status = RemoteStatus.ERROR;
            dirPathIsNull = true;
            Log.e(LOG_TAG, "listFiles: dirStr is null");
        }
        if(!dirPathIsNull)
        {
            // HOME and USB are symbolic names for the two listable roots; any other string is
            // taken as a path.
            if ("HOME".equals(dirStr))
            {
                dir = new File(FileManagerService.EXTERNAL_STORAGE_ROOT);
            }
            else if ("USB".equals(dirStr))
            {
                dir = new File(UsbStorage.getInstance().getUsbRootPath());
            }
            else
            {
                dir = new File(action.getDir());
            }

            // The canonical containment check runs before the existence checks, so a path that
            // leaves both roots through ".." is refused without being listed.
            if (!isInsideListableRoot(dir))
            {
                status = RemoteStatus.ERROR;
                Log.e(LOG_TAG, "listFiles: dir " + dir.getAbsolutePath() + " is outside the home and USB folders");
            }
            else
            if (!dir.exists())
            {
                status = RemoteStatus.ERROR;
                Log.e(LOG_TAG, "listFiles: dir " + dir.getAbsolutePath() + " doesn't exist");
            }
            else
            if (!dir.isDirectory())
            {
                status = RemoteStatus.ERROR;
                Log.e(LOG_TAG, "listFiles: dir " + dir.getAbsolutePath() + " isn't a directory");

            }
            else
            {
                listedDirStr = dir.getAbsolutePath();
                int mountPointCount = UsbStorage.getInstance().getMountPointCount();

                // If there is more than 1 mount point and we are at the root
                // list the mount points instead of root contents.
                if (mountPointCount > 1 && dir.getAbsolutePath().equals(UsbStorage.getInstance().getUsbRootPath()))
                {
                    isMultiUsbMountPoint = true;
                    // This board check becomes the fifth constructor argument of each mount-point
                    // item.
                    boolean platoPortBox = ("PLATO".equals(Build.BOARD) || "NUCLEUS".equals(Build.BOARD));

                    // We iterate thru the mount points as if they were a list of files.
                    for (int i = 0; i < mountPointCount; i++)
                    {
                        try
                        {
                            String mountPoint = UsbStorage.getInstance().getMountPoint(i);
                            // At the mount point we show all folders even if they are empty.
                            File f = new File(mountPoint);
                            // A null listing counts as zero items.
                            int count = f.list() != null ? f.list().length : 0;
                            String sizeString = count + context.getResources().getString(R.string.fileMgr_items);
                            String usbMountPointName = f.getName();

                            FileItem fileItem = new FileItem(usbMountPointName,
                                    "",
                                    sizeString,
                                    true, platoPortBox);

                            String fileItemPath = mountPoint;
                            File fileItemToTest = new File(fileItemPath, ".");

                            // Only mount points whose folder exists are shown. An exception on one
                            // mount point is logged, and the loop goes on to the next.
                            if(fileItemToTest.exists())
                            {
                                items.add(fileItem);
                            }

                        }
                        catch (Exception e)
                        {
                            Log.e(LOG_TAG, "listFiles: Exception generating usb list: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    // Actually list the files of the selected directory.
                    File[] dirListing = dir.listFiles();

                    // A null listing (for example, an I/O error) and an empty folder both leave
                    // the item list empty without setting ERROR.
                    if (dirListing == null)
                    {
                        Log.e(LOG_TAG, "listFiles: dirListing is null");
                    }
                    else if (dirListing.length > 0)
                    {
                        List<File> dirList = new ArrayList<File>();
                        List<File> fileList = new ArrayList<File>();

                        for (File item: dirListing)
                        {
                            if (item.isDirectory())
                            {
                                dirList.add(item);
                            }
                            else
                            {
                                fileList.add(item);
                            }
                        }
                        // Folders come first and files second, each group sorted by File's natural
                        // order, which compares the path strings.
                        Collections.sort(dirList);
                        Collections.sort(fileList);
                        dirList.addAll(fileList);
                        // Hidden entries are removed after sorting, and the rest keep their order.
                        if (!showHidden)
                        {
                            removeHiddenFiles(dirList);
                        }

                        for (File item : dirList)
                        {
                            try
                            {
                                String dateStr = DateUtils.formatDateTime(context, item.lastModified(), DATE_FORMAT_FLAGS);
                                String sizeStr = "";

                                if (item.isDirectory())
                                {
                                    int count = 0;
                                    // A folder's size is its item count, filtered the same way as
                                    // the listing. Example: a folder holding a, b and .c shows 2
                                    // items with showHidden off, and 3 with it on.
                                    if (!showHidden && item.listFiles() != null)
                                    {
                                        ArrayList<File> filteredList = new ArrayList<File>(item.listFiles().length);
                                        for (File file : item.listFiles())
                                        {
                                            filteredList.add(file);
                                        }
                                        removeHiddenFiles(filteredList);
                                        count = filteredList.size();
                                    }
                                    else
                                    {
                                        count = item.list() != null ? item.list().length : 0;
                                    }
                                    sizeStr = count + context.getResources().getString(R.string.fileMgr_items);
                                }
                                else
                                {
                                    // Files show their byte length, formatted by
                                    // FileManagerService.
                                    sizeStr = FileManagerService.formatSize(item.length());
                                }

                                FileItem fileItem = new FileItem(item.getName(),
                                        dateStr,
                                        sizeStr,
                                        item.isDirectory());

                                items.add(fileItem);
                            }
                            catch (Exception e)
                            {
                                Log.e(LOG_TAG, "listFiles: Exception generating file list: " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }

                }

            }
        }

        // Items named after one of the three UDISK names are kept only if they report mounted. If
        // at least one is kept, the whole list is replaced by just those items. If none qualify,
        // for example an ordinary folder listing, the list is left unchanged.
        ArrayList<FileMgrSyncResponse.FileItem> onlyMountedPlatoUsbPoints = new ArrayList<>();
        for (FileMgrSyncResponse.FileItem item : items)
        {
            if(       item.getName().equals(FileItem.UDISK)
                   || item.getName().equals(FileItem.UDISK1)
                   || item.getName().equals(FileItem.UDISK2))
            {
                if(item.isPlatoUsbMountPointMounted())
                {
                    onlyMountedPlatoUsbPoints.add(item);
                }
            }
        }

        // If mounted plato usb points has been populated
        // Use it in response.
        if(onlyMountedPlatoUsbPoints.size() > 0) {
            items = onlyMountedPlatoUsbPoints;
        }

        // The response is filled even on error, with whatever items and dir were gathered.
        response.setItems(items);
        response.setDir(listedDirStr);
        response.setMultiUsbMountPoint(isMultiUsbMountPoint);
        response.setStatus(status);
        // Send Home back to client.
        response.setHomeRoot(FileManagerService.EXTERNAL_STORAGE_ROOT);
    }

    /**
     * Does nothing unless the action asks to set a schedule. It then saves the schedule first and
     * reapplies the alarms using the scheduler's current enabled state.
     */
    private void performActionsOnBackupScheduleChanges(FileMgrSyncRemoteAction action)
    {
        Log.d(LOG_TAG, "performActionsOnBackupScheduleChanges");

        if (action.isSetBackupSchedule())
        {
            saveBackupSchedule(action);

            BackupAlarmScheduler backupAlarmScheduler = new BackupAlarmScheduler(context);
            backupAlarmScheduler.setAlarmsEnabled(backupAlarmScheduler.isScheduleEnabled(), context);

            Log.d(LOG_TAG, "performActionsOnBackupScheduleChanges: Backup schedule saved and alarms set");
        }

    }

    /**
     * Steps run in this fixed order and are independent, so one action can request several of
     * them; a step that is not requested leaves its response fields untouched. Order matters: when
     * both are requested, getBackupDestination runs after the reconfiguration step. It reads the
     * possibly just-updated stored path and overwrites the display path that the reconfiguration
     * set.
     */
    public FileMgrSyncResponse executeAction(FileMgrSyncRemoteAction action)
    {
        FileMgrSyncResponse response = new FileMgrSyncResponse();

        if (action.isDirListing())
        {
            listFiles(action, response);
        }

        if (action.isEject())
        {
            // Eject opens the system storage settings screen and passes the path as an extra; this
            // method does not unmount anything itself. FLAG_ACTIVITY_NEW_TASK is needed because
            // the screen is started from the application context, not from an activity.
            Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(action.getDir() != null)
            {
                intent.putExtra("torlemex.intent.extra.eject-path", action.getDir());
            }
            context.startActivity(intent);
        }

        if (action.isBackupCheck() || action.isRestoreCheck())
        {
            fillBackupAndRestoreChecks(action, response);
        }

        if (action.isGetBackupScheduleDetails())
        {
            getBackupScheduleDetails(response);
        }

        if (action.isGetLastBackupTime())
        {
            getBackupCompletionDateTimeDetails(response);
        }

        if (action.isConfigureBackupPathOnFoundMountPointDrive())
        {
            configureActiveBackupPathOnFoundMountPointDrive(response);
        }

        if (action.isGetBackupDest())
        {
            getBackupDestination(action, response);
        }

        if (action.isGetDriveAvailabilityDetails())
        {
            getDriveAvailabilityDetails(response);
        }

        return response;
    }

    /**
     * Saves the destination and answers at once as FINISHED. The extras hold System.nanoTime() as
     * text, which differs between calls, followed by a fixed tag naming the kind of reply.
     */
    public ProgressResponse saveDestinationPathAndPrepareResponse(FileMgrSyncRemoteAction action, String id)
    {
        Log.d(LOG_TAG, "saveDestinationPathAndPrepareResponse");

        saveBackupDestination(action);

        ProgressResponse progressResponse = new ProgressResponse(id);
        ArrayList<String> extras = new ArrayList<String>(2);
        extras.add(Long.toString(System.nanoTime()));
        extras.add("BACKUP_DESTINATION_RESPONSE_ID");
        progressResponse.setExtras(extras);
        progressResponse.setStatus(RemoteStatus.FINISHED);
        return progressResponse;
    }

    /**
     * Same reply shape as the destination save, but the schedule is saved and the alarms are
     * reapplied before answering, under its own tag.
     */
    public ProgressResponse saveScheduleAndPrepareResponse(FileMgrSyncRemoteAction action, String id)
    {
        Log.d(LOG_TAG, "saveScheduleAndPrepareResponse");

        performActionsOnBackupScheduleChanges(action);

        ProgressResponse progressResponse = new ProgressResponse(id);
        ArrayList<String> extras = new ArrayList<String>(2);
        extras.add(Long.toString(System.nanoTime()));
        extras.add("BACKUP_SCHEDULE_RESPONSE_ID");
        progressResponse.setExtras(extras);
        progressResponse.setStatus(RemoteStatus.FINISHED);
        return progressResponse;
    }

    /**
     * Same reply shape again; the switch state is stored and the alarms are reapplied before
     * answering.
     */
    public ProgressResponse saveSwitchStateAndPrepareResponse(FileMgrSyncRemoteAction action, String id)
    {
        Log.d(LOG_TAG, "saveSwitchStateAndPrepareResponse");

        performActionsOnBackupSwitchToggle(action);

        ProgressResponse progressResponse = new ProgressResponse(id);
        ArrayList<String> extras = new ArrayList<String>(2);
        extras.add(Long.toString(System.nanoTime()));
        extras.add("BACKUP_SWITCH_RESPONSE_ID");
        progressResponse.setExtras(extras);
        progressResponse.setStatus(RemoteStatus.FINISHED);
        return progressResponse;
    }

    /**
     * Overwrites the single stored completion time, which the overdue and first-backup checks
     * later read back. The time uses the device's default time zone for both writing and parsing.
     */
    public void setBackupCompletedTimeStamp()
    {
        Log.d(LOG_TAG, "setBackupCompletedTimeStamp");

        // Store the date that the backup is completed.
        Date date = Calendar.getInstance().getTime();
        // The string stored here is parsed back by getLastBackupDateTimeAsCalendar with the same
        // pattern, so the two formats must be changed together. It is also sent to clients
        // unchanged.
        DateFormat completedBackup = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss aa", Locale.UK);
        String formattedDate = completedBackup.format(date);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("lastBackupComplete", formattedDate);
        editor.apply();
    }

    /**
     * Sends the stored text as it is; it is empty if no backup has ever completed.
     */
    public void getBackupCompletionDateTimeDetails(FileMgrSyncResponse response)
    {
        String lastBackupDateTimeStr;
        SharedPreferences settings;

        settings = PreferenceManager.getDefaultSharedPreferences(context);
        lastBackupDateTimeStr = settings.getString("lastBackupComplete", "");

        Log.d(LOG_TAG, "getBackupCompletionDateTimeDetails: lastBackupDateTimeStr=" + lastBackupDateTimeStr);

        response.setLastBackupTime(lastBackupDateTimeStr);
    }

    /**
     * Returns an empty string when no destination has been saved.
     */
    public String getBackupTargetPath()
    {
        // Return obtained backup path
        String backupPath;
        SharedPreferences settings;

        Log.d(LOG_TAG, "getBackupTargetPath");

        settings = PreferenceManager.getDefaultSharedPreferences(context);
        backupPath = settings.getString("backup_destination_string", "");

        return backupPath;
    }

    public String getMountPointFromPath(String backupPath)
    {
        // Return the first two path elements of a backupPath delimited by '/'.
        String delimiter = "/";
        // Keeps tokens two and three. Example: /mnt/usb_a/Backups gives /mnt/usb_a, /mnt gives
        // /mnt, and an empty string gives an empty string.
        String[] tokens = backupPath.split(delimiter);
        String mountPoint = "";
        int numOfTokensToKeep = 3;
        int tokenCount = 0;

        for (String item : tokens)
        {
            tokenCount++;
            if (tokenCount <= numOfTokensToKeep && tokenCount > 1)
                mountPoint += delimiter + item;
        }

        Log.d(LOG_TAG, "getMountPointFromPath:  mount point=" + mountPoint + " :  backupPath=" + backupPath);
        return mountPoint;
    }

    /**
     * Reads the stored path again on every call, so it reflects the latest save.
     */
    public boolean isBackupPathAvailable()
    {
        // Check whether backup path from shared preferences exists.
        boolean backupPathIsAvailable;
        String backupPath;

        Log.d(LOG_TAG, "isBackupPathAvailable() - no parameter");

        backupPath = getBackupTargetPath();

        backupPathIsAvailable = isBackupPathAvailableAt(backupPath);

        Log.d(LOG_TAG, "isBackupPathAvailable() - no parameter : Returned value=" + backupPathIsAvailable + " : backupPath=" + backupPath);

        return backupPathIsAvailable;
    }

    /**
     * Needs both of these: the path exists (for a bare mount point, through its "." entry), and
     * the two-level mount point derived from it reports MEDIA_MOUNTED. Example: /mnt/usb_a/Backups
     * needs that folder to exist and /mnt/usb_a to be mounted.
     */
    public boolean isBackupPathAvailableAt(String backupPath)
    {
        // Check whether the backup path is on a drive that is currently attached and mounted.
        boolean backupPathIsAvailable = false;

        Log.d(LOG_TAG, "isBackupPathAvailable(backupPath) - overloaded method: " + "Backup path=" + backupPath);

        // Get removable drive mount point from backupPath.
        String mountPoint = getMountPointFromPath(backupPath);

        if (backupPath != null)
        {
            backupPathIsAvailable = isFilePathOnUsbMountPointConnectedDrive(backupPath) && isMountPointMounted(mountPoint);

            if (backupPathIsAvailable)
            {
                Log.d(LOG_TAG, "isBackupPathAvailable: Backup path exists on a mounted drive :  backupPath=" + backupPath);
            }
            else
            {
                Log.d(LOG_TAG, "isBackupPathAvailable: Backup path does not exist on a mounted drive : " + "backupPath=" + backupPath);
            }
        }
        return backupPathIsAvailable;
    }

    /**
     * Takes any path. A path equal to a mount point is tested through its "." entry, and a deeper
     * path by plain existence.
     */
    public boolean isFilePathOnUsbMountPointConnectedDrive(String mountPoint)
    {
        // Verify the path exists.
        boolean atLeastOneMountPointIsMounted = false;

        if (backupPathIsMountPoint(mountPoint))
        {
            if (new File(mountPoint, ".").exists())
                atLeastOneMountPointIsMounted = true;
        }
        else // If mount point contains a path deeper then just mount point.
        {
            if (new File(mountPoint).exists())
                atLeastOneMountPointIsMounted = true;
        }

        Log.d(LOG_TAG, "isFilePathOnUsbMountPointConnectedDrive: " + mountPoint + " : " + ((atLeastOneMountPointIsMounted) ? "Path is on mounted drive" : "Path is NOT on mounted drive"));
        return atLeastOneMountPointIsMounted;
    }

    /**
     * Compares UsbStorage's volume state with Environment.MEDIA_MOUNTED, ignoring case. A
     * read-only mount or any other state counts as not mounted.
     */
    public boolean isMountPointMounted(String mountPoint)
    {
        // Verify backup drive is actually mounted.
        boolean isMounted = false;

        UsbStorage usbStorage = UsbStorage.getInstance();
        String state = usbStorage.getVolumeState(mountPoint);
        if (state.equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED))
            isMounted = true;

        Log.d(LOG_TAG, "isMountPointMounted : " + isMounted);
        return isMounted;
    }

    public void performActionsOnBackupSwitchToggle(FileMgrSyncRemoteAction action)
    {
        // Save the switch state and reschedule the alarms so that it takes effect.

        saveBackupSwitchState(action);

        // A new scheduler is built on each call; the enabled state it reports decides whether the
        // alarms are turned on or off.
        BackupAlarmScheduler backupAlarmScheduler = new BackupAlarmScheduler(context);
        backupAlarmScheduler.setAlarmsEnabled(backupAlarmScheduler.isScheduleEnabled(), context);

        String alarmState = backupAlarmScheduler.isScheduleEnabled() ? "enabled" : "disabled";
        Log.d(LOG_TAG, "performActionsOnBackupSwitchToggle: Backup switch state saved and alarms "+ alarmState);
    }

    public void onScheduledBackupFinished(ProgressResponse progressResponse)
    {
        // Cancels the scheduled-backup remote action once its progress reports FINISHED or ERROR;
        // other ids and statuses are ignored. Because && binds tighter than ||, the condition
        // reads as (id matches and FINISHED) or (id matches and ERROR).
        RemoteActionManager remoteActionManager = RemoteActionManager.getInstance();
        if(progressResponse.getId().equals("com.torlemex.musicbox.Backup.scheduledBackup")
           && progressResponse.getStatus() == RemoteResponse.RemoteStatus.FINISHED
           || progressResponse.getId().equals("com.torlemex.musicbox.Backup.scheduledBackup")
           && progressResponse.getStatus() == RemoteResponse.RemoteStatus.ERROR)
        {
            remoteActionManager.cancelRemoteAction("com.torlemex.musicbox.Backup.scheduledBackup");
        }
    }

}
