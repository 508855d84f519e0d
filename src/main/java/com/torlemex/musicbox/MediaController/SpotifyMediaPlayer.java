/*
 * Builds a Spotify SDK player from an access token, drives it through prepare, queue and transport
 * calls, and reports results to a PlaybackEventListener as numeric codes. The player arrives
 * asynchronously in onInitialized, so the player-backed methods check it for null and do nothing
 * until then or after release. A track passed to prepare before login completes is only stored in
 * uri; onLoggedIn then starts it and clears loginPending. SDK notifications are mapped to
 * onBufferChanged codes, and the bitrate from SpotifyClient is reapplied on initialization and
 * whenever audio delivery finishes.
 */
package com.torlemex.musicbox.MediaController;

import android.content.Context;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.externalServices.Spotify.SpotifyClient;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Connectivity;
import com.spotify.sdk.android.player.PlaybackBitrate;
import com.spotify.sdk.android.player.PlaybackState;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

/**
 * Wraps the Spotify SDK player: it logs in, prepares and queues tracks and forwards playback
 * events to a listener.
 */
public class SpotifyMediaPlayer  {

    private static final String LOG_TAG = "MediaPlayerSpotify";

    /**
     * Null until onInitialized runs and again after release; the notification callback also checks
     * it, so events arriving in either window are skipped.
     */
    private Player player;
    /**
     * Last bitrate sent to the SDK; it starts at normal, so a configured normal bitrate causes no
     * SDK call in applyBitrate.
     */
    private PlaybackBitrate bitrate = PlaybackBitrate.BITRATE_NORMAL;

    private boolean loggedIn = false;
    /**
     * True from construction until the first onLoggedIn or onLoginFailed; while set, prepare
     * defers playback and audio-delivery-done events are ignored.
     */
    private boolean loginPending = false;
    private boolean started = false;
    private boolean suppressed = false;

    private SpotifyAudioOutput audioController = null;

    /**
     * uri holds the track last accepted by prepare, nextUri the one last queued by prepareNext;
     * the operation callbacks log these fields as they are when the callbacks complete.
     */
    private String uri, nextUri;

    private PlaybackEventListener listener = null;

