package com.torlemex.musicbox.externalServices.Tidal.data;

/**
 * Every value may be null. The ids are strings, so compare them with equals, never ==.
 */
public class SessionInfo {

    @s0.a_2
    @s0.c_2("channelId")
    private String channelId;
    /**
     * setClient stores the object it is given, so later changes to that Client are visible through
     * getClient.
     */
    @s0.a_2
    @s0.c_2("client")
    private Client client;
    @s0.a_2
    @s0.c_2("countryCode")
    private String countryCode;
    @s0.a_2
    @s0.c_2("partnerId")
    private String partnerId;
    @s0.a_2
    @s0.c_2("sessionId")
    private String sessionId;
    @s0.a_2
    @s0.c_2("userId")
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
