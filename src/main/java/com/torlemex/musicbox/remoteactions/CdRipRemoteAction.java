/*
 * Describes a request to rip one track of a CD release into a given format, with a flag for
 * ejecting the disc; every value is fixed at construction and read back through getters.
 */
package com.torlemex.musicbox.remoteactions;

import com.torlemex.cdripperapi.CdRipperClient;

public class CdRipRemoteAction extends RemoteAction {
    private static final long serialVersionUID = 1L;

    private CdRipperClient.CdRelease release;
    private int trackNum;
    private String format;
    private boolean eject;
    
    public CdRipRemoteAction(String id, String name, CdRipperClient.CdRelease release, int trackNum, String format, boolean eject) {
    	// id and name go to RemoteAction unchanged; the remaining fields have no setters.
    	super(id,name);
    	this.release = release;
    	this.trackNum = trackNum;
    	this.format = format;
    	this.eject = eject;
    }

	public boolean getEject() {
		return eject;
	}

	public String getFormat() {
		return format;
	}

	public CdRipperClient.CdRelease getRelease() {
		return release;
	}

	public int getTrackNum() {
		return trackNum;
	}
    
    

}
