/*
 * Hosts a YouTube browsing screen: a bar with a renderer spinner, username label, list-type button
 * and breadcrumbs sits above a child slot that shows the YouTube grid, a search, or a device
 * status page. onStart fills the spinner from the UPnP control point, and a DeviceListener keeps
 * it current by posting its changes to the UI thread. A spinner pick flows through onItemSelected,
 * selectRendererAt and selectRenderer to controlPoint.setPlayer. A placeholder entry stands in
 * while no renderer matches, and the inhibitSelection and forceSelect flags decide whether a
 * selection is consumed or forced. onAttach must run before onCreateView, because view setup reads
 * the cached activity and its control point.
 */
package com.torlemex.musicbox.externalServices.YouTube;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.BreadCrumbsView;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.ChildStackListener;
import com.torlemex.musicbox.MediaView.MediaGridFragment;
import com.torlemex.musicbox.MediaView.MediaSearchFragment;
import com.torlemex.musicbox.MediaView.MediaViewControl;
import com.torlemex.musicbox.MediaView.MediaViewControl.ListTypeListener;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.CustomDeviceSpinner;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.DeviceStatusFragment;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.DeviceListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.UpnpDevice;
import com.torlemex.musicbox.externalServices.LogoutUserDialog;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;

import java.util.ArrayList;

/**
 * Implements the media-view, child-stack, logout, spinner, focus and back-stack callbacks so one
 * object drives both the bar and the child slot.
 */
