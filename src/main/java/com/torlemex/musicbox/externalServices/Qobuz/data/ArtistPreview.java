/*
 * Holds an artist entry with the same JSON keys as Artist, but with image left untyped. Gson fills
 * each field from its @SerializedName key, and the accessors only read or replace the values.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ArtistPreview {
    /**
     * A missing albums_count reads as 0, the same as a real zero.
     */
    @Expose
    @SerializedName("albums_count")
    private int albumsCount;

    @Expose
    @SerializedName("id")
    private String id;

    /**
     * Both image and picture are Object, so Gson builds whatever the JSON holds. A JSON object
     * turns into a Map, an array into a List, and a number into a Double.
     */
    @Expose
    @SerializedName("image")
    private Object image;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("picture")
    private Object picture;

    @Expose
    @SerializedName("slug")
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
