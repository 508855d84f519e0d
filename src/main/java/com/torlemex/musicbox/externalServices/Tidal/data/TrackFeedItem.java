/*
 * Feed entry whose item is a Track2, returned by a covariant override of FeedItem.getItem, which
 * otherwise returns null.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrackFeedItem extends FeedItem {

    @Expose
    @SerializedName("item")
    private Track2 item;


    @Override
    public Track2 getItem() {
        return item;
    }

    public void setItem(Track2 item) {
        this.item = item;
    }
}
