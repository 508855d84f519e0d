/*
 * Wraps the JSON object whose artists key holds an ArtistPage; getArtists returns null if that key
 * is absent.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ArtistsResponse {

    @Expose
    @SerializedName("artists")
    private ArtistPage artists;

    public ArtistPage getArtists() {
        return artists;
    }

    public void setArtists(ArtistPage artists) {
        this.artists = artists;
    }
}
