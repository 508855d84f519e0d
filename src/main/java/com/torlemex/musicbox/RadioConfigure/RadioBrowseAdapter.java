/*
 * Turns a list of radio items into list rows of three kinds: stations, links and headers. getView
 * inflates a layout chosen by the item's type only when no recycled view is passed, and tags each
 * new view with an empty holder. bindItem then sends the row to the binder for that type, which
 * fills the text views and writes the values it showed into the holder. The adapter keeps the very
 * list object passed to its constructor, so addItems and clearItems change the caller's list too.
 */
package com.torlemex.musicbox.RadioConfigure;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlemex.musicbox.R;

import java.util.ArrayList;
import java.util.List;

import image2.ImageLoader;

public class RadioBrowseAdapter extends BaseAdapter {

	/**
	 * Per-row record of the values last bound, stored as the view's tag; binders write the title
	 * and, for stations, the image URL and details text.
	 */
	public class ViewHolder {
		String title, imageUrl, details;
	}

	private String logTag = "RadioBrowseAdapter";
	private LayoutInflater inflater;
	/**
	 * Same list object the constructor received; every count and position lookup reads it
	 * directly.
	 */
	private ArrayList<RadioItem> items;


	public RadioBrowseAdapter(Context ctxt, ArrayList<RadioItem> items,
			String entryResourceKey) {
		inflater = LayoutInflater.from(ctxt);
		this.items = items;
	}

	/**
	 * A type with no case here leaves the row's content as it was.
	 */
	private void bindItem(View view, RadioItem item) {
		int type = item.getType();

		switch (type) {
		case RadioItem.TYPE_STATION:
			bindStationItem(view, item.getTitle(), item.getGenre(), item.getImageUrl(), item.getBitrate());
			break;
		case RadioItem.TYPE_LINK:
			bindLinkItem(view, item.getTitle());
			break;
		case RadioItem.TYPE_HEADER:
			bindHeaderItem(view, item.getTitle());
			break;
		default:
			break;
		}
	}

	private void bindLinkItem(View view, String name) {
		TextView nameView = (TextView) view
				.findViewById(R.id.radioBrowseLink_listitem_text);
		// The cast holder exists only because getView tagged the view when it inflated it, so this
		// binder must only see views made there.
		ViewHolder holder = (ViewHolder) (view.getTag());

		if (name == null) {
			name = "Unknown";
		}
		nameView.setText(name);
		holder.title = name;
	}

	private void bindStationItem(View view, String name, String nameSuffix,
			String imgUrl, String bitrate) {
		TextView nameView = (TextView) view
				.findViewById(R.id.radioStation_listitem_text1);
		TextView nameSuffixView = (TextView) view
				.findViewById(R.id.radioStation_listitem_text2);
		ImageView iconView = (ImageView) view
				.findViewById(R.id.radioStation_listitem_Img);
		View remove = view.findViewById(R.id.click_remove);
		// Every bound station row hides the remove control that its layout contains.
		remove.setVisibility(View.GONE);
		ViewHolder holder = (ViewHolder) (view.getTag());

		if (name == null) {
			name = "Unknown";
		}
		// Builds the bracketed suffix step by step: genre "Jazz" with bitrate "128" gives "(Jazz,
		// 128kbps)"; no genre with "64" gives "(64kbps)"; neither gives "".
		String nameSuffixText = (nameSuffix!= null)? "("+nameSuffix : "";

		if (bitrate != null)
			nameSuffixText +=  ((nameSuffixText.isEmpty())? "(" : ", ") + bitrate+"kbps";

		if (!nameSuffixText.isEmpty())
			nameSuffixText += ")";

		nameView.setText(name);
		nameSuffixView.setText(nameSuffixText);

		ImageLoader.loadImage(iconView, imgUrl,
				R.drawable.artist);

		holder.imageUrl = imgUrl;
		holder.title = name;
		holder.details = nameSuffixText;
	}

	private void bindHeaderItem(View view, String name) {
		TextView nameView = (TextView) view
				.findViewById(R.id.radioBrowseText_listitem_text);
		ViewHolder holder = (ViewHolder) (view.getTag());

		if (name == null) {
			name = "Header";
		}
		nameView.setText(name);
		holder.title = name;
	}

	public void addItems(List<RadioItem> newItems) {
		items.addAll(newItems);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// The item's type constant is used directly as the view type, so it must lie between 0 and
		// getViewTypeCount() - 1 for ListView recycling; a null entry counts as a header.
		RadioItem item = items.get(position);
		if (item != null) {
			return item.getType();
		}
		return RadioItem.TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		int itemType;

		// ListView only hands back a recycled view of the same view type, so a non-null
		// convertView already has the right layout and tag.
		if (view == null) {
			itemType = getItemViewType(position);
			switch (itemType) {
			case RadioItem.TYPE_STATION:
				view = inflater.inflate(R.layout.radio_station_list_item,
						parent, false);
				break;
			case RadioItem.TYPE_LINK:
				view = inflater.inflate(R.layout.radio_browse_link_item,
						parent, false);
				break;
			case RadioItem.TYPE_HEADER:
				view = inflater.inflate(R.layout.radio_browse_text_item,
						parent, false);
				break;
			default:
				break;
			}
			view.setTag(new ViewHolder());
		} else {
			// convertView is not null, just use it for the view
			ViewHolder holder = (ViewHolder)(view.getTag());
		}

		// Binding runs on every call, so a recycled row is fully overwritten with the new item's
		// data.
		bindItem(view, (RadioItem) getItem(position));
		return view;
	}

	/**
	 * No change notification is sent here; the fragment calls addItems straight afterwards, and
	 * that call notifies.
	 */
	public void clearItems() {
		items.clear();
	}

	@Override
	public RadioItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they are not stable across reloads.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3; // Link, Station, Header
	}
}
