/*
 * Runs CD rip requests on Android: each start intent creates a RipThread, keyed by the action id,
 * that first rips the disc into its own folder under external storage and then imports that folder
 * as a file operation. Each RipThread is a HandlerThread with a small state machine. The ripper
 * and importer callbacks post messages to its handler, and handleMessage advances the state
 * through processState. When a rip reaches a final state, or a cancel intent arrives, its folder
 * and map entry are discarded. The service stops itself once no rips remain, and a static flag
 * tracks whether an instance exists.
 */
package com.torlemex.musicbox.FileManager;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.torlemex.cdripperapi.CdRipperClient;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.StandbyManager;
import com.torlemex.musicbox.remoteactions.CdRipRemoteAction;
import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class CdRipRemoteService extends Service {
    private static final String TAG = "CdRipRemoteService";

    /**
     * Set in onCreate and cleared in onDestroy, so isRunning can be asked without a service
     * instance.
     */
    private static boolean running = false;

    /**
     * Message codes for a RipThread handler: CONTINUE when the rip itself has finished, FINISHED
     * when the import has finished, ERROR with a string resource id in arg1.
     */
    private static final int MSG_CONTINUE = 1;
    private static final int MSG_FINISHED = 3;
    private static final int MSG_ERROR = 4;

    /**
     * Concurrent, because rips are added and cancelled on the main thread and removed on their
     * own rip threads.
     */
    private ConcurrentHashMap<String, RipThread> ripThreads;

    /*
     * erase the temp folder
     */
    private void clearFileCache(String cachePath) {
        // Deletes bottom-up because File.delete removes only files and empty directories; entries
        // are walked at most three levels below cachePath, and the byte count covers only plain
        // files that were visited.
        Log.d(TAG, "Cleaning file cache");

        long deletedBytes = 0;

        // A null path deletes nothing.
        if (cachePath == null) {
            Log.d(TAG, "Path to clean cannot be null");
            return;
        }
        File file = new File(cachePath);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    File[] audioFiles = f.listFiles();
                    for (File f1 : audioFiles) {
                        if (f1.isDirectory()) {
                            File[] audioFiles2 = f1.listFiles();
                            for (File f2 : audioFiles2) {
                                deletedBytes += f2.length();
                                f2.delete();
                            }
                        } else {
                            deletedBytes += f1.length();
                        }
                        f1.delete();
                    }
                    file.delete();
                } else {
                    deletedBytes += f.length();
                }
                f.delete();
            }
        }
        file.delete();
        Log.d(TAG, "Deleted bytes: " + deletedBytes);
    }

    /**
     * Removing the map entry first means the isEmpty checks in cancelRip and handleMessage already
     * see this rip as gone.
     */
    private void discardRip(String actionId) {
        ripThreads.remove(actionId);
        clearFileCache(getRipperFolder(actionId).getAbsolutePath());
    }

    /**
     * Returns `<external storage>/cdripper/<actionId>`, creating it if needed; the rip, the import
     * and discardRip all call this, so they agree on the same folder for an id.
     */
    private File getRipperFolder(String actionId) {
        File ripperFolder = new File(Environment.getExternalStorageDirectory(), "cdripper");
        if(!ripperFolder.exists()) {
            ripperFolder.mkdirs();
        }

        // A .nomedia file tells Android media scanning to skip the rip folders.
        File nomediaFile = new File(ripperFolder, ".nomedia");
        if(!nomediaFile.exists()) {
            try {
                // A failure here is only printed; the folder is still returned.
                nomediaFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        ripperFolder = new File(ripperFolder, actionId);
        if (!ripperFolder.exists()) {
            ripperFolder.mkdirs();
        }
        Log.i(TAG, "ripperFolder " + ripperFolder.getAbsolutePath());
        return ripperFolder;
    }

    private void stopAllRips() {
        // discardRip removes entries while values() is being iterated, which ConcurrentHashMap
        // allows; the outer loop repeats until the map is empty, and only then does the service
        // stop.
        while (!ripThreads.isEmpty()) {
            for(RipThread thread : ripThreads.values()) {
                if(thread.isAlive()) {
                    thread.interrupt();
                }
                discardRip(thread.response.getId());
            }
        }
        stopSelf();
    }

    /**
     * Interrupts the thread and quits its looper so it handles no more messages, asks UsbStorage
     * to cancel the rip and deletes the rip folder; an unknown id skips all of that and only the
     * empty check runs.
     */
    protected void cancelRip(String actionId) {
        Log.d(TAG, "Cancel process " + actionId);
        if(ripThreads.containsKey(actionId)) {
            ripThreads.get(actionId).interrupt();
            ripThreads.get(actionId).quit();
            UsbStorage.getInstance().cancelRipCd();
            discardRip(actionId);
        }
        if(ripThreads.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        // Returning null makes this a started-only service; clients cannot bind to it.
        return null;
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "Starting service");
        super.onCreate();
        // Created here because onCreate runs before any onStartCommand that uses the map.
        ripThreads = new ConcurrentHashMap<String, CdRipRemoteService.RipThread>();
        running = true;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without extras are ignored; START_NOT_STICKY means the system does not restart
        // the service with a null intent after killing it.
        if(intent.getExtras() == null) {
            return Service.START_NOT_STICKY;
        }

        // The action id names the thread and keys both the map entry and the rip folder; the
        // progress response from the same intent is updated and republished throughout the rip and
        // import.
        if(RemoteActionManager.isStart(intent)) {
            CdRipRemoteAction ripAction = (CdRipRemoteAction)RemoteActionManager.getRemoteAction(intent);
            ProgressResponse progress = (ProgressResponse)RemoteActionManager.getRemoteResponse(intent);
            String actionId = ripAction.getId();
            RipThread newThread = new RipThread(actionId, ripAction, progress);
            newThread.start();
            ripThreads.put(actionId, newThread);
            Log.d(TAG, "Adding item to rip: " + ripAction.toString());
        } else if(RemoteActionManager.isCancel(intent)) {
            cancelRip(RemoteActionManager.getActionId(intent));
        }
        return Service.START_NOT_STICKY;
    }

    public static boolean isRunning() {
        return running;
    }

    private void shutdown() {
        stopSelf();
    }

    /**
     * One per rip; the handler uses the thread itself as its callback, so state changes happen
     * only in onLooperPrepared and handleMessage, both on this thread.
     */
    private class RipThread extends HandlerThread implements Handler.Callback {
        CdRipRemoteAction request;
        ProgressResponse response;

        private final int STATE_IDLE = 1;
        private final int STATE_RIPPING = 2;
        private final int STATE_RIPPED = 3;
        private final int STATE_IMPORTING = 4;
        private final int STATE_DONE = 9;
        private final int STATE_ERROR = 10;

        private int state;
        Handler handler = null;
        /**
         * Filled from MSG_ERROR arg1 and reported with the ERROR status.
         */
        private int errorResId = 0;

        public RipThread(String name, CdRipRemoteAction request, ProgressResponse response) {
            super(name);
            this.request = request;
            this.response = response;
        }

        // Returns true once the rip has reached a final state
        private boolean processState() {
            Log.i(TAG, "processState: " + state);
            // IDLE moves to RIPPING and starts the rip; a MSG_CONTINUE seen while RIPPING falls
            // through RIPPED into IMPORTING, which resets the response to NOT_STARTED at 0 for the
            // import and ejects if requested; DONE and ERROR return true, and IMPORTING has no
            // case, so it returns false and waits.
            switch (state) {
                case STATE_DONE:
                    return true;
                case STATE_IDLE:
                    state = STATE_RIPPING;
                    startRip();
                    break;
                case STATE_ERROR:
                    if (response != null) {
                        response.setItem(-1);
                        response.setProgress(-1);
                        response.setStatus(RemoteResponse.RemoteStatus.ERROR, errorResId);
                        RemoteActionManager.getInstance().newProgress(response);
                    }
                    return true;
                case STATE_RIPPING:
                    state = STATE_RIPPED;
                    // fall through
                case STATE_RIPPED:
                    state = STATE_IMPORTING;
                    response.setStatus(RemoteResponse.RemoteStatus.NOT_STARTED);
                    response.setProgress(0);
                    startImport();
                    if (request.getEject()) {
                        UsbStorage.getInstance().ejectCd();
                    }
                    break;
            }
            return false;
        }

        /**
         * The import uses the same id as the rip, so cancelSubRemoteAction on a finish targets
         * this import; its only path is the rip folder.
         */
        private void startImport() {
            ArrayList<String> paths = new ArrayList<String>();
            paths.add(getRipperFolder(request.getId()).getAbsolutePath());

            final FileOperationRemoteAction importAction = new FileOperationRemoteAction(request.getId(), "Import Ripped CD", 2, paths);
            importAction.setActionSrc(request.getActionSrc());
            importAction.setImportType(1);

            RemoteActionManager.SubRemoteActionListener importCallback = new RemoteActionManager.SubRemoteActionListener() {
                @Override
                public void onProgress(ProgressResponse progress) {
                    Log.i(TAG, "onProgress: import " + progress.getProgress());
                    // The listener only posts messages, so the state change itself happens on the
                    // rip thread.
                    if (progress.getStatus() == RemoteResponse.RemoteStatus.ERROR) {
                        Message msg = Message.obtain(null, MSG_ERROR);
                        msg.arg1 = progress.getMessageResId();
                        handler.sendMessage(msg);
                    } else if (progress.getStatus() == RemoteResponse.RemoteStatus.FINISHED) {
                        Message msg = Message.obtain(null, MSG_FINISHED);
                        handler.sendMessage(msg);
                        RemoteActionManager.getInstance().cancelSubRemoteAction(request.getId());
                    }
                }
            };
            RemoteActionManager.getInstance().addSubRemoteAction(importAction, importCallback);
            Log.i(TAG, "started Import");
        }

        private void startRip() {
            CdRipperClient.RipCdCallback callback = new CdRipperClient.RipCdCallback() {
                @Override
                public void onProgress(int error, int progress, final int item) {
                    RemoteResponse.RemoteStatus status;
                    // A nonzero error always wins; FINISHED requires item at or below 0 together
                    // with progress 100, and every other report counts as RUNNING.
                    if (error != 0) {
                        status = RemoteResponse.RemoteStatus.ERROR;
                    } else if(item <= 0 && progress == 100) {
                        status = RemoteResponse.RemoteStatus.FINISHED;
                    } else {
                        status = RemoteResponse.RemoteStatus.RUNNING;
                    }

                    int trackNum = request.getTrackNum();
                    ArrayList<CdRipperClient.CdMetadata> tracks = request.getRelease().getTracks();
                    int trackCount = tracks.size();
                    String fileName = "";
                    String stage = "";
                    // Items are 1-based track numbers; an item outside 1..trackCount leaves the
                    // name empty and the progress unscaled.
                    if (item > 0 && item <= trackCount) {
                        fileName = tracks.get(item - 1).getString("cdm.TITLE");
                        if(trackNum <= 0) {
                            stage = MusicBoxApplication.getAppContext().getString(R.string.process_stage, item, trackCount);
                            fileName += " " + stage;
                            if(trackCount > 0) {
                                // When all tracks are ripped (trackNum at or below 0), track
                                // progress is scaled to the whole disc, e.g. item 3 of 10 at 50
                                // gives (2*100+50)/10 = 25.
                                progress = ((item - 1) * 100 + progress) / trackCount;
                            }
                        }
                    }

                    response.setStatus(status);
                    response.setProgress(progress);
                    response.setItem(item);
                    response.setName(fileName);
                    RemoteActionManager.getInstance().newProgress(response);
                    if (status == RemoteResponse.RemoteStatus.FINISHED) {
                        Log.i(TAG, "about to start Import");
                        Message msg = Message.obtain(null, MSG_CONTINUE);
                        handler.sendMessage(msg);
                    } else if (status == RemoteResponse.RemoteStatus.ERROR) {
                        // A failed rip ends the task, so its folder and map entry are removed.
                        Message msg = Message.obtain(null, MSG_ERROR);
                        handler.sendMessage(msg);
                    }
                    StandbyManager.checkStandby();
                }

                @Override
                public void onError() {
                    super.onError();
                }
            };
            // The ripper writes into this rip's folder; the track number and format come unchanged
            // from the request.
            UsbStorage.getInstance().ripCd(request.getRelease(), request.getTrackNum(),
                    getRipperFolder(request.getId()), request.getFormat(), callback);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // MSG_CONTINUE leaves the state at RIPPING, so processState moves on to the import.
            switch (msg.what) {
            case MSG_CONTINUE:
                Log.i(TAG, "msg CONTINUE: ");
                break;
            case MSG_ERROR:
                state = STATE_ERROR;
                errorResId = msg.arg1;
                break;
            case MSG_FINISHED:
                state = STATE_DONE;
                break;
            }

            // On a final state the rip's folder and map entry are removed, its looper quits, and
            // the last rip to finish stops the service.
            if (processState()) {
                discardRip(request.getId());
                quit();
                if (ripThreads.isEmpty()) {
                    CdRipRemoteService.this.stopSelf();
                    CdRipRemoteService.this.shutdown();
                }
            }
            // Returning false also lets the Handler's own handleMessage run, which does nothing
            // for a plain Handler.
            return false;
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The handler must exist before processState starts the rip, because the rip and
            // import callbacks post to it.
            handler = new Handler(this);
            state = STATE_IDLE;
            processState();
        }
    }
}
