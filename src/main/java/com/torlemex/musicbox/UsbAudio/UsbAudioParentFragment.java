/*
 * Shows a spinner of renderer devices from the shared control point and keeps its selection in
 * step with the control point's external source, putting a UsbAudioSubFragment in the child area
 * for the chosen device. While no usable device is selected, a placeholder header entry is added
 * and a DeviceStatusFragment is shown in waiting mode. onStart fills the list and registers device
 * and selection listeners, onStop removes them, and their callbacks run on the UI thread. The
 * breadcrumb bar and spinner width follow the child back stack depth.
 */
package com.torlemex.musicbox.UsbAudio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.BreadCrumbsView;
import com.torlemex.musicbox.MediaView.ChildStackListener;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.CustomDeviceSpinner;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.DeviceStatusFragment;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.DeviceListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererSelectionListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.UpnpDevice;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import java.util.ArrayList;

public class UsbAudioParentFragment extends ParentFragmentWrapper implements AdapterView.OnItemSelectedListener, ChildStackListener, FragmentManager.OnBackStackChangedListener
{
    private static final String TAG = "UsbAudioParentFragment";
    private CustomDeviceSpinner spinner;
    private UpnpControlPoint renderer = null;
    private ArrayList<DeviceInfo> rendererItems = null;
    private DeviceListAdapter adapter = null;
    private Activity activity;
    private DeviceListener deviceCallback = null;
    /**
     * Forces selectRenderer to apply a selection even when the UDN is unchanged. It is set again
     * on each start and each external-source callback.
     */
    private boolean needsReselect = true;
    private String selectedUdn;
    /**
     * Tracks whether the placeholder header is in the adapter, so it is inserted at most once and
     * removal is skipped when absent.
     */
    private boolean dummyAdded = false;
    /**
     * True until the first real selection after the view is created or the fragment stopped; that
     * first selection leaves the child back stack untouched.
     */
    private boolean firstStart = true;
    /**
     * Set only when the view is created without saved state. Only then does the first selection
     * also push the choice to the control point.
     */
    private boolean initialSelect = false;

