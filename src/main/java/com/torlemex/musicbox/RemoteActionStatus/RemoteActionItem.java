/*
 * Pairs one remote action with the latest response and interaction received for it. The fragment
 * creates and updates these objects, and the adapter reads them to draw a row.
 */
package com.torlemex.musicbox.RemoteActionStatus;

import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

//!< This class encapsulates the representation of a task and the execution status in the activity
public class RemoteActionItem
{
    private RemoteAction action;
    /**
     * Null until the first progress response arrives, and replaced as a whole on each update.
     */
    private RemoteResponse response;
    private RemoteInteraction interaction;

    RemoteActionItem(RemoteAction action) {
        this.action = action;
    }

    public RemoteAction getAction() {
        return action;
    }

    /**
     * The identity used by every lookup and by the adapter's overwrite flags, taken from the
     * action.
     */
    public String getActionId() {
        return action.getId();
    }

    public RemoteInteraction getInteraction() {
        return interaction;
    }

    public RemoteResponse getResponse() {
        return response;
    }

    public void setInteraction(RemoteInteraction interaction) {
        this.interaction = interaction;
    }

    public void setResponse(RemoteResponse response) {
        this.response = response;
    }
}
