/*
 * Holds, as a lazily built singleton, the settings that the published services read. The
 * constructor reads the device uuid from the default shared preferences and creates and stores a
 * random one if none is there, so the device keeps the same identity across restarts. The friendly
 * name starts as the product name. The list and cache sizes start at fixed defaults, and their
 * setters change them only in memory.
 */
package com.torlemex.musicbox.openhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torlemex.musicbox.MusicBoxApplication;

import java.util.UUID;

/**
 * The settings of the services this app publishes: the device uuid (made once and kept), the
 * friendly name, the protocols it plays, and the sizes the play lists and the record cache keep.
 */
public class OpenHomeService {

    private static final String PREF_UUID = "OpenHomeDeviceUuid";
    /**
     * This is a comma-separated list of http-get:*:mime:* entries, one for each media type served.
     */
    private static final String PROTOCOL_INFO = "http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,"
            + "http-get:*:audio/x-flac:*,http-get:*:audio/flac:*,http-get:*:audio/wav:*,"
            + "http-get:*:audio/x-wav:*,http-get:*:audio/aac:*,http-get:*:audio/ogg:*,"
            + "http-get:*:audio/L16:*,http-get:*:video/mp4:*,http-get:*:image/jpeg:*";

    private static OpenHomeService instance;

    private final String deviceUuid;
    private String friendlyName;
    /**
     * These defaults apply to each new instance, because nothing here reads them from or writes
     * them to preferences.
     */
    private int maxTracks = 1000;
    private int maxVolume = 100;
    private int recCacheMaxSize = 100;
    private int recCacheMaxAge = 30;
    private int playlistRecentNo = 50;
    private int randomPlaylistSize = 50;
    private int moodPlaylistSize = 50;

    private OpenHomeService() {
        Context context = MusicBoxApplication.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = prefs.getString(PREF_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes the preference in the background, and the new uuid is used at once
            // below.
            prefs.edit().putString(PREF_UUID, uuid).apply();
        }
        deviceUuid = uuid;
        // setFriendlyName changes this value only in memory, so a new instance starts again from
        // the product name.
        friendlyName = MusicBoxApplication.getProductName();
    }

    /**
     * The first call needs the application context to be available, since the constructor reads
     * preferences through it.
     */
    public static synchronized OpenHomeService getInstance() {
        if (instance == null)
            instance = new OpenHomeService();
        return instance;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public String getProtocolInfo() {
        return PROTOCOL_INFO;
    }

    public int getMaxTracks() {
        return maxTracks;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setRecCacheMaxSize(int recCacheMaxSize) {
        this.recCacheMaxSize = recCacheMaxSize;
    }

    public void setRecCacheMaxAge(int recCacheMaxAge) {
        this.recCacheMaxAge = recCacheMaxAge;
    }

    public int getPlaylistRecentNo() {
        return playlistRecentNo;
    }

    public void setPlaylistRecentNo(int playlistRecentNo) {
        this.playlistRecentNo = playlistRecentNo;
    }

    public int getRandomPlaylistSize() {
        return randomPlaylistSize;
    }

    public void setRandomPlaylistSize(int randomPlaylistSize) {
        this.randomPlaylistSize = randomPlaylistSize;
    }

    public int getMoodPlaylistSize() {
        return moodPlaylistSize;
    }

    public void setMoodPlaylistSize(int moodPlaylistSize) {
        this.moodPlaylistSize = moodPlaylistSize;
    }
}
