/*
 * Registers one listener that receives a callback with no arguments.
 */
package com.torlemex.musicbox.proxies;

public interface EventSource
{
    interface EventListener
    {
        void onEvent();
    }

    void setEventListener(EventListener listener);
}
