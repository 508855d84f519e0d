/*
 * Runs file operations for the media player (copy, import, delete, details, new folder, backup and
 * restore) on background threads inside an Android service. Requests arrive either as Messenger
 * messages handled by IncomingHandler or as start intents routed in onStartCommand; processStart
 * checks each one, registers an OperationState under the request id and starts an OpTask thread.
 * For copy-like operations buildCopyList first turns the sources into CopyItem pairs and totals,
 * then copyFiles and copyFile stream the bytes, pausing for overwrite answers that
 * processOverwrite delivers through the state's lock. Imported and restored files are handed to
 * the media scanner, and the thread waits on pendingCount until MediaDoneListener has counted each
 * one back. Progress and results go to a RemoteActionManager response, or to registered client
 * Messengers when no response was given, and the service stops itself once no clients or
 * operations remain.
 */
package com.torlemex.musicbox.FileManager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.database.MediaScanner;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteAnswer;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteQuery;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.remoteactions.RemoteResponse.RemoteStatus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Request state lives in operations, keyed by the caller's id and guarded by lock together with
 * clients. Each accepted request gets one OpTask thread, which owns its OperationState until the
 * thread's finally block removes it. The static flags isServiceCreated and
 * isBackupOrRestoreRunning let other code query the service without binding to it.
 */
@SuppressLint("UseSparseArrays")
public class FileManagerService extends Service
{
    
    // BEGIN SETTINGS

    // Operations
    public static final int OP_COPY = 1;
    /**
     * These op codes arrive as the "op" bundle int or from FileOperationRemoteAction.getOp(), and
     * OpTask branches on them. A client Messenger may start only copy, import or delete.
     */
    public static final int OP_IMPORT = 2;
    public static final int OP_DELETE = 3;
    public static final int OP_DETAILS = 4;
    public static final int OP_NEW_FOLDER = 5;
    public static final int OP_BACKUP = 7;
    public static final int OP_RESTORE = 8;
    public static final int OP_DETAILS_FOLDER = 9;
    
    /**
     * Root folder created on the backup volume. Paths are also split on this name to find the
     * server folder inside a backup, so it should appear only once in any backup path.
     */
    public static final String BACKUP_FOLDER_NAME = "__PLATO_BACKUP__";
    
    
    // Whether the whole backup/restore operation (as distinct from the backup of an individual file)
    // is still running or not
    private static boolean isBackupOrRestoreRunning = false;
    
    // Intent that has initiated a new operation
    private static Intent currentIntent;
    
    // Intent action for a scheduled backup
    public static final String SCHEDULED_BACKUP_ACTION = "com.torlemex.musicbox.Backup.scheduledBackup";
    
    /**
     * The prefixes end with a slash because they are matched with startsWith and their length is
     * cut off when a path is mapped into or out of a backup. The bare roots are used for mount
     * checks and free-space queries.
     */
    private static final String UDISK1_PREFIX = "/mnt/udisk1/";
    private static final String UDISK2_PREFIX = "/mnt/udisk2/";
    
    private static final String UDISK1_ROOT = "/mnt/udisk1"; 
    private static final String UDISK2_ROOT = "/mnt/udisk2";
    
    // Double underscore used in marking restore backup root
    private static final String DOUBLE_UNDERSCORE = "__";
    
    // Value to indicate that the start index has not been found
    private static final int NO_VALUE = -1;
    
    // Max wait time used for waiting for keypress for overwrite confirmation and waiting for MediaScanner callback
    private static final long WAIT_TIMEOUT_MS = 30 * 1000;

    // The maximum time which the service loops without prevent locking
    private static final long PROGRESS_TIMEOUT_NANOS = 30 * 1000000000L;

    // Size of buffer for moving files
    private  static final int BUFFER_SIZE = 512 * 1024;

    // Used for logging
    private static final String LOG_TAG = "FileManagerService";
    
    // Media types
    public static final int TYPE_UNKNOWN = 0;
    /**
     * TYPE_MUSIC, TYPE_VIDEO and TYPE_IMAGE double as the import type a client must pass, and
     * processStart rejects TYPE_UNKNOWN for imports. The values index MEDIA_TYPE_NAMES.
     */
    public static final int TYPE_MUSIC = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_IMAGE = 3;
    
    // Intent action for displaying the overwrite popup activity
    public static final String ACTION_OVERWRITE_DIALOG = "ActionOverwriteDialog";
    
    // Media type names - zero index unknown
    public static final String[] MEDIA_TYPE_NAMES = {"unknown", "music", "video", "image"};
    
    // Messages for client communication
    public static final int MSG_REGISTER_CLIENT = 1;
    /**
     * Clients register to receive MSG_PROGRESS, MSG_FINISHED and MSG_ERROR for the operations they
     * start with MSG_NEW_OP, and they stop one with MSG_CANCEL naming its id.
     */
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_NEW_OP = 3;
    public static final int MSG_RESERVED_4 = 4;
    public static final int MSG_PROGRESS = 5;
    public static final int MSG_FINISHED = 6;
    public static final int MSG_CANCEL = 7;
    public static final int MSG_ERROR = 11;
    public static final int MSG_RESERVED_12 = 12;
    
    // Filter constants
    public static final String EXTRA_INITIAL_ITEM = "initialItem";
    /**
     * A MSG_NEW_OP request carries the id, the source list and the import type. Progress and
     * result messages sent back reuse the id key and add the counts, the file name or the first
     * source path.
     */
    public static final String EXTRA_SRC_FILE_LIST = "srcFileList";  // String ArrayList
    public static final String EXTRA_FILE_COUNT = "fileCnt";  // File count so far
    public static final String EXTRA_TOTAL_FILE_COUNT = "totalFileCnt";  // Total number of files
    public static final String EXTRA_FILE_NAME = "fileName";  // Current file name being processed
    public static final String EXTRA_CURRENT_DIR = "currDir";  // Destination directory name
    public static final String EXTRA_IMPORT_TYPE = "importType"; // Extra used to send import type
    public static final String IMPORT_USB_HOME = "IMPORT_USB_HOME"; // Value to indicate the USB Home directory should be imported
    
    // Storage locations
    public static final String EXTERNAL_STORAGE_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Imported videos and images are placed under these folders, keeping up to two (three for
     * images) of their source parent folder names.
     */
    private static final String MOVIES_DIR = EXTERNAL_STORAGE_ROOT + "/Movies";
    private static final String PICTURES_DIR = EXTERNAL_STORAGE_ROOT + "/Pictures";
    
    // END SETTINGS

    
    private class OperationState
    {
        /**
         * Id under which the operation is stored in operations; cancel requests and overwrite
         * answers find it by this id, and it is echoed to clients.
         */
        private String id;
        private int op;
        private boolean cancelled;
        /**
         * Null when a bound client started the operation. Progress then goes to clients as
         * messages instead of to RemoteActionManager.
         */
        private ProgressResponse response;
        private int overwriteDecision;
        private boolean overwriteForAll;
        private String fileName;
        private int fileCount;
        /**
         * Bytes written or skipped so far. A skipped file is added whole so that the byte
         * percentage can still reach 100.
         */
        private long copiedBytes;
        /**
         * Size text of the last byte-progress update sent; an update that would show nothing new
         * is not sent.
         */
        private String lastSizeText;
        private long requiredSpace;
        private ArrayList<String> srcList;
        /**
         * Copy buffer of BUFFER_SIZE bytes. OpTask allocates it just before copyFiles, and
         * copyFile reads into it, so it must be set first.
         */
        private byte[] buffer;
        /**
         * Album artist chosen for each album name, so findAlbumArtist scans a folder only once per
         * album within one import.
         */
        private HashMap<String, String> albumArtistByAlbum;
        /**
         * Album artist for each destination path, which addToMediaStore puts into each scan
         * request bundle.
         */
        private HashMap<String, String> albumArtistByPath;
        private int importType;
        private int totalFiles;
        private long totalBytes;
        /**
         * Monitor on which copyFile waits for an overwrite answer; processOverwrite and
         * processCancel notify it.
         */
        private final Object lock = new Object();

        // Number of files still waiting for media scanning
        private final AtomicInteger pendingCount = new AtomicInteger(0);
        // Flag to indicate media scanning in process
        private boolean waitingForMedia;
        // Set when a file copy fails with an error
        private boolean copyFailed;

        // Backup fields
        private boolean backupMusic;
        private boolean backupVideo;
        private boolean backupImages;
        /**
         * Target volume of the file last passed to getBackupDestinationPath. That method resets
         * these flags on every call, and updateCounts reads them.
         */
        private boolean toInternalStorage;
        private boolean toUdisk1;
        private boolean toUdisk2;
        /**
         * Restore totals for each target volume. updateCounts fills them using the flags set by
         * getBackupDestinationPath, and checkSpaceForDrive checks them.
         */
        private long udisk1Bytes;
        private long udisk2Bytes;
        private long internalBytes;
        private int udisk1Count;
        private int udisk2Count;
        private int internalCount;
        /**
         * Free space on each USB volume, measured by OpTask for a restore. A volume that is not
         * mounted keeps zero, and totalFreeSpace sums the mounted volumes.
         */
        private long  udisk1FreeSpace;
        private long udisk2FreeSpace;
        private long totalFreeSpace;

        /**
         * Starts with no decision pending (overwriteDecision -1) and with zero totals.
         * processStart fills in op, response, srcList and the backup flags.
         */
        public OperationState(String id)
        {
            this.id = id;
            this.op = 0;
            this.cancelled = false;
            this.overwriteDecision = -1;
            this.overwriteForAll = false;
            this.fileName = "";
            this.fileCount = 0;
            this.copiedBytes = 0;
            this.lastSizeText = "";
            this.requiredSpace = 0;
            udisk1FreeSpace = 0L;
            udisk2FreeSpace = 0L;
            totalFreeSpace = 0L;
            this.albumArtistByAlbum = new HashMap<String, String>();
            this.albumArtistByPath = new HashMap<String, String>();
            this.importType = 0;
            this.totalFiles = 0;
            this.totalBytes = 0;
            this.waitingForMedia = false;
            this.backupMusic = false;
            this.backupVideo = false;
            this.backupImages = false;
            this.toInternalStorage = false;
            this.toUdisk1 = false;
            this.toUdisk2 = false;
            this.udisk1Bytes = 0L;
            this.udisk2Bytes = 0L;
            this.internalBytes = 0L;
            this.udisk1Count = 0;
            this.udisk2Count = 0;
            this.internalCount = 0;
        }

        /**
         * Counts media scans still outstanding: addToMediaStore adds one per submitted path, and
         * MediaDoneListener removes one per completed path. OpTask waits on this same object for
         * the count to reach zero.
         */
        public void adjustPendingCount(int delta)
        {
            this.pendingCount.addAndGet(delta);
        }
    }
    
    /**
     * One planned copy from sourcePath to destinationPath. Copy, backup and restore use the
     * two-argument form, which leaves checkOverwrite false, so restored files reach the media
     * store in one batch after the last copy.
     */
    private class CopyItem
    {
        public CopyItem(String sourcePath, String destinationPath)
        {
            this.sourcePath = sourcePath;
            this.destinationPath = destinationPath;
            checkOverwrite = false;
        }
        
        public CopyItem(String sourcePath, String destinationPath, boolean checkOverwrite)
        {
            this.sourcePath = sourcePath;
            this.destinationPath = destinationPath;
            this.checkOverwrite = checkOverwrite;
        }
        
        public String sourcePath;
        public String destinationPath;
        // When set, the files collected so far are handed to the media store after this one is copied
        public boolean checkOverwrite;
    }
    
    
    /**
     * Result of getDestination. A null destinationFile means the file is not imported, either
     * because it could not be read or because its type differs from the import type.
     */
    private class DestinationInfo
    {
        private File destinationFile;
        private int mediaType;
        
        public DestinationInfo()
        {
            destinationFile = null;
            mediaType = FileManagerService.TYPE_UNKNOWN;
        }
    }
    
    // Externally accessible fields

    private static boolean isServiceCreated = false;

    
    // Internal fields
    
    private HashMap<String, OperationState> operations;
    
    // Used for protecting access to shared data structures clients and operations
    private ReentrantLock lock;
    
    // Messenger that clients bind to
    private final Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Reply Messengers of clients. The copy-on-write list lets sendToClients iterate while the
     * handler adds or removes clients.
     */
    private List<Messenger> clients;

    /**
     * Scan request bundle for each path submitted to the media scanner and not yet completed. It
     * is guarded by the service's own monitor in addToMediaStore and in its scan callback.
     */
    private HashMap<String, Bundle> pendingScanBundles;

    // Access to media library database
    private com.torlemex.musicbox.database.MediaScanner mediaDatabase = null;

    /**
     * Next System.nanoTime value at which a thread waiting for media scans calls
     * StandbyManager.checkStandby. All OpTask threads share it.
     */
    private long keepAliveDeadline = 0L;
    
    /**
     * The lock is fair, so waiting threads get it in arrival order. The operations map is created
     * later, in onCreate.
     */
    public FileManagerService()
    {
        clients = new CopyOnWriteArrayList<Messenger>();
        pendingScanBundles = new HashMap<String, Bundle>();
        lock = new ReentrantLock(true);
    }
    
    /**
     * Completes one media scan for an operation. The scan callback calls it directly for images
     * and unrecognised tables, and mediaDatabase calls it after processing audio and video.
     */
    private class MediaDoneListener implements MediaScanner.ScanCallback
    {

        @Override
        public void onComplete(String path, Uri uri, Bundle bundle)
        {
            // The operation id travels inside a nested bundle. A missing bundle or id is only
            // logged, and the pending count is left unchanged.
            Bundle dataBundle = bundle.getBundle("param_dataBundle");

            if (dataBundle == null)
            {
                Log.e(LOG_TAG, "mediaDone: dataBundle is null");

                return;
            }

            String id = dataBundle.getString("param_fmOpId");

            if (id == null)
            {
                Log.e(LOG_TAG, "mediaDone: id is null for " + path);

                return;
            }

            // If operation was cancelled then it might have been removed from operations

            OperationState fmOp = operations.get(id);

            // A cancelled operation may already have been removed by its OpTask, in which case the
            // late callback is dropped.
            if (fmOp == null)
            {
                Log.e(LOG_TAG, "mediaDone: fmOp is null for " + id);

                return;
            }

            // The decrement happens before the pendingCount monitor is taken; the waiting loop in
            // OpTask re-reads the count after each wake-up or 30 s timeout.
            fmOp.adjustPendingCount(-1);

            // Check if this is the last file

            synchronized (fmOp.pendingCount)
            {
                if (fmOp.waitingForMedia)
                {
                    // Once OpTask has started waiting, each completion refreshes the database
                    // progress line. A size of -2 selects that branch in updateProgress.
                    updateProgress(fmOp, null,  -2, false);
                }

                if (fmOp.pendingCount.get() == 0)
                {
                    // Wakes the OpTask waiting in its media loop once every submitted path has
                    // come back.
                    fmOp.pendingCount.notify();
                }
            }
        }
    }
    
