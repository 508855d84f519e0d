/*
 * Genre entry, counted as a container by MediaItem, holding a track count fixed at construction.
 */
package com.torlemex.musicbox.MediaView;

public class GenreItem extends MediaItem {
	private int trackCount;

	public GenreItem(String itemId,	String parentId, int trackCount, String artist) {
		super(MediaItemType.MEDIA_ITEM_GENRE, itemId, artist, parentId);
		this.trackCount = trackCount;
	}
	
	public int getTrackCount() {
		return trackCount;
	}
}
