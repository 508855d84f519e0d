/*
 * Artist entry for the media browser carrying album and track counts and an optional biography. A
 * given art URI becomes the item's first art entry, so getFirstUri and getPreviewUri both return
 * it.
 */
package com.torlemex.musicbox.MediaView;

import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;

public class ArtistItem extends MediaItem {
	private int albumCount;
	private int trackCount;
	private String biography;

	public ArtistItem(String itemId, String parentId, String upnpUri, int albumCount, int trackCount, String artist) {
		super(MediaItemType.MEDIA_ITEM_ARTIST, itemId, artist, parentId);
		this.albumCount = albumCount;
		this.trackCount = trackCount;
		if (upnpUri != null)
			addEntry(new AlbumArtUri(upnpUri, null));
	}

	public int getAlbumCount() {
		return albumCount;
	}

	public int getTrackCount() {
		return trackCount;
	}

	public void setBiography(String biography) {
		this.biography = biography;
	}
	
	public String getBiography() {
		return biography;
	}
}
