/*
 * Writes a chosen stretch of a recording into a FLAC, AAC-in-MP4 or WAV track and reports progress
 * to the remote side. The recording is a cache folder of 60-second data<N>.wav files. getData
 * gathers the timing of a track and its album neighbours from the MediaStore, the app's tracks
 * table and the record log, then proposes an edit window clamped to the recording. startSave runs
 * one SaveTask thread per request: it takes a read lock on the source track, picks the output file
 * (asking before an overwrite), logs the edit to modified_log.xml and queues a SaveQueueItem for a
 * single SaveQueueWorker, which encodes items one at a time. The worker then swaps in or keeps the
 * new file, has the media scanner index it, and a DatabaseUpdateTask may add it to the app
 * database before the save is reported finished. Each request's state lives in an OpData stored in
 * opDataMap under the action id, which is how cancel and onOverwriteAnswer reach a running save.
 */
package com.torlemex.musicbox.mediaEdit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;

import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.database.MediaDatabaseUtils;
import com.torlemex.musicbox.mediaEdit.MetadataEditor.LockType;
import com.torlemex.musicbox.mediaFormats.AacMp4Writer;
import com.torlemex.musicbox.mediaFormats.FlacMetadataEditor;
import com.torlemex.musicbox.mediaFormats.FlacMetadataEditor.FlacEncoderOutputStream;
import com.torlemex.musicbox.mediaFormats.FlacMetadataEditor.FlacInputStream;
import com.torlemex.musicbox.mediaFormats.Id3Tag;
import com.torlemex.musicbox.mediaFormats.MediaFileUtils;
import com.torlemex.musicbox.mediaFormats.WavFile;
import com.torlemex.musicbox.mediaFormats.WavFile.WavInputStream;
import com.torlemex.musicbox.mediaFormats.WavFile.WavOutputStream;
import com.torlemex.musicbox.mediaFormats.WavFile.WavRandomAccess;
import com.torlemex.musicbox.remoteactions.MusicEditRemoteAction;
import com.torlemex.musicbox.remoteactions.MusicEditRemoteAction.Op;
import com.torlemex.musicbox.remoteactions.MusicEditResponse;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteAnswer;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteQuery;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteResponse.RemoteStatus;
import com.torlemex.musicbox.utils.XmlEscaper;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance holds the shared maps, locks and save queue that all SaveTask threads, the worker
 * thread and the scanner callbacks work through.
 */
public class MusicEditManager {
    
    private final static String  LOG_TAG = "MusicEdit";
    
    /**
     * Row from the app's tracks table (DatabaseProvider.TRACKS_URI) for one track: its cache
     * folder, original path and PCM layout. lookupTrackCache returns null instead of an object
     * with an empty cacheDir or origPath.
     */
    private class TrackCacheInfo {
        
        String  cacheDir    = null;
        String  origPath    = null;
        int     bitsPerSample = 0;
        int     numChannels = 0;
        /**
         * True only when the row's demo column holds 1.
         */
        boolean demo;
        
    }
    
    /**
     * Position and length of a track inside the cache recording, held both as milliseconds and as
     * a 1-based file number plus a frame offset into that file.
     */
    private class TrackTiming {
        
        /**
         * Frames per second of the cached PCM, used to convert between milliseconds and frame
         * counts.
         */
        int frameRate   = 0;
        /**
         * 1-based, so file 1 (data1.wav) covers 0 to 59999 ms.
         */
        int fileNo      = 0;
        /**
         * Frame offset of the start inside file fileNo.
         */
        int frameNo     = 0;
        int startMs     = 0;
        int endMs       = 0;
        
        /**
         * Derives fileNo and frameNo from startMs. Example at 44100 frames/s with startMs 125500:
         * fileNo = 125500/60000 + 1 = 3, and frameNo = 5500 * 44100 / 1000 = 242550. The long cast
         * keeps the product from overflowing int at high frame rates.
         */
        void splitStartIntoFileAndFrame() {
            
            fileNo  = (startMs / MS_PER_FILE) + 1;
            frameNo = (int)((long)(startMs % MS_PER_FILE)
                                            * frameRate / 1000);
            
        }
        
        /**
         * The inverse of splitStartIntoFileAndFrame. For fileNo 3, frameNo 242550 at 44100:
         * (2*44100*60 + 242550) * 1000 / 44100 = 125500 ms. The 1L makes the whole product long.
         */
        void joinStartMs() {
        
            // Each file holds 60 s of frames
            startMs = (int)((((fileNo-1L) * frameRate * 60) + frameNo)
                                                            * 1000 / frameRate);    
            
        }
        
        /**
         * Negative when endMs is before startMs; the encoders treat a zero or negative frame count
         * as a failed save.
         */
        int durationMs() {
            return endMs - startMs;
        }
        
    }
    
    /**
     * Per-request state shared between the SaveTask thread, the worker, the scan callback,
     * DatabaseUpdateTask and the public cancel and overwrite calls. It lives in opDataMap from
     * SaveTask start until the request ends in success, error or cancel.
     */
    private class OpData {
        
        /**
         * The progress object every updateProgress and sendError call for this request mutates and
         * pushes to RemoteActionManager.
         */
        ProgressResponse                response    = null;         
        /**
         * SaveTask waits on this while an overwrite answer is pending, and setOverwriteAnswer
         * notifies it.
         */
        final Object                    monitor     = new Object();
        int                             overwriteAnswer = -1;       // -1 no answer yet, 0 no, 1 yes
        /**
         * Track number and title joined by two spaces; shown in progress rows and appended to
         * error messages.
         */
        String                          trackName   = ""; 
        /**
         * Percent done: 10 once the source metadata is copied, up to 90 by the end of encoding,
         * 100 when finished.
         */
        int                             progress    = 0;
        /**
         * Makes updateProgress add the updating-database suffix to the name while the scan and
         * database steps run.
         */
        boolean                         saved       = false;        // Encoding has finished
        /**
         * Set by cancel; checked by getReadLock's retry loop, SaveTask before queueing, the worker
         * before starting an item and the encoders before each wav file.
         */
        boolean                         cancelled   = false;
        /**
         * Cache folder of the recording, where cancelCleanUp looks for modified_log.xml.
         */
        String                          cacheDir    = "";
        /**
         * MediaStore id of the source track; key for the read and write locks and for the source
         * row in the tracks table.
         */
        long                            trackId;
        /**
         * Millisecond timestamp written into this save's modified_log.xml entry; cancelCleanUp
         * finds the entry by it.
         */
        String                          timestamp;
        /**
         * True for every edit type except EDIT_TYPE_CURRENT, whose output replaces the source file
         * instead of becoming a new track.
         */
        boolean                         addToDatabase = false;
        boolean                         demo        = false;
        /**
         * Copied into the new track's genre column by DatabaseUpdateTask.
         */
        String                          genre       ="";
         
    }


    /**
     * Everything the worker needs to encode one save, built by SaveTask once the output file and
     * timing are settled.
     */
    private class SaveQueueItem {
        
        MusicEditRemoteAction   action;
        ProgressResponse        response;
        File                    inFile;
        File                    outFile;
        InputConfig.RecordFormat      format;
        OpData                  opData;
        TrackTiming             timing;
        
    }


    /**
     * Prepares one save on its own thread and hands it to the save queue. The work is done by run,
     * which returns after queueing, so encoding happens later on the worker thread.
     */
    private class SaveTask implements Runnable {
        
        private ProgressResponse        response;
        private MusicEditRemoteAction   action;
        
        SaveTask(MusicEditRemoteAction action, ProgressResponse response) {
            
            this.action = action;
            this.response = response;
            
        }
        
        /**
         * Order matters: the OpData is registered before the read lock wait so cancel can reach
         * it, and the read lock is held from getReadLock onward. Every exit before queueing
         * releases it; once queued, the encoder or cancelCleanUp releases it.
         */
        @Override
        public void run() {
            
            Cursor                  cursor      = null;
            String                  filename    = null;
            String                  mimeType    = null;
            String                  profile     = null;
            String                  extension   = null;
            File                    srcFile;
            File                    destFile;
            OpData                  opData;
            TrackTiming             timing;
            InputConfig.RecordFormat      format;
            SaveQueueItem           saveItem;
            boolean                 addedToQueue;
            long                    trackId;
            
            Log.d(LOG_TAG, "SaveTask: " + action.getTrackTitle() + ", " + action.getTrackId());
            
            // A non-numeric id fails before any OpData exists, so only the error is sent.
            try {
                trackId = Long.parseLong(action.getTrackId());
            }
            catch (NumberFormatException e) {

                Log.e(LOG_TAG, "SaveTask NumberFormatException: " + e.getMessage());

                sendError(response, context.getString(R.string.musicEdit_saveError), 
                        action.getTrackTitle());
                return;

            }
            
            // trackName here is what every later progress row and error message shows.
            opData              = new OpData();
            opData.response     = response;
            opData.trackName    = action.getTrackNo() + "  " + action.getTrackTitle();
            opData.trackId      = trackId;
            opData.cacheDir     = action.getCacheDir();
            opData.addToDatabase =  (action.getEditType() != MusicEditFragment.EDIT_TYPE_CURRENT);
            opData.demo         = action.isDemo();
            opData.genre        = action.getGenre();
            
            // Registered under opDataLock because the worker, scan callbacks and cancel read and
            // remove entries from other threads.
            opDataLock.lock();
            
            try {
            
                opDataMap.put(action.getId(), opData);

            }
            finally {

                opDataLock.unlock();
                
            }

            // Status is still NOT_STARTED, so updateProgress shows a queuing message.
            updateProgress(opData);

            // Waits up to two minutes for the read lock. A tag-edit lock, timeout or cancel fails
            // it, and a cancelled request ends without an error message.
            if(!getReadLock(opData)) {
                
                if(!opData.cancelled) sendError(response, 
                        context.getString(R.string.musicEdit_saveError), opData.trackName);
                
                removeOpData(action.getId());

                return;

            }
            
            // Only the MIME type and file path of the source row are needed.
            String[] projection = new String[]{
                    
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATA,
                 
            };

            String[] selectionArgs = new String[] {

                action.getTrackId()

            };

            // Looks up the source by its MediaStore id; a missing row ends the save with an error
            // and releases the read lock.
            cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, 
                    projection, Media._ID + "=?" , selectionArgs, null);

            if(cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();

                filename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));

