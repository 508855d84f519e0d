package com.torlemex.musicbox.externalServices.Tidal.data;

/**
 * status and subStatus are strings, not numbers. Compare them with equals or parse them first; all
 * three fields may be null.
 */
public class ApiError {

    @s0.a_2
    @s0.c_2("status")
    private String status;
    @s0.a_2
    @s0.c_2("subStatus")
    private String subStatus;
    @s0.a_2
    @s0.c_2("userMessage")
    private String userMessage;

    public String getStatus() {
        return status;
    }

    public String getSubStatus() {
        return subStatus;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubStatus(String subStatus) {
        this.subStatus = subStatus;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

}
