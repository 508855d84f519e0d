/*
 * Wraps one Album under the "item" key together with the raw "created" string.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FavoriteItem {

    @Expose
    @SerializedName("created")
    private String created;
    /**
     * Typed as Album, so Gson decodes the nested object with Album's field mappings.
     */
    @Expose
    @SerializedName("item")
    private Album item;

    public String getCreated() {
        return created;
    }

    public Album getItem() {
        return item;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setItem(Album item) {
        this.item = item;
    }

}
