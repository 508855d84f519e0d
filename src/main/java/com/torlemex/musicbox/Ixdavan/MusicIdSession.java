/*
 * Collects fingerprint identifications of a live audio stream and keeps a playlist in step with
 * the tracks it concludes are playing. submitAudio stores a placeholder response and queues audio
 * with IxdavanManager, which calls back onFingerprintResult. Holding the shared fair lock, that
 * method stores the result and merges its album candidates into albumDetails. It may then add the
 * result to trackList directly, attach it to the active album, or pass it to checkResample, which
 * groups repeated samples of one track and picks a winner. A TrackUpdater thread asks
 * findBestAlbum which album best explains the stored samples, and reconcileTracks rewrites
 * trackList to match; trackList changes are mirrored into the listener's RecordList through
 * updateActivity, with each response's playlist id kept in its submit count.
 */
package com.torlemex.musicbox.Ixdavan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.mediaFormats.ThumbnailCreator;
import com.torlemex.musicbox.playlist.RecordList;
import com.torlemex.musicbox.utils.NetUtils;
import com.torlemex.musicbox.utils.TimeUtils;
import com.torlemex.musicbox.utils.XmlEscaper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as the FingerprintCallback it hands to IxdavanManager.enqueueFingerprint, so each result
 * comes back through onFingerprintResult, which takes lock before touching shared state.
 */
public class MusicIdSession implements IxdavanManager.FingerprintCallback {
  private static final String DIDL_HEADER = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";
  private static final String DIDL_FOOTER = "</DIDL-Lite>";
  /**
   * Number of consecutive error or no-match results that trigger an immediate
   * listener.onResampleDue. With 2, the first two failures resample at once, and the third
   * switches to delayed handling: a 15 s retry window for errors, or an unrecognised track plus 30
   * s resamples for no-match.
   */
  private static final int RETRY_LIMIT = 2;
  /**
   * Length of the window opened when errors pass RETRY_LIMIT. Errors inside it reschedule a
   * resample 15 s later; the first error after it resets resampleErrorCount to 0 without
   * scheduling anything.
   */
  private static final long ERROR_BACKOFF_MINUTES = 5L;
  /**
   * consumeSaveRequest's quick check counts a save only when it happened less than this many
   * nanoseconds ago.
   */
  private static final long NANOS_PER_SECOND = 1000000000L;
  private static final String LOG_TAG = "MusicId";
  /**
   * submitAudio backdates each timestamp by this much.
   */
  private static final int CAPTURE_LAG_MS = 6500;
  public static final int RESULT_NONE = 0;
  public static final int RESULT_MATCHED = 1;
  public static final int RESULT_RETRY = 2;
  public static final int RESULT_REPLACED = 3;
  /**
   * Outside ALBUM mode TrackUpdater skips findBestAlbum, and in MANUAL mode onFingerprintResult
   * puts each matched response that is not a repeat straight onto trackList.
   */
  private InputConfig.IxdavanMode searchMode = InputConfig.IxdavanMode.ALBUM;
  /**
   * Groups digits of nanosecond timings in log lines, e.g. 1234567 prints as 1,234,567.
   */
  DecimalFormat numberFormat = new DecimalFormat("#,###,###");
  private IxdavanManager client = null;
  private MusicIdListener listener = null;
  /**
   * Consecutive error results; any no-match or matched result resets it to 0.
   */
  private int resampleErrorCount = 0;
  /**
   * System.nanoTime value until which errors past RETRY_LIMIT keep rescheduling resamples.
   */
  private long errorBackoffUntil = 0L;
  private ScheduledExecutorService scheduler = null;
  /**
   * resampleLater cancels a pending task before scheduling a new one, and submitAudio cancels it
   * for each new sample.
   */
  private ScheduledFuture<?> resampleTask = null;
  /**
   * Millisecond clock value (nanoTime divided by 1,000,000, backdated by CAPTURE_LAG_MS) of the
   * latest non-resample submission; resampleAtEndOfTrack measures its 180 s default from it.
   */
  private long recordStartMs = 0L;
  /**
   * Set by saveTracks and cleared by consumeSaveRequest; a recent non-zero value makes a running
   * findBestAlbum stop and return -1.
   */
  private long lastSaveNanos = 0L;
  /**
   * Consecutive no-match results; errors, matches and saveTracks reset it.
   */
  private int noMatchCount = 0;
  /**
   * NULL means no TrackUpdater is running, ACTIVE that one is running, WAITING that the running
   * one must loop once more because new data arrived during its pass.
   */
  private ThreadState updateState = ThreadState.NULL;
  /**
   * The constructor sets it to true; submitAudio ignores audio while it is false.
   */
  private boolean enabled;
  /**
   * Keyed by response source id. SparseArray keeps keys sorted, so valueAt walks responses in
   * ascending id order, which the group scans and the cleanup cutoff depend on.
   */
  private SparseArray<IdResponse> responses;
  /**
   * Starts at -1 so the first incrementAndGet yields id 0; submitAudio, nextId and the fallback
   * response in saveTracks all draw from it.
   */
  private AtomicInteger idCounter;
  /**
   * AlbumEntry objects keyed by their albumId; activeAlbumId names the newest one registered by
   * findBestAlbum, or -1 before any.
   */
  private SparseArray<AlbumEntry> albums;
  private int activeAlbumId;
  /**
   * Album metadata keyed by gnAlbumId; removeTracks drops an entry once its trackIds is empty, and
   * TrackUpdater trims entries when more than 25 are held.
   */
  private HashMap<String, AlbumDetails> albumDetails;
  /**
   * Response ids in the order shown on the playlist; each listed response holds its playlist row
   * id in its submit count. reconcileTracks places a new id after the last lower id it finds
   * scanning from the end.
   */
  private ArrayList<Integer> trackList;
  /**
   * Fair, so waiting threads acquire it in arrival order; the fingerprint callback, TrackUpdater,
   * cover art threads and saveTracks take it around their changes to responses, trackList, albums
   * and albumDetails.
   */
  private final ReentrantLock lock;

  public MusicIdSession() {
    this.client = IxdavanManager.getInstance();
    this.enabled = true;
    this.responses = new SparseArray<IdResponse>();
    this.idCounter = new AtomicInteger(-1);
    this.albums = new SparseArray<AlbumEntry>();
    this.activeAlbumId = -1;
    this.albumDetails = new HashMap();
    this.trackList = new ArrayList();
    this.lock = new ReentrantLock(true);
    // Single thread that runs the scheduled resample tasks, so listener.onResampleDue from
    // resampleLater arrives on this thread.
    this.scheduler = Executors.newSingleThreadScheduledExecutor();
  }

  /**
   * Returns the id of the trackList entry just before this response's place when both share a
   * title, after scheduling a resample near that track's end; otherwise -1. The place is the
   * response's own position in trackList, else its resample group's position, else the end.
   * Example: trackList [4, 7] and response 9, unlisted with progress -1, give place 2, so entry 7
   * is compared and returned if the titles are equal.
   */
  private int checkRepeatOfLast(IdResponse response) {
    if (!this.trackList.isEmpty()) {
      int insertIndex = 0;
      if (this.trackList.contains(response.getSourceId())) {
        insertIndex = this.trackList.indexOf(response.getSourceId());
      } else if (response.getProgress() != -1 && this.trackList.contains(response.getProgress())) {
        insertIndex = this.trackList.indexOf(response.getProgress());
      } else {
        insertIndex = this.trackList.size();
      }
      IdResponse prevResponse = null;
      // Steps back to the entry before the place; when the response is itself first in trackList
      // this gives -1 and no comparison happens.
      insertIndex--;
      if (insertIndex >= 0 && insertIndex < this.trackList.size()) {
        prevResponse = this.responses.get(this.trackList.get(insertIndex));
      }
      if (prevResponse != null && compareTitles(response.getCurrentTitle(), prevResponse.getCurrentTitle()) == 1) {
        Log.d("MusicId", "Response " + response.getSourceId() + " is a repeat of the last track, " + prevResponse.getSourceId());
        insertIndex = prevResponse.getSourceId();
        // A repeat means the previous track is taken as still playing, so its end-of-track
        // resample timing is renewed.
        resampleAtEndOfTrack(prevResponse);
        return insertIndex;
      }
    }
    return -1;
  }

  /**
   * Looks for the first pair of samples, in list order, that agree on title (and also on album
   * when checkAlbumTitle is set). It picks the member of that pair with more known fields, marks
   * it save-requested and returns its index in sampleList. Lists shorter than two, or with no
   * agreeing pair, give -1.
   */
  private int findBestMatchIndex(ArrayList<Integer> sampleList, boolean checkAlbumTitle) {
    IdResponse oldResponse;
    for(int outerLoopIndex = 0; outerLoopIndex < sampleList.size() - 1; ++outerLoopIndex) {
      int innerLoopIndex = outerLoopIndex + 1;
      oldResponse = this.responses.get(sampleList.get(outerLoopIndex));
      for(int trackIndex = innerLoopIndex; trackIndex < sampleList.size(); ++trackIndex) {
        IdResponse newResponse = this.responses.get(sampleList.get(trackIndex));
        int trackMatch = this.compareTitles(oldResponse.getCurrentTitle(), newResponse.getCurrentTitle());
        int albumMatch = this.compareTitles(oldResponse.getCurrentAlbum(), newResponse.getCurrentAlbum());
        // && binds tighter than ||; without checkAlbumTitle any non-zero compareTitles result,
        // prefix matches included, is enough.
        if (checkAlbumTitle && trackMatch == 1 && albumMatch == 1 || !checkAlbumTitle && trackMatch != 0) {
          // Each sample scores one point for a non-negative getCurrentTrackId and one for a
          // non-negative getCurrentDuration.
          int oldDurationPoints = 0;
          if (oldResponse.getCurrentTrackId() > -1L) {
            ++oldDurationPoints;
          }

          if (oldResponse.getCurrentDuration() > -1L) {
            ++oldDurationPoints;
          }

          int newDurationPoints = 0;
          if (newResponse.getCurrentTrackId() > -1L) {
            ++newDurationPoints;
          }

          if (newResponse.getCurrentDuration() > -1L) {
            ++newDurationPoints;
          }

          // Ties go to the earlier sample: old scoring 1 and new scoring 2 returns trackIndex,
          // while both scoring 2 returns outerLoopIndex.
          innerLoopIndex = newDurationPoints > oldDurationPoints ? trackIndex : outerLoopIndex;
          this.responses.get(sampleList.get(innerLoopIndex)).setSaveRequested(true);
          return innerLoopIndex;
        }
      }
    }

    return -1;
  }

