// Stand-in for the Spotify Android player SDK (not served): the player that Spotify.getPlayer hands out.
package com.spotify.sdk.android.player;

public abstract class SpotifyPlayer implements Player {
    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);
        void onError(Throwable error);
    }

    public static class Builder {
        public Builder(Config config) {
        }

        public Builder setAudioController(AudioController controller) {
            return this;
        }
    }
}
