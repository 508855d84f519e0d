/*
 * Backs a ListView of playlist tracks, turning each PlayListChannel into a row that shows title,
 * album, artist, artwork and a recording-state area chosen by the prefix of the channel's path.
 * getView builds or reuses a row through a ViewHolder. It stamps the row position into the button
 * tags so that the shared click handlers can find the right track when clicked. Overwrite choices
 * and more-button clicks go out through the two listener interfaces. Save progress is pushed in by
 * setRecordProgress, and selection is tracked through selectPosition, which keeps one checked row
 * in the ListView.
 */
package com.torlemex.musicbox.RecordListTracks;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.PlayListChannel;

import image2.ImageLoader;

import java.util.ArrayList;

/**
 * Rows are identified by list position: getItemId returns the position, and every click handler
 * turns a view tag back into an index into tracks.
 */
class TrackListAdapter
        extends BaseAdapter
{
    private String logTag = "TrackListAdapter";

    private LayoutInflater inflater;

    private android.content.Context context;

    /**
     * The list passed to the constructor is held by reference, so changes made to it elsewhere
     * show up only after notifyDataSetChanged triggers a rebind.
     */
    private ArrayList<PlayListChannel> tracks;

    /**
     * The last row marked checked by setRowChecked; it starts at 0 and is never cleared when a row
     * is unchecked.
     */
    private int checkedPosition;

    /**
     * May be null; each overwrite button checks for null before calling it.
     */
    private OverwriteListener overwriteListener;

    // State of the 'keep for all' checkbox shown with the overwrite buttons
    private boolean keepAllChecked = false;

    /**
     * Id and percentage from the latest setRecordProgress call; progressId stays -1 until the
     * first call, so any RecordSaving row bound before then logs an id mismatch.
     */
    private int progressId = -1;
    private int progressValue = 0;

    private MoreClickListener moreClickListener = null;

    /**
     * One handler instance is shared by every row; it tells rows apart only through the Integer
     * position that getView stores in the button's tag.
     */
    private View.OnClickListener moreButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag is an Integer set in getView, so this unboxes it; it reflects the row's most
            // recent bind, not its first.
            int position = (int) v.getTag();

            if ( moreClickListener != null )
                moreClickListener.onMoreClick(v, position);
        }
    };

    /**
     * Callback invoked when the more button is pushed
     */
    public interface MoreClickListener
    {
        void onMoreClick(View view, int position);
    }

    interface OverwriteListener
    {
        /**
         * choice is 0 for keep old, 1 for keep new and 2 for keep both, as sent by the three
         * buttons in getView; all carries the adapter-wide keep-for-all flag.
         */
        void onOverwriteChoice(long trackId, int choice, boolean all);
    }

    TrackListAdapter(android.content.Context context, ArrayList<PlayListChannel> tracks, OverwriteListener overwriteListener)
    {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.tracks = tracks;
        this.overwriteListener = overwriteListener;
    }

    /**
     * Only a selection updates checkedPosition; unchecking leaves it pointing at the row just
     * cleared.
     */
    private void setRowChecked(ListView listView, int position, boolean selected)
    {
        if ( selected )
            checkedPosition = position;

        listView.setItemChecked(position, selected);
    }

    /**
     * Linear scan that returns the index of the first channel whose id matches, or -1 when none
     * does or the list is empty.
     */
    int indexOfId(Long id)
    {
        for ( Channel c : tracks )
        {
            if ( id == c.getId() )
                return tracks.indexOf(c);
        }

        return -1;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        final ViewHolder holder;

        // Listeners are attached only when a row is first inflated. A recycled row keeps the
        // listeners it already has, so anything that changes per row must come from tags or
        // fields, not from captured locals.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.now_playing_list_dialog_item, parent, false);
            holder = new ViewHolder();
            holder.trackName = (TextView) convertView.findViewById(R.id.nowPlayingListDialog_trackName);
            holder.albumName = (TextView) convertView.findViewById(R.id.nowPlayingListDialog_albumName);
            holder.artistName = (TextView) convertView.findViewById(R.id.nowPlayingListDialog_artistName);
            holder.image = (ImageView) convertView.findViewById(R.id.nowPlayingListDialog_image);
            holder.moreButton = (ImageView) convertView.findViewById(R.id.nowPlayingListDialog_more);
            holder.recordIndicator = (ImageView) convertView.findViewById(R.id.nowPlayingListDialog_recordIndicator);
            holder.recordProgress = (LinearLayout) convertView.findViewById(R.id.nowPlayingListDialog_recordProgress);
            holder.recProgressText = (TextView) convertView.findViewById(R.id.nowPlayingListDialog_recProgText);
            holder.recProgressBar = (ProgressBar) convertView.findViewById(R.id.nowPlayingListDialog_recProgBar);
            holder.overwriteLayout = (LinearLayout) convertView.findViewById(R.id.nowPlayingListDialog_overwrite);
            holder.keepBothButton = (Button) convertView.findViewById(R.id.nowPlayingListDialog_owBoth);
            holder.keepNewButton = (Button) convertView.findViewById(R.id.nowPlayingListDialog_owNew);
            holder.keepOldButton = (Button) convertView.findViewById(R.id.nowPlayingListDialog_owOld);
            holder.keepAllCheckBox = (CheckBox) convertView.findViewById(R.id.nowPlayingListDialog_owAll);
            holder.unrecognisedText = (TextView) convertView.findViewById(R.id.nowPlayingListDialog_unrecog);

            holder.moreButton.setOnClickListener(moreButtonClickListener);

            holder.keepBothButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the position from the tag set at the last bind. That keeps the correct
                    // track when this view has been recycled for another row.
                    int position = (int) v.getTag();
                    PlayListChannel pairChannel = tracks.get(position);
                    long id = pairChannel.getId();
                    Log.d(logTag, "Pressed Keep Both, all: " + keepAllChecked + ", id: " + id);
                    if ( overwriteListener != null )
                        overwriteListener.onOverwriteChoice(id, 2, keepAllChecked);
                }
            });

            holder.keepNewButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = (int) v.getTag();
                    PlayListChannel pairChannel = tracks.get(position);
                    long id = pairChannel.getId();
                    Log.d(logTag, "Pressed Keep New, all: " + keepAllChecked + ", id: " + id);
                    if ( overwriteListener != null )
                        overwriteListener.onOverwriteChoice(id, 1, keepAllChecked);
                }
            });

            holder.keepOldButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = (int) v.getTag();
                    PlayListChannel pairChannel = tracks.get(position);
                    long id = pairChannel.getId();
                    Log.d(logTag, "Pressed Keep Old, all: " + keepAllChecked + ", id: " + id);
                    if ( overwriteListener != null )
                        overwriteListener.onOverwriteChoice(id, 0, keepAllChecked);
                }
            });

            // Writes to the single adapter field, so ticking the box in any row changes the flag
            // that every row's overwrite buttons send.
            holder.keepAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    keepAllChecked = isChecked;
                }
            });

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Tags must be refreshed on every bind, reused views included. Otherwise a recycled row's
        // buttons would report the position of the row it showed before.
        holder.keepBothButton.setTag(Integer.valueOf(position));
        holder.keepNewButton.setTag(Integer.valueOf(position));
        holder.keepOldButton.setTag(Integer.valueOf(position));
        holder.moreButton.setTag(Integer.valueOf(position));
        // Set visible on every bind so a reused row never carries a hidden more button from
        // elsewhere.
        holder.moreButton.setVisibility(View.VISIBLE);

        Channel item = tracks.get(position);

        holder.trackName.setText(item.getTitle());
        holder.albumName.setText(item.getAlbum());
        holder.artistName.setText(item.getArtist());
        ImageLoader.loadImage(holder.image, item.getImageUri(), R.drawable.album);

        // The path prefix acts as a state code. Paths starting "/Record" pick one of the progress
        // states below, "/Error/" shows a yellow dot, "/Input/" hides the indicator, and anything
        // else shows a green dot.
        String hardwareState = item.getPath();
        // Every branch below sets the indicator, progress and overwrite views explicitly, because
        // a recycled row may still show another state's views.
        if ( hardwareState.startsWith("/Record") )
        {
            // Only "/RecordPrep/E" counts as preparing. A path like "/RecordPrep/X" matches none
            // of the later prefixes and falls through to the red dot.
            if ( hardwareState.startsWith("/RecordPrep/E") )
            {
                Log.d(logTag, "RecordPrep position: " + position + ", title: " + item.getTitle() + ", id: " + item.getId());
                holder.recordIndicator.setVisibility(View.GONE);
                holder.recordProgress.setVisibility(View.VISIBLE);
                holder.recProgressBar.setIndeterminate(true);
                holder.recProgressText.setText(context.getResources().getString(R.string.record_preparing));
                holder.overwriteLayout.setVisibility(View.GONE);
            }
            else if ( hardwareState.startsWith("/RecordOverwrite/N") )
            {
                Log.d(logTag, "RecordOverwrite position: " + position + ", title: " + item.getTitle() + ", id: " + item.getId());
                holder.recordIndicator.setVisibility(View.GONE);
                holder.recordProgress.setVisibility(View.VISIBLE);
                holder.recProgressBar.setIndeterminate(false);
                holder.recProgressBar.setProgress(0);
                holder.recProgressText.setText("");
                holder.overwriteLayout.setVisibility(View.VISIBLE);
            }
            else if ( hardwareState.startsWith("/RecordReady/") )
            {
                Log.d(logTag, "RecordReady position: " + position + ", title: " + item.getTitle() + ", id: " + item.getId());
                holder.recordIndicator.setVisibility(View.GONE);
                holder.recordProgress.setVisibility(View.VISIBLE);
                holder.recProgressBar.setIndeterminate(false);
                holder.recProgressBar.setProgress(0);
                holder.recProgressText.setText(context.getResources().getString(R.string.record_readyToSave));
                holder.overwriteLayout.setVisibility(View.GONE);
            }
            else if ( hardwareState.startsWith("/RecordQueued/") )
            {
                Log.d(logTag, "RecordQueued position: " + position + ", title: " + item.getTitle() + ", id: " + item.getId());
                holder.recordIndicator.setVisibility(View.GONE);
                holder.recordProgress.setVisibility(View.VISIBLE);
                holder.recProgressBar.setIndeterminate(false);
                holder.recProgressBar.setProgress(0);
                holder.recProgressText.setText(context.getResources().getString(R.string.record_saving));
                holder.overwriteLayout.setVisibility(View.GONE);
            }
            else if ( hardwareState.startsWith("/RecordSaving/") )
            {
                Log.d(logTag, "RecordSaving position: " + position + ", title: " + item.getTitle() + ", id: " + item.getId());
                holder.recordIndicator.setVisibility(View.GONE);
                holder.recordProgress.setVisibility(View.VISIBLE);
                holder.recProgressBar.setIndeterminate(false);
                // Shows the latest pushed percentage whatever track it was reported for. A
                // different progressId only produces a warning; it does not block the value.
                holder.recProgressBar.setProgress(progressValue);
                holder.recProgressText.setText(context.getResources().getString(R.string.record_saving));
                holder.overwriteLayout.setVisibility(View.GONE);
                if ( item.getId() != progressId )
                    Log.w(logTag, "getView: RecordSaving id mismatch, itemId " + item.getId() + ", progId " + progressId);
            }
            else if ( hardwareState.startsWith("/RecordSaved/") )
            {
                Log.d(logTag, "RecordSaved position: " + position + ", title: " + item.getTitle() + ", id: " + item.getId());
                holder.recordIndicator.setVisibility(View.GONE);
                holder.recordProgress.setVisibility(View.VISIBLE);
                holder.recProgressBar.setIndeterminate(false);
                // Fills the bar to its max to show a finished save. The text still uses the saving
                // string.
                holder.recProgressBar.setProgress(holder.recProgressBar.getMax());
                holder.recProgressText.setText(context.getResources().getString(R.string.record_saving));
                holder.overwriteLayout.setVisibility(View.GONE);
            }
            else
            {
                holder.recordProgress.setVisibility(View.GONE);
                holder.recordIndicator.setVisibility(View.VISIBLE);
                holder.recordIndicator.setImageResource(R.drawable.red_dot);
                holder.overwriteLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            // Outside the recording states the progress and overwrite areas are always hidden;
            // only the indicator varies.
            holder.recordProgress.setVisibility(View.GONE);
            holder.overwriteLayout.setVisibility(View.GONE);
            if ( hardwareState.startsWith("/Error/") )
            {
                holder.recordIndicator.setVisibility(View.VISIBLE);
                holder.recordIndicator.setImageResource(R.drawable.yellow_dot);
            }
            else if ( hardwareState.startsWith("/Input/") )
            {
                holder.recordIndicator.setVisibility(View.GONE);
            }
            else
            {
                holder.recordIndicator.setVisibility(View.VISIBLE);
                holder.recordIndicator.setImageResource(R.drawable.green_dot);
            }
        }

        // Show the 'unrecognised' label for tracks flagged as such
        if ( "unrecognised".equals(item.getRecognitionState()) )
        {
            holder.unrecognisedText.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.unrecognisedText.setVisibility(View.GONE);
        }

        // Keeps the bound channel on the holder. Within this class it is only written, never read.
        holder.track = item;

        // Hide the remove button
        ImageView tapToDelete = (ImageView) convertView.findViewById(R.id.click_remove);
        tapToDelete.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Returns the index of the first track whose track id equals trackId. If nothing matches it
     * logs an error and returns ListView.INVALID_POSITION, for example on an empty list.
     */
    int indexOfTrackId(String trackId)
    {
        for ( Channel track : tracks )
        {
            if ( trackId.equals(track.getTrackId()) )
                // This is the one we want
                return tracks.indexOf(track);
        }

        Log.e(logTag, "getIndexFromTrackId: Could not find trackId " + trackId + ", list size " + tracks.size());
        return ListView.INVALID_POSITION;
    }

    static private class ViewHolder
    {
        Channel track;
        TextView trackName;
        TextView albumName;
        TextView artistName;
        ImageView image;
        ImageView moreButton;
        ImageView recordIndicator;
        LinearLayout recordProgress;
        TextView recProgressText;
        ProgressBar recProgressBar;
        LinearLayout overwriteLayout;
        Button keepBothButton;
        Button keepNewButton;
        Button keepOldButton;
        CheckBox keepAllCheckBox;
        TextView unrecognisedText;
    }

    /**
     * Negative positions such as INVALID_POSITION are ignored. Otherwise the old row is unchecked
     * only when it lies between the first and last visible positions. The new row is then checked
     * and recorded in checkedPosition.
     */
    public void selectPosition(ListView listView, int position)
    {
        if (position < 0)
            return;

        int firstListItemPosition = listView.getFirstVisiblePosition();
        int lastListItemPosition = listView.getLastVisiblePosition();

        // Uncheck the previously checked row if it is on screen
        if ( checkedPosition >= firstListItemPosition && checkedPosition <= lastListItemPosition )
        {
            // The view may already be visible, deselect it
            setRowChecked(listView, checkedPosition, false);
        }

        setRowChecked(listView, position, true);
    }

    /**
     * Stores the values and forces a full rebind. The new percentage reaches the screen only
     * through getView's RecordSaving branch, so any row in that state shows it.
     */
    public void setRecordProgress( int id, int percentage )
    {
        progressId = id;
        progressValue = percentage;

        // And force the list view to refresh
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return tracks.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids are not stable when tracks are inserted or
        // removed.
        return position;
    }

    @Override
    public PlayListChannel getItem(int position)
    {
        // Returns the stored channel itself. An out-of-range position throws from ArrayList.get.
        return tracks.get(position);
    }

    /**
     * Register a callback to be invoked when a more button is clicked
     * @param moreClickListener MoreClickListener
     */
    public void setMoreClickListener(MoreClickListener moreClickListener)
    {
        // Passing null turns off more-button callbacks; the shared click handler checks for null
        // before each call.
        this.moreClickListener = moreClickListener;
    }
}
