/*
 * Runs a text search as a media query task and adds its results to a playlist. The constructor
 * derives a service key from the query string and builds an async handler bound to that key.
 * queryItems passes the query and target playlist to the handler, and maps the handler's callbacks
 * onto the progress listener.
 */
package com.torlemex.musicbox.NowPlaying;

import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryTask;
import com.torlemex.musicbox.MediaQuery.QueryCallback;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MusicBoxApplication;

import java.util.List;

public class NowPlayingSearchQuery extends MediaQueryTask {
    private MediaQueryAsyncHandler queryRunner;
    private String query;
    private String queryKey;

    public NowPlayingSearchQuery(String query) {
        this.query = query;
        this.queryKey = MediaQueryAsyncHandler.getServiceKey(query);

        queryRunner = new MediaQueryAsyncHandler(MusicBoxApplication.getAppContext(), null, queryKey);
    }

    @Override
    public void queryItems(List<MediaItem> playlist) {
        // The callback is built only when a progress listener is set at call time; with no
        // listener, null is passed and no progress is reported.
        QueryCallback callback = null;
        if (progressListener!= null) {
            callback = new QueryCallback() {
                @Override
                public void onError(int what, String action) {
                    // The listener is checked again here because the callback runs later and reads
                    // progressListener at that point. Errors report their code and results report
                    // 0.
                    if (progressListener != null) {
                        progressListener.onProgress(what);
                    }
                }

                @Override
                public void onResult(String action) {
                    if (progressListener != null) {
                        progressListener.onProgress(0);
                    }
                }

            };
        }
        queryRunner.addItemsToPlaylist(query, playlist, -1, callback) ;
    }

}
