/*
 * Binds playlist entries to list rows. Each row shows the entry name, an image loaded from the
 * entry's image URI with the playlist drawable as default, and a "more" button. Row views are
 * reused through a ViewHolder kept in the row's tag. One shared click listener on every more
 * button passes the row position on to whatever ItemClickListener has been set.
 */
package com.torlemex.musicbox.playlist;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.proxies.PlaylistManagerProxy;

import image2.ImageLoader;

import java.util.ArrayList;

/**
 * Adapter for playlists
 */

public class PlaylistManagerAdapter extends ArrayAdapter<PlaylistManagerProxy.PlaylistEntry> {
    private String logTag = "PlaylistManagerAdapter";
    private LayoutInflater inflater;
    /**
     * Same list object the caller passed in, not a copy, so the caller can change it in place and
     * call notifyDataSetChanged without building a new adapter.
     */
    private ArrayList<PlaylistManagerProxy.PlaylistEntry> items;
    private ImageLoader artLoader;
    private Context context;


    public PlaylistManagerAdapter(Context context, ArrayList<PlaylistManagerProxy.PlaylistEntry> items) {
        super(context, R.layout.playlist_manager_item, items);
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an entry's id changes when entries before it are added or
        // removed.
        return position;
    }

    @Override
    public PlaylistManagerProxy.PlaylistEntry getItem(int position) {
        return items.get(position);
    }


    /**
     * Stays null until set; more-button taps are then ignored.
     */
    private ItemClickListener itemClickListener = null;
    public interface ItemClickListener {
        public void onItemClick(View view, int position);
    }
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    public static class ViewHolder {
        PlaylistManagerProxy.PlaylistEntry item;
        TextView nameView;
        ImageView imageView;
        ImageView moreView;
    }

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the row position that getView writes on every bind, so a recycled button
            // reports the row it shows now, not the row it was created for.
            int position = (int) v.getTag();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, position);
            }
        }
    };


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a fresh row inflates the layout and looks up its child views; a recycled row takes
        // the holder stored in its tag, which skips the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.playlist_manager_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.nameView = (TextView) convertView.findViewById(R.id.playlistManager_name);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.playlistManager_image);
            viewHolder.moreView = (ImageView) convertView.findViewById(R.id.playlistManager_more);
            viewHolder.moreView.setOnClickListener(moreClickListener);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.moreView.setTag(position);

        PlaylistManagerProxy.PlaylistEntry playlistEntry = items.get(position);
        if (playlistEntry == null) {
            Log.v(logTag, "Null entry: " + position);
        }
        viewHolder.nameView.setText(playlistEntry.getName());
        // R.drawable.playlist is passed as the default image for entries whose image URI gives
        // none.
        ImageLoader.loadImage(viewHolder.imageView, playlistEntry.getImageUri(), R.drawable.playlist);
        viewHolder.item = playlistEntry;

        return convertView;
    }
}
