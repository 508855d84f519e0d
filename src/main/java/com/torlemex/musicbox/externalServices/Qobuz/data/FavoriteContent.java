/*
 * Gson model of a favorites response, holding the albums page and the tracks page, each read from
 * its own JSON key.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FavoriteContent {

    @Expose
    @SerializedName("albums")
    private AlbumPage albums;
    @Expose
    @SerializedName("tracks")
    private TrackPage tracks;

    public AlbumPage getAlbums() {
        return albums;
    }

    public TrackPage getTracks() {
        return tracks;
    }
}
