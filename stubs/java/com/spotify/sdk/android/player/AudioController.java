// Stand-in for the Spotify Android player SDK (not served): receives the decoded audio.
package com.spotify.sdk.android.player;

public interface AudioController {
    int onAudioDataDelivered(short[] samples, int sampleCount, int sampleRate, int channels);
    void onAudioFlush();
    void onAudioPaused();
    void onAudioResumed();
    void start();
    void stop();
}
