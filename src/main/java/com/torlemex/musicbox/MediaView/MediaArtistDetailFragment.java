/*
 * Shows one artist's albums in a grid under a header with the artist's name, image, biography and
 * related-artists link, and sends album and artist actions on to playback, playlists, favourites,
 * metadata editing, deletion and export. onStart registers for content-directory events and calls
 * refreshAlbums. That starts loadArtistDetails: a track browse that fills pendingItems, and a
 * details fetch that updates the biography and artwork. onQueryComplete moves pendingItems into
 * albums on the UI thread and browses again while the params report a page timeout; otherwise it
 * ends the load or reruns a reload requested meanwhile. The loading and reloadPending flags
 * serialise refreshes, and selectedIndex carries the checked album through pauses and saved state.
 * Adapter positions include the header cells, so toHeaderAdjustedPosition and toGridPosition
 * convert between them and album indexes.
 */
package com.torlemex.musicbox.MediaView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.NowPlaying.NowPlayingListLoader;
import com.torlemex.musicbox.NowPlaying.NowPlayingSearchQuery;
import com.torlemex.musicbox.NowPlaying.PlayQueueInsertHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryTask;
import com.torlemex.musicbox.MediaQuery.QueryCallback;
import com.torlemex.musicbox.MediaQuery.SparseResultListener;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.exportAs.ExportAsDialog;
import com.torlemex.musicbox.externalServices.LastFm.LastFmService;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.playlist.PlaylistSelectDialog;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.proxies.ProxyEventSource;
import com.torlemex.musicbox.remoteactions.SettingsRemoteAction;
import com.torlemex.musicbox.settings.SettingItem;
import com.torlemex.musicbox.utils.NetUtils;
import com.torlemex.musicbox.utils.TimeUtils;
import image2.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class MediaArtistDetailFragment extends DialogHostFragment
        implements MediaSelectDialogFragment.DialogClickListener,
        MediaQueryAsyncHandler.OnQueryCompleteListener,
        PlaylistSelectDialog.DialogClickListener,
        MediaQueryAsyncHandler.OnBookmarksListener,
        MediaItemListener,
        ProxyEventSource.ProxyEventListener,
        ExportAsDialog.ExportListener,  ArtistArtworkDialog.DialogClickListener {
    private static final String TAG = "MediaArtistDetailFrag";

    private static final int NO_SELECTION = 0;

    private MainActivity mainActivity;
    /**
     * Set to this in onAttach so anonymous listeners can pass the fragment as a dialog target
     * without writing the outer-class qualifier.
     */
    private MediaArtistDetailFragment self;
    private Context context;

    private View rootView;
    private HeaderGridView albumGrid;
    private TextView noMatchesInfoView;

    private Button amazonButton;

    private TabsPagerAdapter	dataSource;
    private ArtistDetailAdapter albumAdapter;
    private TextView errorView, artistNameView, bioView, relatedArtistsView;
    /**
     * mediaQuery is rebuilt by every loadArtistDetails and also serves favourites and popup menu
     * visibility; artistQuery is created afresh for each bookmark lookup in playFromSearch.
     */
    private MediaQueryAsyncHandler mediaQuery, artistQuery;
    /**
     * selectedQueryItem describes the running album browse and is kept so refreshAlbums can cancel
     * it; bookmarkQueryItem carries the chosen play action through to onBookmarksLoaded.
     */
    private MediaQueryAsyncHandler.QueryParams	selectedQueryItem, bookmarkQueryItem;

    private View headerView = null;

    private View emptyView, noMatchesView;

    private UpnpControlPoint controlPoint = null;
    /**
     * albums backs the grid adapter and stays null until onCreateView creates it; pendingItems is
     * the buffer handed to mediaQuery, drained into albums by onQueryComplete.
     */
    private ArrayList<MediaItem> albums, pendingItems = new ArrayList<MediaItem>();

    private NowPlayingListLoader nowPlayingQueue;

    private ArtistItem artist;
    /**
     * True from refreshAlbums until a completion arrives with no page timeout; a refresh requested
     * in that window only sets reloadPending.
     */
    private boolean	loading = false;
    private boolean	reloadPending = false;
    /**
     * Grid index of the checked album, without header cells; saved by setSavedState and restored
     * in onCreateView.
     */
    private int   selectedIndex = NO_SELECTION;


    /**
     * Filled by the details fetch, or set to an empty string when the fetch returns no item, and
     * shown by the biography dialog.
     */
    private String artistBio = null;
    /**
     * Request code for the image picker, which is started through the parent fragment and matched
     * in onActivityResult.
     */
    public static final int REQUEST_PICK_IMAGE = 201;

    private ImageView moreButton;

    /**
     * The most recently built popup; a menu-visibility callback only shows its popup while it is
     * still this one, and onDestroy dismisses and clears it.
     */
    private PopupMenu popupMenu = null;

    /**
     * Shown when a local-service artist yields no albums: fills the no-matches views and points
     * the button at a store search built from the value getParentId returns, which this class uses
     * as the artist's display name.
     */
    private void showAmazonSearch(ArtistItem artist) {
        albumGrid.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        String url ="https://www.amazon.co.uk/s/ref=nb_sb_noss_1?asin=?url=search-alias%3Dpopular&field-keywords=";
        // If UTF-8 encoding fails, the name is left out and the URL ends at the empty keyword
        // field before the tag is appended.
        try {
            url += URLEncoder.encode(artist.getParentId(), "UTF-8");
        }catch(UnsupportedEncodingException ue) {
            Log.v(TAG, "Unsupported Encoding: "+ue);
        }
        // The associate tag comes from string resources and is appended whether or not the name
        // was encoded.
        url += "&tag="
                +this.mainActivity.getString(R.string.AmazonAssociateTag);

        String info =this.mainActivity.getString(R.string.mediaArtist_relatedNoMedia, artist.getParentId());
        noMatchesInfoView.setText(info);
        noMatchesView.setVisibility(View.VISIBLE);
        noMatchesInfoView.setVisibility(View.VISIBLE);

        String amazonStr = "Find "+artist.getParentId()+" on Amazon";
        amazonButton.setText(amazonStr);
        // A final copy is needed so the anonymous click listener can capture the completed URL.
        final String amazonUrl = url;
        amazonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent amazonItemIntent = new Intent(Intent.ACTION_VIEW);
                amazonItemIntent.setData(Uri.parse(amazonUrl));
                startActivity(amazonItemIntent);
            }
        });
        amazonButton.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a related-artists grid through the nearest ParentFragmentWrapper ancestor; nothing
     * opens if a fragment with the album-grid id already exists or no such ancestor is found.
     */
    private void openRelatedArtists(ArtistItem artist) {
        MediaGridFragment gridFragment = (MediaGridFragment) getFragmentManager()
                .findFragmentById(R.id.mediaViewAlbumGrid);

        if(gridFragment == null) {
            String service = MediaQueryAsyncHandler.getServiceKey(artist.getItemId());
            String searchTerm = artist.getParentId();
            // For these three service keys the search uses the full item id; any other service,
            // the local one included, searches by display name.
            if("tidal".equals(service) || "spotify".equals(service) || "qobuz".equals(service)) {
                searchTerm = artist.getItemId();
            }

            Bundle 	args = new Bundle();

            args.putInt("MediaBreadCrumbs_FragmentType", TabsPagerAdapter.FragmentType.MEDIAALBUMGRID.getValue());
            args.putInt("MediaGridView_DisplayType", MediaGridFragment.DisplayType.ARTISTRELATED.getValue());
            args.putString("MediaGridView_Service", service);
            args.putString("MediaGridView_SearchStr", searchTerm);
            args.putString("MediaGridView_Title", artist.getParentId());

            ParentFragmentWrapper parent = findHostFragment();
            if (parent != null) {
                gridFragment = new MediaGridFragment();

                gridFragment.setArguments(args);

                parent.addChildFragmentToBackStack(
                        gridFragment, getString(R.string.related_artists));
            }
        }
    }

    /**
     * Opens the metadata editor for a whole album, passing its id and first artwork URI and an
     * explicit null trackId; only the direct parent is checked, so nothing opens unless it is a
     * ParentFragmentWrapper.
     */
    private void openMetadataEdit(AlbumItem album) {
        MetadataEditFragment metadataEdit =  new MetadataEditFragment();

        Bundle args = new Bundle();

        args.putInt("MediaBreadCrumbs_FragmentType", TabsPagerAdapter.FragmentType.METADATAEDIT.getValue());
        args.putString("albumId", album.getItemId());
        args.putString("albumArtwork", album.getFirstUri());
        args.putString("trackId", null);

        metadataEdit.setArguments(args);

        androidx.fragment.app.Fragment parent = getParentFragment();
        if(parent != null && parent instanceof ParentFragmentWrapper) {
            String tag = getString( R.string.mediaSelectDialog_edit)+" "+getString(R.string.album);
            ((ParentFragmentWrapper)parent).addChildFragmentToBackStack( metadataEdit, tag);
        }
    }

    /**
     * Sets or clears this fragment as the content-directory event listener, but only for a
     * local-service artist on a selected server whose content-directory version is above zero;
     * events arrive in onEvent, which refreshes the albums.
     */
    private void registerContentDirectoryListener(boolean add) {
        // Falls back to the stack's control point when onAttach did not supply one.
        if(controlPoint == null)
            controlPoint = OpenHomeStack.peekInstance().getControlPoint();
        if(controlPoint != null) {
            if (artist != null && MediaQueryAsyncHandler.isLocalService(artist.getItemId())) {
                Log.d(TAG, "contentDirectoryListener: add " + add);
                UpnpControlPoint.ServerDevice server = controlPoint.getSelectedServer();
                if (server != null && server.getContentDirectoryVersion() > 0) {
                    ContentDirectoryProxyImpl cds = server.getContentDirectoryProxy();
                    if (cds != null) {
                        if (add)
                            cds.setEventListener(this);
                        else
                            cds.setEventListener(null);
                    }
                }
            }
        }
    }

    /**
     * Walks up the parent chain and returns the nearest ParentFragmentWrapper, or null when no
     * ancestor is one.
     */
    private ParentFragmentWrapper findHostFragment() {
        ParentFragmentWrapper host = null;

        for(androidx.fragment.app.Fragment ancestor = getParentFragment(); ancestor != null; ancestor = ancestor.getParentFragment()) {
            if(ancestor instanceof ParentFragmentWrapper) {
                host = (ParentFragmentWrapper)ancestor;
                break;
            }
        }
        return host;
    }

    /**
     * The checked position is -1 when nothing is checked; a non-negative position is looked up on
     * the list, and an item that is not an AlbumItem or a failing lookup is logged and gives null.
     */
    private AlbumItem getSelectedItem(AbsListView list) {
        int selected = list.getCheckedItemPosition();
        Log.i(TAG, "getSelectedItem: pos "+selected);
        if(selected >= 0) {
            Log.i(TAG, "getSelectedItem: "+selected);
            try {
                return (AlbumItem) list.getItemAtPosition(selected);
            }catch(Exception e) {
                Log.w(TAG, e);
            }
        }

        return null;
    }

    /**
     * Non-local ids, or no selected renderer, go straight to playSelection. Otherwise the term is
     * scoped to the current server, and when the bookmark cache reports isPlatoDevice an
     * exact-match bookmark query runs whose result arrives in onBookmarksLoaded.
     */
    private void playFromSearch(String searchTerm, MediaQueryAsyncHandler.PlayAction action) {
        if(!MediaQueryAsyncHandler.isLocalService(searchTerm)) {
            playSelection(action, null);
            return;
        }
        if (controlPoint.getPlayerRenderer() == null) {
            playSelection(action, null);
            return;
        }
        // The search term gains a '#' separator and the server UDN, so the bookmark lookup is tied
        // to the selected server.
        searchTerm += "#" + controlPoint.getServerUdn();

        // A new handler is created per request, so any earlier bookmark handler is replaced in
        // artistQuery.
        artistQuery = new MediaQueryAsyncHandler(context, controlPoint);
        artistQuery.setBookmarkListener(this);

        if (artistQuery.getBookmarkCache().isPlatoDevice()) {
            bookmarkQueryItem = artistQuery.new QueryParams(0, 0, 0);
            bookmarkQueryItem.setSearchTerm(searchTerm);
            bookmarkQueryItem.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
            bookmarkQueryItem.setPlayAction(action);
            artistQuery.browseBookmarks(bookmarkQueryItem);
        } else {
            playSelection(action, null);
        }
    }
    /**
     * Starts two asynchronous operations on a new handler: an exact-match track browse into
     * pendingItems, completed in onQueryComplete, and a details fetch whose callback updates the
     * artist, biography and images. Remote ids browse with the id itself as parent, local ids with
     * getParentId.
     */
    private void loadArtistDetails() {
        if(controlPoint == null)
            controlPoint = OpenHomeStack.peekInstance().getControlPoint();

        String service = MediaQueryAsyncHandler.getServiceKey(artist.getItemId());
        mediaQuery = new MediaQueryAsyncHandler(context, pendingItems, service);
        mediaQuery.setStatusListener(this);

        selectedQueryItem = mediaQuery.new QueryParams(0, 0, 0);
        selectedQueryItem.setSearchTerm(artist.getItemId());
        selectedQueryItem.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);

        if(!MediaQueryAsyncHandler.isLocalService(artist.getItemId())) {
            selectedQueryItem.setParentId(artist.getItemId());
        }else {
            selectedQueryItem.setParentId(artist.getParentId());
        }
        mediaQuery.browseTracks(selectedQueryItem);

        mediaQuery.fetchItemDetails(artist, new com.torlemex.musicbox.MediaQuery.MediaItemListener() {

            @Override
            public void onItemResult(MediaItem item) {
                // A null result leaves an empty biography rather than null, so the biography
                // dialog still gets a message string.
                if(item == null) {
                    artistBio = "";
                }else if(item instanceof ArtistItem) {
                    Log.v(TAG, "itemDetails: "+item.getParentId());
                    // Replacing artist means later popup actions, related-artist searches and
                    // favourites use the detailed item.
                    artist = (ArtistItem)item;
                    artistBio = artist.getBiography();
                    bioView.setText(artistBio);
                    if(artist.getFirstUri() != null) {
                        String bestUri = artist.getFirstUri();
                        // Both the header and the empty view get the new image, because the empty
                        // view is what shows while the grid holds no albums.
                        ImageLoader.load((ImageView)headerView.findViewById(R.id.mediaView_artistImg), bestUri, R.drawable.artist);
                        ImageLoader.load((ImageView)emptyView.findViewById(R.id.mediaView_artistImg), bestUri, R.drawable.artist);
                    }
                }
            }
        });
    }

    /**
     * Creates the fragment with empty arguments; onCreateView then finds no artist id and builds
     * an artist with an empty parent path.
     */
    static public MediaArtistDetailFragment newInstance() {

        MediaArtistDetailFragment af = new MediaArtistDetailFragment();

        Bundle args = new Bundle();
        af.setArguments(args);

        return af;
    }

    /**
     * Stores id, display name, artwork and title in the arguments, which onCreateView reads back
     * to build the artist and header.
     */
    static public MediaArtistDetailFragment newInstanceForArtist( ArtistItem artist) {

        MediaArtistDetailFragment alf = new MediaArtistDetailFragment();

        Bundle args = new Bundle();
        args.putString("mediaArtistDetailSelected_id", artist.getItemId());
        args.putString("mediaArtistDetailSelected_name", artist.getParentId());
        args.putString("mediaArtistDetailSelected_artwork", artist.getFirstUri());
        args.putString("MediaGridView_Title" , artist.getParentId());
        alf.setArguments(args);

        return alf;
    }


    /**
     * The dialog targets this fragment, so the confirmed image path comes back through
     * onSaveArtwork.
     */
    private void openArtworkDialog(String imagePath) {

        Log.i(TAG, "openArtistArtworkDialog()");

        ArtistArtworkDialog artworkDialog = ArtistArtworkDialog.newInstance(imagePath);
        artworkDialog.setTargetFragment(this, 0);
        artworkDialog.show(getFragmentManager(), null);
    }

    /**
     * Sets albumOption in the dialog arguments; the static MediaSelectDialogFragment.albumOption
     * is what onBookmarksLoaded checks and what playSelection clears.
     */
    private void showPlayMenuDialog(String title) {
        MediaSelectDialogFragment menu = MediaSelectDialogFragment.newInstance();

        Bundle args = new Bundle();
        args.putString("dlgTitle", title);
        args.putBoolean("albumOption", true);
        menu.setArguments(args);
        menu.setTargetFragment(self, 0);
        menu.show(getFragmentManager(), "dialog");
    }

    /**
     * Same dialog as showPlayMenuDialog but without the album option, used from the artist's
     * header menu.
     */
    private void showPlayDialog(String title) {
        MediaSelectDialogFragment menu = MediaSelectDialogFragment.newInstance();

        Bundle args = new Bundle();
        args.putString("dlgTitle", title);
        menu.setArguments(args);
        menu.setTargetFragment(self, 0);
        menu.show(getFragmentManager(), "dialog");
    }

    /**
     * Started through the parent fragment; the picked image is handled under REQUEST_PICK_IMAGE in
     * onActivityResult.
     */
    private void pickArtworkImage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        getParentFragment().startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Example: a content-directory event during a load only sets reloadPending; when the final
     * page completes, onQueryComplete sees the flag and calls here again for one fresh load.
     */
    private void refreshAlbums() {
        if(loading) {
            reloadPending = true;
            return;
        }
        loading = true;
        reloadPending = false;
        // Cancels the previous browse so its late pages do not add to the cleared list.
        if(mediaQuery != null && selectedQueryItem != null)
            mediaQuery.cancelQuery(selectedQueryItem);

        // Clearing and notifying first makes the grid fall back to its empty view while the new
        // load runs.
        if(albums != null) {
            albums.clear();
            if(albumAdapter != null)
                albumAdapter.notifyDataSetChanged();
        }
        loadArtistDetails();
    }

    private void scrollToSelected() {
        if(albumAdapter == null || albumGrid == null)
            return ;
        int total = albumAdapter.getCount();
        Log.v(TAG, "scrollToSelected: Selected: "+selectedIndex+" total: "+total);
        // Index 0 doubles as NO_SELECTION, so only indexes 1..count-1 are restored. The upper bound
        // is exclusive, so an index equal to the count is ignored.
        if(selectedIndex > 0 && selectedIndex < total) {
            // Re-checks the saved album in the grid before scrolling to it.
            selectItem(albumGrid, selectedIndex);
            if(selectedIndex == 1)
                selectedIndex = 0;

            // Posted so the scroll runs after the queued adapter change, and converted because
            // setSelection takes a header-inclusive position.
            albumGrid.post(new Runnable() {
                @Override
                public void run() {
                    albumGrid.setSelection(toHeaderAdjustedPosition(selectedIndex));
                }
            });
        }
    }

    /**
     * Stores the grid index, converts it to a list position and moves the check only when it
     * changed. Example: one header row and 3 columns turn index 2 into position 5.
     */
    private void selectItem(AbsListView list, int which) {
        Log.i(TAG, "selectItem: index "+which);
        selectedIndex = which;
        int old = list.getCheckedItemPosition();
        Log.i(TAG, "selectItem: pos "+old);

        int adjusted = toHeaderAdjustedPosition(which);
        if(old != adjusted) {
            Log.i(TAG, "selectItem: was "+old+" now "+adjusted);
            // An old position of -1, meaning nothing was checked, is skipped by setItemChecked.
            setItemChecked(list, old, false);
            setItemChecked(list, adjusted, true);
        }
    }

    /**
     * Plays or adds the album currently checked in the grid.
     */
    private void playSelection(MediaQueryAsyncHandler.PlayAction action, String playlistId) {
        playSelection(action, playlistId, getSelectedItem(albumGrid));
    }

    /**
     * With no playlist id the item is queued on the renderer, or the play menu reopens when no
     * renderer is selected; with a playlist id a NowPlayingSearchQuery adds it and reports through
     * its progress listener. The static albumOption is cleared on both paths, but the early
     * no-renderer return leaves it set.
     */
    private void playSelection(MediaQueryAsyncHandler.PlayAction action, String playlistId, MediaItem selectedAlbum) {
        Log.v(TAG, "selectionAlbumForPlaylist: "+action+" album: "+selectedAlbum.getItemId());
        if(playlistId == null) {
            UpnpControlPoint.RendererDevice renderer = controlPoint.getPlayerRenderer();
            if (renderer == null) {
                Log.v(TAG, "No renderer selected..!");
                showPlayMenuDialog(selectedAlbum.getParentId());
                return;
            }

            PlayQueueInsertHandler listener = new PlayQueueInsertHandler(renderer, action);

            nowPlayingQueue.loadItem(selectedAlbum, listener);

            // Only immediate-play actions switch to the Now Playing tab; other actions queue
            // without changing tabs.
            if (action == MediaQueryAsyncHandler.PlayAction.PLAYNOW ||
                    action == MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE)
                mainActivity.showNowPlayingTab();
        }else {
            MediaQueryTask playlistQuery = new NowPlayingSearchQuery( playlistId);
            playlistQuery.setProgressListener(new MediaQueryTask.ProgressListener() {

                public void onProgress(final int result) {
                    // Progress is posted to the UI thread before the toast or dialog is shown.
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // A result of 0 is success; any other value shows the playlist-full
                            // dialog.
                            if(result == 0) {
                                Toast.makeText(context, R.string.playlistMgr_success, Toast.LENGTH_SHORT).show();
                            }else {
                                MessageDialog full = MessageDialog.newInstance();
                                Bundle args = new Bundle();
                                args.putString("dlgTitle", mainActivity.getString(R.string.mediaSelectDialog_playlist));
                                args.putString("dlgMessage", mainActivity.getString(R.string.playlistMgr_full));
                                full.setArguments(args);

                                full.show(mainActivity.getSupportFragmentManager(), "playlistFullDialog");

                            }
                        }
                    });
                }
            });
            nowPlayingQueue.loadItem( selectedAlbum, playlistQuery);
        }
        MediaSelectDialogFragment.albumOption = false;
    }

    /**
     * Negative positions, such as -1 for nothing checked, are ignored; focus is requested when
     * checking and cleared when unchecking.
     */
    private void setItemChecked(AbsListView list, int idx, boolean checked) {
        if(idx < 0)
            return;
        if(checked)
            list.requestFocus();
        else
            list.clearFocus();

        list.setItemChecked(idx, checked);
    }



    /**
     * Builds the header and wires its more button, biography dialog and related-artists link, then
     * adds it to the grid before setting the adapter. It also finds the empty view and the
     * no-matches views, which stay hidden until showAmazonSearch. The third argument is the parent
     * path from onCreateView, not the full id.
     */
    private void setupHeader(String artistName, String artworkUrl, final String artistId) {
        //Load detail header
        headerView = getActivity().getLayoutInflater().inflate(R.layout.media_view_artist_detail_list_header, null);
        moreButton = (ImageView) headerView.findViewById(R.id.mediaView_more);

        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showArtistPopup(v);
            }
        });

        // hide the "more" button for LASTFM ids
        LastFmService.getInstance();
        // The test runs on the parent path passed in, so it matches text before the id's last '/'.
        if(artistId.contains("LASTFM"))
            moreButton.setVisibility(View.GONE);

        artistNameView              = (TextView) headerView.findViewById(R.id.mediaView_artistName);
        bioView                     = (TextView) headerView.findViewById(R.id.mediaView_artistBio);
        bioView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MessageDialog full = MessageDialog.newInstance();
                Bundle args = new Bundle();
                args.putString("dlgTitle", getString(R.string.media_artistBio));
                args.putString("dlgMessage", artistBio);
                args.putInt("dlgIcon", R.drawable.lastfm);
                full.setArguments(args);
                full.setTargetFragment(self, 0);
                full.show(getFragmentManager(), "bioDialog");
            }
        });
        relatedArtistsView          = (TextView) headerView.findViewById(R.id.mediaView_relatedArtists);
        relatedArtistsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "RelatedArtists: click");
                openRelatedArtists(artist);
            }
        });
        final ImageView artImg  = (ImageView) headerView.findViewById(R.id.mediaView_artistImg);

        artistNameView.setText(artistName);
        artistNameView.setMovementMethod(ScrollingMovementMethod.getInstance());

        ImageLoader.load(artImg, artworkUrl, R.drawable.artist);


        // Added as non-selectable; the header takes getHeaderViewCount() times getNumColumns()
        // adapter positions, which the position helpers subtract.
        albumGrid.addHeaderView(headerView, null, false);
        albumGrid.setAdapter(albumAdapter);

        emptyView = rootView.findViewById(R.id.mediaView_empty_view);
        TextView nameView = (TextView) emptyView.findViewById(R.id.mediaView_artistName);
        nameView.setText(artistName);
        ImageView nameImg  = (ImageView) emptyView.findViewById(R.id.mediaView_artistImg);
        ImageLoader.load(nameImg, artworkUrl, R.drawable.artist);

        errorView = (TextView) emptyView.findViewById(R.id.mediaView_error);
        // Loading text stays until a final page completes, when onQueryComplete swaps in the
        // no-match text.
        errorView.setText(R.string.mediaView_loading);
        noMatchesView = rootView.findViewById(R.id.mediaView_NoMatchesView);
        noMatchesInfoView = (TextView) noMatchesView.findViewById(R.id.mediaView_info);
        noMatchesInfoView.setText("");
        amazonButton = (Button) noMatchesView.findViewById(R.id.mediaView_gotoAmazon);

        noMatchesView.setVisibility(View.GONE);
        noMatchesInfoView.setVisibility(View.GONE);
        amazonButton.setVisibility(View.GONE);

        // The grid shows this view whenever the adapter has no albums.
        albumGrid.setEmptyView(emptyView);
    }

    /**
     * Wraps the albums list in the adapter, so onCreateView must create that list before calling
     * this.
     */
    private void setupGrid(View v) {

        albumGrid = (HeaderGridView) v.findViewById(R.id.mediaView_albumList);

        albumAdapter = new ArtistDetailAdapter(v.getContext(), albums, 0);
        albumAdapter.setOnMoreClickListener(new ArtistDetailAdapter.ArtistItemClickListener() {
            // The adapter's position is passed straight to selectItem as a grid index, with no
            // header conversion.
            public void onMoreClick(View v, int pos) {
                Log.v(TAG, "Popup at index " + pos);
                selectItem(albumGrid, pos);
                showItemPopup(v);
            }
        });

        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter,
                                    View v,
                                    int position,
                                    long id) {

                // The position includes the header rows; convert it back to the grid index
                int index = toGridPosition(position);
                Log.v(TAG, "Select for position " + position+" index "+index);

                selectItem(albumGrid, index);
                AlbumItem album = getSelectedItem(albumGrid);
                // A null artist name opens the album with its own artist name and the artist
                // filter off.
                openAlbumDetail(album, null);
            }
        });

        albumGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapter,
                                           android.view.View view,
                                           int position,
                                           long id) {
                // Ignore long clicks on header
                if (position == 0)
                    return true;

                int index = toGridPosition(position);
                Log.v(TAG, "Long click for position " + position+" index "+index);

                selectItem(albumGrid, index);
                MediaItem selectedItem = getSelectedItem(albumGrid);
                if (selectedItem != null)
                    showPlayMenuDialog(selectedItem.getParentId());

                return true;    // returning true ignores the onItemClick
            }
        });
    }

    /**
     * The positive button, labelled with the play-from-beginning string, plays the selection and
     * deletes the bookmark in the background; the negative button, labelled with the
     * play-from-bookmark string, attaches the bookmark to the artist before playing.
     */
    private void showBookmarkDialog( final Bookmark bookmark, final MediaQueryAsyncHandler.PlayAction action) {
        Log.d(TAG, "Bookmark found for item "+ artist.getItemId());

        final AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());

        String   resumeOption = getString(R.string.bookmark_available_dialog_playfrombeginning);
        String   startOption = getString(R.string.bookmark_available_dialog_playfrombookmark);

        dlg.setTitle(R.string.bookmark_available_dialog_title)
                .setMessage(R.string.bookmark_available_dialog_msg)
                .setCancelable(false)
                .setPositiveButton(resumeOption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        playSelection(action, null );
                        resumeBookmarkAsync(bookmark, getSelectedItem(albumGrid));
                    }
                })
                .setNegativeButton(startOption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        artist.setBookmark(bookmark);
                        playSelection(action, null );
                    }
                });

        AlertDialog alert = dlg.create();

        // This later call on the built dialog overrides the builder's setCancelable(false), so
        // back or outside touches dismiss it.
        alert.setCancelable(true);
        // Every dismissal, by button or cancel, clears the grid's check and redraws it.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                albumGrid.clearChoices();
                albumAdapter.notifyDataSetChanged();
            }
        });
        alert.show();
    }

    /**
     * Builds the album menu for the checked album but shows it only after mediaQuery returns
     * per-item visibility, and only if it is still the latest popup; with no mediaQuery it is
     * never shown.
     */
    private void showItemPopup(View v) {
        controlPoint.getSelectedServer();

        final PopupMenu popup = new PopupMenu(context, v);
        final AlbumItem album = getSelectedItem(albumGrid);

        popup.inflate(R.menu.media_item_context);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mediaitem_playMenu:
                        showPlayMenuDialog(album.getParentId());
                        return true;
                    // An empty service string asks for the app's own playlists; the next case
                    // passes the album's service key for that service's playlists.
                    case R.id.mediaitem_addToPlaylist: {
                        PlaylistSelectDialog dialog = PlaylistSelectDialog.newInstance("", album);
                        dialog.setTargetFragment(MediaArtistDetailFragment.this, 0);
                        dialog.show(getFragmentManager(), "playlistSelectDialog");
                        return true;
                    }
                    case R.id.mediaitem_addToServicePlaylist: {
                        String service = MediaQueryAsyncHandler.getServiceKey(album.getItemId());
                        PlaylistSelectDialog dialog = PlaylistSelectDialog.newInstance(service, album);
                        dialog.setTargetFragment(MediaArtistDetailFragment.this, 0);
                        dialog.show(getFragmentManager(), "playlistSelectDialog");
                        return true;
                    }
                    case R.id.mediaitem_edit:
                        openMetadataEdit(album);
                        return true;
                    case R.id.mediaitem_delete: {
                        DeleteDialogFragment dialog = DeleteDialogFragment.newInstance(album);
                        dialog.setTargetFragment(self, 0);
                        dialog.show(getFragmentManager(), null);
                        return true;
                    }
                    case R.id.mediaitem_addFavourite: {
                        // Success shows a toast on the UI thread; errors are ignored, and the case
                        // falls through to return false.
                        if (mediaQuery != null) {
                            mediaQuery.addFavourite(album, new QueryCallback() {
                                @Override
                                public void onResult(String containerId) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(context, R.string.added_to_favourites, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                @Override
                                public void onError(final int error, final String errorString) {
                                }
                            });
                        }
                        break;
                    }
                    case R.id.mediaitem_deleteFavourite:{
                        if (mediaQuery != null) {
                            mediaQuery.removeFavourite(album, new QueryCallback() {
                                @Override
                                public void onResult(String containerId) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(context, R.string.removed_from_favourites, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                @Override
                                public void onError(final int error, final String errorString) {
                                }
                            });
                        }
                        break;
                    }
                    // Assumes the hosting activity is a MainActivity.
                    case R.id.mediaitem_download:
                        ((MainActivity) getActivity()).downloadItem(album);
                        return true;
                    case R.id.mediaitem_exportAs:
                        final ExportAsDialog dialog = ExportAsDialog.newInstance(album);
                        dialog.setTargetFragment(self, 0);
                        dialog.show(getFragmentManager(), "exportAsDialog");
                        return true;
                    default:
                        return false;
                }
                return false;
            }
        });
        popupMenu = popup;
        if(mediaQuery != null) {
            final Menu menuItems = popup.getMenu();
            mediaQuery.getMenuItems(album, new SparseResultListener() {
                @Override
                public void onSparseResult(final SparseArray<String> resources) {
                    // Only open if we are still the active menu
                    if(popup.equals(popupMenu)) {
                        MediaMenuHelper.applyMenuVisibility(menuItems, resources);
                        popup.show();
                    }
                }
            });
        }
    }

    /**
     * Opens the album detail through the host fragment unless a fragment with the album-detail id
     * already exists. A non-null artistName enables the artist filter; otherwise the album's own
     * artist name is passed with the filter off.
     */
    private void openAlbumDetail(AlbumItem selected, String artistName) {

        MediaAlbumDetailFragment itemFragment = (MediaAlbumDetailFragment)
                getFragmentManager().findFragmentById(R.id.mediaViewAlbumDetail);

        if(itemFragment == null) {
            Bundle args = new Bundle();

            args.putInt("MediaBreadCrumbs_FragmentType", TabsPagerAdapter.FragmentType.MEDIAALBUMDETAIL.getValue());
            args.putString("MediaGridView_Title", selected.getParentId());
            args.putString("mediaAlbumDetailSelected_id", selected.getItemId());
            args.putString("mediaAlbumDetailSelected_name", selected.getParentId());
            if(artistName != null) {
                args.putString("mediaAlbumDetailSelected_artist", artistName);
                args.putBoolean("mediaAlbumDetailFilter_artist", true);
            }else {
                args.putString("mediaAlbumDetailSelected_artist", selected.getArtistName());
                args.putBoolean("mediaAlbumDetailFilter_artist", false);
            }
            args.putString("mediaAlbumDetailSelected_artwork", selected.getFirstUri());
            args.putInt("mediaAlbumDetailSelected_numtracks", selected.getTrackCount());

             ParentFragmentWrapper parent = findHostFragment();
             if (parent != null) {
                 itemFragment = new MediaAlbumDetailFragment();
                 itemFragment.setArguments(args);
                 parent.addChildFragmentToBackStack(
                         itemFragment, selected.getParentId());
             }
        }

    }

    /**
     * Uses the same menu resource as albums but handles only artist actions; its edit entry picks
     * an image to use as the artist's artwork.
     */
    private void showArtistPopup(View v) {
        controlPoint.getSelectedServer();

        final PopupMenu popup = new PopupMenu(context, v);
        popup.inflate(R.menu.media_item_context);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mediaitem_playMenu:
                        showPlayDialog(artist.getParentId());
                        return true;
                    case R.id.mediaitem_addToPlaylist:{
                        PlaylistSelectDialog dialog = PlaylistSelectDialog.newInstance("", artist);
                        dialog.setTargetFragment(MediaArtistDetailFragment.this, 0);
                        dialog.show(getFragmentManager(), "playlistSelectDialog");
                        return true;
                    }
                    case R.id.mediaitem_edit:
                        pickArtworkImage();
                        return true;
                    case R.id.mediaitem_addFavourite: {
                        if (mediaQuery != null) {
                            mediaQuery.addFavourite(artist, new QueryCallback() {
                                @Override
                                public void onResult(String containerId) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(context, R.string.added_to_favourites, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                @Override
                                public void onError(final int error, final String errorString) {
                                }
                            });
                        }
                        break;
                    }
                    case R.id.mediaitem_deleteFavourite:{
                        if (mediaQuery != null) {
                            mediaQuery.removeFavourite(artist, new QueryCallback() {
                                @Override
                                public void onResult(String containerId) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(context, R.string.removed_from_favourites, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                @Override
                                public void onError(final int error, final String errorString) {
                                }
                            });
                        }
                        break;
                    }
                    default:
                        return false;
                }
                return false;
            }

        });
        popupMenu = popup;
        if(mediaQuery != null) {
            final Menu menuItems = popup.getMenu();
            mediaQuery.getMenuItems(artist, new SparseResultListener() {
                @Override
                public void onSparseResult(final SparseArray<String> resources) {
                    // Only open if we are still the active menu
                    if(popup.equals(popupMenu)) {
                        MediaMenuHelper.applyMenuVisibility(menuItems, resources);
                        popup.show();
                    }
                }
            });
        }
    }

    /**
     * Only the first bookmark in the collection is used. Both branches act only while the static
     * albumOption is set: a bookmark opens the resume dialog, no bookmark plays at once.
     */
    @Override
    public void onBookmarksLoaded(MediaQueryAsyncHandler mediaLoader, MediaQueryAsyncHandler.QueryParams params, Collection<Bookmark> artistBookmarks) {
        MediaQueryAsyncHandler.PlayAction action = params.getPlayAction();
        if (artistBookmarks != null && !artistBookmarks.isEmpty()) {
            Iterator<Bookmark> it = artistBookmarks.iterator();
            Bookmark bookmark = it.next();
            if (MediaSelectDialogFragment.albumOption)
                showBookmarkDialog(bookmark, action);
        } else {
            if (MediaSelectDialogFragment.albumOption) {
                Log.d(TAG, "No bookmarks for item " + artist.getItemId());
                playSelection(action, null);
            }
        }
    }

    /**
     * The selected server's UDN is read before the null check on the item, then passed with the
     * item and format to the activity's export.
     */
    @Override
    public void onExportFormatSelected(String format, MediaItem item) {
        final String serverId = controlPoint.getSelectedServer().getUdn();
        if(item != null)
            mainActivity.exportItem(serverId, item, format);
    }

    /**
     * The delete runs on a new thread, and its callbacks post to the UI thread. Error codes map to
     * messages: 501 and 714 give the delete error, 715 the pincode-required text, 999 the
     * failed-pincode text, and any other code the not-supported text.
     */
    @Override
    public void deleteItem(final MediaItem item) {
        Thread th = new Thread(new Runnable() {
            public void run() {
                if (item != null && item.getItemId() != null) {
                    UpnpControlPoint.ServerDevice server = controlPoint.getSelectedServer();
                    ContentDirectoryProxyImpl cd = server.getContentDirectoryProxy();
                    cd.deleteResource(item.getItemId(), 1, new ResultCallback() {
                        public void onFailure(final int errorCode) {
                            Log.d(TAG, "Error deleting " + item.getParentId());
                            mainActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    switch (errorCode) {
                                        case 501:
                                        case 714:
                                            Toast.makeText(mainActivity, R.string.delete_error, Toast.LENGTH_LONG).show();
                                            break;
                                        case 715:
                                            Toast.makeText(mainActivity, R.string.delete_pincode_required, Toast.LENGTH_LONG).show();
                                            break;
                                        case 999:
                                            Toast.makeText(mainActivity, R.string.delete_failed_pincode, Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            Toast.makeText(mainActivity, R.string.delete_not_supported, Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                }
                            });
                        }

                        public void onSuccess() {
                            Log.d(TAG, item.getParentId() + " deleted");
                            mainActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The removal runs on the UI thread because albums backs the
                                    // adapter.
                                    albums.remove(item);
                                    albumAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            }
        });
        th.start();
    }

    @Override
    public void onPlaylistChosen(String playlistName, MediaItem item) {
        if(playlistName != null) {

            Log.d(TAG, "onPlaylistSelected: playlistId " + playlistName);
            // For albums, the album used is the one checked in the grid, not the item passed in.
            // Other items, such as the artist, are added directly.
            if(item instanceof AlbumItem) {
                playSelection(MediaQueryAsyncHandler.PlayAction.ADDTOPLAYLIST, playlistName);
            } else if(item != null) {
                playSelection(MediaQueryAsyncHandler.PlayAction.ADDTOPLAYLIST, playlistName, item);
            }
        }
    }

    /**
     * On a background thread, finds the server from the item's resource name through TimeUtils and
     * deletes the bookmark resource synchronously; nothing happens when the item, the bookmark or
     * its id is null.
     */
    protected void resumeBookmarkAsync(final Bookmark bookmark, final MediaItem selectedItem) {
        Thread th = new Thread(new Runnable() {
            public void run() {
                if(selectedItem != null && bookmark != null && bookmark.getBookmarkId() != null) {
                    TimeUtils.findServer(selectedItem.getResourceName())
                            .getContentDirectoryProxy()
                            .syncDeleteResource(bookmark.getBookmarkId());
                }
            }
        });
        th.start();
    }

    /**
     * Returns the text after the last '/', or "" for null. Example: "a/b/c" gives "c"; "a/b/"
     * gives "b", because split drops trailing empty strings; "/" splits to no tokens and gives "".
     */
    String lastPathSegment(String value) {
        String ret = "";

        if(value != null) {
            String[] tokens = value.split("/");

            if(tokens != null && tokens.length > 0)
                ret = tokens[tokens.length - 1];
        }
        return ret;
    }

    /**
     * Sends an ARTIST_ARTWORK setting whose values are the last segment of the artist id and a URL
     * built from the image path; nothing is sent unless a selected server offers a remote-action
     * version above zero and a proxy.
     */
    @Override
    public void onSaveArtwork(String imagePath) {
        if(imagePath == null || imagePath.isEmpty())
            return;

        SettingItem setting = new SettingItem(200, "ARTIST_ARTWORK");
        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(lastPathSegment(artist.getItemId()));
        parameters.add(NetUtils.getUrl(imagePath));

        setting.setValues(parameters);
        SettingsRemoteAction action = new SettingsRemoteAction(true, setting);

        UpnpControlPoint.ServerDevice server;

        if (controlPoint != null) {
            server = controlPoint.getSelectedServer();
            if(server != null && server.getRemoteActionVersion() > 0) {
                MediaRemoteActionProxy ra_service = server.getRemoteActionProxy();
                if (ra_service != null) {
                    ra_service.startRemoteAction(action);

                }
            }
        }
    }

    /**
     * Called with the play action chosen in the dialog; with no album checked nothing happens.
     */
    @Override
    public void applyAction(MediaQueryAsyncHandler.PlayAction action) {
        MediaItem selectedItem = getSelectedItem(albumGrid);
        if(selectedItem != null)
            playFromSearch(selectedItem.getItemId(), action);
    }

    /**
     * Runs its work on the UI thread and does nothing before an activity is attached.
     */
    @Override
    public void onQueryComplete(final MediaQueryAsyncHandler query, final MediaQueryAsyncHandler.QueryParams params, long count) {
        if(mainActivity == null)
            return;

        mainActivity.runOnUiThread (new Runnable() {
                                        public void run() {
                                            try {
                                                // Pending results are moved into albums and the
                                                // buffer cleared; an empty buffer for a
                                                // local-service artist shows the no-matches views.
                                                if (pendingItems!= null && !pendingItems.isEmpty()) {
                                                    for (MediaItem item : pendingItems) {
                                                        albums.add(item);
                                                    }
                                                    pendingItems.clear();
                                                } else if (MediaQueryAsyncHandler.isLocalService(artist.getItemId())) {
                                                    Log.i(TAG, "artist " + artist.getParentId() + " not found");
                                                    showAmazonSearch(artist);
                                                }
                                            }catch(Exception e) {
                                                Log.i(TAG, "Overlapped list results: "+e);
                                            }
                                            albumAdapter.notifyDataSetChanged();
                                            // A page timeout above zero means more results are
                                            // expected, so the same params are browsed again and
                                            // loading stays true.
                                            if (params.getPageTimeout() > 0) {
                                                query.browseTracks(params);
                                            } else {
                                                loading = false;
                                                if (reloadPending)
                                                    refreshAlbums();
                                                else {
                                                    ((TextView) emptyView.findViewById(R.id.mediaView_error))
                                                            .setText(R.string.mediaView_no_match);

                                                    // If nothing is checked after the load, the saved
                                                    // index is checked again before scrolling.
                                                    MediaItem last = getSelectedItem(albumGrid);
                                                    if(last == null)
                                                        selectItem(albumGrid, selectedIndex);

                                                    scrollToSelected();
                                                }
                                            }
                                        }
                                    }
        );
    }

    /**
     * Queues the whole artist on the selected renderer; with no renderer nothing happens.
     */
    @Override
    public void onOperationFinished(MediaQueryAsyncHandler.PlayAction action) {
        Log.v(TAG, "onSelectionForPlaylist: "+action);
        UpnpControlPoint.RendererDevice renderer = controlPoint.getPlayerRenderer();
        if(renderer != null) {

            PlayQueueInsertHandler listener = new PlayQueueInsertHandler(renderer, action);

            nowPlayingQueue.loadItem(artist, listener);

            if (action == MediaQueryAsyncHandler.PlayAction.PLAYNOW ||
                    action == MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE)
                mainActivity.showNowPlayingTab();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated: "+this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult (int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode "+requestCode);

        // Only a successful pick under REQUEST_PICK_IMAGE with data is handled.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();

            if(uri != null) {
                // Asks the content resolver for the media "_data" column to get a file path for
                // the picked image.
                String[] filePathColumn = { "_data" };

                Cursor cursor = context.getContentResolver().query(uri,
                        filePathColumn, null, null, null);

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    final String finalPath = cursor.getString(columnIndex);

                    // The dialog is posted to the main looper instead of being shown inside this
                    // result callback.
                    Handler h = new Handler();
                    h.post(new Runnable() {
                        public void run() {
                            openArtworkDialog(finalPath);
                        }
                    });
                }
                // The cursor is closed whether or not a row was found.
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /** Lifecycle interface
     *
     */

    @Override
    public void onAttach(Activity activity) {
        // Casts the activity to MainActivity, so any other host activity fails here; the control
        // point comes from the activity's media manager.
        Log.v(TAG, "onAttach: this: "+this+"activity: "+activity);
        mainActivity = (MainActivity)activity;
        controlPoint = mainActivity.getUpnpMediaManager();

        self = this;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate: "+this+" saved "+savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the artist from the arguments, builds the grid and header in order (albums list, then
     * grid, then header, since the adapter wraps the list and the header attaches to the grid) and
     * returns the root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.media_view_artist_detail, container, false);

        Log.v(TAG, "**onCreateView** bundle " + savedInstanceState);
        dataSource = mainActivity.getTabAdapter();
        nowPlayingQueue = mainActivity.getNowPlayingPrimary();
        // The arguments value read next wins over this saved value; setSavedState writes the same
        // key into the arguments too.
        if(savedInstanceState != null)
            selectedIndex = savedInstanceState.getInt("MediaSearchList_selected", NO_SELECTION);

        String artistId           = getArguments().getString("mediaArtistDetailSelected_id");
        String artistName         = getArguments().getString("mediaArtistDetailSelected_name");
        String artworkUrl         = getArguments().getString("mediaArtistDetailSelected_artwork");
        String parentId = "";
        selectedIndex   = getArguments().getInt("MediaSearchList_selected", NO_SELECTION);

        // Example: an id "x/y/z" gives parent path "x/y"; an id without '/' or a null id leaves it
        // empty.
        int end = artistId != null ? artistId.lastIndexOf('/') : -1;
        if(end >= 0)
            parentId = artistId.substring(0, end);

        Log.v(TAG, "id: "+artistId+" artist:"+artistName+" parent: "+parentId);

        artist = new ArtistItem(artistId, artistName, artworkUrl, -1, -1, parentId);
        if(albums == null)
            albums = new ArrayList<MediaItem>();
        else
            albums.clear();

        context = rootView.getContext();

        setupGrid(rootView);

        // We add a header view specific to this fragment
        setupHeader(artistName, artworkUrl, parentId);

        Log.v(TAG, "Restoring selected: "+selectedIndex);
        // Writes the restored index back into the state and arguments.
        if(savedInstanceState != null)
            setSavedState(savedInstanceState);

        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy: "+this);
        // Clearing popupMenu also stops a late menu-visibility callback from showing its popup,
        // since the equality check then fails.
        if(popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause: "+this);
        // Saves into a throwaway bundle so that setSavedState stores selectedIndex in the
        // arguments, where onCreateView finds it when the view is rebuilt.
        setSavedState(new Bundle());

        super.onPause();
    }

    @Override
    public void 	onResume() {
        Log.v(TAG, "onResume "+this);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        setSavedState(outstate);

        super.onSaveInstanceState(outstate);
    }

    /**
     * Every start re-registers for content-directory events and reloads the albums, so returning
     * to this fragment always fetches fresh results.
     */
    @Override
    public void onStart() {
        Log.v(TAG, "onStart: "+this);
        super.onStart();

        registerContentDirectoryListener(true);
        refreshAlbums();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop: "+this);
        super.onStop();
        // Clears the event listener so content-directory events stop refreshing the stopped
        // fragment.
        registerContentDirectoryListener(false);
    }

    /**
     * Save the state of this Fragment
     *
     * @param state  The Bundle to store the state of this Fragment
     */
    @Override
    public void setSavedState(Bundle state) {
        // Writes selectedIndex to the given state and, when present, to the arguments, so either
        // source restores the same index.
        if(state == null)
            return;
        state.putInt("MediaSearchList_selected", selectedIndex);

        if(getArguments() != null)
            getArguments().putInt("MediaSearchList_selected", selectedIndex);

        Log.v(TAG, "Saving selected: "+selectedIndex);
        super.setSavedState(state);
    }


    /** Helpers to convert between grid and adjusted (header inclusive) positions */
    private int toHeaderAdjustedPosition(int pos) {
        // Adds the header cells; negative values such as -1 pass through unchanged. Example: one
        // header row and 3 columns map grid index 0 to position 3.
        if(pos < 0)
            return pos;
        return pos + (albumGrid.getHeaderViewCount() * albumGrid.getNumColumns());
    }

    /**
     * Inverse of toHeaderAdjustedPosition: with one header row and 3 columns, position 5 maps to
     * index 2.
     */
    private int toGridPosition(int pos) {
        if(pos < 0)
            return pos;
        return pos - (albumGrid.getHeaderViewCount() * albumGrid.getNumColumns());
    }

    @Override
    public void onEvent() {
        // Content-directory events are posted to the UI thread; during a load the refresh only
        // sets reloadPending.
        mainActivity.runOnUiThread (new Runnable() {
                                        public void run() {
                                            refreshAlbums();
                                        }
                                    }
        );
    }

}
