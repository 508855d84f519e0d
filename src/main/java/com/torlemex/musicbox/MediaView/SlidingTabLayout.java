/*
 * Builds one clickable text tab per adapter page inside a TabIndicatorStrip and keeps the strip in
 * step with the pager. Scrolling moves the indicator and scrolls this view to follow it, and
 * selecting a page marks its tab. Tabs are built only in setViewPager, so that call must come
 * after the pager has its adapter.
 */
package com.torlemex.musicbox.MediaView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tab titles over a {@link ViewPager}, one for each page of its adapter, with the
 * selected tab marked by a {@link TabIndicatorStrip}.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colors of the indicator and dividers for each tab position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
        int getDividerColor(int position);
    }

    /**
     * Holds the tabs as children in page order, so child index equals page position.
     */
    private final TabIndicatorStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least this view's width when the tabs are narrower.
        setFillViewport(true);
        tabStrip = new TabIndicatorStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Makes one tab for each page of the pager's adapter and follows the pager's scrolling.
     */
    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();
        // Detaches from the previous pager so its scrolling stops moving this strip.
        if (viewPager != null && pageChangeListener != null)
            viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager = pager;
        if (pager == null)
            return;
        pager.addOnPageChangeListener(pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Ignores pages beyond the tabs built.
                if (position < tabStrip.getChildCount()) {
                    tabStrip.setScrollPosition(position, positionOffset);
                    View tab = tabStrip.getChildAt(position);
                    // Follows the indicator; a tab at left 200 and width 100 with offset 0.5
                    // scrolls to 250.
                    smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Resets the offset, so the indicator rests exactly on the chosen tab.
                tabStrip.setScrollPosition(position, 0f);
                for (int i = 0; i < tabStrip.getChildCount(); i++)
                    tabStrip.getChildAt(i).setSelected(i == position);
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        // Converts 16 dp to pixels; at density 2 this gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        // Marks the current page at once instead of waiting for a page event.
        tabStrip.setScrollPosition(pager.getCurrentItem(), 0f);
        if (pager.getCurrentItem() < tabStrip.getChildCount())
            tabStrip.getChildAt(pager.getCurrentItem()).setSelected(true);
    }
}
