/*
 * Holds one page of FavoriteItem entries with its limit, offset and total count.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import java.util.List;

public class MixedItemPage {
    private List<FavoriteItem> items;
    private int limit;
    private int offset;
    private int totalNumberOfItems;

    public List<FavoriteItem> getItems() {
        return items;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getTotalNumberOfItems() {
        return totalNumberOfItems;
    }

    public void setItems(List<FavoriteItem> items) {
        this.items = items;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setTotalNumberOfItems(int totalNumberOfItems) {
        this.totalNumberOfItems = totalNumberOfItems;
    }
}
