package com.torlemex.musicbox.FileManager;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.remoteactions.FileMgrSyncResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter over the caller's list, without copying it. Selection is kept in checkedItems,
 * keyed by list position, alongside the ListView checked state. Keys stay put when the items at
 * those positions change.
 */
public class FileManagerAdapter extends ArrayAdapter<FileMgrSyncResponse.FileItem> {
    private static final String TAG = "FileManagerAdapter";
    private Context context;
    private int layoutResId;
    private List<FileMgrSyncResponse.FileItem> items;
    private SparseBooleanArray checkedItems;
    /**
     * This fallback is used only until the first unselected row records the layout's own text
     * color.
     */
    private int defaultTextColor = 0xffffffff;
    private boolean colorCaptured;

    /**
     * Initialise the adapter
     * @param context List view context (hosting activity)
     * @param resource Resource used for hosting each item
     * @param items List of items to be rendered
     */
    public FileManagerAdapter(Context context, int resource, List<FileMgrSyncResponse.FileItem> items) {
        super(context, resource, items);
        this.context = context;
        this.layoutResId = resource;
        this.items = items;
        this.colorCaptured = false;
        this.checkedItems = new SparseBooleanArray();
    }

    /**
     * Clear any currently selected items
     * @param fileListView The ListView holding the file items
     */
    public void clearSelection(ListView fileListView) {
        // Each recorded position is unchecked in the ListView too, so the row highlight and the
        // map stay in step.
        for (int i = 0; i < checkedItems.size(); i++) {
            int key = checkedItems.keyAt(i);
            checkedItems.put(key, false);
            fileListView.setItemChecked(key, false);
        }
        checkedItems.clear();
    }

    /**
     * Select the file item at the specified position
     * @param fileListView The ListView holding the file items
     * @param position The position of the item to be selected
     */
    public void selectItem(ListView fileListView, int position) {
        // Positions past the end of the list are ignored. This method can only select, never
        // deselect.
        if (position >= items.size()) {
            return;
        }
        boolean isItemSelected = true;
        checkedItems.put(position, isItemSelected);
        fileListView.setItemChecked(position, isItemSelected);
    }

    /**
     * Generate a list of the selected items
     * @return The array list of selected items
     */
    public ArrayList<FileMgrSyncResponse.FileItem> getSelectedItems() {
        ArrayList<FileMgrSyncResponse.FileItem> selectedItems = new ArrayList<FileMgrSyncResponse.FileItem>();
        // SparseBooleanArray keeps keys sorted, so items come back in list order. Keys past the
        // current list size are skipped.
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                if (checkedItems.keyAt(i) < items.size()) {
                    selectedItems.add(items.get(checkedItems.keyAt(i)));
                }
            }
        }
        return(selectedItems);
    }

    /**
     * Toggle the selection of the file item at the specified position
     * @param fileListView The ListView holding the file items
     * @param position The position of the item to be selected
     */
    public void toggleSelection(ListView fileListView, int position) {
        if (position >= items.size()) {
            return;
        }
        boolean isItemSelected = checkedItems.get(position);
        if (isItemSelected == true) {
            // The entry is removed rather than set to false, so the map holds only selected
            // positions.
            checkedItems.delete(position);
        } else {
            checkedItems.put(position, true);
        }
        fileListView.setItemChecked(position, !isItemSelected);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are recycled through convertView. A new row is inflated only when none is
            // supplied.
            v = vi.inflate(layoutResId, null);
        }

        FileMgrSyncResponse.FileItem fileItem = items.get(position);
        if (fileItem != null) {
            // File item exists
            ImageView icon = (ImageView)v.findViewById(R.id.fileMgr_icon);
            TextView name = (TextView)v.findViewById(R.id.fileMgr_fileName);
            TextView date = (TextView)v.findViewById(R.id.fileMgr_date);
            TextView size = (TextView)v.findViewById(R.id.fileMgr_size);

            if (fileItem.isPlatoUsbMountPoint()) {
                // Special file item for USB resources
                icon.setImageResource(R.drawable.ic_action_usb);
                String usbName = context.getString(R.string.storage_usb);
                // Mount-point names ending in "1" or "2" show the USB label with that number; any
                // other name shows the label alone.
                if (fileItem.getName().endsWith("1")) {
                    name.setText(usbName + " 1");
                } else if (fileItem.getName().endsWith("2")) {
                    name.setText(usbName + " 2");
                } else {
                    name.setText(usbName);
                }
            } else {
                if (fileItem.isDirectory()) {
                    icon.setImageResource(R.drawable.folder);
                } else {
                    icon.setImageResource(R.drawable.file);
                }
                name.setText(fileItem.getName());
            }
            date.setText(fileItem.getDateStamp());
            size.setText(fileItem.getSize());

            // Update the display color to match the selection state
            boolean isSelected = checkedItems.get(position);
            if (isSelected) {
                name.setTextColor(context.getResources().getColor(R.color.selected_foreground));
                size.setTextColor(context.getResources().getColor(R.color.selected_foreground));
            } else {
                // The color is captured once, before this adapter has recolored any unselected
                // row. Recycled rows that showed the selected color can then be reset to it.
                if (!colorCaptured) {
                    defaultTextColor = name.getTextColors().getDefaultColor();
                    colorCaptured = true;
                }
                name.setTextColor(defaultTextColor);
                size.setTextColor(defaultTextColor);
            }
        }
        return(v);
    }

    @Override
    public FileMgrSyncResponse.FileItem getItem(int index) {
        return items.get(index);
    }
}
