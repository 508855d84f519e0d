package com.torlemex.musicbox.externalServices.Tidal.data;

/**
 * All fields may be null. canGetTrial and premiumAccess are Boolean objects, so unboxing them
 * without a check throws.
 */
public class UserSubscription {

    @s0.a_2
    @s0.c_2("canGetTrial")
    private Boolean canGetTrial;
    @s0.a_2
    @s0.c_2("highestSoundQuality")
    private String highestSoundQuality;
    @s0.a_2
    @s0.c_2("paymentType")
    private String paymentType;
    @s0.a_2
    @s0.c_2("premiumAccess")
    private Boolean premiumAccess;
    @s0.a_2
    @s0.c_2("status")
    private String status;
    /**
     * A nested object that may be null; check it before reading its fields.
     */
    @s0.a_2
    @s0.c_2("subscription")
    private SubscriptionInfo subscription;
    /**
     * Held as plain text and never parsed here, so any expiry comparison must parse it first.
     */
    @s0.a_2
    @s0.c_2("validUntil")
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
