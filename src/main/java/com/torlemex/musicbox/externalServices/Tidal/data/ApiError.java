/*
 * Error body decoded from JSON with three string fields, each bound to its JSON key by
 * @SerializedName.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiError {

    /**
     * status is a String, not a number, so any numeric code must be parsed by the caller, and a
     * missing key leaves it null.
     */
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("subStatus")
    private String subStatus;
    @Expose
    @SerializedName("userMessage")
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
