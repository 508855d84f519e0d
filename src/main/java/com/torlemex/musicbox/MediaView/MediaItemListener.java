package com.torlemex.musicbox.MediaView;

/**
 * Callback for when the deletion of a media item is confirmed.
 */
public interface MediaItemListener {
    void deleteItem(MediaItem mediaItem);
}
