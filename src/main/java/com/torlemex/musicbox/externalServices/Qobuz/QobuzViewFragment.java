/*
 * Shows a Qobuz browsing screen: a renderer spinner, a username label, a list-type button and
 * breadcrumbs above one child area. The child area holds a device status panel while waiting, a
 * Qobuz browse grid once logged in, or a Qobuz login form. Login is checked in a set order on
 * worker threads: first a local account from CredentialsManager, then, if that gives no token, the
 * credentials of the renderer currently chosen as player. Each check reports back through
 * postSelectFragment on the UI thread. A UPnP device listener keeps the spinner in step with
 * renderers as they come and go, and a placeholder entry stands in when no renderer is selected.
 * The check flags and username are written to the saved bundle and read back in onCreate.
 */
package com.torlemex.musicbox.externalServices.Qobuz;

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
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.MediaSearchFragment;
import com.torlemex.musicbox.MediaView.ChildStackListener;
import com.torlemex.musicbox.MediaView.MediaGridFragment;
import com.torlemex.musicbox.MediaView.MediaViewControl;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.CustomDeviceSpinner;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.DeviceStatusFragment;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.externalServices.CredentialsManager;
import com.torlemex.musicbox.externalServices.LogoutUserDialog;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.CredentialsProxy;

import java.util.ArrayList;

import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgCredentials1;

/**
 * Acts as the media view control for its children, the spinner's selection and focus listener, the
 * child back stack listener and the logout dialog's target.
 */
