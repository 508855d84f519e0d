/*
 * Carries a free-form progress string under EVENTRECORDPROGRESSCHANGED; it stays null until
 * setMessage is called.
 */
package com.torlemex.musicbox.player.events;

/**
 * Progress text of a recording.
 */
public class PlayerMessageEvent implements PlayerEvent2 {

	private String message;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTRECORDPROGRESSCHANGED;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
