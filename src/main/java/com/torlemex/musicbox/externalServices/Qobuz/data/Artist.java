package com.torlemex.musicbox.externalServices.Qobuz.data;

/**
 * One artist entry. albumsCount is a primitive int, so a missing count reads as 0 and cannot be
 * told apart from a real zero.
 */
public class Artist {
    @s0.a_2
    @s0.c_2("albums_count")
    private int albumsCount;

    @s0.a_2
    @s0.c_2("id")
    private String id;

    @s0.a_2
    @s0.c_2("image")
    private ImageSizes image;

    @s0.a_2
    @s0.c_2("name")
    private String name;

    /**
     * Typed Object, so it holds whatever value was set. Check its runtime type before casting.
     */
    @s0.a_2
    @s0.c_2("picture")
    private Object picture;

    @s0.a_2
    @s0.c_2("slug")
    private String slug;

    public int getAlbumsCount() {
        return albumsCount;
    }

    public String getId() {
        return id;
    }

    public ImageSizes getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public Object getPicture() {
        return picture;
    }

    public String getSlug() {
        return slug;
    }

    public void setAlbumsCount(int albumsCount) {
        this.albumsCount = albumsCount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(ImageSizes image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicture(Object picture) {
        this.picture = picture;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
