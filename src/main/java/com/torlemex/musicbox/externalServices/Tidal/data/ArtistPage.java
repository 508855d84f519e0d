/*
 * One page of artists, with limit, offset and totalNumberOfItems kept beside the list;
 * SearchResult exposes it through getArtists().
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import java.util.ArrayList;

public class ArtistPage {
    /**
     * Declared as ArrayList rather than List, so setItems accepts only an ArrayList; the getter
     * hands back the stored list itself, not a copy.
     */
    private ArrayList<Artist> items;
    private int limit;
    private int offset;
    private int totalNumberOfItems;

    public ArrayList<Artist> getItems() {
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

    public void setItems(ArrayList<Artist> items) {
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
