/*
 * Shows one level of a media library as a list or a grid, loads it page by page through
 * MediaQueryAsyncHandler, and turns taps into navigation, playback or an item menu. refresh calls
 * initSearch, which clears pendingItems and issues the query chosen by displayType; each page then
 * reaches onQueryComplete, which merges it on the UI thread into items, the list the adapter
 * shows, using placeholders for rows not yet loaded. The refreshing and refreshPending flags allow
 * one query chain at a time and queue at most one further refresh. Selection and scroll position
 * are also written into the arguments bundle, so a grid rebuilt from the back stack reopens where
 * it was. Child screens are pushed onto the nearest ParentFragmentWrapper ancestor.
 */
package com.torlemex.musicbox.MediaView;

import static com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.isLocalService;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.CustomViewPager;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.TabsPagerAdapter.FragmentType;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.ErrorCode;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.MatchType;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.OnBookmarksListener;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.PlayAction;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.QueryParams;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.OnQueryCompleteListener;
import com.torlemex.musicbox.MediaQuery.MediaQueryTask;
import com.torlemex.musicbox.MediaQuery.MediaQueryTask.ProgressListener;
import com.torlemex.musicbox.MediaQuery.SparseResultListener;
import com.torlemex.musicbox.MediaView.MediaGridAdapter.MediaItemClickListener;
import com.torlemex.musicbox.MediaView.MediaItem.MediaItemType;
import com.torlemex.musicbox.MediaView.MediaViewControl.ListTypeListener;
import com.torlemex.musicbox.NowPlaying.NowPlayingListLoader;
import com.torlemex.musicbox.NowPlaying.NowPlayingSearchQuery;
import com.torlemex.musicbox.NowPlaying.PlayQueueInsertHandler;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.exportAs.ExportAsDialog;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.playlist.PlaylistDetailsFragment;
import com.torlemex.musicbox.playlist.PlaylistSelectDialog;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.proxies.ProxyEventSource;
import com.torlemex.musicbox.remoteactions.SettingsRemoteAction;
import com.torlemex.musicbox.settings.SettingItem;
import com.torlemex.musicbox.utils.NetUtils;
import com.torlemex.musicbox.utils.TimeUtils;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ListIterator;

