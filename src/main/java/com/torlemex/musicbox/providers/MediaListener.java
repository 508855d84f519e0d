package com.torlemex.musicbox.providers;

/**
 * A service provider that ProviderService or RendererService hosts: it has a name and is disposed
 * when its service stops.
 */
public interface MediaListener {

    String getName();

    void dispose();
}
