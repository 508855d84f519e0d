/*
 * Nested subscription details held by UserSubscription: a type string and an Integer
 * offlineGracePeriod.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubscriptionInfo {

    /**
     * Integer wrapper; null when absent, and this class sets no unit for it.
     */
    @Expose
    @SerializedName("offlineGracePeriod")
    private Integer offlineGracePeriod;
    @Expose
    @SerializedName("type")
    private String type;

    public Integer getOfflineGracePeriod() {
        return offlineGracePeriod;
    }

    public String getType() {
        return type;
    }

    public void setOfflineGracePeriod(Integer offlineGracePeriod) {
        this.offlineGracePeriod = offlineGracePeriod;
    }

    public void setType(String type) {
        this.type = type;
    }

}
