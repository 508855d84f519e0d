/*
 * Reads and rewrites audio-file tags for one track or a set of tracks, serving remote requests
 * through one shared instance. A GET request resolves track ids through the media store, reads
 * every file's tags and returns one list of editable items, plus flags for saving, renumbering and
 * music editing; a CHECK_LOCK request reports whether a track is tag-locked. An edit runs on its
 * own thread: it locks all its tracks, registers its session by action id, picks a per-format
 * writer for each file, then hands each written file to the media scanner. Scan callbacks,
 * overwrite answers and cancels find the session through that registry. Completion is reported
 * once the loop has ended and every file has been counted as done. Track locks live in one map
 * behind a fair lock, while sessions and pending scan bundles each use their own monitor.
 */
package com.torlemex.musicbox.mediaEdit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.database.MediaDatabaseUtils;
import com.torlemex.musicbox.database.MediaScanner;
import com.torlemex.musicbox.mediaFormats.AacMp4Writer;
import com.torlemex.musicbox.mediaFormats.FlacMetadataEditor;
import com.torlemex.musicbox.mediaFormats.Id3Tag;
import com.torlemex.musicbox.mediaFormats.MediaFileUtils;
import com.torlemex.musicbox.mediaFormats.Mp3FileWriter;
import com.torlemex.musicbox.mediaFormats.ThumbnailCreator;
import com.torlemex.musicbox.mediaFormats.WavFile;
import com.torlemex.musicbox.remoteactions.MetadataRemoteAction;
import com.torlemex.musicbox.remoteactions.MetadataResponse;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteAnswer;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteQuery;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.concurrent.locks.ReentrantLock;

/** Reads and edits track metadata and keeps per-track locks.
 *  Edits run on a separate thread and report progress through the RemoteActionManager.
 */
public class MetadataEditor extends Observable {

	private static final String LOG_TAG = "MetadataEdit";

	/**
	 * Application context taken once in the constructor, used for string resources, content
	 * queries and the media scanner.
	 */
	private Context context;

	/**
	 * Tag ids shared with MetadataItem: getTagValue and setHintForMixedMetadata find list entries
	 * by these strings, and the edit loop uses them as keys in the map handed to each format
	 * writer.
	 */
	public static final String KEY_TRACK_TITLE = "track_title";
	public static final String KEY_ARTIST = "artist";
	public static final String KEY_ALBUM = "album";
	public static final String KEY_ALBUM_ARTIST = "album_artist";
	public static final String KEY_TRACK_NUMBER = "track_number";
	public static final String KEY_DISC_NUMBER = "disc_number";
	public static final String KEY_GENRE = "genre";
	public static final String KEY_ALBUM_ARTIST_2 = "album_artist2";

    /**
     * Kinds of per-track lock. NULL is only what getTrackLockType reports when no entry exists,
     * and TAG is what an edit takes. READ entries may be shared, with the extra readers counted in
     * TrackLock.readCount.
     */
    enum LockType {
        NULL,
        TAG,
        READ,
        WRITE
    }

	/**
	 * Scan bundles keyed by absolute file path. Each is filled before its scan starts and removed
	 * by the scan callback for the path it reports, and the map is guarded by synchronizing on
	 * itself.
	 */
	private final HashMap<String, Bundle> pendingBundles = new HashMap<String, Bundle>();

    /**
     * One entry in trackLocks. readCount counts readers beyond the first, so a lone READ holder
     * has 0. For example, two READ locks give readCount 1, and it takes two READ unlocks to remove
     * the entry.
     */
    class TrackLock {
        LockType lockType;
        int readCount = 0;
    }

	/**
	 * Tags read from one file. Every string starts empty, so the comparisons in the edit loop
	 * never meet null. trackTotal and discTotal stay empty when the file gives no total or a total
	 * of 0.
	 */
	private class TrackMetadata {
		String title = "";
		String artist = "";
		String album = "";
		String albumArtist = "";
		String trackNumber = "";
        String trackTotal = "";
		String discNumber = "";
        String discTotal = "";
		String genre = "";
        String formatInfo = "";
		boolean readError = false;		
	}

	/**
	 * State of one GET or edit request. trackIds, filePaths and mimeTypes are parallel lists
	 * filled in the same order by lookupTracks, so index i names one track throughout. trackIds is
	 * also rewritten as scans report new ids, and it is what the final progress update sends back.
	 */
	private class EditSession {

		ProgressResponse progressResponse = null;
		ArrayList<Long> trackIds = new ArrayList<Long>();
		ArrayList<String> filePaths = new ArrayList<String>();
		/**
		 * Track numbers from renumbering, keyed by list index rather than by track id.
		 */
		SparseArray<String> trackNumberOverrides = new SparseArray<String>();
		ArrayList<String> mimeTypes = new ArrayList<String>();
		String newArtworkPath = null;
		/**
		 * Album thumbnail path found by deleteFile when no new artwork was given. Once it is set,
		 * later deleteFile calls skip the album lookup.
		 */
		String existingArtworkPath = null;
        String errorMessage = null;
        /**
         * -1 means no answer yet; otherwise it holds one of the CHOICE_ constants. The edit thread
         * waits on waitLock until this changes.
         */
        int overwriteChoice = -1;
		final Object waitLock = new Object();
		boolean finished = false;
        /**
         * processedCount counts files written by the edit loop and drives the per-file progress.
         * completedCount counts files whose scan has finished or that were skipped, and it decides
         * when the edit is finished.
         */
        int processedCount = 0;
        int completedCount = 0;
        boolean singleTrack = false;
        boolean cancelled = false;

        /**
         * Counts one more completed file and swaps the first matching id in place. Scan callbacks
         * call it with the old and new media store ids. The edit loop calls it with -1, -1 for a
         * skipped file, where only the count matters.
         */
        synchronized void replaceTrackId(long oldId, long newId) {
            completedCount++;
            for (int i=0; i<trackIds.size(); i++) {
                if (trackIds.get(i) == oldId) {
                    trackIds.set(i, newId);
                    break;
                }
            }
        }
	}

    /**
     * Answers to an overwrite query, set by applyOverwriteChoice. The _ALL variants persist across
     * the files of one edit; the others are cleared before the next query.
     */
    private static final int CHOICE_SKIP = 1;
    private static final int CHOICE_OVERWRITE = 2;
    private static final int CHOICE_SKIP_ALL = 3;
    private static final int CHOICE_OVERWRITE_ALL = 4;

    // buffer size for copying audio data
    private final int bufferSize = 8192;

    /**
     * Creates the single instance on first use. All callers share its locks and session registry.
     */
    public static MetadataEditor getInstance() {
        if (instance == null) {
            instance = new MetadataEditor();
        }
        return instance;
    }
	
    /**
     * Returns the instance without creating one, so it is null before the first getInstance and
     * after destroy.
     */
    public static MetadataEditor peekInstance() {
        return instance;
    }

    private static MetadataEditor instance;

	/**
	 * Fair lock guarding trackLocks; every read or change of that map goes through it.
	 */
	private final ReentrantLock lockGuard = new ReentrantLock(true);

	/**
	 * Running edits keyed by remote action id, guarded by synchronizing on the map. Entries are
	 * removed on a read or write error, on cancel, or when updateProgress reports FINISHED.
	 */
	private HashMap<String, EditSession> editSessions = new HashMap<String, EditSession>();
    private HashMap<Long, TrackLock> trackLocks = new HashMap<Long, TrackLock>();

    /**
     * Private, so getInstance is the only way to create an editor.
     */
    private MetadataEditor() {
		context = MusicBoxApplication.getAppContext();
	}

	/**
	 * Takes a lock if the track has none and returns the type now held. When an entry already
	 * exists, the requested type is not stored and the held type is returned; only READ on READ
	 * changes the entry, by adding a reader. For example, with WRITE held and READ requested, it
	 * returns WRITE and nothing changes.
	 */
	LockType lockTrack(long trackId, LockType lockType) {
		lockGuard.lock();
		try {
			TrackLock trackLock = trackLocks.get(trackId);
			if (trackLock == null) {
                trackLock = new TrackLock();
                trackLock.lockType = lockType;
				Log.v(LOG_TAG, "lockTrack: adding lock " + lockType + " for " + trackId);
				trackLocks.put(trackId, trackLock);
			}
            else {
                if (trackLock.lockType == LockType.READ && lockType == LockType.READ) {
                    trackLock.readCount++;
   				    Log.v(LOG_TAG, "lockTrack: incrementing lock rdCount to " + trackLock.readCount
                            + " for " + trackId);
                }
                // A matching non-READ request, such as WRITE on WRITE, also returns the held type
                // without adding anything.
                lockType = trackLock.lockType;
            }
		}
		finally {
			lockGuard.unlock();
		}
		return lockType;
	}

