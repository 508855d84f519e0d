/*
 * One page of feed entries plus the paging numbers sent with it.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedPage {

    /**
     * Gson builds each element from the declared FeedItem type, so unless a registered adapter
     * creates subclasses, every entry's getItem returns null.
     */
    @Expose
    @SerializedName("items")
    private List<FeedItem> items = null;
    /**
     * These boxed Integer fields stay null when a key is absent, unlike the int fields of the
     * other page classes, so unboxing them unchecked throws NullPointerException.
     */
    @Expose
    @SerializedName("limit")
    private Integer limit;
    @Expose
    @SerializedName("offset")
    private Integer offset;
    @Expose
    @SerializedName("totalNumberOfItems")
    private Integer totalNumberOfItems;

    public List<FeedItem> getItems() {
        return items;
    }

    public Integer getLimit() {
        return limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getTotalNumberOfItems() {
        return totalNumberOfItems;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public void setTotalNumberOfItems(Integer totalNumberOfItems) {
        this.totalNumberOfItems = totalNumberOfItems;
    }
}
