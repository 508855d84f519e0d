/*
 * Sends UpdateSystemIdEvent objects to java.util.Observable observers through a static instance
 * that create() replaces and destroy() clears, so getInstance returns null before create or after
 * destroy. notifyFlagChanged differs from notifyRefresh only by setting the event's flag.
 */
package com.torlemex.musicbox.FileManager;

import android.util.Log;

import com.torlemex.musicbox.player.events.PlayerEvent;
import com.torlemex.musicbox.player.events.UpdateSystemIdEvent;

import java.util.Observable;

public class UpdateNotifier extends Observable {

    private static final String TAG = "UpdateSystemId";
    private static UpdateNotifier instance;

    public void destroy() {
        instance = null;
    }

    public void notifyRefresh() {
        notifyEvent(new UpdateSystemIdEvent());
    }

    public void notifyFlagChanged() {
        UpdateSystemIdEvent event = new UpdateSystemIdEvent();
        event.setFlag(true);
        notifyEvent(event);
    }

    private void notifyEvent(PlayerEvent event) {

        try {
            // Observable only notifies after setChanged; exceptions thrown by observers are
            // logged, not rethrown.
            setChanged();
            notifyObservers(event);
        } catch (Exception e) {
            Log.e(TAG, "Error notifyObservers", e);
        }
    }

    public static UpdateNotifier create() {
        instance = new UpdateNotifier();
        return instance;
    }

    public static  UpdateNotifier getInstance() {
        return instance;
    }
}
