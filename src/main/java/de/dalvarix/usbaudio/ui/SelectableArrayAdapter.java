package de.dalvarix.usbaudio.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter to distinguish between a selected and not selected device in the
 * device list view.
 */
public class SelectableArrayAdapter extends ArrayAdapter<UsbDeviceInfo> {

	/**
	 * A value of -1 means no row is highlighted.
	 */
	private int selectedPosition = -1;
	
	public SelectableArrayAdapter(Context context, int textViewResourceId,
			ArrayList<UsbDeviceInfo> devices) {
		super(context, textViewResourceId, devices);
	}

	public void setSelectedPosition(int pos) {
		selectedPosition = pos;
		// inform the view of this change
		notifyDataSetChanged();
	}
	
	/**
	 * Both branches set the colour, because a recycled convertView keeps the colour it had before.
	 * The cast needs the item resource to be a TextView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		
		if (position == selectedPosition) {
			view.setTextColor(Color.WHITE);
		}
		else {
			view.setTextColor(Color.GRAY);
		}
		return view;
	}
}
