/*
 * Base type for feed entries: holds type and cut, while getItem returns null here and subclasses
 * such as TrackFeedItem return their own item.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeedItem {

    /**
     * As an Object, cut receives whatever the JSON holds: a map, list, string, Double, Boolean or
     * null.
     */
    @Expose
    @SerializedName("cut")
    private Object cut;
    @Expose
    @SerializedName("type")
    private String type;

    public Object getCut() {
        return cut;
    }

    public BaseEntity getItem() {
        return null;
    }

    public String getType() {
        return type;
    }

    public void setCut(Object cut) {
        this.cut = cut;
    }

    public void setType(String type) {
        this.type = type;
    }
}
