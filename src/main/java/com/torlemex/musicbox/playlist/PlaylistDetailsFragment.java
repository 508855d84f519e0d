/*
 * Shows the tracks of one playlist and turns taps, menus and dialogs into play, edit, mood and
 * export requests on the selected UPnP devices. For the queue type, tracks come from the server's
 * playlist manager proxy, which calls back onChannelsChanged and onChannelSelected. For the
 * recent, random, mood and genre types, startSearch pages media queries whose results
 * onQueryComplete converts into PlayListChannel rows. The shared tracks list backs the adapter,
 * and selectedTrackIds carries the ordered selection across refreshes, reapplied after each
 * reload. The call order matters: onAttach captures the activity, onCreate restores saved flags,
 * onCreateView reads the arguments and builds the views, onActivityCreated obtains the UPnP
 * manager, and onStart binds proxies and starts loading, which onStop undoes.
 */
package com.torlemex.musicbox.playlist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaView.ArtistItem;
import com.torlemex.musicbox.MediaView.MediaArtistDetailFragment;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.MediaSelectDialogFragment;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.NowPlaying.NowPlayTrackInfoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayingInfoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayingInfoPhotoDialog;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.dialogs.StringInputDialog;
import com.torlemex.musicbox.exportAs.ExportAsDialog;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.providers.ContentDirectoryProvider;
import com.torlemex.musicbox.proxies.ChannelSource;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.proxies.MoodGridProxy;
import com.torlemex.musicbox.proxies.PlaylistManagerProxy;
import com.torlemex.musicbox.proxies.PlaylistProxy;
import com.torlemex.musicbox.proxies.ProxyEventSource;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

/**
 * Also acts as the target of its own dialogs (size input, play options, export format) and as the
 * listener for channel, query and content-directory events, so every result flows back into this
 * same instance through the interface methods below.
 */
