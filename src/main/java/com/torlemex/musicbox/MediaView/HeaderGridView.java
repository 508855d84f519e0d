/*
 * Wraps the caller's adapter so that each header view takes a whole grid row above the items. A
 * HeaderAdapter maps positions: the first headers × columns positions are header slots and the
 * rest are shifted down to the wrapped adapter. In each header row, the first slot shows the
 * header and the others show invisible fillers of the header's height. setAdapter wraps only when
 * headers already exist, so addHeaderView must come first.
 */
package com.torlemex.musicbox.MediaView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link GridView} with header views above its items. Each header fills a whole row, so the
 * adapter's items start at position getHeaderViewCount() * getNumColumns().
 */
public class HeaderGridView extends GridView {

    /**
     * Three parallel lists indexed by header number; position / columns() within the header slots
     * picks an entry.
     */
    private final List<View> headers = new ArrayList<View>();
    private final List<Object> headerData = new ArrayList<Object>();
    private final List<Boolean> headerSelectable = new ArrayList<Boolean>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a header row; call it before setAdapter.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        FrameLayout row = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Forces the header to the grid's inner width instead of the single column width
                // the grid offers. It relies on the grid's measured width from its latest pass.
                int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                        - HeaderGridView.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        row.addView(v);
        headers.add(row);
        headerData.add(data);
        headerSelectable.add(isSelectable);
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters the old wrapper's observer so a replaced adapter no longer drives this grid.
        if (getAdapter() instanceof HeaderAdapter)
            ((HeaderAdapter) getAdapter()).release();
        // With no headers, or a null adapter, the adapter is set unwrapped.
        super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    private int columns() {
        // The max with 1 keeps the division and modulo below from seeing a zero or negative column
        // count.
        return Math.max(1, getNumColumns());
    }

    /**
     * Puts each header first in its row and empty cells of the header's height after it.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        private final DataSetObserver observer;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Passes the wrapped adapter's changes on, so the grid refreshes header and
                    // item positions together.
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            };
            adapter.registerDataSetObserver(observer);
        }

        private void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        private int headerSlots() {
            // With 2 headers and 3 columns there are 6 header slots, so grid position 7 is wrapped
            // item 1.
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerSlots() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position < headerSlots())
                return position % columns() == 0 ? headerData.get(position / columns()) : null;
            return adapter.getItem(position - headerSlots());
        }

        @Override
        public long getItemId(int position) {
            return position < headerSlots() ? -1 : adapter.getItemId(position - headerSlots());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Fillers and unselectable headers are disabled, so not all items are enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerSlots())
                return position % columns() == 0 && headerSelectable.get(position / columns());
            return adapter.isEnabled(position - headerSlots());
        }

        @Override
        public int getViewTypeCount() {
            // The extra type keeps the count above the wrapped adapter's; the wrapped types pass
            // through unchanged.
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerSlots())
                return ITEM_VIEW_TYPE_IGNORE;
            return adapter.getItemViewType(position - headerSlots());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerSlots())
                return adapter.getView(position - headerSlots(), convertView, parent);
            final View header = headers.get(position / columns());
            if (position % columns() == 0)
                return header;
            View filler = new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Takes the header's latest measured height so the filler cells fill the
                    // header's row evenly.
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
                }
            };
            filler.setVisibility(INVISIBLE);
            return filler;
        }
    }
}
