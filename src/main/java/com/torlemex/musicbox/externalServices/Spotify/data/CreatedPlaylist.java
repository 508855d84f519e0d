/*
 * Answer of createPlaylist, decoded with exactly the fields of PlaylistItem.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class CreatedPlaylist extends PlaylistItem {
}
