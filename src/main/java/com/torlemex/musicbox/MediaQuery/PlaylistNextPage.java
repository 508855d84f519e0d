/*
 * Second stage of an own-playlists page started by PlaylistPageLoader. It appends favourite
 * playlists to the own playlists already mapped and publishes the combined page through the
 * loader's handler with the loader's params and range. The reported total is baseOffset plus the
 * favourites' total; for example, 30 own and 200 favourites give 230.
 */
package com.torlemex.musicbox.MediaQuery;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.Tidal.TidalClient;
import com.torlemex.musicbox.externalServices.Tidal.data.Playlist;

import java.util.ArrayList;
import java.util.List;

class PlaylistNextPage implements TidalClient.PlaylistsCallback {
    final PlaylistPageLoader loader;
    final ArrayList items;
    /**
     * The own playlists' total; on error it alone becomes the reported total.
     */
    final int baseOffset;

    PlaylistNextPage(PlaylistPageLoader loader, ArrayList items, int baseOffset) {
        this.loader = loader;
        this.items = items;
        this.baseOffset = baseOffset;
    }

    @Override
    public void onSuccess(int total, List<Playlist> records) {
        for (Playlist record : records) {
            MediaItem item = loader.handler.toPlaylistItem(record, loader.path);
            items.add(item);
        }
        loader.handler.publishResults(loader.params, loader.offset, loader.limit, items.size(),
                baseOffset + total, items);
    }

    @Override
    public void onError(Throwable throwable) {
        // Favourites could not be fetched: publish the own playlists collected so far.
        loader.handler.publishResults(loader.params, loader.offset, loader.limit, items.size(),
                baseOffset, items);
    }
}
