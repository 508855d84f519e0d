package com.torlemex.musicbox.player.events;

/**
 * An event of the player, told to its observers.
 */
public interface PlayerEvent {

	PlayerEventType getEventType();

	/**
	 * The same as getEventType().
	 */
	default PlayerEventType getType() {
		return getEventType();
	}
}
