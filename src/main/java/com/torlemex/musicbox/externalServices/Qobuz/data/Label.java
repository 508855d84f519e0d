/*
 * Holds a label record parsed by Gson and used as the label field of AlbumSummary: a numeric id,
 * album count and supplier id, plus slug and name strings.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Label {

    /**
     * The numbers are boxed Integer, so an absent key stays null instead of becoming 0. Unboxing a
     * null one into an int throws NullPointerException.
     */
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("albums_count")
    private Integer albumsCount;
    @Expose
    @SerializedName("supplier_id")
    private Integer supplierId;
    @Expose
    @SerializedName("slug")
    private String slug;
    @Expose
    @SerializedName("name")
    private String name;

    public Integer getAlbumsCount() {
        return albumsCount;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public Integer getSupplierId() {
        return supplierId;
    }

    public void setAlbumsCount(Integer albumsCount) {
        this.albumsCount = albumsCount;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setSupplierId(Integer supplierId) {
        this.supplierId = supplierId;
    }

}
