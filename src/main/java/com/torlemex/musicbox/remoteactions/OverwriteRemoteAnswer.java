package com.torlemex.musicbox.remoteactions;

/**
 * Interaction (response from user) for conflicts during imports.
 */
public class OverwriteRemoteAnswer extends RemoteInteraction {
    private static final long serialVersionUID = 1L;

    private boolean overwrite;                   // User input on how to proceed.
    private boolean sameForAll;                  // Whether answer applies for all operations.

    /**
     * id is the id of the action awaiting this answer. The base class also gives each answer its
     * own sequence number.
     */
    public OverwriteRemoteAnswer(String id, boolean overwrite, boolean sameForAll) {
        super(id);

        this.overwrite = overwrite;
        this.sameForAll = sameForAll;
    }

    public boolean getOverwrite() {
        return overwrite;
    }

    public boolean getSameForAll() {
        return sameForAll;
    }
}
