/*
 * Track search results, paged under the "tracks" key.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class SearchTracksResponse {
    public Paging<Track> tracks;
}
