/*
 * Copies audio and video entries from MediaStore into the app's own database, using
 * DatabaseProvider and MediaDatabaseUtils. Callers pass a path, a content URI, an operation code
 * and an extras bundle. With enqueue, one worker thread drains a shared bounded queue in order.
 * With start, each request gets its own thread, with no ordering between requests. Both routes end
 * in processAudio for the three audio operations or processVideo for video, on a
 * background-priority thread, and results go back through ScanCallback on that same thread.
 */
package com.torlemex.musicbox.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.torlemex.musicbox.FileManager.UpdateNotifier;
import com.torlemex.musicbox.Ixdavan.AlbumLookUp;
import com.torlemex.musicbox.Ixdavan.ArtistImageLookup;
import com.torlemex.musicbox.Ixdavan.IxdavanManager;
import com.torlemex.musicbox.MusicBoxApplication;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Turns media paths and URIs into rows in the app's own database. Requests either go through one
 * shared queue handled by a single worker thread (enqueue) or each get a thread of their own
 * (start).
 */
public class MediaScanner {
	
	private static final String TAG = "MediaScannerActions";
	
	/**
	 * Operation codes for a request. AUDIO, GENRE and EDIT_METADATA all go to processAudio,
	 * SCAN_VIDEO goes to processVideo, and any other value, OP_NONE included, is only logged.
	 */
	public static final int OP_NONE = 0;
	public static final int OP_SCAN_AUDIO = 1;
	public static final int OP_SCAN_GENRE = 2;
	public static final int OP_EDIT_METADATA = 3;
	public static final int OP_SCAN_VIDEO = 4;

	/**
	 * Keys read from the caller's extras bundle in processAudio.
	 */
	public static final String PARAM_CACHE_DIR = "param_cacheDir";

	public static final String PARAM_MOOD_LEVEL1 = "param_moodLevel1";
	public static final String PARAM_MOOD_LEVEL2 = "param_moodLevel2";

	public static final String PARAM_GENRE = "param_genre";

	public static final String PARAM_ALBUM_ART = "param_albumArt";
	public static final String PARAM_EXISTING_ALBUM_ART = "param_existingAlbumArt";

	public static final String PARAM_ALBUM_ARTIST = "param_albumArtist";

	/**
	 * When this boolean is true in the extras, processAudio asks UpdateNotifier for a refresh once
	 * the database writes are done.
	 */
	public static final String PARAM_UPDATE_SYSTEM_ID = "param_updateSystemId";
	public static final String PARAM_OLD_TRACK_ID = "param_oldTrackId";
	
	
	public static final String PARAM_DEMO = "param_demo";

	
	
	/**
	 * Keys of the result bundle given to ScanCallback. PARAM_DATA_BUNDLE holds the caller's own
	 * extras unchanged, so the caller can match a result to its request.
	 */
	public static final String PARAM_DATA_BUNDLE = "param_dataBundle";
	public static final String PARAM_REC_LIST_ID = "param_recListId";
	public static final String PARAM_TRACK_ID = "param_trackId";
	public static final String PARAM_SOURCE_ID = "param_sourceId";
	public static final String PARAM_FM_OP_ID = "param_fmOpId";
	public static final String PARAM_ALBUM_ID = "param_albumId";
	
	public static final String PARAM_NO_MATCH = "param_noMatch";

	public static final String PARAM_TRACK_TITLE = "param_trackTitle";
	public static final String PARAM_ALBUM_TITLE = "param_albumTitle";
	public static final String PARAM_TRACK_ARTIST = "param_trackArtist";
	public static final String PARAM_TRACK_NUM = "param_trackNum";

