/*
 * Finishes an artist details request after the Last.fm lookup started by
 * UpnpQueryHandler.fetchArtistDetails. If the handler has no content directory proxy, it copies
 * the Last.fm biography onto the requested item and reports that item at once. Otherwise it starts
 * a one-result ContentDirectory search for the artist container and passes the Last.fm artist to
 * ArtistProxyListener, which completes the report later.
 */
package com.torlemex.musicbox.MediaQuery;

import android.util.Log;

import com.torlemex.musicbox.MediaView.ArtistItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.LastFm.LastFmService;

import app.lastfm.Artist;

class ArtistInfoCallback implements LastFmService.ArtistInfoCallback {
    final UpnpQueryHandler handler;
    final MediaItemListener listener;
    final MediaItem item;

    @Override
    public void onSuccess(Artist info) {
        if (handler.contentDirectory == null) {
            ArtistItem artistItem = null;

            if (info != null) {
                Log.v("UPnPQueryHandler", "LastFM Artist: " + info.getName());
                artistItem = new ArtistItem(info.getMbid(), info.getName(), null, 0, 0, "lastfm/artist");
            }
            if (listener != null) {
                if (info != null && info.getBio() != null) {
                    // item must be an ArtistItem; fetchItemDetails only sends ArtistItem instances
                    // here.
                    if (item != null) {
                        ((ArtistItem) item).setBiography(info.getBio().getSummary());
                    }
                }
                Log.v("UPnPQueryHandler", "Search null: " + artistItem);
                listener.onItemResult(item);
            }
            return;
        }

        // The criteria matches a musicArtist container whose id equals the requested item's id;
        // the search starts at index 0 and asks for 1 result.
        Log.v("UPnPQueryHandler", "Continuing with proxy search...");
        String groupSearch = "(";
        groupSearch += "upnp:class = \"object.container.person.musicArtist\"";
        groupSearch += " and id = \"" + item.getItemId() + "\"";
        groupSearch += ")";

        handler.contentDirectory.startSearch(groupSearch, "", 0, 1, new ArtistProxyListener(this, info));
    }

    @Override
    public void onError(Throwable error) {
        // On a Last.fm error the item goes back unchanged, so the listener still receives one
        // result.
        if (listener != null) {
            Log.v("UPnPQueryHandler", "LastFM error...");
            listener.onItemResult(item);
        }
    }

    ArtistInfoCallback(UpnpQueryHandler handler, MediaItemListener listener, MediaItem item) {
        this.handler = handler;
        this.listener = listener;
        this.item = item;
    }
}
