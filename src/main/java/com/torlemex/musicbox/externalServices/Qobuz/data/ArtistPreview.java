package com.torlemex.musicbox.externalServices.Qobuz.data;

/**
 * Has the same fields as Artist, but image is typed Object instead of ImageSizes, so it holds
 * whatever value was set.
 */
public class ArtistPreview {
    @s0.a_2
    @s0.c_2("albums_count")
    private int albumsCount;

    @s0.a_2
    @s0.c_2("id")
    private String id;

    /**
     * image and picture are both Object, so check the runtime type before casting. albumsCount is
     * an int and reads 0 when unset.
     */
    @s0.a_2
    @s0.c_2("image")
    private Object image;

    @s0.a_2
    @s0.c_2("name")
    private String name;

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

    public Object getImage() {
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

    public void setImage(Object image) {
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