    /**
     * Runs on each change of the control point's external source. The work is posted to the UI
     * thread before touching the spinner and adapter.
     */
    private RendererSelectionListener rendererListener = new RendererSelectionListener() {
        @Override
        public void onRendererSelected(RendererDevice renderer) {

            Log.v(TAG, "onRendererSelected: " + (renderer != null ? renderer.getFriendlyName() : "none"));

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // force an update of the selection
                    needsReselect = true;
                    setSelectedRenderer();
                }
            });
        }
    };

    /**
     * A second call while the placeholder is present does nothing. The text depends on whether the
     * control point already names an external source.
     */
    private void addDummyDevice()
    {
        if (dummyAdded) {
            Log.i(TAG, "addDummyDevice: already selected");
            return;
        }

        dummyAdded = true;

        String txt = "";
        if (renderer == null || renderer.getExtSourceData() == null) {
            txt = "Searching";
        } else {
            txt = "Waiting for " + renderer.getExtSourceData();
        }

        int selected = adapter.indexOfOrInsert(txt + "...");
        spinner.setSelection(selected);

        popChildBackStack(true);
        showDeviceFragment(true);
    }

    private void applyMiniSpinnerWidth(){
        float width=getResources().getDimension(R.dimen.miniDeviceSpinnerWidth);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams((int)width, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinner.setLayoutParams(p);
    }

    private void applyFullSpinnerWidth()
    {
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinner.setLayoutParams(p);
    }

    /**
     * Clears the flag even when removeHeader reports nothing removed. Callers use the result to
     * know that later entries shifted down by one.
     */
    private boolean removeDummyDevice() {

        if (!dummyAdded) {
            Log.i(TAG, "removeDummyDevice: not present");
            return false;
        }

        boolean ret = adapter.removeHeader();
        dummyAdded = false;
        return ret;
    }

    private void selectRenderer(String selectedUdn, String selectedName) {

        // Skips the work when the same UDN comes again, unless needsReselect is set; the name
        // argument is not compared.
        if (needsReselect || ! selectedUdn.equals(this.selectedUdn)) {

            Log.v(TAG, "selectRenderer "+selectedUdn);

            this.selectedUdn = selectedUdn;
            needsReselect = false;

            // The control point gets the new source first, and the renderer it then reports goes
            // to setRenderer.
            renderer.setExtSource(selectedUdn,selectedName);
            RendererDevice dev = renderer.getExtSourceRenderer();

            setRenderer(dev);
        }
    }

    private void selectRendererIndex(int index) {

        Log.v(TAG, "selectRendererIndex: " + index);

        DeviceInfo origInfo = (DeviceInfo)((DeviceListAdapter) spinner.getAdapter()).getItem(index);
        // Picking the placeholder only clears selectedUdn and ends the first-start phase; nothing
        // is sent to the control point.
        if (origInfo.isDummy()) {
            selectedUdn = "";
            firstStart = false;
            return;
        }
        Log.v(TAG,"selectRendererIndex: selectedUdn "+selectedUdn);

        // Example: placeholder at 0 and a device at 1 picked. After removal the device sits at 0
        // in rendererItems, so the spinner moves to 0 to keep showing it.
        if (removeDummyDevice()) {
            // Realign selection index
            index = rendererItems.indexOf(origInfo);
            spinner.setSelection(index);
        }

        // The first selection after start keeps any child fragments and selects only when
        // initialSelect is set. Later selections pop the child stack first.
        if (firstStart) {
            // Avoid clearing any startup fragments
            firstStart = false;
            if (initialSelect) {
                initialSelect = false;
                selectRenderer(origInfo.name, origInfo.location);
            }
        } else {
            // Clear any open fragments
            popChildBackStack(false);
            selectRenderer(origInfo.name, origInfo.location);
        }

    }

    /**
     * Reuses the current child if it is already a DeviceStatusFragment; otherwise it installs a
     * new renderer-status instance as the root child, then sets its waiting state.
     */
    private void showDeviceFragment(boolean enable) {

        Fragment frag = getChildFragment();

        if (!(frag instanceof DeviceStatusFragment)) {
            frag = DeviceStatusFragment.newRendererInstance();
            setChildFragment(frag, "root", false);
        }
        if (frag instanceof DeviceStatusFragment) {
            ((DeviceStatusFragment) frag).setWaiting(enable);
        }

    }

    private void setSelectedRenderer(){
        UpnpDevice extSourceRenderer = renderer.getExtSourceRenderer();

        // Shows the placeholder when the control point has one renderer or no external source, or
        // when that source is neither on the local network nor remote-only.
        if (!renderer.hasMultipleRenderers() || extSourceRenderer == null ||
                (!extSourceRenderer.isOnLocalNetwork() && ! extSourceRenderer.isRemoteOnly())) {
            addDummyDevice();
            return;
        }

        if (extSourceRenderer.getUdn() != null) {
            Log.v(TAG, "setSelectedRenderer: " + extSourceRenderer.getUdn());
            for (int n = 0; n < adapter.getCount(); n++)
            {
                DeviceInfo item = adapter.getItem(n);
                if (extSourceRenderer.getUdn().equals(item.name))
                {
                    // Removing the placeholder header shifts every later entry down by one, so the
                    // found index is adjusted to match.
                    if (removeDummyDevice()) {
                        n -= 1;
                    }
                    // Setting the spinner to its current index raises no selection event, so in
                    // that case the selection is applied directly.
                    if (spinner.getSelectedItemPosition() == n) {
                        selectRendererIndex(n);
                    } else {
                        spinner.setSelection(n);
                    }
                    break;
                }
            }
        }
    }

    private void updateBreadcrumbs(View contentView)
    {
        if(getChildFragmentManager().getBackStackEntryCount()==0){
            applyFullSpinnerWidth();
            contentView.findViewById(R.id.usbAudio_breadcrumbs).setVisibility(View.GONE);
        }else{
            contentView.findViewById(R.id.usbAudio_breadcrumbs).setVisibility(View.VISIBLE);
            applyMiniSpinnerWidth();
        }
    }

    /**
     * The argument is only logged; the root child is always replaced by a new UsbAudioSubFragment.
     */
    public void setRenderer(RendererDevice renderer)
    {
        Log.v(TAG, "Set Renderer: " + (renderer != null ? renderer.getFriendlyName() : "none"));

        UsbAudioSubFragment frag = UsbAudioSubFragment.newInstance();
        setChildFragment(frag, "root", false);
    }

    @Override
    public void onChildStackGrown()
    {
        if (getChildFragmentManager().getBackStackEntryCount() > 0)
        {
            applyMiniSpinnerWidth();
        }
    }

    @Override
    public void onChildStackChanged()
    {
        int size = getChildFragmentManager().getBackStackEntryCount();
        if (size > 0)
        {
            applyMiniSpinnerWidth();
        }
    }

    /**
     * Returns false when the child back stack is empty, leaving the press to the caller. An
     * exception during handling is printed and the result stays as it was.
     */
    @Override
    public boolean onBackPressed()
    {
        boolean backHandled=false;
        if(getChildFragmentManager().getBackStackEntryCount()>0)
        {
            try{
                Fragment currentFrag = getChildFragment();
                Log.i(TAG, "currentFrag " + currentFrag);
                // A dialog-hosting child gets the first chance to consume the press. Otherwise the
                // child manager pops its back stack and the press counts as handled.
                if(currentFrag!=null && currentFrag instanceof DialogHostFragment){
                    backHandled=((DialogHostFragment) currentFrag).onBackPressed();
                }
                if(!backHandled){
                    getChildFragmentManager().popBackStack();
                    backHandled=true;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return backHandled;
    }

    @Override
    public void onBackStackChanged()
    {
        Log.i(TAG, "backStackChanged");

        updateBreadcrumbs(getView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        View contentView = inflater.inflate(R.layout.usb_audio_parent, container, false);

        FragmentManager fm = getChildFragmentManager();

        fm.addOnBackStackChangedListener(this);  // listen to stack changes

        BreadCrumbsView breadcrumbs = (BreadCrumbsView)contentView.findViewById(R.id.usbAudio_breadcrumbs);
        breadcrumbs.setFragment(this);
        String title=getString(R.string.title_activity_usbAudio);
        breadcrumbs.setTitles(title, title);

        if(savedInstanceState==null){
            // auto-select the current renderer on the first selection
            initialSelect=true;
        }

        /**
         * Get a reference to the activity and initialize all views
         */
        activity = getActivity();

        spinner = (CustomDeviceSpinner) contentView.findViewById(R.id.usbAudio_rendererSpinner);
        spinner.setSpinnerEventsListener(this);
        rendererItems = new ArrayList<DeviceInfo>();
        // rendererItems is handed to the adapter and later searched with indexOf to find an
        // entry's spinner position.
        adapter = new DeviceListAdapter(activity, rendererItems);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        if (MusicBoxApplication.isTabletLayout()) {
            // Keep hidden but present in the layout
            spinner.setVisibility(View.INVISIBLE);
        }


        // Device callbacks are registered in onStart and removed in onStop. Only devices on the
        // local network or remote-only are listed.
        deviceCallback = new DeviceListener()
        {
            @Override
            public void deviceAdded(final UpnpDevice device)
            {
                // only external sources are of interest
                if (!device.isOnLocalNetwork() && !device.isRemoteOnly())
                    return;

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.i(TAG, "Adding extSourceRenderer " + device.getFriendlyName());
                        // If the new entry lands at or before the selected one, the selection
                        // moves down one to stay on the same device: selected 2, new entry at 1,
                        // selection becomes 3.
                        int curr = spinner.getSelectedItemPosition();

                        int newPos = adapter.addDeviceOrdered(new DeviceInfo((RendererDevice) device));
                        if (newPos <= curr) {
                            spinner.setSelection(curr + 1);
                        }
                        // A device that appears and is already the control point's external source
                        // is selected again, with needsReselect forced.
                        if (renderer != null && renderer.getExtSourceUdn() != null &&
                                renderer.getExtSourceUdn().equals(device.getUdn())) {
                            needsReselect = true;
                            setSelectedRenderer();
                        }
                    }
                });
            }

            @Override
            public void deviceRemoved(final UpnpDevice device)
            {
                final String udn = device.getUdn();
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int n;
                        for (n = 0; n < adapter.getCount(); n++)
                        {
                            DeviceInfo item = adapter.getItem(n);
                            if (udn.equals(item.name))
                            {
                                Log.i(TAG, "Removing extSourceRenderer " + item.location );

                                // Example: selected 3 and entry 1 removed, the selection moves to
                                // 2. If the removed entry was the selected one, or the list is now
                                // empty, the placeholder comes back.
                                int curr = spinner.getSelectedItemPosition();

                                adapter.remove(item);

                                // Realign selection index
                                if (curr > n)
                                    spinner.setSelection(curr - 1);

                                if (curr == n || adapter.getCount() == 0)
                                {
                                    addDummyDevice();
                                }
                                break;
                            }
                        }
                    }
                });
            }
        };

        firstStart = true;

        updateBreadcrumbs(contentView);

        return contentView;
    }

    @Override
    public void onDestroyView()
    {
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        Log.v(TAG, "onDestroy: " + this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Fires for user picks and for setSelection calls made in this class, so all selection logic
     * runs through selectRendererIndex.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id)
    {
        Log.v(TAG, "ItemSelected: " + position);
        selectRendererIndex(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public int getChildFragmentId()
    {
        return R.id.usbAudio_subfragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        setSavedState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setSavedState(Bundle state)
    {
        if(state==null) return;

        super.setSavedState(state);
    }
    @Override
    public void onStart()
    {
        Log.v(TAG, "onStart: " + this);
        super.onStart();

        OpenHomeStack stack = OpenHomeStack.peekInstance();
        renderer = stack.getControlPoint();

        // The list is rebuilt on each start. addRendererListener registers the callback and
        // returns the renderers already known, filtered the same way as deviceAdded.
        adapter.clear();

        for (RendererDevice rd : renderer.addRendererListener(deviceCallback))
        {

            Log.v(TAG, "Adding legacy renderer: " + rd.getFriendlyName());
            if ((rd.isOnLocalNetwork() || rd.isRemoteOnly()))
            {
                adapter.addDeviceOrdered(new DeviceInfo(rd));
            }

        }

        needsReselect = true;
        renderer.addExtSourceSelectionListener(rendererListener);
        setSelectedRenderer();
    }

    @Override
    public void onStop()
    {
        Log.v(TAG, "onStop: " + this);
        super.onStop();

        if(renderer!=null){
            renderer.removeExtSourceSelectionListener(rendererListener);
            renderer.removeRendererListener(deviceCallback);
        }

        // Reset so the next start behaves like a fresh one. The placeholder flag is cleared
        // because onStart clears the adapter.
        firstStart = true;
        dummyAdded = false;
    }
}
