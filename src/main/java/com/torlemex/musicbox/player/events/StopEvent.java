package com.torlemex.musicbox.player.events;

/**
 * The player was asked to stop.
 */
public class StopEvent implements PlayerEvent2 {

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTSTOP;
	}
}
