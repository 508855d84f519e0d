/*
 * Extends Artist with the artist's biography, a page of albums and two album counts. Gson fills
 * all of these from the JSON keys named below, together with the fields inherited from Artist.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ArtistDetail extends Artist {

    /**
     * Both counts are primitive ints, so an absent key reads as 0. They are stored as received and
     * are not checked against the albums page.
     */
    @Expose
    @SerializedName("albums_as_primary_composer_count")
    private int albumsAsPrimaryComposerCount;
    @Expose
    @SerializedName("biography")
    private Biography biography;
    /**
     * Null when the response carries no albums key.
     */
    @Expose
    @SerializedName("albums")
    private AlbumPage albums;
    @Expose
    @SerializedName("albums_as_primary_artist_count")
    private int albumsAsPrimaryArtistCount;

    public AlbumPage getAlbums() {
        return albums;
    }

    public int getAlbumsAsPrimaryArtistCount() {
        return albumsAsPrimaryArtistCount;
    }

    public int getAlbumsAsPrimaryComposerCount() {
        return albumsAsPrimaryComposerCount;
    }

    public Biography getBiography() {
        return biography;
    }

    public void setAlbums(AlbumPage albums) {
        this.albums = albums;
    }

    public void setAlbumsAsPrimaryArtistCount(int albumsAsPrimaryArtistCount) {
        this.albumsAsPrimaryArtistCount = albumsAsPrimaryArtistCount;
    }

    public void setAlbumsAsPrimaryComposerCount(int albumsAsPrimaryComposerCount) {
        this.albumsAsPrimaryComposerCount = albumsAsPrimaryComposerCount;
    }

    public void setBiography(Biography biography) {
        this.biography = biography;
    }

}