public class MediaGridFragment extends DialogHostFragment implements
		MediaSelectDialogFragment.DialogClickListener,
		OnQueryCompleteListener,
        PlaylistSelectDialog.DialogClickListener,
        ExportAsDialog.ExportListener,
		OnBookmarksListener, ProxyEventSource.ProxyEventListener, MediaItemListener, ArtistArtworkDialog.DialogClickListener {

	private static final String TAG = "MediaGridFragment";

	/**
	 * The kinds of listing a grid can show. The int value is what is stored under
	 * MediaGridView_DisplayType and read back through fromValue.
	 */
	public enum DisplayType {
		ARTIST(0), 
		ALBUM(1), 
		VIDEO(2), 
		ARTISTALBUM(3), 
		ARTISTTRACKS(4),
		BROWSE(5),
		ALBUMDETAIL(6),
		IMAGE(7),
		BROWSE_VIDEO(8),
		GENRE(9),
		GENREALBUM(10),
		BROWSE_IMAGE(11),
		PLAYLIST(12),
		TRACK(13),
		ARTISTRELATED(14),
        YOUTUBE_CHANNEL(15);

        private int value;
		private DisplayType (int val) {value = val;}
		
		/**
		 * Linear search over the constants; returns null when no constant carries val, for example
		 * 16.
		 */
		static DisplayType fromValue(int val)
		{
			for (DisplayType v : DisplayType.values()) {
				if (val == v.getValue())
					return v;
			}
			return null;
		}

        /**
         * Maps each type to a path string resource. ALBUMDETAIL shares the album path,
         * ARTISTRELATED and ARTISTALBUM share the artist path, and IMAGE, ARTISTTRACKS and BROWSE
         * fall through to the browse path.
         */
        public String getPath(){
            Context context = MusicBoxApplication.getAppContext();

            switch (DisplayType.fromValue(this.value)){
                case ALBUM:
                case ALBUMDETAIL:
                    return context.getString(R.string.album_path);
                case ARTIST:
                case ARTISTRELATED:
                case ARTISTALBUM:
                    return context.getString(R.string.artist_path);
                case TRACK:
                    return context.getString(R.string.track_path);
                case VIDEO:
                case BROWSE_VIDEO:
                    return context.getString(R.string.video_path);
                case BROWSE_IMAGE:
                    return context.getString(R.string.image_path);
                case PLAYLIST:
                    return context.getString(R.string.playlist_path);
                case YOUTUBE_CHANNEL:
                    return context.getString(R.string.channel_path);
                case GENRE:
                case GENREALBUM:
                    return context.getString(R.string.genre_path);
                default:
                    return context.getString(R.string.browse_path);
            }
        }
        public int getValue() {return value;}
	};

	/**
	 * Request code of the image pick started by pickArtistArtwork; onActivityResult reads a path
	 * only for this code with RESULT_OK.
	 */
	public static final int REQUEST_PICK_IMAGE = 200;
	/**
	 * Instance-state keys that carry the artwork pick flow across recreation of the fragment.
	 */
	public static final String KEY_ARTIST_ARTWORK_FILEPATH = "BUNDLE_KEY_ARTIST_ARTWORK_FILEPATH";
	public static final String KEY_ARTIST_ID = "BUNDLE_KEY_ARTIST_ID";

	/**
	 * Set by openImageViewer and returned by getInstance. Because it is static, it keeps the last
	 * grid that opened the image viewer until another grid does.
	 */
	private static Fragment activeGrid;
	
	MainActivity mainActivity;
	/**
	 * Set to this in onAttach and used as the target fragment of dialogs whose answers must come
	 * back to this grid.
	 */
	MediaGridFragment gridFragment;
	private TabsPagerAdapter tabsAdapter;
	private CustomViewPager tabPager;
	/**
	 * Taken from the activity in onCreateView; performSelection loads the chosen item into it.
	 */
	private NowPlayingListLoader nowPlaying;

	/**
	 * Handler for the current listing, replaced on every initSearch. The item menu, delete and
	 * favourite paths read it and do nothing while it is null.
	 */
	MediaQueryAsyncHandler search;
	
	/**
	 * Empty view of the list; onQueryComplete and DeleteSuccessRunnable write their messages into
	 * it.
	 */
	TextView errorText;
	MediaGridAdapter adapter;

	private View rootView;
	private AbsListView listView = null;
	private UpnpControlPoint controlPoint = null;
	/**
	 * Set when cancelPendingSearch cancels a chain and cleared again in initSearch.
	 */
	private boolean selectionPending = false;
	/**
	 * True from each refresh until the first page that contains the target position has scrolled
	 * to it.
	 */
	private boolean scrollToScroll = true;
	

	private String searchString;
	private boolean showAsList;
	private boolean showAsGrid;
	/**
	 * True while a query chain runs; it stays set across follow-up pages until a page ends the
	 * chain in onQueryComplete.
	 */
	private boolean refreshing = false;
	/**
	 * Set when refresh is called during a chain; the end of the chain turns it into exactly one
	 * more refresh.
	 */
	private boolean refreshPending = false;

	/**
	 * The list the adapter displays. setupListView hands this same list to each new adapter, so
	 * any change here needs notifyDataSetChanged before it appears.
	 */
	ArrayList<MediaItem> items;
	/**
	 * Given to the handler in initSearch, which fills it with the latest page; onQueryComplete
	 * merges it into items and then clears it.
	 */
	private ArrayList<MediaItem> pendingItems = new ArrayList<MediaItem>();
	/**
	 * Index in items where the next page from pendingItems is written.
	 */
	private int loadedCount = 0;

	/**
	 * Adapter position of the checked row; the play, menu, bookmark and dialog paths all act on
	 * the item at this position.
	 */
	private int selectedPosition;
	/**
	 * First visible position, or -1 when none was restored. It also sets the offset of the first
	 * query page.
	 */
	private int visibleIndex;
	
	/**
	 * Top pixel offset of the first visible row, saved and restored together with visibleIndex.
	 */
	private int visibleTop;

	Context context;
	/**
	 * 0 until a type is chosen, 1 for the ListView, and any other value for the GridView.
	 */
	private int viewType = 0;

	/**
	 * Set in onStart only when the selected server reports a remote action version above 0;
	 * without it, onSaveArtwork sends nothing.
	 */
	private MediaRemoteActionProxy remoteSink = null;
	/**
	 * Set by onActivityResult so that onResume shows the artwork dialog once for the picked image.
	 */
	private boolean pickResultPending = false;

	/**
	 * Params of the current query chain; cancelPendingSearch cancels through it.
	 */
	private QueryParams searchHandle;

    /**
     * A separate handler for bookmark lookups before a track or video plays, so the listing's own
     * handler and its params stay untouched.
     */
    private MediaQueryAsyncHandler bookmarkSearch;
    private QueryParams bookmarkHandle;

	/**
	 * Service key that isLocalService checks to choose between local and service behaviour across
	 * the fragment.
	 */
	private String serviceName = "";
	private DisplayType displayType = DisplayType.ALBUM;

	/**
	 * Artist filter for ARTISTALBUM grids and genre filter for GENREALBUM grids, read from the
	 * arguments and passed on to playback and detail screens.
	 */
	private String artistSearchString;
	private String genreSearchString;
	/**
	 * The latest popup menu. showItemMenu shows a menu only while it is still this one, and
	 * onDestroy dismisses it.
	 */
	private PopupMenu popMenu = null;
	/**
	 * Image path from the picker, kept until onResume shows the artwork dialog and saved in
	 * instance state meanwhile.
	 */
	private String pendingArtworkPath = null;
	/**
	 * Last path segment of the artist item id, set from the edit menu before the image pick and
	 * saved in instance state so onSaveArtwork still has it after recreation.
	 */
	String artistId = "";

	public MediaGridFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
		mainActivity = (MainActivity) activity;
		gridFragment = this;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate: " + this);
		if (savedInstanceState != null) {
			readArguments(savedInstanceState);
			restoreVisibleState(savedInstanceState);
            pendingArtworkPath = savedInstanceState.getString(KEY_ARTIST_ARTWORK_FILEPATH);
            artistId = savedInstanceState.getString(KEY_ARTIST_ID);
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * A missing display type defaults to 1 (ALBUM), and missing service and search strings default
	 * to empty. The artist string is read only for ARTISTALBUM and the genre string only for
	 * GENREALBUM, each only when its key is present. Every other case sets artistSearchString to
	 * null and leaves genreSearchString as it was.
	 */
	private void readArguments(Bundle bundle) {

		serviceName = bundle.getString("MediaGridView_Service", "");
		displayType = DisplayType.fromValue(bundle.getInt("MediaGridView_DisplayType", 1));

		searchString = bundle.getString("MediaGridView_SearchStr", "");
		showAsList = bundle
				.getBoolean("MediaGridView_ShowAsList", false);

		showAsGrid = bundle.getBoolean(
				"MediaGridView_ShowAsGrid", false);

		if (displayType == DisplayType.ARTISTALBUM
				&& bundle
						.containsKey("MediaGridView_ArtistSearchStr")) {
			artistSearchString = bundle.getString("MediaGridView_ArtistSearchStr", null);
			Log.v(TAG, "ArtistSearchStr: " + artistSearchString);
		} else if (displayType == DisplayType.GENREALBUM
				&& bundle
						.containsKey("MediaGridView_GenreSearchStr")) {
			genreSearchString = bundle.getString("MediaGridView_GenreSearchStr", null);
			Log.v(TAG, "GenreSearchStr: " + genreSearchString);
		} else
			artistSearchString = null;

		Log.v(TAG, "Display as: " + displayType + " SearchStr: "
				+ searchString);
		
	}



	/**
	 * Needs both context, set in onCreateView, and controlPoint, set in onStart. Without them it
	 * issues no query and clears refreshing, so that a later refresh can start instead of only
	 * being queued.
	 */
	private void initSearch() {

		Log.v(TAG, "initSearch: Service: " + serviceName);
		if (context == null || controlPoint == null) {
			Log.w(TAG, "initSearch: context " + context + " controlPoint "
					+ controlPoint);
			refreshing = false;
			return;
		}
		// Cleared before the new handler starts filling it, so leftovers from an earlier listing
		// are not merged into this one.
		pendingItems.clear();
		search = new MediaQueryAsyncHandler(context, pendingItems, serviceName);
		
		search.setStatusListener(this);
		selectionPending = false;
		Log.i(TAG, "searchStr " + searchString + " frag " + this);

		// The first page starts at the restored position rounded down to a multiple of 10. For
		// example, visibleIndex 37 gives 30 and -1 gives 0; loadedCount then starts from the range
		// start of the new params.
		int offset = visibleIndex < 0 ? 0 : visibleIndex;
		if(offset > 0) {
			offset -= offset % 10;
		}

		searchHandle = search.new QueryParams(0, 0, offset);
		loadedCount = (int) searchHandle.getRangeStart();
		
		// A non-empty search string matches with CONTAINS, and an empty or null one with NOMATCH.
		// Several display types below override this.
		if (searchString != null && !searchString.isEmpty()) {
			searchHandle.setMatchType(MatchType.CONTAINS);
		} else
			searchHandle.setMatchType(MatchType.NOMATCH);

		searchHandle.setSearchTerm(searchString);
		// Each display type maps to one handler call. onQueryComplete repeats the same call for
		// later pages, so its switch has to change together with this one.
		switch (displayType) {
		case ARTIST:
			search.browseByRelease(searchHandle);
			break;
		case ARTISTRELATED:
			searchHandle.setMatchType(MatchType.RELATED);
			search.browseByRelease(searchHandle);
			break;
		case ALBUM:
			search.browseTopTracks(searchHandle);
			break;
		case ARTISTALBUM:
			searchHandle.setMatchType(MatchType.EXACT);
			// For a search string that isLocalService accepts, the parent id is the artist string
			// from the arguments; otherwise the search string itself becomes the parent id.
			if (isLocalService(searchString))
				searchHandle.setParentId(artistSearchString);
			else
				searchHandle.setParentId(searchString);
			search.browseTracks(searchHandle);
			break;
		case GENRE:
			searchHandle.setMatchType(MatchType.NOMATCH);
			search.searchArtists(searchHandle);
			break;
		case VIDEO:
			search.browseArtists(searchHandle);
			break;
		case GENREALBUM:
			searchHandle.setMatchType(MatchType.EXACT);
			searchHandle.setParentId(genreSearchString);
			search.searchArtists(searchHandle);
			break;
		case BROWSE_IMAGE:
		case BROWSE_VIDEO:
		case BROWSE:
			searchHandle.setMatchType(MatchType.NOMATCH);
			search.startBrowse(searchHandle);
			break;
		case TRACK:
			search.browseHistory(searchHandle);
			break;
		case ARTISTTRACKS:
			searchHandle.setMatchType(MatchType.EXACT);
			search.browseGenres(searchHandle);
			break;
		case PLAYLIST:
			search.browseRadio(searchHandle);
			break;
		default:
			Log.e(TAG, "onCreateView: Unhandled case");
			break;
		}
		
	}

	/**
	 * Puts only the service, display type and search string in the arguments. Every other key that
	 * readArguments reads falls back to its default, so both the list and grid flags are false.
	 */
	public static final MediaGridFragment newInstance(String serviceName,
													  int viewType, String searchStr) {

		MediaGridFragment grid;
		grid = new MediaGridFragment();
		Log.v(TAG, "New Instance: fragment: " + grid + "Service : " + serviceName
				+ " View : " + viewType + " Str: " + searchStr);
		Bundle bundle = new Bundle();
		bundle.putString("MediaGridView_Service", serviceName);
		bundle.putInt("MediaGridView_DisplayType", viewType);
		bundle.putString("MediaGridView_SearchStr",
				searchStr);

		grid.setArguments(bundle);
		return grid;
	}

	/**
	 * Reads the arguments and scroll state, empties items and sets context. The list view and the
	 * query wait until onStart, because both need the control point and the parent's list type.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.v(TAG, "::onCreateView():: " + this + " Bundle: "
				+ savedInstanceState);
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.media_view_album_grid, container,
				false);

		tabsAdapter = mainActivity.getTabAdapter();
		tabPager = mainActivity.getTabPager();
		nowPlaying = mainActivity.getNowPlayingPrimary();

		selectedPosition = 0;

		Bundle bundle = getArguments();
		if (bundle != null) {
			readArguments(bundle);
			restoreVisibleState(bundle);
		}

		// items is kept across view recreation and cleared rather than replaced, so each new view
		// starts empty.
		if(items == null) {
			items = new ArrayList<>();
		} else
			items.clear();
		// Clearing searchHandle makes cancelPendingSearch do nothing until initSearch runs again.
		searchHandle = null;
		context = rootView.getContext();

		// bundle is the arguments bundle itself, so the current state is written straight into it.
		setSavedState(bundle);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		Log.v(TAG, "onResume " + this);
		super.onResume();
		// adapter already exists here, because onStart builds it in setupListView before the
		// fragment resumes.
		adapter.notifyDataSetChanged();
		// Shows the artwork dialog once for an image picked through onActivityResult.
		applyPendingArtwork();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause: visibleIndex: " + visibleIndex);
	}

	@Override
	public void onStart() {
		Log.v(TAG, "onStart: " + this + " Selected: " + selectedPosition);
		super.onStart();

		ParentFragmentWrapper parent = findHostFragment();
		/* Read the list type from the parent fragment if this is embedded in one. */
		if (parent instanceof MediaViewControl) {
			MediaViewControl mediaView = (MediaViewControl) parent;
			viewType = mediaView.getListType();

			// An explicit list or grid flag wins. With neither flag, an unset type (0) becomes a
			// list for a local BROWSE listing or for any GENRE listing, and a grid otherwise;
			// because && binds before ||, GENRE gets a list on every service.
			if(showAsList && viewType != 1) {
				viewType = 1;
			} else if(showAsGrid && viewType != 2) {
				viewType = 2;
			} else if(viewType == 0) {
				if(displayType == DisplayType.BROWSE && isLocalService(serviceName) || displayType == DisplayType.GENRE) {
					viewType = 1;
				} else
					viewType = 2;
			}
			mediaView.setListType(viewType);
			mediaView.setListTypeListener(viewListener);
		}
		setupListView(rootView);

		// controlPoint is read here because initSearch and every play path need it.
		OpenHomeStack stack = OpenHomeStack.peekInstance();
		controlPoint = stack.getControlPoint();
		if (controlPoint != null) {
			UpnpControlPoint.ServerDevice server = controlPoint
					.getSelectedServer();
			if (server != null && server.getRemoteActionVersion() > 0)
				remoteSink = server.getRemoteActionProxy();
		}
        // Every start reloads the listing from scratch.
        refresh();
		// Registers for content directory events, so changes on a local server refresh the grid
		// through onEvent.
		setRemoteListening(true);

	}

	@Override
	public void onStop() {
		Log.v(TAG, "onStop: " + this);
		ParentFragmentWrapper parent = findHostFragment();
		if (parent instanceof MediaViewControl) {
			MediaViewControl mediaView = (MediaViewControl) parent;
			mediaView.setListTypeListener(null);
		}
		setRemoteListening(false);
		cancelPendingSearch();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy: " + this);
		if (popMenu != null) {
			popMenu.dismiss();
			popMenu = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSavedInstanceState");
		outState.putString(KEY_ARTIST_ARTWORK_FILEPATH, pendingArtworkPath);
		outState.putString(KEY_ARTIST_ID, artistId);
		saveVisibleState();
		setSavedState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Acts only while a chain runs with a params limit above 0. Clearing both flags lets the
	 * refresh in the next onStart begin a new chain instead of queuing behind the cancelled one.
	 */
	private void cancelPendingSearch() {
		if (search != null && refreshing && searchHandle != null
				&& searchHandle.getLimit() > 0) {
			selectionPending = true;
			search.cancelQuery(searchHandle);
			refreshing = false;
			refreshPending = false;
		}
	}

	/**
	 * Records the first visible position and the top of its row, using 0 when the list has no
	 * child view. A Throwable is only printed, which keeps the previous values.
	 */
	private void saveVisibleState() {
		if (listView != null) {
			Log.v(TAG, "saveBundleState: retreiving visibleIndex");
			try {
				visibleIndex = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				visibleTop = (v == null) ? 0 : v.getTop();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Selecting through setItemSelected also moves selectedPosition to pos.
	 */
	private void selectItem(AbsListView list, int pos) {
		int first = list.getFirstVisiblePosition();
		int last = list.getLastVisiblePosition();

		/*
		 * Clear the old selection if visible in the list
		 */
		if (selectedPosition >= first && selectedPosition <= last)
			setItemSelected(list, selectedPosition, false);

		/* And select the new one */
		setItemSelected(list, pos, true);
	}

	/**
	 * Acts on the item at selectedPosition. A null playlist id queues the item on the current
	 * renderer with the given action, or shows the play options dialog when no renderer is
	 * selected. A playlist id adds the item to that playlist and reports the outcome through a
	 * dialog or a toast.
	 */
	private void performSelection(PlayAction action,
			String selectedPlaylistId) {
		Log.v(TAG, "selectionForPlaylist: " + action);
		MediaQueryTask handler;
		MediaItem item = adapter.getItem(selectedPosition);

		/*
		 * Add to playlist if an id was returned
		 */
		if (selectedPlaylistId == null) {
			if (controlPoint.getPlayerRenderer() == null) {
				Log.v(TAG, "No renderer selected..!");
				showPlayOptionsDialog(item.getParentId());
				return;
			}
			handler = new PlayQueueInsertHandler(
					controlPoint.getPlayerRenderer(), action);
		} else {

			handler = new NowPlayingSearchQuery(selectedPlaylistId);
			handler.setProgressListener(new ProgressListener() {
				@Override
				public void onProgress(int progress) {
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A non-zero progress shows the playlistMgr_full message dialog; 0
							// shows the success toast.
							if(progress != 0) {
								MessageDialog messageDialog = MessageDialog.newInstance();
								Bundle bundle = new Bundle();
								bundle.putString("dlgTitle", mainActivity.getString(R.string.mediaSelectDialog_playlist));
								bundle.putString("dlgMessage", mainActivity.getString(R.string.playlistMgr_full));
								messageDialog.setArguments(bundle);
								messageDialog.show(mainActivity.getSupportFragmentManager(), "playlistFullDialog");
							} else
								Toast.makeText(context, R.string.playlistMgr_success, Toast.LENGTH_SHORT).show();
						};
					});
				}
			});
		}

		// Album items in artist-filtered or genre-filtered grids pass the grid's filter string to
		// nowPlaying; every other item loads unfiltered.
		if (displayType == DisplayType.ARTISTALBUM
				&& item instanceof AlbumItem)
			nowPlaying.loadArtistFiltered((AlbumItem) item,
					artistSearchString, handler);
		else if (displayType == DisplayType.GENREALBUM
				&& item instanceof AlbumItem)
			nowPlaying.loadGenreFiltered((AlbumItem) item,
					genreSearchString, handler);
		else
			nowPlaying.loadItem(item, handler);
		// Only PLAYNOW switches to the now playing tab.
		if (action == PlayAction.PLAYNOW) {
            mainActivity.showNowPlayingTab();
        }

	}

	/**
	 * Called once per page. All the work is posted to the UI thread because it changes items, the
	 * adapter and the views. Returns at once while mainActivity is unset.
	 */
	@Override
	public void onQueryComplete(final MediaQueryAsyncHandler h, final QueryParams params,
			final long numResults) {
		if (mainActivity == null) {
			return;
		}
		if (params != searchHandle) {
			Log.d(TAG, "ignoring old handle");
		}

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean doRefresh = true;

				// When the listing has no capabilities and auto browse is on, it falls back to a
				// BROWSE of search string "0". The refresh call here only sets refreshPending,
				// because refreshing is still true; the doRefresh block at the end then clears
				// refreshing and starts the fallback query.
				if (params.getErrorCode() != ErrorCode.NO_ERROR) {
					if(params.getErrorCode() == ErrorCode.NO_CAPABILITIES
							&& mainActivity.isMediaBrowseAuto()
							&& displayType != DisplayType.BROWSE
							&& displayType != DisplayType.BROWSE_IMAGE) {
						displayType = DisplayType.BROWSE;
						searchString = "0";
						setupListView(rootView);
						refresh();
					} else {
						if (isAdded()) {
                            Resources res = context.getResources();
							String[] errorStrings = res.getStringArray(R.array.search_error_strings);
							String errorMsg = errorStrings[params.getErrorCode().getCode()];
                            Fragment parent = getParentFragment();
                            if(parent instanceof MediaViewControl){
                                MediaViewControl mediaView = (MediaViewControl) parent;
                                mediaView.setListType(0);
                            }
							errorText.setText(errorMsg);
						}
					}

				} else {
					MediaItem dummy;
					// Only on the first page, when items is empty, items grows to rangeEnd
					// placeholders of the matching type, so the list has its full length before
					// the rows arrive. For example, a rangeEnd of 120 gives 120 entries that later
					// pages overwrite.
					long lastReported = params.getRangeEnd();
					/* Insert dummy items to fill the remaining list */
					if (lastReported > 0 && items.isEmpty()) {
						dummy = null;
						switch (displayType) {
						case ALBUM:
							dummy = new AlbumItem("", "", "", null, 0, "");
							break;
						case ARTIST:
						case ARTISTRELATED:
							dummy = new ArtistItem("", "", "", 0, 0, "");
							break;
						case GENREALBUM:
						case ARTISTALBUM:
							dummy = new AlbumItem("", "", "", null, 0, "");
							break;
						case ARTISTTRACKS:
							dummy = new TrackItem("", "", "", 0, 0, "", "");
							break;
						case BROWSE_VIDEO:
						case BROWSE_IMAGE:
						case BROWSE:
							dummy = new ContainerItem("", "", "", 0);
							break;
						case GENRE:
							dummy = new GenreItem("", "", 0, "");
							break;
						case IMAGE:
							dummy = new ImageItem("", "", "", "", "", "", "", "");
							break;
						case VIDEO:
							dummy = new VideoItem("", "", "", null, "", "", "", "");
							break;
						case PLAYLIST:
                            dummy = new PlaylistItem("", "", "", 0, "");
                            break;
						default:
							Log.e(TAG, "onQueryComplete: Unhandled case: "
									+ displayType);
							break;
						}

						// One placeholder object fills every position.
						for (int i = items.size(); i < lastReported; ++i) {
							items.add(dummy);
						}
					}

					// When items already reaches past loadedCount, because placeholders are
					// present, the page overwrites positions from loadedCount onward and appends
					// anything past the end; for example, loadedCount 30 with 10 results replaces
					// 30 to 39. Otherwise the results are appended, and in BROWSE, videos with a
					// release date go through insertSortedByTitle.
					try {
						if (items.size() > loadedCount) {
							int i = loadedCount;
							for (MediaItem newItem : pendingItems) {
								if (items.size() > i)
									items.set(i, newItem);
								else
									items.add(newItem);

								i++;
							}
						} else if (displayType == DisplayType.BROWSE) {
							for (MediaItem newItem : pendingItems) {
								// A ClassCastException from the sorted insert, raised by a
								// non-video entry already in items, falls back to appending.
								if(newItem instanceof VideoItem) {
									java.util.Date date = ((VideoItem)newItem).getReleaseDate();
									if(date != null) {
										try {
											insertSortedByTitle((VideoItem) newItem);
										} catch (ClassCastException e) {
											items.add(newItem);
										}
									} else
										items.add(newItem);
								} else
									items.add(newItem);
							}
						} else {
							for (MediaItem newItem : pendingItems) {
								items.add(newItem);
							}
						}
						pendingItems.clear();

					} catch (java.lang.Exception e) {
						// On any exception the page is only logged, and the adapter is still
						// rebuilt below.
						Log.i(TAG, "Overlapped list results: " + e.getMessage());
					}

					// The adapter rebuilds its index from this page's result count before the
					// views refresh.
					adapter.rebuildIndex(numResults);
					adapter.notifyDataSetChanged();

					// Scroll restoration runs once per refresh. The first page whose range holds
					// selectedPosition, or visibleIndex when there is no selection, checks that
					// row and scrolls to it, then clears scrollToScroll. For example, loadedCount
					// 30 and numResults 10 give the range 30 to 39, which contains position 35.
					if (scrollToScroll && listView != null
							&& listView.getVisibility() == View.VISIBLE) {
						long rangeStart = loadedCount;
						long rangeEnd = rangeStart + numResults - 1;
						Log.v(TAG, "Range: (" + rangeStart + "-" + rangeEnd
								+ ") " + MediaGridFragment.this);
						if (selectedPosition >= 0) {
							if (selectedPosition >= rangeStart
									&& selectedPosition <= rangeEnd) {
								Log.v(TAG, "Selected item: " + selectedPosition);
								if (listView instanceof GridView)
									listView.setAdapter(adapter);
								selectItem(listView, selectedPosition);
								listView.setSelection(selectedPosition);
								scrollToScroll = false;
							}
						} else {
							if (visibleIndex >= rangeStart
									&& visibleIndex <= rangeEnd) {
								if (listView instanceof GridView)
									listView.setAdapter(adapter);
								int pos = listView.getCheckedItemPosition();
								if (pos != AbsListView.INVALID_POSITION) {
									Log.v(TAG, "Unselected position: " + pos);
									listView.setItemChecked(pos, false);
								}
								
								Log.v(TAG, "visibleIndex: " + visibleIndex);
								listView.setSelection(visibleIndex);
								
								scrollToScroll = false;
							}
						}
					}

					// Updated after the scroll check, which needs the old value; the next page is
					// written from this index.
					loadedCount = (int) params.getRangeStart();

					// A page timeout above 0 with at least one result asks the same handler for
					// the next page using the same params. doRefresh becomes false, so refreshing
					// stays true until a page ends the chain.
					if (params.getPageTimeout() > 0 && numResults != 0) {
						doRefresh = false;

						switch (displayType) {
						case ARTIST:
						case ARTISTRELATED:
							h.browseByRelease(params);
							break;
						case ALBUM:
							h.browseTopTracks(params);
							break;
						case ARTISTALBUM:
							h.browseTracks(params);
							break;
						case GENREALBUM:
							h.searchArtists(params);
							break;
						case VIDEO:
							h.browseArtists(params);
							break;
						case BROWSE:
						case BROWSE_VIDEO:
						case BROWSE_IMAGE:
							h.startBrowse(params);
							break;
						case ARTISTTRACKS:
							h.browseGenres(params);
							break;
						case PLAYLIST:
							h.browseRadio(params);
							break;
						case TRACK:
							h.browseHistory(params);
							break;
						case GENRE:
							h.searchArtists(params);
							break;
						default:
							Log.e(TAG,
									"onQueryComplete: Unhandled case: "
											+ displayType);
							break;
						}
					}
				}
				// The chain is finished: clear refreshing and run any refresh requested meanwhile.
				if (doRefresh) {
					Log.v(TAG, "refresh complete " + MediaGridFragment.this);
					refreshing = false;
					if (refreshPending)
						refresh();
				}
			}
		});
	}

	/**
	 * Keeps items ordered by release date, latest first, comparing the dates as strings. Every
	 * entry is cast to VideoItem; another type throws ClassCastException, and the caller then
	 * appends the video. Example: with "C","A" and a new "B", "B" is not below "A", so the loop walks back; "B"
	 * is below "C", so it goes after it, giving "C","B","A".
	 */
	private void insertSortedByTitle(VideoItem video) {
		int pos = items.size() - 1;

		if(pos < 0) {
			items.add(video);
			return;
		}

		VideoItem curr = (VideoItem) items.get(pos);

		if (video.getReleaseDate().compareTo(curr.getReleaseDate()) < 0)
			items.add(video);
		else {
			// listIterator(pos) places the cursor before the last entry, so the first previous()
			// returns the entry before it. next() then steps back over the newer entry, so add
			// places the video directly after it. When no entry is newer, the video goes to the
			// front.
			ListIterator<MediaItem> i = items.listIterator(pos);
			while (i.hasPrevious()) {
				curr = (VideoItem) i.previous();

				if (video.getReleaseDate().compareTo(curr.getReleaseDate()) < 0) {
					i.next();
					i.add(video);
					return;
				}
			}
			items.add(0, video);
		}
	}

    @Override
	public void onPlaylistChosen(String playlistId, MediaItem item) {
		if (playlistId == null)
			return;
		Log.d(TAG, "onPlaylistSelected: playlistId " + playlistId);
		performSelection(PlayAction.ADDTOPLAYLIST, playlistId);

	}

	@Override
	public void onOperationFinished(PlayAction action) {
	}

    /**
     * Tracks and videos first look for a saved bookmark, which may show the bookmark dialog; every
     * other type goes straight to performSelection.
     */
    @Override
    public void applyAction(PlayAction action) {
        Log.i(TAG, "onSelection: frag " + this);
        MediaItem item = adapter.getItem(selectedPosition);

        if (item.getType() == MediaItemType.MEDIA_ITEM_TRACK || item.getType() == MediaItemType.MEDIA_ITEM_VIDEO) {
            searchThenPlay(item.getItemId(), action);
        } else {
            performSelection(action, null);
        }
    }

    /**
     * Receives the asynchronous bookmark lookup started in searchThenPlay; the play action travels
     * in the handle. Only the first bookmark is offered, and an empty or null collection plays at
     * once.
     */
    @Override
	public void onBookmarksLoaded(MediaQueryAsyncHandler sender, QueryParams handle, Collection<Bookmark> bookmarks) {
        PlayAction action = handle.getPlayAction();

        if(bookmarks != null && !bookmarks.isEmpty()) {
            showBookmarkDialog(bookmarks.iterator().next(), action);
        } else {
            Log.d(TAG, "No bookmarks for item " + adapter.getItem(selectedPosition).getItemId());
            performSelection(action, null);
        }
    }

    /**
     * On a new thread, deletes the bookmark's resource through the content directory proxy of the
     * server that TimeUtils finds for the item's resource name. It does nothing when the item, the
     * bookmark or its id is null.
     */
    protected void playBookmark(final Bookmark bookmark, final MediaItem item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(item!=null && bookmark!=null && bookmark.getBookmarkId()!=null){
                    ContentDirectoryProxyImpl proxy = TimeUtils.findServer(item.getResourceName()).getContentDirectoryProxy();
                    proxy.syncDeleteResource(bookmark.getBookmarkId());
                }
            }
        }).start();

    }
    /**
     * Item ids that isLocalService rejects play at once. Otherwise the lookup key is the item id,
     * "#" and the server UDN; for example, id "a" on server "U" gives "a#U".
     */
    private void searchThenPlay(String query, PlayAction action) {
        if(!isLocalService(query)) {
            performSelection(action, null);
            return;
        }

        String bookmarkQuery = query + "#" + controlPoint.getServerUdn();

        bookmarkSearch = new MediaQueryAsyncHandler(context, controlPoint);
        bookmarkSearch.setBookmarkListener(this);
        ContentDirectoryProxyImpl proxy = bookmarkSearch.getBookmarkCache();

        // Servers whose bookmark cache proxy passes this device check are queried asynchronously
        // and answer in onBookmarksLoaded. All others are checked synchronously in
        // BookmarkManager, by UDN and item id.
        if(proxy != null && proxy.isPlatoDevice()) {
            bookmarkHandle = bookmarkSearch.new QueryParams(0, 0, 0);
            bookmarkHandle.setSearchTerm(bookmarkQuery);
            bookmarkHandle.setMatchType(MatchType.EXACT);
            bookmarkHandle.setPlayAction(action);
            bookmarkSearch.browseBookmarks(bookmarkHandle);
        } else {
            Bookmark bookmark = BookmarkManager.getInstance().findBookmark(controlPoint.getServerUdn(), query);
            if (bookmark != null) {
                showBookmarkDialog(bookmark, action);
            } else {
                performSelection(action, null);
            }
        }
    }

    /**
     * The positive button, labelled with the play-from-beginning string, plays the item and then
     * deletes the bookmark through playBookmark. The negative button, labelled with the
     * play-from-bookmark string, attaches the bookmark to the item before playing.
     */
    private void showBookmarkDialog(final Bookmark bookmark, final PlayAction action) {
        Log.d(TAG, "Bookmark found for item " + adapter.getItem(selectedPosition).getItemId());
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        String cont = getString(R.string.bookmark_available_dialog_playfrombeginning);
        String restart = getString(R.string.bookmark_available_dialog_playfrombookmark);
        adb.setTitle(R.string.bookmark_available_dialog_title)
                .setMessage(R.string.bookmark_available_dialog_msg)
                .setCancelable(false)
                .setPositiveButton(cont, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
						performSelection(action, null);
						playBookmark(bookmark, adapter.getItem(selectedPosition));
                    }
                }).setNegativeButton(restart, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                adapter.getItem(selectedPosition).setBookmark(bookmark);
                performSelection(action, null);
            }
        });

        AlertDialog dialog = adb.create();
        // Applied after create, so it overrides the builder's setCancelable(false).
        dialog.setCancelable(true);
        // Every way of closing the dialog clears the list's checked rows and redraws them.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface d) {
                                            listView.clearChoices();
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
        );

        dialog.show();
    }

	/**
	 * Posted to the UI thread because refresh changes items and the adapter. While a chain runs,
	 * an event only queues one reload.
	 */
	@Override
	public void onEvent() {

		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refresh();
			}
		});
	}

	/**
	 * Sends the picked image as a SettingItem whose values are the artist id and the NetUtils URL
	 * of the file. Nothing is sent without an artist id or a remote sink.
	 */
	@Override
	public void onSaveArtwork(String filePath) {
		if (artistId != null && !artistId.isEmpty()) {
			SettingItem item = new SettingItem(200,
					"ARTIST_ARTWORK");
			ArrayList<String> items = new ArrayList<String>();
			items.add(artistId);
			items.add(NetUtils.getUrl(filePath));
			item.setValues(items);
			SettingsRemoteAction action = new SettingsRemoteAction(true,
					item);

			if (remoteSink != null)
				remoteSink.startRemoteAction(action);
		}
	}

	/**
	 * Only one query chain runs at a time. A call during a chain only sets refreshPending, which
	 * onQueryComplete turns into one more refresh when the chain ends, however many calls came in.
	 * Otherwise it empties items, tells the adapter and starts initSearch.
	 */
	public void refresh() {
		if (refreshing) {
			Log.v(TAG, "Refresh: Setting pending");
			refreshPending = true;
		} else {
			Log.v(TAG, "Refresh: Setting active");
			refreshing = true;
			refreshPending = false;
			scrollToScroll = true;
			if (items != null) {
				items.clear();
				Log.i(TAG, "adapter " + adapter);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			initSearch();
		}
	}

	/**
	 * Builds a new adapter over items on every call and binds it to the ListView for viewType 1 or
	 * the GridView otherwise, hiding the other view. It detaches the old view's adapter first.
	 * Called from onStart, when the list type changes, and when onQueryComplete falls back to
	 * BROWSE.
	 */
	private void setupListView(View rootView) {
		adapter = new MediaGridAdapter(rootView.getContext(), items, 0, displayType);
		if (listView != null) {
			listView.setAdapter(null);
		}
		if (viewType == 1) {
			listView = (ListView) rootView.findViewById(R.id.listView1);
			rootView.findViewById(R.id.gridView1).setVisibility(View.INVISIBLE);
		} else {
			listView = (GridView) rootView.findViewById(R.id.gridView1);
			rootView.findViewById(R.id.listView1).setVisibility(View.INVISIBLE);
		}
		errorText = (TextView) rootView.findViewById(R.id.mediaViewError_Txt);
		listView.setEmptyView(errorText);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);
		// The adapter's own click callback, separate from row clicks, selects the row, saves state
		// and opens the item menu.
		adapter.setOnItemClickListener(new MediaItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
                selectItem(listView, position);
                setSavedState(getSavedState());
                showItemMenu(view);
            }
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowid) {
				// The scroll position is captured before navigating, so returning from a child
				// screen restores it.
				try {
					visibleIndex = listView.getFirstVisiblePosition();
					View v = listView.getChildAt(0);
					visibleTop = (v == null) ? 0 : v.getTop();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				selectItem(listView, position);
				setSavedState(getSavedState());
				// Row taps act by display type. Artist and album types open detail screens, GENRE
				// opens a GENREALBUM grid, TRACK, VIDEO and ARTISTTRACKS play at once, and the
				// BROWSE types dispatch on the tapped item's own type.
				switch (displayType) {
				case ARTIST:
				case ARTISTRELATED:
					MediaItem artistItem = adapter.getItem(position);
					openArtistDetail((ArtistItem) artistItem);
					break;
				case ALBUM:
					MediaItem albumItem = adapter.getItem(position);
					openAlbumDetail(albumItem, null);
					break;
				case ARTISTALBUM:
					MediaItem itemArtist = adapter.getItem(position);
					openAlbumDetail(itemArtist, artistSearchString);
					break;
				case ARTISTTRACKS:
					applyAction(PlayAction.PLAYNOW);
					break;
				case PLAYLIST:
					MediaItem playlist = adapter.getItem(position);
					if(playlist instanceof PlaylistItem)
						openPlaylist((PlaylistItem) playlist);
					break;
				case TRACK:
					applyAction(PlayAction.PLAYNOW);
					break;
				case VIDEO:
					applyAction(PlayAction.PLAYNOW);
					break;
				case GENRE:
					MediaItem genre = adapter.getItem(position);
					openGenreAlbumGrid(genre);
					break;
				case GENREALBUM:
					MediaItem selected = adapter.getItem(position);
					openGenreAlbumDetail(selected, genreSearchString);
					break;
				case BROWSE:
				case BROWSE_IMAGE:
				case BROWSE_VIDEO:
					MediaItem browseItem = adapter.getItem(position);
					switch (browseItem.getType()) {
					case MEDIA_ITEM_CONTAINER:
						openAlbumGrid((ContainerItem) browseItem);
						break;
					// On a local service, albums, artists and playlists open as another browse
					// grid of that entry; on other services they open their detail screens.
					case MEDIA_ITEM_ALBUM:
						if (isLocalService(serviceName))
							openAlbumGrid(browseItem);
						else
							openAlbumDetail(browseItem, null);
						break;
					case MEDIA_ITEM_ARTIST:
						if (isLocalService(serviceName))
							openAlbumGrid(browseItem);
						else
							openArtistDetail((ArtistItem) browseItem);
						break;
					case MEDIA_ITEM_IMAGE:
						openImageViewer(browseItem);
						break;
					case MEDIA_ITEM_PLAYLIST:
						if (isLocalService(serviceName))
							openAlbumGrid(browseItem);
						else
							openPlaylist((PlaylistItem) browseItem);
						break;
					case MEDIA_ITEM_TRACK:
					case MEDIA_ITEM_VIDEO:
						applyAction(PlayAction.PLAYNOW);
						break;
					case MEDIA_ITEM_CHANNEL:
						openChannelDetailIfAbsent((ChannelItem) browseItem);
						break;
					default:
						break;
					}
					break;
				default:
					Log.e(TAG, "onItemClick: Unhandled case");
					break;
				}

			}

		});

		// A long press selects the row and shows the play options dialog, titled with the item's
		// parent id.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {

                Log.v(TAG, "Long click for position " + pos);
				selectItem(listView, pos);
				MediaItem item = adapter.getItem(pos);
				showPlayOptionsDialog(item.getParentId());
				return true;
			}

		});
	}

    /**
     * Used by the item menu. Pushes a channel detail screen only when no fragment with that view
     * id is in the fragment manager and a host wrapper exists.
     */
    final void openChannelDetail(ChannelItem channelItem) {
        MediaChannelDetailFragment mcDetail = (MediaChannelDetailFragment) getFragmentManager().findFragmentById(R.id.mediaViewChannelDetail);


        if(mcDetail == null){
            ParentFragmentWrapper parent = findHostFragment();
            if (parent != null) {
                Fragment fragment = MediaChannelDetailFragment.newInstance(channelItem);
                parent.addChildFragmentToBackStack(fragment, channelItem.getParentId());
            }
        }
    }

    /**
     * The same check as openChannelDetail, used for row taps in browse listings.
     */
    private void openChannelDetailIfAbsent(ChannelItem channelItem) {
        MediaChannelDetailFragment mcDetail = (MediaChannelDetailFragment) getFragmentManager().findFragmentById(R.id.mediaViewChannelDetail);

        if(mcDetail == null){
            ParentFragmentWrapper parent = findHostFragment();
            if (parent != null) {
                Fragment fragment = MediaChannelDetailFragment.newInstance(channelItem);
                parent.addChildFragmentToBackStack(fragment, channelItem.getParentId());
            }
        }
    }

	/**
	 * Walks up the parent chain to the nearest ParentFragmentWrapper. It returns null when there
	 * is none, and the open methods that use it then do nothing.
	 */
	private ParentFragmentWrapper findHostFragment() {
		Fragment f = getParentFragment();
		while (f != null) {
			if (f instanceof ParentFragmentWrapper)
				return (ParentFragmentWrapper) f;
			f = f.getParentFragment();
		}
		return null;
	}


	/**
	 * Pushes an artist detail screen unless one with that view id already exists.
	 */
	final void openArtistDetail(ArtistItem artistItem) {
		MediaArtistDetailFragment artist = (MediaArtistDetailFragment) getFragmentManager()
				.findFragmentById(R.id.mediaViewArtistDetail);
		if (artist == null) {
			ParentFragmentWrapper parent = findHostFragment();
			if (parent != null) {
				Fragment fragment = MediaArtistDetailFragment.newInstanceForArtist(artistItem);
				parent.addChildFragmentToBackStack(fragment, artistItem.getParentId());
			}
		}
	}

	/**
	 * album must be an AlbumItem, or the cast throws. With an artist string, the detail screen
	 * filters by that artist; without one, it gets the album's own artist unfiltered.
	 */
	private void openAlbumDetail(MediaItem album, String artist) {

		MediaAlbumDetailFragment albumDetail = (MediaAlbumDetailFragment) getFragmentManager()
				.findFragmentById(R.id.mediaViewAlbumDetail);

		if (albumDetail == null) {
			Bundle b = new Bundle();
			AlbumItem artistAlbum = (AlbumItem) album;

			b.putInt("MediaBreadCrumbs_FragmentType", FragmentType.MEDIAALBUMDETAIL.getValue());
			b.putString("MediaGridView_Title", artistAlbum.getParentId());

			b.putString("mediaAlbumDetailSelected_id", artistAlbum.getItemId());
			b.putString("mediaAlbumDetailSelected_name", artistAlbum.getParentId());
			
			if (artist != null) {
				b.putString("mediaAlbumDetailSelected_artist", artist);
				b.putBoolean("mediaAlbumDetailFilter_artist", true);
			} else {
				b.putString("mediaAlbumDetailSelected_artist",
						artistAlbum.getArtistName());
				b.putBoolean("mediaAlbumDetailFilter_artist", false);
			}
			b.putString("mediaAlbumDetailSelected_artwork",
					artistAlbum.getFirstUri());
			b.putInt("mediaAlbumDetailSelected_numtracks",
					artistAlbum.getTrackCount());
			openDetailFragment(b, album.getParentId());
		}
	}

	/**
	 * Pushes a new MediaAlbumDetailFragment with bundle b under title onto the host wrapper; it
	 * does nothing without a host.
	 */
	private void openDetailFragment(Bundle b, String title) {
		FragmentManager fm = getFragmentManager();
		ParentFragmentWrapper parent = findHostFragment();
		if (parent != null) {
			Fragment f = new MediaAlbumDetailFragment();
			f.setArguments(b);
			parent.addChildFragmentToBackStack(f, title);
		}
	}

	/**
	 * Passes the item's index in items to the photo pager, or -1 when the item is absent. Unlike
	 * the other open methods, only the direct parent is checked for being a ParentFragmentWrapper.
	 */
	void openImageViewer(MediaItem item) {
		activeGrid = this;
		Bundle bundle = new Bundle();
		Fragment parent = getParentFragment();
		if (parent != null && parent instanceof ParentFragmentWrapper) {
			Fragment f = new PhotoPagerFragment();

			bundle.putInt("com.torlemex.musicbox.MediaView.PagerFragment_media_list_selected_index_key",
					items.indexOf(item));
			f.setArguments(bundle);

			String title = getString(R.string.image_browse);

			((ParentFragmentWrapper) parent).addChildFragmentToBackStack(f, title);
		}
	}

	/**
	 * For example, "music/artists/17" gives "17", and "a/b/" gives "b" because split drops
	 * trailing empty strings; null gives "".
	 */
	String lastPathSegment(String path) {
		String result = "";
		if (path != null) {
			String[] segments = path.split("/");
			if (segments != null && segments.length > 0)
				result = segments[segments.length - 1];
		}
		return result;
	}

	/**
	 * The menu is shown only after getMenuItems answers, and only if it is still the latest menu
	 * in popMenu, so a late answer for an earlier tap shows nothing. With no search the menu never
	 * appears.
	 */
	private void showItemMenu(View v) {
		final MediaItem item = adapter.getItem(selectedPosition);
		final PopupMenu menu = new PopupMenu(context, v);
		controlPoint.getSelectedServer();
		
		menu.inflate(R.menu.media_item_context);

		menu.setOnMenuItemClickListener(new MenuItemClickListener(this, item));
		popMenu = menu;
		if (search != null) {
			final Menu menuItems = menu.getMenu();
			search.getMenuItems(item, new SparseResultListener() {
				@Override
				public void onSparseResult(SparseArray<String> result) {
					// Track items always get the track-data entry added to the result before
					// visibility is applied.
					if (item.getType() == MediaItemType.MEDIA_ITEM_TRACK) {
						result.put(R.id.mediaitem_showTrackdata, null);
					}
					if(menu.equals(popMenu)) {
						MediaMenuHelper.applyMenuVisibility(menuItems, result);
						menu.show();
					}
				}
			});
		}
	}
	
	/**
	 * Like openAlbumDetail but filters by genre, and it also stores selectedPosition under
	 * "selected". A null genre falls back to the album's artist, unfiltered.
	 */
	private void openGenreAlbumDetail(MediaItem item, String genre) {
		MediaAlbumDetailFragment albumDetail = (MediaAlbumDetailFragment) getFragmentManager()
				.findFragmentById(R.id.mediaViewAlbumDetail);

		if (albumDetail == null) {
			Bundle b = new Bundle();
			AlbumItem artistAlbum = (AlbumItem) item;
			b.putInt("selected", selectedPosition);

			b.putInt("MediaBreadCrumbs_FragmentType", FragmentType.MEDIAALBUMDETAIL.getValue());
			b.putString("MediaGridView_Title", artistAlbum.getParentId());

			b.putString("mediaAlbumDetailSelected_id", artistAlbum.getItemId());
			b.putString("mediaAlbumDetailSelected_name", artistAlbum.getParentId());
			if (genre != null) {
				b.putString("mediaAlbumDetailSelected_genre", genre);
				b.putBoolean("mediaAlbumDetailFilter_genre", true);
			} else {
				b.putString("mediaAlbumDetailSelected_artist",
						artistAlbum.getArtistName());
				b.putBoolean("mediaAlbumDetailFilter_genre", false);
			}
			b.putString("mediaAlbumDetailSelected_artwork",
					artistAlbum.getFirstUri());
			b.putInt("mediaAlbumDetailSelected_numtracks",
					artistAlbum.getTrackCount());
			openDetailFragment(b, item.getParentId());
		}
	}


	/**
	 * Opens a child grid of type GENREALBUM on the same service, using the genre's parent id as
	 * the genre string, search string and title. item must be a GenreItem, or the cast throws.
	 */
	private void openGenreAlbumGrid(MediaItem item) {
		MediaGridFragment albumGrid = (MediaGridFragment) getFragmentManager()
				.findFragmentById(R.id.mediaViewAlbumGrid);

		GenreItem genre =  (GenreItem) item;

		if (albumGrid == null) {
			Bundle bundle = new Bundle();
			bundle.putInt("MediaBreadCrumbs_FragmentType", FragmentType.MEDIAALBUMGRID.getValue());
			bundle.putInt("MediaGridView_DisplayType", DisplayType.GENREALBUM.getValue());
			bundle.putString("MediaGridView_Service", serviceName);
			bundle.putString("MediaGridView_GenreSearchStr", genre.getParentId());
			bundle.putString("MediaGridView_Title", genre.getParentId());

			bundle.putString("MediaGridView_SearchStr", genre.getParentId());
					
			ParentFragmentWrapper host = findHostFragment();
			if (host != null) {
				Fragment f = new MediaGridFragment();
				f.setArguments(bundle);
				host.addChildFragmentToBackStack(f, item.getParentId());
			}
		}
	}


	/**
	 * With no service name and a selected server that is on the local network or remote only, the
	 * playlist opens in PlaylistDetailsFragment by the number after the last '/' of its id, and
	 * only when that number is above 0. Otherwise MediaPlaylistFragment receives the item.
	 */
	private void openPlaylist(PlaylistItem item) {
		FragmentManager fm = getFragmentManager();
        UpnpControlPoint.UpnpDevice server = controlPoint.getSelectedServer();
		if (serviceName.isEmpty() && server != null && (server.isOnLocalNetwork() || server.isRemoteOnly())) {
            PlaylistDetailsFragment pf = (PlaylistDetailsFragment) fm
                    .findFragmentById(R.id.playlistTrackListView);

            if (pf == null) {
                ParentFragmentWrapper parent = findHostFragment();
                if (parent != null) {
                    String playlistId = item.getItemId();
                    Log.i(TAG, "playlistId: " + playlistId);
                    int localId = parsePlaylistId(playlistId);
                    if (localId > 0) {
                        Fragment f = PlaylistDetailsFragment.newInstance(
                                1, localId,
                                item.getParentId());
                        parent.addChildFragmentToBackStack(f,
                                item.getParentId());
                    }
                }
            }
        } else {
			MediaPlaylistFragment playlistFragment = (MediaPlaylistFragment) fm
					.findFragmentById(R.id.mediaViewPlaylist);

            if (playlistFragment == null) {
				ParentFragmentWrapper parent = findHostFragment();
				if (parent != null) {
					Fragment f = MediaPlaylistFragment.newInstanceFor(item);
					parent.addChildFragmentToBackStack(f, item.getParentId());
				}
			}
		}
	}

	/**
	 * For example, "pl/42" gives 42, while an id with no '/' or a null id gives -1.
	 */
	private int parsePlaylistId(String playlistId) {
		int ret = -1;

		if (playlistId != null) {
			int index = playlistId.lastIndexOf('/');
			if(index >= 0 && index < playlistId.length())
				ret = Integer.valueOf(playlistId.substring(index + 1));
		}
		return ret;
	}

	/**
	 * Writes the selection, scroll and listing keys into outState. The artist string is written
	 * only for ARTISTALBUM and the genre string only for GENREALBUM.
	 */
	@Override
	public void setSavedState(Bundle outState) {
		if (outState == null)
			return;

		Log.v(TAG, "saveBundleState: selected: " + selectedPosition
				+ " visibleIndex: " + visibleIndex + " ViewType:" + displayType
				+ " SearchStr: " + searchString);
		outState.putInt("MediaSearchList_selected", selectedPosition);
		outState.putInt("MediaSearchList_visibleIndex", visibleIndex);
		outState.putInt("MediaSearchList_visibleTop", visibleTop);

		// Bundle does not override equals, so this skips only when outState is the arguments
		// bundle itself. Writing the scroll keys into the arguments keeps them current for
		// onCreateView after a return from the back stack.
		if(getArguments() != null && !outState.equals(getArguments())) {
			Log.v(TAG, "saveVisibleState: selected: " + selectedPosition
					+ " visibleIndex: " + visibleIndex + " ViewType:" + displayType
					+ " SearchStr: " + searchString);
			getArguments().putInt("MediaSearchList_selected", selectedPosition);
			getArguments().putInt("MediaSearchList_visibleIndex", visibleIndex);
			getArguments().putInt("MediaSearchList_visibleTop", visibleTop);
		}
		outState.putString("MediaGridView_Service", serviceName);
		outState.putInt("MediaGridView_DisplayType", displayType.getValue());
		outState.putString("MediaGridView_SearchStr", searchString);
		
		if (displayType == DisplayType.ARTISTALBUM)
			outState.putString("MediaGridView_ArtistSearchStr", artistSearchString);
		else if (displayType == DisplayType.GENREALBUM)
			outState.putString("MediaGridView_GenreSearchStr", genreSearchString);
		super.setSavedState(outState);
	}

    /**
     * Resolves the picked image's file path from the DATA column and always closes the cursor; an
     * empty cursor leaves the path as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode " + requestCode);

        // Set before the request code check, so any result sets it. applyPendingArtwork also needs
        // a path, which only a successful image pick supplies.
        pickResultPending = true;
        if (requestCode == REQUEST_PICK_IMAGE
                && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Cursor cursor = MusicBoxApplication.getAppContext().getContentResolver()
                            .query(uri,
                                    new String[]{MediaStore.Images.ImageColumns.DATA},
                                    null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            pendingArtworkPath = cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                        }
                    }
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
    }

	/**
	 * Both conditions must hold, and both are cleared after the dialog is shown, so it appears
	 * once per pick.
	 */
	private void applyPendingArtwork() {
		if (pickResultPending && pendingArtworkPath != null) {
			showArtistArtworkDialog(pendingArtworkPath);
			pickResultPending = false;
			pendingArtworkPath = null;
		}
	}

	/**
	 * Adds or removes this fragment as the event listener of the selected server's content
	 * directory proxy, only for local services on servers with a content directory version above
	 * 0. It reads controlPoint itself when onStart has not set it yet.
	 */
	private void setRemoteListening(boolean listen) {
		if (controlPoint == null) {
			controlPoint = OpenHomeStack.peekInstance().getControlPoint();
		}
		if (controlPoint != null && isLocalService(serviceName)) {
			UpnpControlPoint.ServerDevice server = controlPoint
					.getSelectedServer();
			if (server != null && server.getContentDirectoryVersion() > 0) {
				ContentDirectoryProxyImpl proxy = server
						.getContentDirectoryProxy();
				if (proxy != null) {
					if (listen)
						proxy.setEventListener(this);
					else
						proxy.setEventListener(null);
				}
			}
		}
	}

	/**
	 * Defaults: selection 0, visibleIndex -1 (no restored scroll), top 0.
	 */
	private void restoreVisibleState(Bundle bundle) {
		selectedPosition = bundle.getInt("MediaSearchList_selected", 0);
		visibleIndex = bundle.getInt("MediaSearchList_visibleIndex", -1);
		visibleTop = bundle.getInt("MediaSearchList_visibleTop", 0);
		Log.v(TAG, "Bundle: VisibleIndex: " + visibleIndex + ", VisibleTop: " + visibleTop);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

    final void showPlayOptionsDialog(String title) {

        MediaSelectDialogFragment dialog = MediaSelectDialogFragment.newInstance();
        Bundle bundle = new Bundle();

        MediaItem item = adapter.getItem(selectedPosition);
        bundle.putString("dlgTitle", title);
        dialog.setArguments(bundle);
        // The target is gridFragment, so the dialog's choice comes back through
        // applyAction.
        dialog.setTargetFragment(gridFragment, 0);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Selecting stores pos in selectedPosition and focuses the list. Deselecting only clears focus
     * and leaves selectedPosition as it was.
     */
    private void setItemSelected(AbsListView list, int pos, boolean sel) {
        Log.v(TAG, "Position: " + pos + " Sel: " + sel);
        if (sel) {
            selectedPosition = pos;
            list.requestFocus();
        } else {
            list.clearFocus();
        }
        list.setItemChecked(pos, sel);
    }

    /**
     * Targets this fragment, which implements the dialog's click listener, so saving reaches
     * onSaveArtwork.
     */
    private void showArtistArtworkDialog(String imagePath) {
        Log.i(TAG, "openArtistArtworkDialog()");
        ArtistArtworkDialog dialog = ArtistArtworkDialog.newInstance(imagePath);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Starts the picker from the parent fragment with REQUEST_PICK_IMAGE; a null parent throws
     * NullPointerException.
     */
    final void pickArtistArtwork()
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        Fragment artistArt = getParentFragment();
        artistArt.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }


    /**
     * Genre items get a genre-type playlist named after the genre; other types get empty
     * arguments. Under a wrapper parent the screen is pushed as a child, and a parent of any other
     * type does nothing.
     */
    final void showRandomPlaylistDialog(MediaItem item){
        Fragment playlistFragment = new PlaylistDetailsFragment();

        Bundle bundle = new Bundle();
        if(item.getType() == MediaItemType.MEDIA_ITEM_GENRE) {
            GenreItem genre = (GenreItem) item;
            bundle.putInt("playlistType", PlaylistDetailsFragment.TYPE_GENRE);
            bundle.putString("playlistName", genre.getParentId());
        }
        playlistFragment.setArguments(bundle);

        Fragment parent = getParentFragment();

        if (parent != null) {
            if (parent instanceof ParentFragmentWrapper) {
                String title = bundle.getString("playlistName");
                ((ParentFragmentWrapper) parent).addChildFragmentToBackStack(playlistFragment, title);
            }
        } else {
            // With no parent, tab 0 keeps this grid's saved state on its back stack and then shows
            // the playlist screen in its place.
            Bundle bundleState = getSavedState();

            tabsAdapter.pushBackStack(0, bundleState);

            if (tabsAdapter.setNewTabFragment(0, playlistFragment, null)) {
                tabsAdapter.notifyDataSetChanged();
            }
        }
    }

	private void openAlbumGrid(MediaItem item) {
		MediaGridFragment albumGrid = (MediaGridFragment) getFragmentManager()
				.findFragmentById(R.id.mediaViewAlbumGrid);

		if (albumGrid == null) {
			Bundle bundle = new Bundle();
			bundle.putInt("MediaBreadCrumbs_FragmentType",  FragmentType.MEDIAALBUMGRID.getValue());
			bundle.putInt("MediaGridView_DisplayType", displayType.getValue());
			bundle.putString("MediaGridView_Service", serviceName);
			bundle.putString("MediaGridView_SearchStr", item.getItemId());
			bundle.putString("MediaGridView_Title", item.getParentId());
			if("Tracks".equals(item.getParentId()))
				bundle.putBoolean("MediaGridView_ShowAsList", true);
			else
				bundle.putBoolean("MediaGridView_ShowAsGrid", true);

			ParentFragmentWrapper host = findHostFragment();
			if (host != null) {
				Fragment f = new MediaGridFragment();
				f.setArguments(bundle);
				host.addChildFragmentToBackStack(f, item.getParentId());
			}
		}
	}

	/**
	 * Opens the album metadata editor with the album id, its first artwork URI and a null trackId.
	 * Nothing happens unless the direct parent is a ParentFragmentWrapper.
	 */
	final void openMetadataEdit(AlbumItem item){
        Fragment metadataEdit = new MetadataEditFragment();

        Bundle bundle = new Bundle();
		bundle.putInt("MediaBreadCrumbs_FragmentType",  FragmentType.METADATAEDIT.getValue());
        bundle.putString("albumId", item.getItemId());
        bundle.putString("albumArtwork", item.getFirstUri());
        bundle.putString("trackId", null);

        metadataEdit.setArguments(bundle);

        Fragment parent = getParentFragment();

        if (parent != null) {
            if (parent instanceof ParentFragmentWrapper) {
				String title = getString(R.string.mediaSelectDialog_edit) + " " + getString(R.string.album);
                ((ParentFragmentWrapper) parent).addChildFragmentToBackStack(metadataEdit, title);
            }
        }
	}

    /**
     * Passes the selected server's UDN, the item and the format to MainActivity; a null item does
     * nothing.
     */
    @Override
    public void onExportFormatSelected(String format, MediaItem selectedItem) {
		String serverUdn = controlPoint.getSelectedServer().getUdn();
        if(selectedItem!=null)
            mainActivity.exportItem(serverUdn, selectedItem, format);
    }

    /**
     * Returns the grid that last opened the image viewer, or null before any grid has.
     */
    public static MediaGridFragment getInstance(){
        return (MediaGridFragment) activeGrid;
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public ArrayList<MediaItem> getItems() {
        return items;
    }

    /**
     * Runs DeleteItemRunnable on a new thread; its callbacks post back to the UI thread.
     */
    @Override
    public void deleteItem(MediaItem item) {
        new Thread(new DeleteItemRunnable(this, item)).start();
    }
	/**
	 * Registered with the parent MediaViewControl in onStart and removed in onStop. A list type
	 * change saves the scroll position, rebuilds the list view for the new type and reselects
	 * selectedPosition.
	 */
	private ListTypeListener viewListener = new ListTypeListener() {

		@Override
		public void onListTypeChanged(int listType) {
			saveVisibleState();
			viewType = listType;
			setupListView(rootView);
			if (selectedPosition >= 0) {
				Log.v(TAG, "Selected item: " + selectedPosition);
				selectItem(listView, selectedPosition);
				listView.setSelection(selectedPosition);
			}
		}
	};
}
