/*
 * A playlist plus a paged view of its track entries.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class PlaylistItem extends Playlist {
    public Paging<PlaylistTrackItem> tracks;
}
