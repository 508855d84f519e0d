/*
 * Carries no data; observers tell it apart only by EVENTPLAY.
 */
package com.torlemex.musicbox.player.events;

/**
 * The player started playing.
 */
public class PlayEvent implements PlayerEvent2 {

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTPLAY;
	}
}
