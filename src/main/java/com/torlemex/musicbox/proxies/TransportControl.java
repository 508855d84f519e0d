/*
 * Declares transport commands (play, pause, stop, next, previous, seek, select by index, reload,
 * refresh), repeat, shuffle and auto-advance settings, status queries and one change listener.
 */
package com.torlemex.musicbox.proxies;

public interface TransportControl
{
    interface TransportListener
    {
        void onTransportChanged();
    }

    void setTransportListener(TransportListener listener);

    void play();
    void pause();
    void stop();

    boolean isPlaying2();
    boolean isStopped();

    void next();
    void previous();

    void selectIndex(int i);

    void seek(long position);

    void reload();
    void refresh();

    String getStatus();

    void setRepeat(boolean on);
    void setShuffle(boolean on);

    boolean isShuffle();

    void setAutoAdvance(boolean autoAdvance);
    boolean isAutoAdvance();
}
