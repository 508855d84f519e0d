/*
 * One saved-library entry: the track and when it was added.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class SavedTrackItem {
    public String added_at;
    public Track track;
}
