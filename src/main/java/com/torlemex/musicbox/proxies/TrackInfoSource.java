/*
 * Reports track duration, album, title and URI, accepts a position, and registers listeners for
 * track and state changes.
 */
package com.torlemex.musicbox.proxies;

public interface TrackInfoSource
{
    interface TrackListener
    {
        void onTrackChanged();
    }

    long getDuration();

    void setTrackListener(TrackListener listener);

    String getAlbum();

    String getTitle();

    String getUri();

    void setPosition(long position);

    void setStateListener(TrackListener listener);
}
