package com.torlemex.musicbox.externalServices.Spotify.data;

import java.util.List;

/**
 * An album as lists show it.
 */
public class Album2 extends SpotifyObject {
    public String album_type;
    public List<Image> images;
    public String name;
    public String release_date;
}
