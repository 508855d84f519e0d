/*
 * Runs remote export jobs in a started service: each start intent's action lists items that are
 * fetched one at a time into a private cache folder, downloaded as is or decoded and re-encoded to
 * the requested audio format, then sent to FileManagerService as copy requests into folders under
 * a fixed export root. Each job runs on an ExportThread whose state machine gets the worker's
 * results, the file manager replies relayed by MessageHandler and the remote answers from
 * onStartCommand as messages on its own handler. Jobs sit in the shared tasks map under the action
 * id, which also names the cache folder and the file manager operation. Ending or cancelling a job
 * removes both, and the service stops when the map is empty.
 */
package com.torlemex.musicbox.exportAs;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.FileManager.UsbStorage;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.http.PcmDecoder;
import com.torlemex.musicbox.mediaFormats.AudioFileOutput;
import com.torlemex.musicbox.mediaFormats.MediaFileUtils;
import com.torlemex.musicbox.remoteactions.ContinueRemoteAnswer;
import com.torlemex.musicbox.remoteactions.ContinueRemoteQuery;
import com.torlemex.musicbox.remoteactions.ExportMediaRemoteAction;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteAnswer;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteQuery;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.utils.TimeUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class MediaRemoteExportService extends Service {

    private final static String TAG = "MediaRemoteExportServ";

    /**
     * Message codes used only on an ExportThread's own handler; they are kept apart from
     * FileManagerService's codes, which MessageHandler receives.
     */
    private final static int MSG_CONTINUE = 1;
    private final static int MSG_OVERWRITE = 2;
    private final static int MSG_TASK_FINISHED = 3;
    private final static int MSG_TASK_ERROR = 4;

    /**
     * Returned from every onStartCommand path; with START_NOT_STICKY a killed service is not
     * recreated unless new start intents are pending, so running jobs are not resumed.
     */
    private final int startMode = START_NOT_STICKY;

    /**
     * Concurrent, because tasks are added and cancelled on the main thread and removed on their
     * own task threads.
     */
    private ConcurrentHashMap<String, ExportThread> tasks;
    /**
     * Reply address put on every message to the file manager; its MessageHandler is created when
     * the service object is constructed, so it runs on that thread's looper, the main thread for a
     * service the framework creates.
     */
    private final Messenger messenger = new Messenger(new MessageHandler());

    /**
     * Set in onServiceConnected and cleared on disconnect; sendMessage sends through it.
     */
    private Messenger serviceMessenger;
    /**
     * Task threads wait on this in sendExportRequest until onServiceConnected sets bound and
     * notifies.
     */
    private final Object bindLock = new Object();
    private boolean bound = false;

    /**
     * Static so other classes can ask isServiceRunning whether an instance exists; true from
     * onCreate until onDestroy.
     */
    private static boolean serviceRunning;

    /**
     * Cancels the task whose id comes in the ActionId extra of a CancelDownload broadcast.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Cancel button clicked");
            if( intent.getAction().equals("CancelDownload")) {
                String cancelItem = intent.getExtras().getString("ActionId");
                cancelTask(cancelItem);
            }
        }


    };

    /**
     * Receives file manager replies. Both cases look up the task by the initialItem key, which
     * sendExportRequest set to the action id, and forward a task-level message to that task's
     * handler, so the task's state machine runs on its own thread. A reply for a task that was
     * already cancelled and removed finds no entry and is dropped.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // file manager finished copying
                case FileManagerService.MSG_FINISHED:
                {
                    Bundle bundle = msg.getData();
                    String key = bundle.getString("initialItem");
                    Log.d(TAG, "Export task finished. initialName: " + key);
                    ExportThread task = tasks.get(key);
                    if (task != null) {
                        Message taskMsg = Message.obtain(null, MSG_TASK_FINISHED);
                        task.handler.sendMessage(taskMsg);
                    }
                    break;
                }
                // file manager failed copying
                case FileManagerService.MSG_ERROR:
                {
                    Bundle bundle = msg.getData();
                    String key = bundle.getString("initialItem");
                    Log.d(TAG, "Export task finished with Error. initialName: " + key);
                    ExportThread task = tasks.get(key);
                    if (task != null) {
                        Message taskMsg = Message.obtain(null, MSG_TASK_ERROR);
                        task.handler.sendMessage(taskMsg);
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Starts FileManagerService first when it is not yet created, so it runs as a started service
     * and not only while bound, then binds; the binding completes later in
     * connection.onServiceConnected.
     */
    private void bindFileManager() {
        if (!FileManagerService.isServiceCreated()) {
            Intent i = new Intent(this, FileManagerService.class);
            startService(i);
        }
        Intent i = new Intent(this, FileManagerService.class);
        bindService(i, connection, BIND_AUTO_CREATE);
    }

    /**
     * Deletes the direct children of cacheDir and then the folder itself, logging the bytes freed;
     * with files of 3 MB and 5 MB it logs about 8 MB. Subfolders are not descended into, and
     * File.delete leaves a folder that is not empty. A path that is not a directory is deleted as
     * a single file.
     */
    private void clearFileCache(String cacheDir) {
        Log.d(TAG, "Cleaning file cache");
        if (cacheDir == null) {
            Log.d(TAG, "Path to clean cannot be null");
            return;
        }
        long deleteSize = 0;
        File cache = new File(cacheDir);
        if (cache.isDirectory()) {
            File[] files = cache.listFiles();
            for (File f : files) {
                deleteSize += f.length();
                f.delete();
            }
        }
        cache.delete();
        Log.d(TAG, "Deleted bytes: " + deleteSize);
    }

    /**
     * Drops the task from the map and deletes its cache folder; called on finish, error and
     * cancel. getExportDir recreates the folder before it is cleared, and returns null for a name
     * that resolves outside the export cache, in which case nothing is deleted.
     */
    private void removeTask(String initialName) {
        tasks.remove(initialName);
        File exportDir = getExportDir(initialName);
        if (exportDir != null) {
            clearFileCache(exportDir.getAbsolutePath());
        }
    }

    /**
     * Runs on a task thread, not the main thread: it blocks on bindLock until onServiceConnected,
     * which is delivered on the main thread, sets bound and notifies, which could not happen if
     * the main thread waited here. The single source file is wrapped in a list because the copy
     * request takes a list, and initialItem is the key the file manager echoes in its reply. If
     * the wait is interrupted, as on cancel, no request is sent.
     */
    private void sendExportRequest(String initialItem, String srcFile, String dstFile) {
        if (!bound) {
            bindFileManager();
        }
        synchronized (bindLock) {
            while (!bound) {
                try {
                    bindLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error binding service");
                    return;
                }
            }
            ArrayList<String> srcList = new ArrayList<>();
            srcList.add(srcFile);
            // copy request to the file manager
            sendMessage(FileManagerService.MSG_NEW_OP, initialItem, srcList, dstFile);
        }
    }

    /**
     * Returns the per-task cache folder export/<initialName> under the app's external files
     * folder, creating the parent folders and a .nomedia marker so media scanners skip the cached
     * files. Names that resolve outside export/ yield null; "../x", for example, resolves to a
     * sibling of export. Callers treat null as no folder.
     */
    private File getExportDir(String initialName) {
        File dir = MusicBoxApplication.getAppContext().getExternalFilesDir(null);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File nomedia = new File(dir, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File cacheRoot = new File(dir, "export");
        if (!cacheRoot.exists()) {
            cacheRoot.mkdir();
        }
        File exportCache = new File(cacheRoot, initialName);
        try {
            // The separator is appended so a sibling such as export2 does not pass the prefix
            // test.
            String rootPath = cacheRoot.getCanonicalPath() + File.separator;
            if (!exportCache.getCanonicalPath().startsWith(rootPath)) {
                Log.e(TAG, "Export folder outside of export cache: " + initialName);
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (!exportCache.exists()) {
            exportCache.mkdirs();
        }
        return exportCache;
    }

    /**
     * Builds and sends one message to the file manager with replyTo set, so replies reach
     * MessageHandler. A copy request carries the op, the key, the source list and the destination
     * folder; a cancel carries only the key; other codes, such as register and unregister, go
     * without data. A RemoteException is only logged.
     */
    private void sendMessage(int what, String initialItem, ArrayList<String> files, String folder) {
        Message msg = null;
        try {
            msg = Message.obtain(null, what);
            msg.replyTo = messenger;
            switch (what) {
                // copy request
                case FileManagerService.MSG_NEW_OP: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("op", FileManagerService.OP_COPY);
                    bundle.putString("initialItem", initialItem);
                    bundle.putStringArrayList("srcFileList", files);
                    bundle.putString("dstFile", folder);
                    msg.setData(bundle);
                    break;
                }
                // cancel request
                case FileManagerService.MSG_CANCEL: {
                    Bundle bundle = new Bundle();
                    bundle.putString("initialItem", initialItem);
                    msg.setData(bundle);
                    break;
                }
            }
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding callbacks, run on the main thread. The register message is sent before bound is set
     * and before any waiting task is woken.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            serviceMessenger = new Messenger(service);
            // register as client
            sendMessage(FileManagerService.MSG_REGISTER_CLIENT, null, null, null);
            bound = true;
            synchronized (bindLock) {
                bindLock.notifyAll();
            }
        }

        // Clears the connection state so the next sendExportRequest binds again.
        public void onServiceDisconnected(ComponentName className) {
            // unregister as client
            sendMessage(FileManagerService.MSG_UNREGISTER_CLIENT, null, null, null);
            serviceMessenger = null;
            bound = false;
        }
    };

    /**
     * Interrupts and quits each live task and removes every entry with its cache folder, then
     * stops the service; the outer loop repeats until the map is empty.
     */
    private void cancelAllTasks() {
        while (!tasks.isEmpty()) {
            for (ExportThread task : tasks.values()) {
                if (task.isAlive()) {
                    task.worker.interrupt();
                    task.interrupt();
                    task.quit();
                }
                removeTask(task.progress.getId());
            }
        }
        stopSelf();
    }

    /**
     * Sends unregister and unbinds while holding the connection lock, the same lock onDestroy
     * takes, so only one of them unbinds; then stops the service.
     */
    private void unbindAndStop() {
        synchronized (connection) {
            if (bound) {
                sendMessage(FileManagerService.MSG_UNREGISTER_CLIENT, null, null, null);
                unbindService(connection);
                bound = false;
            }
        }
        stopSelf();
    }

    private int startFlags = START_FLAG_RETRY;

    /**
     * Called on the main thread from the cancel broadcast and from cancel intents. The worker's
     * interrupt stops its read loop at the next check, after which the worker deletes its partial
     * cache file.
     */
    protected void cancelTask(String initialName) {
        Log.d(TAG, "Cancel process " + initialName);
        if (tasks.containsKey(initialName)) {
            ExportThread task = tasks.get(initialName);
            if (task.worker != null && task.worker.isAlive()) {
                Log.d(TAG, "Interrupting threads");
                task.worker.interrupt();
                task.interrupt();
            }
            // Interrupting does not end a looper, so the task's looper is quit as well.
            task.quit();
            removeTask(initialName);
        }
        // Reached also for an unknown id, so a cancel for no known task still stops a service that
        // has no tasks.
        if (tasks.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Starting service");
        super.onCreate();
        // The map is created here, before any start command can use it.
        tasks = new ConcurrentHashMap<>();
        serviceRunning = true;

        IntentFilter intF = new IntentFilter("CancelDownload");
        // The flag exists from API 33; not exported, the receiver gets only broadcasts sent by
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, intF, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, intF);
        }
    }

    /**
     * Unbinds without sending unregister, unlike unbindAndStop; the lock on connection keeps the
     * two from both unbinding.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        super.onDestroy();
        unregisterReceiver(cancelReceiver);

        synchronized (connection) {
            if (bound) {
                unbindService(connection);
                bound = false;
            }
        }
        serviceRunning = false;
    }

    /**
     * Dispatches on the intent kind through RemoteActionManager: start creates and starts a task,
     * cancel removes one, and interaction forwards a user answer. Intents without extras are
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getExtras() == null) {
            return startMode;
        }
        if (RemoteActionManager.isStart(intent)) {
            ExportMediaRemoteAction action = (ExportMediaRemoteAction) RemoteActionManager.getRemoteAction(intent);
            Log.i(TAG, "Export tracks: " + action.getItems().size());
            ProgressResponse response = (ProgressResponse) RemoteActionManager.getRemoteResponse(intent);
            String id = action.getId();
            // The thread name is the action id. The map entry exists before the thread starts,
            // so a task that fails at once still finds and removes it.
            ExportThread task = new ExportThread(id, action, response);
            tasks.put(id, task);
            task.start();
            Log.d(TAG, "Adding item to export: " + action.toString());
        } else if (RemoteActionManager.isCancel(intent)) {
            String id = RemoteActionManager.getActionId(intent);
            cancelTask(id);
        } else if (RemoteActionManager.isInteraction(intent)) {
            RemoteInteraction interaction = RemoteActionManager.getInteraction(intent);
            handleInteraction(interaction);
        }
        return startMode;
    }

    /**
     * Turns a remote answer into a message on the task's own handler, so the state machine handles
     * it on its thread. A continue answer reruns the check that asked for it; an overwrite answer
     * carries the choice in arg1 and the same-for-all flag in arg2, each as 1 or 0. Answers for
     * unknown tasks, or of other interaction types, are ignored.
     */
    protected void handleInteraction(RemoteInteraction i) {
        String initialName = i.getId();
        Log.d(TAG, "Interaction process " + initialName);
        if (tasks.containsKey(initialName)) {
            ExportThread task = tasks.get(initialName);
            if (task != null) {
                if (i instanceof ContinueRemoteAnswer) {
                    Log.d(TAG, "Process continue:");
                    Message msg = Message.obtain(null, MSG_CONTINUE);
                    task.handler.sendMessage(msg);
                } else if (i instanceof OverwriteRemoteAnswer) {
                    OverwriteRemoteAnswer answer = (OverwriteRemoteAnswer)i;
                    Log.d(TAG, "Process overwrite: " + answer.getOverwrite());
                    Message msg = Message.obtain(null, MSG_OVERWRITE);
                    msg.arg1 = answer.getOverwrite() ? 1 : 0;
                    msg.arg2 = answer.getSameForAll() ? 1 : 0;
                    task.handler.sendMessage(msg);
                }
            }
        }
    }

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    /**
     * One export job. Its looper thread owns the state machine in processState and receives every
     * message through handleMessage; a separate worker thread per item does the blocking download
     * or transcode and reports back with MSG_CONTINUE or MSG_TASK_ERROR. The metadata fields the
     * worker reads are set before worker.start(), and tempFile is set by the worker before it
     * reports.
     */
    private class ExportThread extends HandlerThread implements Handler.Callback {

        ExportMediaRemoteAction remoteAction;
        ProgressResponse progress;
        /**
         * Null until the first startItem, which cancelTask checks before interrupting.
         */
        Thread worker = null;
        /**
         * Created in onLooperPrepared, so it is bound to this thread's looper.
         */
        Handler handler = null;

        /**
         * Current step. In processState the checks from CONTINUE_WAIT to TRANSCODE fall through
         * into each other; a check that needs a user answer breaks out and stays in its state, so
         * the next message reruns it. IDLE waits for the file manager.
         */
        private int processState;
        private final int STATE_PREPARE = 1;
        private final int STATE_CONTINUE_WAIT = 2;
        private final int STATE_LOGIN_CHECK = 3;
        private final int STATE_OVERWRITE_CHECK = 4;
        private final int STATE_SPACE_CHECK = 5;
        private final int STATE_EXPORT = 6;
        private final int STATE_TRANSCODE = 7;
        private final int STATE_IDLE = 8;
        private final int STATE_FINISHED = 9;
        private final int STATE_ERROR = 10;

        /**
         * Index into remoteAction.getItems() of the item in progress; moved on only by
         * hasNextItem.
         */
        private int itemIndex;

        /**
         * Metadata of the current item, filled by readMetadata on the looper thread before the
         * worker starts. The worker uses it for the file name and tags, and albumArtist and album
         * choose the music output folder.
         */
        private String albumArtist;
        private String composer;
        private String album;
        private String artist;
        private String title;
        private String genre;
        private String year;
        private byte[] albumArt;

        /**
         * Cache file of the current item, created by the worker inside the task's cache folder;
         * the checks compare it with the destination, and the file manager copies it from there.
         */
        private File tempFile = null;
        private File outputDir;
        private String trackNumber;
        private String discNumber;
        private int duration = 0;

        private String itemName;

        public ExportThread(String name, ExportMediaRemoteAction action, ProgressResponse response) {
            super(name);
            itemIndex = 0;
            remoteAction = action;
            progress = response;
        }

        /**
         * Fills the metadata fields from path; a failing setDataSource is only logged. A missing
         * year falls back to the year TimeUtils finds in the date tag, the duration is parsed from
         * milliseconds text with 0 when absent or unparsable, and an empty album artist takes the
         * artist, so the music folder name has a value when only the artist is tagged.
         */
        private void readMetadata(String path) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path, new HashMap<String, String>());
            } catch (Exception e) {
                e.printStackTrace();
            }
            albumArt = retriever.getEmbeddedPicture();
            if (albumArt != null) {
                Log.i(TAG, "has picture data");
            }
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            discNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
            genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (year == null || year.isEmpty()) {
                String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                year = TimeUtils.extractYear(date);
                if (date != null && year != null) {
                    Log.d(TAG, "extracted year " + year + " from " + date);
                }
            }
            try {
                retriever.release();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            duration = 0;
            if (durationStr != null) {
                try {
                    duration = Integer.parseInt(durationStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (albumArtist == null || albumArtist.isEmpty()) {
                Log.i(TAG, "For " + title + ": using artist " + artist + " as album artist");
                albumArtist = artist;
            }
        }

        /**
         * Maps the requested format to a file extension: aac goes into an m4a file, original is
         * passed through as the marker for a plain download, and any other format gives null,
         * which startItem reports as error 3.
         */
        private String toExtension(String format) {
            if ("mp3".equals(format)) {
                return "mp3";
            } else if ("flac".equals(format)) {
                return "flac";
            } else if ("aac".equals(format)) {
                return "m4a";
            } else if ("wav".equals(format)) {
                return "wav";
            } else if ("original".equals(format)) {
                return "original";
            } else {
                return null;
            }
        }

        /**
         * Creates the cache file for an item through MediaFileUtils from the track name, numbers
         * and extension; null when getExportDir rejects the task's cache folder.
         */
        private File createTempFile(String trackName, String trackNumber, String discNumber, String extension) {
            File exportDir = getExportDir(remoteAction.getId());
            if (exportDir == null) {
                return null;
            }
            File tmpFile = MediaFileUtils.createMusicFile(exportDir.getAbsolutePath(), trackName, trackNumber, discNumber, extension);
            Log.d(TAG, "Getting temp file: " + trackName + ". Dest folder: " + tmpFile.getAbsolutePath());
            return tmpFile;
        }

        /**
         * Moves itemIndex on as a side effect, so it must be called once per finished item. With 3
         * items and itemIndex 1 it moves to 2 and returns true; from 2 it moves to 3 and returns
         * false.
         */
        private boolean hasNextItem() {
            itemIndex++;
            return itemIndex < remoteAction.getItems().size();
        }

        /**
         * Runs the state machine from the current state until it must wait, returning true only on
         * reaching FINISHED or ERROR. After the download, CONTINUE_WAIT falls through the storage,
         * overwrite and space checks to the copy request in one call. A check that needs an answer
         * posts an interaction request and breaks, leaving processState on that check so the
         * answer, arriving as a message, reruns it. IDLE has no case, so continue messages
         * arriving while the file manager copies do nothing.
         */
        private boolean processState() {
            Log.i(TAG, "processState: " + processState);
            switch(processState) {
                case STATE_PREPARE:
                    // The state moves on before startItem so the worker's MSG_CONTINUE resumes at
                    // the checks.
                    processState = STATE_CONTINUE_WAIT;
                    startItem();
                    break;
                case STATE_CONTINUE_WAIT:
                    processState = STATE_LOGIN_CHECK;
                case STATE_LOGIN_CHECK:
                    // When UsbStorage reports its import home unavailable, the client is asked to
                    // continue with query code 1 and the state stays LOGIN_CHECK, so the answer
                    // runs this check again.
                    if (!UsbStorage.getInstance().isImportHomeAvailable()) {
                        progress.setStatus(RemoteResponse.RemoteStatus.INTERACTION_REQUIRED);
                        RemoteActionManager.getInstance().newProgress(progress);
                        String id = remoteAction.getId();
                        ContinueRemoteQuery query = new ContinueRemoteQuery(id, 1);
                        RemoteActionManager.getInstance().interactionRequest(query);
                        break;
                    }
                    processState = STATE_SPACE_CHECK;
                case STATE_OVERWRITE_CHECK:
                case STATE_SPACE_CHECK:
                    {
                    // The destination depends on the item type: video and image items go to fixed
                    // folders under the export root, other items to a folder built from album
                    // artist and album.
                    String type = remoteAction.getItems().get(itemIndex).getType();
                    if (type.equals("MEDIA_ITEM_VIDEO")) {
                        outputDir = MediaFileUtils.createVideoFolder("/mnt/udisk/PlatoExports/Video");
                    } else if (type.equals("MEDIA_ITEM_IMAGE")) {
                        outputDir = MediaFileUtils.createVideoImageFile("/mnt/udisk/PlatoExports/Photo");
                    } else {
                        outputDir = MediaFileUtils.createMusicFolder("/mnt/udisk/PlatoExports", albumArtist, album);
                    }
                    Log.i(TAG, "Exporting to: " + outputDir.getAbsolutePath());
                    if (!outputDir.exists()) {
                        Log.i(TAG, "Creating output folder " + outputDir.getAbsolutePath());
                        outputDir.mkdirs();
                    }
                    if (outputDir.exists() && outputDir.isDirectory()) {
                        if (tempFile.exists() && tempFile.isFile()) {
                            File dst = new File(outputDir, tempFile.getName());
                            // Existing destination: a remembered yes deletes it and goes on, and
                            // is kept for later items only when same-for-all was chosen; a
                            // remembered no posts a skip to this thread; with no choice the client
                            // is asked, and the state stays SPACE_CHECK until the answer arrives.
                            if (dst.exists()) {
                                if (overwriteChoice == CHOICE_YES) {
                                    boolean deleted = dst.delete();
                                    // Error code 4 when the old file cannot be removed.
                                    if (!deleted) {
                                        Message msg = Message.obtain(null, MSG_TASK_ERROR);
                                        msg.arg1 = 4;
                                        handler.sendMessage(msg);
                                        break;
                                    }
                                    if (!sameForAll) {
                                        overwriteChoice = CHOICE_UNSET;
                                    }
                                } else if (overwriteChoice == CHOICE_NO) {
                                    // Posted to this thread so the skip takes the same path as a
                                    // user's no in handleMessage, moving to the next item or
                                    // finishing.
                                    Message msg = Message.obtain(null, MSG_OVERWRITE);
                                    msg.arg1 = 0;
                                    msg.arg2 = sameForAll ? 1 : 0;
                                    handler.sendMessage(msg);
                                    break;
                                } else if (!sameForAll) {
                                    Log.d(TAG, "Destination file exists: " + dst.getAbsolutePath());
                                    progress.setStatus(RemoteResponse.RemoteStatus.INTERACTION_REQUIRED);
                                    RemoteActionManager.getInstance().newProgress(progress);
                                    OverwriteRemoteQuery query = new OverwriteRemoteQuery(remoteAction.getId(), tempFile.getName());
                                    RemoteActionManager.getInstance().interactionRequest(query);
                                    break;
                                }
                            }
                        }
                    }
                    processState = STATE_EXPORT;
                    }
                case STATE_EXPORT:
                {
                    // The folder is checked again because this state is also entered straight from
                    // a continue answer after a low-space query.
                    if (!outputDir.exists()) {
                        Log.i(TAG, "Recreating output folder " + outputDir.getAbsolutePath());
                        outputDir.mkdirs();
                    }
                    // Compares free space at the destination with the cache file's size in bytes;
                    // with 10 MB free and a 12 MB file the client is asked to continue with query
                    // code 2, and the answer reruns this check from STATE_EXPORT.
                    long freeSpace = FileManagerService.getFreeSpace(outputDir.getAbsolutePath());
                    Log.i(TAG, "Space check: free " + freeSpace + " file " + tempFile.length());
                    if (freeSpace < tempFile.length()) {
                        progress.setStatus(RemoteResponse.RemoteStatus.INTERACTION_REQUIRED);
                        RemoteActionManager.getInstance().newProgress(progress);
                        String id = remoteAction.getId();
                        ContinueRemoteQuery query = new ContinueRemoteQuery(id, 2);
                        RemoteActionManager.getInstance().interactionRequest(query);
                        break;
                    }
                    processState = STATE_TRANSCODE;
                }
                case STATE_TRANSCODE:
                {

                    // The task stays IDLE until MessageHandler relays the file manager's finish or
                    // error reply for this action id.
                    sendExportRequest(remoteAction.getId(), tempFile.getAbsolutePath(), outputDir.getAbsolutePath());
                    Log.i(TAG, "Export " + tempFile.getName() + " to " + outputDir.getAbsolutePath());
                    processState = STATE_IDLE;
                    break;
                }
                case STATE_FINISHED:
                    // Item -1 with progress 100 marks the whole task done; the error case below
                    // uses progress -1 with errorCode.
                    progress.setItem(-1);
                    progress.setProgress(100);
                    progress.setStatus(RemoteResponse.RemoteStatus.FINISHED);
                    RemoteActionManager.getInstance().newProgress(progress);
                    return true;
                case STATE_ERROR:
                    progress.setItem(-1);
                    progress.setProgress(-1);
                    progress.setStatus(RemoteResponse.RemoteStatus.ERROR, errorCode);
                    RemoteActionManager.getInstance().newProgress(progress);
                    return true;
            }
            return false;
        }

        /**
         * Overwrite answer remembered between items. sameForAll keeps the choice for later items;
         * without it a yes is reset to UNSET after one use, and a no is not stored at all.
         */
        final static private int CHOICE_UNSET = -1;
        final static private int CHOICE_NO = 0;
        final static private int CHOICE_YES = 1;
        private int overwriteChoice = CHOICE_UNSET;
        private boolean sameForAll = false;
        /**
         * Code reported with ERROR: 1 cache file not created, 2 exception in the worker, 3 unknown
         * format or source not opened, 4 old destination not deleted, and 0 for a file manager
         * error, whose relayed message sets no arg1.
         */
        private int errorCode = 0;

        /**
         * Updates the state for each message, then runs processState; when that reports an end
         * state the task cleans up. Returning false lets the Handler's own handleMessage run too.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OVERWRITE:
                {
                    Log.i(TAG, "msg OVERWRITE: " + msg.arg1);
                    // Overwrite answers count only while the task waits in the overwrite check;
                    // others are ignored. A yes reruns the check, which deletes the old file; a no
                    // skips the item, and with same-for-all the no is kept so later conflicts are
                    // skipped without asking.
                    if (processState == STATE_SPACE_CHECK) {
                        if (msg.arg2 == 1) {
                            sameForAll = true;
                        }
                        if (msg.arg1 == 1) {
                            overwriteChoice = CHOICE_YES;
                        } else {
                            if (sameForAll) {
                                overwriteChoice = CHOICE_NO;
                            }
                            if (hasNextItem()) {
                                processState = STATE_PREPARE;
                            } else {
                                processState = STATE_FINISHED;
                            }
                        }
                    }
                    break;
                }
                case MSG_CONTINUE:
                {
                    // No state change: processState resumes from the current state, after the
                    // worker finished or after a continue answer.
                    Log.i(TAG, "msg CONTINUE: ");
                    break;
                }
                case MSG_TASK_FINISHED:
                {
                    // The file manager copied the item, so the next item starts, or the task
                    // finishes after the last one.
                    if (hasNextItem()) {
                        processState = STATE_PREPARE;
                    } else {
                        processState = STATE_FINISHED;
                    }
                    break;
                }
                case MSG_TASK_ERROR:
                {
                    processState = STATE_ERROR;
                    // Code from the worker or startItem; a relayed file manager error carries 0.
                    errorCode = msg.arg1;
                    break;
                }
            }
            // The task's cache folder is deleted on both finish and error, and its looper quits.
            // The service stops once the last task is gone.
            if (processState()) {
                removeTask(remoteAction.getId());
                quit();
                if (tasks.isEmpty()) {
                    stopSelf();
                    unbindAndStop();
                }
            }
            return false;
        }

        /**
         * Prepares the current item on the looper thread and starts a worker for the slow part.
         * For the original format the file at the URL is downloaded as is; otherwise it is decoded
         * to PCM and written through AudioFileOutput in the requested format. Errors found before
         * a worker exists are posted as MSG_TASK_ERROR with code 3, and the method returns without
         * starting one.
         */
        private void startItem() {
            final String initialName = remoteAction.getId();
            final String trackName = remoteAction.getItems().get(itemIndex).getName();
            final String trackUrl = remoteAction.getItems().get(itemIndex).getUrl();
            final String type = remoteAction.getItems().get(itemIndex).getType();
            final String format = remoteAction.getFormat();
            final String extension = toExtension(format);
            Log.i(TAG, "starting Item: " + initialName + ", Track: " + trackName + ", extension: " + extension + " Type: " + type);
            if (extension == null) {
                Message msg = Message.obtain(null, MSG_TASK_ERROR);
                msg.arg1 = 3;
                handler.sendMessage(msg);
                return;
            } else if (extension.equals("original")) {
                // The temp file takes its extension from the text after the last dot in the URL,
                // so ".../song.flac" gives "flac". Without a dot in the file name, or with nothing
                // after it, "orig" is used.
                int pos = trackUrl.lastIndexOf('.');
                final String baseName;
                // A dot with a slash after it belongs to a folder or host, so a URL ending in
                // /v1.2/track also gives orig.
                if (pos < 0 || pos >= trackUrl.length() - 1 || trackUrl.indexOf('/', pos) >= 0) {
                    baseName = "orig";
                } else {
                    baseName = trackUrl.substring(pos + 1);
                }
                if (!type.equals("MEDIA_ITEM_IMAGE") && !type.equals("MEDIA_ITEM_VIDEO")) {
                    // Image and video items are not read for audio tags.
                    readMetadata(trackUrl);
                }
                int fileSize = 0;
                InputStream stream = null;
                try {

                    URL url = new URL(trackUrl);
                    URLConnection urlConnection = url.openConnection();
                    // Waits at most 3 s to connect and 5 s for each read; getContentLength is -1
                    // when the server sends no length, which the worker treats as unknown size.
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(5000);
                    stream = urlConnection.getInputStream();
                    fileSize = urlConnection.getContentLength();
                } catch (Exception e) {
                    Log.e(TAG, "URL was " + trackUrl);
                    Log.e(TAG, "Error: " + e.getMessage());
                }
                if (stream == null) {
                    Message msg = Message.obtain(null, MSG_TASK_ERROR);
                    msg.arg1 = 3;
                    handler.sendMessage(msg);
                    return;
                }
                final InputStream input = new BufferedInputStream(stream);
                final long length = fileSize;
                // The copy runs off the looper thread so cancel and other messages are still
                // handled; isInterrupted here is the worker's own flag, set by cancelTask.
                worker = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        FileOutputStream out = null;
                        long downloadedData = 0;
                        try {
                            tempFile = createTempFile(trackName, trackNumber, discNumber, baseName);
                            if (tempFile == null) {
                                Log.d(TAG, "Tmp file null");
                                Message msg = Message.obtain(null, MSG_TASK_ERROR);
                                msg.arg1 = 1;
                                handler.sendMessage(msg);
                                return;
                            }
                            out = new FileOutputStream(tempFile);

                            byte[] buf = new byte[16384];
                            int nRead;
                            Log.d(TAG, "first read");
                            int lastPercent = -1;
                            // Unknown size: a single fixed 10% update is sent instead of
                            // percentages.
                            if (length <= 0) {
                                progress.setItem(itemIndex);
                                progress.setProgress(10);
                                progress.setStatus(RemoteResponse.RemoteStatus.RUNNING);
                                RemoteActionManager.getInstance().newProgress(progress);
                            }
                            while ((nRead = input.read(buf, 0, buf.length)) > 0 && !isInterrupted()) {
                                downloadedData += nRead;
                                if (length > 0) {
                                    // Computed in long arithmetic: 5,000,000 of 20,000,000 bytes
                                    // gives 25. An update is sent only when the value changes, so
                                    // at most about 101 per item.
                                    int percent = (int) (100 * downloadedData / length);
                                    if (lastPercent != percent) {
                                        lastPercent = percent;
                                        progress.setItem(itemIndex);
                                        progress.setProgress(percent);
                                        progress.setStatus(RemoteResponse.RemoteStatus.RUNNING);
                                        RemoteActionManager.getInstance().newProgress(progress);
                                    }
                                }
                                out.write(buf, 0, nRead);
                            }
                            // A cancelled download deletes its partial file and sends nothing,
                            // since cancelTask has already removed the task.
                            if (isInterrupted()) {
                                if (tempFile != null) {
                                    tempFile.delete();
                                }
                            } else {
                                out.flush();
                                Message msg = Message.obtain(null, MSG_CONTINUE);
                                handler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Exception" + e.getMessage());
                            if (tempFile != null) {
                                tempFile.delete();
                            }
                            // An exception while the worker is interrupted is not reported as an
                            // error.
                            if (!worker.isInterrupted()) {
                                Message msg = Message.obtain(null, MSG_TASK_ERROR);
                                msg.arg1 = 2;
                                handler.sendMessage(msg);
                            }
                        } finally {
                            Log.d(TAG, "Copied " + downloadedData + " of " + length);
                            try {
                                if (input != null) {
                                    input.close();
                                }
                                if (out != null) {
                                    out.close();
                                }
                            } catch (Exception e) {
                                Log.d(TAG, "Exception closing resources after download process" + e.getMessage());
                            }
                        }
                    }
                };
            } else {
                PcmDecoder decoder = new PcmDecoder();
                try {
                    decoder.setSourcePath(trackUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int sampleRate = decoder.getFrameRate();
                int numChannels = decoder.getChannelCount();
                Log.i(TAG, "numChannels: " + numChannels + " sampleRate: " + sampleRate);
                int scaleFactor = 1;
                // Rates of 88.2 and 96 kHz are halved and 176.4 and 192 kHz quartered, so 96000
                // gives an output rate of 48000 and 176400 gives 44100; other rates are kept.
                if (sampleRate == 88200 || sampleRate == 96000) {
                    scaleFactor = 2;
                } else if (sampleRate == 176400 || sampleRate == 192000) {
                    scaleFactor = 4;
                }
                final int outputRate = sampleRate / scaleFactor;
                final int outputChannels = numChannels;

                readMetadata(trackUrl);

                final long duration = this.duration;
                final PcmDecoder pcmDecoder = decoder;

                // Estimated byte count for progress: whole seconds times the source sample rate
                // times 2 bytes per 16-bit sample times channels, the *8/8 cancelling out. A
                // 180,000 ms stereo track at 44100 Hz gives 180 * 44100 * 2 * 2 = 31,752,000.
                final long length = (duration / 1000) * sampleRate * 2 * 8 / 8 * outputChannels;
                worker = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        AudioFileOutput out = null;
                        File coverFile = null;
                        long processedData = 0;
                        try {
                            tempFile = createTempFile(trackName, trackNumber, discNumber, extension);
                            if (tempFile == null) {
                                Log.d(TAG, "Tmp file null");
                                Message msg = Message.obtain(null, MSG_TASK_ERROR);
                                msg.arg1 = 1;
                                handler.sendMessage(msg);
                                return;
                            }

                            String coverPath = null;
                            // Embedded art is written to a cache file so writeHeader can take it
                            // by path; if writing fails, coverPath stays null and the header has
                            // no art. The cover file is deleted once the header is written.
                            if (albumArt != null) {
                                coverFile = createTempFile(trackName, trackNumber, discNumber, ".jpg");
                                try {
                                    FileOutputStream coverOutput = new FileOutputStream(coverFile);
                                    coverOutput.write(albumArt);
                                    coverOutput.close();
                                    coverPath = coverFile.getAbsolutePath();
                                } catch (Exception e) {
                                    Log.w(TAG, "album art failed to write");
                                }
                            }

                            out = AudioFileOutput.create(tempFile, format);

                            out.writeHeader(outputRate, outputChannels, 16, 320000, title, artist, album, albumArtist, composer, genre, year, discNumber, trackNumber, (int)duration, coverPath);

                            if (coverFile != null) {
                                coverFile.delete();
                            }

                            byte[] buf = new byte[16384];
                            int read;
                            Log.d(TAG, "first read");
                            int lastPercent = -1;
                            while ( (read = pcmDecoder.read(buf, 0, buf.length)) > 0 && !isInterrupted() ) {
                                processedData += read;
                                // The percentage is based on the estimate in length, so it is
                                // approximate. Without a duration of a second or more there is no
                                // estimate, and a fixed 10% is shown, as for a download of unknown size.
                                int percent = length > 0 ? (int) (((100 * processedData) / length)) : 10;
                                if (lastPercent != percent) {
                                    lastPercent = percent;
                                    progress.setItem(itemIndex);
                                    progress.setProgress(percent);
                                    progress.setStatus(RemoteResponse.RemoteStatus.RUNNING);
                                    RemoteActionManager.getInstance().newProgress(progress);
                                }
                                out.writeAudio(buf, 0, read);
                            }
                            // As with the download, a cancelled transcode deletes its partial file
                            // and reports nothing.
                            if (isInterrupted()) {
                                if (tempFile != null) {
                                    tempFile.delete();
                                }
                            } else {
                                out.flush();
                                Message msg = Message.obtain(null, MSG_CONTINUE);
                                handler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Exception" + e.getMessage());
                            if (tempFile != null) {
                                tempFile.delete();
                            }
                            if (coverFile != null) {
                                coverFile.delete();
                            }
                            // An exception while the worker is interrupted is not reported as an
                            // error; the decoder is released in either case.
                            if (!worker.isInterrupted()) {
                                Message msg = Message.obtain(null, MSG_TASK_ERROR);
                                msg.arg1 = 2;
                                handler.sendMessage(msg);
                            }
                        } finally {
                            Log.d(TAG, "Transcoded " + processedData + " of " + length);
                            try {
                                if (pcmDecoder != null) {
                                    pcmDecoder.release();
                                }
                                if (out != null) {
                                    out.close();
                                }
                            } catch (Exception e) {
                                Log.d(TAG, "Exception closing resources after download process" + e.getMessage());
                            }
                        }
                    }
                };
            }
            worker.start();
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            handler = new Handler(this);
            processState = STATE_PREPARE;
            processState();
        }
    }
}
