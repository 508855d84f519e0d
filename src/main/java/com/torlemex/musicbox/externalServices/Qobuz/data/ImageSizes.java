/*
 * Holds image locations at five sizes, from small through medium, large and extralarge to mega,
 * each taken as a string from the JSON key of that name. Each is independent, so any one may be
 * null when its key is absent. No code here falls back from one size to another.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ImageSizes {

    @Expose
    @SerializedName("small")
    private String small;

    @Expose
    @SerializedName("medium")
    private String medium;

    @Expose
    @SerializedName("large")
    private String large;

    @Expose
    @SerializedName("extralarge")
    private String extralarge;

    @Expose
    @SerializedName("mega")
    private String mega;

    public String getExtralarge() {
        return extralarge;
    }

    public String getLarge() {
        return large;
    }

    public String getMedium() {
        return medium;
    }

    public String getMega() {
        return mega;
    }

    public String getSmall() {
        return small;
    }

    public void setExtralarge(String extralarge) {
        this.extralarge = extralarge;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public void setMega(String mega) {
        this.mega = mega;
    }

    public void setSmall(String small) {
        this.small = small;
    }

}
