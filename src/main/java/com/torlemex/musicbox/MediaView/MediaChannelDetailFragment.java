/*
 * Shows one media channel: a header with the channel's image, name and description above a grid of
 * the channel's items, which a MediaQueryAsyncHandler fetches page by page. onCreateView rebuilds
 * a ChannelItem from the arguments written by newInstance and binds the header and list, and
 * onStart calls reloadChannel to start the browse. The handler fills pendingItems, and each
 * onQueryComplete moves those items into the adapter's list on the UI thread, then either asks for
 * the next page or ends the fetch. The isQuerying and queryPending flags let only one fetch run at
 * a time and queue one reload behind it. Tapping an item checks it in the grid and either opens a
 * sub-view through the host ParentFragmentWrapper or shows a popup menu, whose choices come back
 * through the dialog listener methods.
 */
package com.torlemex.musicbox.MediaView;

import android.app.Activity;
import android.content.Context;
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
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryTask;
import com.torlemex.musicbox.MediaQuery.QueryCallback;
import com.torlemex.musicbox.MediaQuery.SparseResultListener;
import com.torlemex.musicbox.NowPlaying.NowPlayingListLoader;
import com.torlemex.musicbox.NowPlaying.PlayQueueInsertHandler;
import com.torlemex.musicbox.NowPlaying.NowPlayingSearchQuery;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.externalServices.YouTube.YouTubeUtils;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.playlist.PlaylistSelectDialog;
import com.torlemex.musicbox.proxies.ProxyEventSource;

import imageloader.ImageLoader;

import java.util.ArrayList;

/**
 * Acts as the target of its own dialogs (play options, playlist choice) and as the listener for
 * query pages and proxy events; each callback that touches views or the list is posted through
 * mainActivity.runOnUiThread.
 */
