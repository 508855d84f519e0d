/*
 * Shows the current track on a presentation display. Video tracks whose URI starts with "youtube"
 * go to a child YouTube fragment, other videos go to the HDMI video surface, and images or audio
 * show artwork with title, artist and album text. The track comes from the arguments on first
 * creation or from saved state after recreation. onStart posts updateView with that track to the
 * main looper, so the views looked up in onCreateView are filled only after they exist. The
 * youtubeShown flag keeps showYouTube and hideYouTube from repeating fragment transactions when
 * nothing has changed.
 */
package com.torlemex.musicbox.NowPlaying;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.VideoSurface.HDMIVideoSurfaceView;
import com.torlemex.musicbox.VideoSurface.PresentationFragment;
import com.torlemex.musicbox.VideoSurface.VideoPresentationController;
import com.torlemex.musicbox.channel.Channel;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;

import image2.ImageLoader;

public class NowPlayingHdmiFragment extends PresentationFragment {
    private static final String TAG = "NowPlayingFragmentHDMI";
    /**
     * Hosts the child YouTube fragment; its visibility is switched together with the fragment's
     * show and hide.
     */
    private View youtubeContainer;
    private ImageView albumArt;
    private HDMIVideoSurfaceView hdmiSurface;
    private TextView trackText;
    private TextView artistText;
    private TextView albumText;
    private TextView errorText;
    private LinearLayout detailLayout;
    /**
     * These hold the details of the last image or audio track; video tracks do not overwrite them,
     * so they keep the earlier values while the details are hidden.
     */
    private String artUrl = null;
    private String title = null;
    private String artist = null;
    private String album = null;
    /**
     * Set by each updateView branch and read at its end to show or hide the text, artwork and
     * detail layout together.
     */
    private Boolean detailVisible = true;
    private Context context;
    /**
     * True only after showYouTube has committed a transaction, and cleared by hideYouTube; it
     * guards both methods against repeated transactions.
     */
    private boolean youtubeShown = false;
    /**
     * The last non-null track given to updateView or restored in onCreateView; it is written to
     * the saved state bundle.
     */
    private Channel track;
    private VideoPresentationController surfaceManager;

    /**
     * Returns null when the fragment is not added, because the child fragment manager needs an
     * attached host, and also when the container holds no fragment or one of another type.
     */
    private NowPlayingYouTubeFragment findYouTubeFragment() {
        if (isAdded()) {
            Fragment youTubeFragment = getChildFragmentManager().findFragmentById(R.id.hdmi_youtube_fragment);
            if (youTubeFragment instanceof NowPlayingYouTubeFragment)
                return (NowPlayingYouTubeFragment)youTubeFragment;
        }
        return null;
    }

    private void hideYouTube() {
        Log.v(TAG, "hideYouTube: " + youtubeShown);
        // The flag is cleared even if no fragment is found, so the next showYouTube call creates
        // or shows one again.
        if (youtubeShown) {
            NowPlayingYouTubeFragment youTubeFragment = findYouTubeFragment();
            if (youTubeFragment != null) {
                Log.v(TAG, "Hiding YouTube fragment: " + youTubeFragment);
                // The fragment is hidden rather than removed, so a later showYouTube can find it
                // again and reinitialise its player.
                getChildFragmentManager()
                        .beginTransaction()
                        .hide(youTubeFragment)
                        .commit();
                youtubeContainer.setVisibility(View.GONE);
            }
            youtubeShown = false;
        }
    }

