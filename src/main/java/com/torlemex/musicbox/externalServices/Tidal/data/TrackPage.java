/*
 * One page of tracks, with limit, offset and totalNumberOfItems kept beside the list; SearchResult
 * returns it from getTracks().
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import java.util.ArrayList;

public class TrackPage {
    /**
     * Declared as ArrayList, so setItems accepts only an ArrayList; getItems returns this list
     * itself, and null until it is set.
     */
    private ArrayList<Track> items;
    private int limit;
    private int offset;
    private int totalNumberOfItems;

    public ArrayList<Track> getItems() {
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

    public void setItems(ArrayList<Track> items) {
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
