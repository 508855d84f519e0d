/*
 * Receives the completion of the artist search that ArtistInfoCallback started. It collects the
 * result with the token and moves the rest of the work to the main thread through
 * ArtistSearchRunnable, carrying the Last.fm artist along.
 */
package com.torlemex.musicbox.MediaQuery;

import com.torlemex.musicbox.MusicBoxApplication;

import app.lastfm.Artist;

import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;

class ArtistProxyListener implements ICpProxyListener {
    final ArtistInfoCallback infoCallback;
    final Artist artist;

    @Override
    public void callbackAsyncComplete(long token) {
        final CpProxyUpnpOrgContentDirectory1.Search result = infoCallback.handler.contentDirectory.finishSearch(token);
        MusicBoxApplication.runOnMainThread(new ArtistSearchRunnable(this, result));
    }

    ArtistProxyListener(ArtistInfoCallback callback, Artist artist) {
        this.infoCallback = callback;
        this.artist = artist;
    }
}
