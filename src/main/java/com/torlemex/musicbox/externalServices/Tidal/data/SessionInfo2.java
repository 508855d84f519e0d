/*
 * Holds a session's country code, user id and session id, all as plain strings matched by field
 * name.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

public class SessionInfo2 {
    private String countryCode;
    /**
     * userId is a String here while BaseEntity ids are Integer, so comparing them needs a
     * conversion.
     */
    private String userId;
    private String sessionId;

    public String getCountryCode() {
        return countryCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
