package com.torlemex.musicbox.player.events;

/**
 * Asks the radio to play the preset with this name.
 */
public class RadioPlayNameEvent implements PlayerEvent2 {

	private String name;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTRADIOPLAYNAME;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
