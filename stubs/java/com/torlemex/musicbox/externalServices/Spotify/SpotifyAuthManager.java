/*
 * Stand-in for the Spotify sign-in (the auth SDK's login activity): a plain stand-in. login hands
 * on, from a worker thread, the access token set in the system property musicbox.spotify.token
 * (a token the stand-in Web API server knows), or reports that sign-in is not available.
 */
package com.torlemex.musicbox.externalServices.Spotify;

import android.app.Activity;
import android.content.Intent;

public class SpotifyAuthManager {

    private String accessToken;
    private SpotifyClient.AuthListener callback;

    public void setActivity(Activity activity) {
    }

    public void setCallback(SpotifyClient.AuthListener callback) {
        this.callback = callback;
    }

    public void login(boolean force) {
        String token = System.getProperty("musicbox.spotify.token");
        new Thread(() -> {
            if (callback == null)
                return;
            if (token == null)
                callback.onError(new Throwable("Spotify sign-in is not available"));
            else
                callback.onSuccess(token);
        }, "SpotifySignIn").start();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
