/*
 * Carries the new external source as an int code, set before posting, under EVENTEXTSOURCECHANGED.
 */
package com.torlemex.musicbox.player.events;

/**
 * The external source of the player changed.
 */
public class ExtSourceChangedEvent implements PlayerEvent2 {

	private int source;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTEXTSOURCECHANGED;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}
}
