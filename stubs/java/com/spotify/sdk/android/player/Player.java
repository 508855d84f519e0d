// Stand-in for the Spotify Android player SDK (not served): the player's commands and callbacks.
package com.spotify.sdk.android.player;

public interface Player {
    interface NotificationCallback {
        void onPlaybackError(Error error);
        void onPlaybackEvent(PlayerEvent event);
    }

    interface OperationCallback {
        void onSuccess();
        void onError(Error error);
    }

    void addConnectionStateCallback(ConnectionStateCallback callback);
    void addNotificationCallback(NotificationCallback callback);
    void setConnectivityStatus(OperationCallback callback, Connectivity connectivity);
    void setPlaybackBitrate(OperationCallback callback, PlaybackBitrate bitrate);
    Metadata getMetadata();
    PlaybackState getPlaybackState();
    void playUri(OperationCallback callback, String uri, int index, int positionMs);
    void queue(OperationCallback callback, String uri);
    void pause(OperationCallback callback);
    void resume(OperationCallback callback);
    void seekToPosition(OperationCallback callback, int positionMs);
}
