/*
 * Playlist entry with a track count, a total duration and an editable flag that starts true and
 * can be cleared with setEditable. An optional playlist art URI becomes its first and preview art
 * entry, and MediaItem counts it as a container.
 */
package com.torlemex.musicbox.MediaView;

import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;

public class PlaylistItem extends MediaItem {
	private int trackCount;
	private long duration;
    private boolean editable;
	
	public PlaylistItem(String itemId, String parentId, String playlistArt, int trackCount, String artist) {
		super(MediaItemType.MEDIA_ITEM_PLAYLIST, itemId, artist, parentId);
		this.trackCount = trackCount;
		if (playlistArt != null)
			addEntry(new AlbumArtUri(playlistArt, null));
		this.editable = true;
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	public int getTrackCount() {
		return trackCount;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}

	public long getDuration() {
		return duration;
	}

}
