/*
 * Runnable that addItemsToPlaylist starts on its own thread. It calls syncSelectPlaylist for the
 * playlist, then addPlaylistItems with the comma-joined item ids and the index as a string, and
 * passes itself to PlaylistAddRetry so a retry can resend the same request.
 */
package com.torlemex.musicbox.MediaQuery;

import com.torlemex.musicbox.externalServices.Tidal.TidalClient;

class PlaylistAddTask implements Runnable {
    final TidalQueryHandler handler;
    final String playlistId;
    final String itemIds;
    final long index;
    final QueryCallback callback;

    PlaylistAddTask(TidalQueryHandler handler, String playlistId, String itemIds,
                           long index, QueryCallback callback) {
        this.handler = handler;
        this.playlistId = playlistId;
        this.itemIds = itemIds;
        this.index = index;
        this.callback = callback;
    }
    @Override
    public void run() {
        TidalClient.getInstance().syncSelectPlaylist(playlistId);
        TidalClient.getInstance().addPlaylistItems(playlistId, itemIds,
                String.valueOf(index), new PlaylistAddRetry(this));
    }
}
