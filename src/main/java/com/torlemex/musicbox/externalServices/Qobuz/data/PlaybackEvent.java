/*
 * Holds a playback record with an Integer time, a list of page strings and a track value of
 * declared type Object.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaybackEvent {

    @Expose
    @SerializedName("datetime")
    private Integer datetime;
    @Expose
    @SerializedName("page")
    private List<String> page = null;
    /**
     * Because the type is Object, Gson builds a map for a JSON object, a list for an array, a
     * Double for a number and a String for text.
     */
    @Expose
    @SerializedName("track")
    private Object track;

    public Integer getDatetime() {
        return datetime;
    }

    public List<String> getPage() {
        return page;
    }

    public Object getTrack() {
        return track;
    }

    public void setDatetime(Integer datetime) {
        this.datetime = datetime;
    }

    public void setPage(List<String> page) {
        this.page = page;
    }

    public void setTrack(Object track) {
        this.track = track;
    }
}
