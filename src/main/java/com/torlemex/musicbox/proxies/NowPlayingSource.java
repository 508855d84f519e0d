/*
 * Exposes URI and metadata strings and registers a listener for now-playing changes.
 */
package com.torlemex.musicbox.proxies;

public interface NowPlayingSource
{
    interface NowPlayingListener
    {
        void onNowPlayingChanged();
    }

    void setNowPlayingListener(NowPlayingListener listener);

    String getUri();

    String getMetadata();
}
