/*
 * Wraps one TrackDetails under EVENTTRACKDETAILSCHANGED; the holder is kept by reference, so later
 * setter calls on it show through to observers holding the event.
 */
package com.torlemex.musicbox.player.events;

import com.torlemex.musicbox.player.TrackDetails;

/**
 * Details (duration, format) of the current track.
 */
public class TrackDetailsEvent implements PlayerEvent2 {

	private TrackDetails trackDetails;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTTRACKDETAILSCHANGED;
	}

	public TrackDetails getTrackDetails() {
		return trackDetails;
	}

	public void setTrackDetails(TrackDetails trackDetails) {
		this.trackDetails = trackDetails;
	}
}
