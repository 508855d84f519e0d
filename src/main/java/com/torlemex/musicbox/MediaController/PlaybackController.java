/*
 * Runs local media playback as a process-wide singleton and publishes every state change to
 * Observable observers as PlayerEvent2 objects. A track enters through playTrack or playTrackAt
 * and then goes to prepareTrack. Depending on its type, prepareTrack marks it playing at once,
 * starts a background URL lookup, waits for a video surface or a YouTube player, or calls
 * prepareDataSource directly. The prepared callbacks (onPrepared for MediaPlayer,
 * onDurationChanged for the Spotify and YouTube wrappers) then call startPlayback. ProgressThread
 * emits time updates and a CueEvent near the end of a track; the resulting cueNextTrack preloads
 * the second MediaPlayer, and onCompletion swaps the two players. The flags preparing, prepared,
 * playing, lookupPending and nextQueued are shared by callbacks, timers and worker threads, which
 * compare preparedTrack with currentTrack to detect a track change that happened while they were
 * working.
 */
package com.torlemex.musicbox.MediaController;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.mediarouter.media.MediaRouter;

import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.Config.MasterConfig;
import com.torlemex.musicbox.Config.XmlConfig;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.ModuleConfig;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.NowPlaying.NowPlayingYouTubeFragment;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RecorderService;
import com.torlemex.musicbox.VideoSurface.VideoSurfaceView;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.InputChannel;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.TransportControl;
import com.torlemex.musicbox.channel.RadioChannel;
import com.torlemex.musicbox.externalServices.CredentialsManager;
import com.torlemex.musicbox.externalServices.Qobuz.QobuzClient;
import com.torlemex.musicbox.externalServices.Qobuz.data.TrackFileUrl;
import com.torlemex.musicbox.externalServices.Spotify.SpotifyClient;
import com.torlemex.musicbox.externalServices.Tidal.TidalClient;
import com.torlemex.musicbox.player.TrackDetails;
import com.torlemex.musicbox.player.events.AudioRouteEvent;
import com.torlemex.musicbox.player.events.CueEvent;
import com.torlemex.musicbox.player.events.DurationEvent;
import com.torlemex.musicbox.player.events.MuteChangedEvent;
import com.torlemex.musicbox.player.events.PlayEvent;
import com.torlemex.musicbox.player.events.PlayerEvent2;
import com.torlemex.musicbox.player.events.PlayingTrackIdEvent;
import com.torlemex.musicbox.player.events.StatusChangedEvent;
import com.torlemex.musicbox.player.events.StopEvent;
import com.torlemex.musicbox.player.events.StoppedEvent;
import com.torlemex.musicbox.player.events.TimeUpdatedEvent;
import com.torlemex.musicbox.player.events.TrackChangedEvent;
import com.torlemex.musicbox.player.events.TrackDetailsEvent;
import com.torlemex.musicbox.player.events.VolumeChangedEvent;
import com.torlemex.musicbox.providers.RadioUrlResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener for both MediaPlayer instances and as the PlaybackEventListener of the
 * Spotify and YouTube wrappers, so every engine reports back into the same flag set. Besides
 * playback, the class builds key=value parameter strings for AudioManager.setParameters and sends
 * intents to RecorderService. Both are gated on Build.BOARD, so the hardware calls do nothing on
 * other boards.
 */
