package com.torlemex.musicbox.remoteactions;

import java.io.Serializable;

/**
 * Type of response from client for an interaction.
 */
public class RemoteInteraction implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Static fields are not serialized, so each process counts from 1 on its own. seq values made
     * in different processes can coincide.
     */
    private static int sequenceNum = 1;             // Sequence number for RemoteInteraction objects.

    private String id;                              // Id of the RemoteAction that is awaiting response.
    private int seq;                                // Sequence number for uniqueness.

    public RemoteInteraction(String id) {
        this.id = id;

        seq = sequenceNum++;
    }

    public String getId() {
        return id;
    }
}
