/*
 * A video surface for the external HDMI display. Hiding it shrinks the surface buffer to zero and
 * pins it to the top-start corner of its FrameLayout parent, and showing it centres it there.
 */
package com.torlemex.musicbox.VideoSurface;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

public class HDMIVideoSurfaceView extends VideoSurfaceView {
	private final String tag = "HDMIVideoSurfaceView";

	public HDMIVideoSurfaceView(final Context context) {
		super(context);
		logConstructor(context);
	}

	public HDMIVideoSurfaceView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		logConstructor(context);
	}

	public HDMIVideoSurfaceView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		logConstructor(context);
	}

	private void logConstructor(final Context context) {
		Log.v(tag, "Constructor: " + context);
	}

	/**
	 * The parent must be a FrameLayout, because the layout params are cast to
	 * FrameLayout.LayoutParams. The changed params are set back so the new gravity is applied on
	 * the next layout.
	 */
	public void setVisibility(boolean visible) {
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		if (!visible) {
			getHolder().setFixedSize(0,0);
			params.gravity = Gravity.TOP | Gravity.START;
		} else {
			params.gravity = Gravity.CENTER;
		}
		setLayoutParams(params);
	}
}
