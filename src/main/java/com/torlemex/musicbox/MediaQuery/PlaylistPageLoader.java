package com.torlemex.musicbox.MediaQuery;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.Tidal.TidalClient;
import com.torlemex.musicbox.externalServices.Tidal.data.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Callback for the user's own playlists. When that page runs short, it fills the rest from
 * favourite playlists and reports both as one list.
 */
class PlaylistPageLoader implements TidalClient.PlaylistsCallback {
    final TidalQueryHandler handler;
    final String path;
    final long limit;
    final long offset;
    final MediaQueryAsyncHandler.QueryParams params;

    PlaylistPageLoader(TidalQueryHandler handler, String path, long limit,
                              long offset, MediaQueryAsyncHandler.QueryParams params) {
        this.handler = handler;
        this.path = path;
        this.limit = limit;
        this.offset = offset;
        this.params = params;
    }
    @Override
    public void onSuccess(int total, List<Playlist> records) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (Playlist record : records) {
            MediaItem item = handler.toPlaylistItem(record, path);
            items.add(item);
        }
        long got = items.size();
        // A full page within the total is published directly. The total is raised by 50 so that
        // paging goes on into favourites; for example, total 120 is reported as 170.
        if ((got == limit) && (offset + limit <= total)) {
            handler.publishResults(params, offset, limit, items.size(), total + 50, items);
            return;
        }

        // A short page asks for the missing count of favourites from offset 0, or from offset
        // minus total when paging past the own total: got 30 of 50 asks for 20. A full page past
        // the own total starts favourites at offset minus total.
        long off = Math.max(0, offset - total);
        long max = limit;
        if (items.size() < limit) {
            max -= items.size();
        } else {
            off = offset - total;
        }

        // Passes on the collected items and the own-playlist total.
        TidalClient.PlaylistsCallback info = new PlaylistNextPage(this, items, total);
        TidalClient.getInstance().getFavPlaylists(off, max, info);
    }

    @Override
    public void onError(Throwable throwable) {
        handler.finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }
}
