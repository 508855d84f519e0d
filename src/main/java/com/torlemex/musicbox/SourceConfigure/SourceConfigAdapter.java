/*
 * Feeds a ListView with one row per source entry, each row showing the drawable whose resource
 * name equals the entry's name. Rows are recycled through a ViewHolder kept in the view tag. The
 * row at the initially selected position is marked checked as it is drawn.
 */
package com.torlemex.musicbox.SourceConfigure;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.torlemex.musicbox.R;

import java.util.List;

public class SourceConfigAdapter extends BaseAdapter {

	private Context context;
	private int itemLayoutRes;
	private List<SourceEntry> items;
	/**
	 * Fixed at construction; clicks in the dialog check rows on the ListView directly and do not
	 * change this value.
	 */
	private int selectedPosition;

	public SourceConfigAdapter(Context context, int itemLayoutRes, List<SourceEntry> items, int selected) {
		this.context = context;
		this.itemLayoutRes = itemLayoutRes;
		this.items = items;
		selectedPosition = selected;
	}

	public static class ViewHolder {
		ImageView image;
		SourceEntry entry;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			// context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(itemLayoutRes, parent, false);

			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.sourceConfig_img); holder.image.setTag(holder);

			view.setTag(holder);
		} else {
			// Recycled rows reuse the holder from the tag instead of searching their views again.
			holder = (ViewHolder)view.getTag();
		}

		SourceEntry entry = items.get(position);
		holder.entry = entry;

		// check the row of the current selection
		ListView listView= (ListView)parent;
		// parent must be a ListView. Every drawn row other than selectedPosition is set unchecked,
		// so scrolling redraws reapply the initial choice.
		listView.setItemChecked(position, position == selectedPosition);
		// getting an image from image name
		int imageIdentifier = context.getResources()
				.getIdentifier(entry.getName(),
							"drawable",
							context.getPackageName());

		// getIdentifier returns 0 when no drawable has the entry's name, so source names must
		// match drawable resource names exactly.
		holder.image.setImageResource(imageIdentifier);
		return view;
	}
}
