// Stand-in for the Spotify Android player SDK (not served). The SDK's native player can't be had here, so starting a player reports an error.
package com.spotify.sdk.android.player;

public final class Spotify {
    private Spotify() {}

    public static void getPlayer(SpotifyPlayer.Builder builder, Object owner, SpotifyPlayer.InitializationObserver observer) {
        observer.onError(new UnsupportedOperationException("Spotify player SDK not available"));
    }

    public static void destroyPlayer(Object owner) {
    }
}
