/*
 * Carries only an interaction id, passed straight to RemoteInteraction.
 */
package com.torlemex.musicbox.remoteactions;

public class ContinueRemoteAnswer extends RemoteInteraction {

    private static final long serialVersionUID = 1L;


    public ContinueRemoteAnswer(String id) {
        super(id);
    }
}
