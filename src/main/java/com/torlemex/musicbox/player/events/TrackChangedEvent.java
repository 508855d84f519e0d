/*
 * Carries the channel now playing under EVENTTRACKCHANGED; MusicPlayer.play sets the very channel
 * it was given before posting.
 */
package com.torlemex.musicbox.player.events;

import com.torlemex.musicbox.channel.Channel;

/**
 * The player moved to another track.
 */
public class TrackChangedEvent implements PlayerEvent2 {

	private Channel track;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTTRACKCHANGED;
	}

	public Channel getTrack() {
		return track;
	}

	public void setTrack(Channel track) {
		this.track = track;
	}
}
