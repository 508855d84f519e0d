/*
 * Shows image items from the media grid's list as a swipeable photo pager, and sends each per-item
 * action (play, add to playlist, delete, download, show metadata, export) to the now-playing
 * loader, a dialog or the selected UPnP server. onCreate filters the grid's items down to images
 * and remaps the selected index, then onViewCreated attaches the pager adapter and jumps to that
 * index. While shown, the fragment drives the activity's tab pager and lock icon in drive mode,
 * and it unlocks both again in onStop. Static fields hold the live instance, the lock menu item
 * and the original paging flag, and other classes reach them through static methods. Deletion runs
 * on a worker thread and posts its result to the UI thread, where both item lists and the
 * selection are trimmed.
 */
package com.torlemex.musicbox.MediaView;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.torlemex.musicbox.CustomViewPager;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.PlayAction;
import com.torlemex.musicbox.NowPlaying.NowPlayingInfoPhotoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayingListLoader;
import com.torlemex.musicbox.NowPlaying.NowPlayingSearchQuery;
import com.torlemex.musicbox.NowPlaying.PlayQueueInsertHandler;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.exportAs.ExportAsDialog;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.playlist.PlaylistDetailsFragment;
import com.torlemex.musicbox.playlist.PlaylistSelectDialog;
import com.torlemex.musicbox.providers.ContentDirectoryProvider;

import java.util.ArrayList;

/**
 * Serves as the target fragment for the play-action, playlist, export and delete dialogs it opens,
 * and receives their results through the overridden callback methods below.
 */
