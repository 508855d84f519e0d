/*
 * Holds one artist record as Gson reads it from JSON. Each field is filled from the key in its
 * @SerializedName, with the nested image object parsed through ImageSizes. The getters and setters
 * only read or replace the stored values, with no checks.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Artist {
    @Expose
    @SerializedName("albums_count")
    private int albumsCount;

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("image")
    private ImageSizes image;

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * Declared as Object, so Gson picks the Java type from the JSON itself: an object becomes a
     * Map, an array becomes a List, a number becomes a Double (5 is read as 5.0), and null stays
     * null.
     */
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
