package de.dalvarix.usbaudio.ui;

import de.dalvarix.usbaudio.request.StreamingControlRequest;

import java.util.ArrayList;

/**
 * This class holds the player and recorder streaming requests of a device, so
 * both can be selected and assigned separately.
 */
public class EndpointPair {

	private final ArrayList<StreamingControlRequest> inEndpoints;
	private final ArrayList<StreamingControlRequest> outEndpoints;

	public EndpointPair(
			ArrayList<StreamingControlRequest> play,
			ArrayList<StreamingControlRequest> record) {
		// The given lists are stored themselves, not copied, so later changes to them show through
		// the getters.
		this.inEndpoints = record;
		this.outEndpoints = play;
	}

	public ArrayList<StreamingControlRequest> getOutEndpoints() {
		return outEndpoints;
	}

	public ArrayList<StreamingControlRequest> getInEndpoints() {
		return inEndpoints;
	}
}