    /**
     * Submits a batch of copied paths to MediaScannerConnection and records a data bundle for each
     * path. Because it is synchronized on the service, it shares one monitor with the scan
     * callback that removes those bundles. Example: for [a, b, c] with none pending, c gets
     * param_updateSystemId true, b and a get false, and the pending count rises by 3.
     */
    private synchronized void addToMediaStore(ArrayList<String> folderList, final OperationState fmOp)
    {
        Log.d(LOG_TAG, "addToMediaStore");
        
        // Any path which already exists for a pending request is to be removed from the current batch
        
        boolean metaDataDone = true;
        
        // Walks backwards so that removing index i does not shift the entries still to be visited.
        for (int i = folderList.size() - 1; i >= 0; i--)
        {
            String path = folderList.get(i);
            
            // A path already waiting for a scan is dropped from this batch, so one callback is not
            // counted against two requests.
            if (pendingScanBundles.containsKey(path))
            {
                folderList.remove(i);
                
                continue;
            }
            
            Bundle data = new Bundle();
            data.putString("param_albumArtist", fmOp.albumArtistByPath.get(path));
            // True only for the first path kept by this backward walk, which is the last kept path
            // in the list.
            data.putBoolean("param_updateSystemId", metaDataDone);
            data.putString("param_fmOpId", fmOp.id);
           
            pendingScanBundles.put(path, data);
        
            metaDataDone = false;
        }

        String[] folders = folderList.toArray(new String[folderList.size()]);
        
        // The count is raised before scanning starts, so a callback cannot bring it below the
        // number still outstanding.
        fmOp.adjustPendingCount(folderList.size());
        
        // scanFile reports each path separately through onScanCompleted.
        MediaScannerConnection.scanFile(getApplicationContext(), folders , null,
            new MediaScannerConnection.OnScanCompletedListener()
            {
                @Override
                public void onScanCompleted(String path, Uri uri)
                {
                    Log.d(LOG_TAG, "onScanCompleted");

                    Bundle dataBundle;

                    synchronized (FileManagerService.this)
                    {
                        // Removing the bundle frees the path, so a later batch may submit it
                        // again.
                        dataBundle = pendingScanBundles.remove(path);
                    }

                    // Without a bundle the operation cannot be found, so the path is only logged.
                    if (dataBundle == null)
                    {
                        Log.e(LOG_TAG, "onScanCompleted: bundle is null for " + path);
                    }
                    else
                    {
                        // The content URI decides the route. Image scans, failed scans and other
                        // tables count as finished at once. Audio and video are queued on
                        // mediaDatabase, which calls MediaDoneListener when it is done.
                        if (uri == null || uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
                        {
                            Bundle bundle = new Bundle();

                            bundle.putBundle("param_dataBundle", dataBundle);
                       
                            // Completing at once keeps the pending count moving for files that
                            // need no further database work.
                            new MediaDoneListener().onComplete(path, uri, bundle);
                        }
                        else if (uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()))
                        {
                            if (mediaDatabase != null)
                            {
                                // Audio and video paths are queued with the scanner's URI and the
                                // data bundle, and the listener runs when mediaDatabase finishes
                                // the entry.
                                mediaDatabase.enqueue(path, uri, 2, dataBundle, new MediaDoneListener());
                            }
                        }
                        else if (uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
                        {
                            if (mediaDatabase != null)
                            {
                                mediaDatabase.enqueue(path, uri, 4, dataBundle, new MediaDoneListener());
                            }
                        }
                        else
                        {
                            // Any other table, such as a plain file entry, counts as complete
                            // straight away.
                            Bundle bundle = new Bundle();

                            bundle.putBundle("param_dataBundle", dataBundle);

                            new MediaDoneListener().onComplete(path, uri, bundle);
                        }
                    }
                }
            }
        );
    }
    
    // Build list of source files and their destinations before doing the copy
    // Copy and backup keep the source names, import and restore work out a destination for each file
    private ArrayList<CopyItem> buildCopyList(OperationState fmOp, ArrayList<File> srcList,
        File dstFile)
    {
        // Besides building the list, this adds each planned file to fmOp.totalFiles and
        // totalBytes, which the space checks and progress use later. It returns null for an
        // unsupported op, a null or empty source list, a copy with no destination, or a cancel
        // during a folder walk. A cancel between sources returns the items found so far.
        ArrayList<CopyItem> copyList  = new ArrayList<CopyItem>();
        
        if (fmOp.op != OP_COPY && fmOp.op != OP_IMPORT && fmOp.op != OP_BACKUP && fmOp.op != OP_RESTORE)
        {
            Log.w(LOG_TAG, "buildCopyList: bad op - " + fmOp.op);
            
            return null;
        }
        
        // Ignore null or empty src

        if (srcList == null || srcList.isEmpty())
        {
            Log.w(LOG_TAG, "buildCopyList: srcList is " + (srcList == null ? "null" : "empty"));
            
            return null;
        }
        
        if (fmOp.op == OP_COPY && dstFile == null)
        {
            Log.w(LOG_TAG, "buildCopyList: dstFile is null for a copy operation.");
            
            return null;
        }
        
        // Copy and backup keep the source-relative layout. Import asks getDestination for a
        // location per file, and restore maps each backup path back with getBackupDestinationPath.
        boolean checkOverwrite = fmOp.op == OP_COPY || fmOp.op == OP_BACKUP;
        
        // queue holds the folders still to read and dstQueue their matching destination folders.
        // Entries are added to and removed from both together, so index 0 of each always pairs up.
        List<File> queue = new LinkedList<File>();

        List<File> dstQueue = new LinkedList<File>();
        
        // Process all entries in srcList
        
        for (File src : srcList)
        {
            if (fmOp.cancelled)
            {
                break;
            }
            
            // Null or missing sources are skipped silently.
            if (src == null || !src.exists())
            {
                continue;
            }
            
            if (src.isFile())
            {
                if (checkOverwrite)
                {
                    File dst = new File(dstFile, src.getName());
                    
                    if (fmOp.op == OP_BACKUP)
                    {
                        // Example: with destination /mnt/udisk1 and server folder Lounge, the
                        // internal file <root>/Music/a.mp3 maps to
                        // /mnt/udisk1/__PLATO_BACKUP__/Lounge/Music/a.mp3. The file
                        // /mnt/udisk2/Album/t.flac maps to .../Lounge/__X__/Album/t.flac, where X
                        // is the backup_expansion_2 string.
                        String serverFolder = com.torlemex.musicbox.mediaFormats.MediaFileUtils.sanitizeFilename(getServerName());
                        
                        String dstStr;
                        
                        // Cutting off the storage root keeps the leading slash of the remainder.
                        // The USB prefixes include their slash, hence the extra "/" after the
                        // marker folder.
                        if (src.getAbsolutePath().startsWith(EXTERNAL_STORAGE_ROOT))
                        {
                            dstStr = dstFile.getAbsolutePath() + "/" + BACKUP_FOLDER_NAME + "/" + serverFolder
                                + src.getAbsolutePath().substring(Environment.getExternalStorageDirectory().getAbsolutePath().length());
                        }
                        else if (src.getAbsolutePath().startsWith(UDISK1_PREFIX))
                        {
                            dstStr = dstFile.getAbsolutePath() + "/" + BACKUP_FOLDER_NAME + "/" + serverFolder
                                + "/" + DOUBLE_UNDERSCORE + getString(R.string.backup_expansion_1) + DOUBLE_UNDERSCORE + "/"
                                + src.getAbsolutePath().substring(UDISK1_PREFIX.length());
                        }
                        else if (src.getAbsolutePath().startsWith(UDISK2_PREFIX))
                        {
                            dstStr = dstFile.getAbsolutePath() + "/" + BACKUP_FOLDER_NAME + "/" + serverFolder
                                + "/" + DOUBLE_UNDERSCORE + getString(R.string.backup_expansion_2) + DOUBLE_UNDERSCORE + "/"
                                + src.getAbsolutePath().substring(UDISK2_PREFIX.length());
                        }
                        else
                        {
                            dstStr = null;
                        }
                        
                        // Only back up files which are not in the backup yet
                        if (!new File(dstStr).exists())
                        {
                            // Only existence is checked here, so a changed file that is already in
                            // the backup is not copied again.
                            fmOp.totalFiles++;
                            fmOp.totalBytes += src.length();
                            
                            copyList.add(new CopyItem(src.getAbsolutePath(), dstStr));
                        }
                        
                        continue;
                    }
                    
                    fmOp.totalFiles++;
                    fmOp.totalBytes += src.length();
                    
                    copyList.add(new CopyItem(src.getAbsolutePath(), dst.getAbsolutePath()));
                }
                else if (fmOp.op == OP_RESTORE)
                {
                    // Files whose names contain a UDN-shaped string, such as the server marker
                    // files, are not restored.
                    if (containsUdnPattern(src.getName()))
                    {
                        continue;
                    }
                    
                    // This call also sets fmOp's target-volume flags, which updateCounts reads
                    // next, so the two calls must stay in this order for the same file.
                    String dstStr = getBackupDestinationPath(src, fmOp);
                    
                    if (dstStr == null)
                    {
                        continue;
                    }
                    
                    if (!new File(dstStr).exists())
                    {
                        updateCounts(fmOp, src);
                        
                        copyList.add(new CopyItem(src.getAbsolutePath(), dstStr));
                    }
                    else if (isNewerThan(new File(src.getAbsolutePath()), new File(dstStr)))
                    {
                        // A file already at the target is restored only when the backup copy has a
                        // later modification time.
                        updateCounts(fmOp, src);

                        copyList.add(new CopyItem(src.getAbsolutePath(), dstStr));
                    }
                }
                else
                {
                    DestinationInfo dstInfo;
                    
                    // For import, a file gets no item when getDestination returns no destination
                    // file.
                    dstInfo = getDestination(src, fmOp);
                    
                    if (dstInfo.destinationFile != null)
                    {
                        fmOp.totalFiles++;
                        fmOp.totalBytes += src.length();
                        
                        copyList.add(new CopyItem(src.getAbsolutePath(), dstInfo.destinationFile.getAbsolutePath(),
                            false));
                    }
                }
            }
            else
            {
                // Implement equivalent of: cp -r src dstFile
                
                queue.add(src);
                
                // The folder itself is mirrored under dstFile by name. Import and restore do not
                // use this destination folder, since their branches work out their own paths.
                dstQueue.add(new File(dstFile, src.getName()));
                
                while (!queue.isEmpty())
                {
                    if (fmOp.cancelled)
                    {
                        return null;
                    }
                    
                    // Taking folders from the front makes the walk breadth-first.
                    File dir = queue.remove(0);
                    
                    File dstDir = dstQueue.remove(0);
                    
                    if (!dir.exists())
                    {
                        continue;
                    }
                    
                    // listFiles returns null for a folder that cannot be read; such folders and
                    // empty ones add nothing.
                    File[] fileList = dir.listFiles();
                    
                    if (fileList == null || fileList.length == 0)
                    {
                        continue;
                    }

                    // Index of the last plain file in this folder
                    int last = NO_VALUE;
                    
                    // Finds the highest index holding a plain file. Example: the listing [Sub,
                    // a.mp3, cover.jpg, b.mp3] gives last = 3, so for import b.mp3 carries the
                    // flag that sends the folder's batch to the media store once it is copied.
                    for (int i = fileList.length - 1; i >= 0; i--)
                    {
                        File file = fileList[i];
                        
                        if (file.isFile())
                        {
                            last = i;
                            
                            break;
                        }
                    }

                    // Folder totals are added once, after the listing loop. Restore files are
                    // counted by updateCounts instead and do not enter these batch totals.
                    long batchSize = 0;
                    int batchCount = 0;
                    
                    for (int i = 0; i < fileList.length; i++)
                    {
                        File file = fileList[i];
                        
                        // Subfolders join the queue with a destination under dstDir, which keeps
                        // the nesting for copy and backup.
                        if (file.isDirectory())
                        {
                            queue.add(file);
                            
                            dstQueue.add(new File(dstDir, file.getName()));
                        }
                        else if (checkOverwrite)
                        {
                            batchCount++;

                            batchSize += file.length();
                            
                            File dst = new File(dstDir, file.getName());
                            
                            copyList.add(new CopyItem(file.getAbsolutePath(), dst.getAbsolutePath()));
                        }
                        else if (fmOp.op == OP_RESTORE)
                        {
                            // Restore entries inside a folder use the same backup-to-target
                            // mapping and newer-than rule as top-level files.
                            String dstStr = getBackupDestinationPath(file, fmOp);
                            
                            if (dstStr == null)
                            {
                                continue;
                            }
                            
                            if (!new File(dstStr).exists())
                            {
                                if (!containsUdnPattern(file.getName()))
                                {
                                    updateCounts(fmOp, file);

                                    copyList.add(new CopyItem(file.getAbsolutePath(), dstStr));
                                }
                            }
                            else if (isNewerThan(new File(file.getAbsolutePath()), new File(dstStr)))
                            {
                                updateCounts(fmOp, file);

                                copyList.add(new CopyItem(file.getAbsolutePath(), dstStr));
                            }
                        }
                        else
                        {
                            DestinationInfo dstInfo;
                            
                            dstInfo = getDestination(file, fmOp);
                            
                            if (dstInfo.destinationFile != null)
                            {
                                batchCount++;

                                batchSize += file.length();
                                
                                // If the last plain file gets no destination, no item in this
                                // folder carries the flag, and its files join the next flagged
                                // batch or the final one.
                                copyList.add(new CopyItem(file.getAbsolutePath(), dstInfo.destinationFile.getAbsolutePath(),
                                    (i == last)));
                            }
                        }
                    }
                    
                    fmOp.totalFiles += batchCount;
                    fmOp.totalBytes += batchSize;
                    
                    // A size of -1 makes updateProgress show the running "files found" count and
                    // total size while the walk continues.
                    updateProgress(fmOp, "", -1, false);
                }
                
                updateProgress(fmOp, "", -1, false);
            }
        }
        
        // The totals in fmOp now describe the whole plan; nothing has been copied yet.
        return copyList;
    }
    
    // Check whether a name contains a Udn pattern
    /* package */ static boolean containsUdnPattern(String namePart)
    {
        // True when countUdnPatterns finds at least one match. Restore uses it on file names.
        Log.d(LOG_TAG, " containsUdnPattern");
        
        int patternCount = countUdnPatterns(namePart);
        
        return patternCount > 0;
    }
    
    /**
     * Copies the planned items in order, passing the keep-alive deadline from one copyFile call to
     * the next. For import and restore, copied destination paths are gathered and sent to
     * addToMediaStore whenever an item's checkOverwrite flag is set, and once more at the end.
     * Copying stops at the first failed copy, which sets copyFailed, or at a cancel.
     */
    private void copyFiles(OperationState fmOp, ArrayList<CopyItem> copyList)
    {
        if (fmOp.cancelled)
        {
            return;
        }
        
        // Ignore null or empty copy list

        if (copyList == null || copyList.isEmpty())
        {
            Log.w(LOG_TAG, "copy: copyList is " + (copyList == null ? "null" : "empty"));
            
            return;
        }
        
        // The first keep-alive call is due 30 s from now.
        long startTime = System.nanoTime() + PROGRESS_TIMEOUT_NANOS;
        
        // Copy and backup do not add the copied files to the media store
        boolean doMediaDetails = fmOp.op == OP_COPY || fmOp.op == OP_BACKUP;
        
        ArrayList<String> folderList = new ArrayList<String>();
        
        for (CopyItem item : copyList)
        {
            if (fmOp.cancelled)
            {
                break;
            }
                    
            startTime = copyFile(fmOp, new File(item.sourcePath), new File(item.destinationPath),
                startTime);
            
            // copyFile returns -1 when opening, reading or writing fails.
            if (startTime < 0)
            {
                fmOp.copyFailed = true;

                break;  // Error occurred
            }
            
            // Dump collected list of files to MediaStore
            
            if (!doMediaDetails)
            {
                // A return of 0 means the file was skipped after an overwrite answer other than
                // yes, so it is not scanned.
                if (startTime > 0)
                {
                    folderList.add(item.destinationPath);
                    
                    if (item.checkOverwrite)
                    {
                        addToMediaStore(folderList, fmOp);
                        
                        // A new list is started because addToMediaStore may remove entries from
                        // the list it is given.
                        folderList = new ArrayList<String>();
                    }
                }
            }
        }
        
        if (!doMediaDetails)
        {
            // Any paths after the last flagged item are sent here; for restore this is the whole
            // run.
            if (!folderList.isEmpty())
            {
                addToMediaStore(folderList, fmOp);
            }
        }
    }
    
    // Returns the next keep-alive deadline, 0 if the file was skipped, or -1 on error
    private long copyFile(OperationState fmOp, File srcFile, File dstFile, long startTime)
    {
        // An existing destination triggers an overwrite question unless a same-for-all answer is
        // already held. The thread then waits until processOverwrite or processCancel sets a
        // decision.
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try
        {
            // fileCount rises here once for each file handed in, before any copying, so skipped
            // files are counted too.
            updateProgress(fmOp, srcFile.getName(), srcFile.length(), true);
            
            // Backup and restore never ask before overwriting
            if (fmOp.op != OP_BACKUP && fmOp.op != OP_RESTORE && dstFile.exists())
            {
                // A same-for-all flag counts only once a decision exists; otherwise the question
                // is asked again.
                if (!fmOp.overwriteForAll || fmOp.overwriteDecision == -1)
                {
                    // Resets any earlier per-file answer so that the loop below waits for a new
                    // one.
                    fmOp.overwriteDecision = -1;
                    
                    // Remote callers get an overwrite query and an OVERWRITE status naming the
                    // destination. Local callers get FileOverwriteDialogActivity, whose answer
                    // comes back as an ACTION_OVERWRITE_DIALOG intent carrying the FileManagerKey
                    // id.
                    if (fmOp.response != null)
                    {
                        // Inform client we need overwrite dialog
                        OverwriteRemoteQuery overwriteRemoteQuery = new OverwriteRemoteQuery(fmOp.response.getId(), "");
                        
                        RemoteActionManager.getInstance().interactionRequest(overwriteRemoteQuery);
                        
                        fmOp.response.setStatus(RemoteResponse.RemoteStatus.OVERWRITE);
                        
                        fmOp.response.setName(dstFile.getAbsolutePath());
                        
                        RemoteActionManager.getInstance().newProgress(fmOp.response);
                    }
                    else
                    {
                        Intent intent = new Intent(getApplicationContext(), FileOverwriteDialogActivity.class);
                
                        intent.putExtra("SourceClass", FileManagerService.this.getClass().getCanonicalName());
                
                        intent.putExtra("Title", "File Manager");
                    
                        intent.putExtra("Filename", dstFile.getAbsolutePath());
                    
                        intent.putExtra("FileManagerKey", fmOp.id);
                    
                        // A service has no activity task of its own, so starting an activity from
                        // it needs FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                        startActivity(intent);
                    }

                    // Waits in slices of up to 30 s. Each slice calls StandbyManager.checkStandby
                    // and pushes the keep-alive deadline 30 s ahead.
                    while (fmOp.overwriteDecision == -1)
                    {   
                        com.torlemex.musicbox.StandbyManager.checkStandby();

                        startTime = System.nanoTime() + PROGRESS_TIMEOUT_NANOS;
                        
                        synchronized (fmOp.lock)
                        {
                            try
                            {
                                // Max wait time of 30 seconds
                                fmOp.lock.wait(WAIT_TIMEOUT_MS);
                            }
                            catch (InterruptedException e)
                            {
                                // Do nothing
                            }
                        }
                    }
                }
                
                // Any answer other than 1, including the 0 set by a cancel, skips the file.
                if (fmOp.overwriteDecision != 1)
                {
                    // The skipped file's bytes are counted as done, so the byte percentage still
                    // ends at 100.
                    fmOp.copiedBytes += srcFile.length();
                    
                    return 0;  // Use zero for further copies to keep going
                }
            }
            
            // Missing parent folders are created first, because FileOutputStream does not create
            // them.
            if (!dstFile.getParentFile().exists())
            {
                dstFile.getParentFile().mkdirs();
            }
            
            // FileOutputStream truncates an existing destination, which is how an approved
            // overwrite replaces it.
            fis = new FileInputStream(srcFile);
            
            fos = new FileOutputStream(dstFile);
            
            int bytes;
            int length;
            
            // The byte count is taken once, at the start. Example: a 1,300,000-byte file with the
            // 524,288-byte buffer is read as 524,288, then 524,288, then 251,424 bytes. A read
            // that returns fewer bytes just takes more passes.
            long remaining = srcFile.length();
            
            while (remaining > 0)
            {
                if (remaining > BUFFER_SIZE)
                {
                    length = BUFFER_SIZE;
                }
                else
                {
                    length = (int)remaining;
                }
                
                bytes = fis.read(fmOp.buffer, 0, length);
                
                // End of file before the expected length ends the copy with what has been written.
                // It is logged but not treated as an error.
                if (bytes == -1)
                {
                    Log.e(LOG_TAG, "copyFile: " + srcFile.getAbsolutePath() + " unexpected EOF");
                    
                    break;  // Unexpected EOF
                }
                
                fos.write(fmOp.buffer, 0, bytes);
                
                remaining -= bytes;
                
                // Progress advances per chunk; for a remote response, updateProgress forwards it
                // only when the percent or the size text changes.
                fmOp.copiedBytes += bytes;

                // Cancel is checked after each chunk, and the partial destination is deleted
                // below.
                if (fmOp.cancelled)
                {
                    break;
                }
                
                updateProgress(fmOp, srcFile.getName(),srcFile.length(),false);
                
                // checkStandby runs at most once per 30 s of copying.
                if (System.nanoTime() > startTime)
                {
                    com.torlemex.musicbox.StandbyManager.checkStandby();

                    startTime = System.nanoTime() + PROGRESS_TIMEOUT_NANOS;
                }
            }
            
            // Closing here lets the delete below act on a closed file. The finally block closes
            // the streams again, which has no effect on closed streams.
            fis.close();
            fos.close();

            if (fmOp.cancelled)
            {
                dstFile.delete();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            
            return -1;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            
            return -1;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
            }

            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
            }
        }
        // A positive value covers a full copy, and also a copy stopped by a cancel whose partial
        // file was deleted.
        return startTime;
    }
    
