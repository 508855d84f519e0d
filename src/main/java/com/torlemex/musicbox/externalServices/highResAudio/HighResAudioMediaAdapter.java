/*
 * Adapts a list of HighResAudioMediaWrapper entries into a ListView with two row types: album
 * headers with cover art and a download button, and track rows showing a download state or
 * progress. getItemViewType picks the type from each wrapper, getView inflates or recycles a
 * matching holder, and showDownloadProgress maps the wrapper's download state onto the track row.
 * Album download taps go to the HighResAudioManagerCallback by list position. The adapter reads
 * the caller's list directly, so callers change that list and then call notifyDataSetChanged.
 */
package com.torlemex.musicbox.externalServices.highResAudio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.externalServices.highResAudio.data.HighResAudioMediaItem;
import com.torlemex.musicbox.externalServices.highResAudio.data.HighResAudioMediaTrack;
import com.torlemex.musicbox.externalServices.highResAudio.data.HighResAudioMediaWrapper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HighResAudioMediaAdapter extends BaseAdapter{

    private Context mContext;
    private LayoutInflater inflater;
    private List<HighResAudioMediaWrapper> mMediaItems;
    private HighResAudioManagerCallback mCallback;

    /**
     * View type ids must stay within 0 to getViewTypeCount() minus one, as ListView requires.
     */
    private static final int TYPE_ALBUM = 0;
    private static final int TYPE_TRACK = 1;

    public HighResAudioMediaAdapter(Context context, HighResAudioManagerCallback callback, List<HighResAudioMediaWrapper> mediaWrappers) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.mMediaItems = mediaWrappers;
        this.mCallback = callback;
    }

    @Override
    public HighResAudioMediaWrapper getItem(int position) {
        return mMediaItems.get(position);
    }

    @Override
    public int getCount() {
        return mMediaItems.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Any wrapper whose type is not TYPE_TRACK is drawn as an album row.
     */
    @Override
    public int getItemViewType(int position) {
        int itemViewType;
        if (mMediaItems.get(position).getType() == HighResAudioMediaWrapper.HighResType.TYPE_TRACK) {
            itemViewType = TYPE_TRACK;
        } else {
            itemViewType = TYPE_ALBUM;
        }
        return itemViewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Only track rows respond to list clicks; album rows react only through their download button.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_TRACK;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * A recycled convertView always carries the right holder subclass, because ListView passes
     * back only views of the same view type.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final int viewType = getItemViewType(position);

        ViewHolder holder = null;
        if (convertView == null) {
            switch (viewType) {
                case TYPE_ALBUM:
                    // Inflated with a null parent, so the layout params of the row's root element
                    // are not applied.
                    convertView = inflater.inflate(R.layout.highres_audio_download_album, null);
                    holder = new AlbumViewHolder(convertView);
                    convertView.setTag(holder);
                    break;
                case TYPE_TRACK:
                    convertView = inflater.inflate(R.layout.highres_audio_download_track, null);
                    holder = new TrackViewHolder(convertView);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        switch (viewType) {
            case TYPE_ALBUM:
                final HighResAudioMediaItem media = getItem(position).getHighResItem();
                AlbumViewHolder albumHolder = (AlbumViewHolder) holder;
                albumHolder.albumName.setText(media.getAlbumTitle());
                albumHolder.albumFormat.setText(mContext.getString(R.string.track_format, media.getFormatName()));
                // A new listener is attached on every bind, so a recycled row reports its current
                // position rather than the one it was created for.
                albumHolder.downloadAlbum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCallback.onAlbumSelected(position);
                    }
                });

                // The album drawable is shown while the cover loads and when the load fails.
                Picasso.with(mContext).load(media.getCoverSmall())
                        .placeholder(R.drawable.album).error(R.drawable.album)
                        .into(((AlbumViewHolder) holder).albumArtwork);
                break;
            case TYPE_TRACK:{
                HighResAudioMediaWrapper mediaWrapper =  getItem(position);
                // The cast expects every TYPE_TRACK wrapper to carry a HighResAudioMediaTrack; any
                // other item here would throw ClassCastException.
                HighResAudioMediaTrack track = (HighResAudioMediaTrack) mediaWrapper.getHighResItem();

                TrackViewHolder trackHolder = (TrackViewHolder) holder;
                trackHolder.trackNumber.setText(String.valueOf(track.getTrackNumber()));
                trackHolder.trackName.setText(track.getTrackTitle());
                trackHolder.trackDuration.setText(track.getTrackDuration());
                trackHolder.trackProgress.setMax(100);

                showDownloadProgress(trackHolder, mediaWrapper);

                break;
            }
        }

        return convertView;
    }

    /**
     * Every state except DOWNLOADING hides the bar and shows a text label, with WAITING taking the
     * final else branch. DOWNLOADING shows the bar at the wrapper's progress out of the maximum of
     * 100 set in getView, so a progress of 40 fills 40 percent.
     */
    public void showDownloadProgress(TrackViewHolder holder, HighResAudioMediaWrapper wrapper) {
        switch (wrapper.getDownloadState()){
            case NOT_STARTED:
            case WAITING:
            case COMPLETE:
            case ERROR:
                holder.trackProgress.setVisibility(View.GONE);

                holder.trackDownloadStatus.setVisibility(View.VISIBLE);

                if(wrapper.getDownloadState() == HighResAudioMediaWrapper.DownloadState.COMPLETE) {
                    holder.trackDownloadStatus.setText(mContext.getString(R.string.highres_download_progress_finished));
                } else if(wrapper.getDownloadState() == HighResAudioMediaWrapper.DownloadState.NOT_STARTED) {
                    holder.trackDownloadStatus.setText(mContext.getString(R.string.highres_download_progress_start));
                } else if(wrapper.getDownloadState() == HighResAudioMediaWrapper.DownloadState.ERROR) {
                    holder.trackDownloadStatus.setText(mContext.getString(R.string.highres_download_progress_error));
                } else {
                    holder.trackDownloadStatus.setText(mContext.getString(R.string.highres_download_progress_waiting));
                }

                break;

            case DOWNLOADING:
                // isShown is also false when the row is detached or an ancestor is hidden, in
                // which case the visibilities are simply set again; either way the bar ends up
                // visible and the label hidden.
                if(!holder.trackProgress.isShown()){
                    holder.trackProgress.setVisibility(View.VISIBLE);
                    holder.trackDownloadStatus.setVisibility(View.GONE);
                }

                holder.trackProgress.setProgress(wrapper.getProgress());
                break;

        }
    }

    /**
     * Views of one track row, looked up once when the row is created and reused through the row's
     * tag.
     */
    static class TrackViewHolder extends ViewHolder {

        TextView trackNumber;
        TextView trackName;
        TextView trackDuration;
        TextView trackDownloadStatus;
        ProgressBar trackProgress;

        public TrackViewHolder(View view){
            trackName = (TextView) view.findViewById(R.id.trackName);
            trackNumber = (TextView) view.findViewById(R.id.trackNumber);
            trackDuration = (TextView) view.findViewById(R.id.trackDuration);
            trackDownloadStatus = (TextView) view.findViewById(R.id.downloadProgress);
            trackProgress = (ProgressBar) view.findViewById(R.id.trackProgress);
        }
    }

    /**
     * Views of one album row, looked up once when the row is created and reused through the row's
     * tag.
     */
    static class AlbumViewHolder extends ViewHolder {

        ImageView albumArtwork;
        Button downloadAlbum;
        TextView albumName;
        TextView albumFormat;

        public AlbumViewHolder(View view){
            albumArtwork = (ImageView) view.findViewById(R.id.albumImage);
            downloadAlbum = (Button) view.findViewById(R.id.downloadAlbum);
            albumName = (TextView) view.findViewById(R.id.albumName);
            albumFormat = (TextView) view.findViewById(R.id.albumFormat);
        }
    }

    /**
     * ViewHolder
     * Keeps references of interesting views
     */
    static class ViewHolder {

        /**
         * An empty base lets getView keep one holder variable for both row types and cast it
         * according to the view type.
         */
        ViewHolder(){
        }
    }

}
