/*
 * Generic container entry recording how many children it holds. The count is given at construction
 * and can be replaced later through setChildCount.
 */
package com.torlemex.musicbox.MediaView;

public class ContainerItem extends MediaItem {
	private int childCount;

	public ContainerItem(String itemId, String parentId, String artist, int childCount) {
		super(MediaItemType.MEDIA_ITEM_CONTAINER, itemId, artist, parentId);
		this.childCount = childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}
	
	public int getChildCount() {
		return childCount;
	}
}
