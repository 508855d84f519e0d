/*
 * Genre entry decoded from JSON: five Boolean flags, one per content kind, plus name, path and
 * image strings. Each flag is a Boolean wrapper, so a key absent from the payload reads back null
 * rather than false, and a caller that unboxes it directly gets a NullPointerException.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Genre {

    /**
     * To treat a missing flag as false, compare with Boolean.TRUE.equals(getHasAlbums()) instead
     * of unboxing.
     */
    @Expose
    @SerializedName("hasAlbums")
    private Boolean hasAlbums;
    @Expose
    @SerializedName("hasArtists")
    private Boolean hasArtists;
    @Expose
    @SerializedName("hasPlaylists")
    private Boolean hasPlaylists;
    @Expose
    @SerializedName("hasTracks")
    private Boolean hasTracks;
    @Expose
    @SerializedName("hasVideos")
    private Boolean hasVideos;
    /**
     * Raw string from JSON; no URL building or checking happens here.
     */
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * Kept exactly as sent; this class neither escapes nor validates it.
     */
    @Expose
    @SerializedName("path")
    private String path;

    /**
     * Returns the stored wrapper unchanged, including null.
     */
    public Boolean getHasAlbums() {
        return hasAlbums;
    }

    public Boolean getHasArtists() {
        return hasArtists;
    }

    public Boolean getHasPlaylists() {
        return hasPlaylists;
    }

    public Boolean getHasTracks() {
        return hasTracks;
    }

    public Boolean getHasVideos() {
        return hasVideos;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setHasAlbums(Boolean hasAlbums) {
        this.hasAlbums = hasAlbums;
    }

    public void setHasArtists(Boolean hasArtists) {
        this.hasArtists = hasArtists;
    }

    public void setHasPlaylists(Boolean hasPlaylists) {
        this.hasPlaylists = hasPlaylists;
    }

    public void setHasTracks(Boolean hasTracks) {
        this.hasTracks = hasTracks;
    }

    public void setHasVideos(Boolean hasVideos) {
        this.hasVideos = hasVideos;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
