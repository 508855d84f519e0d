/*
 * Renders SettingItem rows as a title, a value line and an optional checkbox, reusing recycled row
 * views through a ViewHolder kept in each view's tag. The same items list is given to the base
 * adapter and kept here, so lookups by position and by setting id read the list the adapter
 * displays.
 */
package com.torlemex.musicbox.settings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torlemex.musicbox.R;

import java.util.List;

public class SettingsAdapter extends ArrayAdapter<SettingItem> {

    private static final String TAG = "SettingsAdapter";
    private LayoutInflater inflater;
    private Context context;
    private List<SettingItem> items;

    public SettingsAdapter(Context context, List<SettingItem> items) {
        super(context, R.layout.settings_list_item, items);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
    }

    /**
     * Caches the row's subviews so recycled rows skip findViewById. item records the SettingItem
     * last bound to the row.
     */
    public class ViewHolder {
        TextView titleView;
        TextView valueView;
        SettingItem item;
        CheckBox checkBox;
    }

    @Override
    public SettingItem getItem(int position) {
        // A null entry is logged but still returned.
        if (items.get(position) == null) {
            Log.e(TAG, "getItem: null for pos " + position + ", items size " + items.size());
        }
        return items.get(position);
    }

    /**
     * Linear scan that returns the first position whose setting equals settingId, or -1 when none
     * matches.
     */
    public int findPositionById(int settingId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getSetting() == settingId) return i;
        }
        return -1;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when there is no recycled view; recycled views carry their holder in the
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.settings_list_item, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.setting_title);
            holder.valueView = (TextView) convertView.findViewById(R.id.setting_value);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.setting_checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SettingItem item = getItem(pos);
        holder.titleView.setText(item.getTitle());
        // Each branch sets the checkbox visibility, because a recycled row may keep the state of
        // its previous item. Checkbox rows show enabled or not-enabled text from isChecked instead
        // of getValue.
        if (item.isCheckBox()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(item.isChecked());
            if (item.isChecked()) {
                holder.valueView.setText(context.getString(R.string.settings_enabled));
            } else {
                holder.valueView.setText(context.getString(R.string.settings_notEnabled));
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.valueView.setText(item.getValue());
        }
        holder.item = item;

        return convertView;
    }
}
