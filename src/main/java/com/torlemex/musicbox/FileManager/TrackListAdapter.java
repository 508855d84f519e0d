/*
 * Lists track items as rows of number, name and duration, each with a "more" button, and tracks
 * one selected row. Rows come straight from the list passed in rather than from ArrayAdapter's own
 * storage, which is why getCount and getItem are overridden. ListView positions and indices into
 * that list differ by positionOffset: the selection methods take list positions and store an
 * index, while the more-button callback and getSelectedTrackNumber add the offset back.
 */
package com.torlemex.musicbox.FileManager;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackListAdapter
        extends ArrayAdapter<TrackItem> {

    private String TAG ="CdDetailAdapter";
    public interface OnTrackMoreClickListener {
        void onMoreClick(View button, int position);
    }

    private List<TrackItem> tracks;
    private LayoutInflater inflater;
    private int selectedPosition;
    /**
     * ListView position 3 maps to tracks index 2.
     */
    private int positionOffset = 1;
    private OnTrackMoreClickListener listener;

    /**
     * The list is kept by reference, not copied.
     */
    public TrackListAdapter(Context context, ArrayList<TrackItem> tracks, int rowResId) {
        super(context, rowResId);
        Log.v(TAG, "Constructor");
        listener = null;
        selectedPosition = 0;
        this.tracks = tracks;
        this.inflater = LayoutInflater.from(context);
    }

    private class TrackViewHolder {
        TextView trackNum;
        TextView trackName;
        TextView trackDuration;
        ImageView moreButton;
    }

    private void bindRow(TrackViewHolder holder, TrackItem item) {
        int track = item.getTrackNumber();
        String trackStr = TimeUtils.formatTrackNumber(track);

        holder.trackNum.setText(trackStr);

        // Used as the row's title text; a null value shows "Unknown".
        String name = item.getParentId();
        if (name == null) {
            name = "Unknown";
        }
        holder.trackName.setText(name);

        // The duration is narrowed to int before formatting.
        int dur = (int) item.getDuration();
        name = TimeUtils.formatDuration(dur);
        holder.trackDuration.setText(name);

    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        TrackViewHolder holder = null;

        if (row == null) {
            row = inflater.inflate(R.layout.media_view_track_list_item, parent, false);

            holder = new TrackViewHolder();
            row.setTag(holder);

            holder.trackNum = (TextView) row.findViewById(R.id.mediaView_TrackNum);
            holder.trackName = (TextView) row.findViewById(R.id.mediaView_TrackName);
            holder.trackDuration = (TextView) row.findViewById(R.id.mediaView_TrackDuration);
            holder.moreButton = (ImageView) row.findViewById(R.id.mediaView_TrackMore);
            holder.moreButton.setOnClickListener(moreClickListener);
        } else {
            holder = (TrackViewHolder) row.getTag();
        }
        // Set on every bind, not only on inflation, because a recycled row may now stand for a
        // different position; the shared click listener reads it back.
        holder.moreButton.setTag(Integer.valueOf(position));

        bindRow(holder, tracks.get(position));

        return row;
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    public TrackItem getItem(int position) {
        return tracks.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public void setItemSelected(ListView list, int position, boolean selected) {
        if (selected) {
            // Stores an index, e.g. list position 5 stores 4; deselecting leaves the stored index
            // unchanged.
            selectedPosition = position - positionOffset;
            list.requestFocus();
        } else {
            list.clearFocus();
        }
        list.setItemChecked(position, selected);
    }

    public void moveSelection(ListView list, int next) {
        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();
        // Converts the stored index back to a list position.
        int selected = selectedPosition + positionOffset;

        // Clears the old check only when its row is on screen, e.g. index 4 is row 5, which is
        // cleared if rows 0 to 7 are visible.
        if (selected >= first && selected <= last) {
            setItemSelected(list, selected, false);
        }
        setItemSelected(list, next, true);
    }

    public int getSelectedTrackNumber() {
        // With the initial index 0 this returns 1.
        return selectedPosition + positionOffset;
    }

    public TrackItem getSelectedItem() {
        TrackItem item = null;
        // Returns null for an out-of-range index, such as -1 after selecting list position 0, or
        // any index on an empty list.
        if (selectedPosition >= 0 && selectedPosition < tracks.size()) {
            item = tracks.get(selectedPosition);
        }
        return item;
    }

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (listener != null) {
                // Reports the list position (index + 1), not the tracks index; with no listener
                // set, the click is ignored.
                listener.onMoreClick(v, position + positionOffset);
            }
        }
    };

    public void setMoreClickListener(OnTrackMoreClickListener listener) {
        this.listener = listener;
    }


}
