/*
 * Downloads media items chosen in the app into a staging folder, then hands the files to
 * FileManagerService for import, showing each step in a notification. onStartCommand opens one
 * DownloadSession per item name and either enqueues a single track, video or image at once or
 * first runs a MediaQueryAsyncHandler search or recursive container browse, whose results
 * onQueryComplete turns into queued downloads. When a session reports through onComplete, success
 * binds to the file manager and sends it an import request, while failure is posted to the
 * service's own handler as an error message. Replies come back through MessageHandler, which
 * updates progress, drops the finished session, deletes its folder and stops the service once no
 * session is left.
 */
package com.torlemex.musicbox;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.FileManager.UpdateNotifier;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.ErrorCode;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.MatchType;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.OnQueryCompleteListener;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.QueryParams;
import com.torlemex.musicbox.MediaView.ImageItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.MediaItem.MediaItemType;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.mediaFormats.MediaFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class DownloadFileService extends Service implements OnQueryCompleteListener, DownloadListener {
    private static final String TAG = "DownloadFileService";
    /**
     * Passed as state 0 to showProgressNotification, the state that adds the Cancel action to a
     * new session's notification.
     */
    private static final int TYPE_TRACK_PLACEHOLDER = 0;

    /**
     * Intent extra keys read by onStartCommand: NAME_EXTRA names the session and keys
     * mDownloadItems, TYPE_EXTRA holds a MediaItemType and ITEM_EXTRA the MediaItem to fetch.
     */
    public static final String NAME_EXTRA = "NameExtra";
    public static final String TYPE_EXTRA = "TypeExtra";
    public static final String ITEM_EXTRA = "ItemExtra";

    /**
     * Action of the broadcast sent by a notification's Cancel button; NOTIFICATION_ID_EXTRA
     * carries the session name, not a numeric notification id.
     */
    public static final String CANCEL_DOWNLOAD_ACTION = "CancelDownload";
    public static final String NOTIFICATION_ID_EXTRA = "NotificationId";

    private NotificationManager mNotificationManager;
    /**
     * Active sessions keyed by the name from NAME_EXTRA; puts, removes and scans lock on the map
     * itself because query callbacks may reach it off the main thread.
     */
    private HashMap<String, DownloadSession> mDownloadItems;

    /**
     * Handler of the latest album, artist, genre or container query; the recursive container
     * browse passes it to onQueryComplete once all nested queries have ended.
     */
    private MediaQueryAsyncHandler mSearch;

    /**
     * One-element list holding the directory of the import being sent; sendMessage reads it both
     * as currDir and as srcFileList, so it must be set before MSG_NEW_OP is sent.
     */
    private ArrayList<String> mSelectedFiles;

    /**
     * Reply address for the file manager: every outgoing message carries it as replyTo, and
     * onComplete also posts local error messages to it.
     */
    private final Messenger mMessenger = new Messenger(new MessageHandler());
    /**
     * Added to the hash of a session name to form its notification id, so progress, finished and
     * cancel calls for one name all address the same notification.
     */
    private final int NOTIFICATION_ID_BASE = 9999;

    /**
     * Monitor that startImport waits on until onServiceConnected has set mBound.
     */
    private final Object lock = new Object();

    /**
     * Created along with the service, so it runs on the main thread's looper; each reply names its
     * session in the initialItem entry of its data bundle.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String currDir, initialName;
            DownloadSession session;

            switch (msg.what) {
                case FileManagerService.MSG_PROGRESS:
                    initialName = msg.getData().getString("initialItem");
                    // Replies for sessions no longer in mDownloadItems, such as cancelled ones,
                    // are ignored.
                    session = findItemByName(initialName);
                    if (session != null) {
                        int fileCnt = msg.getData().getInt("fileCnt");
                        int totalFileCnt = msg.getData().getInt("totalFileCnt");
                        if (totalFileCnt > 0) {
                            // Integer percentage of files imported: 3 of 8 files gives 300 / 8 =
                            // 37; a zero total is skipped so nothing is divided by zero.
                            int progress = fileCnt * 100 / totalFileCnt;
                            updateProgress(initialName, progress);
                        }
                    }
                    break;

                case FileManagerService.MSG_FINISHED:
                    currDir = msg.getData().getString("currDir");
                    initialName = msg.getData().getString("initialItem");

                    Log.d(TAG, "Importing task finished. CurrentDir: " + currDir + " initialName: " + initialName);
                    session = findItemByName(initialName);

                    if (session != null) {
                        // The progress notification is replaced, under the same id, by a finished
                        // one that can be dismissed.
                        showFinishedNotification(session.getSessionId());

                        // Lets the rest of the app reload its views now that the imported files
                        // exist; skipped when no notifier instance exists.
                        UpdateNotifier notifier = UpdateNotifier.getInstance();
                        if (notifier != null) notifier.notifyRefresh();

                        synchronized (mDownloadItems) {
                            mDownloadItems.remove(session.getSessionId());
                        }
                        // The session folder is only a staging area, so after import it is deleted
                        // with everything in it.
                        cleanCache(currDir);

                        // When the last session finishes, the service unbinds from the file
                        // manager and stops.
                        if (mDownloadItems.isEmpty()) {
                            shutdownIfIdle();
                        }
                    }
                    break;

                case FileManagerService.MSG_ERROR:
                    currDir = msg.getData().getString("currDir");
                    initialName = msg.getData().getString("initialItem");

                    Log.d(TAG, "Importing task finished with Error. CurrentDir: " + currDir + " initialName: " + initialName);
                    session = findItemByName(initialName);

                    if (session != null) {
                        // Drops the session's progress notification; the error is shown as a toast
                        // instead.
                        mNotificationManager.cancel(initialName.hashCode() + NOTIFICATION_ID_BASE);
                        synchronized (mDownloadItems) {
                            mDownloadItems.remove(session.getSessionId());
                        }
                        cleanCache(currDir);
                        Toast.makeText(getApplicationContext(), getString(R.string.download_error), Toast.LENGTH_LONG).show();
                        if (mDownloadItems.isEmpty()) {
                            stopSelf();
                            shutdownIfIdle();
                        }
                    }
                    break;

                // These two codes are accepted without any action.
                case FileManagerService.MSG_RESERVED_4:
                case FileManagerService.MSG_RESERVED_12:
                    // handled silently
                    break;

                default:
                    // Unknown codes fall through to Handler's default handling.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Messenger to the bound FileManagerService and whether the binding is live; both are set in
     * onServiceConnected and cleared on disconnect or in shutdownIfIdle.
     */
    private Messenger mService = null;
    private boolean mBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            // Registers mMessenger as a client so progress, finished and error replies reach
            // MessageHandler; mBound becomes true only afterwards, so a waiting startImport cannot
            // send its request before registration.
            sendMessage(FileManagerService.MSG_REGISTER_CLIENT, 0, null);
            mBound = true;
            synchronized (lock) {
                // Wakes startImport, which blocks on lock until mBound is true.
                lock.notifyAll();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Sent before mService is cleared, since sendMessage sends through it.
            sendMessage(FileManagerService.MSG_UNREGISTER_CLIENT, 0, null);
            mService = null;
            mBound = false;
        }
    };

    /**
     * Starts the file manager first when it is not yet running, then binds to it; the result of
     * the bind arrives later in mConnection.
     */
    private void bindFileManager() {
        if (!FileManagerService.isServiceCreated()) {
            startService(new Intent(this, FileManagerService.class));
        }
        bindService(new Intent(this, FileManagerService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Builds a message for operation with mMessenger as replyTo and sends it through mService,
     * which must already be set by the connection callback. Only MSG_NEW_OP and MSG_CANCEL carry
     * data: MSG_NEW_OP sends op IMPORT_OP_BROWSE, importType, the first entry of mSelectedFiles as
     * currDir, the whole list as srcFileList and the session name as initialItem. A
     * RemoteException is printed and otherwise dropped.
     */
    private void sendMessage(int operation, int importType, String initialName) {
        try {
            Message msg = Message.obtain(null, operation);
            msg.replyTo = mMessenger;
            switch (operation) {
                case FileManagerService.MSG_REGISTER_CLIENT:
                    break;

                case FileManagerService.MSG_NEW_OP:
                    Bundle data = new Bundle();
                    data.putInt("op", IMPORT_OP_BROWSE);
                    data.putInt("importType", importType);
                    data.putString("currDir", mSelectedFiles.get(0));
                    data.putString("initialItem", initialName);
                    data.putStringArrayList("srcFileList", mSelectedFiles);
                    msg.setData(data);
                    Log.d(this.getClass().getSimpleName(), "Import new operation: " + mSelectedFiles.get(0));
                    break;

                case FileManagerService.MSG_CANCEL:
                    Bundle bundle = new Bundle();
                    bundle.putString("initialItem", initialName);
                    msg.setData(bundle);
                    break;

                default:
                    break;
            }

            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mDownloadItems = new HashMap<>();

        // Receives Cancel taps from download notifications; from API 33 the receiver is registered
        // as not exported, so only this app's broadcasts reach it.
        IntentFilter intentFilter = new IntentFilter(CANCEL_DOWNLOAD_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only if still bound, because shutdownIfIdle already unbinds and clears mBound,
        // and Android throws when a connection is unbound twice.
        unregisterReceiver(cancelReceiver);
        if (mBound) {
            unbindService(mConnection);
        }
    }

    /**
     * Gives the session its own staging folder under the app's external files directory, named by
     * its session id, and stores the folder's path on the session; that path is later passed to
     * the import and to cleanCache.
     */
    private void prepareDownloadFolder(DownloadSession item) {
        Context appContext = MusicBoxApplication.getAppContext();

        File download = appContext.getExternalFilesDir(null);
        if (!download.exists()) {
            download.mkdir();
        }

        // A .nomedia file keeps the media scanner from indexing the half-downloaded files in this
        // tree.
        File nomedia = new File(download, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File parent = new File(download, item.getSessionId());
        if (!parent.exists()) {
            parent.mkdir();
        }

        item.setDirectory(parent.getAbsolutePath());
    }

    /**
     * Shows or refreshes a session's progress notification using the session's own builder, so
     * later updates keep its content. State 0 marks the start of a download and adds a Cancel
     * action, state 1 marks the import step, and every call resets the bar to 0 of 100. The
     * session must already be in mDownloadItems.
     */
    private void showProgressNotification(String itemName, int state) {
        String notificationTitle = getString(R.string.download_notification_title);
        String notificationMessage;

        DownloadSession item = findItemByName(itemName);
        NotificationCompat.Builder listener = item.getListener();

        switch (state) {
            case 0:
                notificationMessage = getString(R.string.download_notification, itemName);
                Intent intent = new Intent(CANCEL_DOWNLOAD_ACTION);
                intent.putExtra(NOTIFICATION_ID_EXTRA, itemName);

                // A random request code gives each session its own PendingIntent; intents that
                // differ only in extras would otherwise match, and FLAG_CANCEL_CURRENT would
                // cancel another session's Cancel action.
                Random random = new Random();
                int requestCode = Math.abs(random.nextInt());
                PendingIntent pending = PendingIntent.getBroadcast(
                        DownloadFileService.this,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // The builder is reused for state 1, so this action stays on the notification
                // during the import.
                listener.addAction(new NotificationCompat.Action(0, "Cancel", pending));
                break;

            case 1:
                notificationMessage = getString(R.string.download_notification_importing, itemName);
                break;

            default:
                notificationMessage = "";
                break;
        }

        listener.setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(100, 0, false);

        // Same id scheme as updateProgress and cancelDownload: a name whose hash is 1 gets id
        // 10000.
        mNotificationManager.notify(itemName.hashCode() + NOTIFICATION_ID_BASE, listener.build());
    }

    /**
     * Replaces a session's progress notification with a finished one that disappears when tapped;
     * it uses a fresh builder, so neither the Cancel action nor the bar carries over.
     */
    private void showFinishedNotification(String itemName) {
        mNotificationManager.cancel(itemName.hashCode() + NOTIFICATION_ID_BASE);

        String notificationTitle = getString(R.string.download_notification_title);
        String notificationMessage = getString(R.string.download_notification_finished, itemName);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setProgress(0, 0, false)
                .setAutoCancel(true)
                .setSmallIcon(android.R.drawable.stat_sys_download_done);

        mNotificationManager.notify(itemName.hashCode() + NOTIFICATION_ID_BASE, builder.build());
    }

    /**
     * Moves the session's bar to progress out of 100, for download progress through onProgress and
     * import progress from MessageHandler alike; unknown names are ignored.
     */
    private void updateProgress(String itemName, int progress) {
        DownloadSession item = findItemByName(itemName);
        if (item == null) return;

        NotificationCompat.Builder listener = item.getListener();
        listener.setProgress(100, progress, false);
        mNotificationManager.notify(itemName.hashCode() + NOTIFICATION_ID_BASE, listener.build());
    }

    /**
     * Deletes a session's staging directory and logs how many file bytes were removed. Null paths
     * and paths that are not directories are left alone, and any exception is printed, leaving in
     * place whatever was not yet deleted.
     */
    private void cleanCache(String dir) {
        Log.d(TAG, "Cleaning file cache " + dir);
        if (dir == null) {
            Log.d(TAG, "Path to clean cannot be null");
            return;
        }
        File fileOrDirectory = new File(dir);

        long cleaned = 0;
        try {
            if (fileOrDirectory.isDirectory()) {
                // Allows subfolders nested up to 12 levels below dir before deleteRecursive gives
                // up.
                cleaned = deleteRecursive(fileOrDirectory, 12);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Deleted bytes: " + cleaned);
    }

    /**
     * Depth limit for the recursive container browse: the top container plus three levels of
     * nested containers.
     */
    private static final int MAX_DEPTH = 3;
    /**
     * Deletes every file and subfolder of fileOrDirectory, then the folder itself, and returns the
     * summed lengths of the files. limit counts how many more folder levels may be entered: at
     * limit 0 any subfolder throws IOException. Failed deletions are logged but still counted, and
     * the final folder delete fails if anything is left inside.
     */
    private long deleteRecursive(File fileOrDirectory, int limit) throws IOException {
        Log.d(TAG, "Deleting folder " + fileOrDirectory);
        long cleaned = 0;
        File[] files = fileOrDirectory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                if (limit == 0) {
                    throw new IOException();
                } else {
                    cleaned += deleteRecursive(file, limit - 1);
                }
            } else if (file.isFile()) {
                cleaned += file.length();
                if (!file.delete()) {
                    Log.i (TAG, "delete file failed: " + file.getAbsolutePath());
                }
            }

        }
        if (!fileOrDirectory.delete()) {
            Log.i (TAG, "delete folder failed: " + fileOrDirectory.getAbsolutePath());
        }
        return cleaned;
    }

    /**
     * Opens one session per start intent. Intents without extras are ignored, and so are names
     * already being downloaded, which also get a toast. The session gets its folder and progress
     * notification before its type decides whether one download starts at once or a query runs
     * first. START_NOT_STICKY keeps Android from restarting the service with a null intent after
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getExtras() == null) {
            return START_NOT_STICKY;
        }

        MediaItemType itemType = (MediaItemType) intent.getExtras().get(TYPE_EXTRA);
        MediaItem dataItem = (MediaItem) intent.getExtras().get(ITEM_EXTRA);
        String itemName = intent.getExtras().getString(NAME_EXTRA, "");

        if (mDownloadItems.containsKey(itemName)) {
            Toast.makeText(this, getString(R.string.download_already_running, itemName), Toast.LENGTH_SHORT).show();
            return START_NOT_STICKY;
        }

        DownloadSession item = new DownloadSession(this, this, itemName, new NotificationCompat.Builder(this));
        item.setMediaType(itemType);
        // The item id is kept as the title; album and container queries use it as their search
        // term.
        item.setTitle(dataItem.getItemId());
        prepareDownloadFolder(item);
        synchronized (mDownloadItems) {
            mDownloadItems.put(itemName, item);
        }

        showProgressNotification(itemName, TYPE_TRACK_PLACEHOLDER);

        switch (itemType) {
            case MEDIA_ITEM_TRACK:
                TrackItem track = (TrackItem) dataItem;
                // Single-file sessions keep an empty label, since only query sessions are looked
                // up by label.
                item.setLabel("");
                item.setTotalBytes(track.getFileSize());

                // If no resource fits, the track session fails at once through onComplete with a
                // nonzero status, which removes it and shows the error toast.
                MediaResource res = pickBestResource(track);
                if (res != null) {
                    String urlToDownload = res.getUri();
                    // The extension comes from the URL when it has one and is .mp3 otherwise; the
                    // file name is built from the parent id and the path from title and artist.
                    String filename_ext = getFileExtension(res.getUri(), ".mp3");
                    String filename = MediaFileUtils.createFilename(track.getParentId(), filename_ext);
                    String path = MediaFileUtils.createMusicFilePath(track.getDisplayTitle(), track.getArtistName(), filename);

                    item.enqueue(urlToDownload, MediaItemType.MEDIA_ITEM_TRACK, path);
                    item.start();
                } else {
                    onComplete(-1, itemName, 0);
                }
                break;

            case MEDIA_ITEM_VIDEO:
                VideoItem video = (VideoItem) dataItem;
                item.setLabel("");
                item.setTotalBytes(video.getFileSize());

                res = pickBestResource(video);
                if (res != null) {
                    String urlToDownload = res.getUri();
                    String filename_ext = getFileExtension(res.getUri(), ".mp4");
                    String filename = MediaFileUtils.createFilename(video.getParentId(), filename_ext);
                    // For videos and images the path is a folder built from the item's metadata
                    // followed by the file name.
                    String localDir = buildLocalPath((MediaItem) video);
                    String path = localDir + filename;

                    item.enqueue(urlToDownload, MediaItemType.MEDIA_ITEM_VIDEO, path);
                    item.setLabel("");
                    item.start();
                }
                break;

            case MEDIA_ITEM_IMAGE:
                ImageItem image = (ImageItem) dataItem;
                item.setLabel("");
                item.setTotalBytes(image.getFileSize());

                res = pickBestResource(image);
                if (res != null) {
                    String urlToDownload = res.getUri();
                    String filename_ext = getFileExtension(res.getUri(), ".jpg");
                    String filename = MediaFileUtils.createFilename(image.getParentId(), filename_ext);
                    String localDir = buildLocalPath((MediaItem) image);
                    String path = localDir + filename;

                    item.enqueue(urlToDownload, MediaItemType.MEDIA_ITEM_IMAGE, path);
                    item.start();
                }
                break;

            // These types first collect their items by query. The label set here must equal the
            // query's search term, because onQueryComplete finds the session by comparing the two.
            case MEDIA_ITEM_ALBUM:
                item.setLabel(item.getTitle());
                startAlbumSearch(item);
                break;

            case MEDIA_ITEM_ARTIST:
                item.setLabel(item.getSessionId());
                startArtistSearch(item);
                break;

            case MEDIA_ITEM_GENRE:
                item.setLabel(item.getSessionId());
                startGenreSearch(item);
                break;

            case MEDIA_ITEM_CONTAINER:
                item.setLabel(item.getTitle());
                startContainerBrowse(item);
                break;

            default:
                break;
        }

        return START_NOT_STICKY;
    }

    /**
     * Import op codes; MSG_NEW_OP is sent with IMPORT_OP_BROWSE, and the value passed as importOp
     * travels as importType.
     */
    private static final int IMPORT_OP_SEARCH = 1;
    private static final int IMPORT_OP_BROWSE = 2;
    private static final int IMPORT_OP_COPY = 3;

    /**
     * Binds to the file manager when needed, waits under lock until the binding is up, then sends
     * an import request for dir on behalf of session itemName. The wait ends only through
     * onServiceConnected, which Android delivers on the main thread, so this must be called from
     * another thread. An interrupt during the wait abandons the import with a log entry.
     */
    private void startImport(String dir, String itemName, int importOp) {
        if (!mBound) {
            bindFileManager();
        }
        synchronized (lock) {
            while (!mBound) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error binding service");
                    return;
                }
            }
            // Set inside the lock so that the list sendMessage reads is the one built for this
            // request.
            mSelectedFiles = new ArrayList<>();
            mSelectedFiles.add(dir);
            sendMessage(FileManagerService.MSG_NEW_OP, importOp, itemName);
        }
    }

    /**
     * Queries the session's title as an exact match through searchByArtistName; results fill the
     * session's item list and come back to onQueryComplete.
     */
    private void startAlbumSearch(DownloadSession item) {
        String selectedDevice = "";
        mSearch = new MediaQueryAsyncHandler(this, item.getItems(), selectedDevice);
        mSearch.setStatusListener(this);

        QueryParams request = mSearch.new QueryParams(0, 0, 0);
        request.setSearchTerm(item.getTitle());
        request.setMatchType(MatchType.EXACT);
        mSearch.searchByArtistName(request);
    }

    /**
     * Runs an exact genre browse with the session id as search term and the title as genre filter;
     * if the server reports NO_CAPABILITIES, onQueryComplete falls back to a container browse.
     */
    private void startArtistSearch(DownloadSession item) {
        String selectedDevice = "";
        mSearch = new MediaQueryAsyncHandler(this, item.getItems(), selectedDevice);
        mSearch.setStatusListener(this);

        QueryParams request = mSearch.new QueryParams(1, 0, 0);
        request.setSearchTerm(item.getSessionId());
        request.setGenreFilter(item.getTitle());
        request.setMatchType(MatchType.EXACT);
        mSearch.browseGenres(request);
    }

    /**
     * Searches by genre with the session id as search term and no match restriction, with the same
     * container-browse fallback as the artist request.
     */
    private void startGenreSearch(DownloadSession item) {
        String selectedDevice = "";
        mSearch = new MediaQueryAsyncHandler(this, item.getItems(), selectedDevice);
        mSearch.setStatusListener(this);
        QueryParams request = mSearch.new QueryParams(2, 0, 0);
        request.setSearchTerm(item.getSessionId());
        request.setMatchType(MatchType.NOMATCH);
        mSearch.searchByGenre(request);
    }

    /**
     * Stores on the session the request that will report the whole browse, with the title as
     * search term, then browses the title as a container to MAX_DEPTH levels; searchContainer
     * fills the session's item list.
     */
    private void startContainerBrowse(DownloadSession item) {
        String selectedDevice = "";
        mSearch = new MediaQueryAsyncHandler(this, item.getItems(), selectedDevice);
        mSearch.setStatusListener(this);
        item.setRequest(mSearch.new QueryParams(3, 0, 0));
        item.getRequest().setSearchTerm(item.getTitle());
        item.getRequest().setMatchType(MatchType.NOMATCH);

        searchContainer(item, item.getTitle(), MAX_DEPTH);
    }
    // browse a container recursively
    private void searchContainer(final DownloadSession item, String containerId, final int maxdepth) {
        // build the target items list
        final ArrayList<MediaItem> containerItems = new ArrayList<>();
        Log.i(TAG, "startContainerSearch: " + containerId);

        // Each container query holds one reference on the session until its last page is in, and
        // the collected items are reported only when the count falls to zero. A nested query is
        // started, and so acquires, inside its parent's callback before the parent releases, so
        // the count cannot reach zero early.
        item.acquireReference();

        // make a nested query from a new query instance
        MediaQueryAsyncHandler.OnQueryCompleteListener listener =
                new MediaQueryAsyncHandler.OnQueryCompleteListener() {
                    @Override
                    public void onQueryComplete(MediaQueryAsyncHandler caller, QueryParams request, long length) {
                        if (request.getErrorCode() == ErrorCode.NO_ERROR && length != 0) {
                            // collect items from the latest query and make further nested queries if necessary
                            if (item != null) {
                                ArrayList<MediaItem> nestedItems = containerItems;
                                for (MediaItem i : nestedItems) {
                                    if (i.isContainer()) {
                                        if (maxdepth > 0) {
                                            // Starting from MAX_DEPTH 3, containers three levels
                                            // below the top are the last browsed; their own
                                            // containers are logged and skipped.
                                            DownloadFileService.this.searchContainer(item, i.getItemId(), maxdepth - 1);
                                        } else {
                                            Log.i(TAG, "too deep: skipping container " + i.getItemId());
                                        }
                                    } else {
                                        // Non-container results are gathered in the session's
                                        // items across all nested queries, whose completions
                                        // may run at the same time on their own threads.
                                        synchronized (item) {
                                            item.getItems().add(i);
                                        }
                                    }
                                }
                                // free query resources
                                nestedItems.clear();
                            }
                        } else {
                            // Clearing the page timeout ends this container's query on an error or
                            // empty page, so the reference is released below instead of another
                            // page being fetched.
                            request.setPageTimeout(0);
                        }

                        // continue running the last query if paging
                        if (request.getPageTimeout() > 0) {
                            // Fetches the next page into containerItems, which has just been
                            // cleared, and this listener runs again for it.
                            caller.startBrowse(request);
                        } else {
                            // this query is terminated, but there might be other references
                            int n = item.releaseReference();
                            if (n == 0) {
                                // all references gone, so we are done
                                QueryParams sessionRequest = item.getRequest();
                                // The session request is made to look like a finished single-page
                                // query whose length is the number of collected items, so
                                // onQueryComplete queues them all and starts the session rather
                                // than paging.
                                sessionRequest.setLimit(0);
                                sessionRequest.setPageTimeout(0);
                                sessionRequest.setOffset(item.getItems().size());
                                sessionRequest.setProgress(item.getItems().size());
                                // process the finished query
                                DownloadFileService.this.onQueryComplete(mSearch, sessionRequest, item.getItems().size());
                            }
                        }
                    }
                };
        // make a new queryhandler
        MediaQueryAsyncHandler queryhandler = new MediaQueryAsyncHandler(this, containerItems, "");
        queryhandler.setStatusListener(listener);
        // Each container gets its own handler and result list so concurrent nested queries do not
        // mix their pages.
        QueryParams request = queryhandler.new QueryParams(3, 0, 0);
        request.setSearchTerm(containerId);
        request.setMatchType(MatchType.NOMATCH);

        queryhandler.startBrowse(request);
    }

    /**
     * Cancels the named session's downloads, asks the file manager to cancel its import when
     * bound, forgets the session, deletes its folder and notification, and shows a toast. A name
     * with no session still has its notification cancelled and the toast shown, and the service
     * stops once no session remains.
     */
    protected void cancelDownload(String name) {
        Log.d(TAG, "Cancel process to download & import files");
        DownloadSession item = mDownloadItems.get(name);
        if (item != null) {
            item.cancel();

            if (mBound) {
                sendMessage(FileManagerService.MSG_CANCEL, 0, name);
            }
        }
        synchronized (mDownloadItems) {
            mDownloadItems.remove(name);
        }
        if (item != null) {
            cleanCache(item.getDirectory());
        }
        if (mNotificationManager != null) {
            mNotificationManager.cancel(name.hashCode() + NOTIFICATION_ID_BASE);
        }

        Toast.makeText(this, getString(R.string.download_canceled), Toast.LENGTH_SHORT).show();

        if (mDownloadItems.isEmpty()) {
            shutdownIfIdle();
        }
    }

    /**
     * Unregisters the client before unbinding, matching the registration made in
     * onServiceConnected, then stops this service.
     */
    private void shutdownIfIdle() {
        if (mBound) {
            sendMessage(FileManagerService.MSG_UNREGISTER_CLIENT, 0, null);
            unbindService(mConnection);
            mBound = false;
        }
        stopSelf();
    }

    /**
     * Chooses which resource of an item to download. For tracks, except on the two named boards,
     * it skips resources above 48000 Hz or without protocol info and takes the first FLAC, MP3 in
     * audio/mpeg or AAC in audio/mp4, or returns null if none qualifies. Other items, and tracks
     * on those boards, get the first resource; no list gives null. Example: a 96000 Hz FLAC
     * followed by a 44100 Hz MP3 yields the MP3.
     */
    public static MediaResource pickBestResource(MediaItem item) {
        MediaResource res = null;
        ArrayList<MediaResource> list = item.getResources();
        if (list != null) {
            if ((item instanceof TrackItem) &&
                !"PLATO".equals(Build.BOARD) && !"NUCLEUS".equals(Build.BOARD)) {
                for (MediaResource r : list) {
                    Log.i(TAG, "res: rate " + r.getSampleRate() + " bits " + r.getBitsPerSample());
                    if (r.getSampleRate() > 48000) {
                        Log.i(TAG, "skipping " + r.getUri() + " for Local");
                        continue;
                    }
                    String info = r.getProtocolInfo();
                    if (info == null) continue;
                    String mimetype = MediaResource.parseMimeType(info);
                    if ("audio/flac".equals(mimetype) || "audio/x-flac".equals(mimetype)) {
                        res = r;
                        break;
                    }
                    String additionalinfo = MediaResource.parseAdditionalInfo(info);
                    if (additionalinfo != null &&
                       (("audio/mpeg".equals(mimetype) && additionalinfo.contains("MP3")) ||
                       ("audio/mp4".equals(mimetype) && additionalinfo.contains("AAC")))) {
                        res = r;
                        break;
                    }
                }
            } else {
                res = list.get(0);
            }
        }
        return res;
    }

    /**
     * A null url also yields defaultExt; a found extension includes its dot.
     */
    private String getFileExtension(String url, String defaultExt) {
        int dot;
        String ext = null;
        // The dot must be past index 0 and within the last five characters, with no slash after
        // it. "a/song.mp3" gives ".mp3" and "a/song.flac" gives ".flac", while "host.com/x" falls
        // back to defaultExt.
        if (url != null && (dot = url.lastIndexOf('.')) > 0) {
            if (url.length() - dot < 6 && url.indexOf('/', dot) < 0) {
                ext = url.substring(dot);
            }
        }
        if (ext == null) {
            ext = defaultExt;
        }
        return ext;
    }

    /**
     * Builds a relative folder from a video's genre then description, or from an image's exposure,
     * focal length and ISO speed, ending in a slash unless empty; other types get an empty string,
     * so their file sits at the top. Example: a video with genre Drama and description a/b gives
     * Drama/a/b/.
     */
    private String buildLocalPath(MediaItem mediaItem) {
        String dirPath = "";
        switch (mediaItem.getType()) {
            case MEDIA_ITEM_VIDEO:
                VideoItem video = (VideoItem) mediaItem;
                dirPath = appendPathSegments(dirPath, video.getGenre());
                dirPath = appendPathSegments(dirPath, video.getDescription());

                if (!dirPath.isEmpty()) {
                    dirPath += "/";
                }
                break;

            case MEDIA_ITEM_IMAGE:
                ImageItem image = (ImageItem) mediaItem;

                dirPath = appendPathSegments(dirPath, image.getExposure());
                dirPath = appendPathSegments(dirPath, image.getFocalLength());
                dirPath = appendPathSegments(dirPath, image.getIsoSpeed());

                if (!dirPath.isEmpty()) {
                    dirPath += "/";
                }
                break;
        }

        Log.v(TAG, "localPath: " + dirPath);
        return dirPath;
    }

    /**
     * Appends each non-empty segment of value to base with slashes, dropping . and .. so metadata
     * cannot add parent or current-directory steps to the path. Example: base Drama and value
     * /x/./../y give Drama/x/y; a null value returns base unchanged.
     */
    private static String appendPathSegments(String base, String value) {
        if (value == null) {
            return base;
        }
        StringBuilder sb = new StringBuilder(base);
        for (String part : value.split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Handles the Cancel action of a progress notification; the extra holds the session name set
     * in showProgressNotification.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Cancel button clicked");

            if (intent.getAction().equals(CANCEL_DOWNLOAD_ACTION)) {
                String name = intent.getExtras().getString(NOTIFICATION_ID_EXTRA);
                cancelDownload(name);
            }
        }
    };

    /**
     * Scans the sessions under the map lock for the one whose session id equals itemName; null
     * when none matches.
     */
    private DownloadSession findItemByName(String itemName) {
        synchronized (mDownloadItems) {
            for(DownloadSession item : mDownloadItems.values()) {
                if (item.getSessionId().equals(itemName)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Finds a session by its label, which onQueryComplete compares with a query's search term;
     * null when none matches.
     */
    private DownloadSession findItemByPath(String itemPath) {
        synchronized (mDownloadItems) {
            for(DownloadSession item : mDownloadItems.values()) {
                if (item.getLabel().equals(itemPath)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Called when a session's downloads end, with statusData naming the session and extra passed
     * on as the import type.
     */
    @Override
    public void onComplete(int statusCode, String statusData, int extra) {
        Log.i(TAG, "onDownloadMediaFinished " + statusData + " importType " + extra);
        DownloadSession item = findItemByName(statusData);
        if (item != null) {
            String downloadDirectory = item.getDirectory();
            // A zero status means the files are on disk and can be handed to the file manager for
            // import. Any other status is reported on the main thread as a failed import is, which
            // also removes the downloaded files.
            if (statusCode == 0) {
                startImport(downloadDirectory, statusData, extra);
                // State 1 relabels the notification as importing and resets the bar to 0 until
                // file manager progress arrives.
                showProgressNotification(item.getSessionId(), 1);
            } else {
                Message failed = Message.obtain(null, FileManagerService.MSG_ERROR);
                failed.getData().putString("currDir", downloadDirectory);
                failed.getData().putString("initialItem", statusData);
                try {
                    mMessenger.send(failed);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns a session's query results into queued downloads, finding the session by matching the
     * request's search term against session labels. NO_CAPABILITIES at positions 1 and 2, logged
     * as artist and genre, switches to a container browse of the title. Other errors or an empty
     * result fail the session through onComplete. Otherwise each non-container item with a usable
     * resource is queued under a path built as for single-file downloads.
     */
    @Override
    public void onQueryComplete(MediaQueryAsyncHandler msg, QueryParams request, long length) {
        DownloadSession item = findItemByPath(request.getSearchTerm());
        if (item == null) {
            Log.w(TAG, "download item not found from " + request.getSearchTerm());
            return;
        }
        if (request.getErrorCode() == MediaQueryAsyncHandler.ErrorCode.NO_CAPABILITIES) {
            if (request.getPosition() == 1) {
                Log.i(TAG, "Use Browse for Artist download " + item.getSessionId());
                // The label becomes the title because the container browse reports under a request
                // whose search term is the title.
                item.setLabel(item.getTitle());
                startContainerBrowse(item);
            } else if (request.getPosition() == 2) {
                Log.i(TAG, "Use Browse for Genre download " + item.getSessionId());
                item.setLabel(item.getTitle());
                startContainerBrowse(item);
            }
        } else if (request.getErrorCode() != MediaQueryAsyncHandler.ErrorCode.NO_ERROR ||
                   length == 0) {
            onComplete(-1, item.getSessionId(), 0);
        } else {
            for (MediaItem mitem : item.getItems()) {
                if (mitem.isContainer()) {
                    Log.i(TAG, "ignoring container " + mitem.getParentId());
                } else {
                    MediaResource resource = pickBestResource(mitem);
                    if (resource != null) {
                        if (mitem.getType() == MediaItemType.MEDIA_ITEM_TRACK) {
                            TrackItem track = (TrackItem) mitem;
                            String ext = getFileExtension(resource.getUri(), ".mp3");
                            String filename = MediaFileUtils.createFilename(track.getParentId(), ext);
                            String title = track.getDisplayTitle();
                            String artist = track.getArtistName();
                            if (item.getMediaType() == MediaItemType.MEDIA_ITEM_ALBUM) {
                                // Album tracks use the session id as artist, so every track of one
                                // album gets the same artist part in its path.
                                artist = item.getSessionId();
                            }
                            String path = MediaFileUtils.createMusicFilePath(title, artist, filename);

                            item.enqueue(resource.getUri(), MediaItemType.MEDIA_ITEM_TRACK, path);
                        } else if (mitem.getType() == MediaItemType.MEDIA_ITEM_VIDEO) {
                            VideoItem video = (VideoItem) mitem;
                            String ext = getFileExtension(resource.getUri(), ".mp4");
                            String filename = MediaFileUtils.createFilename(video.getParentId(), ext);
                            String localDir = buildLocalPath((MediaItem) video);
                            String path = localDir + filename;

                            item.enqueue(resource.getUri(), MediaItemType.MEDIA_ITEM_VIDEO, path);
                        } else if (mitem.getType() == MediaItemType.MEDIA_ITEM_IMAGE) {
                            ImageItem image = (ImageItem) mitem;
                            String ext = getFileExtension(resource.getUri(), ".jpg");
                            String filename = MediaFileUtils.createFilename(image.getParentId(), ext);
                            String localDir = buildLocalPath((MediaItem) image);
                            String path = localDir + filename;

                            item.enqueue(resource.getUri(), MediaItemType.MEDIA_ITEM_IMAGE, path);
                        }
                    }
                }
            }
            // Cleared so that a following page does not queue these items twice.
            item.getItems().clear();
            // continue paging the last queue if necessary
            if (request.getPageTimeout() > 0) {
                msg.startBrowse(request);
            } else {
                // Downloads start only after the last page's items are queued.
                item.start();
            }
        }
    }

    /**
     * Download progress from a session, given as a percentage for the notification bar.
     */
    @Override
    public void onProgress(String statusData, int progress) {
        updateProgress(statusData, progress);
    }

    /**
     * Not bindable: clients reach it only through start intents and the cancel broadcast.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
