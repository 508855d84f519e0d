package com.torlemex.musicbox.LogHandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlemex.musicbox.FileManager.UsbStorage;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.Updates.VersionManager;
import com.torlemex.musicbox.info.InfoItem;
import com.torlemex.musicbox.info.InfoProvider;
import com.torlemex.musicbox.openhome.OpenHomeService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps logcat output in the app's private storage: "active" holds the running logcat file
 * plato_<n>.log and its rotations, and "logs" holds assembled reports. All building and deleting
 * runs on new threads, and nothing serializes them against each other.
 */
public class LogManager {

    private static final String TAG = "LogLoader";

    /******************************************************************************************************
     ****** These constants control how logs are rotated and the maximum total size of the logs ***********
     ******************************************************************************************************/
    // Size at which logcat rotates its file, in KB.
    private static final int ROTATE_SIZE_KB = 512;
    // Maximum number of rotated log files (4 = 5 logs).
    private static final int MAX_ROTATIONS = 4;

    // Maximum size of any given log, and the maximum number of log files kept in the logs directory.
    private static final long MAX_LOG_BYTES = 4 * 1024 * 1024; // 4 MB
    private static final int MAX_LOG_FILES = 10;
    /**
     * 120000000000 ns is 120 s. buildLog polls every 100 ms, so it makes at most about 1200 checks
     * before giving up and using whatever time the clock reports.
     */
    private static final long WAIT_NANOS = 120000000000L; // Maximum 120 secs to wait for clock to sync

    private static final String ROOT_DIR_NAME = "PlatoLogs";  // Private storage (in app)
    private static final String ACTIVE_DIR_NAME = "active";
    private static final String LOGS_DIR_NAME = "logs";
    /**
     * Active file names are LOG_PREFIX + logNumber + ".log", for example plato_7.log, with
     * rotations plato_7.log.1 to plato_7.log.4.
     */
    private static final String LOG_PREFIX = "plato_";
    private static final String PREV_ACTIVE_DIR_NAME = "prev_active";
    /**
     * Both paths are fixed once, when the class loads. They are only checked for and deleted,
     * never written.
     */
    private static final String EXTERNAL_LOG_DIR = Environment.getExternalStorageDirectory() + "/LogReporter";
    private static final String DEBUG_LOG_DIR = Environment.getExternalStorageDirectory() + "/DebugLogs";

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private Context context;

    private File rootDir;
    private File activeDir;
    private File logsDir;

    public LogManager(Context context) {

        this.context = context;
        // The root directory is "app_PlatoLogs" in the app's private internal storage.
        rootDir = context.getDir(ROOT_DIR_NAME, Context.MODE_PRIVATE);

        activeDir = new File(rootDir, ACTIVE_DIR_NAME);
        activeDir.mkdir();

        logsDir = new File(rootDir, LOGS_DIR_NAME);
        logsDir.mkdir();
    }

    /**
     * A null logFile means the build failed. header is the short summary from writeLogHeader, used
     * in file names and mail subjects. timestamp is only HH-mm-ss.
     */
    private class BuildResult {
        File logFile;
        String header;
        String timestamp;

        BuildResult() {
            logFile = null;
            header = "";
            timestamp = "";
        }
    }

    /**
     * deleteOldActive removes the leftover locations below. deleteLogs empties logsDir but keeps
     * the directory itself.
     */
    private class TidyLogsRunnable implements Runnable {

        boolean deleteOldActive;
        boolean deleteLogs;

        // deleteLogs deletes all files in logs directory.
        TidyLogsRunnable(boolean deleteOldActive, boolean deleteLogs) {
            this.deleteOldActive = deleteOldActive;
            this.deleteLogs = deleteLogs;
        }

