/*
 * Shows media search results for one service, search term and display type in a vertical list, and
 * lets the user open, play, edit, delete or file each result. onStart fetches the UPnP control
 * point and starts a paged query whose results show up in the shared pendingItems list;
 * onQueryComplete moves them into the adapter's list on the main thread, restores the saved
 * selection or scroll position, and asks for the next page until the page timeout reaches zero.
 * Taps open detail fragments through the nearest ParentFragmentWrapper ancestor or play the item,
 * while a popup menu and dialogs targeted at this fragment route play, playlist, favourite, delete
 * and edit requests back through applySelection and the listener callbacks. Selection and scroll
 * offsets are saved in the instance state and read back in onCreate.
 */
package com.torlemex.musicbox.MediaView;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryTask;
import com.torlemex.musicbox.MediaQuery.QueryCallback;
import com.torlemex.musicbox.MediaQuery.SparseResultListener;
import com.torlemex.musicbox.NowPlaying.NowPlayingInfoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayingInfoPhotoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayTrackInfoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayingListLoader;
import com.torlemex.musicbox.NowPlaying.NowPlayingSearchQuery;
import com.torlemex.musicbox.NowPlaying.PlayQueueInsertHandler;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.playlist.PlaylistDetailsFragment;
import com.torlemex.musicbox.playlist.PlaylistSelectDialog;
import com.torlemex.musicbox.providers.ContentDirectoryProvider;

import java.util.ArrayList;
import java.util.Iterator;

