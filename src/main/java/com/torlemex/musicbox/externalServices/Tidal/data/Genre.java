package com.torlemex.musicbox.externalServices.Tidal.data;

/**
 * Each has* flag is a Boolean object and so may be null as well as true or false. Handle null
 * explicitly rather than unboxing.
 */
public class Genre {

    @s0.a_2
    @s0.c_2("hasAlbums")
    private Boolean hasAlbums;
    @s0.a_2
    @s0.c_2("hasArtists")
    private Boolean hasArtists;
    @s0.a_2
    @s0.c_2("hasPlaylists")
    private Boolean hasPlaylists;
    @s0.a_2
    @s0.c_2("hasTracks")
    private Boolean hasTracks;
    @s0.a_2
    @s0.c_2("hasVideos")
    private Boolean hasVideos;
    @s0.a_2
    @s0.c_2("image")
    private String image;
    @s0.a_2
    @s0.c_2("name")
    private String name;
    /**
     * Stored as given; nothing here checks or escapes it.
     */
    @s0.a_2
    @s0.c_2("path")
    private String path;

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
