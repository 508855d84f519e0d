/*
 * Holds one page of Track2 items in an ArrayList together with the limit, offset and total
 * reported for that page.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import java.util.ArrayList;

public class TrackPage2 {
    private ArrayList<Track2> items;
    private int limit;
    private int offset;
    private int totalNumberOfItems;

    public ArrayList<Track2> getItems() {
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

    public void setItems(ArrayList<Track2> items) {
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
