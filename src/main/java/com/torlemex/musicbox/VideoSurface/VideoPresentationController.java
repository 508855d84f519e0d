/*
 * Keeps one shared controller that tracks which video surfaces exist, gives the preferred one to
 * the playback controller, and shows or hides them as tracks change. Surface views call
 * addSurfaceHolder and removeSurfaceHolder as their surfaces come and go. Each of those calls
 * re-applies the remembered visibility through showVideoSurface, then picks a surface in
 * updateSurface, preferring HDMI over local. The player reports track changes to update, which
 * moves to the UI thread and calls updateTrack. updatePresentation opens or dismisses an HDMI
 * presentation for the selected media route's display, and release flags the controller so the
 * next player event detaches it.
 */
package com.torlemex.musicbox.VideoSurface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Display;

import androidx.mediarouter.media.MediaRouter;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaController.PlaybackController;
import com.torlemex.musicbox.NowPlaying.NowPlayingFragment;
import com.torlemex.musicbox.NowPlaying.NowPlayingHdmiFragment;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.player.MusicPlayer;
import com.torlemex.musicbox.player.events.PlayerEvent2;
import com.torlemex.musicbox.player.events.TrackChangedEvent;

import java.util.Observable;
import java.util.Observer;

/**
 * Decides which video surface (local or HDMI presentation) receives the video
 * output and follows track changes to show or hide it.
 */
public class VideoPresentationController implements Observer {

