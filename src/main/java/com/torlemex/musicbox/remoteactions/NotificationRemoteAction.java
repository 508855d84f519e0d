/*
 * A request with no fields and a fixed id and name; PlatoNotifications.processAction answers it
 * with the stored notifications.
 */
package com.torlemex.musicbox.remoteactions;

/**
 * RemoteAction class specific to accessing notifications/messages.
 */
public class NotificationRemoteAction extends RemoteAction {
    private static final long serialVersionUID = 1L;

    public NotificationRemoteAction() {
        super("NotificationActionId", "NotificationActionName");
    }
}