                cursor.close();

            }
            else {
                
                Log.e(LOG_TAG, "SaveTask: cursor is " + ((cursor  == null) ?"null" : "empty"));
                
                if(cursor != null) cursor.close();

                removeOpData(action.getId());

                sendError(response, context.getString(R.string.musicEdit_saveError), opData.trackName);

                releaseLock(trackId, LockType.READ);

                return;
                
            }

            // Check file
            if(filename == null) {

                Log.e(LOG_TAG, "SaveTask: filename is null");
                
                removeOpData(action.getId());

                sendError(response,  context.getString(R.string.musicEdit_saveError), opData.trackName);

                releaseLock(trackId, LockType.READ);

                return;

            }

            // The path must still name an existing regular file, since it is read for the codec
            // check and later replaced or copied from.
            srcFile = new File(filename);

            if(!srcFile.exists() || !srcFile.isFile()) {

                Log.e(LOG_TAG, "SaveTask: src file doesn't exsit - " + srcFile.getAbsolutePath());
                
                removeOpData(action.getId());

                sendError(response,  context.getString(R.string.musicEdit_saveError), opData.trackName);

                releaseLock(trackId, LockType.READ);

                return;

            }


            FileInputStream inputStream = null;

            // Reads the start of the file to tell AAC-in-MP4 apart from other MP4 content; the
            // stream is closed on both paths.
            try {

                inputStream = new FileInputStream(filename);                

                profile = MediaFileUtils.getTrackMimeType(mimeType, inputStream);

                inputStream.close();
            }
            catch(Exception e) {

                Log.e(LOG_TAG, "SaveTask codec exception: " + e.getMessage());

                // With an empty profile the isAacInMp4 test below has only the MIME type to go on.
                profile = "";

                if(inputStream != null) {

                    try {
                        inputStream.close();
                    } 
                    catch (IOException ignored) {}

                } 
            }
            
            // The source format decides both the output extension and which encoder the worker
            // runs; other types are rejected and the read lock released.
            if(MediaFileUtils.isFlac(mimeType)) {
                extension = ".flac";
                format = InputConfig.RecordFormat.FLAC;
            }
            else if(MediaFileUtils.isWav(mimeType)) {
                extension = ".wav";
                format = InputConfig.RecordFormat.WAV;
            }
            else if(MediaFileUtils.isAacInMp4(mimeType, profile)){
                extension = ".m4a";
                format = InputConfig.RecordFormat.AAC;
            }
            else {
            
                Log.e(LOG_TAG, "SaveTask: unsupported file type, " + mimeType 
                                +  " (" + profile + ")");
            
                removeOpData(action.getId());

                sendError(response,  context.getString(R.string.musicEdit_saveError), opData.trackName);

                releaseLock(trackId, LockType.READ);            

                return;
            
            }
            
            // Last cancel check before any output file is created, so a cancel here leaves nothing
            // on disk.
            if(opData.cancelled) {
                
                Log.d(LOG_TAG, "SaveTask: cancelled save for trackid " + trackId);
                
                releaseLock(trackId, LockType.READ);
                
                removeOpData(action.getId());
                
                return;
                
            }
            
            // EDIT_TYPE_CURRENT writes to a tmp<millis> file beside the source, which later
            // replaces it. Other types get a new file in the same folder named by createMusicFile
            // from the title, track and disc numbers.
            if(action.getEditType() == MusicEditFragment.EDIT_TYPE_CURRENT) 
                destFile = new File(srcFile.getParentFile(), 
                        "tmp" + String.valueOf(System.currentTimeMillis()) + extension);
            else 
                destFile = MediaFileUtils.createMusicFile(srcFile.getParent(), action.getTrackTitle(), 
                        action.getTrackNo(), action.getDiscNo(), extension);
            
            // An existing destination pauses the save until the remote side answers; the answer
            // arrives through onOverwriteAnswer, or cancel forces a no.
            if(destFile.exists()) {
                
                opData.overwriteAnswer = -1;     // No answer yet
                
                // The query carries the progress response's id; onOverwriteAnswer looks the
                // answer's id up in opDataMap.
                OverwriteRemoteQuery overwriteQ = new OverwriteRemoteQuery(response.getId(), "");
                
                RemoteActionManager.getInstance().interactionRequest(overwriteQ);
                
                // The OVERWRITE status and the full destination path let the remote side show
                // which file would be replaced.
                response.setStatus(RemoteStatus.OVERWRITE);
                response.setName(destFile.getAbsolutePath());
                
                RemoteActionManager.getInstance().newProgress(response);
                
                // The field is read again after each wake-up, so a spurious wake-up just waits
                // again. The check and wait happen while holding the monitor, so a notify cannot
                // slip in between them.
                while(opData.overwriteAnswer == -1) {
                    
                    Log.d(LOG_TAG, "SaveTask: waiting for overwite");
                    
                    synchronized(opData.monitor) {
                
                        try {
                            if(opData.overwriteAnswer == -1) opData.monitor.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                    }                    
                }
                
                // A no answer ends quietly as FINISHED at 100%, but a cancel skips that report.
                // Both release the read lock and drop the OpData.
                if(opData.overwriteAnswer != 1) {
                    
                    if(!opData.cancelled) {
                        opData.response.setStatus(RemoteStatus.FINISHED);
                        opData.progress = 100;
                        updateProgress(opData);
                    }
                    
                    removeOpData(action.getId());
                    releaseLock(trackId,  LockType.READ);
                    
                    return;
                    
                }
                else updateProgress(opData);
                    
            }
            
            // A failure here is only logged; the encoder opening the file later decides whether
            // the save fails.
            try {
                destFile.createNewFile();
            } catch (Exception e) {
                
                Log.e(LOG_TAG, "saveTask: Error creating file " 
                            + destFile.getAbsolutePath() + ", " + e.getMessage());

            }

            // Converts the requested window into a start file and frame for the encoders.
            timing = new TrackTiming();
            
            timing.startMs    = action.getStartMs();
            timing.endMs      = action.getEndMs();
            timing.frameRate  = action.getFrameRate();
            
            timing.splitStartIntoFileAndFrame();
            
            // Millisecond resolution in a fixed UK format, so the modified_log.xml entry can be
            // found again by exact text.
            opData.timestamp    = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", 
                    Locale.UK).format(Calendar.getInstance().getTime());
            
            // xmlLock serialises this log write with cancelCleanUp, which edits the same file in
            // place.
            xmlLock.lock();
            
            try {
                
                // For an in-place edit the log records the track's original path; otherwise it
                // records the new file's path.
                if(action.getEditType() == MusicEditFragment.EDIT_TYPE_CURRENT) {
                    
                    writeModifiedLog(action.getCacheDir(), action.getOrigPath(), timing, opData.timestamp);
                     
                }
                else writeModifiedLog(action.getCacheDir(), destFile.getAbsolutePath(), timing, opData.timestamp);

            }
            finally {
                
                xmlLock.unlock();
                
            }
            
            // Add to save queue
            
            saveItem            = new SaveQueueItem();
            saveItem.action     = action;
            saveItem.response   = response;
            saveItem.inFile     = srcFile;
            saveItem.outFile    = destFile;
            saveItem.format     = format;
            saveItem.opData     = opData;
            saveItem.timing     = timing;
            
            queueLock.lock();
            
            try {
                
                // A null queue means no worker is running. Creating the queue and the worker under
                // queueLock pairs with the worker nulling the queue under the same lock when it
                // exits.
                if(saveQueue == null) {
                    
                    // Holds at most 128 waiting saves; offer fails rather than blocks when full.
                    saveQueue = new LinkedBlockingQueue<>(128);
                    
                    new Thread(new SaveQueueWorker()).start();
                    
                }
                
                // nb Not blocking
                addedToQueue = saveQueue.offer(saveItem);
                
            }
            finally {
                
                queueLock.unlock();
                
            }
            
            // The queue is full, so this waits up to 60 s outside queueLock. A timeout or an
            // interrupt fails the save.
            if(!addedToQueue) {
                
                try {
                    
                    addedToQueue = saveQueue.offer(saveItem, 60, TimeUnit.SECONDS);
                    
                    if(!addedToQueue)
                        Log.e(LOG_TAG, "SaveTask: time out waiting for saveQ");
                        
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "SaveTask: InterruptedException " +  e.getMessage());
                }
                
                // The item never reached the queue, so this thread still owns the read lock and
                // the OpData entry.
                if(!addedToQueue) {
                    
                    removeOpData(action.getId());
                    
                    sendError(response, context.getString(R.string.musicEdit_saveError), opData.trackName);
                    
                    releaseLock(trackId, LockType.READ);
                    
                }
                
            }
            
        }

    }


    /**
     * Single consumer of saveQueue: encodes one item at a time and exits after 30 s with nothing
     * to do, leaving the queue null so the next SaveTask starts a fresh worker.
     */
    private class SaveQueueWorker implements Runnable {
        
        @Override
        public void run() {
            
            OpData          opData;
            SaveQueueItem   saveItem    = null;
            boolean         saveOK;
            File            fileToUse;
            
            Log.d(LOG_TAG, "Starting SaveQueueTask");
            
            // Each pass takes one item through encode, file swap and media scan; failures send
            // their own error and move on to the next item.
            for(;;) {

                // Cleared while idle so queued items show the plain queuing text.
                currentTrackName = "";
                
                try {
                    
                    // The 30-second timeout returns null and leads to the exit check below.
                    saveItem = saveQueue.poll(30, TimeUnit.SECONDS);
                    
                } catch(InterruptedException e) {
                    
                    Log.w(LOG_TAG, "SaveQueueTask: saveQ.poll InterruptedException - " + e.getMessage());
                }

                // Re-checked under queueLock so an item offered between the poll timeout and this
                // point is still processed instead of being stranded in a queue with no worker.
                if(saveItem == null) {
                    
                    queueLock.lock();

                    try {

                        if(saveQueue.size() != 0) continue;

                        saveQueue = null;

                    }
                    finally {

                        queueLock.unlock();

                    }

                    Log.d(LOG_TAG, "Exiting SaveQueueTask");

                    return;
                }

                opData = saveItem.opData;
                
                // A request cancelled while queued still holds its read lock and has an empty
                // output file, so both are cleaned up here.
                if(opData.cancelled) {
                    
                    cancelCleanUp(opData, saveItem.action.getId(), true, saveItem.outFile);
                    
                    continue;
                    
                }
                
                // updateProgress uses this name in other queued items' queuing-for message.
                currentTrackName = opData.trackName;
                
                // The first RUNNING update for this item.
                saveItem.opData.response.setStatus(RemoteStatus.RUNNING);
                updateProgress(saveItem.opData);
                
                // Update status of waiting items

                opDataLock.lock();

                try {

                    // Re-pushes every still-queued request so its message names the track now
                    // being encoded.
                    for(OpData waitingOpData : opDataMap.values())
                        if(waitingOpData.response.getStatus() == RemoteStatus.NOT_STARTED)
                            updateProgress(waitingOpData);
                }
                finally {

                    opDataLock.unlock();

                }
                
                
                // Each encoder releases the read lock itself once it has read what it needs from
                // the source.
                if(saveItem.format == InputConfig.RecordFormat.FLAC)
                    saveOK = encodeFlac(saveItem.inFile, saveItem.outFile, 
                            saveItem.action,  saveItem.opData, saveItem.timing);
                else if(saveItem.format == InputConfig.RecordFormat.AAC)
                    saveOK = encodeAac(saveItem.inFile, saveItem.outFile, 
                            saveItem.action, saveItem.opData,  saveItem.timing);                    
                else if(saveItem.format == InputConfig.RecordFormat.WAV)
                    saveOK = encodeWav(saveItem.inFile, saveItem.outFile, 
                        saveItem.action, saveItem.opData,  saveItem.timing);                    
                else {
                    
                    // Not reachable from SaveTask, which only queues the three handled formats,
                    // but it still ends the request with an error.
                    Log.e(LOG_TAG, "SaveQueueTask: unsupported file type, " + saveItem.format);

                    removeOpData(saveItem.action.getId());

                    sendError(saveItem.response,  context.getString(R.string.musicEdit_saveError), 
                            saveItem.opData.trackName);

                    continue;

                }
                
                // On success the file to scan is either the original path, now holding the new
                // audio, or the new file.
                if(saveOK) {

                    // The temp file replaces the source under a write lock so no reader sees the
                    // source missing or half-replaced.
                    if(saveItem.action.getEditType() == MusicEditFragment.EDIT_TYPE_CURRENT) {
                        
                        // A failed write lock ends the save with an error; the temp file stays
                        // where it is.
                        if(!getWriteLock(saveItem.opData.trackId)) {
                            
                            sendError(saveItem.response, 
                                    context.getString(R.string.musicEdit_saveError), 
                                    saveItem.opData.trackName);
                            
                            removeOpData(saveItem.action.getId());
                            
                            continue;
                            
                        }
                        
                        // The original is deleted first because the rename does not replace an
                        // existing file on every platform.
                        saveItem.inFile.delete();
                        
                        saveItem.outFile.renameTo(saveItem.inFile);
                        
                        releaseLock(saveItem.opData.trackId, LockType.WRITE);
                        
                        fileToUse = saveItem.inFile;
                    
                    }
                    else fileToUse = saveItem.outFile;
                    
                    // From here the progress name carries the updating-database suffix.
                    saveItem.opData.saved = true;
                    
                    updateProgress(saveItem.opData);
                    
                    // Path -> actionId, looked up again when the scan completes
                    
                    synchronized(savedPaths) {
                        // The scan callback only gets the path, so this map is how it finds the
                        // action id again.
                        savedPaths.put(fileToUse.getAbsolutePath(), saveItem.action.getId());
                    }
                    
                    // The scanner indexes the file and calls back on its own thread with the
                    // resulting content Uri, or null on failure.
                    MediaScannerConnection.scanFile(context, new String[] {fileToUse.getAbsolutePath()},
                            null,
							new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                    // With no Uri the save is reported as failed, and its entries
                                    // are removed from both maps.
                                    if(uri == null) {

                                        String failedId;

                                        synchronized(savedPaths) {
                                            failedId = savedPaths.remove(path);
                                        }

                                        OpData failedOp = removeOpData(failedId);

                                        if(failedOp != null) sendError(failedOp.response, 
                                                context.getString(R.string.musicEdit_saveError), 
                                                failedOp.trackName);
                                    }
                                    else if(uri.toString().startsWith(Media.EXTERNAL_CONTENT_URI.toString())) {

                                        // Remove from map
                                        String actionId;

                                        synchronized(savedPaths) {
                                            actionId = savedPaths.remove(path);
                                        }
                                        
                                        // The Uri points at an external MediaStore row, so
                                        // DatabaseUpdateTask can finish the request. A Uri outside
                                        // external storage leaves the entries in place and sends
                                        // no final status.
                                        new DatabaseUpdateTask(path, uri, actionId).execute(); 
                                    }
                                }
                    });
                    
                }
                else {

                    // A cancelled encode has already been cleaned up by cancelCleanUp, so only an
                    // uncancelled failure sends an error.
                    removeOpData(saveItem.action.getId());

                    if(!saveItem.opData.cancelled)
                        sendError(saveItem.response, context.getString(R.string.musicEdit_saveError), 
                                saveItem.opData.trackName);
                }
                
            }

        }
        
    }
    
    
    /**
     * Final step of a successful save: it may add the new file to the app's tracks table, then
     * marks the request FINISHED at 100%.
     */
    private class DatabaseUpdateTask extends AsyncTask<Void, Void, Void> {
        
        String  origPath;
        Uri     uri;
        OpData  opData;
        
        /**
         * Takes the OpData out of opDataMap right away, on the scan callback thread, so from here
         * this task owns it; a null result makes doInBackground return early.
         */
        DatabaseUpdateTask(String path, Uri u, String actionId) {
            origPath    = path;
            uri         = u;
            opData      = removeOpData(actionId);
        }
        
        /**
         * Runs off the UI thread because it does two content queries and an insert.
         */
        @Override
        protected Void doInBackground(Void... params) {

            if(uri == null || opData == null)  {
                
                Log.e(LOG_TAG, "DatabaseAccess: uri " + uri + ", opData " + opData);
                
                return null;
                
            }
                
            // Only a save that made a new file adds a database row; an in-place edit just
            // finishes.
            if(opData.addToDatabase) {
                
                String titleKey = "";
                
                String[] musicProjection = {

                    MediaStore.Audio.Media.TITLE_KEY
                     
                };

                // Reads the MediaStore title key of the freshly scanned file; it stays empty if
                // the row is missing.
                Cursor cursor = context.getContentResolver().query(uri, musicProjection, 
                        null, null,  null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    titleKey    = cursor.getString(cursor.getColumnIndexOrThrow(
                            MediaStore.Audio.Media.TITLE_KEY));
                }

                if(cursor != null) cursor.close();
                
                
                long trackId;
                
                try {
                    // The new track's MediaStore id is the last path segment of the scanned Uri; a
                    // non-numeric segment ends the task here, before the FINISHED status below is
                    // sent.
                    trackId = Long.valueOf(uri.getLastPathSegment());
                } catch(NumberFormatException e) {
                    return null;
                }

                // Columns copied from the source track's row so the new track keeps its PCM
                // layout, codec, mood values, artwork and demo flag.
                String[] projection = {

                        "bits_per_sample",
                        "sample_rate",
                        "num_channels",
                        "codec",
                        "mood_level_1",
                        "mood_level_2",
                        "mood_exclude",
                        "album_art_name",
                        "demo"
                };

                // The new row gets the new MediaStore id and title key, plus the genre from the
                // request.
                ContentValues   values          = new ContentValues(); 
                
                values.put("track_id", trackId);
                values.put("title_key", titleKey);
                values.put("genre", opData.genre);

                ContentResolver contentResolver = context.getContentResolver();

                // Looks up the source row by opData.trackId, which is the track the new file was
                // cut from.
                cursor = contentResolver.query(DatabaseProvider.TRACKS_URI, projection, 
                            "track_id=?",
                            new String[] {Long.toString(opData.trackId)}, null);

                if(cursor != null && cursor.getCount() > 0) {

                    cursor.moveToFirst();
                    values.put("bits_per_sample", 
                            cursor.getInt(cursor.getColumnIndexOrThrow("bits_per_sample")));
                    values.put("sample_rate", cursor.getInt(cursor.getColumnIndexOrThrow("sample_rate")));
                    values.put("num_channels", cursor.getInt(cursor.getColumnIndexOrThrow("num_channels")));
                    values.put("codec", cursor.getString(cursor.getColumnIndexOrThrow("codec")));
                    values.put("mood_level_1", cursor.getInt(cursor.getColumnIndexOrThrow("mood_level_1")));
                    values.put("mood_level_2", cursor.getInt(cursor.getColumnIndexOrThrow("mood_level_2")));
                    values.put("mood_exclude", cursor.getInt(cursor.getColumnIndexOrThrow("mood_exclude")));
                    values.put("demo", cursor.getInt(cursor.getColumnIndexOrThrow("demo")));
                    values.put("album_art_name", cursor.getString(cursor.getColumnIndexOrThrow("album_art_name")));
                    // Cache folder and original path are only set when the source row was found,
                    // together with the copied columns.
                    values.put("cahce_dir", opData.cacheDir);
                    values.put("orig_path", origPath);

                }

                if(cursor != null) cursor.close();
                 

                Log.d(LOG_TAG, "DatabaseAccess: Adding new track " + origPath 
                        + " to Acme database, with trackID " + trackId);

                // Inserted even when the source row was missing, with only track_id, title_key and
                // genre set.
                MediaDatabaseUtils.insertTrack(context, values);
            
                
            }
            
            // The same OpData can no longer be found by cancel, since it was removed from the map
            // in the constructor.
            opData.response.setStatus(RemoteStatus.FINISHED);
            opData.progress = 100;

            updateProgress(opData);
            
            return null;
            
        }     
    }
    
    
    /**
     * Longest time getReadLock and getWriteLock keep retrying before giving up.
     */
    private static final long       LOCK_TIMEOUT_NANOS      = 120000000000L; // 2 min
    /**
     * Frames gathered per encoder write; also sets the size of every encode buffer.
     */
    private static final int        BUFFER_FRAMES           = 8192; 
    /**
     * Length of each cache wav file in milliseconds; the file-number and recording-end arithmetic
     * depends on it.
     */
    private static final int        MS_PER_FILE             = 60000;
    
    /**
     * Cleared by destroy; the next getInstance then builds a fresh manager with empty maps.
     */
    private static MusicEditManager     instance            = null;

    /**
     * Action id to OpData; every access goes through opDataLock.
     */
    private HashMap<String, OpData>     opDataMap           = new HashMap<>();  
    /**
     * Every access is inside synchronized(savedPaths), since the worker writes it and scanner
     * callbacks remove from it.
     */
    private HashMap<String,String>      savedPaths          = new HashMap<>();  // Path -> actionID 
    /**
     * Fair lock serialising reads and writes of modified_log.xml.
     */
    private final ReentrantLock         xmlLock             = new ReentrantLock(true);
    /**
     * Guards creating and tearing down saveQueue so a queue is never left without a worker.
     */
    private ReentrantLock               queueLock           = new ReentrantLock(true);
    /**
     * Guards opDataMap across SaveTask threads, the worker, callbacks and cancel.
     */
    private ReentrantLock               opDataLock          = new ReentrantLock(true);
    private Context                     context;
    /**
     * Non-null only while a SaveQueueWorker is running.
     */
    private LinkedBlockingQueue<SaveQueueItem>  
                                        saveQueue           = null;
    /**
     * Empty while the worker is idle; otherwise the trackName it is encoding.
     */
    private String                      currentTrackName    = "";
                                        
                        

    /**
     * Uses the application context, so the manager does not hold on to any activity.
     */
    private MusicEditManager() {

        context = MusicBoxApplication.getAppContext();
        
    }

    
    /**
     * Builds the instance on first call and returns the same one until destroy clears it.
     */
    public static MusicEditManager getInstance() {

        if(instance == null) instance = new MusicEditManager();

        return instance;
    }

    
    /**
     * Writes the FLAC output in two stages. First it copies the source's metadata blocks, setting
     * a new total-sample count and, for new tracks, updating the Vorbis comments. Then it encodes
     * PCM from the cache wav files starting at timing.fileNo and timing.frameNo. Returns false on
     * any failure; the read lock is released once the metadata is copied, or on the metadata error
     * paths.
     */
    private boolean encodeFlac(File src, File dest, MusicEditRemoteAction action, 
            OpData opData, TrackTiming timing) {
        
        Log.v(LOG_TAG, "saveFlac: " + opData.trackName);
        
        FlacMetadataEditor       metaEditor     = new FlacMetadataEditor();  
        FlacEncoderOutputStream  flacOut        = null;
        FlacInputStream          flacIn         = null;
        WavFile                  curWavFile     = new WavFile();
        WavInputStream           curWavStream   = null;
        
        try {
           
            // Both streams belong to one FlacMetadataEditor; the output stream also encodes the
            // PCM later.
            flacOut = metaEditor.new FlacEncoderOutputStream(dest);
            flacIn  = metaEditor.new FlacInputStream(src);
            
            int     frameRateRemaining  = 0;
            int     n                   = 0;
            // 64 bytes hold the first block read, from which the channel, bit-depth and
            // sample-count bytes below are taken.
            byte[]  buffer              = new byte[64]; // Enough for streamInfo block
            int []  result              = null;
            
            
            // Copy the streaminfo block and results
            
            result = flacIn.readMetadataBlock(buffer);

                
            // The code treats bit value 8 in the returned flags as an unexpected end of input,
            // here and in every later metadata read.
            if((result[1] & 8) == 8) {

                Log.e(LOG_TAG, "saveFlac: Unexpected eof reading streaminfo");
                
                releaseLock(opData.trackId, LockType.READ);

                return false;
            }
            
            // Demo tracks are limited to 30 s
            if(opData.demo && timing.durationMs() > 30000)
            	frameRateRemaining = (int)((long)30000
            								* timing.frameRate / 1000);
            else 	                                              
            	frameRateRemaining = (int)((long)timing.durationMs() * timing.frameRate / 1000);

            // The frame count to be written goes big-endian into bytes 22 to 25 of that first
            // block, so the output header announces the trimmed length. For a 30-second demo at
            // 44100 frames/s that is 1,323,000.
            if(frameRateRemaining > 0) {

                buffer[22] = (byte)((frameRateRemaining >> 24) & 0xff);
                buffer[23] = (byte)((frameRateRemaining >> 16) & 0xff);
                buffer[24] = (byte)((frameRateRemaining >> 8) & 0xff);
                buffer[25] = (byte)(frameRateRemaining & 0xff);
                
            }
            else {
                
                Log.e(LOG_TAG, "saveFlac: framesRemaining " + frameRateRemaining 
                                + ", duration " + timing.durationMs() 
                                       + ", frameRate " + timing.frameRate);
                
                releaseLock(opData.trackId, LockType.READ);
                
                return false;
            
            }
            
            
            // result[0] is the byte count of the block just read, now written out with the new
            // count.
            flacOut.write(buffer, 0, result[0]);
                       
            // Get some useful values from the header        
            int numChannels = ((buffer[20] & 0x0e) >> 1) + 1;
            
            // Worked example for stereo 16-bit: byte 20 is 0x02 and the high nibble of byte 21 is
            // 0xF, giving ((0x02 & 0x0e) >> 1) + 1 = 2 channels and (0 << 4 | 15) + 1 = 16 bits.
            int bitsPerSample = ((buffer[20] & 0x01) << 4 | (buffer[21] & 0xf0) >> 4) + 1;
            
            // 24-bit audio gives 3 here; the buffer below still uses 4 bytes for each such sample.
            int wavBytesPerSample = bitsPerSample/8;
            
            int bytesPerFrame = wavBytesPerSample;
            
            // 3 byte samples are held in 4 bytes in the buffer
            
            if(bytesPerFrame == 3) bytesPerFrame = 4; 
            
            Log.d(LOG_TAG, "saveFlac: frameRate " + timing.frameRate + 
                    ", channels " + numChannels + ", bps " 
                        + bitsPerSample + ", framesRemaining " 
                            + frameRateRemaining);
            
            // Set up after the streaminfo bytes are written and before any later block is copied.
            flacOut.startEncoder(timing.frameRate, numChannels, bitsPerSample);
            
            int    readFrames;
            // Sized for BUFFER_FRAMES frames of every channel; for example 4 * 8192 * 2 = 65536
            // bytes for 24-bit stereo.
            byte[]   fileBuf    = new byte[bytesPerFrame * BUFFER_FRAMES * numChannels];
            boolean  lastBlock  = false;
            int      bufferedFrames = 0;
            
            // Only new tracks get their comments rewritten; an in-place edit copies every later
            // block unchanged in the loop further down.
            if(action.getEditType() != MusicEditFragment.EDIT_TYPE_CURRENT) {

                result[1] = 0;
                
                lastBlock = false;
                
                // Repeats until the reader sets flag bit 0x01, copying each stretch of blocks it
                // read on the way.
                while((result[1] & 0x01) != 0x01) {

                    // Reads blocks until it reaches comments or artwork; result[0] is the byte
                    // count and result[1] holds the flags tested below.
                    result = flacIn.readUntilCommentsOrArtwork(fileBuf, true, false);
                    
                    if((result[1] & 8) == 8) {

                        Log.e(LOG_TAG, "saveFlac: Unexpected eof. whilst looking for comments");
                        
                        releaseLock(opData.trackId, LockType.READ);

                        return false;
                    }

                    // Write out the blocks read so far
                    flacOut.write(fileBuf, 0, result[0]);

                    if((result[1] & 0x01) == 0x01) {

                        // With 0x12 set the code reads a comments block; otherwise the metadata is
                        // treated as finished.
                        if((result[1] & 0x12) == 0x12) {

                            ArrayList<String>   commentList = new ArrayList<String>();

                            if(!flacIn.readVorbisComments(commentList, fileBuf)) {

                                Log.e(LOG_TAG, "saveFlac: Error reading comments block");

                                releaseLock(opData.trackId, LockType.READ);

                                return false;
                            }

                            // Flag 0x10000 is read as this comments block being the last metadata
                            // block, and writeComments is told so.
                            lastBlock = (result[1] & 0x10000) != 0;

                            if(commentList.size() > 0) {
                                
                                // Look for values to update
                                
                                for(int i = 0; i < commentList.size(); i++) {
                                    
                                    // Only TITLE, ARTIST, TRACKNUMBER and GENRE entries already
                                    // present are replaced; absent fields are not added and other
                                    // entries pass through as they are.
                                    if(commentList.get(i).startsWith("TITLE="))
                                        commentList.set(i, "TITLE=" + action.getTrackTitle());
                                    else if(commentList.get(i).startsWith("ARTIST="))
                                        commentList.set(i, "ARTIST=" + action.getArtist());
                                    else if(commentList.get(i).startsWith("TRACKNUMBER="))
                                        commentList.set(i, "TRACKNUMBER=" + action.getTrackNo());
                                    else if(commentList.get(i).startsWith("GENRE="))
                                        commentList.set(i, "GENRE=" + action.getGenre());
                                    
                                }
                                
                                // An empty comment list writes nothing here.
                                flacOut.writeComments(commentList, lastBlock);
                             
                            }
                            
                        }
                        else lastBlock = true;
                    }
                }
            }   
            
            // Copy any remaining blocks
            
            result[1] = 0;
            
            // Copies metadata blocks as they are until lastBlock is set or the reader returns
            // flags 0x10000 and 0x01 together.
            while(!lastBlock && (result[1] & 0x10001) != 0x10001) {
                
                result = flacIn.readMetadataBlock(fileBuf);

                if((result[1] & 8) == 8) {

                    Log.e(LOG_TAG, "saveFlac: Unexpected eof.");
                    
                    releaseLock(opData.trackId, LockType.READ);

                    return false;
                }

                 flacOut.write(fileBuf, 0, result[0]);
                
            }           
            
            // The source is no longer read from here on, so the read lock is released before the
            // long encode.
            flacIn.close();
            
            flacIn = null;
            
            releaseLock(opData.trackId, LockType.READ);
            
            // 10% marks the end of the metadata stage; encoding fills 10 to 90%.
            opData.progress = 10;
            
            updateProgress(opData);
            
            // Read in the wav files one-by-one
            
            String      wavFileName;
            // Encoding starts at the window's start file and frame, and totalFrames is kept for
            // the progress percentage.
            int         fileNo          = timing.fileNo;
            int         frameNumber     = timing.frameNo;
            int         totalFrames     = frameRateRemaining;
            boolean     lastWavFile     = false;

            // Ends when enough frames are written or the last recorded file is done; any shortfall
            // is padded below.
            while(frameRateRemaining > 0 && !lastWavFile) {
                
                // Cancel is checked once per wav file, so a cancel takes effect at the next
                // 60-second boundary.
                if(opData.cancelled) {         

                    cancelCleanUp(opData, action.getId(), false, dest);
                    
                    return false;
                }
                
                // Cache files are named data<N>.wav with N counting from 1.
                wavFileName = "data" + String.valueOf(fileNo) + ".wav";
                
                // action.getLastFileNo() marks the final file, so reading never runs past the
                // recording.
                if(fileNo == action.getLastFileNo())  lastWavFile = true;
                else    lastWavFile = false;
                
                Log.v(LOG_TAG, "saveFlac: " + wavFileName + (lastWavFile ? ", last file" : ""));
                
                File wavFile = new File(action.getCacheDir(), wavFileName);
                
                // A gap in the cache files fails the save.
                if(!wavFile.exists()) {
                    
                    Log.e(LOG_TAG, "saveFlac: " + wavFile.getAbsolutePath() 
                            + " does not exist; Stopping writing " + dest.getAbsolutePath());
                    
                    return false;
                    
                }
                    
                // The stream's read buffer holds the same BUFFER_FRAMES frames in the file's own
                // sample width.
                curWavStream = curWavFile.new WavInputStream(wavFile, wavBytesPerSample * BUFFER_FRAMES * numChannels);
                
                curWavStream.readHeader(wavFile.length());

                // Frames in this file = data bytes / sample bytes / channels; e.g. 10,584,000
                // bytes of 16-bit stereo is 2,646,000 frames, 60 s at 44100.
                readFrames = curWavStream.getDataLength() / wavBytesPerSample / numChannels;
                
                // Only the first file is entered part-way; later files start at frame 0.
                if(frameNumber > 0)
                    if(curWavStream.skipBytes(frameNumber * wavBytesPerSample * numChannels) == -1) {
                        
                        curWavStream.close();
                        
                        flacOut.flush();
                        flacOut.close();
                        
                        throw new EOFException();
                    }
                
                // The chunk size is the smallest of the frames left in the file, the free room in
                // the buffer and the frames still needed.
                while(frameNumber < readFrames) {
                    
                    //Grab enough frames to fill the buffer or up to the end of the file
                    
                    if((readFrames - frameNumber) < (BUFFER_FRAMES - bufferedFrames)) 
                        n = readFrames - frameNumber;
                    else n = BUFFER_FRAMES - bufferedFrames;
                    
                    // Don't write more frames than we need
                    if(n > frameRateRemaining)
                        n = frameRateRemaining;
                    
                    // The expanded read appends at the current fill point, widening 3-byte samples
                    // to the 4-byte slots the encoder is given.
                    if(curWavStream.readPcmFramesExpanded(fileBuf, bufferedFrames * bytesPerFrame * numChannels, n) == -1) {
                       
                        curWavStream.close();
                                              
                        flacOut.flush();
                        flacOut.close();
                        
                        throw new EOFException();
                        
                    }
                                       
                    bufferedFrames += n;
                    frameNumber += n;
                    frameRateRemaining -= n;
                    
                    // The buffer is encoded when full, or early on the final chunk so no frames
                    // are left behind.
                    if(bufferedFrames == BUFFER_FRAMES || frameRateRemaining == 0) { 

                        flacOut.writeEncodedSamples(fileBuf, 0, bufferedFrames * bytesPerFrame * numChannels);
                        
                        bufferedFrames = 0;

                    }
                    
                    // Encoding covers progress from 10 to 90 %
                    n = (int)((totalFrames - frameRateRemaining) * 80L / totalFrames) + 10;
                    
                    if(n > opData.progress) {
                        
                        opData.progress = n;
                        
                        updateProgress(opData);   
                        
                    }
                    
                    // Stops mid-file once the window is filled.
                    if(frameRateRemaining == 0) break;
                    
                }
                
                curWavStream.close();
                
                // Partly filled buffer contents carry over into the next file, since
                // bufferedFrames is not reset here.
                fileNo++;
                
                frameNumber = 0;
                
            }
            
            // The recording ended before the window did, so the rest is filled with silence to
            // match the count already written in the header.
            if(frameRateRemaining > 0) {
                
            	// Shortfall in milliseconds for the log; 22050 frames at 44100 frames/s is 500 ms.
            	n = (int)(((long)frameRateRemaining * 1000) / timing.frameRate);
            	
                Log.w(LOG_TAG, "saveFlac: Finished src wav files with " 
                        + frameRateRemaining + ", frames remaining " 
                            + (n/1000) + "."   
                            + (n%1000) +"s - adding padding");
                
                // Zeroed once, since padding writes only reuse the start of the buffer.
                for(n = 0; n < fileBuf.length; n++)
                    fileBuf[n] = 0;
            	
                while(frameRateRemaining > 0) {
                
                    if(frameRateRemaining > BUFFER_FRAMES) n = BUFFER_FRAMES;
                    else n = frameRateRemaining;
                    
                    frameRateRemaining -= n;
                    flacOut.writeEncodedSamples(fileBuf, 0, n * bytesPerFrame * numChannels);
                        
                }
                
            }
            
            // Progress stays at 90 until the scan and database steps finish the request.
            flacOut.flush();
            flacOut.close();
            
            opData.progress = 90;
            
            updateProgress(opData);
                        
            
        }  
        catch(Exception e) {
            
            // Any exception, including the EOFException thrown on a short read, fails the save.
            Log.e(LOG_TAG, "saveFlac exception: " + e);
            
            e.printStackTrace();
            
            return false;

            
        } finally {
            
            // Closes whatever is still open; streams closed earlier are set to null or closed
            // again here.
            if(flacIn != null) {
                
                try {
                    flacIn.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
                
            }
            
            if(flacOut != null) {
                
                try {
                    flacOut.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
                
            }
            
            if(curWavStream != null) {
                
                try {
                    curWavStream.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
                
            }
            
        }
        
        Log.d(LOG_TAG, "saveFlac: finshed writing out " + dest.getAbsolutePath());
        
        return true;
            
        
    }

    
    /**
     * Writes an AAC-in-MP4 output: the header is built from the request's tags plus boxes copied
     * from the source file, then 16-bit PCM from the cache wav files is passed to writePcm16.
     * Returns false on failure, and the read lock is released exactly once via readLockHeld.
     */
    private boolean encodeAac(File src, File dest, MusicEditRemoteAction action, 
            OpData opData, TrackTiming timing) {
        
        
        Log.v(LOG_TAG, "saveAac: " + opData.trackName + " (" + src.getName()
                    + " -> " + dest.getName() + ")");
        
        WavFile                     curWavFile      = new WavFile();
        int                         fileNumber      = timing.fileNo;
        int                         framesRemaining = 0;
        AacMp4Writer                mp4Out          = null;
        AacMp4Writer                srcMP4          = null;
        String                      wavFileName     = null;
        File                        wavFile         = null;
        WavInputStream              curWavStream    = null;
        boolean                     lastWavFile     = false;
        int                         readFrames;
        int                         frameOffset;
        int                         frameCount;
        int                         bufferedFrames;
        int                         totalFrames;
        int                         bytesPerSample;
        int                         channelBufferSize;
        byte[]                      buffer;
        // Tracks whether this method still owes the read-lock release, so the finally block
        // releases it only on paths that left before the normal release.
        boolean                     readLockHeld    = true;
        
        try {
  
            // Demo tracks are limited to 30 s
        	if(opData.demo && timing.durationMs() > 30000)
        		framesRemaining = (int)((long)30000
        				* timing.frameRate / 1000);
        	else
        		framesRemaining = (int)((long)timing.durationMs() * timing.frameRate / 1000);
            
            // Same window and demo limit as encodeFlac; no output is opened for an empty window.
            if(framesRemaining <= 0) {
                
                Log.e(LOG_TAG, "saveAac: framesRemaining " + framesRemaining 
                        + ", duration " + timing.durationMs() 
                               + ", frameRate " + timing.frameRate);
                
                return false;
            
            }
            
            // The source is opened only to read its metadata boxes for the new header.
            srcMP4  = new AacMp4Writer(src);
            mp4Out  = new AacMp4Writer(dest);
            
            srcMP4.readMetadata();
            
            // The header gets the frame rate, the layout reported by the request, a 320000 bit
            // rate, the edited tags and the window's duration, and is written before any sample.
            mp4Out.writeHeader(timing.frameRate, action.getNumChannels(), action.getBitsPerSample(), 
                    320000, action.getTrackTitle(), 
                    action.getArtist(), action.getGenre(), action.getTrackNo(),  timing.durationMs(), srcMP4.getBoxes());
                     
            srcMP4.close();
            
            srcMP4 = null;
            // Cleared before the release so an exception in releaseLock or later cannot lead to a
            // second release in finally.
            readLockHeld = false;
            
            releaseLock(opData.trackId, LockType.READ);
            
            opData.progress = 10;
            
            updateProgress(opData);
            
            // Sample width in bytes from the request rather than the file header; e.g. 16 bits
            // gives 2.
            bytesPerSample      = action.getBitsPerSample() / 8;
            
            channelBufferSize   = bytesPerSample * BUFFER_FRAMES;
            
            // Holds BUFFER_FRAMES frames for all channels; 2 * 8192 * 2 = 32768 bytes for 16-bit
            // stereo.
            buffer      = new byte[channelBufferSize * action.getNumChannels()];

            // Frame offset into the current wav file; only the first file starts past 0.
            frameOffset = timing.frameNo;
            
            totalFrames = framesRemaining;
            
            bufferedFrames  = 0;
            
            // Same file walk as encodeFlac: one data<N>.wav per pass, a cancel check at each, and
            // a stop after the last recorded file.
            while(framesRemaining > 0 && !lastWavFile) {
                
                if(opData.cancelled) {
                    
                    cancelCleanUp(opData, action.getId(), false, dest);
                    
                    return false;
                    
                }
                
                wavFileName = "data" + String.valueOf(fileNumber) + ".wav";
                
                if(fileNumber == action.getLastFileNo())  lastWavFile = true;
                else    lastWavFile = false;
                
                Log.v(LOG_TAG, "saveAac: " + wavFileName + (lastWavFile ? ", last file" : ""));
                
                wavFile             = new File(action.getCacheDir(), wavFileName);
                
                if(!wavFile.exists()) {
                    
                    Log.e(LOG_TAG, "saveAac: " + wavFile.getAbsolutePath() 
                            + " does not exist; Stopping writing " 
                                + dest.getAbsolutePath());
                    
                    return false;
             
                }
                    
                curWavStream = curWavFile.new WavInputStream(wavFile, 
                        action.getNumChannels() * channelBufferSize);
                
                curWavStream.readHeader(wavFile.length());
                
                readFrames = curWavStream.getDataLength()
                                    / bytesPerSample / action.getNumChannels();
                
                if(frameOffset > 0)
                    if(curWavStream.skipBytes(frameOffset * bytesPerSample 
                            * action.getNumChannels()) == -1) {
                        
                        curWavStream.close();
                        
                        mp4Out.flush();
                        mp4Out.close();
                        
                        throw new EOFException();
                    }
                
                while(frameOffset < readFrames) {
                    
                    //Grab enough frames to fill the buffer or up to the end of the file
                    
                    if((readFrames - frameOffset) < (BUFFER_FRAMES - bufferedFrames)) 
                        frameCount = readFrames - frameOffset;
                    else 
                        frameCount = BUFFER_FRAMES - bufferedFrames;
                    
                    // Don't write more frames than we need
                    if(frameCount > framesRemaining) 
                        frameCount = framesRemaining;
                    
                    // Plain PCM read at the buffer's fill point, without the widening encodeFlac
                    // uses.
                    if(curWavStream.readPcm(buffer, bufferedFrames * bytesPerSample 
                            * action.getNumChannels(), frameCount) == -1) {
                       
                        curWavStream.close();
                        
                        mp4Out.flush();
                        mp4Out.close();
                        
                        throw new EOFException();
                        
                    }
                    
                    bufferedFrames += frameCount;
                    frameOffset += frameCount;
                    framesRemaining -= frameCount;
                    
                    if(bufferedFrames == BUFFER_FRAMES || framesRemaining == 0) { 

                        // The buffer is handed over when full or on the last chunk of the window.
                        mp4Out.writePcm16(buffer, 0, bufferedFrames * bytesPerSample
                                                                    * action.getNumChannels());
                        
                        bufferedFrames = 0;
                        
                    }
                    
                    // Encoding covers progress from 10 to 90 %
                    frameCount = (int)((totalFrames - framesRemaining) * 80L / totalFrames) + 10;
                    
                    if(frameCount > opData.progress) {
                        
                        opData.progress = frameCount;
                        
                        updateProgress(opData);   
                        
                    }
                    
                    if(framesRemaining == 0) break;
                    
                }
                
                curWavStream.close();
                
                frameOffset = 0;
                             
                fileNumber++;
                
            }
            
            // Missing recorded frames are written as silence so the output runs the full window
            // length given in the header.
            if(framesRemaining > 0) {
                
            	frameCount = (int)(((long)framesRemaining * 1000) / timing.frameRate);
            	
                Log.w(LOG_TAG, "saveAac: Finished src wav files with " 
                        + framesRemaining + ", frames remaining " 
                            + (frameCount/1000) + "."   
                            + (frameCount%1000) +"s - adding padding");
                
                for(frameCount = 0; frameCount < buffer.length; frameCount++)
                    buffer[frameCount] = 0;
            	
                while(framesRemaining > 0) {
                
                    if(framesRemaining > BUFFER_FRAMES) frameCount = BUFFER_FRAMES;
                    else frameCount = framesRemaining;
                    
                    framesRemaining -= frameCount;
                    mp4Out.writePcm16(buffer, 0, frameCount * bytesPerSample * action.getNumChannels());
                        
                }
                
            }
            
            mp4Out.flush();
            mp4Out.close();
            
            opData.progress = 90;
            
            updateProgress(opData);
              
        }
            
        catch(Exception e) {
            
            Log.e(LOG_TAG, "saveAac exception: " + e.getMessage());
           
            e.printStackTrace();
            
            return false;

            
        } finally {
            
            if(srcMP4 != null) {
             
                try {
                    srcMP4.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
            
            // Only reached with readLockHeld true when the method left before the source was
            // closed.
            if(readLockHeld) releaseLock(opData.trackId, LockType.READ);
            
            if(mp4Out != null) {
                
                try {
                    mp4Out.close();
                } 
                catch (IOException ee) {
                    ee.printStackTrace();
                }
            }

            if(curWavStream != null) {
                
                try {
                    curWavStream.close();
                } 
                catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
        }
        
        Log.d(LOG_TAG, "saveAac: finshed writing out " + dest.getAbsolutePath());
        
        return true;

    }


    /**
     * Writes a WAV output: headers built from the edited tags plus album, band, part-of-set and
     * picture from the source's ID3 data, then raw PCM copied from the cache wav files. Returns
     * false on failure and releases the read lock once via readLockHeld.
     */
    private boolean encodeWav(File src, File dest, MusicEditRemoteAction action, 
            OpData opData, TrackTiming timing) {
        
        Log.v(LOG_TAG, "saveWav: " + opData.trackName + " (" + src.getName()
                + " -> " + dest.getName() + ")");
    
            WavFile                 curWavFile      = new WavFile();
            int                     fileNumber      = timing.fileNo;
            int                     framesRemaining = 0;
            WavOutputStream         wavOut          = null;
            WavRandomAccess         srcWav          = null;
            String                  wavFileName     = null;
            File                    wavFile         = null;
            WavInputStream          curWavStream    = null;
            boolean                 lastWavFile     = false;
            int                     readFrames;
            int                     frameOffset;
            int                     frameCount;
            int                     bufferedFrames;
            int                     totalFrames;
            int                     bytesPerSample;
            int                     channelBufferSize;
            int                     bufferSize;
            byte[]                  buffer;
            boolean                 readLockHeld    = true;
        
        try {
            
            // Demo tracks are limited to 30 s
            if(opData.demo && timing.durationMs() > 30000)
                framesRemaining = (int)((long)30000
                                * timing.frameRate / 1000);
            else 
            
                framesRemaining = (int)((long)timing.durationMs() * timing.frameRate / 1000);
            
            if(framesRemaining <= 0) {
                
                Log.e(LOG_TAG, "saveAac: framesRemaining " + framesRemaining 
                        + ", duration " + timing.durationMs() 
                               + ", frameRate " + timing.frameRate);
                
                return false;
            
            }
        
            // Sample width, layout and frame rate come from the request, so the output shares the
            // cache files' PCM format.
            bytesPerSample = action.getBitsPerSample() / 8;
            
            channelBufferSize = bytesPerSample * BUFFER_FRAMES;
            
            bufferSize = action.getNumChannels() * channelBufferSize;
            
            buffer = new byte[bufferSize];
            
            // The source is opened only to read its ID3 metadata.
            srcWav = curWavFile.new WavRandomAccess(src);
            
            wavOut = curWavFile.new WavOutputStream(dest, bufferSize);
            
            // Reads the source metadata, with true as the argument, before the output headers are
            // written.
            srcWav.readMetadata(true);
            
            Id3Tag tags = srcWav.getMetadata();
            
            // The header is told the full frame count now, so the sample loop and the padding
            // below must write exactly framesRemaining frames.
            wavOut.writeHeadersWithRawTags(timing.frameRate, action.getNumChannels(), 
                    action.getBitsPerSample(), framesRemaining, action.getTrackTitle(),
                    action.getArtist(), tags.getAlbum(), tags.getBand(), "", 
                    action.getGenre(), "", tags.getPartOfSet(), action.getTrackNo(), timing.durationMs(), 
                    tags.getPicture());
            
            srcWav.close();
            
            srcWav = null;
            readLockHeld = false;
            
            // The source is closed first, so the read lock is not needed for the long copy.
            releaseLock(opData.trackId, LockType.READ);
            
            opData.progress = 10;
            
            updateProgress(opData);
            
            // Copying starts part-way into the first wav file and at frame 0 in the others.
            frameOffset = timing.frameNo;
            
            totalFrames = framesRemaining;
            
            bufferedFrames = 0;
            
            while(framesRemaining > 0 && !lastWavFile) {
                
                if(opData.cancelled) {
                    
                    cancelCleanUp(opData, action.getId(), false, dest);
                    
                    return false;
                    
                }
                                
                wavFileName = "data" + String.valueOf(fileNumber) + ".wav";
                
                if(fileNumber == action.getLastFileNo())  lastWavFile = true;
                else    lastWavFile = false;
                
                Log.v(LOG_TAG, "saveAac: " + wavFileName + (lastWavFile ? ", last file" : ""));
                
                wavFile = new File(action.getCacheDir(), wavFileName);
                
                if(!wavFile.exists()) {
                    
                    Log.e(LOG_TAG, "saveAac: " + wavFile.getAbsolutePath() 
                            + " does not exist; Stopping writing " 
                                + dest.getAbsolutePath());
                    
                    return false;
             
                }
                    
                curWavStream = curWavFile.new WavInputStream(wavFile, 
                        action.getNumChannels() * channelBufferSize);
                
                curWavStream.readHeader(wavFile.length());
                
                readFrames = curWavStream.getDataLength()
                                    / bytesPerSample / action.getNumChannels();
                
                if(frameOffset > 0)
                    if(curWavStream.skipBytes(frameOffset * bytesPerSample 
                            * action.getNumChannels()) == -1) {
                        
                        curWavStream.close();
                        
                        wavOut.flush();
                        wavOut.close();
                        
                        throw new EOFException();
                        
                    }
                
                while(frameOffset < readFrames) {
                    
                    //Grab enough frames to fill the buffer or up to the end of the file
                    
                    if((readFrames - frameOffset) < (BUFFER_FRAMES - bufferedFrames)) 
                        frameCount = readFrames - frameOffset;
                    else 
                        frameCount = BUFFER_FRAMES - bufferedFrames;
                    
                    // Don't write more frames than we need
                    if(frameCount > framesRemaining) 
                        frameCount = framesRemaining;
                    
                    if(curWavStream.readPcm(buffer, bufferedFrames * bytesPerSample 
                            * action.getNumChannels(), frameCount) == -1) {
                       
                        curWavStream.close();
                        
                        wavOut.flush();
                        wavOut.close();
                        
                        throw new EOFException();
                        
                    }
                    
                    bufferedFrames += frameCount;
                    frameOffset += frameCount;
                    framesRemaining -= frameCount;
                    
                    if(bufferedFrames == BUFFER_FRAMES || framesRemaining == 0) { 
                        
                        // Samples are copied without re-encoding.
                        wavOut.writeRawSamples(buffer, 0, bufferedFrames * bytesPerSample
                                                                    * action.getNumChannels());
                        
                        bufferedFrames = 0;
                        
                    }
                    
                    // Encoding covers progress from 10 to 90 %
                    frameCount = (int)((totalFrames - framesRemaining) * 80L / totalFrames) + 10;
                    
                    if(frameCount > opData.progress) {
                        
                        opData.progress = frameCount;
                        
                        updateProgress(opData);   
                        
                    }
                    
                    if(framesRemaining == 0) break;
                    
                }
                
                curWavStream.close();
                
                frameOffset = 0;
                             
                fileNumber++;
                
            }
            
            // Zero frames make up any shortfall so the data length matches the frame count in the
            // header.
            if(framesRemaining > 0) {
                
            	frameCount = (int)(((long)framesRemaining * 1000) / timing.frameRate);
            	
                Log.w(LOG_TAG, "saveAac: Finished src wav files with " 
                        + framesRemaining + ", frames remaining " 
                            + (frameCount/1000) + "."   
                            + (frameCount%1000) +"s - adding padding");
                
                for(frameCount = 0; frameCount < buffer.length; frameCount++)
                    buffer[frameCount] = 0;
            	
                while(framesRemaining > 0) {
                
                    if(framesRemaining > BUFFER_FRAMES) frameCount = BUFFER_FRAMES;
                    else frameCount = framesRemaining;
                    
                    framesRemaining -= frameCount;
                    wavOut.writeRawSamples(buffer, 0, frameCount * bytesPerSample 
                                                                * action.getNumChannels());
                        
                }
                
            }
            
            wavOut.flush();
            wavOut.close();
            
            opData.progress = 90;
            
            updateProgress(opData);
              
        }
            
        catch(Exception e) {
            
            Log.e(LOG_TAG, "saveAac exception: " + e.getMessage());
           
            e.printStackTrace();
        
            return false;

            
        } finally {
            
            if(srcWav != null)
                try {
                    srcWav.close();
                } 
                catch (IOException ee) {
                    ee.printStackTrace();
                }
                
            // Releases the read lock only if the method left before the normal release.
            if(readLockHeld) releaseLock(opData.trackId, LockType.READ);
            
            if(wavOut != null) {
                
                try {
                    wavOut.close();
                } 
                catch (IOException ee) {
                    ee.printStackTrace();
                }
            }

            if(curWavStream != null) {
                
                try {
                    curWavStream.close();
                } 
                catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
            
        }
        
        Log.d(LOG_TAG, "saveAac: finshed writing out " + dest.getAbsolutePath());
        
        return true;

    }

    
    /**
     * Undoes a cancelled save: drops its OpData, releases the read lock when asked, deletes the
     * output file and marks its modified_log.xml entry as cancelled. releaseReadLock is true only
     * when no encoder ran, since each encoder has already released the lock by the time it sees
     * the cancel.
     */
    private void cancelCleanUp(OpData data, String actionId, boolean releaseReadLock, File outFile) {
        
        Log.v(LOG_TAG, "cancelCleanUp: " + data.trackName + " (" + data.trackId + "), " 
                + releaseReadLock + ", " + outFile.getAbsolutePath());
              
        // Removed first so no later progress or error is reported for this request.
        removeOpData(actionId);
        
        //Release read lock 
        
        if(releaseReadLock) releaseLock(data.trackId, LockType.READ);
        
        // Deletes the partly written output, or the empty file SaveTask created.
        if(outFile.exists()) outFile.delete();
        
        // The same cache-folder file that writeModifiedLog appended this save's entry to.
        File xmlFile = new File(data.cacheDir, "modified_log.xml");

        if(!xmlFile.exists()) {
            
            Log.e(LOG_TAG, "cancelCleanUp: " + xmlFile.getAbsolutePath() 
                    + " does not exist");
                     
            return;
            
        }
        
        // Held across the scan and in-place write so writeModifiedLog cannot move the entry
        // meanwhile.
        xmlLock.lock();
        
        RandomAccessFile    xmlRAF      = null;
        
        try {
        
            xmlRAF = new RandomAccessFile(xmlFile, "rw");
        
            long        pathPos     = 0;
            long        prevPos     = 0;
            String      current;
            boolean     foundEntry  = false;
              
            // Reads line by line, remembering where the latest path= line starts, until the line
            // holding this save's timestamp is found.
            while(((current = xmlRAF.readLine()) != null) && !foundEntry)  {

                // prevPos is the file offset before the current line was read, which is the start
                // of this path= line.
                if(current.trim().startsWith("path="))
                    pathPos = prevPos;

                if(current.trim().startsWith("timestamp=\"" + data.timestamp)) 
                    foundEntry = true;            
                else  prevPos = xmlRAF.getFilePointer();
            }    

            // Matching by the full timestamp picks this save's entry even when the same path
            // appears in several entries.
            if(foundEntry) {

                Log.d(LOG_TAG, "cancelCleanUp: Found entry for " + data.trackName 
                        + ", " + data.timestamp);
                
                String outPath = "path=\"cancelled";
                
                // Writes over the start of the path line without changing the file length. For
                // example path="/sdcard/x.flac" becomes path="cancelled.flac", since the 15 new
                // bytes replace the first 15.
                xmlRAF.seek(pathPos);
                
                xmlRAF.write(outPath.getBytes("UTF-8"));
                
            }         
            else Log.w(LOG_TAG, "cancelCleanUp: Didn't find entry for " + data.trackName 
                    + ", " + data.timestamp);

        }            
        catch (Exception e) {

            Log.e(LOG_TAG, "cancelCleanUp exception: " + e.getMessage());

        }
        finally {

            if(xmlRAF != null) {
                try {
                    xmlRAF.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "cancelCleanUp: RandomAccessFile close exception " 
                                    + e.getMessage());

                }
            }

            xmlLock.unlock();

        }
        
    }
    

    /**
     * Polls for a read lock every 500 ms for up to LOCK_TIMEOUT_NANOS. Returns true only when
     * MetadataEditor grants READ; a TAG lock or any exception fails at once, and a cancel stops
     * the waiting early.
     */
    private boolean getReadLock(OpData opData) {
        
        long                timeOut         = System.nanoTime() + LOCK_TIMEOUT_NANOS;
        LockType            lock;
        
        try {
        
            // lockTrack reports the lock state it ended in; only READ counts as success.
            lock = MetadataEditor.peekInstance().lockTrack(opData.trackId, LockType.READ);

            //TODO Could add way of affecting timeout whilst waiting
            while(lock != LockType.READ && lock != LockType.TAG 
                    && System.nanoTime() < timeOut) {
                
                // Two minutes of 500 ms sleeps allows about 240 retries.
                SystemClock.sleep(500); 
              
                // Checked after each sleep so a cancel ends the wait within about half a second.
                if(opData.cancelled) break;
                
                lock = MetadataEditor.peekInstance().lockTrack(opData.trackId, LockType.READ);
               
            }

            // A TAG result ends the loop right away and is reported as a failure instead of being
            // waited on.
            if(lock == LockType.TAG) {

                Log.e(LOG_TAG, "getReadLock: trackId " + opData.trackId 
                        + " is locked for tag editing");

                return false;

            }
            else if(lock != LockType.READ && opData.cancelled) {

                Log.e(LOG_TAG, "getReadLock: trackId " + opData.trackId 
                        + " cancelled, lockState " + lock);

                return false;

            }
            else if(lock != LockType.READ) {

                Log.e(LOG_TAG, "getReadLock: trackId " + opData.trackId 
                        + " timeout waiting for read lock, lockState " + lock);
                
                return false;
            }
        }
        catch(Exception e) {
            
            Log.e(LOG_TAG, "getReadLock exception: " + e.getMessage());
            
            return false;
            
        }
        
        return true;
        
    }
    

    /**
     * Same polling as getReadLock but for WRITE, with no cancel check. It is only called by the
     * worker just before the temp file replaces the source.
     */
    private boolean getWriteLock(long trackId) {
        
        long                timeOut         = System.nanoTime() + LOCK_TIMEOUT_NANOS;
        LockType            lock;
        
        try {
        
            lock = MetadataEditor.peekInstance().lockTrack(trackId, LockType.WRITE);

            //TODO Could add way of affecting timeout whilst waiting
            while(lock != LockType.WRITE && lock != LockType.TAG 
                    && System.nanoTime() < timeOut) {
                
                SystemClock.sleep(500); 
              
                lock = MetadataEditor.peekInstance().lockTrack(trackId, LockType.WRITE);
               
            }

            if(lock == LockType.TAG) {

                Log.e(LOG_TAG, "getWriteLock: trackId " + trackId 
                        + " is locked for tag editing");

                return false;

            }
            else if(lock != LockType.WRITE) {

                Log.e(LOG_TAG, "getWriteLock: trackId " + trackId 
                        + " timeout waiting for write lock, lockState " + lock);
                
                return false;
            }
        }
        catch(Exception e) {
            
            Log.e(LOG_TAG, "getWriteLock exception: " + e.getMessage());
            
            return false;
            
        }
        
        return true;
        
    }

    
    /**
     * Marks the response as ERROR with the message and name joined by two spaces, then pushes it.
     */
    private void sendError(ProgressResponse response, String error, String name) {
        
        response.setStatus(RemoteStatus.ERROR);
        response.setMsg(error + "  " + name);

        RemoteActionManager.getInstance().newProgress(response);

    }

    
    /**
     * Reads the cache folder, original path, bit depth, channel count and demo flag from the app's
     * tracks table for one MediaStore id. Returns null when the row is missing or either string is
     * null or empty.
     */
    private TrackCacheInfo lookupTrackCache(String trackId) { 
        
        TrackCacheInfo data = new TrackCacheInfo();
        
        Cursor cursor = null;
        
        String[] projection = new String[] {

                "cahce_dir",
                "orig_path",
                "bits_per_sample",
                "num_channels",
                "demo"
        };
        
        String[] selectionArgs = new String[] {
                
                trackId
        };
        
        // The tracks table is keyed by the MediaStore track id as text.
        cursor = context.getContentResolver().query(DatabaseProvider.TRACKS_URI, projection, 
                "track_id=?" , selectionArgs, null);

        if(cursor == null || cursor.getCount() <= 0) {
            
            if(cursor != null) cursor.close(); 
            
            Log.e(LOG_TAG, "trackLookupAcme: null/empty cursor looking in Acme database"); 
            
        }
        else {
        
            cursor.moveToFirst();

            data.cacheDir       = cursor.getString(cursor.getColumnIndex("cahce_dir"));
            data.origPath       = cursor.getString(cursor.getColumnIndex("orig_path"));
            data.bitsPerSample  = cursor.getInt(cursor.getColumnIndex("bits_per_sample"));
            data.numChannels    = cursor.getInt(cursor.getColumnIndex("num_channels"));
            // Only the value 1 counts as demo.
            data.demo			=  (cursor.getInt(cursor.getColumnIndex("demo")) == 1);

            cursor.close();
        }
        
        // Both paths are needed to read the record log and find the cache files, so either missing
        // gives null.
        if(data.cacheDir == null || data.cacheDir.isEmpty() || data.origPath == null 
                || data.origPath.isEmpty()) {
            
            Log.e(LOG_TAG, "trackLookupAcme: cacheDir/origPath null/empty");
            
            return null;
        }
        
        return data;
        
    }
    
    
    /**
     * Any exception, including one from peekInstance, is only logged, so callers on error paths
     * carry on.
     */
    private void releaseLock(long trackId, LockType lockType) {
        
        try  {

            MetadataEditor metadataEditor = MetadataEditor.peekInstance();

            metadataEditor.unlockTrack(trackId, lockType);

        }
        catch(Exception e) {

            Log.e(LOG_TAG, "unlock exception: " + e.getMessage());

        }
        
    }
    
   
    /**
     * Fills in the response's name, extras and percent for its current status, then always pushes
     * it to RemoteActionManager.
     */
    private void updateProgress(OpData opData) {

        // Queued: the extras explain the wait, naming the track being encoded when there is one.
        if(opData.response.getStatus() == RemoteStatus.NOT_STARTED) {
            
            ArrayList<String> extras = new ArrayList<String>();
            
            if(currentTrackName.isEmpty()) 
                extras.add(context.getString(R.string.musicEdit_queuing));
            else 
                extras.add(context.getString(R.string.musicEdit_queuingFor, currentTrackName));
            
            opData.response.setExtras(extras);
            opData.response.setName(opData.trackName);
            opData.response.setProgress(opData.progress);
            opData.response.setProgLeft(opData.progress + "%");
            
        }   
        else if(opData.response.getStatus() == RemoteStatus.RUNNING) {
            
            // Running: extras are cleared so the queuing text does not linger.
            opData.response.setExtras(null);
            
            if(opData.saved) opData.response.setName(opData.trackName 
                    + " - " + context.getString(R.string.updatingDatabase));
            else opData.response.setName(opData.trackName);
                
            opData.response.setProgress(opData.progress);
            opData.response.setProgLeft(opData.progress + "%");
            
        }
        else if(opData.response.getStatus() == RemoteStatus.FINISHED) {
            
            // Finished always shows 100 whatever opData.progress holds.
            opData.response.setName(opData.trackName);
            opData.response.setProgress(100);
            opData.response.setProgLeft("100%");
            
        }  
        else Log.e(LOG_TAG, "updateProgress: Unexpected status "  
                + opData.response.getStatus() + " for " + opData.trackName);
        
        RemoteActionManager.getInstance().newProgress(opData.response);    

    }
    

    /**
     * Adds one Track element for a save to the cache folder's modified_log.xml, creating the file
     * with its root element when missing. The caller holds xmlLock.
     */
    private void writeModifiedLog(String cacheDir, String path, TrackTiming timing, String timeStamp) {
        
        Boolean     fileIsNew;
        String      outStr;
        File        xmlFile;
        long        pos;
        
        xmlFile = new File(cacheDir, "modified_log.xml");
        
        // Checked before the RandomAccessFile below creates the file.
        fileIsNew = !xmlFile.exists();
        
        StringBuilder   str = new StringBuilder();
        
        // Create xml if necessary
        if(fileIsNew) {
            
            str.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            str.append(System.getProperty("line.separator"));
            str.append("<ModifiedFiles>");
            str.append(System.getProperty("line.separator"));
            
        }

        // Each attribute sits on its own line, which lets cancelCleanUp find the path= and
        // timestamp= lines with readLine.
        str.append("<Track");
        str.append(System.getProperty("line.separator"));
        str.append("path=\"" + XmlEscaper.escape(path) + "\"");
        str.append(System.getProperty("line.separator"));
        str.append("fileNo=\"" + XmlEscaper.escape(Integer.toString(timing.fileNo)) + "\"");
        str.append(System.getProperty("line.separator"));
        str.append("frameNo=\"" + XmlEscaper.escape(Integer.toString(timing.frameNo)) + "\"");
        str.append(System.getProperty("line.separator"));
        // The offset within the start file in ms; e.g. a start of 125500 gives 5500.
        str.append("offsetMs=\"" + XmlEscaper.escape(Integer.toString(timing.startMs % MS_PER_FILE)) + "\"");
        str.append(System.getProperty("line.separator"));
        str.append("duration=\"" + XmlEscaper.escape(Integer.toString(timing.durationMs())) + "\"");
        str.append(System.getProperty("line.separator"));
        str.append("timestamp=\"" + XmlEscaper.escape(timeStamp) + "\"");
	    str.append(" />");
	    str.append(System.getProperty("line.separator"));

	    // The closing root tag is appended every time; for an existing file the new text
	    // overwrites the old closing tag.
	    str.append("</ModifiedFiles>");
	    str.append(System.getProperty("line.separator"));
	        
	    outStr = str.toString();
   
	    RandomAccessFile    xmlRAF = null;
	    
	    try {
	        
	        xmlRAF = new RandomAccessFile(xmlFile, "rw");
	        
            //Position to insert before the closing element tag
            if(!fileIsNew) {

                String      current;
                long        prevPos = 0;
                boolean     foundEntry = false;

                // Finds where the line starting with </ModifiedFiles> begins; without such a line
                // prevPos ends at the end of the file and the text is appended.
                while(((current = xmlRAF.readLine()) != null) && !foundEntry) {

                    if(current.trim().startsWith("</ModifiedFiles>"))
                        foundEntry = true;
                    else prevPos = xmlRAF.getFilePointer();

                }

                pos = prevPos;

                xmlRAF.seek(pos);

            }

            // The new entry is longer than the closing tag it overwrites, so the file ends with
            // the new entry and one closing tag.
            xmlRAF.write(outStr.getBytes("UTF-8"));
        
	    } catch (Exception e) {
	        
	        Log.e(LOG_TAG, "writeXml exception: " + e.getMessage());

	    }
        finally {
            
            if(xmlRAF != null) {
                
                try {
                    xmlRAF.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "writeXml: RandomAccessFile close exception " + e.getMessage());
                }
                
            }
            
        }
        
    }

    
    /**
     * Entry point for the remote side's overwrite reply; an id with no waiting request is only
     * logged.
     */
    public void onOverwriteAnswer(OverwriteRemoteAnswer answer) {
        
        OpData opData;
        
        Log.d(LOG_TAG, "overwriteAnswer: id " + answer.getId());

        opData = getOpData(answer.getId());
        
        if(opData != null) setOverwriteAnswer(opData, answer.getOverwrite());
        else Log.w(LOG_TAG, "overwriteAnswer: Couldn't find opDataMap entry for id " 
                    + answer.getId());
        
    }
    
    
    /**
     * Stores 1 for overwrite and 0 otherwise, then wakes the SaveTask waiting in its overwrite
     * loop.
     */
    private void setOverwriteAnswer(OpData opData, boolean overwrite) {
        
        if(opData == null) return;
        
        if(overwrite) opData.overwriteAnswer = 1;
        else opData.overwriteAnswer = 0;
            
        // notify wakes one thread, enough since only the request's own SaveTask waits on this
        // monitor.
        synchronized(opData.monitor) {

            opData.monitor.notify();   

        }
        
    }
    
    
    /**
     * Lookup under opDataLock; null once the request has ended or been removed.
     */
    private OpData getOpData(String actionId) {
        
        opDataLock.lock();

        try {

            return opDataMap.get(actionId);

        }
        finally {
            
            opDataLock.unlock();
            
        }
        
    }

    
    /**
     * Returns the removed OpData, or null when another path already removed it, which callers use
     * to act only once.
     */
    private OpData removeOpData(String actionId) {
        
        opDataLock.lock();

        try {

            return opDataMap.remove(actionId);

        }
        finally {
            
            opDataLock.unlock();
            
        }
        
    }

    
    /**
     * Sets the recording's first and last file numbers, start and end in ms, and the file name
     * list on the response, or sets an error and message. It assumes the files run one after
     * another with no gaps.
     */
    private void findRecordingEnds(MusicEditResponse response) {
        
        //Find all data files
        
        File                        cacheDir = new File(response.getCacheDir());
        
        // Matches the .wav extension in any case.
        FilenameFilter wavFilter = new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String name) {
                
                return name.toLowerCase(Locale.US).endsWith(".wav");
                
            }  
        };
        
        // listFiles gives null when the folder is missing or unreadable, and that is handled like
        // an empty folder.
        File[] wavFiles = cacheDir.listFiles(wavFilter);
        
        if(wavFiles == null || wavFiles.length == 0) {
            
            Log.e(LOG_TAG, "findRecordingEnds: no wav files found");
            
            response.setError(true);
        
            response.setMessage(context.getString(R.string.musicEdit_getDataError));
            
            return;

        }
        
        //Sort by last modified date
        
        try {
        
            // Sorted oldest first by modification time, so the first and last entries are taken as
            // the start and end of the recording.
            Arrays.sort(wavFiles, new Comparator<File>() {

                @Override
                public int compare(File f1, File f2) {

                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());

                }
            });
        
        }
        catch(Exception e) {
            
            Log.e(LOG_TAG, "findRecordingEnds: a file was probably null - " + e.getMessage());
        
            response.setError(true);
        
            response.setMessage(context.getString(R.string.musicEdit_getDataError));
            
            return;
            
        }
        
        // parseFileNo returns -1 for names that don't follow data<N>.wav, which fails the request
        // below.
        response.setFirstFileNo(parseFileNo(wavFiles[0].getName()));
        
        response.setLastFileNo(parseFileNo(wavFiles[wavFiles.length-1].getName()));
        
        if(response.getFirstFileNo() == -1 || response.getLastFileNo() == -1) {
            
            response.setError(true);
            
            response.setMessage(context.getString(R.string.musicEdit_getDataError));
            
            return;
            
        }
        
        // Example: first file data3.wav starts the recording at (3-1) * 60000 = 120000 ms.
        response.setRecStartMs((response.getFirstFileNo() - 1) * MS_PER_FILE);

        File lastFile = wavFiles[wavFiles.length-1];

        WavFile       curWavFile   = new WavFile();
        WavInputStream    curWavStream = null;
        int           readFrames   = 0;

        try {


            // A buffer size of 0 is passed since only the header is read.
            curWavStream    = curWavFile.new WavInputStream(lastFile, 0);
            curWavStream.readHeader(lastFile.length());
            readFrames = curWavStream.getDataLength()
                    / (curWavStream.getBitsPerSample()/8) / curWavStream.getChannels();

            // Frame count of the last file converted to ms; e.g. 882,000 frames at 44100 frames/s
            // gives 20000.
            readFrames = (int)((long)readFrames * 1000
                    / curWavStream.getSampleRate());

            // Add to start of last file

            response.setRecEndMs(response.getRecStartMs() 
                    + (wavFiles.length - 1) * MS_PER_FILE 
                    + readFrames - 1);
            
            Log.v(LOG_TAG, "findRecordingEnds: " + response.getRecEndMs() + " ms");
            
            curWavStream.close();

        }
        catch(Exception e) {

            Log.e(LOG_TAG, "findRecordingEnds: " + e.getMessage() 
                    + " for " + lastFile.getAbsolutePath());

            if(curWavStream != null) {
                try {
                    curWavStream.close();
                } catch (IOException ignored) {}
            }

            response.setError(true);

            response.setMessage(context.getString(R.string.musicEdit_getDataError));
            return;

        }
        
        // The names are in the sorted modification-time order.
        ArrayList<String>   fileNames = new ArrayList<String>(); 
        
        for(File f : wavFiles) fileNames.add(f.getName());
        
        response.setFilenameList(fileNames);
        
    }


    /**
     * Builds the response for a GET: cache info for the track, timing of the track and its album
     * neighbours from the record log, the recording's extent, and a start and end for the edit
     * window chosen by edit type. Any error sets the response's error flag and message instead of
     * throwing.
     */
    private MusicEditResponse getData(MusicEditRemoteAction action) {
        
        int                 n;
        TrackCacheInfo      trackInfo       = null;
        MusicEditResponse   response        = new MusicEditResponse(action.getId(), action.getOp());
        String[]            origPath        = new String[3];
        String[]            albumId         = new String[3];
        int[]               trackNo         = new int[3];
        String[]            trackNos        = new String[3];
        String[]            trackTitles     = new String[3];
        String[]            trackIds        = new String[3];
        // Every array here uses the same indexing: 0 previous track, 1 current, 2 next.
        TrackTiming[]       timing          = new TrackTiming[3]; // 0 - previous track, 
                                                                  // 1 - current track, 2 - next track
        
        Log.d(LOG_TAG, "getData: trackId " + action.getTrackId());
        
        if(action.getTrackId() == null) {
            
            Log.e(LOG_TAG, "getData: remoteAction had a null trackId");
            
            response.setError(true);
        
            response.setMessage(context.getString(R.string.musicEdit_getDataError));
            
            return response;

        }
                        
        // Empty strings rather than nulls, so the neighbour fields below read as blank when no
        // neighbour is found.
        trackNos = new String[] {"", "", ""};
        trackTitles = new String[] {"", "", ""};
        trackIds[1] = action.getTrackId();
        
        // Get the current track's album Id and track number
        
        String[]  projection    = new String[] {
                        
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK
        }; 

        String[] selectionArgs = new String[] {

                trackIds[1]
        };

        // The current track's album and track number select its neighbours; if this lookup fails
        // the neighbours stay empty and the save can still proceed.
        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, 
                Media._ID + "=?" , selectionArgs, null);

        if(cursor == null || cursor.getCount() <= 0) {
            
            if(cursor != null) cursor.close(); 

            Log.e(LOG_TAG, "getData: null/empty cursor looking in MediaStore for trackId " 
                            + trackIds[1]); 
        
        }
        else {

            cursor.moveToFirst();

            albumId[1] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            trackNos[1] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));

            cursor.close();
            
        }
        
        // Neighbours are the rows just before and after the current one in this album ordered by
        // the TRACK column.
        if(albumId[1] != null && trackNos[1] != null) {
            
            // Look for prev,current and next track ids from current album
            
            projection    = new String[] {

                    Media._ID,
                    Media.TRACK,
                    MediaStore.Audio.Media.TITLE
            }; 

            selectionArgs = new String[] {

                    albumId[1]
            };

            // The TRACK sort sets which rows count as previous and next.
            cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, 
                    Media.ALBUM_ID + "=?" , selectionArgs, Media.TRACK);

            if(cursor == null || cursor.getCount() <= 0) {
                
                if(cursor != null) cursor.close();

                Log.e(LOG_TAG, "getData: null/empty cursor looking in MediaStore for albumId " 
                        + albumId[1]); 
     
            }
            else {
                
                int position;

                // The current row is matched by track number text, so the first row with that
                // number wins.
                while(cursor.moveToNext()) {

                    if(trackNos[1].equals(cursor.getString(
                            cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)))) {

                        position = cursor.getPosition();

                        // The first row of the album has no previous neighbour, and the last row,
                        // checked below, has no next.
                        if (position > 0) {

                            cursor.moveToPosition(position - 1);

                            trackIds[0] = cursor.getString(cursor.getColumnIndex(Media._ID));
                            trackNos[0] = cursor.getString(cursor.getColumnIndex(Media.TRACK));
                            trackTitles[0] = cursor.getString(cursor.getColumnIndex(Media.TITLE));
                        }

                        if (position < cursor.getCount() - 1) {

                            cursor.moveToPosition(position + 1);

                            trackIds[2] = cursor.getString(cursor.getColumnIndex(Media._ID));
                            trackNos[2] = cursor.getString(cursor.getColumnIndex(Media.TRACK));
                            trackTitles[2] = cursor.getString(cursor.getColumnIndex(Media.TITLE));
                        }
                        
                        break;
                    }                   
                }
                
                cursor.close();
            } 
            
        }
        
        // Get cache directories and original paths
        
        origPath = new String[3];
        
        // Only the current track must have cache info; a missing neighbour just leaves its path
        // null.
        trackInfo = lookupTrackCache(trackIds[1]);
        
        if(trackInfo == null) {
            
            response.setError(true);
        
            response.setMessage(context.getString(R.string.musicEdit_getDataError));
            
            return response;
            
        }

        response.setCacheDir(trackInfo.cacheDir);
        response.setOrigPath(trackInfo.origPath);
        response.setBitsPerSample(trackInfo.bitsPerSample);
        response.setNumChannels(trackInfo.numChannels);
        response.setDemo(trackInfo.demo);
        
        origPath[1] = trackInfo.origPath;
        
        // A neighbour's original path lets readTrackLog also return that neighbour's timing.
        if(trackIds[0] != null && !trackIds[0].isEmpty()) {
            
            trackInfo = lookupTrackCache(trackIds[0]);
            
            if(trackInfo != null) origPath[0] = trackInfo.origPath;
            
        }
        
        if(trackIds[2] != null && !trackIds[2].isEmpty()) {
            
            trackInfo = lookupTrackCache(trackIds[2]);
            
            if(trackInfo != null) origPath[2] = trackInfo.origPath;
            
        }
        
        // Read the track data - data values of -1 indicate not found
        
        MediaFileUtils.TrackLogData     trackLogData = MediaFileUtils.readTrackLog(
                                                        response.getCacheDir(), origPath);
        // readTrackLog marks missing values with -1, and a negative frame rate means the log
        // itself was not read.
        if(trackLogData.frameRate < 0) {
            
            Log.e(LOG_TAG, "getData: frameRate " + trackLogData.frameRate 
                    + ", presumably couldn't find record_log.xml");   
            
            response.setError(true);
        
            response.setMessage(context.getString(R.string.musicEdit_getDataError));
            
            return response;
            
        }
        
        
        // A neighbour missing from the log leaves its timing null; only a missing current track
        // fails the request.
        for(n = 0; n < 3; n++) {
            
            if(trackLogData.fileNumbers[n] > -1 && trackLogData.frameNumbers[n] > -1 
                    && trackLogData.durations[n] > -1) {
                
                timing[n] = new TrackTiming();
                timing[n].frameRate = trackLogData.frameRate;
                timing[n].fileNo    = trackLogData.fileNumbers[n];
                timing[n].frameNo   = trackLogData.frameNumbers[n];
                
                // Start in ms from file and frame; e.g. file 2, frame 0 gives 60000, and the end
                // adds the logged duration.
                timing[n].joinStartMs();
                
                timing[n].endMs = timing[n].startMs + trackLogData.durations[n];
             
            }
            else {
                
                if(n == 1) {
                    
                    Log.e(LOG_TAG, "getData: Failed to find info for '" + trackTitles[1] 
                            + "' in record logs");
                    
                    response.setError(true);
                
                    response.setMessage(context.getString(R.string.musicEdit_getDataError));
                    
                    return response;
                    
                }
                
                Log.d(LOG_TAG, "getData: No data for "
                        + ((n == 0) ? "previous" : "next") + " track");
                
            }
            
        }
        
        // The current track's frame rate serves as the rate for the whole recording.
        response.setFrameRate(timing[1].frameRate);
        
        //Look for recording end
        
        findRecordingEnds(response);
        
        if(response.isError()) return response; // findRecordingEnds() sets error messages
        
        // -9 marks an unknown track number so it can never satisfy the plus-or-minus-2 tests
        // below.
        trackNo = new int[] {-9,-9,-9};
        
        for(n = 0; n < 3; n++) {
            
            if(trackNos[n] == null || trackNos[n].isEmpty()) continue;
            
            try {
                trackNo[n] = Integer.parseInt(trackNos[n]);
            }
            catch (NumberFormatException e) {

                Log.e(LOG_TAG, "getData NumberFormatException: " + e.getMessage());

                trackNo[n] = -9;

            }
            
        }
        
        // Set start and end values based on the edit type
        
        if(action.getEditType() == MusicEditFragment.EDIT_TYPE_CURRENT) {
            
            // EDIT_TYPE_CURRENT edits the track's own span, with its neighbours' edges as context.
            response.setStartMs(timing[1].startMs);
            response.setEndMs(timing[1].endMs);
            
            if(timing[0] != null) {
                
                response.setPrevTrackEndMs(timing[0].endMs);
                response.setPrevTrackNo(trackNos[0]);
                response.setPrevTrackTitle(trackTitles[0]);
                
            }
            
            if(timing[2] != null) {
                
                response.setNextTrackStartMs(timing[2].startMs);
                response.setNextTrackNo(trackNos[2]);
                response.setNextTrackTitle(trackTitles[2]);
                
            } 
            
        }   
        else if(action.getEditType() == MusicEditFragment.EDIT_TYPE_NEXT) {
            
            // EDIT_TYPE_NEXT starts where the current track ends. The window stops at the next
            // track's start only when that track is numbered two above the current one; otherwise
            // it ends 3 minutes after. Example: track 5 ends at 300000 and track 7 starts at
            // 420000, giving 300000 to 420000; if the next is track 6 the window is 300000 to
            // 480000.
            response.setStartMs(timing[1].endMs);

            if(trackNo[2] == trackNo[1] + 2) 
                    response.setEndMs(timing[2] != null ? timing[2].startMs 
                            : timing[1].endMs + 3 * 60 * 1000);
                
            else response.setEndMs(timing[1].endMs + 3 * 60 * 1000);
            
            response.setPrevTrackEndMs(timing[1].endMs);
            response.setPrevTrackNo(trackNos[1]);
            response.setPrevTrackTitle(trackTitles[1]);
            
            if(timing[2] != null) {
                
                response.setNextTrackStartMs(timing[2].startMs);
                response.setNextTrackNo(trackNos[2]);
                response.setNextTrackTitle(trackTitles[2]);
                
            }
            
        }
        else {
            
            // Any other edit type reaches back before the current track: from the previous track's
            // end when that track is numbered two below, otherwise from 3 minutes before the
            // current start.
            if(trackNo[0] == trackNo[1] - 2 && timing[0] != null) response.setStartMs(timing[0].endMs);
            else response.setStartMs(timing[1].startMs - 3 * 60 * 1000);
                
            response.setEndMs(timing[1].startMs);
            
            if(timing[0] != null) {
                
                response.setPrevTrackEndMs(timing[0].endMs);
                response.setPrevTrackNo(trackNos[0]);
                response.setPrevTrackTitle(trackTitles[0]);
                
            }
            
            response.setNextTrackStartMs(timing[1].startMs);
            response.setNextTrackNo(trackNos[1]);
            response.setNextTrackTitle(trackTitles[1]);
            
        }
        
        // Both edges are clamped to the recording, so e.g. a start 3 minutes before a track at
        // 60000 ms becomes recStartMs.
        if(response.getStartMs() < response.getRecStartMs()) 
            response.setStartMs(response.getRecStartMs());
        
        if(response.getEndMs() > response.getRecEndMs()) 
            response.setEndMs(response.getRecEndMs());
        
        // Debug output of all three timings, null for a missing neighbour.
        for(n = 0; n < 3; n++) {
            
            if(timing[n] == null){
                
                Log.d(LOG_TAG, "getData: " + n + " - trackNo " + trackNos[n] + ", trackdata null");
                
            }
            else {
            
                Log.d(LOG_TAG, "getData: " + n + " - trackNo " 
                            + trackNos[n] + ", start " + timing[n].startMs + ", end " + timing[n].endMs);
                
            }
            
        }
        
        Log.d(LOG_TAG, "getData: prev no " + response.getPrevTrackNo() 
                + ", end " + response.getPrevTrackEndMs());
        Log.d(LOG_TAG, "getData: next no " + response.getNextTrackNo() 
                + ", start " + response.getNextTrackStartMs());
        
        return response;
        
    }


    /**
     * Takes the digits between index 4 and the first dot, so "data12.wav" gives 12.
     */
    private int parseFileNo(String fileName) {
    	
    	int extSeparator = fileName.indexOf('.'); 

        // A dot before index 5, as in "data.wav" at index 4, leaves no digits and gives -1.
        if(extSeparator < 5) {

            Log.e(LOG_TAG, "getFileNo: invalid index of extension"
                    + ", file name: " + fileName + ", index: " + extSeparator);

            return -1;

        }

        int n;
    	
        // Any text in the fixed-length prefix is skipped unchecked; digits that don't parse also
        // give -1.
        String  numsStr = fileName.substring(4,extSeparator);

        try {

            n = Integer.parseInt(numsStr);
        }
        catch(NumberFormatException e) {

            Log.e(LOG_TAG, "getFileNo: exception converting " + numsStr + " to integer");

            n = -1;

        }
        
        return n;
    }
    
    
    //*****************************  Public methods *****************************
    
    
    public MusicEditResponse processDataRequest(MusicEditRemoteAction action) {
        
        MusicEditResponse response;
        
        // Only GET is served; other operations get a null response.
        if(action.getOp() == Op.GET) response = getData(action);
        else {
            
            Log.d(LOG_TAG, "processDataRequest: Unexpected operation " + action.getOp());
            
            response = null;
            
        }
        
        return response;
        
    }


    /**
     * Each save runs on a new thread; saves are serialised later by the single save queue.
     */
    public void startSave(MusicEditRemoteAction action, ProgressResponse progress) {
    
        new Thread(new SaveTask(action, progress)).start();
    }
    
    
    /**
     * Marks the request cancelled and wakes any overwrite wait. The save then stops at its next
     * check point: the lock wait, before queueing, before encoding, or between wav files.
     */
    public void cancel(String actionId) {
        
        OpData opData = getOpData(actionId);
        
        if(opData != null) {
            
            Log.d(LOG_TAG, "cancel: setting cancel for actionId " + actionId);
            
            opData.cancelled = true;
            
            // Answers no so a SaveTask waiting on the overwrite question stops waiting; with
            // cancelled set it reports nothing further.
            setOverwriteAnswer(opData, false);
            
        }
        else Log.d(LOG_TAG, "cancel: opData not found for actionId " + actionId);
        
    }
      
    
    /**
     * Drops the static reference only; running threads keep their own reference and carry on.
     */
    public void destroy() {
        
        if (instance != null) {
            
            Log.i(LOG_TAG,  "destroy instance");

            instance = null; 

        }
        
    }
    
}
