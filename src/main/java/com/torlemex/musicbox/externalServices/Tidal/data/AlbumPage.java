/*
 * Holds an album list together with the limit, offset and totalNumberOfItems counters that
 * describe where it sits in a paged listing.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import java.util.List;

public class AlbumPage {
    private List<Album> items;
    /**
     * Primitive ints read as 0 until set, so an unset page and an empty first page look alike
     * here.
     */
    private int limit;
    private int offset;
    private int totalNumberOfItems;

    public List<Album> getItems() {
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

    public void setItems(List<Album> items) {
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
