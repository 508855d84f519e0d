/*
 * Holds one page of album summaries as Gson parses it, with the limit, offset and total that came
 * with it.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumPage {

    /**
     * Elements are built as AlbumSummary because Gson uses the declared element type, so fuller
     * album keys in the items are skipped; the list is null when the key is absent.
     */
    @Expose
    @SerializedName("items")
    private List<AlbumSummary> items = null;
    @Expose
    @SerializedName("limit")
    private int limit;
    @Expose
    @SerializedName("offset")
    private int offset;
    @Expose
    @SerializedName("total")
    private int total;

    public List<AlbumSummary> getItems() {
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

    public void setItems(List<AlbumSummary> items) {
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
