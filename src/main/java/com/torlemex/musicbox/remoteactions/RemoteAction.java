package com.torlemex.musicbox.remoteactions;

import java.io.Serializable;

/**
 * Action that can be sent to the music box.
 */
public class RemoteAction implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ActionSrc {ANY, FILE_MANAGER, IMPORT_USB, IMPORT_CD, BACKUP_RESTORE}

    /**
     * id has a setter, so it can change after construction. Responses are matched to actions by
     * id.
     */
    private String id;                  // Remote action id (used to track response)
    private String name;               // Remote action name (describes high level operation)
    private ActionSrc actionSrc;        // Indicates originator of request

    public RemoteAction(String id, String name) {
        this.id = id;
        this.name = name;

        // Every action starts as ANY; call setActionSrc afterwards to record the originator.
        this.actionSrc = ActionSrc.ANY;
    }

    public ActionSrc getActionSrc() {
        return actionSrc;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        // name has no setter, so "<unset>" appears only when null was passed to the constructor.
        return name == null ? "<unset>" : name;
    }

    public void setActionSrc(ActionSrc actionSrc) {
        this.actionSrc = actionSrc;
    }

    public void setId(String id) {
        this.id = id;
    }
}
