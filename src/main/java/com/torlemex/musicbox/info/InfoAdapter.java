/*
 * Binds a list of InfoItem rows to a list view, showing each row as a label with an optional
 * value. getView reuses recycled row views through a ViewHolder kept in the view tag. It gives
 * each row one of three styles: plain with the value blanked while values are hidden, a bold
 * section header for title items, or an indented label with its value. Paddings are computed once
 * in the constructor from dimension resources.
 */
package com.torlemex.musicbox.info;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torlemex.musicbox.R;

import java.util.List;

public class InfoAdapter extends ArrayAdapter<InfoItem> {
	
    private static final String TAG = "InfoAdapter";

    private LayoutInflater inflater;
	private List<InfoItem> items;
	private boolean valuesHidden = false;
    private int titlePadding, labelPadding, verticalPadding;

	
	public InfoAdapter(Context context, List<InfoItem> items) {
		super(context, R.layout.info_item, items);

		inflater = LayoutInflater.from(context);
		this.items = items;

        // Each padding is the dimension times the screen density, rounded to the nearest integer
        // by adding 0.5 and then truncating; a dimension of 8 at density 2 gives 16.5, stored as
        // 16.
        float scale = context.getResources().getDisplayMetrics().density;
        titlePadding = (int) (context.getResources().getDimension(R.dimen.info_title_padding) * scale + 0.5f);
        labelPadding = (int) (context.getResources().getDimension(R.dimen.info_label_padding) * scale + 0.5f);
        verticalPadding = (int) (context.getResources().getDimension(R.dimen.info_vertical_padding) * scale + 0.5f);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.info_item, parent, false);

			holder = new ViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.infoList_label);
			holder.value = (TextView) convertView.findViewById(R.id.infoList_value);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
		InfoItem item = getItem(position);
		
		// Typeface, padding and value are set in every branch because a recycled view keeps the
		// previous row's styling and text.
		holder.label.setText(item.getLabel());
		// The hidden-values check comes first, so title rows also lose their bold style and header
		// padding while values are hidden.
		if (valuesHidden) {
			holder.label.setTypeface(null, Typeface.NORMAL);
            holder.label.setPadding(labelPadding, verticalPadding, labelPadding / 2, verticalPadding);
			holder.value.setText("");
		}
		else if (item.isTitle()) {
			holder.label.setTypeface(null, Typeface.BOLD);
            holder.label.setPadding(titlePadding, verticalPadding, labelPadding / 2, 0);
			holder.value.setText("");
		}
		else {
			holder.label.setTypeface(null, Typeface.NORMAL);
            holder.label.setPadding(labelPadding, 0, labelPadding / 2, 0);
			holder.value.setText(item.getValue());
		}
		
		holder.item = item;
		
		return convertView;
	}

	@Override
	public InfoItem getItem(int position) {
		return items.get(position);
	}
	
	/**
	 * Only rows bound after this call change; rows already on screen keep their look until getView
	 * runs for them again.
	 */
	public void setValuesHidden(boolean hide) {
		this.valuesHidden = hide;
	}

	public class ViewHolder {
		InfoItem item;
	    TextView label;
	    TextView value;
	}

}
