/*
 * One saved-library entry: the full album and when it was added.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class SavedAlbumItem {
    public String added_at;
    public Album album;
}
