/*
 * A write-only Gson model. Callers fill each field through its setter, and Gson serializes the
 * fields under the snake_case keys in their annotations. There are no getters, so the object is
 * only built, never read back in code.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One streaming start or end event, sent as JSON.
 */
public class TrackStreamRequest {

    /**
     * Declared as a String, so Gson writes the id as a JSON string even when it looks numeric.
     */
    @Expose
    @SerializedName("track_id")
    private String trackId;
    @Expose
    @SerializedName("format_id")
    private int formatId;
    /**
     * Held as an int, so whatever unit the caller puts here must fit in 32 bits.
     */
    @Expose
    @SerializedName("date")
    private int date;
    /**
     * Free text with no check here; the caller decides which values to send.
     */
    @Expose
    @SerializedName("intent")
    private String intent;
    @Expose
    @SerializedName("user_id")
    private String userId;
    @Expose
    @SerializedName("device_id")
    private String deviceId;
    @Expose
    @SerializedName("credential_id")
    private String credentialId;
    /**
     * An int like formatId; it stays 0 if its setter is never called.
     */
    @Expose
    @SerializedName("duration")
    private int duration;
    /**
     * Each of the four flags starts false, so a flag the caller never sets goes out as false
     * rather than being left out.
     */
    @Expose
    @SerializedName("online")
    private boolean online;
    @Expose
    @SerializedName("local")
    private boolean local;
    @Expose
    @SerializedName("purchase")
    private boolean purchase;
    @Expose
    @SerializedName("sample")
    private boolean sample;

    /**
     * String setters accept null, and a field never set stays null.
     */
    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setPurchase(boolean purchase) {
        this.purchase = purchase;
    }

    public void setSample(boolean sample) {
        this.sample = sample;
    }
}
