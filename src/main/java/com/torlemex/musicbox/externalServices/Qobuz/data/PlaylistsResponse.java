package com.torlemex.musicbox.externalServices.Qobuz.data;

/**
 * Wraps a single PlaylistPage. getPlaylists returns null until setPlaylists is called.
 */
public class PlaylistsResponse {
    @s0.a_2
    @s0.c_2("playlists")
    private PlaylistPage playlists;

    public PlaylistPage getPlaylists() {
        return playlists;
    }

    public void setPlaylists(PlaylistPage playlists) {
        this.playlists = playlists;
    }
}
