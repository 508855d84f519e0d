/*
 * Holds a stream URL and its video quality label as plain strings, with no Gson annotations, so
 * keys match by field name.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

public class StreamUrl {
    private String url;
    private String videoQuality;

    public String getUrl() {
        return url;
    }

    public String getVideoQuality() {
        return videoQuality;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVideoQuality(String videoQuality) {
        this.videoQuality = videoQuality;
    }
}
