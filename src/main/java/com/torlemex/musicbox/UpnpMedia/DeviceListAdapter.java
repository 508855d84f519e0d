/*
 * Adapts a list of DeviceInfo entries to list rows and spinner drop-downs. It keeps the entries in
 * rank order, with an optional dummy header at the top. The constructor's layout picks one of two
 * row shapes: the compact default layout shows an optional prefix label, while any other layout
 * adds a second text line and a hide switch. getView and getDropDownView both build rows through
 * bindView. The drop-down path also wraps the hosting ListView's focus listener, so a registered
 * OnFocusGainedListener hears when that list takes focus.
 */
package com.torlemex.musicbox.UpnpMedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.torlemex.musicbox.R;

import image2.ImageLoader;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<DeviceInfo> {

	/**
	 * Caches one row's child views so recycled rows skip findViewById; only the fields that match
	 * the adapter's row shape are filled.
	 */
	public class DeviceViewHolder {
		TextView prefixText;
		TextView nameText;
		TextView udnText;
		ImageView imageView;
		Switch hideSwitch;
		DeviceInfo device;
	}

	private ArrayList<DeviceInfo> devices;
	private String tag = "DeviceProxyAdapter";
	private LayoutInflater inflater;
	private int itemLayout;
	private int baseOrder = 0;
	/**
	 * Rank given to devices that are none of dummy, playable, seekable or recordable;
	 * addDeviceOrdered always appends these at the end.
	 */
	private int noRank = baseOrder + 9;
	/**
	 * Last ListView seen in getDropDownView, kept so that its focus listener is wrapped only once.
	 */
	private ViewGroup listParent = null;
	private OnFocusGainedListener selectionListener = null;
	private String prefix = null;
	private Boolean fullDetails = false;

	public DeviceListAdapter(Context context, int layout,
			ArrayList<DeviceInfo> devices) {
		super(context, layout, devices);
		this.inflater = LayoutInflater.from(context);
		this.devices = devices;
		this.itemLayout = layout;

		// Any layout other than the compact item counts as the full-details row. The flag never
		// changes afterwards, so every recycled row has the same holder fields filled.
		this.fullDetails = layout != R.layout.upnp_device_item;
	}

	private void attachFocusListener() {
		// Chains onto the listener the parent already has rather than replacing it.
		FocusForwarder forwarder = new FocusForwarder(
				listParent.getOnFocusChangeListener());
		listParent.setOnFocusChangeListener(forwarder);
	}

	/**
	 * The prefix argument, not the field, decides whether the prefix label shows, so drop-downs
	 * can pass null to hide it.
	 */
	private View bindView(int position, View convertView, ViewGroup parent,
			String prefix) {
		DeviceViewHolder holder;
		View row = null;
		if (convertView == null) {
			row = inflater.inflate(itemLayout, parent, false);
			holder = new DeviceViewHolder();
			holder.nameText = (TextView) row.findViewById(R.id.upnpDevice_name);
			holder.imageView = (ImageView) row
					.findViewById(R.id.upnpDevice_image);

			// Differentiate between simple list items and
			// full details for settings list

			if (fullDetails) {

				holder.udnText = (TextView) row.findViewById(R.id.upnpDevice_udn);
				holder.hideSwitch = (Switch) row.findViewById(R.id.upnpDevice_hide);

			} else {
				holder.prefixText = (TextView) row
						.findViewById(R.id.upnpDevice_prefixText);
			}
			row.setTag(holder);
		} else {
			row = convertView;
			holder = (DeviceViewHolder) row.getTag();
		}
		DeviceInfo device = getItem(position);

		if (!fullDetails) {

			// Set the prefix text to the title string if found
			if (prefix != null) {
				holder.prefixText.setVisibility(View.VISIBLE);
				holder.prefixText.setText(prefix);
			} else
				holder.prefixText.setVisibility(View.GONE);

		}
		// The main line shows the device location, while the full row's second line shows its
		// name.
		holder.nameText.setText(device.location);

		Bitmap icon = device.icon;
		// A cached bitmap is shown directly; otherwise the image loader fetches by identifier,
		// with the small UPnP drawable as the fallback.
		if (icon != null)  {
			ImageLoader.setImage(holder.imageView,icon);
		}
		else {
			ImageLoader.loadImage(holder.imageView,device.identifier,R.drawable.upnp_small);
		}

		if (fullDetails) {
			holder.udnText.setText(device.name);
			// The switch shows the inverse of the selected flag.
			holder.hideSwitch.setChecked(!device.selected);
		}

		holder.device = device;

		return row;
	}

	public DeviceListAdapter(Context context, ArrayList<DeviceInfo> devices) {
		this(context, R.layout.upnp_device_item, devices);
	}

	private class FocusForwarder implements View.OnFocusChangeListener {

		private final View.OnFocusChangeListener wrappedListener;

		private FocusForwarder(View.OnFocusChangeListener l) {
			wrappedListener = l;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The earlier listener runs first, so existing focus behaviour is kept.
			if (wrappedListener != null)
				wrappedListener.onFocusChange(v, hasFocus);

			if (hasFocus) {
				if (selectionListener != null)
					selectionListener.onFocusGained();
			}
		}
	}

	// Callback invoked when the drop-down list of this adapter gains focus.
	public interface OnFocusGainedListener {
		void onFocusGained();
	}

	// Registers the callback invoked when the drop-down list gains focus.
	public void setSelectionListener(OnFocusGainedListener listener) {
		this.selectionListener = listener;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * True only for a non-null ListView other than the one already wrapped. Repeated wrapping of
	 * the same parent would stack forwarders and fire the selection callback once per layer.
	 */
	private boolean isNewListView(ViewGroup parent) {
		return (parent != listParent && parent != null && ListView.class
				.isAssignableFrom(parent.getClass()));
	}

	/**
	 * Ranks by the first capability that matches: dummy 0, playable 1, seekable 2, recordable 3,
	 * otherwise 9. Lower ranks sort nearer the top.
	 */
	private int orderOf(DeviceInfo device) {
		int order;
		if (device.isDummy()) {
			order = baseOrder;
		} else {
			if (device.isPlayable()) {
				order = baseOrder + 1;
			} else {
				if (device.isSeekable())
					order = baseOrder + 2;
				else {
					if (device.isRecordable())
						order = baseOrder + 3;
					else
						order = noRank;
				}
			}
		}
		return order;
	}

	// Returns the index of the dummy header entry, inserting one at the
	// top of the list if none is present.
	public int indexOfOrInsert(String name) {
		// Counts entries up to the first dummy. If the loop ends without finding one, index equals
		// the list size and a new header is created.
		int index = 0;
		DeviceInfo dummy = null;
		for (DeviceInfo entry : devices) {
			if (entry.isDummy()) {
				dummy = entry;
				break;
			}
			index = index + 1;
		}
		if (index == devices.size()) {
			dummy = DeviceInfo.createDummy(name);
			// ArrayAdapter.insert writes into the list held here and notifies observers.
			insert(dummy, 0);
		}

		// Gives 0 for a newly inserted header, or the position of the existing one.
		return devices.indexOf(dummy);
	}

	// Inserts the device before the first entry of a higher rank; unranked
	// devices and devices ranking at or after the last entry go at the end.
	public int addDeviceOrdered(DeviceInfo device) {
		// Defaults to the old size, which is where an appended device lands.
		int index = devices.size();
		int idx = 0;
		if (devices.isEmpty() || orderOf(device) == noRank) {
			devices.add(device);
		} else if (orderOf(device) < orderOf(devices.get(devices.size() - 1))) {
			if (orderOf(device) == baseOrder) {
				// The dummy header always goes first
				devices.add(0, device);
				index = 0;
			} else {
				// Example: with ranks [0, 1, 3], a seekable device (rank 2) is below the last
				// rank, stops at index 2 where 3 > 2, and is inserted there, returning 2. The
				// strict comparison places a device after any entries of equal rank.
				while (idx < devices.size()) {
					if (orderOf(devices.get(idx)) > orderOf(device)) {
						devices.add(idx, device);
						index = idx;
						break;
					}
					idx = idx + 1;
				}
			}
		} else {
			devices.add(device);
		}
		// The list is edited directly rather than through ArrayAdapter.add, so observers are told
		// here.
		notifyDataSetChanged();
		return index;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (isNewListView(parent)) {
			listParent = parent;
			attachFocusListener();
		}
		// Drop-down rows pass no prefix, so the prefix label stays hidden there.
		return bindView(position, convertView, parent, null);
	}

	public boolean removeHeader() {
		for (DeviceInfo entry : devices) {
			if (entry.isDummy()) {
				// Returning right after the removal means the for-each never continues over the
				// list it just changed.
				remove(entry);
				notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return bindView(position, convertView, parent, prefix);
	}
}
