/*
 * Holds an album entry for the media browser: the base item plus label, total duration,
 * compilation flag and track count. Artist text is resolved from the shared contributor list in a
 * fixed fallback order, and an optional art URI is added to the base item's art entries.
 */
package com.torlemex.musicbox.MediaView;

import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.Contributor;

public class AlbumItem extends MediaItem {
	private String label;
	private long totalDuration;
	private boolean compilation;
	private int trackCount;
	
	public AlbumItem(String itemId, String parentId, String name, String upnpUri, int trackCount, String artist) {
		super(MediaItemType.MEDIA_ITEM_ALBUM, itemId, artist, parentId);
		this.trackCount = trackCount;
		// The name argument is stored as a upnp:artist contributor with role AlbumArtist, which
		// getArtistName looks for first.
		if (name != null) 
			addProperty(new Contributor("upnp:artist", "AlbumArtist", name));
		if (upnpUri != null)
			addEntry(new AlbumArtUri(upnpUri, null));
	}

	/**
	 * Tries album artist, then artist, then creator contributors and returns the first text found.
	 * Returns an empty string rather than null when none exist.
	 */
	public String getArtistName() {
		Contributor prop = properties.findAlbumArtist();
		if (prop != null)
			return prop.getText();
		prop = properties.findArtist();
		if (prop != null)
			return prop.getText();
		prop = properties.findCreator();
		return prop != null ? prop.getText(): "";
	}
	
	public String getLabel() {
		return label;
	}

	public long getTotalDuration() {
		return totalDuration;
	}

	public boolean isCompilation() {
		return compilation;
	}
	
	public int getTrackCount() {
		return trackCount;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setTotalDuration(long totalDuration) {
		this.totalDuration = totalDuration;
	}

	public void setCompilation(boolean compilation) {
		this.compilation = compilation;
	}

	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}
}
