/*
 * Carries the radio's state string; MusicPlayer fills it with its own "Playing" or "Stopped", and
 * it stays null until set.
 */
package com.torlemex.musicbox.player.events;

/**
 * The transport state of the radio.
 */
public class RadioStatusEvent implements PlayerEvent2 {

	private String status;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTRADIOSTATUSCHANGED;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
