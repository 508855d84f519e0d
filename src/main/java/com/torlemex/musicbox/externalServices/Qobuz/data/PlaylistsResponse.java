/*
 * Wraps the JSON object whose playlists key holds a PlaylistPage; getPlaylists returns null if
 * that key is absent.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PlaylistsResponse {
    @Expose
    @SerializedName("playlists")
    private PlaylistPage playlists;

    public PlaylistPage getPlaylists() {
        return playlists;
    }

    public void setPlaylists(PlaylistPage playlists) {
        this.playlists = playlists;
    }
}
