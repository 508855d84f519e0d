/*
 * Session details decoded from JSON: ids, a country code and a nested Client. Every field is a
 * String or the Client object, so missing keys yield null, and no field is checked or parsed here.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionInfo {

    @Expose
    @SerializedName("channelId")
    private String channelId;
    /**
     * Nested object decoded with Client's own mappings; null when the "client" key is missing.
     */
    @Expose
    @SerializedName("client")
    private Client client;
    /**
     * Raw string; nothing here checks its length or case.
     */
    @Expose
    @SerializedName("countryCode")
    private String countryCode;
    @Expose
    @SerializedName("partnerId")
    private String partnerId;
    /**
     * Stored as plain text; whoever holds this object can read it through getSessionId().
     */
    @Expose
    @SerializedName("sessionId")
    private String sessionId;
    @Expose
    @SerializedName("userId")
    private String userId;

    public String getChannelId() {
        return channelId;
    }

    public Client getClient() {
        return client;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
