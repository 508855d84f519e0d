/*
 * Carries the new mute flag under EVENTMUTECHANGED; it stays false until setMuted is called.
 */
package com.torlemex.musicbox.player.events;

/**
 * The player was muted or unmuted.
 */
public class MuteChangedEvent implements PlayerEvent2 {

	private boolean muted;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTMUTECHANGED;
	}

	public boolean getMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}
}
