/*
 * Gson reads the playlist edit answer, which carries only the new snapshot id.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class PlaylistSnapshot {
    public String snapshot_id;
}
