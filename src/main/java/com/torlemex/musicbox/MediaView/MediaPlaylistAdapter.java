/*
 * Binds a list of track and video items to playlist rows, using a recycled view holder per row, an
 * optional remove control and a more button that reports its row to a listener. The adapter keeps
 * the caller's list and answers getCount and getItem from it instead of from the ArrayAdapter's
 * own storage. Selection is held as a zero-based index into that list, while ListView positions
 * and listener callbacks are shifted by indexOffset; selectItem and setItemSelected convert
 * between the two and keep the ListView's checked state in step.
 */
package com.torlemex.musicbox.MediaView;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaPlaylistAdapter extends ArrayAdapter<MediaItem> {

    public interface OnItemMoreClickListener {
        void onMoreClick(View view, int selectedPos);
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        TextView artistName;
        TextView trackNumber;
        TextView trackName;
        TextView duration;
        TextView streamExtra;
        ImageView removeButton;
        ImageView moreButton;
        ImageView explicitBadge;
    }

    private String tag = "MediaPlaylistAdapter";
    /**
     * The same list object the caller passed in, so adds and removes here change the caller's list
     * as well.
     */
    private List<MediaItem> items;
    private LayoutInflater inflater;
    /**
     * Difference between a ListView position and an index into items: a position equals the index
     * plus this value.
     */
    private int indexOffset = 1;
    /**
     * Zero-based index into items for the selected row; it can fall outside the list, which
     * getSelectedItem checks for.
     */
    private int selectedIndex = 0;
    private boolean showMoreButtons = false;
    private OnItemMoreClickListener moreClickListener = null;

    public MediaPlaylistAdapter(Context context, ArrayList<MediaItem> items, int rowResourceId) {
        super(context, rowResourceId);
        Log.v(tag, "Constructor");
        selectedIndex = 0;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public void addItem(int position, MediaItem item) {
        Log.v(tag, "addItem: " + position);
        // A position equal to the size appends, and anything larger is logged and ignored. A
        // negative position is not checked here, and ArrayList.add throws for it.
        if (position > items.size()) {
            Log.e(tag, "Invalid index: " + position + " Max: " + items.size());
            return;
        }
        items.add(position, item);
    }

    /**
     * Only TrackItem and VideoItem fill the text views. The remove control's visibility follows
     * showMoreButtons for every row.
     */
    private void bindRow(ViewHolder holder, MediaItem item, int position) {
        if (item instanceof TrackItem) {
            bindTrackRow(holder, (TrackItem) item, position);
        }
        else if (item instanceof VideoItem) {
            bindVideoRow(holder, (VideoItem) item, position);
        }

        if (showMoreButtons) {
            holder.removeButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.removeButton.setVisibility(View.GONE);
        }
    }

    private void bindTrackRow(ViewHolder holder, TrackItem item, int position) {
        // Track Number
        holder.trackNumber.setText(1 + position + "");

        // Display Title
        holder.artistName.setText(item.getDisplayTitle());

        // Track Name
        String name = item.getParentId();
        if (name == null)
            name = "Unknown";
        holder.trackName.setText(name);

        // Track Duration
        String durationStr = TimeUtils.formatDuration((int)item.getDuration());
        holder.duration.setText(durationStr);

        // Badge
        String badge = MediaMenuHelper.getTrackBadge(item);
        // Rows are recycled, so both branches must set the visibility; otherwise a badge from an
        // earlier row would stay visible.
        if (badge != null) {
            holder.streamExtra.setVisibility(View.VISIBLE);
            holder.streamExtra.setText(badge);
        }
        else {
            holder.streamExtra.setVisibility(View.GONE);
        }

        holder.explicitBadge.setVisibility(item.isExplicit() ? View.VISIBLE : View.GONE);

    }

    private void bindVideoRow(ViewHolder holder, VideoItem item, int position) {
        // Track Number
        holder.trackNumber.setText(1 + position + "");

        // Display Title
        holder.artistName.setText(item.getDisplayTitle());

        // Track Name
        String name = item.getParentId();
        if (name == null)
            name = "Unknown";
        holder.trackName.setText(name);

        // Track Duration
        String durationStr = TimeUtils.formatDuration((int)item.getDuration());
        holder.duration.setText(durationStr);

        // Videos have no stream badge, so hide any badge left from a recycled track row.
        holder.streamExtra.setVisibility(View.GONE);

        holder.explicitBadge.setVisibility(item.isWatched() ? View.VISIBLE : View.GONE);
    }

    /**
     * One handler is shared by every row's more button. The row index comes from the button's tag
     * set in getView and is shifted by indexOffset before it reaches the listener, so row 0
     * reports position 1.
     */
    private View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View vw) {
            Integer pos = (Integer)vw.getTag();

            // Callback to parent to open menu
            if (moreClickListener != null)
                moreClickListener.onMoreClick(vw, pos + indexOffset);
        }
    };

    /**
     * Returns null, with an error log, when selectedIndex is outside the list, for example after
     * the selected row was removed or while the list is empty.
     */
    public MediaItem getSelectedItem() {
        if ((selectedIndex < 0) || (selectedIndex >= items.size())) {
            Log.e(tag, "getSelectedItem: Out of Bounds - selected " + selectedIndex + ", size " + items.size() + ", returning null");
            return null;
        }
        return items.get(selectedIndex);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change when items are inserted or removed.
        return position;
    }

    public int getSelectedPosition() {
        // Converts the stored index back to a ListView position: index 2 yields 3.
        return selectedIndex + indexOffset;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View rowView;

        // A new row inflates the layout once, wires the more button to the shared handler and
        // stores the holder as the row's tag. A recycled row reuses that holder.
        if (convertView == null) {
            // Inflate
            viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.media_view_playlist_item, parent, false);

            viewHolder.artistName = (TextView) rowView.findViewById(R.id.mediaView_ArtistName);
            viewHolder.trackNumber = (TextView) rowView.findViewById(R.id.mediaView_TrackNum);
            viewHolder.trackName = (TextView) rowView.findViewById(R.id.mediaView_TrackName);
            viewHolder.duration = (TextView) rowView.findViewById(R.id.mediaView_TrackDuration);
            viewHolder.removeButton = (ImageView) rowView.findViewById(R.id.click_remove);
            viewHolder.moreButton = (ImageView) rowView.findViewById(R.id.mediaView_TrackMore);
            viewHolder.moreButton.setOnClickListener(clickHandler);
            viewHolder.streamExtra = (TextView) rowView.findViewById(R.id.mediaView_StreamExtra);
            viewHolder.explicitBadge = (ImageView) rowView.findViewById(R.id.mediaView_Explicit);
            // Store
            rowView.setTag(viewHolder);
        }
        else {
            // Reuse if available
            viewHolder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        // Re-tagged on every bind because a recycled button may last have served another position.
        viewHolder.moreButton.setTag(position);
        MediaItem item = getItem(position);
        bindRow(viewHolder, item, position);

        return rowView;
    }

    public boolean isShowMoreButtons() {
        return showMoreButtons;
    }

    /**
     * Takes a zero-based list index, not a ListView position.
     */
    public void removeItem(int index) {
        Log.v(tag, "removeItem: " + index);
        items.remove(index);
    }

    /**
     * position is a ListView position. The old selection is unchecked only if its row is on
     * screen, and an off-screen row is left as it is. Example: with selectedIndex 2 and positions
     * 0 to 8 visible, position 3 is unchecked before the new position is checked.
     */
    public void selectItem(ListView listView, int position) {
        int curFirstIndex = listView.getFirstVisiblePosition();
        int curLastIndex = listView.getLastVisiblePosition();
        int prevPos = selectedIndex;

        // Deselect current selection - selectedIndex is zero based whereas setItemChecked
        //   uses ListView positions, offset by indexOffset
        if ((prevPos + indexOffset >= curFirstIndex) && (prevPos + indexOffset <= curLastIndex)) {
            setItemSelected(listView, prevPos + indexOffset, false);
        }

        setItemSelected(listView, position, true);
    }

    public void setItemSelected(ListView listView, int position, boolean selected) {
        // Select position as given
        if (selected) {
            // Stores the zero-based index: selecting position 5 sets selectedIndex to 4.
            selectedIndex = position - indexOffset;
            listView.requestFocus();
        }
        else {
            listView.clearFocus();
        }

        listView.setItemChecked(position, selected);
    }

    public void setOnItemMoreClickListener(OnItemMoreClickListener listener) {
        moreClickListener = listener;
    }

    /**
     * Redraws every row so bindRow applies the new remove-button visibility.
     */
    public void setShowMoreButtons(boolean state) {
        showMoreButtons = state;
        notifyDataSetChanged();
    }
}
