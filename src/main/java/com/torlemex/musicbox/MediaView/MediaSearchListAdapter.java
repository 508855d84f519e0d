/*
 * Feeds a ListView of mixed search results from a list of MediaItem and reuses row views through a
 * ViewHolder kept in each row's tag. getView inflates or recycles a row and stamps the row
 * position on its overflow button. It then calls bindItem, which sets the visibility of the
 * secondary text fields by item type and calls one bind method per type. Each bind method fills
 * the title, subtitle, count and thumbnail, and puts a localized "unknown" string in place of any
 * missing name. All overflow-button clicks go through one shared listener, which reads the stamped
 * position and forwards it to the SearchItemClickListener if one has been set.
 */
package com.torlemex.musicbox.MediaView;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlemex.musicbox.R;

import java.util.ArrayList;

import image2.ImageLoader;

public class MediaSearchListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Kept by reference rather than copied, so getCount, getItem and getView always read the
     * caller's current list.
     */
    private ArrayList<MediaItem> items;
    private String TAG = "MediaSearchListAdapter";
    private Context context;
    private SearchItemClickListener itemClickListener = null;

    // Listener to forward "three dot" menu button clicks

    public interface SearchItemClickListener {
        void onItemClick(View v, int pos);
    }

    /**
     * One listener serves every row's more button, and getView's Integer tag identifies the row.
     * For example, tapping the button on row 3 calls onItemClick(button, 3).
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, pos);
            }
        }
    };


    public MediaSearchListAdapter(Context context, ArrayList<MediaItem> mediaIems, String query) {
        this.inflater = LayoutInflater.from(context);
        this.items = mediaIems;
        this.context = context;
    }

    /**
     * Caches the child views of one row. Stored as the row's tag, it lets recycled rows skip
     * findViewById.
     */
    public class ViewHolder {
        TextView titleText;
        TextView subtitleText;
        TextView countText;
        ImageView thumbnail;
        ImageView moreButton;
    }

    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public MediaItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids shift whenever items are inserted or removed.
        return position;
    }

    private void bindArtist(final ArtistItem item, ViewHolder viewHolder){
        String artistName = item.getParentId();
        String albumCount;

        // A negative count means no album count. For example, -1 leaves albumCount null and hides
        // the subtitle, while 4 becomes "4" and is formatted into the album-count string.
        if(item.getAlbumCount() >= 0) {
            albumCount = Integer.toString(item.getAlbumCount());
        }else{
            albumCount = null;
        }
        String iconPath = item.getFirstUri();

        if(artistName == null){
            artistName = context.getString(R.string.search_view_unknown);
        }

        viewHolder.titleText.setText(artistName);

        String countStr;
        if ((albumCount == null)||(albumCount.isEmpty())){
            // Hiding here is undone by bindItem, which makes the subtitle visible again before
            // every bind, so a recycled row does not stay blank.
            viewHolder.subtitleText.setVisibility(View.GONE);
        }else{
            countStr = context.getString(R.string.search_view_match_artists_album, albumCount);
            viewHolder.subtitleText.setText(countStr);
        }

        // The placeholder shows while the image loads and when the URI gives no image.
        ImageLoader.loadWithPlaceholder(viewHolder.thumbnail, iconPath, R.drawable.album);
    }

    private void bindChannel(final ChannelItem item, ViewHolder viewHolder){
        String channelName = item.getParentId();
        String channelUri = item.getFirstUri();

        if(channelName == null){
            channelName = context.getString(R.string.search_view_unknown);
        }

        viewHolder.titleText.setText(channelName);

        ImageLoader.loadWithPlaceholder(viewHolder.thumbnail, channelUri, R.drawable.album);
    }
    private void bindAlbum(final AlbumItem item, ViewHolder viewHolder){

        // Album rows show the album (parent id) as title, the artist as subtitle and the track
        // count in the third text field, which bindItem has made visible.
        String artistName = item.getArtistName();
        String albumName = item.getParentId();
        String tracksCount = Integer.toString(item.getTrackCount());
        String albumUri = item.getFirstUri();

        if(artistName == null){
            artistName = context.getString(R.string.search_view_unknown);
        }

        if(albumName == null){
            albumName = context.getString(R.string.search_view_unknown);
        }

        if(tracksCount == null){
            tracksCount = context.getString(R.string.search_view_unknown);
        }

        viewHolder.titleText.setText(albumName);
        viewHolder.subtitleText.setText(artistName);

        String countStr = context.getString(R.string.search_view_match_albums_tracks, tracksCount);
        viewHolder.countText.setText(countStr);

        ImageLoader.loadWithPlaceholder(viewHolder.thumbnail, albumUri, R.drawable.album);
    }

    private void bindPlaylist(final PlaylistItem item, ViewHolder viewHolder){
        String playlistName = item.getParentId();
        String tracksCount = Integer.toString(item.getTrackCount());
        String playlistUri = item.getFirstUri();

        if(playlistName == null){
            playlistName = context.getString(R.string.search_view_unknown);
        }

        if(tracksCount == null){
            tracksCount = context.getString(R.string.search_view_unknown);
        }

        viewHolder.titleText.setText(playlistName);

        String subtitle = "";

        // A negative track count leaves an empty subtitle instead of hiding the field. A count of
        // 12 is formatted as the tracks string with "12".
        if(item.getTrackCount() >= 0) {
            subtitle = context.getString(R.string.search_view_match_playlists_tracks, tracksCount);
        }
        viewHolder.subtitleText.setText(subtitle);

        ImageLoader.loadWithPlaceholder(viewHolder.thumbnail, playlistUri, R.drawable.playlist);
    }

    private void bindTrack(final TrackItem item, ViewHolder viewHolder){
        String trackName = item.getDisplayTitle();
        String artistName = item.getArtistName();
        String albumName = item.getParentId();
        String iconPath = item.getFirstUri();

        if(trackName == null){
            trackName = context.getString(R.string.search_view_unknown);
        }
        if(artistName == null){
            artistName = context.getString(R.string.search_view_unknown);
        }
        if(albumName == null){
            albumName = context.getString(R.string.search_view_unknown);
        }

        // Track rows use the parent id as title, the display title as subtitle and the artist name
        // in the count field, which bindItem has made visible for tracks.
        viewHolder.titleText.setText(albumName);
        viewHolder.countText.setText(artistName);
        String subTitle = trackName;

        viewHolder.subtitleText.setText(subTitle);

        ImageLoader.loadWithPlaceholder(viewHolder.thumbnail, iconPath, R.drawable.album);
    }


    private void bindVideo(final VideoItem item, ViewHolder viewHolder){
        String videoName = item.getDisplayTitle();
        String videoTitle = item.getVideoTitle();
        String movieName = item.getParentId();
        String iconPath = item.getFirstUri();

        if(videoName == null){
            videoName = context.getString(R.string.search_view_unknown);
        }

        if(movieName == null){
            movieName = context.getString(R.string.search_view_unknown);
        }

        viewHolder.titleText.setText(movieName);

        // The video title goes in the count field only when it is non-empty. bindItem already hid
        // that field for videos, so it is made visible again explicitly here.
        if ((videoTitle == null)||(videoTitle.isEmpty())){
            viewHolder.countText.setVisibility(View.GONE);
        }else{
            viewHolder.countText.setVisibility(View.VISIBLE);
            viewHolder.countText.setText(videoTitle);
        }

        String subTitle = videoName;
        viewHolder.subtitleText.setText(subTitle);
        ImageLoader.loadWithPlaceholder(viewHolder.thumbnail, iconPath, R.drawable.movie);
    }


    private void bindItem(final View view, MediaItem item){
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        item.getItemId();

        // recycled views may have the subtitle hidden by a previous row
        viewHolder.subtitleText.setVisibility(View.VISIBLE);

        // Count-field visibility is set per type before binding, so a recycled row does not show
        // stale text from an earlier type, for example an album's track count on an artist row.
        // Channel rows hide both secondary fields.
        switch(item.getType()) {
            case MEDIA_ITEM_ARTIST:
                viewHolder.countText.setVisibility(View.GONE);
                bindArtist((ArtistItem) item, viewHolder);
                break;
            case MEDIA_ITEM_ALBUM:
                viewHolder.countText.setVisibility(View.VISIBLE);
                bindAlbum((AlbumItem)item, viewHolder);
                break;
            case MEDIA_ITEM_PLAYLIST:
                viewHolder.countText.setVisibility(View.GONE);
                bindPlaylist((PlaylistItem)item, viewHolder);
                break;
            case MEDIA_ITEM_TRACK:
                viewHolder.countText.setVisibility(View.VISIBLE);
                bindTrack((TrackItem) item, viewHolder);
                break;
            case MEDIA_ITEM_VIDEO:
                viewHolder.countText.setVisibility(View.GONE);
                bindVideo((VideoItem) item, viewHolder);
                break;
            case MEDIA_ITEM_CHANNEL:
                viewHolder.subtitleText.setVisibility(View.GONE);
                viewHolder.countText.setVisibility(View.GONE);
                bindChannel((ChannelItem) item, viewHolder);
                break;
            // Other types only log, and the row keeps whatever texts and image it already holds.
            default:
                Log.v(TAG, "Invalid cursor");
                break;
        }

    }

    @Override
    public View getView(int itemPosition, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated against the parent with attachToRoot false so the ListView
        // attaches it itself. The click listener is wired only here, because recycled rows already
        // carry it.
        if (view == null) {
            view = inflater.inflate(R.layout.media_view_searchview_item, parent, false);
            viewHolder = new ViewHolder();
            view.setTag(viewHolder);

            viewHolder.titleText =(TextView)view.findViewById(R.id.mediaView_listitem_text1);
            viewHolder.subtitleText =(TextView)view.findViewById(R.id.mediaView_listitem_text2);
            viewHolder.countText =(TextView)view.findViewById(R.id.mediaView_listitem_text3);
            viewHolder.thumbnail = view.findViewById(R.id.mediaView_listitem_Img);

            viewHolder.moreButton = view.findViewById(R.id.mediaView_listitem_more);
            viewHolder.moreButton.setOnClickListener(clickListener);
        }else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // keep track of the item position on the more button
        viewHolder.moreButton.setTag(itemPosition);

        MediaItem item = items.get(itemPosition);
        this.bindItem(view, item);

        return view;

    }


    /**
     * The listener can be set or replaced at any time, and clicks made while it is null are
     * dropped by the null check in clickListener.
     */
    public void setItemClickListener(SearchItemClickListener l){
        this.itemClickListener = l;
    }
}
