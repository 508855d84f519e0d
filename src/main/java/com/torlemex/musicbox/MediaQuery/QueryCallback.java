/*
 * Reports a backend operation's outcome: a result string, or an error code and message.
 */
package com.torlemex.musicbox.MediaQuery;

public interface QueryCallback {
    public void onResult(String result);
    public void onError(int code, String message);
}
