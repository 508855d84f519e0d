/*
 * Holds one page of artist results: the items list plus the limit, offset and total numbers that
 * arrive in the same JSON object.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArtistPage {
    /**
     * Left null, not empty, when the JSON has no items key or gives null, so callers must check
     * before iterating.
     */
    @Expose
    @SerializedName("items")
    private List<Artist> items = null;

    @Expose
    @SerializedName("limit")
    private int limit;

    @Expose
    @SerializedName("offset")
    private int offset;

    @Expose
    @SerializedName("total")
    private int total;

    public List<Artist> getItems() {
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

    public void setItems(List<Artist> items) {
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
