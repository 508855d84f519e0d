/*
 * Holds one page of playlists, as an ArrayList, together with the page's limit, offset and total.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import java.util.ArrayList;

public class PlaylistPage {

    private ArrayList<Playlist> items;
    private int limit;
    private int offset;
    private int totalNumberOfItems;

    public ArrayList<Playlist> getItems() {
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

    public void setItems(ArrayList<Playlist> items) {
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
