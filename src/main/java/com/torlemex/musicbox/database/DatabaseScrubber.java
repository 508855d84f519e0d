package com.torlemex.musicbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;

import androidx.collection.LongSparseArray;

import com.torlemex.musicbox.Ixdavan.AlbumLookUp;
import com.torlemex.musicbox.Ixdavan.ArtistImageLookup;
import com.torlemex.musicbox.Ixdavan.IxdavanManager;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.moodgrid.MoodGridManager;
import com.torlemex.musicbox.remoteactions.MediaRescanRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

// This class performs a pass over the MediaStore to extract additional information from embedded
// metadata in the audio and video entries and generate still shots for all videos.
// It's started by the upgrade scan once Ixdavan is ready and by the Remote Actions to manually
// force a scrub.
// A scrub is done in a series of phases:
// Phase 1: Create a record for each audio file in torlemex_audio and torlemex_albums.
// Phase 2: Lookup unknown artist artwork from Ixdavan for torlemex_artists
// Phase 3: Lookup album cover art from Ixdavan for torlemex_albums
// Phase 4: Create a record for each video file in torlemex_video with thumbnail graphic
public class DatabaseScrubber {
    static final String LOG_TAG = "DatabaseScrubber";
    /**
     * The L suffix keeps the product in long; 300 * 1000000000 computed as int would overflow.
     */
    private static final long QUEUE_TIMEOUT_NANOS = 300 * 1000000000L; // timeout media queries after 5 minutes
    private static final long LOOKUP_TIMEOUT_NANOS = 600 * 1000000000L; // timeout outstanding API calls after 10 minutes
    private final long checkIntervalMs = 60 * 1000;
    private Context context;
    private static DatabaseScrubber instance;
    /**
     * The lock is reentrant, so finishScrub and updateProgress can take it again when called from
     * modifyOutstanding, cancel or the timer task, which already hold it.
     */
    private ReentrantLock lock = new ReentrantLock(true);
    int currentScrubId = 1; // id-number of currently running/last started scrub
    int outstandingLookups = 0; // outstanding lookup calls
    long lastLookupNanos = 0;// nanotime of lookup request/reponse
    TimerTask timeoutTask;
    Timer timer = null;
    ProgressResponse progressResponse = null;
    SparseBooleanArray cancelledScrubIds = new SparseBooleanArray();
    private boolean scrubInProgress = false; // set to true when scrub started, false when complete
    private boolean databaseScrubActive; // set to true while go through the loop of media files, FALSE as soon as that loop finishes
    private SharedPreferences preferences;
    private String lastRescanDate; // Date of last rescan for display