    /**
     * The arguments bundle is empty, so on first creation onCreateView sets track to null; after
     * recreation the saved track is kept.
     */
    public static NowPlayingHdmiFragment newInstance() {
        NowPlayingHdmiFragment fragment = new NowPlayingHdmiFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The display is set before the arguments. With a null track no arguments bundle is set, so
     * onCreateView leaves the track null on a new instance.
     */
    public static NowPlayingHdmiFragment newInstanceWithTrack(Context context, Display display, Channel track) {
        NowPlayingHdmiFragment fragment = new NowPlayingHdmiFragment();
        fragment.setPresentationDisplay(context, display);

        Log.v(TAG, "NowPlayingFragmentHDMI: " + track);
        if (track != null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("nowPlayingHDMI_mTrack", track);
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    /**
     * Uses the same key that onCreateView reads on recreation.
     */
    private void saveTrack(Bundle outState) {
        outState.putSerializable("nowPlayingHDMI_mTrack", track);
    }

    /**
     * Hiding the error does not bring back the text and artwork; updateView's final visibility
     * block restores them.
     */
    private void showError(boolean show, String what) {
        if (show) {
            errorText.setText(what);
            errorText.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the hidden views' space, so the layout does not shift around the
            // error text.
            trackText.setVisibility(View.INVISIBLE);
            albumText.setVisibility(View.INVISIBLE);
            artistText.setVisibility(View.INVISIBLE);
            albumArt.setVisibility(View.INVISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    private void showYouTube() {
        Log.v(TAG, "showYouTube: " + youtubeShown);
        if (!youtubeShown) {
            // The check uses the application context, not the presentation's context. On failure
            // youtubeShown stays false, so every later call checks again.
            YouTubeInitializationResult initResult = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(
                    MusicBoxApplication.getAppContext()
            );
            if (initResult != YouTubeInitializationResult.SUCCESS) {
                Log.v(TAG, "Error YouTube service not available: " + initResult);
                showError(true, context.getString(R.string.nowPlaying_YouTubeNoService));
            } else {
                showError(false, null);
                // The child fragment manager cannot be used while detached, so this returns early
                // and leaves the flag false.
                if (!isAdded()) {
                    Log.w(TAG, "showYouTube: not active");
                    return;
                }
                NowPlayingYouTubeFragment youTubeFragment = findYouTubeFragment();
                Log.v(TAG, "showYouTube: " + youTubeFragment);
                try {
                    youtubeContainer.setVisibility(View.VISIBLE);
                    // On the first show the new fragment is placed in the container with replace.
                    // After that, the hidden fragment kept by hideYouTube is reinitialised and
                    // shown.
                    if (youTubeFragment == null) {
                        youTubeFragment = NowPlayingYouTubeFragment.newInstance();
                        getChildFragmentManager()
                                .beginTransaction()
                                .replace(R.id.hdmi_youtube_fragment, youTubeFragment)
                                .commit();
                    } else {
                        youTubeFragment.reinitPlayer();
                        getChildFragmentManager()
                                .beginTransaction()
                                .show(youTubeFragment)
                                .commit();
                    }
                    // Reached only when the transaction was committed without an exception; if one
                    // is thrown, the flag stays false and the next call tries again.
                    youtubeShown = true;
                } catch (Exception e) {
                    Log.e(TAG, "showYouTube exception: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.v(TAG, "CreateView");
        View rootView = inflater.inflate(R.layout.hdmi_presentation, null);
        // This context is used later by onStart's Handler and for the error string in showYouTube.
        context = rootView.getContext();
        surfaceManager = VideoPresentationController.peekInstance(context);

        // Saved state takes precedence. Arguments are read only on first creation, and a
        // non-null arguments bundle then sets the track, with null if the key is absent.
        if (savedInstanceState != null)
            track = (Channel) savedInstanceState.getSerializable("nowPlayingHDMI_mTrack");

        Bundle arguments = getArguments();
        if (arguments != null && savedInstanceState == null)
            track = (Channel) arguments.getSerializable("nowPlayingHDMI_mTrack");
        Log.v(TAG, "initTrack: " + track);

        hdmiSurface = (HDMIVideoSurfaceView) rootView.findViewById(R.id.hdmi_videoSurface);
        albumArt = (ImageView) rootView.findViewById(R.id.hdmi_imageView);
        trackText = (TextView) rootView.findViewById(R.id.hdmi_track_txt);
        artistText = (TextView) rootView.findViewById(R.id.hdmi_artist_txt);
        albumText = (TextView) rootView.findViewById(R.id.hdmi_album_txt);
        errorText = (TextView) rootView.findViewById(R.id.hdmi_error_txt);
        youtubeContainer = rootView.findViewById(R.id.hdmi_youtube_fragment);
        detailLayout = (LinearLayout) rootView.findViewById(R.id.hdmi_detail);
        detailVisible = true;
        // Starts hidden, in step with youtubeShown being false.
        youtubeContainer.setVisibility(View.GONE);

        return rootView;

    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveTrack(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
        // Posting defers updateView until after onStart returns. A null track here just clears the
        // details.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateView(track);
            }
        });

    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
    }

    /**
     * A null track clears the text and the artwork but keeps this.track as it was, and leaves the
     * video surface and YouTube fragment untouched.
     */
    public void updateView(Channel track) {
        if (track != null) {
            this.track = track;
            Log.v(TAG, "UpdateView: " + track.getTitle());
            // The video class is matched by prefix, ignoring case, so sub-classes count as video.
            // Image classes are matched by case-sensitive prefix, and anything else is treated as
            // audio.
            if (track.getUpnpClass().regionMatches(true, 0, "object.item.videoItem", 0,
                    "object.item.videoItem".length())) {
                String videoUrl = track.getUri();
                if (videoUrl.startsWith("youtube")) {
                    Log.v(TAG, "YouTubePlaying");
                    showYouTube();
                    hdmiSurface.setVisibility(false);
                } else {
                    Log.v(TAG, "Video");
                    hideYouTube();
                    Log.v(TAG, "HDMI video surface visible");
                    hdmiSurface.setVisibility(true);
                }
                // Details are hidden for every video, so the text left over from an earlier track
                // is not shown over the video.
                detailVisible = false;
            } else {
                hdmiSurface.setVisibility(false);

                if (track.getUpnpClass().startsWith("object.item.imageItem")) {
                    Log.v(TAG, "Image");
                    // For image items the item URI itself is the picture that gets loaded.
                    artUrl = track.getUri();
                } else {
                    Log.v(TAG, "Audio");
                    artUrl = track.getImageUri();
                }
                title = track.getTitle();
                artist = track.getArtist();
                album = track.getAlbum();
                detailVisible = true;
                hideYouTube();
            }
            // For a video track artUrl still holds the previous value; R.drawable.album is the
            // fallback image.
            ImageLoader.load(albumArt, artUrl, R.drawable.album);
            trackText.setText(title!=null?title:"");
            albumText.setText(album!=null?album:"");
            artistText.setText(artist!=null?artist:"");
        } else {
            Log.v(TAG, "UpdateView: NULL track");
            detailVisible = true;
            ImageLoader.load(albumArt, "", R.drawable.album);
            trackText.setText("");
            albumText.setText("");
            artistText.setText("");
        }
        // This also undoes the INVISIBLE states set by showError, since both branches set every
        // detail view explicitly.
        if (detailVisible) {
            trackText.setVisibility(View.VISIBLE);
            albumText.setVisibility(View.VISIBLE);
            artistText.setVisibility(View.VISIBLE);
            albumArt.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
        } else {
            trackText.setVisibility(View.INVISIBLE);
            albumText.setVisibility(View.INVISIBLE);
            artistText.setVisibility(View.INVISIBLE);
            albumArt.setVisibility(View.INVISIBLE);
            detailLayout.setVisibility(View.INVISIBLE);
        }
    }
}
