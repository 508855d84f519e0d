package com.torlemex.musicbox;

/**
 * Attribute arrays of the app's own views.
 */
public final class AppResources {
    private AppResources() {}

    public static final class Styleable {
        private Styleable() {}

        /** Index 0 is the surface type. */
        public static final int[] VideoSurfaceView = R.styleable.VideoSurfaceView;
    }
}
