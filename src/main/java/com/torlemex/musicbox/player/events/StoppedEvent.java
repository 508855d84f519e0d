package com.torlemex.musicbox.player.events;

/**
 * The player stopped; finished tells whether the track had played to its end.
 */
public class StoppedEvent implements PlayerEvent2 {

	private boolean finished;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTFINISHEDCURRENTTRACK;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
