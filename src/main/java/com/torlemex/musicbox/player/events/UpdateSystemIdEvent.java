package com.torlemex.musicbox.player.events;

/**
 * The media library changed. With the flag set only cached queries are dropped and the system update id stays.
 */
public class UpdateSystemIdEvent implements PlayerEvent2 {

	private boolean flag;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTUPDATESYSTEMID;
	}

	public boolean isCacheOnly() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
