package com.torlemex.musicbox.remoteactions;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Response to a NotificationRemoteAction: the notifications the box holds, at most one per type.
 */
public class NotificationResponse extends RemoteResponse {
    private static final long serialVersionUID = 1L;

    public enum NotificationType {
        USB_AUDIO
    }

    /**
     * One notification: its type and the id that changes each time it is set again.
     */
    public static class NotificationData implements Serializable {
        private static final long serialVersionUID = 1L;

        NotificationType type;
        String id;

        public NotificationData(NotificationType type, String id) {
            this.type = type;
            this.id = id;
        }

        public NotificationType getType() {
            return type;
        }

        public String getId() {
            return id;
        }
    }

    private ArrayList<NotificationData> notifications;

    public NotificationResponse(ArrayList<NotificationData> notifications) {
        super(new NotificationRemoteAction().getId());
        this.notifications = notifications;
    }

    public ArrayList<NotificationData> getNotifications() {
        return notifications;
    }
}
