/*
 * Gson wrapper whose single field holds the object under the body's "track" key.
 */
package app.lastfm;

import com.google.gson.annotations.SerializedName;

/**
 * Body of track.getinfo.
 */
public class TrackResponse {

    @SerializedName("track")
    private Track track;

    public Track getTrack() {
        return track;
    }
}
