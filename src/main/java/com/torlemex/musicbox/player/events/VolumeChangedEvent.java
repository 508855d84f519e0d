package com.torlemex.musicbox.player.events;

/**
 * The player's volume changed to the value it carries.
 */
public class VolumeChangedEvent implements PlayerEvent2 {

	private int volume;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTVOLUMECHANGED;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}
}
