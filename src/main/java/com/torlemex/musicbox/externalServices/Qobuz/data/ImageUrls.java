/*
 * Holds the image links carried by AlbumSummary under the small, thumbnail, large and back keys.
 * The key set differs from ImageSizes, so parsing one form into the other class leaves the
 * unmatched fields null. Each string is null when its key is absent.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ImageUrls {

    @Expose
    @SerializedName("small")
    private String small;
    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;
    @Expose
    @SerializedName("large")
    private String large;
    @Expose
    @SerializedName("back")
    private String back;

    public String getBack() {
        return back;
    }

    public String getLarge() {
        return large;
    }

    public String getSmall() {
        return small;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setBack(String back) {
        this.back = back;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

}
