/*
 * Base for every browsable media entry: it stores the item type, ids, artist, title, bookmark, a
 * contributor list, media resources and album-art entries. Subclasses pass their type to the
 * constructor and read the first resource for technical details. Art entries are kept twice, as
 * the full list and as cached first and preview entries that addEntry and setEntries keep in step;
 * getFirstUri and getPreviewUri read those caches. isContainer and isPlayable split the types into
 * browsable groups and playable items.
 */
package com.torlemex.musicbox.MediaView;

import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.UpnpMedia.PersonList;
import com.torlemex.musicbox.bookmark.Bookmark;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class MediaItem implements Serializable {
	/**
	 * Profile id that marks an art entry as the small JPEG to prefer for previews.
	 */
	private static final String SMALL_JPEG_PROFILE = "JPEG_SM";
	
	public enum MediaItemType {
		MEDIA_ITEM_ARTIST, 
		MEDIA_ITEM_ALBUM, 
		MEDIA_ITEM_TRACK, 
		MEDIA_ITEM_VIDEO, 
		MEDIA_ITEM_CONTAINER, 
		MEDIA_ITEM_IMAGE, 
		MEDIA_ITEM_GENRE, 
		MEDIA_ITEM_PLAYLIST, 
		MEDIA_ITEM_CHANNEL 
	}
	
	private MediaItemType type;
	private String parentId;
	private String itemId;
	private String artist;
	private String title;
	private String subtitle;
	private Bookmark bookmark;
	protected PersonList properties = new PersonList();
	protected ArrayList<MediaResource> resources = null;
	protected ArrayList<AlbumArtUri> entries = null;
	/**
	 * Cached first art entry; it stays on the first one added until setEntries replaces the list.
	 */
	private AlbumArtUri firstEntry = null;
	private AlbumArtUri previewEntry = null;
	
	protected MediaItem(MediaItemType type, String itemId, String artist, String parentId) {
		this.type = type;
		this.itemId = itemId;
		this.artist = artist;
		this.parentId = parentId;
	}
	
	public String getParentId() {
		return parentId;
	}

	public String getTitle() {
		return title;
	}
	
	public ArrayList<AlbumArtUri> getEntries() {
		return entries;
	}

	public String getSubtitle() {
		return subtitle;
	}
	
	public Bookmark getBookmark() {
		return bookmark;
	}
	
	public String getItemId() {
		return itemId;
	}
	
	public String getArtist() {
		return artist;
	}
	
	public PersonList getProperties() {
		return properties;
	}
	
	public MediaItemType getType() {
		return type;
	}
	
	public ArrayList<MediaResource> getResources() {
	    return resources;
	}

	/**
	 * Six of the nine types count as containers. The other three are exactly the ones isPlayable
	 * accepts, so each type falls into exactly one group.
	 */
	public boolean isContainer() {
		return type == MediaItemType.MEDIA_ITEM_CONTAINER || type == MediaItemType.MEDIA_ITEM_CHANNEL ||
				type == MediaItemType.MEDIA_ITEM_ALBUM || type == MediaItemType.MEDIA_ITEM_ARTIST ||
				type == MediaItemType.MEDIA_ITEM_PLAYLIST || type == MediaItemType.MEDIA_ITEM_GENRE;
	}
	
	public boolean isPlayable() {
		return type == MediaItemType.MEDIA_ITEM_TRACK || type == MediaItemType.MEDIA_ITEM_IMAGE ||
				type == MediaItemType.MEDIA_ITEM_VIDEO;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setBookmark(Bookmark bookmark) {
		this.bookmark = bookmark;
	}

	public void setResources(ArrayList<MediaResource> res) {
	    this.resources = res;
	}

	/**
	 * The first entry added becomes both the first and the preview entry, and any later entry with
	 * the small JPEG profile takes over as preview. For example, adding a large art entry and then
	 * a JPEG_SM one leaves first on the large one and preview on the small one; a second JPEG_SM
	 * entry would replace the preview again.
	 */
	public void addEntry(AlbumArtUri entry) {
		if (entries == null)
			entries = new ArrayList<AlbumArtUri>();
		entries.add(entry);
		if (firstEntry == null)
			firstEntry = entry;
		if (previewEntry == null)
			previewEntry = entry;
		else if (SMALL_JPEG_PROFILE.equals(entry.getProfileId()))
			previewEntry = entry;
	}
	
	public void addResource(MediaResource resource) {
		if (resources == null)
			resources = new ArrayList<MediaResource>();
		resources.add(resource);
	}
	
	public String getFirstUri() {
		return firstEntry == null ? "" : firstEntry.getUri();				
	}
	
	public String getPreviewUri() {
		return previewEntry == null ? "" : previewEntry.getUri();				
	}
	
	public String getResourceName() {
		return resources == null ? "" : resources.get(0).getUri();
	}
	
	/**
	 * Unlike addEntry, the preview here is the earliest JPEG_SM entry in the list, falling back to
	 * the first element. Passing null clears both cached entries.
	 */
	public void setEntries(ArrayList<AlbumArtUri> entries) {
		this.entries = entries;
		if (entries != null) {
			firstEntry = entries.get(0);
			previewEntry = entries.get(0);
			for (AlbumArtUri entry : entries) {
				if (SMALL_JPEG_PROFILE.equals(entry.getProfileId())) {
					previewEntry = entry;
					break;
				}
			}		
		}
		else {
			firstEntry = null;
			previewEntry = null;
		}
	}
	
	/**
	 * A null argument empties the current list instead of storing null, so properties is never
	 * null for the lookups made in subclasses.
	 */
	public void setProperties(PersonList properties) {
		if (properties == null)
			this.properties.clear();
		else
			this.properties = properties;
	}
	
	/**
	 * Renames only the first resource and does nothing while no resources have been set.
	 */
	public void setResourceName(String name) {
		if (resources != null)
			resources.get(0).setUri(name);
	}
	
	public void addProperty(Contributor property) {
		properties.add(property);
	}
}
