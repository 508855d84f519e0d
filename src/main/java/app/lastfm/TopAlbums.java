/*
 * Gson wrapper for the album list nested as topalbums.album, which getAlbums reaches in one call.
 */
package app.lastfm;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lastfm.Album;

/**
 * Body of artist.gettopalbums.
 */
public class TopAlbums {

    @SerializedName("topalbums")
    private AlbumList topAlbums;

    public List<Album> getAlbums() {
        // Returns null instead of throwing when the topalbums object is missing; the inner list
        // itself may also be null.
        return topAlbums == null ? null : topAlbums.albums;
    }

    private static class AlbumList {

        @SerializedName("album")
        private List<Album> albums;
    }
}
