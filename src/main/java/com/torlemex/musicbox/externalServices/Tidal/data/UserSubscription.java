/*
 * Account subscription state decoded from JSON: Boolean flags, status and quality strings, a
 * validUntil string and a nested SubscriptionInfo. The flags are Boolean wrappers, so a missing
 * key reads back null; nothing here compares validUntil with the clock or derives premiumAccess
 * from status.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserSubscription {

    /**
     * Use Boolean.TRUE.equals(...) to read canGetTrial or premiumAccess when null should count as
     * false; direct unboxing throws.
     */
    @Expose
    @SerializedName("canGetTrial")
    private Boolean canGetTrial;
    /**
     * Raw string; this class defines no ordering of quality values, so comparing two of them needs
     * logic outside this class.
     */
    @Expose
    @SerializedName("highestSoundQuality")
    private String highestSoundQuality;
    @Expose
    @SerializedName("paymentType")
    private String paymentType;
    @Expose
    @SerializedName("premiumAccess")
    private Boolean premiumAccess;
    @Expose
    @SerializedName("status")
    private String status;
    /**
     * Nested object decoded with SubscriptionInfo's mappings; null when the key is missing.
     */
    @Expose
    @SerializedName("subscription")
    private SubscriptionInfo subscription;
    @Expose
    @SerializedName("validUntil")
    private String validUntil;

    public Boolean getCanGetTrial() {
        return canGetTrial;
    }

    public String getHighestSoundQuality() {
        return highestSoundQuality;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public Boolean getPremiumAccess() {
        return premiumAccess;
    }

    public String getStatus() {
        return status;
    }

    public SubscriptionInfo getSubscription() {
        return subscription;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setCanGetTrial(Boolean canGetTrial) {
        this.canGetTrial = canGetTrial;
    }

    public void setHighestSoundQuality(String highestSoundQuality) {
        this.highestSoundQuality = highestSoundQuality;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setPremiumAccess(Boolean premiumAccess) {
        this.premiumAccess = premiumAccess;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubscription(SubscriptionInfo subscription) {
        this.subscription = subscription;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

}
