/*
 * Creates a channel by passing type name, item id and frequency unchanged to Channel.
 */
package com.torlemex.musicbox.channel;

public class PlayListChannel extends Channel {
	private static final String TAG = "ChannelPlayList";

	public PlayListChannel(String typeName, String itemId, int frequency) {
		super(typeName, itemId, frequency);
	}
}
