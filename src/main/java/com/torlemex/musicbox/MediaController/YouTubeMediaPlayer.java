/*
 * Adapts a YouTubePlayer handle to the app's playback controls. setPlayer stores the handle and
 * Activity and passes this object to the handle's x, f and u; commands then run on the Activity's
 * UI thread. prepareTrack cues a channel's video id, startPlayback starts it after a delay, and
 * pausePlayback, stopPlayback and seekTo forward later commands. The overridden callbacks update
 * the playing, paused, loaded and ad flags and report to the PlaybackEventListener. While released
 * is set by resetPlayer, commands and several callbacks do nothing until setPlayer or prepareTrack
 * clear it.
 */
package com.torlemex.musicbox.MediaController;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.channel.Channel;
import com.google.android.youtube.player.YouTubePlayer;

public class YouTubeMediaPlayer implements YouTubePlayer.e_3,
        YouTubePlayer.d_2, YouTubePlayer.b_2 {

    private static final String TAG = "MediaPlayerYouTube";
    /**
     * Receives the codes from the callbacks; while null, events are only logged.
     */
    private PlaybackEventListener queryTask = null;
    private YouTubePlayer youTubePlayer;
    private String currentVideoId;
    /**
     * Video id last cut from a channel uri; startPlayback hands it to z and onLoaded matches
     * against it.
     */
    private String currentTrack = null;
    /**
     * Set by markSeekPending and cleared by the next startPlayback run, which chooses z over
     * play() and waits 2000 ms instead of 100.
     */
    private boolean seekPending = false;
    private boolean playing;
    private boolean paused;
    private boolean adPlaying = false;
    private boolean idle = true;
    /**
     * True after resetPlayer; it makes isPlayerReady false even though the handle is kept.
     */
    private boolean released;
    private boolean loaded;
    private boolean fullscreen;
    private Activity activity;
    /**
     * Held until the UI-thread runnable in cueTrack uses it, then reset to 0; it is multiplied by
     * 1000 when passed to k.
     */
    private int jumpToPosition;

    public interface PlaybackCallback {
        public void onPlaybackFinished();
    }

    public void setQueryTask(PlaybackEventListener queryTask) {
        this.queryTask = queryTask;
    }

    public YouTubeMediaPlayer() {
    }

    private void cueTrack(Channel channel, int position) {
        if (channel == null) return;
        // Zero or negative positions leave any earlier pending value in place, so it may still be
        // used by this cue.
        if (position > 0) jumpToPosition = position;
        String uri = channel.getUri();
        Log.v(TAG, "uri: " + uri);
        // For "yt:abc" the colon is at 2 and the id is "abc"; with no colon indexOf gives -1 and
        // the whole uri is kept.
        int i = uri.indexOf(':');
        final String videoId = uri.substring(i + 1);
        currentTrack = videoId;
        Log.v(TAG, "prepareTrack: " + videoId + " jumpToPosition: " + jumpToPosition);
        activity.runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       // Readiness is checked again on the UI thread because the
                                       // player can be released between posting and running.
                                       if (isPlayerReady()) {
                                           if (jumpToPosition > 0) {
                                               youTubePlayer.k(videoId, jumpToPosition * 1000);
                                               jumpToPosition = 0;
                                           }
                                           else
                                               youTubePlayer.h(videoId);
                                       }
                                   }
                               }
        );
    }

    /**
     * Passes null to the same three methods setPlayer passed this object to, and drops the handle;
     * released is left as it was and playbackDone is only logged.
     */
    public void releasePlayer(boolean playbackDone) {
        if (youTubePlayer != null) {
            Log.v(TAG, "releasePlayer: " + playbackDone);
            youTubePlayer.x(null);
            youTubePlayer.f(null);
            youTubePlayer.u(null);
            // Calls e(false) only when d last reported true.
            if (fullscreen == true)
                youTubePlayer.e(false);
            paused = false;
            playing = false;
            youTubePlayer = null;
        }
    }

    public void markSeekPending() {
        // On a missing or released player the request is dropped, so the next startPlayback calls
        // play().
        if (isPlayerReady()) seekPending = true;
    }

    /**
     * Keeps the handle so prepareTrack can reuse it by clearing released.
     */
    public void resetPlayer() {
        Log.v(TAG, "Reset YouTubePlayer: " + youTubePlayer);
        if (youTubePlayer == null)
            return;
        released = true;
        playing = false;
        paused = false;
    }

    public void seekTo(final int millis) {
        if (!isPlayerReady()) return;
        // Multiplies by 1000 before calling o, so 45 becomes 45000.
        final int pos = (millis * 1000);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isPlayerReady())
                    youTubePlayer.o(pos);
            }
        });
    }

    /**
     * A null handle is ignored and all earlier state, including activity, stays; the handle must
     * be stored before the x, f and u calls use it.
     */
    public void setPlayer(YouTubePlayer playerhandle, Activity activity) {

        if (playerhandle != null) {
            Log.v(TAG, "MediaPlayerYouTube set");
            this.youTubePlayer = playerhandle;
            released = false;
            youTubePlayer.x(this);
            youTubePlayer.f(this);
            youTubePlayer.u(this);
            youTubePlayer.g(false);
            this.activity = activity;
            idle = false;
        }
    }

    public void startPlayback() {
        Log.v(TAG, "Start YouTubePlayer: " + youTubePlayer);
        // Needs the Activity from setPlayer; the delay is chosen now but readiness is checked
        // again when the runnable runs.
        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isPlayerReady()) {
                                        int duration = youTubePlayer.A();
                                        Log.v(TAG, "Loaded Duration: " + duration);
                                        int pos = youTubePlayer.a();
                                        Log.v(TAG, "track: " + currentTrack + ", pos: " + pos);
                                        // Uses the position read from a() just above as the second
                                        // argument to z.
                                        if (seekPending)
                                            youTubePlayer.z(currentTrack, pos);
                                        else
                                            youTubePlayer.play();
                                        // Cleared on both branches so one mark affects only one
                                        // start.
                                        seekPending = false;
                                    } else
                                        Log.v(TAG, "start: null YouTubePlayer");
                                }
                            }
                , ((isPlayerReady() && !seekPending) ? 100 : 2000)
        );
    }

    /**
     * Unlike pausePlayback, this posts even when playing is false.
     */
    public void stopPlayback() {
        Log.v(TAG, "Stop YouTubePlayer");
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isPlayerReady()) {
                    youTubePlayer.pause();
                }
            }
        });
    }

    public int getCurrentPosition() {
        if (!isPlayerReady()) return 0;
        // Integer division drops the remainder, so 90500 becomes 90; 0 when not ready.
        return youTubePlayer.a() / 1000;
    }

    public int getDuration() {
        if (!isPlayerReady()) return 0;
        return youTubePlayer.A() / 1000;
    }

    public boolean isPlaying() {
        if (isPlayerReady())
            return playing;
        return false;
    }

    public boolean isPlayerReady() {
        // Both a handle and a cleared released flag are needed.
        return (youTubePlayer != null && released == false);
    }

    public void pausePlayback() {
        if (!isPlayerReady()) return;
        // Nothing is posted unless g has marked playback as playing.
        if (!playing) return;
        Log.v(TAG, "Pause YouTubePLayer");
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isPlayerReady()) {
                    youTubePlayer.pause();
                }
            }
        });
    }

    public void prepareTrack(Channel channel, int posMsec) {
        // Cleared first so a player marked by resetPlayer can take a new track; a null handle
        // still stops here.
        released = false;
        if (!isPlayerReady()) {
            Log.v(TAG, "prepareTrack: Null player handle");
            return;
        }
        cueTrack(channel, posMsec);
    }

    @Override
    public void a(boolean buffering) {
        if (buffering) {
            Log.v(TAG, "onBuffering started");
            // Briefly wake the screen when buffering starts
            PowerManager powerManager = (PowerManager) (MusicBoxApplication.getAppContext().getSystemService(Context.POWER_SERVICE));
            // The lock is released right after acquiring, so only the wake-up and ON_AFTER_RELEASE
            // effects remain.
            PowerManager.WakeLock wakelock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ScreenOn");
            wakelock.acquire();
            wakelock.release();
        } else {
            Log.v(TAG, "onBuffering finished");
        }
    }

    @Override
    public void b() {
        Log.v(TAG, "Ad started");
        adPlaying = true;
    }

    @Override
    public void c() {
        Log.v(TAG, "onPause");
        // The non-short-circuit | evaluates all three flags; any of them true means nothing
        // changes and nothing is reported.
        if (released | paused | !playing) {
            Log.v(TAG, "Already paused or stopped");
            return;
        }

        playing = false;
        // Passes 2, the same code k sends when it marks a playing track as paused.
        paused = true;
        if (queryTask != null)
            queryTask.onBufferChanged(2);
    }

    @Override
    public void d(boolean fullscreen) {
        Log.v(TAG, "onFullscreen: " + fullscreen);
        this.fullscreen = fullscreen;
    }

    @Override
    public void onLoaded(String videoId) {
        Log.v(TAG, "onLoaded: " + videoId);
        if (released) {
            return;
        }

        currentVideoId = videoId;
        loaded = true;
        // Reports only when the loaded id is part of currentTrack, e.g. currentTrack "abc" and
        // videoId "abc" gives onDurationChanged(0).
        if (queryTask != null && videoId != null && currentTrack != null && currentTrack.contains(videoId))
            queryTask.onDurationChanged(0);
    }

    public String getCurrentVideoId() {
        return currentVideoId;
    }

    @Override
    public void f() {
        Log.v(TAG, "onVideo playback started: " + getCurrentVideoId());
        if (released) {
            return;
        }
        // Nothing is reported after i has cleared the id until onLoaded sets one again.
        if (currentVideoId != null) {
            if (queryTask != null)
                queryTask.onBufferChanged(7);
        }
    }

    @Override
    public void g() {
        Log.v(TAG, "onPlaying");
        if (released) {
            return;
        }
        // These flags decide whether pausePlayback, c and k act.
        playing = true;
        paused = false;
       if (queryTask != null)
           queryTask.onBufferChanged(4);
    }

    @Override
    public void h() {
        Log.v(TAG, "onVideo playback stopped: " + getCurrentVideoId());
        if (released) {
            return;
        }
        if (queryTask != null)
            queryTask.onBufferChanged(6);
    }

    @Override
    public void i() {
        Log.v(TAG, "onLoading!!");
        // Clearing the id stops f from reporting until onLoaded runs.
        this.loaded = false;
        this.currentVideoId = null;
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason e) {
        Log.e(TAG, "YouTubeError: " + e);
        // These two reasons only log; any other reason drops the handle through releasePlayer.
        if (e.equals(YouTubePlayer.ErrorReason.NOT_PLAYABLE))
            return;
        if (e.equals(YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY))
            return;
        releasePlayer(false);
    }

    @Override
    public void k() {
        Log.v(TAG, "onStopped: " + released + " isPlaying: " + playing + " isPaused:" + paused);
        if (released) {
            return;
        }
        // With a listener, playing true and no ad, this reports 2 and sets paused; otherwise
        // paused ends false, and both playing and adPlaying are always cleared.
        if (queryTask != null && playing && !adPlaying) {
            paused = true;
            queryTask.onBufferChanged(2);
        } else
            paused = false;
        playing = false;
        adPlaying = false;
    }

    @Override
    public void onSeekTo(int i) {
        Log.v(TAG, "onSeek: " + i);
    }

}
