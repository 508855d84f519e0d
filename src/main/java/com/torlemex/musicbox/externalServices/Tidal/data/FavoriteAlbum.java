package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * created is kept as the raw string. item, of type Track, is null when the key is
 * missing, so callers must check it.
 */
public class FavoriteAlbum {

    @Expose
    @SerializedName("created")
    private String created;
    @Expose
    @SerializedName("item")
    private Track item;

    public String getCreated() {
        return created;
    }

    public Track getItem() {
        return item;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setItem(Track item) {
        this.item = item;
    }
}