public class PlaylistDetailsFragment extends DialogHostFragment
		implements ChannelSource.ChannelListener,
		PlaylistAdapter.OnImageClickListener,
		MediaSelectDialogFragment.DialogClickListener,
		MediaQueryAsyncHandler.OnQueryCompleteListener,
        ExportAsDialog.ExportListener,
        ProxyEventSource.ProxyEventListener,
        StringInputDialog.StringInputListener {

    private static final String TAG = "PlaylistDetailsFragment";
    /**
     * Argument keys written by newInstance and read back in onCreateView; the fragment arguments
     * bundle is kept by the framework when the fragment is re-created, so these values survive it.
     */
    private static final String ARG_PLAYLIST_TYPE = "playlistType";
    private static final String ARG_PLAYLIST_ID = "playlistId";
    private static final String ARG_PLAYLIST_NAME = "playlistName";

    /**
     * Upper bound applied in onInputEntered: a size of 400 typed into the size dialog is stored
     * and used as 250.
     */
    public static final int	MAX_PLAYLIST_SIZE = 250;

    // type of playlist: queue, mood grid, etc.
	public static final int TYPE_QUEUE = 1;
	public static final int TYPE_MOOD = 2;
	public static final int TYPE_GENRE = 3;
	public static final int TYPE_RECENT = 4;
	public static final int TYPE_RANDOM = 5;
    private static final int TYPE_NONE = 0;

    private MainActivity mainActivity;
    /**
     * Set to this instance in onAttach and used as the target fragment of the dialogs shown from
     * this class, so their callbacks reach this instance.
     */
    private PlaylistDetailsFragment targetFragment;

    // assets
    private PlaylistAdapter adapter;
    /**
     * Taken from the inflated root view in onCreateView; onQueryComplete casts it to Activity to
     * post its work to the UI thread.
     */
    private Context context;
    /**
     * Drag-sort list whose dragging is switched on only by setEditMode(true); its checked
     * positions are what applyAction and startMetadataEdit read as the multi-selection.
     */
    private DragSortListView trackList;
    private ImageView moreButton;
    /**
     * Edit/Done toggle; hidden for the recent type and while multi-select is on.
     */
    private TextView leftButton;
    /**
     * Multi-select toggle outside edit mode; in edit mode it becomes Clear for the queue type and
     * is hidden for the other types.
     */
    private TextView centreButton;
    private TextView playAllButton;
    private View headerView;

    /**
     * Handed to the adapter in setupViews, so between one view creation and the next it is only
     * mutated in place (clear, addAll, add) and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<PlayListChannel> tracks;      // data model
    /**
     * Restored in onCreate and parsed in onCreateView; written only for random, mood and genre
     * lists, since queue and recent lists are fetched again in onStart.
     */
    private String trackListXml;                    // serialized track list

    // view params
    private boolean editMode;                // true for edit mode
    private boolean multiSelect = false;     // true for multi-select mode
    /**
     * Holds track ids rather than positions, so the selection can be found again after the list is
     * reloaded or reordered; a row that is re-checked by a tap moves to the end.
     */
    private ArrayList<String> selectedTrackIds; // ordered list of selected tracks
    /**
     * Row last tapped, long-pressed or opened through its more button; the context menu, play
     * actions and metadata edit act on it, and reloads set it to the last row whose id is still
     * selected.
     */
    private PlayListChannel currentTrack;    // currently selected track

    private int playlistType;
    /**
     * Used as the play-menu title, the export item name and the exact search term for genre lists.
     */
    private String playlistName;
    /**
     * For the queue type, the id compared against channel callbacks and sent with queue edits; for
     * mood lists, the search term, where id 1 marks the default mood list.
     */
    private int playlistId;
    /**
     * True only for the mood list with id 1; it retitles the exclude entry to include, hides the
     * play menu and adds the clear-excluded option.
     */
    private boolean isDefaultMoodPlaylist;

    // ContentDirectory parameters
    private UpnpControlPoint upnpMedia = null;
    private PlaylistManagerProxy playlistQueue = null;	// device playlist queue proxy
    /**
     * Set in onStart only for mood lists on a server reporting a mood grid version; while null,
     * exclude only removes the row locally and clear-excluded does nothing.
     */
    private MoodGridProxy moodPlaylist = null;
    /**
     * Replaced by a new handler on every startSearch; onQueryComplete keeps paging through
     * whichever handler is current.
     */
    private MediaQueryAsyncHandler mediaQuery;	    // media query handler
    /**
     * Target number of rows for the query-built lists: the recent count for the recent type, the
     * random playlist size for random, mood and genre.
     */
    int	sizeLimit = 0;  // latest requested playlist size
    /**
     * Buffer handed to the query handler to fill; onQueryComplete drains it into tracks and clears
     * it for the next chunk.
     */
    private ArrayList<MediaItem> queryResults;

    /**
     * Lets onStop unregister only when onStart actually registered.
     */
    private boolean contentListenerActive = false;   // true if listening for ContentDirectory updates
    /**
     * Set when a move or remove has been sent to the queue proxy and cleared in onChannelSelected;
     * while set, the remove listener ignores further removals.
     */
    private boolean removeInProgress = false;        // true if remove operation in progress

    /**
     * Last popup shown, kept so onDestroy can dismiss it.
     */
    private PopupMenu currentPopup = null;

    /**
     * Find parent fragment that is a ParentFragmentWrapper instance, by traversing up the fragment hierarchy
     */
    private ParentFragmentWrapper findHostFragment() {
        // find the parentFragmentWrapper that knows how to insert this child in the hierarchy
        Fragment parent = getParentFragment();
        // Checks the direct parent first and keeps climbing, so the nearest wrapping ancestor
        // wins; null when no ancestor is a ParentFragmentWrapper, in which case the caller skips
        // navigation.
        while( parent != null ) {
            if( parent instanceof ParentFragmentWrapper ) {
                return (ParentFragmentWrapper)parent;
            }
            parent = parent.getParentFragment();
        }
        return null;
    }

    public PlaylistDetailsFragment() {
		// mandatory constructor
	}

	/**
	 * Create new instance of PlaylistDetailsFragment, with parameters defining type of playlist etc.
	 * @param playlistType Type of playlist (queue, mood, etc.)
	 * @param playlistId Id of playlist
	 * @param name Name of playlist
	 * @return New fragment
	 */
	public static PlaylistDetailsFragment newInstance(final int playlistType, final int playlistId, final String name) {
		// Parameters travel as arguments instead of fields so a fragment re-created by the
		// framework through the empty constructor still knows its type, id and name; onCreateView
		// reads them back.
		final PlaylistDetailsFragment fragment = new PlaylistDetailsFragment();
		final Bundle args = new Bundle();
		args.putInt(ARG_PLAYLIST_TYPE, playlistType);
		args.putInt(ARG_PLAYLIST_ID, playlistId);
		args.putString(ARG_PLAYLIST_NAME, name);
		fragment.setArguments(args);
		return fragment;
	}

    // show dialog containing list of play command options, to be applied to each of the currently selected items
    private void showPlayOptionsDialog() {
        // The title comes from currentTrack, so it must be set before this is called;
        // play-from-here is offered only outside multi-select, matching applyAction, which ignores
        // the checked rows for that action.
        final MediaSelectDialogFragment dlg = MediaSelectDialogFragment.newInstance();
        final Bundle args = new Bundle();
        args.putString("dlgTitle", currentTrack.getTitle());
        args.putBoolean("playFromHere", !multiSelect);
        dlg.setArguments(args);
        dlg.setTargetFragment(targetFragment, 0);
        dlg.show(getFragmentManager(),"dialog");
    }

    private void showPlayMenuDialog() {
        // Same dialog as showPlayOptionsDialog, but titled with the playlist name and opened with
        // the albumOption argument instead of playFromHere.
        final MediaSelectDialogFragment dlg = MediaSelectDialogFragment.newInstance();
        final Bundle args = new Bundle();
        Log.i(TAG, "playMenu " + playlistName);
        args.putString("dlgTitle", playlistName);
        args.putBoolean("albumOption", true);
        dlg.setArguments(args);
        dlg.setTargetFragment(targetFragment, 0);
        dlg.show(getFragmentManager(),"dialog");
    }

    /**
     * Applies the mode to the adapter and views but does not write the editMode field; the click
     * handlers and setSavedState read the live state from adapter.isEditMode(). In edit mode the
     * selector becomes a blank drawable so taps show no highlight.
     */
    private void setEditMode(final boolean editMode) {
        if( editMode ) {
            adapter.setEditMode(true);
            leftButton.setText(R.string.PlayList_done);
            if( playlistType != TYPE_QUEUE ) {
                centreButton.setVisibility(View.INVISIBLE);
            } else {
                centreButton.setText(R.string.PlayList_clear);
            }
            trackList.setDragEnabled(true);
            trackList.setSelector(R.drawable.no_list_selector);   // disable click and long click selectors
        } else {
            adapter.setEditMode(false);
            leftButton.setText(R.string.PlayList_edit);
            centreButton.setVisibility(View.VISIBLE);
            centreButton.setText(R.string.playlist_multiselect);
            trackList.setDragEnabled(false);
            trackList.setSelector(R.drawable.list_selector);      // enable click and long click selectors
        }
    }

    //** sets text to be displayed in the empty list case - typically one of 'Loading' or 'No matches' messages
    private void setEmptyText(final int stringResId) {
        // Assumes setupViews has installed a TextView as the empty view; loading is shown while a
        // fetch runs and no-match once a fetch ends empty.
        final TextView textView = (TextView)trackList.getEmptyView();
        textView.setText(stringResId);
    }

    /**
     * With clear false, the checked rows and selectedTrackIds are kept, which onStart relies on to
     * restore a saved selection; with clear true, both are dropped and the list redraws. Leaving
     * multi-select shows the edit button again except for the recent type.
     */
    private void setMultiSelect(final boolean selectMode, final boolean clear) {
		if( selectMode ) {
			multiSelect = true;
			trackList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			leftButton.setVisibility(View.INVISIBLE);
			centreButton.setText(R.string.PlayList_done);
		} else {
			multiSelect = false;
			trackList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			if( playlistType != TYPE_RECENT ) {
				leftButton.setVisibility(View.VISIBLE);
			}
			centreButton.setText(R.string.playlist_multiselect);
		}
		if( clear ) {
			trackList.clearChoices();
			adapter.notifyDataSetChanged();
			selectedTrackIds.clear();
		}
	}

    /**
     * Pre-fills the dialog with the stored size (the recent count for the recent type, the random
     * size otherwise) and restricts it to numeric input; the entered text comes back through
     * onInputEntered.
     */
    private void showSizeDialog() {
        final StringInputDialog dlg = StringInputDialog.newInstance();
        final Bundle args = new Bundle();
        args.putString("dlgTitle", mainActivity.getResources().getString(R.string.moodgrid_playlistSize));
        if( playlistType == TYPE_RECENT ) {
            args.putString("dlgDefaultTxt", Integer.toString(OpenHomeService.getInstance().getPlaylistRecentNo()));
        } else {
            args.putString("dlgDefaultTxt", Integer.toString(OpenHomeService.getInstance().getRandomPlaylistSize()));
        }
        args.putBoolean("dlgNumberInput", true);
        dlg.setArguments(args);
        dlg.setTargetFragment(targetFragment, 0);
        dlg.show(getFragmentManager(), "sizeDialog");
    }

	/**
	 * Creates adapter and trackList, so it must run before anything that touches them;
	 * onCreateView calls it on every view creation, so the listeners are attached again to the
	 * fresh views.
	 */
	private void setupViews(View rootView) {

	    rootView.findViewById(R.id.playlistTrackList_Spinner).setVisibility(View.GONE);
	    leftButton = rootView.findViewById(R.id.playlistTrackList_Left);
	    centreButton = rootView.findViewById(R.id.playlistTrackList_Centre);
        playAllButton = rootView.findViewById(R.id.playlistTrackList_playAll);
        moreButton  = rootView.findViewById(R.id.playlistTrackList_more);

	    rootView.findViewById(R.id.playlistTrackList_Queue_Header).setVisibility(View.GONE);

	    if( playlistType == TYPE_RECENT ) {
	        leftButton.setVisibility(View.INVISIBLE);
        }

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "Edit pressed");
                setEditMode(!adapter.isEditMode());
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Popup pressed");
                showPopupMenu();
            }
        });

        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "PlayAll pressed");
                // Raises the dialog's static albumOption flag for the duration of the call;
                // onOperationFinished lowers it again at its end.
                MediaSelectDialogFragment.albumOption = true;
                // Plays the whole list, not the selection.
                onOperationFinished(MediaQueryAsyncHandler.PlayAction.PLAYNOW);
            }
        });

        centreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button acts as Clear in edit mode; for the queue it only sends
                // deleteChannel to the proxy, and nothing is removed locally here.
                if( adapter.isEditMode() ) {
                    Log.v(TAG, "Clear All pressed");
                    if (playlistType == TYPE_QUEUE && playlistQueue != null) {
                        playlistQueue.deleteChannel(playlistId);
                    }
                } else {
                    Log.v(TAG, "Multi-Select pressed");
                    // Toggling clears any checks, so the new mode starts without a selection.
                    setMultiSelect(!multiSelect,true);
                }
            }
        });

        adapter = new PlaylistAdapter(context, tracks, this);
	    adapter.setEditMode(false);
	    trackList = rootView.findViewById(R.id.trackList);
	    trackList.setAdapter(adapter);
	    trackList.setFastScrollEnabled(true);
	    trackList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        View emptyView = rootView.findViewById(R.id.playlistTrackList_noMatch);
	    trackList.setEmptyView(emptyView);

	    trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored in edit mode so that dragging and removing rows never start
                // playback.
                if (adapter.isEditMode()) {
                    return;
                }
                // update current selection
                currentTrack = adapter.getItem(position);
				if (currentTrack == null) {
					Log.w(TAG, "OnItemClickListener: item " + position + " is null - ignoring");
					return;
				}
                // In multiple-choice mode the list has already toggled the row's check before this
                // runs, so the id is removed and added back only if the row is now checked, which
                // moves a re-checked id to the end.
                if (multiSelect) {
                    selectedTrackIds.remove(currentTrack.getTrackId());
                    if (trackList.isItemChecked(position)) {
                        selectedTrackIds.add(currentTrack.getTrackId());
                    }
                } else {
                    // Outside multi-select, a tap selects just this row and plays it at once.
                    trackList.setItemChecked(position,true);
                    selectedTrackIds.clear();
                    selectedTrackIds.add(currentTrack.getTrackId());
                    applyAction(MediaQueryAsyncHandler.PlayAction.PLAYNOW);
                }
            }
        });

	    trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no click follows it.
                if (adapter.isEditMode()) {
                    return true;
                }
                // update current selection
                currentTrack = adapter.getItem(position);
				if (currentTrack == null) {
					Log.w(TAG, "OnItemLongClickListener: item " + position + " is null - ignoring");
					return true;
				}
                // Unlike a plain tap, a long press in multi-select always checks the row and adds
                // its id only once, then opens the play options for the selection.
                trackList.setItemChecked(position,true);
                if (multiSelect) {
                    if (!selectedTrackIds.contains(currentTrack.getTrackId())) {
                        selectedTrackIds.add(currentTrack.getTrackId());
                    }
                } else {
                    selectedTrackIds.clear();
                    selectedTrackIds.add(currentTrack.getTrackId());
                }
                showPlayOptionsDialog();
                return true;
            }
        });

	    adapter.setOnMoreClickListener(new PlaylistAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(View view, int position) {
                Log.v(TAG, "Popup at position "+position);
                // The per-row more button follows the same selection rules as a long press but
                // opens the item context menu anchored to the tapped view.
                if (adapter.isEditMode()) {
                    return;
                }
                // update current selection
                currentTrack = adapter.getItem(position);
                if (currentTrack == null) {
                    Log.w(TAG, "OnItemPopupClickListener: item " + position + " is null - ignoring");
                    return;
                }
                trackList.setItemChecked(position,true);
                if (multiSelect) {
                    if (!selectedTrackIds.contains(currentTrack.getTrackId())) {
                        selectedTrackIds.add(currentTrack.getTrackId());
                    }
                } else {
                    selectedTrackIds.clear();
                    selectedTrackIds.add(currentTrack.getTrackId());
                }
                showItemContextMenu(view);
            }
        });

	    // register a callback to be invoked when an item in this DragSortListView has been dragged sufficiently to trigger a move:
        trackList.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(final int from, final int to) {
                // Both positions refer to the list before the move; the moved item is read before
                // any local change.
                final PlayListChannel item = adapter.getItem(from);
				if (item == null) {
					Log.w(TAG, "DropListener: from item " + from + " is null - ignoring");
					return;
				}
                // For the queue, the new place is sent as the id of the entry that will precede
                // the moved one, read before the local reorder: 0 when dropped at the top, the
                // item at to when moving down, the item at to - 1 when moving up. Example: moving
                // from 1 to 3 uses the item at 3; moving from 3 to 1 uses the item at 0.
                if (playlistType == TYPE_QUEUE) {                // request remote update of the playlist queue
                    int beforeTrackId = 0;
                    if (to == 0) {
                        beforeTrackId = 0;
                    } else if (to > from) {
                        final Channel beforeItem = adapter.getItem(to);
						if (beforeItem == null) {
							Log.w(TAG, "DropListener: to item " + to + " is null - ignoring");
							return;
						}
                        beforeTrackId = beforeItem.getId();
                    } else {
                        final Channel beforeItem = adapter.getItem(to - 1);
						if (beforeItem == null) {
							Log.w(TAG, "DropListener: to-1 item " + (to-1) + " is null - ignoring");
							return;
						}
                        beforeTrackId = beforeItem.getId();
                    }
                    // removeInProgress is set before sending, so removals the list reports while
                    // the queue is rewritten are ignored until onChannelSelected. The move is sent
                    // as insertChannel next to beforeTrackId, then moveChannel on the moved
                    // entry's id, the same call the remove listener uses to delete an entry.
                    if (playlistQueue != null) {
                        removeInProgress = true;
                        playlistQueue.insertChannel(playlistId, beforeTrackId, item);
                        playlistQueue.moveChannel(playlistId, item.getId());
                    }
                }

                // The local list inserts before it removes, so the index that shifts is adjusted:
                // moving down inserts at to + 1 and removes at from; moving up inserts at to and
                // removes at from + 1. Example with rows A B C D E, from 1 to 3: insert B at 4
                // gives A B C D B E, then removing index 1 leaves A C D B E.
                int fromAdj;
                int toAdj;
                if (to > from) {
                    fromAdj = from;
                    toAdj = to + 1;
                } else {
                    fromAdj = from + 1;
                    toAdj = to;
                }
                Log.v(TAG, "drop: from " + from + ", to " + to + ", fromAdj " + fromAdj + ", toAdj " + toAdj);
                adapter.addItem(toAdj, item);
                adapter.removeItem(fromAdj);
                adapter.notifyDataSetChanged();
            }
        });

	    // register a callback to be invoked when an item has been removed from this DragSortListView
        trackList.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // While a queue change is pending, removals are applied neither locally nor
                // remotely.
                if (!removeInProgress) {
                    Log.v(TAG, "Item " + which + " removed");
                    // For the queue, the entry is deleted remotely by its channel id through
                    // moveChannel, and removeInProgress blocks further removals until
                    // onChannelSelected; the other types only drop the row locally.
                    if (playlistType == TYPE_QUEUE) {            // request remote removal of the playlist queue
                        final Channel item = adapter.getItem(which);
						if (item == null) {
							Log.w(TAG, "RemoveListener: item " + which + " is null - ignoring");
							return;
						}
                        final int channelId = item.getId();
                        if (playlistQueue != null) {
                            removeInProgress = true;
                            playlistQueue.moveChannel(playlistId, channelId);
                        }
                    }
                    adapter.removeItem(which);
                    adapter.notifyDataSetChanged();
                } else {
                    Log.v(TAG, "RemoveListener: Delete in progress, so ignoring delete for item " + which);
                }
            }
        });

    }

    private void showArtistDetail(final ArtistItem artist) {
        // check whether the detail fragment is currently in view, if so do nothing
        MediaArtistDetailFragment frag = (MediaArtistDetailFragment) getFragmentManager().findFragmentById(R.id.mediaViewArtistDetail);
        if (frag == null) {
            // find the parentFragmentWrapper that knows how to insert the child in the hierarchy
            ParentFragmentWrapper parent = findHostFragment();
            if (parent != null) {
                parent.addChildFragmentToBackStack(MediaArtistDetailFragment.newInstanceForArtist(artist),artist.getParentId());
            }
        }
    }

    private void showPopupMenu() {

        // Item ids 0 to 4 are local codes matched in the listener below. Non-queue lists get play
        // menu (except the default mood list), size, new playlist and, on the default mood list
        // only, clear excluded. The queue gets play menu, plus export when the selected server is
        // on the local network and its remote action proxy supports ExportMediaRemoteAction.
        PopupMenu popup = new PopupMenu(context, moreButton);

        Menu menu = popup.getMenu();

        if (playlistType != TYPE_QUEUE) {
            if (!isDefaultMoodPlaylist) {
                menu.add(0, 3, 0, getResources().getString(R.string.mediaSelectDialog_playMenu));
            }
            menu.add(0, 0, 0, getResources().getString(R.string.moodgrid_playlistSize));
            menu.add(0, 1, 0, getResources().getString(R.string.moodgrid_newPlaylist));
            if (isDefaultMoodPlaylist) {
                menu.add(0, 2, 0, getResources().getString(R.string.moodgrid_clearExcluded));
            }
        } else {
            menu.add(0, 3, 0, getResources().getString(R.string.mediaSelectDialog_playMenu));
            UpnpControlPoint.ServerDevice server = upnpMedia.getSelectedServer();
            if (server != null && server.isOnLocalNetwork() && server.getRemoteActionProxy() != null && server.getRemoteActionProxy().isSupportedAction("ExportMediaRemoteAction")) {
                menu.add(0, 4, 0, getResources().getString(R.string.mediaSelectDialog_exportAs));
            }
        }

        // Register menu item click listener as an anonymous class that implements android.widget.PopupMenu.OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case 0:                                        // Playlist size
                        Log.d(TAG, "Pressed set size");
                        popup.dismiss();
                        showSizeDialog();
                        return true;
                    case 1:                                        // New playlist
                        Log.d(TAG, "Pressed new playlist");
                        popup.dismiss();
                        // New playlist re-runs the query; for the random and genre types the query
                        // is sorted randomly, so a different set of tracks can come back.
                        startSearch();
                        return true;
                    case 2:                                        // Clear excluded
                        Log.d(TAG, "Pressed clear excluded");
                        popup.dismiss();
                        clearExcludedTracks();
                        return true;
                    case 3:                                        // Play menu
                        Log.d(TAG, "Pressed playMenu");
                        popup.dismiss();
                        showPlayMenuDialog();
                        return true;
                    case 4:                                        // ExportAs
                        Log.d(TAG, "Pressed ExportAs");
                        popup.dismiss();
                        // Describes the queue to the export dialog as a playlist item built from
                        // the playlist id and name; the chosen format comes back in
                        // onExportFormatSelected.
                        final ExportAsDialog dlg = ExportAsDialog.newInstance(new PlaylistItem("Mu/Pl/" + playlistId, playlistName, null,-1, "Mu/Pl"));
						dlg.setTargetFragment(targetFragment, 0);
                        dlg.show(getFragmentManager(), "exportAsDialog");
                        return true;
                    default:
                }

                return false;
            }
        });

        // Show the menu
        currentPopup = popup;
        popup.show();

    }

    private void showItemContextMenu(View view) {

        // Starts from the shared media item menu and strips the entries that do not apply to a
        // playlist row, keeping edit only for the recent type; relies on currentTrack, which the
        // more-button handler sets before calling.
        PopupMenu popup = new PopupMenu(context, view);
        popup.inflate(R.menu.media_item_context);
        popup.getMenu().removeItem(R.id.mediaitem_addToPlaylist);
        popup.getMenu().removeItem(R.id.mediaitem_download);
        popup.getMenu().removeItem(R.id.mediaitem_delete);
        if (playlistType != TYPE_RECENT) {
            popup.getMenu().removeItem(R.id.mediaitem_edit);
        }
        UpnpControlPoint.ServerDevice server = upnpMedia.getSelectedServer();
        if (server != null && server.isLocal()) {
            popup.getMenu().removeItem(R.id.mediaitem_download);
        }
        // The exclude entry is shown only on mood lists and is retitled to include on the default
        // mood list.
        if (playlistType == TYPE_MOOD) {
            final MenuItem item = popup.getMenu().findItem(R.id.mediaitem_exclude);
            item.setVisible(true);
            if (isDefaultMoodPlaylist) {
                item.setTitle(getResources().getString(R.string.moodgrid_include));
            }
        }
        // Show artist is offered only when the track carries an artist id; its handler also needs
        // an artist name before it navigates.
        if (currentTrack.getArtistId() != null) {
            final MenuItem item = popup.getMenu().findItem(R.id.mediaitem_showArtist);
            item.setVisible(true);
        }

        // Register menu item click listener as an anonymous class that implements android.widget.PopupMenu.OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.mediaitem_delete:
                        break;
                    case R.id.mediaitem_exclude:
                        // On the default mood list the flag passed is false, elsewhere true,
                        // matching the include or exclude title; the row is removed locally even
                        // without a mood grid proxy.
                        if (moodPlaylist != null) {
                            moodPlaylist.setMoodExclude(currentTrack.getTrackId(), !isDefaultMoodPlaylist);
                        }
                        // Looked up by id rather than by position, since the list may have changed
                        // while the menu was open.
                        final int index = adapter.indexOfItemById((long) currentTrack.getId());
                        adapter.removeItem(index);
                        adapter.notifyDataSetChanged();
                        return true;
                    case R.id.mediaitem_download:
                        break;
                    case R.id.mediaitem_playMenu:
                        showPlayOptionsDialog();
                        return true;
                    case R.id.mediaitem_showArtist:
                        if (currentTrack.getArtistId() != null) {
                            final String artistName = currentTrack.getArtist();
                            if (artistName != null) {
                                final ArtistItem artist = new ArtistItem(currentTrack.getArtistId(), artistName, null, 0, 0, null);
                                showArtistDetail(artist);
                            }
                        }
                        return true;
                    case R.id.mediaitem_showMetadata:
                        // The UPnP class prefix chooses the dialog: audio items get the info
                        // dialog, image items the photo dialog, and any other class opens nothing.
                        final String objectClass = currentTrack.getUpnpClass();
                        if (objectClass.startsWith("object.item.audioItem")) {  // Music track object
							NowPlayingInfoDialog dlg = NowPlayingInfoDialog.newInstance(null, currentTrack);
							dlg.setTargetFragment(targetFragment, 0);
							dlg.show(getFragmentManager(), null);
                        } else if (objectClass.startsWith("object.item.imageItem")) { // Picture object
                            NowPlayingInfoPhotoDialog dlg = NowPlayingInfoPhotoDialog.newInstance(null, currentTrack);
							dlg.setTargetFragment(targetFragment, 0);
							dlg.show(getFragmentManager(), null);
                        }
                        return true;
                    case R.id.mediaitem_showTrackdata:
                        Log.v(TAG, "showTrackData");
                        if (currentTrack.getUpnpClass().startsWith("object.item.audioItem")) {   // Music track object
                            Log.v(TAG, "showTrackInfo: " + currentTrack.getArtist() + " : " + currentTrack.getTitle());
                            final NowPlayTrackInfoDialog dialog = new NowPlayTrackInfoDialog(getContext(), PlaylistDetailsFragment.this, currentTrack);
                        }
                        return true;
                    case R.id.mediaitem_edit:
                        startMetadataEdit();
                        return true;
                    default:
                        return false;
                }

                return true;
            }
        });

        // Show the menu
        currentPopup = popup;
        popup.show();

    }

    /**
     * Does nothing without a UPnP manager and a selected server; otherwise it selects the current
     * server again by UDN and name before handing over to the editor.
     */
    private void startMetadataEdit() {
        if (upnpMedia != null) {
            final UpnpControlPoint.UpnpDevice srcServer = upnpMedia.getSelectedServer();
            if (srcServer != null) {
                // set selected server now
                upnpMedia.setServer(srcServer.getUdn(), srcServer.getFriendlyName());
                // get list of items to edit from the trackList
                final ArrayList<String> trackIdList = new ArrayList<>();
                // The current track always comes first; other checked rows are appended only when
                // more than one row is checked, in position order and skipping the current id.
                // Example: current t2 with rows t1, t2 and t4 checked gives t2, t1, t4.
                trackIdList.add(currentTrack.getTrackId());
                Log.d(TAG, "startMetadataEditFragment: " + currentTrack.getTrackId() + ", " + currentTrack.getTitle());
                final SparseBooleanArray selected = trackList.getCheckedItemPositions();
                if (selected.size() > 1) {
                    for (int i = 0; i < selected.size(); i++) {
                        if (selected.valueAt(i) && selected.keyAt(i) > -1 && selected.keyAt(i) < tracks.size()) {
                            // include in the list, but ignore item already included
                            final Channel item = tracks.get(selected.keyAt(i));
                            if (!item.getTrackId().equals(currentTrack.getTrackId())) {
                                trackIdList.add(item.getTrackId());
                                Log.d(TAG, "startMetadataEditFragment: " + item.getTrackId() + ", " + item.getTitle());
                            }
                        }
                    }
                }
                final Bundle args = new Bundle();
                // One id is passed under trackId, several under trackIdList.
                if (trackIdList.size() > 1) {
                    args.putStringArrayList("trackIdList", trackIdList);
                } else {
                    args.putString("trackId", trackIdList.get(0));
                }
                args.putString("albumArtwork", currentTrack.getImageUri());
                // The rows and selection are emptied before the editor is pushed, so when onStart
                // runs again the non-queue types search afresh instead of showing the old rows.
                tracks.clear();
                setMultiSelect(false, true);
                final Fragment fragment = new MetadataEditFragment();
                fragment.setArguments(args);
                final Fragment parent = getParentFragment();
                // Unlike showArtistDetail, only the direct parent is checked here.
                if (parent != null && parent instanceof ParentFragmentWrapper) {
                    String tag = getString(R.string.mediaSelectDialog_edit) + " " + getString(R.string.track);
                    ((ParentFragmentWrapper) parent).addChildFragmentToBackStack(fragment, tag);
                }
            }
        }
    }

    /**
	 * Start a MediaProvider search for the tracks of the current playlist type
	 */
	private void startSearch() {

		// Shows loading and empties the rows and checks first, so the rows that appear afterwards
		// are only this query's results.
		setEmptyText(R.string.mediaView_loading);
	    tracks.clear();
        trackList.clearChoices();
        adapter.notifyDataSetChanged();

        // Random, mood and genre lists use the random playlist size as their target; the recent
        // branch below overrides it with the recent count.
        sizeLimit = OpenHomeService.getInstance().getRandomPlaylistSize();
		// One queryResults instance is kept across searches and handed to each new handler to
		// fill.
		if (queryResults == null) {
			// create a new list for MediaItems returned from a query
			queryResults = new ArrayList<>();
		} else {
			// clear the list for a new query
			queryResults.clear();
		}

		// create a new media-provider query handler
		mediaQuery = new MediaQueryAsyncHandler(context,queryResults, "");
		mediaQuery.setStatusListener(this);

		// Each branch asks for one chunk of at most 8 rows, or 16 for the random type, or
		// sizeLimit when that is smaller; onQueryComplete requests the later chunks until
		// sizeLimit is reached. Example: a random size of 20 asks for 16 and then 4.
		if( playlistType == TYPE_RECENT) {
			sizeLimit = OpenHomeService.getInstance().getPlaylistRecentNo();
			final MediaQueryAsyncHandler.QueryParams params = mediaQuery.new QueryParams(0,0,0);
			params.setSortOrder(MediaQueryAsyncHandler.SortOrder.SORTBYDATE);
			params.setMatchType(MediaQueryAsyncHandler.MatchType.NOMATCH);
			params.setPageTimeout((sizeLimit>8) ? 8 : sizeLimit);
			Log.d(TAG, "startSearch: Recently Added, requesting " + params.getPageTimeout());
            mediaQuery.browseHistory(params);
		} else if( playlistType == TYPE_RANDOM ) {
			final MediaQueryAsyncHandler.QueryParams params = mediaQuery.new QueryParams(0,0,0);
			params.setSortOrder(MediaQueryAsyncHandler.SortOrder.RANDOM);
			params.setMatchType(MediaQueryAsyncHandler.MatchType.NOMATCH);
            params.setPageTimeout((sizeLimit>16) ? 16 : sizeLimit);
			Log.d(TAG, "startSearch: Random Playlist, requesting " + params.getPageTimeout());
			mediaQuery.browseHistory(params);
        } else if( playlistType == TYPE_MOOD) {
            final MediaQueryAsyncHandler.QueryParams params = mediaQuery.new QueryParams(0,0,0);
            // Mood lists match exactly on the playlist id as text; genre lists match on the
            // playlist name.
            params.setSearchTerm(Integer.toString(playlistId));
            params.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
			params.setPageTimeout((sizeLimit>8) ? 8 : sizeLimit);
			Log.d(TAG, "startSearch: Mood Playlist " + playlistName + " (" + playlistId + "), requesting " + params.getPageTimeout());
			mediaQuery.browseFavorites(params);
        } else if( playlistType == TYPE_GENRE ) {
            final MediaQueryAsyncHandler.QueryParams params = mediaQuery.new QueryParams(0,0,0);
			params.setSearchTerm(playlistName);
			params.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
            params.setPageTimeout((sizeLimit>8) ? 8 : sizeLimit);
			params.setSortOrder(MediaQueryAsyncHandler.SortOrder.RANDOM);
			Log.d(TAG, "startSearch: Genre Playlist " + playlistName + ", requesting " + params.getPageTimeout());
			mediaQuery.searchByGenre(params);
		} else {
			Log.e(TAG, "startSearch: Unrecognised playlistTpe " + playlistType + ", so no search");
			setEmptyText(R.string.no_match_found);
			
		}
	}
	
    /**
     * Replaces the rows with the delivered channels and checks every row whose track id is still
     * in selectedTrackIds, leaving currentTrack on the last of them; with no saved selection the
     * first row is checked. The name is only logged, and an empty delivery ends with the no-match
     * text.
     */
    private void updateTracks(final String name, final ArrayList<PlayListChannel> channels) {
		Log.i(TAG, "updateTracks: " + name + " #" + tracks.size());
        setEmptyText(R.string.mediaView_loading);
        tracks.clear();
        tracks.addAll(channels);
        adapter.notifyDataSetChanged();
        trackList.clearChoices();
        if (!selectedTrackIds.isEmpty()) {
            for (int i = 0; i < tracks.size(); i++) {
                if (selectedTrackIds.contains(tracks.get(i).getTrackId())) {
                    trackList.setItemChecked(i, true);
                    currentTrack = tracks.get(i);
                }
            }
        } else {
            if (!tracks.isEmpty()) {
                trackList.setItemChecked(0, true);
            }
        }
        adapter.notifyDataSetChanged();
        if( tracks.size() == 0 ) {
            setEmptyText(R.string.no_match_found);
        }
    }

	@Override
	public void onExportFormatSelected(final String format, final MediaItem selectedItem) {

		final UpnpControlPoint.ServerDevice server = upnpMedia.getSelectedServer();
		// A null item, or no server selected any more, exports nothing.
		if (selectedItem != null && server != null) {
			mainActivity.exportItem(server.getUdn(), selectedItem, format);
		}

	}

	//********************************************************
    //** implementation of ChannelSource.ChannelListener interface...
	
	/**
	 * Notification that the requested ChannelList has been returned from the ContentDirectory
     * @param channelId id of the result Channel
	 * @param title title of the result Channel
	 * @param channels list contents
	 */
	@Override
	public void onChannelsChanged(final int channelId, final String title, final ArrayList<PlayListChannel> channels) {
		// Callbacks for other channels are ignored; matching results are applied on the UI thread,
		// since the adapter and views may only be touched there.
		if( channelId == playlistId ) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
					updateTracks(title, channels);
                }
            });
		}
	}

    @Override
    public void onChannelSelected(int channelId) {
        // Any channel update ends a pending move or remove and re-enables the remove listener; for
        // this queue the tracks are then requested again.
        Log.d(TAG, "onPlaylistUpdated: playlistId " + playlistId + ", updatedPlaylistId " + channelId);
        removeInProgress = false;
        if (playlistType == TYPE_QUEUE && channelId == playlistId && playlistQueue != null) {
            playlistQueue.readTracks(playlistId);
        }
    }

	/**
	 * Opens the info dialog for the tapped artwork's item, targeted directly at this fragment.
	 */
	@Override
	public void onImageClick(Channel item) {
        final NowPlayingInfoDialog dlg = NowPlayingInfoDialog.newInstance(null, item);
        dlg.setTargetFragment(this, 0);
		dlg.show(getFragmentManager(), null);
	}
	

	//********************************************************
    //** implementation of MediaQueryAsyncHandler.OnQueryCompleteListener interface...
	
	@Override
	public void onQueryComplete(final MediaQueryAsyncHandler handler, final MediaQueryAsyncHandler.QueryParams params, final long count) {
		// The results are applied on the activity's UI thread; the count argument is only logged.
		final Activity parent = (Activity) context;
		if( parent == null ) {
			return;
		}
		
		parent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "onQueryComplete: received " + count);
				boolean updateNeeded = false;
				// Only callbacks whose params report position 0 are handled; the others are
				// dropped.
				if (params.getPosition() == 0) {
					// first chunk - any MediaItems in 'queryResults' are new, otherwise they have been taken already
					try {
						for (MediaItem item : queryResults) {
							// Each result is cast to TrackItem, converted to an XML string by
							// ContentDirectoryProvider.trackDidl, and wrapped with tracks.size() +
							// 1, one more than the rows already present. Any exception, such as a
							// result that is not a TrackItem, is logged, keeps the rows added so
							// far and skips the clear of queryResults.
							final TrackItem trackItem = (TrackItem) item;
							final String channelXml = ContentDirectoryProvider.trackDidl(trackItem);
							final PlayListChannel playlistChannel = new PlayListChannel(null, channelXml, tracks.size()+1);
							tracks.add(playlistChannel);
						}
						// clear the list of MediaItems to prepare for refilling on subsequent chunks
						queryResults.clear();
					} catch (Exception e) {
						Log.i(TAG, "Overlapped list results: " + e);
					}
                    adapter.notifyDataSetChanged();

					// restore the selection state
                    if (!selectedTrackIds.isEmpty()) {
                        // Same selection restore as updateTracks, but the adapter is redrawn only
                        // when a row was checked.
                        for (int i = 0; i < tracks.size(); i++) {
                            if (selectedTrackIds.contains(tracks.get(i).getTrackId())) {
                                trackList.setItemChecked(i, true);
                                updateNeeded = true;
                                currentTrack = tracks.get(i);
                            }
                        }
                    } else {
                        if (!tracks.isEmpty()) {
                            trackList.setItemChecked(0, true);
                            updateNeeded = true;
                        }
                    }
                    if (updateNeeded) {
                        adapter.notifyDataSetChanged();
                    }

                    // No-match is shown only when nothing has arrived and no further chunk is due.
                    if( tracks.size() == 0 && params.getPageTimeout() == 0 ) {
						setEmptyText(R.string.no_match_found);
					}
					// and start the next query if there are still some items yet to come
					if( tracks.size() < sizeLimit && params.getPageTimeout() > 0) {
                        long timeout = sizeLimit - tracks.size();
                        if( timeout < params.getPageTimeout() ) {
                            params.setPageTimeout(timeout);
                        }
                        if (playlistType == TYPE_RECENT) {
                            mediaQuery.browseHistory(params);
                        } else if (playlistType == TYPE_RANDOM) {
                            mediaQuery.browseHistory(params);
                        } else if (playlistType == TYPE_MOOD) {
                            mediaQuery.browseFavorites(params);
                        } else if (playlistType == TYPE_GENRE) {
                            mediaQuery.searchByGenre(params);
                        }
					    Log.d(TAG, "onQueryComplete: Requesting "  + params.getPageTimeout());
                    }
				}
			}
		});
	}


	//********************************************************
	// implementation of fragment life cycle callbacks

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so upnpMedia is still null while setupViews wires the views and
        // first becomes available to onStart.
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        upnpMedia = mainActivity.getUpnpMediaManager();
    }

    /**
     * The cast assumes the host is MainActivity and throws ClassCastException for any other
     * activity.
     */
    @Override
	public void onAttach(final Context activity) {
	    super.onAttach(activity);
        Log.v(TAG, "onAttach");
        mainActivity = (MainActivity)activity;
        targetFragment = this;
    }
	
	// create a new fragment instance
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Restores the UI flags, the selection and the serialized list, or starts empty; the views
	    // do not exist yet, so onCreateView and onStart apply these values.
	    super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

		// restore state from a saved instance
        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean("editMode");
            multiSelect = savedInstanceState.getBoolean("multiSelect");
            selectedTrackIds = savedInstanceState.getStringArrayList("selectedTrackIds");
            trackListXml = savedInstanceState.getString("trackListXml");
        } else {
            editMode = false;
            multiSelect = false;
            selectedTrackIds = new ArrayList<>();
            trackListXml = null;
        }
	}
	
	// create view to display this fragments UI component
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Reads the arguments on every view creation, rebuilds tracks from the saved XML when
		// present, then builds the views around that list.
		Log.v(TAG, "onCreateView");
		// create the user interface view
		final View           rootView = inflater.inflate(R.layout.playlist_track_list, container, false);
	    context = rootView.getContext();

	    playlistType = getArguments().getInt(ARG_PLAYLIST_TYPE);
	    playlistName = getArguments().getString(ARG_PLAYLIST_NAME, "");
	    playlistId = getArguments().getInt(ARG_PLAYLIST_ID);

	    // The mood list with id 1 is treated as the default mood list.
	    isDefaultMoodPlaylist = (playlistType == TYPE_MOOD && playlistId == 1);

	    // restore the saved track list, or create an empty one
        if (trackListXml != null) {
            tracks = PlaylistUtils.xmlToTrackList(trackListXml);
        }
	    if (tracks == null) {
	        tracks = new ArrayList<>();
	    }

        setupViews(rootView);
        adapter.notifyDataSetChanged();

        return rootView;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ensure popup menu is dismissed to prevent window leaks
        if (currentPopup != null) {
            currentPopup.dismiss();
            currentPopup = null;
        }
    }

	/**
	 * Routes through setSavedState so the keys that onCreate reads back are written in one place.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
	    setSavedState(outState);
	    super.onSaveInstanceState(outState);
	}

	/**
	 * Re-applies the restored edit and multi-select modes without clearing the selection, shows
	 * loading, and listens for content-directory events for the queue and recent types. Nothing
	 * further loads while the UPnP manager is missing.
	 */
	@Override
	public void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();
        setEmptyText(R.string.mediaView_loading);
        setEditMode(editMode);
        setMultiSelect(multiSelect, false);

		if( playlistType == TYPE_QUEUE || playlistType == TYPE_RECENT ) {
		    setContentListener(true);
        }

		if (upnpMedia != null) {
            if (playlistType == TYPE_QUEUE) {
                final UpnpControlPoint.ServerDevice srcServer = upnpMedia.getSelectedServer();
                // A server without a playlist manager version leaves the queue unbound, so no
                // tracks are read and queue edits are not sent.
                if (srcServer != null && srcServer.getPlaylistManagerVersion() > 0) {
                    playlistQueue = srcServer.getPlaylistManagerProxy();
                } else {
                    playlistQueue = null;
                }
                if (playlistQueue != null) {
                    playlistQueue.setChannelListener(this);
                    playlistQueue.readTracks(playlistId);
                }
            } else {
                if (playlistType == TYPE_MOOD) {
                    final UpnpControlPoint.ServerDevice selectedServer = upnpMedia.getSelectedServer(); // selected UPnP server
                    if (selectedServer != null && selectedServer.getMoodGridVersion() > 0) {
                        moodPlaylist = selectedServer.getMoodGridProxy();
                    } else {
                        moodPlaylist = null;
                    }
                }
                // for the other playlist types, request a search if there are no tracks yet
                if (tracks.isEmpty()) {
                    startSearch();
                }
            }
		}
	}
	
	@Override
	public void onStop() {
		// Undoes the registrations made in onStart so no callbacks reach the stopped fragment; the
		// proxies are picked again by the next onStart.
		super.onStop();

		if( contentListenerActive )	{
            setContentListener(false);
        }

        if (playlistQueue != null) {
		    playlistQueue.setChannelListener(null);
        }
	}

    /**
     * Registers or clears this fragment as the event listener of the selected server's content
     * directory proxy and records that in contentListenerActive; with no manager, server, content
     * directory version or proxy, nothing changes. Events arrive in onEvent.
     */
    private void setContentListener(final boolean active) {
        Log.d(TAG, "contentDirectoryListener: add " + active);
        if (upnpMedia != null) {
            final UpnpControlPoint.ServerDevice server = upnpMedia.getSelectedServer();
            if (server != null && server.getContentDirectoryVersion() > 0) {
                final ContentDirectoryProxyImpl cdproxy = server.getContentDirectoryProxy();
                if (cdproxy != null) {
                    if (active) {
                        cdproxy.setEventListener(this);
                        contentListenerActive = true;
                    } else {
                        cdproxy.setEventListener(null);
                        contentListenerActive = false;
                    }
                }
            }

        }
    }

	@Override
	public void setSavedState(Bundle state) {
		// A null bundle is ignored. Edit mode is read from the adapter, which holds the live
		// state; the rows are serialized only for random, mood and genre, since queue and recent
		// lists are fetched again in onStart.
		Log.v(TAG, "setSavedState");
		if( state == null ) {
			return;
		}
        if (adapter != null) {
            state.putBoolean("editMode", adapter.isEditMode());
        }
        state.putBoolean("multiSelect", multiSelect);
        state.putStringArrayList("selectedTrackIds", selectedTrackIds);
        if (playlistType == TYPE_RANDOM || playlistType == TYPE_MOOD || playlistType == TYPE_GENRE) {
            trackListXml = PlaylistUtils.toTrackListXml(tracks);
            state.putString("trackListXml", trackListXml);
        }
		
		super.setSavedState(state);
	}


    // play all tracks of the list with the given action
    @Override
    public void onOperationFinished(final MediaQueryAsyncHandler.PlayAction action) {
        // Sends the whole list in order: each track's metadata is resolved to the renderer's best
        // resource URL, falling back to its default name. PLAYNOW passes -1 and true and opens the
        // now-playing tab; PLAYNEXT passes the update id as an int (or -1 when it is 0) and false;
        // ADDTOPLAYLIST passes -1 and false. Nothing is sent without a renderer or with an empty
        // list.
        PlaylistProxy playlist = null;
        final UpnpControlPoint.RendererDevice renderer = upnpMedia.getPlayerRenderer();
        if( renderer != null ) {
            if( renderer.getPlaylistVersion() > 0 ) {
                playlist = renderer.getPlaylistProxy();
            } else {
                playlist = renderer.getAVTransportProxy();
            }
        }
        if( playlist != null ) {
            final ArrayList<String> uris = new ArrayList<>();
            final ArrayList<String> trackIds = new ArrayList<>();
            for (final Channel track : tracks) {
                String trackUri = renderer.getBestResourceUrl(track.getMetadata());
                if (trackUri == null) {
                    trackUri = track.getDefaultName();
                }
                uris.add(trackUri);
                trackIds.add(track.getMetadata());
            }
            if (!uris.isEmpty()) {
                switch (action) {
                    case PLAYNOW:
                        playlist.setTracks(-1, uris, trackIds, true);
                        mainActivity.showNowPlayingTab();
                        break;
                    case PLAYNEXT:
                        final int offset = (int)playlist.getUpdateId();
                        playlist.setTracks(((offset == 0) ? -1 : offset), uris, trackIds, false);
                        break;
                    case ADDTOPLAYLIST:
                        playlist.setTracks(-1, uris, trackIds, false);
                        break;
                    default:
                }
            }
        }
        // Cleared even when nothing was sent, ending the window opened by the play-all button.
        MediaSelectDialogFragment.albumOption = false;
    }

    @Override
    public void applyAction(final MediaQueryAsyncHandler.PlayAction action) {
        // Applies an action either to the checked rows (in multi-select, for any action except
        // PLAYFROMHERE) or to currentTrack alone; the checked positions are collected in position
        // order, checked against the bounds of tracks, converted as in onOperationFinished, and
        // multi-select is then left with its checks cleared.
        PlaylistProxy playlist = null;
        final UpnpControlPoint.RendererDevice renderer = upnpMedia.getPlayerRenderer();
        if( renderer != null ) {
            if( renderer.getPlaylistVersion() > 0 ) {
                playlist = renderer.getPlaylistProxy();
            } else {
                playlist = renderer.getAVTransportProxy();
            }
        }
        final ArrayList<String> uris = new ArrayList<>();
        final ArrayList<String> trackIds = new ArrayList<>();
        if( multiSelect && action != MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE ) {
            final ArrayList<Channel> selectedItems = new ArrayList<>();
            final SparseBooleanArray selected = trackList.getCheckedItemPositions();
            for (int i = 0; i < selected.size(); i++) {
                if (selected.valueAt(i) && selected.keyAt(i) > -1 && selected.keyAt(i) < tracks.size()) {
                    selectedItems.add(tracks.get(selected.keyAt(i)));
                }
            }
            for( Channel track : selectedItems ) {
                String trackUri = null;
                if( renderer != null ) {
                    trackUri = renderer.getBestResourceUrl(track.getMetadata());
                }
                if (trackUri == null) {
				    trackUri = track.getDefaultName();
                }
                uris.add(trackUri);
                trackIds.add(track.getMetadata());
            }
            setMultiSelect(false, true);
        }

        // With collected rows the batch goes through setTracks; otherwise currentTrack goes
        // through addTrack with the same position and play flag. PLAYNOW without a renderer opens
        // the play options dialog instead.
        switch (action) {
            case PLAYNOW:
                if( renderer == null ) {
                    Log.v(TAG, "No renderer selected..!");
                    showPlayOptionsDialog();
                } else {
                    if (playlist != null) {
                        if (!uris.isEmpty()) {
                            playlist.setTracks(-1, uris, trackIds, true);
                        } else {
                            String trackUri = renderer.getBestResourceUrl(currentTrack.getMetadata());
                            if (trackUri == null) {
                                trackUri = currentTrack.getDefaultName();
                            }
                            playlist.addTrack(-1, trackUri, currentTrack.getMetadata(), Boolean.TRUE);
                        }
                        mainActivity.showNowPlayingTab();
                    }
                }
                break;
            case PLAYFROMHERE:
                if( playlist != null ) {
                    boolean copying = false;
                    // Copies from currentTrack's id to the end: the flag is OR-ed, so once the
                    // matching id is met every later track is added. Example: ids 5, 7, 9 with
                    // current 7 sends 7 and 9.
                    for (final Channel track : tracks) {
                        copying |= (currentTrack.getId() == track.getId());
                        if (copying) {
                            final String uri = renderer.getBestResourceUrl(track.getMetadata());
                            uris.add(((uri == null) ? track.getDefaultName() : uri));
                            trackIds.add(track.getMetadata());
                        }
                    }
                    if (!uris.isEmpty()) {
                        playlist.setTracks(-1, uris, trackIds, true);
                        mainActivity.showNowPlayingTab();
                    }
                }
                break;
            case PLAYNEXT:
                if( playlist != null ) {
                    // The update id is cast to int; 0 is sent as -1, the same position the other
                    // cases pass.
                    final int offset = (int)playlist.getUpdateId();
                    if (!uris.isEmpty()) {
                        playlist.setTracks(((offset == 0) ? -1 : offset), uris, trackIds, false);
                    } else {
                        String trackUri = renderer.getBestResourceUrl(currentTrack.getMetadata());
                        if (trackUri == null){
                            trackUri = currentTrack.getDefaultName();
                        }
                        playlist.addTrack(((offset == 0) ? -1 : offset), trackUri, currentTrack.getMetadata(), Boolean.FALSE);
                    }
                }
                break;
            case ADDTOPLAYLIST:
                if( playlist != null ) {
                    if (!uris.isEmpty()) {
                        playlist.setTracks(-1, uris, trackIds, false);
                    } else {
                        String trackUri = renderer.getBestResourceUrl(currentTrack.getMetadata());
                        if (trackUri == null) {
                            trackUri = currentTrack.getDefaultName();
                        }
                        playlist.addTrack(-1, trackUri, currentTrack.getMetadata(), Boolean.FALSE);
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void onEvent() {
        // Only the recent list reacts to content-directory events, re-running its query on the UI
        // thread; the queue type is registered too but ignores them here.
        if (playlistType == TYPE_RECENT) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startSearch();
                }
            });
        }
    }

    private void clearExcludedTracks() {
        // Asks the mood grid to drop all exclusions and empties the rows; nothing refills them
        // here, so new playlist or a later onStart, which searches when the list is empty, loads
        // them again.
        if (moodPlaylist != null) {
            moodPlaylist.clearAllMoodExclude();
            tracks.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onInputEntered(final String input, final String tag) {
        // Parses the size, caps it at MAX_PLAYLIST_SIZE and stores it as the recent count or the
        // random size. A size larger than the rows shown restarts the query; a smaller or equal
        // one trims rows from the end. Example: with 20 rows, 30 re-runs the search and 12 removes
        // the last 8. Text that is not an integer is logged and changes nothing.
        if( input == null ) return;
        // get the number entered
        try {
            int size = Integer.parseInt(input);
            if( size > MAX_PLAYLIST_SIZE ) {
                size = MAX_PLAYLIST_SIZE;
            }
            if( playlistType == TYPE_RECENT ) {
                OpenHomeService.getInstance().setPlaylistRecentNo(size);
            } else {
                OpenHomeService.getInstance().setRandomPlaylistSize(size);
            }
            if( size > adapter.getCount() ) {
                startSearch();
            } else {
                while (adapter.getCount() > size) {
                    adapter.removeItem(adapter.getCount() - 1);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (NumberFormatException e) {
            Log.e(TAG,"onStringInputDialog: NumberFormatException - " + e.getMessage());
        }
    }
}
