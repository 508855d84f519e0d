/*
 * Full artist record: a SimpleArtist plus genres, images and a nullable popularity.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import java.util.List;

public class Artist extends SimpleArtist {
    public List<String> genres;
    public List<Image> images;
    public Integer popularity;
}