@SuppressLint("DefaultLocale")
public class PlaybackController extends Observable implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener,
        PlaybackEventListener {
    /**
     * Created lazily by getInstance and set back to null by cleanUp, so the next getInstance call
     * builds a fresh controller with new players and a new progress thread.
     */
    private static PlaybackController instance;
    public static final String ACTION_STREAM = "com.torlemex.musicbox.mediacontroller.action.GNSTREAM";
    private final int unsetValue = Integer.MIN_VALUE;
    private static final String LOG_TAG = "MediaController";
    private AudioManager audioManager = null;
    /**
     * Kept at 99 until the constructor reads the stream maximum. While it equals 99, setVolume and
     * getVolume pass the 0..99 scale through unchanged.
     */
    private int maxVolume = 99;
    private Context context;
    private boolean muted;
    /**
     * A value of 0 means local playback. startPlayback, pausePlayback and stopPlayback do nothing
     * for any other value, so the external-input path cannot drive the media players.
     */
    private int sourceType = 0;
    private GainListener gainListener = null;
    private SurfaceHolder surfaceHolder = null;
    private VideoSurfaceView videoSurface = null;
    /**
     * currentTrack is the track most recently requested. preparedTrack is the track whose
     * preparation is in flight; when an asynchronous step finishes and the two differ, the step
     * calls prepareTrack again instead of starting playback.
     */
    private Channel currentTrack = null;
    private Channel nextTrack = null;
    private Channel preparedTrack = null;
    /**
     * Holds the URL actually handed to the MediaPlayer. onPrepared and onCompletion probe metadata
     * only when the track URI equals this path, which means the URI was played directly rather
     * than resolved by a lookup.
     */
    private String currentDataPath = null;
    private String nextDataPath = null;
    private TrackDetails currentTrackDetails = null;
    private TrackDetails nextTrackDetails = null;
    private Thread progressThread = null;
    private Thread lookupThread = null;
    /**
     * Lets setExternalSource start a new source track only when the selected input index changes.
     */
    private int lastSourceIndex = 0;
    private Timer mainTimer = null;
    private Timer prepareTimer = null;
    private Timer youtubeTimer = null;
    /**
     * Default 16:9 video size, replaced by onVideoSizeChanged and used by updateSurfaceSize for
     * letterboxing.
     */
    private int videoWidth = 1920;
    private int videoHeight = 1080;
    /**
     * Last position in seconds that was published in a TimeUpdatedEvent. For an InputChannel it
     * holds the value given to seekTo, and getPosition adds 1 to it; otherwise ProgressThread
     * refreshes it each second. Starting at -1 forces the first comparison to differ.
     */
    private int position = -1;
    /**
     * A one-shot seek in seconds, applied in onPrepared and then reset to 0.
     */
    private int startPosition = 0;
    private VolumeObserver volumeObserver = null;
    /**
     * Route 0 is used on boards other than PLATO and NUCLEUS, 1 sends audio to the speakers and 2
     * sends it to HDMI. setRoute treats any value other than 2 as speakers.
     */
    private int route;
    private boolean hdmiConnected;
    private boolean audioToHdmi;
    /**
     * Forces ProgressThread to publish one position update after a seek even when nothing is
     * playing.
     */
    private boolean seekPending;
    private SpotifyMediaPlayer spotifyPlayer;
    private boolean spotifyActive = false;
    private YouTubeMediaPlayer youtubePlayer = null;
    private boolean youtubeActive = false;
    /**
     * Set by saveYouTubePosition and consumed by setYouTubePlayer, which re-prepares
     * savedYouTubeTrack at savedYouTubePosition when a new YouTube player arrives.
     */
    private boolean youtubeRestorePending = false;
    private int savedYouTubePosition;
    private Channel savedYouTubeTrack;
    /**
     * Once set by setYouTubePlayer, it stops onDurationChanged from calling startPlayback on the
     * next successful preparation; it is then cleared.
     */
    private boolean wasRestored = false;
    private boolean dormant;
    /**
     * Records that lifecycleOnPause paused YouTube, so the next togglePause does not count as a
     * user pause.
     */
    private boolean pausedByLifecycle = false;
    ComponentName mediaButtonComponent;
    /**
     * Two MediaPlayer instances that alternate roles. currentPlayer and nextPlayer each point at
     * one of them, onCompletion swaps the pointers after a gapless hand-off, and onError recreates
     * whichever instance died.
     */
    private MediaPlayer playerA;
    private MediaPlayer playerB;
    private MediaPlayer currentPlayer;
    private MediaPlayer nextPlayer;
    private XmlConfig config;
    private MasterConfig mediaConfig;
    /**
     * A user pause. It blocks the automatic restarts in setVideoSurface, lifecycleOnResume and
     * setRoute until startPlayback clears it.
     */
    private boolean pauseRequested;
    private boolean surfaceWaiting;
    private boolean youtubeWaiting;
    private boolean youtubeReady;
    private boolean playing;
    private boolean prepared;
    /**
     * While true, prepareTrack refuses to start another preparation. It is cleared by the prepared
     * callbacks, the timeout tasks, errors and a failed lookup, and each of these then re-checks
     * currentTrack.
     */
    private boolean preparing;
    /**
     * Set by PrepareTimeoutTask so that a later onCompletion or onError still takes the
     * preparation branch after preparing has already been cleared.
     */
    private boolean prepareFailed;
    /**
     * A lookup thread uses its result only if this is still true when it finishes. onCompletion,
     * onError and PrepareTimeoutTask clear it and interrupt the thread to abandon the lookup.
     */
    private boolean lookupPending;
    /**
     * nextQueued means the next track is attached, either linked through setNextMediaPlayer or
     * reported prepared by the Spotify player. nextCueing means a CueEvent was sent and not yet
     * resolved; it stops ProgressThread from sending another CueEvent every second.
     */
    private boolean nextQueued;
    private boolean nextCueing;
    private boolean recordActive;
    private MainActivity.NavDrawerPosition mediaSource;
    /**
     * Indexed by input number 0 to 8 and used by sourceSelectParams when module 0 is fitted. For
     * example, index 3 selects "Source Select=Analog2" with the analog output switch, and index 0
     * selects no source.
     */
    public static String[] sourceSelectNames = {
            "Analog-Digital Output Switch=Digital;Source Select=None",
            "Analog-Digital Output Switch=Analog;Source Select=Phono",
            "Analog-Digital Output Switch=Analog;Source Select=Analog1",
            "Analog-Digital Output Switch=Analog;Source Select=Analog2",
            "Analog-Digital Output Switch=Analog;Source Select=Analog3",
            "Analog-Digital Output Switch=Digital;Source Select=Digital1",
            "Analog-Digital Output Switch=Digital;Source Select=Digital2",
            "Analog-Digital Output Switch=Digital;Source Select=Digital3",
            "Analog-Digital Output Switch=Digital;Source Select=Digital4",
    };

    /**
     * Has the same source order as sourceSelectNames, but every entry sets the output switch to
     * Digital. sourceSelectParams uses this table when module 0 is not fitted.
     */
    public static String[] sourceSelectNamesAlt = {
            "Analog-Digital Output Switch=Digital;Source Select=None",
            "Analog-Digital Output Switch=Digital;Source Select=Phono",
            "Analog-Digital Output Switch=Digital;Source Select=Analog1",
            "Analog-Digital Output Switch=Digital;Source Select=Analog2",
            "Analog-Digital Output Switch=Digital;Source Select=Analog3",
            "Analog-Digital Output Switch=Digital;Source Select=Digital1",
            "Analog-Digital Output Switch=Digital;Source Select=Digital2",
            "Analog-Digital Output Switch=Digital;Source Select=Digital3",
            "Analog-Digital Output Switch=Digital;Source Select=Digital4",
    };
    private PlaybackCallback sourceCallback;
    private VideoStateListener videoListener;
    private TrackStateCallback playbackListener;

    /**
     * Reads the settings, registers the media button receiver, and builds the two players with
     * playerA as current. It then applies the board-dependent route and reads the current HDMI
     * state, sets volume limit 0, starts the progress loop and begins watching system settings.
     */
    private PlaybackController() {
        this.context = MusicBoxApplication.getAppContext();
        config = XmlConfig.getInstance();
        mediaConfig = config.getSettings();
        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            maxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mediaButtonComponent = new ComponentName(context.getPackageName(),
                    MediaRemoteControlReceiver.class.getName());
            audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
            Log.v(LOG_TAG, "Registered broadcast receiver");
        }
        Log.v(LOG_TAG, "**Constructor**");
        playerA = createPlayer(playerA);
        playerB = createPlayer(playerB);
        currentPlayer = playerA;
        nextPlayer = playerB;
        pauseRequested = false;
        surfaceWaiting = false;
        youtubeWaiting = false;
        youtubeReady = false;
        playing = false;
        prepared = false;
        preparing = false;
        prepareFailed = false;
        lookupPending = false;
        nextQueued = false;
        nextCueing = false;
        recordActive = false;
        mediaSource = null;
        // Only these two boards have a configurable route, taken from the saved HDMI setting.
        // Other boards get route 0, and setRoute forces it back to 0 for them anyway.
        if (Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS"))
            route = mediaConfig.getRouteAudioToHdmi() ? 2 : 1;
        else
            route = 0;
        Log.d(LOG_TAG, "MediaController: board " + Build.BOARD + ", route " + route);
        setRoute(route);
        // Reads the display route once at start-up so hdmiConnected and audioToHdmi are valid
        // before any route event arrives.
        onMediaRouteChanged(MediaRouter.getInstance(context));
        applyDefaultVolumeLimit();
        // Runs until cleanUp interrupts it, so it also ticks while nothing is playing.
        progressThread = new ProgressThread();
        progressThread.start();
        mainTimer = new Timer();
        // The Handler binds to the constructing thread's Looper, so onChange runs there.
        // Registering on Settings.System with descendants set reports every system-setting change,
        // which is why VolumeObserver filters on the volume value.
        volumeObserver = new VolumeObserver(new Handler());
        context.getApplicationContext()
                .getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true,
                        volumeObserver);
    }

    /**
     * The argument is overwritten. The method always returns a new player bound to this
     * controller's prepared, completion, error and info listeners. The video-size listener is
     * added later, in prepareDataSource, and only for video tracks.
     */
    private MediaPlayer createPlayer(MediaPlayer player) {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(PlaybackController.this);
        player.setOnCompletionListener(PlaybackController.this);
        player.setOnErrorListener(PlaybackController.this);
        player.setOnInfoListener(PlaybackController.this);
        return player;

    }


    /**
     * Takes a full wake lock with ACQUIRE_CAUSES_WAKEUP and releases it at once. The effect is to
     * switch the screen on, and ON_AFTER_RELEASE keeps it on for the usual timeout after the
     * release.
     */
    private void acquireScreenWake() {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "ScreenOn");
        wl.acquire();
        // and release...
        wl.release();
    }


    /**
     * Acts only for local playback. The argument can only raise pauseRequested, never clear it;
     * only startPlayback clears it. Observers get "Paused" before the engine is paused. The native
     * player is left alone while preparing, because MediaPlayer rejects pause() in that state.
     */
    private void pausePlayback(boolean pauseRequested) {
        Log.v(LOG_TAG, "*Pause* " + pauseRequested);
        if (currentPlayer != null && sourceType == 0) {
            if (!this.pauseRequested)
                this.pauseRequested = pauseRequested;
            playing = false;
            notifyPlayState("Paused");
            if (isSpotifyEnabled()) {
                spotifyPlayer.pausePlayback();
            } else if (isYouTubeActive()) {
                youtubePlayer.pausePlayback();
            } else {
                if (!preparing) {
                    currentPlayer.pause();
                } else {
                    Log.w(LOG_TAG, "pause while preparing");
                }
            }
            // Qobuz play time is accumulated at the pause position so that the session totals stay
            // correct.
            if (currentTrack != null && currentTrack.getUri() != null &&
                    currentTrack.getUri().startsWith("qobuz")) {
                QobuzClient.getInstance().accumulatePlayTime(currentTrack.getUri(), getPosition());
            }
        }
    }

    /**
     * Returns seconds from the cached details, or 0 when there are none. ProgressThread's cue
     * check needs a duration above 0, so a track with no details is never cued.
     */
    private int getDuration() {
        int duration = 0;
        if (currentTrackDetails != null) {
            duration = (int) currentTrackDetails.getDuration();
        }
        return duration;
    }

    /**
     * YouTube URIs always give false here, so the MediaPlayer surface handling is never applied to
     * them. Other tracks count as video only when their UPnP class starts with
     * object.item.videoItem.
     */
    private boolean isVideoTrack() {
        if (currentTrack != null) {
            if (!currentTrack.getUri().startsWith("youtube")) {
                return currentTrack.getUpnpClass() != null
                        && currentTrack.getUpnpClass().startsWith("object.item.videoItem");
            }
        }
        return false;
    }

    /**
     * Fits the video into the surface frame, preferring the view's initial frame and falling back
     * to the holder's frame. It first scales to the frame width and then shrinks to the frame
     * height if needed. For example, 640x480 in a 1920x1080 frame becomes 1920x1440, which is too
     * tall, so it becomes 1440x1080. A 1920x1080 video in a 1280x1024 frame becomes 1280x720.
     */
    private void updateSurfaceSize() {
        if (videoSurface != null) {
            Rect initialFrame = videoSurface.getInitialFrame();
            if (initialFrame == null) {
                Log.v(LOG_TAG, "initialFrame is null");
                if (surfaceHolder != null) {
                    initialFrame = surfaceHolder.getSurfaceFrame();
                }
            }
            if (initialFrame != null) {
                if (initialFrame.width() != 0 && initialFrame.height() != 0) {
                    int newWidth = videoWidth;
                    int newHeight = videoHeight;
                    if (newWidth != initialFrame.width()) {
                        newHeight = (newHeight * initialFrame.width()) / newWidth;
                        newWidth = initialFrame.width();
                    }
                    if (newHeight > initialFrame.height()) {
                        newWidth = (newWidth * initialFrame.height()) / newHeight;
                        newHeight = initialFrame.height();
                    }
                    Log.w(LOG_TAG, "SurfaceSize to video: " + newWidth + " " + newHeight);
                    surfaceHolder.setFixedSize(newWidth, newHeight);
                }
            }
        }
    }

    /**
     * Builds initial details from the channel metadata before anything is probed. Duration is
     * rounded to seconds, so 125499 ms becomes 125 and 125500 ms becomes 126, and the bitrate is
     * reported in kbit/s. Inputs, images, radio and Spotify override some fields, and for radio
     * the duration becomes 0, which disables cueing.
     */
    private TrackDetails createTrackDetails(Channel track) {
        if (track == null) {
            Log.w(LOG_TAG, "createTrackDetailsFromTrack: called with null");
            return null;
        }
        long duration = (track.getDurationMs() + 500L) / 1000L;
        long bitDepth = track.getBitDepth();
        long sampleRate = track.getSampleRate();
        long bitrate = track.getBitrate() / 1000;
        String codec = track.getMimeType();
        if (track instanceof InputChannel) {
            codec = "audio/flac";
        } else if (track.getMimeType() != null && track.getMimeType().startsWith("image/")) {
            bitDepth = 24;
            bitrate = 20000;
            sampleRate = 96000;
        } else if (track instanceof RadioChannel) {
            duration = 0;
            bitDepth = 16;
            codec = "audio/mpeg";
            sampleRate = 44100;
        } else if (track.getUri() != null &&
                track.getUri().startsWith("spotify")) {
            bitrate = SpotifyClient.getBitrateValue() / 1000;
        }
        TrackDetails trackDetails = new TrackDetails();
        trackDetails.setDuration(duration);
        trackDetails.setBitDepth(bitDepth);
        trackDetails.setBitrate(bitrate);
        trackDetails.setCodec(codec);
        trackDetails.setSampleRate(sampleRate);
        return trackDetails;
    }


    private boolean isSpotifyEnabled() {
        return (spotifyPlayer != null && spotifyActive);
    }

    private boolean isYouTubeActive() {
        return (youtubePlayer != null && youtubeActive);
    }

    /**
     * The messages used by this class are "Playing", "Paused", "Buffering" and "Stopped".
     */
    public void notifyPlayState(String message) {
        StatusChangedEvent statusChangedEvent = new StatusChangedEvent();
        statusChangedEvent.setMessage(message);
        notifyEvent(statusChangedEvent);
    }

    /**
     * setChanged is required, because Observable.notifyObservers does nothing unless the changed
     * flag is set. Observers run on whichever thread raised the event, including timer and lookup
     * threads.
     */
    public void notifyEvent(PlayerEvent2 event) {
        setChanged();
        notifyObservers(event);
    }

    /**
     * Starts preparation of currentTrack and chooses how to load it by track type and URI prefix.
     * The synchronized check-and-set lets only one preparation run at a time. A call made during
     * preparation returns at once, and the newer currentTrack is picked up when the running
     * preparation finishes and finds that preparedTrack differs.
     */
    private void prepareTrack() {
        synchronized (this) {
            if (!preparing)
                preparing = true;
            else {
                Log.i(LOG_TAG, "prepareTrack: isPreparing - wait to prepare " + currentTrack.getTitle());
                return;
            }
        }
        if (currentTrack == null) {
            Log.i(LOG_TAG, "prepareTrack: null");
            return;
        }
        preparedTrack = currentTrack;
        if (playing) {
            playing = false;
            Log.i(LOG_TAG, "playThis: isPlaying");
        }
        prepared = false;
        prepareFailed = false;
        boolean isVideoTrack = isVideoTrack();
        // Detaching the display and resetting the player returns it to the idle state, so
        // setDataSource can be called again whatever state the previous track left it in.
        if (surfaceHolder != null)
            currentPlayer.setScreenOnWhilePlaying(false);
        currentPlayer.setDisplay(null);
        // Tells the gain listener whether the new track is video before loading begins.
        if (gainListener != null) {
            gainListener.onGainChanged(isVideoTrack);
        }
        currentPlayer.reset();
        // Leaving the Spotify or YouTube engine stops it and clears its active flag, so later
        // start, pause, seek and stop calls go to the MediaPlayer instead.
        if (isSpotifyEnabled()) {
            if (currentTrack.getUri() != null &&
                    !currentTrack.getUri().startsWith("spotify")) {
                resetSpotifyPlayer();
            }
        }
        if (isYouTubeActive()) {
            if (currentTrack.getUri() != null &&
                    !currentTrack.getUri().startsWith("youtube")) {
                resetYouTubePlayer();
            }
        }
        // Any queued or cueing next track belonged to the previous track and is dropped.
        nextQueued = false;
        nextCueing = false;
        Log.i(LOG_TAG, "prepareTrack: preparing track " + currentTrack.getTitle());
        // Observers get metadata-based details at once; a lookup or TrackDetailsThread may refine
        // them later.
        currentTrackDetails = createTrackDetails(currentTrack);
        updateTrackInfo();
        Log.v(LOG_TAG, "prepareTrack: URI: " + currentTrack.getUri());
        // External inputs need no player: the track is reported as playing at once and preparing
        // is released.
        if (currentTrack instanceof InputChannel) {
            Log.i(LOG_TAG, "playThis: Input");
            playing = true;
            currentDataPath = null;
            notifyPlayState("Playing");
            preparing = false;
        } else {
            if (currentTrack.getMimeType() != null && currentTrack.getMimeType().startsWith("image/")) {
                Log.i(LOG_TAG, "playThis: Image");
                playing = true;
                currentDataPath = null;
                notifyPlayState("Playing");
                launchNowPlaying();
                preparing = false;
            } else {
                // Radio, Tidal, Qobuz and Spotify all need network calls to obtain a stream, so
                // the state is set to Buffering and a TrackLookupThread continues the preparation.
                // preparing stays true until that thread or a timeout ends it.
                if (currentTrack instanceof RadioChannel) {
                    Log.i(LOG_TAG, "playThis: Radio");
                    lookupPending = true;
                    Log.i(LOG_TAG, "waiting for streamUrl");
                    notifyPlayState("Buffering");
                    lookupThread = new TrackLookupThread(currentTrack);
                    lookupThread.start();
                } else {
                    if (currentTrack.getUri().startsWith("tidal")) {
                        Log.i(LOG_TAG, "playThis: Tidal");
                        lookupPending = true;
                        Log.i(LOG_TAG, "waiting for streamUrl");
                        notifyPlayState("Buffering");
                        lookupThread = new TrackLookupThread(currentTrack);
                        lookupThread.start();
                    } else {
                        if (currentTrack.getUri().startsWith("qobuz")) {
                            Log.i(LOG_TAG, "playThis: Qobuz");
                            lookupPending = true;
                            Log.i(LOG_TAG, "waiting for streamUrl");
                            notifyPlayState("Buffering");
                            lookupThread = new TrackLookupThread(currentTrack);
                            lookupThread.start();
                        } else {
                            if (currentTrack.getUri().startsWith("spotify")) {
                                Log.i(LOG_TAG, "playThis: Spotify");
                                lookupPending = true;
                                Log.i(LOG_TAG, "waiting for streamurl");
                                notifyPlayState("Buffering");
                                lookupThread = new TrackLookupThread(currentTrack);
                                lookupThread.start();
                            } else {
                                // The YouTube player comes from the now-playing screen, so that
                                // screen is launched first. If the player is not ready, the code
                                // waits up to 5 s for setYouTubePlayer to supply one. If it is
                                // ready, the track is prepared from position 0 under the 15 s
                                // preparation timeout.
                                if (currentTrack.getUri().startsWith("youtube")) {
                                    Log.i(LOG_TAG, "playThis: YouTube");
                                    launchNowPlaying();
                                    if (youtubePlayer == null)
                                        youtubePlayer = new YouTubeMediaPlayer();
                                    if (!youtubePlayer.isPlayerReady()) {
                                        if (!youtubeWaiting) {
                                            youtubeWaiting = true;
                                            Log.i(LOG_TAG, "waiting for YouTube player");
                                            youtubeTimer = new Timer();
                                            youtubeTimer.schedule(new YouTubeTimeoutTask(),
                                                    5 * 1000);
                                        }
                                    } else {
                                        Log.v(LOG_TAG, "YouTubePlayer valid...");
                                        youtubeActive = true;
                                        prepareTimer = new Timer();
                                        prepareTimer.schedule(new PrepareTimeoutTask(),
                                                15 * 1000);
                                        Log.v(LOG_TAG, "Preparing: " + currentTrack.getUri());
                                        youtubePlayer.prepareTrack(currentTrack, 0);
                                    }
                                } else {
                                    notifyPlayState("Buffering");
                                    if (isVideoTrack) {
                                        launchNowPlaying();
                                    }
                                    // A video without a surface waits up to 5 s for
                                    // setVideoSurface, which then calls prepareDataSource itself.
                                    // If no surface comes, SurfaceTimeoutTask gives up.
                                    if (isVideoTrack && surfaceHolder == null) {
                                        surfaceWaiting = true;
                                        Log.i(LOG_TAG, "waiting for surface");
                                        mainTimer.schedule(new SurfaceTimeoutTask(), 5 * 1000);
                                    } else {
                                        // On failure only preparing is cleared. The player was
                                        // already reset by prepareDataSource, and no stop state is
                                        // published.
                                        try {
                                            prepareDataSource(currentTrack.getUri());
                                        } catch (Exception e) {
                                            Log.w(LOG_TAG, "playThis: " + e);
                                            preparing = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The intent needs FLAG_ACTIVITY_NEW_TASK because it is started from the application context
     * rather than from an Activity.
     */
    private void launchNowPlaying() {
        Intent tabsIntent = new Intent(context, MainActivity.class);
        tabsIntent.setAction(Intent.ACTION_VIEW);
        tabsIntent.putExtra("view_tab_extra", "NowPlayingFragment");
        tabsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(tabsIntent);
    }

    /**
     * Loads a URL into the current player and starts an asynchronous prepare guarded by a 15 s
     * timeout; onPrepared continues from there. It returns false without doing anything when no
     * player exists or a track is already prepared. A setDataSource failure resets the player and
     * is rethrown with the same exception type.
     */
    private boolean prepareDataSource(String requestedTread) throws Exception, IllegalStateException, IOException {
        if (currentPlayer == null) {
            return false;
        }
        if (!prepared) {
            currentDataPath = requestedTread;
            // Video output is attached before preparing so the first frame can render. The surface
            // is also kept awake.
            if (surfaceHolder != null && isVideoTrack()) {
                currentPlayer.setOnVideoSizeChangedListener(this);
                currentPlayer.setDisplay(surfaceHolder);
                currentPlayer.setScreenOnWhilePlaying(true);
                acquireScreenWake();
            }
            Log.v(LOG_TAG, "DataPath: " + requestedTread);
            try {
                currentPlayer.setDataSource(requestedTread);
            } catch (SecurityException e) {
                currentPlayer.reset();
                throw new SecurityException(e);
            } catch (IllegalStateException e) {
                currentPlayer.reset();
                throw new IllegalStateException(e);
            } catch (IOException e) {
                currentPlayer.reset();
                throw new IOException(e);
            } catch (Exception e) {
                currentPlayer.reset();
                throw new Exception(e);
            }
            prepareTimer = new Timer();
            prepareTimer.schedule(new PrepareTimeoutTask(), 15 * 1000);
            currentPlayer.prepareAsync();
            preparing = true;
        } else
            return false;
        return true;
    }

    /**
     * Preloads the URL on the idle second player. onPrepared's non-current branch then links it
     * with setNextMediaPlayer for a gapless switch. The player is reset on every call, so a later
     * cue replaces an earlier one. A null argument also unlinks the current player, and
     * onCompletion uses this to clear the finished player.
     */
    public void cueNextDataSource(String requestedTread) throws Exception, IllegalStateException, IOException {
        if (nextPlayer == null || currentPlayer == null) {
            return;
        }
        nextPlayer.reset();
        if (requestedTread == null) {
            // no next source: detach the next player from the current one
            nextQueued = false;
            nextCueing = false;
            currentPlayer.setNextMediaPlayer(null);
            return;
        }
        nextDataPath = requestedTread;
        Log.v(LOG_TAG, "Cue Next: DataPath: " + requestedTread);
        try {
            nextPlayer.setDataSource(requestedTread);
        } catch (SecurityException e) {
            nextPlayer.reset();
            throw new SecurityException(e);
        } catch (IllegalStateException e) {
            nextPlayer.reset();
            throw new IllegalStateException(e);
        } catch (IOException e) {
            nextPlayer.reset();
            throw new IOException(e);
        } catch (Exception e) {
            nextPlayer.reset();
            throw new Exception(e);
        }
        nextPlayer.prepareAsync();
    }


    /**
     * Publishes the full details and then the duration alone, in seconds.
     */
    private void updateTrackInfo() {
        if (currentTrackDetails != null) {
            TrackDetailsEvent event = new TrackDetailsEvent();
            event.setTrackDetails(currentTrackDetails);
            notifyEvent(event);
            DurationEvent durationEvent = new DurationEvent();
            durationEvent.setDuration(currentTrackDetails.getDuration());
            notifyEvent(durationEvent);
        }
    }

    /**
     * Resolves a stream URL away from the caller's thread, logging in to Tidal, Qobuz or Spotify
     * when no session exists. The result is discarded if lookupPending was cleared meanwhile.
     */
    private class TrackLookupThread extends Thread {
        private Channel track;

        TrackLookupThread(Channel track) {
            this.track = track;
        }

        public void run() {
            String streamUrl = null;
            String uri = track.getUri();
            // A null URI becomes empty, so none of the prefix checks match and only the radio
            // resolver can produce a URL.
            if (uri == null)
                uri = "";
            if (track instanceof RadioChannel) {
                streamUrl = RadioUrlResolver.resolveStreamUrl((RadioChannel) track);
            } else {
                if (uri.startsWith("tidal")) {
                    String sessionId = TidalClient.getInstance().getSessionId();
                    if (sessionId == null || sessionId.isEmpty()) {
                        CredentialsManager.getInstance().login("tidalhifi.com", null);
                    }
                    streamUrl = TidalClient.getInstance().getStreamUrl(uri);
                } else {
                    if (uri.startsWith("qobuz")) {
                        String sessionToken = QobuzClient.getInstance().getAuthToken();
                        if (sessionToken == null || sessionToken.isEmpty()) {
                            CredentialsManager.getInstance().login("qobuz.com", null);
                        }
                        // Qobuz returns exact stream properties, which overwrite the metadata
                        // guesses. The sampling rate is multiplied by 1000, so 44.1 becomes 44100,
                        // and the bitrate is divided by 1000, so 320000 becomes 320.
                        TrackFileUrl trackFileUrl = QobuzClient.getInstance().getTrackFileUrl(uri);
                        if (trackFileUrl != null) {
                            streamUrl = trackFileUrl.getUrl();
                            if (streamUrl != null && !streamUrl.isEmpty()) {
                                if (currentTrackDetails != null) {
                                    currentTrackDetails.setBitDepth(trackFileUrl.getBitDepth());
                                    currentTrackDetails.setSampleRate((int) (trackFileUrl.getSamplingRate() * 1000));
                                    currentTrackDetails.setDuration(trackFileUrl.getDuration());
                                    currentTrackDetails.setCodec(trackFileUrl.getMimeType());
                                    currentTrackDetails.setBitrate(trackFileUrl.getBitrate() / 1000);
                                    Log.i(LOG_TAG,
                                            "Qobuz details: codec " + trackFileUrl.getMimeType() +
                                                    " bitRate " + trackFileUrl.getBitrate() +
                                                    " sampleRate " + trackFileUrl.getSamplingRate() +
                                                    " bitDepth " + trackFileUrl.getBitDepth());
                                    QobuzClient.getInstance().registerStream(uri, trackFileUrl);
                                }
                            } else {
                                Log.w(LOG_TAG, "Qobuz: no streamUrl for " + uri);
                                streamUrl = null;
                            }
                        } else {
                            streamUrl = null;
                        }
                    } else if (uri.startsWith("spotify")) {
                        // lazy login
                        String token = SpotifyClient.getInstance().getAccessToken();
                        if (token == null || token.isEmpty()) {
                            token = CredentialsManager.getInstance().login("spotifyab.com", null);
                        }
                        if (token != null) {
                            spotifyActive = true;
                            if (spotifyPlayer == null) {
                                spotifyPlayer = new SpotifyMediaPlayer(token);
                                spotifyPlayer.setListener(PlaybackController.this);
                            } else
                                Log.i(LOG_TAG, "relogin player");
                            prepareTimer = new Timer();
                            prepareTimer.schedule(new PrepareTimeoutTask(), 15 * 1000);
                            streamUrl = uri;
                        } else {
                            streamUrl = null;
                            if (token == null) {
                                Log.i(LOG_TAG, "unable to login player");
                                notifyPlayState("Stopped");
                                lookupPending = false;
                                preparing = false;
                            }
                        }
                    }
                }
            }
            // A failed lookup first checks whether the track changed and prepares the new one if
            // so. Otherwise radio and Tidal simply report Stopped, and any other source calls
            // onCompletion(null). With the flags just cleared, that call normally ends in its
            // stopped branch.
            if (lookupPending) {
                lookupPending = false;
                if (streamUrl != null) {
                    if (isSpotifyEnabled()) {
                        spotifyPlayer.prepare(streamUrl);
                    } else {
                        try {
                            prepareDataSource(streamUrl);
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "playThis(Lookup): " + e);
                        }
                    }
                } else {
                    if (preparing) {
                        preparing = false;
                        prepareFailed = false;
                        if (!preparedTrack.equals(currentTrack)) {
                            prepareTrack();
                        } else {
                            if (track instanceof RadioChannel ||
                                    uri.startsWith("tidal")) {
                                notifyPlayState("Stopped");
                            } else
                                onCompletion(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a Tidal or Qobuz URL for the next track and fills nextTrackDetails. The URL is cued
     * only if the track is still nextTrack, so a newer cue made during the lookup is not
     * overwritten.
     */
    class CueNextLookupThread extends Thread {
        private Channel track;

        CueNextLookupThread(Channel track) {
            this.track = track;
        }

        public void run() {
            String streamUrl = null;
            if (track.getUri().startsWith("tidal")) {
                String sessionId = TidalClient.getInstance().getSessionId();
                if (sessionId == null || sessionId.isEmpty()) {
                    CredentialsManager.getInstance().login("tidalhifi.com", null);
                }
                streamUrl = TidalClient.getInstance().getStreamUrl(track.getUri());
            } else {
                if (track.getUri().startsWith("qobuz")) {
                    String sessionToken = QobuzClient.getInstance().getAuthToken();
                    if (sessionToken == null || sessionToken.isEmpty()) {
                        CredentialsManager.getInstance().login("qobuz.com", null);
                    }
                    TrackFileUrl trackFileUrl = QobuzClient.getInstance().getTrackFileUrl(track.getUri());
                    if (trackFileUrl != null) {
                        streamUrl = trackFileUrl.getUrl();
                        if (nextTrackDetails != null) {
                            nextTrackDetails.setBitDepth(trackFileUrl.getBitDepth());
                            nextTrackDetails.setSampleRate((int) (trackFileUrl.getSamplingRate() * 1000));
                            nextTrackDetails.setDuration(trackFileUrl.getDuration());
                            nextTrackDetails.setCodec(trackFileUrl.getMimeType());
                            nextTrackDetails.setBitrate(trackFileUrl.getBitrate() / 1000);
                            Log.i(LOG_TAG,
                                    "Qobuz details (next): codec " + trackFileUrl.getMimeType() +
                                            " bitRate " + trackFileUrl.getBitrate() +
                                            " sampleRate " + trackFileUrl.getSamplingRate() +
                                            " bitDepth " + trackFileUrl.getBitDepth());
                            QobuzClient.getInstance().registerStream(track.getUri(), trackFileUrl);
                        }
                    }
                }
            }
            if (track.equals(nextTrack) && streamUrl != null) {
                try {
                    cueNextDataSource(streamUrl);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "cueNext(Lookup): " + e);
                }
            }
        }
    }

    /**
     * Runs updateTrackDetails off the caller's thread, because metadata probing opens the media
     * source and can block.
     */
    private class TrackDetailsThread extends Thread {
        private Channel track;

        TrackDetailsThread(Channel track) {
            this.track = track;
        }

        public void run() {
            super.run();
            updateTrackDetails(track);
        }
    }

    /**
     * Closes the Qobuz session of the outgoing track at its current position, then promotes the
     * next track's channel, data path and details.
     */
    private void switchToPendingTrack() {
        if (currentTrack != null) {
            if (currentTrack.getUri() != null &&
                    currentTrack.getUri().startsWith("qobuz")) {
                QobuzClient.getInstance().endStreamSession(currentTrack.getUri(), getPosition());
            }
        }
        currentTrack = nextTrack;
        currentDataPath = nextDataPath;
        currentTrackDetails = nextTrackDetails;
    }

    /**
     * Probes the media for exact format data. MediaMetadataRetriever gives the MIME type and
     * bitrate, and MediaExtractor's first track gives the sample rate and bits per sample. An mp4
     * container type is replaced by the codec MIME type. Defaults of mpeg, 320 kbit/s, 44100 Hz
     * and 16 bits remain for anything that cannot be read.
     */
    private void updateTrackDetails(Channel track) {
        // get mimeType etc. using MediaMetadataRetriever and MediaExtractor
        String mimeType = "audio/mpeg";
        int bitrate = 320000;
        if (track.getUri() == null || track.getUri().isEmpty()) {
            return;
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // HTTP sources use the overload that takes a headers map, passed here empty.
            if (track.getUri().startsWith("http")) {
                HashMap<String, String> headers = new HashMap<>();
                mmr.setDataSource(track.getUri(), headers);
            } else
                mmr.setDataSource(track.getUri());
            mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            Log.i(LOG_TAG, "meta mimeType " + mimeType);
            String bitrateString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrateString != null) {
                bitrate = Integer.parseInt(bitrateString);
                Log.i(LOG_TAG, " bitrate " + bitrateString);
            }
        } catch (Exception ex) {
            Log.w(LOG_TAG, "updateTrackDetails: metadata " + ex);
        }
        try {
            mmr.release();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        MediaExtractor mx = new MediaExtractor();
        int sampleRate = 44100;
        int bitDepth = 16;
        try {
            mx.setDataSource(track.getUri());
            MediaFormat mf = mx.getTrackFormat(0);
            if (mf != null) {
                if (mimeType.equals("audio/mp4")) {
                    mimeType = mf.getString(MediaFormat.KEY_MIME);
                } else {
                    String mimeTypeExt = mf.getString(MediaFormat.KEY_MIME);
                    Log.i(LOG_TAG, "meta mimeTypeExt " + mimeTypeExt);
                }
                if (mimeType.startsWith("audio/")) {
                    int channels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    Log.i(LOG_TAG, "channels " + channels);
                    sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    Log.i(LOG_TAG, "sample-rate " + sampleRate);
                    if (mf.containsKey("bits-per-sample")) {
                        bitDepth = mf.getInteger("bits-per-sample");
                        Log.i(LOG_TAG, "bits-per-sample " + bitDepth);
                    }
                }
            }
        } catch (Exception ex) {
            Log.w(LOG_TAG, "updateTrackDetails: extractor " + ex);
        }
        mx.release();
        // The results are applied only if the track is still current. The duration comes from the
        // player in milliseconds, rounded, so 185600 ms becomes 186 s.
        try {
            // check that current track hasn't changed
            if (track.equals(currentTrack)) {
                Log.w(LOG_TAG, "updateTrackDetails: updating " + track.getUri());
                if (currentPlayer != null) {
                    currentTrackDetails.setDuration((currentPlayer.getDuration() + 500) / 1000);
                }
                currentTrackDetails.setBitDepth(bitDepth);
                currentTrackDetails.setBitrate(bitrate / 1000);
                currentTrackDetails.setCodec(mimeType);
                currentTrackDetails.setSampleRate(sampleRate);
                updateTrackInfo();
            }
        } catch (Exception ex) {
            Log.w(LOG_TAG, "updateTrackDetails: " + ex);
        }
    }

    /**
     * Sends "Volume Limit=0" on the supported boards.
     */
    private void applyDefaultVolumeLimit() {
        setVolumeLimit(0);
    }


    /**
     * Creates the controller the first time it is needed. Its constructor reads settings and
     * starts the progress thread.
     */
    public static PlaybackController getInstance() {
        if (instance == null)
            instance = new PlaybackController();
        return instance;
    }

    /**
     * Tears down in dependency order: it unregisters receivers, stops the progress thread and all
     * timers, then releases the Spotify, YouTube and native players. Clearing instance makes the
     * next getInstance build a new controller, and with the player pointers null most public
     * methods return early.
     */
    public void cleanUp() {
        Log.v(LOG_TAG, "**Clean up**");
        if (audioManager != null) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        }
        if (volumeObserver != null) {
            context.getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        }
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
        if (mainTimer != null) {
            mainTimer.cancel();
            mainTimer = null;
        }
        if (youtubeTimer != null) {
            youtubeTimer.cancel();
            youtubeTimer = null;
        }
        if (prepareTimer != null) {
            prepareTimer.cancel();
            prepareTimer = null;
        }
        if (spotifyPlayer != null) {
            spotifyPlayer.setListener(null);
            spotifyPlayer.release();
            spotifyPlayer = null;
        }
        if (youtubePlayer != null) {
            youtubePlayer.releasePlayer(true);
            youtubePlayer = null;
        }
        if (playerA != null) {
            playerA.reset();
            playerA.release();
            playerA = null;
        }
        if (playerB != null) {
            playerB.reset();
            playerB.release();
            playerB = null;
        }
        currentPlayer = null;
        nextPlayer = null;
        instance = null;
    }

    /**
     * Percentage of the native player's position in its duration, only once prepared. For example,
     * 45000 ms of 180000 ms gives 25.
     */
    public int getProgressPercent() {
        int percentage = 0;
        if (currentPlayer != null && prepared) {
            int duration = currentPlayer.getDuration();
            int position = currentPlayer.getCurrentPosition();
            if (duration >= 0) {
                percentage = (int) (((double) position / (double) duration) * 100.0);
            }
        }
        return percentage;
    }

    /**
     * Returns seconds from whichever engine is active, and 0 before preparation. The MediaPlayer
     * value is rounded, so 12499 ms gives 12 and 12500 ms gives 13. For an InputChannel it returns
     * the stored position plus 1.
     */
    public int getPosition() {
        int pos = 0;
        if (currentTrack instanceof InputChannel) {
            pos = position + 1;
        } else if (currentPlayer != null && prepared) {
            if (isSpotifyEnabled()) {
                pos = spotifyPlayer.getPositionSeconds();
            } else if (isYouTubeActive()) {
                pos = youtubePlayer.getCurrentPosition();
            } else
                pos = (currentPlayer.getCurrentPosition() + 500) / 1000;
        }
        return pos;
    }

    public boolean isPlaying() {
        return playing;

    }

    public boolean isSource(int index) {
        return (sourceType == index);
    }

    /**
     * Idle means nothing is playing, prepared or being prepared.
     */
    public boolean isIdle() {
        return !playing && !prepared && !preparing;
    }


    // Play
    public void sendPlayEvent() {
        notifyEvent(new PlayEvent());
    }

    public void sendStopEvent() {
        notifyEvent(new StopEvent());
    }

    /**
     * Switching from local playback to an input stops the native and Spotify playback first.
     * Switching to 0 selects the hardware's "None" source. sourceType is updated last, after
     * setExternalSource, so the playback methods keep their old gating until then.
     */
    public void setSource(int source) {
        Log.v(LOG_TAG, "Source: " + source);
        if (source != 0) {
            if (sourceType == 0) {
                if (playing) {
                    currentPlayer.reset();
                    resetSpotifyPlayer();
                    playing = false;
                }
            }
            setExternalSource(source);
        } else {
            setExternalSource(0);
            if (sourceType != 0) {
                if (playing)
                    playing = false;
            }
        }
        sourceType = source;
    }

    public void setVideoListener(VideoStateListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * A null surface detaches video and pauses a playing video track without marking a user pause,
     * so a later resume can restart it. A new surface either completes a preparation that was
     * waiting for it, on a new thread because prepareDataSource can block, or resizes and
     * reattaches the display and resumes unless the user paused.
     */
    public void setVideoSurface(VideoSurfaceView videoSurface) {
        if (videoSurface == null) {
            Log.v(LOG_TAG, "setVideoSurfaceHolder: null: isVideo: " + isVideoTrack());
            this.videoSurface = null;
            surfaceHolder = null;
            if (currentPlayer != null) {
                if (isVideoTrack()) {
                    if (playing)
                        pausePlayback(false);
                    currentPlayer.setDisplay(null);
                }
            }
        } else {
            Log.v(LOG_TAG, "setVideoSurfaceHolder: " + videoSurface.getSurfaceHolderType());
            this.videoSurface = videoSurface;
            surfaceHolder = videoSurface.getHolder();
            if (currentPlayer != null) {
                if (isVideoTrack()) {
                    if (surfaceWaiting) {
                        surfaceWaiting = false;
                        Log.i(LOG_TAG, "surface has arrived");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    prepareDataSource(preparedTrack.getUri());
                                } catch (Exception e) {
                                    Log.i(LOG_TAG, "surface arrived exception" + e);
                                }
                            }
                        }).start();
                    } else {
                        updateSurfaceSize();
                        currentPlayer.setDisplay(surfaceHolder);
                        if (prepared && !pauseRequested)
                            startPlayback();
                    }
                }
            }
        }
    }

    /**
     * Resumes a prepared track unless the user paused it. YouTube is told to expect a seek when it
     * resumes.
     */
    public void lifecycleOnResume() {
        Log.i(LOG_TAG, "lifecycleOnResume: "
                + prepared + ":" + playing + ":" + pauseRequested);
        pausedByLifecycle = false;
        if (isYouTubeActive()) {
            youtubePlayer.markSeekPending();
        }
        if (prepared) {
            if (!pauseRequested)
                startPlayback();
        }

    }

    /**
     * Only YouTube playback is paused when the screen goes to the background. The pause is marked
     * as lifecycle-caused so it is not taken as a user pause.
     */
    public void lifecycleOnPause() {
        Log.i(LOG_TAG, "lifecycleOnPause");
        if (isYouTubeActive()) {
            if (playing) {
                pausedByLifecycle = true;
                pausePlayback(false);
            }
        }
    }

    /**
     * The 0..99 value is saved unscaled and then mapped onto the stream range with rounding. With
     * maxVolume 15, 50 becomes (50*15+50)/99 = 8.
     */
    public void setVolume(int volume) {
        config.getSettings().setVolume(volume);
        if (audioManager == null) {
            Log.w(LOG_TAG, "setVolume: mAudioManager null");
            return;
        }
        if (maxVolume != 99)
            volume = (((volume * maxVolume) + 50) / 99);

        Log.v(LOG_TAG, "setVolume: scaled volume " + volume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Maps the stream volume back to 0..99. With maxVolume 15, a stream volume of 8 gives 8*99/15
     * = 52, so the round trip is not exact. When audio goes to HDMI and the value is at the top,
     * the saved setting is returned instead.
     */
    public int getVolume() {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOG_TAG, "getVolume " + currentVolume);
        if (maxVolume != 99)
            currentVolume = ((currentVolume * 99) / maxVolume);
        if (audioToHdmi && currentVolume >= 99) {
            // use mcfg value on hdmi
            currentVolume = mediaConfig.getVolume();
            Log.v(LOG_TAG, "getVolume: Audio to HDMI, so setting volume to mcfg value: " + currentVolume);
        }
        return currentVolume;
    }

    /**
     * The flag flips even without an AudioManager, but the event is sent only when the mute is
     * actually applied.
     */
    public void toggleMute() {
        muted = !muted;
        if (audioManager == null) {
            Log.w(LOG_TAG, "Mute: mAudioManager null");
            return;
        }
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
        Log.v(LOG_TAG, "Mute: " + muted);
        MuteChangedEvent muteChangedEvent = new MuteChangedEvent();
        muteChangedEvent.setMuted(muted);
        notifyEvent(muteChangedEvent);
    }

    public void togglePause() {
        pausePlayback(!pausedByLifecycle);
        pausedByLifecycle = false;
    }

    /**
     * Starts the active engine only when a track is prepared. If the native player is still
     * preparing, start() is skipped, but playing is still set and pauseRequested cleared. A Qobuz
     * stream session is reopened at the current position.
     */
    public void startPlayback() {
        Log.v(LOG_TAG, "*start*");
        if (currentPlayer != null && sourceType == 0) {
            if (prepared) {
                notifyPlayState("Playing");
                if (isSpotifyEnabled()) {
                    spotifyPlayer.resumePlayback();
                } else if (isYouTubeActive()) {
                    youtubePlayer.startPlayback();
                } else {
                    if (!preparing) {
                        currentPlayer.start();
                    } else {
                        Log.w(LOG_TAG, "start while preparing");
                    }
                }
                playing = true;
                pauseRequested = false;
                if (currentTrack != null && currentTrack.getUri() != null &&
                        currentTrack.getUri().startsWith("qobuz")) {
                    QobuzClient.getInstance().onStreamStarted(currentTrack.getUri(), getPosition());
                }
            }
        }
    }

    /**
     * Stops the active engine, skipping the native player while it is preparing, and always
     * publishes Stopped for local playback. A queued next player is reset so that it cannot start
     * by itself through setNextMediaPlayer.
     */
    public void stopPlayback() {
        Log.v(LOG_TAG, "Stop");
        if (currentPlayer != null && sourceType == 0) {
            if (playing || prepared) {
                if (isSpotifyEnabled()) {
                    spotifyPlayer.stopPlayback();
                } else if (isYouTubeActive()) {
                    youtubePlayer.stopPlayback();
                } else {
                    if (!preparing) {
                        currentPlayer.stop();
                    } else {
                        Log.w(LOG_TAG, "stop while preparing");
                    }
                }
            }
            playing = false;
            prepared = false;
            notifyPlayState("Stopped");
            if (currentTrack != null && currentTrack.getUri() != null &&
                    currentTrack.getUri().startsWith("qobuz")) {
                QobuzClient.getInstance().accumulatePlayTime(currentTrack.getUri(), getPosition());
            }
        }
        if (nextPlayer != null) {
            if (nextQueued) {
                nextQueued = false;
                nextCueing = false;
                nextPlayer.reset();
            }
        }
    }

    /**
     * Only deactivates the engine. The object is kept, and TrackLookupThread reuses it on the next
     * Spotify track.
     */
    private void resetSpotifyPlayer() {
        if (isSpotifyEnabled()) {
            spotifyPlayer.stopPlayback();
            spotifyActive = false;
            Log.i(LOG_TAG, "resetting Spotify player");
        }
    }

    /**
     * If a YouTube preparation is in flight it is abandoned, and a newer track is prepared in its
     * place. Clearing the query task stops the wrapper from calling back into this controller.
     */
    public void releaseYouTubePlayer(boolean resourcesOnly) {
        if (youtubePlayer == null) {
            return;
        }
        Log.v(LOG_TAG, "releaseYouTubePlayer: " +
                preparing + " : " + youtubeWaiting + ": " + youtubeActive + ": " + playing);
        if (preparing) {
            if (youtubeActive) {
                preparing = false;
                if (!preparedTrack.equals(currentTrack))
                    prepareTrack();
            }
        }
        youtubePlayer.setQueryTask(null);
        youtubePlayer.releasePlayer(resourcesOnly);
    }

    /**
     * Returns every YouTube flag to its start state so the next YouTube track waits for the player
     * again.
     */
    private void resetYouTubePlayer() {
        Log.i(LOG_TAG, "resetting YouTube player");
        youtubePlayer.resetPlayer();
        youtubeReady = false;
        youtubeWaiting = false;
        youtubeActive = false;
    }

    /**
     * Source 0 gets a plain Channel, which takes prepareTrack's generic path. Any other source
     * gets an InputChannel, which prepareTrack marks as playing at once. Both are built from empty
     * strings.
     */
    private void playSourceTrack(int sourceIndex) {
        Channel sourceChannel;
        if (sourceIndex == 0) {
            sourceChannel = new Channel("", "", 9999);
        } else {
            sourceChannel = new InputChannel("", "", 9999);
        }
        playTrack(sourceChannel);
    }

    /**
     * Only audio items are cued. Spotify queues the URI inside its own player; YouTube tracks are
     * never cued. Tidal and Qobuz need a lookup thread, and every other URI goes directly to the
     * second MediaPlayer.
     */
    public void cueNextTrack(PlayListChannel track) {
        if (track.getUpnpClass().startsWith("object.item.audioItem")) {
            nextTrack = track;
            nextTrackDetails = createTrackDetails(track);
            if (isSpotifyEnabled()) {
                Log.i(LOG_TAG, "cueNext: " + track.getUri());
                nextCueing = spotifyPlayer.prepareNext(track.getUri());
            } else {
                if (!isYouTubeActive()) {
                    if (nextTrack.getUri() != null &&
                            (nextTrack.getUri().startsWith("tidal") ||
                                    nextTrack.getUri().startsWith("qobuz"))) {
                        new CueNextLookupThread(nextTrack).start();
                    } else {
                        try {
                            cueNextDataSource(nextTrack.getUri());
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "preLoadTrack: " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * The queue lives in the local renderer's playlist, so next and previous are asked of it.
     */
    public void playNext() {
        TransportControl playlist = getLocalPlaylist();
        if (playlist != null)
            playlist.next();
    }

    public void playPrevious() {
        TransportControl playlist = getLocalPlaylist();
        if (playlist != null)
            playlist.previous();
    }

    /**
     * Walks the OpenHome stack, control point and local renderer, returning null at the first
     * missing link so that playNext and playPrevious do nothing.
     */
    private TransportControl getLocalPlaylist() {
        OpenHomeStack stack = OpenHomeStack.peekInstance();
        UpnpControlPoint controlPoint = stack != null ? stack.getControlPoint() : null;
        UpnpControlPoint.RendererDevice renderer = controlPoint != null ? controlPoint.getLocalRenderer() : null;
        return renderer != null ? renderer.getPlaylistProxy() : null;
    }

    /**
     * Jumps back 5 s; seekForward jumps ahead 15 s. For example, from 100 s they seek to 95 s and
     * 115 s.
     */
    public void seekBackward() {
        seekTo(getPosition() - 5);
    }

    public void seekForward() {
        seekTo(getPosition() + 15);
    }

    /**
     * Takes seconds: the native player gets milliseconds, so 42 becomes 42000. Qobuz play time is
     * accumulated up to the old position and the session restarts at the new one. For inputs only
     * the stored position changes.
     */
    public void seekTo(int pos) {
        if (currentTrack instanceof InputChannel) {
            position = pos;
        } else if (currentPlayer != null && prepared) {
            if (currentTrack != null && currentTrack.getUri() != null &&
                    currentTrack.getUri().startsWith("qobuz")) {
                QobuzClient.getInstance().accumulatePlayTime(currentTrack.getUri(), getPosition());
            }
            if (isSpotifyEnabled()) {
                spotifyPlayer.seekTo(pos);
            } else if (isYouTubeActive()) {
                youtubePlayer.seekTo(pos);
            } else
                currentPlayer.seekTo(pos * 1000);
            if (currentTrack != null && currentTrack.getUri() != null &&
                    currentTrack.getUri().startsWith("qobuz")) {
                QobuzClient.getInstance().onStreamStarted(currentTrack.getUri(), pos);
            }
        }
        seekPending = true;
    }

    /**
     * Records the YouTube track and its position so that setYouTubePlayer can restore them on a
     * new player. Without a player or track, any pending restore is cancelled.
     */
    public void saveYouTubePosition() {
        if (youtubePlayer == null || currentTrack == null) {
            youtubeRestorePending = false;
        } else {
            youtubeRestorePending = true;
            savedYouTubePosition = youtubePlayer.getCurrentPosition();
            savedYouTubeTrack = currentTrack;
            Log.v(LOG_TAG, "Store current YouTube position: "
                    + savedYouTubePosition + " for URI: " + savedYouTubeTrack.getUri());
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public int getRoute() {
        return route;
    }

    public void setTrackStateCallback(TrackStateCallback callback) {
        this.playbackListener = callback;
    }

    public void setGainListener(GainListener gainListener) {
        this.gainListener = gainListener;
    }

    /**
     * Applied only on PLATO and NUCLEUS. For example, 5 sends "MAIN Output Balance=5".
     */
    public void setBalance(int value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "Balance: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS"))
            audioManager.setParameters(balanceParams(value));
    }

    /**
     * This and the other *Params builders return one key=value pair. setExternalSource joins
     * several of them with ";" into a single parameter string.
     */
    public static String balanceParams(int bal) {
        String balstr = String.format("%s%d", "MAIN Output Balance=", bal);
        Log.v(LOG_TAG, "setBalance: " + balstr);
        return balstr;
    }

    public static String volumeLimitParams(int volumeLimit) {
        String thisVolumeLimit = String.format("%s%d", "Volume Limit=",
                volumeLimit);
        Log.v(LOG_TAG, "setVolumeLimit: " + thisVolumeLimit);
        return thisVolumeLimit;
    }

    public static String volumeTrimParams(int pVolumeTrim) {
        String thisVolumeTrim = String.format("%s%d", "Volume Trim=",
                pVolumeTrim);
        Log.v(LOG_TAG, "volumeTrimToParams: " + thisVolumeTrim);
        return thisVolumeTrim;
    }

    /**
     * 0 gives Magnet, 1 gives Coil, and any other value falls back to Magnet with a log entry.
     */
    private String phonoTypeParams(int pPhonoType) {
        String thisPhono;
        switch (pPhonoType) {
            case 0:
                thisPhono = "Magnet";
                break;
            case 1:
                thisPhono = "Coil";
                break;
            default: {
                thisPhono = "Magnet";
                Log.v(LOG_TAG, "Invalid phono type: " + pPhonoType + ", defaulting to Moving Magnet");
                break;
            }
        }
        String phonoStr = "Cartridge Type=" + thisPhono;
        Log.v(LOG_TAG, "setPhonoType: " + phonoStr + ": " + thisPhono);
        return phonoStr;
    }

    private String midGainParams(boolean pMidGain) {
        String thisMidGain;
        if (pMidGain) {
            thisMidGain = "Enable";
        } else {
            thisMidGain = "Disable";
        }
        String sMidGain = "Mid Gain=" + thisMidGain;
        Log.v(LOG_TAG, "setMidGain: " + sMidGain + ": " + thisMidGain);
        return sMidGain;
    }

    private String rumbleFilterParams(boolean pRumbleFilter) {
        String thisRumbleFilter;
        if (pRumbleFilter) {
            thisRumbleFilter = "Enable";
        } else {
            thisRumbleFilter = "Disable";
        }
        String sRumbleFilter = "Rumble Filter=" + thisRumbleFilter;
        Log.v(LOG_TAG, "setRumbleFilter: " + sRumbleFilter + ": " + thisRumbleFilter);
        return sRumbleFilter;
    }

    /**
     * Levels 0 to 3 map to -6, +0, +6 and +12 dB; any other level gives +0 dB.
     */
    public static String inputGainParams(int inputGain) {
        String pgaSetting;
        switch (inputGain) {
            case 0:
                pgaSetting = "-6dB";
                break;
            case 1:
                pgaSetting = "+0dB";
                break;
            case 2:
                pgaSetting = "+6dB";
                break;
            case 3:
                pgaSetting = "+12dB";
                break;
            default: {
                pgaSetting = "+0dB";
                break;
            }
        }
        String gainStr = "Analog PGA=" + pgaSetting;
        Log.v(LOG_TAG, "setInputGain: " + gainStr + ": " + pgaSetting);
        return gainStr;
    }


    /**
     * Stores the route at once and does the switch on the main thread. YouTube is paused first,
     * and the pause is held for a further second when moving to HDMI. Route 1 waits 1.5 s after
     * the switch. YouTube is then restarted a second later unless the user paused it, so a switch
     * to speakers with YouTube playing holds the main thread about 2.5 s.
     */
    public void setRoute(final int newRoute) {
        Log.d(LOG_TAG, "setRouteAudioToHdmi: " + newRoute);
        if (audioManager == null) {
            Log.w(LOG_TAG, "setRouteAudioToHdmi: mAudioManager null");
            return;
        }
        route = newRoute;
        MusicBoxApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                boolean sourceSpeakers = (newRoute != 2);
                if (playing && isYouTubeActive()) {
                    pausePlayback(false);
                    if (!sourceSpeakers)
                        SystemClock.sleep(1000);
                }
                mediaConfig.setRouteAudioToHdmi(newRoute == 2);
                // Other boards cannot route audio, so the route is forced back to 0 and
                // updateHdmiAudio reports no HDMI audio.
                if (Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS")) {
                    audioManager.setParameters(hdmiAudioRouteParams(sourceSpeakers));
                } else {
                    route = 0;
                }
                if (newRoute == 1) {
                    SystemClock.sleep(1500);
                }
                updateHdmiAudio();
                if (!playing && !pauseRequested &&
                        isYouTubeActive()) {
                    SystemClock.sleep(1000);
                    startPlayback();
                }
            }
        });
    }


    /**
     * true selects the speakers and false selects HDMI.
     */
    private String hdmiAudioRouteParams(boolean pHdmiAudioRoute) {
        String retVal;
        if (pHdmiAudioRoute) {
            retVal = "Speakers";
        } else {
            retVal = "HDMI";
        }
        String hdmiStr = "HDMI Audio Route=" + retVal;
        Log.v(LOG_TAG, "setHdmiAudioRoute: " + hdmiStr);
        return hdmiStr;
    }

    /**
     * Input 9 only re-applies the volume and starts the source track. Every other input is
     * configured only when a non-zero index is selected or the build is a production build. The
     * input's settings become one parameter string sent to RecorderService with a SWITCH action.
     * Recording is then started unless the input is named "ANDROID". A phono input that is not
     * visible stops everything before any change.
     */
    public void setExternalSource(int pExternalSource) {
        if (pExternalSource == 9) {
            recordActive = true;
            setVolume(getVolume());
            if (pExternalSource != lastSourceIndex) {
                playSourceTrack(pExternalSource);
            }
            lastSourceIndex = pExternalSource;
        } else {
            if (config.getSelectedIndex() != 0 || MusicBoxApplication.isProductionBuild()) {
                InputConfig input = config.getChannel(pExternalSource);
                String drmParmString;
                if (input.getPortType() == InputConfig.PortType.PHONO) {
                    if (!input.isVisible()) {
                        Log.w(LOG_TAG, "setExternalSource: Phono not fitted");
                        return;
                    }
                    InputConfig.PhonoType phonoType = input.getPhonoType();
                    // Phono inputs add cartridge, gain, rumble and load settings to the common
                    // select, trim, balance and gain values. A moving-magnet cartridge always gets
                    // high input resistance, whatever its setting says.
                    drmParmString = sourceSelectParams(pExternalSource) + ";" +
                            volumeTrimParams(input.getVolTrim()) + ";" + balanceParams(input.getBalTrim()) + ";" +
                            inputGainParams(input.getInputGain().getLevel()) + ";" + phonoTypeParams(phonoType.getCode()) + ";" +
                            midGainParams(input.getInputGain().isMidGain()) + ";" + rumbleFilterParams(input.isRumble()) + ";";
                    if (input.getPhonoType() == InputConfig.PhonoType.MOVING_MAGNET) {
                        drmParmString += inputCapacitanceParams(input.isInputCap()) + ";" +
                                inputResistanceParams(true);
                    } else {
                        drmParmString += inputCapacitanceParams(input.isInputCap()) + ";" +
                                inputResistanceParams(input.isInputRes());
                    }
                } else {
                    drmParmString = sourceSelectParams(pExternalSource) + ";" +
                            volumeTrimParams(input.getVolTrim()) + ";" + balanceParams(input.getBalTrim()) + ";" +
                            inputGainParams(input.getInputGain().getLevel());
                }
                Log.v(LOG_TAG, "setExternalSource: " + pExternalSource + " params: " + drmParmString);
                // A running recorder is stopped before the switch, so the START below always
                // begins from a stopped recorder.
                if (recordActive) {
                    // stop the running recorder before switching
                    Intent recorderIntent = new Intent(context, RecorderService.class);
                    recorderIntent.setAction("com.torlemex.musicbox.recorder.action.STOP");
                    context.startService(recorderIntent);
                    recordActive = false;
                }
                Intent recorderIntent = new Intent(context, RecorderService.class);
                recorderIntent.setAction("com.torlemex.musicbox.recorder.action.SWITCH");
                recorderIntent.putExtra("com.torlemex.musicbox.recorder.action.SWITCH",
                        drmParmString);
                context.startService(recorderIntent);
                Log.v(LOG_TAG, "Port: " + input.getName() + " selected");
                Log.v(LOG_TAG, "ATTRIB: " + drmParmString);
                if (input.getName().equals("ANDROID")) {
                    Log.v(LOG_TAG, "Record disabled");
                } else {
                    recordActive = true;
                    recorderIntent = new Intent(context,
                            RecorderService.class);
                    recorderIntent.setAction("com.torlemex.musicbox.recorder.action.START");
                    // The intent flags carry the record switch, 1 to record and 0 not to,
                    // alongside the format extras.
                    recorderIntent.setFlags(input.isRecord() ?
                            1 : 0);
                    Log.v(LOG_TAG, "Adding record format: " + input.getRecFormat());
                    Log.v(LOG_TAG, "Adding BitDepth: " + input.getBitDepth().getCode());
                    Log.v(LOG_TAG, "Adding SampleRate: " + input.getSampleRate().getCode());
                    recorderIntent.putExtra("com.torlemex.musicboxrecorder.extras.RECORD_FORMAT",
                            input.getRecFormat().getCode());
                    recorderIntent.putExtra("com.torlemex.musicbox.recorder.extras.BITS_PER_SAMPLE",
                            input.getBitDepth().getCode());
                    recorderIntent.putExtra("com.torlemex.musicbox.recorder.extras.SAMPLE_RATE",
                            input.getSampleRate().getCode());
                    recorderIntent.putExtra("com.torlemex.musicbox.recorder.extras.IXDAVAN_MODE",
                            input.getIxdavanMode().getCode());
                    recorderIntent.putExtra("com.torlemex.musicbox.recorder.extras.PLAY_DELAY",
                            input.getDelayTrim());
                    context.startService(recorderIntent);
                }
                // Volume is re-applied after the switch, and the source track is replaced only
                // when the input index changed.
                setVolume(getVolume());
                if (pExternalSource != lastSourceIndex) {
                    playSourceTrack(pExternalSource);
                }
                lastSourceIndex = pExternalSource;
            }
        }
    }

    public void setStandbyTimer(int value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "setStandbyTimer: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS"))
            audioManager.setParameters(standbyTimerParams(value));
    }

    private String standbyTimerParams(int pStandbyTimer) {
        String sStandbyTimer = "Standby Timer=" + pStandbyTimer;
        Log.v(LOG_TAG, "standbyTimer: " + sStandbyTimer);
        return sStandbyTimer;
    }

    /**
     * On PLATO only, this is delegated to RecorderService rather than AudioManager. setBias,
     * setLoadMode and setRecordLoad follow the same path.
     */
    public void setPowerAmpMode(int value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "PwrAmpMode: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO")) {
            Intent recorderIntent = new Intent(context, RecorderService.class);
            recorderIntent.setAction("com.torlemex.musicbox.recorder.action.SET_PWRAMP_MODE");
            recorderIntent.putExtra("com.torlemex.musicbox.recorder.extras.PWRAMP_MODE",
                    value);
            context.startService(recorderIntent);
        }
    }

    /**
     * Uses the channel's start position, truncated to whole seconds, or 0 when none is set.
     */
    public void playTrack(Channel channel) {
        if (channel.getStartPosition() != null)
            playTrackAt(channel, (int) channel.getStartPosition().getSeconds());
        else
            playTrackAt(channel, 0);
    }

    /**
     * Replaces currentTrack before preparing and publishes the track and the start time first, so
     * observers update at once. Any preparation already in flight will find that preparedTrack
     * differs and re-prepare.
     */
    public void playTrackAt(Channel channel, int pos) {
        Log.i(LOG_TAG, "playThis: mPlayer " + channel.getUri());
        currentTrack = channel;
        TrackChangedEvent trackChangedEvent = new TrackChangedEvent();
        trackChangedEvent.setTrack(currentTrack);
        notifyEvent(trackChangedEvent);
        startPosition = pos;
        position = pos;
        TimeUpdatedEvent timeUpdatedEvent = new TimeUpdatedEvent();
        timeUpdatedEvent.setPosition(position);
        notifyEvent(timeUpdatedEvent);
        prepareTrack();
    }

    /**
     * Audio counts as going to HDMI only when route 2 is selected and a display is connected.
     * Observers receive both values.
     */
    private void updateHdmiAudio() {
        audioToHdmi = (route == 2 && hdmiConnected);
        Log.d(LOG_TAG, "updateAudioToHdmi: " +
                audioToHdmi + ", " + route + ", " + hdmiConnected);
        AudioRouteEvent audioRouteEvent = new AudioRouteEvent();
        audioRouteEvent.setRoute(route);
        audioRouteEvent.setAudioToHdmi(audioToHdmi);
        notifyEvent(audioRouteEvent);
    }

    public boolean isAudioToHdmi() {
        return audioToHdmi;
    }

    /**
     * Treats HDMI as connected only when the selected route has a presentation display whose id is
     * other than -1, then recomputes audioToHdmi.
     */
    public void onMediaRouteChanged(MediaRouter mediaRouter) {
        MediaRouter.RouteInfo routeInfo = mediaRouter.getSelectedRoute();
        String msg = "";
        if (routeInfo == null) {
            hdmiConnected = false;
            msg = "selectedRoute is null";
        } else if (routeInfo.getPresentationDisplay() == null) {
            hdmiConnected = false;
            msg = "getPresentationDisplay is null";
        } else if (routeInfo.getPresentationDisplay().getDisplayId() == -1) {
            hdmiConnected = false;
            msg = "getDisplayId is -1";
        } else {
            hdmiConnected = true;
            msg = "getDisplayId is " + routeInfo.getPresentationDisplay().getDisplayId();
        }
        Log.d(LOG_TAG, "mediaRouteChanged: hdmiConnected "
                + hdmiConnected + ", " + msg);
        updateHdmiAudio();
    }


    public void setOutputRate(int value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "setOutputRate: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS"))
            audioManager.setParameters(outputRateParams(value));
    }

    private String outputRateParams(int pRate) {
        String sOutputRate = "Output Rate=" + pRate;
        Log.v(LOG_TAG, "outputRate: " + sOutputRate);
        return sOutputRate;
    }

    public void setVolumeLimit(int value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "VolumeLimit: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS"))
            audioManager.setParameters(volumeLimitParams(value));
    }

    public void setVolumeTrim(int trim) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "setVolumeTrim: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS"))
            audioManager.setParameters(volumeTrimParams(trim));
    }

    public void setBias(int value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "Bias: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO")) {
            Intent recorderIntent = new Intent(context, RecorderService.class);
            recorderIntent.setAction("com.torlemex.musicbox.recorder.action.SET_BIAS");
            recorderIntent.putExtra("com.torlemex.musicbox.recorder.extras.BIAS_TYPE", value);
            context.startService(recorderIntent);
        }
    }

    public void setDelay(int value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "Delay: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS")) {
            Intent recorderIntent = new Intent(context, RecorderService.class);
            recorderIntent.setAction("com.torlemex.musicbox.recorder.action.SET_DELAY");
            recorderIntent
                    .putExtra("com.torlemex.musicbox.recorder.extras.PLAY_DELAY", value);
            context.startService(recorderIntent);
        }
    }

    public void setLoadMode(int value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "Load: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO")) {
            Intent recorderIntent = new Intent(context, RecorderService.class);
            recorderIntent.setAction("com.torlemex.musicbox.recorder.action.SET_GN_MODE");
            recorderIntent.putExtra("com.torlemex.musicbox.recorder.extras.IXDAVAN_MODE",
                    value);
            context.startService(recorderIntent);
        }
    }

    public void setRecordLoad(int value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "Load: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO")) {
            Intent recorderIntent = new Intent(context, RecorderService.class);
            recorderIntent.setAction("com.torlemex.musicbox.recorder.action.SET_LOAD");
            recorderIntent.putExtra("com.torlemex.musicbox.recorder.extras.LOAD", value);
            context.startService(recorderIntent);
        }
    }

    /**
     * On NUCLEUS only input 1 selects Analog1, and every other value selects None. Elsewhere the
     * table is indexed directly, and an index past its end logs an error and returns null.
     */
    public static String sourceSelectParams(int sourceSelect) {
        if (Build.BOARD.equals("NUCLEUS")) {
            if (sourceSelect == 1)
                return "Analog-Digital Output Switch=Digital;Source Select=Analog1";
            else
                return "Analog-Digital Output Switch=Digital;Source Select=None";
        }
        // the fitted module decides which source list applies
        if (ModuleConfig.getInstance().isModuleFitted(0)) {
            if (sourceSelect < sourceSelectNames.length)
                return sourceSelectNames[sourceSelect];
        } else {
            if (sourceSelect < sourceSelectNamesAlt.length)
                return sourceSelectNamesAlt[sourceSelect];
        }
        Log.e(LOG_TAG, "Error invalid source select: " + sourceSelect);
        return null;
    }

    public void setPhoneInput(int phonoType) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "setPhoneInput: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO"))
            audioManager.setParameters(phonoTypeParams(phonoType));
    }

    public void setResampler(int value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "setResampler: mAudioManager null");
            return;
        }
        Log.w(LOG_TAG, "setResampler: " + value);
        if (Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS"))
            audioManager.setParameters(resamplerParams(value));
    }

    private String resamplerParams(int pResample) {
        String sResampler = "resampler=" + pResample;
        Log.v(LOG_TAG, "resampler: " + sResampler);
        return (sResampler);
    }

    public void setRumbleFilter(boolean value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "setRumbleFilter: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO"))
            audioManager.setParameters(rumbleFilterParams(value));
    }

    public void setInputGain(int value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "setInputGain: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS"))
            audioManager.setParameters(inputGainParams(value));
    }

    public void setInputCapacitance(boolean value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "setInputCapacitance: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO"))
            audioManager.setParameters(inputCapacitanceParams(value));
    }

    public void setInputResistance(boolean value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "setInputResistance: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO"))
            audioManager.setParameters(inputResistanceParams(value));
    }

    public void setMidGain(boolean value) {
        if (audioManager == null) {
            Log.w(LOG_TAG, "setMidGain: mAudioManager null");
            return;
        }
        if (Build.BOARD.equals("PLATO"))
            audioManager.setParameters(midGainParams(value));
    }

    /**
     * true gives 200 pF and false gives 100 pF. inputResistanceParams below maps to 200 or 100 Ohm
     * in the same way.
     */
    private String inputCapacitanceParams(boolean pInputCap) {
        String sInputCap;
        if (pInputCap) {
            sInputCap = "High (200pF)";
        } else {
            sInputCap = "Low (100pF)";
        }
        String capStr = "Input Capacitance=" + sInputCap;
        Log.v(LOG_TAG, "setInputCap: " + capStr + ": " + sInputCap);
        return (capStr);
    }

    private String inputResistanceParams(boolean pInputRes) {
        String sInputRes;
        if (pInputRes) {
            sInputRes = "High (200Ohm)";
        } else {
            sInputRes = "Low (100Ohm)";
        }

        String resStr = "Input Resistance=" + sInputRes;
        Log.v(LOG_TAG, "setInputRes: " + resStr + ": " + sInputRes);
        return (resStr);
    }


    /**
     * Called by the Spotify player when preparing the next track finishes. Status 0 marks it
     * queued, which stops further cueing and lets onBufferChanged state 5 perform the switch.
     */
    @Override
    public void onPositionChanged(int status) {
        Log.i(LOG_TAG, "onSpotifyNextPrepared: " + status);
        if (status == 0) {
            nextQueued = true;
            nextCueing = false;
        }
    }

    /**
     * Handles three cases. With a queued next player it completes the gapless hand-off. During
     * preparation it abandons or restarts the preparation. Otherwise the track ended, which is
     * published as Stopped. A null argument is used inside this class for a synthetic completion:
     * it passes the player check and skips the player swap.
     */
    @Override
    public void onCompletion(MediaPlayer mPlayer) {
        Log.d(LOG_TAG, "onCompletion");
        if (mPlayer != null && mPlayer != currentPlayer) {
            Log.e(LOG_TAG, "Error bad media player on completion!!");
        } else {
            // For a real completion the players swap roles. cueNextDataSource(null) then resets
            // the finished player and unlinks it from the new current one. Display, gain, track
            // events and details are refreshed for the new track.
            if (nextQueued) {
                nextQueued = false;
                if (mPlayer != null) {
                    currentPlayer = nextPlayer;
                    nextPlayer = mPlayer;
                }
                switchToPendingTrack();
                try {
                    cueNextDataSource(null);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "onCompletion: " + e);
                }
                Boolean isVideo = isVideoTrack();
                if (surfaceHolder != null && isVideo) {
                    currentPlayer.setDisplay(surfaceHolder);
                    currentPlayer.setScreenOnWhilePlaying(true);
                }
                if (gainListener != null) {
                    gainListener.onGainChanged(isVideo);
                }
                TrackChangedEvent event = new TrackChangedEvent();
                event.setTrack(currentTrack);
                notifyEvent(event);
                PlayingTrackIdEvent playingTrackIdEvent = new PlayingTrackIdEvent();
                playingTrackIdEvent.setTrackId(currentTrack.getId());
                notifyEvent(playingTrackIdEvent);
                updateTrackInfo();

                if (currentTrack.getUri().equals(currentDataPath))
                    new TrackDetailsThread(currentTrack).start();

            } else if (preparing || prepareFailed) {
                Log.i(LOG_TAG, "onCompletion: isPreparing");
                if (lookupPending) {
                    Log.i(LOG_TAG, "onCompletion: kill lookup thread");
                    lookupPending = false;
                    lookupThread.interrupt();
                }
                preparing = false;
                prepareFailed = false;
                if (!preparedTrack.equals(currentTrack))
                    prepareTrack();
            } else {
                playing = false;
                prepared = false;
                nextCueing = false;
                switchToPendingTrack();
                notifyPlayState("Stopped");
                StoppedEvent stoppedEvent = new StoppedEvent();
                stoppedEvent.setFinished(false);
                notifyEvent(stoppedEvent);
            }
        }
        Log.v(LOG_TAG, "End of onComplete");
    }


    /**
     * Code 100 is MEDIA_ERROR_SERVER_DIED. The dead player's slot is rebuilt and the pointers are
     * rebound, and if it was the current player the preparation is restarted or a completion is
     * simulated. Returning false from the other branches makes MediaPlayer call onCompletion for
     * that player, as the OnErrorListener contract states.
     */
    @Override
    public boolean onError(MediaPlayer mPlayer, int what, int extra) {
        Log.e(LOG_TAG, "Media player error: "
                + Integer.toHexString(what) + " :"
                + Integer.toHexString(extra));
        if (what == 100) {
            // Android media server has died - reset player
            boolean isCurrentPlayer = false;
            if (mPlayer.equals(playerA)) {
                playerA = createPlayer(playerA);
                if (!mPlayer.equals(currentPlayer)) {
                    nextPlayer = playerA;
                } else {
                    isCurrentPlayer = true;
                    currentPlayer = playerA;
                }
            } else {
                playerB = createPlayer(playerB);
                if (!mPlayer.equals(currentPlayer)) {
                    nextPlayer = playerB;
                } else {
                    isCurrentPlayer = true;
                    currentPlayer = playerB;
                }
            }
            mPlayer.release();
            if (isCurrentPlayer) {
                Log.v(LOG_TAG, "mPlayer error");
                if (preparing || prepareFailed) {
                    if (lookupPending) {
                        Log.i(LOG_TAG, "kill lookup thread");
                        lookupPending = false;
                        lookupThread.interrupt();
                    }
                    preparing = false;
                    prepareFailed = false;
                    prepareTimer.cancel();
                    if (!preparedTrack.equals(currentTrack)) {
                        prepareTrack();
                        return true;
                    }
                }
                // similar to completion
                onCompletion(null);
            }
            return true;
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN &&
                extra == Integer.MIN_VALUE) {
            Log.d(LOG_TAG, "Unknown media error. Media format not supported?");
            Toast.makeText(context,
                    context.getString(R.string.media_unsupported_error),
                    Toast.LENGTH_LONG).show();
            mPlayer.reset();
            if (preparing || prepareFailed) {
                if (lookupPending) {
                    Log.i(LOG_TAG, "kill lookup thread");
                    lookupPending = false;
                    lookupThread.interrupt();
                }
                preparing = false;
                prepareFailed = false;
                prepareTimer.cancel();
            }
        } else {
            mPlayer.reset();
            if (preparing || prepareFailed) {
                if (lookupPending) {
                    Log.i(LOG_TAG, "kill lookup thread");
                    lookupPending = false;
                    lookupThread.interrupt();
                }
                preparing = false;
                prepareFailed = false;
                prepareTimer.cancel();
                if (!preparedTrack.equals(currentTrack)) {
                    prepareTrack();
                    return true;
                }
            }
        }
        return false;
    }

    public void setSourceCallback(PlaybackCallback sourceCallback) {
        this.sourceCallback = sourceCallback;
    }

    /**
     * Receives the YouTube player from the now-playing screen and ends the waiting timer. A null
     * player leaves youtubeWaiting set and returns false. Otherwise it binds the player and, in
     * order of priority, restores a saved track and position, continues a preparation that was
     * waiting, or records whether the screen was restored. In the last case onDurationChanged does
     * not auto-start.
     */
    public boolean setYouTubePlayer(com.google.android.youtube.player.YouTubePlayer mPlayer,
                                    Activity callback, NowPlayingYouTubeFragment restoreTask,
                                    boolean wasRestoredFlag) {
        Log.v(LOG_TAG, "setYouTubePlayer: player " + mPlayer + ", " +
                preparing + " : " + youtubeWaiting + ": " + youtubeActive + ": " + youtubeReady);
        if (youtubeTimer != null) {
            youtubeTimer.cancel();
            youtubeTimer = null;
        }
        if (youtubePlayer != null) {
            Log.v(LOG_TAG, "Clearing old player");
            youtubePlayer.releasePlayer(true);
        }
        if (mPlayer == null) {
            Log.e(LOG_TAG, "Error: YouTubePlayer initialisation failure");
            youtubePlayer = null;
            youtubeWaiting = true;
            return false;
        } else {
            if (youtubePlayer == null)
                youtubePlayer = new YouTubeMediaPlayer();
            youtubePlayer.setPlayer(mPlayer, callback);
            youtubePlayer.setQueryTask(this);
            // If no YouTube track is active or waiting to prepare, the player is kept bound but
            // left idle.
            if (!youtubeActive &&
                    (!preparing || !youtubeWaiting)) {
                Log.v(LOG_TAG, "YouTubePlayer no longer required...!: " +
                        youtubeActive + " :" + preparing + " :" + youtubeWaiting);
                youtubeReady = false;
                youtubeWaiting = false;
                if (youtubeTimer != null)
                    youtubeTimer.cancel();
                return true;
            }
            if (youtubeRestorePending) {
                prepareTimer = new Timer();
                prepareTimer.schedule(new PrepareTimeoutTask(),
                        15 * 1000);
                youtubePlayer.prepareTrack(savedYouTubeTrack, savedYouTubePosition);
                youtubeRestorePending = false;
            } else {
                if (preparing && youtubeWaiting) {
                    Log.v(LOG_TAG, "setYouTubePlayer: preparing");
                    youtubeReady = false;
                    youtubeActive = true;
                    if (currentTrack.getUri().startsWith("youtube")) {
                        prepareTimer = new Timer();
                        prepareTimer.schedule(new PrepareTimeoutTask(),
                                15 * 1000);
                        youtubePlayer.prepareTrack(currentTrack, 0);
                    }
                    wasRestored = false;
                } else {
                    if (wasRestoredFlag) {
                        Log.v(LOG_TAG, "setYouTubePlayer: wasRestored");
                        wasRestored = true; // flag to suppress starting until playing event is received
                    } else {
                        Log.v(LOG_TAG, "setYouTubePlayer: wasntRestored");
                        wasRestored = false;
                    }
                }
            }
            youtubeWaiting = false;
        }
        return true;
    }

    /**
     * Ignores the standby player. For the current one, buffering start shows Buffering while
     * playing, and buffering end shows Playing or Stopped.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(LOG_TAG, "onInfo");
        if (mp != currentPlayer)
            return false;

        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            if (playing)
                notifyPlayState("Buffering");
            return true;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (playing)
                notifyPlayState("Playing");
            else
                notifyPlayState("Stopped");
            return true;
        }
        return false;
    }

    /**
     * Fires 15 s after a preparation begins, on the Timer's own thread. If preparation is still
     * running, it kills any lookup, publishes Stopped and resets the player to cancel
     * prepareAsync. prepareFailed makes the next completion or error take the preparation branch.
     */
    private class PrepareTimeoutTask extends TimerTask {
        public void run() {
            if (preparing) {
                if (lookupPending) {
                    Log.i(LOG_TAG, "timeout: kill lookup thread");
                    lookupPending = false;
                    lookupThread.interrupt();
                }
                preparing = false;
                String thisTrack = "";
                if (preparedTrack != null)
                    thisTrack = preparedTrack.getUri();
                Log.i(LOG_TAG, "timeout: preparing " + thisTrack);
                prepareFailed = true;
                notifyPlayState("Stopped");
                // cancel any pending prepare
                currentPlayer.reset();
            }
        }
    }

    /**
     * Fires 5 s after prepareTrack starts waiting for a surface. If none arrived, a changed track
     * is prepared instead, and otherwise onCompletion(null) publishes the stop.
     */
    private class SurfaceTimeoutTask extends TimerTask {
        public void run() {
            if (surfaceWaiting) {
                Log.i(LOG_TAG, "timeout: waiting for surface");
                surfaceWaiting = false;
                if (preparing) {
                    preparing = false;
                    if (!preparedTrack.equals(currentTrack))
                        prepareTrack();
                    else
                        onCompletion(null);
                }
            }
        }
    }

    /**
     * Only clears the waiting and preparing flags. No state message is sent, so observers keep
     * showing Buffering.
     */
    private class YouTubeTimeoutTask extends TimerTask {
        public void run() {
            if (youtubeWaiting) {
                Log.i(LOG_TAG, "timeout: waiting for youtube player");
                youtubeWaiting = false;
                if (preparing) {
                    preparing = false;
                }
            }
        }
    }

    /**
     * Serves as the prepared callback for the Spotify and YouTube wrappers, with status 0 meaning
     * success. As in onPrepared, a changed track is prepared again. Otherwise the track is marked
     * prepared and started, unless setYouTubePlayer flagged a restore.
     */
    @Override
    public void onDurationChanged(int status) {
        Log.i(LOG_TAG, "onPrepared: status " + status +
                " isPreparing " + preparing +
                " wasRestored " + wasRestored);
        if (status == 0) {
            if (preparing) {
                preparing = false;
                prepareTimer.cancel();
                if (!preparedTrack.equals(currentTrack)) {
                    Log.i(LOG_TAG, "onPrepared: prepare track");
                    prepareTrack();
                } else {
                    prepared = true;
                    if (!wasRestored)
                        startPlayback();
                    wasRestored = false;
                    updateTrackInfo();
                }
            }
        }
    }

    /**
     * Maps the wrapper's player states, named in the log lines, onto controller actions. 2 pauses,
     * 4 starts, 3 stops, and 5 promotes a queued next track as onCompletion does but without
     * swapping MediaPlayers. 6 ends the track and 7 copies the YouTube duration into the details.
     */
    @Override
    public void onBufferChanged(int state) {
        Log.i(LOG_TAG, "onPlayerStateChanged: " + state);
        if (state == 2) {
            Log.i(LOG_TAG, "Paused " + playing);
            // togglePause is used rather than pausePlayback, so a pause reported after
            // lifecycleOnPause is not taken as a user pause.
            if (playing)
                togglePause();
        } else if (state == 4) {
            Log.i(LOG_TAG, "Playing " + playing);
            if (!playing)
                startPlayback();
        } else if (state == 3) {
            Log.i(LOG_TAG, "Stopped");
            stopPlayback();
        } else if (state == 5) {
            Log.i(LOG_TAG, "ChangedTrack");
            if (nextQueued) {
                nextQueued = false;
                switchToPendingTrack();
                TrackChangedEvent trackChangedEvent = new TrackChangedEvent();
                trackChangedEvent.setTrack(currentTrack);
                notifyEvent(trackChangedEvent);
                PlayingTrackIdEvent playingTrackIdEvent = new PlayingTrackIdEvent();
                playingTrackIdEvent.setTrackId(currentTrack.getId());
                notifyEvent(playingTrackIdEvent);
                updateTrackInfo();
            }
        } else if (state == 6) {
            Log.i(LOG_TAG, "FinishedTrack");
            playing = false;
            prepared = false;
            nextCueing = false;
            switchToPendingTrack();
            notifyPlayState("Stopped");
            StoppedEvent stoppedEvent = new StoppedEvent();
            stoppedEvent.setFinished(false);
            notifyEvent(stoppedEvent);
        } else if (state == 7 && currentTrackDetails != null) {
            // update the duration from the YouTube player
            Log.v(LOG_TAG, "mTrack: " + currentTrackDetails.getDuration());
            currentTrackDetails.setDuration(youtubePlayer.getDuration());
            updateTrackInfo();
        }
    }

    /**
     * The current player's preparation either yields to a newer track or starts playback, seeking
     * first to startPosition; 90 s becomes seekTo(90000). Any other player is the preloaded next
     * one and is linked with setNextMediaPlayer. Details are probed only for directly played URIs,
     * and resolved streams republish their lookup details instead.
     */
    @Override
    public void onPrepared(MediaPlayer pPlayer) {
        if (pPlayer == currentPlayer) {
            Log.i(LOG_TAG, "onPrepared: mPlayer " + preparedTrack.getTitle());
            preparing = false;
            prepareTimer.cancel();
            if (!preparedTrack.equals(currentTrack)) {
                Log.i(LOG_TAG, "onPrepared: prepare track");
                prepareTrack();
            } else {
                prepared = true;
                boolean isVideo = isVideoTrack();
                // if there is a valid surface then display
                if (surfaceHolder != null && isVideo) {
                    updateSurfaceSize();
                    currentPlayer.setDisplay(surfaceHolder);
                    currentPlayer.setScreenOnWhilePlaying(true);
                }
                if (gainListener != null) {
                    gainListener.onGainChanged(isVideo);
                }
                if (startPosition > 0) {
                    currentPlayer.seekTo(startPosition * 1000);
                    startPosition = 0;
                }
                startPlayback();
                if (currentTrack.getUri().equals(currentDataPath))
                    new TrackDetailsThread(currentTrack).start();
                else
                    updateTrackInfo();
            }
        } else {
            // cue next track here
            Log.v(LOG_TAG, "onPrepared: mNextPlayer");
            try {
                currentPlayer.setNextMediaPlayer(nextPlayer);
                nextQueued = true;
                nextCueing = false;
            } catch (IllegalArgumentException e) {
                Log.v(LOG_TAG, "Error");
            }
        }
    }

    /**
     * 0x0 reports are ignored, as are sizes arriving while a newer track waits to be prepared.
     * Otherwise the new size is stored and the surface is refitted.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (width == 0 && height == 0) {
            Log.i(LOG_TAG, "VideoSizeChanged: ignoring");
        } else {
            if (preparing && !preparedTrack.equals(currentTrack)) {
                Log.i(LOG_TAG, "VideoSizeChanged: track changed");
            } else {
                videoWidth = width;
                videoHeight = height;
                Log.w(LOG_TAG, "VideoSizeChanged: " + width + " " + height);
                updateSurfaceSize();
            }
        }
    }


    /**
     * EXTERNAL switches to the configured input and DRIVE to local playback. Any other position is
     * only stored.
     */
    public void setMediaSource(MainActivity.NavDrawerPosition source) {
        Log.v(LOG_TAG, "MediaSource: " + source);
        mediaSource = source;
        if (source == MainActivity.NavDrawerPosition.EXTERNAL) {
            setSource(mediaConfig.getInput());
        } else if (source == MainActivity.NavDrawerPosition.DRIVE) {
            setSource(0);
        }
    }

    /**
     * Tells the gain listener only when the current track is video; audio tracks send nothing
     * here.
     */
    public void notifyVideoState() {
        boolean isVideoTrack = isVideoTrack();
        if (isVideoTrack) {
            if (gainListener != null) {
                gainListener.onGainChanged(isVideoTrack);
            }
        }
    }

    public static interface PlaybackCallback {
        void onPlayback();
    }

    public static interface VideoStateListener {
        void onVideoState(boolean isVideo);
    }

    public static interface TrackStateCallback {
        void onTrackState();
    }

    /**
     * isMid receives the isVideoTrack result at every call site in this class.
     */
    public static interface GainListener {
        void onGainChanged(Boolean isMid);
    }

    /**
     * Settings.System reports every system setting change, so only a change in getVolume's 0..99
     * value produces a VolumeChangedEvent. lastVolume is seeded at construction so the first
     * unrelated change does not fire.
     */
    private class VolumeObserver extends ContentObserver {

        int lastVolume;

        public VolumeObserver(Handler handler) {
            super(handler);
            lastVolume = getVolume();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int currentVolume = getVolume();
            if (currentVolume != lastVolume) {
                Log.i(LOG_TAG, "volume change observed: " + currentVolume);
                lastVolume = currentVolume;
                VolumeChangedEvent volumeChangeEvent = new VolumeChangedEvent();
                volumeChangeEvent.setVolume(currentVolume);
                notifyEvent(volumeChangeEvent);
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
    }

    /**
     * Once a second, it publishes the position while playing or after a seek, and only when the
     * position changed. It sends one CueEvent when fewer than 30 s remain. For example, with a 240
     * s track a cue goes out at 211 s but not at 210 s. Errors are logged so that the loop keeps
     * running.
     */
    private class ProgressThread extends Thread {
        public void run() {
            setName("ProgressThread");
            do {
                try {
                    if ((isPlaying()) || seekPending) {
                        seekPending = false;
                        int newPosition = getPosition();
                        if (position != newPosition) {
                            position = newPosition;
                            TimeUpdatedEvent timeUpdatedEvent = new TimeUpdatedEvent();
                            timeUpdatedEvent.setPosition(position);
                            notifyEvent(timeUpdatedEvent);
                        }
                    }
                    if (isPlaying() && !nextQueued && !nextCueing) {
                        // cue next track here
                        if (position > 0 && getDuration() > 0 && getDuration() - position < 30) {
                            nextCueing = true;
                            Log.i(LOG_TAG, "cue: " +
                                    currentTrack.getTitle() +
                                    " at " + position + " of " + getDuration());
                            CueEvent cueEvent = new CueEvent();
                            notifyEvent(cueEvent);
                        }
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, e);
                }
                try {
                    // An interrupt during sleep clears the interrupt flag, so it is set again to
                    // make the while condition end the loop.
                    sleep(1000);
                } catch (InterruptedException e) {
                    // keep the interrupt so the loop ends
                    interrupt();
                }
            } while (!isInterrupted());
            Log.i(LOG_TAG, "ProgressThread interrupted");
        }
    }
}
