package com.torlemex.musicbox.remoteactions;

/**
 * Interaction (query to user) for a file that already exists during an import or export; the
 * answer comes back as an OverwriteRemoteAnswer.
 */
public class OverwriteRemoteQuery extends RemoteInteraction {
    private static final long serialVersionUID = 1L;

    private String name;                         // Name of the file that exists.

    public OverwriteRemoteQuery(String id, String name) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
