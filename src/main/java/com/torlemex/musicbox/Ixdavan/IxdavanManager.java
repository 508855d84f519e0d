package com.torlemex.musicbox.Ixdavan;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.database.DatabaseScrubber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The music-ID client: album art, artist image, fingerprint, TOC and track lookups against the
 * music-ID lookup service, and the mood map of the mood grids. Lookups run one at a time on a
 * worker thread from a bounded queue; an enqueue that finds the queue full returns false, and the
 * callers try again later. Results reach the callbacks on the worker thread. The system property
 * musicbox.musicid.url names the service; without it every lookup finds nothing.
 */
public class IxdavanManager {

    private static final String TAG = "IxdavanManager";
    private static final int QUEUE_SIZE = 64;
    private static final int TIMEOUT_MS = 15000;

    public interface AlbumCallback {
        void onAlbumResult(long albumId, String urlStr, int msgArg);
    }

    public interface ArtistCallback {
        void onArtistResult(long artistId, String artistKey, String artist, boolean newEntry, String imageUrl, int msgArg);
    }

    public interface FingerprintCallback {
        void onFingerprintResult(IdResponse response, ArrayList<AlbumDetails> albumList);
    }

    private static IxdavanManager instance;

    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(QUEUE_SIZE));
    /** Mood names by cell, row by row: 25 of the 5x5 grid, 100 of the 10x10 grid; null until loaded. */
    private volatile String[] moods5, moods10;
    private volatile boolean moodMapLoading;
    private volatile boolean debugForceNoMatch;
    private volatile boolean debugNoMatch;

    public static synchronized IxdavanManager getInstance() {
        if (instance == null) {
            instance = new IxdavanManager();
            instance.loadMoodMap();
        }
        return instance;
    }

    private static String baseUrl() {
        return System.getProperty("musicbox.musicid.url");
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Calls the service: GET when body is null, else POST of the bytes. Returns the JSON answer, or
     * null when the service has nothing (404) or is not set.
     */
    private static JsonObject call(String pathAndQuery, byte[] body) throws IOException {
        String base = baseUrl();
        if (base == null)
            return null;
        HttpURLConnection connection = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND)
                return null;
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("music-ID service answered " + status);
            try (InputStream in = connection.getInputStream()) {
                return JsonParser.parseString(new String(readAll(in), "UTF-8")).getAsJsonObject();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int integer(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private boolean enqueue(Runnable task) {
        try {
            worker.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /** Answers a matching lookup with no match, as the licence or the debug option asks. */
    private boolean noMatchForced() {
        return debugForceNoMatch || debugNoMatch;
    }

    public boolean enqueueAlbumLookup(final long albumId, final String album, final String artist, final int saveFlag, final AlbumCallback callback) {
        return enqueue(new Runnable() {
            public void run() {
                String cover = null;
                try {
                    JsonObject found = call("album?title=" + encode(album) + "&artist=" + encode(artist), null);
                    if (found != null)
                        cover = string(found, "coverUrl");
                } catch (Exception e) {
                    Log.w(TAG, "albumLookup: " + e);
                }
                callback.onAlbumResult(albumId, cover, saveFlag);
            }
        });
    }

    public boolean enqueueArtistLookup(final long artistId, final String artistKey, final String artist, final boolean newEntry, final int saveFlag, final ArtistCallback callback) {
        return enqueue(new Runnable() {
            public void run() {
                String image = null;
                try {
                    JsonObject found = call("artist?name=" + encode(artist), null);
                    if (found != null)
                        image = string(found, "imageUrl");
                } catch (Exception e) {
                    Log.w(TAG, "artistLookup: " + e);
                }
                callback.onArtistResult(artistId, artistKey, artist, newEntry, image, saveFlag);
            }
        });
    }

    /**
     * Identifies a stretch of recorded PCM audio. The response keeps the sample rate as its match
     * type and the bits per sample as its match flags. A match fills the response with the track,
     * the offset into it and its duration, and lists the album with its tracks.
     */
    public boolean enqueueFingerprint(byte[] data, int offset, int length, final int sampleCount, final IdResponse response, final FingerprintCallback callback) {
        final byte[] audio = new byte[length];
        System.arraycopy(data, offset, audio, 0, length);
        return enqueue(new Runnable() {
            public void run() {
                ArrayList<AlbumDetails> albums = new ArrayList<AlbumDetails>();
                try {
                    JsonObject found = noMatchForced() ? null : call("fingerprint?sampleRate=" + response.getMatchType()
                            + "&bitsPerSample=" + response.getMatchFlags() + "&samples=" + sampleCount, audio);
                    if (found == null || !found.has("album")) {
                        response.setState(IdResponse.ResponseState.noMatch);
                    } else {
                        AlbumDetails details = albumDetails(found.getAsJsonObject("album"), response.getSourceId(), integer(found, "trackNumber"));
                        int index = details.getTrackIndex(integer(found, "trackNumber"));
                        response.addMatch(details.getTrackTitle(index), details.getTrackArtist(index), details.title,
                                details.getTrackGenre(index), integer(found, "score"), details.gnAlbumId,
                                found.get("offsetMs").getAsLong(), found.get("durationMs").getAsLong());
                        response.setAlbumTrackNumber(integer(found, "trackNumber"));
                        response.setState(IdResponse.ResponseState.validData);
                        albums.add(details);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "fingerprint: " + e);
                    response.setErrorCode(1);
                    response.setState(IdResponse.ResponseState.error);
                }
                callback.onFingerprintResult(response, albums);
            }
        });
    }

    private AlbumDetails albumDetails(JsonObject album, int responseId, int matchedTrack) {
        AlbumDetails details = new AlbumDetails(string(album, "gnAlbumId"), string(album, "title"), string(album, "artist"),
                responseId, string(album, "genre"), integer(album, "discNumber"), integer(album, "discCount"));
        details.lookupKey = string(album, "coverUrl");
        JsonArray tracks = album.getAsJsonArray("tracks");
        for (int i = 0; i < tracks.size(); i++) {
            JsonObject t = tracks.get(i).getAsJsonObject();
            int number = integer(t, "trackNumber");
            details.addTrack(number == matchedTrack ? responseId : -1, string(t, "title"), string(t, "artist"),
                    string(t, "key"), string(t, "genre"), number, integer(album, "discNumber"));
            details.setMoodLevels(i, moodLevel(t, false), moodLevel(t, true));
        }
        return details;
    }

    /** The mood id of a track whose mood the service gives as its cell on the 10x10 grid. */
    private int moodLevel(JsonObject track, boolean grid10) {
        int x = integer(track, "moodX"), y = integer(track, "moodY");
        if (x < 1 || y < 1)
            return 0;
        return grid10 ? toMoodIndex(x, y, true) : toMoodIndex((x + 1) / 2, (y + 1) / 2, false);
    }

    /** Looks up a CD by its table of contents; the album found is only logged. */
    public void enqueueTocLookup(final String toc) {
        enqueue(new Runnable() {
            public void run() {
                try {
                    JsonObject found = noMatchForced() ? null : call("toc?toc=" + encode(toc), null);
                    Log.i(TAG, "tocLookup: " + (found == null ? "no match" : string(found, "title") + " by " + string(found, "artist")));
                } catch (Exception e) {
                    Log.w(TAG, "tocLookup: " + e);
                }
            }
        });
    }

    /**
     * Finds the moods, and the genre when "getGenre" is set, of a library track (extras trackId,
     * trackTitle, albumTitle, trackArtist) and stores them in its row. A lookup started by a
     * scrub ("scrubId") counts as done for it afterwards.
     */
    public boolean enqueueTrackLookup(final Bundle extras) {
        return enqueue(new Runnable() {
            public void run() {
                long trackId = extras.getLong("trackId");
                try {
                    JsonObject found = noMatchForced() ? null : call("track?title=" + encode(extras.getString("trackTitle"))
                            + "&artist=" + encode(extras.getString("trackArtist"))
                            + "&album=" + encode(extras.getString("albumTitle")), null);
                    if (found != null) {
                        ContentValues values = new ContentValues();
                        values.put("mood_level_1", moodLevel(found, false));
                        values.put("mood_level_2", moodLevel(found, true));
                        if (extras.getBoolean("getGenre") && string(found, "genre") != null)
                            values.put("genre", string(found, "genre"));
                        MusicBoxApplication.getAppContext().getContentResolver().update(DatabaseProvider.TRACKS_URI,
                                values, "track_id=?", new String[]{Long.toString(trackId)});
                    }
                } catch (Exception e) {
                    Log.w(TAG, "trackLookup: " + e);
                }
                if (extras.containsKey("scrubId"))
                    DatabaseScrubber.getInstance().modifyOutstanding(extras.getInt("scrubId"), false);
            }
        });
    }

    /** The bytes at the url, or null when they can't be had. */
    public byte[] fetchImage(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "fetchImage " + url + ": " + e);
            return null;
        }
    }

    private void loadMoodMap() {
        if (moodMapLoading || baseUrl() == null)
            return;
        moodMapLoading = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    JsonObject map = call("moods", null);
                    if (map != null) {
                        moods10 = names(map.getAsJsonArray("grid10"));
                        moods5 = names(map.getAsJsonArray("grid5"));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "loadMoodMap: " + e);
                }
                moodMapLoading = false;
            }
        }, "IxdavanMoodMap").start();
    }

    private static String[] names(JsonArray array) {
        String[] out = new String[array.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = array.get(i).getAsString();
        return out;
    }

    /** Starts loading the mood map again when it is not there yet. */
    public boolean isMoodMapReady() {
        if (moods5 == null)
            loadMoodMap();
        return moods5 != null;
    }

    /**
     * The mood id of a cell, x and y counted from 1: 10 to 34 on the 5x5 grid (mood_level_1) and
     * 100 to 199 on the 10x10 grid (mood_level_2).
     */
    public int toMoodIndex(int x, int y, boolean grid10) {
        return grid10 ? 100 + (y - 1) * 10 + (x - 1) : 10 + (y - 1) * 5 + (x - 1);
    }

    public String getMoodNameFromXY(int x, int y, boolean grid10) {
        String[] names = grid10 ? moods10 : moods5;
        int size = grid10 ? 10 : 5;
        if (names == null || x < 1 || y < 1 || x > size || y > size)
            return "";
        return names[(y - 1) * size + (x - 1)];
    }

    public void setDebugForceNoMatch(boolean forceNoMatch) {
        debugForceNoMatch = forceNoMatch;
    }

    public boolean isDebugForceNoMatch() {
        return debugForceNoMatch;
    }

    public void setDebugNoMatchFlag(boolean noMatch) {
        debugNoMatch = noMatch;
    }
}
