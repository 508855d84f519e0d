/*
 * One playlist entry: the track, who added it, when, and whether it is local.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class PlaylistTrackItem {
    public String added_at;
    public UserProfile added_by;
    public boolean is_local;
    public Track track;
}
