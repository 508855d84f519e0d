/*
 * A ViewPager subclass with only the constructor that layout inflation from XML uses.
 */
package com.torlemex.musicbox.MediaView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class MediaViewPager extends ViewPager {
    public MediaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
