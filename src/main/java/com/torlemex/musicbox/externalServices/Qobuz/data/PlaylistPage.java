/*
 * Holds one page of playlists, with the same limit, offset and total numbers as ArtistPage but
 * with Playlist items.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaylistPage {
    /**
     * Null rather than empty when items is absent. Limit, offset and total fall back to 0 in the
     * same case, so a page of all zeros may mean the keys were missing.
     */
    @Expose
    @SerializedName("items")
    private List<Playlist> items = null;

    @Expose
    @SerializedName("limit")
    private int limit;

    @Expose
    @SerializedName("offset")
    private int offset;

    @Expose
    @SerializedName("total")
    private int total;

    public List<Playlist> getItems() {
        return items;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getTotal() {
        return total;
    }

    public void setItems(List<Playlist> items) {
        this.items = items;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
