/*
 * Contract for a source of playback position and duration that signals a listener on each tick.
 */
package com.torlemex.musicbox.proxies;

public interface PlaybackTimeProxy
{
    interface PlaybackTimeListener {
        void onTick();
    }
    
    public void setListener(PlaybackTimeListener systemIdListener);
    
    public long getPosition();
    
    public long getDuration();
}
