/*
 * Adapts a caller-owned list of PlayListChannel tracks for a ListView. Each row shows the title,
 * album, artist and art, and taps on the art go to an ItemClickListener. A remove icon is shown
 * when removable is set. selectCell keeps one checked row in the ListView and tracks it in
 * selectedPosition. addItem and removeItem change the list without notifying the view, so callers
 * must refresh it themselves.
 */
package com.torlemex.musicbox.PlayListTracks;

import android.annotation.SuppressLint;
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
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.PlayListChannel;

import java.util.ArrayList;

import image2.ImageLoader;

public class TrackListAdapter extends BaseAdapter
{
	private String logTag = "TrackListViewAdapter";
	private LayoutInflater inflater;
    private ArrayList<PlayListChannel> items;
    private Context context;
    private ItemClickListener listener;
    /**
     * Index of the checked row, or -1 when none is checked.
     */
    private int selectedPosition = 0;
    private boolean removable = false;

    /**
     * Cached in each row view's tag, so findViewById runs only when a row is first inflated.
     */
    public static class ViewHolder
    {
        Channel track;
        TextView trackName;
        TextView albumName;
        TextView artistName;
        ImageView image;
    }

    public TrackListAdapter(Context context, ArrayList<PlayListChannel> items, ItemClickListener listener)
	{
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
        this.listener = listener;
	}

	/**
	 * When selecting, an index past the end becomes -1; with 5 items, index 5 records -1.
	 */
	private void setItemSelected(ListView listView, int itemIndex, boolean selected)
	{
		if (selected)
		{
			itemIndex = (itemIndex >= items.size()) ? -1 : itemIndex;
			selectedPosition = itemIndex;
		}
		listView.setItemChecked(itemIndex, selected);
	}

	/**
	 * An index equal to the size appends; a larger one is logged and ignored, while a negative one
	 * reaches ArrayList.add.
	 */
	public void addItem(int index, PlayListChannel item)
	{
		Log.v(logTag, "addItem: " + index);
		if (index > items.size())
		{
			Log.e(logTag, "Invalid index: " + index + " Max: " + items.size());
			return;
		}
		items.add(index, item);
	}
	
	/**
	 * Returns the position of the first track whose id matches, or -1 if none does.
	 */
	public int indexOfId(Long playListId)
	{
		for (PlayListChannel item : items)
		{
			if (playListId == item.getId())
			{
				return items.indexOf(item);
			}
		}
		
		return -1;
	}
	
	public void removeItem(int index)
	{
		Log.v(logTag, "removeItem: " + index);
		items.remove(index);
	}

	/**
	 * Unchecks the previous row when none was recorded or it lies between the first and last
	 * visible positions, then checks and records the new row.
	 */
	public void selectCell(ListView listView, int itemIndex)
	{
		Log.v(logTag, "selectCell: " + itemIndex);
		int visibleFirstItem = listView.getFirstVisiblePosition();
		int visibleLastItem = listView.getLastVisiblePosition();
		if (selectedPosition == -1 || (selectedPosition >= visibleFirstItem && selectedPosition <= visibleLastItem))
		{
			setItemSelected(listView, selectedPosition, false);
		}
		setItemSelected(listView, itemIndex, true);
	}

	/**
	 * Reuses the recycled row view and its holder when one is given, otherwise inflates a new row.
	 */
	@SuppressLint("InflateParams")
	@Override
    public View getView(int i, View v, ViewGroup parent)
	{
        PlayListChannel item;
        TrackListAdapter.ViewHolder holder;
        if (v == null)
        {
            v = inflater.inflate(R.layout.now_playing_list_dialog_item, parent, false);
            holder = new TrackListAdapter.ViewHolder();
            holder.trackName = v.findViewById(R.id.nowPlayingListDialog_trackName);
            holder.albumName = v.findViewById(R.id.nowPlayingListDialog_albumName);
            holder.artistName = v.findViewById(R.id.nowPlayingListDialog_artistName);
            holder.image = v.findViewById(R.id.nowPlayingListDialog_image);
            v.setTag(holder);
        }
        else
        {
            holder = (TrackListAdapter.ViewHolder)v.getTag();
        }
		// The position is stored on the image so the click handler looks up the row's current
		// track when it is tapped.
		holder.image.setTag(i);

		item = items.get(i);
		if (items.get(i) == null)
		{
			Log.v(logTag, "Null entry: " + i);
		}
        // Video items fall back to the movie drawable, everything else to the album drawable.
        int defaultImage = item.getUpnpClass().equalsIgnoreCase("object.item.videoItem")
        		? R.drawable.movie : R.drawable.album;
        holder.image.setClickable(true);

		holder.image.setOnClickListener(new View.OnClickListener()
		{
            @Override
			public void onClick(View v)
			{
				int position = (Integer)v.getTag();
				
				PlayListChannel item = getItem(position);
				if (listener != null)
				{
					listener.onItemClick(item);
				}
			}
		});
        holder.trackName.setText(item.getTitle());
        holder.albumName.setText(item.getAlbum());
        holder.artistName.setText(item.getArtist());

        // Set the track image
        ImageLoader.load(holder.image, item.getImageUri(), defaultImage);

        holder.track = item;

        // Looked up on every call because the holder does not cache it.
        ImageView removeImage = v.findViewById(R.id.click_remove);

        if (removable)
        {
        	removeImage.setVisibility(View.VISIBLE);
        }
        else
        {
        	removeImage.setVisibility(View.GONE);
        }

		return (v);
    }

    /*
     * Receives clicks on a track's image
     */
    public interface ItemClickListener {
        void onItemClick(Channel item);
    }

    /**
     * Notifies the adapter so visible rows redraw with the icon shown or hidden.
     */
    public void setRemovable(boolean removable)
    {
    	this.removable = removable;
    	notifyDataSetChanged();
    }
    
    public boolean isRemovable()
    {
    	return (removable);
    }
    
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PlayListChannel getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids change when items are added or removed.
		return position;
	}
	
	public void setListener(ItemClickListener listener)
	{
	    this.listener = listener;
	}
}