    /**
     * Passing null removes whatever lock is held. A mismatched type is logged but still removes
     * the entry. A READ unlock on a READ entry removes it once no further readers remain.
     */
    void unlockTrack(long trackId, LockType lockType) {
        lockGuard.lock();
        try {
            TrackLock trackLock = trackLocks.get(trackId);
            if (trackLock == null) {
                Log.w(LOG_TAG, "unlockTrack: no lock found for " + trackId);
            }
            else if (lockType == LockType.READ && trackLock.lockType == LockType.READ) {
                // Post-decrement. A count of 1 (two readers) drops to 0 and keeps the entry. A
                // count of 0 (last reader) falls to -1, and the entry is removed.
                if (trackLock.readCount-- > 0) {
                    Log.v(LOG_TAG, "unlockTrack: removing read lock from " + trackId
                            + ", rdCount " + trackLock.readCount);
                }
                else {
                    Log.v(LOG_TAG, "unlockTrack: removing read lock from " + trackId + " and removing lock");
                    trackLocks.remove(trackId);
                }
            }
            else {
                if (lockType != null && lockType != trackLock.lockType) {
                    Log.w(LOG_TAG, "unlockTrack: removing lock from " + trackId + " - expected lock "
                            + lockType + ", actual lock " + trackLock.lockType);
                }
                else {
                    Log.v(LOG_TAG, "unlockTrack: removing lock from " + trackId);
                }
                trackLocks.remove(trackId);
            }
        }
        finally {
            lockGuard.unlock();
        }
    }

    /**
     * Maps a remote answer to its session by action id and wakes the waiting edit thread. The map
     * lookup is synchronized, but the wake-up happens outside it, under the session's own
     * waitLock.
     */
    public void handleOverwriteAnswer(OverwriteRemoteAnswer overwriteAnswer) {
        Log.d(LOG_TAG, "overwriteAnswer: id " + overwriteAnswer.getId());
        EditSession session;
        synchronized (editSessions) {
            session = editSessions.get(overwriteAnswer.getId());
        }
        if (session != null) {
            applyOverwriteChoice(session, overwriteAnswer.getOverwrite(), overwriteAnswer.getSameForAll());
        }
        else {
            Log.w(LOG_TAG, "overwriteAnswer: Couldn't find opDataMap entry for id " + overwriteAnswer.getId());
        }
    }

	/**
	 * Serves the two read-only operations synchronously on the caller's thread; edits go through
	 * editMetadataAsync instead. Any other op is logged and yields null.
	 */
	public MetadataResponse processDataRequest(MetadataRemoteAction metadataOp) {
		if (metadataOp.getOp() == MetadataRemoteAction.Op.GET) {
			return buildMetadataResponse(metadataOp);
		}
        else if (metadataOp.getOp() == MetadataRemoteAction.Op.CHECK_LOCK) {
			return getEditMusicAllowed(metadataOp);
        }
		Log.d(LOG_TAG, "processDataRequest: Unexpected operation " + metadataOp.getOp());
		return null;
	}

    /**
     * Starts a fresh thread for each edit. The caller returns at once and follows the edit through
     * progressResponse updates.
     */
    public void editMetadataAsync (MetadataRemoteAction metadataOp, ProgressResponse progressResponse) {
        EditTask editTask = new EditTask(metadataOp, progressResponse);
        new Thread(editTask).start();
    }
	
	/**
	 * Builds the editor's view of the requested tracks without taking any track lock. It resolves
	 * the tracks, refuses if any track has a lock entry, reads every file's tags into one item
	 * list, then checks the app's tracks table for renumbering and music editing. Any failure
	 * returns early with only the error flag and message set.
	 */
	private MetadataResponse buildMetadataResponse(MetadataRemoteAction metadataOp) {
		ArrayList<MetadataItem> metadataList;
		MetadataResponse metadataResponse;
		TrackMetadata trackMetadata;
		String artist = null;
		String discNo = null;
		String genre = null;
		boolean artistDiffers = false;
		boolean discNoDiffers = false;
		boolean genreDiffers = false;
        boolean canSave = true;
        String cacheDir = "";
        String[] projection;

        Log.d(LOG_TAG, "getMetadata: id " + metadataOp.getId());

		metadataResponse = new MetadataResponse(metadataOp.getId(), metadataOp.getOp());
        EditSession session = new EditSession();

        lookupTracks(metadataOp, session);
        if (session.errorMessage != null) {
            metadataResponse.setError(true);
            metadataResponse.setMessage(session.errorMessage);
            return metadataResponse;
        }
        // Any entry blocks the request, whatever its lock type.
        if (areTracksLocked(session.trackIds)) {
            metadataResponse.setError(true);
            if (session.singleTrack) {
                metadataResponse.setMessage(context.getString(R.string.metaEdit_msg_fileLock));
            }
            else {
                metadataResponse.setMessage(context.getString(R.string.metaEdit_msg_fileLockMulti));
            }
            return metadataResponse;
        }

		trackMetadata = new TrackMetadata();
		metadataList = new ArrayList<MetadataItem>();
		// Each field is added once, from the first track, so the list holds one item per field.
		// Title and track number appear only for a single track, since they differ per file.
		for (int i=0; i<session.trackIds.size(); i++) {
			trackMetadata = readTrackMetadata(session.filePaths.get(i), session.trackIds.get(i), session.mimeTypes.get(i));

			if (trackMetadata.readError) {
				metadataResponse.setError(true);
				metadataResponse.setMessage(context.getString(R.string.metaEdit_msg_readErr));
				return metadataResponse;
			}
			// One unsupported file makes the whole request read-only, but the loop still goes on
			// to gather the other tags.
			if (!MediaFileUtils.isSupportedForWrite(session.mimeTypes.get(i), trackMetadata.formatInfo)) {
				canSave = false;
			}
			if (session.singleTrack) {
				metadataList.add(new MetadataItem(context.getString(R.string.metaEdit_title),
						trackMetadata.title, KEY_TRACK_TITLE));
			}
			// The first track's artist becomes the shown value; later tracks only set the differs
			// flag. The comparison ignores case, so 'ABBA' and 'Abba' count as the same.
			if (artist == null) {
				artist = trackMetadata.artist;
				metadataList.add(new MetadataItem(context.getString(R.string.metaEdit_artist),
						artist, KEY_ARTIST));
			}
			else if (!artistDiffers && artist.equalsIgnoreCase(trackMetadata.artist) == false) {
				artistDiffers = true;
			}
			// Album and album artist come from the first track only and are never compared across
			// tracks, so they get no mixed-data hint.
			if (i == 0) {
				metadataList.add(new MetadataItem(context.getString(R.string.metaEdit_album),
						trackMetadata.album, KEY_ALBUM));
				metadataList.add(new MetadataItem(context.getString(R.string.metaEdit_albumArtist),
						trackMetadata.albumArtist, KEY_ALBUM_ARTIST));
			}
			if (session.singleTrack) {
                MetadataItem metadataItem = new MetadataItem(context.getString(R.string.metaEdit_trackNo),
                        trackMetadata.trackNumber, KEY_TRACK_NUMBER);
                metadataItem.setTotal(trackMetadata.trackTotal);
				metadataList.add(metadataItem);
			}
			if (discNo == null) {
				discNo = trackMetadata.discNumber;
                MetadataItem metadataItem = new MetadataItem(context.getString(R.string.metaEdit_discNo),
                        discNo, KEY_DISC_NUMBER);
                metadataItem.setTotal(trackMetadata.discTotal);
				metadataList.add(metadataItem);
			}
			else if (!discNoDiffers && discNo.equalsIgnoreCase(trackMetadata.discNumber) == false) {
				discNoDiffers = true;
			}
			if (genre == null) {
				genre = trackMetadata.genre;
				metadataList.add(new MetadataItem(context.getString(R.string.metaEdit_genre),
						genre, KEY_GENRE));
			}
			else if (!genreDiffers && genre.equalsIgnoreCase(trackMetadata.genre) == false) {
				genreDiffers = true;
			}
		}
		// Only multi-track requests get hints. A field whose tracks disagree is blanked with a
		// mixed-data hint; otherwise it is marked as unchanged.
		if (session.trackIds.size() > 1) {
			setHintForMixedMetadata(metadataList, KEY_ARTIST, artistDiffers);
			setHintForMixedMetadata(metadataList, KEY_DISC_NUMBER, discNoDiffers);
			setHintForMixedMetadata(metadataList, KEY_GENRE, genreDiffers);
		}

        // compare each track's cache dir with the first one to decide whether tracks can be renumbered
        int canRenumber = 1;
        // canRenumber ends as 1 when all tracks share a cache directory holding record_log.xml, 0
        // when a multi-track set fails that check, and -1 for any single track. Only the first two
        // columns are read here.
        projection = new String[] { "cahce_dir", "orig_path",
                "mood_level_1", "mood_level_2",
                "mood_exclude" };
        for (int i=0; i<session.trackIds.size(); i++) {
            String[] filter = new String[] { Long.toString(session.trackIds.get(i)) };
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(DatabaseProvider.TRACKS_URI, projection,
                    "track_id=?", filter, null);
            // A track missing from the app's tracks table fails the whole request, even though the
            // tag list is already built.
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                Log.w(LOG_TAG, "getMetadata: null/empty cursor looking in Torlemex database");
                metadataResponse.setError(true);
                metadataResponse.setMessage(context.getString(R.string.metaEdit_msg_readErr));
                return metadataResponse;
            }
            // currCacheDir keeps the first track's directory from the previous pass, while
            // cacheDir is overwritten with this track's value for the comparison.
            String currCacheDir = cacheDir;
            cursor.moveToFirst();
            cacheDir = cursor.getString(cursor.getColumnIndex("cahce_dir"));
            String origPath = cursor.getString(cursor.getColumnIndex("orig_path"));
            cursor.close();
            // The first track sets the basis. Without a cache directory or its record_log.xml
            // nothing can be renumbered or music-edited, and the loop stops.
            if (i == 0) {
                if (cacheDir == null || cacheDir.isEmpty()) {
                    Log.v(LOG_TAG, "getMetadata: track index 0, cacheDir is null/empty, so can't edit music or renumber tracks");
                    canRenumber = session.singleTrack ? -1 : 0;
                    break;
                }
                else if (!new File(cacheDir, "record_log.xml").exists()) {
                    Log.v(LOG_TAG, "getMetadata: record log doesn't exist, so can't edit music or renumber tracks; cacheDir " + cacheDir);
                    canRenumber = session.singleTrack ? -1 : 0;
                    break;
                }
                // For a single track, music editing is offered only when its original path is
                // known, the record log gives a frame rate and a file number, and the matching
                // data file exists. For example, file number 3 needs data3.wav in the cache
                // directory.
                if (session.singleTrack) {
                    if (origPath == null || origPath.isEmpty()) {
                        Log.d(LOG_TAG, "getMetadata: " + trackMetadata.title + " (" + session.trackIds.get(0) + ")"
                                + ", cacheDir: " + cacheDir + ", origPath: " + origPath);
                    }
                    else {
                        String[] originalFolders = new String[] { origPath };
                        MediaFileUtils.TrackLogData trackLog = MediaFileUtils.readTrackLog(cacheDir, originalFolders);
                        if (trackLog.frameRate > -1) {
                            if (trackLog.fileNumbers[0] > -1) {
                                File file = new File(cacheDir, "data" + trackLog.fileNumbers[0] + ".wav");
                                if (file.exists()) {
                                    Log.d(LOG_TAG, "getMetadata: setting canEditMusic true");
                                    metadataResponse.setCanEditMusic(true);
                                    metadataResponse.setEditMusicTrackId(Long.toString(session.trackIds.get(0)));
                                }
                                else {
                                    Log.d(LOG_TAG, "getMetadata: " + trackMetadata.title + ", data"
                                            + trackLog.fileNumbers[0] + ".wav does not exist");
                                }
                            }
                            else {
                                Log.d(LOG_TAG, "getMetadata: " + trackMetadata.title + ", fileNo=" + trackLog.fileNumbers[0]);
                            }
                        }
                        else {
                            Log.d(LOG_TAG, "getMetadata: " + trackMetadata.title + ", read recordLog was null");
                        }
                    }
                    // Set after the checks above whatever their outcome, so a single track is
                    // never offered renumbering.
                    canRenumber = -1;
                }
            }
            else {
                // Any later track with a missing or different directory blocks renumbering for the
                // whole set.
                if (cacheDir == null || cacheDir.isEmpty() || !cacheDir.equals(currCacheDir)) {
                    Log.v(LOG_TAG, "getMetadata: track index 0, cacheDir is different, so can't edit music or renumber tracks" +
                            ", cacheDir " + cacheDir + ", firstCacheDir " + currCacheDir);
                    canRenumber = 0;
                    break;
                }
                // Keeps the first track's directory so the next pass compares against it again.
                cacheDir = currCacheDir;
            }
        }

