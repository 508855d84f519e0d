/*
 * Binds a list of MetadataItem objects to editable ListView rows. Items whose total is null get a
 * row with one value field, and the rest get a row with value and total fields. The adapter keeps
 * the caller's list itself, so text typed into a row is written straight back into that list's
 * items when the field loses focus. Each edit field carries its row position as a tag, so the
 * write goes to the matching item.
 */
package com.torlemex.musicbox.mediaEdit;

import androidx.annotation.NonNull;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.torlemex.musicbox.R;

import java.util.List;

public class MetadataAdapter extends ArrayAdapter<MetadataItem> {
    private static final String TAG = "MetadataAdapter";
    private LayoutInflater inflater;
    /**
     * Same list passed to the super constructor; getItem and both focus listeners read and write
     * it directly, so the caller sees every committed edit.
     */
    private List<MetadataItem> items;

    /**
     * Cached in the row's tag so findViewById runs only when a row is inflated; totalView stays
     * null for rows of type 0.
     */
    private class ViewHolder {
        TextView labelView;
        EditText totalView;
        EditText valueView;
    }

    public MetadataAdapter(Context context, List<MetadataItem> list) {
        super(context, R.layout.info_item, list);
        this.inflater = LayoutInflater.from(context);
        this.items = list;
    }

    @Override
    public MetadataItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Type 0 means the item has no total, and type 1 means it has one. Because getViewTypeCount
     * returns 2, ListView only hands back a recycled row of the same type, so a recycled holder's
     * totalView is null exactly when the item has no total.
     */
    @Override
    public int getItemViewType(int i) {
        MetadataItem item = getItem(i);
        if (item.getTotal() == null) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    @NonNull
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        View rowView;
        if (view == null) {
            viewHolder = new ViewHolder();
            if (getItemViewType(i) == 0) {
                rowView = this.inflater.inflate(R.layout.metadata_edit_item, viewGroup, false);
                viewHolder.labelView = (TextView) rowView.findViewById(R.id.metadata_label);
                viewHolder.valueView = (EditText) rowView.findViewById(R.id.metadata_value);
                viewHolder.totalView = null;
            } else {
                rowView = this.inflater.inflate(R.layout.metadata_edit_number_item, viewGroup, false);
                viewHolder.labelView = (TextView) rowView.findViewById(R.id.metadata_label);
                viewHolder.valueView = (EditText) rowView.findViewById(R.id.metadata_numberValue);
                viewHolder.totalView = (EditText) rowView.findViewById(R.id.metadata_numberTotal);
            }
            rowView.setTag(viewHolder);
            view = rowView;
        } else {
            // Clearing focus here, while each field's tag still holds its previous position, fires
            // the old focus listener and saves any unfinished edit into the item the row showed
            // before; done after the tags change, that text would land in the new item.
            viewHolder = (ViewHolder) view.getTag();
            viewHolder.valueView.clearFocus();
            if (viewHolder.totalView != null) {
                viewHolder.totalView.clearFocus();
            }
        }
        // The listeners read this tag when focus leaves, e.g. a row reused for position 5 stores
        // 5, so an edit is written to items.get(5).
        viewHolder.valueView.setTag(Integer.valueOf(i));
        if (viewHolder.totalView != null) {
            viewHolder.totalView.setTag(Integer.valueOf(i));
        }
        // A new listener replaces the one set on the previous bind, so only the current tag
        // decides where text is stored.
        viewHolder.valueView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    int pos = ((Integer) v.getTag()).intValue();
                    items.get(pos).setValue(((EditText) v).getText().toString());
                    Log.d(TAG, "Setting " + items.get(pos).getLabel() + " value to " + items.get(pos).getValue());
                }
            }
        });
        if (getItemViewType(i) == 1) {
            viewHolder.totalView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        int pos = ((Integer) v.getTag()).intValue();
                        items.get(pos).setTotal(((EditText) v).getText().toString());
                        Log.d(TAG, "Setting " + items.get(pos).getLabel() + " total to " + items.get(pos).getTotal());
                    }
                }
            });
        }
        MetadataItem item = getItem(i);
        viewHolder.labelView.setText(item.getLabel());
        viewHolder.valueView.setText(item.getValue());
        // A null hint leaves whatever hint the field already has.
        if (item.getHint() != null) {
            viewHolder.valueView.setHint(item.getHint());
        }
        // The total field exists only in type 1 rows, so it is filled only for those items.
        if (getItemViewType(i) == 1) {
            viewHolder.totalView.setText(item.getTotal());
        }
        return view;
    }
}
