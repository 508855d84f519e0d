/*
 * Track without its album; primitive fields such as disc_number, explicit and duration_ms read 0
 * or false when absent.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import java.util.List;

public class SimpleTrack extends SpotifyObject {
    public List<SimpleArtist> artists;
    public int disc_number;
    public long duration_ms;
    public boolean explicit;
    public String name;
    public String preview_url;
    public int track_number;
}
