package com.torlemex.musicbox.player.events;

/**
 * The transport state of the play list ("Playing", "Paused", "Stopped").
 */
public class PlayerStateEvent implements PlayerEvent2 {

	private String state;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTPLAYLISTSTATUSCHANGED;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
