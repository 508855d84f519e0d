/*
 * Plays a URL with title, artist and art, seeks, stops, reports play state and current URI, and
 * registers a change listener.
 */
package com.torlemex.musicbox.proxies;

public interface PlaybackControl
{
    interface PlaybackListener
    {
        void onPlaybackChanged();
    }

    void setPlaybackListener(PlaybackListener listener);

    boolean isPlaying();

    String getCurrentUri();

    void seekTo(int position);

    void stopPlayback();

    void playSource(String url, String title, String artist, String art);
}