public class MediaChannelDetailFragment extends DialogHostFragment implements
        MediaSelectDialogFragment.DialogClickListener,
        MediaQueryAsyncHandler.OnQueryCompleteListener,
        PlaylistSelectDialog.DialogClickListener,
        MediaItemListener,
        ProxyEventSource.ProxyEventListener {
    private static final String TAG = "MediaChannelDetailFrag";
    /**
     * Every setTargetFragment call here passes this same code; results are told apart by which
     * listener method the dialog calls, not by the code.
     */
    private static final int REQUEST_CODE = 0;
    
    /**
     * nowPlaying, breadCrumbs and mainActivity come from the host activity in onAttach and
     * onCreateView, so they stay null until then.
     */
    private NowPlayingListLoader nowPlaying;
    private TabsPagerAdapter breadCrumbs;
    private MainActivity mainActivity;

    /**
     * Backing list shared with the adapter; onCreateView creates or clears it, onQueryComplete
     * appends to it and a successful deleteItem removes from it, all on the UI thread, each
     * followed by notifyDataSetChanged.
     */
    private ArrayList<MediaItem> items;
    private MediaDetailAdapter adapter;
    /**
     * Set in onAttach and used as the target fragment for dialogs, so it is null before attach.
     */
    private MediaChannelDetailFragment thisFragment;
    private View rootView;
    private Context context;
    private HeaderGridView gridView;

    /**
     * Built from the arguments in onCreateView, then replaced by the fuller ChannelItem that
     * fetchItemDetails returns; menus and the description dialog read this field, so they pick up
     * the newer copy.
     */
    private ChannelItem channel;

    private TextView channelNameView;
    private TextView channelDescView;
    private TextView errorView;

    /**
     * onAttach sets this from the activity; loadChannelDetails falls back to
     * OpenHomeStack.peekInstance() only if it is still null.
     */
    private UpnpControlPoint upnpController = null;
    /**
     * Parameters of the running browse; the same object is the handle given to cancelQuery and is
     * handed back in onQueryComplete to ask for later pages.
     */
    private MediaQueryAsyncHandler.QueryParams queryPage;
    private MediaQueryAsyncHandler mediaQuery;

    /**
     * Inflated by bindHeader; the fetchItemDetails callback loads an image into it, so bindHeader
     * must run before the first reload.
     */
    private View headerView = null;

    /**
     * Buffer given to each MediaQueryAsyncHandler at construction; query results land here and
     * onQueryComplete drains them into items, logging any exception raised while doing so.
     */
    private ArrayList<MediaItem> pendingItems = new ArrayList<>();
    private boolean isQuerying = false; // True when busy with fetch
    private boolean queryPending = false; //True if reload after fetch is required
    
    /**
     * Index among the channel's items only, without header cells; it is saved under
     * "MediaSearchList_selected" in both the state bundle and the arguments.
     */
    private int selectedIndex = 0;
    /**
     * Menu callbacks arrive later, and a popup is shown only if it is still this field, so a newer
     * tap or onDestroy drops an older popup.
     */
    private PopupMenu activeMenu = null;            // Menu for currently selected item
    
    /**
     * Walks up the chain of parent fragments and returns the nearest ParentFragmentWrapper, or
     * null when none exists; the open methods then do nothing.
     */
    private ParentFragmentWrapper findHostFragment() {
        Fragment parentFragment = getParentFragment();
        while (parentFragment != null) {
            if (parentFragment instanceof ParentFragmentWrapper){
                return (ParentFragmentWrapper)parentFragment;
            }
            parentFragment = parentFragment.getParentFragment();
        }
        return null;
    }

    /**
     * The checked position is in adapter terms, header cells included; -1 when nothing is checked
     * gives null, and any exception from the lookup or cast is logged and also gives null.
     */
    private MediaItem getSelectedItem(AbsListView gridView){
        int pos = gridView.getCheckedItemPosition();
        Log.i(TAG, "getSelectedItem: pos "+pos);

        if(pos >= 0) {
            Log.i(TAG, "getSelectedItem: "+pos);
            try {
                return (MediaItem) gridView.getItemAtPosition(pos);
            } catch (Exception e){
                Log.w(TAG, e);
            }
        }
        return null;
    }

    /**
     * Each call makes a new handler bound to pendingItems and to the service key taken from the
     * channel id, so a reload never reuses the old handler. It starts the item browse and,
     * alongside it, a details fetch that refreshes the header. It needs context, rootView,
     * headerView and channel from onCreateView, which is why onStart calls it.
     */
    private void loadChannelDetails() {
        if (upnpController == null) {
            OpenHomeStack openhome = OpenHomeStack.peekInstance();
            upnpController = openhome.getControlPoint();
        }
        mediaQuery = new MediaQueryAsyncHandler(context, pendingItems, MediaQueryAsyncHandler.getServiceKey(channel.getItemId()));
        mediaQuery.setStatusListener(this);

        // QueryParams is an inner class, so it must be created through the handler instance; the
        // search term, exact match and parent id below all point the browse at this channel's id.
        queryPage = mediaQuery.new QueryParams(0,0,0);    //Set query type
        queryPage.setSearchTerm(channel.getItemId());
        queryPage.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
        queryPage.setParentId(channel.getItemId());

        mediaQuery.startBrowse(queryPage);

        // A null result hides the description line; a ChannelItem replaces the channel field and
        // refreshes the text; any other type is ignored.
        mediaQuery.fetchItemDetails(channel, new com.torlemex.musicbox.MediaQuery.MediaItemListener() {
            @Override
            public void onItemResult(MediaItem item) {
                if (item == null) {
                    channelDescView.setVisibility(View.GONE);
                } else if ( item instanceof ChannelItem) {
                    channel = (ChannelItem) item;
                    channelDescView.setText(channel.getChannelUrl());

                    if (channel.getFirstUri() != null) {
                        final String mUri = channel.getFirstUri();
                        // The image goes into both the header and the empty view, since the empty
                        // view stands in for the header until the first items arrive.
                        final View emptyView = rootView.findViewById(R.id.mediaView_empty_view);

                        ImageView imgView = headerView.findViewById(R.id.mediaView_channelImg);
                        ImageLoader.load(imgView, mUri, R.drawable.artist);

                        imgView = emptyView.findViewById(R.id.mediaView_channelImg);
                        ImageLoader.load(imgView, mUri, R.drawable.artist);
                    }
                }
            }
        });
    }

    /**
     * The framework needs a public no-argument constructor when it recreates the fragment; all
     * state travels in the arguments bundle.
     */
    public MediaChannelDetailFragment() {
        // Required empty public constructor
    }
    
    /**
     * Gives the fragment an argument bundle even without a channel, so setSavedState can still
     * write the selection into getArguments().
     */
    public static MediaChannelDetailFragment newEmptyInstance() {
        MediaChannelDetailFragment frag = new MediaChannelDetailFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }
    
    /**
     * Stores the four values that onCreateView reads back; the parent id is used as the channel's
     * display name and the channel URL as its description.
     */
    public static MediaChannelDetailFragment newInstance(ChannelItem item){
        MediaChannelDetailFragment frag = new MediaChannelDetailFragment();
        Bundle args = new Bundle();
        args.putString("mediaChannelDetailSelected_id", item.getItemId());
        args.putString("mediaChannelDetailSelected_artwork", item.getFirstUri());
        args.putString("mediaChannelDetailSelected_desc", item.getChannelUrl());
        args.putString("MediaGridView_Title", item.getParentId());
        frag.setArguments(args);
        Log.v(TAG, "Constructor: "+item.getItemId() + " : "+item.getParentId() + " : "
                + item.getFirstUri());
        return frag;
    }
    
    /**
     * The dialog targets this fragment, so the chosen PlayAction comes back through applyAction,
     * which acts on the grid's checked item rather than on the channel.
     */
    private void showPlayMenuDialog(String title) {
        MediaSelectDialogFragment playMenuOptions = MediaSelectDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", title);
        playMenuOptions.setArguments(args);
        playMenuOptions.setTargetFragment(thisFragment, REQUEST_CODE);
        playMenuOptions.show(getFragmentManager(), "dialog");
    }

    /**
     * This builds the same dialog type and arguments as showPlayMenuDialog. The choice comes back
     * through applyAction.
     */
    private void showErrorDialog(String title) {
        MediaSelectDialogFragment messageDialog = MediaSelectDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", title);
        messageDialog.setArguments(args);
        messageDialog.setTargetFragment(thisFragment, REQUEST_CODE);
        messageDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * A reload asked for while a fetch runs only sets queryPending, and onQueryComplete calls this
     * again after the last page. Example: a proxy event mid-fetch sets the flag, the current fetch
     * ends, and a fresh reload starts. Otherwise the flags change before any work so a nested call
     * during the reload is queued too.
     */
    private void reloadChannel() {

        if(isQuerying) {
            queryPending = true;
            return; // Cannot reload until current query is finished
        } else {
            isQuerying = true;
            queryPending = false;
        }

        // The old query is cancelled before loadChannelDetails replaces mediaQuery and queryPage,
        // since its handle would be lost after that.
        if(mediaQuery!=null && queryPage!=null){
            mediaQuery.cancelQuery(queryPage);
        }
        // Items are cleared and the adapter told at once so old rows do not sit beside the new
        // fetch's results.
        if(items!=null) {
            items.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        loadChannelDetails();
    }

    /**
     * Cancels only when a fetch is running and its page has a positive limit; with a limit of zero
     * or less nothing is cancelled and both flags keep their values.
     */
    private void stopQuery() {
        if(mediaQuery!=null && isQuerying) {
            if (queryPage!=null &&queryPage.getLimit()>0) {
                mediaQuery.cancelQuery(queryPage);
                isQuerying = false;
                queryPending = false;
            }
        }
    }

    /**
     * Inflates the header, wires the more button and the description tap, loads the image,
     * attaches header and adapter to the grid, then copies name and image into the empty view with
     * a loading message.
     */
    private void bindHeader(final ChannelItem channel){
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.media_view_channel_detail_list_header, null);
        headerView = view;

        ImageView channelMenu = headerView.findViewById(R.id.mediaView_more);
        channelMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelMenu(view);
            }
        });

        channelNameView = headerView.findViewById(R.id.mediaView_channelName);
        channelDescView = headerView.findViewById(R.id.mediaView_channelDesc);
        ImageView imgView = headerView.findViewById(R.id.mediaView_channelImg);

        channelNameView.setText(channel.getParentId());
        // A scrolling movement method lets a name too long for its box be scrolled inside the
        // TextView.
        channelNameView.setMovementMethod(ScrollingMovementMethod.getInstance());

        channelDescView.setText(channel.getChannelUrl());
        channelDescView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog descriptionDialog = MessageDialog.newInstance();
                Bundle args = new Bundle();
                args.putString("dlgTitle", getString(R.string.media_channelDescription));
                // Reads the field at tap time rather than the parameter, so the dialog shows the
                // URL from fetchItemDetails once it has arrived.
                args.putString("dlgMessage", MediaChannelDetailFragment.this.channel.getChannelUrl());
                descriptionDialog.setArguments(args);
                descriptionDialog.setTargetFragment(thisFragment, REQUEST_CODE);
                descriptionDialog.show(getFragmentManager(), "descDialog");              }
        });

        ImageLoader.load(imgView, channel.getFirstUri(), R.drawable.artist);

        if (gridView != null) {
            // The header is added with no data and as not selectable; its cells shift every item's
            // adapter position, which toAdapterPosition and toSelectionIndex account for.
            gridView.addHeaderView(headerView, null, false);
            gridView.setAdapter(adapter);
        }

        // The empty view mirrors the header while the list is loading
        View emptyView = rootView.findViewById(R.id.mediaView_empty_view);
        TextView emptyName = emptyView.findViewById(R.id.mediaView_channelName);
        emptyName.setText(channel.getParentId());
        // The empty view reuses the header's ids, so its own more button is hidden; only the real
        // header's button opens the channel menu.
        emptyView.findViewById(R.id.mediaView_more).setVisibility(View.GONE);
        ImageView emptyImg = emptyView.findViewById(R.id.mediaView_channelImg);
        ImageLoader.load(emptyImg, channel.getFirstUri(), R.drawable.artist);
        TextView emptyError = emptyView.findViewById(R.id.mediaView_error);
        emptyError.setText(R.string.mediaView_loading);
        // The loading text stays until the last page ends, when onQueryComplete swaps it for the
        // no-match message.
        gridView.setEmptyView(emptyView);
    }
    
    /**
     * Two tap paths meet here: the adapter's own listener reports an item index, used as is, while
     * the grid's listener reports an adapter position that must be converted first.
     */
    private void setupList(final View view) {
        gridView = view.findViewById(R.id.mediaView_videoList);

        // The adapter shares the items list, so changes to it show after notifyDataSetChanged.
        adapter = new MediaDetailAdapter(
                view.getContext(),
                items,
                0);

        adapter.setOnItemClickListener(new MediaDetailAdapter.DetailItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Log.v(TAG, "Popup at index "+position);

                // Doesn't open the detail page - only the menu
                selectItem(gridView, position);
                // showItemMenu reads the checked item back from the grid, so selectItem must run
                // first.
                showItemMenu(v);
            }

        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {

                // Example: with one header and 3 columns, adapter position 5 becomes item index 2.
                int index = toSelectionIndex(position);
                Log.v(TAG, "Select for position "+position+" index "+index);
                selectItem(gridView, index);
                MediaItem item = getSelectedItem(gridView);

                // Only playlists and containers open a new view; a tap on any other item only
                // changes the checked item.
                if (item instanceof PlaylistItem) {
                    openPlaylist((PlaylistItem) item);
                } else if (item instanceof ContainerItem) {
                    openAlbumGrid((ContainerItem) item);
                }
            }
        });
    }
    
    /**
     * Does nothing if an album grid fragment is already found by id. Otherwise it builds a browse
     * grid for the "youtube" service, searching by the item id and titled by its parent id;
     * "Tracks" gets list layout, everything else grid layout. The new grid is pushed on the host's
     * back stack under that title.
     */
    private void openAlbumGrid(MediaItem album){
        MediaGridFragment albumsGrid = (MediaGridFragment) getFragmentManager().
                findFragmentById(R.id.mediaViewAlbumGrid);
        if (albumsGrid == null) { //Cannot reopen after detach/reattach
            Bundle args = new Bundle();
            args.putInt("MediaBreadCrumbs_FragmentType", TabsPagerAdapter.FragmentType.MEDIAALBUMGRID.getValue());
            args.putInt("MediaGridView_DisplayType", MediaGridFragment.DisplayType.BROWSE.getValue());
            args.putString("MediaGridView_Service", "youtube");
            args.putString("MediaGridView_SearchStr", album.getItemId());
            args.putString("MediaGridView_Title", album.getParentId());
            if ("Tracks".equals(album.getParentId())) {
                args.putBoolean("MediaGridView_ShowAsList", true);
            } else {
                args.putBoolean("MediaGridView_ShowAsGrid", true);
            }

            ParentFragmentWrapper parent = findHostFragment();
            if (parent != null) {
                MediaGridFragment mediaGrid = new MediaGridFragment();
                mediaGrid.setArguments(args);
                parent.addChildFragmentToBackStack(mediaGrid, album.getParentId());
            }
        }
    }

    /**
     * The popup is built at once but shown only when getMenuItems returns which entries to show;
     * with no mediaQuery it is never shown. activeMenu is set before the request so a reply for an
     * older popup is dropped.
     */
    private void showChannelMenu(View parent){
        upnpController.getSelectedServer();
        final PopupMenu popup = new PopupMenu(context, parent);
        popup.inflate(R.menu.media_item_context);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Play and add-to-playlist return true; the favourite cases break out and return
                // false.
                switch(item.getItemId()) {
                    case R.id.mediaitem_playMenu:
                        showPlayMenuDialog(channel.getParentId());
                        return true;
                    case R.id.mediaitem_addFavourite:
                        if (mediaQuery != null) {
                            // The result hops to the UI thread before showing the toast; onError
                            // does nothing, so a failed add shows no message.
                            mediaQuery.addFavourite(channel, new QueryCallback() {
                                @Override
                                public void onResult(String description) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.channel_subscribed,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorCode, String description) {

                                }
                            });
                        }
                        break;
                    case R.id.mediaitem_addToPlaylist:
                        // An empty service string here, against the service key passed for the
                        // service-playlist choice in showItemMenu.
                        PlaylistSelectDialog choosePlaylist = PlaylistSelectDialog.newInstance("", channel);
                        choosePlaylist.setTargetFragment(MediaChannelDetailFragment.this, REQUEST_CODE);
                        choosePlaylist.show(getFragmentManager(), "playlistSelectDialog");
                        return true;

                    case R.id.mediaitem_deleteFavourite:
                        if (mediaQuery != null) {
                            mediaQuery.removeFavourite(channel, new QueryCallback() {
                                @Override
                                public void onResult(String description) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.channel_unsubscribed,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                @Override
                                public void onError(int errorCode, String description) {
                                }
                            });
                        }
                        break;
                }
                return false;
            }
        });

        activeMenu = popup;

        if (mediaQuery != null) {
            final Menu itemMenu = popup.getMenu();
            mediaQuery.getMenuItems(channel, new SparseResultListener() {
                @Override
                public void onSparseResult(SparseArray<String> result) {
                    // equals compares against the current activeMenu; if another menu opened or
                    // onDestroy cleared the field, this result is dropped and the popup stays
                    // hidden.
                    if(popup.equals(activeMenu)) {
                        MediaMenuHelper.applyMenuVisibility(itemMenu, result);
                        popup.show();
                    }
                }
            });
        }
    }

    /**
     * Same guard as openAlbumGrid: a new MediaPlaylistFragment is pushed, named by the playlist's
     * parent id, only if none is found by id and a host exists.
     */
    private void openPlaylist(PlaylistItem playlist) {
        FragmentManager frMgr = getFragmentManager();
        upnpController.getSelectedServer();
        MediaPlaylistFragment playlistView = (MediaPlaylistFragment) frMgr.
                findFragmentById(R.id.mediaViewPlaylist);
        if (playlistView == null) { //Cannot reopen after detach/reattach
            ParentFragmentWrapper parent = findHostFragment();
            if (parent != null) {
                MediaPlaylistFragment detailView = MediaPlaylistFragment.newInstanceFor(playlist);
                parent.addChildFragmentToBackStack(detailView, playlist.getParentId());
            }
        }
    }

    /**
     * Browses a channel's own grid: the service key comes from the channel id, the search string
     * from YouTubeUtils, and the back-stack entry is named by the playlists string.
     */
    private void openChannelGrid(ChannelItem channel) {
        MediaGridFragment albumsGrid = (MediaGridFragment) getFragmentManager().
                findFragmentById(R.id.mediaViewAlbumGrid);
        if (albumsGrid == null) { //Cannot reopen after detach/reattach
            Bundle args = new Bundle();
            args.putInt("MediaBreadCrumbs_FragmentType", TabsPagerAdapter.FragmentType.MEDIAALBUMGRID.getValue());
            args.putInt("MediaGridView_DisplayType", MediaGridFragment.DisplayType.BROWSE.getValue());
            args.putString("MediaGridView_Service", MediaQueryAsyncHandler.getServiceKey(channel.getItemId()));
            args.putString("MediaGridView_SearchStr", YouTubeUtils.toSearchString(channel.getItemId()));
            args.putString("MediaGridView_Title", channel.getParentId());
            ParentFragmentWrapper parent = findHostFragment();
            if (parent != null) {
                MediaGridFragment mediaGrid = new MediaGridFragment();
                mediaGrid.setArguments(args);
                parent.addChildFragmentToBackStack(mediaGrid, getString(R.string.playlists));
            }
        }
    }

    /**
     * Only a checked PlaylistItem gets a menu; for any other item, or none, nothing is shown. Play
     * opens the dialog whose choice returns through applyAction.
     */
    private void showItemMenu(View view) {
        MediaItem item = getSelectedItem(gridView);

        if (item instanceof PlaylistItem) {
            final PlaylistItem selected = (PlaylistItem)item;
            upnpController.getSelectedServer();
            final PopupMenu popup = new PopupMenu(context, view);

            popup.inflate(R.menu.media_item_context);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.mediaitem_playMenu:
                            showErrorDialog(selected.getParentId());
                            return true;

                        case R.id.mediaitem_addToPlaylist:
                            PlaylistSelectDialog choosePlaylist = PlaylistSelectDialog.newInstance("", selected);
                            choosePlaylist.setTargetFragment(MediaChannelDetailFragment.this, REQUEST_CODE);
                            choosePlaylist.show(getFragmentManager(), "playlistSelectDialog");
                            return true;

                        case R.id.mediaitem_addToServicePlaylist:
                            choosePlaylist = PlaylistSelectDialog.
                                    newInstance(MediaQueryAsyncHandler.getServiceKey(selected.getItemId()), selected);
                            choosePlaylist.setTargetFragment(MediaChannelDetailFragment.this, REQUEST_CODE);
                            choosePlaylist.show(getFragmentManager(), "playlistSelectDialog");
                            return true;
                    }
                    return false;
                }
            });

            activeMenu = popup;
            if (mediaQuery != null) {
                final Menu itemMenu = popup.getMenu();
                mediaQuery.getMenuItems(selected, new SparseResultListener() {
                    @Override
                    public void onSparseResult(SparseArray<String> result) {
                        if(popup.equals(activeMenu)) {
                            MediaMenuHelper.applyMenuVisibility(itemMenu, result);
                            popup.show();
                        }
                    }
                });
            }

        }
    }

    /**
     * The content-directory delete runs on a new thread; both result callbacks post back to the UI
     * thread before touching items, the adapter or a Toast. Null items or null ids do nothing.
     */
    @Override
    public void deleteItem(final MediaItem item) {
        Thread delete = new Thread(new Runnable() {
            @Override
            public void run() {
                if(item != null && item.getItemId() != null) {
                    upnpController.getSelectedServer().getContentDirectoryProxy()
                            .deleteResource(item.getItemId(), 1, new ResultCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, item.getParentId() + " deleted");
                            mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removes by equality from the shared list; the adapter is
                                        // refreshed straight after.
                                        items.remove(item);
                                        adapter.notifyDataSetChanged();
                                    }
                            });
                        }

                        @Override
                        public void onFailure(final int errorCode) {
                            Log.d(TAG, "Error deleting " + item.getParentId());
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each listed error code picks its own message; any other code
                                    // shows the not-supported message.
                                    switch (errorCode) {
                                        case 999:
                                            Toast.makeText(mainActivity, R.string.delete_failed_pincode, Toast.LENGTH_LONG).show();
                                            break;
                                        case 714:
                                        case 501:
                                            Toast.makeText(mainActivity, R.string.delete_error, Toast.LENGTH_LONG).show();
                                            break;
                                        case 715:
                                            Toast.makeText(mainActivity, R.string.delete_pincode_required, Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            Toast.makeText(mainActivity, R.string.delete_not_supported, Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                }
                            });
                        }

                    });
                }
            }
        });
        delete.start();
    }

    /**
     * A null playlist id does nothing. Only a PlaylistItem goes on, and addSelectionToPlaylist
     * then uses the grid's checked item rather than the item passed here.
     */
    @Override
    public void onPlaylistChosen(String playlistId, MediaItem item) {
        if (playlistId != null) {
            Log.d(TAG, "onPlaylistSelected: playlistId " + playlistId);
            if (item instanceof PlaylistItem) {
                addSelectionToPlaylist(MediaQueryAsyncHandler.PlayAction.ADDTOPLAYLIST, playlistId);
            }
        }
    }

    /**
     * Called once per page. On the UI thread it moves pendingItems into items and refreshes the
     * grid; a positive page timeout asks for the next page with the same params, and otherwise the
     * fetch ends. When it ends, a queued reload runs, or the empty view switches to no-match and
     * the saved selection is restored.
     */
    @Override
    public void onQueryComplete(final MediaQueryAsyncHandler queryHandler,
                                final MediaQueryAsyncHandler.QueryParams params, long requestId) {
        if (mainActivity == null) {
            // An unattached fragment has no activity to post to, so the page is skipped.
            return; //Exit immediately if not attached
        }
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pendingItems != null && !pendingItems.isEmpty()) {
                        for (MediaItem item : pendingItems) {
                            items.add(item);
                        }
                        pendingItems.clear();
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Overlapped list results: "+e);
                }

                adapter.notifyDataSetChanged();
                if (params.getPageTimeout() > 0) {
                    queryHandler.startBrowse(params);
                } else {
                    isQuerying = false;
                    if (queryPending) {
                        reloadChannel();
                    } else {
                        // Initially show item
                        View emptyView = rootView.findViewById(R.id.mediaView_empty_view);
                        TextView errorText = emptyView.findViewById(R.id.mediaView_error);
                        errorText.setText(R.string.mediaView_no_match);

                        // The stored index is applied only if nothing is checked, so a selection
                        // made during loading is kept.
                        if (getSelectedItem(gridView) == null) {
                            selectItem(gridView, selectedIndex);
                        }
                        scrollToSelected();
                    }
                }
            }
        });
    }

    /**
     * Called with the play-dialog choice; only a checked PlaylistItem acts, and the null playlist
     * sends it down the renderer path.
     */
    @Override
    public void applyAction(MediaQueryAsyncHandler.PlayAction action) {
        MediaItem item = getSelectedItem(gridView);
        if (item instanceof PlaylistItem) {
            addSelectionToPlaylist(action, null);
        }
    }

    @Override
    public void onOperationFinished(final MediaQueryAsyncHandler.PlayAction action){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate: "+this+" saved "+savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        Log.v(TAG, "onActivityCreated: "+this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach: this: "+this+"activity: "+activity);
        mainActivity = (MainActivity) activity;
        // The cast fails unless the host activity is a MainActivity; the UPnP controller comes
        // from the activity's media manager.
        upnpController = mainActivity.getUpnpMediaManager();

        thisFragment = this;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.media_view_channel_detail,
                container, false);

        Log.v(TAG, "**onCreateView** bundle " + savedInstanceState);
        breadCrumbs = mainActivity.getTabAdapter();
        nowPlaying = mainActivity.getNowPlayingPrimary();
        if (savedInstanceState != null){
            selectedIndex = savedInstanceState.getInt("MediaSearchList_selected", 0);
        }
        String channelId = getArguments().getString("mediaChannelDetailSelected_id");
        String channelTitle = getArguments().getString("MediaGridView_Title");
        String channelArt = getArguments().getString("mediaChannelDetailSelected_artwork");
        String channelDesc = getArguments().getString("mediaChannelDetailSelected_desc");

        // The argument copy overrides the saved-state value; setSavedState writes both, onPause
        // included, so the argument copy is normally the newest.
        selectedIndex = getArguments().getInt("MediaSearchList_selected", 0);
        // The parent is the id up to its last slash: "a/b/c" gives "a/b", and an id with no slash
        // gives "".
        int slash = channelId.lastIndexOf('/');
        String channelParent = "";
        if (slash >= 0) {
            channelParent = channelId.substring(0, slash);
        }

        this.channel = new ChannelItem(channelId,
                channelTitle,
                channelParent,
                0);
        // Adding the artwork as an entry is what makes getFirstUri() return it for the header and
        // empty-view images.
        channel.addEntry(new AlbumArtUri(channelArt, null));
        channel.setChannelUrl(channelDesc);

        // The list object is kept across view recreation so the same instance stays shared with
        // the new adapter.
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        context = rootView.getContext();
        setupList(rootView);

        bindHeader(channel); //Inflates header and adds to list

        if (savedInstanceState != null) {
            // This writes the current selectedIndex into the bundle and the arguments.
            setSavedState(savedInstanceState);
        }
        return rootView;
    }

    @Override
    public void onDestroy(){
        Log.v(TAG, "onDestroy: "+this);
        // Clearing activeMenu also makes any late menu reply fail the equality check, so no popup
        // is shown.
        if(activeMenu!=null) {
            activeMenu.dismiss();
            activeMenu = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause: "+this);
        // The bundle is discarded; what lasts is the selection copied into getArguments().
        Bundle bundle = new Bundle();
        setSavedState(bundle);
        super.onPause();
    }
    
    @Override
    public void onResume(){
        Log.v(TAG, "onResume "+this);
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle){
        setSavedState(bundle);
        super.onSaveInstanceState(bundle);
    }
    
    @Override
    public void onStart(){
        Log.v(TAG, "onStart: "+this);
        super.onStart();
        // Each start runs a full reload, paired with stopQuery in onStop.
        reloadChannel();
    }
        
    @Override
    public void onStop(){
        Log.v(TAG, "onStop: "+this);
        super.onStop();
        stopQuery();
    }

    @Override
    public void onEvent() {
        // Proxy events arrive off the UI thread; the reload is posted, and if a fetch is running
        // it is queued through queryPending.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadChannel();
            }
        });
    }

    @Override
    public void setSavedState(Bundle bundle) {
        if (bundle == null) return;

        bundle.putInt("MediaSearchList_selected", selectedIndex);
        if (getArguments()!=null) {
            getArguments().putInt("MediaSearchList_selected", selectedIndex);
        }
        Log.v(TAG, "Saving selected: "+selectedIndex);
        super.setSavedState(bundle);
    }

    /**
     * Adds one row of cells per header. Example: one header and 3 columns turn index 2 into
     * position 5; negative values such as -1 pass through unchanged.
     */
    private int toAdapterPosition(int selection) {
        if (selection < 0) return selection;
        return selection + (gridView.getHeaderViewCount() * gridView.getNumColumns());
    }

    private int toSelectionIndex(int adapterPosition) {
        if (adapterPosition < 0) return adapterPosition;
        return adapterPosition - (gridView.getHeaderViewCount() * gridView.getNumColumns());
    }


    /**
     * Acts only when 0 < selectedIndex <= count, so index 0 skips it. The item is checked first;
     * index 1 then resets the stored index to 0, so the posted call scrolls to index 0's position.
     * Posting delays the scroll until the grid has laid out its rows.
     */
    private void scrollToSelected() {
        if ((adapter != null) && (gridView != null)) {
            final int count = adapter.getCount();
            Log.v(TAG, "scrollToSelected: Selected: "+selectedIndex+" total: "+count);
            if (selectedIndex > 0 && selectedIndex <= count) {
                selectItem(gridView, selectedIndex);
                if(selectedIndex == 1) {
                    selectedIndex = 0;
                }
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(toAdapterPosition(selectedIndex));
                    }
                });
            }
        }
    }

    /**
     * Stores the index, converts it to an adapter position, and changes check marks only when that
     * differs from the current one, unchecking the old and checking the new.
     */
    private void selectItem(AbsListView list, int index) {

        Log.i(TAG, "selectItem: index "+index);
        selectedIndex = index;

        int pos = list.getCheckedItemPosition();
        Log.i(TAG, "selectItem: pos "+pos);
        int realIndex = toAdapterPosition(index);
        if (pos != realIndex){
            Log.i(TAG, "selectItem: was "+pos+" now "+realIndex);
            setItemChecked(list, pos, false);
            setItemChecked(list, realIndex, true);
        }
    }

    /**
     * Works on the grid's checked item and assumes it is a PlaylistItem. A given playlist id adds
     * to that playlist and reports progress; a null id queues the item on the current renderer
     * with the given action.
     */
    private void addSelectionToPlaylist(MediaQueryAsyncHandler.PlayAction action, String playlist) {
        PlaylistItem selection = (PlaylistItem)getSelectedItem(gridView);

        // An item without its own artwork borrows the channel's entries.
        if (selection.getFirstUri() == null) { //Channel object is container for main channel
            selection.setEntries(channel.getEntries());
        }
        Log.v(TAG, "selectionForPlaylist: "+action+" playlist: "+selection.getItemId());

        if (playlist != null) {
            MediaQueryTask playlistBuilder =
                    new NowPlayingSearchQuery(playlist);
            playlistBuilder.setProgressListener(new MediaQueryTask.ProgressListener() {
                @Override
                public void onProgress(final int progress) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A non-zero progress value is shown as a playlist-full dialog, and
                            // zero as a success toast.
                            if (progress != 0) {
                                MessageDialog messageDialog = MessageDialog.newInstance();
                                Bundle args = new Bundle();
                                args.putString("dlgTitle", mainActivity.getResources().
                                        getString(R.string.mediaSelectDialog_playlist));
                                args.putString("dlgMessage", mainActivity.getResources().
                                        getString(R.string.playlistMgr_full));
                                messageDialog.setArguments(args);
                                messageDialog.show(mainActivity.getSupportFragmentManager(), "playlistFullDialog");
                            } else {
                                Toast.makeText(context, R.string.playlistMgr_success, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            nowPlaying.loadItem(selection, playlistBuilder);

        } else { //Playlist has to be loaded by renderer
            UpnpControlPoint.RendererDevice renderer = upnpController.getPlayerRenderer();
            // Without a renderer it only opens the play-options dialog again instead of loading
            // anything.
            if (renderer == null) {
                Log.v(TAG, "No renderer selected..!");
                showErrorDialog(selection.getParentId());
            } else {
                PlayQueueInsertHandler addRequest =
                        new PlayQueueInsertHandler(renderer, action);
                nowPlaying.loadItem(selection, addRequest);
                // Only the play-now and play-from-here actions switch to the now-playing tab;
                // queue additions stay on this view.
                if (action == MediaQueryAsyncHandler.PlayAction.PLAYNOW
                        || action == MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE) {
                    mainActivity.showNowPlayingTab();
                }
            }

        }
    }

    private void setItemChecked(AbsListView list, int pos, boolean value) {
        // A negative position, such as -1 when nothing was checked, is skipped; checking takes
        // focus to the grid and unchecking clears it.
        if (pos < 0) return;
        if (value) {
            list.requestFocus();
        } else {
            list.clearFocus();
        }
        list.setItemChecked(pos, value);
    }
}
