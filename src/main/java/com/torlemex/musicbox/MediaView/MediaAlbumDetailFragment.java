/*
 * Shows one album's tracks in a list under a header with artwork, artist and description, and runs
 * the play, playlist, bookmark, edit, delete, export and favourite actions for the album or a
 * chosen track. Each onStart subscribes to content directory events and calls refreshTracks, which
 * starts a query that fills pendingTracks; onQueryComplete moves them into tracks on the UI
 * thread, asks for further pages, and then refines the header. Play requests go through playAlbum
 * or playTrack, which may look up a bookmark and offer a resume dialog before performAlbumAction
 * or performTrackAction hands items to the now playing loader or a playlist. The static
 * MediaSelectDialogFragment.albumOption flag, set before an album play and cleared after one,
 * decides whether an asynchronous bookmark result resumes the album or the selected track. The
 * loading and reloadRequested flags let only one album query run at a time.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryTask;
import com.torlemex.musicbox.MediaQuery.QueryCallback;
import com.torlemex.musicbox.MediaQuery.SparseResultListener;
import com.torlemex.musicbox.MediaView.image2.ImageLoader;
import com.torlemex.musicbox.NowPlaying.NowPlayTrackInfoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayingInfoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayingListLoader;
import com.torlemex.musicbox.NowPlaying.NowPlayingSearchQuery;
import com.torlemex.musicbox.NowPlaying.PlayQueueInsertHandler;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.PersonList;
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

import java.util.ArrayList;
import java.util.Collection;

/**
 * Fragment that receives results from its own dialogs (play options, playlist choice, delete,
 * export), from the query handlers (track pages, bookmarks) and from content directory change
 * events. Each result comes back through one of the implemented listener methods.
 */