//
//  Module:           MediaSearchListFragment
//
//  Description:      Display media search results in a vertical list.
//
// ***************************************************************************
//
public class MediaSearchListFragment extends Fragment
        implements MediaSelectDialogFragment.DialogClickListener,
        MediaQueryAsyncHandler.OnQueryCompleteListener,
        PlaylistSelectDialog.DialogClickListener,
        MediaItemListener
{
    private static final String TAG = "MediaSearchListFragment";
    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static final String ARG_SERVICE = "service";
    private static final String ARG_SEARCH_QUERY= "search_query";
    private static final String ARG_DISPLAY_TYPE = "display_type";
    /**
     * Instance-state keys written in onSaveInstanceState and restored in onCreate.
     */
    private static final String STATE_SELECTED = "selected";
    private static final String STATE_VISIBLE_INDEX = "visible_index";
    private static final String STATE_VISIBLE_TOP = "visible_top";

    private final int initialSelection = 0;
    private final int initialMode = ListView.CHOICE_MODE_SINGLE;

    private MainActivity        mainActivity;
    private MediaSearchListFragment thisFragment;
    private Context             context;
    /**
     * Backing list shared with the adapter, so adding or removing here and calling
     * notifyDataSetChanged is how rows change; recreated on every onCreateView.
     */
    private ArrayList<MediaItem> items;
    private ListView            listView;
    private Handler             handler;
    /**
     * Set in onStart, so it stays null until then; applySelection, openPlaylist, showItemMenu and
     * deleteItem all dereference it.
     */
    private UpnpControlPoint upnpController = null;

    private String              service;
    private String              searchQuery;
    /**
     * Scroll state from saveScrollPosition: adapter index of the first visible row and that row's
     * top offset in pixels.
     */
    private int                 visibleIndex;
    private int                 visibleTop;
    /**
     * Row the play, menu and playlist actions act on; 0 in a fresh fragment and -1 when restored
     * state lacks the key, which turns off selection restore in onQueryComplete.
     */
    private int                 selectedPosition;
    /**
     * Handed to the query handler in startSearch and drained into items by onQueryComplete; the
     * same list object is kept for the fragment's lifetime and only emptied by that drain.
     */
    private ArrayList<MediaItem> pendingItems = new ArrayList<>();

    // Display Type
    private MediaGridFragment.DisplayType displayType;
    private MediaSearchListAdapter      adapter;
    /**
     * Now-playing loader taken from the main activity; applySelection hands it the item plus the
     * task that queues or stores it.
     */
    private NowPlayingListLoader        nowPlaying;

    private MediaQueryAsyncHandler      mediaQuery;
    /**
     * Parameters of the query now running; replaced by a position-1 query when the ALBUM type
     * moves to its second section, and cancelled through in onStop.
     */
    private MediaQueryAsyncHandler.QueryParams  currentQuery;

    /**
     * Running total of results across all pages; sets the window used to restore the selection and
     * the cap of about 100 entries.
     */
    private int loadedCount;
    /**
     * Newest popup built by showItemMenu; the async menu callback compares against it to drop
     * stale results, and onDestroy dismisses it.
     */
    private PopupMenu contextMenu = null;

// ***************************************************************************
//
//  Helper: Parse trailing integer from path (e.g., "/dir/42" -> 42), else -1
//
// ***************************************************************************
//
    private int parseTrailingId(String path)
    {
        // A null path, or one without a slash, yields -1. The text after the last slash must be a
        // decimal integer, or -1 is returned. "/dir/" leaves an empty tail and also yields -1.
        if (path == null) return -1;
        int slash = path.lastIndexOf('/');
        if (slash < 0 || slash >= path.length()) return -1;
        try
        {
            // For example "/dir/42" yields 42 and "/dir/abc" throws and yields -1; a negative tail
            // such as "/x/-5" parses to -5, which openPlaylist rejects because it accepts only ids
            // above zero.
            return Integer.valueOf(path.substring(slash + 1));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

// ***************************************************************************
//
//  Helper: Walk up the fragment tree to find the nearest wrapper.
//
// ***************************************************************************
//
    private ParentFragmentWrapper findHostCallback()
    {
        // The search starts at the direct parent, not at this fragment, and stops at the first
        // ancestor that implements ParentFragmentWrapper; with none, callers skip navigation
        // without any message.
        Fragment f = getParentFragment();
        while (f != null)
        {
            if (f instanceof ParentFragmentWrapper)
            {
                return (ParentFragmentWrapper) f;
            }
            f = f.getParentFragment();
        }
        return null;
    }

// ***************************************************************************
//
//  startSearch
//
// ***************************************************************************
//
    private void startSearch()
    {
        // Each call builds a new handler with this fragment as its completion listener, so every
        // onStart begins a fresh search; the pendingItems list object itself is reused.
        mediaQuery = new MediaQueryAsyncHandler(context, pendingItems,  service);
        mediaQuery.setStatusListener(this);

        // The count and the list are reset before the first page so the selection window in
        // onQueryComplete starts at zero; the adapter check covers a call before setupList has
        // run.
        loadedCount = 0;
        items.clear();
        if (adapter != null) adapter.notifyDataSetChanged();

        // Position 0 marks the first section; onQueryComplete reads it back with getPosition, and
        // for ALBUM a second query at position 1 follows.
        currentQuery = mediaQuery.new QueryParams(0, 0, 0);
        currentQuery.setSearchTerm(searchQuery);
        currentQuery.setMatchType(MediaQueryAsyncHandler.MatchType.CONTAINS);

        // Each display type maps to one handler call, and onQueryComplete repeats the same mapping
        // for later pages, so the two switches must be changed together; a type not listed starts
        // no query, so onQueryComplete never runs and the empty text keeps its layout value.
        switch (displayType)
        {
            case ARTIST:
                mediaQuery.browseByRelease(currentQuery);
                break;
            case ALBUM:
                mediaQuery.browseTopTracks(currentQuery);
                break;
            case PLAYLIST:
                mediaQuery.browseRadio(currentQuery);
                break;
            case TRACK:
                mediaQuery.browseHistory(currentQuery);
                break;
            case VIDEO:
                mediaQuery.browseArtists(currentQuery);
                break;
            case YOUTUBE_CHANNEL:
                mediaQuery.searchAlbums(currentQuery);
                break;
            default:
                break;
        }
    }

// ***************************************************************************
//
//  newInstance
//
// ***************************************************************************
    public static final MediaSearchListFragment newInstance(String service, int displayType, String searchQuery)
    {
        // The display type travels as an int; onCreateView turns it back with
        // DisplayType.fromValue and falls back to 1 when the argument is absent.
        MediaSearchListFragment myFragment = new MediaSearchListFragment();

        Log.v(TAG, "Constructor: " + myFragment + " Search for " + searchQuery + " in " + displayType);

        Bundle args = new Bundle();
        args.putString(ARG_SERVICE, service);
        args.putString(ARG_SEARCH_QUERY, searchQuery);
        args.putInt(ARG_DISPLAY_TYPE, displayType);

        myFragment.setArguments(args);
        return myFragment;
    }

// ***************************************************************************
//
//  showPlayMenu
//
// ***************************************************************************
    private void showPlayMenu( String category)
    {
        // The dialog is titled with the given category and targeted at thisFragment, so its choice
        // comes back through this fragment's listener interfaces; thisFragment is set in onAttach,
        // so this needs an attached fragment.
        MediaSelectDialogFragment mediaSelect = MediaSelectDialogFragment.newInstance();

        Bundle args = new Bundle();
        MediaItem mediaItem = adapter.getItem(selectedPosition);
        args.putString("dlgTitle", category );

        mediaSelect.setArguments(args);
        mediaSelect.setTargetFragment(thisFragment, 0);
        mediaSelect.show(getFragmentManager(), "dialog");
    }

// ***************************************************************************
//
//  applySelection
//
// ***************************************************************************
    private void applySelection(MediaQueryAsyncHandler.PlayAction action, String playlistId)
    {
        Log.v(TAG, "selectionForPlaylist: " + action);

        PlayQueueInsertHandler          playTask;
        MediaQueryTask                  mediaTask;
        // The item is taken from selectedPosition, so selectItem must already have marked the
        // intended row.
        MediaItem mediaItem = adapter.getItem(selectedPosition);

        // A null playlist id means play on the current renderer; any other id means add the item
        // to that playlist.
        if (playlistId == null)
        {
            // Without a renderer nothing is queued: the play menu is shown again, titled with the
            // item's parent id, and the method returns.
            if (upnpController.getPlayerRenderer() == null)
            {
                Log.v(TAG, "No renderer selected..!");
                showPlayMenu( mediaItem.getParentId() );
                return;
            }
            else
            {
                playTask = new PlayQueueInsertHandler(upnpController.getPlayerRenderer(), action);
                mediaTask = playTask;
            }
        }
        else
        {
            // The playlist insert runs as a NowPlayingSearchQuery, and its progress decides the
            // feedback below.
            NowPlayingSearchQuery searchQuery = new NowPlayingSearchQuery( playlistId );
            mediaTask = searchQuery;
            searchQuery.setProgressListener(new MediaQueryTask.ProgressListener() {
                public void onProgress(final int progress)
                {
                    // Progress is moved onto the UI thread before any dialog or toast is made; a
                    // nonzero value shows the playlist-full dialog and zero shows the success
                    // toast.
                    mainActivity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if( progress != 0 )
                            {
                                MessageDialog msg = MessageDialog.newInstance();
                                Bundle dlgArgs = new Bundle();
                                dlgArgs.putString("dlgTitle", mainActivity.getString( R.string.mediaSelectDialog_playlist ));
                                dlgArgs.putString("dlgMessage", mainActivity.getString(R.string.playlistMgr_full));
                                msg.setArguments(dlgArgs);
                                msg.show(mainActivity.getSupportFragmentManager(), "playlistFullDialog");
                            }
                            else
                            {
                                Toast.makeText(context, R.string.playlistMgr_success,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }

        // Both branches end here: the loader runs whichever task was chosen against the selected
        // item.
        nowPlaying.loadItem(mediaItem, mediaTask);

        // Only PLAYNOW switches to the now-playing tab; other actions leave the user on the search
        // results.
        if( action == MediaQueryAsyncHandler.PlayAction.PLAYNOW )
            mainActivity.showNowPlayingTab();
    }

    /* ********************** MediaItemListener Implementation ********************** */

    @Override
    public void applyAction( MediaQueryAsyncHandler.PlayAction action )
    {
        // Actions chosen from the play dialog take the renderer path, which needs selectedPosition
        // to point at the chosen row.
        applySelection(action, null );
    }

    @Override
    public void onOperationFinished( MediaQueryAsyncHandler.PlayAction action )
    {
    }

    private void setItemSelected(ListView listView, int position, boolean isChecked)
    {
        // Only checking a row updates selectedPosition, so unchecking the old row in selectItem
        // leaves it to be replaced by the following call.
        if( isChecked == true ) selectedPosition = position;
        listView.setItemChecked( position, isChecked );
    }

    private void setupList(View rootView)
    {
        // The adapter shares the items list, so refreshing the adapter after changing items is
        // enough to redraw.
        adapter = new MediaSearchListAdapter(context, items, searchQuery);

        // Create the list view
        listView = (ListView) rootView.findViewById(R.id.mediaSearchList);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);

        // The empty view stays visible while items is empty; onQueryComplete swaps its text for
        // the no-match message once paging ends with nothing loaded.
        View emptyText = rootView.findViewById(R.id.mediaSearchList_message);
        listView.setEmptyView(emptyText);

        // This adapter-level click marks the row and then anchors the item popup menu on the
        // clicked view.
        adapter.setItemClickListener(new MediaSearchListAdapter.SearchItemClickListener() {
            @Override
            public void onItemClick(View view, int position)
            {
                selectItem( listView, position );
                showItemMenu(view);
            }

        });

        // A row tap marks the row first, because applyAction reads selectedPosition; each cast
        // relies on the reported type matching the item's subclass.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectItem( listView, position );
                MediaItem mediaItem = adapter.getItem(position);
                switch (mediaItem.getType())
                {
                    case MEDIA_ITEM_ARTIST:
                        Log.v(TAG, "Select for Artist: " + mediaItem.getParentId());
                        openArtist(( ArtistItem ) mediaItem );
                        break;
                    case MEDIA_ITEM_ALBUM:
                        Log.v(TAG, "Select for Album: " + mediaItem.getParentId());
                        openAlbum(( AlbumItem ) mediaItem );
                        break;
                    case MEDIA_ITEM_PLAYLIST:
                        Log.v(TAG, "Select for Playlist: " + mediaItem.getParentId());
                        openPlaylist(( PlaylistItem) mediaItem );
                        break;
                    case MEDIA_ITEM_TRACK:
                        Log.v(TAG, "Select for Track: " + mediaItem.getParentId());
                        // Tracks and videos play at once on the current renderer instead of
                        // opening a detail view.
                        applyAction(MediaQueryAsyncHandler.PlayAction.PLAYNOW);
                        break;
                    case MEDIA_ITEM_VIDEO:
                        Log.v(TAG, "Select for Video: " + mediaItem.getParentId());
                        applyAction(MediaQueryAsyncHandler.PlayAction.PLAYNOW);
                        break;
                    case MEDIA_ITEM_CHANNEL:
                        Log.v(TAG, "Select for Channel: " + mediaItem.getParentId());
                        openChannel(( ChannelItem ) mediaItem );
                        break;
                    default:
                        Log.e(TAG, "Undefined searchType case");
                        break;
                }
            }
        });

        // Returning true consumes the long press so the normal click listener does not also open
        // or play the item.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.v(TAG, "Long click for position " + position);
                selectItem( listView, position );
                showPlayMenu( adapter.getItem( position ).getParentId() );
                return true;
            }
        });
    }


// ***************************************************************************
//
//  selectItem
//
// ***************************************************************************
    private void selectItem(ListView listView, int position)
    {
        // The visible range is read before anything changes so the old check is cleared only when
        // its row is on screen; for example with rows 10 to 20 visible and selectedPosition 3, row
        // 3 is left as it is and only the new row is checked.
        final int firstItem = listView.getFirstVisiblePosition();
        final int lastItem = listView.getLastVisiblePosition();

        // The scroll offsets are saved on every selection, so a restored fragment can fall back to
        // them when no selection is restored.
        saveScrollPosition(this.listView);

        // clear previous if on screen
        if( selectedPosition >= firstItem && selectedPosition <= lastItem )
        {
            setItemSelected( listView, selectedPosition, false );
        }
        setItemSelected( listView, position, true );
    }

// ***************************************************************************
//
//  openAlbum
//
// ***************************************************************************
    private void openAlbum(AlbumItem item)
    {
        // A detail fragment is created only when none is already attached in that container; the
        // host pushes it onto its back stack with the item's parent id as its name, as editItem
        // passes a tab name there.
        MediaAlbumDetailFragment fragment = ( MediaAlbumDetailFragment) getFragmentManager().findFragmentById(R.id.mediaViewAlbumDetail);

        // If no child, create one that fills the content
        if( fragment == null )
        {
            ParentFragmentWrapper host = findHostCallback();
            if (host != null)
            {
                host.addChildFragmentToBackStack(
                        MediaAlbumDetailFragment.newInstance(item),
                        item.getParentId());
            }
        }
    }

// ***************************************************************************
//
//  openArtist
//
// ***************************************************************************
    private void openArtist(ArtistItem item)
    {
        // Same pattern as openAlbum, built with the artist-specific factory.
        MediaArtistDetailFragment fragment = ( MediaArtistDetailFragment) getFragmentManager().findFragmentById(R.id.mediaViewArtistDetail);

        // If no child, create one that fills the content
        if( fragment == null )
        {
            ParentFragmentWrapper host = findHostCallback();
            if (host != null)
            {
                host.addChildFragmentToBackStack(
                        MediaArtistDetailFragment.newInstanceForArtist(item),
                        item.getParentId());
            }
        }
    }

// ***************************************************************************
//
//  openChannel
//
// ***************************************************************************
    private void openChannel(ChannelItem item)
    {
        // Same pattern as openAlbum; showItemMenu also reaches this with a ChannelItem built from
        // a subtitle.
        MediaChannelDetailFragment fragment = ( MediaChannelDetailFragment) getFragmentManager().findFragmentById(R.id.mediaViewChannelDetail);

        // If no child, create one that fills the content
        if( fragment == null )
        {
            ParentFragmentWrapper host = findHostCallback();
            if (host != null)
            {
                host.addChildFragmentToBackStack(
                        MediaChannelDetailFragment.newInstance(item),
                        item.getParentId()) ;
            }
        }
    }

// ***************************************************************************
//
//  openPlaylist
//
// ***************************************************************************
    private void openPlaylist(PlaylistItem playlist)
    {
        FragmentManager manager = getFragmentManager();
        // The selected server decides which playlist view is used.
        UpnpControlPoint.UpnpDevice currentDevice = upnpController.getSelectedServer();

        // A named service, no selected server, or a server neither on the local network nor
        // remote-only leads to the browsing playlist fragment; otherwise the playlist is opened by
        // its numeric id in PlaylistDetailsFragment. service is never null here because
        // onCreateView reads it with an empty-string default.
        if ( !service.isEmpty() || currentDevice == null || (!currentDevice.isOnLocalNetwork() && !currentDevice.isRemoteOnly()))
        {
            MediaPlaylistFragment fragment = ( MediaPlaylistFragment) manager.findFragmentById(R.id.mediaViewPlaylist);

            // If no child, create one that fills the content
            if( fragment == null )
            {
                ParentFragmentWrapper host = findHostCallback();
                if (host != null)
                {
                    host.addChildFragmentToBackStack(
                            MediaPlaylistFragment.newInstanceFor(playlist),
                            playlist.getParentId());
                }
            }
        }
        else
        {
            PlaylistDetailsFragment fragment = (PlaylistDetailsFragment) manager.findFragmentById(R.id.playlistTrackListView);
            if (fragment == null )
            {
                ParentFragmentWrapper host = findHostCallback();
                if (host != null)
                {
                    Log.i(TAG,"playlistId: " + playlist.getItemId());
                    // For example an item id of "/playlists/7" gives 7 and opens the details
                    // fragment; an id whose tail is not a positive number gives -1 or less and
                    // nothing opens.
                    int playlistId = parseTrailingId(playlist.getItemId());
                    if (playlistId > 0)
                    {
                        host.addChildFragmentToBackStack(
                                PlaylistDetailsFragment.newInstance(1, playlistId, playlist.getParentId()),
                                playlist.getParentId());
                    }
                }
            }
        }
    }

// ***************************************************************************
//
//  showItemMenu
//
// ***************************************************************************
    private void showItemMenu(View view)
    {
        UpnpControlPoint.UpnpDevice currentDevice = upnpController.getSelectedServer();

        {
            // The popup is anchored on the tapped row and inflated with every media item entry;
            // which entries stay visible is decided later by the async menu query.
            PopupMenu popup = new PopupMenu(context, view);

            // The item is fixed when the menu is built, so every menu choice acts on this item
            // even if the selection changes later.
            MediaItem mediaItem = adapter.getItem(selectedPosition);
            popup.inflate(R.menu.media_item_context);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick(MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        case R.id.mediaitem_playMenu:
                            showPlayMenu( mediaItem.getParentId() );
                            return true;
                        case R.id.mediaitem_addToServicePlaylist:
                            // Both playlist entries open the same dialog targeted at this
                            // fragment, so the choice returns through onPlaylistChosen; this entry
                            // passes the service key derived from the item id.
                            PlaylistSelectDialog browsePlaylistSelect = PlaylistSelectDialog.newInstance( MediaQueryAsyncHandler.getServiceKey( mediaItem.getItemId() ), mediaItem);
                            browsePlaylistSelect.setTargetFragment(MediaSearchListFragment.this, 0);
                            browsePlaylistSelect.show(getFragmentManager(), "playlistSelectDialog");
                            return true;
                        case R.id.mediaitem_addToPlaylist:
                            PlaylistSelectDialog playlistSelect = PlaylistSelectDialog.newInstance( "", mediaItem );
                            playlistSelect.setTargetFragment(MediaSearchListFragment.this, 0);
                            playlistSelect.show(getFragmentManager(), "playlistSelectDialog");
                            return true;
                        case R.id.mediaitem_delete:
                            // The dialog is targeted at this fragment, so a confirmed delete comes
                            // back through deleteItem.
                            DeleteDialogFragment deleteDialog = DeleteDialogFragment.newInstance( mediaItem );
                            deleteDialog.setTargetFragment(thisFragment, 0);
                            deleteDialog.show(getFragmentManager(), null);
                            return true;
                        case R.id.mediaitem_edit:
                            editItem( mediaItem );
                            return true;
                        case R.id.mediaitem_download:
                            MainActivity activity = (MainActivity) getActivity();
                            activity.downloadItem( mediaItem );
                            return true;
                        case R.id.mediaitem_addFavourite:
                            // addToFavourites
                            if( mediaQuery != null )
                            {
                                // The result is moved onto the UI thread before the toast is
                                // shown; errors are dropped, so a failed request shows nothing.
                                mediaQuery.addFavourite(mediaItem, new QueryCallback()
                                {
                                    @Override
                                    public void onResult(String udn)
                                    {
                                        mainActivity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(context, R.string.added_to_favourites, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int errcode, String errdesc)
                                    {
                                        // nothing
                                    }
                                });
                            }
                            break;
                        case R.id.mediaitem_deleteFavourite:
                            if( mediaQuery != null )
                            {
                                // Mirrors the add-favourite case, with the removed-from-favourites
                                // toast on success.
                                mediaQuery.removeFavourite(mediaItem, new QueryCallback()
                                {
                                    @Override
                                    public void onResult(String udn)
                                    {
                                        mainActivity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(context, R.string.removed_from_favourites, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int errcode, String errdesc)
                                    {
                                        // nothing
                                    }
                                });
                            }
                            break;
                        // Show Artist
                        case R.id.mediaitem_showArtist:
                            // The subtitle becomes the first argument of the new item; the name
                            // comes from the artist name for albums and the display title for
                            // tracks and videos, and any other type leaves it null so nothing
                            // opens.
                            if( mediaItem.getSubtitle() != null )
                            {
                                String title = null;

                                if (mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_ALBUM)
                                {
                                    AlbumItem albumItem = (AlbumItem) mediaItem;
                                    title = albumItem.getArtistName();
                                }
                                else if (mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK)
                                {
                                    TrackItem trackItem = (TrackItem) mediaItem;
                                    title = trackItem.getDisplayTitle();
                                }
                                else if (mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_VIDEO)
                                {
                                    VideoItem videoItem = (VideoItem) mediaItem;
                                    title = videoItem.getDisplayTitle();
                                }

                                if (title != null)
                                {
                                    // A subtitle starting with "youtube" opens a channel view; any
                                    // other subtitle opens an artist view.
                                    if( mediaItem.getSubtitle().startsWith( "youtube" ) )
                                    {
                                        ChannelItem channel = new ChannelItem( mediaItem.getSubtitle(), title, null, 0 );
                                        openChannel( channel );
                                    }
                                    else
                                    {
                                        ArtistItem artist = new ArtistItem( mediaItem.getSubtitle(), title, null, 0, 0, null );
                                        openArtist( artist );
                                    }
                                }
                            }
                            return true;
                        // Show Metadata
                        case R.id.mediaitem_showMetadata:
                            // Tracks and images are turned into DIDL text and wrapped in a Channel
                            // for their info dialogs; other types leave this entry without any
                            // effect.
                            if( mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK)
                            {
                                String trackUrl = ContentDirectoryProvider.trackDidl(( TrackItem ) mediaItem );
                                NowPlayingInfoDialog infoDialog = NowPlayingInfoDialog.newInstance( null, new Channel( "", trackUrl, 0 ) );
                                infoDialog.show( getFragmentManager(), null );
                            }
                            else if( mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_IMAGE )
                            {
                                String imageUrl = ContentDirectoryProvider.photoDidl(( ImageItem ) mediaItem );
                                NowPlayingInfoPhotoDialog imageDialog = NowPlayingInfoPhotoDialog.newInstance( null, new Channel( "", imageUrl, 0 ) );
                                imageDialog.setTargetFragment(MediaSearchListFragment.this, 0);
                                imageDialog.show( getFragmentManager(), null );
                            }

                            return true;
                        case R.id.mediaitem_showTrackdata:
                            if (mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK)
                            {
                                TrackItem trackitem = (TrackItem) mediaItem;
                                Log.v(TAG, "showTrackInfo: " + trackitem.getDisplayTitle() + " : " + trackitem.getParentId());
                                new NowPlayTrackInfoDialog(getContext(), MediaSearchListFragment.this, trackitem);
                            }
                            return true;
                        default:
                            break;
                    }
                    return false;
                }
            });

            // Recorded before the async query so its callback can tell whether this popup is still
            // the newest.
            contextMenu = popup;
            //
            // async query for uri so grab the menu..
            //
            if( mediaQuery != null)
            {
                Menu menu = popup.getMenu();
                mediaQuery.getMenuItems(mediaItem, new SparseResultListener()
                {
                    @Override
                    public void onSparseResult(SparseArray<String> sparseResult)
                    {
                        if (mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK)
                        {
                            // Tracks always get the track-info entry added to the result before
                            // visibility is applied.
                            sparseResult.put( R.id.mediaitem_showTrackdata, null );
                        }

                        // If another popup was opened, or onDestroy cleared the field, while this
                        // query ran, its late result is neither applied nor shown.
                        if ( popup.equals( contextMenu ) )
                        {
                            MediaMenuHelper.applyMenuVisibility( menu, sparseResult );
                            popup.show();
                        }
                    }
                });
            }
        }
    }

