/*
 * Keeps one YouTube player alive inside a fragment and keeps the shared PlaybackController in step
 * with it. The initialising flag stops overlapping initialize requests. A successful result is
 * kept in youTubePlayer only when the controller accepts it, and a failure hands the controller a
 * null player. A new player is requested from onCreateView, reinitPlayer and onPlaybackFinished
 * whenever none is held, and onDestroyView releases it through the controller. Exceptions thrown
 * by the superclass lifecycle methods are caught and printed rather than propagated.
 */
package com.torlemex.musicbox.NowPlaying;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaController.PlaybackController;
import com.torlemex.musicbox.MediaController.YouTubeMediaPlayer;
import com.torlemex.musicbox.utils.ApiCredentials;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/*
    Fragment hosting the YouTube player.
    Hands the initialised player to the playback controller and shows an error dialog if initialisation fails.
 */
public class NowPlayingYouTubeFragment extends YouTubePlayerSupportFragment implements YouTubeMediaPlayer.PlaybackCallback{
    private final String logTag = "NowPlayYouTubeFragment";
    /**
     * Set in onAttach. It is used for the error dialog's fragment manager and is passed to the
     * controller.
     */
    private MainActivity activity;
    /**
     * Holds this fragment, set in onCreate. Inside the anonymous listener, this refers to the
     * listener, so the listener uses this field to pass the fragment to the controller.
     */
    private NowPlayingYouTubeFragment fragment;
    /**
     * True from the initialize call until either listener callback runs. Both callbacks clear it,
     * so a later request can start again.
     */
    private boolean initialising = false;
    /**
     * Non-null only after the controller accepted the player. Null is the signal that lets
     * reinitPlayer and onCreateView start a new request.
     */
    private YouTubePlayer youTubePlayer;

    private void showDialog() {
        NowPlayingYouTubeErrorDialog dialog = NowPlayingYouTubeErrorDialog.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "dialog");
    }

    private void initYouTubePlayer() {
        // While a request is pending, further calls return here, so at most one initialize request
        // is outstanding at a time.
        if ( initialising ) {
            Log.v(logTag, "Initialising");
            return;
        }
        Log.v(logTag, "New initialisation: " + this);
        initialising = true;
        initialize(ApiCredentials.joinPair(2), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                // set player for controller
                Log.v(logTag, "YoutubePlayer: Initialisation success: " + wasRestored);
                PlaybackController playbackController = PlaybackController.getInstance();
                initialising = false;
                // If the controller rejects the player, youTubePlayer stays null, so the next
                // onCreateView or reinitPlayer call retries.
                if ( !playbackController.setYouTubePlayer(player, activity, fragment, wasRestored) ) {
                    // Do not record player if setup failed
                    youTubePlayer = null;
                } else {
                    youTubePlayer = player;
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                youTubePlayer = null;
                PlaybackController playbackController = PlaybackController.getInstance();
                initialising = false;
                Log.v(logTag, "YoutubePlayer: Initialisation failure: " + provider + " :" + result);
                // The controller is given a null player and a null fragment. The dialog is shown
                // only after this.
                playbackController.setYouTubePlayer(null, activity, null, false);
                showDialog();
            }
        });
    }

    /**
     * Starts a request only when no accepted player is held; the initialising guard also blocks a
     * second pending request.
     */
    public void reinitPlayer() {
        if ( youTubePlayer == null ) {
            Log.v(logTag, "Re-initialising YouTube player");
            initYouTubePlayer();
        }
    }

    // PlaybackCallback
    @Override
    public void onPlaybackFinished() {
        Log.v(logTag, "YouTubePlayer was released, re-initialising");
        // The reference is cleared first, so the player is requested again at once. If a request
        // is already pending, initYouTubePlayer returns without acting.
        youTubePlayer = null;
        initYouTubePlayer();
    }

    // Fragment lifecycle
    @Override
    public void onAttach(Activity activity ) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity is not a MainActivity.
        this.activity = (MainActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(logTag, "::onCreateView():: " + this + ", state " + savedInstanceState);
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // A fragment that already holds an accepted player keeps it when its view is recreated.
        if (youTubePlayer == null) {
            initYouTubePlayer();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        Log.v(logTag, "onDestroyView: " + this);
        // The player is released through the controller before the superclass tears down the view.
        // fromApp is true on this path.
        releasePlayer(true);
        try {
            super.onDestroyView();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        Log.v(logTag, "onPause");
        // The controller is told before the superclass runs, and the same order is used in
        // onResume.
        PlaybackController.getInstance().lifecycleOnPause();
        try {
            super.onPause();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        Log.v(logTag, "onResume");
        PlaybackController.getInstance().lifecycleOnResume();
        try {
            super.onResume();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.v(logTag, "onSaveInstanceState: " + this);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.v(logTag, "onStart: " + this + ", player " + youTubePlayer);
        try {
            super.onStart();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        Log.v(logTag, "onStop");
        try {
            super.onStop();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no player is held. Otherwise it asks the controller to release and clears
     * the reference, so a later reinitPlayer can create a new player.
     */
    public void releasePlayer(boolean fromApp) {
        if ( youTubePlayer != null ) {
            PlaybackController playbackController = PlaybackController.getInstance();
            Log.v(logTag, "ReleaseYouTube Player");
            playbackController.releaseYouTubePlayer(fromApp);
            youTubePlayer = null;
        }
    }

    public static NowPlayingYouTubeFragment newInstance() {
        return new NowPlayingYouTubeFragment();
    }
}
