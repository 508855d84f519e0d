/*
 * Wrapper that Gson reads for an artist's top tracks, as a plain list.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import java.util.List;

public class TopTracksResponse {
    public List<Track> tracks;
}
