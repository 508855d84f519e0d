/*
 * Pairs a favorited Playlist with its created value, kept as the unparsed JSON string.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FavoritePlaylist {

    @Expose
    @SerializedName("created")
    private String created;
    /**
     * Null whenever the JSON has no item key, so a caller must test it before reading the
     * playlist.
     */
    @Expose
    @SerializedName("item")
    private Playlist item;

    public String getCreated() {
        return created;
    }

    public Playlist getItem() {
        return item;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setItem(Playlist item) {
        this.item = item;
    }
}
