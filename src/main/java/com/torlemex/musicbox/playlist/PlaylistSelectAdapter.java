/*
 * Feeds a spinner with one row per PlaylistItem, reading the list it was given on every call
 * instead of copying it. getView inflates a row once, keeps its image and text views in a
 * ViewHolder stored as the row's tag, and on each bind loads the item's first uri with the
 * playlist drawable as fallback. The drop-down list uses the same rows, since BaseAdapter's
 * getDropDownView falls back to getView.
 */
package com.torlemex.musicbox.playlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.R;
import image2.ImageLoader;

import java.util.ArrayList;

public class PlaylistSelectAdapter extends BaseAdapter implements SpinnerAdapter {

	@SuppressWarnings("unused")
	private static final String PLAYLIST_ADAPTER_TAG = "PlaylistSelectAdapter";

	private Context context;
	private LayoutInflater inflater;

	private ArrayList<PlaylistItem> playlists;

	public class ViewHolder {
		ImageView image;
		TextView text;
		PlaylistItem item;
	}

	public PlaylistSelectAdapter(Context context,
			ArrayList<PlaylistItem> playlists) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.playlists = playlists;
	}

	@Override
	public int getCount() {
		return playlists.size();
	}

	@Override
	public PlaylistItem getItem(int position) {
		return playlists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so an item's id changes whenever an item before it is added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Only a fresh row has its views looked up; a recycled row reuses the holder found in its
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.playlist_name_item, parent,
					false);

			holder = new ViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.playlistName_image);
			holder.text = (TextView) convertView
					.findViewById(R.id.playlistName_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PlaylistItem item = playlists.get(position);
		ImageLoader.loadImage(holder.image, item.getFirstUri(),
				R.drawable.playlist);
		// The text is the item's parent id, set on every bind because a recycled row may show
		// another position.
		holder.text.setText(item.getParentId());
		holder.item = item;

		return convertView;
	}
}