        @Override
        public void run() {
            try {
                if (deleteOldActive) {
                    File oldActive = new File(rootDir, PREV_ACTIVE_DIR_NAME);
                    if (oldActive.exists()) {
                        deleteFile(oldActive);
                    }

                    // Remove log file directories in external storage
                    File externalLogs = new File(EXTERNAL_LOG_DIR);
                    if (externalLogs.exists()) {
                        deleteFile(externalLogs);
                    }

                    // Remove debug file directories in external storage
                    File debugLogs = new File(DEBUG_LOG_DIR);
                    if (debugLogs.exists()) {
                        deleteFile(debugLogs);
                    }
                }

                if (deleteLogs && logsDir != null) {
                    for (File log : logsDir.listFiles()) {
                        deleteFile(log);
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "TidyLogsRunnable exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // Called from setup() to build a log from the previous run's files
    private class OldActiveRunnable implements Runnable {

        int prevLogNumber;
        int logNumber;

        OldActiveRunnable(final int prevLogNumber, int logNumber) {
            this.prevLogNumber = prevLogNumber;
            this.logNumber = logNumber;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "OldActiveRunnable: prevLogNumber " + prevLogNumber + ", logNumber " + logNumber);
                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MusicBoxApplication.getAppContext());
                boolean crashed = sharedPref.getBoolean("crashed", false);
                String userName = sharedPref.getString("userName", "");

                // Clear the crash flag before generating and sending crash report.
                if (crashed) {
                    // The flag is cleared before building and mailing, so a failure or exception
                    // below cannot make the same crash be reported again on every start.
                    sharedPref.edit().putBoolean("crashed", false).apply();
                }

                // Write the 2nd oldest log to a file, create a header and rename it
                BuildResult buildResultOldActive = buildLog(activeDir, logsDir, prevLogNumber,false, true, userName, null);

                // Clear out all the old logs in active.
                for (File activeLog : activeDir.listFiles()) {
                    // The prefix match keeps the current file and its rotations (plato_8.log,
                    // plato_8.log.1 and so on) and deletes everything else. plato_80.log does not
                    // match "plato_8.log". This must run after the build above, because that build
                    // reads the previous run's files.
                    if(activeLog.exists() && !activeLog.getName().startsWith(LOG_PREFIX + logNumber + ".log")) { // Older active log, delete it
                        Log.d(TAG, "OldActiveRunnable: Deleting prev log file " + activeLog.getAbsolutePath());
                        deleteFile(activeLog);
                    }
                }

                // Write active log to a file, create a header and rename it, send it if crashed
                if (crashed) {

                    BuildResult buildResultActive = buildLog(activeDir, logsDir, logNumber,true, false, userName, null);

                    // If we successfully built both the crash and old active logs, send both
                    if((buildResultActive.logFile != null) && (buildResultOldActive.logFile != null)) {
                        Log.d(TAG, "OldActiveRunnable: Sending crash logs " + buildResultActive.logFile.getAbsolutePath() + " & " + buildResultOldActive.logFile.getAbsolutePath());
                        CrashReportMailer mailer = new CrashReportMailer();
                        // Both parts carry the active log's timestamp so the two mails can be
                        // paired.
                        String subjectBase = MusicBoxApplication.getAppContext().getString(R.string.app_name) + " Crash Report - " + buildResultActive.header + " ";
                        mailer.sendReport(buildResultActive.logFile, subjectBase + "part 1 of 2 (" + buildResultActive.timestamp + ")");
                        mailer.sendReport(buildResultOldActive.logFile, subjectBase + "part 2 of 2 (" + buildResultActive.timestamp + ")");
                    }

                    // If only the crash log is not null, send it
                    else if(buildResultActive.logFile != null) {
                        Log.d(TAG, "OldActiveRunnable: Sending crash log " + buildResultActive.logFile.getAbsolutePath());
                        CrashReportMailer mailer = new CrashReportMailer();
                        String subject = "Crash Report - " + buildResultActive.header;
                        mailer.sendReport(buildResultActive.logFile, subject);
                    }

                    // If only the old active log is not null, send it
                    else if(buildResultOldActive.logFile != null) {
                        Log.d(TAG, "OldActiveRunnable: Sending crash log " + buildResultOldActive.logFile.getAbsolutePath());
                        CrashReportMailer mailer = new CrashReportMailer();
                        String subject = "Crash Report - " + buildResultOldActive.header;
                        mailer.sendReport(buildResultOldActive.logFile, subject);
                    }

                    else {
                        Log.e(TAG, "OldActiveRunnable: Both log files are null");
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "OldActiveRunnable exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // Generates a log and optionally sends it.
    private class LogRunnable implements Runnable {

        int logNumber;
        String userName;
        String description;
        boolean sendLog;
        boolean crashed;

        // Sends the log if sendLog is true, or just makes a log and stores it in
        // the logs directory if not.
        // logNumber is the logNumber of the log file in active whose logcat buffer
        // will be copied. A negative value means the current one from preferences.
        LogRunnable(int logNumber, boolean sendLog, boolean crashed, String userName, String description) {
            this.logNumber = logNumber;
            this.sendLog = sendLog;
            this.crashed = crashed;
            this.userName = userName;
            this.description = description;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "LogRunnable: logNumber " + logNumber + ", crashed " + crashed + ", sendLog " + sendLog);
                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MusicBoxApplication.getAppContext());

                // Get the logNumber from preferences if one wasn't supplied
                if(logNumber < 0) {
                    // Falls back to 0 if setup() has never saved a number.
                    logNumber = sharedPref.getInt("logNumber", 0);
                }

                // Clear the crash flag before generating and sending crash report.
                if (crashed) {
                    // Cleared before building, for the same reason as in OldActiveRunnable.
                    sharedPref.edit().putBoolean("crashed", false).apply();
                }

                // Write active log to a file, create a header and rename it
                BuildResult buildResult = buildLog(activeDir, logsDir, logNumber,crashed, false, userName, description);

                if(buildResult.logFile != null) {
                    if (sendLog) {
                        String subject = MusicBoxApplication.getAppContext().getString(R.string.app_name) + " "
                                + (crashed ? "Crash Report - " : "User Generated Log - ")
                                + " " + buildResult.header;

                        Log.d(TAG, "LogRunnable: Sending log " + buildResult.logFile.getAbsolutePath());
                        CrashReportMailer mailer = new CrashReportMailer();
                        mailer.sendReport(buildResult.logFile, subject);
                    } else {
                        Log.d(TAG, "LogRunnable: Created log, " + buildResult.logFile.getAbsolutePath());
                    }
                }
                else {
                    Log.e(TAG, "LogRunnable: crashLogFile is null");
                }
            }
            catch (Exception e) {
                Log.e(TAG, "LogRunnable exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // Builds a log file. Called by OldActiveRunnable and LogRunnable.
    // activeDir is the directory holding the active logcat files.
    // buildResult.logFile is set to null if the log file couldn't be built.
    private BuildResult buildLog(final File activeDir, final File logsDir, final int baseLogNumber, boolean crashed, boolean oldActive, String userName, String description) {

        BuildResult buildResult = new BuildResult();

        FileChannel dstChan = null;
        File tmpLogFile = null;
        FileChannel tmpLogChan = null;

        File logFile = null; // Log file assembled in logsDir
        String header = "";
        String timestamp = "";

        Date logTime = null; // Time used to name the log
        try {
            // The "tmp" prefix lets the trim step at the end delete any copy left behind.
            File tmpLogsDir = new File(LogManager.this.logsDir, "tmp" + System.currentTimeMillis());

            // Copy the active (or 2nd oldest - "prev active" when "oldActive") log files to tmpLogsDir.
            // This ensures that the copy of the log-files do not change while we are working with them.
            Runtime.getRuntime().exec("cp -r " + activeDir.getAbsolutePath() + " " + tmpLogsDir.getAbsolutePath()).waitFor();

            // Create and open a new log file named after the current time
            long now = System.currentTimeMillis();
            logFile = new File(logsDir, now + ".log");
            Log.d(TAG, "buildLog: Building log " + logFile.getAbsolutePath());

            // Two builds started in the same millisecond would collide here. The second one
            // returns an empty result.
            if (!logFile.createNewFile()) {
                Log.e(TAG, "buildLog: " + logFile.getAbsolutePath() + " already exists");
                return buildResult;
            }

            // Make sure the real time clock has synced and is giving sensible values
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            // The year check catches a clock that has not yet been set, so the header and file
            // name don't carry a bogus time. After WAIT_NANOS it proceeds with the clock as it is.
            if(currentYear < 2010) {
                long start = System.nanoTime();
                while ((Calendar.getInstance().get(Calendar.YEAR) < 2010) && (System.nanoTime() < start + WAIT_NANOS)) {
                    SystemClock.sleep(100);
                }
            }
            logTime = Calendar.getInstance().getTime();

            // Write the user name and log files at the top of the file
            header = writeLogHeader(logFile, crashed, oldActive, logTime, userName, description);

            // Open channel for appending the log file contents.
            dstChan = new FileOutputStream(logFile, true).getChannel();

            // Iterate through all the files in reverse order so oldest appear first
            String baseLogFile = LOG_PREFIX + baseLogNumber + ".log";
            Log.d(TAG, "buildLog: baseLogFile " + baseLogFile);
            // Higher rotation suffixes hold older logcat output, so counting down from
            // MAX_ROTATIONS to 0 writes .4, .3, .2, .1 and then the base file, giving
            // chronological order.
            for (int rotationIndex = MAX_ROTATIONS; rotationIndex >= 0; rotationIndex--) {

                // The active log has no suffix, for example plato_0.log. The
                // rotated files have a suffix, for example plato_0.log.1, plato_0.log.2...
                if (rotationIndex == 0) {
                    tmpLogFile = new File(tmpLogsDir, baseLogFile);
                } else {
                    tmpLogFile = new File(tmpLogsDir, baseLogFile + "." + rotationIndex);
                }

                // A marker is written for each absent file, so the reader can see which parts are
                // missing.
                if (!tmpLogFile.exists()) {
                    Log.d(TAG, "buildLog: tmpLogFile doesn't exist, " + tmpLogFile.getAbsolutePath());
                    writeStringToChannel(dstChan, LINE_SEPARATOR + "<=== " + tmpLogFile.getName() + " doesn't exist ===>" + LINE_SEPARATOR + LINE_SEPARATOR);
                    continue;
                }

                writeStringToChannel(dstChan, LINE_SEPARATOR + "<=== " + tmpLogFile.getName() + " ===>" + LINE_SEPARATOR + LINE_SEPARATOR);

                // Skip any file that would make the log larger than MAX_LOG_BYTES.
                if (((dstChan.size() + tmpLogFile.length() <= MAX_LOG_BYTES))) {

                    tmpLogChan = new FileInputStream(tmpLogFile).getChannel();

                    tmpLogChan.transferTo(0, tmpLogChan.size(), dstChan);

                    if (tmpLogChan != null) {
                        tmpLogChan.close();
                    }
                    tmpLogChan = null;
                } else {
                    writeStringToChannel(dstChan, "<=== TOO BIG ===>" + LINE_SEPARATOR + LINE_SEPARATOR);
                    Log.w(TAG, "buildLog: " + tmpLogFile.getAbsolutePath() + " makes log too big, " + tmpLogFile.length());
                    continue;
                }
            }

            if (dstChan != null) {
                dstChan.close();
            }
            dstChan = null;

            // Clean up the directories
            Runtime.getRuntime().exec("rm -rf " + tmpLogsDir.getAbsolutePath());

        } catch (Exception e) {
            Log.e(TAG, "buildLog exception (1): " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Reached on both success and exception, so no channel stays open. Channels already
            // closed above are nulled first, so they are not closed twice.
            if (tmpLogChan != null) {
                try {
                    tmpLogChan.close();
                } catch (IOException ex) {
                    Log.e(TAG, "buildLog: Exception closing tmp FileChannel: " + ex.getMessage());
                }
                tmpLogChan = null;
            }

            if (dstChan != null) {
                try {
                    dstChan.close();
                } catch (IOException ex) {
                    Log.e(TAG, "buildLog: Exception closing dst FileChannel: " + ex.getMessage());
                }
            }
            dstChan = null;
        }

        try {
            // This also runs after an exception in the copy step, so a partial log still gets its
            // readable name.
            if(logFile != null && logFile.exists()) {

                // We will timestamp each log using its user-friendly name, for example:
                // "yyyy-MM-dd HH-mm-ss <app name> crash - <header>.log"
                String sortTimestamp = "";
                if (logTime != null) {
                    // Locale.US keeps the digits and format independent of the device locale. Year
                    // first means the names sort by time as plain text.
                    sortTimestamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(logTime);
                    timestamp = new SimpleDateFormat("HH-mm-ss", Locale.US).format(logTime);
                }
                String logName = sortTimestamp + " " + MusicBoxApplication.getAppContext().getString(R.string.app_name);
                if (oldActive) {
                    logName += " oldActive";
                } else {
                    logName += (crashed ? " crash" : " user");
                }
                if (!header.isEmpty()) {
                    logName += " - " + header;
                }

                // Append .log for renaming
                logName += ".log";

                File renamedLog = new File(logsDir, logName);
                // If the rename fails, the file keeps its millis name and is still returned.
                if (logFile.renameTo(renamedLog)) {
                    Log.d(TAG, "buildLog: Renaming log to: " + renamedLog.getAbsolutePath());
                    logFile = renamedLog;
                } else {
                    Log.e(TAG, "buildLog: renameTo failed, log stays as: " + logFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "buildLog exception (2): " + e.getMessage());
            e.printStackTrace();
            return buildResult;
        }

        buildResult.logFile = logFile;
        buildResult.header = header;
        buildResult.timestamp = timestamp;

        // Delete excess log files so that it is easier to access the older ones as needed.
        try {
            if(logsDir == null || !logsDir.isDirectory()) {
                return buildResult;
            }

            SystemClock.sleep(5);
            File[] logList = logsDir.listFiles();

            Log.d(TAG, "buildLog: " + logList.length + " logs found in dir " + logsDir.getAbsolutePath());
            if(logList.length > 0) {
                sortFilesByModified(logList);

                // Example: with 13 entries, maxFile is 3, so the three oldest are deleted and 10
                // remain. With 10 or fewer, maxFile is 0 or less and nothing is deleted by count.
                // The count includes "tmp" entries, which are deleted wherever they fall, so fewer
                // than 10 files may be left.
                int maxFile = logList.length - MAX_LOG_FILES;
                for (int i = 0; i < logList.length; i++) {
                    if(i < maxFile || logList[i].getName().startsWith("tmp")) {
                        Log.d(TAG, "buildLog: Deleting old log " + logList[i].getAbsolutePath());
                        deleteFile(logList[i]);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "buildLog exception (2): " + e.getMessage());
            e.printStackTrace();
        }

        return buildResult;
    }

    // Checks if the dir exists. If so, returns true (i.e. all ok).
    // If dir is a file, delete it and create a dir, returning true.
    // If dir doesn't exist but its parent does, create it, returning true.
    private boolean checkDirectory(File dir) {
        boolean ok = true;
        try {

            // If the dir exists as a file, delete it.
            if(dir.exists() && dir.isFile()) {
                Log.w(TAG, "checkDirectory: " + dir.getAbsolutePath() + " exists as a file - deleting!");
                if(!dir.delete()) {
                    Log.e(TAG, "checkDirectory: delete failed for file " + dir.getAbsolutePath());
                    return false;
                }
            }

            if(!dir.exists()) {

                // Check that the parent of the dir exists
                if(!dir.getParentFile().exists()) {
                    Log.e(TAG, "checkDirectory: Parent does not exist for " + dir.getAbsolutePath());
                    return false;
                }

                // Parent exists, so create the dir
                ok = dir.mkdir();
                if(!ok) {
                    Log.e(TAG, "checkDirectory: Failed to create dir " + dir.getAbsolutePath());
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "checkDirectory: " + e.getMessage());
            e.printStackTrace();
        }
        return ok;
    }

    // Deletes a file, which can be a directory. (A regular delete() fails for a non-empty directory.)
    private boolean deleteFile(File fileOrDir) {
        boolean goodDelete = false;
        try {
            if (!fileOrDir.exists()) {
                Log.d(TAG, "deleteFile: " + fileOrDir.getAbsolutePath() + " doesn't exist");
                goodDelete = true;
            }
            else if (fileOrDir.isFile()) { // Is file
                goodDelete = fileOrDir.delete();

                if (!goodDelete) {
                    Log.e(TAG, "deleteFile: error deleting " + fileOrDir.getAbsolutePath());
                }
            }
            else { // Is a directory
                // Starts true, so an empty directory is still removed.
                goodDelete = true;

                if(fileOrDir.isDirectory()) {
                    File[] fileList = fileOrDir.listFiles();

                    if (fileList != null) {

                        // Delete all the files and directories under this directory
                        for (File file : fileList) {
                            goodDelete = deleteFile(file);
                            if (!goodDelete) {
                                break;
                            }
                        }
                    } else {
                        Log.e(TAG, "deleteFile: fileList is null for " + fileOrDir.getAbsolutePath());
                        goodDelete = false;
                    }
                }

                // Delete this directory if children were deleted ok
                if (goodDelete) {
                    goodDelete = fileOrDir.delete();
                    if (!goodDelete) {
                        Log.e(TAG, "deleteFile: error deleting directory " + fileOrDir.getAbsolutePath());
                    }
                }
                else {
                    // A child didn't delete
                    return goodDelete;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "deleteFile exception for " + fileOrDir.getAbsolutePath() + " : " + e.getMessage());
            e.printStackTrace();
        }

        return goodDelete;
    }

    // Sort files from oldest to newest modified.
    private void sortFilesByModified(File[] files) {
        try {
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });
        } catch(Exception e) {
            Log.e(TAG, "fileSort: a file was probably null - " + e.getMessage());
        }
    }

    // Writes an info header at the top of the log file so that we can get an idea of
    // the circumstances of its creation, and returns a short summary that is used in
    // the log file name. If 'oldActive' is true, this is a log from the previous run.
    private String writeLogHeader(final File logFile, boolean crashed, boolean oldActive, final Date logTime, String userName, String description) {

        FileOutputStream outputStream = null;
        BufferedWriter writer = null;

        String header = "";

        try {
            outputStream = new FileOutputStream(logFile);
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

            if(oldActive) {
                writer.write("Old Active Log ");
            }
            else {
                writer.write(crashed ? "Crash Log " : "User Generated Log ");
            }
            writer.newLine();
            writer.write(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.US).format(logTime));
            writer.newLine();
            writer.newLine();

            writer.write("User's name: ");
            if(userName == null || userName.isEmpty()) {
                writer.write("not supplied");
            }
            else {
                writer.write(userName);
            }
            writer.newLine();

            if(!crashed) { // For user report
                writer.write("Description of the problem: ");
                if(description == null || description.isEmpty()) {
                    writer.write("not supplied");
                }
                else {
                    writer.write(description);
                }
                writer.newLine();
                writer.newLine();
            }

            Context context = MusicBoxApplication.getAppContext();

            writer.write(context.getString(R.string.app_name) + " friendly name: ");
            writer.write(OpenHomeService.getInstance().getFriendlyName());
            writer.newLine();
            writer.write(context.getString(R.string.app_name) + " app version: ");
            final VersionManager versionManager = new VersionManager(context, false);
            final String appVersion = versionManager.getCurrentVersion();
            writer.write(appVersion);
            writer.newLine();
            writer.write("Fingerprint: ");
            writer.write(Build.FINGERPRINT);
            writer.newLine();
            writer.newLine();
            writer.write("Hardware Information");
            writer.newLine();

            // Get hardware info (hope it is ready!)
            InfoProvider provider = new InfoProvider();
            ArrayList<InfoItem> infoItems = null;
            // Up to 4 attempts, with a 5 s sleep after each empty result, so this can block for
            // about 20 s. If every attempt is empty, no hardware lines are written.
            for (int i = 0; i < 4; ++i) {
                infoItems = provider.getHardwareInfo();
                if (!infoItems.isEmpty()) {
                    break;
                }
                // Nothing was found. Wait 5 seconds and try again.
                SystemClock.sleep(5000);
            }
            for (InfoItem item : infoItems) {
                if (item.isTitle()) {
                    writer.write(item.getLabel());
                } else {
                    writer.write("  " + item.getLabel() + ": " + item.getValue());
                }
                writer.newLine();
            }

            // Append the device info, if any.
            String instInfo = UsbStorage.getInstance().getDeviceInfo();
            if (instInfo != null) {
                writer.newLine();
                writer.write(instInfo);
            }

            writer.flush();
            // Closed before the summary is built, so the header on disk is complete even if
            // building the summary throws.
            writer.close(); // The header is complete; the rest builds the summary for the file name
            writer = null;

            // Produce the summary for renaming - use only 20 characters of the user name to keep the log
            // filename short. The 'header' can simply be appended to the log filename.
            final String macAddress = versionManager.getMacAddress();
            // If there is no MAC address, the summary begins with a space before the user name.
            if(macAddress != null && !macAddress.isEmpty()) {
                // Append the last 4 characters of the MAC address
                String mac = macAddress.replace(":","");
                // Appends the last 4 characters of the MAC address, with the colons removed.
                header += mac.substring(mac.length() - 4);
            }

            if(userName != null && !userName.isEmpty()) {
                if(userName.length() > 20) {
                    header += " " + userName.substring(0, 20);
                }
                else {
                    header += " " + userName;
                }
            }

            // Example: "1.2.3 build 045" splits into three parts and gives " v1-2-3b45". parseInt
            // drops the leading zero, and dots become hyphens. With any other number of parts,
            // only the version is added.
            if(!appVersion.isEmpty()) {
                String[] tmpArray = appVersion.split(" +");
                if (tmpArray.length >= 1) {
                    header += (" v" + tmpArray[0].replace(".", "-"));
                    if(tmpArray.length == 3) {
                        String versionCode = "";
                        try {
                            versionCode = Integer.toString(Integer.parseInt(tmpArray[2]));
                        }
                        catch (NumberFormatException nfe) {
                            // Not parsed - use as is
                            versionCode = tmpArray[2];
                        }

                        if(!versionCode.isEmpty()) {
                            header += ("b" + versionCode);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "writeLogHeader exception: " + e.getMessage());
            e.printStackTrace();
        }
        finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                }
                catch (IOException ex) {
                    Log.e(TAG, "writeLogHeader: Exception closing writer: " + ex.getMessage());
                }
                writer = null;
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ex) {
                    Log.e(TAG, "writeLogHeader: Exception closing outputStream: " + ex.getMessage());
                }
            }
        }

        return header;
    }

    /**
     * Errors are logged and swallowed, so a failed marker write does not abort the log build.
     */
    private void writeStringToChannel(FileChannel fileChan, String string) {
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(string.getBytes("UTF-8"));
            fileChan.write(byteBuffer);
        }
        catch (Exception e) {
            Log.e(TAG, "writeStringToFileChannel exception: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Stores the log in logsDir without mailing it. -1 means the current logNumber from
     * preferences.
     */
    public void createUserLog(String userName, String description) {
        Thread thread = new Thread(new LogRunnable(-1,false, false, userName, description));
        thread.start();
    }

    /**
     * Empties logsDir only. The active logcat files are untouched.
     */
    public void tidyLogs() {
        Thread thread = new Thread(new TidyLogsRunnable(false, true));
        thread.start();
    }

    /**
     * Same as createUserLog, but the built log is also mailed.
     */
    public void sendUserLog(String userName, String description) {
        Thread thread = new Thread(new LogRunnable(-1,true, false, userName, description));
        thread.start();
    }

    // Sets up the log directories and starts logcat.
    public void setup() {
        try {
            // Open or create the PlatoLogs log directory in internal storage to store
            // the active debug logs.
            if (!checkDirectory(rootDir) || !checkDirectory(activeDir) || !checkDirectory(logsDir)) {
                Log.e(TAG, "setup: Error creating " + ROOT_DIR_NAME + " directory structure. Logging NOT running");
                return;
            }

            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MusicBoxApplication.getAppContext());

            // The logNumber of the current logcat file is kept in sharedPreferences.
            int prevLogNumber = sharedPref.getInt("logNumber", 0);
            boolean newLog = true;
            File logFile = new File(activeDir, LOG_PREFIX + prevLogNumber + ".log");
            Log.d(TAG, "setup: logNumber from preferences " + prevLogNumber);

            // Test if the logcat file is still changing. If it is, logcat is still running
            // and no new log is started.
            if (logFile.exists()) {
                Log.d(TAG, "setup: Found " + logFile.getName() + ", checking if it is still active");
                // The 20 debug lines and the sleeps give a logcat still writing this file
                // something to append. If the length does not change between the two reads, the
                // file is taken as idle and a new log is started.
                long len1 = logFile.length();
                for (int i = 1; i < 11; i++) {
                    Log.d(TAG, "TEST MESSAGE " + i);
                }
                SystemClock.sleep(1);
                for (int i = 11; i < 21; i++) {
                    Log.d(TAG, "TEST MESSAGE " + i);
                }
                SystemClock.sleep(1000);
                long len2 = logFile.length();

                Log.d(TAG, "setup: len1 " + len1 + ", len2 " + len2);
                if (len1 != len2) {
                    newLog = false;
                }
            }

            // Create a new log if needed
            Thread oldActiveThread = null;
            int logNumber = prevLogNumber;
            if (newLog) {
                // The log number wraps to 0 after 9999
                if (prevLogNumber < 9999) {
                    logNumber = prevLogNumber + 1;
                }
                else {
                    logNumber = 0;
                }

                File activeLog = new File(activeDir, LOG_PREFIX + logNumber + ".log");
                // -v time adds timestamps, -f sets the output file, -n keeps MAX_ROTATIONS rotated
                // files and -r rotates every ROTATE_SIZE_KB KB. The process is not waited on, so
                // it keeps running after setup() returns.
                Runtime.getRuntime().exec("logcat -v time -f " + activeLog.getAbsolutePath() + " -n " + MAX_ROTATIONS + " -r " + ROTATE_SIZE_KB);
                Log.d(TAG, "setup: Starting logcat, " + activeLog.getName());

                // Save the logNumber for next time
                sharedPref.edit().putInt("logNumber", logNumber).apply();

                // Build a log from the previous run's files
                if (logFile.exists()) {
                    oldActiveThread = new Thread(new OldActiveRunnable(prevLogNumber, logNumber));
                    oldActiveThread.start();
                }
            }

            // If the app had previously crashed, prepare crash logs file and send them
            if((oldActiveThread == null) && sharedPref.getBoolean("crashed", false)) {
                String userName = sharedPref.getString("userName", "");
                Thread thread = new Thread(new LogRunnable(logNumber, true,true, userName, null));
                thread.start();
            }

            // Tidy up old log directories
            if(new File(rootDir, PREV_ACTIVE_DIR_NAME).exists() || new File(EXTERNAL_LOG_DIR).exists() || new File(DEBUG_LOG_DIR).exists()) {
                Thread thread = new Thread(new TidyLogsRunnable(true, false));
                thread.start();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "setup exception: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
