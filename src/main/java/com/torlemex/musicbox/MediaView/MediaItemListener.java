package com.torlemex.musicbox.MediaView;

/**
 * Callback for when a media item is chosen.
 */
public interface MediaItemListener {
    void onMediaItemSelected(MediaItem mediaItem);
}
