/*
 * Groups the pages returned by a search, one per content kind.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

public class SearchResult {
    /**
     * The fields are package-private and have no setters, so only reflection or code in this
     * package can fill them; a page that is never filled stays null.
     */
    AlbumPage albums;
    ArtistPage artists;
    PlaylistPage playlists;
    TrackPage tracks;
    TrackPage2 videos;

    public AlbumPage getAlbums() {
        return albums;
    }

    public ArtistPage getArtists() {
        return artists;
    }

    public PlaylistPage getPlaylists() {
        return playlists;
    }

    public TrackPage getTracks() {
        return tracks;
    }

    public TrackPage2 getVideos() {
        return videos;
    }
}