    private Player.NotificationCallback notificationCallback = new Player.NotificationCallback () {
        @Override
        public void onPlaybackError (com.spotify.sdk.android.player.Error error) {
            Log.d(LOG_TAG, "Playback error received: " + error.name());
            // Every error falls to the default branch, so errors are only logged.
            switch (error) {
                // Handle error type as necessary
                default:
                    break;
            }
        }

        @Override
        public void onPlaybackEvent (PlayerEvent event) {
            Log.d(LOG_TAG, "Playback event received: " + event.name());
            if (player == null) {
                Log.i(LOG_TAG, "skipping event");
                return;
            }
            // Maps SDK events to listener codes: a track change sends 5, the end of audio delivery
            // sends 6 and lost permission sends 2; other events are only logged.
            switch (event) {
                case kSpPlaybackNotifyTrackChanged:
                    if (listener != null) {
                        listener.onBufferChanged(5);
                    }
                    break;
                case kSpPlaybackNotifyMetadataChanged:
                    Log.i(LOG_TAG, "currentTrack " + player.getMetadata ().currentTrack);
                    break;
                case kSpPlaybackNotifyAudioDeliveryDone:
                    // Delivery-done events while the initial login is pending are dropped before
                    // they reach the listener or touch the bitrate.
                    if (loginPending) {
                        Log.i(LOG_TAG, "ignored - waiting for login");
                        return;
                    }
                    if (listener != null) {
                        listener.onBufferChanged(6);
                    }
                    // Rereads the bitrate from SpotifyClient after each delivery, so a changed
                    // setting is picked up without rebuilding the player.
                    applyBitrate(SpotifyClient.getAudioBitrate ());
                    break;
                case kSpPlaybackNotifyLostPermission:
                    if (listener != null) {
                        listener.onBufferChanged(2);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private ConnectionStateCallback connectionCallback = new ConnectionStateCallback () {
        @Override
        public void onLoggedIn() {
            Log.d(LOG_TAG, "User logged in");
            // Only the first login after construction starts a deferred track; later logins just
            // set loggedIn.
            if (loginPending) {
                Log.i(LOG_TAG, "player " + player);
                if (uri != null) {
                    startPlayback();
                }
                loginPending = false;
            }
            loggedIn = true;
        }

        @Override
        public void onLoggedOut() {
            Log.d(LOG_TAG, "User logged out");
            loggedIn = false;
        }

        @Override
        public void onLoginFailed(com.spotify.sdk.android.player.Error error) {
            Log.d(LOG_TAG, "Login failed");
            // A failed login clears the pending flag without playing, so uri stays stored and
            // later prepare calls start playback directly.
            if (loginPending) {
                loginPending = false;
            }
        }

        @Override
        public void onTemporaryError() {
            Log.d(LOG_TAG, "Temporary error occurred");
        }

        @Override
        public void onConnectionMessage(String message) {
            Log.d(LOG_TAG, "Received connection message: " + message);
        }
    };

    /**
     * Requests the player from the SDK with this object as owner, the same owner that release
     * passes to destroyPlayer; player is set only later, in onInitialized.
     */
    public SpotifyMediaPlayer(String token) {
        Context context = MusicBoxApplication.getAppContext ();
        String clientId = "YOUR_SPOTIFY_CLIENT_ID";
        Config config = new Config(context, token, clientId, Config.DeviceType.AVR);
        audioController = new SpotifyAudioOutput();
        SpotifyPlayer.Builder builder = new SpotifyPlayer.Builder(config);
        builder.setAudioController(audioController);
        // Set before the SDK request so that any prepare call made before login stores its track
        // instead of playing it.
        loginPending = true;

        Spotify.getPlayer(builder, this, new SpotifyPlayer.InitializationObserver() {
            @Override
            public void onInitialized(SpotifyPlayer spotifyPlayer) {
                Log.i(LOG_TAG, "initialised player " + spotifyPlayer);
                player = spotifyPlayer;
                player.addConnectionStateCallback(connectionCallback);
                player.addNotificationCallback(notificationCallback);
                player.setConnectivityStatus(null, Connectivity.WIRED);
                applyBitrate(SpotifyClient.getAudioBitrate ());
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(LOG_TAG, "Could not initialize player: " + throwable.getMessage());
            }
        });
    }

    /**
     * Sends a bitrate to the SDK only when it differs from the last one sent; player must be
     * non-null, which both callers ensure, since onInitialized sets it and the event callback
     * checks it.
     */
    private void applyBitrate(PlaybackBitrate quality) {
        if (!quality.equals (bitrate)) {
            Log.i(LOG_TAG, "changing bitrate to " + quality);
            player.setPlaybackBitrate(null, quality);
            bitrate = quality;
        }
    }

    /**
     * Destroys the SDK player for this owner and drops the reference; afterwards the player-backed
     * calls do nothing and incoming events are skipped.
     */
    public void release() {
        Log.v(LOG_TAG, "**Clean up**");
        if (player != null) {
            Spotify.destroyPlayer(this);
            player = null;
        }
    }

    public int getPositionSeconds() {
        if (player != null) {
            PlaybackState state = player.getPlaybackState ();
            if (state != null) {
                // Rounds milliseconds to the nearest second: 1499 ms gives 1999 / 1000 = 1, and
                // 1500 ms gives 2000 / 1000 = 2.
                return ((int) state.positionMs + 500) / 1000;
            }
        }
        return 0;
    }

    public void pausePlayback() {
        if (player != null) {
            audioController.earlyPause ();
            player.pause(null);
        }
    }

    /**
     * Returns false only for null or non-spotify URIs; true means the track was accepted, and the
     * outcome arrives later as onDurationChanged(0) on success or onDurationChanged(-1) on
     * failure.
     */
    public boolean prepare(String trackUri) {
        if (trackUri == null || !trackUri.startsWith ("spotify")) {
            return false;
        }
        Log.i(LOG_TAG, "prepare: " + trackUri);
        uri = trackUri;
        // Before login completes, playback is started from onLoggedIn
        if (!loginPending) {
            startPlayback();
        }
        return true;
    }

    /**
     * Plays uri from position 0; with a null player it does nothing, so the URI is stored but no
     * result callback follows.
     */
    private void startPlayback() {
        if (player != null) {
            player.playUri(new Player.OperationCallback() {
                @Override
                public void onSuccess() {
                    Log.i(LOG_TAG, "prepared: " + uri);
                    if (listener != null) {
                        listener.onDurationChanged(0);
                    }
                }
                @Override
                public void onError(com.spotify.sdk.android.player.Error error) {
                    Log.i(LOG_TAG, "preparedError: " + uri + ". " + error);
                    if (listener != null) {
                        listener.onDurationChanged(-1);
                    }
                }
            }, uri, 0, 0);
        }
    }

    /**
     * Unlike prepare, this needs an initialized player but does not wait for login; the queue
     * result is reported through onPositionChanged, 0 on success and -1 on error.
     */
    public boolean prepareNext(String trackUri) {
        if (trackUri == null || !trackUri.startsWith ("spotify") || player == null) {
            return false;
        }
        Log.i(LOG_TAG, "prepareNext: " + trackUri);
        nextUri = trackUri;
        player.queue(new Player.OperationCallback () {
            @Override
            public void onSuccess () {
                Log.i(LOG_TAG, "nextPrepared: " + nextUri);
                if (listener != null) {
                    listener.onPositionChanged (0);
                }
            }
            @Override
            public void onError (com.spotify.sdk.android.player.Error error) {
                Log.i(LOG_TAG, "nextPreparedError: " + nextUri + ". " + error);
                if (listener != null) {
                    listener.onPositionChanged (-1);
                }
            }
        }, nextUri);
        return true;
    }

    public void seekTo(int position) {
        if (player != null) {
            audioController.earlyPause ();
            // Converts seconds to milliseconds, so seekTo(42) asks the SDK for 42000.
            player.seekToPosition(null, position * 1000);
        }
    }

    public void resumePlayback() {
        if (player != null) {
            player.resume(null);
        }
    }

    /**
     * Pauses the SDK player and then stops the audio output, but keeps the player and its session,
     * unlike release.
     */
    public void stopPlayback() {
        if (player != null) {
            audioController.earlyPause ();
            player.pause(null);
            audioController.stop();
        }
    }

    /**
     * May be null; every listener call in this class checks for that first.
     */
    public void setListener (PlaybackEventListener newListener) {
        listener = newListener;
    }

}
