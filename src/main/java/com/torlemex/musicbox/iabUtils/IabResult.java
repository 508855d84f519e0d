/*
 * Wraps a billing response code and message, where only code 0 counts as success. The message is
 * IabHelper's description of the code, or, when a non-blank message is given, that message
 * followed by the description in parentheses.
 */
package com.torlemex.musicbox.iabUtils;

public class IabResult {

    int responseCode;
    String message;

    public IabResult(int responseCode, String message) {
        this.responseCode = responseCode;
        if (message == null || message.trim().length() == 0)
            this.message = IabHelper.getResponseDesc(responseCode);
        else
            this.message = message + " (response: " + IabHelper.getResponseDesc(responseCode) + ")";
    }

    public String getMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isFailure() {
        return ! isSuccess();
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
