/*
 * Names one CD command; every instance passes the fixed id "CdCmd" to RemoteAction and keeps the
 * command name it is given.
 */
package com.torlemex.musicbox.remoteactions;

/**
 * This class represents actions related to cd management
 */
public class CdRemoteAction extends RemoteAction {

    private static final long serialVersionUID = 1L;

    /**
     * Values meant for the name argument; toString then prints, for example, "CdCmd CdCmd.Eject".
     */
    public static final String CDCMD_GETDATA = "CdCmd.GetData";
    public static final String CDCMD_EJECT = "CdCmd.Eject";

    public CdRemoteAction(String name) {
        super("CdCmd", name);
    }

    @Override
    public String toString() {
        return "CdCmd " + getName();
    }
}
