/*
 * Shows UPnP server entries as rows with a name, an icon, a hide switch and, for seekable or
 * recordable servers, a strip of action buttons. Each button carries its row position as a tag. A
 * shared click listener passes the pressed view and that position to the registered
 * ServerActionListener, and a shared long-click listener shows the button's content description as
 * a toast near it. Each entry's status and settings flags decide which buttons are enabled, and
 * disabled ones are drawn gray. addServerOrdered keeps the list ordered by capability, and the
 * count and item lookups read that same list.
 */
package com.torlemex.musicbox.UpnpMedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;

import image2.ImageLoader;

import java.util.ArrayList;

public class ServersAdapter extends ArrayAdapter<ServerEntry> {
	public class ServerViewHolder {
		ServerEntry server;
		TextView nameText;
		ImageView iconView;
		ImageButton settingsButton;
		ImageButton statusButton;
		ImageButton infoButton;
		ImageButton backupButton;
		Switch hideSwitch;
		LinearLayout expandLayout;
		ImageButton rescanButton;
		ImageButton debugButton;
		ImageButton devOptionsButton;
	}

	/**
	 * Receives the pressed button itself, so one callback can tell actions apart by view, along
	 * with the row position.
	 */
	public interface ServerActionListener {
		public void onItemAction(View view, int index);
	}

	private Context context;
	private ArrayList<ServerEntry> servers;
	private String tag = "UpnpServersAdapter";
	private LayoutInflater inflater;
	private int typeBase = 0;
	/**
	 * Rank for servers that are none of playable, seekable or recordable; addServerOrdered always
	 * appends these.
	 */
	private int noRank = typeBase + 9;
	private ImageLoader imageLoader;
	private ServerActionListener actionListener = null;
	/**
	 * Smallest screen width in dp, read once; below 480 the rows use the _32 icon variants.
	 */
	private int screenWidthDp;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// getView resets the position tag on every bind, so a recycled button reports its
			// current row.
			int pos = (Integer) (view).getTag();

