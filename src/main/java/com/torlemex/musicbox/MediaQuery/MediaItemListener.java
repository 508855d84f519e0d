package com.torlemex.musicbox.MediaQuery;

import com.torlemex.musicbox.MediaView.MediaItem;

/**
 * Receives a single media item, as from fetchItemDetails in MediaQueryBackend.
 */
public interface MediaItemListener {
    public void onItemResult(MediaItem item);
}
