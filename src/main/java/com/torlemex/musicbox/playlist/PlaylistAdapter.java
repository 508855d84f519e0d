/*
 * Backs a scrolling list of playlist tracks with a caller-supplied list of PlayListChannel.
 * getView inflates playlist_item rows once and reuses them through a ViewHolder kept in the row's
 * tag, filling in title, album, artist and duration, and choosing a placeholder image by UPnP
 * class. An image click reports the row's channel to the OnImageClickListener, and a more-button
 * click reports the row position to the OnMoreClickListener. addItem and removeItem change the
 * list without calling notifyDataSetChanged, so a change shows up on screen only when the adapter
 * is next notified, as setEditMode does.
 */
package com.torlemex.musicbox.playlist;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.utils.TimeUtils;

import image2.ImageLoader;

import java.util.ArrayList;

public class PlaylistAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * This is the caller's list object itself, so addItem, removeItem and any outside change act
	 * on the same data.
	 */
	private ArrayList<PlayListChannel> items;
	private ImageLoader imageLoader;
	private OnImageClickListener imageClickListener;
	private String logTag = "PlaylistDetailsAdapter";
	private boolean editMode = false;
	private int lastIndex = 0;
    private OnMoreClickListener moreClickListener = null;

    // Defines a more button click handler.
    private View.OnClickListener moreClickHandler = new View.OnClickListener() {
        // One handler is shared by all rows and reads the position stored in the button's tag by
        // getView, so a recycled button reports the row it currently shows.
        @Override
        public void onClick(View view) {
            int index = (Integer)view.getTag();
            if (moreClickListener != null) {
                moreClickListener.onMoreClick(view, index);
            }
        }
    };

	/**
	 * Defines a callback method when track image will be clicked.
	 */
	public interface OnImageClickListener {
		void onImageClick(Channel item);
	}

    public interface OnMoreClickListener {
        void onMoreClick(View imageView, int index);
    }

	/**
	 * Kept as the row view's tag; item is reassigned on every bind so the image click handler sees
	 * the channel now shown.
	 */
	public static class ViewHolder {
		TextView trackNameView;
		TextView albumNameView;
		TextView artistNameView;
        TextView durationView;
		ImageView imageView;
        ImageView moreButton;
		Channel item;
	}

	public PlaylistAdapter(Context context, ArrayList<PlayListChannel> mItems,
			OnImageClickListener handler) {
		inflater = LayoutInflater.from(context);
		items = mItems;
		imageClickListener = handler;
	}

	/**
	 * Inserts by index
	 * 
	 * @param index
	 * @param item
	 */
	public void addItem(int index, PlayListChannel item) {
		Log.v(logTag, "addItem: " + index);
		// An index equal to the size appends: with 3 items, index 3 adds at the end, while index 4
		// is logged and ignored. A negative index passes this check, and ArrayList.add then throws
		// IndexOutOfBoundsException.
		if (index > items.size()) {
			Log.e(logTag, "Invalid index: " + index + " Max: " + items.size());
			return;
		}
		items.add(index, item);
	}

	/**
	 * This method helps to retrieve list index by item id
	 * 
	 * @param id
	 * @return
	 */
	public int indexOfItemById(Long id) {
		// The first channel with a matching id wins. indexOf then searches again with equals and
		// returns the position of the first element equal to it. A null id throws on unboxing, and
		// -1 means no match.
		for (PlayListChannel channel : items) {
			if (id.longValue() == channel.getId()) {
				return items.indexOf(channel);
			}
		}
		return -1;
	}

	/**
	 * Returns item by index
	 * 
	 * @param index
	 * @return
	 */
	@Override
	public PlayListChannel getItem(int index) {
		// Out-of-range indexes give null instead of throwing.
		if (index < 0 || index >= items.size()) {
			return null;
		}
		return items.get(index);
	}

	/**
	 * This method removes item by index
	 * 
	 * @param index
	 */
	public void removeItem(int index) {
		Log.v(logTag, "removeItem: " + index);
		// ArrayList.remove throws IndexOutOfBoundsException for an out-of-range index.
		items.remove(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflation, view lookups and the more-button listener happen only for a new row and are
		// reused on recycle.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.playlist_item, parent,
					false);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.trackNameView = (TextView) convertView.findViewById(R.id.playlist_trackName);
			holder.albumNameView = (TextView) convertView.findViewById(R.id.playlist_albumName);
			holder.artistNameView = (TextView) convertView.findViewById(R.id.playlist_artistName);
			holder.imageView = (ImageView) convertView.findViewById(R.id.playlist_image);
			holder.durationView = (TextView) convertView.findViewById(R.id.playlist_trackDuration);
			holder.moreButton = (ImageView) convertView.findViewById(R.id.playlist_trackMore);
            holder.moreButton.setOnClickListener(moreClickHandler);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // Remember current index for more click handler.
        holder.moreButton.setTag(position);

		if (items.get(position) == null) {
			Log.v(logTag, "Null entry: " + position);
		}
		Channel channel = items.get(position);
		int placeholder;
		// This is a case-insensitive prefix test: "object.item.videoItem.movie" gets the movie
		// placeholder, and "object.item.audioItem.musicTrack" gets the album one.
		if (channel.getUpnpClass().regionMatches(true, 0, "object.item.videoItem", 0, "object.item.videoItem".length())) {
			placeholder = R.drawable.movie;
		} else {
			placeholder = R.drawable.album;
		}

		holder.imageView.setClickable(true);
		// The handler reaches the holder through the parent's tag, so the image view must be a
		// direct child of the inflated row root.
		holder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) ((View) v.getParent()).getTag();
				if (imageClickListener != null) {
					imageClickListener.onImageClick(holder.item);
				}
			}
		});

		holder.trackNameView.setText(channel.getTitle());
		holder.albumNameView.setText(channel.getAlbum());
		holder.artistNameView.setText(channel.getArtist());
        long ms = channel.getDurationMs();
		// Casting to int keeps 225000 ms unchanged, but values above Integer.MAX_VALUE wrap
		// around.
		holder.durationView.setText(TimeUtils.formatDuration((int)ms));

		ImageLoader.display(holder.imageView, channel.getImageUri(),
				placeholder);

		holder.item = channel;

		final ImageView removeBtn = (ImageView) convertView
				.findViewById(R.id.click_remove);
		if (editMode) {
			removeBtn.setVisibility(View.VISIBLE);
		} else {
			removeBtn.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Sets edit mode
	 * 
	 * @param mode
	 */
	public void setEditMode(boolean mode) {
		editMode = mode;
		// Notifying redraws the visible rows, and getView applies the new remove-button
		// visibility.
		this.notifyDataSetChanged();
	}

	/**
	 * edit on and off (true = on, false = off)
	 * 
	 * @return
	 */
	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int index) {
		// The id is the position, so it changes when items are inserted or removed;
		// indexOfItemById matches channel ids instead.
		return index;
	}

	public void setOnMoreClickListener(OnMoreClickListener listener) {
		moreClickListener = listener;
	}
}
