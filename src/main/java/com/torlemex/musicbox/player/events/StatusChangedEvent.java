package com.torlemex.musicbox.player.events;

import com.torlemex.musicbox.channel.Channel;

/**
 * Carries the item active at a status change and an optional message. Until the setters run, the
 * item is null and the message is empty.
 */
public class StatusChangedEvent implements PlayerEvent2 {

	private Channel currentItem = null;
	private String message = "";

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTSTATUSCHANGED;
	}

	/**
	 * Returns status message. This parameter could be empty.
	 * 
	 * @return String
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns currently active item.
	 * 
	 * @return Channel
	 */
	public Channel getCurrentItem() {
		return currentItem;
	}

	/**
	 * Sets status message
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		// Stored as given, so passing null makes getMessage return null rather than empty.
		this.message = message;
	}

	/**
	 * Sets currently active item
	 * 
	 * @param item
	 */
	public void setCurrentItem(Channel item) {
		currentItem = item;
	}

}
