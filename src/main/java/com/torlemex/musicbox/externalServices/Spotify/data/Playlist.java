/*
 * Base playlist model over SpotifyObject; PlaylistItem adds its tracks page, and owner reuses the
 * Spotify UserProfile.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import java.util.List;

/**
 * A playlist as lists show it.
 */
public class Playlist extends SpotifyObject {
    public boolean collaborative;
    public String description;
    public List<Image> images;
    public String name;
    public UserProfile owner;
    public String snapshot_id;
}
