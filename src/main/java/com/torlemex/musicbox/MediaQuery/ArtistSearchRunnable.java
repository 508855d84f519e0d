/*
 * Runs on the main thread to finish an artist details request. It builds an artist from the first
 * DIDL object of the search result when that object is a container, or from the Last.fm artist
 * when the result has no DIDL text. It copies the Last.fm biography onto that artist. It then
 * reports the originally requested item, carrying the same biography, to the listener held by
 * ArtistInfoCallback.
 */
package com.torlemex.musicbox.MediaQuery;

import android.util.Log;

import com.torlemex.musicbox.MediaView.ArtistItem;
import com.torlemex.musicbox.UpnpMedia.DidlObject;

import java.util.ArrayList;

import app.lastfm.Artist;

import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;

class ArtistSearchRunnable implements Runnable {
    final ArtistProxyListener proxyListener;
    final CpProxyUpnpOrgContentDirectory1.Search searchResult;

    @Override
    public void run() {
        ArrayList<DidlObject> items;
        ArtistItem mediaItem = null;

        if (searchResult != null) {
            String didl = searchResult.getResult();
            if (didl != null) {
                items = DidlObject.parseDidl(didl);
                if (items != null && items.size() > 0) {
                    DidlObject item = items.get(0);
                    if (item.isContainer()) {
                        mediaItem = proxyListener.infoCallback.handler.toArtist(item);
                    }
                }
            } else if (proxyListener.artist != null) {
                Artist info = proxyListener.artist;

                mediaItem = new ArtistItem(info.getMbid(), info.getName(), null, 0, 0, "lastfm/artist");
            }
            if (proxyListener.artist != null && proxyListener.artist.getBio() != null && mediaItem != null) {
                mediaItem.setBiography(proxyListener.artist.getBio().getSummary());
            }
        }
        // The cast assumes the requested item is an ArtistItem, which holds when the request came
        // through fetchItemDetails; a null search result skips the block above but still reaches
        // this report.
        if (proxyListener.infoCallback.listener != null) {
            if (proxyListener.artist != null && proxyListener.artist.getBio() != null) {
                if (proxyListener.infoCallback.item != null) {
                    ((ArtistItem) proxyListener.infoCallback.item).setBiography(proxyListener.artist.getBio().getSummary());
                }
            }
            Log.v("UPnPQueryHandler", "Search null: " + mediaItem);
            proxyListener.infoCallback.listener.onItemResult(proxyListener.infoCallback.item);
        }
    }

    ArtistSearchRunnable(ArtistProxyListener proxyListener, CpProxyUpnpOrgContentDirectory1.Search searchResult) {
        this.proxyListener = proxyListener;
        this.searchResult = searchResult;
    }
}
