/*
 * Shows the audio CD in the selected media server's drive as an album header and a track list, and
 * lets the user play, rip, eject or switch to alternative release metadata. Drive state arrives
 * through the remote action proxy's onProgress callbacks. A change there triggers refresh, which
 * asks the server for CD data with a GetData action; the reply picks a release and is posted to
 * the UI thread, where ReleaseUpdater rebuilds the album and track items. The disc's TOC and the
 * chosen release index are saved across recreation, so a user's choice of alternative survives
 * when the same disc is still loaded. Dialogs report back through the listener interfaces this
 * fragment implements, because it sets itself as their target fragment.
 */
package com.torlemex.musicbox.FileManager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlemex.cdripperapi.CdRipperClient;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.PlayAction;
import com.torlemex.musicbox.MediaView.AlbumItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.MediaSelectDialogFragment;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.NowPlaying.NowPlayingInfoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayingListLoader;
import com.torlemex.musicbox.NowPlaying.NowPlayingSearchQuery;
import com.torlemex.musicbox.NowPlaying.PlayQueueInsertHandler;
import com.torlemex.musicbox.RemoteActionStatus.RemoteActionStatusPanel;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.playlist.PlaylistSelectDialog;
import com.torlemex.musicbox.providers.ContentDirectoryProvider;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.CdGetDataResponse;
import com.torlemex.musicbox.remoteactions.CdRemoteAction;
import com.torlemex.musicbox.remoteactions.CdRipRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.remoteactions.UsbResponse;

import image2.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hosts the CD import screen and receives results from the media select, playlist, rip-as and
 * alternatives dialogs, plus remote action updates from the server proxy.
 */
