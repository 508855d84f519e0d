/*
 * Carries one page of favorite-album entries together with the paging numbers the response sends
 * beside them.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import java.util.List;

public class FavoriteAlbumPage {
    private List<FavoriteAlbum> items;
    private int limit;
    private int offset;
    private int totalNumberOfItems;

    public List<FavoriteAlbum> getItems() {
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

    public void setItems(List<FavoriteAlbum> items) {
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
