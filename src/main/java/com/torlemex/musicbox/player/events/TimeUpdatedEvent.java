package com.torlemex.musicbox.player.events;

/**
 * Event holds current position of current item.
 */
public class TimeUpdatedEvent implements PlayerEvent2 {

	/** Current position */
	private long position = 0;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTTIMEUPDATED;
	}

	public long getPosition() {
		return position;
	}

    /**
     * Position stays 0 until set. No range check is made here.
     */
    public void setPosition(long position) {
       this.position = position;
    }
}
