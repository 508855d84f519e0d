/*
 * A ViewPager whose swiping follows the view's enabled flag: while disabled it neither takes touch
 * gestures from its children nor handles them, so the page cannot change by touch.
 */
package com.torlemex.musicbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** The main tab pager; swiping between pages can be locked (the view is then disabled). */
public class CustomViewPager extends ViewPager
{
    public CustomViewPager(Context context)
    {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled)
    {
        setEnabled(enabled);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Returning false without calling super means a disabled pager leaves each gesture to its
        // children.
        return isEnabled() && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return isEnabled() && super.onTouchEvent(event);
    }
}
