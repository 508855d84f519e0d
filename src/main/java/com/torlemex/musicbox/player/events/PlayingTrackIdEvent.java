package com.torlemex.musicbox.player.events;

/**
 * The play list started the track with this id.
 */
public class PlayingTrackIdEvent implements PlayerEvent2 {

	private int trackId;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTPLAYLISTPLAYINGTRACKID;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}
}
