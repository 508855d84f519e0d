/*
 * Pairs a favorited Artist with its created value, which is kept as the raw JSON string and never
 * parsed into a date.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FavoriteArtist {

    @Expose
    @SerializedName("created")
    private String created;
    /**
     * Null when the item key is absent, so callers must check it before use.
     */
    @Expose
    @SerializedName("item")
    private Artist item;

    public String getCreated() {
        return created;
    }

    public Artist getItem() {
        return item;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setItem(Artist item) {
        this.item = item;
    }
}
