/*
 * Artist record decoded from JSON; Album and Track nest it in their artist and artists fields, and
 * ArtistPage lists it. All fields are wrapper or String types, so any key missing from the payload
 * reads back as null.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Artist extends BaseEntity {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("picture")
    private String picture;
    /**
     * Integer, so unlike a primitive it can be null when the payload omits popularity; check
     * before unboxing.
     */
    @Expose
    @SerializedName("popularity")
    private Integer popularity;
    /**
     * Plain string copied from JSON; this class defines no set of allowed values.
     */
    @Expose
    @SerializedName("relationType")
    private String relationType;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("url")
    private String url;

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public Integer getPopularity() {
        return popularity;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setPopularity(Integer popularity) {
        this.popularity = popularity;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
