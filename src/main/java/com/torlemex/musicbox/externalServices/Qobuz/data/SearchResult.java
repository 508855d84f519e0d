/*
 * Gson model of a search response, of which only the tracks page under "tracks" is read.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchResult {

    @Expose
    @SerializedName("tracks")
    private TrackPage tracks;

    public TrackPage getTracks() {
        return tracks;
    }
}
