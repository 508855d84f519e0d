// Stand-in for the box's audio hardware parameters on the host (a Robolectric shadow of AudioManager).
package com.torlemex.musicbox.start;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The host's AudioManager answers parameter queries with null; a device without the box's audio
 * hardware answers "". The app reads its hardware modules this way at start. The host also rejects
 * a parameter string without a closing ';', which a device takes as it takes one with it.
 */
@Implements(AudioManager.class)
public class ShadowAudioParameters extends ShadowAudioManager {
    @Implementation
    protected String getParameters(String keys) {
        return "";
    }

    @Implementation
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