  /**
   * Rewrites trackList and the playlist to agree with newTrackList, the ids findBestAlbum attached
   * to the album. First each existing valid track is kept, swapped for a resample from the new
   * list, or detached from the active album, and the kept, swapped and refreshed rows are updated
   * together. Then new ids are inserted, and queued deletions run last. Everything runs under
   * lock, and exceptions are logged and swallowed.
   */
  private void reconcileTracks(ArrayList<Integer> newTrackList) {
    long start = System.nanoTime();
    this.lock.lock();

    try {
      ArrayList<Integer> updateQ = new ArrayList();
      ArrayList<Integer> deleteQ = new ArrayList();
      int minTrackIndex = 0;
      boolean foundResample = false;

      for(int trackIndex = 0; trackIndex < this.trackList.size(); ++trackIndex) {
        IdResponse oldTrackResp = this.responses.get(this.trackList.get(trackIndex));
        if (oldTrackResp != null && oldTrackResp.isValidData()) {
          foundResample = false;
          // Kept tracks move minTrackIndex past their position in newTrackList, so later resample
          // searches only look at entries after it and the order is preserved.
          if (newTrackList.contains(oldTrackResp.getSourceId())) {
            Log.d("MusicId", "reconcileTracks: trackIndex " + trackIndex + ", respId " + oldTrackResp.getSourceId() + " is in newTrackList");
            updateQ.add(oldTrackResp.getSourceId());
            minTrackIndex = newTrackList.indexOf(oldTrackResp.getSourceId()) + 1;
          } else {
            IdResponse newTrackResp;
            // A new entry counts as a resample of the old one when both share a resample group
            // (getProgress), or when the old one's retry count equals the new one's retry count or
            // its id.
            if (oldTrackResp.getProgress() > -1 || oldTrackResp.getRetryCount() > -1) {
              for(int newTrackIndex = minTrackIndex; newTrackIndex < newTrackList.size(); ++newTrackIndex) {
                newTrackResp = this.responses.get(newTrackList.get(newTrackIndex));
                if (oldTrackResp.getProgress() > -1 && oldTrackResp.getProgress() == newTrackResp.getProgress() || oldTrackResp.getRetryCount() > -1 && (oldTrackResp.getRetryCount() == newTrackResp.getRetryCount() || oldTrackResp.getRetryCount() == newTrackResp.getSourceId())) {
                  Log.d("MusicId", "reconcileTracks: trackIndex " + trackIndex + ", respId " + oldTrackResp.getSourceId() + " replaced by resample " + newTrackResp.getSourceId() + " from newTrackList");
                  // The playlist row id moves to the replacement; the old response gets submit
                  // count -1 and no album, so it no longer owns a row.
                  newTrackResp.setSubmitCount(oldTrackResp.getSubmitCount());
                  oldTrackResp.setSubmitCount(-1);
                  oldTrackResp.setSelectedIndex(-1);
                  this.trackList.set(trackIndex, newTrackResp.getSourceId());
                  updateQ.add(newTrackResp.getSourceId());
                  minTrackIndex = newTrackIndex + 1;
                  foundResample = true;
                  break;
                }
              }
            }

            // A track replaced by a resample needs no album-detach handling.
            if (foundResample) {
              continue;
            }

            // Tracks of the active album that findBestAlbum no longer placed lose the album link,
            // and their candidate index resets to 0; tracks on other albums, or none, are left as
            // they are.
            if (oldTrackResp.getSelectedIndex() == this.activeAlbumId) {
              oldTrackResp.setSelectedIndex(-1);
              oldTrackResp.setCurrentIndex(0);
              // A track marked as a repeat (retry count set) leaves the playlist. One in a
              // resample group whose best resample is another stored response is swapped for that
              // response. Anything else stays and is only refreshed.
              if (oldTrackResp.getRetryCount() > -1) {
                Log.d("MusicId", "reconcileTracks: trackIndex " + trackIndex + ", respId " + oldTrackResp.getSourceId() + " is a repeat & will be removed.");
                deleteQ.add(oldTrackResp.getSourceId());
              } else if (oldTrackResp.getProgress() > -1 && oldTrackResp.getBestResampleId() != oldTrackResp.getSourceId() && this.responses.get(oldTrackResp.getBestResampleId()) != null) {
                newTrackResp = this.responses.get(oldTrackResp.getBestResampleId());
                Log.d("MusicId", "reconcileTracks: trackIndex " + trackIndex + ", respId " + oldTrackResp.getSourceId() + " replaced by best resample " + newTrackResp.getSourceId());
                newTrackResp.setSubmitCount(oldTrackResp.getSubmitCount());
                oldTrackResp.setSubmitCount(-1);
                this.trackList.set(trackIndex, newTrackResp.getSourceId());
                updateQ.add(newTrackResp.getSourceId());
              } else {
                Log.d("MusicId", "reconcileTracks: trackIndex " + trackIndex + ", respId " + oldTrackResp.getSourceId() + " is being removed from album");
                updateQ.add(oldTrackResp.getSourceId());
              }
            }
          }
        }
      }

      if (!updateQ.isEmpty()) {
        // Refreshes all touched rows in one pass; updateActivities flags only the last as the
        // active track.
        this.updateActivities(updateQ);
      }

      // Walks newTrackList from the end and places each id not yet listed after the last trackList
      // id lower than it, scanning trackList from the end. Example: trackList [3, 8] and new id 5:
      // 8 is not lower but 3 is, so 5 goes in at index 1, after 3.
      for(int newTrackIndex = newTrackList.size() - 1; newTrackIndex >= 0; --newTrackIndex) {
        if (!this.trackList.contains(newTrackList.get(newTrackIndex))) {
          for(int trackIndex = this.trackList.size() - 1; trackIndex >= 0; --trackIndex) {
            if (this.trackList.get(trackIndex) < newTrackList.get(newTrackIndex)) {
              // When the lower id is last in trackList the new id is appended with ADD; otherwise
              // INSERT_AFTER is used.
              if (trackIndex == this.trackList.size() - 1) {
                Log.d("MusicId", "reconcileTracks: respId " + String.valueOf(newTrackList.get(newTrackIndex)) + " from newTrackList is being inserted in trackList at the end");
                this.trackList.add(newTrackList.get(newTrackIndex));
                this.updateActivity(MusicIdSession.UpdateAction.ADD, MusicIdSession.ActivityState.LIVE, newTrackList.get(newTrackIndex), true, false);
              } else {
                Log.d("MusicId", "reconcileTracks: respId " + String.valueOf(newTrackList.get(newTrackIndex)) + " from newTrackList is being inserted in trackList after id " + String.valueOf(this.trackList.get(trackIndex)));
                this.trackList.add(trackIndex + 1, newTrackList.get(newTrackIndex));
                // INSERT_AFTER reads the response's submit count as its anchor, so the preceding
                // entry's playlist id is copied in first; updateActivity then replaces it with the
                // new row's id.
                int insertIndex = this.responses.get(this.trackList.get(trackIndex)).getSubmitCount();
                this.responses.get(newTrackList.get(newTrackIndex)).setSubmitCount(insertIndex);
                this.updateActivity(MusicIdSession.UpdateAction.INSERT_AFTER, MusicIdSession.ActivityState.LIVE, newTrackList.get(newTrackIndex), true, false);
              }
              break;
            }

            // Only the first newTrackList entry logs here, once for each trackList id that is not
            // lower than it.
            if (newTrackIndex == 0) {
              Log.w("MusicId", "reconcileTracks: Can't insert respId " + String.valueOf(newTrackList.get(newTrackIndex)) + " at the start of trackList");
            }
          }
        }
      }

      // Deletions run after the insertions, so each position is looked up afresh with indexOf.
      for (int deleteId : deleteQ) {
        int trackIndex = this.trackList.indexOf(deleteId);
        // If the repeat is the last listed track, playback moves to the previous entry before its
        // row is deleted.
        if (trackIndex == this.trackList.size() - 1 && this.trackList.size() > 1) {
          int prevId = this.trackList.get(this.trackList.size() - 2);
          this.updateActivity(MusicIdSession.UpdateAction.PLAY_NOW, MusicIdSession.ActivityState.LIVE, prevId, true, false);
        }

        this.updateActivity(MusicIdSession.UpdateAction.DELETE, MusicIdSession.ActivityState.LIVE, deleteId, true, false);
        // remove(int) removes by position here, unlike the by-value removal in removeTracks.
        this.trackList.remove(trackIndex);
      }
    } catch (Exception e) {
      Log.e("MusicId", "reconcileTracks exception: " + e.getMessage());
      e.printStackTrace();
    } finally {
      this.lock.unlock();
    }

    // Logged after unlock, so the figure includes time spent waiting for the lock.
    Log.d("MusicId", "reconcileTracks: time " + this.numberFormat.format(System.nanoTime() - start));
  }

  /**
   * Schedules the next resample, by default 180 s after recordStartMs (never negative). When the
   * track's duration is known and it ends sooner than that delay plus 20 s, the resample comes 5 s
   * after its end, or in 5 s if already over. Position is the time since the response's timestamp
   * plus a positive getCurrentTrackId, in milliseconds. Example: 60 s since start gives delay 120;
   * duration 200000, timestamp 50 s ago and offset 100000 leave 50 s, under 140, so delay becomes
   * 55.
   */
  private void resampleAtEndOfTrack(IdResponse response) {
    Log.d("MusicId", "resampleAtEndOfTrack: id: " + response.getSourceId() + ", title: " + response.getCurrentTitle());
    long elapsedMs = System.nanoTime() / 1000000L - this.recordStartMs;
    long minLengthMs = 180000L;
    int delay = (int)((minLengthMs - elapsedMs) / 1000L);
    if (delay < 0) {
      delay = 0;
    }

    if (response.getCurrentDuration() > 0L) {
      elapsedMs = System.nanoTime() / 1000000L - response.getTimestamp();
      if (response.getCurrentTrackId() > 0L) {
        elapsedMs += response.getCurrentTrackId();
      }

      int remaining = (int)((response.getCurrentDuration() - elapsedMs) / 1000L);
      // The 20 s margin means a track that ends a little after the default delay still gets a
      // resample right after its end.
      if (remaining < delay + 20) {
        if (remaining > 0) {
          delay = remaining + 5;
        } else {
          delay = 5;
        }
      }
    }

    this.resampleLater(delay);
  }

