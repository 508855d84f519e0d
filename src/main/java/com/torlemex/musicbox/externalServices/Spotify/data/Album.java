package com.torlemex.musicbox.externalServices.Spotify.data;

import java.util.List;

/**
 * An album with its artists and tracks.
 */
public class Album extends Album2 {
    public List<SimpleArtist> artists;
    public List<String> genres;
    public String label;
    public Integer popularity;
    public Paging<SimpleTrack> tracks;
}
