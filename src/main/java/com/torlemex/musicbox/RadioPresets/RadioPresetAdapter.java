/*
 * ListView adapter over a caller-supplied list of radio preset channels. It tracks which row is
 * playing and whether remove mode is on. insertItem and removeItem edit the list and shift
 * playingIndex so the highlight stays on the same channel; they do not notify the list view.
 * selectItem moves the checked row, and getView paints the playing row, formats the detail text,
 * loads artwork and shows the remove button in remove mode. Taps on a row's icon go to the
 * OnPresetClickListener with that row's channel.
 */
package com.torlemex.musicbox.RadioPresets;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.channel.RadioChannel;

import image2.ImageLoader;

import java.util.ArrayList;

public class RadioPresetAdapter extends BaseAdapter {

    private String TAG = "RadioPresetListAdapter";
    private ArrayList<RadioChannel> items = null;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Position of the playing row; -1 means none. It starts at 0, so the first row is highlighted
     * until something else is selected.
     */
    private int playingIndex = 0;
    private boolean removeMode = false;

    public static class ViewHolder {
        TextView nameText;
        TextView detailText;
        ImageView iconView;
        RadioChannel channel;
    }

    /**
     * Only a checked position is validated: one at or past the end becomes -1, e.g. with 5 items
     * position 5 clears playingIndex. Unchecking leaves playingIndex as it was.
     */
    private void updateChecked(ListView list_view, int position, boolean checked) {
        if (checked)
        {
            if (position >= items.size())
                position = -1;
            playingIndex = position;
        }
        list_view.setItemChecked(position, checked);
    }

    public void insertItem(int position, RadioChannel channel) {
        Log.v(TAG, "addItem: "+position);
        // position equal to size appends at the end; anything larger is logged and ignored.
        if (position > items.size()) {
            Log.e(TAG, "Invalid index: "+position+" Max: "+items.size());
            return;
        }
        items.add(position, channel);
        // Keeps the highlight on the same channel, e.g. playing 3 and insert at 3 moves it to 4.
        if (playingIndex != -1 && position <= playingIndex)
            playingIndex++;
    }

    public int indexOfId( Long channelId) {

        // Returns the index of the first channel whose id matches, or -1 when none does.
        for (RadioChannel chan: items) {
            if (channelId==chan.getId()) {
                return items.indexOf(chan);
            }
        }
        return -1;
    }

    public void removeItem(int position) {
        Log.v(TAG, "removeItem: "+position);
        items.remove(position);
        // Removing a row above the playing one shifts it up; removing the playing row itself
        // leaves the index pointing at the row that took its place.
        if (position < playingIndex)
            playingIndex--;
    }

    public void selectItem(ListView list_view, int pos) {
        Log.v(TAG, "selectCell: "+pos);

        int first = list_view.getFirstVisiblePosition();
        int last = list_view.getLastVisiblePosition();
        // The old checked row is cleared only if it is on screen or playingIndex is -1.
        if (playingIndex == -1 || (playingIndex >= first && playingIndex <= last))
            updateChecked(list_view, playingIndex, false);

        updateChecked(list_view, pos, true);
    }

    public void setRemoveMode( boolean b) {
        removeMode = b;
        // Redraw so every visible row picks up the remove button's new visibility.
        notifyDataSetChanged();
    }

    public boolean isRemoveMode() {
        return removeMode;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.radio_station_list_item, parent, false);

            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.radioStation_listitem_text1);
            holder.detailText = (TextView) convertView.findViewById(R.id.radioStation_listitem_text2);
            holder.iconView = (ImageView) convertView.findViewById(R.id.radioStation_listitem_Img);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The background is set on every call because recycled rows keep the color of the row they
        // last showed.
        if (position == playingIndex)
            convertView.setBackgroundColor(context.getResources().getColor(R.color.track_list_background_playing));
        else
            convertView.setBackgroundColor(context.getResources().getColor(R.color.track_list_background_unplayed));

        if (items.get(position) == null)
            Log.v(TAG, "Null entry: " + position);

        final RadioChannel channel = items.get(position);


        holder.iconView.setClickable(true);
        // The handler reads the channel from the row's ViewHolder at click time rather than
        // capturing it, which relies on the icon's direct parent being the row that carries the
        // holder tag.
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View list_item  = (View) v.getParent();
                ViewHolder holder = (ViewHolder)list_item.getTag();
                if (listener != null)
                    listener.onPresetClicked(holder.channel);
            }
        });
        String name = channel.getName();
        String detail = channel.getDetail();
        int bitrate = channel.getBitrate();
        String artUri = channel.getImageUri();

        if (name == null)
            name = "Unknown";

        // A positive bitrate wins over the channel's own detail, e.g. 128000 shows "(128kbps)";
        // with neither, the detail line is blank.
        if (bitrate>0)
            detail = "(" + bitrate/1000 + "kbps)";
        else if (detail != null)
            detail = "(" + detail + ")";
        else
            detail = "";

        holder.nameText.setText(name);
        holder.detailText.setText(detail);

        ImageLoader.load( holder.iconView, artUri, R.drawable.artist);

        // Stored for the icon click handler, which looks up the channel through this holder.
        holder.channel = channel;

        ImageView remove_button = (ImageView)convertView.findViewById(R.id.click_remove);
        if (removeMode)
            remove_button.setVisibility(View.VISIBLE);
        else
            remove_button.setVisibility(View.GONE);

        return convertView;
    }
    @Override
    public RadioChannel getItem(int i) {
        return items.get(i);    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they change whenever rows are inserted or removed.
        return i;
    }

    public RadioPresetAdapter( Context ctx,  ArrayList<RadioChannel> channels, OnPresetClickListener listener)
    {
        inflater = LayoutInflater.from(ctx);
        // The caller's list is used directly, so insertItem and removeItem change it too.
        items = channels;
        context = ctx;
        this.listener = listener;
    }

    public interface OnPresetClickListener {
        public void onPresetClicked( RadioChannel song);
    }
    private OnPresetClickListener listener = null;

    public void setOnPresetClickListener( OnPresetClickListener cb) {
        listener = cb;
    }
}
