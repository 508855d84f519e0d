package com.torlemex.musicbox.player.events;

/**
 * The radio started the channel with this id.
 */
public class RadioTrackIdEvent implements PlayerEvent2 {

	private int trackId;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTRADIOPLAYINGTRACKID;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}
}