// ***************************************************************************
//
//  editItem
//
// ***************************************************************************
    private void editItem( MediaItem item )
    {
        Fragment fragment = null;

        // Only albums and tracks can be edited; any other type returns without effect.
        if( item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_ALBUM || item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK )
        {
            fragment = new MetadataEditFragment();
            Bundle args = new Bundle();
            // Albums pass their id as albumId and tracks as trackId, leaving the other key null;
            // both pass their first URI as artwork.
            args.putInt("MediaBreadCrumbs_FragmentType", TabsPagerAdapter.FragmentType.METADATAEDIT.getValue());

            if (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_ALBUM)
            {
                args.putString("albumId", item.getItemId());
                args.putString("albumArtwork", item.getFirstUri());
                args.putString("trackId", null);
            }
            else if (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK)
            {
                args.putString("albumId", null);
                args.putString("albumArtwork", item.getFirstUri());
                args.putString("trackId", item.getItemId());
            }

            fragment.setArguments(args);
            ParentFragmentWrapper host = findHostCallback();

            // Without a host the edit fragment is built but never shown.
            if( host != null )
            {
                Log.i(TAG, "MetaEdit: state " + host.getSavedState());
                // The tab name joins the edit label and the item kind with a space, e.g. the edit
                // string, a space, then the track string.
                String tabName = getString( R.string.mediaSelectDialog_edit ) + " ";
                if( item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK)
                {
                    tabName += getString( R.string.track );
                }
                else
                {
                    tabName += getString( R.string.album );
                }

                host.addChildFragmentToBackStack(
                        fragment,
                        tabName );
            }
        }
    }

