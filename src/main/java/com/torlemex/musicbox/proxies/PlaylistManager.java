/*
 * Manages an indexed list of playlist entries: read them all, remove or retitle one by index, look
 * up its URI, and add a URI with a PlaylistIdListener.
 */
package com.torlemex.musicbox.proxies;

import java.util.ArrayList;

public interface PlaylistManager
{
    interface PlaylistListener
    {
        void onPlaylistChanged();
    }

    void setPlaylistListener(PlaylistListener listener);

    ArrayList<PlaylistManagerProxy.PlaylistEntry> getItems();

    void removeItem(int index);

    void addItem(String uri, final PlaylistManagerProxy.PlaylistIdListener listener);

    void setItemTitle(int index, String title);

    String getItemUri(int index);
}