    private static final String tag = "VideoPresentationCon";
    private PlaybackController playbackController;
    private MainActivity activity;
    private LocalVideoSurfaceView localSurface;
    private HDMIVideoSurfaceView hdmiSurface;
    /**
     * Created by getInstance and cleared by release. peekInstance returns it without creating one,
     * so callers of peekInstance may get null.
     */
    private static VideoPresentationController instance;
    /**
     * The last value passed to showVideoSurface. It is re-applied whenever a surface is added or
     * removed, or the HDMI dialog is dismissed.
     */
    private boolean showingVideo;
    /**
     * HDMI while updatePresentation has found a presentation display, otherwise DEFAULT. It is
     * reported by getSurfaceType.
     */
    private VideoSurfaceView.SurfaceType surfaceType;
    private NowPlayingHdmiFragment presentationFragment;
    /**
     * When the HDMI dialog closes, the HDMI surface is dropped. showVideoSurface then falls back
     * to the local surface and shows it if video was visible.
     */
    private final DialogInterface.OnDismissListener dismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Log.v(tag, "HDMI Dialog dismiss");
                    hdmiSurface = null;
                    if (showingVideo) {
                        showVideoSurface(true);
                    }
                }
            };
    /**
     * The last non-null track passed to updateTrack. It is used to spot YouTube URIs and to seed a
     * new presentation fragment.
     */
    private Channel track;
    private Context context;
    /**
     * True while the next video track may show the surface automatically. It is cleared once that
     * happens or when a YouTube track arrives, and set again when a non-video track hides the
     * surface.
     */
    private boolean autoShowVideo = true;
    /**
     * While true, updatePresentation returns at once and leaves any open presentation unchanged.
     */
    private boolean suspended = false;
    /**
     * Marked volatile so a write from release is seen by update on whatever thread the player
     * notifies from.
     */
    private volatile boolean released = false;

    /**
     * The context must be a MainActivity, or the cast throws ClassCastException.
     */
    private VideoPresentationController(Context context) {
        this.activity = (MainActivity) context;
        init(activity, PlaybackController.getInstance());
    }

    /**
     * Only the first call creates the controller. Later calls ignore their context and return the
     * existing instance until release clears it.
     */
    public static VideoPresentationController getInstance(Context context) {
        if (instance == null) {
            instance = new VideoPresentationController(context);
        }
        return instance;
    }

    private void init(Context context, PlaybackController playbackController) {
        this.playbackController = playbackController;
        showingVideo = false;
        surfaceType = VideoSurfaceView.SurfaceType.DEFAULT;
        this.context = context;
        presentationFragment = null;
        // Registering as a player observer is what routes track-change events into update.
        MusicPlayer.getInstance().addPlayerObserver(this); // Keep up with tracks as they are played
    }

    /**
     * Picks by priority: the HDMI surface if one is registered, otherwise the local surface,
     * otherwise null, which detaches the video output.
     */
    private void updateSurface() {
        Log.v(tag, "Setting video surface");
        if (hdmiSurface != null) {
            Log.v(tag, "Setting HDMI video surface");
            playbackController.setVideoSurface(hdmiSurface);
        } else if (localSurface != null) {
            Log.v(tag, "Setting local video surface");
            playbackController.setVideoSurface(localSurface);
        } else {
            Log.v(tag, "Setting null video surface");
            playbackController.setVideoSurface(null);
        }
    }

    /**
     * Registers a surface holder, either the local surface or the HDMI one
     *****/
    public void addSurfaceHolder(VideoSurfaceView holder) {
        Log.v(tag, "addSurfaceHolder: " + holder.getSurfaceHolderType());
        // Any type other than HDMI counts as local, so in that case the holder must be a
        // LocalVideoSurfaceView for the cast to succeed.
        if (holder.getSurfaceHolderType() == VideoSurfaceView.SurfaceType.HDMI) {
            hdmiSurface = (HDMIVideoSurfaceView) holder;
        } else {
            localSurface = (LocalVideoSurfaceView) holder;
        }
        // Visibility is re-applied before the surface goes to playback, so a newly added surface
        // takes on the current shown or hidden state.
        showVideoSurface(showingVideo);
        updateSurface();
    }

    @SuppressLint("NewApi")
    public void release() {

        surfaceType = VideoSurfaceView.SurfaceType.DEFAULT;
        // The next player event unregisters this controller as an observer.
        released = true;
        // Clearing the static reference makes peekInstance return null, so surface views stop
        // reporting here and the next getInstance builds a fresh controller.
        instance = null;
    }

    /**
     * Sets video surface required , shows or hides video
     *****/
    public void onSurfaceRequired(boolean required) {
        Log.v(tag, "onSurfaceRequired: " + required);
        showVideoSurface(required);
    }

    /**
     * Video surface holder has been disconnected
     *****/
    public void removeSurfaceHolder(VideoSurfaceView holder) {

        Log.v(tag, "removeSurfaceHolder: " + holder.getSurfaceHolderType());

        if (holder.getSurfaceHolderType() == VideoSurfaceView.SurfaceType.HDMI) {
            hdmiSurface = null;
        } else {
            localSurface = null;
        }
        /* Re-apply the current visibility to the remaining surfaces */
        showVideoSurface(showingVideo);
        updateSurface();
    }

    /**
     * Shows or hides video surfaces
     *****/
    public VideoSurfaceView.SurfaceType showVideoSurface(boolean show) {
        Log.v(tag, "showVideoSurface: " + show);
        // Example: with both surfaces registered and show true, the local surface is hidden, the
        // HDMI surface is shown and HDMI is returned. With no surfaces, NONE is returned, but show
        // is still remembered.
        VideoSurfaceView.SurfaceType surface = VideoSurfaceView.SurfaceType.NONE;
        if (hdmiSurface == null) {
            if (localSurface != null) {
                surface = VideoSurfaceView.SurfaceType.DEFAULT;
                localSurface.setVisibility(show);
            }
        } else {
            if (localSurface != null) {
                localSurface.setVisibility(false);
            }
            hdmiSurface.setVisibility(show);
            surface = VideoSurfaceView.SurfaceType.HDMI;
        }
        showingVideo = show;
        return surface;
    }

    /*
     * Shows or dismisses the HDMI presentation for the selected route's display
     *****/
    @SuppressLint("NewApi")
    public void updatePresentation(MediaRouter mediaRouter, boolean reset) {
        if (suspended) {
            return;
        }
        Log.v(tag, "updatePresentation...: mirrorHDMI:" + reset);

        // Get the current route and its presentation display.
        Display display = null;
        // A reset skips the route lookup, so display stays null and any open presentation is
        // dismissed.
        if (!reset) {
            MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute();

            Log.v(tag, "SelectedRoute: " + route);
            if (route != null) {
                display = route.getPresentationDisplay();
                Log.v(tag, "SelectedDisplay: " + display);
            }
        }
        // Show or dismiss the presentation based on the display.
        if (display != null) {
            surfaceType = VideoSurfaceView.SurfaceType.HDMI;
            // A YouTube track playing on the local now-playing screen is removed before the
            // presentation opens. Its position is saved first if the YouTube fragment exists.
            if (track != null && track.getUri().startsWith("youtube")) {
                NowPlayingFragment fragment = activity.getNowPlayingFragment();
                if (fragment != null) {
                    Log.v(tag, "Attempting to remove current NowPlaying YouTube player");
                    if (fragment.getYouTubeFragment() != null) {
                        playbackController.saveYouTubePosition();
                    }
                    fragment.removeYouTubeFragment();
                }
            }
            // An open presentation is reused, so repeated calls while a display is present create
            // only one fragment.
            if (presentationFragment == null) {
                Log.v(tag, "Create new presentation...: " + display);
                presentationFragment = createPresentation(display);
                presentationFragment.show(activity.getSupportFragmentManager(), "preso");
            } else {
                Log.v(tag, "Using current HDMI fragment");
            }
        } else {
            Log.v(tag, "HDMI presentation gone");
            surfaceType = VideoSurfaceView.SurfaceType.DEFAULT;
            // Only when a presentation was actually open does dismissing it restart a YouTube
            // track locally, saving its position first.
            if (presentationFragment != null) {
                presentationFragment.dismiss();
                presentationFragment = null;
                if (track != null && track.getUri().startsWith("youtube")) {
                    NowPlayingFragment fragment = activity.getNowPlayingFragment();
                    if (fragment != null) {
                        Log.v(tag, "Restarting YouTube player");
                        playbackController.saveYouTubePosition();
                        fragment.resetYouTube();
                    }
                }
            }
        }
    }

    public void updateTrack(Channel track) {
        // A null track is ignored, and the previous track is kept.
        if (track == null) {
            Log.v(tag, "No track data to display");
            return;
        }
        this.track = track;
        Log.i(tag, "updateTrack: " + track.getUri());
        // While an HDMI presentation is open, it renders the track and local surface visibility is
        // left untouched.
        if (presentationFragment != null) {
            Log.v(tag, "valid presentation...");

            presentationFragment.updateView(track);
        } else {
            // Case-insensitive prefix test on the UPnP class. For example,
            // object.item.videoItem.movie counts as video, while object.item.audioItem.musicTrack
            // does not.
            if (track.getUpnpClass().regionMatches(true, 0, "object.item.videoItem", 0,
                    "object.item.videoItem".length())) {
                // YouTube videos are not drawn on these surfaces, so the surface is hidden and the
                // auto-show chance is used up.
                if (track.getUri().startsWith("youtube")) {
                    autoShowVideo = false;
                    showVideoSurface(false);
                } else if (autoShowVideo) {
                    showVideoSurface(true); //show video in the start
                    autoShowVideo = false;
                }
            } else if (!autoShowVideo) {
                showVideoSurface(false);
                autoShowVideo = true;
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // After release, the first event received removes this observer and is otherwise ignored.
        if (released) {
            if (observable != null) {
                observable.deleteObserver(this);
            }
            return;
        }
        // The data is cast to PlayerEvent2 without a check, so every notification from the
        // observed player must carry one.
        PlayerEvent2 event = (PlayerEvent2) data;
        switch (event.getType()) {
            case EVENTTRACKCHANGED:
                final Channel channel = ((TrackChangedEvent) event).getTrack();
                // updateTrack touches views and fragments, so the work is posted to the activity's
                // UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(tag, "Runnable: updateTrack " + channel.getTitle());
                        updateTrack(channel);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Creates a presentation fragment for the specified presentation display.
     *
     * @see PresentationFragment#show
     * @see PresentationFragment#dismiss
     */
    private NowPlayingHdmiFragment createPresentation(Display display) {
        // The new fragment gets the last known track, which is null if no track has arrived yet.
        return NowPlayingHdmiFragment.newInstanceWithTrack(context, display, track);
    }

    /**
     * Returns the current instance or null and never creates one. The context argument is not
     * used.
     */
    public static VideoPresentationController peekInstance(Context context) {
        return instance;
    }

    public VideoSurfaceView.SurfaceType getSurfaceType() {
        return surfaceType;
    }

    /**
     * Replaces the activity used for fragment lookups and the UI-thread hop. The context stored in
     * init is not changed.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Sets the local surface directly, without re-applying visibility or calling updateSurface.
     */
    public void setLocalSurface(LocalVideoSurfaceView localSurface) {
        this.localSurface = localSurface;
    }
}
