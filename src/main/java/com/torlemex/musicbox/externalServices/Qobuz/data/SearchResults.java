/*
 * Gathers artist, album, playlist, video and track result objects in one holder. With no
 * @SerializedName, Gson maps each field by its Java name, so a JSON key artists fills artists;
 * there are no setters.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

public class SearchResults {
    ArtistsResponse artists;
    AlbumPage albums;
    PlaylistsResponse playlists;
    SearchResult videos;
    TrackPage tracks;

    public AlbumPage getAlbums() {
        return albums;
    }

    public TrackPage getTracks() {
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
