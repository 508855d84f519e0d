// Stand-in for the YouTube Android Player API (not served): the player and its listeners, with the
// member names the app calls. No player is ever handed out, as the YouTube service is missing.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    enum ErrorReason {
        NOT_PLAYABLE, UNAUTHORIZED_OVERLAY, UNKNOWN
    }

    /** Playback events: buffering, paused, playing, stopped, seek. */
    interface e_3 {
        void a(boolean buffering);
        void c();
        void g();
        void k();
        void onSeekTo(int millis);
    }

    /** Player state: ad started, loaded, video started, video ended, loading, error. */
    interface d_2 {
        void b();
        void onLoaded(String videoId);
        void f();
        void h();
        void i();
        void onError(ErrorReason reason);
    }

    /** Full screen changes. */
    interface b_2 {
        void d(boolean fullscreen);
    }

    void x(e_3 listener);
    void f(d_2 listener);
    void u(b_2 listener);
    void k(String videoId, int startMillis);
    void h(String videoId);
    void z(String videoIds, int startMillis);
    void e(boolean fullscreen);
    void g(boolean showFullscreenButton);
    void o(int millis);
    int A();
    int a();
    void play();
    void pause();
}