    /**
     * Creates or truncates the file at name and writes the text from getDateTimeString into it.
     * Returns false on any I/O error.
     */
    private boolean createFileWithName(String name)
    {
        Log.d(LOG_TAG, "createFileWithName");
        
        BufferedWriter bufferedWriter = null;
        
        try
        {
            bufferedWriter = new BufferedWriter(new FileWriter(name));
            
            bufferedWriter.write(getDateTimeString());
            
            return true;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "createFileWithName exception: " + e.getMessage());
            e.printStackTrace();

            return false;
        }
        finally
        {
            if (bufferedWriter != null)
            {
                try
                {
                    bufferedWriter.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same as createFileWithName but with content given by the caller; prepareBackupVolume uses it
     * for the .nomedia file.
     */
    private boolean createFileWithNameAndContent(String name, String content)
    {
        Log.d(LOG_TAG, "createFileWithNameAndContent");

        BufferedWriter bufferedWriter = null;

        try
        {
            bufferedWriter = new BufferedWriter(new FileWriter(name));

            bufferedWriter.write(content);

            return true;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "createFileWithNameAndContent exception: " + e.getMessage());
            e.printStackTrace();

            return false;
        }
        finally
        {
            if (bufferedWriter != null)
            {
                try
                {
                    bufferedWriter.close();
                }
                catch (IOException e)
                {
                    Log.e(LOG_TAG, "createFileWithNameAndContent exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the folder and any missing parents. mkdirs returns false when the folder already
     * exists, so existence is checked as well; the name is returned on success and null otherwise.
     */
    private String createFolder(String name)
    {
        Log.d(LOG_TAG, "createFolder");
        
        File file = new File(name);
        
        // Note file may already exist
        
        if (!file.mkdirs() && !file.exists())
        {
            return null;
        }
        else
        {
            return name;
        }
    }
    
    /**
     * Removes an audio file's rows from the media store and from the app's own database. The track
     * is found by its path. If it is the last track on its album, the album art and album entries
     * are removed too, followed by the genre links, the media store row and the track entries.
     */
    private void deleteAudioFromMediaStore(File file)
    {
        Cursor cursor;

        String where = MediaStore.Audio.Media.DATA + "=?"; //$NON-NLS-1$

        String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM };

        String[] selectionArgs = { file.getAbsolutePath() };

        cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            columns, where, selectionArgs, null);

        // No row for the path means there is nothing to remove, and the cursor is just closed.
        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);

            long id = cursor.getLong(columnIndex);

            columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);

            long albumId =  cursor.getLong(columnIndex);

            columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);

            String album = cursor.getString(columnIndex);

            // The cursor is closed before the second query reuses the variable.
            cursor.close();

            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

            where = MediaStore.Audio.Media.ALBUM_ID + "=?"; //$NON-NLS-1$

            selectionArgs = new String[] { Long.toString(albumId)};

            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns, where, selectionArgs, null);

            if (cursor != null)
            {
                // A count of 1 means this is the album's last track, because the query runs before
                // the track row is deleted.
                if (cursor.getCount() == 1)
                {
                    Log.d(LOG_TAG, "deleteFile: About to delete last track on " + album + ", so removing artwork");

                    com.torlemex.musicbox.database.MediaDatabaseUtils.deleteAlbumArt(getApplicationContext(), albumId);

                    com.torlemex.musicbox.database.MediaDatabaseUtils.deleteAlbumEntries(getApplicationContext(), albumId);
                }

                cursor.close();
            }
            else
            {
             Log.d(LOG_TAG, "deleteFile: query on albumId is null, " + album);
            }
            
            com.torlemex.musicbox.database.MediaDatabaseUtils.deleteTrackFromGenres(getApplicationContext(), id);

            getContentResolver().delete(uri, null, null);

            com.torlemex.musicbox.database.MediaDatabaseUtils.deleteTrackEntries(getApplicationContext(), id);
        }
        else if (cursor != null)
        {
            cursor.close();
        }
    }
    
    // Returns the next keep-alive deadline, or -1 if the file could not be deleted
    private long deleteFileOrMediaEntry(File file, long startTime)
    {
        // Looks up the path in the media store's Files table, removes the media entry by its type
        // (audio through deleteAudioFromMediaStore), then deletes the file. The keep-alive
        // deadline is moved 30 s ahead once it has passed.
        Cursor cursor;
        Uri contentUri;
        Uri uri;
        long id;
        int columnIndex;
        int mediaType;
        String where = MediaStore.Files.FileColumns.DATA + "=?"; //$NON-NLS-1$
        
        String[] columns = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE};
        
        String[] selectionArgs = {file.getAbsolutePath()};
        
        // The Files table lists every indexed file with its media type, so one query tells which
        // table holds the entry.
        contentUri = MediaStore.Files.getContentUri("external"); //$NON-NLS-1$

        // Initially try to delete from MediaStore
        cursor = getContentResolver().query(contentUri, columns, where, selectionArgs, null);
        
        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            
            columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            
            id = cursor.getLong(columnIndex);
            
            columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
            
            mediaType = cursor.getInt(columnIndex);
            
            // For media types other than image, audio and video, the store row is left in place
            // and only the file is deleted.
            switch (mediaType)
            {
                case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                    uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    
                    getContentResolver().delete(uri, null, null);
                    break;
                    
                case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                    deleteAudioFromMediaStore(file);
                    break;
                
                case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                    uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    
                    getContentResolver().delete(uri, null, null);
                    
                    // Video also has entries in the app's own database, which are removed by id.
                    com.torlemex.musicbox.database.MediaDatabaseUtils.deleteVideoEntries(getApplicationContext(), id);
                    break;
                    
                default:
                    Log.v(LOG_TAG, "Unhandled media type: " + mediaType);
                    
                    break;
            }
            
