package com.torlemex.musicbox.externalServices.Qobuz.data;

/**
 * Wraps a single ArtistPage. getArtists returns null until setArtists is called.
 */
public class ArtistsResponse {

    @s0.a_2
    @s0.c_2("artists")
    private ArtistPage artists;

    public ArtistPage getArtists() {
        return artists;
    }

    public void setArtists(ArtistPage artists) {
        this.artists = artists;
    }
}
