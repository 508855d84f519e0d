package com.torlemex.musicbox.externalServices.Qobuz.data;

/**
 * These fields are package-private and have no setters, so only code in this package can assign
 * them. Outside it, every getter may return null.
 */
public class SearchResults {
    ArtistsResponse artists;
    ResultCallback albums;
    PlaylistsResponse playlists;
    SearchResult videos;
    PlaylistItemRef tracks;

    public ResultCallback getAlbums() {
        return albums;
    }

    public PlaylistItemRef getTracks() {
        return tracks;
    }

    public ArtistsResponse getArtists() {
        return artists;
    }

    public PlaylistsResponse getPlaylists() {
        return playlists;
    }

    public SearchResult getVideos() {
        return videos;
    }
}