	public static final String PARAM_MIME_TYPE = "param_mimeType";

	
	public static final String PARAM_FRAME_RATE = "param_frameRate";
	public static final String PARAM_FILE_NO = "param_fileNo";
	public static final String PARAM_FRAME_NO = "param_frameNo";
	public static final String PARAM_MS = "param_ms";
	public static final String PARAM_DURATION = "param_duration";
	public static final String PARAM_SAMPLE_RATE = "param_sampleRate";
	public static final String PARAM_BITS_PER_SAMPLE = "param_bitsPerSample";


	
	// Queued requests are processed one after another by a single background thread
	private ReentrantLock queueLock = new ReentrantLock(true);
	/**
	 * A null queue means no worker is running. enqueue creates the queue and its worker together
	 * while holding queueLock, and the worker sets it back to null under the same lock just before
	 * it exits.
	 */
	private LinkedBlockingQueue<ScanRequest> queue = null;
	/**
	 * Taken once from the application object when the scanner is built, so it does not hold on to
	 * any caller's Activity.
	 */
	private Context context = MusicBoxApplication.getAppContext();

	/**
	 * Holds everything one request needs, so it can wait in the queue or be handed to a task
	 * thread. extras may be null for video, but processAudio reads it without a check.
	 */
	private class ScanRequest {
		private String path;
		private Uri uri;
		private int operation;
		private Bundle extras;
		private ScanCallback callback;
		
		public ScanRequest(String path, Uri uri, int operation, Bundle extras, ScanCallback callback) {
			this.path = path;
			this.uri = uri;
			this.operation = operation;
			this.extras = extras;
			this.callback = callback;
		}
	}

	/**
	 * Called on the scanning thread, not on the main thread, so an implementation that touches UI
	 * must post back itself.
	 */
	public interface ScanCallback {
		public void onComplete(String mediaPath, Uri mediaUri, Bundle b);
	}


    /**
     * Adds a request to the shared queue and starts a worker if none is running. Requests from one
     * caller run in the order they were submitted.
     */
    public void enqueue(String path, Uri uri, int operation, Bundle bundle, ScanCallback callback) {
        ScanRequest request = new ScanRequest(path, uri, operation, bundle, callback);

        boolean addedOK = false;
        // Creating the queue and offering to it under the same lock as the worker's empty check
        // means a request either lands before that check, so the worker keeps going, or after
        // queue is set to null, so a new worker is started here.
        queueLock.lock();
        try {
            if (queue == null) {
                // Bounded at 131072 entries, so offer can fail when the queue is full.
                queue = new LinkedBlockingQueue<>(131072);
                Thread thread = new Thread(new QueueWorker());
                thread.start();
            }
            // This non-blocking offer returns false at once when the queue is full, so the lock is
            // never held while waiting.
            addedOK = queue.offer(request);

        } finally {
            queueLock.unlock();
        }

        // If the queue is full, wait for space
        if (!addedOK) {
            try {
                // This wait happens outside the lock, so other enqueue calls are not held up for
                // the up to 30 seconds it can take. On a timeout or an interrupt the request is
                // dropped after logging, and its callback never fires.
                if (!queue.offer(request, 30, TimeUnit.SECONDS)) {
                    Log.e(TAG, "addToQueue: time out waiting for queue");
                }
            }
            catch (InterruptedException e) {
                Log.e(TAG, "addToQueue: InterruptedException " + e.getMessage());
            }
        }
    }

    /**
     * Runs until the queue has stayed empty for one 10-second poll, then clears the shared queue
     * so the next enqueue starts a fresh worker.
     */
    private class QueueWorker implements Runnable {

