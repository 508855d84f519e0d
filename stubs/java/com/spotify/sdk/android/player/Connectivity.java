// Stand-in for the Spotify Android player SDK (not served).
package com.spotify.sdk.android.player;

public enum Connectivity { WIRED }