  /**
   * Runs listener.onResampleDue on the scheduler thread after the given seconds. A still-pending
   * earlier task is cancelled without interrupting it, so a newer request replaces a pending one.
   * Scheduling failures, such as a shut-down executor, are only printed.
   */
  private void resampleLater(int seconds) {
    Log.d("MusicId", "resampleLater: delaySeconds " + seconds);
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        if (MusicIdSession.this.listener != null) {
          MusicIdSession.this.listener.onResampleDue();
        } else {
          Log.w("MusicId", "resampleLater: callback is null");
        }

      }
    };
    if (this.resampleTask != null && !this.resampleTask.isDone()) {
      this.resampleTask.cancel(false);
    }

    try {
      this.resampleTask = this.scheduler.schedule(runnable, seconds, TimeUnit.SECONDS);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Ends the current stretch of audio. Each not-yet-saving response with an id up to respId (the
   * latest issued id when respId is negative), or in respId's resample group, is classed. Listed
   * valid ones become saving, listed no-match ones savingNoMatch and the rest finished, and their
   * albums stop being active. When recording, the listed ones go to listener.queueSave; otherwise
   * they are removed.
   */
  private void saveTracks(int respId, boolean recordingEnabled, String recordingPath) {
    Log.d("MusicId", "saveTracks: id " + respId + ", recordingEnabled " + recordingEnabled);
    // Set before taking the lock, so a findBestAlbum running on TrackUpdater sees the request at
    // its next consumeSaveRequest check and stops.
    this.lastSaveNanos = System.nanoTime();
    ArrayList<Integer> saveList = new ArrayList();
    this.lock.lock();

    try {
      if (respId < 0) {
        respId = this.idCounter.get();
      }

      IdResponse response = this.responses.get(respId);
      int resampleId = -1;
      if (response != null) {
        resampleId = response.getProgress();
      }

      for (int i = 0; i < this.responses.size(); ++i) {
        response = this.responses.valueAt(i);
        // Responses in respId's resample group are included even when their ids are higher than
        // respId.
        if (!response.isSaving() && (response.getSourceId() <= respId || resampleId != -1 && response.getProgress() == resampleId)) {
          if (response.isValidData() && this.trackList.contains(response.getSourceId())) {
            saveList.add(response.getSourceId());
            response.setState(IdResponse.ResponseState.saving);
          } else if (response.getState() == IdResponse.ResponseState.noMatch && this.trackList.contains(response.getSourceId())) {
            saveList.add(response.getSourceId());
            response.setState(IdResponse.ResponseState.savingNoMatch);
          } else {
            response.setState(IdResponse.ResponseState.finished);
          }

          // A saved track's album is made inactive, so later results are not attached to it.
          if (response.getSelectedIndex() > -1) {
            if (this.albums.get(response.getSelectedIndex()) != null) {
              this.albums.get(response.getSelectedIndex()).active = false;
            } else {
              Log.d("MusicId", "saveTracks: albumId " + response.getSelectedIndex() + " doesn't exist");
            }
          }
        }
      }

      boolean dummyTrack;
      if (recordingEnabled) {
        if (saveList.size() > 0) {
          // A lone no-match track is kept only if data3.wav exists under recordingPath; it is then
          // renamed after that folder and queued. Otherwise its row is switched to a plain input
          // path and the response is removed.
          if (saveList.size() == 1 && this.responses.get(saveList.get(0)).getState() == IdResponse.ResponseState.savingNoMatch) {
            dummyTrack = (new File(recordingPath, "data3.wav")).exists();
            if (dummyTrack) {
              response = this.responses.get(saveList.get(0));
              response.updateNoMatchTitle((new File(recordingPath)).getName());
              this.updateActivity(MusicIdSession.UpdateAction.UPDATE, MusicIdSession.ActivityState.RECORD, response.getSourceId(), true, false);
              this.listener.queueSave(saveList, true);
            } else {
              this.updateActivity(MusicIdSession.UpdateAction.UPDATE, MusicIdSession.ActivityState.PLAY, saveList.get(0), true, false);
              this.removeTracks(saveList);
            }
          } else {
            Log.d("MusicId", "saveTracks: Adding " + saveList.size() + " tracks to saveQ");
            this.listener.queueSave(saveList, false);
          }
        } else if (recordingPath != null && (new File(recordingPath, "data3.wav")).exists()) {
          Log.w("MusicId", "saveTracks: Empty saveList but over 2 min recording. Saving dummy track, but shouldn't have got here.");
          int newResponseId = this.idCounter.incrementAndGet();
          response = new IdResponse(newResponseId, recordingPath, 1, 0, 0L, 0, 0);
          response.setSingleMatch((new File(recordingPath)).getName());
          response.setState(IdResponse.ResponseState.saving);
          this.responses.append(newResponseId, response);
          this.trackList.add(newResponseId);
          this.updateActivity(MusicIdSession.UpdateAction.ADD, MusicIdSession.ActivityState.RECORD, newResponseId, true, false);
          saveList.add(newResponseId);
          this.listener.queueSave(saveList, true);
        }
      }

      this.noMatchCount = 0;
    } finally {
      this.lock.unlock();
    }

    // Without recording, everything classed above is removed after the lock is released;
    // removeTracks also drops every finished response.
    if (!recordingEnabled) {
      Log.d("MusicId", "saveTracks: Removing " + saveList.size() + " tracks, plus responses, as recording is disabled.");
      if (!saveList.isEmpty()) {
        this.removeTracks(saveList);
      }
    }

  }

  /**
   * Starts a TrackUpdater when none runs; otherwise sets WAITING, which makes the running one loop
   * once more after its current pass so the new data is seen.
   */
  private void startUpdateTracks() {
    synchronized(this.updateState) {
      if (this.updateState == MusicIdSession.ThreadState.NULL) {
        Log.d("MusicId", "startUpdateTracks: Starting thread");
        this.updateState = MusicIdSession.ThreadState.ACTIVE;
        (new Thread(new TrackUpdater())).start();
      } else {
        Log.d("MusicId", "startUpdateTracks: Setting wait");
        this.updateState = MusicIdSession.ThreadState.WAITING;
      }

    }
  }

  /**
   * Builds a DIDL-Lite document with one musicTrack item whose id is "E" plus the response id.
   * Title, album and artist go through XmlEscaper, and an art path is prefixed with
   * NetUtils.getWebRoot(). The res element holds the path and a bitrate of sampleRate times
   * bitsPerSample, e.g. 44100 × 16 = 705600. Paths ending in "flac" are labelled audio/x-flac and
   * all others audio/mpeg.
   */
  private String buildDidlItem(Long id, String filePath, String title, String album, String artist, String albumArtUrl, Long duration, int sampleRate, int bitsPerSample, boolean isUnidentifiedTrack) {
    StringBuilder didl = new StringBuilder();
    didl.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
    didl.append("<item id=\"E" + id + "\">");
    didl.append("<dc:title>");
    didl.append(XmlEscaper.escape(title));
    didl.append("</dc:title>");
    didl.append("<upnp:album>");
    didl.append(XmlEscaper.escape(album));
    didl.append("</upnp:album>");
    didl.append("<upnp:artist>");
    didl.append(XmlEscaper.escape(artist));
    didl.append("</upnp:artist>");
    didl.append("<upnp:class>");
    didl.append("object.item.audioItem.musicTrack");
    didl.append("</upnp:class>");
    if (isUnidentifiedTrack) {
      didl.append("<dc:date>");
      didl.append(XmlEscaper.escape("unrecognised"));
      didl.append("</dc:date>");
    }

    if (albumArtUrl != null && !albumArtUrl.isEmpty()) {
      didl.append("<upnp:albumArtURI>");
      didl.append(NetUtils.getWebRoot());
      didl.append(albumArtUrl);
      didl.append("</upnp:albumArtURI>");
    }

    didl.append("<res ");
    didl.append("sampleFrequency=\"" + sampleRate + "\" ");
    didl.append("bitsPerSample=\"" + bitsPerSample + "\" ");
    didl.append("bitrate=\"" + sampleRate * bitsPerSample + "\" ");
    // The channel count is written as 2 for every item.
    didl.append("nrAudioChannels=\"2\" ");
    didl.append("protocolInfo=\"http-get:*:");
    if (filePath.endsWith("flac")) {
      didl.append("audio/x-flac");
    } else {
      didl.append("audio/mpeg");
    }

    didl.append("\" ");
    didl.append("duration=\"" + TimeUtils.formatDuration(duration) + "\">");
    didl.append(filePath);
    didl.append("</res>");
    didl.append("</item>");
    didl.append("</DIDL-Lite>");
    return didl.toString();
  }

  /**
   * Reports and clears a pending save. With quick set it reports only a save made under a second
   * ago, but it clears older ones too, so the first check in findBestAlbum discards a stale save
   * from before the run. Example: a save 3 s ago makes the quick call return false, and later
   * calls also return false.
   */
  private boolean consumeSaveRequest(boolean quick) {
    boolean result = false;
    if (this.lastSaveNanos > 0L) {
      if (!quick || System.nanoTime() - this.lastSaveNanos < NANOS_PER_SECOND) {
        result = true;
      }

      this.lastSaveNanos = 0L;
    }

    return result;
  }

  /**
   * Handles a newly matched response. A response outside any resample group starts a group with
   * itself (unless it is attached to an album), requests its first resample, and joins trackList
   * and the playlist. A response inside a group is weighed against the group's other samples. The
   * outcome is a winner for the track, a mark that the group repeats the previous track, or a
   * request for another sample.
   */
  private void checkResample(int resampleId) {
    int respProgress = this.responses.get(resampleId).getProgress();
    ArrayList<Integer> sampleList = new ArrayList();
    if (respProgress == -1) {
      if (this.responses.get(resampleId).getSelectedIndex() == -1) {
        this.responses.get(resampleId).setProgress(resampleId);
        this.responses.get(resampleId).setBestResampleId(resampleId);
        Log.d("MusicId", "checkResample: Resample response id " + resampleId + " for the 1st time.");
        if (this.listener != null) {
          this.listener.requestResample(resampleId);
        }
      }

      // These three steps also run for a response already attached to an album, which then keeps
      // progress -1.
      this.resampleAtEndOfTrack(this.responses.get(resampleId));
      this.trackList.add(resampleId);
      this.updateActivity(MusicIdSession.UpdateAction.ADD, MusicIdSession.ActivityState.LIVE, resampleId, true, false);
    } else {
      int match = 0;
      int albumIndex = -1;
      boolean foundLowerId = false;
      boolean needMoreSamples = false;

      for(int i = 0; i < this.responses.size(); ++i) {
        IdResponse nextResponse = this.responses.valueAt(i);
        // sampleList is in ascending id order because responses is; albumIndex keeps the first
        // sample attached to an album.
        if (nextResponse.getProgress() == respProgress && nextResponse.isValidData()) {
          sampleList.add(nextResponse.getSourceId());
          if (nextResponse.getSelectedIndex() > -1 && albumIndex == -1) {
            albumIndex = sampleList.size() - 1;
            foundLowerId = true;
          }
        } else if (nextResponse.getProgress() == -1 && nextResponse.getSourceId() > respProgress) {
          Log.v("MusicId", "checkResample: id " + nextResponse.getSourceId() + ", resampleId " + respProgress + " - setting blockResample");
          needMoreSamples = true;
        }
      }

      if (sampleList.isEmpty()) {
        return;
      }

      int newRespId;
      // An album-attached sample wins outright. Otherwise a strict title-and-album pair is tried,
      // and failing that a repeat of the previous track is marked with -2.
      if (albumIndex == -1 && (albumIndex = this.findBestMatchIndex(sampleList, true)) == -1) {
        newRespId = this.checkRepeatOfLast(this.responses.get(resampleId));
        if (newRespId > -1) {
          Log.v("MusicId", "checkResample: response " + resampleId + ", resample of " + respProgress + ", is repeat of last track.");
          albumIndex = -2;
        }
      } else {
        newRespId = -1;
      }

      boolean addMoreSamples;
      // With no winner yet, fewer than three samples and no newer response asks for more.
      // Otherwise a looser title-only pair is tried. If that also fails, exactly three samples
      // with no newer response asks for a fourth, and every other case settles on sample 0.
      if (albumIndex == -1) {
        if (sampleList.size() >= 3 || needMoreSamples) {
          albumIndex = this.findBestMatchIndex(sampleList, false);
          if (albumIndex != -1) {
            match = albumIndex;
            addMoreSamples = false;
          } else if (sampleList.size() != 3 || needMoreSamples) {
            // No clear winner: the first sample is used
            addMoreSamples = false;
          } else {
            match = albumIndex;
            addMoreSamples = true;
          }
        } else {
          match = albumIndex;
          addMoreSamples = true;
        }
      } else {
        match = albumIndex;
        addMoreSamples = false;
      }

      // With exactly two samples, none attached to an album, and an active album in play, a pair
      // match is not accepted yet and a third sample is requested, unless a newer response exists.
      if (match > -1 && !foundLowerId && sampleList.size() == 2 && this.albums.get(this.activeAlbumId) != null && this.albums.get(this.activeAlbumId).active && !needMoreSamples) {
        match = -1;
        addMoreSamples = true;
      }

      if (!addMoreSamples) {
        int trackIndex;
        int oldRespId = -1;

        // Finds the trackList entry that stands for this group, searching from the end; oldRespId
        // is the group member shown on the playlist.
        for(trackIndex = this.trackList.size() - 1; trackIndex >= 0; --trackIndex) {
          oldRespId = this.trackList.get(trackIndex);
          if (this.responses.get(oldRespId).getProgress() == respProgress) {
            break;
          }
        }

        if (trackIndex == -1) {
          Log.w("MusicId", "checkResample: No entry in trackList for resampleId " + respProgress);
        }

        int chosenId;
        if (match > -1) {
          chosenId = sampleList.get(match);
        } else {
          chosenId = match;
        }

        if (match > -1) {
          Log.d("MusicId", "checkResample: Chosen resample " + match + " (id " + chosenId + ") of respId " + respProgress);
          // Every sample in the group records the winner, which reconcileTracks later uses to swap
          // in the best resample.
          for (int sampleId : sampleList) {
            this.responses.get(sampleId).setBestResampleId(chosenId);
          }

          // The winner takes over the shown entry's playlist id and trackList slot, and its row is
          // refreshed in place.
          if (trackIndex > -1 && oldRespId != chosenId) {
            this.responses.get(chosenId).setSubmitCount(this.responses.get(oldRespId).getSubmitCount());
            this.responses.get(oldRespId).setSubmitCount(-1);
            this.trackList.set(trackIndex, chosenId);
            this.updateActivity(MusicIdSession.UpdateAction.UPDATE, MusicIdSession.ActivityState.LIVE, chosenId, true, false);
          }

          this.resampleAtEndOfTrack(this.responses.get(chosenId));
          return;
        }

        // For a repeat, each sample points at the previous track through its retry count, and the
        // group's entry leaves trackList and the playlist.
        if (match == -2) {
          for (int sampleId : sampleList) {
            IdResponse response = this.responses.get(sampleId);
            response.setBestResampleId(resampleId);
            response.setRetryCount(newRespId);
          }

          if (trackIndex > -1) {
            this.updateActivity(MusicIdSession.UpdateAction.DELETE, MusicIdSession.ActivityState.LIVE, oldRespId, true, false);
            this.trackList.remove(trackIndex);
          }
          return;
        }

        Log.w("MusicId", "checkResample: Unexpected value of match " + match);
        return;
      }

      // Asks for another sample of the group, identified by its first response id.
      if (this.listener != null) {
        this.listener.requestResample(respProgress);
      }

      Log.v("MusicId", "checkResample: Requesting resample " + sampleList.size() + " of response " + respProgress);
    }

  }

  /**
   * Fetches, decodes and stores cover art for one album on a new thread, then refreshes the
   * playlist rows that show it. dirty marks a fetch in progress; a thread that finds it set skips
   * the work. Once set, it is cleared in finally, including on the early returns. The image file
   * is named from getQuery of the first response in trackIds.
   */
  private void downloadCoverArt(final AlbumDetails details) {
    if (details == null) {
      Log.w("MusicId", "downloadCoverArt: albumDetails is null");
    } else if (details.lookupKey != null && !details.lookupKey.isEmpty()) {
      (new Thread(new Runnable() {
        @Override
        public void run() {
          if (details.dirty) {
            Log.w("MusicId", "downloadCoverArtThread: cover art download is already active - skipping.");
          } else {
            details.dirty = true;

            try {
              int respId = -1;
              if (!details.trackIds.isEmpty()) {
                respId = details.trackIds.iterator().next();
              }

              if (respId == -1) {
                return;
              }

              IdResponse response = MusicIdSession.this.responses.get(respId);
              if (response == null) {
                Log.w("MusicId", "downloadCoverArtThread: response " + respId + " is null");
                return;
              }

              String fileName = response.getQuery();
              byte[] data = MusicIdSession.this.client.fetchImage(details.lookupKey);
              if (data == null) {
                Log.e("MusicId", "downloadCoverArtThread: data is null");
                return;
              }

              Bitmap coverArtBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
              if (coverArtBitmap == null) {
                Log.w("MusicId", "downloadCoverArtThread: coverArtBitmap is null");
                return;
              }

              String filename = ThumbnailCreator.saveBitmap(coverArtBitmap, fileName);
              if (filename == null) {
                Log.w("MusicId", "downloadCoverArtThread: filename is null");
                return;
              }

              // Network and disk work finish before the lock is taken; only the artUrl store and
              // the row refresh hold it.
              MusicIdSession.this.lock.lock();

              try {
                int albumId = -1;
                details.artUrl = filename;

                // Rows of the AlbumEntry bound to this gnAlbumId are refreshed when such an entry
                // exists; otherwise the rows of responses that list this album among their
                // candidates are refreshed.
                for(int i = 0; i < MusicIdSession.this.albums.size(); ++i) {
                  AlbumEntry album = MusicIdSession.this.albums.valueAt(i);
                  if (album != null && details.gnAlbumId.equals(album.gnAlbumId)) {
                    albumId = album.albumId;
                    break;
                  }
                }

                for (int id : MusicIdSession.this.trackList) {
                  IdResponse resp = MusicIdSession.this.responses.get(id);
                  // A saving track's entry shows its save state, and the listener updates it.
                  if (resp != null && !resp.isSaving() && (albumId > -1 && resp.getSelectedIndex() == albumId || albumId == -1 && details.trackIds.contains(id))) {
                    Log.d("MusicId", "downloadCoverArtThread: Updating respId " + id + " for album " + details.title);
                    MusicIdSession.this.updateActivity(MusicIdSession.UpdateAction.UPDATE, MusicIdSession.ActivityState.LIVE, id, true, false);
                  }
                }
              } finally {
                MusicIdSession.this.lock.unlock();
              }
            } catch (Exception e) {
              Log.e("MusicId", "downloadCoverArtThread: exception " + e.getMessage());
              e.printStackTrace();
            } finally {
              details.dirty = false;
            }
          }

        }
      })).start();
    } else {
      Log.w("MusicId", "downloadCoverArt: albumArtUrl is " + (details.lookupKey == null ? "null" : "empty"));
    }
  }

  /**
   * Scores every stored album against the valid samples. If one beats albumInfo's current score
   * with at least 2 matched tracks, albumInfo is bound to it and the matched response ids are
   * added to responseList. Returns 1 on that change and 0 when nothing changed (fewer than two
   * samples, a low score or an exception). It returns -1 when saveTracks ran meanwhile, and -2
   * when a response or album entry vanished mid-run. Scoring works on copied ids and keys without
   * holding the lock.
   */
  private int findBestAlbum(AlbumEntry albumInfo, ArrayList<Integer> responseList) {
    long start = System.nanoTime();
    // A save within the last second aborts at once; an older save request is discarded so it does
    // not cancel this run.
    if (this.consumeSaveRequest(true)) {
      return -1;
    }

    ArrayList<Integer> sampleIdList = new ArrayList();
    boolean wasRunning = false;
    int possibilities = 0;
    long lockStart;
    ArrayList<String> listToKeep;
    this.lock.lock();

    try {
      lockStart = System.nanoTime();

      // Collects valid sample ids in ascending order, the total candidate count for logging, and
      // the debug flag from titles.
      for (int i = 0; i < this.responses.size(); ++i) {
        IdResponse nextResponse = this.responses.valueAt(i);
        if (nextResponse.isValidData()) {
          sampleIdList.add(nextResponse.getSourceId());
          possibilities += nextResponse.getMatchCount();
          // A title starting with this marker switches on debug logging
          if (nextResponse.getCurrentTitle().startsWith("!£$%^&*")) {
            wasRunning = true;
          }
        }
      }

      listToKeep = new ArrayList(this.albumDetails.keySet());
    } finally {
      this.lock.unlock();
    }

    if (sampleIdList.size() < 2) {
      Log.v("MusicId", "findBestAlbum: sampleList size is too small, " + sampleIdList.size());
      return 0;
    }

    Log.d("MusicId", "findBestAlbum: sampleList size " + sampleIdList.size() + " with " + possibilities + " possibilities, albums " + this.albumDetails.size());
    if (this.consumeSaveRequest(false)) {
      return -1;
    }

    int result = 0;
    try {
      int highScore = 0;
      String highID = null;
      SparseIntArray highSampleMap = null;
      int maxTrackCount = 0;

      // For each album, tracks are matched in order to samples in order. Each track searches
      // forward from the sample after the last match and takes the first sample whose candidate
      // titles include it. Example: tracks A, B, C against samples titled A, A, C give A→0, no
      // match for B (sample 1 is stepped over as a repeat of A), and C→2, for a score of 2.
      for (String albumId : listToKeep) {
        AlbumDetails details = this.albumDetails.get(albumId);
        if (details == null) {
          return -2;
        }

        ArrayList<String> trackList = details.getTrackTitles();
        SparseIntArray newSampleMap = new SparseIntArray();
        if (wasRunning) {
          Log.d("MusicId", "findBestAlbum debug: Checking album " + details.title);
        }

        int firstSampleIndex = 0;
        for(int trackIndex = 0; trackIndex < trackList.size(); ++trackIndex) {
          boolean foundTrackMatch = false;
          if (wasRunning) {
            Log.d("MusicId", "findBestAlbum debug: Checking for track " + trackIndex + ", " + trackList.get(trackIndex));
          }

          int sampleIndex = firstSampleIndex;

          while(sampleIndex < sampleIdList.size()) {
            // Checked for each sample visited, so a save cancels a long scoring pass quickly.
            if (this.consumeSaveRequest(false)) {
              return -1;
            }

            IdResponse nextResponse = this.responses.get(sampleIdList.get(sampleIndex));
            if (nextResponse == null) {
              return -2;
            }

            for(int possIndex = 0; possIndex < nextResponse.getMatchCount(); ++possIndex) {
              // Candidates are tested one by one, so a sample whose earlier candidate matches the
              // previous track is skipped even if a later candidate matches this track.
              if (trackIndex > 0 && this.compareTitles(trackList.get(trackIndex - 1), nextResponse.getTitle(possIndex)) == 1) {
                firstSampleIndex = sampleIndex + 1;
                if (wasRunning) {
                  Log.d("MusicId", "findBestAlbum debug: respId " + sampleIdList.get(sampleIndex) + ", sampleIndex " + sampleIndex + ", is repeat of previous track");
                }
                break;
              }

              if (this.compareTitles(trackList.get(trackIndex), nextResponse.getTitle(possIndex)) == 1) {
                newSampleMap.append(trackIndex, sampleIndex);
                firstSampleIndex = sampleIndex + 1;
                if (wasRunning) {
                  Log.d("MusicId", "findBestAlbum debug: respId " + sampleIdList.get(sampleIndex) + ", sampleIndex " + sampleIndex + ", matches");
                }
                foundTrackMatch = true;
                break;
              }
            }

            if (foundTrackMatch) {
              break;
            }
            ++sampleIndex;
          }

          if (wasRunning && !foundTrackMatch) {
            Log.d("MusicId", "findBestAlbum debug: no match found for track " + trackIndex + ", " + trackList.get(trackIndex));
          }
        }

        if (wasRunning) {
          Log.d("MusicId", "findBestAlbum debug: Album " + details.title + " got score of " + newSampleMap.size() + ", highScore " + highScore);
        }

        // Each album's score is kept on its details; TrackUpdater's cleanup reads it to find
        // albums matched by one track only.
        details.matchScore = newSampleMap.size();
        // A higher score wins, while an equal score replaces the leader only when this album has
        // fewer tracks. So of two albums scoring 3, with 12 and 10 tracks, the 10-track one ends
        // up chosen whichever comes first.
        if (newSampleMap.size() > highScore || highScore > 0 && newSampleMap.size() == highScore && trackList.size() < maxTrackCount) {
          highScore = newSampleMap.size();
          highID = albumId;
          highSampleMap = newSampleMap;
          maxTrackCount = trackList.size();
        }
      }

      // A single matching track never starts or changes an album, and a score not above
      // albumInfo.matchScore leaves it as it is.
      if (highScore == 1) {
        Log.v("MusicId", "findBestAlbum: highScore = 1; not starting an album with this");
      } else if (highScore <= 1 || highScore <= albumInfo.matchScore) {
        if (highScore > 1 && highScore == albumInfo.matchScore) {
          Log.v("MusicId", "findBestAlbum: highScore matches album score of " + highScore);
        } else {
          Log.v("MusicId", "findBestAlbum: highScore " + highScore + ", album score " + albumInfo.matchScore + ", probably had a track added whilst findBestAlbum was running");
        }
      } else {
        Log.v("MusicId", "findBestAlbum: New high score of " + highScore + " for " + this.albumDetails.get(highID).title);
        ArrayList<MatchCandidate> bestMatches = new ArrayList();
        AlbumDetails highIdDetails = this.albumDetails.get(highID);
        if (highIdDetails == null) {
          return -2;
        }

        ArrayList<String> highIdTrackNames = highIdDetails.getTrackTitles();
        String albumTitle = highIdDetails.title;

        for(int trackMatchIndex = 0; trackMatchIndex < highSampleMap.size(); ++trackMatchIndex) {
          int matchedTrackIndex = highSampleMap.keyAt(trackMatchIndex);
          int firstPossIndex = highSampleMap.valueAt(trackMatchIndex);
          // The samples searched for a matched track run from its matched sample up to, but not
          // including, the next track's matched sample; the last track's range runs to the end of
          // the list.
          int lastPossIndex = trackMatchIndex == highSampleMap.size() - 1 ? sampleIdList.size() : highSampleMap.valueAt(trackMatchIndex + 1);
          boolean foundTrackMatch = false;

          // Level 0 needs the same album id, level 1 the same album title, level 2 only the track title
          for(int matchLevel = 0; matchLevel < 3; ++matchLevel) {
            for(int possIndex = firstPossIndex; possIndex < lastPossIndex; ++possIndex) {
              IdResponse nextResponse = this.responses.get(sampleIdList.get(possIndex));
              if (nextResponse == null) {
                return -2;
              }

              for(int i = 0; i < nextResponse.getMatchCount(); ++i) {
                if (this.consumeSaveRequest(false)) {
                  return -1;
                }

                // Level 0 compares the album key with getMatchId and level 1 the album title with
                // getAlbum; within a level, the first sample and candidate that fit are taken.
                if (this.compareTitles(highIdTrackNames.get(matchedTrackIndex), nextResponse.getTitle(i)) == 1 && (matchLevel == 0 && this.compareTitles(highID, nextResponse.getMatchId(i)) == 1 || matchLevel == 1 && this.compareTitles(albumTitle, nextResponse.getAlbum(i)) == 1 || matchLevel == 2)) {
                  MatchCandidate newCandidate = new MatchCandidate();
                  newCandidate.responseId = nextResponse.getSourceId();
                  // sampleIndex holds the album track index and trackIndex the candidate index
                  // within the response, as putTrack and setCurrentIndex below read them.
                  newCandidate.sampleIndex = matchedTrackIndex;
                  newCandidate.trackIndex = i;
                  bestMatches.add(newCandidate);
                  foundTrackMatch = true;
                  break;
                }
              }

              if (foundTrackMatch) {
                break;
              }
            }

            if (foundTrackMatch) {
              break;
            }
          }

          if (!foundTrackMatch) {
            Log.w("MusicId", "findBestAlbum: trackMatchIndex " + trackMatchIndex + " not found a match, matchedSampleIndex " + firstPossIndex + ", id " + sampleIdList.get(firstPossIndex));
          }
        }

        this.lock.lock();

        try {
          // Only a new AlbumEntry, which TrackUpdater creates with an id above activeAlbumId, is
          // registered and made active; rebinding the active one keeps its id.
          if (this.activeAlbumId < albumInfo.albumId) {
            albumInfo.active = true;
            this.activeAlbumId = albumInfo.albumId;
            this.albums.append(this.activeAlbumId, albumInfo);
          }

          // setAlbum clears the track map, so the album is rebuilt from bestMatches alone.
          albumInfo.setAlbum(highID);
          albumInfo.matchScore = highScore;

          for (MatchCandidate nextCandidate : bestMatches) {
            albumInfo.putTrack(nextCandidate.sampleIndex, nextCandidate.responseId);
            responseList.add(nextCandidate.responseId);
            IdResponse nextResponse = this.responses.get(nextCandidate.responseId);
            // Each matched response is linked to the album and told which of its candidates was
            // chosen.
            nextResponse.setSelectedIndex(albumInfo.albumId);
            nextResponse.setCurrentIndex(nextCandidate.trackIndex);
          }
        } finally {
          this.lock.unlock();
        }

        AlbumDetails highDetails = this.albumDetails.get(highID);
        String albumArtist;
        if (highDetails == null) {
          albumArtist = "";
        } else {
          albumArtist = highDetails.artist;
        }

        Log.v("MusicId", "findBestAlbum: albumID " + albumInfo.albumId + ", " + albumInfo.albumTitle + ", " + albumArtist);

        for(int trackMatchIndex = 0; trackMatchIndex < albumInfo.trackCount; ++trackMatchIndex) {
          int responseId = albumInfo.trackIndexes.get(trackMatchIndex, -1);
          if (responseId > -1) {
            Log.v("MusicId", "Track " + (trackMatchIndex + 1) + ", " + highIdTrackNames.get(trackMatchIndex) + " (" + this.responses.get(responseId).getCurrentTitle() + ", id " + albumInfo.trackIndexes.get(trackMatchIndex) + ")");
          } else {
            Log.v("MusicId", "Track " + (trackMatchIndex + 1) + ", " + highIdTrackNames.get(trackMatchIndex) + " ()");
          }
        }

        result = 1;
      }
    } catch (Exception e) {
      Log.e("MusicId", "findBestAlbum: Caught exception: ", e);
      e.printStackTrace();
      result = 0;
    }

    // lockStart minus start is the time spent waiting for the first lock.
    Log.d("MusicId", "findBestAlbum: duration " + this.numberFormat.format(System.nanoTime() - start) + " ns, lock wait " + this.numberFormat.format(lockStart - start) + " ns");
    return result;
  }

  /**
   * 0 when the id is unknown.
   */
  public int getBitsPerSample(int id) {
    return this.responses.get(id) == null ? 0 : this.responses.get(id).getMatchFlags();
  }

  public int getSampleRate(int id) {
    return this.responses.get(id) == null ? 0 : this.responses.get(id).getMatchType();
  }

  /**
   * Album-attached responses take their track index from the AlbumEntry. Others use getCurrentMatchId
   * and treat getDuration as the track number. Any missing piece gives null.
   */
  public Bundle getTrackDetails(int id) {
    IdResponse response = this.responses.get(id);
    if (response == null) {
      Log.e("MusicId", "getTrackDetails: response for id " + id + " is null");
      return null;
    } else {
      int trackIndex;
      AlbumDetails albumDetails;
      if (response.getSelectedIndex() > -1) {
        AlbumEntry album = this.albums.get(response.getSelectedIndex());
        if (album == null) {
          Log.e("MusicId", "getTrackDetails: album for id " + response.getSelectedIndex() + " is null, respId " + id);
          return null;
        }

        albumDetails = this.albumDetails.get(album.gnAlbumId);
        if (albumDetails == null) {
          Log.e("MusicId", "getTrackDetails: albumDetails are null for respId " + id + " from albumInfo, gnAlbumId: " + album.gnAlbumId);
          return null;
        }

        trackIndex = album.findTrackIndex(id);
        if (trackIndex == -1) {
          Log.e("MusicId", "getTrackDetails: Couldn't find track index for respId " + id + " from albumInfo");
          return null;
        }
      } else {
        albumDetails = this.albumDetails.get(response.getCurrentMatchId());
        if (albumDetails == null) {
          Log.e("MusicId", "getTrackDetails: albumDetails are null for respId " + id + " from response, gnAlbumId: " + response.getCurrentMatchId());
          return null;
        }

        int trackNo = response.getDuration();
        if (trackNo == -1) {
          Log.e("MusicId", "getTrackDetails: Couldn't find track no for respId " + id + " from response");
          return null;
        }

        trackIndex = albumDetails.getTrackIndex(trackNo);
        if (trackIndex == -1) {
          Log.e("MusicId", "getTrackDetails: Couldn't find track index for respId " + id + " from response");
          return null;
        }
      }

      Bundle trackDetails = new Bundle();
      trackDetails.putString("trackTitle", albumDetails.getTrackTitle(trackIndex));
      trackDetails.putString("trackArtist", albumDetails.getTrackArtist(trackIndex));
      trackDetails.putString("albumTitle", albumDetails.title);
      trackDetails.putString("albumArtist", albumDetails.artist);
      trackDetails.putInt("trackNo", albumDetails.getTrackNumberOrDisc(trackIndex, 1));
      trackDetails.putString("trackTagId", albumDetails.getTrackKey(trackIndex));
      trackDetails.putString("albumArtwork", albumDetails.artUrl);
      trackDetails.putString("genre", albumDetails.getTrackGenre(trackIndex));
      trackDetails.putString("discNumber", albumDetails.getDiscText());
      trackDetails.putInt("moodLevel1", albumDetails.getMoodLevel(trackIndex, 1));
      trackDetails.putInt("moodLevel2", albumDetails.getMoodLevel(trackIndex, 2));
      trackDetails.putString("gnAlbumId", albumDetails.gnAlbumId);
      return trackDetails;
    }
  }

  /**
   * When exactly one of two valid responses is attached to an album, returns the id of the other
   * one if their current titles agree and the album's title agrees with that other one's current
   * album; otherwise -1. Example: response 12 on album "Blue" titled "Song" and unattached
   * response 13 titled "song!" with album "Blue" give 13.
   */
  public int findMatchingResponse(int id1, int id2) {
    IdResponse response1 = this.responses.get(id1);
    IdResponse response2 = this.responses.get(id2);
    if (response1 != null && response1.isValidData() && response2 != null && response2.isValidData()) {
      if (response1.getSelectedIndex() == -1 && response2.getSelectedIndex() == -1 || response1.getSelectedIndex() > -1 && response2.getSelectedIndex() > -1) {
        return -1;
      }

      IdResponse responseToCheck;
      AlbumEntry album;
      if (response1.getSelectedIndex() > -1) {
        album = this.albums.get(response1.getSelectedIndex());
        responseToCheck = response2;
      } else {
        album = this.albums.get(response2.getSelectedIndex());
        responseToCheck = response1;
      }

      if (album == null) {
        return -1;
      }

      if (this.compareTitles(response1.getCurrentTitle(), response2.getCurrentTitle()) == 1 && this.compareTitles(album.albumTitle, responseToCheck.getCurrentAlbum()) == 1) {
        return responseToCheck.getSourceId();
      }
    }

    return -1;
  }

  // 1: equal, 3: first starts with second, 2: second starts with first, 0: no match
  public int compareTitles(String title1, String title2) {
    // Before comparing, " & " becomes " and ", every character outside a-z, A-Z and 0-9 is
    // dropped, and the rest is lowercased. So "Rock & Roll!" and "rock and roll" both become
    // "rockandroll" and give 1, while "R&B" becomes "rb". A null on either side gives 0.
    if (title1 != null && title2 != null) {
      String compTitle1 = title1.replaceAll(" & ", " and ").replaceAll("[^a-zA-Z0-9]", "").toLowerCase(Locale.US);
      String compTitle2 = title2.replaceAll(" & ", " and ").replaceAll("[^a-zA-Z0-9]", "").toLowerCase(Locale.US);
      if (compTitle1.equals(compTitle2)) {
        return 1;
      }

      if (compTitle1.startsWith(compTitle2)) {
        return 3;
      }

      if (compTitle2.startsWith(compTitle1)) {
        return 2;
      }
    }

    return 0;
  }

  /**
   * Does nothing while disabled. The timestamp is backdated by CAPTURE_LAG_MS.
   */
  public void submitAudio(byte[] data, int offset, int length, int sampleCount, final String recordingPath, int sampleRate, int bitsPerSample, boolean isResample, int startPrior, int durationSecs, int albumArt) {
    if (this.enabled) {
      long timestamp = System.nanoTime() / 1000000L - CAPTURE_LAG_MS;
      IdResponse newResponse;
      // A resample is queued with id -1 and no stored placeholder, so onFingerprintResult hands
      // its result to listener.onUnidentified.
      if (isResample) {
        newResponse = new IdResponse(-1, recordingPath, sampleRate, bitsPerSample, timestamp, durationSecs, albumArt);
      } else {
        final int id = this.idCounter.incrementAndGet();
        newResponse = new IdResponse(id, recordingPath, sampleRate, bitsPerSample, timestamp, durationSecs, albumArt);
        newResponse.setProgress(startPrior);
        // A separate placeholder object is stored. onFingerprintResult accepts a result only while
        // the entry stored under its id is in the waiting state, and then replaces that entry with
        // the returned response.
        IdResponse nullResponse = new IdResponse(id, recordingPath, sampleRate, bitsPerSample, timestamp, durationSecs, albumArt);
        nullResponse.setProgress(startPrior);
        this.lock.lock();
        try {
          this.responses.append(id, nullResponse);
        } finally {
          this.lock.unlock();
        }
        // Each new sample restarts the 180 s window and cancels a pending resample.
        this.recordStartMs = timestamp;
        this.cancelResample();
      }

      this.client.enqueueFingerprint(data, offset, length, sampleCount, newResponse, this);
    }
  }

  /**
   * Frees memory for the given ids plus every finished response. Each is removed from responses,
   * from trackList and from the trackIds of every album among its candidates. Albums linked to
   * them are removed, and albumDetails left with no trackIds are dropped. No updateActivity call
   * is made here.
   */
  public void removeTracks(ArrayList<Integer> saveList) {
    this.lock.lock();

    try {
      ArrayList<Integer> removeIdList = new ArrayList(saveList);

      for (int i = 0; i < this.responses.size(); ++i) {
        IdResponse response = this.responses.valueAt(i);
        if (response.getState().equals(IdResponse.ResponseState.finished)) {
          removeIdList.add(response.getSourceId());
        }
      }

      ArrayList<Integer> removeAlbumList = new ArrayList();

      for (int id : removeIdList) {
        IdResponse response = this.responses.get(id);
        if (response != null) {
          if (response.getSelectedIndex() > -1 && !removeAlbumList.contains(response.getSelectedIndex())) {
            removeAlbumList.add(response.getSelectedIndex());
          }

          for (int checkIdList = 0; checkIdList < response.getMatchCount(); ++checkIdList) {
            AlbumDetails details = this.albumDetails.get(response.getMatchId(checkIdList));
            if (details != null && details.trackIds != null) {
              details.trackIds.remove(id);
            }
          }

          Log.d("MusicId", "Removing respID " + id + " (" + response.getCurrentTitle() + ") from responseList.");
          this.responses.remove(id);
          if (this.trackList.contains(id)) {
            // Integer.valueOf makes this a removal by value; remove(id) with an int would remove
            // by position.
            this.trackList.remove(Integer.valueOf(id));
          }
        }
      }

      for (int albumId : removeAlbumList) {
        Log.d("MusicId", "Removing album ID " + albumId + " (" + (this.albums.get(albumId) != null ? this.albums.get(albumId).albumTitle : "") + ") from albumList.");
        this.albums.remove(albumId);
      }

      Set<String> keys = this.albumDetails.keySet();
      ArrayList<String> removeClipList = new ArrayList();

      for (String key : keys) {
        if (this.albumDetails.get(key).trackIds.isEmpty()) {
          removeClipList.add(key);
        }
      }

      for (String albumId : removeClipList) {
        Log.d("MusicId", "Removing albumDetails for " + this.albumDetails.get(albumId).title + ", gnAlbumId: " + albumId);
        this.albumDetails.remove(albumId);
      }

      Log.d("MusicId", "removeTracks: List sizes - responseList: " + this.responses.size() + ", albumList: " + this.albums.size() + ", trackList: " + this.trackList.size());
    } finally {
      this.lock.unlock();
    }

  }

  /**
   * Leaving ALBUM mode deactivates the active album, so onFingerprintResult stops attaching
   * results to it; switching back does not reactivate it.
   */
  public void setSearchMode(InputConfig.IxdavanMode newSearchMode) {
    this.searchMode = newSearchMode;
    if (newSearchMode != InputConfig.IxdavanMode.ALBUM && this.albums.get(this.activeAlbumId) != null && this.albums.get(this.activeAlbumId).active) {
      this.albums.get(this.activeAlbumId).active = false;
    }

  }

  /**
   * respId must exist in responses. The path prefix comes from cmd for OVERWRITE and ERROR,
   * otherwise from state. LIVE uses /Record or /Input depending on listener.isRecording. The
   * playlist id is written and read back through the submit count. Returns false
   * only when there is no playlist.
   */
  public boolean updateActivity(UpdateAction cmd, ActivityState state, int respId, boolean isActiveTrack, boolean isUnidentifiedTrack) {
    IdResponse response = this.responses.get(respId);
    int albumIndex = response.getSelectedIndex();
    String filename;
    String title;
    String album;
    String imageFilename;
    // An attached response takes the album title and its track title from its AlbumEntry; others
    // use their current candidate.
    if (albumIndex > -1 && this.albums.get(response.getSelectedIndex()) != null) {
      album = this.albums.get(albumIndex).albumTitle;
      title = this.albums.get(albumIndex).getTrackNameFor(respId);
    } else {
      album = response.getCurrentAlbum();
      title = response.getCurrentTitle();
    }

    String artist = response.getCurrentArtist();
    imageFilename = this.getAlbumArt(respId);
    Long trackId = (long)respId;
    Long duration = response.getCurrentDuration();
    // Position in the track: milliseconds since the response's timestamp, plus getCurrentTrackId
    // when non-negative. Example: a timestamp 12 s ago and an offset of 30000 give 42 s for
    // seeking.
    long positionMs = System.nanoTime() / 1000000L - response.getTimestamp();
    if (response.getCurrentTrackId() >= 0L) {
      positionMs += response.getCurrentTrackId();
    }

    int trackSeconds = (int)(positionMs / 1000L);
    if (cmd == MusicIdSession.UpdateAction.OVERWRITE) {
      filename = "/RecordOverwrite/N" + trackId;
    } else if (cmd == MusicIdSession.UpdateAction.ERROR) {
      filename = "/Error/E" + trackId;
    } else if (state == MusicIdSession.ActivityState.RECORD) {
      filename = "/Record/F" + trackId;
    } else if (state == MusicIdSession.ActivityState.PREP) {
      filename = "/RecordPrep/E" + trackId;
    } else if (state == MusicIdSession.ActivityState.READY) {
      filename = "/RecordReady/E" + trackId;
    } else if (state == MusicIdSession.ActivityState.QUEUED) {
      filename = "/RecordQueued/E" + trackId;
    } else if (state == MusicIdSession.ActivityState.SAVING) {
      filename = "/RecordSaving/E" + trackId;
    } else if (state == MusicIdSession.ActivityState.SAVED) {
      filename = "/RecordSaved/E" + trackId;
    } else if (state == MusicIdSession.ActivityState.PLAY) {
      filename = "/Input/E" + trackId;
    } else {
      if (this.listener == null || !this.listener.isRecording()) {
        filename = "/Input/E" + trackId;
      } else {
        filename = "/Record/F" + trackId;
      }

      if (state != MusicIdSession.ActivityState.LIVE) {
        Log.e("MusicId", "updateActivity: Unexpected cmd/state " + cmd + "/" + state + ", setting respId " + respId + " " + filename);
      }
    }

    String didlItem = this.buildDidlItem(trackId, filename, title, album, artist, imageFilename, duration, response.getMatchType(), response.getMatchFlags(), isUnidentifiedTrack);
    RecordList playlist = null;
    if (this.listener != null) {
      playlist = this.listener.getPlaylist();
    }

    if (playlist == null) {
      Log.w("MusicId", "updateActivity: recordList is null; cmd=" + cmd + ", " + title + ", " + filename);
      return false;
    } else {
      int playlistId;
      // ADD inserts with anchor -1 and INSERT_AFTER inserts after the row held in the submit
      // count. Both store the returned row id back in the submit count, as do UPDATE, OVERWRITE
      // and ERROR. DELETE sets it to -1, and PLAY_NOW leaves it.
      switch(cmd) {
        case ADD:
          playlistId = playlist.insertTrack(-1L, filename, didlItem);
          Log.v("MusicId", "updateActivity: " + cmd + "/" + state + " " + title + ", idPL: " + playlistId + ", " + filename);
          response.setSubmitCount(playlistId);
          if (state == MusicIdSession.ActivityState.LIVE) {
            // A LIVE addition seeks the new row to the current position in the track.
            playlist.seekCurrentTrack(trackSeconds, playlistId);
            Log.i("MusicId", "Initial SongPosition " + trackSeconds);
          }
          break;
        case INSERT_AFTER:
          playlistId = playlist.insertTrack(response.getSubmitCount(), filename, didlItem);
          Log.v("MusicId", "updateActivity: " + cmd + "/" + state + " " + title + ", idPL: " + playlistId + ", " + filename);
          response.setSubmitCount(playlistId);
          break;
        case UPDATE:
          // Update-style calls pass the path with "u" appended to updateTrackInfo, while the DIDL
          // item keeps the plain path.
          playlistId = playlist.updateTrackInfo(response.getSubmitCount(), filename + "u", didlItem, isActiveTrack);
          Log.v("MusicId", "updateActivity: " + cmd + "/" + state + " " + title + ", idPL: " + response.getSubmitCount() + "->" + playlistId + ", " + filename);
          response.setSubmitCount(playlistId);
          if (state == MusicIdSession.ActivityState.LIVE) {
            if (trackSeconds > -1) {
              playlist.seekCurrentTrack(trackSeconds, playlistId);
              Log.i("MusicId", "Update SongPosition " + trackSeconds);
            }
          }
          break;
        case DELETE:
          Log.v("MusicId", "updateActivity: " + cmd + "/" + state + " " + title + ", idPL: " + response.getSubmitCount());
          playlist.deleteById(response.getSubmitCount());
          response.setSubmitCount(-1);
          break;
        case PLAY_NOW:
          Log.v("MusicId", "updateActivity: " + cmd + "/" + state + " " + title + ", idPL: " + response.getSubmitCount());
          playlist.playTrack(response.getSubmitCount());
          if (trackSeconds >= 0) {
            playlist.seekCurrentTrack(trackSeconds, response.getSubmitCount());
            Log.i("MusicId", "Update SongPosition " + trackSeconds);
          }
          break;
        case OVERWRITE:
        case ERROR:
          playlistId = playlist.updateTrackInfo(response.getSubmitCount(), filename + "u", didlItem, isActiveTrack);
          Log.v("MusicId", "updateActivity: " + cmd + "/" + state + " " + title + ", idPL: " + response.getSubmitCount() + "->" + playlistId + ", " + filename);
          response.setSubmitCount(playlistId);
      }

      return true;
    }
  }

  /**
   * Refreshes rows in list order; only the last one is flagged as the active track.
   */
  public void updateActivities(ArrayList<Integer> updateList) {
    for(int i = 0; i < updateList.size(); ++i) {
      if (i == updateList.size() - 1) {
        this.updateActivity(MusicIdSession.UpdateAction.UPDATE, MusicIdSession.ActivityState.LIVE, updateList.get(i), true, false);
      } else {
        this.updateActivity(MusicIdSession.UpdateAction.UPDATE, MusicIdSession.ActivityState.LIVE, updateList.get(i), false, false);
      }
    }

  }

  @Override
  public void onFingerprintResult(IdResponse response, ArrayList<AlbumDetails> albumList) {
    if (response.getSourceId() == -1) {
      if (this.listener != null) {
        this.listener.onUnidentified(response);
      }

    } else {
      this.lock.lock();

      try {
        // A resample whose group head is missing, saving or finished is an orphan.
        if (response.getProgress() > -1 && (this.responses.get(response.getProgress()) == null || this.responses.get(response.getProgress()).isSaving() || this.responses.get(response.getProgress()).isFinished())) {
          Log.d("MusicId", "idResponse: Response id " + response.getSourceId() + " is an resample orphan and will be dropped.");
          this.responses.remove(response.getSourceId());
        } else if (this.responses.get(response.getSourceId()) != null && this.responses.get(response.getSourceId()).getState() == IdResponse.ResponseState.waiting) {
          // The first two errors resample at once. The third opens a 5-minute window in which each
          // error reschedules a resample 15 s later. The first error after the window resets the
          // count without scheduling. An error result is never kept.
          if (response.getState() == IdResponse.ResponseState.error) {
            Log.d("MusicId", "idResponse: Response id " + response.getSourceId() + ", status " + response.getState().name() + ", errResampleCount " + this.resampleErrorCount);
            this.noMatchCount = 0;
            if (this.resampleErrorCount < RETRY_LIMIT) {
              if (this.listener != null) {
                this.listener.onResampleDue();
              }

              ++this.resampleErrorCount;
              this.responses.remove(response.getSourceId());
            } else {
              if (this.resampleErrorCount == RETRY_LIMIT) {
                this.errorBackoffUntil = System.nanoTime() + TimeUnit.MINUTES.toNanos(ERROR_BACKOFF_MINUTES);
              }

              ++this.resampleErrorCount;
              if (System.nanoTime() < this.errorBackoffUntil) {
                this.resampleLater(15);
              } else {
                this.resampleErrorCount = 0;
              }

              this.responses.remove(response.getSourceId());
            }
          } else if (response.getState() == IdResponse.ResponseState.noMatch) {
            Log.d("MusicId", "idResponse: Response id " + response.getSourceId() + ", no match, noMatchCount " + this.noMatchCount);
            this.resampleErrorCount = 0;
            IdResponse lastResp;
            if (this.noMatchCount < RETRY_LIMIT) {
              if (this.listener != null) {
                this.listener.onResampleDue();
              }

              ++this.noMatchCount;
              this.responses.remove(response.getSourceId());
            } else {
              if (this.noMatchCount == RETRY_LIMIT) {
                lastResp = null;
                if (!this.trackList.isEmpty()) {
                  int lastId = this.trackList.get(this.trackList.size() - 1);
                  lastResp = this.responses.get(lastId);
                }

                if (!this.trackList.isEmpty() && (lastResp == null || lastResp.getState() == IdResponse.ResponseState.noMatch)) {
                  this.responses.remove(response.getSourceId());
                } else {
                  Log.d("MusicId", "idResponse: Response id " + response.getSourceId() + ", creating unrecognised track");
                  response.setUnrecognised();
                  // put replaces the placeholder, so the unrecognised track keeps this response's
                  // data.
                  this.responses.put(response.getSourceId(), response);
                  this.trackList.add(response.getSourceId());
                  this.updateActivity(MusicIdSession.UpdateAction.ADD, MusicIdSession.ActivityState.LIVE, response.getSourceId(), true, true);
                }

                ++this.noMatchCount;
              } else {
                ++this.noMatchCount;
                this.responses.remove(response.getSourceId());
              }

              this.resampleLater(30);
            }
          } else {
            this.resampleErrorCount = 0;
            this.noMatchCount = 0;
            // Replaces the placeholder so later lookups see the match data.
            this.responses.put(response.getSourceId(), response);
            boolean firstAlbum = true;

            // An album already known gains this response in its trackIds, and a new one is stored
            // as delivered. Cover art is fetched only when the first album in the list is new.
            for (AlbumDetails details : albumList) {
              if (this.albumDetails.containsKey(details.gnAlbumId)) {
                Log.d("MusicId", "idResponse: Adding response " + response.getSourceId() + " to albumDetails for " + this.albumDetails.get(details.gnAlbumId).title + ", gnAlbumId: " + details.gnAlbumId);
                this.albumDetails.get(details.gnAlbumId).trackIds.add(response.getSourceId());
              } else {
                this.albumDetails.put(details.gnAlbumId, details);
                Log.d("MusicId", "idResponse: Response " + response.getSourceId() + ", creating albumDetails for " + details.title + ", albumDetailsMap size " + this.albumDetails.size());
                if (firstAlbum) {
                  this.downloadCoverArt(details);
                }
              }
              firstAlbum = false;
            }

            int matchIndex;
            int checkListIndex;
            // Only responses outside a resample group are checked. A repeat records the repeated
            // track's id in its retry count and is not listed; the finally block still releases
            // the lock.
            if (response.getProgress() == -1) {
              checkListIndex = this.checkRepeatOfLast(response);
              if (checkListIndex > -1) {
                response.setRetryCount(checkListIndex);
                return;
              }
            }

            if (this.searchMode == InputConfig.IxdavanMode.MANUAL) {
              Log.v("MusicId", "idResponse: MANUAL mode, adding response " + response.getSourceId() + ", " + response.getCurrentTitle());
              this.trackList.add(response.getSourceId());
              this.updateActivity(MusicIdSession.UpdateAction.ADD, MusicIdSession.ActivityState.LIVE, response.getSourceId(), true, false);
            } else {
              // An active album with tracks expects the next result to be the track after its
              // highest matched index; e.g. last index 4 expects index 5.
              if (this.albums.get(this.activeAlbumId) != null && this.albums.get(this.activeAlbumId).active && this.albums.get(this.activeAlbumId).trackIndexes.size() > 0) {
                AlbumEntry album = this.albums.get(this.activeAlbumId);
                matchIndex = album.getLastTrackIndex();
                if (matchIndex > -1) {
                  ++matchIndex;
                }

                String title = album.getTrackName(matchIndex);
                if (title != null && !title.isEmpty()) {
                  ArrayList<Integer> matchList = new ArrayList();
                  ArrayList<Integer> scoreList = new ArrayList();

                  int trackScore;
                  int scoreResult;
                  // Candidates are scored against that title: 3 for an equal title on this album,
                  // 2 for an equal title on another album, 1 for a prefix match and 0 otherwise.
                  // The highest score wins, the earliest on ties.
                  for(checkListIndex = 0; checkListIndex < response.getMatchCount(); ++checkListIndex) {
                    scoreResult = this.compareTitles(response.getTitle(checkListIndex), title);
                    if (scoreResult == 1) {
                      if (response.getMatchId(checkListIndex).equals(album.gnAlbumId)) {
                        trackScore = 3;
                      } else {
                        trackScore = 2;
                      }
                    } else if (scoreResult != 2 && scoreResult != 3) {
                      trackScore = 0;
                    } else {
                      trackScore = 1;
                    }

                    if (trackScore > 0) {
                      matchList.add(checkListIndex);
                      scoreList.add(trackScore);
                    }
                  }

                  if (!matchList.isEmpty()) {
                    int highest = 0;
                    int highestIndex = 0;
                    for(int scoreIndex = 0; scoreIndex < scoreList.size(); ++scoreIndex) {
                      if (scoreList.get(scoreIndex) > highest) {
                        highest = scoreList.get(scoreIndex);
                        highestIndex = scoreIndex;
                      }
                    }

                    // The result becomes that album track and raises the album score by one, so
                    // findBestAlbum must beat the new score to rebind the album.
                    response.setSelectedIndex(this.activeAlbumId);
                    response.setCurrentIndex(matchList.get(highestIndex));
                    album.putTrack(matchIndex, response.getSourceId());
                    ++album.matchScore;
                    Log.v("MusicId", "idResponse: Adding track " + response.getSourceId() + " (" + response.getCurrentTitle() + ", " + response.getCurrentAlbum() + ") to album " + this.activeAlbumId + " (" + album.albumTitle + ") as track index " + matchIndex);
                  }
                }
              }

              // Runs whether or not the result was attached. checkResample lists the result or
              // folds it into its group, and startUpdateTracks lets TrackUpdater re-score albums.
              this.checkResample(response.getSourceId());
              this.startUpdateTracks();
            }
          }
        } else {
          Log.d("MusicId", "idResponse: Response id " + response.getSourceId() + " has been closed/removed");
          this.responses.remove(response.getSourceId());
        }
      } finally {
        this.lock.unlock();
      }
    }
  }

  /**
   * Stores or replaces a response under the lock, keyed by its source id.
   */
  public void putResponse(IdResponse response) {
    this.lock.lock();

    try {
      this.responses.put(response.getSourceId(), response);
    } finally {
      this.lock.unlock();
    }

  }

  /**
   * Runs saveTracks on a new thread with respId -1, so every response up to the latest issued id
   * is classed.
   */
  public void closeRecordingStream(final boolean recordingEnabled, final String recordPath) {
    (new Thread(new Runnable() {
      @Override
      public void run() {
        Log.v("MusicId", "Closing recording stream, recordingEnabled: " + recordingEnabled);
        MusicIdSession.this.saveTracks(-1, recordingEnabled, recordPath);
      }
    })).start();
  }

  /**
   * Prefers the album of the attached AlbumEntry, else getCurrentMatchId. When there is no art and no
   * fetch is running, a fetch starts and null is returned for now.
   */
  public String getAlbumArt(int respId) {
    IdResponse response = this.responses.get(respId);
    if (response == null) {
      return null;
    } else {
      String gnAlbumId = null;
      if (response.getSelectedIndex() > -1 && this.albums.get(response.getSelectedIndex()) != null) {
        gnAlbumId = this.albums.get(response.getSelectedIndex()).gnAlbumId;
      }

      if (gnAlbumId == null) {
        gnAlbumId = response.getCurrentMatchId();
      }

      String albumArt = null;
      if (gnAlbumId != null) {
        AlbumDetails albumDetails = this.albumDetails.get(gnAlbumId);
        if (albumDetails != null) {
          albumArt = albumDetails.artUrl;
          if (albumArt == null && !albumDetails.dirty) {
            this.downloadCoverArt(albumDetails);
          }
        }
      }

      Log.d("MusicId", "getAlbumArt: respId " + respId + "(" + response.getCurrentTitle() + ", " + response.getCurrentAlbum() + "), albumArt " + albumArt);
      return albumArt;
    }
  }

  public AlbumDetails getAlbumDetails(String gnAlbumId) {
    AlbumDetails result = this.albumDetails.get(gnAlbumId);
    if (result == null) {
      Log.e("MusicId", "getAlbumDetails: albumDetails are null for gnAlbumId " + gnAlbumId);
    }

    return result;
  }

  /**
   * Cancels the pending resample without interrupting one already running.
   */
  private void cancelResample() {
    if (this.resampleTask != null) {
      this.resampleTask.cancel(false);
    }

  }

  public InputConfig.IxdavanMode getSearchMode() {
    return this.searchMode;
  }

  /**
   * Shares the counter with submitAudio, so ids issued here and sample ids come from one sequence.
   */
  public int nextId() {
    return this.idCounter.incrementAndGet();
  }

  public IdResponse getResponse(int responseId) {
    return this.responses.get(responseId);
  }

  public String getAlbumTrackTitle(int albumIndex, int responseId) {
    return this.albums.get(albumIndex) != null ? this.albums.get(albumIndex).getTrackNameFor(responseId) : null;
  }

  public void setListener(MusicIdListener listener) {
    this.listener = listener;
  }

  public String getAlbumName(int albumId) {
    return this.albums.get(albumId) != null ? this.albums.get(albumId).albumTitle : null;
  }

  private enum ThreadState {
    NULL,
    ACTIVE,
    WAITING
  }

  /**
   * Binds one gnAlbumId to the responses matched to its tracks. trackIndexes maps album track
   * index to response id, and SparseIntArray keeps keys sorted, so its last key is the highest
   * matched track. active controls whether new results may be attached, and matchScore is the
   * score findBestAlbum must beat.
   */
  private class AlbumEntry {
    private int trackCount;
    private String albumTitle;
    private String gnAlbumId;
    private SparseIntArray trackIndexes = new SparseIntArray();
    private int albumId;
    private boolean active;
    private int matchScore;

    public AlbumEntry(int albumId) {
      this.albumId = albumId;
      this.active = false;
      this.matchScore = 0;
    }

    public ArrayList<String> getTrackNames() {
      return MusicIdSession.this.albumDetails.containsKey(this.gnAlbumId) ? MusicIdSession.this.albumDetails.get(this.gnAlbumId).getTrackTitles() : null;
    }

    /**
     * Reverse lookup by response id; indexOfValue scans linearly and the first slot holding the id
     * wins.
     */
    public int findTrackIndex(int responseId) {
      int valueIndex = this.trackIndexes.indexOfValue(responseId);
      return valueIndex > -1 ? this.trackIndexes.keyAt(valueIndex) : -1;
    }

    /**
     * Gives "" for a negative index or when the album's details are gone.
     */
    public String getTrackName(int trackIndex) {
      return trackIndex > -1 && MusicIdSession.this.albumDetails.containsKey(this.gnAlbumId) ? MusicIdSession.this.albumDetails.get(this.gnAlbumId).getTrackTitle(trackIndex) : "";
    }

    public String getTrackNameFor(int responseId) {
      int trackIndex = this.findTrackIndex(responseId);
      return trackIndex > -1 ? this.getTrackName(trackIndex) : "";
    }

    /**
     * Copies the title and track count from albumDetails and clears the track map; an unknown key
     * gives an empty title and 0 tracks.
     */
    public void setAlbum(String newGnAlbumId) {
      this.gnAlbumId = newGnAlbumId;
      if (MusicIdSession.this.albumDetails.containsKey(newGnAlbumId)) {
        this.albumTitle = MusicIdSession.this.albumDetails.get(newGnAlbumId).title;
        this.trackCount = MusicIdSession.this.albumDetails.get(newGnAlbumId).getTrackCount();
      } else {
        Log.e("MusicId", "AlbumInfo: setAlbum doesn't exist in albumDetailsMap, " + newGnAlbumId);
        this.albumTitle = "";
        this.trackCount = 0;
      }

      this.trackIndexes.clear();
    }

    public void putTrack(int trackIndex, int responseId) {
      this.trackIndexes.put(trackIndex, responseId);
    }

    public int getLastResponseId() {
      return this.trackIndexes.size() > 0 ? this.trackIndexes.valueAt(this.trackIndexes.size() - 1) : -1;
    }

    /**
     * Highest matched album track index, or -1 when none is matched.
     */
    public int getLastTrackIndex() {
      return this.trackIndexes.size() > 0 ? this.trackIndexes.keyAt(this.trackIndexes.size() - 1) : -1;
    }
  }

  /**
   * queueSave receives ids already classed by saveTracks. When getPlaylist returns null,
   * updateActivity makes no change and returns false. isRecording picks /Record or /Input paths
   * for LIVE rows.
   */
  public interface MusicIdListener {
    void queueSave(ArrayList<Integer> saveList, boolean isRecording);

    void onResampleDue();

    void onUnidentified(IdResponse response);

    void requestResample(int responseId);

    RecordList getPlaylist();

    boolean isRecording();
  }

  public enum UpdateAction {
    ADD,
    UPDATE,
    DELETE,
    PLAY_NOW,
    INSERT_AFTER,
    OVERWRITE,
    ERROR
  }

  /**
   * Selects the path prefix in updateActivity; only LIVE depends on listener.isRecording.
   */
  public enum ActivityState {
    LIVE,
    RECORD,
    PLAY,
    PREP,
    READY,
    QUEUED,
    SAVING,
    SAVED
  }

  /**
   * Pairs a response with an album track while findBestAlbum rebuilds an album.
   */
  private class MatchCandidate {
    private int responseId;
    private int sampleIndex;
    private int trackIndex;
  }

  /**
   * Runs album maintenance and matching on its own thread until no new work is signalled. Each
   * pass trims albumDetails once more than 25 are held. In ALBUM mode it then runs findBestAlbum
   * for the active album, or for a new AlbumEntry when none is active, and calls reconcileTracks
   * when an album changed. updateState decides whether to loop.
   */
  private class TrackUpdater implements Runnable {
    @Override
    public void run() {
      boolean rerun;
      int counter = 0;

      do {
        long start = System.nanoTime();
        rerun = true;
        //Album cleanup
        if(MusicIdSession.this.albumDetails.size() > 25) {
          if(MusicIdSession.this.searchMode == InputConfig.IxdavanMode.ALBUM) {
            // In ALBUM mode, trimming starts only once the active album's score is above 4.
            if(MusicIdSession.this.albums.get(MusicIdSession.this.activeAlbumId) != null && MusicIdSession.this.albums.get(MusicIdSession.this.activeAlbumId).matchScore > 4 && MusicIdSession.this.responses.size() > 0) {
              MusicIdSession.this.lock.lock();

              try {
                // The cutoff is the id at position size/2 for up to 30 responses, else at size-15,
                // so responses at or after that position are not trimmed here; e.g. 40 responses
                // put the cutoff at position 25.
                int cutoffIndex = MusicIdSession.this.responses.size() <= 30?MusicIdSession.this.responses.size() / 2:MusicIdSession.this.responses.size() - 15;
                int cutoffId = MusicIdSession.this.responses.valueAt(cutoffIndex).getSourceId();

                for (String key : new ArrayList<String>(MusicIdSession.this.albumDetails.keySet())) {
                  AlbumDetails details = MusicIdSession.this.albumDetails.get(key);
                  // Only albums scored 1 and held by a single response are candidates, and only
                  // when that response is off trackList and older than the cutoff.
                  if(details.matchScore == 1 && details.trackIds.size() == 1) {
                    int respIdToKeep = details.trackIds.iterator().next().intValue();
                    if(!MusicIdSession.this.trackList.contains(Integer.valueOf(respIdToKeep)) && respIdToKeep < cutoffId) {
                      IdResponse resp = MusicIdSession.this.responses.get(respIdToKeep);
                      boolean removeAlbum;
                      if(resp != null) {
                        if(!resp.isValidData()) {
                          Log.d("MusicId", "updateTracksRunnable: Resp is not valid (" + resp.getState() + ", so ignoring albumDetails for " + details.title + ", gnAlbumId: " + key);
                          removeAlbum = false;
                        } else {
                          // removeMatch results: 0 means the response lacked the album; 1 means
                          // the match was removed, and the response is dropped when no candidates
                          // remain. 2 keeps the album, and any other value removes it.
                          int comparisonResult = resp.removeMatch(details.gnAlbumId);
                          if(comparisonResult == 0) {
                            Log.d("MusicId", "updateTracksRunnable: Resp did not contain the album, so just removing albumDetails for " + details.title + ", gnAlbumId: " + key);
                            removeAlbum = true;
                          } else if(comparisonResult == 1) {
                            if(resp.getMatchCount() == 0) {
                              Log.d("MusicId", "updateTracksRunnable: Resp is empty after deleting possTrack, so removing respId " + respIdToKeep + " & removing albumDetails for " + details.title + ", gnAlbumId: " + key);
                              MusicIdSession.this.responses.remove(respIdToKeep);
                            } else {
                              Log.d("MusicId", "updateTracksRunnable: Resp removed matching possTrack and removing albumDetails for " + details.title + ", gnAlbumId: " + key);
                            }
                            removeAlbum = true;
                          } else if(comparisonResult != 2) {
                            removeAlbum = true;
                          } else {
                            Log.d("MusicId", "updateTracksRunnable: Resp had album as the best track, so leaving albumDetails for " + details.title + ", gnAlbumId: " + key);
                            removeAlbum = false;
                          }
                        }
                      } else {
                        Log.d("MusicId", "updateTracksRunnable: Resp is null, so just removing albumDetails for " + details.title);
                        removeAlbum = true;
                      }

                      if(removeAlbum) {
                        MusicIdSession.this.albumDetails.remove(key);
                      }
                    }
                  }
                }
              } finally {
                MusicIdSession.this.lock.unlock();
              }
            }
          } else {
            MusicIdSession.this.lock.lock();

            try {
              // Outside ALBUM mode the cutoff protects the newest 5 responses (half of them for up
              // to 10). An album goes when none of its responses is listed or at or after the
              // cutoff, after its match is stripped from each of those responses.
              int cutoffIndex = MusicIdSession.this.responses.size() <= 10?MusicIdSession.this.responses.size() / 2:MusicIdSession.this.responses.size() - 5;
              int cutoffId = MusicIdSession.this.responses.valueAt(cutoffIndex).getSourceId();

              for (String key : new ArrayList<String>(MusicIdSession.this.albumDetails.keySet())) {
                AlbumDetails details = MusicIdSession.this.albumDetails.get(key);
                boolean inAlbumList = true;

                for (int id : details.trackIds) {
                  if(MusicIdSession.this.trackList.contains(Integer.valueOf(id)) || id >= cutoffId) {
                    inAlbumList = false;
                    break;
                  }
                }

                if(inAlbumList) {
                  for (int id : details.trackIds) {
                    IdResponse resp = MusicIdSession.this.responses.get(id);
                    if(resp != null) {
                      resp.removeMatch(details.gnAlbumId);
                    }
                  }

                  Log.d("MusicId", "updateTracksRunnable: Removing AlbumDetails for " + details.title);
                  MusicIdSession.this.albumDetails.remove(key);
                }
              }
            } finally {
              MusicIdSession.this.lock.unlock();
            }
          }
        }
        // Album cleanup finished

        long cleanupEnd = System.nanoTime();
        int activeAlbumResult = -99;
        int newAlbumResult = -99;
        if(MusicIdSession.this.searchMode == InputConfig.IxdavanMode.ALBUM) {

          ArrayList<Integer> newTrackList = new ArrayList();
          // The active album is re-scored only while it is still active.
          if(MusicIdSession.this.activeAlbumId > -1 && MusicIdSession.this.albums.get(MusicIdSession.this.activeAlbumId) != null && MusicIdSession.this.albums.get(MusicIdSession.this.activeAlbumId).active) {
            activeAlbumResult = MusicIdSession.this.findBestAlbum(MusicIdSession.this.albums.get(MusicIdSession.this.activeAlbumId), newTrackList);
          }

          // With no active album, a new AlbumEntry one id above activeAlbumId is tried, so a
          // successful match registers it as the new active album.
          if(activeAlbumResult == -99 || activeAlbumResult == 2) {
            Log.d("MusicId", "updateTracksRunnable: activeAlbumResult " + activeAlbumResult + ", calling findBestAlbum again");
            MusicIdSession.AlbumEntry newAlbum = MusicIdSession.this.new AlbumEntry(MusicIdSession.this.activeAlbumId + 1);
            newTrackList.clear();
            newAlbumResult = MusicIdSession.this.findBestAlbum(newAlbum, newTrackList);
          }

          // newTrackList holds the ids from whichever call returned 1.
          if(activeAlbumResult == 1 || newAlbumResult == 1) {
            MusicIdSession.this.reconcileTracks(newTrackList);
          }

          long end = System.nanoTime();
          Log.d("MusicId", "updateTracksRunnable: Duration " + MusicIdSession.this.numberFormat.format(end - start) + " ns, cleanup " + MusicIdSession.this.numberFormat.format(cleanupEnd - start) + " ns");
        }

        synchronized(MusicIdSession.this.updateState) {
          // -1 (a save happened) ends the thread, and -2 reruns the pass. Otherwise WAITING reruns
          // once and anything else stops. Outside ALBUM mode both results stay -99, so only
          // WAITING reruns.
          if(activeAlbumResult != -1 && newAlbumResult != -1) {
            if(activeAlbumResult == -2 || newAlbumResult == -2) {
              Log.d("MusicId", "updateTracksRunnable: findBestAlbum aborted on loop " + ++counter);
              MusicIdSession.this.updateState = MusicIdSession.ThreadState.ACTIVE;
            } else if(MusicIdSession.this.updateState == MusicIdSession.ThreadState.WAITING) {
              MusicIdSession.this.updateState = MusicIdSession.ThreadState.ACTIVE;
            } else {
              MusicIdSession.this.updateState = MusicIdSession.ThreadState.NULL;
              rerun = false;
            }
          } else {
            Log.d("MusicId", "updateTracksRunnable: findBestAlbum was cancelled by saveTracks");
            MusicIdSession.this.updateState = MusicIdSession.ThreadState.NULL;
            rerun = false;
          }
        }

        Log.d("MusicId", "updateTracksRunnable: loopAgain " + rerun);
      } while(rerun);

    }
  }

}
