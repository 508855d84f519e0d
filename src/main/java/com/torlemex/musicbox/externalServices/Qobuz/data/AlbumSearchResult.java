/*
 * Wraps the JSON root whose albums key holds an AlbumPage; getAlbums returns null when the
 * response has no such key.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlbumSearchResult {

    @Expose
    @SerializedName("albums")
    private AlbumPage albums;

    public AlbumPage getAlbums() {
        return albums;
    }

    public void setAlbums(AlbumPage albums) {
        this.albums = albums;
    }

}
