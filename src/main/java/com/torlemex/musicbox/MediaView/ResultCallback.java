package com.torlemex.musicbox.MediaView;

/**
 * A callback that reports either success or failure with an integer code.
 */
public interface ResultCallback {

    void onSuccess();
    void onFailure(int code);
}
