/*
 * Wrapper whose "playlists" key holds a paged list of playlist items.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class PlaylistsResponse {
    public Paging<PlaylistItem> playlists;
}
