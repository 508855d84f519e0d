/*
 * Feeds an album's track list to a ListView, one row per TrackItem showing number, name, duration,
 * an optional stream badge and an explicit badge. Rows are inflated once and recycled through a
 * view holder kept in each row's tag, and getView rewrites the more button's tag with the row's
 * adapter position on every bind. The adapter remembers one selected track as an index into its
 * own list, while the ListView works with positions shifted by positionOffset. Callers of
 * updateSelection and setItemSelected therefore pass ListView positions, and the more-click
 * listener receives them too.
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

public class AlbumDetailAdapter extends ArrayAdapter<MediaItem>
{
    private String logTag = "MediaAlbumDetailAdapter";
    private LayoutInflater inflater;
    private List<MediaItem> items;
    /**
     * List positions sit one above item indexes: item 0 is list position 1, so selectedIndex 2
     * means list position 3.
     */
    private int positionOffset = 1; // Used to translate between selected position and view position (ListView)
    /**
     * Index into items, not a list position; setItemSelected with list position 0 would leave it
     * at -1, which getSelectedItem guards against.
     */
    private int selectedIndex = 0;

    // onMoreClickListener
    private AlbumItemClickListener itemClickListener = null;
    private View.OnClickListener moreButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag holds the position written by the latest getView, so a recycled row reports
            // the item it shows now; a row at adapter position 4 reports 5 to the listener.
            int position = (Integer) v.getTag();
            if (itemClickListener != null) {
                itemClickListener.onMoreClick(v, position + positionOffset);
            }
        }
    };

    public AlbumDetailAdapter(Context context, ArrayList<MediaItem> albumItems, int textViewResourceId)
    {
        // The base adapter is given no items; getCount and getItem are overridden to read items
        // instead.
        super(context, textViewResourceId);

        Log.v(logTag, "Constructor");
        selectedIndex = 0;
        this.items = albumItems;
        inflater = LayoutInflater.from(context);
    }

    // ----------------- AlbumViewHolder -------------------------
    private class AlbumViewHolder
    {
        TextView trackNumView;
        TextView trackNameView;
        TextView trackDurationView;
        ImageView moreButton;
        TextView streamExtraView;
        ImageView explicitView;
    }

    // ----------------- AlbumItemClickListener ---------------------
    public interface AlbumItemClickListener
    {
        public void onMoreClick(View v, int position);
    }

    public void setOnMoreClickListener(AlbumItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Returns the track at selectedIndex, or logs an error and returns null when the index falls
     * outside the list; every item must be a TrackItem or the cast throws.
     */
    public TrackItem getSelectedItem() {
        if(selectedIndex >= 0 && selectedIndex < items.size()) {
            return (TrackItem) items.get(selectedIndex);
        } else {
            Log.e(logTag, "getSelectedItem: Out of Bounds - selected "+selectedIndex+", size "+items.size()+", returning null");
            return null;
        }
    }

    /**
     * position is a ListView position. The old row is unchecked only while its list position lies
     * between the first and last visible ones; the new row is then checked, which also moves
     * selectedIndex to position minus the offset.
     */
    public void updateSelection(ListView list, int position)
    {
        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();
        if((selectedIndex+positionOffset >= first) && (selectedIndex+positionOffset <= last)) {
            setItemSelected(list, selectedIndex+positionOffset, false);
        }
        setItemSelected(list, position, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        AlbumViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new AlbumViewHolder();

            view = inflater.inflate(R.layout.media_view_track_list_item, parent, false);
            viewHolder.trackNumView = (TextView) view.findViewById(R.id.mediaView_TrackNum);
            viewHolder.trackNameView = (TextView) view.findViewById(R.id.mediaView_TrackName);
            viewHolder.trackDurationView = (TextView) view.findViewById(R.id.mediaView_TrackDuration);
            viewHolder.moreButton = (ImageView) view.findViewById(R.id.mediaView_TrackMore);
            viewHolder.moreButton.setOnClickListener(moreButtonListener);
            viewHolder.streamExtraView = (TextView) view.findViewById(R.id.mediaView_StreamExtra);
            viewHolder.explicitView = (ImageView) view.findViewById(R.id.mediaView_Explicit);
            view.setTag(viewHolder);
        } else {
            viewHolder = (AlbumViewHolder)view.getTag();
        }
        // Set on every call, not only on inflation, because a recycled row may now stand for a
        // different position.
        viewHolder.moreButton.setTag(position);

        TrackItem item = (TrackItem) items.get(position);
        bindView(viewHolder, item , position);
        return view;
    }

    @Override
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Selecting stores position minus positionOffset and gives the list focus; deselecting clears
     * focus and leaves selectedIndex as it was.
     */
    public void setItemSelected(ListView parent, int position, boolean selectIt)
    {
        if (selectIt) {
            selectedIndex = position - positionOffset;
            parent.requestFocus();
        } else {
            parent.clearFocus();
        }
        parent.setItemChecked(position, selectIt);
    }

    public int getSelectedPosition() {
        return selectedIndex+positionOffset;
    }

    private void bindView(AlbumViewHolder viewHolder, TrackItem item, int position)
    {
        String num = TimeUtils.formatTrackNumber( item.getTrackNumber() );
        viewHolder.trackNumView.setText(num);

        // The name label shows the item's parent id, or "Unknown" when that is null.
        String name = item.getParentId();
        if (name == null) { name = "Unknown"; }
        viewHolder.trackNameView.setText(name);

        // The duration is narrowed to int before formatting.
        String duration = TimeUtils.formatDuration((int)item.getDuration());
        viewHolder.trackDurationView.setText(duration);

        // Stream Extra
        String streamExtra = MediaMenuHelper.getTrackBadge(item);
        // Recycled rows may still show an earlier badge, so the badge view is hidden whenever
        // there is none, and the explicit icon below is likewise set on both branches.
        if(streamExtra != null) {
            viewHolder.streamExtraView.setVisibility(View.VISIBLE);
            viewHolder.streamExtraView.setText(streamExtra);
        } else {
            viewHolder.streamExtraView.setVisibility(View.GONE);
        }

        // explicit badge
        if(item.isExplicit()) {
            viewHolder.explicitView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.explicitView.setVisibility(View.GONE);
        }
    }
}
