/*
 * Carries the new route as an int and whether audio goes to HDMI, both set by the poster and read
 * by observers of EVENTAUDIOROUTECHANGED.
 */
package com.torlemex.musicbox.player.events;

/**
 * The audio output route changed.
 */
public class AudioRouteEvent implements PlayerEvent2 {

	private int route;

	private boolean audioToHdmi;

	@Override
	public PlayerEventType getEventType() {
		return PlayerEventType.EVENTAUDIOROUTECHANGED;
	}

	public int getRoute() {
		return route;
	}

	public void setRoute(int route) {
		this.route = route;
	}

	public boolean isAudioToHdmi() {
		return audioToHdmi;
	}

	public void setAudioToHdmi(boolean audioToHdmi) {
		this.audioToHdmi = audioToHdmi;
	}
}
