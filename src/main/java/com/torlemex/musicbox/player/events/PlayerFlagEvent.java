/*
 * Carries one boolean under EVENTRECORDMONITORCHANGED; it stays false until setFlag is called.
 */
package com.torlemex.musicbox.player.events;

/**
 * The record monitor was opened or closed.
 */
public class PlayerFlagEvent implements PlayerEvent2 {

	private boolean flag;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTRECORDMONITORCHANGED;
	}

	public boolean getFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
