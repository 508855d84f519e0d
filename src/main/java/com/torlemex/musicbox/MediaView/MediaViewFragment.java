/*
 * Hosts the media browser: a server spinner fed by UPnP device add and remove callbacks, a type
 * spinner that picks the root child fragment, a grid/list toggle button, and breadcrumbs shown
 * once the child back stack holds entries. Picking a server goes through selectServerIndex and
 * selectServer to selectFragment, and picking a type goes straight to selectFragment; either one
 * replaces the root child, while searches and drill-downs are pushed on the child back stack above
 * it. While no real server is selected, a placeholder entry sits in the spinner and a waiting
 * status fragment is the root. After view creation, a stop or a search, inhibitSelection makes the
 * next real server selection only clear the flag instead of rebuilding the root. sortType,
 * savedSortType, listType and selectedUdn are written to the saved-state bundle so they survive
 * recreation.
 */
package com.torlemex.musicbox.MediaView;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.BreadCrumbsView;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.CustomDeviceSpinner;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.DeviceStatusFragment;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.DeviceListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.UpnpDevice;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;
import com.torlemex.musicbox.playlist.PlaylistManagerFragment;

import java.util.ArrayList;

public class MediaViewFragment extends ParentFragmentWrapper implements MediaViewControl, ChildStackListener, AdapterView.OnItemSelectedListener, DeviceListAdapter.OnFocusGainedListener, FragmentManager.OnBackStackChangedListener {
    private static final String TAG = "MediaViewFragment";
    /**
     * Filled in the order artist, album, playlist, genre, video, image, browse, so a spinner
     * position equals the selectFragment case 0–6 it opens; changing the order means changing
     * those cases too.
     */
    ArrayList<String> typeNames = new ArrayList<>();
    private MainActivity mainActivity;
    private CustomDeviceSpinner serverSpinner;
    private DeviceListAdapter serverAdapter;
    private ArrayList<DeviceInfo> serverList;
    private DeviceListener deviceListener;
    private UpnpControlPoint controlPoint;
    /**
     * Current type spinner position and root selection; -1 until a type is chosen or restored.
     */
    private int sortType;
    /**
     * The type the user chose, held while sortType is forced to 6 (browse) for a server without
     * search, and put back when a server that supports search is selected.
     */
    private int savedSortType;
    /**
     * Makes selectServer re-apply a server even when its udn equals selectedUdn; set in onStart
     * and when the remembered server reappears, cleared once the control point resolves the
     * device.
     */
    private boolean pendingRefresh;
    private BreadCrumbsView breadCrumbs;
    private ImageButton listTypeButton;
    private Spinner typeSpinner ;
    private ArrayAdapter<String> typeAdapter;
    private MediaViewControl.ListTypeListener listTypeListener;
    /**
     * Holds a LIST_TYPE_* value: 0 hidden, 1 grid, 2 list.
     */
    private int listType;
    /**
     * Tracks whether the placeholder header is in serverAdapter, so it is inserted at most once
     * and removeDummyDevice can return early.
     */
    private boolean dummyDeviceAdded;
    /**
     * When true, the next real server selection only clears this flag, so a spinner callback
     * caused by setup or setSelection doesn't pop the child stack and rebuild the root.
     */
    private boolean inhibitSelection;
    /**
     * Udn of the server last applied; set to "" while the placeholder is selected.
     */
    private String selectedUdn;

    public MediaViewFragment() {
        sortType = -1;
        savedSortType = -1;
        controlPoint = null;
        serverAdapter = null;
        serverList = null;
        deviceListener = null;
        pendingRefresh = true;
        breadCrumbs = null;
        listTypeButton = null;
        typeSpinner = null;
        listTypeListener = null;
        listType = 0;
        dummyDeviceAdded = false;
        inhibitSelection = true;

    }