        metadataResponse.setCanRenumber(canRenumber);
		metadataResponse.setMetadataList(metadataList);
		metadataResponse.setError(false);
        // For a savable multi-track set, the message is the file-count string followed by the
        // count; three tracks end it with 3.
        if (canSave) {
            metadataResponse.setCanSave(true);
            if (session.singleTrack) {
                metadataResponse.setMessage("");
            }
            else {
				metadataResponse.setMessage(context.getString(R.string.metaEdit_msg_fileCount) + session.trackIds.size());
			}
		}
		else {
			metadataResponse.setCanSave(false);
			metadataResponse.setMessage(context.getString(R.string.metaEdit_msg_notSupported));
		}
		return metadataResponse;
	}
	
	/**
	 * Returns the item's value joined with its total by joinNumberPair, so value 3 with total 12
	 * gives '3/12'. A missing tag or a null list gives an empty string, and the first item with
	 * the id wins.
	 */
	private String getTagValue(ArrayList<MetadataItem> metadataList, String tagId) {
		String value = "";
		if (metadataList != null) {
			for (MetadataItem item : metadataList) {
				if (tagId.equals(item.getTagId())) {
					return joinNumberPair(item.getValue(), item.getTotal());
				}
			}
		}
		return value;
	}

    /**
     * Maps the two flags onto one of the four CHOICE_ constants, then wakes one waiting thread.
     * The edit thread is the only waiter on waitLock, so notify is enough.
     */
    private void applyOverwriteChoice(EditSession session, boolean overwrite, boolean sameForAll) {
        if (session != null) {
            if (overwrite) {
                if (sameForAll) {
                    session.overwriteChoice = CHOICE_OVERWRITE_ALL;
                }
                else {
                    session.overwriteChoice = CHOICE_OVERWRITE;
                }
            }
            else {
                if (sameForAll) {
                    session.overwriteChoice = CHOICE_SKIP_ALL;
                }
                else {
                    session.overwriteChoice = CHOICE_SKIP;
                }
            }
            synchronized (session.waitLock) {
                session.waitLock.notify();
            }
        }
    }

    /**
     * Fills the session's three parallel lists from the media store and sets errorMessage on
     * failure. An explicit id list is used unless it is null or holds a null. In that case the
     * album id is used instead, and its tracks come back ordered by track number.
     */
    private void lookupTracks(MetadataRemoteAction metadataOp, EditSession session) {
        String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DATA };
        String[] filter;
        Cursor cursor;

        if (metadataOp.getTrackIdList() == null || metadataOp.getTrackIdList().contains(null)) {
            if (metadataOp.getAlbumId() == null) {
                Log.e(LOG_TAG, "lookupTracks: Bad id(s), trackListId: " + metadataOp.getTrackIdList() + ", albumId: " + metadataOp.getAlbumId());
                session.errorMessage = context.getString(R.string.metaEdit_msg_readErr);
            }
            else {
                filter = new String[] { metadataOp.getAlbumId() };
                cursor = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection, MediaStore.Audio.Media.ALBUM_ID + "=?", filter,
                        MediaStore.Audio.Media.TRACK);
                // An album with no rows is an error. When rows exist, every one is added.
                if (cursor == null || cursor.getCount() <= 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    Log.w(LOG_TAG, "lookupTracks: cursor " + ((cursor != null) ? "empty" : "null") + ", " + metadataOp.getId());
                    session.errorMessage = context.getString(R.string.metaEdit_msg_readErr);
                }
                else {
                    while (cursor.moveToNext()) {
                        session.trackIds.add(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                        session.filePaths.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                        session.mimeTypes.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)));
                    }
                    cursor.close();
                }
            }
        }
        else {
            // Each id is queried on its own, so the lists follow the request order. The first id
            // not found stops the lookup with the lists partly filled.
            for (String trackId : metadataOp.getTrackIdList()) {
                filter = new String[] { trackId };
                cursor = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection, MediaStore.Audio.Media._ID + "=?", filter, null);
				if (cursor == null || cursor.getCount() <= 0) {
					if (cursor != null) {
						cursor.close();
					}
                    Log.w(LOG_TAG, "lookupTracks: cursor " + ((cursor != null) ? "empty" : "null") + ", " + metadataOp.getId());
                    session.errorMessage = context.getString(R.string.metaEdit_msg_readErr);
                    return;
				}
				else {
                    cursor.moveToFirst();
					session.trackIds.add(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
					session.filePaths.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
					session.mimeTypes.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)));
                    cursor.close();
                }
            }
        }
        // singleTrack depends only on the count, so an album holding one track is treated as a
        // single-track request.
        if (session.trackIds.size() == 1) {
            session.singleTrack = true;
        }
    }

	/**
	 * Opens the given file to feed MediaMetadataRetriever and to sniff its format details, then
	 * takes the genre from the media store by track id. Any exception while opening or sniffing
	 * returns a TrackMetadata with only readError set.
	 */
	private TrackMetadata readTrackMetadata(String dstFile, long oldTrackId, String mimeType) {
		TrackMetadata metadata;
		FileInputStream istream = null;
		MediaMetadataRetriever retriever;
		String temp;
		String[] tempSplit;
        Uri uri;
		Cursor cursor;

		metadata = new TrackMetadata();
		retriever = new MediaMetadataRetriever();
    	try {
			istream = new FileInputStream(dstFile);
			retriever.setDataSource(istream.getFD());
			// format details used later to pick the writer
			metadata.formatInfo = MediaFileUtils.getTrackMimeType(mimeType, istream);
			istream.close();
    	}
		catch (Exception e) {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e1) {
				}
			}
			try {
				retriever.release();
			} catch (IOException e1) {
			}
			metadata.readError = true;
			return metadata;
		}
		temp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if (temp != null) {
			metadata.title = temp;
		}
		temp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if (temp != null) {
			metadata.artist = temp;
		}
		temp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		if (temp != null) {
			metadata.album = temp;
		}
		temp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		if (temp != null) {
			metadata.albumArtist = temp;
		}
		// Number tags may carry a total after a slash. '3/12' gives number 3 and total 12, while
		// '3/0' or a plain '3' leaves the total empty.
		temp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
		if (temp != null) {
			tempSplit = temp.split("/");
			metadata.trackNumber = tempSplit[0];
			if (tempSplit.length > 1 && !tempSplit[1].equals("0")) {
				metadata.trackTotal = tempSplit[1];
			}
		}
		temp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
		if (temp != null) {
			tempSplit = temp.split("/");
			metadata.discNumber = tempSplit[0];
			if (tempSplit.length > 1 && !tempSplit[1].equals("0")) {
				metadata.discTotal = tempSplit[1];
			}
		}
		try {
			retriever.release();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// genre is read from the media store
        uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", (int)oldTrackId);
		// Queries the media store genre table for this track id, cast to int. When several genres
		// are listed only the first row is used, and no row leaves genre empty.
		String[] projection = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
		cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null || cursor.getCount() <= 0) {
            Log.w(LOG_TAG, "getTrackMetadata: genreCursor " + ((cursor == null) ? "null" : "empty")
                    + ", " + oldTrackId);
			if (cursor != null) {
				cursor.close();
			}
		}
		else {
            cursor.moveToFirst();
			temp = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
			cursor.close();
			if (temp != null) {
				metadata.genre = temp;
			}
		}
		return metadata;
	}
	
	/**
	 * Sets the hint on the first item whose tag id matches. For mixed data the value is cleared,
	 * so saving an untouched field leaves each track's own value. Disc numbers also clear the
	 * total and use the short hint, since their label text is empty.
	 */
	private void setHintForMixedMetadata(ArrayList<MetadataItem> metadataList, String tagId, boolean mixedData) {
		String itemTitle;
		if (KEY_ARTIST.equals(tagId)) {
			itemTitle = "artists";
		}
		else if (KEY_DISC_NUMBER.equals(tagId)) {
			itemTitle = "";
		}
		else if (KEY_GENRE.equals(tagId)) {
			itemTitle = "genre";
		}
		else {
			Log.e(LOG_TAG, "setHintForMixedMetadata: invalid tagId " + tagId);
			return;
		}
		for (MetadataItem item : metadataList) {
			if (tagId.equals(item.getTagId())) {
				if (mixedData) {
					item.setValue("");
					if (KEY_DISC_NUMBER.equals(tagId)) {
						item.setTotal("");
						item.setHint(context.getString(R.string.metadataEdit_mixedDataShort));
					}
					else {
						item.setHint(context.getString(R.string.metadataEdit_mixedData, itemTitle));
					}
				}
				else {
					item.setHint(context.getString(R.string.metadataEdit_noChange));
				}
				break;
			}
		}
	}

    /**
     * Sends one progress update chosen by session state. While the loop runs, a non-null file name
     * reports write progress by processedCount: 1 of 3 files gives 1*100/3 = 33%. A null name
     * changes nothing but resends the last state. After the loop, progress follows completedCount
     * until it reaches the track count. Then FINISHED is sent with the final track ids, and the
     * session is dropped from the registry.
     */
    private void updateProgress(EditSession session, String fileName) {
        if (!session.finished) {
            if (fileName != null) {
                session.progressResponse.setStatus(RemoteResponse.RemoteStatus.RUNNING);
                session.progressResponse.setName(fileName);
                int currFileNo = session.processedCount * 100 / session.trackIds.size();
                session.progressResponse.setProgress(currFileNo);
                session.progressResponse.setProgLeft(currFileNo + "%");
                session.progressResponse.setProgRight(context.getString(R.string.fileMgr_fileProgress, session.processedCount, session.trackIds.size()));
            }
        } else if (session.completedCount == session.trackIds.size()) {
            session.progressResponse.setStatus(RemoteResponse.RemoteStatus.FINISHED);
            session.progressResponse.setName("");
            session.progressResponse.setProgress(100);
            session.progressResponse.setProgLeft("100%");
            session.progressResponse.setProgRight(context.getString(R.string.fileMgr_fileProgress, session.trackIds.size(), session.trackIds.size()));
            // These ids include any new ones swapped in by scan callbacks, so the receiver gets
            // the current media store ids.
            ArrayList<String> extras = new ArrayList<String>(session.trackIds.size());
            for (long trackId : session.trackIds) {
                extras.add(Long.toString(trackId));
            }
            if (extras.isEmpty() || extras.contains(null)) {
                Log.e(LOG_TAG, "updateProgress: extras (trackIdList) is empty or contains null - " + extras);
            } else {
                session.progressResponse.setExtras(extras);
            }
            // Once the session is removed, later callbacks or answers for this action id find
            // nothing and are ignored.
            synchronized (editSessions) {
                editSessions.remove(session.progressResponse.getId());
            }
        } else {
            session.progressResponse.setStatus(RemoteResponse.RemoteStatus.RUNNING);
            session.progressResponse.setName(context.getString(R.string.updatingDatabase));
            int currFileNo = session.completedCount * 100 / session.trackIds.size();
            session.progressResponse.setProgress(currFileNo);
            session.progressResponse.setProgLeft(currFileNo + "%");
            session.progressResponse.setProgRight(context.getString(R.string.fileMgr_fileProgress, session.completedCount, session.trackIds.size()));
        }
        RemoteActionManager.getInstance().newProgress(session.progressResponse);
    }

	/**
	 * Rewrites MP3 tags, and the writer's status decides the path. -1 fails. 1 needs no copy: the
	 * source file is kept and, if a destination was given, renamed to it. 0 builds a new file from
	 * the edited ID3 tag plus the copied audio. A null scratchFile means the file keeps its path,
	 * so a temporary sibling is written and then swapped in.
	 */
	private boolean editMetadataMp3(File srcFile, File scratchFile, HashMap<String, String> metadataMap, String newArtworkPath, EditSession session) {

		Mp3FileWriter srcReader = null;
		Mp3FileWriter dstWriter = null;
		boolean ok = true;
		int status = -1;
		boolean deleteSource = false;
		File dstFile = scratchFile;

		Log.v(LOG_TAG, "editMetadataMp3: src: " + srcFile.getName() + ", dst: " + ((dstFile == null) ? "null" : dstFile.getName()));

		try {
			srcReader = new Mp3FileWriter(srcFile);
            srcReader.readId3Tags();
            status = srcReader.writeId3Tags(metadataMap, newArtworkPath);
            if (status == -1) {
                ok = false;
            }
            else if (status == 0) {
                if (dstFile == null) {
                    // The temporary name is 'tmp' plus the current time in milliseconds, placed in
                    // the source's own directory so the later rename stays on the same volume.
                    dstFile = new File(srcFile.getParent() + "/tmp" + String.valueOf(System.currentTimeMillis()));
                    deleteSource = true;
                }
                dstWriter = new Mp3FileWriter(dstFile);
                Id3Tag id3Tag = srcReader.getId3Tag();
                id3Tag.setPaddingSize(512);
                dstWriter.write(id3Tag.toBytes());
                byte[] data = new byte[bufferSize];
           		srcReader.markAudioRange();
           		int read = bufferSize;
           		// Copies in 8192-byte blocks until a read returns fewer bytes. A read of 0 or less
           		// writes nothing and also ends the loop.
           		while (read == bufferSize) {
           			read = srcReader.readPcm(data);
           			if (read > 0) {
           				dstWriter.write(data, 0, read);
               		}
               	}
            }
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "editMetadataMp3: exception " + e.getMessage());
			e.printStackTrace();
			ok = false;
		}
		finally {
			if (srcReader != null) {
				try {
					srcReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (dstWriter != null) {
				try {
					dstWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        // Files are moved only after both streams are closed. With status 0 and a given
        // destination, the source is removed through deleteFile, which also clears its media store
        // row, its genre rows and any emptied folders.
        if (ok) {
            if (status == 1) {
                // status 1: remove the old media store entry and move the file to its new path
                if (dstFile != null) {
                    // ignoreDelete keeps the file on disk so renameTo can move it; only its media
                    // store row and genre rows are dropped.
                    deleteFile(srcFile, session, true);
                    srcFile.renameTo(dstFile);
                }
            }
            else if (deleteSource) {
                // Same-path case: the original is deleted and the temporary copy takes its name.
                // deleteFile is not called, so the media store row is left as it is.
                srcFile.delete();
                dstFile.renameTo(srcFile);
            }
            else {
                deleteFile(srcFile, session, false);
            }
        }

		return ok;
	}

	/**
	 * Follows the same status contract as editMetadataMp3. readMetadata is told whether new
	 * artwork is coming, and updateMetadata returns -1, 0 or 1. On 0, WavFile writes the whole
	 * destination itself.
	 */
	private boolean editMetadataWav(File srcFile, File scratchFile, HashMap<String, String> metadataMap, String newArtworkPath, EditSession session) {

		WavFile wavFile = null;
		boolean ok = true;
		boolean deleteSource = false;
		int status = -1;
		File dstFile = scratchFile;

		Log.v(LOG_TAG, "editMetadataWav: src: " + srcFile.getName() + ", dst: " + ((dstFile == null) ? "null" : dstFile.getName()));

		try {
			wavFile = new WavFile();

			// set the input file
            wavFile.setInputFile(srcFile);

			wavFile.input.readMetadata(newArtworkPath != null);
            status = wavFile.input.updateMetadata(metadataMap, newArtworkPath);
            if (status == -1) {
                ok = false;
            }
            else if (status == 0) {
                if (dstFile == null) {
                    dstFile = new File(srcFile.getParent() + "/tmp" + String.valueOf(System.currentTimeMillis()));
                    deleteSource = true;
                }

                wavFile.setOutputFile(dstFile);

                Log.d(LOG_TAG, "editMetadataWav: calling writeFromRaf with dstFile " + dstFile.getAbsolutePath());
                ok = wavFile.writeFromRandomAccess();
            }
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "editMetadataWav: exception " + e.getMessage());
			e.printStackTrace();
			ok = false;
		}
		finally {
			if (wavFile != null) {
				wavFile.closeStreams();
			}
		}
        if (ok) {
            if (status == 1) {
                // status 1: remove the old media store entry and move the file to its new path
                if (dstFile != null) {
                    deleteFile(srcFile, session, true);
                    srcFile.renameTo(dstFile);
                }
            }
            else if (deleteSource) {
                srcFile.delete();
                dstFile.renameTo(srcFile);
            }
            else {
                deleteFile(srcFile, session, false);
            }
        }

		return ok;
	}

    /**
     * Removes a track's media store row, found by file path, together with its genre memberships.
     * Unless ignoreDelete is set, it also deletes the file and any directories left empty. Along
     * the way it may record the album's existing app thumbnail in the session for later scan
     * bundles. Returns true when the file is gone, including when it was already missing.
     */
    private boolean deleteFile(File sourceFile, EditSession session, boolean ignoreDelete) {
        String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID };
        String[] filter;
        Cursor cursor;
        long oldTrackId = -1;
        long albumId = -1;
        String oldTrackUri = null;

        // get track ID and URI
        filter = new String[] { sourceFile.getAbsolutePath() };
        cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.DATA + "=?", filter, null);
        // A path the media store does not know leaves both ids at -1, which skips the artwork
        // lookup and both deletions.
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
        }
        else {
            cursor.moveToFirst();
            oldTrackId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
            cursor.close();
            oldTrackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, oldTrackId).toString();
        }
        if (session.newArtworkPath == null && session.existingArtworkPath == null && albumId > -1) {
            // no artwork set yet: use the album's existing thumbnail
            projection = new String[] { MediaStore.Audio.Albums.ALBUM_ART };
            filter = new String[] {Long.toString(albumId)};
            cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.Albums._ID + "=?", filter, null);
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
            }
            else {
                cursor.moveToFirst();
                String dbArtworkPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
                cursor.close();
                // Only a path inside the app's albumThumbnails folder is recorded; other album art
                // paths are ignored.
                if (dbArtworkPath != null && dbArtworkPath.contains("com.torlemex.musicbox/albumThumbnails")) {
					Log.d(LOG_TAG, "deleteFile: Setting existing artwork to: " + session.existingArtworkPath);
                    session.existingArtworkPath = dbArtworkPath;
                }
            }
        }
        if (oldTrackId > -1) {
            MediaDatabaseUtils.deleteTrackFromGenres(context, oldTrackId);
        }
        if (oldTrackUri != null) {
            context.getContentResolver().delete(Uri.parse(oldTrackUri), null, null);
        }

        if (ignoreDelete) {
            return true;
        }

        // A false result from delete still counts as success if the file no longer exists.
        boolean result = sourceFile.delete();
        if (!result) {
            if (sourceFile.exists()) {
                Log.d(LOG_TAG, "delete failed for file: " + sourceFile.getAbsolutePath());
            }
            else {
                result = true;
            }
        }

        // Walks up from the file, deleting each parent left empty, and stops at the music folder
        // or the external storage root (compared ignoring case). For example, removing
        // Music/Artist/Album/song.mp3 from an otherwise empty Album deletes Album, and then Artist
        // if it is now empty.
        File delFile = sourceFile;
        File parentDir = delFile.getParentFile();
        while (!parentDir.getAbsolutePath().equalsIgnoreCase(MediaFileUtils.MUSIC_DIR) &&
                !parentDir.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()) &&
                parentDir.list().length == 0) {
            delFile = parentDir;
            parentDir = delFile.getParentFile();
            delFile.delete();
        }
        return result;
    }
	/**
	 * Rewrites MP4 tags for AAC or ALAC. New artwork is decoded and re-encoded as JPEG at quality
	 * 75 before the writer sees it. An unreadable image makes decodeFile return null, and the edit
	 * fails through the catch. On status 0 the payload is copied in two passes around a rewritten
	 * udta box, then the chunk offsets are corrected for the new layout.
	 */
	private boolean editMetadataAac(File srcFile, File scratchFile, HashMap<String, String> metadataMap, String newArtworkPath, EditSession session) {

		AacMp4Writer reader = null;
		boolean ok = true;
		AacMp4Writer dstWriter = null;
		int status = -1;
		boolean deleteSource = false;
		File dstFile = scratchFile;

		Log.v(LOG_TAG, "editMetadataAac: src: " + srcFile.getName() + ", dst: " + ((dstFile == null) ? "null" : dstFile.getName()));

		try {

            byte[] artworkData = null;

            if (newArtworkPath != null) {
                Bitmap srcBitmap = BitmapFactory.decodeFile(newArtworkPath);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                srcBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                artworkData = baos.toByteArray();
            }

			reader = new AacMp4Writer(srcFile);
            reader.readMetadata();
            status = reader.editMetadata(metadataMap, artworkData);
	        if (status == -1) {
	        	ok = false;
	        }
	        else if (status == 0) {
	            if (dstFile == null) {
	                dstFile = new File(srcFile.getParent() + "/tmp" + String.valueOf(System.currentTimeMillis()));
	                deleteSource = true;
	            }
				dstWriter = new AacMp4Writer(dstFile);

				byte[] data = new byte[bufferSize];
	   			boolean firstBlock = true;
	       		int read = bufferSize;
	       		// First pass: copy until the first short read, with firstBlock true only on the
	       		// first call to the reader.
	       		while (read == bufferSize) {
	       			read = reader.readPayloadFrom(data, firstBlock);
	       			if (read > 0) {
	       				dstWriter.write(data, 0, read);
	           		}
	           		firstBlock = false;
	           	}
	       		// rewrite all the boxes and the chunk offset table values
	            dstWriter.setBoxes(reader.getBoxes());
	            dstWriter.setSizeDelta(reader.getSizeDelta());
           	   	if (dstWriter.rewriteUdta(true, artworkData) == -1) {
           	   		ok = false;
           	   	}
	       		// the data start offset is adjusted by the udta gap measured in the source
	       		else {
	                   long gap = reader.measureUdtaGap();
	                   // Taken before the second pass writes anything, so it marks where that
	                   // payload begins in the destination.
	                   long dataStartOffset = dstWriter.getFilePointer() + gap;
	                   int secondRead = bufferSize;
	                   while (secondRead == bufferSize) {
	                       secondRead = reader.readPayload(data);
	                       if (secondRead > 0) {
	                           dstWriter.write(data, 0, secondRead);
	                       }
	                   }
	                   if (dstWriter.fixChunkOffsets(dataStartOffset) == -1) {
	                   	   ok = false;
	                   }
	       		}
	        }
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "editMetadataAac: exception " + e.getMessage());
			e.printStackTrace();
			ok = false;
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (dstWriter != null) {
				try {
					dstWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        if (ok) {
            if (status == 1) {
                // status 1: remove the old media store entry and move the file to its new path
                if (dstFile != null) {
                    deleteFile(srcFile, session, true);
                    srcFile.renameTo(dstFile);
                }
            }
            else if (deleteSource) {
                srcFile.delete();
                dstFile.renameTo(srcFile);
            }
            else {
                deleteFile(srcFile, session, false);
            }
        }

		return ok;
	}

	/**
	 * Follows the same status contract for FLAC. markAudioRange is told whether new artwork is
	 * coming, and on status 0 the editor writes the destination itself.
	 */
	private boolean editMetadataFlac(File srcFile, File scratchFile, HashMap<String, String> metadataMap, String newArtworkPath, EditSession session) {
		boolean ok = true;
        File dstFile = scratchFile;
        FlacMetadataEditor flacEditor = null;
        boolean deleteSource = false;
        int status = -1;

        Log.v(LOG_TAG, "editMetadataFlac: src: " + srcFile.getName() + ", dst: "
                + ((dstFile == null) ? "null" : dstFile.getName()));

        boolean preserve = (newArtworkPath != null);
        try {
            flacEditor = new FlacMetadataEditor();
            flacEditor.setRandomAccessFile(srcFile);
            flacEditor.randomAccessFile.markAudioRange(preserve);
            status = flacEditor.randomAccessFile.writeTags(metadataMap, newArtworkPath);
            if (status == -1) {
            	ok = false;
            }
            else if (status == 0) {
                if (dstFile == null) {
                    dstFile = new File(srcFile.getParent() + "/tmp" + String.valueOf(System.currentTimeMillis()));
                    deleteSource = true;
                }
                flacEditor.setOutputFile(dstFile);
                Log.d(LOG_TAG, "editMetadataFlac: calling writeFromRaf with dstFile "
                        + dstFile.getAbsolutePath());
                ok = flacEditor.writeFromRaf();
            }
	    }
		catch (Exception e) {
			Log.e(LOG_TAG, "editMetadataFlac: exception " + e.getMessage());
			e.printStackTrace();
			ok = false;
		}
		finally {
			if (flacEditor != null){
				flacEditor.close();
			}
		}
        if (ok) {
    		if (status == 1) {
    			// status 1: remove the old media store entry and move the file to its new path
    			if (dstFile != null) {
                    deleteFile(srcFile, session, true);
                    srcFile.renameTo(dstFile);
    			}
    		}
        	else if (deleteSource) {
    			srcFile.delete();
    			dstFile.renameTo(srcFile);
    		}
            else {
                deleteFile(srcFile, session, false);
            }
        }

		return ok;
	}

    /**
     * Answers CHECK_LOCK for the first listed track. Music editing is refused only while that
     * track holds a TAG lock, the kind edits take; READ and WRITE locks do not block it.
     */
    private MetadataResponse getEditMusicAllowed(MetadataRemoteAction op) {
        MetadataResponse response = new MetadataResponse(op.getId(), op.getOp());
        response.setEditType(op.getEditType());
        long trackId;
        boolean ok = true;

        try {
            trackId = Long.parseLong(op.getTrackIdList().get(0));
            if (getTrackLockType(trackId) == LockType.TAG) {
                ok = false;
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "getEditMusicAllowed: Exception - " + e.getMessage());
        }
        response.setCanEditMusic(ok);

        return response;
    }

    private LockType getTrackLockType(long trackId) {
        LockType lockType = LockType.NULL;
        lockGuard.lock();
        try {
            TrackLock trackLock = trackLocks.get(trackId);
            if (trackLock != null) {
                lockType = trackLock.lockType;
            }
        } finally {
            lockGuard.unlock();
        }
        return lockType;
    }

    /**
     * True if any of the tracks has an entry of any type; GET requests use this to refuse.
     */
    private boolean areTracksLocked(ArrayList<Long> trackIds) {
        lockGuard.lock();
        try {
            for (long trackId : trackIds) {
                if (trackLocks.containsKey(trackId)) {
                    Log.d(LOG_TAG, "areTracksLocked: trackId " + trackId + " is already locked");
                    return true;
                }
            }
            return false;
        } finally {
            lockGuard.unlock();
        }
    }

    /**
     * All-or-nothing: every id is checked before any is locked, so a conflict leaves no partial
     * TAG locks behind. The check and the inserts run under one hold of lockGuard, so two edits
     * cannot both pass the check.
     */
    private boolean lockTracks(ArrayList<Long> trackIds) {
        boolean ok = true;
        lockGuard.lock();
        try {
            for (long trackId : trackIds) {
                if (trackLocks.containsKey(trackId)) {
                    ok = false;
                    Log.d(LOG_TAG, "lockTracks: trackId " + trackId + " is already locked");
                    break;
                }
            }
            if (ok) {
                for (long trackId : trackIds) {
                    TrackLock trackLock = new TrackLock();
                    trackLock.lockType = LockType.TAG;
                    trackLocks.put(trackId, trackLock);
                }
            }
        } finally {
            lockGuard.unlock();
        }
        return ok;
    }

    /**
     * Removes each id's entry regardless of its type or read count.
     */
    private void unlockTracks(ArrayList<Long> trackIds) {
        lockGuard.lock();
        try {
            for (long trackId : trackIds) {
                trackLocks.remove(trackId);
            }
        }
        finally {
            lockGuard.unlock();
        }
    }

    // pop the bundle for each file as it's completed
    private void scanAndUpdateMediaStore(File dstFile, Bundle dataBundle) {
        // The bundle is stored before the scan starts, so the callback, which may run on another
        // thread, can find it under the path it reports.
        String[] paths = new String[1];
        paths[0] = dstFile.getAbsolutePath();
        synchronized (pendingBundles) {
            pendingBundles.put(paths[0], dataBundle);
        }
		MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				// A scan that returns a uri outside external audio leaves its bundle in pendingBundles.
				// A failed scan, with no uri, counts its file as done under its old id.
				if (uri == null) {
					Bundle dataForDb;
					synchronized (pendingBundles) {
						dataForDb = pendingBundles.remove(path);
					}
					Bundle resultData = new Bundle();
					resultData.putBundle("param_dataBundle", dataForDb);
					// With no new id, the old one is reported, so replaceTrackId swaps it for
					// itself and only the count advances. -1 is used if the bundle was already
					// gone.
					resultData.putLong("param_trackId", dataForDb != null ? dataForDb.getLong("param_oldTrackId") : -1);
					new MediaDoneListener().onComplete(path, null, resultData);
				}
				else if (uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
	                Bundle dataForDb;
	                synchronized (pendingBundles) {
	                    dataForDb = pendingBundles.remove(path);
	                }
                    if (dataForDb == null) {
                        Log.e(LOG_TAG, "updateMediaStore: dataForDb is null for " + path);
                    } else {
                        new MediaScanner().start(path, uri, MediaScanner.OP_EDIT_METADATA, dataForDb, new MediaDoneListener());
                    }
				}
			}
		});
	}

    /**
     * Last step for each scanned file. It finds the session through the bundle's source id, swaps
     * the old track id for the one in resultData, and resends progress. If the session is gone
     * after an error, cancel or finish, the result is dropped.
     */
    private class MediaDoneListener implements MediaScanner.ScanCallback {
        @Override
        public void onComplete(String path, Uri trackUri, Bundle resultData) {
            Bundle dataBundle = resultData.getBundle("param_dataBundle");
            if (dataBundle == null) {
                Log.e(LOG_TAG, "mediaDone: dataBundle is null");
                return;
            }
            long oldTrackId = dataBundle.getLong("param_oldTrackId");
            String opId = dataBundle.getString("param_sourceId");
            if (opId != null) {
                EditSession session;
                synchronized (editSessions) {
                    session = editSessions.get(opId);
                }
                if (session != null) {
                    session.replaceTrackId(oldTrackId, resultData.getLong("param_trackId"));
                    updateProgress(session, null);
                }
            }
        }
    }

	/**
	 * Runs one edit on its own thread. It reports RUNNING, resolves and locks the tracks,
	 * registers the session, fetches artwork, collects the requested tags, optionally works out
	 * renumbering, then edits each file and queues its scan. The locks taken here are released in
	 * the finally block on every exit path after they succeed.
	 */
	private class EditTask implements Runnable {

		private MetadataRemoteAction metadataOp;
		private ProgressResponse progressResponse;

		EditTask(MetadataRemoteAction metadataOp, ProgressResponse progressResponse) {
			this.metadataOp = metadataOp;
			this.progressResponse = progressResponse;
		}

		@Override
		public void run() {
			EditSession session;
            String title, artist, album, albumArtist, trackNumber, discNumber, genre;
            String currFile;
			TrackMetadata trackMetadata;
			String fileNameExt;
			String[] split;
			HashMap<String, String> metadataMap;
			int i;
			File dstFile;

			Log.d(LOG_TAG, "EditMetadata: id " +  metadataOp.getId());

			// This first update carries no message, because sendProgress clears it for any
			// non-error status.
			sendProgress(progressResponse, RemoteResponse.RemoteStatus.RUNNING, "");
			session = new EditSession();
            lookupTracks(metadataOp, session);
            if (session.errorMessage != null) {
                sendProgress(progressResponse, RemoteResponse.RemoteStatus.ERROR, session.errorMessage);
                return;
            }
            // A separate copy of the ids is needed, since scan callbacks rewrite session.trackIds
            // with new ids, while the finally block must unlock the ids that were locked.
            ArrayList<Long> trackIds = new ArrayList<Long>();
            for (long trackId : session.trackIds) {
                trackIds.add(trackId);
            }
            if (!lockTracks(trackIds)) {
                if (session.singleTrack) {
                    sendProgress(progressResponse, RemoteResponse.RemoteStatus.ERROR, context.getString(R.string.metaEdit_msg_fileLock));
                }
                else {
                    sendProgress(progressResponse, RemoteResponse.RemoteStatus.ERROR, context.getString(R.string.metaEdit_msg_fileLockMulti));
                }
                return;
            }
            try {
				session.progressResponse = progressResponse;
				// Registered before any progress update or overwrite query, so answers and cancels
				// for this action id can find the session.
				synchronized (editSessions) {
					editSessions.put(metadataOp.getId(), session);
				}

			    updateProgress(session, "");
				// Artwork is fetched only over http or https, with 3 s connect and 5 s read
				// timeouts. Any failure is logged, and the edit goes on without new artwork.
				if (metadataOp.getNewArtworkUri() != null) {
					try {
						URL url = null;
						url = new URL(metadataOp.getNewArtworkUri());
						String protocol = url.getProtocol();
						if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
							throw new IOException("Unsupported artwork URL scheme: " + protocol);
						}
						URLConnection connection = url.openConnection();
						connection.setConnectTimeout(3000);
						connection.setReadTimeout(5000);
						BufferedInputStream ins = new BufferedInputStream(connection.getInputStream());
						Bitmap artworkBitmap;
						try {
							artworkBitmap = BitmapFactory.decodeStream(ins);
						}
						finally {
							ins.close();
						}
						// The image is stored in the album thumbnail folder, and that local path
						// is what the writers and scan bundles use.
						session.newArtworkPath = ThumbnailCreator.saveBitmap(artworkBitmap, MediaDatabaseUtils.getAlbumThumbnailDir());
					}
					catch (Exception e) {
						Log.e(LOG_TAG, "EditMetadata: Error writing artwork to local file: " + e.getMessage());
					}
				}

				// Requested values. Number fields arrive already joined with their totals, such as
				// '3/12', and empty strings stand for fields left blank.
				title = getTagValue(metadataOp.getMetadataList(), KEY_TRACK_TITLE);
				artist = getTagValue(metadataOp.getMetadataList(), KEY_ARTIST);
				album = getTagValue(metadataOp.getMetadataList(), KEY_ALBUM);
				albumArtist = getTagValue(metadataOp.getMetadataList(), KEY_ALBUM_ARTIST);
				trackNumber = getTagValue(metadataOp.getMetadataList(), KEY_TRACK_NUMBER);
				discNumber = getTagValue(metadataOp.getMetadataList(), KEY_DISC_NUMBER);
				genre = getTagValue(metadataOp.getMetadataList(), KEY_GENRE);

                // Renumbering orders tracks by the record log of their shared cache directory.
                // originalFolders gets one slot per track, left empty when the tracks table has no
                // row or no original path, so its indexes match trackIds.
                if (metadataOp.isRenumber()) {
                    ArrayList<String> originalFolders = new ArrayList<String>();
                    String[] projection = new String[] { "cahce_dir", "orig_path" };
                    String[] filter;
                    Cursor cursor;
                    String cacheDir = null;
                    String origPath;
                    for (i=0; i<session.trackIds.size(); i++) {
                        originalFolders.add("");
                        filter = new String[] { Long.toString(session.trackIds.get(i)) };
                        ContentResolver resolver = context.getContentResolver();
                        cursor = resolver.query(DatabaseProvider.TRACKS_URI, projection,
                                "track_id=?", filter, null);
                        if (cursor == null || cursor.getCount() <= 0) {
                            if (cursor != null) {
                                cursor.close();
                            }
                            Log.w(LOG_TAG, "EditMetadata: null/empty cursor looking in Torlemex database for id "
                                    + session.trackIds.get(i) + ", " + session.filePaths.get(i));
                            continue;
                        }
                        cursor.moveToFirst();
                        currFile = session.filePaths.get(i);
                        String trackCacheDir = cursor.getString(cursor.getColumnIndex("cahce_dir"));
                        origPath = cursor.getString(cursor.getColumnIndex("orig_path"));
                        cursor.close();
                        if (trackCacheDir == null) {
                            Log.w(LOG_TAG, "EditMetadata: null CACHE_DIR for id " + session.trackIds.get(i) + ", " + currFile);
                        }
                        else if (cacheDir == null) {
                            cacheDir = trackCacheDir;
                        }
                        else if (!cacheDir.equals(trackCacheDir)) {
                            Log.w(LOG_TAG, "EditMetadata: CACHE_DIR mismatch, track renumbering will be wrong; " + cacheDir + ", " + trackCacheDir);
                        }
                        if (origPath == null) {
                            Log.w(LOG_TAG, "EditMetadata: null ORIG_PATH for id " + session.trackIds.get(i) + ", " + currFile);
                        }
                        else {
                            originalFolders.set(i, origPath);
                        }
                    }
                    ArrayList<String> logPaths;
                    int j = 0;
                    int x = 1;
                    if (cacheDir == null) {
                        logPaths = null;
                    }
                    else {
                        logPaths = MediaFileUtils.getRecordLogPaths(cacheDir);
                    }
                    // Each log path that matches a track's original folder gives that track the
                    // next number, counting from 1. For example, logs B, A, C over folders A, B, C
                    // give B 1, A 2 and C 3. Log paths that match no track use no number.
                    if (logPaths != null && !logPaths.isEmpty()) {
                        for (String log : logPaths) {
                            j = originalFolders.indexOf(log);
                            if (j >= 0) {
                                session.trackNumberOverrides.put(j, Integer.toString(x));
                                Log.d(LOG_TAG, "EditMetadata: setting track number " + x + " for "
                                        + session.filePaths.get(j));
                                x++;
                            }
                        }
                    }
                }
				// Reset before the loop so no earlier answer carries over. The loop also ends
				// before the next file once cancelled is set.
				session.overwriteChoice = -1;
				for (i=0; i<session.filePaths.size() && !session.cancelled; i++) {
					// Tags are read again rather than taken from the GET response, so the change
					// checks below compare against the file as it is now.
					trackMetadata = readTrackMetadata(session.filePaths.get(i), session.trackIds.get(i), session.mimeTypes.get(i));

					if (trackMetadata.readError) {
						Log.e(LOG_TAG, "EditMetadata: error reading metadata for " + session.filePaths.get(i));
						sendProgress(progressResponse, RemoteResponse.RemoteStatus.ERROR, context.getString(R.string.metaEdit_msg_readErr));
						synchronized (editSessions) {
							editSessions.remove(metadataOp.getId());
						}
						return;
					}
					File srcFile = new File(session.filePaths.get(i));
					// disc number used for the destination file name
					String fileDiscNumber = discNumber;
					// In a multi-track edit, title and track number stay per file, and a
					// renumbered value takes precedence. A blank disc number keeps each file's own
					// for the file name.
					if (!session.singleTrack) {
						title = trackMetadata.title;
                        if (metadataOp.isRenumber() && session.trackNumberOverrides.get(i) != null
                                &&!session.trackNumberOverrides.get(i).isEmpty()) {
                            trackNumber = session.trackNumberOverrides.get(i);
                        } else {
                            trackNumber = trackMetadata.trackNumber;
                        }
						if (discNumber.isEmpty()) {
							fileDiscNumber = trackMetadata.discNumber;
						}
					}
					// Only the last dot-separated part is the extension: 'a.live.mp3' gives
					// '.mp3', and a name without a dot gives an empty extension.
					split = srcFile.getName().split("\\.");
					fileNameExt = "";
					if (split.length > 1) {
						fileNameExt = "." + split[split.length - 1];
					}

					// The target path is derived from the new tags. A null result is an error. A
					// path equal to the source becomes null, which the writers take as editing the
					// file where it stands.
					dstFile = MediaFileUtils.createMusicFileFromSource(srcFile, albumArtist, album, title, trackNumber, fileDiscNumber, fileNameExt);

					if (dstFile == null) {
						sendProgress(progressResponse, RemoteResponse.RemoteStatus.ERROR, context.getString(R.string.metaEdit_msg_writeErr));
						synchronized (editSessions) {
							editSessions.remove(metadataOp.getId());
						}
						return;
					}
					if (dstFile.equals(srcFile)) {
						dstFile = null;
					}
                    else if (dstFile.exists()) {
                        // An _ALL answer from an earlier file is kept, so the wait loop below ends
                        // at once. Any other answer is cleared to force a new one.
                        if (session.overwriteChoice != CHOICE_SKIP_ALL && session.overwriteChoice != CHOICE_OVERWRITE_ALL) {
							session.overwriteChoice = -1;
						}
						OverwriteRemoteQuery overwriteQuery = new OverwriteRemoteQuery(progressResponse.getId(), "");
						RemoteActionManager.getInstance().interactionRequest(overwriteQuery);
						progressResponse.setStatus(RemoteResponse.RemoteStatus.OVERWRITE);
						progressResponse.setName(dstFile.getAbsolutePath());
						RemoteActionManager.getInstance().newProgress(progressResponse);
						// Blocks until handleOverwriteAnswer or cancelEdit sets a choice and
						// notifies. The while loop also covers wake-ups with no answer set, and an
						// interrupt is only logged before waiting again.
						synchronized(session.waitLock) {
							while (session.overwriteChoice == -1) {
								Log.d(LOG_TAG, "EditMetadata: waiting for overwite");
								try {
									session.waitLock.wait();
								}
								catch (InterruptedException ie) {
									Log.e(LOG_TAG, "EditMetadata: syncObject wait InterruptedException - " + ie.getMessage());
									ie.printStackTrace();
								}
							}
						}
						// A skipped file still counts as completed, so the final count can reach
						// the track count. It is not counted as processed.
						if (session.overwriteChoice == CHOICE_SKIP || session.overwriteChoice == CHOICE_SKIP_ALL) {
							Log.d(LOG_TAG, "EditMetadata: Skipping " + title);
                            session.replaceTrackId(-1, -1);
							continue;
						}
					}
					updateProgress(session, title);
					// Creates the missing directories of a moved file's new path before a writer
					// or rename needs them.
					if (dstFile != null && !dstFile.getParentFile().exists()) {
						dstFile.getParentFile().mkdirs();
					}
					// Only fields that differ from the file go into the map. In a multi-track
					// edit, a blank artist, disc number or genre means keep each file's own. The
					// title is written only for a single track, and the track number only for a
					// single track or a renumber.
					metadataMap = new HashMap<String, String>();
					if (session.singleTrack && !title.equals(trackMetadata.title)) {
						metadataMap.put(KEY_TRACK_TITLE, title);
					}
					if (!(!session.singleTrack && !metadataOp.isRenumber()) &&
							!trackNumber.equals(joinNumberPair(trackMetadata.trackNumber, trackMetadata.trackTotal))) {
						metadataMap.put(KEY_TRACK_NUMBER, trackNumber);
					}
					if (!(!session.singleTrack && artist.isEmpty()) && !artist.equals(trackMetadata.artist)) {
						metadataMap.put(KEY_ARTIST, artist);
					}
					if (!album.equals(trackMetadata.album)) {
						metadataMap.put(KEY_ALBUM, album);
					}
					if (!albumArtist.equals(trackMetadata.albumArtist)) {
						metadataMap.put(KEY_ALBUM_ARTIST, albumArtist);
					}
					if ((session.singleTrack || !discNumber.isEmpty()) &&
							!discNumber.equals(joinNumberPair(trackMetadata.discNumber, trackMetadata.discTotal))) {
						metadataMap.put(KEY_DISC_NUMBER, discNumber);
					}
					if ((session.singleTrack || !genre.isEmpty()) && !genre.equals(trackMetadata.genre)) {
						metadataMap.put(KEY_GENRE, genre);
						// When the file does not move, deleteFile is not called, so the track's
						// genre rows are removed here before the new genre is applied.
						if (dstFile == null) {
							MediaDatabaseUtils.deleteTrackFromGenres(context, session.trackIds.get(i));
						}
					}

                    boolean ok = false;

                    // The writer is picked by MIME type, plus the sniffed format details for MP4.
                    // Any other type leaves ok false and ends in the write error below.
                    if (MediaFileUtils.isFlac(session.mimeTypes.get(i))) {
                        ok = editMetadataFlac(srcFile, dstFile, metadataMap, session.newArtworkPath, session);
                    }
                    else if (MediaFileUtils.isAacInMp4(session.mimeTypes.get(i), trackMetadata.formatInfo) ||
                            MediaFileUtils.isAlacInMp4(session.mimeTypes.get(i), trackMetadata.formatInfo)) {
                        ok = editMetadataAac(srcFile, dstFile, metadataMap, session.newArtworkPath, session);
                    }
                    else if (MediaFileUtils.isWav(session.mimeTypes.get(i))) {
                        ok = editMetadataWav(srcFile, dstFile, metadataMap, session.newArtworkPath, session);
                    } else if (MediaFileUtils.isMp3(session.mimeTypes.get(i))) {
                        ok = editMetadataMp3(srcFile, dstFile, metadataMap, session.newArtworkPath, session);
                    }

					session.processedCount++;
                    // A failure stops the whole edit: the partly written target is removed, the
                    // session is dropped and the locks are released by finally. Files already done
                    // stay edited, and their scans continue.
                    if (!ok) {
						Log.e(LOG_TAG, "EditMetadata: Not ok - look back for earlier error messages.");
						if (dstFile != null && dstFile.exists()) {
							dstFile.delete();
						}
						sendProgress(progressResponse, RemoteResponse.RemoteStatus.ERROR, context.getString(R.string.metaEdit_msg_writeErr));
						synchronized (editSessions) {
							editSessions.remove(metadataOp.getId());
						}
						return;
					}

                    // Values for the scan callback and MediaScanner. The old id and source id find
                    // the session, while the genre, album artist and artwork go to the database.
                    // New artwork wins over an existing thumbnail found by deleteFile.
                    Bundle dataBundle = new Bundle();
                    dataBundle.putLong("param_oldTrackId", session.trackIds.get(i));
					dataBundle.putString("param_sourceId", metadataOp.getId());
					if (session.singleTrack || !genre.isEmpty()) {
						dataBundle.putString("param_genre", genre);
					}
					else {
						dataBundle.putString("param_genre", trackMetadata.genre);
					}
					dataBundle.putString("param_albumArtist", albumArtist);
					dataBundle.putBoolean("param_updateSystemId", true);
					if (session.newArtworkPath != null && !session.newArtworkPath.isEmpty()) {
						dataBundle.putString("param_albumArt", session.newArtworkPath);
					}
					else if (session.existingArtworkPath != null && !session.existingArtworkPath.isEmpty()) {
						dataBundle.putString("param_existingAlbumArt", session.existingArtworkPath);
					}
					// Scans the file where it now lives: the source path when edited in place,
					// otherwise the new path.
					if (dstFile == null) {
						scanAndUpdateMediaStore(srcFile, dataBundle);
					}
					else {
						scanAndUpdateMediaStore(dstFile, dataBundle);
					}
				}
				// A cancelled edit is dropped without a final progress update.
				if (session.cancelled) {
					Log.d(LOG_TAG, "EditMetadata: cancelling edit for actionId " + metadataOp.getId());
					synchronized (editSessions) {
						editSessions.remove(metadataOp.getId());
					}
				}
				else {
					// With finished set, updateProgress reports FINISHED at once if every scan is
					// already counted. Otherwise it shows database progress, and the
					// MediaDoneListener call that brings the count to the track count reports
					// completion.
					session.finished = true;
                	updateProgress(session, "");
                }
			} finally {
                unlockTracks(trackIds);
			}
		}
	}
	
    /**
     * Builds 'value/total' as stored in tags: ('3', '12') gives '3/12' and ('3', '') gives '3'. An
     * empty value gives '' whatever the total.
     */
    private String joinNumberPair(String value, String total) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        else if (total == null || total.isEmpty()) {
            return value;
        }
        return value + "/" + total;
    }

    /**
     * Sets the status and sends it. The message is kept only for ERROR and cleared otherwise, so
     * an earlier error text is not resent.
     */
    private void sendProgress(ProgressResponse progressResponse, RemoteResponse.RemoteStatus remoteStatus, String msg) {
		progressResponse.setStatus(remoteStatus);
        if (remoteStatus == RemoteResponse.RemoteStatus.ERROR) {
            progressResponse.setMsg(msg);
        }
        else {
            progressResponse.setMsg(null);
        }
        RemoteActionManager.getInstance().newProgress(progressResponse);
	}

    /**
     * Flags the session and answers any pending overwrite query with skip-all, so a thread waiting
     * in the loop wakes, skips that file and then leaves the loop. Files already written are not
     * undone.
     */
    public void cancelEdit(String actionId) {
        EditSession session;
        synchronized (editSessions) {
            session = editSessions.get(actionId);
        }
        if (session != null) {
            Log.d(LOG_TAG, "cancel: setting cancel for actionId " + actionId);
            session.cancelled = true;
            applyOverwriteChoice(session, false, true);
        } else {
            Log.d(LOG_TAG, "cancel: opData not found for actionId " + actionId);
        }
    }

    /**
     * Only clears the static reference. The next getInstance creates a fresh editor with empty
     * locks and sessions, while running threads keep using the old instance.
     */
    public void destroy(){
    	if (instance != null) {
    		Log.i(LOG_TAG, "destroy instance");
    		instance = null;
    	}
    }
}
