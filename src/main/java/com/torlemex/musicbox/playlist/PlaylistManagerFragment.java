/*
 * Shows the saved playlists of the selected media server, headed by two built-in entries for
 * recently played and random tracks, and lets the user open, play, rename, delete, export or
 * resize them. onStart gets the server's playlist manager and registers this fragment as its
 * listener; each change notice rebuilds the shared playlists list on the UI thread, and onStop
 * unregisters. Every row action first stores the tapped entry in selectedPlaylist and then opens a
 * dialog that targets this fragment, so the result comes back through onResult, onInputEntered,
 * applyAction or onExportFormatSelected and acts on that stored entry. Playing a server playlist
 * resolves its tracks in a background task and sends them to the current renderer.
 */
package com.torlemex.musicbox.playlist;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.MediaSelectDialogFragment;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.NowPlaying.NowPlayingListLoader;
import com.torlemex.musicbox.NowPlaying.PlayQueueInsertHandler;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.dialogs.StringInputDialog;
import com.torlemex.musicbox.dialogs.YesNoDialog;
import com.torlemex.musicbox.exportAs.ExportAsDialog;
import com.torlemex.musicbox.moodgrid.MoodGridFragment;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.PlaylistManagerProxy;
import com.torlemex.musicbox.proxies.PlaylistProxy;

import java.util.ArrayList;

/**
 * Fragment for editing saved playlists on the server.
 */

