package com.torlemex.musicbox.player.events;

/**
 * The track list of a play list changed.
 */
public class PlayerListChangedEvent implements PlayerEvent2 {

	private Boolean listChanged;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTPLAYLISTCHANGED;
	}

	public Boolean getListChanged() {
		return listChanged;
	}

	public void setListChanged(Boolean listChanged) {
		this.listChanged = listChanged;
	}
}
