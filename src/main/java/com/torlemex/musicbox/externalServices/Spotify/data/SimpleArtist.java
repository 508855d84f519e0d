/*
 * Minimal artist: the SpotifyObject fields plus a name.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class SimpleArtist extends SpotifyObject {
    public String name;
}
