package com.torlemex.musicbox.externalServices.Spotify.data;

import java.util.List;

/**
 * One track to take out of a playlist: its uri and, where given, its positions.
 */
public class Track2 {
    public String uri;
    public List<Integer> positions;
}
