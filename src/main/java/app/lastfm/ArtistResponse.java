/*
 * Gson wrapper whose single field holds the object found under the body's "artist" key.
 */
package app.lastfm;

import com.google.gson.annotations.SerializedName;

/**
 * Body of artist.getinfo.
 */
public class ArtistResponse {

    @SerializedName("artist")
    private Artist artist;

    public Artist getArtist() {
        return artist;
    }
}