        @Override
        public void run() {

            while (true) {

                // Set on every pass, and also before the first poll, so this thread's scanning
                // never competes with the UI at normal priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                ScanRequest request = null;
                try {
                    // poll will return either a track to process or if empty() will return null at
                    // the end of the poll time
                    request = queue.poll(10, TimeUnit.SECONDS);
                } catch (InterruptedException ie) {
                    // request stays null after an interrupt, so an interrupt is handled just like
                    // an empty poll timeout below.
                    Log.w(TAG, "QueueRunnable: queue.poll InterruptedException - " + ie.getMessage());
                }

                if (request == null) {
                    // Done
                    queueLock.lock();
                    try {
                        // A request may have been offered after the poll timed out but before the
                        // lock was taken. In that case the worker loops again instead of leaving
                        // that request stranded.
                        if (queue.size() == 0) {
                            queue = null;
                        } else {
                            continue;
                        }
                    } finally {
                        queueLock.unlock();
                    }

                    Log.d(TAG, "QueueRunnable: Exiting");
                    break;

                } else {

                    if (request.operation == OP_SCAN_AUDIO
                            || request.operation == OP_SCAN_GENRE
                            || request.operation == OP_EDIT_METADATA) {

                        Log.d(TAG, "QueueRunnable: starting audioAction, queue size: " + queue.size());
                        processAudio(request);

                    } else if (request.operation == OP_SCAN_VIDEO){
                        processVideo(request);
                    } else {
                        Log.e(TAG, "QueueRunnable: unknown operation " + request.operation);
                    }
                }
            }
        }
    }


    /**
     * Skips the queue and starts a fresh thread for every call. Many calls at once therefore run
     * side by side, and their callbacks can arrive in any order.
     */
    public void start(String path, Uri uri, int operation, Bundle bundle, ScanCallback callback) {

        ScanRequest request = new ScanRequest(path, uri, operation, bundle, callback);

        // Each request is processed on its own background thread
        if (operation == OP_SCAN_AUDIO
                || operation == OP_SCAN_GENRE
                || operation == OP_EDIT_METADATA) {
            // Start processing request in background
            Log.v(TAG, "start: op " + operation + " for " + path);
            Thread thread = new Thread(new AudioTask(request));
            thread.start();

        } else if (operation == OP_SCAN_VIDEO){
            Log.v(TAG, "start: op " + operation + " for " + path);
            Thread thread = new Thread(new VideoTask(request));
            thread.start();
        } else {
            // An unknown operation is dropped here, and its callback is never called.
            Log.e(TAG, "start: unknown operation " + operation);
        }
    }

    /**
     * Wraps one request so processAudio runs on its own thread at background priority. VideoTask
     * below does the same for processVideo.
     */
    private class AudioTask implements Runnable {
        private ScanRequest request;

        public AudioTask(ScanRequest sr) {
            request = sr;
        }

        @Override
        public void run() {

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            processAudio(request);
        }
    }

    private class VideoTask implements Runnable {
        private ScanRequest request;

        public VideoTask(ScanRequest sr) {
            request = sr;
        }

        @Override
        public void run() {

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            processVideo(request);
        }
    }


