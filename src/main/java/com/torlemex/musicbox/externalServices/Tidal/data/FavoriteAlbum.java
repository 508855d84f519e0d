package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * created is kept as the raw string. item, of type PlaylistOrPlayDialog, is null when the key is
 * missing, so callers must check it.
 */
public class FavoriteAlbum {

    @Expose
    @SerializedName("created")
    private String created;
    @Expose
    @SerializedName("item")
    private PlaylistOrPlayDialog item;

    public String getCreated() {
        return created;
    }

    public PlaylistOrPlayDialog getItem() {
        return item;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setItem(PlaylistOrPlayDialog item) {
        this.item = item;
    }
}