public class PhotoPagerFragment extends DialogHostFragment implements MediaSelectDialogFragment.DialogClickListener,
        PlaylistSelectDialog.DialogClickListener,
        ExportAsDialog.ExportListener, MediaItemListener{

    /**
     * Read from the arguments in onCreate as an index into the grid's full list, and written back
     * by setSavedState as an index into the filtered image list.
     */
    public static final String SELECTED_INDEX_KEY =
            "com.torlemex.musicbox.MediaView.PagerFragment_media_list_selected_index_key";
    static final String LOCK_MENU_KEY =
            "com.torlemex.musicbox.MediaView.PagerFragment_lock_menu_button_list_vehicle_key";
    /**
     * Written in onSaveInstanceState and read in onActivityCreated, where a true value disables
     * paging on the activity's tab pager.
     */
    static final String PAGER_SHOWING_KEY =
            "com.torlemex.musicbox.MediaView.PagerFragment_pager_showing_key";
    /**
     * Carries the static originalPagingEnabled flag across fragment recreation.
     */
    static final String ORIGINAL_PAGER_STATE_KEY =
            "com.torlemex.musicbox.MediaView.PagerFragment_original_main_pager_state_key";
    private static final String LOG_TAG = "PhotoPagerFragment";
    /**
     * Request code given to setTargetFragment for every dialog opened from this fragment.
     */
    private static final int REQUEST_CODE = 0;
    private ViewPager photoPager;
    /**
     * The activity's tab pager, not the photo pager; drive mode toggles its paging, and onStop
     * turns paging back on.
     */
    private CustomViewPager customPager;
    private boolean pagerShowing;
    boolean savedMainFlag;
    boolean mainActivityFlag;
    TextView errorText;
    MainActivity mainActivity;
    ArrayList<MediaItem> mediaItems = new ArrayList<>();
    /**
     * Index into mediaItems, which holds images only, not into totalList; each item callback
     * updates it before acting.
     */
    int selectedIndex;
    /**
     * Static so that the static setLockMenuIcon can reach it; it is refreshed from the activity in
     * onCreateOptionsMenu and onViewCreated.
     */
    static private MenuItem lockMenuItem;
    private Context context;
    PhotoPagerAdapter pagerAdapter;
    UpnpControlPoint controlPoint;
    private TabsPagerAdapter fragmentNavigator;
    MainActivity.NavDrawerPosition sourceMode;
    int driveState;
    private ArrayList<MenuItem> pendingMenuItems = new ArrayList<MenuItem>();
    /**
     * Static handle on the live instance: set in onCreate, cleared in onDestroy, returned by
     * getInstance.
     */
    private static Fragment currentFragment;
    /**
     * Kept so that onDestroy can dismiss a popup that is still showing.
     */
    private PopupMenu activePopupMenu = null;
    private NowPlayingListLoader nowPlaying;
    /**
     * Null on a first creation; onResume records the original paging state only in that case.
     */
    private Bundle savedBundle;


    // Based on the drive status set the "lock" for paging
    private void updatePagingForDrive() {

        // Does nothing unless the navigation drawer is in drive mode.
        sourceMode = mainActivity.getDrawerPosition();
        if (!sourceMode.equals(MainActivity.NavDrawerPosition.DRIVE))
            return;

        driveState = mainActivity.getCurrentTab();
        // Tab 0 locks the tab pager and shows the closed lock; tabs 1 and 2 unlock it and show the
        // open lock. Any other tab index falls through the switch and leaves paging unchanged.
        switch(driveState) {
            case 0:
                setLockMenuIcon(false);
                customPager.setPagingEnabled(false);
                break;
            case 1:
            case 2:
                customPager.setPagingEnabled(true);
                setLockMenuIcon(true);
        }

    }

    /**
     * Builds the arguments for a playlist detail screen. Only a genre item fills them in, with the
     * genre type and its parentId as the name, so any other item leaves playlistName null.
     */
    private void showGenrePlaylist(MediaItem gItem) {

        Fragment playlistFragment = new PlaylistDetailsFragment();
        Bundle args = new Bundle();
        // Pass the type and Name in the Args
        if (gItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_GENRE) {
            // Type
            GenreItem genreItem = (GenreItem) gItem;
            args.putInt("playlistType", PlaylistDetailsFragment.TYPE_GENRE);
            // Name
            args.putString("playlistName", genreItem.getParentId());
        }
        playlistFragment.setArguments(args);

        // A ParentFragmentWrapper parent gets the screen on its back stack, labelled with the
        // playlist name. A parent of any other type shows nothing. With no parent, the current
        // saved state is pushed on tab 0's back stack before tab 0 is replaced.
        Fragment parent = getParentFragment();
        // Add the playlist detail fragment to my parent
        if (parent != null) {
            if (parent instanceof ParentFragmentWrapper) {
                String playlistName = args.getString("playlistName");
                ((ParentFragmentWrapper) parent).addChildFragmentToBackStack(playlistFragment, playlistName);
            }
        } else {
            // Main Media View Level add with the current state
            Bundle bundle = getSavedState();
            // pass also the saved adapter position
            fragmentNavigator.pushBackStack(0, bundle);
            // The adapter is refreshed only when setNewTabFragment reports that the tab changed.
            if (fragmentNavigator.setNewTabFragment(0, playlistFragment, null)) {
                // Show results
                fragmentNavigator.notifyDataSetChanged();
            }
        }

    }


    /**
     * Handled exactly like applyAction: the action runs on the current selection with no playlist
     * id.
     */
    @Override
    public void onOperationFinished(PlayAction action) {
        applySelection(action, null);

    }

    /**
     * Opens the play-action dialog, titled with the item's parentId, and targets this fragment so
     * that the chosen action comes back here.
     */
    private void showPlayMenu(MediaItem item) {

        MediaSelectDialogFragment newFragment =
                MediaSelectDialogFragment.newInstance();
        Bundle args = new Bundle();
        // set the title from the item parent id
        String title = item.getParentId();
        args.putString("dlgTitle", title);
        newFragment.setArguments(args);
        newFragment.setTargetFragment(this, REQUEST_CODE);
        newFragment.show(getFragmentManager(), "dialog");
    }
    @Override
    public void applyAction(PlayAction action) {
        applySelection(action, null);

    }

    /**
     * Always works on mediaItems at selectedIndex. With no playlist id the item goes to the player
     * renderer's queue; with a playlist id it is loaded through a NowPlayingSearchQuery for that
     * playlist instead.
     */
    private void applySelection(PlayAction action, String playlistId) {
        // The cast expects every entry to be an ImageItem; onCreate fills mediaItems with
        // MEDIA_ITEM_IMAGE entries only.
        MediaItem item = (ImageItem) mediaItems.get(selectedIndex);
        Log.v(LOG_TAG, "selectionForPlaylist: " + action + " track: " + item.getItemId());

        if(playlistId == null) {
            // Get the renderer to be used in this selection
            RendererDevice rendDevice = controlPoint.getPlayerRenderer();
            // With no renderer chosen, the play dialog is shown again rather than queueing
            // anything. With a renderer, PLAYNOW and PLAYFROMHERE also switch the view to the Now
            // Playing tab.
            if(rendDevice == null) {
                Log.v(LOG_TAG, "No renderer selected..!");
                showPlayMenu(item);
            }else {

                // Add the selection using Obtain and run action if necessary
                nowPlaying.loadItem(item,
                        new PlayQueueInsertHandler(rendDevice, action));

                // Done.. show Now Playing tab swipe view
                if (action == PlayAction.PLAYNOW || action == PlayAction.PLAYFROMHERE) {

                    mainActivity.showNowPlayingTab();
                }
            }

        }else {
            nowPlaying.loadItem(item,
                    new NowPlayingSearchQuery(playlistId));
        }

    }

    @Override
    public void onPlaylistChosen(String playlistId, MediaItem item) {
        // A null id means no playlist was picked, so nothing happens. The selection comes from
        // selectedIndex, as applySelection always reads it from there.
        if (playlistId != null) {
            Log.d(LOG_TAG,"onPlaylistSelected: playlistId "+ playlistId);
            applySelection(PlayAction.ADDTOPLAYLIST,playlistId);
        }
    }



    /**
     * Does nothing until a lock menu item has been fetched from the activity; true shows the open
     * lock and false the closed one.
     */
    public static void setLockMenuIcon(boolean unLocked) {
        if (lockMenuItem != null) {
            if (unLocked)
                lockMenuItem.setIcon(R.drawable.ic_lock_open_wht_24dp);
            else
                lockMenuItem.setIcon(R.drawable.ic_lock_outline_wht_24dp);
        }
    }

    /**
     * The tab pager's enabled state, taken at the first onResume after a fresh creation. It
     * survives recreation through ORIGINAL_PAGER_STATE_KEY and is read through
     * getOriginalPagingEnabled.
     */
    private static boolean originalPagingEnabled;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedBundle = savedInstanceState;
        if(null != savedInstanceState) {
            pagerShowing = savedInstanceState.getBoolean(PAGER_SHOWING_KEY);
            originalPagingEnabled = savedInstanceState.getBoolean(ORIGINAL_PAGER_STATE_KEY);
            // onViewCreated runs before onActivityCreated, so customPager is already set here; a
            // pager that was showing keeps tab paging disabled after recreation.
            customPager.setPagingEnabled(!pagerShowing);
        }
    }



    @Override
    public void onAttach(Activity activity) {
        Log.v(LOG_TAG, "onAttach: this: " + this+ "activity: "+ activity);
        // The host must be a MainActivity, or this cast throws.
        mainActivity = (MainActivity) activity;
        // Stored so that the anonymous popup listener can pass this fragment as a dialog target
        // and reach its FragmentManager.
        self = this;
        super.onAttach(activity);
    }

    private Fragment self;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments must be set before creation, or this call throws. The index counts positions
        // in the grid's full list, not in the image-only list.
        selectedIndex = arguments.getInt(SELECTED_INDEX_KEY, 0);

        // get the original total list from Media Grid Fragment
        MediaGridFragment mGridFrag = MediaGridFragment.getInstance();
        // The grid fragment instance must exist at this point. Its list is also edited by
        // deleteItem after a successful delete.
        totalList = mGridFrag.getItems();
        for(MediaItem item: totalList) {

            Log.v(LOG_TAG, "mTotalList: " + item.getType() + " Name: "+ item.getParentId());
        }

        this.mediaItems.clear();
        // idx counts the images added so far. For example, with totalList [folder, img, folder,
        // img, img] and selectedIndex 3: the first folder drops the index to 2 and the second
        // drops it to 1, giving mediaItems [img1, img3, img4] with index 1 pointing at the same
        // img3.
        int idx = 0;
        for(MediaItem item: totalList) {

            if(item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_IMAGE) {
                this.mediaItems.add(item);
                idx +=1;
            }else {
                if((idx <= selectedIndex) && (selectedIndex > 0 )) {
                    selectedIndex -= 1;
                }
            }
        }
        for(MediaItem item: mediaItems) {

            Log.v(LOG_TAG, "mMediaItem: " + item.getType() + " Name: "+ item.getParentId());
        }

        // From here on, getInstance returns this fragment.
        currentFragment = this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu,inflater);
        MainActivity mainActivity= (MainActivity) getActivity();
        // The lock menu item is fetched again every time the options menu is rebuilt, so
        // setLockMenuIcon always updates the current item.
        lockMenuItem = mainActivity.getLockSwipeMenuItem();

        Log.i("==DEBUG_F==", "PhotoPagerFragment::onCreateOptionsMenu() -sLockMenuButton="+lockMenuItem);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        Log.v(LOG_TAG, "CreateView: PhotoPagerFragment: "+ self);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        View result = inflater.inflate(R.layout.media_view_photo_pager, container, false);
        photoPager = (ViewPager) result.findViewById(R.id.photoViewPager);
        // The primary now-playing loader receives every item this fragment plays or adds to a
        // playlist.
        nowPlaying = mainActivity.getNowPlayingPrimary();
        context = result.getContext();
        errorText = (TextView) result.findViewById(R.id.mediaViewError_Txt);
        return result;
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        // Clearing the static handle makes getInstance return null once this fragment is gone.
        currentFragment = null;
        if(activePopupMenu != null) {
            activePopupMenu.dismiss();
            activePopupMenu = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();


    }

    @Override
    public void onPause() {
        super.onPause();

        // Paging is checked against the current drive tab again, and the activity's menu is
        // rebuilt to match.
        updatePagingForDrive();
        mainActivity.invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only on a fresh creation is the tab pager's enabled state recorded into the static flag
        // and into MainActivity.flagPending; after recreation the restored value is kept.
        if(null == savedBundle) {
            originalPagingEnabled = customPager.isEnabled();
            MainActivity.flagPending = customPager.isEnabled();
        }
        pagerShowing = true;
        updatePagingForDrive();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Besides storing the two flags in outState, this records the current lock item and the
        // activity's window-focus and user-leave states on the fragment.
        pendingMenuItems.add(lockMenuItem);
        savedMainFlag = mainActivity.isWindowFocused();
        mainActivityFlag = mainActivity.didUserLeave();

        outState.putBoolean(PAGER_SHOWING_KEY, pagerShowing);
        outState.putBoolean(ORIGINAL_PAGER_STATE_KEY, originalPagingEnabled);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The control point is fetched again on every start; play, the popup menu, export and
        // delete all read the selected server or renderer from it.
        controlPoint = OpenHomeStack.peekInstance().getControlPoint();
    }

    @Override
    public void onStop() {
        // Paging is unlocked whatever the drive state, so the tab pager is never left locked once
        // this fragment is stopped.
        super.onStop();
        // when leaving, unlock the paging again
        setLockMenuIcon(true);
        customPager.setPagingEnabled(true);
    }


    /**
     * The grid fragment's item list from onCreate; a successful delete removes the deleted item
     * from it too.
     */
    ArrayList<MediaItem> totalList;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.v(LOG_TAG, "onViewCreated: PhotoPagerFragment: "+ self);
        // The activity's pager, lock item and tab adapter must be fetched before
        // updatePagingForDrive, which uses customPager.
        customPager = mainActivity.getTabPager();
        lockMenuItem = mainActivity.getLockSwipeMenuItem();
        savedMainFlag = mainActivity.isWindowFocused();
        fragmentNavigator = mainActivity.getTabAdapter();

        // Based on the drive status lock/unlock the swipe
        updatePagingForDrive();

        FragmentManager fm = getChildFragmentManager();
        // The adapter gets the child fragment manager, this fragment and the image-only list, and
        // the pager then opens at the index computed in onCreate.
        pagerAdapter = new PhotoPagerAdapter(fm, this,
                mediaItems);
        photoPager.setAdapter(pagerAdapter);
        PageChangeListener listener = new PageChangeListener();
        photoPager.addOnPageChangeListener(listener);
        photoPager.setCurrentItem(selectedIndex);


    }

    /**
     * A null bundle is ignored; otherwise the current image index is added before the superclass
     * stores the bundle.
     */
    @Override
    public void setSavedState(Bundle savedState) {
        // add the my state info
        if(savedState == null)
            return;

        savedState.putInt(SELECTED_INDEX_KEY, selectedIndex);
        super.setSavedState(savedState);
    }

    /**
     * Every callback is empty, so swiping between pages never changes selectedIndex; only the item
     * callbacks change it.
     */
    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

    }


    /**
     * The item is queued to play now only when a renderer is selected, but the Now Playing tab is
     * shown in either case.
     */
    public void onItemPlayNow(View anchor, int index) {
        Bundle state = getSavedState();
        // save the state and index
        setSavedState(state);
        selectedIndex = index;
        MediaItem item = mediaItems.get(index);

        RendererDevice rendDevice = controlPoint.getPlayerRenderer();

        // Play the current select item now
        if (rendDevice != null) {
            PlayQueueInsertHandler handler = new PlayQueueInsertHandler(
                    rendDevice, PlayAction.PLAYNOW);
            nowPlaying.loadItem(item, handler);
        }
        // Done.. show Now Playing tab swipe view
        mainActivity.showNowPlayingTab();
    }

    /**
     * Saves the state, takes the tapped index as the selection, and opens the play-action dialog
     * for that image.
     */
    public void onItemSelected(View anchor, int index) {
        Bundle state = getSavedState();
        // save the state and index
        setSavedState(state);
        selectedIndex = index;
        Log.v(LOG_TAG, "Item " + index + " selected..!");
        // now show the dialogue
        showPlayMenu(mediaItems.get(selectedIndex));

    }

    /**
     * Returns null when no instance is alive, either before the first onCreate or after onDestroy.
     */
    public static PhotoPagerFragment getInstance() {
        return (PhotoPagerFragment) currentFragment;
    }

    public static boolean getOriginalPagingEnabled() {return originalPagingEnabled;}

    /**
     * Unlike the other item callbacks, this one takes the new index before saving the state, so
     * the saved bundle already holds the tapped index.
     */
    public void onItemPopupRequested(View anchor, int index) {
        Log.v(LOG_TAG, "PopupClick for position: " + index);
        selectedIndex = index;
        Bundle state = getSavedState();
        // save the state and index
        setSavedState(state);
        showItemMenu(anchor);
    }
    private void showItemMenu(View anchor) {
        // An index outside the image list shows no menu at all.
        if((selectedIndex < 0) || (selectedIndex >= mediaItems.size())) {
            // safety check for invalid index
            return;
        }
        MediaItem item = mediaItems.get(selectedIndex);

        // Finally we can show the anchored Popup Menu with the current state of
        // available items
        PopupMenu menu = new PopupMenu(context, anchor);
        // A server must be selected here, because it is read without a null check.
        ServerDevice serverDevice = controlPoint.getSelectedServer();
        menu.inflate(R.menu.media_item_context);

        // Remove the edit function
        Menu menuMap = menu.getMenu();
        // The edit and track-data entries are taken out of this menu for photos.
        menuMap.removeItem(R.id.mediaitem_edit);
        menuMap.removeItem(R.id.mediaitem_showTrackdata);

        // Do not need the download option for local resource
        if (serverDevice.isLocal())
            menuMap.removeItem(R.id.mediaitem_download);

        // Export becomes visible only when all four checks pass: the server is on the local
        // network, it has a remote action proxy, the proxy supports the export action, and the
        // item is an image.
        if (serverDevice.isOnLocalNetwork()) {
            if (serverDevice.getRemoteActionProxy() != null) {
                if (serverDevice.getRemoteActionProxy().isSupportedAction("ExportMediaRemoteAction")) {
                    if (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_IMAGE) {
                        MenuItem exportMenuItem = menu.getMenu().findItem(R.id.mediaitem_exportAs);
                        exportMenuItem.setVisible(true);
                    }
                }
            }
        }

        // Setup Click handler
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The item is read at click time from selectedIndex, so it is the one that was
                // selected when the menu opened.
                MediaItem mediaItem = mediaItems.get(selectedIndex);

                switch (item.getItemId()) {

                    case R.id.mediaitem_playMenu:
                        showPlayMenu(mediaItems.get(selectedIndex));
                        return true;

                    // The chosen playlist comes back through onPlaylistChosen, because this
                    // fragment is the dialog's target.
                    case R.id.mediaitem_addToPlaylist: {
                        PlaylistSelectDialog newFragment = PlaylistSelectDialog.newEmptyInstance();

                        newFragment.setTargetFragment(self, REQUEST_CODE);
                        newFragment.show(self.getFragmentManager(), "playlistSelectDialog");
                        return true;
                    }

                    case R.id.mediaitem_delete:

                        DeleteDialogFragment dlg = DeleteDialogFragment
                                .newInstance(mediaItem);
                        dlg.setTargetFragment(self, REQUEST_CODE);
                        dlg.show(self.getFragmentManager(), null);
                        return true;

                    case R.id.mediaitem_download:
                        mainActivity.downloadItem(mediaItem);

                        return true;

                    case R.id.mediaitem_edit:
                        if (mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_ALBUM) {
                            AlbumItem albumItem = (AlbumItem) mediaItem;
                            openAlbumEdit(albumItem);
                        }

                        return true;
                    // The full photo resource is turned into a DIDL URL and wrapped in a Channel
                    // for the photo info dialog; non-image items show nothing.
                    case R.id.mediaitem_showMetadata:
                        if (mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_IMAGE) {
                            // get full picture resource
                            String url = ContentDirectoryProvider.photoDidl((ImageItem) mediaItem);
                            Channel imageChannel = new Channel("", url, 0);
                            NowPlayingInfoPhotoDialog infoDialog = NowPlayingInfoPhotoDialog
                                    .newInstance(null, imageChannel);
                            infoDialog.setTargetFragment(self, REQUEST_CODE);
                            infoDialog.show(self.getFragmentManager(), null);
                        }

                        return true;
                    case R.id.mediaitem_exportAs:
                        if (mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_IMAGE) {

                            ExportAsDialog exportDialog = ExportAsDialog.newInstance(mediaItem);
                            exportDialog.setTargetFragment(self, REQUEST_CODE);
                            exportDialog.show(self.getFragmentManager(), "exportAsDialog");
                        }
                        return true;

                    // Only a genre item opens a genre playlist here; any other type consumes the
                    // click and does nothing.
                    case R.id.mediaitem_randomPlaylist:

                        MediaItem.MediaItemType type = mediaItem.getType();

                        if ((type == MediaItem.MediaItemType.MEDIA_ITEM_ALBUM) || true) {
                        }
                        if (type == MediaItem.MediaItemType.MEDIA_ITEM_GENRE) {
                            showGenrePlaylist(mediaItem);
                        }

                        return true;

                    // Returning false leaves ids not handled here to other handlers.
                    default:
                        return false;
                }
            }

        });

        // Stored before showing so that onDestroy can dismiss the popup if the fragment goes away
        // while it is open.
        activePopupMenu = menu;
        menu.show();
    }

    /**
     * The edit screen is added only under a ParentFragmentWrapper parent, with a back label built
     * from the edit and album strings; otherwise nothing is shown.
     */
    private void openAlbumEdit(AlbumItem item) {
        Fragment metaFrag = new MetadataEditFragment();
        Bundle args = new Bundle();
        int type = TabsPagerAdapter.FragmentType.METADATAEDIT
                .getValue();
        // Pass the type in the Args
        args.putInt("MediaBreadCrumbs_FragmentType", type);
        // pass the album, artwork, and selected Track
        args.putString("albumId", item.getItemId());
        args.putString("albumArtwork", item.getFirstUri());
        args.putString("trackId", null);

        metaFrag.setArguments(args);
        Fragment parent = getParentFragment();

        if (parent != null) {
            if (parent instanceof ParentFragmentWrapper) {
                String backText = getString(R.string.mediaSelectDialog_edit)
                        +" " + getString(R.string.album);

                ((ParentFragmentWrapper) parent).addChildFragmentToBackStack(metaFrag, backText);
            }
        }
    }


    @Override
    public void onExportFormatSelected(String format, MediaItem item) {
        // The selected server is read before the null-item check, so a server must be selected
        // even when no item is passed.
        ServerDevice serverDevice = controlPoint.getSelectedServer();
        String udn = serverDevice.getUdn();
        if (item != null)
            mainActivity.exportItem(udn,item, format);
    }
    @Override
    public void deleteItem(final MediaItem item) {
        // The delete request starts on a new thread, and both result callbacks move back to the UI
        // thread before touching views or lists.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A null item or an item with no id ends the thread without sending any request.
                if ((item == null) || (item.getItemId() == null)) {
                    return;
                }

                ServerDevice serverDevice = controlPoint.getSelectedServer();
                // Computed before the request, so the last-item decision uses the list size at the
                // time the delete was asked for.
                final boolean isLastItem = (mediaItems.size() == 1);
                serverDevice.getContentDirectoryProxy().deleteResource(item.getItemId(), 1,
                        new ResultCallback() {

                            @Override
                            public void onFailure(int errorCode) {
                                Log.d(LOG_TAG, "Error deleting " + item.getParentId());
                                mainActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        int toastId;
                                        // Each listed error code picks its own toast message, for
                                        // example 714 shares delete_error with 501; any code not
                                        // listed shows delete_not_supported.
                                        switch (errorCode) {
                                            case 501:
                                            case 714:
                                                toastId = R.string.delete_error;
                                                break;
                                            case 715:
                                                toastId = R.string.delete_pincode_required;
                                                break;

                                            case 999:
                                                toastId = R.string.delete_failed_pincode;
                                                break;

                                            default:
                                                toastId = R.string.delete_not_supported;
                                        }
                                        Toast.makeText(mainActivity, toastId,
                                                Toast.LENGTH_LONG).show();
                                    }

                                });

                            }

                            @Override
                            public void onSuccess() {
                                Log.d(LOG_TAG, item.getParentId() + " deleted");

                                mainActivity
                                        .runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Deleting the only image goes back a level when the
                                                // current tab is not at its root; at the root, an
                                                // error message from the search error strings is
                                                // shown instead.
                                                if (isLastItem) {
                                                    if (!mainActivity.isCurrentTabAtRoot()) {
                                                        mainActivity.onBackPressed();
                                                    }
                                                    else {
                                                        // No items
                                                        String[] errors = getResources()
                                                                .getStringArray(R.array.search_error_strings);
                                                        String text = errors[6];
                                                        errorText.setText(text);
                                                    }

                                                }
                                                else {
                                                    // Otherwise the item is removed from both lists and
                                                    // the selection is clamped. For example, with three
                                                    // images and selectedIndex 2, deleting leaves two
                                                    // images and selectedIndex 1 before the adapter is
                                                    // refreshed.
                                                    if (totalList.contains(item))
                                                        totalList.remove(item);
                                                    if (mediaItems.contains(item)) {
                                                        mediaItems.remove(item);
                                                        if (mediaItems.size() > 0) {
                                                            if (selectedIndex >= mediaItems.size())
                                                                selectedIndex = mediaItems.size() - 1;
                                                            pagerAdapter.notifyDataSetChanged();
                                                        }
                                                        else {
                                                            selectedIndex = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        });
                            }
                        });
            }
        });

        thread.start();
    }
}
