/*
 * A video surface for the on-device screen that adds only constructor logging and a show/hide
 * switch to the shared surface view.
 */
package com.torlemex.musicbox.VideoSurface;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

public class LocalVideoSurfaceView extends VideoSurfaceView {

	
	private final String tag = "LocalVideoSurfaceView";

	public LocalVideoSurfaceView(final Context context) {
		super(context);
		logConstructor(context);
	}

	private void logConstructor(final Context context) {
		Log.v(tag, "VideoSurfaceView: Constructor");
	}

	public LocalVideoSurfaceView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		logConstructor(context);
	}

	public LocalVideoSurfaceView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		logConstructor(context);
	}

	/**
	 * Only the hide case does anything: it fixes the surface buffer at zero by zero. Passing true
	 * leaves the surface as it is.
	 */
	public void setVisibility(boolean visible) {
        if (!visible) {
            getHolder().setFixedSize(0,0);
        }
	}
}
