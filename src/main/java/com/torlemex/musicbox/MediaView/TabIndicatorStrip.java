package com.torlemex.musicbox.MediaView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} which implements the tab indicator strip for {@link SlidingTabLayout}.
 */
class TabIndicatorStrip extends LinearLayout {

    /**
     * Alpha for the bottom border; only the alpha of the theme foreground color is replaced, so
     * the border follows the theme's hue.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 8;
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;

    private static final int DEFAULT_DIVIDER_THICKNESS_DIPS = 1;
    private static final byte DEFAULT_DIVIDER_COLOR_ALPHA = 0x20;
    private static final float DEFAULT_DIVIDER_HEIGHT = 0.5f;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int bottomBorderColor;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final Paint dividerPaint;
    private final float dividerHeightFraction;

    private int selectedPosition;
    private float positionOffset;

    private SlidingTabLayout.TabColorizer customTabColorizer;
    private final TabColors defaultTabColorizer;

    private static final int BOTTOM_BORDER_THICKNESS_DIPS = 2;

    TabIndicatorStrip(Context context) {
        this(context, null);
    }

    TabIndicatorStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // LinearLayout skips onDraw unless this flag is cleared, so without it no indicator,
        // border or divider would be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        // Border and default divider colors keep the theme foreground's RGB and swap in a fixed
        // alpha, so they follow light and dark themes.
        bottomBorderColor = withAlpha(themeForegroundColor, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);
        defaultTabColorizer = new TabColors();
        defaultTabColorizer.setIndicatorColors(DEFAULT_SELECTED_INDICATOR_COLOR);
        defaultTabColorizer.setDividerColors(withAlpha(themeForegroundColor, DEFAULT_DIVIDER_COLOR_ALPHA));

        // Dip constants become whole pixels by truncation, e.g. 2 dp at density 1.5 gives 3 px,
        // and 8 dp at density 0.75 gives 6 px.
        bottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();

        dividerHeightFraction = DEFAULT_DIVIDER_HEIGHT;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (DEFAULT_DIVIDER_THICKNESS_DIPS * density));
    }

    /**
     * Updater for pass on a {@link TabColorizer} to be used when
     * setting the indicator colors.
     */
    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Updater for passing on an array of colors. Clears the custom colorizer and sets the
     * colors as divider colors of the default colorizer.
     */
    void setDividerColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    /**
     * Updater for passing on an array of colors. Clears the custom colorizer and sets the
     * colors as indicator colors of the default colorizer.
     */
    void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    /**
     * Updater and invalidator for page changes updating the currently selected page
     */
    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    /**
     * Main workhorse for drawing the selected indicator
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Paint order: indicator, then the full-width bottom border over the indicator's lowest
        // pixels, then the dividers.
        final int height = getHeight();
        final int childCount = getChildCount();
        // The fraction is clamped to 0..1 before scaling, e.g. 0.5 on a 48 px strip gives a 24 px
        // divider starting 12 px from the top.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightFraction), 1f) * height);
        final SlidingTabLayout.TabColorizer customTabColorizer = this.customTabColorizer;
        // A custom colorizer wins until one of the color setters clears it.
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer : defaultTabColorizer;

        // If the selected position is valid then draw the indicator.
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Only interpolate while moving toward an existing next tab; on the last tab the
            // indicator keeps that tab's own bounds.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The ratio weights the next tab's color, so offset 0 keeps the current color
                    // and the blend shifts as the offset grows.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of both edges, e.g. offset 0.25 from left 0 toward next
                // left 100 gives 25.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            // draw the selection with the indicator
            canvas.drawRect(left, height - selectedIndicatorThickness,
                    right, height, selectedIndicatorPaint);
        }

        // draw the bottom border
        canvas.drawRect(0, height - bottomBorderThickness,
                getWidth(), height, bottomBorderPaint);

        // draw the dividers between tabs
        final int dividerTop = (height - dividerHeightPx) / 2;
        // One divider at the right edge of every child but the last, e.g. 3 tabs get 2 dividers.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), dividerTop,
                    child.getRight(), dividerTop + dividerHeightPx, dividerPaint);
        }
    }


    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int withAlpha(int color, byte alpha) {
        // Only alpha changes, e.g. 0xFF000000 with alpha 0x26 gives 0x26000000.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // The result is always opaque and channels are truncated, e.g. red 200 and 100 at ratio
        // 0.25 gives 125.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * An implementation of {@link TabColorizer} helper which is
     * used as the default values
     *The colors
     * can be customized using {@link #setIndicatorColors(int...)} and
     * {@link #setDividerColors(int...)}.
     */
    private static class TabColors implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            // Positions wrap around the array, e.g. 3 colors and position 4 use index 1; an empty
            // array makes the modulo throw.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setIndicatorColors(int... colors) {
            // The array is kept as passed, not copied, so later changes by the caller show on the
            // next draw.
            indicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
