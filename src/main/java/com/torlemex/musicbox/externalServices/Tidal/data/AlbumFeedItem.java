package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "item" key is declared only in subclasses. Adding it to FeedItem would make Gson reject the
 * duplicate JSON name.
 */
public class AlbumFeedItem extends FeedItem {

    @Expose
    @SerializedName("item")
    private Track item;


    /**
     * This covariant override compiles only while Track is a BaseEntity subtype.
     */
    @Override
    public Track getItem() {
        return item;
    }

    public void setItem(Track item) {
        this.item = item;
    }
}
