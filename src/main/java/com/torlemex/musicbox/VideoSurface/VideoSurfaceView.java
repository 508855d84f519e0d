/*
 * A SurfaceView that reports its own surface lifecycle to the shared VideoPresentationController,
 * tagged as a DEFAULT or HDMI surface. The type comes from a layout attribute when attributes are
 * given, and is DEFAULT otherwise. Surface creation and the first size change register the view.
 * Surface destruction and detaching from the window unregister it, and the first size change also
 * records the surface frame.
 */
package com.torlemex.musicbox.VideoSurface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torlemex.musicbox.AppResources;

/**
 * Video surface view that registers itself with the VideoPresentationController
 * as a DEFAULT or HDMI surface.
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The integer codes 0, 1 and 2 match the layout attribute values. fromValue maps them back and
     * returns null for any other number.
     */
    public static enum SurfaceType {
        DEFAULT(0),
        HDMI(1),
        NONE(2);
        private int value;

        private SurfaceType(int value) {
            this.value = value;
        }

        static SurfaceType fromValue(int value) {
            for (SurfaceType type : values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }
            return null;
        }

        public int getValue() {
            return this.value;
        }
    }

    private final String tag = "VideoSurfaceView";
    private SurfaceType surfaceType;
    private Context context;
    private Rect initialFrame;

    public VideoSurfaceView(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        Log.v(tag, "VideoSurfaceView: Constructor");
        this.context = context;
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, AppResources.Styleable.VideoSurfaceView, 0, 0);
            try {
                // Reads index 0 of the styleable with a default of 0, so a layout without the
                // attribute gets DEFAULT. The TypedArray is recycled even if reading fails.
                surfaceType = SurfaceType.fromValue(a.getInteger(0, 0));
            } finally {
                a.recycle();
            }
        } else {
            surfaceType = SurfaceType.DEFAULT;
        }
        Log.v(tag, "Surface: " + surfaceType + " adding callback: " + getHolder());
        getHolder().addCallback(this);
        // A translucent format gives the surface an alpha channel, so transparent video pixels let
        // the views behind show through.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * Null until the first surfaceChanged records a frame.
     */
    public Rect getInitialFrame() {
        if(initialFrame != null) {
            Log.i(tag, "get IntialFrame: " + initialFrame.width() + " " + initialFrame.height());
        }
        return initialFrame;
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.v(tag, "Detach surface: " + surfaceType);
        super.onDetachedFromWindow();
        // Once detached, the callback is removed so no further surface events arrive. The view
        // unregisters only if a controller still exists.
        getHolder().removeCallback(this);
        VideoPresentationController controller = VideoPresentationController
                .peekInstance(context);
        if (controller != null) {
            controller.removeSurfaceHolder(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(tag, "Surface: " + holder + " :" + surfaceType + " changed***");
        // Only the first change records the frame and registers again. The frame is copied so
        // later changes to the holder's rect leave it intact. Unlike onDetachedFromWindow, this
        // method and the two callbacks below call peekInstance without a null check, so a
        // controller must exist while the surface is alive.
        if(initialFrame == null && holder.getSurfaceFrame() != null) {
            initialFrame = new Rect(holder.getSurfaceFrame());
            Log.i(tag, "set IntialFrame: " + initialFrame.width() + " " + initialFrame.height());
            VideoPresentationController.peekInstance(context).addSurfaceHolder(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(tag, "Surface: " + holder + " :" + surfaceType + " created**");
        VideoPresentationController.peekInstance(context).addSurfaceHolder(
                this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(tag, "Surface: " + holder + " :" + surfaceType + " destroyed****");
        VideoPresentationController.peekInstance(context)
                .removeSurfaceHolder(this);
    }

    /**
     * Both attribute constructors read the surface type from XML. The single-argument constructor
     * always uses DEFAULT.
     */
    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public SurfaceType getSurfaceHolderType() {
        return surfaceType;
    }

    /**
     * Changing the type after registration does not re-register the view. The controller sees the
     * new type only on its next add or remove call.
     */
    public void setSurfaceHolderType(SurfaceType type) {
        surfaceType = type;
    }
}
