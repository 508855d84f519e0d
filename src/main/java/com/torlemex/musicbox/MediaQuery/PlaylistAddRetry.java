/*
 * Handles the reply to the first addPlaylistItems call of a PlaylistAddTask. A precondition-failed
 * status (412) in total makes it call syncSelectPlaylist again and repeat the same add with a
 * PlaylistAddRetryCallback. Any other status reports onResult(null).
 */
package com.torlemex.musicbox.MediaQuery;

import android.util.Log;

import com.torlemex.musicbox.externalServices.Tidal.TidalClient;

import java.net.HttpURLConnection;

class PlaylistAddRetry implements TidalClient.ResultCallback {
    final PlaylistAddTask task;

    @Override
    public void onSuccess(int total, String id) {
        // The HTTP status arrives in the total argument. The repeat's reply goes to
        // PlaylistAddRetryCallback, which does not check the status, so there is at most one
        // retry.
        if (total == HttpURLConnection.HTTP_PRECON_FAILED) {
            TidalClient.getInstance().syncSelectPlaylist(task.playlistId);
            Log.v("TidalQueryHandler", "addPlaylistItems: retry");
            TidalClient.getInstance().addPlaylistItems(task.playlistId, task.itemIds,
                    String.valueOf(task.index), new PlaylistAddRetryCallback(this));
        } else if (task.callback != null) {
            task.callback.onResult(null);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        if (task.callback != null) {
            task.callback.onError(-1, throwable.getMessage());
        }
    }

    PlaylistAddRetry(PlaylistAddTask task) {
        this.task = task;
    }
}
