/*
 * Shows the entries of one playlist container in a drag-sortable list under a header, and turns
 * taps and menu choices into playback, playlist, favourite, export, delete and edit requests.
 * Track loading runs through mediaQuery: startPlaylistQuery browses into pendingTracks, and
 * onQueryComplete copies each page into tracks on the UI thread, keeps paging while the task
 * reports a page timeout, then updates the totals. loadingInProgress and reloadPending make sure
 * only one reload runs at a time. onStart and content-directory change events both trigger a
 * reload. Play requests first check for a bookmark, either asynchronously through currentQuery or
 * from BookmarkManager, and then hand the playlist or the selected track to the now-playing
 * loader. The static MediaSelectDialogFragment.albumOption flag decides whether a bookmark result
 * is applied to the whole playlist or to the selected track.
 */
package com.torlemex.musicbox.MediaView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryTask;
import com.torlemex.musicbox.MediaQuery.QueryCallback;
import com.torlemex.musicbox.MediaQuery.QueryItem;
import com.torlemex.musicbox.MediaQuery.SparseResultListener;
import com.torlemex.musicbox.NowPlaying.NowPlayTrackInfoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayingInfoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayingListLoader;
import com.torlemex.musicbox.NowPlaying.NowPlayingSearchQuery;
import com.torlemex.musicbox.NowPlaying.PlayQueueInsertHandler;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.exportAs.ExportAsDialog;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.playlist.PlaylistSelectDialog;
import com.torlemex.musicbox.providers.ContentDirectoryProvider;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.proxies.ProxyEventSource;
import com.torlemex.musicbox.utils.TimeUtils;
import com.mobeta.android.dslv.DragSortListView;

import imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implements the listener interfaces of its dialogs, query handlers and proxy events. Dialogs
 * shown here set this fragment as their target, so their results come back through these
 * overridden methods.
 */
public class MediaPlaylistFragment extends DialogHostFragment implements MediaItemListener, MediaSelectDialogFragment.DialogClickListener, PlaylistSelectDialog.DialogClickListener, MediaQueryAsyncHandler.OnQueryCompleteListener, MediaQueryAsyncHandler.OnBookmarksListener, ProxyEventSource.ProxyEventListener, ExportAsDialog.ExportListener {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "MediaPlaylistFragment";
    /**
     * Zero, used as the query-params flag, as the adapter flag, and as the fallback selection when
     * saved state has no selected position.
     */
    private static final int DEFAULT_FLAG = 0;

    /**
     * Argument key under which newInstanceFor stores the serializable PlaylistItem; onCreateView
     * reads it back from the same key.
     */
    private static final String PLAYLIST_ITEM_KEY = "mediaPlaylistItem";

    private Context context;
    /**
     * Host activity cast to MainActivity in onAttach; runOnUiThread, tab switching, export and
     * download all go through it.
     */
    private MainActivity activity;
    private MediaPlaylistAdapter trackAdapter;
    private DragSortListView trackList;
    /**
     * Handler created fresh for each play request that needs a bookmark lookup; its result arrives
     * in onBookmarksLoaded.
     */
    private MediaQueryAsyncHandler currentQuery;
/**
 * Handler that browses the playlist's children into pendingTracks; it also serves moves, deletes,
 * favourites and menu lookups. It stays null until startPlaylistQuery first runs, so those
 * operations are skipped before the first load.
 */
private MediaQueryAsyncHandler mediaQuery;
    /**
     * Parameters of the latest bookmark browse, carrying the play action that onBookmarksLoaded
     * reads back from the task.
     */
    private MediaQueryAsyncHandler.QueryParams bookmarkTask;

    private View rootView;
    /**
     * Header row inflated by setupHeader; it is reused across view rebuilds unless a previous list
     * still holds it.
     */
    private View headerView;
    /**
     * Edit/Done toggle in the header; it is only assigned in setupHeader, so setEditMode needs the
     * header to exist first.
     */
    private TextView editButton;

    //area for total playlist duration, and number of entries
    private TextView durationText;
    /**
     * Track-count label that updateTotals fills using formatTrackCount.
     */
    private TextView trackCountText;

    /**
     * Set from the activity in onAttach; updateContentDirectoryListener and startPlaylistQuery
     * fall back to OpenHomeStack when it is still null.
     */
    private UpnpControlPoint upnpController = null;
    /**
     * Loader taken from the activity in onCreateView that receives items to queue on the renderer
     * or to store in a playlist.
     */
    private NowPlayingListLoader nowPlayingController;
    private PlaylistItem playlistItem;         //item representing playlist itself
    private ArrayList<MediaItem> tracks;    //tracks associated with playlist
    /**
     * Edit state restored from saved state in onCreateView and applied to the views in onStart.
     */
    private boolean editMode = false;
    /**
     * Reference to this fragment, assigned in onAttach and used as the target of the dialogs it
     * opens.
     */
    private MediaPlaylistFragment selfFragment;
    /**
     * Parameters of the running playlist browse; reloadTracks cancels this task before starting a
     * new one.
     */
    private MediaQueryAsyncHandler.QueryParams initialTask;

    //Track lists: temporary area for loading children

    private ArrayList<MediaItem> pendingTracks = new ArrayList<>(); //list of tracks while loading
    /**
     * True from reloadTracks until the last page of a browse is handled in onQueryComplete.
     */
    private boolean loadingInProgress = false;
    /**
     * Set when a reload is requested during a load; onQueryComplete runs the reload once the
     * current load has finished.
     */
    private boolean reloadPending = false;
    /**
     * Most recently created popup. Asynchronous menu lookups show a menu only if it is still this
     * one, and onDestroy dismisses and clears it.
     */
    private PopupMenu popupMenu = null;

