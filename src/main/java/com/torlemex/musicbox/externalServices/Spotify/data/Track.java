/*
 * Full track: a SimpleTrack plus its Album2 and a nullable popularity.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class Track extends SimpleTrack {
    public Album2 album;
    public Integer popularity;
}
