/*
 * setNotification replaces an entry of the same type or appends one, clearNotification drops the
 * entry for a type, and processAction returns a NotificationResponse built from a copy of the
 * list. All three are synchronized on this instance, so they never interleave.
 */
package com.torlemex.musicbox.remoteactions;

import android.util.Log;

import java.util.ArrayList;

/**
 * Keeps the current notifications, at most one per notification type.
 */
class PlatoNotifications {

    private static final String TAG = "PlatoNotifications";
    private ArrayList<NotificationResponse.NotificationData> notifications = new ArrayList<>();

    PlatoNotifications() {
        startUpChecks();
    }

    synchronized void clearNotification(NotificationResponse.NotificationType type) {
        for (NotificationResponse.NotificationData nd : notifications) {
            if (nd.type.equals(type)) {
                Log.v(TAG, "clearNotification: Removing " + type);
                notifications.remove(nd);
                // The break is required: removing from the list inside a for-each and then
                // continuing would throw ConcurrentModificationException.
                break;
            }
        }
    }

    synchronized NotificationResponse processAction(NotificationRemoteAction action) {
        Log.d(TAG, "processAction");

        // Copying means later set or clear calls do not change a response that has already been
        // built.
        ArrayList<NotificationResponse.NotificationData> nl = new ArrayList<>(notifications);

        return new NotificationResponse(nl);
    }

    synchronized void setNotification(NotificationResponse.NotificationType type, String id) {
        NotificationResponse.NotificationData nd = new NotificationResponse.NotificationData(type, id);

        boolean replaced = false;
        for (NotificationResponse.NotificationData n : notifications) {
            if (n.type.equals(type)) {
                Log.v(TAG, "setNotification: Replacing " + type + " with id " + id);
                // Replacing in place keeps the entry's position. For example, with types A and B
                // stored, setting B again leaves B second with its new id.
                notifications.set(notifications.indexOf(n), nd);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            Log.v(TAG, "setNotification: Adding " + type + " with id " + id);
            notifications.add(nd);
        }

        /*
         * Tell the manager that the notifications changed.
         */
        RemoteActionManager.getInstance().updateNotification();
    }

    /*
     * Initial checks during class creation; none at present.
     */
    private void startUpChecks() {
    }
}