public class YouTubeViewFragment extends ParentFragmentWrapper implements MediaViewControl,
        ChildStackListener, LogoutUserDialog.LogoutListener,
        AdapterView.OnItemSelectedListener,
        DeviceListAdapter.OnFocusGainedListener,
        FragmentManager.OnBackStackChangedListener {

    private static final String TAG = "YouTubeViewFragment";

    private MainActivity activity;
    /**
     * UDN of the renderer last accepted by selectRenderer, or "" once the placeholder is picked; a
     * pick with a different UDN clears the saved list position.
     */
    private String selectedUdn;
    private UpnpControlPoint controlPoint = null;
    private CustomDeviceSpinner rendererSpinner;
    private DeviceListAdapter rendererAdapter = null;
    private ArrayList<DeviceInfo> renderers = null;
    private DeviceListener deviceListener = null;
    /**
     * When true, selectRenderer calls setPlayer even if the UDN equals selectedUdn; it is set in
     * onStart and when the current player's device reappears, and cleared once the control point
     * resolves the renderer.
     */
    private boolean forceSelect = true;
    private BreadCrumbsView breadCrumbs = null;
    private ImageButton listTypeButton = null;
    private ListTypeListener listTypeCallback = null;
    /**
     * 0 hides the toggle and username (see setListType), while 1 and 2 are the two states the
     * button swaps; the value is saved under "MediaView_ListType".
     */
    private int listType = 0;
    /**
     * Guards addDummyDevice and removeDummyDevice so each acts once; onStop resets it because
     * onStart clears the adapter anyway.
     */
    private boolean dummyDeviceAdded = false;
    /**
     * When true, the next non-placeholder spinner selection is consumed without popping the child
     * stack or switching renderer.
     */
    private boolean inhibitSelection = false;

    private TextView usernameView;
    /**
     * Set in onAttach and passed as the logout dialog's target fragment from inside the click
     * listener, where "this" would be the listener.
     */
    private YouTubeViewFragment selfFragment;
    private String username = null;
    /**
     * Becomes true once the YouTube grid has been shown; onStart then skips re-showing it, and
     * addDummyDevice no longer inserts a placeholder.
     */
    private boolean usedLocal = false;

    /**
     * The flag is set even when usedLocal is true and nothing is inserted, so a later
     * removeDummyDevice still asks the adapter to remove its header.
     */
    private void addDummyDevice() {
        if (dummyDeviceAdded) {
            Log.i(TAG, "addDummyDevice: already selected");
            return;
        }
        dummyDeviceAdded = true;

        // Show a placeholder entry while no renderer is selected
        if (!usedLocal) {
            // Shows "Searching..." unless the control point reports a player name, in which case
            // it shows "Waiting for <name>...".
            String msg = "Searching";
            if (controlPoint != null) {
                String name = controlPoint.getPlayerData();
                if (name != null) {
                    msg = "Waiting for " + name;
                }
            }
            msg += "...";
            // The placeholder's position is selected, then the child stack is popped and the
            // status page is shown in waiting mode (-1).
            int position = rendererAdapter.indexOfOrInsert(msg);
            rendererSpinner.setSelection(position);
            popChildBackStack(true);
            selectFragment(-1, null);
        }
    }

    /**
     * Gives the spinner a fixed width from a dimension resource, used while the child stack is
     * non-empty so the breadcrumbs get room; the int cast drops the fraction, e.g. 120.7 becomes
     * 120.
     */
    private void applyMiniSpinnerLayout() {
        float width = getResources().getDimension(R.dimen.miniDeviceSpinnerWidth);
        int minWidth = (int) width;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(minWidth, WRAP_CONTENT);
        rendererSpinner.setLayoutParams(layoutParams);
    }

    /**
     * Returns the spinner to its natural width, used by onChildStackGrown.
     */
    private void restoreSpinnerWrapLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rendererSpinner.setLayoutParams(layoutParams);
    }

    /**
     * Wires the freshly inflated views; it must run after breadCrumbs is assigned, because its
     * last step sets the breadcrumb visibility.
     */
    private void initViews(View view) {
        // Skip the next spinner selection while a child fragment other than the status one is shown
        Fragment childFrag = getChildFragment();
        Log.i(TAG, "initView: childFrag " + childFrag);
        // A restored content child (not the status page) sets inhibitSelection, so the spinner's
        // first selection does not pop the child stack over it.
        if (childFrag == null || childFrag instanceof DeviceStatusFragment) {
            inhibitSelection = false;
        } else {
            inhibitSelection = true;
        }
        rendererSpinner = (CustomDeviceSpinner) view.findViewById(R.id.youtube_view_renderer_spinner);
        rendererSpinner.setSpinnerEventsListener(this);
        // The adapter is built over this list, and selectRendererAt looks up indices in it
        // directly.
        renderers = new ArrayList<DeviceInfo>();
        rendererAdapter = new DeviceListAdapter(activity, renderers);
        rendererAdapter.setSelectionListener(this);
        rendererSpinner.setAdapter(rendererAdapter);
        rendererSpinner.setOnItemSelectedListener(this);

        usernameView = (TextView) view.findViewById(R.id.youtube_view_username);
        usernameView.setText(username);
        // Tapping the username opens the logout dialog; its answer arrives in onLogoutConfirmed.
        usernameView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogoutUserDialog dialog = LogoutUserDialog.newInstance(
                        "YouTube", username);
                dialog.setTargetFragment(selfFragment, 0);
                dialog.show(getFragmentManager(), null);
            }
        });

        listTypeButton = (ImageButton) view.findViewById(R.id.youtube_view_list_type);
        // The button stays hidden until setListType receives a non-zero type.
        listTypeButton.setVisibility(View.INVISIBLE);
        listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
        listTypeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v(TAG, "ListType pressed");
                // Swaps 1 and 2 and sets the matching icon, e.g. 1 becomes 2 with the list icon;
                // at 0 nothing changes, but the callback still fires with 0.
                if (listType == 1) {
                    listType = 2;
                    listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
                } else if (listType == 2) {
                    listType = 1;
                    listTypeButton.setImageResource(R.drawable.ic_action_view_as_grid);
                }
                if (listTypeCallback != null) {
                    listTypeCallback.onListTypeChanged(listType);
                }
            }
        });
        updateBreadCrumbsVisibility(view);
    }

    /**
     * Returns true only if the flag was set and the adapter reports the header removed; callers
     * then shift their index down by one.
     */
    private boolean removeDummyDevice() {
        if (!dummyDeviceAdded) {
            Log.i(TAG, "removeDummyDevice: not present");
            return false;
        }
        boolean wasPresent = rendererAdapter.removeHeader();
        dummyDeviceAdded = false;
        return wasPresent;
    }

    /**
     * Drops the search-list selection and scroll keys from the saved bundle so they are not
     * carried over to another renderer; a missing bundle or key is ignored.
     */
    private void clearSavedSelection() {
        Bundle savedState = getSavedState();
        if (savedState != null) {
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


    /**
     * 4 shows the YouTube grid and refreshes the username, -1 and -2 show the status page in
     * waiting or non-waiting mode, and any other value logs and returns.
     */
    private void selectFragment(int which, Bundle args) {
        Log.v(TAG, "selectFrag: " + which);
        DialogHostFragment currentFrag;
        String title;
        switch (which) {
            case 4:
                usernameView.setText(username);
                title = "YouTube";
                currentFrag = MediaGridFragment.newInstance("youtube",
                        MediaGridFragment.DisplayType.BROWSE.getValue(), "");
                Log.v(TAG, "Show YouTube list");
                break;
            case -2:
            case -1:
                DeviceStatusFragment statusFrag = null;
                Fragment foundFragment = getChildFragment();
                // An existing status child is reused: only its waiting flag changes, and the
                // method returns before the fragment is re-added or the bar is touched.
                boolean statusReused = (foundFragment instanceof DeviceStatusFragment);
                if (!statusReused) {
                    statusFrag = DeviceStatusFragment.newDeviceInstance();
                } else {
                    statusFrag = (DeviceStatusFragment) foundFragment;
                }
                if (which == -1) {
                    statusFrag.setWaiting(true);
                } else {
                    statusFrag.setWaiting(false);
                }
                if (statusReused) {
                    return;
                }
                currentFrag = statusFrag;
                title = "wait";
                break;
            default:
                title = "";
                currentFrag = null;
                break;
        }
        if (currentFrag == null) {
            Log.v(TAG, "selectFrag couldn't match " + which);
            return;
        }
        // New root fragments hide the toggle and username and set both breadcrumb titles to the
        // same text before the child is installed.
        listTypeButton.setVisibility(View.INVISIBLE);
        usernameView.setVisibility(View.INVISIBLE);
        breadCrumbs.setTitles(title, title);
        setChildFragment(currentFrag, "root", false);
    }

    /**
     * DeviceInfo.name carries the UDN here (deviceRemoved compares it against getUdn). For
     * example, with selectedUdn "A" and forceSelect false, picking "A" does nothing, while picking
     * "B" clears the saved list keys and calls setPlayer.
     */
    private void selectRenderer(String udn, String name) {
        Log.i(TAG, "force " + forceSelect + " udn " + udn + " selected " + selectedUdn);
        if (forceSelect || !udn.equals(selectedUdn)) {
            if (!udn.equals(selectedUdn)) {
                // Only clear list on spinner change
                clearSavedSelection();
            }
            controlPoint.setPlayer(udn, name);
            // The pick is committed only if the control point now knows the renderer, so a failed
            // lookup leaves forceSelect set and is retried on the next selection.
            if (controlPoint.getRenderer(udn) != null) {
                selectedUdn = udn;
                forceSelect = false;
            }
        }
    }

    /**
     * Picking the placeholder clears selectedUdn and any inhibition. For a real device, the
     * placeholder is removed and the device is reselected at its shifted index: a device at 2
     * behind a header at 0 moves to 1.
     */
    private void selectRendererAt(int index) {
        Log.v(TAG, "Selected renderer index: " + index);
        DeviceListAdapter adapter = (DeviceListAdapter) rendererSpinner.getAdapter();
        DeviceInfo item = adapter.getItem(index);
        if (item.isDummy()) {
            // Header entry selected
            selectedUdn = "";
            inhibitSelection = false;
            return;
        }
        if (removeDummyDevice()) {
            rendererSpinner.setSelection(renderers.indexOf(item));
        }
        Log.i(TAG, "selectindex: inhibit " + inhibitSelection);
        // An inhibited selection is consumed once, leaving the current child and the renderer
        // unchanged.
        if (inhibitSelection) {
            inhibitSelection = false;
            return;
        }
        popChildBackStack(false);
        selectRenderer(item.name, item.location);
    }

    /**
     * Points the spinner at the control point's current player when there are several renderers;
     * otherwise it falls back to the placeholder.
     */
    private void syncSelectedRenderer() {
        UpnpDevice item = controlPoint.getPlayerRenderer();
        Log.v(TAG, "SelectedRenderer: " + item);
        Log.v(TAG, "SelectedRenderer: plato found " + controlPoint.hasMultipleRenderers());
        if (controlPoint.hasMultipleRenderers() && item != null) {
            Log.v(TAG, "SelectedRenderer: " + item.getUdn());
            // A null UDN, or a UDN with no matching spinner entry, ends the method with no
            // selection change and no placeholder.
            if (item.getUdn() != null) {
                DeviceListAdapter adapter = rendererAdapter;
                // Need the index to find device in the spinner
                for (int index = 0; index < adapter.getCount(); index++) {
                    DeviceInfo deviceInfo = adapter.getItem(index);
                    if (item.getUdn().equals(deviceInfo.name)) {
                        if (removeDummyDevice()) {
                            // Removing the header moves every entry up one, e.g. a match found at
                            // 3 is now at 2.
                            index--;
                        }
                        // If the spinner already sits on that position, selectRendererAt is called
                        // directly instead of relying on a selection change.
                        if (rendererSpinner.getSelectedItemPosition() == index) {
                            // Re-select
                            selectRendererAt(index);
                        } else {
                            rendererSpinner.setSelection(index);
                        }
                        return;
                    }
                }
            }
        } else {
            addDummyDevice();
        }
    }

    /**
     * A zero width with weight 1 makes the spinner fill the rest of the row while no breadcrumbs
     * are shown.
     */
    private void setSpinnerWeightLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
        rendererSpinner.setLayoutParams(layoutParams);
    }

    // Call only from UI thread
    private void updateBreadCrumbsVisibility(View view) {
        // An empty child back stack hides the breadcrumbs and stretches the spinner; otherwise the
        // breadcrumbs show and the spinner shrinks to its mini width.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            setSpinnerWeightLayout();
            breadCrumbs.setVisibility(View.GONE);
        } else {
            breadCrumbs.setVisibility(View.VISIBLE);
            applyMiniSpinnerLayout();
        }
    }

    //
    // Public API
    //

    public static YouTubeViewFragment newInstance() {
        // Takes no arguments; all state comes from onStart, the control point and the saved
        // bundle.
        YouTubeViewFragment f = new YouTubeViewFragment();
        Log.v(TAG, "Constructor: " + f);
        return f;
    }

    @Override
    public void onChildStackChanged() {
        // Shrinks the spinner whenever the child stack has entries, which onChildStackGrown below
        // reverses to wrap width.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            applyMiniSpinnerLayout();
        }
    }

    @Override
    public void onChildStackGrown() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            restoreSpinnerWrapLayout();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a MetadataEditFragment child receives activity results; any other result is
        // dropped.
        Fragment childFragment = getChildFragment();
        if (childFragment instanceof MetadataEditFragment) {
            childFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
        // The cast requires a MainActivity host. YouTubeUtils gets the activity, and selfFragment
        // is set before super.onAttach.
        this.activity = (MainActivity) activity;
        YouTubeUtils instance = YouTubeUtils.getInstance();
        instance.setActivity(activity);
        selfFragment = this;
        super.onAttach(activity);
    }

    @Override
    public boolean onBackPressed() {
        // A DialogHostFragment child may consume the press first. Otherwise one child entry is
        // popped, with the bar controls hidden, and false is returned when the stack is empty, so
        // the caller handles it. Exceptions are logged and the current result is returned.
        boolean handled = false;
        try {
            Fragment childFragment = getChildFragment();
            Log.i(TAG, "currentFrag " + childFragment);
            if (childFragment instanceof DialogHostFragment) {
                handled = ((DialogHostFragment) childFragment).onBackPressed();
            }
            if (!handled) {
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    listTypeButton.setVisibility(View.INVISIBLE);
                    usernameView.setVisibility(View.INVISIBLE);
                    getChildFragmentManager().popBackStack();
                    handled = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handled;
    }

    /**
     * Registered in onCreateView and removed in onDestroyView. It re-lays out the bar and fetches
     * the username lazily if it is still null or empty.
     */
    public void onBackStackChanged() {
        Log.i(TAG, "backStackChanged");
        updateBreadCrumbsVisibility(getView());
        if (username == null || username.isEmpty()) {
            username = YouTubeUtils.getInstance().getUsername();
            usernameView.setText(username);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring here, before onCreateView, lets initViews show the saved username and list
        // type.
        restoreState(savedInstanceState);
        Log.v(TAG, "::onCreate():: Bundle: " + savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.youtube_view, container, false);
        getChildFragmentManager().addOnBackStackChangedListener(this);
        breadCrumbs = (BreadCrumbsView) view.findViewById(R.id.youtube_view_breadcrumbs);
        breadCrumbs.setFragment(this);
        Log.v(TAG, "::onCreateView():: Bundle: " + savedInstanceState);
        if (savedInstanceState == null) {
            getArguments();
        }
        // Needs the activity cached in onAttach.
        controlPoint = activity.getUpnpMediaManager();
        // Both callbacks post their work to the UI thread before touching the adapter or spinner;
        // the listener is registered in onStart and removed in onStop.
        deviceListener = new DeviceListener() {
            @Override
            public void deviceRemoved(UpnpDevice dev) {
                final String udn = dev.getUdn();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Finds the entry by UDN. If the selection was after it, the selection
                        // shifts down (selected 3, removed 1 gives 2); if the removed entry was
                        // selected, or the list is now empty, the placeholder is added.
                        for (int i = 0; i < rendererAdapter.getCount(); i++) {
                            DeviceInfo info = rendererAdapter.getItem(i);
                            if (udn.equals(info.name)) {
                                Log.i(TAG, "Removing renderer " + info.name);
                                int selected = rendererSpinner.getSelectedItemPosition();
                                rendererAdapter.remove(info);
                                if (selected > i) {
                                    rendererSpinner.setSelection(selected - 1);
                                }
                                if (selected == i || rendererAdapter.getCount() == 0) {
                                    addDummyDevice();
                                }
                                break;
                            }
                        }
                    }
                });
            }
            @Override
            public void deviceAdded(final UpnpDevice upnpDevice) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Adding renderer " + upnpDevice.getFriendlyName());
                        int selected = rendererSpinner.getSelectedItemPosition();
                        // Inserts in order; an insert at or before the selection shifts it up,
                        // e.g. selected 2 with an insert at 1 gives 3.
                        int index = rendererAdapter.addDeviceOrdered(
                                new DeviceInfo((RendererDevice) upnpDevice));
                        if (index <= selected) {
                            rendererSpinner.setSelection(selected + 1);
                        }
                        // If newly added is in our list
                        if (controlPoint != null
                                && controlPoint.getPlayerUdn() != null
                                && controlPoint.getPlayerUdn().equals(upnpDevice.getUdn())) {
                            forceSelect = true;
                            syncSelectedRenderer();
                        }
                    }
                });
            }
        };
        // Runs after breadCrumbs is assigned, which initViews needs.
        initViews(view);
        if (savedInstanceState != null) {
            // Writes the current fields back into the incoming bundle and hands it on to the
            // wrapper.
            setSavedState(savedInstanceState);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Destroy");
        super.onDestroy();
    }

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
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        // A selection reported without an item view is ignored.
        if (selectedItemView == null) {
            return;
        }
        Log.v(TAG, "ItemSelected: " + position);
        selectRendererAt(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
        // Do nothing.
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Fields are written before super so the bundle carries them.
        setSavedState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
        Log.v(TAG, "::onSaveInstanceState()::");
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        // The adapter is cleared and refilled with the renderers returned on registration, so
        // syncSelectedRenderer below can find the player's entry.
        rendererAdapter.clear();
        for (RendererDevice renderer : controlPoint.addRendererListener(deviceListener)) {
            Log.v(TAG, "Adding legacy renderer: " + renderer.getFriendlyName());
            rendererAdapter.addDeviceOrdered(new DeviceInfo(renderer));
        }
        forceSelect = true;
        // Only the first start shows the grid and loads the username; later starts keep the
        // current child.
        if (!usedLocal) {
            username = YouTubeUtils.getInstance().getUsername();
            selectFragment(4, null);
            usedLocal = true;
        }
        syncSelectedRenderer();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        if (controlPoint != null) {
            // The listener is removed so no updates are posted while stopped. inhibitSelection
            // makes the first selection after restart keep the child, and the placeholder flag is
            // reset because onStart clears the adapter.
            controlPoint.removeRendererListener(deviceListener);
        }
        inhibitSelection = true;
        dummyDeviceAdded = false;
    }

    @Override
    public void addChildFragmentToBackStack(Fragment fragment, String tag) {
        // Pushing a real fragment hides the toggle and username; a null fragment goes straight to
        // the wrapper.
        if (fragment != null) {
            listTypeButton.setVisibility(View.INVISIBLE);
            usernameView.setVisibility(View.INVISIBLE);
        }
        super.addChildFragmentToBackStack(fragment, tag);
    }

    /**
     * Pops the child stack, then pushes a search child titled with the search string, plus "
     * 'abc'" for filter abc. artistFilter must be non-null because of the isEmpty call.
     */
    public void search(String artistFilter) {
        popChildBackStack(false);
        String title = null;
        MediaSearchFragment fragment = MediaSearchFragment.newInstance("youtube", artistFilter);
        Log.v(TAG, "Search: " + artistFilter);
        title = activity.getString(R.string.search);
        if (!artistFilter.isEmpty()) {
            title += " '" + artistFilter + "'";
        }
        setChildFragment(fragment, title, true);
    }

    /**
     * A null or empty bundle keeps the defaults; missing keys read as 0, false and null.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            listType = savedInstanceState.getInt("MediaView_ListType", 0);
            usedLocal = savedInstanceState.getBoolean("YouTube_usedLocal");
            username = savedInstanceState.getString("YouTube_username");
        }
    }

    @Override
    public void setSavedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        if (savedInstanceState.containsKey("MediaView_ListType")) {
            savedInstanceState.remove("MediaView_ListType");
        }
        savedInstanceState.putInt("MediaView_ListType", listType);
        if (savedInstanceState.containsKey("MediaView_SelectedUdn")) {
            savedInstanceState.remove("MediaView_SelectedUdn");
        }
        savedInstanceState.putString("MediaView_SelectedUdn", selectedUdn);
        savedInstanceState.putBoolean("YouTube_usedLocal", usedLocal);
        savedInstanceState.putString("YouTube_username", username);
        super.setSavedState(savedInstanceState);
    }

    @Override
    public void setListType(int type) {
        if (type == 0) {
            listTypeButton.setVisibility(View.INVISIBLE);
            usernameView.setVisibility(View.INVISIBLE);
        } else {
            if (type == 1) {
                listTypeButton.setImageResource(R.drawable.ic_action_view_as_grid);
            } else if (type == 2) {
                listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
            }
            listTypeButton.setVisibility(View.VISIBLE);
            usernameView.setVisibility(View.VISIBLE);
        }
        listType = type;
    }

    @Override
    public void onLogoutConfirmed(boolean pressedOk, boolean rememberChoice) {
        if (pressedOk) {
            YouTubeUtils instance = YouTubeUtils.getInstance();
            instance.logout(rememberChoice);

            username = null;
            getSavedState().remove("YouTube_username");
            popChildBackStack(false);
            selectFragment(4, null);
        }
    }

    public void setListTypeListener(ListTypeListener callback) {
        listTypeCallback = callback;
    }

    @Override
    public int getChildFragmentId() {
        return R.id.youtube_view_subfragment;
    }

    @Override
    public int getListType() {
        return listType;
    }

    @Override
    public void onFocusGained() {
        if (controlPoint != null) {
            controlPoint.refreshRendererList();
        }
    }

    /**
     * Posts to the UI thread because selectFragment touches views and child fragments, and skips
     * the call if the fragment is no longer added when the post runs.
     */
    public void selectFragmentOnUi(int selected) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (YouTubeViewFragment.this.isAdded()) {
                    selectFragment(selected, null);
                }
            }
        });
    }
}
