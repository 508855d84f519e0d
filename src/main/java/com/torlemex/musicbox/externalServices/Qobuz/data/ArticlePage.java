/*
 * Holds one page of articles with the paging numbers sent alongside it; Gson fills the fields from
 * the items, limit, offset and total keys.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArticlePage {

    /**
     * Null rather than empty when items is absent. Nothing checks that its size fits limit or that
     * offset and total agree.
     */
    @Expose
    @SerializedName("items")
    private List<Article> items = null;
    @Expose
    @SerializedName("limit")
    private int limit;
    @Expose
    @SerializedName("offset")
    private int offset;
    @Expose
    @SerializedName("total")
    private int total;

    public List<Article> getItems() {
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

    public void setItems(List<Article> items) {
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