    /**
     * Shows "Waiting for <udn>..." when the control point reports remembered server data,
     * otherwise "Searching...", selects that entry, and puts the waiting status fragment in place
     * through selectFragment(-1).
     */
    private void addDummyDevice() {
        if (dummyDeviceAdded) {
            Log.i(TAG, "addDummyDevice: already selected");
            return;
        }
        dummyDeviceAdded = true;
        String udn;
        String message;
        if (controlPoint != null && ((udn = controlPoint.getServerData()) != null)) {
            message = "Waiting for " + udn;
        } else {
            message = "Searching";
        }
        int pos = serverAdapter.indexOfOrInsert(message + "...");
        serverSpinner.setSelection(pos);
        popChildBackStack(true);
        selectFragment(-1, null);
    }

    private void applyMiniSpinnerWidth() {
        // getDimension returns pixels as a float; the value is cast to int for a fixed width that
        // leaves room for the breadcrumbs in the same row.
        float scale = getResources().getDimension(R.dimen.miniDeviceSpinnerWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( (int) scale, LinearLayout.LayoutParams.WRAP_CONTENT);
        serverSpinner.setLayoutParams(params);
    }

    /**
     * Strings are read on every call, but the list is filled only while it is empty, so a
     * recreated view doesn't append the seven names a second time.
     */
    private void populateTypeNames() {
        Resources res = getResources();
        String artist = res.getString(R.string.artist);
        String album = res.getString(R.string.album);
        String playlist = res.getString(R.string.playlist);
        String genre = res.getString(R.string.genre);
        String video = res.getString(R.string.video);
        String browse = res.getString(R.string.browse);
        String image = res.getString(R.string.image);
        if (typeNames.size() == 0) {
            typeNames.add(artist);
            typeNames.add(album);
            typeNames.add(playlist);
            typeNames.add(genre);
            typeNames.add(video);
            typeNames.add(image);
            typeNames.add(browse);
        }
    }

    /**
     * Maps 0–6 to a root child fragment; -1 shows the status fragment waiting and -2 shows it not
     * waiting. If a status fragment is already the child, only its waiting flag changes and the
     * method returns early, without touching breadcrumbs or the root. Any other value, such as 7
     * or -3, only logs and leaves the current root in place.
     */
    private void selectFragment(int selection, Bundle savedState) {
        Log.v(TAG, "selectFrag: " + selection);
        DialogHostFragment newFrag = null;
        String title = "";
        // The display type here only supplies the breadcrumb title, except where its value is
        // passed to newInstance.
        MediaGridFragment.DisplayType type;
        switch (selection) {
            case 0:
                type = MediaGridFragment.DisplayType.ARTIST;
                title = type.getPath();
                newFrag = MediaGridFragment.newInstance("", type.getValue(), "");
                Log.v(TAG, "Show artist list");
                break;
            case 1:
                type = MediaGridFragment.DisplayType.ALBUM;
                title = type.getPath();
                newFrag = MediaGridFragment.newInstance("", type.getValue(), "");
                Log.v(TAG, "Show album list");
                break;
            case 2:
                type = MediaGridFragment.DisplayType.PLAYLIST;
                title = type.getPath();
                // The playlist case builds a PlaylistManagerFragment rather than a grid; the type
                // only gives the title.
                newFrag = PlaylistManagerFragment.newInstanceForService("");
                Log.v(TAG, "Show playlists");
                break;
            case 3:
                type = MediaGridFragment.DisplayType.GENRE;
                title = type.getPath();
                newFrag = MediaGridFragment.newInstance("", type.getValue(), "");
                Log.v(TAG, "Show genre list");
                break;
            case 4:
                // Requires controlPoint to be set.
                if (controlPoint.getSelectedServer() != null && MusicBoxApplication.isVideoBrowseDevice(controlPoint.getSelectedServer().getModelName())) {
                    // Servers whose model name counts as a video-browse device get a BROWSE_VIDEO
                    // grid with the "Mo" argument. Other servers get the BROWSE title but the
                    // VIDEO display value.
                    type = MediaGridFragment.DisplayType.BROWSE_VIDEO;
                    title = type.getPath();
                    newFrag = MediaGridFragment.newInstance("", type.getValue(), "Mo");
                } else {
                    type = MediaGridFragment.DisplayType.BROWSE;
                    title = type.getPath();
                    newFrag = MediaGridFragment.newInstance("", MediaGridFragment.DisplayType.VIDEO.getValue(), "");
                    Log.v(TAG, "Show video list");
                }
                break;
            case 5:
                type = MediaGridFragment.DisplayType.BROWSE_IMAGE;
                title = type.getPath();
                newFrag = MediaGridFragment.newInstance("", type.getValue(), "Im");
                Log.v(TAG, "Show browse-image list");
                break;
            case 6:
                type = MediaGridFragment.DisplayType.BROWSE;
                title = type.getPath();
                newFrag = MediaGridFragment.newInstance("", type.getValue(), "0");
                Log.v(TAG, "Show browse list");
                break;
            case -1:
            case -2: {
                Fragment current = getChildFragment();
                DeviceStatusFragment hostFrag;
                boolean newHost = false;
                if (current instanceof DeviceStatusFragment) {
                    hostFrag = (DeviceStatusFragment) current;
                } else {
                    hostFrag = DeviceStatusFragment.newDeviceInstance();
                    newHost = true;
                }
                if (selection == -1) {
                    hostFrag.setWaiting(true);
                } else {
                    hostFrag.setWaiting(false);
                }
                // A reused status fragment is already showing, so nothing below is needed.
                if (newHost == false) {
                    return;
                }
                newFrag = hostFrag;
                title = "wait";
                break;
            }
        }
        if (newFrag == null) {
            Log.v(TAG, "selectFrag couldn't match " + selection);
        } else {
            // The button stays hidden until the new child calls setListType.
            listTypeButton.setVisibility(View.GONE);
            breadCrumbs.setTitles(title, title);
            setChildFragment(newFrag, "root", false);
        }
    }

    /**
     * Re-applies the server only when pendingRefresh is set or the udn differs. Leaving a server
     * clears the saved search scroll state. Example: the user is on album (1) and picks a server
     * without search, so savedSortType becomes 1 and sortType becomes 6; picking a server with
     * search later brings sortType back to 1. Whether or not anything changed, the root is rebuilt
     * from sortType at the end.
     */
    private void selectServer(String udn, String server) {
        if (pendingRefresh || udn.equals(selectedUdn) == false) {
            if (udn.equals(selectedUdn) == false) {
                clearSavedSearchState();
            }
            controlPoint.setServer(udn, server);
            UpnpDevice dev = controlPoint.getServer(udn);
            // If the control point can't resolve the udn, selectedUdn and pendingRefresh keep
            // their old values, so the next call tries again.
            if (dev != null) {
                selectedUdn = udn;
                pendingRefresh = false;
                boolean local = dev.isLocal();
                if (local) {
                    Log.v(TAG, "Local server");
                } else {
                    Log.v(TAG, "Remote server");
                }
                if (dev.supportsSearch() || dev.isRemoteOnly()) {
                    if (savedSortType != sortType) {
                        // sortType is assigned before setSelection so that SortTypeListener finds
                        // the values equal and neither rebuilds the root nor overwrites
                        // savedSortType with 6.
                        sortType = savedSortType;
                        typeSpinner.setSelection(sortType);
                    }
                } else if (sortType != 6) {
                    savedSortType = sortType;
                    sortType = 6; // browse
                    typeSpinner.setSelection(sortType);
                }
            }
        }
        selectFragment(sortType, getSavedState());
    }

    /**
     * A placeholder selection only records an empty udn and clears inhibitSelection. For a real
     * device the placeholder is removed first; positions then shift down by one, so the device is
     * selected again at its new index in serverList, the list backing the adapter. Then either the
     * inhibit flag is used up or the child stack is popped and the server applied, with info.name
     * passed as the udn and info.location as the server.
     */
    private void selectServerIndex(int index) {
        Log.v(TAG, "Selected server index: " + index);
        DeviceListAdapter adapter = (DeviceListAdapter)serverSpinner.getAdapter();
        DeviceInfo info = adapter.getItem(index);
        if (info.isDummy()) {
            selectedUdn = "";
            inhibitSelection = false;
            return;
        }
        boolean deviceRemoved = removeDummyDevice();
        if (deviceRemoved) {
            int position = serverList.indexOf(info);
            serverSpinner.setSelection(position);
        }
        Log.i(TAG, "selectindex: inhibit " + inhibitSelection);
        if (inhibitSelection) {
            inhibitSelection = false;
        } else {
            popChildBackStack(false);
            selectServer(info.name, info.location);
        }
    }

    /**
     * Falls back to the placeholder when the control point says hasMultipleServers is false or has
     * no selected server. Otherwise it finds the adapter entry whose name equals the selected udn.
     */
    private void restoreServerSelection() {
        UpnpDevice selected = controlPoint.getSelectedServer();
        if (controlPoint.hasMultipleServers() == false || selected == null) {
            addDummyDevice();
            return;
        }
        String udn = selected.getUdn();
        if (udn != null) {
            Log.v(TAG, "SelectedServer: " + udn);
            for (int i = 0; i < serverAdapter.getCount(); ++i) {
                DeviceInfo info = serverAdapter.getItem(i);
                if (udn.equals(info.name)) {
                    // Removing the placeholder header moves later entries up one place; for
                    // example, a match found at 2 ends up at 1.
                    if (removeDummyDevice()) {
                        --i;
                    }
                    int position = i;
                    int current = serverSpinner.getSelectedItemPosition();
                    // setSelection at the current position fires no selection callback, so the
                    // selection is applied directly instead.
                    if (current == position) {
                        selectServerIndex(position);
                    } else {
                        serverSpinner.setSelection(position);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns whether the adapter actually removed a header; the flag is cleared either way.
     */
    private boolean removeDummyDevice() {
        if (dummyDeviceAdded == false) {
            Log.i(TAG, "removeDummyDevice: not present");
            return false;
        }
        boolean removed = serverAdapter.removeHeader();
        dummyDeviceAdded = false;
        return removed;
    }

    /**
     * Drops the search list's selected item and scroll position, so a new server or type doesn't
     * reopen at the previous list's position.
     */
    private void clearSavedSearchState() {
        Bundle savedState;
        if ((savedState = getSavedState()) != null) {
            if (savedState.containsKey("MediaSearchList_selected")) {
                savedState.remove("MediaSearchList_selected");
            }
            if (savedState.containsKey("MediaSearchList_visibleIndex")) {
                savedState.remove("MediaSearchList_visibleIndex");
            }
            if (savedState.containsKey("MediaSearchList_visibleTop")) {
                savedState.remove("MediaSearchList_visibleTop");
            }
        }
    }

    private void applyFlexibleSpinnerWidth() {
        // Width 0 with weight 1 lets the spinner take the row's free space while at the root.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        serverSpinner.setLayoutParams(params);
    }

    private void applyWrapSpinnerWidth() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        serverSpinner.setLayoutParams(params);
    }

    /**
     * With an empty child stack: wide spinner, no breadcrumbs, and the type spinner shown unless
     * in simple mode. With stacked children: no type spinner, breadcrumbs shown, and a fixed
     * narrow spinner. Runs from initView and on every back stack change.
     */
    private void updateLayoutForStack(View v) {
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            applyFlexibleSpinnerWidth();
            v.findViewById(R.id.media_view_breadcrumbs).setVisibility(View.GONE);
            if (MusicBoxApplication.isSimpleMode() == false) {
                v.findViewById(R.id.media_view_type).setVisibility(View.VISIBLE);
            }
        } else {
            v.findViewById(R.id.media_view_type).setVisibility(View.GONE);
            v.findViewById(R.id.media_view_breadcrumbs).setVisibility(View.VISIBLE);
            applyMiniSpinnerWidth();
        }
    }

    private void initView(View v) {
        Fragment frag = getChildFragment();
        Log.i(TAG, "initView: childFrag " + frag);
        // If a restored content child (not the status fragment) is present, the spinner's first
        // selection must not replace it.
        if (frag != null && (frag instanceof DeviceStatusFragment) == false) {
            inhibitSelection = true;
        } else {
            inhibitSelection = false;
        }
        serverSpinner = (CustomDeviceSpinner)v.findViewById(R.id.media_view_server_spinner);
        serverSpinner.setSpinnerEventsListener(this);
        // Each view gets a fresh list and adapter; onStart fills them.
        serverList = new ArrayList<>();
        serverAdapter = new DeviceListAdapter(mainActivity, serverList);
        serverAdapter.setSelectionListener(this);
        serverSpinner.setAdapter(serverAdapter);
        serverSpinner.setOnItemSelectedListener(this);
        // INVISIBLE rather than GONE keeps the spinner's space in the row.
        if (MusicBoxApplication.isSimpleMode()) {
            serverSpinner.setVisibility(View.INVISIBLE);
        }
        typeSpinner = (Spinner)v.findViewById(R.id.media_view_type);
        if (MusicBoxApplication.isSimpleMode()) {
            typeSpinner.setVisibility(View.GONE);
            // Simple mode fixes the type to album, with no type spinner and no type names.
            sortType = 1; // album
            savedSortType = 1;
        } else {
            SortTypeListener l = new SortTypeListener();
            typeSpinner.setOnItemSelectedListener(l);

            populateTypeNames();
        }
        listTypeButton = (ImageButton)v.findViewById(R.id.media_view_list_type);
        listTypeButton.setVisibility(View.GONE);
        listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
        listTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "ListType pressed");
                // Toggles between grid (1) and list (2), and the icon follows the new mode. With
                // listType 0, the value stays the same but the listener is still told.
                if (listType == 1) { // to list mode
                    listType = 2;
                    listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
                } else if (listType == 2) { // to grid mode
                    listType = 1;
                    listTypeButton.setImageResource(R.drawable.ic_action_view_as_grid);
                }
                if (listTypeListener != null) {
                    listTypeListener.onListTypeChanged(listType);
                }
            }
        });

        // The adapter shows typeNames directly, so in simple mode it holds whatever the list
        // already contains.
        typeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.styled_spinner_item, typeNames);
        typeAdapter.setDropDownViewResource(R.layout.styled_spinner_item);
        typeSpinner.setAdapter(typeAdapter);
        // With no sortType yet the spinner starts on album (1). Since sortType is still -1,
        // SortTypeListener's first callback sees a difference and builds the album root.
        typeSpinner.setSelection(sortType >= 0 ? sortType : 1);
        Log.i(TAG, "MediaViewFragment::initialiseView() -- mActivity.getAutoMediaBrowse()=" + mainActivity.isMediaBrowseAuto());
        updateLayoutForStack(v);
    }

    public static MediaViewFragment newInstance() {
        MediaViewFragment fragment = new MediaViewFragment();
        Log.v(TAG, "Constructor: " + fragment);
        return fragment;
    }

    public void search(String searchText) {
        // Before the first layout the spinners' first selections are still to come: they are taken
        // as made here, the root built under the results, so that they don't replace them.
        if (inhibitSelection == false && dummyDeviceAdded == false && serverSpinner.isLaidOut() == false) {
            inhibitSelection = true;
            if (sortType < 0) {
                // With no type chosen yet, album becomes both the current and the remembered type.
                sortType = savedSortType = 1;
            }
            selectFragment(sortType, null);
        }
        popChildBackStack(false);
        MediaSearchFragment frag = MediaSearchFragment.newInstance("", searchText);
        Log.v(TAG, "Search: " + searchText);
        String title = mainActivity.getString(R.string.search);
        // For example "abc" gives the search string followed by 'abc'; empty text gives the plain
        // search title.
        if (searchText.isEmpty() == false) {
            title += " '" + searchText + "'";
        }
        addChildFragmentToBackStack(frag, title);
    }

    public void restoreState(Bundle state) {
        // A null or empty bundle leaves the current values; missing keys give 0, 1 and 1.
        if (state != null && state.isEmpty() == false) {
            listType = state.getInt("MediaView_ListType", 0);
            sortType = state.getInt("MediaView_SortType", 1);
            savedSortType = state.getInt("MediaView_SavedSortType", 1);
            Log.v(TAG, "Restoring state: " + sortType);
        }
    }

    @Override
    public void onChildStackGrown() {
        // Only while children are stacked; at the root updateLayoutForStack chooses the width.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            applyWrapSpinnerWidth();
        }
    }

    @Override
    public void onChildStackChanged() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            applyMiniSpinnerWidth();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode "+requestCode);
        Fragment frag = getChildFragment();
        // Results go only to a current child of one of these three types; any other child never
        // sees them.
        if (frag != null && (frag instanceof MetadataEditFragment ||
                             frag instanceof MediaGridFragment ||
                             frag instanceof MediaArtistDetailFragment)) {
            frag.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
        // The cast requires the host activity to be a MainActivity, or it throws
        // ClassCastException.
        mainActivity = (MainActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            try {
                Fragment currentFrag = getChildFragment();
                Log.i(TAG, "currentFrag " + currentFrag);
                if (currentFrag instanceof DialogHostFragment) {
                    handled = ((DialogHostFragment)currentFrag).onBackPressed();
                }
                if (handled == false) {
                    listTypeButton.setVisibility(View.GONE);
                    getChildFragmentManager().popBackStack();
                    handled = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return handled;
    }

    @Override
    public void onBackStackChanged() {
        Log.i(TAG, "backStackChanged");
        View v = getView();
        updateLayoutForStack(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the view exists, so initView and the type spinner use the restored
        // sortType.
        restoreState(savedInstanceState);
        Log.v(TAG, "::onCreate():: " +   sortType + " Bundle: " + savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.media_view, container, false);
        // Added for each created view and removed in onDestroyView, so registrations stay paired.
        getChildFragmentManager().addOnBackStackChangedListener(this);
        breadCrumbs = (BreadCrumbsView)v.findViewById(R.id.media_view_breadcrumbs);
        breadCrumbs.setFragment(this);

        Log.v(TAG, "::onCreateView():: " +   sortType + " Bundle: " + savedInstanceState);
        if (savedInstanceState == null) {
            getArguments();
        }
        controlPoint = mainActivity.getUpnpMediaManager();
        // Device callbacks post to the UI thread because they change the spinner and adapter.
        deviceListener = new DeviceListener() {
            @Override
            public void deviceRemoved(UpnpDevice info) {
                final String udn = info.getUdn();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < serverAdapter.getCount(); ++i) {
                            DeviceInfo device = serverAdapter.getItem(i);
                            // Matches by udn. If the removed entry came before the selection, the
                            // selection moves back one to stay on the same device; for example,
                            // with 3 selected, removing 1 selects 2. Losing the selected entry, or
                            // every entry, brings back the placeholder.
                            if (udn.equals(device.name)) {
                                Log.i(TAG, "Removing server " + device.location);
                                int selected = serverSpinner.getSelectedItemPosition();
                                serverAdapter.remove(device);
                                if (selected > i) {
                                    serverSpinner.setSelection(selected - 1);
                                }
                                if (selected == i || serverAdapter.getCount() == 0) {
                                    addDummyDevice();
                                }
                                break;
                            }
                        }
                    }
                });
            }
            @Override
            public void deviceAdded(final UpnpDevice info) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Adding server " + info.getFriendlyName());
                        int currentSelected = serverSpinner.getSelectedItemPosition();
                        // addDeviceOrdered returns the insert position. An insert at or before the
                        // selection pushes the selected device down one, so with 2 selected and an
                        // insert at 0, 3 is selected.
                        int spinnerPos = serverAdapter.addDeviceOrdered(new DeviceInfo((ServerDevice)info));
                        if (spinnerPos <= currentSelected) {
                            serverSpinner.setSelection(currentSelected + 1);
                        }
                        if (controlPoint != null && controlPoint.getServerUdn() != null) {
                            // The remembered server coming back forces a re-apply and restores its
                            // selection.
                            if (controlPoint.getServerUdn().equals(info.getUdn())) {
                                pendingRefresh = true;
                                restoreServerSelection();
                            }
                        }
                    }
                });
            }
        };
        // Runs after the listener exists; the saved bundle is then handed on through
        // setSavedState, which first writes this fragment's own keys into it.
        initView(v);
        if (savedInstanceState != null) {
            setSavedState(savedInstanceState);
        }
        return v;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Destroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "++onDestroyView++");
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Callbacks that carry no item view are ignored.
        if (view == null) {
            return;
        }
        Log.v(TAG, "ItemSelected: " + position);
        selectServerIndex(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This fragment's keys are written into outState before the superclass saves it.
        setSavedState(outState);
        super.onSaveInstanceState(outState);
        Log.v(TAG, "::onSaveInstanceState()::");
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        // The adapter is rebuilt from the devices returned on registration, each added in order.
        // The re-apply flag is then forced and the remembered server or the placeholder is
        // selected.
        serverAdapter.clear();
        for (ServerDevice dev : controlPoint.addServerListener(deviceListener)) {
            Log.v(TAG, "Adding legacy server: " + dev.getFriendlyName());
            serverAdapter.addDeviceOrdered(new DeviceInfo(dev));
        }
        pendingRefresh = true;
        restoreServerSelection();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        if (controlPoint != null) {
            controlPoint.removeServerListener(deviceListener);
        }
        // Prepares for the next onStart: the first selection after restart is consumed, and the
        // flag matches the adapter that onStart clears.
        inhibitSelection = true;
        dummyDeviceAdded = false;
    }

    @Override
    public void addChildFragmentToBackStack(Fragment frag, String title) {
        if (frag != null) {
            // A pushed child starts with the toggle hidden and can show it through setListType.
            listTypeButton.setVisibility(View.GONE);
        }
        super.addChildFragmentToBackStack(frag, title);
    }

    @Override
    public void setSavedState(Bundle state) {
        // Overwrites this fragment's keys with the current fields, then passes the bundle on to
        // the superclass.
        if (state == null) {return;}
        if (state.containsKey("MediaView_ListType")) {
            state.remove("MediaView_ListType");
        }
        state.putInt("MediaView_ListType", listType);
        if (state.containsKey("MediaView_SortType")) {
            state.remove("MediaView_SortType");
        }
        state.putInt("MediaView_SortType", sortType);
        state.putInt("MediaView_SavedSortType", savedSortType);
        if (state.containsKey("MediaView_SelectedUdn")) {
            state.remove("MediaView_SelectedUdn");
        }
        state.putString("MediaView_SelectedUdn", selectedUdn);
        super.setSavedState(state);
    }

    @Override
    public int getChildFragmentId() {
        return R.id.media_view_subfragment;
    }

    @Override
    public void setListType(int type) {
        // 0 hides the button; 1 shows the grid icon and 2 the list icon; any other value shows the
        // button with its current icon. The listener is not called here, only on a button press.
        if (type == 0) {
            listTypeButton.setVisibility(View.GONE);
        } else {
            if (type == 1) { // grid
                listTypeButton.setImageResource(R.drawable.ic_action_view_as_grid);
            } else if (type == 2) { // list
                listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
            }
            listTypeButton.setVisibility(View.VISIBLE);
        }
        listType = type;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onFocusGained() {
        // Registered on the server adapter; asks the control point to refresh its server list.
        if (controlPoint != null) {
            controlPoint.refreshServerList();
        }
    }

    @Override
    public int getListType() {
        return this.listType;
    }

    @Override
    public void setListTypeListener(ListTypeListener listener) {
        this.listTypeListener = listener;
    }

    /**
     * Acts only when the position differs from sortType, so code that sets sortType before calling
     * setSelection is ignored here. A user choice becomes both sortType and savedSortType, clears
     * the saved search position and rebuilds the root without saved state.
     */
    private class SortTypeListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.i(TAG, "selected sortType " + sortType + " position " +position);
            if (sortType != position) {
                sortType = position;
                savedSortType = sortType;
                clearSavedSearchState();
                selectFragment(sortType, null);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }
}