    public DatabaseScrubber() {
        context = MusicBoxApplication.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // "-" is shown until a scrub has completed without being cancelled.
        lastRescanDate = preferences.getString("LastMediaRescan", "-");
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized DatabaseScrubber getInstance() {
        if (instance == null) {
            instance = new DatabaseScrubber();
        }
        return instance;
    }

    // Handles a media rescan remote action
    public ProgressResponse handleRescanAction(MediaRescanRemoteAction action) {
        ProgressResponse progressResponse = new ProgressResponse(action.getId());
        if (action.isStart()) {
            progressResponse.setName(context.getString(R.string.preparing));
            progressResponse.setProgress(-99);
            progressResponse.setStatus(RemoteResponse.RemoteStatus.RUNNING);
            startScrub(action.isPurge(), progressResponse);
        } else {
            // A request that is not a start only reports state: "running" while a scrub is in
            // progress, otherwise the last completion date.
            if (scrubInProgress) {
                progressResponse.setName(context.getString(R.string.rescan_running));
            } else {
                progressResponse.setName(lastRescanDate);
            }
        }
        return progressResponse;
    }

    // Starts a scrub once Ixdavan is ready
    public void requestUpgradeScan() {
        Log.d(LOG_TAG, "dbUpgradeScan");
        scheduleUpgradeScan();
    }

    // The scrub is run on a low priority background thread that splits the workload into different
    // tasks depending on what needs processing (indicated by deleteTables flag). Note that a new
    // scrubId is generated for each (re-)scan and the flags are set so the various lookup tasks can
    // identify whether they are part of the current scrub or may have been cancelled
    private class ScrubRunnable implements Runnable {
        boolean deleteTables;
        int scrubId;

        public ScrubRunnable(boolean deleteTables, int scrubId) {
            this.deleteTables = deleteTables;
            this.scrubId = scrubId;
        }

        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (deleteTables) {
                Log.v(LOG_TAG, "scrubTask: deleting tables");
                // Delete tables before starting scrub
                context.getContentResolver().delete(DatabaseProvider.TRACKS_URI, null, null);
                context.getContentResolver().delete(DatabaseProvider.ALBUMS_URI, null, null);
                context.getContentResolver().delete(DatabaseProvider.ARTISTS_URI, null, null);
            }
            // Process according to deleteTables status
            updateProgress(context.getString(R.string.rescan_audio), false, scrubId);
            scrubAudio(context, deleteTables, scrubId);
            // Close the scrub task when cancelled (otherwise the scrub continues)
            if (takeCancelled(scrubId)) {
                Log.d(LOG_TAG, "ScrubRunnable: Exiting due to cancel of scrubId " + scrubId);
                return;
            }
            updateProgress(context.getString(R.string.rescan_artistImage), false, scrubId);
            ArtistImageLookup artistImageLookup = new ArtistImageLookup();
            artistImageLookup.getMissingArtists(scrubId);  // Will generate fetch requests, maybe...
            // Close the scrub task when cancelled (otherwise the scrub continues)
            if (takeCancelled(scrubId)) {
                Log.d(LOG_TAG, "ScrubRunnable: Exiting due to cancel of scrubId " + scrubId);
                return;
            }
            updateProgress(context.getString(R.string.rescan_albumArtwork), false, scrubId);
            AlbumLookUp albumLookUp = new AlbumLookUp();
            albumLookUp.getMissingArtwork(scrubId);  // Will generate fetch requests, maybe...
            // Close the scrub task when cancelled (otherwise the scrub continues)
            if (takeCancelled(scrubId)) {
                Log.d(LOG_TAG, "ScrubRunnable: Exiting due to cancel of scrubId " + scrubId);
                return;
            }
            updateProgress(context.getString(R.string.rescan_video), false, scrubId);
            scrubVideo(context, scrubId);
            // Close the scrub task when cancelled (otherwise the scrub continues)
            if (takeCancelled(scrubId)) {
                Log.d(LOG_TAG, "ScrubRunnable: Exiting due to cancel of scrubId " + scrubId);
                return;
            }
            // This part of the scrub is complete, mark as finished
            lock.lock();
            try {
                // The flag is cleared and the counter read under the same lock that
                // modifyOutstanding uses, so a lookup finishing at this moment cannot slip between
                // the two and leave the scrub unfinished.
                databaseScrubActive = false;
                if (outstandingLookups == 0) {
                    // No more background processing underway, finish everything now
                    Log.v(LOG_TAG, "scrubTask: databaseScrub has completed, scrubId:  " + scrubId);
                    updateProgress("", true, scrubId);
                } else {
                    // The API calls are still underway, wait until they all complete
                    updateProgress(context.getString(R.string.rescan_outstanding), false, scrubId);
                    Log.v(LOG_TAG, "scrubTask: task completed, waiting for lookup results, scrubId:  " + scrubId + ", outstanding: " + outstandingLookups);
                    // Schedule a timeout time to eventually timeout outstanding lookups
                    scheduleTimeoutTimer(scrubId);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    // Stores a still frame for each media store video in the Torlemex video table
    private void scrubVideo(Context context, int scrubId) {
        long id; // track media store id
        String videoTitle; // the video's title
        String videoData; // video path
        long duration; // video length in milliseconds

        String[] videoRetrieveProjection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
        };

        Cursor videos = null;
        Bitmap videoFrame = null;
        try {
            videos = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoRetrieveProjection, null, null, null);
            if (videos != null && videos.getCount() > 0) {
                // Cancellation is checked before each video, so a cancel stops the pass after at
                // most one more frame extraction.
                while (videos.moveToNext() && !isCancelled(scrubId)) {
                    id = videos.getLong(videos.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    videoTitle = videos.getString(videos.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                    videoData = videos.getString(videos.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    duration = videos.getLong(videos.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                    // First, get the video frame
                    videoFrame = MediaDatabaseUtils.getVideoFrame(videoData, duration / 9, 1);
                    if (videoFrame != null) {
                        // Now check if the record alreay exists. Update it if it does or insert one must
                        // be missing
                        if (MediaDatabaseUtils.updateVideoImage(context, id, videoFrame) == 0) {
                            ContentValues values = new ContentValues();
                            values.put("video_id", id);
                            values.put("video_title", videoTitle);
                            MediaDatabaseUtils.insertVideo(context, values, videoFrame);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "videoScrub exception: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (videos != null) {
                videos.close();
            }
        }
    }

    // Reads the audio tracks from the media store, refreshes the Torlemex track and album records
    // and queues Ixdavan lookups where mood or genre data is missing.
    private void scrubAudio(Context context, boolean deleteTables, int scrubId) {
        long id; // track media store id
        String trackTitle; // the track's title
        String trackTitleKey; // the track's title key
        String albumTitle; // Album name
        String trackArtist; // Track artist
        String trackData; // track path
        String trackMimeType;
        long albumKey; // media store album id
        int trackBitsPerSample;
        int trackSampleRate;
        int trackNumChannels;
        String trackCodec; // mp3, aac, opus, etc...
        int trackMoodLevel1;
        int trackMoodLevel2;
        String trackGenre; // genre stored in the Torlemex track record
        String genreName; // genre reported by the media store
        String albumArtist; // album artist of the current track
        String albumkey; // media store album key
        String albumArt; // album art name stored in the Torlemex track record
        String albumArtName; // album art name found for the album

        String[] trackRetrieveProjection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ARTIST
        };

        String[] torlemexProjection = new String[]{
                "bits_per_sample",
                "sample_rate",
                "num_channels",
                "codec",
                "mood_level_1",
                "mood_level_2",
                "genre",
                "album_art_name",
        };

        String[] artistProjection = new String[]{
                MediaStore.Audio.Genres.NAME,
        };

        String[] torlemexArtistProjection = new String[]{
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.ALBUM_KEY
        };

        String[] torlemexAlbumProjection = new String[]{
                "_id",
                "album_key",
                "album_artist"
        };

        Cursor tracks = null;
        Cursor torlemexTracks = null;
        Cursor artistTracks = null;
        Cursor mediaAlbums = null;
        Cursor torlemexAlbums = null;

        boolean getGenre;

        try {
            tracks = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackRetrieveProjection, null, null, null);
            if (tracks != null && tracks.getCount() > 0) {
                LongSparseArray<String> albumArtists = new LongSparseArray<>(); // Album artists already determined per album id
                IxdavanManager ixdavanManager = IxdavanManager.getInstance();
                ArrayList torlemexAlbumIds = new ArrayList<Long>(); // Store album ids on Torlemex db for quick look up
                HashMap<Long, String> torlemexAlbumArts = new HashMap<Long, String>(); // Store albums with known art
                // Cancellation is checked before each track, so a cancel stops the pass after at
                // most one more row.
                while (tracks.moveToNext() && !isCancelled(scrubId)) {
                    // A failure on one track is logged and the loop moves on to the next track, so
                    // one bad row does not end the audio pass.
                    try {
                        trackData = tracks.getString(tracks.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        trackMimeType = tracks.getString(tracks.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                        trackTitleKey = tracks.getString(tracks.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE_KEY));
                        id = tracks.getLong(tracks.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        albumKey = tracks.getLong(tracks.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                        albumArtist = tracks.getString(tracks.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST));
                        trackTitle = tracks.getString(tracks.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                        albumTitle = tracks.getString(tracks.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        trackArtist = tracks.getString(tracks.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

                        torlemexTracks = context.getContentResolver().query(DatabaseProvider.TRACKS_URI, torlemexProjection, "track_id=?", new String[]{Long.toString(id)}, null);
                        if (torlemexTracks != null && torlemexTracks.getCount() > 0) {
                            torlemexTracks.moveToFirst();
                            trackBitsPerSample = torlemexTracks.getInt(torlemexTracks.getColumnIndexOrThrow("bits_per_sample"));
                            trackSampleRate = torlemexTracks.getInt(torlemexTracks.getColumnIndexOrThrow("sample_rate"));
                            trackNumChannels = torlemexTracks.getInt(torlemexTracks.getColumnIndexOrThrow("num_channels"));
                            trackCodec = torlemexTracks.getString(torlemexTracks.getColumnIndexOrThrow("codec"));
                            trackMoodLevel1 = torlemexTracks.getInt(torlemexTracks.getColumnIndexOrThrow("mood_level_1"));
                            trackMoodLevel2 = torlemexTracks.getInt(torlemexTracks.getColumnIndexOrThrow("mood_level_2"));
                            trackGenre = torlemexTracks.getString(torlemexTracks.getColumnIndexOrThrow("genre"));
                            albumArt = torlemexTracks.getString(torlemexTracks.getColumnIndexOrThrow("album_art_name"));
                        } else {
                            // With no Torlemex record, these zero and null defaults make both the
                            // file re-read check and the mood lookup check below pass for this
                            // track.
                            trackBitsPerSample = 0;
                            trackSampleRate = 0;
                            trackNumChannels = 0;
                            trackCodec = null;
                            trackMoodLevel1 = 0;
                            trackMoodLevel2 = 0;
                            trackGenre = null;
                            albumArt = null;
                        }
                        // The per-row cursors are closed and cleared straight away, so the finally
                        // block only closes one that an exception left open.
                        if (torlemexTracks != null) {
                            torlemexTracks.close();
                            torlemexTracks = null;
                        }

                        // Re-read the track info from the file on a forced rescan or when the stored
                        // audio details are missing or invalid
                        if (deleteTables || trackBitsPerSample < 8 || trackSampleRate < 8000 || trackNumChannels < 1 || trackCodec == null || trackCodec.isEmpty()) {
                            TrackInfo.updateTrackInfoFromFile(context, id, trackData, trackTitleKey, trackMimeType);
                        }

                        // Fill in the Genre field in the audio track if absent
                        artistTracks = context.getContentResolver().query(MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) id),
                                artistProjection, null, null, null);
                        if (artistTracks != null && artistTracks.getCount() > 0) {
                            artistTracks.moveToFirst();
                            genreName = artistTracks.getString(artistTracks.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
                        } else {
                            genreName = null;
                        }
                        if (artistTracks != null) {
                            artistTracks.close();
                            artistTracks = null;
                        }
                        ContentValues values = new ContentValues();
                        // The media store genre is copied only when it is non-empty, and only on a
                        // forced rescan or when the track record has none.
                        if (genreName != null && !genreName.isEmpty() && (deleteTables || trackGenre == null || trackGenre.isEmpty())) {
                            // Update existing track record
                            values.put("genre", genreName);
                        }
                        // Ixdavan: see if we need to queue a mood analysis task
                        getGenre = (genreName == null || genreName.isEmpty());
                        // A lookup is queued on a forced rescan, when either mood level is zero or
                        // negative, or when the media store reports no genre.
                        if (deleteTables || trackMoodLevel1 <= 0 || trackMoodLevel2 <= 0
                                || getGenre) {
                            // Enqueue is retried about once a second for up to five minutes. A
                            // track that is never accepted is logged and skipped, and it is not
                            // added to the outstanding count.
                            long waitTime = System.nanoTime() + QUEUE_TIMEOUT_NANOS; // Won't wait forever
                            boolean queued = false;
                            Bundle bundle = null;
                            while (!queued && System.nanoTime() < waitTime) {
                                bundle = new Bundle();
                                bundle.putLong("trackId", id);
                                bundle.putString("trackTitle", trackTitle);
                                bundle.putString("albumTitle", albumTitle);
                                bundle.putString("trackArtist", trackArtist);
                                bundle.putBoolean("getGenre", (genreName == null || genreName.isEmpty()));
                                bundle.putInt("scrubId", scrubId);
                                queued = ixdavanManager.enqueueTrackLookup(bundle);
                                if (!queued) {
                                    try {
                                        Thread.sleep(1000); // Wait for queue to free up
                                    } catch (InterruptedException intEx) {
                                        Log.w(LOG_TAG, "audioMediaScrub: sleep interrupted by exception - " + intEx.getMessage());
                                    }
                                }
                            }
                            if (queued) {
                                // Only lookups that were accepted are counted, so the scrub waits
                                // just for those before it reports finished.
                                modifyOutstanding(scrubId, true);
                            } else {
                                Log.w(LOG_TAG, "audioMediaScrub: " + trackTitle + " timed out waiting for Ixdavan queue");
                            }
                        }

                        // Check & update album information
                        albumArtName = torlemexAlbumArts.get(albumKey);
                        // albumkey is the media store album key string, not the numeric albumKey.
                        // It stays null unless the media store album is read for this track, and
                        // it is only used when a new torlemex_albums row is inserted.
                        albumkey = null;
                        // The media store album is read at most until the art name is cached and
                        // the album has been handled once in this pass, and never for a negative
                        // album id.
                        if ((albumArtName == null || !torlemexAlbumIds.contains(albumKey)) && albumKey > -1) {
                            // Check the media store album record
                            mediaAlbums = context.getContentResolver().query(MediaStore
                                    .Audio.Albums.EXTERNAL_CONTENT_URI, torlemexArtistProjection, "_id=?",
                                    new String[] {Long.toString(albumKey)}, null);
                            if (mediaAlbums != null && mediaAlbums.getCount() != 0) {
                                mediaAlbums.moveToFirst();
                                String albumArtPath = mediaAlbums.getString(mediaAlbums.getColumnIndexOrThrow(
                                        MediaStore.Audio.Albums.ALBUM_ART));
                                albumkey = mediaAlbums.getString(mediaAlbums.getColumnIndexOrThrow(
                                        MediaStore.Audio.Albums.ALBUM_KEY));
                                // Store the found album art
                                if (albumArtName == null && albumArtPath != null && !albumArtPath.isEmpty()) {
                                    // Extract the album art name from album art path and store in torlemex audio table
                                    File albumArtFile = new File(albumArtPath);
                                    // Only the file name is kept: a path ending in
                                    // "/covers/12.jpg" stores "12.jpg".
                                    albumArtName = albumArtFile.getName();
                                    // Store album if not already in the map
                                    torlemexAlbumArts.put(albumKey, albumArtName);
                                }
                            }
                            if (mediaAlbums != null) {
                                mediaAlbums.close();
                                mediaAlbums = null;
                            }
                        }

                        if (deleteTables || albumArt == null || !albumArt.equals(albumArtName)) {
                            if (albumArtName == null) {
                                // Indicate the track needs searching for cover art (by setting the filename to an empty string)
                                values.put("album_art_name", "");
                            } else {
                                values.put("album_art_name", albumArtName);
                            }
                        }
                        // The track record is updated only when a genre or art name actually
                        // changed.
                        if (values.size() > 0) {
                            MediaDatabaseUtils.updateTrack(context, id, values);
                        }

                        // Each album id is resolved only once per pass. An empty string is cached
                        // when no artist is found, so later tracks of that album do not repeat the
                        // search.
                        if (deleteTables || albumArtist == null || albumArtist.isEmpty()) {
                            albumArtist = albumArtists.get(albumKey);
                            if (albumArtist == null) {
                                // Probably a new torlemex album entry
                                albumArtist = findAlbumArtist(context, albumKey);
                                if (albumArtist == null) {
                                    albumArtist = "";
                                }
                                albumArtists.put(albumKey, albumArtist);
                            }
                            // Store the album artist back in the media store track record
                            ContentValues artistValues = new ContentValues();
                            artistValues.put("album_artist", albumArtist);
                            context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, artistValues, "_id=?", new String[] {Long.toString(id)});
                        }

                        // torlemexAlbumIds holds the albums already checked in this pass, so
                        // torlemex_albums is queried at most once per album.
                        if (!torlemexAlbumIds.contains(albumKey)) { // If the album is not in torlemex_albums then add
                            torlemexAlbums = context.getContentResolver().query(DatabaseProvider.ALBUMS_URI, torlemexAlbumProjection, "album_id =?", new String[]{Long.toString(albumKey)}, null);
                            if (torlemexAlbums == null) {
                                Log.e(LOG_TAG, "audioScrub: torlemexAlbums is null");
                            } else if (torlemexAlbums.getCount() == 0) {
                                // Album not found in torlemex_albums table so add a new record
                                torlemexAlbums.close();
                                ContentValues albumValues = new ContentValues();
                                albumValues.put("album_id", albumKey);
                                albumValues.put("album_key", albumkey);
                                albumValues.put("album_artist", albumArtist);
                                MediaDatabaseUtils.insertAlbum(context, albumValues);
                            } else {
                                // Update album artist in existing record
                                torlemexAlbums.moveToFirst();
                                String artist = torlemexAlbums.getString(torlemexAlbums.getColumnIndexOrThrow("album_artist"));
                                torlemexAlbums.close();
                                // An existing album row is updated only when its stored artist is
                                // non-null and different.
                                if (artist != null && !artist.equals(albumArtist)) {
                                    ContentValues albumValues = new ContentValues();
                                    albumValues.put("album_artist", albumArtist);
                                    // Update existing album record
                                    MediaDatabaseUtils.updateAlbum(context, albumKey, albumValues);
                                }
                            }
                            // The cursor was closed in each branch above; clearing it keeps the
                            // finally block from closing it again.
                            torlemexAlbums = null;
                            torlemexAlbumIds.add(albumKey);
                        }
                    } catch (Exception rowEx) {
                        Log.e(LOG_TAG, "audioScrub row exception: " + rowEx.getMessage());
                        rowEx.printStackTrace();
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "audioScrub exception: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (tracks != null) {
                tracks.close();
            }
            if (torlemexTracks != null) {
                torlemexTracks.close();
            }
            if (mediaAlbums != null) {
                mediaAlbums.close();
            }
            if (artistTracks != null) {
                artistTracks.close();
            }
            if (torlemexAlbums != null) {
                torlemexAlbums.close();
            }
        }
        // Update UI
        MoodGridManager.getInstance().refresh();
    }

    // This returns the album artist by checking each track artist (for 'Various Artists' support).
    // It gets a set of all tracks in an album. If an album artist is present this is used. If not,
    // an array list of track artists is created with number of appearances for each
    String findAlbumArtist(Context context, long albumKey) {
        int result = 0;
        Cursor albums;
        ArrayList<String> artists = new ArrayList<String>();
        ArrayList<Integer> frequency = new ArrayList<Integer>();
        String[] artistProjection = new String[]{
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ARTIST,
        };

        String artist = null;
        albums = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, artistProjection, "album_id=?", new String[]{Long.toString(albumKey)}, null);
        if (albums != null && albums.getCount() > 0) {
            while (albums.moveToNext()) {
                String artistTrack = albums.getString(albums.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                artist = albums.getString(albums.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST));
                if (artist != null && !artist.isEmpty()) {
                    // Found album artist, break out of loop and return it
                    break;
                }
                if (artistTrack != null && !artistTrack.isEmpty()) {
                    // Check if we have processed this author before
                    int artistTrackIndex = artists.indexOf(artistTrack);
                    if (artistTrackIndex > -1) { // Found already in array, increment the appropriate frequency
                        result = frequency.get(artistTrackIndex);
                        frequency.set(artistTrackIndex, ++result);
                    } else { // Not yet in the array
                        artists.add(artistTrack);
                        frequency.add(1);
                    }
                }
                // If the album artist has not yet been found, use the most frequent non-null author as the author
                artist = null;
            }
        } else {
            Log.w(LOG_TAG, "findAlbumArtist: MediaStore lookup " + (albums == null ? "null" : "empty") + " for albumId " + albumKey);
        }
        if (albums != null) {
            albums.close();
        }

        // Determine most frequent atist
        if (artist == null) {
            int mostFrequent = -1;
            int index = 0;
            // Iterate through the frequency array to find the larget frequency and store
            // the relative artist indes
            for (int i = 0; i < artists.size(); i++) {
                // The strict comparison keeps the earliest-seen artist when several share the
                // highest count.
                if (frequency.get(i) > mostFrequent) {
                    mostFrequent = frequency.get(i);
                    index = i;
                }
            }
            // If the most frequent artist appears only twice among more than 8 artists, or only
            // once among more than 3, we treat as various artists else use the most frequent artist
            if (mostFrequent == -1) {
                artist = "Unknown Artist";
            } else {
                // An artist with three or more tracks is always used. A top count of 2 with 9 or
                // more artists, or of 1 with 4 or more artists, gives "Various Artists".
                if (((mostFrequent == 2 && artists.size() > 8) ||
                        (mostFrequent == 1 && artists.size() > 3))) {
                    artist = "Various Artists";
                } else {
                    artist = artists.get(index);
                }
            }
        }
        return artist;
    }

    public void modifyOutstanding(int scrubId, boolean increment) {
        // Update the outstanding lookup counter and check if we have some other processing to do
        lock.lock();
        try {
            if (scrubId == currentScrubId) {
                // We don't want to include outstanding outcalls from stopped scrubIds in the counter
                if (increment) {
                    outstandingLookups++;
                } else {
                    outstandingLookups--;
                }
                // Record the last time we got a lookup in, to fort cases where the callbacks don't return for any reason
                lastLookupNanos = System.nanoTime();
                Log.d(LOG_TAG, "modOutstanding: scrubId: " + currentScrubId + ", " + (increment ? "increment" : "decrement") + ", outstanding: " + outstandingLookups);
                // Completion is signalled here only after the main loop has cleared
                // databaseScrubActive; until then a count of zero only means the lookups have
                // caught up with the loop.
                if (!databaseScrubActive && outstandingLookups == 0) {
                    // No async calls outstanding, main database scrub is done
                    Log.v(LOG_TAG, "modOutstanding: databaseScrub has completed, scrubId: " + currentScrubId);
                    updateProgress("", true, scrubId);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    // Run the scrub on a separate thread
    private void startScrub(boolean deleteTables, ProgressResponse progressResponse) {
        // Only one scrub runs at a time, and a second request while one is running is ignored.
        // Resetting the counter here drops anything left from an earlier scrub.
        lock.lock();
        try {
            if (!scrubInProgress) {
                Log.v(LOG_TAG, "scrubMedia() requested: delete tables " + deleteTables);
                scrubInProgress = true;
                databaseScrubActive = true;
                outstandingLookups = 0;
                // This is null for the upgrade scan, which then reports no remote progress.
                this.progressResponse = progressResponse;
                // The runnable keeps the id current at start. A later cancel or finish changes
                // currentScrubId, but not this copy.
                Thread thread = new Thread(new ScrubRunnable(deleteTables, currentScrubId));
                thread.start();
            } else {
                Log.v(LOG_TAG, "Media scrub already in progress!!");
            }
        } finally {
            lock.unlock();
        }
    }

    // Update the progress for a remote so the user can see how things are going
    private void updateProgress(String message, boolean finished, int scrubId) {
        if (finished) { // We need to finish the scrub before updating status
            // finishScrub runs before the null check so that upgrade scans, which have no
            // progressResponse, are still finished, and before setName so the new lastRescanDate
            // is the one shown.
            finishScrub(scrubId, false);
        }
        if (progressResponse == null) { // When requested by remote action, not by app on first run
            return;
        }
        if (finished) {
            progressResponse.setStatus(RemoteResponse.RemoteStatus.FINISHED);
            progressResponse.setProgress(100);
            progressResponse.setName(lastRescanDate);
        } else {
            progressResponse.setName(message);
        }
        RemoteActionManager.getInstance().newProgress(progressResponse);
    }

    // Reset flags to original state ready for the next rescan
    private void finishScrub(int scrubId, boolean cancelled) {
        lock.lock();
        try {
            // A stale id, from a cancelled scrub or from a timer left over from one, leaves the
            // state of the current scrub untouched.
            if (scrubId == currentScrubId) {
                // can't assume it's this scrubTask that is calling...
                if (timer != null) {
                    timer.cancel();
                }
                // New scrub has been started or user cancelled current one.
                scrubInProgress = false;
                // After this, calls to modifyOutstanding and finishScrub that still carry the old
                // id fail the id check and change nothing.
                currentScrubId++; // Required to allow unfinished API calls to complete normaly
                outstandingLookups = 0;
                // A cancelled scrub keeps the previous completion date.
                if (!cancelled) {
                    // This was not a manual interruption so record the completion date
                    lastRescanDate = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());
                    SharedPreferences.Editor prefEdit = preferences.edit();
                    prefEdit.putString("LastMediaRescan", lastRescanDate);
                    prefEdit.apply();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void cancel() {
        // Stop the current active rescan
        lock.lock();
        try {
            if (scrubInProgress) {
                Log.d(LOG_TAG, "cancel: Cancelling scrubId " + currentScrubId);
                // Cancel any outstanding lookups in progress
                cancelledScrubIds.append(currentScrubId, true);
                // Ensure the scrub is set a finished state
                finishScrub(currentScrubId, true);
            }
        } finally {
            lock.unlock();
        }
    }

    // Returns whether the given scrub has been cancelled
    private boolean isCancelled(int scrubId) {
        lock.lock();
        try {
            return cancelledScrubIds.get(scrubId);
        } finally {
            lock.unlock();
        }
    }

    // Returns whether the given scrub has been cancelled, removing its entry when it has
    private boolean takeCancelled(int scrubId) {
        lock.lock();
        try {
            boolean cancelled = cancelledScrubIds.get(scrubId);
            if (cancelled) {
                cancelledScrubIds.delete(scrubId);
            }
            return cancelled;
        } finally {
            lock.unlock();
        }
    }

    // Start a timertask to go off once a minute until the scan is completed and the
    // timer can be cancelled
    private void scheduleTimeoutTimer(int scrubId) {
        timeoutTask = new TimerTask() {
            public void run() {
                lock.lock();
                try {
                    if (!scrubInProgress) {
                        // finishScrub called before timer expired, scrubTask finished its work
                        timer.cancel();
                        Log.v(LOG_TAG, "TimerTask: scrubId " + scrubId + " has finished - cancelling timer.");
                    } else if (databaseScrubActive) {
                        // If we get in here, then a new scrubId has started but we are not the active one...
                        Log.v(LOG_TAG, "TimerTask: new databaseScrub has started - cancelling timer for scrubId " + scrubId);
                        timer.cancel();
                    } else if ((System.nanoTime() - lastLookupNanos) > LOOKUP_TIMEOUT_NANOS) {
                        // Lookup requests not completing or call back failing somehow. Finish the
                        // scrub so it doesn't hang.
                        Log.w(LOG_TAG, "TimerTask: Timeout waiting for a lookup completion - cancelling timer for scrubId " + scrubId + ", outstanding " + outstandingLookups);
                        updateProgress("", true, scrubId);
                    }
                } finally {
                    lock.unlock();
                }
            }
        };
        // Any earlier timer is cancelled so only one timeout check runs. The first check comes
        // after one minute and repeats every minute.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Ready to start the async requests, start a timer to make sure these do not stall
        timer.schedule(timeoutTask, checkIntervalMs, checkIntervalMs);
    }

    // Waits on a background thread for the Ixdavan mood map and then starts a scrub
    private void scheduleUpgradeScan() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                IxdavanManager ixdavanManager = IxdavanManager.getInstance();
                // 3600000000000 ns is 3600 s, so the upgrade scan waits at most one hour for the
                // mood map.
                long waitTime = System.nanoTime() + 3600000000000L; // Won't wait forever
                // Polls every five seconds and stops early if a scrub has been started in the
                // meantime. An interrupt is logged and polling continues.
                while (!ixdavanManager.isMoodMapReady() && System.nanoTime() < waitTime && !scrubInProgress) {
                    try {
                        Thread.sleep(5000); // Check periodically for mood ready
                    } catch (InterruptedException intEx) {
                        Log.w(LOG_TAG, "dbUpgradeScanTask: sleep interrupted by exception - " + intEx.getMessage());
                    }
                }
                if (ixdavanManager.isMoodMapReady() && !scrubInProgress) {
                    // An upgrade scan never purges tables and has no remote progress to report.
                    startScrub(false, null);
                } else if (scrubInProgress) {
                    // A scrub was started manually in the meantime
                    Log.d(LOG_TAG, "dbUpgradeScanTask: Rescan started manually");
                } else {
                    // Timeout occurred, the Ixdavan mood map is not ready.
                    Log.w(LOG_TAG, "dbUpgradeScanTask: Timeout waiting for Ixdavan moodReady");
                }
            }
        });
        thread.start();
    }
}
