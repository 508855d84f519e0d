/*
 * Gson model of one page of tracks, holding the Track items on it and the total count the server
 * reports.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrackPage {

    @Expose
    @SerializedName("items")
    private List<Track> items = null;
    @Expose
    @SerializedName("total")
    private int total;

    public List<Track> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }
}