    /**Listen for change events on playlist container item */
    private void updateContentDirectoryListener(boolean enable) {
        // Controller lookup is lazy here because this can run before onAttach has provided one.
        if (upnpController == null) {
            upnpController = OpenHomeStack.peekInstance().getControlPoint();
        }
        if (upnpController != null && playlistItem != null) {
            // Only items that isLocalService accepts are watched; for any other item the listener
            // is left as it is.
            if (MediaQueryAsyncHandler.isLocalService(playlistItem.getItemId())) {
                Log.d(TAG, "contentDirectoryListener: add " + enable);
                UpnpControlPoint.ServerDevice server = upnpController.getSelectedServer();
                if (server != null) {
                    // A server reporting content-directory version 0 or below is skipped, so no
                    // events are registered for it.
                    if (server.getContentDirectoryVersion() > 0) {
                        ContentDirectoryProxyImpl proxy = server.getContentDirectoryProxy();
                        if (proxy != null) {
                            // With this fragment registered, the proxy calls onEvent, which
                            // reloads the track list; onStop passes false to detach it again.
                            if (enable) {
                                proxy.setEventListener(this);
                            } else {
                                proxy.setEventListener(null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a count of exactly 1 uses the singular string; 0 gives "0 " plus the plural and 12
     * gives "12 " plus the plural.
     */
    private String formatTrackCount(int count) {
        if (count == 1) {
            return "1 " + context.getResources().getString(R.string.misc_track);
        } else {
            return count + " " + context.getResources().getString(R.string.misc_tracks);
        }
    }

    /**
     * Walks up the parent chain and returns the nearest ancestor that is a ParentFragmentWrapper,
     * or null if none exists. For example, if the parent is a plain fragment and the grandparent
     * is a wrapper, the grandparent is returned.
     */
    private ParentFragmentWrapper findHostFragment() {
        Fragment fragment = getParentFragment();
        while (fragment != null) {
            if (fragment instanceof ParentFragmentWrapper) {
                return (ParentFragmentWrapper) fragment;
            } else {
                fragment = fragment.getParentFragment();
            }
        }
        return null;
    }

    /**
     * Entry point for playing the whole playlist. Items not from a local service, or any item when
     * no renderer is selected, go straight to selectAlbumForPlaylist; the second case ends in the
     * play-from-here dialog there. Otherwise a bookmark lookup runs first.
     */
    private void playAlbumFromQuery(String itemId, final MediaQueryAsyncHandler.PlayAction action) {
        if (!MediaQueryAsyncHandler.isLocalService(itemId)) {
            //not from media server - start playback immediately
            selectAlbumForPlaylist(action, null);
            return;
        }
        if (upnpController.getPlayerRenderer() == null) {
            selectAlbumForPlaylist(action, null);
            return;
        }

        // The search term joins item id and server UDN with "#"; item "42" on server "U" gives
        // "42#U".
        String searchTerm = itemId + "#" + upnpController.getServerUdn();
        currentQuery = new MediaQueryAsyncHandler(context, upnpController);
        // Registers this fragment so that the asynchronous bookmark browse reports to
        // onBookmarksLoaded.
        currentQuery.setBookmarkListener(this);

        // When the bookmark cache reports isPlatoDevice, bookmarks are fetched from the server
        // asynchronously. Otherwise they come synchronously from BookmarkManager and the dialog or
        // playback follows at once.
        if (currentQuery.getBookmarkCache().isPlatoDevice()) {
            bookmarkTask = currentQuery.new QueryParams(DEFAULT_FLAG, 0, 0);
            bookmarkTask.setSearchTerm(searchTerm);
            bookmarkTask.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
            // The action travels inside the task because onBookmarksLoaded receives only the task,
            // not the original call's arguments.
            bookmarkTask.setPlayAction(action);
            currentQuery.browseBookmarks(bookmarkTask);
        } else {
            // The local lookup is keyed by server UDN and item id; a null result means no
            // bookmark, so the playlist plays from the start.
            Bookmark item = BookmarkManager.getInstance().findBookmark(upnpController.getServerUdn(), itemId);
            if (item != null) {
                showTrackBookmarkDialog(item, action);
            } else {
                selectAlbumForPlaylist(action, null);
            }
        }
    }

    /**
     * Track counterpart of playAlbumFromQuery. It also skips the bookmark lookup when no track is
     * selected, or when the renderer's best resource for that track is not lossless.
     */
    private void playTrackFromQuery(String itemId, final MediaQueryAsyncHandler.PlayAction action) {
        if (!MediaQueryAsyncHandler.isLocalService(itemId)) {
            //not from media server - start playback immediately
            selectTrackForPlaylist(action, null);
            return;
        }
        // The null checks run before isBestResourceLossless so that neither the renderer nor the
        // selected item is dereferenced while null.
        if (upnpController.getPlayerRenderer() == null || trackAdapter.getSelectedItem() == null || !upnpController.getPlayerRenderer().isBestResourceLossless(trackAdapter.getSelectedItem().getResources())) {
            selectTrackForPlaylist(action, null);
            return;
        }
        String searchTerm = itemId + "#" + upnpController.getServerUdn();
        currentQuery = new MediaQueryAsyncHandler(context, upnpController);
        currentQuery.setBookmarkListener(this);

        if (currentQuery.getBookmarkCache().isPlatoDevice()) {
            bookmarkTask = currentQuery.new QueryParams(DEFAULT_FLAG, 0, 0);
            bookmarkTask.setSearchTerm(searchTerm);
            bookmarkTask.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
            bookmarkTask.setPlayAction(action);
            currentQuery.browseBookmarks(bookmarkTask);
        } else {
            // A found bookmark is offered through the track dialog; without one, the selected
            // track plays directly.
            Bookmark item = BookmarkManager.getInstance().findBookmark(upnpController.getServerUdn(), itemId);
            if (item != null) {
                showTrackBookmarkDialog(item, action);
            } else {
                selectTrackForPlaylist(action, null);
            }
        }
    }

    /**
     * Needs playlistItem to be non-null. Each call creates a new handler bound to pendingTracks
     * and to the playlist's service key, then starts an exact-match browse. Its pages arrive in
     * onQueryComplete.
     */
    private void startPlaylistQuery() {
        if (upnpController == null) {
            upnpController = OpenHomeStack.peekInstance().getControlPoint();
        }
        mediaQuery = new MediaQueryAsyncHandler(context, pendingTracks, MediaQueryAsyncHandler.getServiceKey(playlistItem.getItemId()));
        mediaQuery.setStatusListener(this);
        initialTask = mediaQuery.new QueryParams(DEFAULT_FLAG, 0, 0);
        initialTask.setSearchTerm(playlistItem.getItemId());
        initialTask.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
        // The same initialTask object is passed back to browseSimilar by onQueryComplete for each
        // following page.
        mediaQuery.browseSimilar(initialTask);
    }

    /**
     * Creates the fragment with empty arguments; playlistItem then stays null, so onCreateView
     * builds no header.
     */
    public static MediaPlaylistFragment newInstance() {
        MediaPlaylistFragment fragment = new MediaPlaylistFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Usual constructor: the playlist travels as a serializable argument so it survives fragment
     * re-creation.
     */
    public static MediaPlaylistFragment newInstanceFor(PlaylistItem playlistItem) {
        MediaPlaylistFragment fragment = new MediaPlaylistFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PLAYLIST_ITEM_KEY, playlistItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Opens the selection dialog in album mode, titled with the given string. The fragment is set
     * as target so the chosen action comes back here.
     */
    private void showAlbumOptionsDialog(String albumTitle) {
        MediaSelectDialogFragment dialog = MediaSelectDialogFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("dlgTitle", albumTitle);
        bundle.putBoolean("albumOption", true);
        dialog.setArguments(bundle);
        dialog.setTargetFragment(selfFragment, 0);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Same dialog in play-from-here mode; it is also shown as a fallback when no renderer is
     * selected.
     */
    private void showPlayFromHereDialog(String albumTitle) {
        MediaSelectDialogFragment dialog = MediaSelectDialogFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("dlgTitle", albumTitle);
        bundle.putBoolean("playFromHere", true);
        dialog.setArguments(bundle);
        dialog.setTargetFragment(selfFragment, 0);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * If a load is running, the request is only recorded and onQueryComplete replays it after the
     * last page. Otherwise the previous browse is cancelled, the list is emptied (so the empty
     * view with its loading text shows), and a new query starts.
     */
    private void reloadTracks() {
        if (loadingInProgress) {
            reloadPending = true;
            return;
        } else {
            loadingInProgress = true;
            reloadPending = false;
        }
        // Cancelling first stops pages of the old browse from landing in pendingTracks alongside
        // the new results.
        if (mediaQuery != null && initialTask != null) {
            mediaQuery.cancelQuery(initialTask);
        }
        if (tracks != null) {
            tracks.clear();
            if (trackAdapter != null) {
                trackAdapter.notifyDataSetChanged();
            }
        }
        startPlaylistQuery();
    }

    /**
     * List positions include the header at 0, so a valid selection runs from 1 to the adapter
     * count. With 10 tracks, selections 1 to 10 are accepted; 0 and 11 are ignored.
     */
    private void scrollToSelected() {
        if (trackAdapter != null && trackList != null) {
            int count = trackAdapter.getCount();
            int selected = trackAdapter.getSelectedPosition();
            Log.v(TAG, "scrollToSelected: Selected: " + selected + " total: " + count);
            if (selected > 0 && selected <= count) {
                trackAdapter.selectItem(trackList, selected);
                // Selecting the first track scrolls to position 0 rather than 1, so the header
                // stays in view; a selection of 5 scrolls to 5.
                if (selected == 1) {
                    selected = 0;
                }
                trackList.setSelection(selected);
            }
        }
    }

    /**
     * Queues or stores the whole playlist. A null playlistId sends it to the current renderer with
     * the given action; otherwise it is added to the named playlist through a
     * NowPlayingSearchQuery.
     */
    private void selectAlbumForPlaylist(MediaQueryAsyncHandler.PlayAction action, String playlistId) {
        // An item without a first URI has its own entries re-applied before it is loaded.
        if (playlistItem.getFirstUri() == null) {
            playlistItem.setEntries(playlistItem.getEntries());
        }
        Log.v(TAG, "selectionAlbumForPlaylist: " + action + " album: " + playlistItem.getItemId());
        if (playlistId == null) {
            UpnpControlPoint.RendererDevice rendererDevice = upnpController.getPlayerRenderer();
            if (rendererDevice != null) {
                PlayQueueInsertHandler handler = new PlayQueueInsertHandler(rendererDevice, action);
                nowPlayingController.loadItem(playlistItem, handler);

                // Only immediate-play actions switch to the Now Playing tab; other queue actions
                // keep this view on screen.
                if (action == MediaQueryAsyncHandler.PlayAction.PLAYNOW || action == MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE) {
                    //show NowPlaying tab
                    activity.showNowPlayingTab();
                }
            } else {
                Log.v(TAG, "No renderer selected..!");
                // Without a renderer, the play-from-here dialog is shown and the method returns
                // early, so albumOption is not reset on this path.
                showPlayFromHereDialog(playlistItem.getParentId());
                return;
            }
        } else {
            //otherwise, add to playlist - get info and save it...
            MediaQueryTask task = new NowPlayingSearchQuery(playlistId);
            // Progress may be reported off the UI thread, hence the runOnUiThread hop. A nonzero
            // errorState shows the playlist-full dialog; zero shows a success toast.
            task.setProgressListener(new MediaQueryTask.ProgressListener() {
                @Override
                public void onProgress(final int errorState) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (errorState != 0) {
                                MessageDialog dialog = MessageDialog.newInstance();
                                Bundle bundle = new Bundle();
                                bundle.putString("dlgTitle", activity.getString(R.string.mediaSelectDialog_playlist));
                                bundle.putString("dlgMessage", activity.getString(R.string.playlistMgr_full));
                                dialog.setArguments(bundle);
                                dialog.show(activity.getSupportFragmentManager(), "playlistFullDialog");
                            } else {
                                Toast.makeText(context, R.string.playlistMgr_success, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });

            nowPlayingController.loadItem(playlistItem, task);
        }
        // Clearing the shared flag makes later bookmark results take the track path unless a
        // header action sets it again.
        MediaSelectDialogFragment.albumOption = false;
    }

    /**
     * Queues or stores the selected track and needs a non-null selection. PLAYFROMHERE queues the
     * selected track and every entry after it; other actions queue only the selected track.
     */
    private void selectTrackForPlaylist(MediaQueryAsyncHandler.PlayAction action, String playlistId) {
        MediaItem track = trackAdapter.getSelectedItem();
        // A track without a first URI gets the playlist's entries.
        if (track.getFirstUri() == null) {
            track.setEntries(playlistItem.getEntries());
        }
        Log.v(TAG, "selectionForPlaylist: " + action + " track: " + track.getItemId());
        if (playlistId == null) {
            UpnpControlPoint.RendererDevice rendererDevice = upnpController.getPlayerRenderer();
            if (rendererDevice != null) {
                PlayQueueInsertHandler handler = new PlayQueueInsertHandler(rendererDevice, action);
                if (action == MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE) {
                    //load tracks below
                    ArrayList<MediaItem> loadItems = new ArrayList<>();
                    boolean found = false;
                    // Collects entries from the first one whose item id equals (==) the selected
                    // track's id to the end. For A, B, C, D with C selected, this gives C, D.
                    for (MediaItem item : tracks) {
                        if (track.getItemId() == item.getItemId()) {
                            found = true;
                        }
                        if (found) loadItems.add(item);
                    }
                    // If nothing matched, nothing is queued, although the Now Playing tab is still
                    // shown below.
                    if (!loadItems.isEmpty()) {
                        nowPlayingController.notifyLoaded(loadItems, handler);
                    }
                } else {
                    nowPlayingController.loadItem(track, handler);
                }

                if (action == MediaQueryAsyncHandler.PlayAction.PLAYNOW || action == MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE) {
                    //show NowPlaying tab
                    activity.showNowPlayingTab();
                }
            } else {
                Log.v(TAG, "No renderer selected..!");
                showPlayFromHereDialog(track.getParentId());
            }
        } else {
            //otherwise, add to playlist - get info and save it...
            MediaQueryTask task = new NowPlayingSearchQuery(playlistId);
            task.setProgressListener(new MediaQueryTask.ProgressListener() {
                @Override
                public void onProgress(final int errorState) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (errorState != 0) {
                                MessageDialog dialog = MessageDialog.newInstance();
                                Bundle bundle = new Bundle();
                                bundle.putString("dlgTitle", activity.getString(R.string.mediaSelectDialog_playlist));
                                bundle.putString("dlgMessage", activity.getString(R.string.playlistMgr_full));
                                dialog.setArguments(bundle);
                                dialog.show(activity.getSupportFragmentManager(), "playlistFullDialog");
                            } else {
                                Toast.makeText(context, R.string.playlistMgr_success, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            nowPlayingController.loadItem(track, task);
        }
    }

    /**
     * Edit mode shows the per-row more buttons, labels the toggle Done, enables dragging and
     * switches to a selector without highlight; leaving it reverses all four.
     */
    private void setEditMode(boolean enable) {
        if (enable) {
            trackAdapter.setShowMoreButtons(true);
            editButton.setText(R.string.PlayList_done);
            trackList.setDragEnabled(true);
            trackList.setSelector(R.drawable.no_list_selector);
        } else {
            trackAdapter.setShowMoreButtons(false);
            editButton.setText(R.string.PlayList_edit);
            trackList.setDragEnabled(false);
            trackList.setSelector(R.drawable.list_selector);
        }
    }

    /**
     * Fills the header with title, artwork, totals labels and click handlers, then attaches it to
     * the list before the adapter. It also prepares the empty view that stays visible while no
     * tracks are loaded.
     */
    private void setupHeader(String title, String albumArtUri) {
        // The header is inflated once and reused unless an older list still holds it; its
        // listeners and texts are set again on every call.
        if (headerView == null || headerView.getParent() != null) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            headerView = layoutInflater.inflate(R.layout.media_view_playlist_list_header, null);
        }
        ImageView moreBtn = (ImageView)headerView.findViewById(R.id.mediaView_more);
        // The header's more button opens the playlist-level popup menu.
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlbumMenu(view);
            }
        });
        TextView playAll = (TextView)headerView.findViewById(R.id.mediaView_playAll);
        playAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before onOperationFinished so the bookmark callback takes the album branch.
                MediaSelectDialogFragment.albumOption = true;
                onOperationFinished(MediaQueryAsyncHandler.PlayAction.PLAYNOW);
            }
        });

        //total duration and #tracks from the query
        durationText = (TextView)headerView.findViewById(R.id.mediaView_totalDuration);
        // These two labels are filled by updateTotals once loading has finished.
        trackCountText = (TextView)headerView.findViewById(R.id.mediaView_numTracks);

        //show playlist name and generic album artwork in header
        TextView playlistName = (TextView)headerView.findViewById(R.id.mediaView_playlistName);
        ImageView albumImg = (ImageView)headerView.findViewById(R.id.mediaView_playlistImg);
        // Tapping the artwork does the same as Play all.
        albumImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaSelectDialogFragment.albumOption = true;
                onOperationFinished(MediaQueryAsyncHandler.PlayAction.PLAYNOW);
            }
        });
        // A long press on the artwork offers the album options dialog instead of playing at once.
        albumImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showAlbumOptionsDialog(playlistItem.getParentId());
                return true;
            }
        });
        headerView.findViewById(R.id.div0).setVisibility(View.VISIBLE);
        playlistName.setText(title);
        // Lets long playlist names scroll inside the label.
        playlistName.setMovementMethod(ScrollingMovementMethod.getInstance());
        ImageLoader.load(albumImg, albumArtUri, R.drawable.album);

        // Added as non-selectable and before setAdapter, so the header holds list position 0 and
        // every track's list position is one higher than its index in tracks.
        trackList.addHeaderView(headerView, null, false);
        trackList.setAdapter(trackAdapter);

        // The empty view reuses the header layout ids; its more and play-all controls are hidden
        // and its status text reads loading while the list is empty.
        View emptyView = rootView.findViewById(R.id.mediaView_empty_view);
        TextView errorText = (TextView)emptyView.findViewById(R.id.mediaView_playlistName);
        errorText.setText(title);
        emptyView.findViewById(R.id.mediaView_more).setVisibility(View.GONE);
        emptyView.findViewById(R.id.mediaView_playAll).setVisibility(View.GONE);
        ImageView img = (ImageView)emptyView.findViewById(R.id.mediaView_playlistImg);
        ImageLoader.load(img, albumArtUri, R.drawable.playlist);
        TextView errorState = (TextView)emptyView.findViewById(R.id.mediaView_error);
        errorState.setText(R.string.mediaView_loading);
        trackList.setEmptyView(emptyView);

        editButton = (TextView)headerView.findViewById(R.id.mediaView_edit);
        // The edit toggle is made visible and wired only for editable playlists; it flips edit
        // mode based on the adapter's current state.
        if (playlistItem.isEditable()) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEditMode(!trackAdapter.isShowMoreButtons());
                }
            });
        }

    }

    /**
     * Builds the list and adapter and wires taps, long presses, per-row menus, drag-to-move and
     * remove. Server changes go through mediaQuery, while the local list is updated straight away.
     */
    private void setupListView(View view) {
        trackList = (DragSortListView) view.findViewById(R.id.mediaView_trackList);
        trackList.setFastScrollEnabled(true);
        trackList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        trackAdapter = new MediaPlaylistAdapter(view.getContext(), tracks, DEFAULT_FLAG);
        trackAdapter.setShowMoreButtons(false);
        // A row's more button selects that row first, because showTrackMenu reads its target from
        // the adapter selection.
        trackAdapter.setOnItemMoreClickListener(new MediaPlaylistAdapter.OnItemMoreClickListener() {
            @Override
            public void onMoreClick(View view, int position) {
                Log.v(TAG, "Popup at position " + position);
                trackAdapter.selectItem(trackList, position);
                showTrackMenu(view);
            }
        });
        // A tap selects the row and plays it through applyAction, which runs the bookmark check
        // before queuing.
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v(TAG, "Select for position " + position);
                trackAdapter.selectItem(trackList, position);
                applyAction(MediaQueryAsyncHandler.PlayAction.PLAYNOW);
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                //Header is position 0! - ignore here
                if (position == 0) {
                    return true;
                }
                Log.v(TAG, "Long click for position " + position);
                trackAdapter.selectItem(trackList, position);
                // getItemAtPosition takes the header offset into account, so this returns the
                // track under the finger.
                MediaItem target = (MediaItem) trackList.getItemAtPosition(position);
                showPlayFromHereDialog(target.getParentId());
                return true;
            }
        });
        // Asks the server to move one entry, then moves it in the adapter, whatever the server's
        // result. The server callbacks only log. Totals are not updated because a move changes
        // neither duration nor count.
        trackList.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                final MediaItem item = trackAdapter.getItem(from);
                if (mediaQuery != null) {
                    QueryItem queryItem = new QueryItem();
                    // The entry is identified by its old index, labelled with its title, or with
                    // its item id when there is no title.
                    queryItem.count = from;
                    if (tracks.get(from).getTitle() != null) {
                        queryItem.label = tracks.get(from).getTitle();
                    } else {
                        queryItem.label = tracks.get(from).getItemId();
                    }
                    ArrayList<QueryItem> queryList = new ArrayList<>();
                    queryList.add(queryItem);

                    mediaQuery.movePlaylistItems(playlistItem.getItemId(), queryList,  to, new QueryCallback() {
                        @Override
                        public void onResult(String result) {
                            Log.i(TAG, "movePlaylistItems: success " + result);
                        }

                        @Override
                        public void onError(int errorCode, String errorDescription) {
                            Log.i(TAG, "movePlaylistItems: error " + errorCode + " " + errorDescription);
                        }
                    });
                }
                int fromAdj;
                int toAdj;
                // The item is inserted at its new spot before the old copy is removed, so one
                // index is shifted. From 2 to 5: insert at 6, then remove 2, leaving the item at
                // 5. From 5 to 2: insert at 2, then remove the old copy now at 6. When from equals
                // to, the list is left unchanged.
                if (to > from) {
                    fromAdj = from;
                    toAdj = to + 1;
                } else {
                    fromAdj = from + 1;
                    toAdj = to;
                }
                Log.v(TAG, "drop: from " + from + ", to " + to + ", fromAdj " + fromAdj + ", toAdj " + toAdj);
                trackAdapter.addItem(toAdj, item);
                trackAdapter.removeItem(fromAdj);
                trackAdapter.notifyDataSetChanged();
            }
        });
        // Deletes one entry on the server and removes it from the adapter at once.
        trackList.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int position) {
                Log.v(TAG, "Item " + position + " removed");
                if (mediaQuery != null) {
                    QueryItem queryItem = new QueryItem();
                    queryItem.count = position;
                    if (tracks.get(position).getTitle() != null) {
                        queryItem.label = tracks.get(position).getTitle();
                    } else {
                        queryItem.label = tracks.get(position).getItemId();
                    }
                    ArrayList<QueryItem> queryItems = new ArrayList<>();
                    queryItems.add(queryItem);
                    mediaQuery.deletePlaylistItems(playlistItem.getItemId(), queryItems, new QueryCallback() {
                        @Override
                        public void onResult(String result) {
                            Log.i(TAG, "deletePlaylistItems: success " + result);
                            // The delete callback may run off the UI thread; totals are recomputed
                            // on it only after the server confirms.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTotals();
                                }
                            });
                        }

                        @Override
                        public void onError(int errorCode, String errorDescription) {
                            Log.i(TAG, "deletePlaylistItems: error " + errorCode + " " + errorDescription);
                        }
                    });
                }
                trackAdapter.removeItem(position);
                trackAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Asks whether to resume the whole playlist from a bookmark. Starting from the beginning plays
     * immediately and then has saveBookmark remove the bookmark on the server. Resuming attaches
     * the bookmark to playlistItem before playing.
     */
    private void showAlbumBookmarkDialog(final Bookmark item, final MediaQueryAsyncHandler.PlayAction playAction) {
        Log.d(TAG, "Bookmark found for item " + playlistItem.getItemId());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String positive = getString(R.string.bookmark_available_dialog_playfrombeginning);
        String negative = getString(R.string.bookmark_available_dialog_playfrombookmark);
        builder.setTitle(R.string.bookmark_available_dialog_title)
                .setMessage(R.string.bookmark_available_dialog_msg)
                .setCancelable(false)
                .setPositiveButton(positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                //play resource from beginning - no need to set bookmark
                                selectAlbumForPlaylist(playAction, null);
                                // The bookmark is removed against the selected track's resource;
                                // with no selection, saveBookmark does nothing.
                                saveBookmark(item, trackAdapter.getSelectedItem());
                            }
                        })
                .setNegativeButton(negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                //seek to track bookmark (resume) then play
                                playlistItem.setBookmark(item);
                                selectAlbumForPlaylist(playAction, null);
                            }
                        });
        Dialog dialog = builder.create();
        // The later setCancelable(true) overrides the builder's false, so Back dismisses the
        // dialog without playing anything.
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissal by either button or Back clears the list's checked row and redraws it.
                trackList.clearChoices();
                trackAdapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    /**
     * Opens artist details only when no artist detail fragment is already at that container id.
     * The fragment is pushed on the nearest host's back stack, labelled with the artist item's
     * parent id; with no host, nothing happens.
     */
    private void showArtist(ArtistItem item) {
        MediaArtistDetailFragment artistDetailFragment = (MediaArtistDetailFragment)getFragmentManager().findFragmentById(R.id.mediaViewArtistDetail);
        if (artistDetailFragment == null) {
            ParentFragmentWrapper parentFragment = findHostFragment();
            if (parentFragment != null) {
                parentFragment.addChildFragmentToBackStack(MediaArtistDetailFragment.newInstanceForArtist(item),
                        item.getParentId());
            }
        }
    }

    /**
     * Track version of the bookmark prompt: starting over plays the selected track and removes the
     * bookmark, while resuming attaches the bookmark to the selected track before playing.
     */
    private void showTrackBookmarkDialog(final Bookmark item, final MediaQueryAsyncHandler.PlayAction playAction) {
        Log.d(TAG, "Bookmark found for item " + trackAdapter.getSelectedItem().getItemId());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String positive = getString(R.string.bookmark_available_dialog_playfrombeginning);
        String negative = getString(R.string.bookmark_available_dialog_playfrombookmark);
        builder.setTitle(R.string.bookmark_available_dialog_title)
                .setMessage(R.string.bookmark_available_dialog_msg)
                .setCancelable(false)
                .setPositiveButton(positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                //play resource from beginning - no need to set bookmark
                                selectTrackForPlaylist(playAction, null);
                                saveBookmark(item, trackAdapter.getSelectedItem());
                            }
                        })
                .setNegativeButton(negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                //seek to track bookmark (resume) then play
                                trackAdapter.getSelectedItem().setBookmark(item);
                                selectTrackForPlaylist(playAction, null);
                            }
                        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                trackList.clearChoices();
                trackAdapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    /**
     * Channel counterpart of showArtist, with the same duplicate check and host lookup.
     */
    private void showChannel(ChannelItem channel) {
        MediaChannelDetailFragment channelDetailFragment = (MediaChannelDetailFragment)getFragmentManager().findFragmentById(R.id.mediaViewChannelDetail);
        if (channelDetailFragment == null) {
            ParentFragmentWrapper parentFragment = findHostFragment();
            if (parentFragment != null) {
                parentFragment.addChildFragmentToBackStack(MediaChannelDetailFragment.newInstance(channel),
                        channel.getParentId());
            }
        }
    }

    /**
     * Builds the playlist-level popup but does not show it right away. It is shown only after
     * mediaQuery returns which entries apply, so with no mediaQuery the menu never appears.
     */
    private void showAlbumMenu(View anchorView) {
        final UpnpControlPoint.ServerDevice selectedServer = upnpController.getSelectedServer();

        final PopupMenu menu = new PopupMenu(context, anchorView);
        menu.inflate(R.menu.media_item_context);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mediaitem_playMenu:
                        showAlbumOptionsDialog(playlistItem.getParentId());
                        return true;
                    // The favourite cases fire the request and fall through to return false; a
                    // success toast appears on the UI thread and errors are ignored.
                    case R.id.mediaitem_deleteFavourite:
                        if (mediaQuery != null) {
                            mediaQuery.removeFavourite(playlistItem, new QueryCallback() {
                                @Override
                                public void onResult(String result) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.removed_from_favourites, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorCode, String errorDescription) {
                                    //do nothing for now..
                                }
                            });
                        }
                        break;

                    case R.id.mediaitem_addFavourite:
                        if (mediaQuery != null) {
                            mediaQuery.addFavourite(playlistItem, new QueryCallback() {
                                @Override
                                public void onResult(String result) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.added_to_favourites, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorCode, String errorDescription) {
                                    //do nothing for now..
                                }
                            });
                        }
                        break;
                    case R.id.mediaitem_addToPlaylist:
                        // An empty service key and the playlist's own service key open the same
                        // picker for two different playlist scopes; the choice returns in
                        // onPlaylistChosen.
                        PlaylistSelectDialog dialog = PlaylistSelectDialog.newInstance("", playlistItem);
                        dialog.setTargetFragment(MediaPlaylistFragment.this, 0);
                        dialog.show(getFragmentManager(), "playlistSelectDialog");
                        return true;
                    case R.id.mediaitem_addToServicePlaylist:
                        PlaylistSelectDialog serviceDialog = PlaylistSelectDialog.newInstance(MediaQueryAsyncHandler.getServiceKey(playlistItem.getItemId()), playlistItem);
                        serviceDialog.setTargetFragment(MediaPlaylistFragment.this, 0);
                        serviceDialog.show(getFragmentManager(), "playlistSelectDialog");
                        return true;
                    case R.id.mediaitem_exportAs:
                        ExportAsDialog exportAsDialog = ExportAsDialog.newInstance(playlistItem);
                        exportAsDialog.setTargetFragment(selfFragment, 0);
                        exportAsDialog.show(getFragmentManager(), "exportAsDialog");
                        return true;
                    case R.id.mediaitem_download:
                        ((MainActivity)getActivity()).downloadItem(playlistItem);
                        return true;
                    case R.id.mediaitem_delete:
                        // The delete dialog targets this fragment, whose deleteItem performs the
                        // removal.
                        DeleteDialogFragment ddf = DeleteDialogFragment.newInstance(playlistItem);
                        ddf.setTargetFragment(selfFragment, 0);
                        ddf.show(getFragmentManager(), null);
                        return true;
                }
                return false;
            }
        });
        popupMenu = menu;
        if (mediaQuery != null) {
            final Menu contextMenu = menu.getMenu();
            mediaQuery.getMenuItems(playlistItem, new SparseResultListener() {
                @Override
                public void onSparseResult(SparseArray<String> resource) {
                    // Another menu may have been opened, or the fragment destroyed, before the
                    // lookup returns; a stale menu is never shown.
                    if (menu.equals(popupMenu)) {
                        MediaMenuHelper.applyMenuVisibility(contextMenu, resource);
                        menu.show();
                    }
                }
            });
        }
    }

    /**
     * Track-level popup whose target is captured when the menu is built, so later selection
     * changes do not alter what its entries act on. It is shown once mediaQuery returns the
     * visible entries.
     */
    private void showTrackMenu(View anchorView) {
        UpnpControlPoint.ServerDevice server = upnpController.getSelectedServer();
        final PopupMenu menu = new PopupMenu(context, anchorView);
        final MediaItem target = trackAdapter.getSelectedItem();

        menu.inflate(R.menu.media_item_context);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mediaitem_playMenu:
                        showPlayFromHereDialog(target.getParentId());
                        return true;
                    case R.id.mediaitem_deleteFavourite:
                        if (mediaQuery != null) {
                            mediaQuery.removeFavourite(target, new QueryCallback() {
                                @Override
                                public void onResult(String result) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.removed_from_favourites, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorCode, String errorDescription) {
                                    //do nothing for now..
                                }
                            });
                        }
                        break;

                    case R.id.mediaitem_addFavourite:
                        if (mediaQuery != null) {
                            mediaQuery.addFavourite(target, new QueryCallback() {
                                @Override
                                public void onResult(String result) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.added_to_favourites, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorCode, String errorDescription) {
                                    //do nothing for now..
                                }
                            });
                        }
                        break;
                    case R.id.mediaitem_addToPlaylist:
                        PlaylistSelectDialog dialog = PlaylistSelectDialog.newInstance("", target);
                        dialog.setTargetFragment(MediaPlaylistFragment.this, 0);
                        dialog.show(getFragmentManager(), "playlistSelectDialog");
                        return true;
                    case R.id.mediaitem_addToServicePlaylist:
                        PlaylistSelectDialog serviceDialog = PlaylistSelectDialog.newInstance(MediaQueryAsyncHandler.getServiceKey(target.getItemId()), target);
                        serviceDialog.setTargetFragment(MediaPlaylistFragment.this, 0);
                        serviceDialog.show(getFragmentManager(), "playlistSelectDialog");
                        return true;
                    case R.id.mediaitem_exportAs:
                        ExportAsDialog exportAsDialog = ExportAsDialog.newInstance(target);
                        exportAsDialog.setTargetFragment(selfFragment, 0);
                        exportAsDialog.show(getFragmentManager(), "exportAsDialog");
                        return true;
                    case R.id.mediaitem_download:
                        ((MainActivity)getActivity()).downloadItem(target);
                        return true;
                    case R.id.mediaitem_delete:
                        DeleteDialogFragment ddf = DeleteDialogFragment.newInstance(target);
                        ddf.setTargetFragment(selfFragment, 0);
                        ddf.show(getFragmentManager(), null);
                        return true;
                    case R.id.mediaitem_edit:
                        // Metadata editing is opened for this track inside the playlist's context.
                        editTrackMetadata(target.getItemId());
                        return true;
                    case R.id.mediaitem_showMetadata:
                        if (target instanceof TrackItem) {
                            // Only TrackItem targets show metadata: their DIDL text is wrapped in
                            // a Channel so the info dialog can display it.
                            String data = ContentDirectoryProvider.trackDidl((TrackItem) target);
                            Channel channelItem = new Channel("", data, 0);
                            NowPlayingInfoDialog infoDialog =  NowPlayingInfoDialog.newInstance(null, channelItem);
                            infoDialog.show(getFragmentManager(), null);
                        }
                        return true;
                    case R.id.mediaitem_showArtist:
                        // The subtitle serves as the artist or channel id. The display name
                        // depends on the item type; types other than album, track or video give no
                        // name, and then nothing opens.
                        if (target.getSubtitle() != null) {
                            String name = null;
                            if (target.getType() == MediaItem.MediaItemType.MEDIA_ITEM_ALBUM) {
                                name = ((AlbumItem)target).getArtistName();
                            } else if (target.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK) {
                                name = ((TrackItem)target).getDisplayTitle();
                            } else if (target.getType() == MediaItem.MediaItemType.MEDIA_ITEM_VIDEO) {
                                name = ((VideoItem)target).getDisplayTitle();
                            }
                            if (name != null) {
                                ArtistItem artist;
                                ChannelItem channel;
                                // A subtitle starting with "youtube" opens channel details; any
                                // other subtitle opens artist details.
                                if (target.getSubtitle() != null && target.getSubtitle().startsWith("youtube")) {
                                    channel = new ChannelItem(target.getSubtitle(), name, null, 0);
                                    showChannel(channel);
                                } else {
                                    artist = new ArtistItem(target.getSubtitle(), name, null, 0, 0, null);
                                    showArtist(artist);
                                }
                            }
                        }
                        return true;
                    case R.id.mediaitem_showTrackdata:
                        Log.v(TAG, "showTrackData: " + target.getType());
                        if (target.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK ) {
                            TrackItem track = ((TrackItem)target);
                            Log.v(TAG, "showTrackInfo: " + track.getDisplayTitle() + " : " + track.getParentId());
                            //show track info dialog
                            NowPlayTrackInfoDialog infoDialog = new NowPlayTrackInfoDialog(getContext(), MediaPlaylistFragment.this, track);
                        }
                        return true;
                }
                return false;
            }
        });
        popupMenu = menu;
        if (mediaQuery != null) {
            final Menu contextMenu = menu.getMenu();
            mediaQuery.getMenuItems(target, new SparseResultListener() {
                @Override
                public void onSparseResult(SparseArray<String> resource) {
                    // For tracks, the track-data entry is added to the returned map before
                    // visibility is applied.
                    if (target.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK) {
                        resource.put(R.id.mediaitem_showTrackdata, null);
                    }
                    if (menu.equals(popupMenu)) {
                        MediaMenuHelper.applyMenuVisibility(contextMenu, resource);
                        menu.show();
                    }
                }
            });
        }
    }

    /**
     * Opens the metadata editor for an album with trackId left null. It is pushed only when the
     * direct parent is a ParentFragmentWrapper, unlike findHostFragment, which searches further
     * up.
     */
    private void editAlbumMetadata(AlbumItem album) {
        Fragment fragment = new MetadataEditFragment();
        Bundle args = new Bundle();
        args.putInt("MediaBreadCrumbs_FragmentType", TabsPagerAdapter.FragmentType.METADATAEDIT.getValue());
        args.putString("albumId", album.getItemId());
        args.putString("albumArtwork", album.getFirstUri());
        args.putString("trackId", null);
        fragment.setArguments(args);
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof ParentFragmentWrapper) {
            String label = getString(R.string.mediaSelectDialog_edit) + " " + getString(R.string.album);
            ((ParentFragmentWrapper)parent).addChildFragmentToBackStack(fragment, label);
        }
    }

    /**
     * Opens the metadata editor for one track, passing the playlist's id and first URI as the
     * album id and artwork; it uses the same direct-parent rule as editAlbumMetadata.
     */
    private void editTrackMetadata(String trackId) {
        Fragment fragment = new MetadataEditFragment();
        Bundle args = new Bundle();
        args.putInt("MediaBreadCrumbs_FragmentType", TabsPagerAdapter.FragmentType.METADATAEDIT.getValue());
        args.putString("albumId", playlistItem.getItemId());
        args.putString("albumArtwork", playlistItem.getFirstUri());
        args.putString("trackId", trackId);
        fragment.setArguments(args);
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof ParentFragmentWrapper) {
            String label = getString(R.string.mediaSelectDialog_edit) + " " + getString(R.string.track);
            ((ParentFragmentWrapper)parent).addChildFragmentToBackStack(fragment, label);
        }
    }


    /**Calculate playlist totals from tracks */
    private void updateTotals() {
        // Only TrackItem and VideoItem entries add duration, but every entry counts toward the
        // total. Tracks of 180 and 240 plus one other item give formatTime(420) and "3 " with the
        // plural string.
        int duration = 0;
        for (MediaItem item : tracks) {
            if (item instanceof TrackItem) {
                duration += ((TrackItem)item).getDuration();
            } else if (item instanceof VideoItem) {
                duration += ((VideoItem)item).getDuration();
            }
        }
        durationText.setText(TimeUtils.formatTime(duration));
        trackCountText.setText(formatTrackCount(tracks.size()));
    }

    /**
     * Called with the result of browseBookmarks from either play path; the action comes from the
     * task built there.
     */
    @Override
    public void onBookmarksLoaded(MediaQueryAsyncHandler service, MediaQueryAsyncHandler.QueryParams task, Collection<Bookmark> items) {
        MediaQueryAsyncHandler.PlayAction playAction = task.getPlayAction();
        if (items != null && !items.isEmpty()) {
            Bookmark target = items.iterator().next();
            // MediaSelectDialogFragment.albumOption is a static flag shared by every instance. It picks
            // between the whole-playlist and single-track paths once the asynchronous bookmark
            // lookup returns. Only the first bookmark returned is offered.
            if (MediaSelectDialogFragment.albumOption) {
                showAlbumBookmarkDialog(target, playAction);
            } else {
                showTrackBookmarkDialog(target, playAction);
            }
        } else {
            // With no bookmarks, playback starts directly on the same path the shared flag
            // selects.
            if (MediaSelectDialogFragment.albumOption) {
                Log.d(TAG, "No bookmarks for item " + playlistItem.getItemId());
                selectAlbumForPlaylist(playAction, null);
            } else {
                // The track path needs a selected track; applyAction and playTrackFromQuery only
                // reach here when one exists.
                Log.d(TAG, "No bookmarks for item " + trackAdapter.getSelectedItem().getItemId());
                selectTrackForPlaylist(playAction, null);
            }
        }
    }

    /**
     * Exports the chosen item using the selected server's UDN as the service id; a null item is
     * ignored.
     */
    @Override
    public void onExportFormatSelected(String targetFormat, MediaItem mediaItem) {
        String serviceId = upnpController.getSelectedServer().getUdn();
        if (mediaItem != null)  {
            activity.exportItem(serviceId, mediaItem, targetFormat);
        }
    }

    /**
     * Removes the bookmark resource on the server found from the item's resource name. It runs on
     * a new thread so the call stays off the UI thread, and does nothing if the item, the bookmark
     * or its id is null.
     */
    protected void saveBookmark(final Bookmark bookmark, final MediaItem playItem) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (playItem != null && bookmark != null && bookmark.getBookmarkId() != null) {
                    TimeUtils.findServer(playItem.getResourceName()).getContentDirectoryProxy().syncDeleteResource(bookmark.getBookmarkId());
                }
            }
        }).start();
    }

    /**
     * Called back by the delete dialog. The request runs on a new thread; on success the view
     * backs out because its item is gone, and on failure a toast reports the error.
     */
    @Override
    public void deleteItem(final MediaItem item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (item != null && item.getItemId() != null) {
                    if (mediaQuery != null) {
                        mediaQuery.deleteItem(item, new QueryCallback() {
                            @Override
                            public void onResult(String result) {
                                Log.d(TAG, item.getParentId() + " deleted");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.onBackPressed();
                                    }
                                });
                            }

                            @Override
                            public void onError(final int errorCode, String errorDescription) {
                                Log.d(TAG, "Error deleting " + item.getParentId());
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Codes 501 and 714 share the generic delete error, 715
                                        // and 999 show the two PIN-code messages, and any other
                                        // code reports that deletion is not supported.
                                        switch (errorCode) {
                                            case 501:
                                            case 714:
                                                Toast.makeText(activity, R.string.delete_error, Toast.LENGTH_LONG).show();
                                                break;
                                            case 715:
                                                Toast.makeText(activity, R.string.delete_pincode_required, Toast.LENGTH_LONG).show();
                                                break;
                                            case 999:
                                                Toast.makeText(activity, R.string.delete_failed_pincode, Toast.LENGTH_LONG).show();
                                                break;
                                            default:
                                                //fall back to show not supported
                                                Toast.makeText(activity, R.string.delete_not_supported, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * A null playlist id means no playlist was chosen. A PlaylistItem is stored whole; any other
     * item takes the track path, which stores the adapter's current selection rather than
     * mediaItem.
     */
    @Override
    public void onPlaylistChosen(String targetServiceId, MediaItem mediaItem) {
        if (targetServiceId != null) {
            //add current selection to playlist
            Log.d(TAG, "onPlaylistSelected: playlistId " + targetServiceId);
            if (mediaItem instanceof PlaylistItem) {
                selectAlbumForPlaylist(MediaQueryAsyncHandler.PlayAction.ADDTOPLAYLIST, targetServiceId);
            } else  {
                selectTrackForPlaylist(MediaQueryAsyncHandler.PlayAction.ADDTOPLAYLIST, targetServiceId);
            }
        }
    }

    /**
     * Handles one page of the playlist browse on the UI thread. An empty result means the playlist
     * was not found: a toast shows and the view backs out. Otherwise the page is appended to
     * tracks and pendingTracks is emptied for the next page.
     */
    @Override
    public void onQueryComplete(final MediaQueryAsyncHandler service, final MediaQueryAsyncHandler.QueryParams task, long elapsed) {
        // Results arriving before onAttach are dropped because runOnUiThread needs the activity.
        if (activity == null) return;    //not attached
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pendingTracks == null || pendingTracks.isEmpty()) {
                        //if there were no playlist entries, print error message
                        Log.i(TAG, "playlist " + playlistItem.getItemId() + " not found");
                        Toast.makeText(activity, R.string.album_not_found, Toast.LENGTH_LONG).show();
                        //return to previous view
                        activity.onBackPressed();
                    } else {
                        //otherwise, update the result set...
                        for (MediaItem item : pendingTracks) {
                            tracks.add(item);
                        }
                        pendingTracks.clear();
                    }
                } catch (Exception e) {
                    // Any exception while merging is logged, and the adapter is still refreshed
                    // and the paging logic still runs.
                    Log.i(TAG, "Overlapped list results: " + e);
                }
                trackAdapter.notifyDataSetChanged();
                // The selection and scroll step runs only for tasks whose limit is 0.
                if (task.getLimit() == 0) {
                    //select first item if no previous selection...
                    if (trackAdapter.getSelectedItem() == null) {
                        // With nothing selected, the adapter selects one position before its
                        // reported selected position.
                        int selected = trackAdapter.getSelectedPosition() - 1;
                        Log.i(TAG, "selecting pos " + selected);
                        trackAdapter.selectItem(trackList, selected);
                    }
                    scrollToSelected();
                }
                // A positive page timeout means more pages follow, so the same task is
                // resubmitted. Only the last page updates totals, clears loadingInProgress and
                // runs any reload queued meanwhile.
                if (task.getPageTimeout() > 0) {
                    //iterative queries - keep going...
                    service.browseSimilar(task);
                } else {
                    updateTotals();
                    loadingInProgress = false;
                    if (reloadPending) {
                        reloadTracks();
                    }
                }
            }
        });
    }

    /**
     * Routes a playlist-level play action through the bookmark check for the playlist's own id.
     */
    @Override
    public void onOperationFinished(MediaQueryAsyncHandler.PlayAction action) {
        playAlbumFromQuery(playlistItem.getItemId(), action);
    }

    /**
     * Routes a track action through the bookmark check for the selected track; with nothing
     * selected, it does nothing.
     */
    @Override
    public void applyAction(MediaQueryAsyncHandler.PlayAction action) {
        MediaItem track = trackAdapter.getSelectedItem();
        if (track != null) {
            playTrackFromQuery(track.getItemId(), action);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated: " + this);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The host must be a MainActivity, because of the cast. The controller and the self-reference
     * are captured here, before any view or query exists.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
        this.activity = (MainActivity)activity;
        upnpController = this.activity.getUpnpMediaManager();
        selfFragment = this;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate: " + this + " saved " + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the list and header and restores the selection and edit state. Tracks are not loaded
     * here; onStart triggers the first reload.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.media_view_playlist, container, false);
        int selected = 0;

        Log.v(TAG, "**onCreateView** bundle " + savedInstanceState);

        nowPlayingController = activity.getNowPlayingPrimary();

        if (savedInstanceState != null) {
            // Saved state is read first, but the arguments override the selection whenever they
            // exist, which the factories always provide. setSavedState keeps that argument value
            // current, so the selection survives view rebuilds.
            selected = savedInstanceState.getInt("MediaSearchList_selected", DEFAULT_FLAG);
            editMode = savedInstanceState.getBoolean("editMode", false);
        }
        if (getArguments() != null) {
            playlistItem = (PlaylistItem) getArguments().getSerializable(PLAYLIST_ITEM_KEY);
            selected = getArguments().getInt("MediaSearchList_selected", 1);
         }
        // An existing tracks list is reused but emptied, so rebuilding the view does not keep rows
        // from before.
        if (tracks == null) {
            tracks = new ArrayList<>();
        } else {
            tracks.clear();
        }

        context = rootView.getContext();
        // The list and adapter must exist before setupHeader, which adds the header to trackList
        // and sets trackAdapter on it.
        setupListView(rootView);
        if (playlistItem != null) {
            setupHeader(playlistItem.getParentId(), playlistItem.getFirstUri());
        }
        trackAdapter.selectItem(trackList, selected);
        Log.v(TAG, "Restoring selected: " + selected);

        if (savedInstanceState != null) {
            // Writes the current adapter state back into the incoming bundle and the arguments.
            setSavedState(savedInstanceState);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy: " + this);
        // Clearing popupMenu also stops menu lookups that are still running from showing a popup
        // after destruction.
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Change events may arrive on any thread; the reload is moved to the UI thread, where
     * reloadTracks queues it if a load is running.
     */
    @Override
    public void onEvent() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadTracks();
            }
        });
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause: " + this);
        // The throwaway bundle is passed only for the side effect: the current selection is
        // written into the arguments before the fragment pauses.
        setSavedState(new Bundle());
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume " + this);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        setSavedState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Each start applies the edit state, listens for server changes and reloads, so returning to
     * this view always shows fresh contents.
     */
    @Override
    public void onStart() {
        Log.v(TAG, "onStart: " + this);
        super.onStart();
        setEditMode(editMode);
        updateContentDirectoryListener(true);
        reloadTracks();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop: " + this);
        super.onStop();
        // Unregisters the listener so events no longer arrive while the fragment is stopped.
        updateContentDirectoryListener(false);
    }

    /**
     * Records edit mode and selected position from the adapter, or false and 0 before the adapter
     * exists, into the bundle and into the arguments; a null bundle is ignored.
     */
    @Override
    public void setSavedState(Bundle savedState) {
        if (savedState == null) {
            return;
        }
        int selected = 0;
        boolean edit = false;
        if (trackAdapter != null) {
            edit = trackAdapter.isShowMoreButtons();
            selected = trackAdapter.getSelectedPosition();
        }
        savedState.putBoolean("editMode", edit);
        savedState.putInt("MediaSearchList_selected", selected);
        if (getArguments() != null) {
            getArguments().putInt("MediaSearchList_selected", selected);
        }
        Log.v(TAG, "Saving selected: " + selected);
        super.setSavedState(savedState);
    }

}
