// Stand-in for the Spotify Android player SDK (not served): player settings.
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    public enum DeviceType { AVR }

    public Config(Context context, String accessToken, String clientId, DeviceType deviceType) {
    }
}