			if (actionListener != null)
				actionListener.onItemAction(view, pos);
		}
	};

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			int[] xy = new int[2];

			v.getLocationInWindow(xy);

			CharSequence text = v.getContentDescription();
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(context, text, duration);
			// Moves the toast left by about half the text width, at 12 per character, and up by
			// 128. Example: text of length 9 on a button at (300, 500) gives 300 - 4*12 = 252 and
			// 372, since 9/2 is 4 in integer division.
			toast.setGravity(Gravity.TOP | Gravity.LEFT, xy[0] - text.length()/2 * 12, xy[1] - 128);
			toast.show();
			return true;
		}
	};

	public ServersAdapter(Context context, ArrayList<ServerEntry> servers) {
		super(context, R.layout.upnp_server_item, servers);
		this.context = context;
		this.screenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
		this.inflater = LayoutInflater.from(context);
		this.servers = servers;

	}

	/**
	 * Takes the first capability that matches: playable 0, seekable 1, recordable 2, otherwise 9.
	 */
	private int orderOf(DeviceInfo device) {
		int order;
		if (device.isPlayable()) {
			order = typeBase + 0;
		} else {
			if (device.isSeekable())
				order = typeBase + 1;
			else {
				if (device.isRecordable())
					order = typeBase + 2;
				else
					order = noRank;
			}
		}
		return order;
	}

	private void setIconButton(ImageButton btn, boolean enabled, int id) {
		btn.setEnabled(enabled);
		Drawable ic = context.getResources().getDrawable(id);
		if (enabled) {
			btn.setImageDrawable(ic);
		} else {
			// mutate gives this drawable its own state, so the gray filter does not tint other
			// drawables loaded from the same resource.
			Drawable grayIcon = ic.mutate();
			// SRC_IN keeps the icon's shape from its alpha and fills it with gray.
			grayIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			btn.setImageDrawable(grayIcon);
		}
	}

	// Inserts the server before the first entry of a higher rank; unranked
	// servers and servers ranking at or after the last entry go at the end.
	public void addServerOrdered(ServerEntry server) {
		// Example: with ranks [0, 0, 2], a seekable server (1) is below the last rank, so the loop
		// stops at index 2 where 2 > 1 and inserts there. A playable server instead goes to index
		// 0, ahead of the other playable ones.
		int index = 0;
		if (servers.isEmpty()
				|| orderOf(server.getDevice()) == noRank) {
			servers.add(server);
		} else if (orderOf(server.getDevice()) < orderOf(servers.get(servers
				.size() - 1).getDevice())) {
			if (orderOf(server.getDevice()) == typeBase) {
				// Highest-ranked servers go first
				servers.add(0, server);
			} else {
				while (index < servers.size()) {
					if (orderOf(servers.get(index).getDevice()) > orderOf(server
							.getDevice())) {
						servers.add(index, server);
						break;
					}
					index = index + 1;
				}
			}
		} else {
			servers.add(server);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Reads the list held here, which addServerOrdered edits directly.
		return servers.size();
	}

	@Override
	public ServerEntry getItem(int position) {
		// Positions past the end give null rather than throwing.
		if (position < servers.size())
			return servers.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		ServerViewHolder holder;

		// Listeners are attached only when a row is inflated; recycled rows keep them.
		if (convertView == null) {
			row = inflater.inflate(R.layout.upnp_server_item, parent, false);
			holder = new ServerViewHolder();
			holder.nameText = (TextView) row.findViewById(R.id.upnpDevice_name);
			holder.iconView = (ImageView) row
					.findViewById(R.id.upnpDevice_image);
			holder.statusButton = (ImageButton) row.findViewById(R.id.upnpDevice_status);
			holder.settingsButton = (ImageButton) row.findViewById(R.id.upnpDevice_settings);
			holder.infoButton = (ImageButton) row.findViewById(R.id.upnpDevice_info);
			holder.backupButton = (ImageButton) row.findViewById(R.id.upnpDevice_backup);
			holder.rescanButton = (ImageButton) row.findViewById(R.id.upnpDevice_mediaRescan);
			holder.debugButton = (ImageButton) row.findViewById(R.id.upnpDevice_debug);
			holder.devOptionsButton = (ImageButton) row.findViewById(R.id.upnpDevice_devOptions);

			holder.hideSwitch = (Switch) row.findViewById(R.id.upnpDevice_hide);
			holder.expandLayout = (LinearLayout) row
					.findViewById(R.id.upnpDevice_expLayout);
			holder.infoButton.setOnClickListener(clickListener);
			holder.statusButton.setOnClickListener(clickListener);
			holder.settingsButton.setOnClickListener(clickListener);
			holder.backupButton.setOnClickListener(clickListener);
			holder.rescanButton.setOnClickListener(clickListener);
			holder.debugButton.setOnClickListener(clickListener);
			holder.devOptionsButton.setOnClickListener(clickListener);

			holder.infoButton.setOnLongClickListener(longClickListener);
			holder.statusButton.setOnLongClickListener(longClickListener);
			holder.settingsButton.setOnLongClickListener(longClickListener);
			holder.backupButton.setOnLongClickListener(longClickListener);
			holder.rescanButton.setOnLongClickListener(longClickListener);
			holder.debugButton.setOnLongClickListener(longClickListener);
			holder.devOptionsButton.setOnLongClickListener(longClickListener);

			row.setTag(holder);
		} else {
			row = convertView;
			holder = (ServerViewHolder) row.getTag();
		}
		// Tags are refreshed on every bind because a recycled row may now show a different
		// position.
		holder.infoButton.setTag(position);
		holder.statusButton.setTag(position);
		holder.settingsButton.setTag(position);
		holder.backupButton.setTag(position);
		holder.rescanButton.setTag(position);
		holder.debugButton.setTag(position);
		holder.devOptionsButton.setTag(position);

		ServerEntry server = getItem(position);
		DeviceInfo device = server.getDevice();
		holder.nameText.setText(device.location);
		Bitmap icon = device.icon;
		if (icon != null) {
			ImageLoader.setImage(holder.iconView, icon);
		} else {
			ImageLoader.loadImage(holder.iconView, device.identifier, R.drawable.upnp_small);
		}

		holder.hideSwitch.setChecked(!device.selected);
		holder.server = server;

		// Servers that are neither seekable nor recordable hide the button strip, and their
		// buttons are not configured.
		if (!device.isSeekable() && !device.isRecordable()) {
			holder.expandLayout.setVisibility(View.GONE);

		} else {
			holder.expandLayout.setVisibility(View.VISIBLE);
			// Example: a 360 dp screen is below 480 and takes the _32 icons, while a 600 dp screen
			// takes the larger ones.
			setIconButton(holder.settingsButton, server.isSettingsEnabled(),screenWidthDp < 480 ? R.drawable.ic_action_settings_32
					: R.drawable.ic_action_settings_48);

			setIconButton(holder.statusButton, server.isStatusEnabled(),(screenWidthDp < 480) ? R.drawable.ic_action_data_usage_32
					: R.drawable.ic_action_data_usage);

			// Info, rescan, debug and developer-options follow the settings flag; only the status
			// button follows the status flag.
			setIconButton(holder.infoButton, server.isSettingsEnabled(),(screenWidthDp < 480) ? R.drawable.ic_action_about_32
					: R.drawable.ic_action_about);

			// Backup also needs a seekable server.
			setIconButton(holder.backupButton, (server.isSettingsEnabled() && device.isSeekable()),(screenWidthDp < 480) ? R.drawable.ic_action_save_32
					: R.drawable.ic_action_save);

			setIconButton(holder.rescanButton, server.isSettingsEnabled(),(screenWidthDp < 480) ? R.drawable.ic_action_repeat_32
					: R.drawable.ic_action_repeat_48);

			setIconButton(holder.debugButton, server.isSettingsEnabled(),(screenWidthDp < 480) ? R.drawable.ic_action_computer_32 : R.drawable.ic_action_computer_48);

			setIconButton(holder.devOptionsButton, server.isSettingsEnabled(),(screenWidthDp < 480) ? R.drawable.ic_action_help_32 : R.drawable.ic_action_help_48);


			// The developer options button shows only when the application reports a crash.
			if (MusicBoxApplication.isAppCrashed())
				holder.devOptionsButton.setVisibility(View.VISIBLE);
			else
				holder.devOptionsButton.setVisibility(View.GONE);

		}

		return row;
	}

	public void setActionListener(ServerActionListener l) {
		actionListener = l;
	}

	/**
	 * Ids are positions, which shift when addServerOrdered inserts ahead of existing rows, so they
	 * are not stable.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}
}
