/*
 * Stand-in for the YouTube (Google account) sign-in: a plain stand-in. Signing in hands on, from a
 * worker thread, the access token and user name set in the system properties
 * musicbox.youtube.token and musicbox.youtube.user (a token the stand-in Data API server knows),
 * or reports that sign-in is not available; signOut forgets them.
 */
package com.torlemex.musicbox.externalServices.YouTube;

import android.app.Activity;
import android.content.Intent;

public class YouTubeAuthManager {

    private String accessToken;
    private String userName;
    private YouTubeUtils.TokenCallback tokenCallback;

    public void attach(Activity activity) {
    }

    public void setTokenCallback(YouTubeUtils.TokenCallback tokenCallback) {
        this.tokenCallback = tokenCallback;
    }

    public void startAuthIfNeeded(boolean force) {
        if (!force && accessToken != null)
            return;
        String token = System.getProperty("musicbox.youtube.token");
        new Thread(() -> {
            if (token == null) {
                if (tokenCallback != null)
                    tokenCallback.onError(new Throwable("YouTube sign-in is not available"));
                return;
            }
            boolean first = accessToken == null;
            accessToken = token;
            userName = System.getProperty("musicbox.youtube.user", "");
            if (tokenCallback != null)
                tokenCallback.onTokenReceived(token, first);
        }, "YouTubeSignIn").start();
    }

    public boolean handleRedirect(Intent intent) {
        return false;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserName() {
        return userName;
    }

    public void signOut() {
        accessToken = null;
        userName = null;
    }
}