            cursor.close();
        }
        
        // Now delete the file itself
        
        boolean deleted = file.delete();
        
        // The standby check runs after the delete, once the deadline has passed.
        if (System.nanoTime() > startTime)
        {
            com.torlemex.musicbox.StandbyManager.checkStandby();

            startTime = System.nanoTime() + PROGRESS_TIMEOUT_NANOS;
        }
        
        // A false delete result is ignored when the file is gone anyway.
        if (!deleted && file.exists())
        {
            Log.d(LOG_TAG, "delete failed for file: " + file.getAbsolutePath());
            
            startTime = -1L;
        }
        
        return startTime;
    }
    
    /**
     * Deletes each target in order through deleteRecursive and stops at the first failure or
     * cancel. Afterwards UpdateNotifier, if an instance exists, is told to refresh, whatever the
     * outcome.
     */
    private void deleteList(OperationState fmOp, ArrayList<File> targetList)
    {
        // Starting the deadline at the current time makes the first deletion call checkStandby
        // straight away.
        long startTime = System.nanoTime();
        
        for (File src : targetList)
        {
            if (!src.exists())
            {
                Log.w(LOG_TAG, "deleteList: src does not exist - " + src.getAbsolutePath());
                
                continue;
            }
            
            startTime = deleteRecursive(fmOp, src, startTime);
            
            // deleteRecursive returns a negative value for a failed delete or a cancel.
            if (startTime < 0)
            {
                break;  // Error occurred
            }
        }

        UpdateNotifier notifier = UpdateNotifier.getInstance();
        
        if (notifier != null)
        {
            notifier.notifyRefresh();
        }
    }
    
    /**
     * Chooses an album artist from the files in the same folder whose album tag equals album,
     * ignoring case. The first non-empty album-artist tag wins. Otherwise the most frequent artist
     * tag is chosen, with ties going to the artist seen first. Example: five matching tracks by
     * five different artists give "Various Artists"; three tracks by X and one by Y give X.
     */
    private String findAlbumArtist(File file, String album)
    {
        File folder = file.getParentFile();
        
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        
        // Artist names found on the album and how often each occurs
        
        ArrayList<String> list = new ArrayList<String>();
        
        // counts[i] is the number of tracks for list[i], and the two lists grow together.
        ArrayList<Integer> counts = new ArrayList<Integer>();
        
        FileInputStream inputStream = null;

        String albumArtist = null;
        
        // One retriever is reused for every file in the folder and released at the end.
        for (File audioFile : folder.listFiles())
        {
            if (!audioFile.isFile())
            {
                continue;
            }
            
            try
            {
                inputStream = new FileInputStream(audioFile.getAbsolutePath());
                
                mediaMetadataRetriever.setDataSource(inputStream.getFD(), 0, audioFile.length());

                inputStream.close();
            }
            catch (Exception e)
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e1)
                    {
                        // Ignore
                    }
                }
                
                continue;  // Ignore - can't open this file
            }
            
            String curAlbum = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            
            if (curAlbum == null || curAlbum.isEmpty() || !curAlbum.equalsIgnoreCase(album))
            {
               continue;
            }

            // If album artist metadata attribute is not null/not empty then use it
            
            String tagAlbumArtist = mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            
            // An album-artist tag ends the scan at once, whatever the other tracks say.
            if (tagAlbumArtist != null && !tagAlbumArtist.isEmpty())
            {
                albumArtist = tagAlbumArtist;
                
                break;
            }
            
            // Otherwise count the artist names as a fallback
            
            String artist = mediaMetadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_ARTIST);
            
            if (artist == null || artist.isEmpty())
            {
                continue;
            }
           
            int index = list.indexOf(artist);
            
            if (index > -1)
            {
                counts.set(index, counts.get(index) + 1);
            }
            else
            {
                list.add(artist);
                
                counts.add(1);
            }
        }
        
        if (albumArtist == null)
        {
            // A highCount of -1 means no artist tag was found on any matching track, which gives
            // "Unknown Artist".
            int highIndex = 0;
            int highCount = -1;

            for (int i = 0; i < list.size(); i++)
            {
                if (counts.get(i) > highCount)
                {
                    highCount = counts.get(i);
                    
                    highIndex = i;
                }
            }
            
            if (highCount == -1)
            {
                albumArtist = "Unknown Artist";
            }
            else
            {
                // Few repeats spread across many names counts as various artists: a top count of 1
                // with more than 3 names, or of 2 with more than 8. A top count of 2 with 5 names
                // still picks that artist.
                if ((highCount == 2 && list.size() > 8)
                    || (highCount == 1 && list.size() > 3))
                {
                    albumArtist = "Various Artists";
                }
                else
                {
                    albumArtist = list.get(highIndex);
                }
            }
            
            Log.d(LOG_TAG, "findAlbumArtist: " +  file.getName() + ", list size=" + list.size()
                + ", highCount=" + highCount + ", albumArtist " + albumArtist);
        }
        
        // A release failure is rethrown unchecked, since the method declares no exceptions.
        try
        {
            mediaMetadataRetriever.release();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        return albumArtist;
    }

    /**
     * Builds the day-month-year hour:minute:second text from Calendar fields, without zero
     * padding. The backup marker and .nomedia files hold this text.
     */
    private String getDateTimeString()
    {
        Log.d(LOG_TAG, "getDateTimeString");

        Calendar calendar = Calendar.getInstance();

        return calendar.get(Calendar.DAY_OF_MONTH) +"-"
                +calendar.get(Calendar.MONTH)+"-"+calendar.get(Calendar.YEAR)
                +" "+calendar.get(Calendar.HOUR_OF_DAY)
                +":"+calendar.get(Calendar.MINUTE)+":"+calendar.get(Calendar.SECOND);
    }

    /**
     * Releases the retriever and rethrows a release failure unchecked.
     */
    private void releaseRetriever(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Works out the type of a file and where an import puts it. Images are recognised by extension
     * alone; other files are opened with MediaMetadataRetriever and typed by detectImportType. A
     * destination is produced only when that type equals fmOp.importType: music goes to an
     * artist/album path built from its tags, while video and images go under MOVIES_DIR or
     * PICTURES_DIR with some parent folder names kept.
     */
    @SuppressLint("DefaultLocale")
    private DestinationInfo getDestination(File file, OperationState fmOp)
    {
        DestinationInfo dstInfo = new DestinationInfo();
        
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        FileInputStream inputStream;

        // Images skip reading metadata; their retriever is only released later.
        if (isImageFile(file))
        {
            dstInfo.mediaType = TYPE_IMAGE;

        }
        else
        {
            inputStream = null;

            try
            {
                inputStream = new FileInputStream(file.getAbsolutePath());

                // Reads through a file descriptor with an explicit length. On failure the file
                // gets no destination and is skipped.
                mediaMetadataRetriever.setDataSource(inputStream.getFD(), 0, file.length());

                inputStream.close();
            }
            catch (Exception e)
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e1)
                    {
                        // Ignore
                    }
                }

                releaseRetriever(mediaMetadataRetriever);

                return dstInfo;
            }
        
            dstInfo.mediaType = detectImportType(mediaMetadataRetriever);
        }
        
        // Only files matching the requested import type get a destination
        
        if (dstInfo.mediaType == TYPE_MUSIC && fmOp.importType == TYPE_MUSIC)
        {
            String albumArtist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            String album = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String track = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            String disc = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
            
            try
            {
                // The tags are copied out first because the retriever is released here, before
                // findAlbumArtist opens its own.
                mediaMetadataRetriever.release();
            }
            catch (IOException e1)
            {
                throw new RuntimeException(e1);
            }
            
            // A missing album tag falls back to the parent folder's name, and then to "Unknown
            // Album".
            if (album == null || album.isEmpty())
            {
                album = file.getParentFile().getName();
                
                if (album.isEmpty())
                {
                    album = "Unknown Album";
                }
            }
            
            // An album-artist tag is used directly. Otherwise the per-operation cache saves
            // rescanning the folder for every track of the same album.
            if (albumArtist == null || albumArtist.isEmpty())
            {
                if (fmOp.albumArtistByAlbum.containsKey(album))
                {
                    albumArtist = fmOp.albumArtistByAlbum.get(album);
                }
                else
                {
                    albumArtist = findAlbumArtist(file, album);
                    
                    fmOp.albumArtistByAlbum.put(album, albumArtist);
                }
            }
            
            // The extension is the last dot-separated part: "a.b.mp3" gives ".mp3" and "track"
            // gives an empty string.
            String[] parts = file.getName().split("\\.");
            
            String ext = (parts.length > 1 ? "." + parts[parts.length - 1] : "");
            
            // Without a title, the file name, which already holds its extension, becomes the
            // title, and the extension is blanked along with track and disc.
            if (title == null || title.isEmpty())
            {
                title = file.getName();
                track = "";
                disc = "";
                ext = "";
            }
            
            dstInfo.destinationFile = com.torlemex.musicbox.mediaFormats.MediaFileUtils.createAlbumMusicFile(albumArtist, album, title, track, disc, ext);
            
            if (dstInfo.destinationFile != null)
            {
                // The chosen album artist is stored under the destination path for addToMediaStore
                // to pass on.
                fmOp.albumArtistByPath.put(dstInfo.destinationFile.getAbsolutePath(), albumArtist);
            }
        }
        else if ((dstInfo.mediaType == TYPE_VIDEO && fmOp.importType == TYPE_VIDEO)
            || (dstInfo.mediaType == TYPE_IMAGE && fmOp.importType == TYPE_IMAGE))
        {
            releaseRetriever(mediaMetadataRetriever);

            // Keep up to two (images three) parent folder names below the home folder
            
            String[] hl = (file.getAbsolutePath().startsWith(UsbStorage.getInstance().getImportHome()) ? UsbStorage.getInstance().getImportHome().split("/") : EXTERNAL_STORAGE_ROOT.split("/"));
            // hl splits the import home (or, for files outside it, the storage root) on "/", and
            // pl splits the file path the same way, so index hl.length is the first folder below
            // that home.
            String[] pl = file.getAbsolutePath().split("/");
            
           
            Log.d(LOG_TAG, "getDestination: src: " + file.getAbsolutePath() + ", hl " + hl.length+ ", pl " + pl.length);
            
            // The file path must have more segments than the home path; otherwise the file gets no
            // destination.
            if (!(hl.length > 0 && pl.length > 0 && pl.length > hl.length))
            {
                Log.w(LOG_TAG, "getDestination: src file path problem for: "
                    + file.getAbsolutePath() + ", hl " + hl.length + ", pl " + pl.length);
                
                return dstInfo;
            }
            
            // Example for an image under home /h: /h/Trips/Spain/Beach/i.jpg keeps Beach, Spain
            // and Trips, giving PICTURES_DIR/Trips/Spain/Beach/i.jpg. For a video,
            // /h/DCIM/Camera/v.mp4 keeps Camera, stops at DCIM and gives MOVIES_DIR/Camera/v.mp4.
            String dstPath = pl[pl.length - 1];

            int index = pl.length - 2;

            // Each step adds one parent folder and moves up a level, stopping at the home boundary
            // or at a generic media folder name. Once a step stops, the later steps stop too,
            // because index no longer moves.
            if (index >= hl.length && isNotMediaFolderName(pl[index]))
            {
                dstPath = pl[index] + "/" + dstPath;
                
                index--;
            }
            
            if (index >= hl.length && isNotMediaFolderName(pl[index]))
            {
                dstPath = pl[index] + "/" + dstPath;
                
                index--;
            }
            
            if (dstInfo.mediaType == TYPE_IMAGE && index >= hl.length && isNotMediaFolderName(pl[index]))
            {
                dstPath = pl[index] + "/" + dstPath;

            }
            
            if (dstInfo.mediaType == TYPE_VIDEO)
            {
                dstInfo.destinationFile = new File(MOVIES_DIR, dstPath);
            }
            
            else
            {
                dstInfo.destinationFile = new File(PICTURES_DIR, dstPath);
            }

            Log.d(LOG_TAG, "getDestination: dst path: " + dstInfo.destinationFile.getAbsolutePath());
        }
        else
        {
            releaseRetriever(mediaMetadataRetriever);
        }
        
        return dstInfo;
    }
    
    /**
     * Returns the direct subfolders of path, or null when path cannot be listed.
     */
    public static List<File> listSubfolders(File path)
    {
        File[] subFiles;
        
        class DirectoryFilter implements FileFilter
        {
            @Override
            public boolean accept(File file)
            {
                return file.isDirectory();
            }
        }
        
        subFiles = path.listFiles(new DirectoryFilter());

        return subFiles == null ? null : Arrays.asList(subFiles);
    }
    
    // Get the count of file and size on disk
    // Index 0 = count, Index 1 = size on disk in bytes
    public static long[] getFileCountAndSize(File src)
    {
        // Counts src plus every file and folder below it, breadth-first, and sums File.length of
        // each. Example: a folder holding files of 100 and 200 bytes gives a count of 3 and a size
        // of 300 plus the lengths reported for the folder entries. A missing src gives {0, 0}, and
        // a plain file gives {1, its length}.
        File[] fileList;
        
        List<File> queue;
        
        long[] details = new long[2];
        
        details[0] = 0;  // Total file count
        details[1] = 0;
        
        if (src == null || !src.exists())
        {

            return details;
        }
        
        // Folders are counted as well as files, matching deleteRecursive, which reports progress
        // once per file and once per folder, so delete progress reaches totalFiles.
        details[0]++;  // Include base folder in count
        details[1] += src.length();

        if (!src.isDirectory())
        {
            return details;
        }
        
        queue = new LinkedList<File>();
        
        queue.add(src);
        
        while (!queue.isEmpty())
        {
            src = queue.remove(0);
            
            if (!src.exists())
            {
                continue;
            }
            
            fileList = src.listFiles();

            if (fileList == null || fileList.length == 0)
            {
                continue;
            }
            
            for (File file : fileList)
            {
                details[0]++;
                details[1] += file.length();
                
                if (file.isDirectory())
                {
                    queue.add(file);
                }
            }
        }
        
        return details;
    }
    
    /**
     * Returns the bytes available on the filesystem holding dir. Any failure, such as a path that
     * does not exist, gives 0, which makes the later space checks fail for any non-zero amount.
     */
    @TargetApi(18)
    public static long getFreeSpace(String dir)
    {
        long freeSpace;
        
        // Uses deprecated API below API 18

        try
        {
            StatFs stats = new StatFs(dir);
            if (Build.VERSION.SDK_INT >= 18)
            {
                freeSpace = stats.getAvailableBytes();
            }
            else
            {
                // Older releases give only block counts, which are multiplied here as longs so the
                // product does not overflow an int.
                freeSpace = (long)stats.getAvailableBlocks() * (long)stats.getBlockSize();
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "error trying to get free space " + e.getMessage());
            freeSpace = 0L;
        }
        return freeSpace;
    }
    
    /**
     * Reports whether a backup or restore OpTask is running. The flag is set when one starts and
     * cleared in its finally block when it ends with FINISHED or ERROR.
     */
    public static boolean isBackupOrRestoreRunning()
    {
        Log.d(LOG_TAG, "getIsBackOrRestoreRunning=" + isBackupOrRestoreRunning);

        return isBackupOrRestoreRunning;
    }
    
    // Find the name of the backup folder based on the filepath for the file
    private String findBackupFolderName(File backupFile)
    {
        // String.split treats the backup root name as a regular expression. Exactly two parts are
        // required, so a path naming the root twice, or ending with it, returns null.
        String[] folders = backupFile.getAbsolutePath().split(BACKUP_FOLDER_NAME);

        if (folders.length != 2)
        {
            return null;
        }

        // Among the server folders holding this server's marker, returns the first, in listing
        // order, whose full path occurs in the file's path.
        List<File> folderList = listSubfolders(new File(folders[0] + BACKUP_FOLDER_NAME));

        List<String> backupFolders = getPlatoFolderNames(folderList);

        Iterator<String> backupNameIterator = backupFolders.iterator();

        while (backupNameIterator.hasNext())
        {
            String backupFolderName = backupNameIterator.next();

            String backupFolderFull = folders[0] + BACKUP_FOLDER_NAME + "/" + backupFolderName + "/" + "." + getPlatoNameMarker();

            String backupFolderBase = folders[0] + BACKUP_FOLDER_NAME + "/" + backupFolderName;

            File backupFolderFile = new File(backupFolderFull);
            
            if (backupFolderFile.exists() && backupFile.getAbsolutePath().contains(backupFolderBase))
            {
                return backupFolderName;
            }
        }

        return null;
    }

    // List of folders returned from call to listSubfolders
    // Returns the last folder holding this server's marker file
    public static String findOwnPlatoFolderName(List<File> folderList)
    {
        Log.d(LOG_TAG, "getNameOfPlatoNameFolderForCurrentServerUdnFile");

        String backupFolderName = null;

        if (folderList == null)
        {
            return backupFolderName;
        }

        Iterator<File> folderIterator = folderList.iterator();

        while (folderIterator.hasNext())
        {
            File platoBackupFolder = folderIterator.next();

            class FileOnlyFilter implements FileFilter
            {
                @Override
                public boolean accept(File file)
                {
                    return file.isFile();
                }
            }
            // Folders that cannot be listed are skipped, and only plain files are checked for the
            // marker.
            File[] platoBackupFiles = platoBackupFolder.listFiles(new FileOnlyFilter());

            if (platoBackupFiles == null)
            {
                continue;
            }
            
            Iterator<File> filesIterator = Arrays.asList(platoBackupFiles).iterator();

            while (filesIterator.hasNext())
            {
                File file  = filesIterator.next();

                // The marker is a hidden file named "." plus getPlatoNameMarker.
                if (file.getName().equals("." + getPlatoNameMarker()))
                {
                    backupFolderName = platoBackupFolder.getName();
                    break;
                }
            }
        }

        return backupFolderName;
    }

    // Names of all folders holding this server's marker file
    public static ArrayList<String> getPlatoFolderNames(List<File> backupFolderList)
    {
        // Unlike findOwnPlatoFolderName, this keeps every matching folder, in listing order. A
        // null input gives an empty list.
        Log.d(LOG_TAG, "getNamesOfPlatoNameFoldersForCurrentServerUdnFile");

        ArrayList<String> platoBackupFolders = new ArrayList<String>();

        if (backupFolderList == null)
        {
            return platoBackupFolders;
        }

        Iterator<File> folderIterator = backupFolderList.iterator();

        while (folderIterator.hasNext())
        {
            File platoBackupFile = folderIterator.next();

            class FileOnlyFilter implements FileFilter
            {
                @Override
                public boolean accept(File file)
                {
                    return file.isFile();
                }
            }
            File[] platoBackupFiles = platoBackupFile.listFiles(new FileOnlyFilter());

            if (platoBackupFiles == null)
            {
                continue;
            }
            
            Iterator<File> filesIterator = Arrays.asList(platoBackupFiles).iterator();

            while (filesIterator.hasNext())
            {
                File file  = filesIterator.next();

                if (file.getName().equals("." + getPlatoNameMarker()))
                {
                    platoBackupFolders.add(platoBackupFile.getName());

                }
            }
        }

        return platoBackupFolders;
    }

    /**
     * Takes the local server's friendly name and strips "(Local)"; for example, "Lounge (Local)"
     * becomes "Lounge". After sanitizing, the result names this server's folder in a backup.
     */
    static String getServerName()
    {
        Log.d(LOG_TAG, "getServerName");

        String serverName = OpenHomeStack.peekInstance().getControlPoint().getLocalServer().getFriendlyName();

        if (serverName.contains("(Local)"))
        {
            serverName = serverName.replaceAll("\\(Local\\)", "").trim();
            
        }

        return serverName;
    }


    /**
     * The local server's UDN. Backup folders that belong to this server hold a hidden file named
     * "." plus this value.
     */
    static String getPlatoNameMarker()
    {
        return OpenHomeStack.peekInstance().getControlPoint().getLocalServer().getUdn();
    }

    /**
     * Types a file from its retriever. The MIME primary type decides first ("audio/mpeg" is music,
     * "video/mp4" is video), then the has-video flag, then has-audio, so a file flagged with both
     * is video. Images are never returned here; getDestination finds them by extension.
     */
    private int detectImportType(MediaMetadataRetriever mediaMetadataRetriever)
    {
        int type = TYPE_UNKNOWN;
        
        String mimetype = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        
        if (mimetype != null && mimetype.length() > 0)
        {
            String[] parts = mimetype.split("/");
            
            if (parts.length > 0)
            {
                if (parts[0].equalsIgnoreCase("audio"))
                {
                    type = TYPE_MUSIC;
                }
                else if (parts[0].equalsIgnoreCase("video"))
                {
                    type = TYPE_VIDEO;
                }
            }
        }
        
        if (type == TYPE_UNKNOWN)
        {
            String hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            
            if (hasVideo != null && hasVideo.equalsIgnoreCase("yes"))
            {
                type = TYPE_VIDEO;
            }
        }
        
        if (type == TYPE_UNKNOWN)
        {
            String hasAudio = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            
            if (hasAudio != null && hasAudio.equalsIgnoreCase("yes"))
            {
                type = TYPE_MUSIC;
            }
        }
        
        return type;
    }

    /**
     * Background thread that runs one operation from planning to final status, at a lowered
     * priority, then unregisters the operation and stops the service if it is idle.
     */
    private class OpTask extends Thread
    {
        private OperationState fmOp;

        ArrayList<File> files;

        File dstFile;
        
        // Intent current when this operation was started
        private final Intent startIntent = currentIntent;

        /**
         * startIntent is captured when the OpTask object is built, which happens inside
         * processStart under the service lock. Later start requests replace currentIntent but not
         * this copy.
         */
        public OpTask(OperationState fmOp, ArrayList<File> files, File dstFile)
        {
            this.fmOp = fmOp;
            this.files = files;
            this.dstFile = dstFile;
        }
        
        @Override
        public void run()
        {
            try
            {
                Log.d(LOG_TAG, "Starting OpTask for id: " + fmOp.id);

                // Thread priority value has range [-20, 19], where lower values mean higher priority
                Process.setThreadPriority(10);  // Explicitly specifiy low priority

                // Backup sorts its media files into these per-volume lists. For the other
                // copy-like operations, buildCopyList replaces copyList.
                ArrayList<File> internalList = new ArrayList<File>();  // Files on internal storage
                ArrayList<File> expOneList = new ArrayList<File>();  // Files for external volume 1
                ArrayList<File> expTwoList = new ArrayList<File>();  // Files for external volume 2
                ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
                boolean spaceOk = true;

                // A single source named IMPORT_USB_HOME means "import the whole USB import home",
                // and the real folder is resolved here. listFiles is polled every 500 ms, up to
                // 600 times (about 300 s), until the filesystem answers.
                if (fmOp.op == OP_IMPORT &&
                    (files.size() == 1) && files.get(0).getName().equals(IMPORT_USB_HOME))
                {
                    // Pick up files late as OS needs time to mount the USB
                    files.clear();
                    File usbHome = new File(UsbStorage.getInstance().getImportHome());
                    
                    files.add(usbHome);

                    File[] fileList = usbHome.listFiles();
                    int cnt = 0;

                    while (fileList == null && cnt < 600)
                    {
                         SystemClock.sleep(500);
                         fileList = usbHome.listFiles();
                         cnt++;
                    }

                    // Fails with error code 5 if the folder never becomes listable. The finally
                    // block still runs and unregisters the operation.
                    if (fileList == null)
                    {
                        Log.e(LOG_TAG
                            , "Aborting Import Media from USB as USB file system has not mounted.");
                        sendStatus(fmOp, RemoteStatus.ERROR, 5);
                        stopIfIdle();
                        return;
                    }

                }
                
                // Details and delete first count entries and bytes, so the delete progress and the
                // details text have totals.
                if (fmOp.op == OP_DETAILS || fmOp.op == OP_DELETE || fmOp.op == OP_DETAILS_FOLDER)
                {
                    long[] statistics = new long[2];

                    for (File file : files)
                    {
                        long[] details = getFileCountAndSize(file);

                        statistics[0] += details[0];
                        statistics[1] += details[1];
                    }

                    fmOp.totalFiles = (int)statistics[0];
                    fmOp.totalBytes = statistics[1];

                    // Zeroing the size affects only the log line below; fmOp.totalBytes keeps the
                    // sum.
                    if (fmOp.op == OP_DELETE)
                    {
                        // Don't have total size
                        statistics[1] = 0L;

                        Log.d(LOG_TAG, "opTask: Total files for delete: " + statistics[0]);
                    }
                    else
                    {
                        Log.d(LOG_TAG, "opTask: Total files for details: " + statistics[0]
                            + ", total size: " + formatSize(statistics[1]));
                    }
                }
                
                // Copy, import and restore only plan inside this switch, and their copying happens
                // after it. Backup does all of its work inside its case, and delete, details and
                // new folder also finish here.
                switch (fmOp.op)
                {
                    case OP_COPY:
                        // Drop through 
                    case OP_IMPORT:
                        sendStatus(fmOp, RemoteStatus.RUNNING, 0);

                        // For copy and import, buildCopyList also adds the plan totals that the
                        // space check below uses.
                        copyList = buildCopyList(fmOp, files, dstFile);
                        break;
                        
                    case OP_BACKUP:
                    {
                        if (fmOp.op == OP_BACKUP)
                        {
                            isBackupOrRestoreRunning = true;
                        }

                        sendStatus(fmOp, RemoteStatus.RUNNING, 0);

                        // The backup sources are every audio, video and image file the media store
                        // knows of, for the kinds selected.
                        ArrayList<File> fileList = new ArrayList<File>();

                        // Collect all media files known to the media store
                        
                        if (fmOp.backupMusic)
                        {
                            for (String filePath : getAudioFilePaths(fmOp))
                            {
                                fileList.add(new File(filePath));
                            }
                        }
                        if (fmOp.backupVideo)
                        {
                            for (String filePath : getVideoFilePaths(fmOp))
                            {
                                fileList.add(new File(filePath));
                            }
                        }
                        if (fmOp.backupImages)
                        {
                            for (String filePath : getImageFilePaths(fmOp))
                            {
                                fileList.add(new File(filePath));
                            }
                        }

                        String backupVolumePath = new FileMgrSyncActions().getBackupTargetPath();

                        Iterator<File> fileIterator = fileList.iterator();

                        // Files on the volume being backed up to are left out, as are files on no
                        // known volume. Example: with the target under /mnt/udisk1, a file under
                        // /mnt/udisk1/ goes into no list, while a file under /mnt/udisk2/ goes
                        // into expTwoList.
                        while (fileIterator.hasNext())
                        {
                            File file  = fileIterator.next();
                            
                            // Build the file lists per source volume, skipping the backup volume itself

                            if (file.getAbsolutePath().startsWith(UDISK1_PREFIX) && !backupVolumePath.startsWith(UDISK1_ROOT))
                            {
                                expOneList.add(file);
                            }
                            else if (file.getAbsolutePath().startsWith(UDISK2_PREFIX) && !backupVolumePath.startsWith(UDISK2_ROOT))
                            {
                                expTwoList.add(file);
                            }
                            else if (file.getAbsolutePath().startsWith(EXTERNAL_STORAGE_ROOT))
                            {
                                internalList.add(file);
                            }
                        }

                        // Each volume's list is planned separately, in the order USB 1, USB 2,
                        // internal, so files are copied in that order.
                        if (!expOneList.isEmpty())
                        {
                            copyList.addAll(buildCopyList(fmOp, expOneList, dstFile));
                        }
                        if (!expTwoList.isEmpty())
                        {
                            copyList.addAll(buildCopyList(fmOp, expTwoList, dstFile));
                        }
                        if (!internalList.isEmpty())
                        {
                            copyList.addAll(buildCopyList(fmOp, internalList, dstFile));
                        }

                        // A cancel during planning ends the backup as FINISHED, without copying.
                        if (fmOp.cancelled)
                        {
                            sendStatus(fmOp, RemoteStatus.FINISHED, 0);

                            Log.d(LOG_TAG, "opTask: Backup cancelled by user");
                            break;
                        }

                        // Error code 10 is sent when FileMgrSyncActions reports that the target
                        // path is not usable.
                        if (!new FileMgrSyncActions().isBackupPathAvailableAt(dstFile.getAbsolutePath()))
                        {
                            sendStatus(fmOp, RemoteStatus.ERROR, 10);
                            break;
                        }

                        // requiredSpace holds the free space on the target, which is compared with
                        // the planned bytes; error code 7 reports too little space.
                        fmOp.requiredSpace = getFreeSpace(dstFile.getAbsolutePath());

                        if (fmOp.totalBytes > fmOp.requiredSpace)
                        {
                            Log.e(LOG_TAG, "Aborting backup due to insufficient space ("
                                + formatSize(fmOp.totalBytes) + " required, " + formatSize(fmOp.requiredSpace) + " available)");

                            sendStatus(fmOp, RemoteStatus.ERROR, 7);
                            break;
                        }

                        // The buffer must exist before copyFiles runs, since copyFile reads into
                        // it.
                        fmOp.buffer = new byte[BUFFER_SIZE];

                        // The backup root, .nomedia, the server folder and the marker must all be
                        // in place before copying; otherwise error code 5 is sent.
                        if (!prepareBackupVolume(dstFile))
                        {
                            sendStatus(fmOp, RemoteStatus.ERROR, 5);
                            break;
                        }

                        // Backup items are copied without overwrite questions and without media
                        // scanning.
                        copyFiles(fmOp, copyList);

                        if (fmOp.copyFailed)
                        {
                            sendStatus(fmOp, RemoteStatus.ERROR, 5);
                            break;
                        }

                        sendStatus(fmOp, RemoteStatus.FINISHED, 0);
                        break;
                    }

                    case OP_RESTORE:
                    {
                        // Restore plans first because buildCopyList fills the per-volume counts
                        // and bytes that the space checks below read.
                        isBackupOrRestoreRunning = true;

                        sendStatus(fmOp, RemoteStatus.RUNNING, 0);

                        copyList = buildCopyList(fmOp, files, dstFile);

                        FileMgrSyncActions fileMgrSyncActions = new FileMgrSyncActions();

                        // Free space is measured only for mounted volumes; an unmounted one keeps
                        // 0. The internal storage figure goes into requiredSpace, which
                        // checkSpaceForDrive reads for that drive.
                        if (fileMgrSyncActions.isMountPointMounted(UDISK1_ROOT))
                        {
                            fmOp.udisk1FreeSpace = getFreeSpace(UDISK1_ROOT + "/." );
                            fmOp.totalFreeSpace += fmOp.udisk1FreeSpace;
                        }

                        if (fileMgrSyncActions.isMountPointMounted(UDISK2_ROOT))
                        {
                            fmOp.udisk2FreeSpace = getFreeSpace(UDISK2_ROOT + "/." );
                            fmOp.totalFreeSpace += fmOp.udisk2FreeSpace;
                        }

                        if (fileMgrSyncActions.isMountPointMounted(EXTERNAL_STORAGE_ROOT))
                        {
                            fmOp.requiredSpace = getFreeSpace(EXTERNAL_STORAGE_ROOT);
                            fmOp.totalFreeSpace += fmOp.requiredSpace;
                        }

                        // The && chain stops at the first failing drive, so at most one error
                        // status is sent. A false spaceOk skips the copying in the common block
                        // below.
                        spaceOk = checkSpaceForDrive(UDISK1_ROOT, fmOp, fileMgrSyncActions)
                            && checkSpaceForDrive(UDISK2_ROOT, fmOp, fileMgrSyncActions)
                            && checkSpaceForDrive(EXTERNAL_STORAGE_ROOT, fmOp, fileMgrSyncActions);
                        break;
                    }

                    case OP_DELETE:
                        sendStatus(fmOp, RemoteStatus.RUNNING, 0);

                        // Progress starts at 0 of the counted total before anything is deleted.
                        updateProgress(fmOp, "", 0, false);

                        deleteList(fmOp, files);

                        sendStatus(fmOp, RemoteStatus.FINISHED, 0);
                        break;
                        
                    case OP_DETAILS:
                        // Drop through
                    case OP_DETAILS_FOLDER:

                        // Details are sent for the first source only.
                        sendDetails(fmOp, files.get(0));
                        break;
                        
                    case OP_NEW_FOLDER:
                        // New folder creates the first source as the folder.
                        createNewFolder(fmOp, files.get(0));
                        break;
                }

                // Common copy step for copy, import and restore, run after their plans are built.
                if (fmOp.op == OP_COPY || fmOp.op == OP_IMPORT || fmOp.op == OP_RESTORE)
                {
                    if (fmOp.cancelled)  // Have not sent any overwrite requests before this point
                    {
                        sendStatus(fmOp, RemoteStatus.FINISHED, 0);

                        Log.d(LOG_TAG, "opTask: Operation cancelled by user: fmOp.op="
                            + ((fmOp.op == OP_COPY) ? "OP_COPY" :
                            (fmOp.op == OP_IMPORT) ? "OP_IMPORT" : "OP_RESTORE" ));
                    }
                    else
                    {
                        // Do space check
                    
                        if (fmOp.op == OP_COPY)
                        {
                            // Copy checks free space at its destination and import at internal
                            // storage. Restore keeps the spaceOk from its per-drive checks.
                            fmOp.requiredSpace = getFreeSpace(dstFile.getAbsolutePath());
                        }
                        else if (fmOp.op == OP_IMPORT)
                        {
                            fmOp.requiredSpace = getFreeSpace(EXTERNAL_STORAGE_ROOT);
                        }
                        
                        if (fmOp.op == OP_COPY || fmOp.op == OP_IMPORT)
                        {
                            if (fmOp.totalBytes > fmOp.requiredSpace)
                            {
                                spaceOk = false;

                                Log.e(LOG_TAG, "Aborting copy/import due to insufficient space on Plato ("
                                    + formatSize(fmOp.totalBytes) + " required, " + formatSize(fmOp.requiredSpace) + " available)");

                                sendStatus(fmOp, RemoteStatus.ERROR, 7);
                            }
                            else
                            {
                                spaceOk = true;
                            }
                        }

                        if (spaceOk)
                        {
                            fmOp.buffer = new byte[BUFFER_SIZE];

                            if (!copyList.isEmpty())
                            {
                                copyFiles(fmOp, copyList);
                            }

                            // Copy finishes as soon as the files are written. Import and restore
                            // also wait for their media scans.
                            if (fmOp.copyFailed)
                            {
                                sendStatus(fmOp, RemoteStatus.ERROR, 5);
                            }
                            else if (fmOp.op == OP_COPY)
                            {
                                sendStatus(fmOp, RemoteStatus.FINISHED, 0);
                            }
                            else  // OP_IMPORT or OP_RESTORE
                            {
                                // Wait for pending media to finish
                                fmOp.waitingForMedia = true;

                                // Waits on pendingCount until MediaDoneListener has brought it to
                                // zero, or until processCancel sets cancelled and notifies. Each
                                // wait lasts at most 30 s, so the loop re-checks both conditions
                                // and calls checkStandby when keepAliveDeadline has passed.
                                synchronized (fmOp.pendingCount)
                                {
                                    while (fmOp.pendingCount.get() != 0 && !fmOp.cancelled)
                                    {
                                        try
                                        {
                                            if (System.nanoTime() > keepAliveDeadline)
                                            {
                                                com.torlemex.musicbox.StandbyManager.checkStandby();

                                                keepAliveDeadline = System.nanoTime() + PROGRESS_TIMEOUT_NANOS;
                                            }

                                            fmOp.pendingCount.wait(WAIT_TIMEOUT_MS);
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e(LOG_TAG, "Exception : " + e.getMessage());
                                        }
                                    }
                                }

                                // A size of -2 with fileCountUpdate true shows the database stage
                                // at totalFiles of totalFiles, which is 100%.
                                updateProgress(fmOp, null,  -2, true);

                                sendStatus(fmOp, RemoteStatus.FINISHED, 0);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any unexpected exception ends the operation with error code 5 and unregisters
                // it.
                Log.e(LOG_TAG, "opTask: Exception " + e.getMessage());

                e.printStackTrace();
                sendStatus(fmOp, RemoteStatus.ERROR, 5);
                lock.lock();
                try
                {
                    operations.remove(fmOp.id);
                }
                finally
                {
                    lock.unlock();
                }

            }
            finally
            {
                // Backup and restore start only through onStartCommand, which requires a response,
                // so this check sees every backup and restore.
                if (fmOp.response != null)
                {
                    // The completion time stamp is recorded only for a backup that ended FINISHED,
                    // which includes a backup cancelled during planning.
                    if (fmOp.response.getStatus() == RemoteStatus.FINISHED && fmOp.op == OP_BACKUP)
                    {
                        new FileMgrSyncActions().setBackupCompletedTimeStamp();
                    }

                    // The backup or restore flag is cleared only when the final status is FINISHED
                    // or ERROR. The intent that started this operation is passed to
                    // completeWakefulIntent only when it carries SCHEDULED_BACKUP_ACTION.
                    if ((fmOp.response.getStatus() == RemoteStatus.FINISHED
                        || fmOp.response.getStatus() == RemoteStatus.ERROR)
                        && (fmOp.op == OP_BACKUP || fmOp.op == OP_RESTORE))
                    {
                        isBackupOrRestoreRunning = false;
                        String intentAction = startIntent.getStringExtra("ActionIdExtra");

                        if (intentAction != null)
                        {
                            if (intentAction.equals(SCHEDULED_BACKUP_ACTION))
                            {
                                androidx.legacy.content.WakefulBroadcastReceiver.completeWakefulIntent(startIntent);
                                Log.d(LOG_TAG, "opTask: Finished running scheduled backup");
                            }
                        }
                    }
                }

                 
                // This removal also covers the paths that already removed the id; removing a
                // missing key does nothing.
                lock.lock();
                try
                {
                    operations.remove(fmOp.id);
                }
                finally
                {
                    lock.unlock();
                }

                Log.d(LOG_TAG, "opTask: Finished running finally clause"
                + " : isRunningBackupOrRestore=" + isBackupOrRestoreRunning + " : fmOp.op=" + fmOp.op);
            }

            // Stops the service once no clients remain and this was the last operation.
            stopIfIdle();
        }
    }

    /**
     * Handles Messenger requests from bound clients, holding the service lock for each message so
     * that they do not interleave with onStartCommand. Operations started here have no response
     * object and report back through sendToClients.
     */
    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler
    {
        
        @Override
        public void handleMessage(Message msg)
        {
            lock.lock();
            try
            {
                String initialItem;
                ArrayList<String> srcList;
                
                OperationState fmOp;
                
                int op;
                
                switch (msg.what)
                {
                    case MSG_REGISTER_CLIENT:
                        Log.d(LOG_TAG, "MSG_REGISTER_CLIENT");
                        clients.add(msg.replyTo);
                        break;
                    
                    case MSG_UNREGISTER_CLIENT:
                        Log.d(LOG_TAG, "MSG_UNREGISTER_CLIENT");
                        clients.remove(msg.replyTo);
                        break;
                    
                    case MSG_CANCEL:
                        Log.d(LOG_TAG, "MSG_CANCEL");

                        initialItem = msg.getData().getString(EXTRA_INITIAL_ITEM, "");

                        processCancel(initialItem);
                        break;
                        
                    case MSG_NEW_OP:
                        Log.d(LOG_TAG, "MSG_NEW_OP");

                        initialItem = msg.getData().getString(EXTRA_INITIAL_ITEM, "");
                        
                        // An empty or missing id is answered with MSG_ERROR from a throwaway state
                        // whose srcList holds one empty string, because sendToClients reads
                        // srcList.get(0) for errors.
                        if (initialItem.isEmpty())
                        {
                            Log.e(LOG_TAG, "MSG_NEW_OP: id is empty or missing");
                            
                            fmOp = new OperationState("");
                            fmOp.srcList = new ArrayList<String>();
                            fmOp.srcList.add("");
                            
                            sendToClients(fmOp, MSG_ERROR);
                        }
                        else
                        {
                            op = msg.getData().getInt("op");
                            
                            // A bound client can start only copy, import and delete; any other op
                            // gets the same MSG_ERROR reply.
                            if (op != OP_COPY && op != OP_IMPORT && op != OP_DELETE)
                            {
                                Log.e(LOG_TAG, "MSG_NEW_OP: unsupported operation - " + op);
                                
                                fmOp = new OperationState("");
                                fmOp.srcList = new ArrayList<String>();
                                fmOp.srcList.add("");
                                
                                sendToClients(fmOp, MSG_ERROR);
                            }
                            else
                            {
                                srcList = msg.getData().getStringArrayList(EXTRA_SRC_FILE_LIST);

                                // The request is wrapped as a FileOperationRemoteAction so that it
                                // takes the same processStart path as remote requests, with a null
                                // response.
                                FileOperationRemoteAction fileOperationRemoteAction = new FileOperationRemoteAction(initialItem, null, op, srcList);

                                fileOperationRemoteAction.setImportType(msg.getData().getInt(EXTRA_IMPORT_TYPE, 0));
                                
                                // The destination comes from the "dstFile" string. The import type
                                // defaults to 0 (TYPE_UNKNOWN), which processStart rejects for
                                // imports.
                                fileOperationRemoteAction.setDst(msg.getData().getString("dstFile"));

                                processStart(fileOperationRemoteAction, null);
                            }
                        }
                        break;
                    
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
            finally
            {
                lock.unlock();
            }
        }
    }
    
    /**
     * Every binding shares the one Messenger, so all clients post to the same IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(LOG_TAG, "onBind()");
        return messenger.getBinder();
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate()");

        isServiceCreated = true;

        // The operations map is created here, and the handler, onStartCommand and OpTask all read
        // it.
        operations = new HashMap<String, OperationState>();

        // mediaDatabase receives the audio and video scan results from addToMediaStore's callback.
        mediaDatabase = new MediaScanner();
    }
    
    /**
     * Only clears the created flag; running OpTask threads are left as they are.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy()");

        isServiceCreated = false;
    }
    
    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
        Log.d(LOG_TAG, "onRebind()");
    }

    /**
     * Routes intents from RemoteActionManager: a start, an overwrite answer, a cancel, or the
     * local overwrite dialog's answer. The service lock is held while routing, and stopIfIdle runs
     * after it is released.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lock.lock();
        
        try
        {
            // Intents without extras or without an action are ignored, apart from the idle check.
            if (intent.getExtras() != null && intent.getAction() != null)
            {
                // Store the most recent intent

                currentIntent = intent;

                FileOperationRemoteAction fileOperationRemoteAction;

                OverwriteRemoteAnswer overwriteRemoteAnswer;

                ProgressResponse progressResponse;
                
                if (RemoteActionManager.isStart(intent))
                {
                    fileOperationRemoteAction =
                        (FileOperationRemoteAction) RemoteActionManager.getRemoteAction(intent);

                    progressResponse =  (ProgressResponse) RemoteActionManager.getRemoteResponse(intent);
                
                    // A start needs both the action and its ProgressResponse; if either is missing
                    // it is logged and nothing starts.
                    if (fileOperationRemoteAction == null || progressResponse == null)
                    {
                        Log.e(LOG_TAG, "onStartCommand: " + (progressResponse == null ? "response" :
                            "fileOperationRemoteAction") + " is null");
                    }
                    else
                    {
                        processStart(fileOperationRemoteAction, progressResponse);
                    }
                }
                else if (RemoteActionManager.isInteraction(intent))
                {
                    overwriteRemoteAnswer = (OverwriteRemoteAnswer) RemoteActionManager.getInteraction(intent);

                    processOverwrite(overwriteRemoteAnswer);
                }
                else if (RemoteActionManager.isCancel(intent))
                {
                    String actionId = RemoteActionManager.getActionId(intent);

                    processCancel(actionId);
                }
                else if (ACTION_OVERWRITE_DIALOG.equals(intent.getAction()))
                {
                    Bundle bundle = intent.getExtras();

                    if (bundle != null)
                    {
                        // The dialog sends ints in which 1 means yes; a missing key gives -1,
                        // which is read as no.
                        int overwrite = bundle.getInt("Overwrite", -1);
                        int overwriteAll = bundle.getInt("DoAll", -1);
                        String id = bundle.getString("FileManagerKey");

                        if (id != null)
                        {
                            processOverwrite(new OverwriteRemoteAnswer(id, (overwrite == 1) ? true : false, (overwriteAll == 1) ? true : false));
                        }
                    }
                }
            }
        }
        finally
        {
            lock.unlock();
        }

        // Stop if no clients and no pending operations
        stopIfIdle();

        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service unless more start intents are pending.
        return START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(LOG_TAG, "onUnbind()");
        super.onUnbind(intent);
        
        stopIfIdle();
        
        // Returning true asks for onRebind when clients bind again after all of them had unbound.
        return true;
    }

    /**
     * Compares modification times only, and equal times count as not newer. A missing dst reports
     * time 0, so any existing src is newer.
     */
    public boolean isNewerThan(File src, File dst)
    {
        if (src.lastModified() > dst.lastModified())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Decides whether a listing lies inside this server's part of a backup, checking entries in
     * order. A .nomedia or marker file, or the backup root folder itself, answers false at once,
     * and entries outside any backup path are skipped. A direct child of the root answers true
     * when it holds this server's marker. A deeper entry answers true when some server folder
     * holding the marker has a path contained in its own.
     */
    public static boolean hasBackupMarker(List<File> folderList)
    {
        boolean isBackupMarker = false;

        if (folderList == null)
        {
            return false;
        }

        Iterator<File> folderIterator = folderList.iterator();

        while (folderIterator.hasNext())
        {
            File backupFolder = folderIterator.next();

            if (backupFolder.isFile() && (backupFolder.getName().startsWith(".nomedia")
                || backupFolder.getName().equals("." + getPlatoNameMarker())))
            {
                return false;
            }

            if (!backupFolder.getAbsolutePath().contains(BACKUP_FOLDER_NAME))
            {
                continue;
            }

            if (backupFolder.getName().equals(BACKUP_FOLDER_NAME))
            {
                return false;
            }
            if (backupFolder.getParentFile().getName().equals(BACKUP_FOLDER_NAME))
            {
                File nameMarker = new File (backupFolder.getAbsolutePath() + "/." + getPlatoNameMarker());
                
                if (nameMarker.exists())
                {
                    return true;
                }
                
                continue;
            }

            // The split on the root name needs exactly two parts, as in findBackupFolderName.
            String[] pathArray = backupFolder.getAbsolutePath().split(BACKUP_FOLDER_NAME);

            if (pathArray.length != 2)
            {
                continue;
            }

            List<File> platoFolders = listSubfolders(new File(pathArray[0] + BACKUP_FOLDER_NAME));

            List<String> platoFolderNames = getPlatoFolderNames(platoFolders);

            Iterator<String> platoFolderNamesIterator = platoFolderNames.iterator();

            while (platoFolderNamesIterator.hasNext())
            {
                String platoFolderName = platoFolderNamesIterator.next();

                File pnpFile = new File(pathArray[0] + BACKUP_FOLDER_NAME + "/" + platoFolderName + "/" + "." + getPlatoNameMarker());

                String filePath = pathArray[0] + BACKUP_FOLDER_NAME + "/" + platoFolderName;

                if (pnpFile.exists() && backupFolder.getAbsolutePath().contains(filePath))
                {
                    isBackupMarker = true;
                    break;
                }

            }

        }

        // False when no entry matched.
        return isBackupMarker;

    }

    // Check that the drive is connected and has room for the files to be restored to it
    private boolean checkSpaceForDrive(String rootMountPoint, OperationState opState,
        FileMgrSyncActions fileMgrSyncActions)
    {
        // The planned bytes and file count for each drive come from updateCounts, and its free
        // space from OpTask's measurements, with requiredSpace holding internal storage's free
        // space.
        long driveBytes;
        int driveCount;
        long freeSpace;
        int errorId;
        int notConnectedErrorId;
        String errorMsg ;
        String notConnectedMsg;

        if (rootMountPoint.equals(UDISK1_ROOT))
        {
            driveBytes = opState.udisk1Bytes;
        }
        else if (rootMountPoint.equals(UDISK2_ROOT))
        {
            driveBytes = opState.udisk2Bytes;
        }
        else
        {
            driveBytes = opState.internalBytes;
        }

        if (rootMountPoint.equals(UDISK1_ROOT))
        {

            driveCount = opState.udisk1Count;

        }
        else if (rootMountPoint.equals(UDISK2_ROOT))
        {
            driveCount = opState.udisk2Count;
        }
        else
        {
            driveCount = opState.internalCount;
        }

        if (rootMountPoint.equals(UDISK1_ROOT))
        {
            freeSpace = opState.udisk1FreeSpace;
        }
        else if (rootMountPoint.equals(UDISK2_ROOT))
        {
            freeSpace = opState.udisk2FreeSpace;
        }
        else
        {
            freeSpace = opState.requiredSpace;

        }

        // Too little space gives error 11, 12 or 13, and an unmounted USB drive gives 14 or 15.
        // Internal storage has no not-connected code and uses -1.
        if (rootMountPoint.equals(UDISK1_ROOT))
        {
            errorId = 11;
            notConnectedErrorId = 14;
        }
        else if (rootMountPoint.equals(UDISK2_ROOT))
        {
            errorId = 12;
            notConnectedErrorId = 15;
        }
        else
        {
            errorId = 13;
            notConnectedErrorId = -1;
        }

        errorMsg = "Aborting restore due to insufficient space on back left usb drive" + " "
            + "(" + formatSize(driveBytes) + " required, " + formatSize(freeSpace) + " available. File count="
                +driveCount;

        notConnectedMsg = "Aborting: Back "+(rootMountPoint.equals(UDISK1_ROOT) ? "left "
            : rootMountPoint.equals(UDISK2_ROOT) ? "right " : "")+"usb drive is not connected.";

        // A drive with no files to restore passes without any check. Example: udisk2Count 3 and
        // udisk2Bytes of 5 GB against 2 GB free gives error 12; if USB 2 is not mounted, the error
        // is 15.
        if (driveCount > 0)
        {
            if (!fileMgrSyncActions.isMountPointMounted(rootMountPoint))
            {
                if (rootMountPoint.equals(UDISK1_ROOT) || rootMountPoint.equals(UDISK2_ROOT))
                {
                    Log.e(LOG_TAG, notConnectedMsg);
                }

                sendStatus(opState, RemoteResponse.RemoteStatus.ERROR, notConnectedErrorId);

                return false;
            }

            if (driveBytes > freeSpace)
            {
                Log.e(LOG_TAG, errorMsg);

                sendStatus(opState, RemoteResponse.RemoteStatus.ERROR, errorId);

                return false;
            }
        }

        return true;
    }

    /**
     * Creates one folder level with mkdir, which returns false when the folder already exists or
     * its parent is missing; that gives error code 8, and any exception gives code 5.
     */
    private void createNewFolder(OperationState fmOp, File folder)
    {
        try
        {
            if (folder.mkdir())
            {
                sendStatus(fmOp, RemoteStatus.FINISHED, 0);
            }
            else
            {
                sendStatus(fmOp, RemoteStatus.ERROR, 8);
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "newFolder exception: " + e.getMessage());

            e.printStackTrace();
            sendStatus(fmOp, RemoteStatus.ERROR, 5);

        }
    }

    /**
     * Each operation runs on its own new thread.
     */
    private void startOpTask(OperationState fmOp, ArrayList<File> files, File dstFile)
    {
        new OpTask(fmOp, files, dstFile).start();
    }

    /**
     * Readies the backup target: the root folder, a .nomedia file in it, this server's folder
     * named after its sanitized friendly name, and this server's marker file inside that folder.
     * Returns true only when all four are in place. A .nomedia file tells the media scanner to
     * skip the folder and everything under it.
     */
    private boolean prepareBackupVolume(File dstFile)
    {
        Log.d(LOG_TAG, "prepareBackupVolume");

        // Create backup root, and create nomedia within if necessary

        String backupFolderName = createFolder(dstFile.getAbsolutePath() + "/" + BACKUP_FOLDER_NAME);

        if (backupFolderName != null)
        {
            boolean hasNomedia = new File(backupFolderName + "/.nomedia").exists();

            if (!hasNomedia)
            {
                hasNomedia = createFileWithNameAndContent(backupFolderName + "/.nomedia", getDateTimeString());
            }

            String serverFolderPath = backupFolderName + "/" + com.torlemex.musicbox.mediaFormats.MediaFileUtils.sanitizeFilename(getServerName());

            File serverFolder = new File(serverFolderPath);

            boolean hasServerFolder = serverFolder.exists();

            // Create new plato name folder if it does not exist

            if (!hasServerFolder)
            {
                // When no folder has the current name, a folder already holding this server's
                // marker is looked for. If that folder has another name, for example after the
                // server was renamed from Kitchen to Lounge, it is renamed to the current name so
                // the earlier backup files stay under it.
                String folderName = findOwnPlatoFolderName(listSubfolders(new File(backupFolderName)));

                if (folderName != null)
                {
                    if (!folderName.equals(serverFolder.getName()))
                    {
                        // Rename the folder holding this server's marker to the current server name

                        File oldSlaveBackup = new File(backupFolderName + "/" + folderName);

                        hasServerFolder = oldSlaveBackup.renameTo(serverFolder);
                    }
                    else
                    {
                        serverFolderPath = createFolder(serverFolderPath);

                        hasServerFolder = new File(serverFolderPath).exists();
                    }

                }
                else
                {
                    // Create folder for initial backup
                    serverFolderPath = createFolder(serverFolderPath);

                    hasServerFolder = new File(serverFolderPath).exists();

                }
            }

            // The marker is written after the folder step; createFileWithName fails if the folder
            // could not be made.
            String markerPath = serverFolderPath + "/." + getPlatoNameMarker();

            boolean hasMarker = new File(markerPath).exists();

            if (!hasMarker)
            {
                hasMarker = createFileWithName(markerPath);
            }

            if (hasNomedia && hasServerFolder && hasMarker)
            {
                return true;
            }
        }

        return false;

    }
    

    
    /**
     * Marks the operation cancelled and wakes any thread waiting on it: the media wait for restore
     * and import, and the overwrite wait through a decision of 0. Callers hold the service lock.
     * An unknown id is ignored, and the operation stays registered until its OpTask ends.
     */
    private void processCancel(String id)
    {
        OperationState fmOp;
        
        fmOp = operations.get(id);
        
        if (fmOp != null)
        {
            fmOp.cancelled = true;
            if (fmOp.op == OP_RESTORE || fmOp.op == OP_IMPORT)
            {
                // Abort waiting for MediaScannerConnection callback and database callbacks to complete
                 synchronized (fmOp.pendingCount)
                 {
                     fmOp.pendingCount.notify();
                 }
            }

            Log.i(LOG_TAG, "processCancel: Cancelling op " + id);

            fmOp.overwriteDecision = 0;  // Release any wait for an overwrite answer
           
            synchronized (fmOp.lock)
            {
                fmOp.lock.notify();
            }
        }
    }
    
    /**
     * Stores an overwrite answer as 1 or 0 together with its same-for-all flag, and wakes the
     * copyFile waiting on that operation. An answer for an unknown id is logged and dropped.
     */
    private void processOverwrite(OverwriteRemoteAnswer overwriteRemoteAnswer)
    {
        OperationState fmOp;
        
        if (overwriteRemoteAnswer == null)
        {
            Log.e(LOG_TAG, "processOverwrite: overwriteRemoteAnswer is null");
            
            return;
        }
        
        fmOp = operations.get(overwriteRemoteAnswer.getId());
        
        if (fmOp != null)
        {
            fmOp.overwriteDecision = overwriteRemoteAnswer.getOverwrite() ? 1 : 0;

            fmOp.overwriteForAll = overwriteRemoteAnswer.getSameForAll();

            Log.d(LOG_TAG, "processOverwrite: overwrite " + fmOp.overwriteDecision + ", sameForAll " + fmOp.overwriteForAll);
            
            synchronized (fmOp.lock)
            {
                fmOp.lock.notify();
            }
        }
        else
        {
            Log.e(LOG_TAG, "processOverwrite: id not found: " + overwriteRemoteAnswer.getId());
        }
    }
    
    /**
     * Checks a start request, registers its OperationState under the request id and starts an
     * OpTask. Callers hold the service lock. A rejection sends an error status: code 5 for a
     * missing source list, copy destination, import type or backup target, and code 6 for an id
     * already running.
     */
    private void processStart(FileOperationRemoteAction fileOperationRemoteAction, ProgressResponse progressResponse)
    {
        Log.d(LOG_TAG, "processStart");
        
        OperationState fmOp = new OperationState(fileOperationRemoteAction.getId());
        
        // The RemoteResponse is null when an event is sent by a client.
        
        fmOp.response = progressResponse;

        fmOp.srcList = fileOperationRemoteAction.getSrcList();

        fmOp.op = fileOperationRemoteAction.getOp();

        // Only a backup may start without a source list
        if (fmOp.op != OP_BACKUP && (fmOp.srcList == null || fmOp.srcList.isEmpty()))
        {
            Log.e(LOG_TAG, "processStart: srcList is " + (fmOp.srcList == null ? "null" : "empty"));
            
            // srcList gets one empty entry so that a local MSG_ERROR reply can read
            // srcList.get(0).
            fmOp.srcList = new ArrayList<String>();
            
            fmOp.srcList.add("");
            
            sendStatus(fmOp, RemoteStatus.ERROR, 5);
            
            operations.remove(fmOp.id);
            
            return;
        }
        
        // Check operation for id already exists
        
        if (operations.containsKey(fileOperationRemoteAction.getId()))
        {
            Log.e(LOG_TAG, "processStart: Operation already exists: " + fmOp.id);
            
            sendStatus(fmOp, RemoteStatus.ERROR, 6);
        }
        else
        {
            // The state is registered before the remaining checks, so each failing check below
            // removes it again.
            operations.put(fmOp.id, fmOp);
            
            ArrayList<File> files = new ArrayList<File>();
            
            File dstFile = null;
            
            // Null source strings are dropped. Backup ignores the sources and reads its files from
            // the media store.
            if (fmOp.op != OP_BACKUP)
            {
                for (String src : fmOp.srcList)
                {
                    if (src == null)
                    {
                        continue;
                    }
                    
                    files.add(new File(src));
                }
            }
            
            // A preset overwrite-all answer (0 or 1) is applied as a same-for-all decision, so no
            // question is asked for this operation.
            if (fileOperationRemoteAction.getOverwriteAll() > -1)
            {
                fmOp.overwriteDecision = fileOperationRemoteAction.getOverwriteAll();
                
                fmOp.overwriteForAll = true;
            }
            Log.d(LOG_TAG, "processStart op: " + fmOp.op);
            
            if (fmOp.op == OP_COPY)
            {
                String dst = fileOperationRemoteAction.getDst();
                
                if (dst == null)
                {
                    Log.e(LOG_TAG, "processStart: dstFile is null for copy");
                    
                    sendStatus(fmOp, RemoteStatus.ERROR, 5);
                    
                    operations.remove(fmOp.id);
                    
                    return;
                }
                
                dstFile = new File(dst);
            }

            if (fmOp.op == OP_IMPORT)
            {
                fmOp.importType = fileOperationRemoteAction.getImportType();

                if (fmOp.importType == TYPE_UNKNOWN)
                {
                    Log.e(LOG_TAG, "processStart: Unknown import type");

                    sendStatus(fmOp, RemoteStatus.ERROR, 5);

                    operations.remove(fmOp.id);

                    return;
                }
            }
            
            // The backup target comes from FileMgrSyncActions and must already exist.
            if (fmOp.op == OP_BACKUP)
            {
                fmOp.backupMusic = fileOperationRemoteAction.isBackupMusic();
                fmOp.backupVideo = fileOperationRemoteAction.isBackupVideo();
                fmOp.backupImages = fileOperationRemoteAction.isBackupImages();

                FileMgrSyncActions fileMgrSyncActions = new FileMgrSyncActions();

                String dstStr = fileMgrSyncActions.getBackupTargetPath();
                
                if (dstStr == null)
                {
                    Log.e(LOG_TAG, "processStart: dstStr is null for backup");

                    sendStatus(fmOp, RemoteStatus.ERROR, 5);

                    operations.remove(fmOp.id);

                    return;
                }
                
                dstFile = new File(dstStr);
                
                if (!dstFile.exists())
                {
                    Log.e(LOG_TAG, "processStart: dstFile does not exist for backup");

                    sendStatus(fmOp, RemoteStatus.ERROR, 5);

                    operations.remove(fmOp.id);

                    return;
                }
            }
            
            startOpTask(fmOp, files, dstFile);
        }
    }
    
    /**
     * Fills the response with the path, size, item count, modified time and free space, then sends
     * it as FINISHED. A response object is required; details requests arrive only through
     * onStartCommand, which supplies one. The file's media tags are then logged for debugging, and
     * a file that cannot be read as media just returns.
     */
    private void sendDetails(OperationState fmOp, File file)
    {
        try
        {
            fmOp.response.setName(file.getName());
            
            ArrayList<String> info = new ArrayList<String>();
            
            // A folder-details request shows the folder itself as its path; a file request shows
            // the containing folder.
            info.add(getString(R.string.fileMgr_path)
                + (fmOp.op == OP_DETAILS_FOLDER ? file : file.getParent()) );
           
            NumberFormat formatter = new DecimalFormat("#,###,###");  // For reporting total of items and length
            
            info.add(getString(R.string.fileMgr_size) + formatSize(fmOp.totalBytes) + " (" + formatter.format(fmOp.totalBytes) + " Bytes)");
            
            // The count is one less than totalFiles because getFileCountAndSize includes the
            // folder itself.
            if (file.isDirectory())
            {
                info.add(getString(R.string.fileMgr_contains)
                    + String.valueOf(fmOp.totalFiles - 1) + getString(R.string.fileMgr_filesFolders));  // -1 to discount itself
            }
            if (fmOp.op != OP_DETAILS_FOLDER)
            {
                // Date/time format taken from system settings

                DateFormat dateFormatter = DateFormat.getDateTimeInstance();
                
                info.add(getString(R.string.fileMgr_modified) 
                    + dateFormatter.format(new Date(file.lastModified())));
                
                info.add(getString(R.string.fileMgr_free)
                    + formatSize(getFreeSpace(file.getAbsolutePath())));
            }
            
            fmOp.response.setExtras(info);
            
            // The item is set to the low 32 bits of the current time in milliseconds.
            fmOp.response.setItem((int) System.currentTimeMillis()); 

            fmOp.response.setStatus(RemoteStatus.FINISHED);
            
            RemoteActionManager.getInstance().newProgress(fmOp.response);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "sendDetails exception: " + e.getMessage());

            e.printStackTrace();

            sendStatus(fmOp, RemoteStatus.ERROR, 5);
        }

        // Log the tag information of the file for debugging

        try
        {
            FileInputStream inputStream = null;

            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

            try
            {
                inputStream = new FileInputStream(file.getAbsolutePath());

                mediaMetadataRetriever.setDataSource(inputStream.getFD(), 0, file.length());

                inputStream.close();
            }
            catch (Exception e)
            {

                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e1)
                    {
                        // Ignore
                    }
                }

                return;
            }

            Log.d(LOG_TAG, "METADATA_KEY_TITLE: " +
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            Log.d(LOG_TAG, "METADATA_KEY_MIMETYPE: " +
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            Log.d(LOG_TAG, "METADATA_KEY_HAS_VIDEO: " +
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
            Log.d(LOG_TAG, "METADATA_KEY_HAS_AUDIO: " +
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            Log.d(LOG_TAG, "METADATA_KEY_ARTIST: " +
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            Log.d(LOG_TAG, "METADATA_KEY_ALBUMARTIST: " +
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
            Log.d(LOG_TAG, "METADATA_KEY_ALBUM: " +
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            Log.d(LOG_TAG, "METADATA_KEY_CD_TRACK_NUMBER: " +
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
            Log.d(LOG_TAG, "METADATA_KEY_DISC_NUMBER: " +
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER));

        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "sendDetails debug exception: " + e.getMessage());

            e.printStackTrace();

        }

    }

    /**
     * Sends one message of messageId to each registered client. Progress messages carry the file
     * name, the counts and the id; finished and error messages carry srcList.get(0) and the id, so
     * srcList must hold at least one entry. A client that cannot be reached is logged and kept in
     * the list.
     */
    private void sendToClients(OperationState fmOp, int messageId)
    {
        for (Messenger client : clients)
        {
            try
            {
                Bundle data;
                
                Message message = Message.obtain(null, messageId);
                
                data = new Bundle();
                
                switch (messageId)
                {
                    case MSG_PROGRESS:
                        data.clear();
                        
                        data.putString(EXTRA_FILE_NAME, fmOp.fileName);
                        
                        data.putInt(EXTRA_FILE_COUNT, fmOp.fileCount);

                        data.putInt(EXTRA_TOTAL_FILE_COUNT, fmOp.totalFiles);
                        
                        data.putString(EXTRA_INITIAL_ITEM, fmOp.id);
                        
                        message.setData(data);
                        break;
                        
                    case MSG_FINISHED:
                        data.clear();
                        
                        data.putString(EXTRA_CURRENT_DIR, fmOp.srcList.get(0));
                        
                        data.putString(EXTRA_INITIAL_ITEM, fmOp.id);
                        
                        message.setData(data);
                        break;
                    
                    case MSG_ERROR:
                        data.clear();
                        
                        data.putString(EXTRA_CURRENT_DIR, fmOp.srcList.get(0));
                        
                        data.putString(EXTRA_INITIAL_ITEM, fmOp.id);
                        
                        message.setData(data);
                        break;
                }
                
                client.send(message);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * With a response, the status and code go to RemoteActionManager. Local operations get only
     * FINISHED and ERROR messages, without the error code, and RUNNING is not sent to clients.
     */
    private void sendStatus(OperationState fmOp, RemoteStatus status, int errorCode)
    {
        if (fmOp.response != null)
        {
            fmOp.response.setStatus(status, errorCode);
        
            RemoteActionManager.getInstance().newProgress(fmOp.response);
        }
        else  // Processed locally
        {
            if (status == RemoteStatus.FINISHED)
            {
                sendToClients(fmOp, MSG_FINISHED);
            }
            else if (status == RemoteStatus.ERROR)
            {
                sendToClients(fmOp, MSG_ERROR);
            }
        }
    }
    
    /**
     * Stops the service when no client is registered and no operation is left. Clients leave the
     * list only through MSG_UNREGISTER_CLIENT.
     */
    private void stopIfIdle()
    {
        lock.lock();
        
        try
        {
            if (clients.isEmpty() && operations.isEmpty())
            {
                stopSelf();
            }
        }
        finally
        {
            lock.unlock();
        }
    }
    
    // Work out where a file inside a backup is restored to
    private String getBackupDestinationPath(File srcFile, OperationState opState)
    {
        // Maps a path inside a backup back to the place it was backed up from, and sets the
        // target-volume flags that updateCounts reads. Example:
        // .../__PLATO_BACKUP__/Lounge/Music/a.mp3 with folder Lounge gives EXTERNAL_STORAGE_ROOT +
        // /Music/a.mp3. If X is the backup_expansion_1 string, .../Lounge/__X__/Album/t.flac gives
        // /mnt/udisk1/Album/t.flac.
        String sourceStr = srcFile.getAbsolutePath();

        String backupFolderName = findBackupFolderName(srcFile);

        opState.toInternalStorage = false;
        opState.toUdisk1 = false;
        opState.toUdisk2 = false;
        String[] folders = null;

        // A path containing neither expansion string goes to internal storage. split treats
        // backupFolderName as a regular expression.
        if (!sourceStr.contains(getString(R.string.backup_expansion_1)) && !sourceStr.contains(getString(R.string.backup_expansion_2)))
        {
            opState.toInternalStorage = true;
            folders = sourceStr.split(backupFolderName);

        }
        else if (sourceStr.contains(DOUBLE_UNDERSCORE+getString(R.string.backup_expansion_1)+DOUBLE_UNDERSCORE))  // USB1
        {
            opState.toUdisk1 = true;
            folders = sourceStr.split(DOUBLE_UNDERSCORE+getString(R.string.backup_expansion_1)+DOUBLE_UNDERSCORE+"/");
        }
        else if (sourceStr.contains(DOUBLE_UNDERSCORE+getString(R.string.backup_expansion_2)+DOUBLE_UNDERSCORE))
        {

            opState.toUdisk2 = true;
            folders = sourceStr.split(DOUBLE_UNDERSCORE+getString(R.string.backup_expansion_2)+DOUBLE_UNDERSCORE+"/");
        }

        String backupFilePath = null;

        // Anything other than exactly two parts, such as a name that appears twice in the path,
        // gives null, and the file is skipped.
        if (folders != null && folders.length == 2)
        {
            if (opState.toInternalStorage)
            {
                backupFilePath = EXTERNAL_STORAGE_ROOT + folders[1];
            }
            else if (opState.toUdisk1)
            {
                backupFilePath =  UDISK1_PREFIX  + folders[1];
            }
            else if (opState.toUdisk2)
            {
                backupFilePath =  UDISK2_PREFIX  + folders[1];
            }
        }
        return backupFilePath;
    }

    /**
     * Records the current file name, counts one more file when asked, and reports progress. Local
     * operations get MSG_PROGRESS on every call. For remote operations fileSize picks the form: -1
     * shows the planning screen, -2 the media database stage, and any other value the byte
     * progress. Delete uses a file-count percentage instead.
     */
    private void updateProgress(OperationState opstate, String fileName, long fileSize, boolean fileCountUpdate)
    {
        opstate.fileName = fileName;

        if (fileCountUpdate)
        {
            opstate.fileCount += 1;
        }

        if (opstate.response == null)
        {
            sendToClients(opstate, MSG_PROGRESS);

            return;
        }

        if (opstate.op == OP_DELETE)
        {
            // Example: 15 of 60 counted entries deleted gives 25%.
            int progress = (int)((opstate.fileCount * 100L) / opstate.totalFiles);

            opstate.response.setName(fileName);
            opstate.response.setProgress(progress);
            opstate.response.setProgLeft(progress+"%");
            opstate.response.setProgRight(getString(R.string.fileMgr_fileProgress, opstate.fileCount, opstate.totalFiles));

            RemoteActionManager.getInstance().newProgress(opstate.response);
        }
        else
        {
            opstate.response.setStatus(RemoteResponse.RemoteStatus.RUNNING);

            if (fileSize == -1)
            {
                // File copy progress setup to give starting blank screen with total number of files

                String fileMessage = "";

                if (opstate.totalFiles != 0)
                {
                    fileMessage = getString(R.string.fileMgr_filesFound, opstate.totalFiles);
                }

                opstate.response.setName(fileMessage);

                opstate.response.setProgress(0);
                opstate.response.setProgLeft("");
                opstate.response.setProgRight(formatSize(opstate.totalBytes));

                RemoteActionManager.getInstance().newProgress(opstate.response);
            }
            else if (fileSize == -2 && opstate.waitingForMedia)
            {
                // Handle update on pending media transfers

                int fileCount = fileCountUpdate ? opstate.totalFiles : opstate.totalFiles - opstate.pendingCount.get();
                // Example: with 40 files and 10 scans pending, 30 count as done, giving 75%. An
                // empty plan shows 100%.
                int progress = (opstate.totalFiles == 0) ? 100 : (int) ((fileCount * 100L) / opstate.totalFiles);

                opstate.response.setName(getString(R.string.fileMgr_database));
                opstate.response.setProgress(progress);
                opstate.response.setProgLeft(progress+"%");
                opstate.response.setProgRight(getString(R.string.fileMgr_fileProgress, fileCount, opstate.totalFiles));

                RemoteActionManager.getInstance().newProgress(opstate.response);
            }
            else
            {
                // Size progress copy progress setting

                int progress = (opstate.totalBytes == 0) ? 100 : (int) ((opstate.copiedBytes * 100) / opstate.totalBytes);

                // Example: 750 MB copied of 3,000 MB gives 25%. The update is sent only when the
                // file count changed, the percent moved, or the copied-size text differs from the
                // last one sent.
                String progRight = formatSize(opstate.copiedBytes);

                // Only send when something visible has changed
                if (fileCountUpdate || progress != opstate.response.getProgress() || !progRight.equals(opstate.lastSizeText))
                {
                    opstate.lastSizeText = progRight;

                    String name;

                    name = getString(R.string.fileMgr_progressDetails
                        , fileName, formatSize(fileSize), opstate.fileCount, opstate.totalFiles);

                    progRight += " / " + formatSize(opstate.totalBytes);

                    opstate.response.setName(name);
                    opstate.response.setProgress(progress);
                    opstate.response.setProgLeft(progress+"%");
                    opstate.response.setProgRight(progRight);

                    RemoteActionManager.getInstance().newProgress(opstate.response);
                }
            }
        }
    }

    // Increment the appropriate counters as well as increment the total counters
    private void updateCounts(OperationState opState, File file)
    {
        // Adds the file to the drive chosen by the flags last set by getBackupDestinationPath,
        // then to the overall totals used by progress.
        if (opState.toUdisk1)
        {
            opState.udisk1Count++;
            opState.udisk1Bytes += file.length();
        }
        else if (opState.toUdisk2)
        {
            opState.udisk2Count++;
            opState.udisk2Bytes += file.length();
        }
        else if (opState.toInternalStorage)
        {
            opState.internalCount++;
            opState.internalBytes += file.length();
        }

        opState.totalBytes += file.length();
        opState.totalFiles++;
    }

    // Returns the next keep-alive deadline, or a negative value on error or cancel
    protected long deleteRecursive(OperationState fmOp, File file, long startTime)
    {
        // Deletes a file, or a folder tree depth-first, reporting progress once per file and once
        // per folder. Success returns the deadline passed back by deleteFileOrMediaEntry; a file
        // or folder that remains gives -1.
        File[] contents;

        // result stays -1 unless a delete succeeds.
        long result = -1L;

        if (fmOp.cancelled)
        {
            return -1L;
        }
        
        if (file.isFile())
        {
            result = deleteFileOrMediaEntry(file, startTime);

            updateProgress(fmOp, file.getName(), file.length(),true);
        }
        else
        {
            contents = file.listFiles();
           
            if (contents != null)
            {
                for (File subFile : contents)
                {
                    if (subFile.isDirectory())
                    {
                        startTime = deleteRecursive(fmOp, subFile, startTime);

                        if (startTime < 0 || fmOp.cancelled)
                        {
                            break;
                        }
                    }
                    else
                    {
                        startTime = deleteFileOrMediaEntry(subFile, startTime);

                        if (startTime < 0 || fmOp.cancelled)
                        {
                            break;
                        }

                        updateProgress(fmOp, subFile.getName()
                            , subFile.length(),true);
                    }
                }
            }

            // The folder is deleted only if no child failed. If the child loop stopped on a cancel
            // while files remained, the folder fails to delete and -1 is returned.
            if (startTime > 0)
            {

                if (!file.delete())
                {
                    Log.d(LOG_TAG, "delete failed for directory: " + file.getAbsolutePath());
                }
                else
                {
                    result = startTime;
                }
                updateProgress(fmOp, file.getName()
                    , file.length(),true);

            }
            else
            {
                // A failure below is passed up unchanged.
                result = startTime;
            }
        }
        
        return result;
    }
    

    
    /**
     * Lists the file path of every row in the external audio table, stopping early when the
     * operation is cancelled. The Files DATA column name is the same "_data" column used by the
     * audio, image and video tables.
     */
    ArrayList<String> getAudioFilePaths(OperationState opState)
    {
        Log.d(LOG_TAG, "getAudioFilePathList");

        ArrayList<String> filePaths = new ArrayList<String>();

        Cursor audioCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            null, null, null, null);

        if (audioCursor != null && audioCursor.moveToFirst())
        {
            do
            {
                if (opState.cancelled)
                {
                    break;
                }

                String filePath = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                if (filePath != null )
                {
                    filePaths.add(filePath);
                }

            }
            while (audioCursor.moveToNext());
        }

        if (audioCursor != null)
        {
            audioCursor.close();
        }


        return filePaths;
    }

    /**
     * Same as getAudioFilePaths, for the external image table.
     */
    ArrayList<String> getImageFilePaths(OperationState opState)
    {
        Log.d(LOG_TAG, "getImagesFilePathList");

        ArrayList<String> filePaths = new ArrayList<String>();

        Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            null, null, null, null);

        if (imageCursor != null && imageCursor.moveToFirst())
        {
            do
            {
                if (opState.cancelled)
                {
                    break;
                }

                String filePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                if (filePath != null )
                {
                    filePaths.add(filePath);
                }

            }
            while (imageCursor.moveToNext());
        }

        if (imageCursor != null)
        {
            imageCursor.close();
        }

        return filePaths;
    }

    /**
     * Same as getAudioFilePaths, for the external video table.
     */
    ArrayList<String> getVideoFilePaths(OperationState opState)
    {
        Log.d(LOG_TAG, "getVideoFilePathList");

        ArrayList<String> filePaths = new ArrayList<String>();

        Cursor videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            null, null, null, null);

        if (videoCursor != null && videoCursor.moveToFirst())
        {
            do
            {
                if (opState.cancelled)
                {
                    break;  
                }
                String filePath = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                
                if (filePath != null )
                {
                    filePaths.add(filePath);
                }
            }
            while (videoCursor.moveToNext());
        }

        if (videoCursor != null)
        {
            videoCursor.close();
        }

        return filePaths;
    }
    /**
     * False for generic media folder names in any letter case; getDestination stops keeping parent
     * folders when it reaches one of these names.
     */
    boolean isNotMediaFolderName(String name)
    {
        return !name.equalsIgnoreCase("movies")
            && !name.equalsIgnoreCase("video")
            && !name.equalsIgnoreCase("pictures")
            && !name.equalsIgnoreCase("images")
            && !name.equalsIgnoreCase("dcim")
            && !name.equalsIgnoreCase("photos")
            && !name.equalsIgnoreCase("photographs");
        
    }
    
    /**
     * Formats a byte count with 1024-based units and two decimals. The exponent is the floor of
     * the log base 1024: 1536 gives exponent 1 and "1.50 KB", 5,368,709,120 gives 3 and "5.00 GB",
     * and a value under 1024 prints as "512 B".
     */
    public static String formatSize(long size)
    {
        if(size < 1024)
        {
            return size + " B";
        }

        double value = size;
        int exponent = (int) (Math.log(value) / Math.log(1024.0));
        char unit = "KMGTPE".charAt(exponent - 1);
        // Locale.US fixes the decimal separator as a dot.
        return String.format(Locale.US, "%.2f %cB", value / Math.pow(1024.0, exponent), unit);
    }
    
    /**
     * Recognises images by a .jpg, .gif, .png or .bmp ending, ignoring case.
     */
    @SuppressLint("DefaultLocale")
    private boolean isImageFile(File file)
    {
        String fileName = file.getName().toLowerCase();
        
        return (fileName.endsWith(".jpg") || fileName.endsWith(".gif") ||
            fileName.endsWith(".png") || fileName.endsWith(".bmp"));
        
    }

    // Count the (possibly overlapping) occurrences of a UDN pattern in the given string
    static int countUdnPatterns(String backupPath)
    {
        // Counts matches of an 8-4-4-4-12 hex-digit pattern with dashes between the groups. After
        // each match the next search starts one character past that match's start. An empty string
        // gives 0.
        Log.d(LOG_TAG, "getUdnPatternCount");

        // Build pattern string

        String pattern = "[" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "]"
        + "[" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "]"
        + "[" + "-" + "]"
        + "[" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "]" + "[" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "]"
        + "[" + "-" + "]"
        + "[" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "]" + "[" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "]"
        + "[" + "-" + "]"
        + "[" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "]" + "[" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "]"
        + "[" + "-" + "]"
        + "[" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "]" + "[" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "]"
        + "[" + "0-9a-fA-F" + "]" + "[" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "]"
        + "[" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "][" + "0-9a-fA-F" + "]";  

        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(pattern);

        int count = 0;

        if (!backupPath.isEmpty())
        {
            Matcher m = p.matcher(backupPath);

            int start = 0;

            while (m.find(start))
            {
                count++;

                start = m.start() + 1;
            }
        }
        
        return count;
    }

    /**
     * True between onCreate and onDestroy.
     */
    public static boolean isServiceCreated()
    {
        return isServiceCreated;
    }
}
