/*
 * Channel entry that MediaItem.isContainer treats as a container; its channel URL is set after
 * construction rather than passed to the constructor.
 */
package com.torlemex.musicbox.MediaView;

public class ChannelItem extends MediaItem {
	private String channelUrl;

	public ChannelItem(String itemId, String parentId, String artist, int childCount) {
		super(MediaItemType.MEDIA_ITEM_CHANNEL, itemId, artist, parentId);
	}

	public void setChannelUrl(String channelUrl) {
		this.channelUrl = channelUrl;
	}
	
	public String getChannelUrl() {
		return channelUrl;
	}
}