public class CdDetailFragment extends DialogHostFragment implements MediaSelectDialogFragment.DialogClickListener,
        PlaylistSelectDialog.DialogClickListener, CdRipAsDialog.OnRipRequestedListener,
        CdAltsDialog.OnAlternativeSelectedListener, MediaRemoteActionProxy.RemoteActionListener {

    private static final String               TAG                 = "CdDetailFragment";
    private static final String               CD_CURRENT_KEY      = "cdCurrent";
    private static final String               SELECTED_RELEASE_KEY = "selectedRelease";
    private static final String               RIP_AS_DIALOG_TAG   = "cdRipAsDialog";
    private static final String               ALTS_DIALOG_TAG     = "cdAltsDialog";

    /**
     * Control point taken from the OpenHome stack on each refreshRenderer call; used to find the
     * player renderer and the selected server.
     */
    private UpnpControlPoint                  renderer            = null;
    private PlayAction                        selectedAction      = null;
    private int                               lastIndex           = -9;
    private RemoteActionStatusPanel           importStatus;
    private MainActivity                      activity;
    /**
     * Proxy of the selected server that this fragment is registered with as a listener; replaced
     * or cleared by refreshRenderer and unregistered in onStop.
     */
    private MediaRemoteActionProxy            actionProxy         = null;
    /**
     * Copy of the latest action list from onActionsUpdated; it is cleared and refilled on each
     * update.
     */
    private CopyOnWriteArrayList<RemoteAction> remoteActions;
    private boolean                           cdAvailable         = false;
    private boolean                           cdAudio             = false;
    /**
     * Set from whether the proxy supports CdRemoteAction; no GetData request is sent while it is
     * false.
     */
    private boolean                           cdSupported;
    /**
     * Last CD description received from the server; cleared in onProgress when the disc is no
     * longer audio.
     */
    private CdRipperClient.CdDesc             cdDesc              = null;
    private CdRipperClient.CdRelease          selectedRelease     = null;
    private String                            cdStatus            = "";
    /**
     * TOC of the disc whose release was last picked; comparing it to a new reply tells a reload of
     * the same disc from a newly inserted one.
     */
    private String                            currentToc          = "";
    /**
     * Index into cdDesc's release list, or -1 when none is chosen; saved in the instance state
     * with currentToc.
     */
    private int                               selectedIndex       = -1;
    /**
     * Version reported by the last UsbResponse; decides in showStatusText whether the logo is
     * shown.
     */
    private int                               versionCode         = 0;

    private ListView                          trackList;
    private PopupMenu                         popupMenu           = null;
    private TrackListAdapter                  trackAdapter;
    private ArrayList<TrackItem>              tracks;
    private AlbumItem                         albumItem;
    private TextView                          errorText;
    private TextView                          unsupportedText;
    private ImageView                         gnLogo;
    private View                              rootView;
    private TextView                          albumNameView;
    private TextView                          artistNameView;
    private ImageView                         albumImage;
    private Context                           context;
    private NowPlayingListLoader              nowPlaying;

    /**
     * Always this fragment once attached; dialogs use it as their target so their callbacks land
     * in the listener methods below.
     */
    private CdDetailFragment targetFragment;

    /**
     * Build the album item.
     *
     * @return the built album item.
     */
    private AlbumItem buildAlbumItem(CdRipperClient.CdMetadata album) {
        // The last constructor argument is null; the title, artist, art URI and track count are
        // read from the release's album metadata keys.
        return new AlbumItem("CD",
                             album.getString("cdm.ALBUM"),
                             album.getString("cdm.ALBUM_ARTIST"),
                             album.getString("cdm.ALBUM_ART_URI"),
                             album.getInt("cdm.NUM_TRACKS"),
                             null);
    }

    /**
     * Sends an Eject command through the selected server's own proxy, without a response callback;
     * nothing happens when no server is selected or it reports remote action version 0.
     */
    private void ejectCd() {
        UpnpControlPoint.ServerDevice server = activity.getUpnpMediaManager().getSelectedServer();
        if (server != null && server.getRemoteActionVersion() > 0) {
            MediaRemoteActionProxy actionProxy = server.getRemoteActionProxy();
            if (actionProxy != null) {
                RemoteAction eject = new CdRemoteAction("CdCmd.Eject");
                actionProxy.addRemoteAction(eject, null);
            }
        }
    }

    private void reloadCdData() {
        // Emptying the list first makes the empty view show the status text while new data is
        // fetched.
        tracks.clear();
        trackAdapter.notifyDataSetChanged();
        // updateViewState runs refreshRenderer, which sets actionProxy and cdSupported, so it must
        // come before the checks below.
        updateViewState();
        if (cdSupported) {
            RemoteAction getData = new CdRemoteAction("CdCmd.GetData");
            if (actionProxy != null) {
                actionProxy.addRemoteAction(getData, new MediaRemoteActionProxy.RemoteResponseCallback() {
                    @Override
                    public void onResponse(RemoteResponse response) {
                        // Replies other than CdGetDataResponse are ignored and leave the screen as
                        // it is.
                        if (response instanceof CdGetDataResponse) {
                            cdDesc = ((CdGetDataResponse) response).getCdDesc();
                            Log.i(TAG, "cd desc " + cdDesc);
                            if (cdAudio) {
                                // Same TOC as before means the same disc, so the saved or
                                // user-chosen index is kept rather than reset to the preferred
                                // release.
                                if (currentToc.equals(cdDesc.getToc())) {
                                    selectedRelease = findSelectedRelease();
                                } else {
                                    currentToc = cdDesc.getToc();
                                    // New disc: the index is reset and then set to the position of
                                    // the preferred release, if the server names one.
                                    selectedIndex = -1;
                                    CdRipperClient.CdRelease pRelease = cdDesc.getPreferredRelease();
                                    if (pRelease != null) {
                                        selectedIndex = 0;
                                        // Counts positions until an entry equals the preferred
                                        // release; e.g. if it is the third release, the loop
                                        // breaks with selectedIndex 2 and that release becomes
                                        // selectedRelease.
                                        for (CdRipperClient.CdRelease rel : cdDesc.getReleases()) {
                                            if (rel.equals(pRelease)) {
                                                selectedRelease = findSelectedRelease();
                                                Log.i(TAG, "cd desc " + cdDesc + " release " + selectedRelease);
                                                break;
                                            }
                                            selectedIndex++;
                                        }
                                    }
                                }
                            }
                            // The view rebuild is posted with runOnUiThread so list and header
                            // changes happen on the main thread.
                            activity.runOnUiThread(new ReleaseUpdater(selectedRelease));
                        }
                    }
                });
            }
        }
    }

    /**
     * Picks the status message in priority order: unsupported server, no disc, then the LOADING,
     * NOT_AUDIO and UNLOADED disc states; any other state hides the status text and shows the
     * list's error view.
     */
    private void updateViewState() {
        refreshRenderer();
        if (!cdSupported) {
            showStatusText(R.string.ripcd_unsupported);
        } else if (!cdAvailable) {
            showStatusText(R.string.ripcd_unavailable);
        } else if ("LOADING".equals(cdStatus)) {
            showStatusText(R.string.ripcd_loading);
        } else if ("NOT_AUDIO".equals(cdStatus)) {
            showStatusText(R.string.ripcd_not_audio);
        } else if ("UNLOADED".equals(cdStatus)) {
            showStatusText(R.string.ripcd_unloaded);
        } else {
            errorText.setVisibility(View.VISIBLE);
            unsupportedText.setVisibility(View.GONE);
            gnLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads the control point and moves the listener registration to the selected server's
     * proxy; with no control point, no server, or remote action version 0, the old proxy is
     * unregistered and the field cleared.
     */
    private void refreshRenderer() {
        UpnpControlPoint controlPoint = OpenHomeStack.peekInstance().getControlPoint();
        if ((renderer = controlPoint) != null) {
            UpnpControlPoint.ServerDevice server = controlPoint.getSelectedServer();
            if (server != null && server.getRemoteActionVersion() > 0) {
                // The old proxy is unregistered before replacing it so this fragment is not left
                // listening on two proxies.
                if (actionProxy != null) {
                    actionProxy.removeListener(this);
                }
                actionProxy = server.getRemoteActionProxy();
                if (actionProxy != null) {
                    actionProxy.addListener(this);
                    // cdSupported is only updated when a proxy exists; otherwise it keeps its last
                    // value.
                    cdSupported = actionProxy.isSupportedAction(CdRemoteAction.class.getSimpleName());
                }
            } else {
                if (actionProxy != null) {
                    actionProxy.removeListener(this);
                }
                actionProxy = null;
            }
        } else {
            if (actionProxy != null) {
                actionProxy.removeListener(this);
            }
            actionProxy = null;
        }
    }

    /**
     * Sets and returns the release at selectedIndex, or null when there is no description, no
     * release list, or the index is outside it; e.g. index 1 of a two-release list gives the
     * second release, index 2 gives null.
     */
    private CdRipperClient.CdRelease findSelectedRelease() {
        if (cdDesc != null && selectedIndex >= 0 && cdDesc.getReleases() != null
            && selectedIndex < cdDesc.getReleases().size()) {
            selectedRelease = cdDesc.getReleases().get(selectedIndex);
        } else {
            selectedRelease = null;
        }
        return selectedRelease;
    }

    public CdDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new CdDetail Fragment.
     *
     * @return A new instance of fragment CdDetailFragment.
     */
    public static CdDetailFragment newInstance() {
        CdDetailFragment fragment = new CdDetailFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    private void ripItem(MediaItem item) {
        // -1 stands for the whole album when the item is not a track.
        int track = -1;
        if (item instanceof TrackItem) {
            // Track numbers on multi-disc sets carry the disc in the thousands (see buildTrack),
            // so modulo 1000 recovers the track on the disc, e.g. 2005 becomes 5.
            track = ((TrackItem) item).getTrackNumber() % 1000;
        }
        CdRipAsDialog ripAsDialog = CdRipAsDialog.newInstance(item.getParentId(), track);
        ripAsDialog.setTargetFragment(targetFragment, 0);
        ripAsDialog.show(getFragmentManager(), RIP_AS_DIALOG_TAG);
    }

    /**
     * Opens the play options dialog for a track; the choice comes back through applyAction.
     */
    private void showOptionsDialog(String title) {
        MediaSelectDialogFragment newFragment = MediaSelectDialogFragment.newInstance();

        Bundle args = new Bundle();
        args.putString("dlgTitle", title);
        newFragment.setArguments(args);
        newFragment.setTargetFragment(targetFragment, 0);
        newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Same dialog as showOptionsDialog with the playFromHere flag set; used when no player
     * renderer is selected.
     */
    private void showPlayFromHereDialog(String title) {
        MediaSelectDialogFragment newFragment = MediaSelectDialogFragment.newInstance();

        Bundle args = new Bundle();
        args.putString("dlgTitle", title);
        args.putBoolean("playFromHere", true);
        newFragment.setArguments(args);
        newFragment.setTargetFragment(targetFragment, 0);
        newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Starts ripping through the selected server's proxy, tagged as a CD import so the status
     * panel tracks it; the album title from the release metadata is passed to the action.
     */
    private void ripRelease(CdRipperClient.CdRelease release, int track, String format, boolean eject) {
        UpnpControlPoint.ServerDevice server = activity.getUpnpMediaManager().getSelectedServer();
        if (server != null && server.getRemoteActionVersion() > 0) {
            MediaRemoteActionProxy actionProxy = server.getRemoteActionProxy();
            if (actionProxy != null) {
                RemoteAction ripCd = new CdRipRemoteAction("RipCd",
                                                           release.getAlbum().getString("cdm.ALBUM"),
                                                           release, track, format, eject);
                ripCd.setActionSrc(RemoteAction.ActionSrc.IMPORT_CD);
                String result = actionProxy.startRemoteAction(ripCd);
                // The server refuses a second rip with the same action id; the user gets a short
                // toast instead of a new job.
                if (result != null && result.equals("Error actionId exists")) {
                    Toast.makeText(context, getString(R.string.ripcd_exists), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void selectPlaylistAlbum(PlayAction action, String playlistId) {
        Log.v(TAG, "selectionAlbumForPlaylist: " + action + " album: " + albumItem.getItemId());
        MediaSelectDialogFragment.albumOption = false;
    }

    /**
     * With no playlist id the selected track is queued on the player renderer using the chosen
     * action; with an id it is loaded into that playlist instead.
     */
    private void selectPlaylistTrack(PlayAction action, String playlistId) {
        TrackItem track = trackAdapter.getSelectedItem();
        Log.v(TAG, "selectionForPlaylist: " + action + " track: " + track.getItemId());
        if (playlistId == null) {
            UpnpControlPoint.RendererDevice player = renderer.getPlayerRenderer();
            // Without a player the user is offered the play-from-here dialog rather than queuing
            // the track.
            if (player == null) {
                Log.v(TAG, "No renderer selected..!");
                showPlayFromHereDialog(track.getParentId());
            } else {
                nowPlaying.loadItem(track, new PlayQueueInsertHandler(player, action));
                // Only actions that start playback switch the UI to the Now Playing tab.
                if (action == PlayAction.PLAYNOW || action == PlayAction.PLAYFROMHERE) {
                    activity.showNowPlayingTab();
                }
            }
        } else {
            nowPlaying.loadItem(track, new NowPlayingSearchQuery(playlistId));
        }
    }

    /**
     * Show the details of the album.
     *
     * @param title     the title of the album.
     * @param artist    the name of the album artist.
     * @param uri       the artwork uri for the album.
     */
    private void showAlbumDetails(String title, String artist, String uri) {
        albumNameView.setText(title);
        // Scrolling movement lets long album or artist names be scrolled inside their single view.
        albumNameView.setMovementMethod(ScrollingMovementMethod.getInstance());
        artistNameView.setText(artist);
        artistNameView.setMovementMethod(ScrollingMovementMethod.getInstance());
        Log.i(TAG, "loading " + uri);
        // Falls back to the default album drawable while loading or when the URI gives no image.
        ImageLoader.load(albumImage, uri, R.drawable.album);
    }

    /**
     * Wires the track list, its empty view and the album header; tracks must already exist because
     * the adapter is built on that list, which later updates change in place.
     */
    private void initViews(View top) {
        unsupportedText = top.findViewById(R.id.import_unsupported);
        gnLogo = top.findViewById(R.id.import_gn_logo);
        unsupportedText.setVisibility(View.GONE);
        gnLogo.setVisibility(View.GONE);

        trackList = (ListView) top.findViewById(R.id.mediaView_trackList);
        trackAdapter = new TrackListAdapter(top.getContext(), tracks,0);
        trackAdapter.setMoreClickListener(new TrackListAdapter.OnTrackMoreClickListener() {
            @Override
            public void onMoreClick(View view, int position) {
                Log.v(TAG, "Popup at position " + position);
                // The row is selected before the menu opens because showTrackMenu reads the
                // adapter's selected item.
                trackAdapter.moveSelection(trackList, position);
                showTrackMenu(view);
            }
        });
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                Log.v(TAG, "Select for position " + position);
                trackAdapter.moveSelection(trackList, position);
                showOptionsDialog(trackAdapter.getSelectedItem().getParentId());
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the album header added below, so long presses on it are consumed
                // without ripping.
                if (position == 0) {
                    return true;
                }
                Log.v(TAG, "Long click for position " + position);
                trackAdapter.moveSelection(trackList, position);
                TrackItem item = trackAdapter.getSelectedItem();
                ripItem(item);
                return true;
            }
        });
        // The empty view shows status and error text while the list has no tracks; its more and
        // play-all buttons are hidden on this screen.
        View empty = rootView.findViewById(R.id.mediaView_empty_view);
        errorText = (TextView) empty.findViewById(R.id.mediaView_error);
        empty.findViewById(R.id.mediaView_more).setVisibility(View.GONE);
        empty.findViewById(R.id.mediaView_playAll).setVisibility(View.GONE);
        trackList.setEmptyView(empty);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View albumDetails = inflater.inflate(R.layout.cd_album_detail_list_header, null);

        ImageView moreButton = (ImageView) albumDetails.findViewById(R.id.cd_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlbumMenu(view);
            }
        });

        Button ripCd = (Button) albumDetails.findViewById(R.id.cd_ripCd);
        ripCd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ripItem(albumItem);
            }
        });

        albumNameView = (TextView) albumDetails.findViewById(R.id.cd_albumName);
        artistNameView = (TextView) albumDetails.findViewById(R.id.cd_artistName);
        albumImage = (ImageView) albumDetails.findViewById(R.id.cd_albumImg);
        albumImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ripItem(albumItem);
                return true;
            }
        });
        // Added as a non-selectable header, so track rows start at list position 1.
        trackList.addHeaderView(albumDetails, null, false);

        trackList.setAdapter(trackAdapter);

        // The status panel shows progress only for actions tagged as CD imports.
        importStatus = new RemoteActionStatusPanel(top, null, activity,
                                                   R.id.import_progress);
        importStatus.setActionSource(RemoteAction.ActionSrc.IMPORT_CD);
    }

    /**
     * Album popup with only eject and alternatives visible; alternatives is enabled only when the
     * description holds more than one release.
     */
    private void showAlbumMenu(View view) {
        renderer.getSelectedServer();
        PopupMenu menu = new PopupMenu(context, view);
        menu.inflate(R.menu.media_item_context);

        menu.getMenu().removeItem(R.id.mediaitem_playMenu);
        menu.getMenu().removeItem(R.id.mediaitem_download);
        menu.getMenu().removeItem(R.id.mediaitem_delete);
        menu.getMenu().removeItem(R.id.mediaitem_edit);
        menu.getMenu().removeItem(R.id.mediaitem_addToPlaylist);
        menu.getMenu().removeItem(R.id.mediaitem_showMetadata);
        menu.getMenu().removeItem(R.id.mediaitem_rip);
        menu.getMenu().removeItem(R.id.mediaitem_showTrackdata);

        MenuItem item = menu.getMenu().findItem(R.id.mediaitem_eject);
        item.setVisible(true);

        item = menu.getMenu().findItem(R.id.mediaitem_alternatives);
        item.setVisible(true);
        if (cdDesc != null && cdDesc.getReleases() != null && cdDesc.getReleases().size() > 1) {
            item.setEnabled(true);
        } else {
            item.setEnabled(false);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mediaitem_alternatives: {
                        // The dialog gets the description and current index; the chosen index
                        // comes back through onAlternativeSelected.
                        CdAltsDialog altsDialog = CdAltsDialog.newInstance(cdDesc, selectedIndex);
                        altsDialog.setTargetFragment(targetFragment, 0);
                        altsDialog.show(getFragmentManager(), ALTS_DIALOG_TAG);
                    }
                    return true;
                    case R.id.mediaitem_eject:
                        ejectCd();
                        return true;
                }
                return false;
            }
        });
        // Kept so onDestroy can dismiss it if still open.
        popupMenu = menu;
        popupMenu.show();
    }

    /**
     * Track popup offering rip and show metadata; the selected item is captured when the menu
     * opens, so later selection changes do not alter what the actions use.
     */
    private void showTrackMenu(View view) {
        renderer.getSelectedServer();
        PopupMenu menu = new PopupMenu(context, view);
        TrackItem selected = trackAdapter.getSelectedItem();
        menu.inflate(R.menu.media_item_context);

        menu.getMenu().removeItem(R.id.mediaitem_playMenu);
        menu.getMenu().removeItem(R.id.mediaitem_download);
        menu.getMenu().removeItem(R.id.mediaitem_delete);
        menu.getMenu().removeItem(R.id.mediaitem_edit);
        menu.getMenu().removeItem(R.id.mediaitem_addToPlaylist);
        menu.getMenu().removeItem(R.id.mediaitem_showTrackdata);

        MenuItem item = menu.getMenu().findItem(R.id.mediaitem_rip);
        item.setTitle(R.string.mediaSelectDialog_ripTrack);
        item.setVisible(true);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mediaitem_rip:
                        ripItem(selected);
                        return true;
                    case R.id.mediaitem_showMetadata: {
                        // Metadata is shown by wrapping the track's DIDL string in a Channel for
                        // the now-playing info dialog.
                        String uri = ContentDirectoryProvider
                                .trackDidl(selected);
                        Channel channel = new Channel("", uri, 0);
                        NowPlayingInfoDialog dialog = NowPlayingInfoDialog.newInstance(null, channel);
                        dialog.show(getFragmentManager(), null);
                    }
                    return true;
                }
                return false;
            }
        });
        popupMenu = menu;
        popupMenu.show();
    }

    /**
     * Replaces the list's error text with the given status message; the logo is shown only when
     * the server's version is at least VERSION_SUPPORTS_IXDAVAN.
     */
    private void showStatusText(int resId) {
        errorText.setVisibility(View.GONE);
        unsupportedText.setVisibility(View.VISIBLE);
        if ((versionCode >= UsbResponse.VERSION_SUPPORTS_IXDAVAN)) {
            gnLogo.setVisibility(View.VISIBLE);
        }
        unsupportedText.setText(resId);
    }

    /**
     * Builds a playable WAV track item from release metadata; needs selectedRelease to be set.
     */
    private TrackItem buildTrack(CdRipperClient.CdMetadata track) {
        CdRipperClient.CdMetadata albumMetadata = selectedRelease.getAlbum();
        int trackNumber = track.getInt("cdm.TRACK_NUMBER");
        int numDiscs = albumMetadata.getInt("cdm.NUM_DISCS");
        int thisDisc = albumMetadata.getInt("cdm.DISC_NUMBER");
        // Any multi-disc set adds the disc number times 1000, e.g. track 5 of disc 2 becomes 2005,
        // keeping numbers unique across discs and in order.
        if (thisDisc > 1 || numDiscs > 1) {
            trackNumber += 1000 * thisDisc;
        }
        TrackItem prepItem = new TrackItem(track.getString("cdm.MEDIA_ID"),
                                           track.getString("cdm.TITLE"),
                                           albumMetadata.getString("cdm.ALBUM"),
                                           trackNumber,0, null,
                                           null);
        prepItem.addProperty(new Contributor("upnp:artist",
                                             track.getString("cdm.ARTIST")));
        prepItem.addProperty(new Contributor("upnp:artist",
                                             "AlbumArtist",
                                             albumMetadata.getString("cdm.ALBUM_ARTIST")));
        prepItem.addEntry(new AlbumArtUri(albumMetadata.getString("cdm.ALBUM_ART_URI"), null));
        int duration = track.getInt("cdm.DURATION");

        // 44.1 kHz 16-bit stereo PCM bytes for the duration in ms, plus the WAV header

        int size = (int) (176400L * duration / 1000) + 44;
        // 1411200 equals 44100 × 16 × 2, the bit rate of the same PCM format used for the size.
        MediaResource prepRes = new MediaResource(track.getString("cdm.MEDIA_URI"),
                                                  "http-get:*:audio/x-wav:*",
                                                  size,
                                                  duration,
                                                  1411200,
                                                  2,
                                                  44100,
                                                  16,
                                                  "");
        // Add it to the item.
        prepItem.addResource(prepRes);
        return prepItem;
    }

    @Override
    public void onPlaylistChosen(String chosen, MediaItem item) {
        // A null choice means the dialog was cancelled and nothing is added.
        if (chosen != null) {
            Log.d(TAG, "onPlaylistSelected: playlistId " + chosen);
            if (item instanceof AlbumItem) {
                selectPlaylistAlbum(PlayAction.ADDTOPLAYLIST, chosen);
            } else {
                selectPlaylistTrack(PlayAction.ADDTOPLAYLIST, chosen);
            }
        }
    }

    /**
     * Public entry point to clear and reload the CD data, also used after drive state changes.
     */
    public void refresh() {
        Log.v(TAG, "refresh");
        reloadCdData();
    }

    /**
     * Posted to the UI thread to rebuild the album header and track rows from selectedRelease;
     * does nothing when no release is selected.
     */
    private class ReleaseUpdater implements Runnable {
        CdRipperClient.CdRelease release;
        public ReleaseUpdater(CdRipperClient.CdRelease release) {
            Log.i(TAG, "Update: mSelectedRelease " + selectedIndex);
            this.release = release;
        }

        @Override
        public void run() {
            if (selectedRelease != null) {
                CdRipperClient.CdMetadata album = selectedRelease.getAlbum();
                albumItem = buildAlbumItem(album);
                // The album item's parent id is shown as the album name.
                showAlbumDetails(albumItem.getParentId(), albumItem.getArtistName(), albumItem.getFirstUri());

                tracks.clear();
                for (CdRipperClient.CdMetadata track : selectedRelease.getTracks()) {
                    tracks.add(buildTrack(track));
                }
                trackAdapter.notifyDataSetChanged();
                // Selects position 1, the first track below the header.
                trackAdapter.moveSelection(trackList, 1);
            }
        }
    }

    @Override
    public void onRipRequested(String disc, int track, boolean eject) {
        // The disc argument from the rip dialog is passed on as the format of the rip request,
        // using the release currently on screen.
        ripRelease(selectedRelease, track, disc, eject);
    }

    @Override
    public void onAlternativeSelected(int selected) {
        // Ignores a repeat of the current index and any index past the end of the release list.
        if (selectedIndex != selected && cdDesc != null && cdDesc.getReleases() != null && selected < cdDesc.getReleases().size()){
            selectedIndex = selected;
            selectedRelease = cdDesc.getReleases().get(selectedIndex);
            this.activity.runOnUiThread(new ReleaseUpdater(selectedRelease));
        }
    }

    @Override
    public void onOperationFinished(PlayAction action) {
        // EXTRA actions are left to the dialog; any other action is recorded and handed to the
        // album path.
        if (action != PlayAction.EXTRA) {
            selectedAction = action;
            selectPlaylistAlbum(action, null);
        }
    }

    @Override
    public void applyAction(final PlayAction action) {
        trackAdapter.getSelectedItem();
        selectedAction = action;
        selectPlaylistTrack(action, null);
    }

    @Override
    public void onActionsUpdated(List<RemoteAction> newActions, MediaRemoteActionProxy proxy) {

        Log.i(TAG, "onActionsUpdated");

        // Clear and addAll replace the list contents; the status panel gets the new actions with
        // the proxy's current progress responses.
        remoteActions.clear();
        remoteActions.addAll(newActions);
        List<RemoteResponse> responses = proxy.readProgress();
        if (importStatus != null) {
            importStatus.updateActions(newActions, responses);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated: " + this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
        // Assumes the host is MainActivity; a different activity would fail this cast.
        this.activity = (MainActivity)activity;
        targetFragment = this;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate: " + this + " saved " + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Availability flags start false, so the first UsbResponse always differs and triggers a
        // refresh.
        remoteActions = new CopyOnWriteArrayList<RemoteAction>();
        cdAvailable = false;
        cdAudio = false;
        // Restores the TOC and release index so a recreated fragment keeps the chosen alternative
        // for the same disc.
        if (savedInstanceState != null) {
            currentToc = savedInstanceState.getString(CD_CURRENT_KEY);
            selectedIndex = savedInstanceState.getInt(SELECTED_RELEASE_KEY);
            Log.i(TAG, "cdCurrent " + currentToc + " selected " + selectedIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.import_media_cd, container, false);
        Log.v(TAG, "**onCreateView** bundle " + savedInstanceState);
        // The primary now-playing loader receives tracks queued from this screen.
        nowPlaying = activity.getNowPlayingPrimary();
        // tracks is kept across view recreation and just emptied, so the adapter built in
        // initViews shares the same list object.
        if (tracks == null) {
            tracks = new ArrayList<>();
        } else {
            tracks.clear();
        }
        context = rootView.getContext();
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy: " + this);
        // Dismisses any open popup so it does not outlive the fragment.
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
     * UsbResponse reports drive state and version; ProgressResponse reports rip progress for the
     * status panel.
     */
    @Override
    public void onProgress(RemoteResponse response, MediaRemoteActionProxy proxy) {
        if (response instanceof UsbResponse) {
            UsbResponse usbResponse = (UsbResponse)response;
            versionCode = usbResponse.getVersionCode();
            // A refresh runs only when availability, audio type or status actually change, so
            // repeated identical reports do not refetch CD data.
            if (cdAvailable != usbResponse.isAnyCd() || cdAudio != usbResponse.isCdAudio()
                    || !cdStatus.equals(usbResponse.getCdStatus())) {
                cdAvailable = usbResponse.isAnyCd();
                cdAudio = usbResponse.isCdAudio();
                cdStatus = usbResponse.getCdStatus();
                // A non-audio or missing disc drops the description, and findSelectedRelease then
                // clears selectedRelease since cdDesc is null.
                if (!cdAudio) {
                    cdDesc = null;
                    findSelectedRelease();
                }
                Log.i(TAG, "cd available " + cdAvailable + " audio " + cdAudio + " cdStatus " + cdStatus);
                if (this.activity != null) {
                    // The refresh touches views, so it is posted to the UI thread.
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        } else if (response instanceof ProgressResponse) {
            ProgressResponse progress = (ProgressResponse) response;
            if (importStatus != null) {
                importStatus.updateResponse(progress);
            }
        }
    }

    @Override
    public void onInteraction(RemoteInteraction interaction, MediaRemoteActionProxy proxy) {

    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause: " + this);
        // Fills a fresh bundle through setSavedState so the superclass receives the current TOC
        // and index on pause too.
        setSavedState(new Bundle());
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume " + this);
        super.onResume();
        // Each resume re-registers with the current proxy through updateViewState and refetches
        // the CD data.
        reloadCdData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        setSavedState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart: " + this);
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop: " + this);
        // Stops listening while not visible; onResume registers again.
        if (actionProxy != null) {
            actionProxy.removeListener(this);
        }
        super.onStop();
    }
    @Override
    public void setSavedState(Bundle state) {
        // A null bundle is ignored.
        if (state == null) return;

        if (trackAdapter != null) {
            trackAdapter.getSelectedTrackNumber();
        }
        // Only the TOC and release index are saved; track rows are rebuilt from the server on
        // reload.
        state.putString(CD_CURRENT_KEY, currentToc);
        state.putInt(SELECTED_RELEASE_KEY, selectedIndex);
        Log.v(TAG, "Saving cdCurrent " + currentToc + " selected " + selectedIndex);
        super.setSavedState(state);
    }
}