// ***************************************************************************
//
//  Lifecycle
//
// ***************************************************************************

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.v(TAG, "onActivityCreated: " + this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
        // The cast requires the hosting activity to be a MainActivity; both fields are used by
        // dialogs and UI-thread callbacks later.
        mainActivity = (MainActivity) activity;
        thisFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "::onCreate():: Bundle: " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // Missing keys restore selectedPosition and visibleIndex as -1, which leaves both restore
        // branches in onQueryComplete inactive.
        if (savedInstanceState != null)
        {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED, -1);
            visibleIndex = savedInstanceState.getInt(STATE_VISIBLE_INDEX, -1);
            visibleTop = savedInstanceState.getInt(STATE_VISIBLE_TOP, 0);
            Log.v(TAG, "Selected: " + selectedPosition +
                    ", VisibleIndex: " + visibleIndex + ", VisibleTop: " + visibleTop);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(TAG, "::onCreateView():: " + this);
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.media_view_search_list, container, false);

        // Context, items and arguments are set up here, so setupList and any later query rely on
        // this having run first.
        nowPlaying = mainActivity.getNowPlayingPrimary();
        context = rootView.getContext();

        items = new ArrayList<>();

        Bundle args = getArguments();
        if (args != null)
        {
            service = args.getString( ARG_SERVICE, "" );
            searchQuery = args.getString( ARG_SEARCH_QUERY, "" );
            // An absent display type argument falls back to value 1 through fromValue.
            displayType = MediaGridFragment.DisplayType.fromValue(args.getInt( ARG_DISPLAY_TYPE, 1));
            Log.v(TAG, "Args: Search for: " + searchQuery + " in " + displayType.getPath() );
        }

        setupList(rootView);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v(TAG, "onDestroy: " + this);

        // Dismissing and clearing the popup also makes any pending menu query fail its identity
        // check and never show.
        if (contextMenu != null)
        {
            contextMenu.dismiss();
            contextMenu = null;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

    }

    @Override
    public void onPause()
    {
        Log.v(TAG, "onPause: " + this);
        super.onPause();
        // Scroll offsets are captured on pause so onSaveInstanceState can store them.
        saveScrollPosition(listView);
    }

    @Override
    public void onResume()
    {
        Log.v(TAG, "onResume " + this);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log.v(TAG, "onSavedInstanceState saving selected: " + selectedPosition);
        outState.putInt(STATE_SELECTED, selectedPosition);
        outState.putInt(STATE_VISIBLE_INDEX, visibleIndex);
        outState.putInt(STATE_VISIBLE_TOP, visibleTop);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        Log.v(TAG, "onStart: " + this);
        super.onStart();
        // The search restarts on every start, so returning to the fragment clears the list and
        // reloads from the first page.
        upnpController = OpenHomeStack.peekInstance().getControlPoint();
        startSearch();
    }

    @Override
    public void onStop()
    {
        Log.v(TAG, "onStop: " + this);

        // Only a query whose limit is above zero is cancelled when the fragment stops.
        if ( mediaQuery != null && currentQuery != null && currentQuery.getLimit() > 0)
            mediaQuery.cancelQuery( currentQuery );

        super.onStop();
    }