	/**
	 * Reads the track and album rows from MediaStore and updates the app's track and album tables.
	 * It may then start artwork, artist or Ixdavan lookups and finally call the callback on this
	 * background thread. Any early return or exception skips the callback. Extras must be
	 * non-null: they are read without a check, and a null bundle ends in the generic catch.
	 */
	private void processAudio(ScanRequest request) {
        // Any early return or failure below is only logged, and the caller learns of it only
        // because its callback never arrives.
        String path = request.path;
		Uri uri = request.uri;

		if (uri == null) {
			Log.e(TAG, "audioAction: mediaUri is null");
			return;
		}

        Cursor trackCursor = null;
        Cursor albumCursor = null;
        Cursor genreCursor = null;
        Cursor torlemexCursor = null;

		try {
			// Get the necessary data
			String[] trackProjection = { MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE_KEY,
					MediaStore.Audio.Media.MIME_TYPE,
					MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.ALBUM_ARTIST,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ARTIST_ID,
					MediaStore.Audio.Media.TRACK
			};

			// Only the first row is used. getColumnIndexOrThrow throws if a projected column is
			// missing, and that lands in the generic catch.
			trackCursor = context.getContentResolver().query(uri, trackProjection, null, null, null);

			long trackId;
			String titleKey;
			String albumKey;
			String mimeType;
            long albumId;

            String trackTitle;
			String albumTitle;
			String trackArtist;
			String albumArtist;

            int trackNum;

			String genre;
			String albumArt;
			String existingAlbumArt;

			if (trackCursor == null || trackCursor.getCount() <= 0) {

				Log.e(TAG, "audioAction: trackCursor is "
						+ ((trackCursor == null) ? "null" : "empty")
						+ " for uri: " + uri + ", path: " + path);
				return;
			}

			trackCursor.moveToFirst();

			trackId = trackCursor.getLong(trackCursor.getColumnIndexOrThrow(BaseColumns._ID));
			titleKey = trackCursor.getString(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE_KEY));
			mimeType = trackCursor.getString(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
			albumId = trackCursor.getLong(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
			albumArtist = trackCursor.getString(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST));
			trackTitle = trackCursor.getString(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			albumTitle = trackCursor.getString(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
			trackArtist = trackCursor.getString(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
			trackCursor.getLong(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
			trackNum = trackCursor.getInt(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
			// The cursor is closed as soon as its values are read and set to null, so the finally
			// block does not close it a second time.
			trackCursor.close();
			trackCursor = null;

			// We need the album key if album does not already exist
			String[] albumProjection = {MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ALBUM_KEY};
			{

				int count = 0;
				albumArt = null;
				albumKey = "";
				// At most 3 queries with a 2000 ms sleep after each of the first two that return
				// no art, so at most about 4 seconds of waiting. Trace when the art never appears:
				// count becomes 1, sleep; count becomes 2, sleep; count becomes 3, no sleep
				// because 3 is not less than 3; then the loop test fails.
				int attempt = 3;

				// Retry while the album art is not yet available
				while (count++ < attempt && albumArt == null) {

					albumCursor = context.getContentResolver().query(
							MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
							albumProjection, MediaStore.Audio.Albums._ID + "=?",
							new String[]{Long.toString(albumId)}, null);

					if (albumCursor != null && albumCursor.getCount() > 0) {
						albumCursor.moveToFirst();
						albumArt = albumCursor.getString(albumCursor
								.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
						albumKey = albumCursor
								.getString(albumCursor
										.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_KEY));

						albumCursor.close();

					} else {
						Log.e(TAG, "audioAction: albumCursor is "
								+ ((albumCursor == null) ? "null" : "empty")
								+ " for track: " + path);
						// With no album row at all, the whole scan stops here without writing
						// anything or calling the callback.
						return;
					}

					Log.v(TAG, "audioAction: count " + count
							+ ", albumArt " + albumArt);
					if (albumArt == null && count < attempt) {
						SystemClock.sleep(2000);
					}
				}
			}


			// Metadata edits must name the app's existing track row, because MediaStore may have
			// given the edited file a new _id.
			if (request.operation == OP_EDIT_METADATA) {

				long oldTrackId = request.extras.getLong(PARAM_OLD_TRACK_ID, -1);
				if (oldTrackId < 0) {
					Log.e(TAG, "audioAction: MetadataEdit MUST supply an old trackID");
					return;
				}

				// Rebuild trackId if changed
				if (oldTrackId != trackId){
					ContentValues track_id = new ContentValues();
					track_id.put("track_id", trackId);
					track_id.put("title_key", titleKey);
					MediaDatabaseUtils.updateTrack(context, oldTrackId, track_id);
				}

				existingAlbumArt = request.extras
						.getString(PARAM_EXISTING_ALBUM_ART);

				// Only fall back to the existing album art when the album has none
				if ((albumArt != null && !albumArt.isEmpty())
						|| existingAlbumArt == null || existingAlbumArt.isEmpty()) {
					existingAlbumArt = null;
				}

			} else {
				// For scan operations the track's file-derived info is saved before the row is
				// updated below.
				TrackInfo.saveTrackInfoFromFile(context, trackId, path, titleKey, mimeType);
				existingAlbumArt = null;
			}

			ContentValues contentValues = new ContentValues();

			// Only a plain audio scan stores the cache dir, the original path and the demo flag.
			// Every other operation still writes demo as 0.
			int demo = 0;
			if (request.operation == OP_SCAN_AUDIO) {
				contentValues.put("cahce_dir",
						request.extras.getString(PARAM_CACHE_DIR, ""));
				contentValues.put("orig_path", path);
				demo = request.extras.getInt(PARAM_DEMO, 0);
			}
			contentValues.put("demo", demo);

			// Both levels default to -1 and are written only when at least one is positive. For
			// example, level1 3 with no level2 stores 3 and -1 and sets mood_exclude to 0.
			int moodLevel1 = request.extras.getInt(PARAM_MOOD_LEVEL1, -1);
			int moodLevel2 = request.extras.getInt(PARAM_MOOD_LEVEL2, -1);

			if (moodLevel1 > 0 || moodLevel2 > 0) {
				contentValues.put("mood_level_1", moodLevel1);
				contentValues.put("mood_level_2", moodLevel2);
				contentValues.put("mood_exclude", 0);
			}


			if (request.operation == OP_SCAN_GENRE) {

				// Retrieve genre of track and add to data
				Uri genreUri = MediaStore.Audio.Genres.getContentUriForAudioId("external",
                        (int) trackId);

				genreCursor = context.getContentResolver().query(genreUri,
                        new String[]{MediaStore.Audio.Genres.NAME}, null, null, null);

				if (genreCursor != null && genreCursor.getCount() > 0) {

					genreCursor.moveToFirst();
					genre = genreCursor
							.getString(genreCursor
									.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
				} else {
					genre = null;
				}

				if (genreCursor != null) {
					genreCursor.close();
				}

			} else {
				// Operations other than OP_SCAN_GENRE take the genre from the extras, if given. A
				// null genre leaves the stored column untouched.
				genre = request.extras.getString(PARAM_GENRE);
			}


			if (genre != null) {
				contentValues.put("genre", genre);
			}

			// 0 means nothing to do for artwork, 1 means new art was written through updateArtwork
			// just now, and 2 means the album already had art whose system entry is opened below.
			int added_artwork = 0;

			// An explicit PARAM_ALBUM_ART wins. The existing-art fallback is used only when the
			// extras do not carry that key.
			String new_artwork = request.extras.getString(PARAM_ALBUM_ART);

			if (new_artwork == null	&& existingAlbumArt != null) {
				new_artwork = existingAlbumArt;
			}

			if (new_artwork != null && !new_artwork.isEmpty()) {
				// Artwork is written only when it differs from what MediaStore reported, so
				// scanning the same file twice does not rewrite it.
				if (albumArt == null || !albumArt.equals(new_artwork)) {
					albumArt = new_artwork;
					added_artwork = 1;
					MediaDatabaseUtils.updateArtwork(context, albumId, albumArt);
				}
			}

			String fileName = null;

			if (albumArt != null && !albumArt.isEmpty()) {
				File albumArtFile = new File(albumArt);
				// Only the last path segment is stored. For example, "/sdcard/art/cover.jpg" is
				// stored as "cover.jpg".
				fileName = albumArtFile.getName();

				if ((request.operation == OP_SCAN_GENRE)
						|| (request.operation == OP_EDIT_METADATA)
						|| (request.operation == OP_SCAN_AUDIO)) {

					// Insure the entry exists in the system database as well
					if (added_artwork == 0) {
						added_artwork = 2;
					}
				}

			} else if (request.operation == OP_SCAN_GENRE) {
				// With no art from MediaStore or the extras, a genre scan asks AlbumLookUp for
				// cover art by album id.
				new AlbumLookUp().getCoverArt(albumId);
			}

			if (fileName != null) {
				contentValues.put("album_art_name", fileName);
			}

			if (contentValues.size() > 0){
				MediaDatabaseUtils.updateTrack(context, trackId, contentValues);
			}

			if (added_artwork == 2) {
				try {
					Uri albumArtPhysicalUriWork = Uri.parse("content://media/external/audio/albumart");
					ContentResolver resolver = context.getContentResolver();
					// Builds the album art URI for this album from MediaStore's albumart path with
					// the album id appended.
					Uri uriThumb = ContentUris.withAppendedId(albumArtPhysicalUriWork, albumId);
					ParcelFileDescriptor pfd = resolver.openFileDescriptor(uriThumb,
							"r");
					if (pfd != null) {
						// The decoded bitmap is not used, so it is safe to close now.
						BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
						pfd.close();

					} else {
						Log.w(TAG, "audioAction: pfd is is null for " + albumArt);
					}
				} catch (Exception ex) {
					// result only used for information here, so ignore exceptions
					Log.e(TAG, "audioAction: Exception for ParcelFileDescriptor: "
							+ ex.getMessage());
					ex.printStackTrace();

				}
			}

			String newAlbumArtist = request.extras.getString(PARAM_ALBUM_ARTIST);

			// An album artist from the extras that differs from MediaStore's is written back to
			// MediaStore and then used for the app's album row below.
			if (newAlbumArtist != null
				&& (albumArtist == null || !albumArtist.equals(newAlbumArtist))){

				albumArtist = newAlbumArtist;

				// Update the MediaStore with the album artist
				ContentValues values = new ContentValues();
				values.put(MediaStore.Audio.Media.ALBUM_ARTIST, albumArtist);
				context.getContentResolver().update(uri,  values, null, null);
			}

			// Create or update our own album entry
			String[] musicAlbumProjection = {
					"_id",
					"album_key",
					"album_artist"
			};

			// Looks up the app's own album row by the MediaStore album id, to decide between
			// inserting a new row and updating the existing one.
			torlemexCursor = context.getContentResolver().query(
					DatabaseProvider.ALBUMS_URI, musicAlbumProjection,
					"album_id =?",
					new String[]{Long.toString(albumId)}, null);

			if (torlemexCursor != null) {
				// If we do not have an entry

				if (torlemexCursor.getCount() == 0) {
					torlemexCursor.close();
					torlemexCursor = null;

					ContentValues torlemexAlbumValues = new ContentValues();
					torlemexAlbumValues.put("album_id", albumId);
					torlemexAlbumValues.put("album_key", albumKey);
					torlemexAlbumValues.put("album_artist", albumArtist);
					MediaDatabaseUtils.insertAlbum(context.getApplicationContext(), torlemexAlbumValues);

				} else {
					// We do have entry, but it may be different from existing
					torlemexCursor.moveToFirst();

					String databaseArtist = torlemexCursor.getString(
							torlemexCursor
									.getColumnIndexOrThrow("album_artist"));

					torlemexCursor.close();
					torlemexCursor = null;

					// Only the artist is updated, and only when the stored value is not null and
					// differs. A row with a null stored artist is left as it is, and album_key is
					// never changed after the insert.
					if (databaseArtist != null
							&& !databaseArtist.equals(albumArtist)) {

						ContentValues torlemexAlbumValues = new ContentValues();
						torlemexAlbumValues.put("album_artist",
								albumArtist);
						MediaDatabaseUtils.updateAlbum(context.getApplicationContext(), albumId,
								torlemexAlbumValues);
					}
				}
			} else {
				Log.e(TAG, "audioAction: torlemexCursor is null");
			}

			if (request.operation == OP_SCAN_AUDIO
					|| request.operation == OP_EDIT_METADATA
					|| request.operation == OP_SCAN_GENRE) {
				// Runs after the track and album rows are written, with just the track id passed.
				new ArtistImageLookup().checkArtist(trackId);
			}

			// Update the system database
			if (request.extras.getBoolean(PARAM_UPDATE_SYSTEM_ID)) {
				UpdateNotifier un = UpdateNotifier.getInstance();
				if (un != null) {
					un.notifyRefresh();
				}
			}

			if (request.operation == OP_SCAN_GENRE) {
            	// Queue a Ixdavan track lookup
				Bundle extras = new Bundle();
				extras.putLong("trackId", trackId);
				extras.putString("trackTitle", trackTitle);
				extras.putString("albumTitle", albumTitle);
				extras.putString("trackArtist", trackArtist);

				// Ixdavan is asked to supply a genre only when the MediaStore lookup above found
				// none or an empty one.
				extras.putBoolean("getGenre", (genre == null || genre.isEmpty()));
				IxdavanManager.getInstance().enqueueTrackLookup(extras);
            }

			// Reached only when every step above completed without an early return or an
			// exception.
			if (request.callback != null) {
                Bundle bundle = new Bundle();

                // The caller's extras are nested unchanged under PARAM_DATA_BUNDLE, next to the
                // values read from MediaStore.
                bundle.putBundle(PARAM_DATA_BUNDLE, request.extras);
                bundle.putLong(PARAM_TRACK_ID, trackId);
                bundle.putLong(PARAM_ALBUM_ID, albumId);
                bundle.putString(PARAM_TRACK_TITLE, trackTitle);
                bundle.putString(PARAM_ALBUM_TITLE, albumTitle);
                bundle.putString(PARAM_TRACK_ARTIST, trackArtist);
                bundle.putString(PARAM_ALBUM_ART, albumArt);
                bundle.putInt(PARAM_TRACK_NUM, trackNum);
                bundle.putString(PARAM_MIME_TYPE, mimeType);

				request.callback.onComplete(request.path, request.uri, bundle);
			}

		} catch (Exception e) {
			Log.e(TAG, "audioAction exception: " + e.getMessage());
			e.printStackTrace();

		} finally {
			if (trackCursor != null) {
				trackCursor.close();
			}
			if (albumCursor != null) {
				albumCursor.close();
			}
            if (genreCursor != null) {
                genreCursor.close();
            }
			if (torlemexCursor != null) {
				torlemexCursor.close();
			}
		}
	}

	/**
	 * Adds one video to the app's database with a thumbnail. Unlike processAudio, its callback
	 * also fires after an exception, but not after the early returns for a missing URI or an empty
	 * cursor.
	 */
	private void processVideo(ScanRequest request) {
        String path = request.path;
        Uri uri = request.uri;

		if (uri == null) {
			Log.e(TAG, "videoAction: mediaUri is null");
			return;
		}

        Cursor cursor = null;

	    try {
            long videoId;
            String videoTitle;
            long duration;

            String[] projection = { MediaStore.Video.Media._ID,
                                    MediaStore.Video.Media.TITLE,
                                    MediaStore.Video.Media.DURATION,
            };

            cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor == null || cursor.getCount() <= 0) {

                Log.e(TAG, "videoAction: Cursor is "
                        + ((cursor == null) ? "null" : "empty")
                        + " for uri: " + uri + ", path: " + path);
                return;
            }

            cursor.moveToFirst();

            videoId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
            videoTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
            duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            cursor.close();

            // The frame is taken at one tenth of the reported duration, in the same units. For
            // example, a duration of 60000 asks for a frame at 6000, and a duration of 0 asks for
            // one at 0.
            Bitmap thumbNail = MediaDatabaseUtils.getVideoFrame(path, (duration/10), MediaStore.Video.Thumbnails.MINI_KIND);

            // Insert video into our database
            ContentValues contentValues = new ContentValues();
            contentValues.put("video_id", videoId);
            contentValues.put("video_title", videoTitle);
            Log.v(TAG, "videoAction: Insert " + videoId + " :" + videoTitle + " into database");
            // The thumbnail bitmap is handed over with the row, so the video entry and its picture
            // are stored in a single call.
            MediaDatabaseUtils.insertVideo(context, contentValues, thumbNail);

        } catch (Exception e) {
            Log.e(TAG, "videoAction exception: " + e.getMessage());
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // This runs after the try block, so a failure inside it still reports back. The result
        // carries only the caller's extras and none of the video's values.
        if (request.callback != null) {

            Bundle bundle = new Bundle();
            bundle.putBundle(PARAM_DATA_BUNDLE, request.extras);
            request.callback.onComplete(request.path, request.uri, bundle);
        }

    }


}
