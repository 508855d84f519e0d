/*
 * Draws the mood grid as size x size cells and turns touches into cell selections for a listener.
 * Touches pass through a GestureDetector: a tap or a long press is mapped to a row-major cell
 * index by cellAt and then handed to select, which stores it, reports it and redraws. onDraw
 * colours each cell by its column (energy), its row (positivity) and its track count relative to
 * the largest count. Row 0 is at the top.
 */
package com.torlemex.musicbox.moodgrid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import android.app.Activity;

/**
 * The mood grid: 5x5 or 10x10 cells, coloured from calm (left) to energetic (right) and from dark
 * (bottom) to positive (top), each brighter the more tracks it holds. A tap selects a cell, a
 * long press asks for the playlist menu.
 */
public class MoodGridView extends View {

    public interface MoodGridViewListener {
        void setSelectedMood(int s);

        void onPlaylistMenuRequested();
    }

    private MoodGridViewListener listener;
    private Activity mainActivity;
    private boolean grid10 = false;
    /**
     * A value of -1 means no cell is selected.
     */
    private int selectedCell = -1;
    /**
     * setMoodCounts replaces these default all-zero arrays with the caller's own arrays, which are
     * not copied.
     */
    private int[] counts5 = new int[25];
    private int[] counts10 = new int[100];
    private final Paint paint = new Paint();
    private final GestureDetector gestures;

    public MoodGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event lets the detector go on to report the tap and
                // the long press.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                select(cellAt(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                select(cellAt(e.getX(), e.getY()));
                // A long press outside the grid selects -1, and then no menu is requested.
                if (listener != null && selectedCell >= 0) {
                    listener.onPlaylistMenuRequested();
                }
            }
        });
    }

    public void setIMoodGridViewListener(MoodGridViewListener listener) {
        this.listener = listener;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setGridSize(boolean grid10) {
        // A cell index names a different mood on the other grid, so the selection is dropped only
        // when the size really changes.
        if (this.grid10 != grid10) {
            selectedCell = -1;
        }
        this.grid10 = grid10;
        invalidate();
    }

    public void setSelectedCell(int cell) {
        select(cell);
    }

    public void setMoodCounts(int[] counts5, int[] counts10) {
        this.counts5 = counts5;
        this.counts10 = counts10;
        invalidate();
    }

    private int size() {
        return grid10 ? 10 : 5;
    }

    private int cellAt(float x, float y) {
        if (getWidth() == 0 || getHeight() == 0) {
            return -1;
        }
        // For example, width 500 on the 5x5 grid with x=260 gives 260*5/500=2.6, which truncates
        // to column 2.
        int column = (int) (x * size() / getWidth());
        int row = (int) (y * size() / getHeight());
        if (column < 0 || row < 0 || column >= size() || row >= size()) {
            return -1;
        }
        return row * size() + column;
    }

    private void select(int cell) {
        // An index outside the current grid becomes -1, and the listener is told even of -1.
        selectedCell = (cell >= 0 && cell < size() * size()) ? cell : -1;
        if (listener != null) {
            listener.setSelectedMood(selectedCell);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = size();
        int[] counts = grid10 ? counts10 : counts5;
        // Starting max at 1 avoids dividing by zero when every count is 0; an empty grid is then
        // drawn at the base brightness.
        int max = 1;
        for (int count : counts) {
            max = Math.max(max, count);
        }
        float cellWidth = (float) getWidth() / size;
        float cellHeight = (float) getHeight() / size;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                int cell = row * size + column;
                // These are cell-centre fractions: on the 5x5 grid, column 0 gives 0.1 and column
                // 4 gives 0.9. Row 0 (the top) gives a positivity of 0.9.
                float energy = (column + 0.5f) / size;
                float positive = 1f - (row + 0.5f) / size;
                // Brightness runs from 0.35 (count 0) to 1.0 (count equal to max). For example,
                // count 5 with max 10 gives 0.35+0.325=0.675. A counts array shorter than the grid
                // draws the missing cells as 0.
                float level = 0.35f + 0.65f * (cell < counts.length ? counts[cell] : 0) / max;
                paint.setStyle(Paint.Style.FILL);
                // Red follows energy and blue follows calm (1-energy). Green follows positivity
                // but is capped at 200, and all three channels are scaled by the brightness.
                paint.setColor(Color.rgb((int) (255 * energy * level), (int) (200 * positive * level),
                        (int) (255 * (1f - energy) * level)));
                // A 1-pixel inset on each side leaves a gap of 2 pixels between neighbouring
                // cells.
                canvas.drawRect(column * cellWidth + 1, row * cellHeight + 1, (column + 1) * cellWidth - 1,
                        (row + 1) * cellHeight - 1, paint);
                if (cell == selectedCell) {
                    // The selection frame sits 2 pixels inside the cell, with a 4-pixel white
                    // stroke drawn over the fill.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(4);
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(column * cellWidth + 2, row * cellHeight + 2, (column + 1) * cellWidth - 2,
                            (row + 1) * cellHeight - 2, paint);
                }
            }
        }
    }
}
