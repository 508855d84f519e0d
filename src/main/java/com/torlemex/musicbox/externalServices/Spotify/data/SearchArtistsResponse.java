/*
 * Artist search results, paged under the "artists" key.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class SearchArtistsResponse {
    public Paging<Artist> artists;
}
