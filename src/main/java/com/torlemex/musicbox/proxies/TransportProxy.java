/*
 * Contract for transport control of a renderer: play, pause, seek, playing state, time, volume and
 * mute, with a listener told when state changes.
 */
package com.torlemex.musicbox.proxies;

public interface TransportProxy
{
    interface TransportListener {
        void onStateChanged();
    }

    public void setListener(TransportListener transportListener);

    public void play();

    public void pause();

    public boolean isPlaying();

    public void seek(long value);

    public long getTime();

    public int getVolume();

    public void setVolume(int volume);

    public boolean isMuted();

    public void setMuted(Boolean mute);

}
