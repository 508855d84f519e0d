/*
 * Final callback of a retried playlist add. Any onSuccess, whatever its status, becomes
 * onResult(null) on the task's QueryCallback, and an error becomes code -1 with its message; a
 * null callback is skipped.
 */
package com.torlemex.musicbox.MediaQuery;

import com.torlemex.musicbox.externalServices.Tidal.TidalClient;

class PlaylistAddRetryCallback implements TidalClient.ResultCallback {
    final PlaylistAddRetry retry;

    PlaylistAddRetryCallback(PlaylistAddRetry retry) {
        this.retry = retry;
    }
    @Override
    public void onSuccess(int total, String id) {
        if (retry.task.callback != null) {
            retry.task.callback.onResult(null);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        if (retry.task.callback != null) {
            retry.task.callback.onError(-1, throwable.getMessage());
        }
    }
}
