/*
 * Turns a list of media items into grid cells that show artwork and a title, and passes taps on
 * each cell's more button to a registered listener. getView inflates a cell or reuses one, stores
 * the row position on its more button and calls bindView to fill it. The shared click handler
 * reads that position back and hands it on. Items are read from the list given to the constructor
 * rather than from ArrayAdapter's own storage.
 */
package com.torlemex.musicbox.MediaView;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlemex.musicbox.R;

import java.util.ArrayList;
import java.util.List;

import image.ImageLoader;

public class MediaDetailAdapter extends ArrayAdapter<MediaItem> {

    private String logTag = "MediaChanDetailAdap";
    private List<MediaItem> items;
    private LayoutInflater inflater;

    private DetailItemClickListener listener = null; // Listener to handle click on the item

    /**
     * Every cell shares this one handler. It expects getView to have tagged the clicked view with
     * an Integer position, and it drops the click when no listener is set.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();//Get position of the item from the tag.
            if (listener != null) {
                listener.onItemClick(v, position);//Pass the click event with the position identifier to the listener.
            }
        }
    };

    public MediaDetailAdapter(Context context, ArrayList<MediaItem> items, int wsType) {
        // ArrayAdapter treats this int as a resource id. getItem and getCount are overridden, so
        // the superclass never holds the items.
        super(context, wsType);
        Log.v(logTag, "Constructor");
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    private void bindView(View view, MediaItem si, int position) {
        DetailViewHolder holder = (DetailViewHolder) view.getTag();
        String title = null;
        int fallbackResId = R.drawable.browse_folder_icon;

        // A reused cell keeps its earlier visibility, so each bind hides the subtitle and sets the
        // more button one way or the other.
        holder.subtitleLabel.setVisibility(View.GONE);
        if (si instanceof ContainerItem) {//CONTAINER
            holder.moreButton.setVisibility(View.GONE);
        } else {
            holder.moreButton.setVisibility(View.VISIBLE);
        }


        String artURL = si.getPreviewUri();
        // The title comes from getParentId, and a null title is shown as Unknown. The image loader
        // falls back to the folder icon when the preview URI gives nothing.
        title = si.getParentId();

        if (title == null) {
            title = "Unknown";
        }
        holder.titleLabel.setText(title);
        ImageLoader.loadImage(holder.artwork, artURL, fallbackResId);
    }
    @Override

    public View getView(int position, View view, ViewGroup parent) {
        DetailViewHolder holder = null;
        // Check if an existing view is being reused, otherwise inflate the view
        if (view == null) {
            holder = new DetailViewHolder();
            view = inflater.inflate(R.layout.media_view_gridview_item, parent, false);
            holder.titleLabel = (TextView) view.findViewById(R.id.gridview_media_label1);
            holder.subtitleLabel = (TextView) view.findViewById(R.id.gridview_media_label2);
            holder.artwork = (ImageView) view.findViewById(R.id.gridview_media_image);
            holder.moreButton = (ImageView) view.findViewById(R.id.gridview_media_more);

            holder.moreButton.setOnClickListener(onClickListener);//Set on click listener for this view.

            view.setTag(holder);
        } else {
            holder = (DetailViewHolder) view.getTag();
        }

        // The tag is set again on every bind, because a reused cell's button still carries the
        // position it had before.
        holder.moreButton.setTag(position);//Set the position identifier for this item

        MediaItem item = getItem(position);
        bindView(view, item, position);
        return view;

    }

    @Override
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    public void setOnItemClickListener(DetailItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class DetailViewHolder{
        TextView titleLabel;
        TextView subtitleLabel;
        ImageView artwork;
        ImageView moreButton;
    }

    public interface DetailItemClickListener {
        //Interface to get the callback for on click on the item
        void onItemClick(View v, int position);
    }
}