// ***************************************************************************
//
//  saveScrollPosition
//
// ***************************************************************************
    private void saveScrollPosition(ListView listView)
    {
        try
        {
            // visibleTop is the first child's top edge, 0 when there are no children; a null list
            // raises an exception that is caught and leaves both fields unchanged.
            visibleIndex = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            visibleTop = v != null ? v.getTop() : 0;
        }
        catch ( Throwable e)
        {
            e.printStackTrace();
        }
    }

// ***************************************************************************
//
//  deleteItem  -- Callback implementation
//
// ***************************************************************************
    @Override
    public void deleteItem(final MediaItem item)
    {
        // The content directory delete runs on a new thread; a null item or one without an id does
        // nothing.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if( item != null && item.getItemId() != null )
                {
                    // On the selected server's content directory the item id is deleted, and both
                    // outcomes are handled in the callback.
                    upnpController.getSelectedServer().getContentDirectoryProxy().deleteResource(item.getItemId(), 1, new ResultCallback()
                    {
                        @Override
                        public void onFailure(int status)
                        {
                            Log.d(TAG, "Error deleting " + item.getParentId());
                            // report delete failed
                            mainActivity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    // Each known status maps to its own toast, 714 and 501 share
                                    // the generic error text, and any other status reports delete
                                    // as not supported.
                                    switch( status )
                                    {
                                        case 715:
                                            Toast.makeText(mainActivity, R.string.delete_pincode_required, Toast.LENGTH_LONG).show();
                                            break;
                                        case 999:
                                            Toast.makeText(mainActivity, R.string.delete_failed_pincode, Toast.LENGTH_LONG).show();
                                            break;
                                        case 714:
                                            Toast.makeText(mainActivity, R.string.delete_error, Toast.LENGTH_LONG).show();
                                            break;
                                        case 501:
                                            Toast.makeText(mainActivity, R.string.delete_error, Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            Toast.makeText(mainActivity, R.string.delete_not_supported, Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess()
                        {
                            Log.d(TAG, item.getParentId() + " deleted");
                            mainActivity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    // When the last row is deleted the fragment navigates back
                                    // first; the item is still removed from the list afterwards.
                                    if( adapter.getCount() <= 1 )
                                    {
                                        // last item was deleted..
                                        mainActivity.onBackPressed();
                                    }
                                    items.remove( item );
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /* *****************************************************************
    *
    *   PlaylistSelectDialog.DialogClickListener
    *
    ******************************************************************* */

    @Override
    public void onPlaylistChosen( String playlistId, MediaItem mediaItem )
    {
        Log.d(TAG, "onPlaylistSelected: playlistId " + playlistId );
        // The playlist id selects the playlist path in applySelection, which acts on the row at
        // selectedPosition rather than the mediaItem argument.
        applySelection(MediaQueryAsyncHandler.PlayAction.ADDTOPLAYLIST, playlistId);
    }

// ***************************************************************************
//
//  onQueryComplete() --  Callback
//
// ***************************************************************************
    @Override
    public void onQueryComplete(MediaQueryAsyncHandler queryHandler, MediaQueryAsyncHandler.QueryParams qp, final long resultCount)
    {
        // A null context means onCreateView has not run, so there is no list to update yet.
        if( (Activity) context == null ) return;

        // The result arrives off the UI path, so all list work is posted to the main looper.
        handler = new Handler( context.getMainLooper());
        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                if( resultCount > 0 )
                {
                    try
                    {
                        // Position 1 is the second ALBUM section; its pending results are checked
                        // against loaded items by id, and for example with "a" loaded and "a" and
                        // "b" pending only "b" is added. Items without an id are always kept.
                        if( qp.getPosition() == 1 )
                        {
                            // iterate the background pending list and remove any current items now loaded
                            Iterator<MediaItem> iterator = pendingItems.iterator();
                            while( iterator.hasNext() )
                            {
                                MediaItem pending = iterator.next();
                                // special types have no id
                                if( pending.getItemId() != null )
                                {
                                    for( MediaItem loaded : items )
                                    {
                                        if (pending.getItemId().equals(loaded.getItemId()))
                                        {
                                            iterator.remove();
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // drain pending to items..
                        for( MediaItem pending :  pendingItems )
                        {
                            items.add( pending );
                        }
                        pendingItems.clear();
                    }
                    catch ( Exception e )
                    {
                        // Any exception during the merge is logged and the adapter is still
                        // refreshed with whatever was already moved.
                        Log.i( TAG, "Overlapped list results: " + e );
                    }
                    adapter.notifyDataSetChanged();
                }

                // handle selected
                if( selectedPosition >= 0 )
                {
                    // The saved selection is restored only on the page that contains it; for
                    // example with 50 loaded and 25 new results, a selectedPosition of 60 is
                    // restored now and one of 80 waits for a later page.
                    if( selectedPosition >= loadedCount && selectedPosition < (loadedCount + resultCount) )
                    {
                        Log.v(TAG, "Selected item: " + selectedPosition);
                        selectItem(listView, selectedPosition);
                        listView.setSelection( selectedPosition );
                    }
                }
                else if( visibleIndex > 0 )
                {
                    if( visibleIndex >= loadedCount && visibleIndex < (loadedCount + resultCount) )
                    {
                        listView.setSelectionFromTop(visibleIndex, visibleTop);
                    }
                }

                // A page timeout of zero is what every branch below treats as no more pages, so
                // once more than 100 results have loaded paging stops; with pages of 40 it stops
                // after the third page at 120.
                loadedCount += resultCount;
                if( loadedCount > 100 )
                {
                    qp.setPageTimeout( 0 );
                    Log.i( TAG, "limit to about 100 entries per section");
                }

                // request the next page of the current query
                switch( displayType )
                {
                    case ARTIST:
                        if ( qp.getPageTimeout() > 0 )
                            queryHandler.browseByRelease( qp );
                        break;
                    case ALBUM:
                    {
                        // The ALBUM type runs in two sections: position 0 pages through
                        // browseTopTracks, and when that ends a new position-1 query pages through
                        // browseFolders. The new query replaces currentQuery so onStop cancels it,
                        // and loadedCount carries over so the cap covers both sections.
                        switch( qp.getPosition() )
                        {
                            case 0:
                            {
                                if( qp.getPageTimeout() > 0 )
                                    queryHandler.browseTopTracks( qp );
                                else
                                {
                                    currentQuery = mediaQuery.new QueryParams(1, 0, 0);
                                    currentQuery.setSearchTerm(searchQuery);
                                    currentQuery.setMatchType(MediaQueryAsyncHandler.MatchType.CONTAINS);

                                    queryHandler.browseFolders(currentQuery);
                                }
                                break;
                            }
                            case 1:
                            {
                                if( qp.getPageTimeout() > 0 )
                                    queryHandler.browseFolders( qp );
                                break;
                            }
                        }
                        break;
                    }
                    case PLAYLIST:
                        if ( qp.getPageTimeout() > 0 )
                            mediaQuery.browseRadio( qp );
                        break;
                    case TRACK:
                        if ( qp.getPageTimeout() > 0 )
                            mediaQuery.browseHistory( qp );
                        break;
                    case VIDEO:
                        if ( qp.getPageTimeout() > 0 )
                            mediaQuery.browseArtists( qp );
                        break;
                    case YOUTUBE_CHANNEL:
                        if ( qp.getPageTimeout() > 0 )
                            mediaQuery.searchAlbums( qp );
                        break;
                    default:
                        break;
                }

                // The no-match text is set only when nothing was loaded and paging is over, except
                // at the end of the first ALBUM section, because the folder section still follows.
                if ( loadedCount == 0 && qp.getPageTimeout() == 0
                        && !( displayType == MediaGridFragment.DisplayType.ALBUM && qp.getPosition() == 0 ) )
                {
                    // The cast requires the layout's empty message view to be a TextView.
                    TextView emptyText = (TextView) listView.getEmptyView();
                    emptyText.setText( R.string.no_match_found );
                }
            }
        });

    }
}