public class QobuzViewFragment extends ParentFragmentWrapper implements MediaViewControl,
        AdapterView.OnItemSelectedListener,
        DeviceListAdapter.OnFocusGainedListener,
        FragmentManager.OnBackStackChangedListener,
        ChildStackListener,
        LogoutUserDialog.LogoutListener
{
    private static final String TAG = "QobuzViewFragment";

    /**
     * Always this fragment; the click listener in initView is an anonymous class, so it uses this
     * field to make the fragment the logout dialog's target.
     */
    private QobuzViewFragment hostFragment;

    private UpnpControlPoint upnpManager = null;
    private DeviceListAdapter rendererAdapter = null;
    private ArrayList<DeviceInfo> renderers = null;
    /**
     * Built in onCreateView, registered with the UPnP manager in onStart and removed in onStop.
     */
    private UpnpControlPoint.DeviceListener deviceListener = null;
    /**
     * When true, selectRendererByUdn applies a renderer even if its UDN matches selectedUdn; it is
     * set in onStart and when the current player reappears, and cleared once a renderer is found.
     */
    private boolean forceSelect = true;
    /**
     * Set to an empty string when the placeholder entry is selected.
     */
    private String selectedUdn;

    private BreadCrumbsView breadCrumbs = null;
    private ImageButton listTypeButton = null;
    private MediaViewControl.ListTypeListener listTypeListener = null;

    /**
     * 0 keeps the list-type button hidden; 1 and 2 are the two views the button switches between.
     */
    private int listType = 0;

    private CustomDeviceSpinner rendererSpinner = null;
    private TextView usernameView;
    /**
     * Tracks the placeholder spinner entry; cleared in onStop because onStart empties the adapter.
     */
    private boolean dummyDeviceAdded = false;
    /**
     * When true, the next real renderer selection from the spinner is swallowed, so rebuilding the
     * spinner does not replace the child already on screen.
     */
    private boolean inhibitSelection = false;
    private MainActivity activity;

    private String username = null;

    /**
     * Local account check: in progress and done; usedLocal is true only when the local login gave
     * a non-empty token.
     */
    private boolean checkingLocal = false;
    private boolean checkedLocal  = false;

    private boolean usedLocal     = false;

    /**
     * Selected renderer check: in progress and done; usedSelected is true only when the renderer's
     * login gave a non-empty token.
     */
    private boolean checkingSelected = false;
    private boolean checkedSelected  = false;

    private boolean usedSelected  = false;

    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
        this.activity = (MainActivity)activity;
        hostFragment = this;
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Adds the placeholder at most once until it is removed; when the local login is in use the
     * flag is still set, but no entry is added and the child is left alone.
     */
    private void addDummyDevice() {

        if (dummyDeviceAdded) {
            Log.i(TAG,"addDummyDevice: already selected");
            return;
        }
        dummyDeviceAdded = true;

        if ((usedLocal)) {
            return;
        }

        String dummyTitle = "Searching";
        if (upnpManager != null) {
            String player = upnpManager.getPlayerData();
            if (player != null) {
                dummyTitle = "Waiting for " + player;
            }
        }
        // For a player named "Kitchen" the entry reads "Waiting for Kitchen..."; without a manager
        // or player it reads "Searching...". The returned position is then selected.
        int index = rendererAdapter.indexOfOrInsert(dummyTitle + "...");
        rendererSpinner.setSelection(index);
        setWaiting(true);
        // -1 shows the device status child in waiting mode.
        selectFragment(-1, null);
    }

    /**
     * Runs on every start and after a failed login. If the local account is in use and QobuzClient
     * now reports another username, the new name is taken and the browse list is shown again. The
     * background check itself runs only once, until checkedLocal is reset.
     */
    private synchronized void checkLocal() {
        Log.i(TAG,"checkLocal " + checkingLocal + " " + checkedLocal);

        if (usedLocal && username != null && !username.equals(QobuzClient.getInstance().getUsername())) {
            username = QobuzClient.getInstance().getUsername();
            postSelectFragment(6);
        }
        if (checkingLocal || checkedLocal) {
           return;
        }

        checkingLocal = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                CredentialsManager.Account account = CredentialsManager.getInstance().getAccount("qobuz.com");
                String token = null;
                // A token is requested only for an enabled account with a non-empty username;
                // otherwise token stays null and the renderer check takes over.
                if (account != null && account.enabled && !account.username.isEmpty()) {
                    token = CredentialsManager.getInstance().login("qobuz.com", null);
                    username = account.username;
                }

                // The flags are updated before the result is posted, so a later checkLocal call
                // returns early instead of starting a second thread.
                checkedLocal  = true;
                checkingLocal = false;
                if (token != null && !token.isEmpty()) {
                    usedLocal = true;
                    postSelectFragment(6);
                } else {
                    // Fallback order: with no local token, the player renderer's credentials are
                    // tried, still on this worker thread.
                    checkSelected();
                }

            }
        }).start();
    }

    /**
     * With no player renderer it returns without setting any flag, so it can run again once a
     * renderer is selected. A renderer with no credentials proxy marks the check done and goes
     * straight to the login child.
     */
    private synchronized void checkSelected() {
        Log.i(TAG,"checkSelected " + checkingSelected + " " + checkedSelected);

        if (checkingSelected || checkedSelected) {
            return;
        }

        UpnpControlPoint.RendererDevice renderer = upnpManager.getPlayerRenderer();
        if (renderer != null) {
            Log.i(TAG,"renderer " + renderer.getFriendlyName());
            CredentialsProxy credentials = renderer.getCredentialsProxy();
            Log.i(TAG,"creds " + credentials);

            if (credentials == null) {
                checkedSelected = true;
                postSelectFragment(7);
                return;
            }
            // Guards against a second thread while the device is being queried; fetchCredentials
            // and login run off the UI thread.
            checkingSelected = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CpProxyAvOpenhomeOrgCredentials1.Get creds = credentials.fetchCredentials("qobuz.com");
                    String token = null;
                    if (creds != null && creds.getEnabled() && creds.getUserName() != null && !creds.getUserName().isEmpty()) {
                        token = credentials.login("qobuz.com");
                    }
                    checkedSelected  = true;
                    checkingSelected = false;
                    if (token != null && !token.isEmpty()) {
                        username = creds.getUserName();
                        // Hands the renderer's token, data and username to the shared QobuzClient
                        // so the browse child can use that session.
                        QobuzClient.getInstance().setSessionParams(token, creds.getData(), username);
                        usedSelected = true;
                        postSelectFragment(6);

                    } else {
                        postSelectFragment(7);
                    }

                }
            }).start();

        }

    }

    /**
     * The width comes from a dimension resource and is used while the child back stack is not
     * empty, leaving room for the breadcrumbs.
     */
    private void setMiniSpinnerLayout() {

        final float scale = getResources().getDimension(R.dimen.miniDeviceSpinnerWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) scale, ViewGroup.LayoutParams.WRAP_CONTENT);
        rendererSpinner.setLayoutParams(params);
    }

    /**
     * Used by onChildStackGrown while child fragments are stacked.
     */
    private void setWrapSpinnerLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rendererSpinner.setLayoutParams(params);
    }


    /**
     * Builds the spinner, adapter, username label and list-type button on each view creation, then
     * lays out the spinner and breadcrumbs for the current back stack depth.
     */
    private void initView(View rootView) {

        Fragment currentFragment = getChildFragmentManager()
                .findFragmentById(R.id.qobuz_view_subfragment);


        Log.i(TAG,"initView: childFrag " + currentFragment);

        // A child other than the status panel means the view is being rebuilt over existing
        // content, so the first spinner selection must not replace it.
        if (currentFragment == null || currentFragment instanceof DeviceStatusFragment) {
            inhibitSelection = false;
        } else {
            inhibitSelection = true;
        }

        rendererSpinner = (CustomDeviceSpinner) rootView.findViewById(R.id.qobuz_view_renderer_spinner);
        rendererSpinner.setSpinnerEventsListener(this);
        renderers = new ArrayList<DeviceInfo>();
        rendererAdapter = new DeviceListAdapter(activity, renderers);
        rendererAdapter.setSelectionListener(this);
        rendererSpinner.setAdapter(rendererAdapter);
        rendererSpinner.setOnItemSelectedListener(this);

        usernameView = rootView.findViewById(R.id.qobuz_view_username);
        // The username may still be null before any login has succeeded.
        usernameView.setText(username);

        usernameView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                LogoutUserDialog logoutUserDialog = LogoutUserDialog.newInstance("Qobuz", username);

                // Makes the dialog report back to onLogoutConfirmed on this fragment.
                logoutUserDialog.setTargetFragment(hostFragment, 0);

                logoutUserDialog.show(getFragmentManager(), null);
            }
        });


        listTypeButton = (ImageButton) rootView.findViewById(R.id.qobuz_view_list_type);
        // Stays hidden until setListType receives a non-zero value.
        listTypeButton.setVisibility(ImageButton.INVISIBLE);

        listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
        listTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "ListType pressed");
                // Toggle between list type 1 and 2
                if (listType == 1) {
                    listType = 2;
                    listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
                } else if (listType == 2) {
                    listType = 1;
                    listTypeButton.setImageResource(R.drawable.ic_action_view_as_grid);
                }

                // When listType is 0, neither branch runs and the listener is told 0 again.
                if (listTypeListener != null) {
                    listTypeListener.onListTypeChanged(listType);
                }
            }
        });

        // Must run after the spinner is assigned, since it sets the spinner's layout params.
        updateBackStackLayout(rootView);
    }

    public QobuzViewFragment() {
    }


    public static QobuzViewFragment newInstance() {
        QobuzViewFragment fragment = new QobuzViewFragment();
        Log.v(TAG, "Constructor: " + fragment);
        return fragment;
    }

    /**
     * Returns what removeHeader reports; callers take true to mean positions after the placeholder
     * moved down by one.
     */
    private boolean removeDummyDevice() {
        if (!dummyDeviceAdded) {
            Log.i(TAG,"removeDummyDevice: not present");
            return false;
        }
        boolean ret = rendererAdapter.removeHeader();
        dummyDeviceAdded = false;
        return ret;
    }

    /**
     * Drops the search list's saved selection and scroll keys so a newly chosen renderer does not
     * restore the old search position.
     */
    private void clearSavedSearchState() {

        Bundle bundle = getSavedState();
        if (bundle != null) {

            if (bundle.containsKey("MediaSearchList_selected")) {
                bundle.remove("MediaSearchList_selected");
            }

            if (bundle.containsKey("MediaSearchList_visibleIndex")) {
                bundle.remove("MediaSearchList_visibleIndex");
            }

            if (bundle.containsKey("MediaSearchList_visibleTop")) {
                bundle.remove("MediaSearchList_visibleTop");
            }

        }
    }

    /*
     * -1 / -2: device status (waiting / not waiting), 6: Qobuz browse list, 7: Qobuz login.
     */
    private void selectFragment(final int fragmentId, Bundle save) {

        Log.v(TAG,"selectFrag: " + fragmentId);

        DialogHostFragment newFragment = null;
        String newTag  = "";

        // If the status child is already shown, only its waiting flag changes and the method
        // returns without a fragment transaction.
        if (fragmentId == -2 || fragmentId == -1) {
            Fragment currentFragment = getChildFragmentManager()
                        .findFragmentById(R.id.qobuz_view_subfragment);

            if (currentFragment instanceof DeviceStatusFragment) {
                newFragment = (DeviceStatusFragment)currentFragment;
            } else {
                newFragment = DeviceStatusFragment.newDeviceInstance();
            }
            if (fragmentId == -1) {
                ((DeviceStatusFragment)newFragment).setWaiting(true);
            } else {
                ((DeviceStatusFragment)newFragment).setWaiting(false);
            }

            if (currentFragment instanceof DeviceStatusFragment) {
                return;
            }
            newTag = "wait";
        } else if (fragmentId == 6) {
            // The browse list shows the username; the login form below clears it.
            usernameView.setText(username);
            newFragment = MediaGridFragment.newInstance("qobuz", MediaGridFragment.DisplayType.BROWSE.getValue(), "");
            newTag = "Qobuz";
            Log.v(TAG,"Show Qobuz list");
        } else if (fragmentId == 7)  {
            usernameView.setText("");
            // No tag is set for the login form, so the breadcrumbs get an empty title.
            newFragment = new QobuzLoginFragment();
            Log.v(TAG,"Show Qobuz login");
        }

        // Any other id, such as 3, is logged and ignored.
        if (newFragment == null) {
            Log.v(TAG,"selectFrag couldn't match " + fragmentId);
            return;
        }

        // Controls are hidden on every swap; setListType with a non-zero value shows them again.
        listTypeButton.setVisibility(ImageButton.INVISIBLE);
        usernameView.setVisibility(ImageButton.INVISIBLE);
        breadCrumbs.setTitles(newTag, newTag);
        setChildFragment(newFragment, "root", false);

    }


    /**
     * Skips a UDN that is already selected unless forceSelect is set. A different UDN first clears
     * the saved search state. setPlayer is called before the lookup; only a renderer that the
     * manager knows updates selectedUdn and clears forceSelect.
     */
    private void selectRendererByUdn(String udn, String location) {
        Log.i(TAG,"force " + forceSelect + " udn " + udn + " selected " + selectedUdn);
        if (!forceSelect && udn.equals(selectedUdn)) {
            return;
        }
        if (!udn.equals(selectedUdn)) {
            clearSavedSearchState();
        }

        upnpManager.setPlayer(udn, location);

        if (upnpManager.getRenderer(udn) != null) {
            selectedUdn = udn;
            forceSelect = false;
            Log.v(TAG,"Selected renderer: checked " + checkedLocal + " used " + usedLocal);
            // If the local check found no token, choosing a renderer resets the renderer check and
            // runs it for the new device, so its stored credentials are tried.
            if (checkedLocal && !usedLocal) {
                checkedSelected = false;
                checkSelected();
            }
        }

    }

    /**
     * Maps a spinner position to a device. Choosing the placeholder clears selectedUdn and ends
     * any inhibit. Choosing a real device removes the placeholder and reselects the same device at
     * its new position. For example, the placeholder at 0 and the device at 1 become the device at
     * 0.
     */
    private void onRendererIndexSelected(int position) {
        Log.v(TAG, "Selected renderer index: " + position);
        DeviceListAdapter adapter = (DeviceListAdapter)rendererSpinner.getAdapter();
        DeviceInfo selected = adapter.getItem(position);

        if (selected.isDummy()) {
            selectedUdn = "";
            inhibitSelection = false;
            return;
        } else if (removeDummyDevice()) {
            rendererSpinner.setSelection(renderers.indexOf(selected));
        }

        Log.i(TAG,"selectindex: inhibit " + inhibitSelection);

        // Consumes exactly one selection event, then later selections go through.
        if (inhibitSelection) {
            inhibitSelection = false;
            return;
        }

        // Turns off waiting on the status child, if shown, before the renderer is applied.
        setWaiting(false);
        selectRendererByUdn(selected.name, selected.location);
    }

    /**
     * Moves the spinner to the manager's current player. With no player, or when
     * hasMultipleRenderers is false, the placeholder is shown instead.
     */
    private void syncSelectedRenderer() {
        UpnpControlPoint.UpnpDevice device = upnpManager.getPlayerRenderer();
        Log.v(TAG, "SelectedRenderer: " + device);
        Log.v(TAG, "SelectedRenderer: plato found " + upnpManager.hasMultipleRenderers());
        if (!upnpManager.hasMultipleRenderers() || device == null) {
            addDummyDevice();
            return;
        }
        Log.v(TAG, "SelectedRenderer: " + device.getUdn());
        if (device.getUdn() == null) {
            return;
        }

        for (int i = 0; i < rendererAdapter.getCount(); i++) {
            DeviceInfo item = rendererAdapter.getItem(i);

            if (device.getUdn().equals(item.name)) {
                // Removing the placeholder shifts the matching entry down by one, so i is
                // decremented to keep pointing at it.
                if (removeDummyDevice()) {
                    i--;
                }
                // A Spinner does not call onItemSelected when the position is unchanged, so the
                // handler is called directly in that case.
                if (rendererSpinner.getSelectedItemPosition() == i) {
                    onRendererIndexSelected(i);
                } else {
                    rendererSpinner.setSelection(i);
                }
                break;
            }
        }
    }

    /**
     * Lets the spinner fill the rest of the row while no child fragment is stacked.
     */
    private void setWeightSpinnerLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        rendererSpinner.setLayoutParams(params);
    }

    /**
     * An empty child back stack hides the breadcrumbs and widens the spinner; otherwise the
     * breadcrumbs show and the spinner shrinks to its mini width.
     */
    private void updateBackStackLayout(View rootView) {
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            setWeightSpinnerLayout();
            breadCrumbs.setVisibility(View.GONE);
        } else {
            breadCrumbs.setVisibility(View.VISIBLE);
            setMiniSpinnerLayout();
        }
    }

    /**
     * Pushes a Qobuz search child onto the back stack. A query of "jazz" appends " 'jazz'" to the
     * search string for the title; an empty query keeps the bare string.
     */
    public void search(String query) {
        setWaiting(false);
        Fragment fragment = MediaSearchFragment.newInstance("qobuz", query);

        Log.v(TAG,"Search: " + query);

        String title = activity.getString(R.string.search);
        if (!query.isEmpty()) {
            title = title.concat(" '" + query + "'");
        }

        setChildFragment(fragment, title, true);
    }

    /**
     * Missing keys fall back to 0, false or null, so a bundle saved after a logout restores
     * neither username nor used flags. The selected UDN is not read here.
     */
    public void restoreState(Bundle bundle) {
        if (bundle == null || bundle.isEmpty() ) return;

        listType = bundle.getInt("MediaView_ListType", 0);
        checkedLocal  = bundle.getBoolean("Qobuz_checkedLocal");
        checkedSelected  = bundle.getBoolean("Qobuz_checkedSelected");
        usedLocal = bundle.getBoolean("Qobuz_usedLocal");
        usedSelected = bundle.getBoolean("Qobuz_usedSelected");
        username = bundle.getString("Qobuz_username");

    }

    /**
     * Writes the current fields into the given bundle, then passes it to the parent class. The
     * used flags and username are written only while one login source is in use.
     */
    @Override
    public void setSavedState(Bundle bundle) {
        if (bundle == null) return;

        if (bundle.containsKey("MediaView_ListType")) {
            bundle.remove("MediaView_ListType");
        }
        bundle.putInt("MediaView_ListType",listType);

        if (bundle.containsKey("MediaView_SelectedUdn")) {
            bundle.remove("MediaView_SelectedUdn");
        }
        bundle.putString("MediaView_SelectedUdn", selectedUdn);

        bundle.putBoolean("Qobuz_checkedLocal", checkedLocal);
        bundle.putBoolean("Qobuz_checkedSelected", checkedSelected);
        if (usedLocal || usedSelected) {
            bundle.putBoolean("Qobuz_usedLocal", usedLocal);
            bundle.putBoolean("Qobuz_usedSelected", usedSelected);
            bundle.putString("Qobuz_username", username);
        }

        super.setSavedState(bundle);
    }

    /**
     * 0 hides both the button and the username; 1 shows the grid icon and 2 the list icon, which
     * is the view the button switches to.
     */
    @Override
    public void setListType(int newListType) {
        // 0 hides the list type button, 1 and 2 select the icon
        if (newListType == 0) {
            listTypeButton.setVisibility(ImageButton.INVISIBLE);
            usernameView.setVisibility(ImageButton.INVISIBLE);
        } else {
            if (newListType == 1) {
                listTypeButton.setImageResource(R.drawable.ic_action_view_as_grid);
            } else if (newListType == 2) {
                listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
            }
            listTypeButton.setVisibility(ImageButton.VISIBLE);
            usernameView.setVisibility(ImageButton.VISIBLE);
        }

        listType = newListType;
    }

    @Override
    public int getListType() { return listType; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags and username are restored before onCreateView, so initView shows the saved
        // username.
        restoreState(savedInstanceState);
        Log.v(TAG, "::onCreate():: Bundle: " + savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.qobuz_view, container, false);
        // The back stack listener is removed again in onDestroyView.
        getChildFragmentManager().addOnBackStackChangedListener(this);

        // Breadcrumbs must exist before initView, which calls updateBackStackLayout.
        breadCrumbs = (BreadCrumbsView) rootView.findViewById(R.id.qobuz_view_breadcrumbs);
        breadCrumbs.setFragment(this);

        Log.v(TAG, "::onCreateView():: Bundle: " + savedInstanceState);
        if (savedInstanceState == null) {
            getArguments();
        }

        upnpManager = activity.getUpnpMediaManager();

        // Device callbacks are handed to the UI thread before touching the spinner or adapter.
        deviceListener = new UpnpControlPoint.DeviceListener() {
            public void deviceAdded(final UpnpControlPoint.UpnpDevice device) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i(TAG,"Adding renderer " + device.getFriendlyName());
                        int pos = rendererSpinner.getSelectedItemPosition();
                        DeviceInfo existing = new DeviceInfo((UpnpControlPoint.RendererDevice)device);
                        int newpos = rendererAdapter.addDeviceOrdered(existing);
                        // Keeps the same device selected when a new one is inserted at or before
                        // it; a selection at 2 with an insert at 1 moves to 3.
                        if (newpos <= pos) {
                            rendererSpinner.setSelection(pos+1);
                        }
                        // When the chosen player reappears, forceSelect makes the reselection
                        // apply again even though its UDN is unchanged.
                        if (upnpManager != null &&
                                upnpManager.getPlayerUdn() != null &&
                                upnpManager.getPlayerUdn().equals(device.getUdn())) {
                            forceSelect = true;
                            syncSelectedRenderer();
                        }
                    }
                });

            }

            public void deviceRemoved(final UpnpControlPoint.UpnpDevice device) {
                final String udn = device.getUdn();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        for (int i = 0; i < rendererAdapter.getCount(); i++) {
                            DeviceInfo item = rendererAdapter.getItem(i);

                            if (udn.equals(item.name)) {
                                Log.i(TAG,"Removing renderer " + item.location);
                                int pos = rendererSpinner.getSelectedItemPosition();
                                rendererAdapter.remove(item);
                                // A removal before the selection shifts it back by one; removing
                                // the selected device, or the last one, brings back the
                                // placeholder.
                                if (pos > i) {
                                    rendererSpinner.setSelection(pos-1);
                                }
                                if (pos == i || rendererAdapter.getCount() == 0) {
                                    addDummyDevice();
                                }
                                return;
                            }
                        }

                    }
                });

            }
        };

        initView(rootView);
        if (savedInstanceState != null) {
            // Writes this fragment's fields into the restored bundle and hands it to the parent
            // class.
            setSavedState(savedInstanceState);
        }
        return rootView;
    }

    @Override
    public int getChildFragmentId() {
        return R.id.qobuz_view_subfragment;
    }

    /**
     * Starts the renderer list again from scratch on each start. The list returned when the
     * listener is registered fills the adapter in order. Then the login check begins and the
     * spinner is moved to the current player.
     */
    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();

        rendererAdapter.clear();

        for (UpnpControlPoint.RendererDevice device : upnpManager.addRendererListener(deviceListener)) {
            Log.v(TAG, "Adding legacy renderer: " + device.getFriendlyName());
            rendererAdapter.addDeviceOrdered(new DeviceInfo(device));
        }
        forceSelect = true;
        checkLocal();
        syncSelectedRenderer();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();

        if (upnpManager != null) {
            upnpManager.removeRendererListener(deviceListener);
        }

        // Makes the first selection after a restart a no-op, and marks the placeholder gone
        // because onStart empties the adapter.
        inhibitSelection = true;
        dummyDeviceAdded = false;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Destroy");

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fields are written into outState before the parent saves it.
        setSavedState(outState);
        super.onSaveInstanceState(outState);
        Log.v(TAG, "::onSaveInstanceState()::");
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

    /**
     * Only a metadata edit child receives activity results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment currentFragment = getChildFragment();
        if (currentFragment instanceof MetadataEditFragment) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hides the list-type button and username whenever a child is pushed; the new child can show
     * them again through setListType.
     */
    @Override
    public void addChildFragmentToBackStack(Fragment fragment, String tag) {
        if (fragment != null) {
            listTypeButton.setVisibility(ImageButton.INVISIBLE);
            usernameView.setVisibility(ImageButton.INVISIBLE);
        }
        super.addChildFragmentToBackStack(fragment, tag);
    }

    @Override
    public void setListTypeListener(MediaViewControl.ListTypeListener listener) {
        listTypeListener = listener;
    }

    /**
     * A null view is ignored and never reaches the renderer handling.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (view == null) {
            return;
        }
        Log.v(TAG, "ItemSelected: " + i);

        onRendererIndexSelected(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * true shows the login child (7); false resets both checks and reruns them from the local
     * account.
     */
    public void onLoginResult(boolean valid) {
        if (valid) {
            selectFragment(7,null);
        } else {
            checkedLocal = false;
            checkedSelected = false;
            checkLocal();
        }
    }

    @Override
    public void onLogoutConfirmed(boolean unlinked, boolean logout) {
        // Nothing happens unless the account was unlinked. With logout, credentials are cleared
        // where they came from: the local manager if usedLocal is set, otherwise the player
        // renderer's credentials proxy.
        if (unlinked) {

            if (logout) {
                if (usedLocal) {
                    CredentialsManager.getInstance().logout("qobuz.com");
                } else {
                    OpenHomeStack stack = OpenHomeStack.peekInstance();
                    UpnpControlPoint controlPoint = stack.getControlPoint();
                    if (controlPoint != null) {
                        UpnpControlPoint.RendererDevice renderer = controlPoint.getPlayerRenderer();
                        if (renderer != null) {
                            CredentialsProxy creds = renderer.getCredentialsProxy();
                            if (creds != null) {
                                creds.clear("qobuz.com");
                            }
                        }
                    }
                }
            }

            // After the fields and saved copies are cleared, the login child is shown through
            // onLoginResult(true).
            username = null;
            usedLocal = false;
            usedSelected = false;

            // The saved copies are removed too, so restoreState cannot bring the old username or
            // flags back.
            getSavedState().remove("Qobuz_username");
            getSavedState().remove("Qobuz_usedLocal");
            getSavedState().remove("Qobuz_usedSelected");

            setWaiting(false);

            onLoginResult(true);
        }
    }

    @Override
    public void onBackStackChanged() {
        Log.i(TAG, "backStackChanged");
        updateBackStackLayout(getView());
    }

    /**
     * The current child gets the back press first; if it does not handle it, one child back stack
     * entry is popped. Any exception is printed and the result so far is returned.
     */
    @Override
    public boolean onBackPressed() {
        boolean ret = false;
        try{
            Fragment currentFragment = getChildFragment();
            Log.i(TAG, "currentFrag " + currentFragment);
            if (currentFragment instanceof DialogHostFragment) {
                ret = ((DialogHostFragment) currentFragment).onBackPressed();
            }
            if (!ret && getChildFragmentManager().getBackStackEntryCount() > 0) {
                listTypeButton.setVisibility(ImageButton.INVISIBLE);
                usernameView.setVisibility(ImageButton.INVISIBLE);
                getChildFragmentManager().popBackStack();
                ret = true;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Uses the wrap width while entries are stacked.
     */
    @Override
    public void onChildStackGrown() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            setWrapSpinnerLayout();
        }
    }

    /**
     * Goes back to the mini width while entries are stacked.
     */
    @Override
    public void onChildStackChanged() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            setMiniSpinnerLayout();
        }
    }

    /**
     * Gaining focus asks the manager to refresh the renderer list.
     */
    @Override
    public void onFocusGained() {
        if (upnpManager != null) {
            upnpManager.refreshRendererList();
        }
    }

    /**
     * Called from the login worker threads; isAdded stops the child swap if the fragment was
     * detached before the result arrived. With a non-empty back stack the status child, if shown,
     * is set to waiting first.
     */
    public void postSelectFragment(int fragmentId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                        setWaiting(true);
                    }
                    selectFragment(fragmentId,null);
                }
            }
        });
    }

    /**
     * Sets the waiting state of the device status child, when that is the one shown.
     */
    private void setWaiting(boolean waiting) {
        Fragment current = getChildFragmentManager().findFragmentById(R.id.qobuz_view_subfragment);
        if (current instanceof DeviceStatusFragment)
            ((DeviceStatusFragment) current).setWaiting(waiting);
    }
}