public class PlaylistManagerFragment extends DialogHostFragment
        implements com.torlemex.musicbox.proxies.PlaylistManager.PlaylistListener, MediaSelectDialogFragment.DialogClickListener,
        YesNoDialog.YesNoListener, ExportAsDialog.ExportListener,
        StringInputDialog.StringInputListener {


    /** Reserved playlist ID for recently played */
    public static final int RECENT_PLAYLIST_ID = -10;
    /** Reserved playlist ID for random */
    public static final int RANDOM_PLAYLIST_ID = -11;
    /** Reserved playlist ID */
    public static final int RESERVED_PLAYLIST_ID = -12;

    /**
     * Set from the activity in onActivityCreated, then replaced in onStart by the stack's control
     * point. Supplies the selected server and the player renderer.
     */
    private UpnpControlPoint upnpController = null;
    /**
     * Null when no server is selected or the server reports playlist manager version 0.
     * refreshList then shows an empty list, and create, rename and delete are skipped.
     */
    private PlaylistManagerProxy playlistProxy = null;
    private MainActivity activity;

    private static final String LOG_TAG = "PlaylistManagerFragment";
    private TabsPagerAdapter tabAdapter;
    private Context context;
    /**
     * Set to this fragment in onAttach and given to every dialog as its target, so dialog results
     * reach the listener methods of this fragment.
     */
    private PlaylistManagerFragment targetFragment;

    private PlaylistManagerAdapter adapter;
    /**
     * Same list instance the adapter holds; refreshList clears and refills it in place.
     */
    private ArrayList<PlaylistManagerProxy.PlaylistEntry> playlists;
    private ListView listView;
    private TextView emptyView;
    private Button newButton;

    private Button moodgridButton;
    /**
     * Bundle keys used by setSavedState and read back in onCreate to rebuild selectedPlaylist.
     */
    private static final String KEY_SELECTED_ID = "PlaylistManager_selId";
    private static final String KEY_SELECTED_NAME = "PlaylistManager_selName";
    private static final String KEY_SELECTED_ALBUM_ART = "PlaylistManager_selAlbumArt";

    private UpnpControlPoint.DeviceListener serverListener = null;
    /**
     * Entry of the last tap, long press or more-button tap. Menu items and dialog results all act
     * on it, so it must be set before any of them open.
     */
    private PlaylistManagerProxy.PlaylistEntry selectedPlaylist = null;

    /**
     * Play queue loader that builds the recent and random queues in applyAction.
     */
    private NowPlayingListLoader playbackQueue;


    /**
     * Create a new {@link PlaylistManagerFragment} instance.
     * @return A new instance
     */
    public static final PlaylistManagerFragment newInstance() {
        PlaylistManagerFragment fragment = new PlaylistManagerFragment();
        Log.v(LOG_TAG, "New Instance: fragment: " + fragment);
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Create a new {@link PlaylistManagerFragment} instance passing the service
     * for which this fragment is created.
     * @param udn Service of the server
     * @return  A new instance
     */
    public static final PlaylistManagerFragment newInstanceForService(String udn) {
        PlaylistManagerFragment fragment = new PlaylistManagerFragment();
        Log.v(LOG_TAG, "New Instance: fragment: " + fragment + " Service : " + udn);
        Bundle args = new Bundle();
        args.putString("MediaGridView_Service", udn);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Callback when a server is selected from the list of available servers.
     * ({@link UpnpControlPoint.ServerSelectionListener}). Only logs the selection.
     */
    private UpnpControlPoint.ServerSelectionListener serverSelectedListener =
            new UpnpControlPoint.ServerSelectionListener() {
                @Override
                public void onServerSelected(UpnpControlPoint.ServerDevice server) {
                    Log.v(LOG_TAG, "onServerSelected: " + (server != null ? server.getFriendlyName() : "none"));
                }
            };


    /**
     * Show the dialog for creating a new playlist.
     */
    private void showNewPlaylistDialog() {
        StringInputDialog sfDialog = StringInputDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", activity.getResources().getString(R.string.playlistMgr_newPlaylist));
        args.putString("dlgMessage", activity.getResources().getString(R.string.playlistNew_namePrompt));
        sfDialog.setArguments(args);
        sfDialog.setTargetFragment(targetFragment, 0);
        // The entered name comes back in onInputEntered with tag "newDialog".
        sfDialog.show(getFragmentManager(), "newDialog");
    }

    /**
     * Show a dialog for renaming a playlist.
     */
    private void showRenameDialog() {
        StringInputDialog sfDialog = StringInputDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", activity.getResources().getString(R.string.playlistMgr_rename) + selectedPlaylist.getName());
        args.putString("dlgMessage", activity.getResources().getString(R.string.playlistMgr_newName));
        // The field starts with the current name; the result comes back under tag "renameDialog".
        args.putString("dlgDefaultTxt", selectedPlaylist.getName());
        sfDialog.setArguments(args);
        sfDialog.setTargetFragment(targetFragment, 0);
        sfDialog.show(getFragmentManager(), "renameDialog");
    }

    /**
     * Show a dialog for setting the playlist size for the built in playlists (recent, random)
     */
    private void showPlaylistSizeDialog() {
        StringInputDialog sfDialog = StringInputDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", activity.getResources().getString(R.string.moodgrid_playlistSize));
        // Shows the current limit of the chosen built-in list. Any id other than the recent one
        // falls to the random size, so the random entry takes the else branch.
        if (selectedPlaylist.getId() == RECENT_PLAYLIST_ID) {
            args.putString("dlgDefaultTxt", Integer.toString(OpenHomeService.getInstance().getPlaylistRecentNo()));
        }
        else {
            args.putString("dlgDefaultTxt", Integer.toString(OpenHomeService.getInstance().getRandomPlaylistSize()));
        }
        // Asks the dialog for numeric input; onInputEntered still guards against text that does
        // not parse.
        args.putBoolean("dlgNumberInput", true);
        sfDialog.setArguments(args);
        sfDialog.setTargetFragment(targetFragment, 0);
        sfDialog.show(getFragmentManager(), "sizeDialog");
    }

    /**
     * Save the state of selectedPlaylist.
     *
     * @param outState State
     */
    @Override
    public void setSavedState(Bundle outState) {
        if (outState == null)
            return;
        // Writes the selection only when one exists; onCreate then finds no id key and leaves
        // selectedPlaylist null.
        if (selectedPlaylist != null) {
            outState.putInt(KEY_SELECTED_ID, selectedPlaylist.getId());
            outState.putString(KEY_SELECTED_NAME, selectedPlaylist.getName());
            outState.putString(KEY_SELECTED_ALBUM_ART, selectedPlaylist.getImageUri());
        }
        super.setSavedState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate: " + this);
        if (savedInstanceState != null) {
            // -99 is the marker for "no saved selection". Any stored id above it is restored,
            // including the reserved -10 and -11; for example, a saved -10 rebuilds the Recent
            // entry with its saved name and image URI.
            int selId = savedInstanceState.getInt(KEY_SELECTED_ID, -99);
            if (selId > -99) {
                selectedPlaylist = new PlaylistManagerProxy.PlaylistEntry();
                selectedPlaylist.setId(selId);
                selectedPlaylist.setName(savedInstanceState.getString(KEY_SELECTED_NAME, ""));
                selectedPlaylist.setImageUri(savedInstanceState.getString(KEY_SELECTED_ALBUM_ART, ""));
            }
        }
        // selectedPlaylist is restored before super.onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same selection-saving path as setSavedState, then lets the superclass add its
        // own state.
        setSavedState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replaces the controller taken in onActivityCreated with the stack's control point.
        upnpController = OpenHomeStack.peekInstance().getControlPoint();
        // Must follow the controller lookup. It reads upnpController, picks the proxy, registers
        // the listener and forces a list refresh.
        refreshPlaylistProxy();
        if (upnpController != null) {
            upnpController.addServerSelectionListener(serverSelectedListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Detaches the change listener so no refresh reaches a stopped fragment; onStart attaches
        // it again.
        if (playlistProxy != null)
            playlistProxy.setPlaylistListener(null);
        if (upnpController != null) {
            upnpController.removeServerListener(serverListener);
            upnpController.removeServerSelectionListener(serverSelectedListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        upnpController = activity.getUpnpMediaManager();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v(LOG_TAG, "onAttach");
        // The host context must be a MainActivity; any other host throws ClassCastException here.
        activity = (MainActivity)context;
        // Attach time is the earliest point the dialogs can be given this fragment as their
        // target.
        targetFragment = this;
    }

    private PopupMenu contextMenu = null;

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "Destroy");
        super.onDestroy();
        // Dismisses a popup that is still open so it does not outlive the fragment.
        if (contextMenu != null) {
            contextMenu.dismiss();
            contextMenu = null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        Log.v(LOG_TAG, "::onCreateView()::");
        View view = inflater.inflate(R.layout.playlist_manager_list, container, false);

        tabAdapter = activity.getTabAdapter();
        // Context of the inflated view, used by the adapter and the popup menus.
        context = view.getContext();

        moodgridButton = (Button) view.findViewById(R.id.playlistManager_moodgrid);
        moodgridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMoodgrid();
            }
        });
        // Hide the moodgrid button in a tablet layout
        if (MusicBoxApplication.isTabletLayout()) {
            moodgridButton.setVisibility(View.GONE);
        }

        newButton = (Button) view.findViewById(R.id.playlistManager_new);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewPlaylistDialog();
            }
        });
        emptyView = (TextView) view.findViewById(R.id.playlistManager_noMatch);
        emptyView.setVisibility(View.GONE);

        // Kept across view recreation, so a list from an earlier view is reused and handed to the
        // new adapter.
        if (playlists == null)
            playlists = new ArrayList<>();

        // Queue loader used by applyAction for the recent and random lists.
        playbackQueue = activity.getNowPlayingPrimary();

        // Must run last, after context and playlists are set, because the adapter is built from
        // both.
        setupViews(view);

        return view;
    }


    /**
     * Display the pop up menu for an item. This
     * provides options such as "Delete", "Rename" or "Export"
     * for the selected playlist.
     * @param view  The anchor view
     **/
    private void showItemMenu(View view) {
        // Both flags start true and are cleared only for the two built-in entries.
        boolean showDelete = true;
        boolean showRename = true;

        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.inflate(R.menu.media_item_context);

        Menu menu = popupMenu.getMenu();
        // The Recent and Random entries have no server playlist to delete or rename; they show
        // only the settings item, which opens the size dialog.
        if ((selectedPlaylist.getId() == PlaylistManagerFragment.RECENT_PLAYLIST_ID) ||
                (selectedPlaylist.getId() == PlaylistManagerFragment.RANDOM_PLAYLIST_ID)) {
            showDelete = false;
            showRename = false;
            MenuItem settingsItem = menu.findItem(R.id.mediaitem_settings);
            if (settingsItem != null) {
                settingsItem.setVisible(true);
            }
        }
        if (showRename) {
            MenuItem renameItem = menu.findItem(R.id.mediaitem_rename);
            if (renameItem != null) {
                renameItem.setVisible(true);
            }
            // Add export for local server
            UpnpControlPoint.ServerDevice server = upnpController.getSelectedServer();
            // Export appears only for a renamable entry when the selected server is on the local
            // network and its remote action proxy supports "ExportMediaRemoteAction"; a missing
            // server or proxy leaves it hidden.
            if (server != null) {
                if (server.isOnLocalNetwork()) {
                    if (server.getRemoteActionProxy() != null) {
                        if (server.getRemoteActionProxy().isSupportedAction("ExportMediaRemoteAction")) {
                            MenuItem exportItem = menu.findItem(R.id.mediaitem_exportAs);
                            if (exportItem != null) {
                                exportItem.setVisible(true);
                            }
                        }
                    }
                }
            }
        }
        // Delete stays in the menu unless showDelete was cleared.
        if (!showDelete) {
            menu.removeItem(R.id.mediaitem_delete);
        }
        // The shared media item menu has entries that make no sense for a playlist, so they are
        // always removed here.
        menu.removeItem(R.id.mediaitem_addToPlaylist);
        menu.removeItem(R.id.mediaitem_showMetadata);
        menu.removeItem(R.id.mediaitem_showTrackdata);
        menu.removeItem(R.id.mediaitem_edit);
        menu.removeItem(R.id.mediaitem_download);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mediaitem_playMenu:
                        showPlayChoiceDialog(selectedPlaylist.getName());
                        return true;
                    case R.id.mediaitem_delete:
                        showDeleteConfirmDialog();
                        return true;
                    case R.id.mediaitem_exportAs:
                        // Wraps the entry as a playlist media item; for example, id 7 gives item
                        // id "Mu/Pl/7" under parent "Mu/Pl". The chosen format returns in
                        // onExportFormatSelected.
                        ExportAsDialog et = ExportAsDialog.newInstance(
                                new PlaylistItem("Mu/Pl/" + selectedPlaylist.getId(),
                                        selectedPlaylist.getName(), null, -1, "Mu/Pl"));
                        et.setTargetFragment(targetFragment, 0);
                        et.show(getFragmentManager(), "exportAsDialog");
                        return true;
                    case R.id.mediaitem_rename:
                        showRenameDialog();
                        return true;
                    case R.id.mediaitem_settings:
                        showPlaylistSizeDialog();
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Kept so onDestroy can dismiss the popup if it is still showing.
        contextMenu = popupMenu;
        popupMenu.show();
    }


    /**
     * Sends one server playlist to the current renderer off the UI thread. It reads the fragment's
     * proxy and controller fields while it runs.
     */
    private class PlayQueueTask extends AsyncTask<Void, Void, Void> {
        PlaylistManagerProxy.PlaylistEntry playlist;
        MediaQueryAsyncHandler.PlayAction playAction;

        PlayQueueTask(PlaylistManagerProxy.PlaylistEntry playlist, MediaQueryAsyncHandler.PlayAction playAction) {
            this.playlist = playlist;
            this.playAction = playAction;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Without a playlist manager the task does nothing.
            if (playlistProxy != null) {
                // Load the tracks of the playlist
                ArrayList<PlayListChannel> tracklist =
                        PlaylistUtils.xmlToTrackList(playlistProxy.getItemUri(playlist.getId()));
                // One metadata string per track, in the same order as the URI list built below, so
                // the two lists line up by index.
                ArrayList<String> idList = new ArrayList<>();
                for (PlayListChannel ch : tracklist) {
                    idList.add(ch.getMetadata());
                }
                UpnpControlPoint.RendererDevice renderer = upnpController.getPlayerRenderer();
                if (renderer != null) {
                    PlaylistProxy player;
                    // Uses the renderer's playlist service when it reports a playlist version
                    // above 0, otherwise its AV transport.
                    if (renderer.getPlaylistVersion() > 0) {
                        player = renderer.getPlaylistProxy();
                    }
                    else {
                        player = renderer.getAVTransportProxy();
                    }
                    if (player != null) {
                        // Index -1 is passed for play now and add. For play next, the player's
                        // update id is used, and 0 is also turned into -1.
                        int index = -1;
                        if (playAction == MediaQueryAsyncHandler.PlayAction.PLAYNEXT) {
                            index = (int) player.getUpdateId();
                            if (index == 0)
                                index = -1;
                        }
                        // Build the resource URIs for the tracks
                        ArrayList<String> uriList = new ArrayList<>();
                        for (Channel ch : tracklist) {
                            // When the renderer finds no fitting resource URL for a track, the
                            // track title is sent in its place.
                            String uri = renderer.getBestResourceUrl(ch.getMetadata());
                            if (uri == null) {
                                uri = ch.getTitle();
                            }
                            uriList.add(uri);
                        }
                        // The last argument is true only for play now.
                        player.setTracks(index, uriList, idList,
                                (playAction == MediaQueryAsyncHandler.PlayAction.PLAYNOW));
                    }
                }
            }
            return null;
        }
    }


    // Show the playlist contents
    private void showPlaylistDetails(int playlistId) {
        Bundle args = new Bundle();
        // Maps the id to a playlist type for the details view: 0 or above gives 1, -10 gives 4,
        // -11 gives 5. Any other negative id, for example -12, is logged and nothing opens.
        if (playlistId >= 0)
            args.putInt("playlistType", 1);
        else if (playlistId == RECENT_PLAYLIST_ID)
            args.putInt("playlistType", 4);
        else if (playlistId == RANDOM_PLAYLIST_ID)
            args.putInt("playlistType", 5);
        else {
            Log.e(LOG_TAG, "showPlaylistDetails: Invalid playlistId " + playlistId);
            return;
        }
        args.putInt("playlistId", playlistId);

        // Falls back to the title "Playlist" when nothing is selected.
        String title = "Playlist";
        if (selectedPlaylist != null) {
            title = selectedPlaylist.getName();
        }
        args.putString("playlistName", title);
        // Open a new fragment with the full list
        Fragment fragment = new PlaylistDetailsFragment();
        fragment.setArguments(args);
        ParentFragmentWrapper hostFragment = findHostFragment();
        if (hostFragment != null) {
            // The details view opens only when some parent fragment is a ParentFragmentWrapper;
            // with none, the tap does nothing.
            hostFragment.addChildFragmentToBackStack(fragment, title);
        }
    }


    /**
     * Open the moodgrid fragment if it is not already shown.
     */
    private void openMoodgrid() {
        // check if there is already an instance of the media grid fragment
        MoodGridFragment moodgrid = (MoodGridFragment) getFragmentManager()
                .findFragmentById(R.id.mediaViewAlbumGrid);
        // If not create one
        if (moodgrid == null) {
            // A moodgrid is created only when none is found in the R.id.mediaViewAlbumGrid
            // container, so repeated taps do not stack copies.
            ParentFragmentWrapper hostFragment = findHostFragment();
            if (hostFragment != null) {
                Fragment fragment = MoodGridFragment.newInstance();
                hostFragment.addChildFragmentToBackStack(fragment, "Moodgrid");
            }
        }
    }


    // Find the nearest parent fragment that is a ParentFragmentWrapper
    private ParentFragmentWrapper findHostFragment() {
        // Walks up the parent chain and stops at the first ParentFragmentWrapper. Returns null
        // when there is no parent or none of them is a wrapper.
        Fragment afragment = getParentFragment();
        ParentFragmentWrapper hostFragment = null;
        while (afragment != null) {
            if (afragment instanceof ParentFragmentWrapper) {
                hostFragment = (ParentFragmentWrapper) afragment;
                break;
            }
            afragment = afragment.getParentFragment();
        }
        return hostFragment;
    }


    /**
     * Ask to confirm deleting the selected playlist.
     */
    private void showDeleteConfirmDialog() {
        YesNoDialog dialog = YesNoDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", selectedPlaylist.getName());
        args.putString("dlgMessage", activity.getResources().getString(R.string.playlistMgr_delete));
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, 0);
        // The answer comes back in onResult.
        dialog.show(getFragmentManager(), "yesNoDialog");

    }

    // Called when the playlist data has changed (possibly on a different thread);
    // refreshes the list on the UI thread
    @Override
    public void onPlaylistChanged() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    // Result of the yes/no dialog. True if 'delete' is confirmed, which removes
    // the selected playlist.
    @Override
    public void onResult(boolean state, String tag) {
        // Only a confirmed answer removes anything. The list itself changes later, when the proxy
        // reports the change through onPlaylistChanged.
        if (state) {
            if (playlistProxy != null)
                playlistProxy.removeItem(selectedPlaylist.getId());
        }
    }

    private void setupViews(View themeView) {
        // The adapter gets the fragment's own list, so refreshList updates the rows without a new
        // adapter.
        adapter = new PlaylistManagerAdapter(context, playlists);
        listView = (ListView) themeView.findViewById(R.id.playlistManager_list);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);

        // The "more" button of an item shows its context menu
        adapter.setItemClickListener(new PlaylistManagerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The selection is stored before the menu opens, because every menu item acts on
                // selectedPlaylist.
                selectedPlaylist = adapter.getItem(position);

                showItemMenu(v);

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v(LOG_TAG, "Position " + position + " short press");
                // A short tap opens the entry's contents.
                selectedPlaylist = adapter.getItem(position);
                int playlistId = selectedPlaylist.getId();
                showPlaylistDetails(playlistId);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A long press skips the menu and goes straight to the play choices; returning
                // true stops the short-tap handler from also firing.
                selectedPlaylist = adapter.getItem(position);
                showPlayChoiceDialog(selectedPlaylist.getName());
                return true;
            }
        });

    }

    @Override
    public void applyAction(MediaQueryAsyncHandler.PlayAction playAction) {
        // Nothing is queued when no player renderer is selected.
        UpnpControlPoint.RendererDevice renderer = upnpController.getPlayerRenderer();
        if (renderer == null) {
            Log.v(LOG_TAG, "No renderer selected..!");
            return;
        }
        PlayQueueInsertHandler handler = new PlayQueueInsertHandler(renderer, playAction);
        // Only play now, play next and add to playlist are handled; any other action does nothing.
        switch (playAction) {
            case PLAYNOW:
            case PLAYNEXT:
            case ADDTOPLAYLIST:
                // Recent and random playlists are queued by the play queue loader
                if (selectedPlaylist.getId() == PlaylistManagerFragment.RECENT_PLAYLIST_ID) {
                    // Types 4 and 5 are the same codes showPlaylistDetails uses for the Recent and
                    // Random lists.
                    playbackQueue.addAutoPlaylist(4, handler);
                }
                else if (selectedPlaylist.getId() == PlaylistManagerFragment.RANDOM_PLAYLIST_ID) {
                    playbackQueue.addAutoPlaylist(5, handler);
                }
                else {
                    // Server playlists must resolve their tracks over the network, so this runs as
                    // a background task.
                    PlayQueueTask task = new PlayQueueTask(selectedPlaylist, playAction);
                    task.execute();
                }
                // only switch to playing tab on play
                if (playAction == MediaQueryAsyncHandler.PlayAction.PLAYNOW)
                    activity.showNowPlayingTab();
                break;
        }
    }

    /**
     * Queueing needs no follow-up when it finishes.
     */
    @Override
    public void onOperationFinished(MediaQueryAsyncHandler.PlayAction playAction) {
    }

    /**
     * Show the "Play" choices, Now, Next, Add, for a selected playlist.
     * @param albumName Title of the dialog
     */
    private void showPlayChoiceDialog(String albumName) {
        final MediaSelectDialogFragment mediaSelectDialog = MediaSelectDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", albumName);
        mediaSelectDialog.setArguments(args);
        mediaSelectDialog.setTargetFragment(targetFragment, 0);
        // The choice comes back in applyAction.
        mediaSelectDialog.show(getFragmentManager(), "dialog");
    }

    private void refreshList() {
        // Rebuilds the list from scratch each time. Without a proxy it stays empty and the empty
        // notice shows.
        playlists.clear();
        if (playlistProxy != null) {
            // Add entry for 'Recent'
            PlaylistManagerProxy.PlaylistEntry recentEntry = new PlaylistManagerProxy.PlaylistEntry();
            // The two built-in entries always come first: Recent, then Random, then the server's
            // playlists in the proxy's order.
            recentEntry.setId(RECENT_PLAYLIST_ID);
            recentEntry.setName(activity.getResources().getString(R.string.playlistMgr_recent));
            playlists.add(recentEntry);
            // Add entry for 'Random'
            PlaylistManagerProxy.PlaylistEntry randomEntry = new PlaylistManagerProxy.PlaylistEntry();
            randomEntry.setId(RANDOM_PLAYLIST_ID);
            randomEntry.setName(activity.getResources().getString(R.string.mediaSelectDialog_randomPlaylist));
            playlists.add(randomEntry);

            // Finally add the server items
            playlists.addAll(playlistProxy.getItems());
        }
        // The adapter shares this list, so this call alone redraws the rows.
        adapter.notifyDataSetChanged();
        // update display - hide or show the no items notification
        if (playlists.size() == 0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onExportFormatSelected(String format, MediaItem item) {
        // give the format to the activity to export the item
        String udn = upnpController.getSelectedServer().getUdn();
        // The server UDN is read before the item check, so a selected server is needed even when
        // the item is null.
        if (item != null)
            activity.exportItem(udn, item, format);
    }



    /**
     * Sets the playlist proxy from the selected server.
     */
    private void refreshPlaylistProxy() {
        if (upnpController != null) {
            UpnpControlPoint.ServerDevice server = upnpController.getSelectedServer();
            if (server != null) {
                Log.v(LOG_TAG, "setServer: " + server.getFriendlyName());
                // Only a server that reports a playlist manager version above 0 supplies a proxy.
                if (server.getPlaylistManagerVersion() > 0) {
                    playlistProxy = server.getPlaylistManagerProxy();
                }
                else {
                    playlistProxy = null;
                }
                // Listen for playlist changes
                if (playlistProxy != null)
                    playlistProxy.setPlaylistListener(this);
                // Force list refresh
                onPlaylistChanged();
            }
            else {
                // With no server selected no refresh is forced, so the list keeps its earlier
                // contents.
                playlistProxy = null;
            }
        }
    }


    @Override
    public void onInputEntered(String text, String tag) {
        // A null result, presumably a cancelled dialog, is ignored.
        if (text == null)
            return;

        // Names are checked with exact, case-sensitive equality against every listed entry,
        // including the two built-in names. A match only shows a message dialog, and nothing is
        // created or renamed.
        if (tag.equals("renameDialog") || tag.equals("newDialog")) {
            boolean exists = false;
            // Check if the new name already exists
            for (PlaylistManagerProxy.PlaylistEntry entry: playlists) {
                if (entry.getName().equals(text)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                if (playlistProxy != null) {
                    if (tag.equals("renameDialog")) {
                        // Rename the existing playlist
                        playlistProxy.setItemTitle(selectedPlaylist.getId(), text);
                    } else if (tag.equals("newDialog")) {
                        // The new list shows up after the proxy reports the change through
                        // onPlaylistChanged.
                        playlistProxy.addItem(text, null);
                    }
                }
            }
            else {
                MessageDialog messageDialog = MessageDialog.newInstance();
                Bundle args = new Bundle();
                args.putString("dlgTitle", text +
                        activity.getResources().getString(R.string.playlistMgr_exists));
                args.putString("dlgMessage", activity.getResources().getString(R.string.playlistMgr_existsDelete));
                messageDialog.setArguments(args);
                messageDialog.setTargetFragment(targetFragment, 0);
                messageDialog.show(getFragmentManager(), "messageDialog");
            }
        }
        else if (tag.equals("sizeDialog")) {
            // Set the playlist size limit
            try {
                // Values above 250 are capped, so "400" is stored as 250; there is no lower bound.
                // Text that does not parse is logged and dropped.
                int lim = Integer.parseInt(text);
                if (lim > 250)
                    lim = 250;
                // Only the Recent id sets the recent count; any other selection sets the random
                // size.
                if (selectedPlaylist.getId() == RECENT_PLAYLIST_ID)
                    OpenHomeService.getInstance().setPlaylistRecentNo(lim);
                else
                    OpenHomeService.getInstance().setRandomPlaylistSize(lim);
            }
            catch (NumberFormatException e) {
                Log.e(LOG_TAG, "onStringInputDialog: NumberFormatException - " + e.getMessage());
            }
        }
    }
}
