/*
 * Featured playlists page together with the message sent alongside it.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class FeaturedPlaylistsResponse {
    public String message;
    public Paging<PlaylistItem> playlists;
}
