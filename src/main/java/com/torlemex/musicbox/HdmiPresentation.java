/*
 * Presentation dialog shown on a secondary display, used here for HDMI output. onCreate inflates
 * its layout and finds a video surface, an album-art image and three text views for track, artist
 * and album. Callers fill these through the setters and use setControlsVisible to hide or show the
 * art and text, while the surface is left alone. Views exist only after onCreate, which a Dialog
 * runs when it is first shown; until then the getters return null and the setters have no view to
 * write to.
 */
package com.torlemex.musicbox;

import android.annotation.SuppressLint;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlemex.musicbox.VideoSurface.HDMIVideoSurfaceView;

import image2.ImageLoader;

@SuppressLint("NewApi")
public class HdmiPresentation extends Presentation {

	private static final String TAG = "HDMIPresentation";
	private HDMIVideoSurfaceView surfaceView;
	private ImageView imageView;
	private TextView trackText;
	private TextView artistText;
	private TextView albumText;

	public ImageView getImageView() {
		Log.v(TAG, "getImageView(): " + imageView);
		return imageView;
	}

	public HDMIVideoSurfaceView getSurfaceView() {
		Log.v(TAG, "getSurfaceView(): " + surfaceView);
		return surfaceView;
	}

	/**
	 * GONE rather than INVISIBLE, so hidden views take no layout space and the video surface can
	 * fill it.
	 */
	public void setControlsVisible(boolean visible) {
		if (visible) {
			imageView.setVisibility(View.VISIBLE);
			trackText.setVisibility(View.VISIBLE);
			artistText.setVisibility(View.VISIBLE);
			albumText.setVisibility(View.VISIBLE);
		}
		else {
			imageView.setVisibility(View.GONE);
			trackText.setVisibility(View.GONE);
			artistText.setVisibility(View.GONE);
			albumText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttachedToWindow() {
		Log.v(TAG, "onAttachedToWindow");
		super.onAttachedToWindow();
	}

	/**
	 * The display passed here decides which screen the presentation appears on.
	 */
	public HdmiPresentation(Context outerContext, Display display) {
		super(outerContext, display);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(TAG, "Inflating HDMI layout...");
		setContentView(R.layout.hdmi_presentation);
		surfaceView = (HDMIVideoSurfaceView) findViewById(R.id.hdmi_videoSurface);
		imageView = (ImageView) findViewById(R.id.hdmi_imageView);
		trackText = (TextView) findViewById(R.id.hdmi_track_txt);
		artistText = (TextView) findViewById(R.id.hdmi_artist_txt);
		albumText = (TextView) findViewById(R.id.hdmi_album_txt);
		Log.v(TAG, "onCreate: " + getDisplay().getName());
	}


	/**
	 * Only adds logging before the framework's own handling.
	 */
	@Override
	public void onDisplayChanged() {
		Log.v(TAG, "HDMI display changed...");
		super.onDisplayChanged();
	}


	@Override
	public void onDisplayRemoved() {
		Log.v(TAG, "HDMI display removed...");
		super.onDisplayRemoved();
	}

	public void setAlbumText(String albumName) {
		// Null becomes an empty string so the view shows blank text.
		if (albumName == null) albumName = "";
		albumText.setText(albumName);
	}

	public void setArtistText(String artistName) {
		if (artistName == null) artistName = "";
		artistText.setText(artistName);
	}

	public void setAlbumArt(String albumImageUrl) {
		ImageLoader.loadImage(imageView, albumImageUrl, R.drawable.album);
	}

	public void setTrackText(String trackTitle) {
		if (trackTitle == null) trackTitle = "";
		trackText.setText(trackTitle);
	}
}
