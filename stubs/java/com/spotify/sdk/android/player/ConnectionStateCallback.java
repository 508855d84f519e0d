// Stand-in for the Spotify Android player SDK (not served).
package com.spotify.sdk.android.player;

public interface ConnectionStateCallback {
    void onLoggedIn();
    void onLoggedOut();
    void onLoginFailed(Error error);
    void onTemporaryError();
    void onConnectionMessage(String message);
}
