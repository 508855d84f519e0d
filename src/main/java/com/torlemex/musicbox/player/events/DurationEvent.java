package com.torlemex.musicbox.player.events;

/**
 * The duration, in seconds, of the current track became known.
 */
public class DurationEvent implements PlayerEvent2 {

	private long duration;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTDURATIONCHANGED;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
