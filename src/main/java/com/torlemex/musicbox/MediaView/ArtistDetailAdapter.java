/*
 * Feeds a grid with one cell per AlbumItem, showing a name label, cover art loaded through
 * ImageLoader and a more button. Cells are recycled through a view holder stored in the view tag;
 * getView refreshes the more button's tag with the adapter position, and bindView reads the holder
 * back from the view before filling it. The more-click listener receives the plain adapter
 * position, with no offset.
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

import imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ArtistDetailAdapter extends ArrayAdapter<MediaItem>
{
    private String logTag = "MediaArtistDetailAdapter";
    private LayoutInflater inflater;
    private List<MediaItem> items;

    public ArtistDetailAdapter(Context context, ArrayList<MediaItem> albumItems, int textViewResourceId)
    {
        // No items are handed to the base adapter, so getCount and getItem read items directly.
        super(context, textViewResourceId);

        Log.v(logTag, "Constructor");
        this.items = albumItems;
        inflater = LayoutInflater.from(context);
    }

    // ----------------- ArtistViewHolder -------------------------
    public class ArtistViewHolder
    {
        TextView label1View;
        TextView label2View;
        ImageView artImageView;
        ImageView moreButton;
    }

    // ----------------- ArtistItemClickListener ---------------------
    public interface ArtistItemClickListener
    {
        public void onMoreClick(View v, int position);
    }
    /**
     * Null until setOnMoreClickListener is called; more-button clicks are ignored until then.
     */
    private ArtistItemClickListener itemClickListener = null;
    public void setOnMoreClickListener(ArtistItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private View.OnClickListener moreButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the position written in getView, so a recycled cell reports the item it shows
            // now.
            int position = (Integer) v.getTag();
            if(itemClickListener != null) { itemClickListener.onMoreClick(v,position); }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ArtistViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ArtistViewHolder();

            view = inflater.inflate(R.layout.media_view_gridview_item, parent, false);
            viewHolder.label1View = view.findViewById(R.id.gridview_media_label1);
            viewHolder.label2View = view.findViewById(R.id.gridview_media_label2);
            viewHolder.artImageView = view.findViewById(R.id.gridview_media_image);
            viewHolder.moreButton = view.findViewById(R.id.gridview_media_more);
            viewHolder.moreButton.setOnClickListener(moreButtonListener);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ArtistViewHolder)view.getTag();
        }
        viewHolder.moreButton.setTag(position);

        // Every item must be an AlbumItem or this cast throws ClassCastException.
        AlbumItem item = (AlbumItem) items.get(position);
        bindView(view, item , position);
        return view;
    }

    @Override
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // ---------------- Bind All Artist Properties to View -----------------------
    private void bindView(View view, AlbumItem album, int position)
    {
        // The holder is the one getView stored in the tag, so bindView relies on getView having
        // set it first.
        ArtistViewHolder viewHolder = (ArtistViewHolder) view.getTag();

        // hide second label, show more button
        viewHolder.label2View.setVisibility(View.GONE);
        // Both visibilities are set on every bind so a recycled cell never keeps a state from an
        // earlier item.
        viewHolder.moreButton.setVisibility(View.VISIBLE);

        // The label shows the album's parent id, or "Unknown" when that is null; the preview URI
        // goes to ImageLoader as is, with the album drawable resource alongside it.
        String name = album.getParentId();
        String artUrl = album.getPreviewUri();

        if (name == null) { name = "Unknown"; }
        viewHolder.label1View.setText(name);

        // let the ImageLoader display the image
        ImageLoader.load(viewHolder.artImageView, artUrl, R.drawable.album);
    }
}
