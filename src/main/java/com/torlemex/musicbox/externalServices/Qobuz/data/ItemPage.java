/*
 * Gson model of one page of playlist tracks, holding the entries on this page and the total count
 * the server reports.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ItemPage {

    @Expose
    @SerializedName("items")
    private List<PlaylistTrack> items = null;
    @Expose
    @SerializedName("total")
    private int total;

    public List<PlaylistTrack> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }
}
