/*
 * Shows input configurations as a grid of icon-and-label cells, one cell per input. Each cell's
 * icon is looked up by drawable name, with a fallback image. Hidden phono and line inputs are
 * dimmed and shown with a stock image, and they cannot be clicked. Item ids are the input's port
 * number, so callers find a cell by port through indexOfItemId rather than by list position.
 */
package com.torlemex.musicbox.SourceSelect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.R;

import java.util.List;

/**
 * The context given to the constructor must be an Activity, because getView casts it to get a
 * layout inflater.
 */
public class InputImageAdapter extends ArrayAdapter<InputConfig> {
	
	private static final String logTag="InputImageAdapter";
	private int layoutResource;
	public static class ViewHolder {
		TextView title;
		ImageButton icon;
	} 
	
	public InputImageAdapter(Context context, int layoutResource, List<InputConfig> objects) {
        super(context, layoutResource, objects);
        this.layoutResource = layoutResource;
    }
	
	/**
	 * Scans every position and compares the port that getItemId returns with the given id. It
	 * returns the first match, or -1 when no item has that port.
	 */
	public int indexOfItemId(Integer id) {
		for(int i=0; i<getCount(); i++) {
			if(id==getItemId(i))
				return i;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
        ViewHolder holder;
		// A new row gets a holder that caches its child views, so a recycled row can skip the
		// findViewById lookups. The holder is also set as the icon's tag.
		if(row == null) {
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			row = inflater.inflate(layoutResource, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageButton)row.findViewById(R.id.inputlist_ImgBut);
			holder.title = (TextView) row.findViewById(R.id.inputList_Itemtxt);
			row.setTag(holder);
			holder.icon.setTag(holder);
		} else {
            holder = (ViewHolder) row.getTag();
        }
		
		InputConfig item = getItem(position);
        holder.title.setText(item.getName());
        Context context = row.getContext();
        // getIdentifier returns 0 when there is no drawable with that name, and the next lines
        // replace 0 with a default image.
        int imgId = context.getResources().getIdentifier(item.getImgName(), "drawable", context.getPackageName()); 
        if(imgId==0) {
    		Log.v(logTag, "Invalid 'selected' image name for input "+item.getName());
            imgId = R.drawable.unassignedphono;
		}
        if(item.getPortType()==InputConfig.PortType.PHONO) {
	        if(item.isVisible())
	        	holder.icon.clearColorFilter();
	        else {
		        // Alpha 192 of 255 puts a mostly opaque dark grey over the icon, which marks the
		        // input as hidden.
		        holder.icon.setColorFilter(Color.argb(192, 64, 64, 64));
	        	imgId=R.drawable.turntable;
	        }
        }
        if(item.getPortType()==InputConfig.PortType.LINE) {
	        if(item.isVisible())
	        	holder.icon.clearColorFilter();
	        else {
		        holder.icon.setColorFilter(Color.argb(192, 64, 64, 64));
		        imgId=R.drawable.unassignedphono;
	        }
        }
        holder.icon.setImageResource(imgId);
        return row;
	}

	@Override
	public boolean isEnabled(int position) {
		
		// Only visible inputs can be clicked. Null items and hidden items are disabled.
		InputConfig item = getItem(position);
		if(item!=null && item.isVisible())
			return true;
		
		return false;
	}
	
	@Override
	public long getItemId(int position) {
		
		InputConfig item = getItem(position);
		return item.getPort();
	}

}
