/*
 * Hosts the TIDAL browser: a spinner lists the UPnP renderers known to the activity's control
 * point, and a child area shows a waiting status, a TIDAL login screen or a media grid. On start
 * the spinner is refilled and a device listener is registered. checkLocal then tries a stored
 * local TIDAL account on a background thread, and only if that yields no session does
 * checkSelected ask the current renderer's credentials service to log in. Those threads report
 * back through selectFragmentOnUi with a code (-1 wait, 7 login, 6 browse), and the
 * checking/checked/used flag pairs stop duplicate checks. A placeholder "dummy" spinner entry
 * stands in whenever no usable renderer is selected.
 */
package com.torlemex.musicbox.externalServices.Tidal;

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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.BreadCrumbsView;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.ChildStackListener;
import com.torlemex.musicbox.MediaView.MediaGridFragment;
import com.torlemex.musicbox.MediaView.MediaSearchFragment;
import com.torlemex.musicbox.MediaView.MediaViewControl;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.CustomDeviceSpinner;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.DeviceStatusFragment;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.UpnpDevice;
import com.torlemex.musicbox.externalServices.CredentialsManager;
import com.torlemex.musicbox.externalServices.LogoutUserDialog;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.CredentialsProxy;

import java.util.ArrayList;

import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgCredentials1;

/**
 * Acts as its own spinner, device-list, back-stack and logout-dialog listener, so all UI callbacks
 * land in this one object.
 */
