/*
 * Wrapper whose "artists" key holds a paged list of followed artists.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class FollowedArtistsResponse {
    public Paging<Artist> artists;
}
