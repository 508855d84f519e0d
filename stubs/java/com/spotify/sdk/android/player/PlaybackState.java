// Stand-in for the Spotify Android player SDK (not served).
package com.spotify.sdk.android.player;

public class PlaybackState {
    public long positionMs;
}
