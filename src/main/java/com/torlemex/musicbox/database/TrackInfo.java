/*
 * Caches each track's audio details (codec, bits per sample, sample rate, channel count and album
 * art file name) in the app's own content provider, keyed by track id. getTrackInfo first reads
 * the cached row; on a miss it probes the file with MediaExtractor, adds the album art file name
 * from the MediaStore albums table and inserts a new row. saveTrackInfoFromFile and
 * updateTrackInfoFromFile skip the cache and album art lookup and re-read the file; the first
 * always inserts, the second updates an existing row and inserts only when none matched.
 */
package com.torlemex.musicbox.database;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/**
 * Plain value holder; the no-argument constructor leaves every field null or zero.
 */
public class TrackInfo {
    private String codec;
    private int bitsPerSample;
    private int sampleRate;
    private int numChannels;
    private String albumArtName;
    
    static final String LOG_TAG = "DatabaseTrackInfo";

    public TrackInfo() {
        codec = null;
        bitsPerSample = 0;
        sampleRate = 0;
        numChannels = 0;
        albumArtName = null;
    }

    /**
     * Fills trackInfo.albumArtName in place and leaves it untouched when the album has no row or
     * no art path, so callers must tolerate a null name afterwards.
     */
    private static void loadAlbumArtName(Context context, long albumId,
            TrackInfo trackInfo) {
        String []columns = {"album_art"};
        ContentResolver cResolver = context.getContentResolver();
        
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String where = "_id =?";
        String []selectArgs = { Long.toString(albumId) };
        // Looks the album up by its MediaStore id in the external albums table and asks only for
        // the art path column.
        Cursor cursor = cResolver.query(uri, columns, where, selectArgs, null);

        if (cursor != null) {
            String albumArtPath;
            
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow("album_art");
                albumArtPath = cursor.getString(columnIndex);
                
                if (albumArtPath != null) {
                    // Only the last path component is kept, so "/cache/art/a1.jpg" is stored as
                    // "a1.jpg" and the directory is dropped.
                    File file = new File(albumArtPath);
                    trackInfo.albumArtName = file.getName();
                    Log.i(LOG_TAG, "getExtrasFromMediaStore: setting albumArtName " +
                            trackInfo.getAlbumArtName());
                }
                else {
                    Log.i(LOG_TAG, "getExtrasFromMediaStore: albumArtPath is null");
                }
            }
            else {
                Log.w(LOG_TAG, "getExtrasFromMediaStore: cursor is empty for albumId " + albumId);
            }
            
            // Closed on both the empty and non-empty paths; the null branch has nothing to close.
            cursor.close();
        }
        else {
            Log.w(LOG_TAG, "getExtrasFromMediaStore: cursor is null for albumId " + albumId);
        }
       
    }

    /**
     * Returns the cached row when one exists, without touching the file, so changes to the file
     * are not seen here. On a miss it returns freshly extracted data, or null when extraction
     * fails, in which case nothing is written.
     */
    public static TrackInfo getTrackInfo(Context context, long trackId,
            String fullPath, String titleKey, String mime, long albumId) {
    
        TrackInfo trackInfo = queryTrackInfoFromDb(context, trackId);
        
        if (trackInfo == null) {
            trackInfo = extractTrackInfoFromFile(fullPath, mime);
            if (trackInfo != null) {
                // Album art is looked up only on this cache-miss path; the save and update methods
                // never set it.
                loadAlbumArtName(context, albumId, trackInfo);
                // Passes update=false, so a new row is always inserted rather than updating one.
                writeTrackInfoToDb(context, trackId, titleKey, trackInfo, false);
            }    
        }
        
        return trackInfo;
    }
    
    /**
     * Returns null when the cursor is null or has no row for trackId; when several rows match,
     * only the first is read.
     */
    private static TrackInfo queryTrackInfoFromDb(Context context, long trackId) {
       
        String []columns = { 
                "_id", 
                "codec",
                "bits_per_sample",
                "sample_rate",
                "num_channels",
                "album_art_name",
        };
        
        Cursor cursor = context.getContentResolver().query(DatabaseProvider.TRACKS_URI,
                columns, "track_id=?",
                new String[] { Long.toString(trackId) }, "");

        TrackInfo trackInfo = null;
        
        if (cursor != null) {

            if (cursor.moveToPosition(0)) {
                int columnIndex;
                
                columnIndex = cursor
                        .getColumnIndexOrThrow("codec");
                String codec = cursor.getString(columnIndex);

                columnIndex = cursor
                        .getColumnIndexOrThrow("bits_per_sample");
                int bitsPerSample = cursor.getInt(columnIndex);

                columnIndex = cursor
                        .getColumnIndexOrThrow("sample_rate");
                int sampleRate = cursor.getInt(columnIndex);
                
                columnIndex = cursor
                        .getColumnIndexOrThrow("num_channels");
                int numChannels = cursor.getInt(columnIndex);
                
                columnIndex = cursor
                        .getColumnIndexOrThrow("album_art_name");
                String albumArtName = cursor.getString(columnIndex);
                
                // The "_id" column is requested but not read into the result.
                trackInfo = new TrackInfo(codec, bitsPerSample, sampleRate, numChannels, albumArtName);
            }

            cursor.close();

        }
        
        return trackInfo;
    }

    // Returns null when the file cannot be read or its first track is not audio
    @TargetApi(16)
    private static TrackInfo extractTrackInfoFromFile(String fullPath, String mime) {
        MediaExtractor extractor;
        TrackInfo trackInfo = null;

        extractor = new MediaExtractor();
        
        try {
            // Any failure here or in the format reads below, such as a missing channel count or
            // sample rate key, lands in the catch and leaves trackInfo null.
            extractor.setDataSource(fullPath);

            // Only track index 0 is inspected, so a file whose first track is not audio yields
            // null even if a later track is audio.
            MediaFormat format = extractor.getTrackFormat(0);

            if (format != null) {
                String formatMime = format.getString(MediaFormat.KEY_MIME);

                if (formatMime != null && formatMime.startsWith("audio/")) {
                    int numChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int bitsPerSample;
                    
                    if(format.containsKey("bits-per-sample")){
                        bitsPerSample = format.getInteger("bits-per-sample");
                    } 
                    else {
                        // Files whose format reports no bit depth are recorded as 16 bits per
                        // sample.
                        bitsPerSample = 16;
                        format.setInteger("bits-per-sample", bitsPerSample);
                    }

                    // A caller mime of "audio/mp4" keeps the extractor's mime; any other audio type
                    // takes the caller's mime instead.
                    String codec = "audio/mp4".equals(mime) ? formatMime : mime;

                    // Example: a caller mime of "audio/mp4" with extractor mime "audio/mp4a-latm"
                    // stores "audio/mp4a-latm", while a caller mime of "audio/mpeg" stores
                    // "audio/mpeg". Album art is left null here.
                    trackInfo = new TrackInfo(codec, bitsPerSample, sampleRate, numChannels, null);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the catch, so the extractor is released on both the success and failure
        // paths.
        extractor.release();

        return trackInfo;
    }
    
    /**
     * Inserts without trying an update first, and adds no album art name; nothing is written when
     * extraction fails.
     */
    public static void saveTrackInfoFromFile
    (Context context, long trackId, String fullPath, String titleKey, String mime) {
       
        Log.d(LOG_TAG, "setTrackInfoFromFile: mime: " + mime);
        
        TrackInfo trackInfo = extractTrackInfoFromFile(fullPath, mime);
        
        if (trackInfo == null) {
            return;
        }
        
        writeTrackInfoToDb(context, trackId, titleKey, trackInfo, false);
    }
    
    /**
     * With update=false updateCount stays 0, so the insert branch always runs; with update=true an
     * insert happens only when the update changed no rows.
     */
    private static void writeTrackInfoToDb(Context context, long trackId, 
            String titleKey, TrackInfo trackInfo, boolean update) {
        
        String codec = trackInfo.getCodec();
        int sampleRate = trackInfo.getSampleRate();
        int numChannels = trackInfo.getNumChannels();
        int bitsPerSample = trackInfo.getBitsPerSample();
        String albumArtName = trackInfo.getAlbumArtName();
        
        int updateCount = 0;
        Uri uri = null;
        ContentValues values = new ContentValues();
        values.put("codec", codec);
        values.put("bits_per_sample", bitsPerSample);
        values.put("sample_rate", sampleRate);
        values.put("num_channels", numChannels);

        // Leaving the column out when the name is null keeps an existing album art name during an
        // update, because the save and update paths never supply one.
        if (albumArtName != null) {
            values.put("album_art_name", albumArtName);
        }
        
        if (update) {
            updateCount = MediaDatabaseUtils.updateTrack(context, trackId, values);
        }
        
        // insert a new entry when no existing row was updated
        if (updateCount == 0) {
            // track_id is added only for inserts, since the update call already identifies the row
            // by trackId.
            values.put("track_id", trackId);

            // A null titleKey sends the insert through insertTrackGetKey instead of insertTrack.
            if (titleKey != null) {
                values.put("title_key", titleKey);
                uri = MediaDatabaseUtils.insertTrack(context, values);

            }   
            else {
                uri = MediaDatabaseUtils.insertTrackGetKey(context, values);
            }

            // A failed insert is only logged; callers get no signal of it.
            if (uri == null) {
                Log.w(LOG_TAG, "setTrackInfoIntoDb: entry for trackId " + trackId + " is null");
            }
            else {
                Log.i(LOG_TAG, "setTrackInfoIntoDb: inserted " + uri.toString());
            }

        }
    }

    /**
     * Re-reads the file and overwrites the cached audio fields for trackId, keeping any stored
     * album art name; nothing is written when extraction fails.
     */
    public static void updateTrackInfoFromFile(Context context, long trackId,
            String fullPath, String titleKey, String mime) {
        
        Log.d(LOG_TAG, "setTrackInfoFromFile: mime: " + mime);
        
        TrackInfo trackInfo = extractTrackInfoFromFile(fullPath, mime);
        
        if (trackInfo == null) {
            return;
        }
        
        writeTrackInfoToDb(context, trackId, titleKey, trackInfo, true);
    }
    
    public TrackInfo(String codec, int bitsPerSample, int sampleRate,
            int numChannels, String albumArtName) {
        this.codec = codec;
        this.bitsPerSample = bitsPerSample;
        this.sampleRate = sampleRate;
        this.numChannels = numChannels;
        this.albumArtName = albumArtName;
    }

    public String getAlbumArtName() {
        return albumArtName;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public String getCodec() {
        return codec;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