public class TidalViewFragment extends ParentFragmentWrapper
        implements MediaViewControl, ChildStackListener, LogoutUserDialog.LogoutListener, AdapterView.OnItemSelectedListener, DeviceListAdapter.OnFocusGainedListener, FragmentManager.OnBackStackChangedListener {

    private static final String TAG = "TidalViewFragment";

    private MainActivity mainActivity;
    /**
     * Set in onAttach and used as the logout dialog's target, since inside the click listener
     * "this" is the anonymous class.
     */
    private TidalViewFragment selfFragment;

    private CustomDeviceSpinner rendererSpinner;
    private TextView usernameView;
    /**
     * The activity's control point, assigned in onCreateView; it supplies the renderer list, the
     * current player and its credentials proxy.
     */
    private UpnpControlPoint rendererManager = null;
    private DeviceListAdapter rendererAdapter = null;
    /**
     * Backing list of rendererAdapter; after the dummy entry is removed, indexOf on it gives an
     * item's shifted position.
     */
    private ArrayList<DeviceInfo> rendererItems = null;
    /**
     * UDN last applied by selectRenderer; onRendererIndexSelected sets it to "" when the dummy is
     * picked.
     */
    private String selectedUdn;
    /**
     * When true, selectRenderer re-applies the player even if the UDN is unchanged; onStart and
     * deviceAdded set it, and a successful selection clears it.
     */
    private boolean forceSelect = true;
    private UpnpControlPoint.DeviceListener deviceListener = null;
    private BreadCrumbsView breadCrumbs = null;
    private ImageButton listTypeButton = null;
    private ListTypeListener listTypeListener = null;
    /**
     * 0 none, 1 grid, 2 linear list; set by the child through setListType and toggled by the
     * button.
     */
    private int listType = 0;
    private boolean dummyDeviceAdded = false;
    /**
     * Makes the next real spinner selection a no-op, so a restored content child is not popped by
     * the spinner's initial selection event.
     */
    private boolean inhibitSelection = false;
    /**
     * Shown in usernameView and the logout dialog; written from background threads as well as the
     * UI thread.
     */
    private String username = null;
    /**
     * Each pair tracks one session source, local account first, then the selected renderer:
     * "checking" means a thread is running, "checked" means it finished, "used" means it produced
     * the active session.
     */
    private boolean checkingLocal = false;
    private boolean checkedLocal = false;
    private boolean usedLocal = false;
    private boolean checkingSelected = false;
    private boolean checkedSelected = false;
    private boolean usedSelected = false;

    /**
     * Puts the placeholder in the spinner and shows the waiting status. The flag is set before the
     * usedLocal test, so when a local session is active nothing is inserted and the browse view
     * stays. Example: the player data "Kitchen" gives the entry text "Waiting for Kitchen...".
     */
    private void addDummyDevice()
    {
        if (dummyDeviceAdded) {
            Log.i(TAG, "addDummyDevice: already selected");
            return;
        }
        dummyDeviceAdded = true;
        if (usedLocal) {
            return;
        }
        String text = null;
        if (rendererManager != null && (text = rendererManager.getPlayerData()) != null) {
            text = "Waiting for " + text;
        }
        else {
            text = "Searching";
        }
        text += "...";
        // Selects whatever adapter position indexOfOrInsert reports for this text.
        int index = rendererAdapter.indexOfOrInsert(text);
        rendererSpinner.setSelection(index);
        // Clears any child back stack before the status fragment becomes the root child.
        popChildBackStack(true);
        selectFragment(-1, null);
    }

    /**
     * Synchronized with checkSelected and the check threads, so the checking/checked flags change
     * under one monitor.
     */
    private synchronized void checkLocal()
    {
        Log.i(TAG, "checkLocal " + checkingLocal + " " + checkedLocal);
        // With a local session already in use, a changed TidalClient user name re-selects the
        // browse view so the new name is shown.
        if (usedLocal) {
            if (username != null) {
                if (!username.equals(TidalClient.getInstance().getUsername())) {
                    username = TidalClient.getInstance().getUsername();
                    selectFragmentOnUi(6);
                }
            }
        }
        if (checkingLocal || checkedLocal) {
            return;
        }
        checkingLocal = true;
        // The account lookup and login run off the calling thread; results reach the UI only
        // through selectFragmentOnUi.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sessionId = null;
                CredentialsManager.Account account = CredentialsManager.getInstance().getAccount("tidalhifi.com");
                // Login is tried only for an enabled account with a non-empty user name; otherwise
                // sessionId stays null and the renderer is tried next.
                if (account != null && account.enabled && !account.username.isEmpty()) {
                    sessionId = CredentialsManager.getInstance().login("tidalhifi.com", null);
                    username = account.username;
                }
                // Marked checked before the fallback, so later checkLocal calls return early until
                // onAccountChanged resets the flag.
                checkedLocal = true;
                checkingLocal = false;
                // An empty session id counts the same as a failed login.
                if (sessionId == null || sessionId.isEmpty()) {
                    checkSelected();
                }
                else {
                    usedLocal = true;
                    selectFragmentOnUi(6);
                }
            }
        }).start();
    }

    /**
     * Asks the current player renderer for TIDAL credentials. With no player it returns without
     * setting any flag, so selectRenderer can run it again once a renderer is chosen. A renderer
     * with no credentials proxy goes straight to the login screen.
     */
    private synchronized void checkSelected()
    {
        Log.i(TAG, "checkSelected " + checkingSelected + " " + checkedSelected);
        if (checkingSelected || checkedSelected) {
            return;
        }

        RendererDevice rendererDevice = rendererManager.getPlayerRenderer();
        if (rendererDevice == null) {
            return;
        }
        else {
            Log.i(TAG,"renderer " + rendererDevice.getFriendlyName());
        }

        CredentialsProxy credentialsProxy = rendererDevice.getCredentialsProxy();
        Log.i(TAG, "creds " + credentialsProxy);
        if (credentialsProxy == null) {
            checkedSelected = true;
            selectFragmentOnUi(7);
        }
        else {
            checkingSelected = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The credentials are fetched first, so login is attempted only when the
                    // renderer holds an enabled, non-empty user name.
                    CpProxyAvOpenhomeOrgCredentials1.Get creds = credentialsProxy.fetchCredentials("tidalhifi.com");
                    String sessionId;
                    if (creds != null && creds.getEnabled() && creds.getUserName() != null && !creds.getUserName().isEmpty()) {
                        sessionId = credentialsProxy.login("tidalhifi.com");
                    }
                    else {
                        sessionId = null;
                    }
                    // Same monitor as the synchronized methods. Because Java monitors are
                    // reentrant, the nested checkSelected call below can run while the lock is
                    // held.
                    synchronized (TidalViewFragment.this) {
                        checkingSelected = false;
                        // If the player renderer changed while the login ran, the result is
                        // dropped and the check restarts for the new renderer without setting
                        // checkedSelected.
                        if (rendererManager.getPlayerRenderer() != rendererDevice) {
                            checkSelected();
                            return;
                        }
                        checkedSelected = true;
                    }
                    if (sessionId != null && !sessionId.isEmpty()) {
                        // After a successful login the credentials are read again, and their user
                        // name and data go to TidalClient together with the session id.
                        creds = credentialsProxy.fetchCredentials("tidalhifi.com");
                        if (creds != null) {
                            username = creds.getUserName();
                            TidalClient.getInstance().setSessionParams(sessionId, creds.getData(), username);
                            usedSelected = true;
                            selectFragmentOnUi(6);
                        }
                        else {
                            selectFragmentOnUi(7);
                        }
                    }
                    else {
                        selectFragmentOnUi(7);
                    }
                }
            }).start();
        }
    }
    
    /**
     * Fixed width from a dimension resource, used while the child back stack is non-empty so the
     * breadcrumbs get the rest of the row.
     */
    private void setMiniSpinnerWidth()
    {
        float w = getResources().getDimension(R.dimen.miniDeviceSpinnerWidth);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) w, LinearLayout.LayoutParams.WRAP_CONTENT);
        rendererSpinner.setLayoutParams(lp);
    }

    private void setWrapSpinnerWidth()
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rendererSpinner.setLayoutParams(lp);
    }

    /**
     * Builds the spinner, username label and list-type button. breadCrumbs must already be set,
     * because updateLayoutForBackStack at the end uses it.
     */
    private void initView(View v)
    {
        Fragment cfrag = getChildFragment();
        Log.i(TAG, "initView: childFrag " + cfrag);
        // An empty child area or a status fragment means the first spinner selection should pick a
        // renderer; any other child is restored content that the first selection must not replace.
        if (cfrag == null || cfrag instanceof DeviceStatusFragment) {
            inhibitSelection = false;
        }
        else {
            inhibitSelection = true;
        }

        rendererSpinner = (CustomDeviceSpinner) v.findViewById(R.id.tidal_view_renderer_spinner);
        rendererSpinner.setSpinnerEventsListener(this);
        rendererItems = new ArrayList<>();
        rendererAdapter = new DeviceListAdapter(mainActivity, rendererItems);
        rendererAdapter.setSelectionListener(this);
        rendererSpinner.setAdapter(rendererAdapter);
        rendererSpinner.setOnItemSelectedListener(this);
        usernameView = (TextView) v.findViewById(R.id.tidal_view_username);
        usernameView.setText(username);
        // The logout dialog targets this fragment, so its answer arrives in onLogoutConfirmed.
        usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutUserDialog deleteDialog = LogoutUserDialog.newInstance("TIDAL", username);
                deleteDialog.setTargetFragment(selfFragment, 0);
                deleteDialog.show(getFragmentManager(), null);
            }
        });
        listTypeButton = (ImageButton) v.findViewById(R.id.tidal_view_list_type);
        listTypeButton.setVisibility(View.INVISIBLE);
        listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
        listTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "ListType pressed");
                // 1: grid, 2: linear list
                if (listType == 1) {
                    listType = 2;
                    listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
                }
                else if (listType == 2) {
                    listType = 1;
                    listTypeButton.setImageResource(R.drawable.ic_action_view_as_grid);
                }
                if (listTypeListener != null)
                    listTypeListener.onListTypeChanged(listType);
            }
        });
        updateLayoutForBackStack(v);
    }

    /**
     * Creates the fragment without arguments; all state comes from restoreState and the control
     * point.
     */
    public static TidalViewFragment newInstance()
    {
        TidalViewFragment fragment = new TidalViewFragment();
        Log.v(TAG, "Constructor: " + fragment);
        return fragment;
    }

    /**
     * Returns true only when the adapter reports that the header entry was removed; the flag is
     * cleared either way. Callers use true to shift indexes down by one.
     */
    private boolean removeDummyDevice()
    {
        if (!dummyDeviceAdded) {
            Log.i(TAG, "removeDummyDevice: not present");
            return false;
        }
        boolean found = rendererAdapter.removeHeader();
        dummyDeviceAdded = false;
        return found;
    }

    /**
     * Removes the saved search-list selection and scroll keys; selectRenderer calls it whenever
     * the renderer UDN changes.
     */
    private void clearSearchState()
    {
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
     * Replaces the root child by code: -1 and -2 show the device status with waiting on or off, 7
     * shows TIDAL login, 6 shows the TIDAL browse grid. Unknown codes are logged and ignored.
     */
    private void selectFragment(int msgType, Bundle data)
    {
        Log.v(TAG, "selectFrag: " + msgType);

        DialogHostFragment fragment = null;
        String title = "";

        // -1/-2: wait for a renderer, 7: login, 6: browse
        switch (msgType) {
        case -2:
        case -1:
            Fragment cfrag = getChildFragment();
            DeviceStatusFragment dsf = null;
            if (cfrag instanceof DeviceStatusFragment) {
                dsf = (DeviceStatusFragment) cfrag;
            }
            else {
                dsf = DeviceStatusFragment.newDeviceInstance();
            }
            // An existing status fragment only has its waiting state toggled and is not replaced,
            // which avoids a fragment transaction for repeated wait requests.
            if (msgType == -1) {
                dsf.setWaiting(true);
            }
            else {
                dsf.setWaiting(false);
            }
            if (cfrag instanceof DeviceStatusFragment) {
                return;
            }
            title = "wait";
            fragment = dsf;
            break;

        case 7:
            fragment = new TidalLoginFragment();
            Log.v(TAG, "Show Tidal login");
            // The login screen clears the label; the browse case below restores it from username.
            usernameView.setText("");
            title = "";
            break;

        case 6:
            usernameView.setText(username);
            fragment = MediaGridFragment.newInstance("tidal", MediaGridFragment.DisplayType.BROWSE.getValue(), "");
            Log.v(TAG, "Show Tidal list");
            title = "TIDAL";
            break;
        }

        if (fragment == null) {
            Log.v(TAG, "selectFrag couldn't match " + msgType);
            return;
        }

        // Both controls stay hidden until the new child calls setListType with a non-zero type.
        listTypeButton.setVisibility(View.INVISIBLE);
        usernameView.setVisibility(View.INVISIBLE);
        breadCrumbs.setTitles(title, title);
        setChildFragment(fragment, "root", false);
    }

    /**
     * Makes udn the control point's player. Example: with forceSelect false and selectedUdn "A", a
     * call for "A" returns at once, while a call for "B" clears search state and applies "B".
     */
    private void selectRenderer(String udn, String name)
    {
        Log.i(TAG, "force " + forceSelect + " udn " + udn + " selected " + selectedUdn);

        if (!forceSelect && udn.equals(selectedUdn)) {
            return;
        }

        if (!udn.equals(selectedUdn)) {
            clearSearchState();
        }

        // setPlayer runs before the lookup; selectedUdn and forceSelect change only when the
        // control point knows the renderer.
        rendererManager.setPlayer(udn, name);
        UpnpDevice upnpDevice = rendererManager.getRenderer(udn);
        if (upnpDevice != null) {
            selectedUdn = udn;
            forceSelect = false;
            Log.v(TAG, "Selected renderer: checked " + checkedLocal + " used " + usedLocal);
            // Once the local check is finished and unused, the new renderer's credentials decide
            // the session. While the local check is still running, its own fallback reaches
            // checkSelected.
            if (checkedLocal && !usedLocal) {
                checkedSelected = false;
                checkSelected();
            }
        }
    }

    /**
     * Handles a spinner position. Picking the dummy clears selectedUdn and any pending inhibit, so
     * the next real pick is applied.
     */
    private void onRendererIndexSelected(int i)
    {
        Log.v(TAG, "Selected renderer index: " + i);
        DeviceListAdapter adapter = (DeviceListAdapter) rendererSpinner.getAdapter();
        DeviceInfo deviceInfo = adapter.getItem(i);
        if (deviceInfo.isDummy()) {
            selectedUdn = "";
            inhibitSelection = false;
            return;
        }
        // Removing the dummy at the front shifts every entry down by one, so the same device is
        // re-selected at its new index.
        if (removeDummyDevice()) {
            rendererSpinner.setSelection(rendererItems.indexOf(deviceInfo));
        }
        Log.i(TAG, "selectindex: inhibit " + inhibitSelection);
        // The inhibited selection is consumed once; only later selections pop the child stack and
        // switch renderer.
        if (inhibitSelection) {
            inhibitSelection = false;
        }
        else {
            popChildBackStack(false);
            // The entry's name field holds the UDN and its location field is passed on as the
            // name.
            selectRenderer(deviceInfo.name, deviceInfo.location);
        }
    }

    /**
     * Points the spinner at the control point's current player. With no player, or when the
     * control point reports no multiple renderers, the dummy is shown instead.
     */
    private void syncSelectedRenderer()
    {
        UpnpDevice upnpDevice = rendererManager.getPlayerRenderer();
        Log.v(TAG, "SelectedRenderer: " + upnpDevice);
        Log.v(TAG, "SelectedRenderer: plato found " + rendererManager.hasMultipleRenderers());
        if (!rendererManager.hasMultipleRenderers() || upnpDevice == null) {
            addDummyDevice();
            return;
        }

        Log.v(TAG, "SelectedRenderer: " + upnpDevice.getUdn());

        if (upnpDevice.getUdn() == null) {
            return;
        }
        // A player whose UDN is not in the adapter leaves the spinner unchanged.
        for (int i = 0; i < rendererAdapter.getCount(); i++) {
            DeviceInfo deviceInfo = rendererAdapter.getItem(i);
            if (upnpDevice.getUdn().equals(deviceInfo.name)) {
                boolean removed = removeDummyDevice();
                if (removed) {
                    // the dummy entry sat in front of this one
                    i--;
                }
                int selected = rendererSpinner.getSelectedItemPosition();
                // Spinner does not fire onItemSelected when the position is unchanged, so the
                // selection is applied directly.
                if (selected == i) {
                    onRendererIndexSelected(i);
                    return;
                }
                rendererSpinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Zero width with weight 1 makes the spinner fill the row while there are no breadcrumbs.
     */
    private void setWeightedSpinnerWidth()
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        rendererSpinner.setLayoutParams(lp);
    }

    /**
     * An empty child back stack hides the breadcrumbs and stretches the spinner; otherwise the
     * breadcrumbs show next to a fixed-width spinner.
     */
    private void updateLayoutForBackStack(View v)
    {
        int cnt = getChildFragmentManager().getBackStackEntryCount();
        if (cnt == 0) {
            setWeightedSpinnerWidth();
            breadCrumbs.setVisibility(View.GONE);
        }
        else {
            breadCrumbs.setVisibility(View.VISIBLE);
            setMiniSpinnerWidth();
        }
    }

    /**
     * Needs a TIDAL session; without one it only shows a toast. Otherwise the search replaces any
     * pushed children. Example: criteria "jazz" gives the title search string plus " 'jazz'", and
     * empty criteria keep the plain search string.
     */
    public void search(String criteria)
    {
        String sessionId = TidalClient.getInstance().getSessionId();
        if (sessionId == null) {
            String msg = mainActivity.getString(R.string.unable_to_access, "TIDAL");
            Toast.makeText(MusicBoxApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
            return;
        }

        popChildBackStack(false);
        MediaSearchFragment frag = MediaSearchFragment.newInstance("tidal", criteria);
        Log.v(TAG, "Search: " + criteria);
        String title = mainActivity.getString(R.string.search);
        if (!criteria.isEmpty()) {
            title = title.concat(" '" + criteria + "'");
        }
        setChildFragment(frag, title, true);
    }

    /**
     * After a logout the login screen is shown. Any other account change clears both checked flags
     * and reruns the whole chain from the local account.
     */
    public void onAccountChanged(boolean loggedOut)
    {
        if (loggedOut) {
            selectFragment(7, null);
        }
        else {
            checkedLocal = false;
            checkedSelected = false;
            checkLocal();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MediaViewControl methods

    @Override
    public int getListType()
    {
        return listType;
    }

    /**
     * Called from onCreate before any view exists, so initView already sees the restored username.
     * Keys match setSavedState, and missing booleans read as false.
     */
    public void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            return;
        }
        listType = savedInstanceState.getInt("MediaView_ListType", 0);
        checkedLocal = savedInstanceState.getBoolean("Tidal_checkedLocal");
        checkedSelected = savedInstanceState.getBoolean("Tidal_checkedSelected");
        usedLocal = savedInstanceState.getBoolean("Tidal_usedLocal");
        usedSelected = savedInstanceState.getBoolean("Tidal_usedSelected");
        username = savedInstanceState.getString("Tidal_username");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // ChildStackListener methods

    @Override
    public void onChildStackGrown()
    {
        int len = getChildFragmentManager().getBackStackEntryCount();
        if (len > 0) {
            setWrapSpinnerWidth();
        }
    }

    @Override
    public void onChildStackChanged()
    {
        int len = getChildFragmentManager().getBackStackEntryCount();
        if (len > 0) {
            setMiniSpinnerWidth();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks from container

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a metadata-edit child receives activity results.
        Fragment frag = getChildFragment();
        if (frag != null && frag instanceof MetadataEditFragment) {
            frag.onActivityResult(requestCode, resultCode, data);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Standard overrides

    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
        // The host must be a MainActivity, or this cast throws.
        mainActivity = (MainActivity) activity;
        selfFragment = this;
        super.onAttach(activity);
    }

    @Override
    public void onBackStackChanged() {
        Log.i(TAG, "backStackChanged");
        // Fires through the listener registered in onCreateView and removed in onDestroyView.
        updateLayoutForBackStack(getView());
    }

    /**
     * Back handling: a DialogHostFragment child is asked first; otherwise one child back-stack
     * entry is popped. Returns false when nothing was handled or an exception occurred, so the
     * caller handles back itself.
     */
    @Override
    public boolean onBackPressed()
    {
        try {
            boolean popped = false;
            Fragment cfrag = getChildFragment();
            Log.i(TAG, "currentFrag " + cfrag);
            if (cfrag instanceof DialogHostFragment) {
                popped = ((DialogHostFragment) cfrag).onBackPressed();
            }
            if (!popped) {
                FragmentManager fm = getChildFragmentManager();
                int bcStackCount = fm.getBackStackEntryCount();
                if (bcStackCount > 0) {
                    // Hidden until the child revealed by the pop calls setListType.
                    listTypeButton.setVisibility(View.INVISIBLE);
                    usernameView.setVisibility(View.INVISIBLE);
                    fm.popBackStack();
                    return true;
                }
            }
            else {
                return true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores flags and username before onCreateView, so initView and onStart use them.
        restoreState(savedInstanceState);
        Log.v(TAG, "::onCreate():: Bundle: " + savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.tidal_view, container, false);

        getChildFragmentManager().addOnBackStackChangedListener(this);
        breadCrumbs = (BreadCrumbsView) v.findViewById(R.id.tidal_view_breadcrumbs);
        breadCrumbs.setFragment(this);

        Log.v(TAG, "::onCreateView():: Bundle: " + savedInstanceState);

        if (savedInstanceState == null) {
            getArguments();
        }

        // Needed by the device listener, onStart and the credential checks, so it must be set
        // before onStart runs.
        rendererManager = mainActivity.getUpnpMediaManager();

        // Both callbacks post to the UI thread before touching the adapter or spinner.
        deviceListener = new UpnpControlPoint.DeviceListener() {
            @Override
            public void deviceRemoved(UpnpDevice device)
            {
                // Removes the renderer whose UDN matches an entry's name and keeps the same device
                // selected. Example: selected 4 and removed 2 means selecting 3. If the selected
                // entry itself goes, or the list becomes empty, the dummy is shown.
                final String udn = device.getUdn();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < rendererAdapter.getCount(); i++) {
                            DeviceInfo deviceInfo = rendererAdapter.getItem(i);
                            if (udn.equals(deviceInfo.name)) {
                                Log.i(TAG, "Removing renderer " + deviceInfo.location);
                                int index = rendererSpinner.getSelectedItemPosition();
                                rendererAdapter.remove(deviceInfo);
                                if (index > i) {
                                    rendererSpinner.setSelection(index - 1);
                                }
                                if (index == i || rendererAdapter.getCount() == 0) {
                                    addDummyDevice();
                                }
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void deviceAdded(UpnpDevice device)
            {
                final UpnpDevice fdevice = device;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Adding renderer " + fdevice.getFriendlyName());
                        int index = rendererSpinner.getSelectedItemPosition();
                        // addDeviceOrdered returns the insertion index; an insert at or before the
                        // selection pushes it down one. Example: selected 2 and inserted at 1
                        // means selecting 3.
                        int newIndex = rendererAdapter.addDeviceOrdered(new DeviceInfo((RendererDevice) fdevice));
                        if (newIndex <= index) {
                            rendererSpinner.setSelection(index + 1);
                        }
                        // When the added renderer is the current player, a forced re-sync
                        // reapplies it even though the UDN matches.
                        if (rendererManager != null && rendererManager.getPlayerUdn() != null
                                && rendererManager.getPlayerUdn().equals(fdevice.getUdn())) {
                            forceSelect = true;
                            syncSelectedRenderer();
                        }
                    }
                });
            }
        };

        initView(v);

        if (savedInstanceState != null) {
            // Writes the current fields into the restored bundle and hands it to the parent
            // wrapper's saved state.
            setSavedState(savedInstanceState);
        }
        return v;
    }

    @Override
    public void onDestroy()
    {
        Log.v(TAG, "Destroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        Log.v(TAG, "++onDestroyView++");
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Spinner selection
    
    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int i, long l)
    {
        // Selection events that come without an item view are ignored.
        if (view == null) {
            return;
        }

        Log.v(TAG, "ItemSelected: " + i);
        onRendererIndexSelected(i);
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> adapter)
    {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Standard state methods

    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause");

        super.onPause();
    }

    @Override
    public void onResume()
    {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The fields are written first, so the bundle that super saves already holds them.
        setSavedState(savedInstanceState);

        super.onSaveInstanceState(savedInstanceState);
        Log.v(TAG, "::onSaveInstanceState()::");
    }

    @Override
    public void onStart()
    {
        // Rebuilds the spinner from scratch. addRendererListener returns the renderers already
        // known, and the listener covers later changes. forceSelect ensures the player is
        // re-applied, and checkLocal runs before syncSelectedRenderer so the session check starts
        // first.
        Log.i(TAG, "onStart");

        super.onStart();

        rendererAdapter.clear();

        for (RendererDevice rendererDevice : rendererManager.addRendererListener(deviceListener)) {
            Log.v(TAG, "Adding legacy renderer: " + rendererDevice.getFriendlyName());
            rendererAdapter.addDeviceOrdered(new DeviceInfo(rendererDevice));
        }

        forceSelect = true;
        checkLocal();
        syncSelectedRenderer();
    }

    @Override
    public void onStop()
    {
        Log.i(TAG, "onStop");

        super.onStop();

        if (rendererManager != null) {
            rendererManager.removeRendererListener(deviceListener);
        }
        // The adapter is cleared in onStart, so no dummy is marked present, and the first
        // selection after a restart is swallowed.
        inhibitSelection = true;
        dummyDeviceAdded = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Utility functions

    @Override
    public int getChildFragmentId() {
        return R.id.tidal_view_subfragment;
    }

    /**
     * Hides the list-type button and username for a pushed child until it calls setListType.
     */
    @Override
    public void addChildFragmentToBackStack(Fragment frag, String key)
    {
        if (frag != null) {
            listTypeButton.setVisibility(View.INVISIBLE);
            usernameView.setVisibility(View.INVISIBLE);
        }
        super.addChildFragmentToBackStack(frag, key);
    }

    /**
     * Stores list type, UDN and checked flags every time. The used flags and username are written
     * only while a session is in use, so keys already in the bundle are otherwise left as they
     * were.
     */
    @Override
    public void setSavedState(Bundle savedFragState)
    {
        if (savedFragState == null) {
            return;
        }
        if (savedFragState.containsKey("MediaView_ListType")) {
            savedFragState.remove("MediaView_ListType");
        }
        savedFragState.putInt("MediaView_ListType", listType);
        if (savedFragState.containsKey("MediaView_SelectedUdn")) {
            savedFragState.remove("MediaView_SelectedUdn");
        }
        savedFragState.putString("MediaView_SelectedUdn", selectedUdn);
        savedFragState.putBoolean("Tidal_checkedLocal", checkedLocal);
        savedFragState.putBoolean("Tidal_checkedSelected", checkedSelected);
        if (usedLocal || usedSelected) {
            savedFragState.putBoolean("Tidal_usedLocal", usedLocal);
            savedFragState.putBoolean("Tidal_usedSelected", usedSelected);
            savedFragState.putString("Tidal_username", username);
        }

        super.setSavedState(savedFragState);
    }

    /**
     * Called by the child to report its layout: 0 hides both controls, 1 or 2 shows them with the
     * matching icon, and any other value shows them without changing the icon.
     */
    @Override
    public void setListType(int listType)
    {
        // 0: none, 1: grid, 2: linear list
        if (listType == 0) {
            listTypeButton.setVisibility(View.INVISIBLE);
            usernameView.setVisibility(View.INVISIBLE);
        }
        else {
            if (listType == 1) {
                listTypeButton.setImageResource(R.drawable.ic_action_view_as_grid);
            }
            else if (listType == 2) {
                listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
            }
            listTypeButton.setVisibility(View.VISIBLE);
            usernameView.setVisibility(View.VISIBLE);
        }
        this.listType = listType;
    }

    @Override
    public void onLogoutConfirmed(boolean doLogout, boolean allDevices)
    {
        if (doLogout) {
            // For all devices the stored credentials are cleared at their source: the local
            // manager when the local account was used, or else the current renderer's credentials
            // service.
            if (allDevices) {
                if (usedLocal) {
                    CredentialsManager.getInstance().logout("tidalhifi.com");
                }
                else {
                    UpnpControlPoint upnpControl = OpenHomeStack.peekInstance().getControlPoint();
                    if (upnpControl != null) {
                        RendererDevice rendererDevice = upnpControl.getPlayerRenderer();
                        if (rendererDevice != null) {
                            CredentialsProxy credentialsProxy = rendererDevice.getCredentialsProxy();
                            if (credentialsProxy != null) {
                                credentialsProxy.clear("tidalhifi.com");
                            }
                        }
                    }
                }
            }
            TidalClient.getInstance().logout();
            usedLocal = false;
            usedSelected = false;
            username = null;
            // Removed explicitly, because setSavedState does not overwrite the username once no
            // session is in use.
            getSavedState().remove("Tidal_username");
            popChildBackStack(false);
            onAccountChanged(true);
        }
    }

    @Override
    public void onFocusGained()
    {
        if (rendererManager != null) {
            rendererManager.refreshRendererList();
        }
    }

    @Override
    public void setListTypeListener(ListTypeListener listener)
    {
        listTypeListener = listener;
    }

    /**
     * Entry point for background threads. It does nothing once the fragment is no longer added,
     * and it pops pushed children so the chosen fragment becomes the root.
     */
    public void selectFragmentOnUi(final int selectMsg)
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                        popChildBackStack(true);
                    }
                    selectFragment(selectMsg, null);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) { super.onActivityCreated(savedInstanceState);}
    @Override
    public void onHiddenChanged(boolean hidden) {super.onHiddenChanged(hidden);}
    ////////////////////////////////////////////////////////////////////////////////////////////////
}
