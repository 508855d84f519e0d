package com.torlemex.musicbox.externalServices.Tidal.data;

public class SubscriptionInfo {

    /**
     * An Integer, so it is null when absent; unboxing it to int without a check throws.
     */
    @s0.a_2
    @s0.c_2("offlineGracePeriod")
    private Integer offlineGracePeriod;
    @s0.a_2
    @s0.c_2("type")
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