public class MediaAlbumDetailFragment extends DialogHostFragment implements MediaSelectDialogFragment.DialogClickListener,
        MediaQueryAsyncHandler.OnQueryCompleteListener, PlaylistSelectDialog.DialogClickListener,
        MediaQueryAsyncHandler.OnBookmarksListener, MediaItemListener, ProxyEventSource.ProxyEventListener,
        ExportAsDialog.ExportListener {
    private static final String TAG = "MediaAlbumDetailFrag";
    /**
     * Loader that puts items into the play queue or a playlist. It is taken from the activity in
     * onCreateView, so it is null before the first view is created.
     */
    private NowPlayingListLoader nowPlaying;
    private TabsPagerAdapter bookmarkStore;
    /**
     * Set in onAttach. onQueryComplete returns without doing anything while it is null.
     */
    private MainActivity mainActivity;
    /**
     * Filled from the activity in onAttach. updateContentListener and startAlbumQuery fall back to
     * the OpenHomeStack control point when it is still null.
     */
    private UpnpControlPoint upnpSession = null;

    private View rootView;

    /**
     * Read from the arguments in onCreateView. When both filters are set, the genre filter is
     * applied second in startAlbumQuery, so its parent id and filter type replace the artist ones.
     */
    private boolean filterByArtist;
    private boolean filterByGenre;
    /**
     * Replaced in onCreateView by the argument value, which is null when the arguments carry no
     * genre key.
     */
    private String genreName="";

    /**
     * Reset to null in onCreateView so that setupAlbumHeader inflates a fresh header for each new
     * list.
     */
    private View headerView = null;
    private TextView artistText;
    private TextView descriptionText;

    /**
     * Buffer that the album query handler fills, since it is passed to the handler's constructor.
     * onQueryComplete moves its contents into tracks and then clears it.
     */
    private ArrayList<MediaItem> pendingTracks = new ArrayList<>();
    /**
     * True from the start of an album query until its last page completes. While it is set,
     * refreshTracks only raises reloadRequested, and onQueryComplete runs the deferred refresh
     * when loading ends.
     */
    private boolean loading = false;
    private boolean reloadRequested =false;

    /**
     * Built from the arguments in onCreateView. onQueryComplete replaces it when the first track
     * has different artwork and again when fetchItemDetails resolves the album.
     */
    private AlbumItem album;
    /**
     * Always this fragment once onAttach has run. It is used as the target of the dialogs it opens
     * so that their results reach the listener methods below.
     */
    private MediaAlbumDetailFragment targetFragment;

    private ListView trackList;
    /**
     * List backing trackAdapter. The same instance is kept across views and only cleared, because
     * the adapter holds a reference to it.
     */
    private ArrayList<MediaItem> tracks;
    private Context context;
    private AlbumDetailAdapter trackAdapter;

    /**
     * Parameters of the current album query, kept so that refreshTracks can cancel that query
     * before starting a new one.
     */
    private MediaQueryAsyncHandler.QueryParams albumQuerySpec;
    /**
     * Bookmark lookup parameters. They carry the requested play action so that onBookmarksLoaded
     * can complete it.
     */
    private MediaQueryAsyncHandler.QueryParams pendingQuery;

    /**
     * Most recently built popup menu. A menu-visibility result only shows its popup if that popup
     * is still this one, and onDestroy dismisses it and clears the field.
     */
    private PopupMenu popupMenu = null;

    /**
     * Handler of the latest album track query. It is also used for favourites, popup menu
     * visibility and album detail lookups, so those actions do nothing while it is null.
     */
    private MediaQueryAsyncHandler query;
    /**
     * Created anew for each bookmark lookup made by playAlbum or playTrack.
     */
    private MediaQueryAsyncHandler searchQuery;

    private static final int REQUEST_CODE = 0; //Request code for target fragment

    /**
     * Subscribe to/cancel subscription from content directory events
     */
    private void updateContentListener(boolean add) {
        // Lazily falls back to the shared control point when onAttach did not supply one.
        if(upnpSession==null){
            upnpSession = OpenHomeStack.peekInstance().getControlPoint();
        }
        // Without a control point there is no server to subscribe to, so the call does nothing.
        if(upnpSession==null){
            return;
        }
        // Only albums whose id belongs to the local service are subscribed. Other sources get no
        // change events, and onEvent is never triggered for them.
        if(album!=null && MediaQueryAsyncHandler.isLocalService(album.getItemId())) {
            Log.d(TAG, "contentDirectoryListener: add " + add);
            UpnpControlPoint.ServerDevice server = upnpSession.getSelectedServer();
            // A content directory version of 0 or less means the server offers no proxy events, so
            // nothing is registered.
            if (server != null && server.getContentDirectoryVersion() > 0) {
                ContentDirectoryProxyImpl directoryProxy = server.getContentDirectoryProxy();
                if (directoryProxy != null) {
                    if (add) {
                        // Registering this fragment routes change events to onEvent, which reloads
                        // the tracks. onStop passes false to set a null listener instead.
                        directoryProxy.setEventListener(this);
                    } else {
                        directoryProxy.setEventListener(null);
                    }
                }
            }
        }
    }
    /**
     * Find the parent navigator in the fragment hierarchy
     * @return the nearest enclosing ParentFragmentWrapper, or null if there is none
     */
    private ParentFragmentWrapper findParentNavigator(){
        Fragment parent = getParentFragment();
        // Climbs the fragment hierarchy one parent at a time, so the nearest ParentFragmentWrapper
        // wins even when it is not the direct parent.
        while(parent!=null){
            if(parent instanceof ParentFragmentWrapper){
                return (ParentFragmentWrapper) parent;
            }
            parent = parent.getParentFragment();
        }
        return null;
    }
    /**
     * Creates a new instance of this fragment with empty arguments
     */
    public static MediaAlbumDetailFragment newInstance(){
        MediaAlbumDetailFragment aFragment = new MediaAlbumDetailFragment();
        Bundle saveInfo = new Bundle();
        aFragment.setArguments(saveInfo);
        return aFragment;
    }
    /**
     * Creates a new instance of this fragment for the specified album
     * @param aItem album to display
     */
    public static MediaAlbumDetailFragment newInstance(AlbumItem aItem){
        MediaAlbumDetailFragment aFragment = new MediaAlbumDetailFragment();
        Bundle saveInfo = new Bundle();
        // These keys are read back in onCreateView. The album's display name comes from
        // getParentId and is stored both as the name and as the grid title, while getLabel
        // supplies the description.
        saveInfo.putString("mediaAlbumDetailSelected_id", aItem.getItemId());
        saveInfo.putString("mediaAlbumDetailSelected_name", aItem.getParentId());
        saveInfo.putString("mediaAlbumDetailSelected_artist", aItem.getArtistName());
        saveInfo.putString("mediaAlbumDetailSelected_artwork", aItem.getFirstUri());
        saveInfo.putString("mediaAlbumDetailSelected_description", aItem.getLabel());
        saveInfo.putString("MediaGridView_Title", aItem.getParentId());
        aFragment.setArguments(saveInfo);
        return aFragment;
    }
    /**
     * Displays the play options dialog (inc. add to playlist) for this album
     * @param name dialog title
     */
    private void showAlbumOptionsDialog(String name){
        // The albumOption argument tells the dialog to offer album-wide choices. Its result
        // reaches this fragment through the listener methods, because targetFragment is this
        // fragment.
        MediaSelectDialogFragment webDialog = MediaSelectDialogFragment.newInstance();
        Bundle saveInfo = new Bundle();
        saveInfo.putString("dlgTitle", name);
        saveInfo.putBoolean("albumOption", true);
        webDialog.setArguments(saveInfo);
        webDialog.setTargetFragment(targetFragment,REQUEST_CODE);
        webDialog.show(getFragmentManager(), "dialog");
    }
    /**
     * Displays the play options dialog (inc. add to playlist) for the specified track
     * @param name dialog title
     */
    private void showPlayFromHereDialog(String name){
        // Same dialog as the album options, but flagged as playFromHere for a single track. It is
        // also shown when a play request finds no renderer selected.
        MediaSelectDialogFragment webDialog = MediaSelectDialogFragment.newInstance();
        Bundle saveInfo = new Bundle();
        saveInfo.putString("dlgTitle", name);
        saveInfo.putBoolean("playFromHere", true);
        webDialog.setArguments(saveInfo);
        webDialog.setTargetFragment(targetFragment,REQUEST_CODE);
        webDialog.show(getFragmentManager(), "dialog");
    }
    /**
     * Restarts the album query from an empty list. If a query is still running, the restart is
     * only recorded and onQueryComplete performs it once that query's last page arrives.
     */
    private void refreshTracks(){
        if(loading){
            reloadRequested =true;
            return;
        }
        // The flag is cleared here because this call satisfies any pending reload request.
        loading = true;
        reloadRequested =false;
        if((query!=null)&&(albumQuerySpec!=null)){
            // Cancels the previous query so that its late pages cannot add to the freshly cleared
            // list.
            query.cancelQuery(albumQuerySpec);
        }
        if(tracks!=null){
            // Clearing and notifying first empties the visible list, so the empty view shows its
            // loading text until new results arrive.
            tracks.clear();
            if(trackAdapter!=null){
                trackAdapter.notifyDataSetChanged();
            }
        }
        startAlbumQuery();
    }
    /**
     * Scrolls the list to the selected track. Positions count the header as 0, so tracks occupy
     * positions 1 to the adapter count.
     */
    private void scrollToSelected(){
        int selectedPosition;
        int adapterCount;
        if(trackAdapter==null || trackList ==null){
            return;
        }
        adapterCount=trackAdapter.getCount();
        selectedPosition = trackAdapter.getSelectedPosition();
        Log.v(TAG,"scrollToSelected: Selected: "+selectedPosition+" total: "+adapterCount);
        // Out-of-range positions are ignored. With 12 tracks, position 5 scrolls to 5, while 0
        // (the header) and 13 do nothing.
        if(selectedPosition<=0 || selectedPosition>adapterCount){
            return;
        }
        trackAdapter.updateSelection(trackList,selectedPosition);
        // For the first track, scrolling to position 0 keeps the header visible above it. For
        // example, selection 1 scrolls to 0 and selection 2 scrolls to 2.
        if(selectedPosition==1){
            selectedPosition=0;//Keep title in view
        }
        trackList.setSelection(selectedPosition);
    }

    /**
     * Adds an entire album to the now playing playlist
     *
     * @param action Set to PLAYNOW or ADDTOPLAYQUEUE
     * @param playlist Playlist name (or null for now playing)
     */
    private void performAlbumAction(MediaQueryAsyncHandler.PlayAction action, String playlist){
        PlayQueueInsertHandler insertHandler = null;
        Log.v(TAG,"selectionAlbumForPlaylist: "+action+" album: "+album.getItemId());
        // A null playlist means the album goes to the renderer's play queue, and a non-null one
        // means a named playlist.
        if(playlist==null) {
            UpnpControlPoint.RendererDevice renderer = upnpSession.getPlayerRenderer();
            // With no renderer selected, the play options dialog is shown again instead of
            // queueing anything.
            if (renderer == null) {
                Log.v(TAG, "No renderer selected..!");
                showPlayFromHereDialog(album.getParentId());
                return;
            }
            insertHandler = new PlayQueueInsertHandler(renderer, action);
            nowPlaying.loadItem(album, insertHandler);
            // Only play actions switch to the now playing tab. ADDTOPLAYQUEUE leaves the user on
            // this album.
            if((action==MediaQueryAsyncHandler.PlayAction.PLAYNOW)||(action==MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE)){
                mainActivity.showNowPlayingTab();
            }
        }else{
            // Playlist path: the search query adds the album to the named playlist and reports
            // progress. A result of 0 shows a success toast, and any other value shows a "playlist
            // full" dialog.
            MediaQueryTask playlistQuery = new NowPlayingSearchQuery(playlist);
            playlistQuery.setProgressListener(new MediaQueryTask.ProgressListener() {
                @Override
                public void onProgress(final int result) {
                    // Progress is posted to the UI thread so that the dialog and toast are created
                    // there, whichever thread reports it.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(result!=0) {
                                MessageDialog webDialog = MessageDialog.newInstance();
                                Bundle saveInfo = new Bundle();
                                saveInfo.putString("dlgTitle", mainActivity.getResources().getString(R.string.mediaSelectDialog_playlist));
                                saveInfo.putString("dlgMessage", mainActivity.getResources().getString(R.string.playlistMgr_full));
                                webDialog.setArguments(saveInfo);
                                webDialog.show(mainActivity.getSupportFragmentManager(), "playlistFullDialog");
                            }
                            else{
                                Toast.makeText(context,R.string.playlistMgr_success, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            nowPlaying.loadItem(album, playlistQuery);
        }
        // Clears the album flag after an album action, so that the next asynchronous bookmark
        // result is treated as a track request unless a new album play sets the flag again.
        MediaSelectDialogFragment.albumOption = false;
    }

    /**
     * Adds the selected track to the now playing playlist, plus all following tracks in the case of
     * PLAYFROMHERE
     *
     * @param action Set to PLAYNOW, PLAYFROMHERE, ADDTOPLAYQUEUE or ADDTOPLAYLIST
     * @param playlist Playlist name (or null for now playing)
     */
    private void performTrackAction(MediaQueryAsyncHandler.PlayAction action, String playlist){
        PlayQueueInsertHandler insertHandler;
        // The track chosen through the adapter's selection, which the click listeners update
        // before any action is started.
        MediaItem selectedItem = trackAdapter.getSelectedItem();
        /* Tracks are currently loaded for albums...so will need to use parents details...*/
        if(selectedItem.getFirstUri()==null){
            selectedItem.setEntries(album.getEntries());
        }
        Log.v(TAG,"selectionForPlaylist: "+action+" track: "+selectedItem.getItemId());
        // A null playlist targets the renderer's play queue, and a non-null one targets a named
        // playlist.
        if(playlist==null) {
            UpnpControlPoint.RendererDevice renderer = upnpSession.getPlayerRenderer();
            if (renderer == null) {
                Log.v(TAG, "No renderer selected..!");
                showPlayFromHereDialog(selectedItem.getParentId());
                return;
            }
            insertHandler = new PlayQueueInsertHandler(renderer, action);
            // PLAYFROMHERE queues the selected track and every later one in list order. For tracks
            // A, B, C, D with C selected, the sublist is C, D.
            if (action == MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE) {
                ArrayList<MediaItem> subList = new ArrayList<>();
                boolean isSelected = false;
                for (MediaItem item : tracks) {
                    // Every item from the first match onward is collected, because isSelected is
                    // never reset.
                    if (selectedItem.getItemId() == item.getItemId()) {
                        isSelected = true;
                    }
                    if (isSelected) {
                        subList.add(item);
                    }
                }
                // If no item matched, nothing is queued, but the now playing tab is still shown
                // below.
                if (!subList.isEmpty()) {
                    nowPlaying.notifyLoaded(subList, insertHandler);
                }
            } else {
                // Any other action queues only the selected track.
                nowPlaying.loadItem(selectedItem, insertHandler);
            }
            if ((action == MediaQueryAsyncHandler.PlayAction.PLAYNOW) || (action == MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE)) {
                mainActivity.showNowPlayingTab();
            }
        }else{
            // Same playlist path as for albums: a progress result of 0 shows a success toast, and
            // any other value shows the "playlist full" dialog on the UI thread.
            MediaQueryTask playlistQuery = new NowPlayingSearchQuery(playlist);
            playlistQuery.setProgressListener(new MediaQueryTask.ProgressListener() {
                @Override
                public void onProgress(final int result) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(result!=0) {
                                MessageDialog webDialog = MessageDialog.newInstance();
                                Bundle saveInfo = new Bundle();
                                saveInfo.putString("dlgTitle", mainActivity.getResources().getString(R.string.mediaSelectDialog_playlist));
                                saveInfo.putString("dlgMessage", mainActivity.getResources().getString(R.string.playlistMgr_full));
                                webDialog.setArguments(saveInfo);
                                webDialog.show(mainActivity.getSupportFragmentManager(), "playlistFullDialog");
                            }
                            else{
                                Toast.makeText(context,R.string.playlistMgr_success, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            nowPlaying.loadItem(selectedItem, playlistQuery);
        }
    }
    /**
     * Initiate select and play action on all the tracks in this album
     * @param action PLAYNOW, PLAYFROMHERE or ADDTOPLAYQUEUE
     */
    private void playAlbum(String id, MediaQueryAsyncHandler.PlayAction action){
        // Items outside the local service have no bookmark lookup and are played directly.
        if(!MediaQueryAsyncHandler.isLocalService(id)){
            performAlbumAction(action, null);
            return;
        }
        // With no renderer selected, performAlbumAction shows the play options dialog instead.
        if((upnpSession.getPlayerRenderer()==null)){
            performAlbumAction(action, null);
            return;
        }


        // Bookmark search key made of the item id and the server UDN joined by '#'. For example,
        // id a1 on server u1 gives a1#u1.
        final String searchTerm = id + "#" + upnpSession.getServerUdn();
        searchQuery = new MediaQueryAsyncHandler(context, upnpSession);
        searchQuery.setBookmarkListener(this);
        // When the bookmark cache's isPlatoDevice check holds, bookmarks are looked up
        // asynchronously and the result arrives in onBookmarksLoaded together with the action.
        // Otherwise BookmarkManager is asked directly and a resume dialog is shown only if a
        // bookmark exists.
        if (searchQuery.getBookmarkCache().isPlatoDevice()) {
            pendingQuery = searchQuery.new QueryParams(0, 0, 0);
            pendingQuery.setSearchTerm(searchTerm);
            pendingQuery.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
            pendingQuery.setPlayAction(action);
            searchQuery.browseBookmarks(pendingQuery);
        }
        else{
            Bookmark bookmark = BookmarkManager.getInstance().findBookmark(upnpSession.getServerUdn(),
                    id);
            if(bookmark!=null){
                showAlbumResumeDialog(bookmark, action);
            }
            else{
                performAlbumAction(action, null);
            }
        }
   }
    /**
     * Plays the selected track from the album
     * @param action PLAYNOW, PLAYFROMHERE or ADDTOPLAYQUEUE
     */
    private void playTrack(String id, MediaQueryAsyncHandler.PlayAction action){
        // Items outside the local service skip the bookmark check.
        if(!MediaQueryAsyncHandler.isLocalService(id)){
            performTrackAction(action, null);
            return;
        }
        // The bookmark check is made only when a renderer and a selected track exist and the
        // renderer's best resource for that track is lossless. Otherwise the track is played
        // directly.
        if((upnpSession.getPlayerRenderer()==null)||(trackAdapter.getSelectedItem()==null)||
                !upnpSession.getPlayerRenderer().isBestResourceLossless(trackAdapter.getSelectedItem().getResources())){
            performTrackAction(action, null);
            return;
        }

        // Same id#UDN search key as in playAlbum, built from the selected track's id.
        final String searchTerm = id + "#" + upnpSession.getServerUdn();
        searchQuery = new MediaQueryAsyncHandler(context, upnpSession);
        searchQuery.setBookmarkListener(this);
        // The device path answers later through onBookmarksLoaded, and the other path decides at
        // once from BookmarkManager.
        if (searchQuery.getBookmarkCache().isPlatoDevice()) {
            pendingQuery = searchQuery.new QueryParams(0, 0, 0);
            pendingQuery.setSearchTerm(searchTerm);
            pendingQuery.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
            pendingQuery.setPlayAction(action);
            searchQuery.browseBookmarks(pendingQuery);
        }
        else{
            Bookmark bookmark = BookmarkManager.getInstance().findBookmark(upnpSession.getServerUdn(),
                    id);
            if(bookmark!=null){
                showTrackResumeDialog(bookmark, action);
            }
            else{
                performTrackAction(action, null);
            }
        }
    }
    /**
     * Builds a fresh handler for each query. The handler writes results into pendingTracks and is
     * keyed by the service key of the album id; it replaces query, so favourite and menu actions
     * use the latest handler.
     */
    private void startAlbumQuery(){
        if(upnpSession==null) {
            upnpSession = OpenHomeStack.peekInstance().getControlPoint();
        }
        query = new MediaQueryAsyncHandler(context, pendingTracks,
                MediaQueryAsyncHandler.getServiceKey(album.getItemId()));
        query.setStatusListener(this);
        // QueryParams(0, 0, 0) is the starting request. onQueryComplete calls searchByArtistName
        // again with the same parameters while their page timeout is above 0.
        albumQuerySpec = query.new QueryParams(0, 0, 0);
        // Matches the album by its exact id rather than by name.
        albumQuerySpec.setSearchTerm(album.getItemId());
        albumQuerySpec.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
        if(filterByArtist){
            albumQuerySpec.setParentId(album.getArtistName());
            albumQuerySpec.setFilterType(MediaQueryAsyncHandler.FilterType.FILTERBYARTIST);
        }
        if(filterByGenre){
            albumQuerySpec.setParentId(genreName);
            albumQuerySpec.setFilterType(MediaQueryAsyncHandler.FilterType.FILTERBYGENRE);
        }
        query.searchByArtistName(albumQuerySpec);
    }

    private void setupAlbumHeader(String name, String artist, String image, String albumDescription){
        // The header view is inflated again for each new view, as the old one belongs to the old
        // list; its contents and listeners are then set up.
        if(headerView==null){
            headerView = getActivity().getLayoutInflater().inflate(R.layout.media_view_album_detail_list_header,null);
        }
        /* Define button */
        ImageView iconView = (ImageView) headerView.findViewById(R.id.mediaView_more);
        // The "more" icon opens the album popup menu.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View toView) {
                showAlbumPopupMenu(toView);
            }
        });
        TextView toText = (TextView) headerView.findViewById(R.id.mediaView_playAll);
        toText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting albumOption before onOperationFinished makes an asynchronous bookmark
                // result resume the album rather than a track.
                MediaSelectDialogFragment.albumOption = true;
                onOperationFinished(MediaQueryAsyncHandler.PlayAction.PLAYNOW);
            }
        });
        TextView albumText = (TextView) headerView.findViewById(R.id.mediaView_albumName);
        artistText = (TextView) headerView.findViewById(R.id.mediaView_artistName);
        descriptionText = (TextView) headerView.findViewById(R.id.mediaView_albumDescription);
        // The dialog shows the current album's label, which may already come from fetchItemDetails
        // rather than from the description passed in.
        descriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View toView) {
                MessageDialog webDialog = MessageDialog.newInstance();
                Bundle saveInfo = new Bundle();
                saveInfo.putString("dlgTitle", getString(R.string.media_albumDescription));
                saveInfo.putString("dlgMessage", album.getLabel());
                webDialog.setArguments(saveInfo);
                webDialog.setTargetFragment(targetFragment,REQUEST_CODE);
                webDialog.show(getFragmentManager(), "bioDialog");
            }
        });

        ImageView albumView = (ImageView) headerView.findViewById(R.id.mediaView_albumImg);
        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the artwork plays the whole album, the same as "play all".
                MediaSelectDialogFragment.albumOption = true;
                onOperationFinished(MediaQueryAsyncHandler.PlayAction.PLAYNOW);
            }
        });
        // A long press on the artwork opens the album play options instead of playing at once.
        albumView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showAlbumOptionsDialog(album.getParentId());
                return true;
            }
        });
        albumText.setText(name);
        // Scrolling movement lets long album and artist names be scrolled inside their text views.
        albumText.setMovementMethod(ScrollingMovementMethod.getInstance());
        artistText.setText(artist);
        artistText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // A null description hides the text. onQueryComplete may show it again when
        // fetchItemDetails supplies a label.
        if(albumDescription==null){
            descriptionText.setVisibility(View.GONE);
        }
        else{
            descriptionText.setText(albumDescription);
        }
        ImageLoader.loadImage(albumView, image, R.drawable.album);
        // The header is added as a non-selectable list item before the adapter is set, and takes
        // list position 0.
        trackList.addHeaderView(headerView, null, false);
        trackList.setAdapter(trackAdapter);

        // The empty view repeats the album name, artist and artwork without the menu or play-all
        // controls. It shows a loading text until the last query page switches it to the "no
        // match" message.
        View emptyView = rootView.findViewById(R.id.mediaView_empty_view);
        TextView header = (TextView) emptyView.findViewById(R.id.mediaView_albumName);
        header.setText(name);
        header = (TextView) emptyView.findViewById(R.id.mediaView_artistName);
        header.setText(artist);
        emptyView.findViewById(R.id.mediaView_more).setVisibility(View.GONE);
        emptyView.findViewById(R.id.mediaView_playAll).setVisibility(View.GONE);
        albumView = (ImageView) emptyView.findViewById(R.id.mediaView_albumImg);
        ImageLoader.loadImage(albumView, image, R.drawable.album);
        TextView errorText = (TextView) emptyView.findViewById(R.id.mediaView_error);
        errorText.setText(R.string.mediaView_loading);
        trackList.setEmptyView(emptyView);
    }

    /**
     * Creates the adapter over the shared tracks list and wires the click handlers. Each handler
     * updates the adapter's selection first, because the actions read the selected item from the
     * adapter.
     */
    private void setupTrackList(View rootView){
        trackList = (ListView) rootView.findViewById(R.id.mediaView_trackList);
        trackAdapter = new AlbumDetailAdapter(rootView.getContext(), tracks, 0);
        // The per-row "more" button selects its row before opening the popup, because
        // showTrackPopupMenu captures the selected item.
        trackAdapter.setOnMoreClickListener(new AlbumDetailAdapter.AlbumItemClickListener() {
            @Override
            public void onMoreClick(View toView, int position) {
                Log.v(TAG, "Popup at position " + position);
                trackAdapter.updateSelection(trackList, position);
                showTrackPopupMenu(toView);
            }});
        // A tap selects the track and plays it now through applyAction.
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.v(TAG, "Select for position " + position);
                trackAdapter.updateSelection(trackList, position);
                applyAction(MediaQueryAsyncHandler.PlayAction.PLAYNOW);
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so a long press there is consumed and nothing else
                // happens.
                if(position==0){
                    return true;
                }
                Log.v(TAG, "Long click for position " + position);
                trackAdapter.updateSelection(trackList, position);
                showPlayFromHereDialog(((MediaItem) trackList.getItemAtPosition(position)).getParentId());
                return true;
            }
        });

    }
    /**
     * Displays the options dialog for resuming the album
     * @param bookmark Bookmark to resume from
     * @param action Playlist action to peform
     */
    private void showAlbumResumeDialog(final Bookmark bookmark, final MediaQueryAsyncHandler.PlayAction action){
        // Offers to play from the beginning or from the bookmark. Both buttons call
        // performAlbumAction, so both end in an album play.
        Log.d(TAG, "Bookmark found for item "+album.getItemId());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String startText = getString(R.string.bookmark_available_dialog_playfrombeginning);
        String resumeText = getString(R.string.bookmark_available_dialog_playfrombookmark);
        builder.setTitle(R.string.bookmark_available_dialog_title)
                .setMessage(R.string.bookmark_available_dialog_msg)
                .setCancelable(false)
                .setPositiveButton(startText,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        performAlbumAction(action, null);
                        saveBookmark(bookmark, trackAdapter.getSelectedItem());
                    }
                })
                .setNegativeButton(resumeText, new DialogInterface.OnClickListener() {
                    // Resuming attaches the bookmark to the album before it is queued.
                    public void onClick(DialogInterface dialog, int id) {
                        album.setBookmark(bookmark);
                        performAlbumAction(action, null);
                    }
                 });
        final Dialog optionDialog = builder.create();
        // This call follows the builder's setCancelable(false), so the dialog can still be
        // cancelled with back.
        optionDialog.setCancelable(true);
        optionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On dismissal, however it happens, the list choice marks are cleared and the rows
                // redrawn.
                trackList.clearChoices();
                trackAdapter.notifyDataSetChanged();
            }
        });
        optionDialog.show();
    }
    /**
     * Builds the album popup menu but shows it only after the query handler reports which entries
     * apply. When query is null, the popup is stored but never shown.
     */
    private void showAlbumPopupMenu(View toView){
        upnpSession.getSelectedServer();
        PopupMenu popup = new PopupMenu(context, toView);
        popup.inflate(R.menu.media_item_context);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Handled entries return true. The favourite entries break out of the switch after
                // starting their request and so return false.
                switch (item.getItemId()) {
                    case R.id.mediaitem_playMenu:{
                        showAlbumOptionsDialog(album.getParentId());
                        return true;
                    }
                    case R.id.mediaitem_addToPlaylist:{
                        // The empty service key selects the app's own playlists, while the next
                        // entry passes the album's service key for that service's playlists.
                        PlaylistSelectDialog webDialog = PlaylistSelectDialog.newInstance("",album);
                        webDialog.setTargetFragment(MediaAlbumDetailFragment.this, REQUEST_CODE);
                        webDialog.show(getFragmentManager(), "playlistSelectDialog");
                        return true;
                    }
                    case R.id.mediaitem_addToServicePlaylist:{
                        PlaylistSelectDialog webDialog = PlaylistSelectDialog.newInstance(
                                MediaQueryAsyncHandler.getServiceKey(album.getItemId()), album);
                        webDialog.setTargetFragment(MediaAlbumDetailFragment.this, REQUEST_CODE);
                        webDialog.show(getFragmentManager(), "playlistSelectDialog");
                        return true;
                    }
                    case R.id.mediaitem_delete:{
                        // The delete dialog targets this fragment, so a confirmed delete arrives
                        // in deleteItem.
                        DeleteDialogFragment webDialog = DeleteDialogFragment.newInstance(album);
                        webDialog.setTargetFragment(targetFragment, REQUEST_CODE);
                        webDialog.show(getFragmentManager(), null);
                        return true;
                    }
                    case R.id.mediaitem_edit:{
                        editAlbum(album);
                        return true;
                    }
                    case R.id.mediaitem_exportAs: {
                        ExportAsDialog webDialog = ExportAsDialog.newInstance(album);
                        webDialog.setTargetFragment(targetFragment, REQUEST_CODE);
                        webDialog.show(getFragmentManager(), "exportAsDialog");
                        return true;
                    }
                    case R.id.mediaitem_download: {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.downloadItem(album);
                        return true;
                    }
                    case R.id.mediaitem_addFavourite:{
                        if(query!=null){
                            // The toast is posted to the UI thread because the favourite callback
                            // is delivered through a listener that may run elsewhere. Errors are
                            // ignored.
                            query.addFavourite(album, new QueryCallback() {
                                @Override
                                public void onResult(String resultId) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context,R.string.added_to_favourites, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onError(int error, String message) {

                                }
                            });
                        }
                        break;
                    }
                    case R.id.mediaitem_deleteFavourite:{
                        if(query!=null){
                            query.removeFavourite(album, new QueryCallback() {
                                @Override
                                public void onResult(String resultId) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context,R.string.removed_from_favourites, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                @Override
                                public void onError(int error, String message) {

                                }
                            });
                        }
                        break;
                    }
                    // Opening the artist needs both the album subtitle and the artist name; if
                    // either is null, the entry does nothing.
                    case R.id.mediaitem_showArtist:{
                        String albumArtist = album.getSubtitle();
                        if(albumArtist==null){
                            return true;
                        }
                        String artistName = album.getArtistName();
                        if(artistName==null){
                            return true;
                        }
                        ArtistItem artistItem = new ArtistItem(albumArtist, artistName,null,0, 0, null);
                        showArtistDetail(artistItem);
                        return true;
                    }
                }
                return false;
            }
        });
        popupMenu = popup;
        if(query!=null) {
            final Menu menuItems = popupMenu.getMenu();
            query.getMenuItems(album, new SparseResultListener() {
                @Override
                public void onSparseResult(SparseArray<String> menuIds) {
                    // Another popup may have been built, or onDestroy may have cleared the field,
                    // while the menu query ran. Only the popup that is still current gets its
                    // visibility applied and is shown.
                    if(popup.equals(popupMenu)) {
                        MediaMenuHelper.applyMenuVisibility(menuItems, menuIds);
                        popup.show();
                    }
                }
            });
        }
    }
    /**
     * Pushes an artist detail fragment onto the nearest parent navigator, titled with the artist's
     * parent id. Nothing happens if an artist detail fragment already occupies its container or if
     * no navigator is found.
     */
    private void showArtistDetail(ArtistItem current){
        MediaArtistDetailFragment artistFragment = (MediaArtistDetailFragment) getFragmentManager().findFragmentById(R.id.mediaViewArtistDetail);

        if(artistFragment == null) {
            ParentFragmentWrapper navigator = findParentNavigator();
            if (navigator != null) {
                artistFragment = MediaArtistDetailFragment.newInstanceForArtist(current);
                navigator.addChildFragmentToBackStack(artistFragment, current.getParentId());
            }
        }
    }
    /**
     * Displays the options dialog for resuming the track
     * @param bookmark Bookmark to resume from
     * @param action Playlist action to peform
     */
    private void showTrackResumeDialog(final Bookmark bookmark, final MediaQueryAsyncHandler.PlayAction action){
        // Same two choices as the album dialog, applied to the currently selected track.
        Log.d(TAG, "Bookmark found for item "+trackAdapter.getSelectedItem().getItemId());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String startText = getString(R.string.bookmark_available_dialog_playfrombeginning);
        String resumeText = getString(R.string.bookmark_available_dialog_playfrombookmark);
        builder.setTitle(R.string.bookmark_available_dialog_title)
                .setMessage(R.string.bookmark_available_dialog_msg)
                .setCancelable(false)
                .setPositiveButton(startText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // "From the beginning" plays the track and deletes its bookmark on
                                // the server.
                                performTrackAction(action, null);
                                saveBookmark(bookmark, trackAdapter.getSelectedItem());
                            }
                        })
                .setNegativeButton(resumeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Resuming attaches the bookmark to the selected track before
                        // performTrackAction queues it.
                        trackAdapter.getSelectedItem().setBookmark(bookmark);
                        performTrackAction(action, null);
                    }
                 });
        final Dialog optionDialog = builder.create();
        optionDialog.setCancelable(true);
        optionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                trackList.clearChoices();
                trackAdapter.notifyDataSetChanged();
            }
        });
        optionDialog.show();
    }
    /**
     * Track version of the popup menu. The selected item is captured once so that later selection
     * changes cannot alter which track the menu entries act on.
     */
    private void showTrackPopupMenu(View toView){
        upnpSession.getSelectedServer();
        PopupMenu popup = new PopupMenu(context, toView);
        final TrackItem trackItem = trackAdapter.getSelectedItem();
        popup.inflate(R.menu.media_item_context);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mediaitem_playMenu:{
                            showPlayFromHereDialog(trackItem.getParentId());
                        return true;
                    }
                    case R.id.mediaitem_addToPlaylist:{
                        // As in the album menu, an empty service key selects the app's own
                        // playlists and the next entry uses the track's service playlists.
                        PlaylistSelectDialog webDialog = PlaylistSelectDialog.newInstance("",trackItem);
                        webDialog.setTargetFragment(MediaAlbumDetailFragment.this, REQUEST_CODE);
                        webDialog.show(getFragmentManager(), "playlistSelectDialog");
                        return true;
                    }
                    case R.id.mediaitem_addToServicePlaylist:{
                        PlaylistSelectDialog webDialog = PlaylistSelectDialog.newInstance(
                                MediaQueryAsyncHandler.getServiceKey(trackItem.getItemId()), trackItem);
                        webDialog.setTargetFragment(MediaAlbumDetailFragment.this, REQUEST_CODE);
                        webDialog.show(getFragmentManager(), "playlistSelectDialog");
                        return true;
                    }
                    case R.id.mediaitem_delete:{
                        // A confirmed delete comes back through deleteItem, which removes the
                        // track from the list on success.
                        DeleteDialogFragment webDialog = DeleteDialogFragment.newInstance(trackItem);
                        webDialog.setTargetFragment(targetFragment, REQUEST_CODE);
                        webDialog.show(getFragmentManager(), null);
                        return true;
                    }
                    case R.id.mediaitem_edit:{
                        editTrack(trackItem.getItemId());
                        return true;
                    }
                    case R.id.mediaitem_exportAs: {
                        ExportAsDialog webDialog = ExportAsDialog.newInstance(trackItem);
                        webDialog.setTargetFragment(targetFragment, REQUEST_CODE);
                        webDialog.show(getFragmentManager(), "exportAsDialog");
                        return true;
                    }
                    case R.id.mediaitem_download: {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.downloadItem(trackItem);
                        return true;
                    }
                    case R.id.mediaitem_addFavourite:{
                        if(query!=null){
                            query.addFavourite(trackItem, new QueryCallback() {
                                @Override
                                public void onResult(String resultId) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context,R.string.added_to_favourites, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onError(int error, String message) {

                                }
                            });
                        }
                        break;
                    }
                    case R.id.mediaitem_deleteFavourite:{
                        if(query!=null){
                            query.removeFavourite(trackItem, new QueryCallback() {
                                @Override
                                public void onResult(String resultId) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context,R.string.removed_from_favourites, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                @Override
                                public void onError(int error, String message) {

                                }
                            });
                        }
                        break;
                    }
                    case R.id.mediaitem_showArtist:{
                        // For a track, the subtitle and the display title are used as the artist
                        // item's two names; if either is null, nothing is opened.
                        String albumArtist = trackItem.getSubtitle();
                        if(albumArtist==null){
                            return true;
                        }
                        String artistName = trackItem.getDisplayTitle();
                        if(artistName==null){
                            return true;
                        }
                        ArtistItem artistItem = new ArtistItem(albumArtist, artistName,null,0, 0, null);
                        showArtistDetail(artistItem);
                        return true;
                    }
                    case R.id.mediaitem_showTrackdata:{
                        Log.v(TAG, "showTrackInfo: "+trackItem.getDisplayTitle()+" : "+trackItem.getParentId());
                        // Shows the track information dialog for the captured track.
                        new NowPlayTrackInfoDialog(getContext(),
                                MediaAlbumDetailFragment.this, trackItem);
                        return true;
                    }
                    case R.id.mediaitem_showMetadata:{
                        // Metadata is shown as the track's DIDL text, wrapped in a Channel with an
                        // empty name for the info dialog.
                        String meta = ContentDirectoryProvider.trackDidl(trackItem);
                        Channel channel = new Channel("",meta,0);
                        NowPlayingInfoDialog dialog = NowPlayingInfoDialog.newInstance(null, channel);
                        dialog.show(getFragmentManager(), null);
                    }
                    // The metadata entry has no return of its own and reaches this return true.
                    return true;
                }
                return false;
            }
        });
        popupMenu = popup;
        if(query!=null) {
            final Menu menuItems = popupMenu.getMenu();
            query.getMenuItems(trackItem, new SparseResultListener() {
                @Override
                public void onSparseResult(SparseArray<String> menuIds) {
                    // The track data entry is added to the visible ids only for plain tracks, on
                    // top of what the handler reported.
                    if(trackItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK){
                        menuIds.put(R.id.mediaitem_showTrackdata, null);
                    }

                    if(popup.equals(popupMenu)) {
                        MediaMenuHelper.applyMenuVisibility(menuItems, menuIds);
                        popup.show();
                    }
                }
            });
        }
    }

    /**
     * Opens the metadata editor for the album. A null trackId marks album editing, unlike
     * editTrack.
     */
    private void editAlbum(AlbumItem album){
        MetadataEditFragment albumMeta = new MetadataEditFragment();
        Bundle saveInfo = new Bundle();
        saveInfo.putInt("MediaBreadCrumbs_FragmentType", TabsPagerAdapter.FragmentType.METADATAEDIT.getValue());
        saveInfo.putString("albumId", album.getItemId());
        saveInfo.putString("albumArtwork", album.getFirstUri());
        saveInfo.putString("trackId", null);
        albumMeta.setArguments(saveInfo);
        Fragment parent = getParentFragment();
        // Unlike findParentNavigator, only a direct parent that is a ParentFragmentWrapper is
        // used; otherwise the editor is not opened.
        if((parent!=null)&&(parent instanceof ParentFragmentWrapper)){
            String title = targetFragment.getResources().getString(R.string.mediaSelectDialog_edit) +" "
                    + getString(R.string.album);
            ((ParentFragmentWrapper) parent).addChildFragmentToBackStack(albumMeta, title);
        }
    }
    /**
     * Opens the metadata editor for one track, passing the album id and artwork along with the
     * track id.
     */
    private void editTrack(String itemId){
        MetadataEditFragment trackMeta = new MetadataEditFragment();
        Bundle saveInfo = new Bundle();
        saveInfo.putInt("MediaBreadCrumbs_FragmentType", TabsPagerAdapter.FragmentType.METADATAEDIT.getValue());
        saveInfo.putString("albumId", album.getItemId());
        saveInfo.putString("albumArtwork", album.getFirstUri());
        saveInfo.putString("trackId", itemId);
        trackMeta.setArguments(saveInfo);
        Fragment parent = getParentFragment();
        if((parent!=null)&&(parent instanceof ParentFragmentWrapper)){
            String title = getString(R.string.mediaSelectDialog_edit) +" "+ getString(R.string.track);
            ((ParentFragmentWrapper) parent).addChildFragmentToBackStack(trackMeta, title);
        }
    }
    /**
     * Completes a deferred play once the device bookmark lookup answers. albumOption decides
     * whether the album or the selected track is resumed or played.
     */
    @Override
    public void onBookmarksLoaded(MediaQueryAsyncHandler handler, MediaQueryAsyncHandler.QueryParams queryParams, Collection<Bookmark> bookmarks) {
        MediaQueryAsyncHandler.PlayAction action = queryParams.getPlayAction();
        if((bookmarks!=null)&&(!bookmarks.isEmpty())){
            // Only the first returned bookmark is offered for resuming.
            Bookmark fBookmark = bookmarks.iterator().next();
            if(MediaSelectDialogFragment.albumOption){
                showAlbumResumeDialog(fBookmark,action);
            }
            else{
                showTrackResumeDialog(fBookmark,action);
            }
        }
        else{
            if(MediaSelectDialogFragment.albumOption){
                Log.d(TAG, "No bookmarks for item "+album.getItemId());
                performAlbumAction(action, null);
            }
            else{
                // With no bookmark, the action goes ahead at once, as it would have without a
                // lookup.
                Log.d(TAG, "No bookmarks for item "+trackAdapter.getSelectedItem().getItemId());
                performTrackAction(action, null);
            }
        }
    }

    @Override
    public void onExportFormatSelected(String format, MediaItem copyItem) {
        // The export is labelled with the UDN of the currently selected server. A null item is not
        // exported.
        UpnpControlPoint.ServerDevice serverDevice = upnpSession.getSelectedServer();
        String serverName = serverDevice.getUdn();
        if(copyItem != null) {
            mainActivity.exportItem(serverName, copyItem, format);
        }
    }

    /**
     * Deletes the item on the selected server from a background thread. The outcome is reported
     * back on the UI thread.
     */
    @Override
    public void deleteItem(final MediaItem item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if ((item != null) && (item.getItemId() != null)) {
                    ContentDirectoryProxyImpl proxyConnector = upnpSession.getSelectedServer().getContentDirectoryProxy();
                    // Failure codes map to messages: 999, 501 and 714, and 715 each get their own
                    // message, and any other code gets the "not supported" message.
                    proxyConnector.deleteResource(item.getItemId(), 1, new ResultCallback() {
                        @Override
                        public void onFailure(final int error) {
                            Log.d(TAG, "Error deleting " + item.getParentId());
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switch (error) {
                                        case 999: {
                                            Toast.makeText(mainActivity, R.string.delete_failed_pincode, Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                        case 501:
                                        case 714: {
                                            Toast.makeText(mainActivity, R.string.delete_error, Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                        case 715: {
                                            Toast.makeText(mainActivity, R.string.delete_pincode_required, Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                        default: {
                                            Toast.makeText(mainActivity, R.string.delete_not_supported, Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess() {
                            Log.d(TAG, item.getParentId() + " deleted");
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A successful delete removes the item from the shown list.
                                    // For an album, which is not in tracks, the list is left
                                    // unchanged.
                                    tracks.remove(item);
                                    trackAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onPlaylistChosen(String selectedPlaylist, MediaItem selectedItem) {
        // A cancelled choice (null playlist) does nothing. An album item adds the whole album, and
        // any other item adds the currently selected track.
        if(selectedPlaylist!=null){
            Log.d(TAG, "onPlaylistSelected: playlistId "+selectedPlaylist);
            if(selectedItem instanceof AlbumItem){
                performAlbumAction(MediaQueryAsyncHandler.PlayAction.ADDTOPLAYLIST, selectedPlaylist);
            }
            else{
                performTrackAction(MediaQueryAsyncHandler.PlayAction.ADDTOPLAYLIST, selectedPlaylist);
            }
        }
    }

    /**
     * Deletes the bookmark using a background thread
     * @param bookmark Bookmark to delete
     * @param item Associated media item
     */
    protected void saveBookmark(final Bookmark bookmark, final MediaItem item){
        /* Spawn thread and use syncDelete */
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Nothing is deleted unless the item, the bookmark and the bookmark id are all
                // present. The server is found from the item's resource name, and the delete waits
                // for completion on this background thread.
                String serverName = null;
                if ((item != null) && (bookmark != null) && (bookmark.getBookmarkId() != null)) {
                    serverName = item.getResourceName();
                    UpnpControlPoint.ServerDevice serverDevice = TimeUtils.findServer(serverName);
                    ContentDirectoryProxyImpl proxyConnector = serverDevice.getContentDirectoryProxy();
                    proxyConnector.syncDeleteResource(bookmark.getBookmarkId());
                }
            }
        }).start();
    }
    /**
     * Handles each completed page of the album query on the UI thread: it moves the buffered items
     * into the list, restores the selection, requests the next page or finishes loading, and then
     * refines the header from the first track.
     */
    @Override
    public void onQueryComplete(MediaQueryAsyncHandler handler, MediaQueryAsyncHandler.QueryParams queryParams,
                              long remaining) {
        if((mainActivity==null)){
            return;
        }
        mainActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try {
                    // Any completion that brings no items is treated as "album not found": a toast
                    // is shown and the fragment is left through back navigation.
                    if ((pendingTracks != null) && (!pendingTracks.isEmpty())) {
                        for (MediaItem nextItem : pendingTracks) {
                                tracks.add(nextItem);

                        }
                        pendingTracks.clear();
                    } else {
                        Log.i(TAG,"album "+album.getItemId()+" not found");
                        Toast.makeText(mainActivity, R.string.album_not_found, Toast.LENGTH_LONG).show();
                        mainActivity.onBackPressed();
                    }
                }
                catch (Exception ex){
                    // Exceptions raised while merging are logged and the rest of the handling goes
                    // on.
                    Log.i(TAG, "Overlapped list results: "+ex);
                }
                trackAdapter.notifyDataSetChanged();
                // A limit of 0 marks the starting request. Once its results are in, the saved
                // selection is reapplied if no item is selected yet, and the list scrolls to it.
                if(queryParams.getLimit()==0) {
                    if (trackAdapter.getSelectedItem() == null) {
                        int selectionIndex = trackAdapter.getSelectedPosition();
                        Log.i(TAG, "selecting pos " + selectionIndex);
                        trackAdapter.updateSelection(trackList, selectionIndex);
                    }
                    scrollToSelected();
                }
                // A positive page timeout means more results are pending, so the same handler is
                // asked again with the same parameters and loading stays true.
                if(queryParams.getPageTimeout()>0){
                    handler.searchByArtistName(queryParams);
                }
                else{
                    // The query has finished. A refresh requested in the meantime runs now;
                    // otherwise the header is refined.
                    loading = false;
                    if(reloadRequested){
                        refreshTracks();
                    }
                    else {
                        // After loading, an empty list shows the "no match" text instead of the
                        // loading text.
                        View emptyView = rootView.findViewById(R.id.mediaView_empty_view);
                        TextView errorText = (TextView) emptyView.findViewById(R.id.mediaView_error);
                        errorText.setText(R.string.mediaView_no_match);

                        if((tracks!=null) && !tracks.isEmpty()) {
                            PersonList people;
                            MediaItem firstItem = tracks.get(0);
                            String artist = album.getArtistName();
                            // Only when remaining is above 0 does the album artist credited on the
                            // first track replace the album's artist. For example, an album with
                            // artist X whose first track credits album artist Y shows Y.
                            if(remaining>0) {
                                people = firstItem.getProperties();
                                if (people != null) {
                                    Contributor albumArtist = people.findAlbumArtist();
                                    if (albumArtist != null) {
                                        artist = albumArtist.getText();
                                    }
                                }
                            }
                            // The artist text changes only for a non-empty artist that differs
                            // from the album's own.
                            if((artist!=null) && !artist.isEmpty() &&
                                    !artist.equals(album.getArtistName())){
                                artistText.setText(artist);
                            }

                            String artwork = firstItem.getPreviewUri();
                            if((artwork!=null) && !artwork.isEmpty() &&
                                    !artwork.equals(album.getPreviewUri())) {
                                // Artwork from the first track is written back into the arguments,
                                // so a recreated view starts with it. album is rebuilt with the
                                // new artwork, which drops its label until fetchItemDetails below
                                // supplies one.
                                getArguments().putString("mediaAlbumDetailSelected_artwork", artwork);
                                album = new AlbumItem(album.getItemId(), album.getParentId(),
                                        album.getArtistName(), artwork, 0, "");
                                ImageView albumImg = (ImageView) headerView.findViewById(R.id.mediaView_albumImg);
                                ImageLoader.loadImage(albumImg, artwork, R.drawable.album);
                                albumImg = (ImageView) emptyView.findViewById(R.id.mediaView_albumImg);
                                ImageLoader.loadImage(albumImg, artwork, R.drawable.album);
                            }
                            // Asks for the album's full details. A null answer hides the
                            // description, and an album answer replaces album and shows its label.
                            query.fetchItemDetails(album, new com.torlemex.musicbox.MediaQuery.MediaItemListener() {
                                @Override
                                public void onItemResult(MediaItem resolvedItem) {
                                    if (resolvedItem == null) {
                                        descriptionText.setVisibility(View.GONE);
                                    } else {
                                        if (resolvedItem instanceof AlbumItem) {
                                            album = (AlbumItem) resolvedItem;
                                            // An unrecognised record, one whose name and artist
                                            // both equal the "unrecognised" string, gets a help
                                            // text as its label when it has none.
                                            if ((album.getLabel() == null) || album.getLabel().isEmpty()) {
                                                if (context.getString(R.string.record_unrecognised).equals(album.getParentId())
                                                        && context.getString(R.string.record_unrecognised).equals(album.getArtistName())) {
                                                    album.setLabel(context.getString(R.string.unrecognised_help));
                                                }
                                            }
                                            descriptionText.setText(album.getLabel());
                                            descriptionText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Plays the selected track with the given action; nothing happens when no track is selected.
     */
    @Override
    public void applyAction(MediaQueryAsyncHandler.PlayAction action) {
        MediaItem toItem = trackAdapter.getSelectedItem();
        if(toItem!=null) {
            playTrack(toItem.getItemId(), action);
        }
    }
    /**
     * Plays the whole album with the given action, going through playAlbum's bookmark check.
     */
    @Override
    public void onOperationFinished(MediaQueryAsyncHandler.PlayAction action){
        playAlbum(album.getItemId(), action);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated: " + this);
        super.onActivityCreated(savedInstanceState);
    }
    /**
     * The host must be a MainActivity. The control point and the target fragment are taken here so
     * that they exist before any view is created.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
        mainActivity = (MainActivity) activity;
        upnpSession = mainActivity.getUpnpMediaManager();
        targetFragment = this;
        super.onAttach(activity);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate: " + this+" saved "+savedInstanceState);
        super.onCreate(savedInstanceState);
    }
    /**
     * Rebuilds the album from the arguments, creates the list and header, and restores the
     * selection. The tracks themselves are loaded later by onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int selectedPosition = 0;
        super.onCreateView(inflater,container,savedInstanceState);
        rootView = inflater.inflate(R.layout.media_view_album_detail,container,false);
        Log.v(TAG, "**onCreateView** bundle "+savedInstanceState);
        bookmarkStore = mainActivity.getTabAdapter();
        nowPlaying = mainActivity.getNowPlayingPrimary();

        // The saved-state value is replaced just below by the argument value, which defaults to 1,
        // the first track. setSavedState writes the same value into both.
        if(savedInstanceState!=null){
            selectedPosition = savedInstanceState.getInt("MediaSearchList_selected",0);
        }
        String id = getArguments().getString("mediaAlbumDetailSelected_id");
        String name = getArguments().getString("mediaAlbumDetailSelected_name");
        String artist = getArguments().getString("mediaAlbumDetailSelected_artist");
        String artwork = getArguments().getString("mediaAlbumDetailSelected_artwork");
        String description = getArguments().getString("mediaAlbumDetailSelected_description");

        filterByArtist = getArguments().getBoolean("mediaAlbumDetailFilter_artist");
        selectedPosition = getArguments().getInt("MediaSearchList_selected",1);

        filterByGenre = getArguments().getBoolean("mediaAlbumDetailFilter_genre");
        genreName = getArguments().getString("mediaAlbumDetailSelected_genre");


        // The album starts with only what the arguments hold; onQueryComplete may replace it
        // later.
        album = new AlbumItem(id, name, artist, artwork, 0, "");
        album.setLabel(description);
        // The existing list is cleared rather than replaced, because it is the list the adapter
        // wraps.
        if(tracks==null){
            tracks = new ArrayList<>();
        }
        else{
            tracks.clear();
        }

        context = rootView.getContext();
        // Forces setupAlbumHeader to inflate a new header, since the old one belongs to the
        // previous list.
        headerView = null;
        // The list and adapter must exist before the header is set up, because setupAlbumHeader
        // adds the header to trackList and sets trackAdapter on it.
        setupTrackList(rootView);
        setupAlbumHeader(name, artist, artwork, description);
        this.trackAdapter.updateSelection(trackList,selectedPosition);
        Log.v(TAG, "Restoring selected: " + selectedPosition);
        if(savedInstanceState!=null) {
            setSavedState(savedInstanceState);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy: "+this);
        // Dismissing and clearing the popup also stops a late menu-visibility result from showing
        // it, because the result is checked against popupMenu.
        if(popupMenu!=null){
            popupMenu.dismiss();
            popupMenu = null;
        }

        super.onDestroy();
    }
    @Override
    public void onDetach(){
        super.onDetach();
    }
    @Override
    public void onPause() {
            Log.v(TAG,"onPause: "+this);
        // save album tracks selected etc ..
        Bundle state = new Bundle();
        // The bundle is discarded. The call matters because setSavedState also writes the
        // selection into the arguments, where onCreateView reads it.
        setSavedState(state);
        super.onPause();

    }
    @Override
    public void onResume() {
        Log.v(TAG,"onResume "+this);
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
        setSavedState(outState);
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onStart() {
        Log.v(TAG,"onStart: "+this);
        super.onStart();
        // Subscribes to change events and reloads the tracks on every start; onStop removes the
        // subscription.
        updateContentListener(true);
        refreshTracks();
    }
    @Override
    public void onStop() {
        Log.v(TAG,"onStop: "+this);
        super.onStop();
        updateContentListener(false);
    }
    /**
     * Stores the selected list position, or 0 when there is no adapter, in the bundle and in the
     * arguments, so that a recreated view restores it.
     */
    @Override
    public void setSavedState(Bundle outState){
        int selectedPosition;
        if(outState==null){
            return;
        }
        if(trackAdapter!=null){
            selectedPosition = trackAdapter.getSelectedPosition();
        }
        else{
            selectedPosition = 0;
        }
        outState.putInt("MediaSearchList_selected", selectedPosition);
        if(getArguments()!=null){
            getArguments().putInt("MediaSearchList_selected", selectedPosition);
        }
        Log.v(TAG,"Saving selected: "+selectedPosition);
        super.setSavedState(outState);

    }

    /**
     * A content directory change reloads the tracks on the UI thread. If a load is already
     * running, refreshTracks defers the reload until that load finishes.
     */
    @Override
    public void onEvent() {
        mainActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                refreshTracks();
            }
        });
    }
}
