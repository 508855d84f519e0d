package com.torlemex.musicbox.player.events;

/**
 * The current track is about to end and the next one may be cued.
 */
public class CueEvent implements PlayerEvent2 {

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTCURRENTTRACKFINISHING;
	}
}
