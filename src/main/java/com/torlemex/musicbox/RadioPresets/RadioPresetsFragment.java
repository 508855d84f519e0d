/*
 * Shows a renderer's radio presets in a reorderable list, with a spinner for choosing which UPnP
 * renderer to control. The lifecycle order matters: onAttach stores the activity, onCreateView
 * builds the views and the device listener, onActivityCreated fetches the control point, and
 * onStart registers the listeners and fills the spinner, so the control point must exist before
 * onStart. A spinner pick flows through selectRendererAt and selectRenderer into setRenderer,
 * which takes the renderer's radio proxy and starts a background load. The preset XML is parsed on
 * a worker thread, and the result is handed to the UI thread, where the shared stations list is
 * refilled.
 */
package com.torlemex.musicbox.RadioPresets;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererSelectionListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.UpnpDevice;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.RadioChannel;
import com.torlemex.musicbox.proxies.PlaybackControl;
import com.torlemex.musicbox.proxies.RadioProxy;
import com.mobeta.android.dslv.DragSortListView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Acts as its own playback listener (preset reloads), focus listener for the device adapter
 * (renderer rescans) and spinner selection listener (renderer switches).
 */
public class RadioPresetsFragment extends DialogHostFragment implements PlaybackControl.PlaybackListener, DeviceListAdapter.OnFocusGainedListener, AdapterView.OnItemSelectedListener
{
    private static final String TAG = "RadioPresetsFragment";

    private MainActivity activity;
    private Context context;
    private TabsPagerAdapter settings;

    private UpnpControlPoint mediaController = null;        // media controller
    private UpnpControlPoint.RendererDevice renderer = null;     // renderer controlled
    private RadioProxy presetsProxy = null;                   // proxy

    /**
     * Changed only on the UI thread by updateStationList; it is created only when null, so it
     * outlives a rebuilt view.
     */
    private ArrayList<RadioChannel> stations;       // Presets data - list of RadioChannel
    private DeviceListAdapter rendererAdapter = null;
    /**
     * Backing list of the spinner adapter; indexOf on it re-finds an entry after the placeholder
     * is removed.
     */
    private ArrayList<DeviceInfo> renderers = null;
    private UpnpControlPoint.DeviceListener deviceListener = null;      // device listener

    private DragSortListView stationList;           // GUI list view
    private RadioPresetAdapter stationAdapter;      // adapter custom class

    private Spinner rendererSpinner;                // drop list for devices
    /**
     * UDN last applied through selectRenderer; it is set to an empty string while the placeholder
     * is selected, so the next real pick always differs from it.
     */
    private String selectedUdn;
    /**
     * When true and the control point has multiple renderers, selectRenderer re-applies the player
     * even if its UDN matches selectedUdn. It is set by onStart and by the selection and device
     * callbacks, and cleared once a player is applied.
     */
    private boolean selectionPending = true;
    /**
     * Tracks whether the placeholder entry is in the adapter, so it is inserted and removed at
     * most once; onStart resets it because it clears the adapter.
     */
    private boolean dummyDeviceAdded = false;

    private TextView editButton;                    // GUI button
    private TextView clearAllButton;                // GUI button
    private TextView titleView;                     // GUI title
    private TextView noMatchView;                   // GUI text


    /**
     * Ignores the renderer argument and re-reads the control point's current player in
     * syncSelectedRenderer, after moving to the UI thread where the spinner may be touched.
     */
    private RendererSelectionListener rendererListener = new RendererSelectionListener() {


        @Override
        public void onRendererSelected(final RendererDevice renderer)
        {
            Log.v(TAG, "onRendererSelected: " + (renderer != null ? renderer.getFriendlyName() : "none"));

            activity.runOnUiThread(new Runnable() {

                public void run() {
                    // Forces the next selectRenderer call to re-apply the player even if its UDN
                    // is unchanged.
                    selectionPending = true;
                    syncSelectedRenderer();
                }
            });
        }
    };


    /**
     * Adds a dummy device notifying that a renderer is still to be selected.
     */
    private void addDummyDevice()
    {
        if (dummyDeviceAdded)
        {
            Log.i(TAG, "addDummyDevice: already selected");
            return;
        }
        dummyDeviceAdded = true;

        String name;
        String pName;

        // The assignment inside the condition fetches the player data once; with no controller or
        // no data, the label falls back to the generic text.
        if (mediaController != null && (pName = mediaController.getPlayerData()) != null)
            name = "Waiting for " + pName;
        else
            name = "Searching";

        // indexOfOrInsert returns the position of a label that is already present instead of
        // adding it twice; selecting that position shows the placeholder in the spinner.
        int position = rendererAdapter.indexOfOrInsert(name + "...");
        rendererSpinner.setSelection(position);
    }


    /**
     * Loads the Channels from the Radio Proxy - called in a thread
     */
    private void loadStations(boolean loadPreset)
    {
        // Runs on the worker thread started by refreshStationsAsync, so only the list swap runs on
        // the UI thread. A missing proxy yields null, which updateStationList treats as an empty
        // list.
        final ArrayList<RadioChannel> presetsList =  presetsProxy == null ? null :
                parseStations(presetsProxy.getCurrentUri());

        // Adapter and view changes must happen on the UI thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                updateStationList(presetsList);
            }
        });
    }


    /**
     * Decodes a Channel data
     *
     * @param data An XML containing the Channel(s)
     */
    private Document parseDocument(String data)
    {
        Document doc = null;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            try {
                // the XML comes from a device on the network: do not resolve external entities
                docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException pce) {
                // feature not supported by this parser
            }
            // Surrounding whitespace is trimmed because any text before the XML declaration makes
            // the parse fail.
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.parse(new InputSource(new StringReader(data.trim())));
        } catch (Exception e) {
            // Any failure, including a null input whose trim throws, is logged and yields null, so
            // callers must cope with a null Document.
            Log.w(TAG, "getDocument: " + e);
        }

        return doc;
    }


    /**
     * Builds a fresh renderer list and adapter each time the view is created; the fragment
     * receives both the adapter's focus callback and the spinner's selection callback.
     */
    private void initRendererSpinner(final View parentView)
    {
        rendererSpinner = (Spinner) parentView.findViewById(R.id.presetList_Spinner);
        renderers = new ArrayList<DeviceInfo>();
        rendererAdapter = new DeviceListAdapter(activity, renderers);
        rendererAdapter.setSelectionListener(this);
        rendererSpinner.setAdapter(rendererAdapter);
        rendererSpinner.setOnItemSelectedListener(this);
    }


    /**
     * Decodes a List of Channel
     *
     * @param stationData String containing the Station xml
     * @return ArrayList of decoded station(s)
     */
    private ArrayList<RadioChannel> parseStations(String stationData)
    {
        String nodeName;
        ArrayList<RadioChannel> stations = new ArrayList<RadioChannel>(10);

        try {
            // Expects the document's first child to be an element whose children include Entry
            // elements, each holding Id, Uri and Metadata children; for example, an Entry with Id
            // 3 becomes RadioChannel(uri, metadata, 3). A null document makes getFirstChild throw,
            // and the outer catch handles it.
            Node list = parseDocument(stationData).getFirstChild();
            NodeList nl = list.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++)
            {
                Node node = nl.item(i);
                nodeName = node.getNodeName();
                if ("Entry".equals(nodeName)) {
                    NodeList fields = node.getChildNodes();
                    String stationUri = "";
                    String stationMetadata = "";
                    // -1 marks a missing or unparsable Id, and such entries are dropped below; Uri
                    // and Metadata default to empty strings when absent.
                    int stationId = -1;
                    for (int j = 0; j < fields.getLength(); j++)
                    {
                        Node field = fields.item(j);
                        if ("Id".equals(field.getNodeName()))
                        {
                            try
                            {
                                // A non-numeric Id is swallowed here, leaving -1.
                                stationId = Integer.parseInt(field.getTextContent());
                            }
                            catch (Exception ee) {}
                        } else if ("Uri".equals(field.getNodeName())) {
                            stationUri = field.getTextContent();
                        } else if ("Metadata".equals(field.getNodeName())) {
                            stationMetadata = field.getTextContent();
                        }
                    }
                    // Only entries with an Id of 0 or greater are kept, in document order.
                    if (stationId >= 0)
                        stations.add(new RadioChannel(stationUri, stationMetadata, stationId));
                }
            }
        } catch (Exception e) {
            // On a failure the stations decoded before it are still returned, so a parse error
            // gives a partial or empty list, never null.
            Log.e(TAG, "failed to decode Radio Stations");
        }

        return stations;
    }


    /**
     * Removes the dummy device, if present.
     *
     * @return True if a dummy device has been found and removed.
     */
    private boolean removeDummyDevice()
    {
        if (!dummyDeviceAdded)
        {
            Log.i(TAG, "removeDummyDevice: not present");
            return false;
        }

        // The result of removeHeader is returned while the flag is cleared either way, so callers
        // learn whether positions shifted.
        boolean changed = rendererAdapter.removeHeader();

        dummyDeviceAdded = false;

        return changed;
    }


    /**
     * Selects a renderer as controlled.
     *
     * @param udn  The player UDN
     * @param name The player name
     */
    private void selectRenderer(String udn, String name)
    {
        // The player is applied when the UDN differs from selectedUdn, or when a selection is
        // pending and the control point has multiple renderers. Example: udn equals selectedUdn,
        // there are multiple renderers and selectionPending is true; the inner term is true,
        // playerHasChanged is false, and the block runs. With selectionPending false the block is
        // skipped.
        boolean playerHasChanged = !(mediaController.hasMultipleRenderers() && selectionPending) && udn.equals(selectedUdn);

        if (!playerHasChanged)
        {
            Log.v(TAG, "selectRenderer " + udn);
            // Recording the UDN and clearing the pending flag first makes a repeated call for the
            // same UDN do nothing until selectionPending is set again.
            selectedUdn = udn;
            selectionPending = false;
            mediaController.setPlayer(udn, name);
            // setRenderer receives the renderer the control point now reports, not an object built
            // here.
            setRenderer(mediaController.getPlayerRenderer());
        }
    }


    /**
     * Action logic when one player is selected.
     *
     * @param position The selected renderer index position.
     */
    private void selectRendererAt(int position)
    {
        Log.v(TAG, "Selected renderer index: " + position);
        // The adapter read back from the spinner is the rendererAdapter set in
        // initRendererSpinner.
        DeviceListAdapter devices = (DeviceListAdapter) rendererSpinner.getAdapter();
        DeviceInfo mi = (DeviceInfo) devices.getItem(position);

        // Picking the placeholder applies no player.
        if (mi.isDummy())
        {
            selectedUdn = "";
            return;
        }

        Log.v(TAG, "selectedUdn " + selectedUdn);

        // Removing the placeholder shifts positions, so the spinner is pointed at mi's new index
        // in renderers.
        if (removeDummyDevice())
            rendererSpinner.setSelection(renderers.indexOf(mi));

        // mi.name is passed as the UDN and mi.location as the name, the same way deviceRemoved and
        // syncSelectedRenderer compare UDNs with mi.name.
        selectRenderer(mi.name, mi.location);
    }


    /**
     * Enables or disables edit mode (presets remove) allowing by a <b>Clear All</b> button.
     *
     * @param enabled True if edit mode should be enabled.
     */
    private void setEditMode(boolean enabled)
    {
        // Edit mode turns on remove mode and dragging, shows Clear All and uses the no-selection
        // drawable; leaving it reverses each of these.
        if (enabled)
        {
            stationAdapter.setRemoveMode(true);
            editButton.setText(R.string.presetList_done);
            clearAllButton.setVisibility(View.VISIBLE);
            stationList.setDragEnabled(true);
            stationList.setSelector(R.drawable.no_list_selector);
        } else
        {
            stationAdapter.setRemoveMode(false);
            editButton.setText(R.string.presetList_edit);
            clearAllButton.setVisibility(View.GONE);
            stationList.setDragEnabled(false);
            stationList.setSelector(R.drawable.list_selector);
        }
    }


    /**
     * Sets the current renderer to be visible in the spinner list.
     */
    private void syncSelectedRenderer()
    {
        boolean shouldAddDummy = false;
        // Looks up the control point's current player in the spinner by UDN. With a single
        // renderer or no current player, the placeholder is shown instead. With a player whose UDN
        // is null or not listed, nothing changes.
        UpnpDevice device = mediaController.getPlayerRenderer();
        if (mediaController.hasMultipleRenderers() && device != null)
        {
            // This local shadows the selectedUdn field, which is left untouched here.
            String selectedUdn = device.getUdn();
            if (selectedUdn != null)
            {
                Log.v(TAG, "SelectedRenderer: " + selectedUdn);
                for (int i = 0; i < rendererAdapter.getCount(); i++)
                {
                    DeviceInfo mi = (DeviceInfo) rendererAdapter.getItem(i);
                    if (selectedUdn.equals(mi.name))
                    {
                        // Removing the placeholder shifts later entries down by one, so i is
                        // decremented to keep pointing at the match.
                        if (removeDummyDevice()) i--;
                        // Spinner.setSelection on the position already selected does not fire
                        // onItemSelected, so the selection logic is called directly in that case;
                        // otherwise setSelection reaches it through the listener.
                        if (rendererSpinner.getSelectedItemPosition() == i)
                            selectRendererAt(i);
                        else
                            rendererSpinner.setSelection(i);
                        return;
                    }
                }
            }
        }
        else
            shouldAddDummy = true;

        if (shouldAddDummy)
            addDummyDevice();
    }


    /**
     * Initialize the RadioPresetAdapter and related Listener
     *
     * @param rootView The root view
     */
    private void initStationList(View rootView)
    {
        // The adapter gets the stations field itself, which updateStationList later refills in
        // place.
        stationAdapter = new RadioPresetAdapter(context, stations, null);
        stationAdapter.setRemoveMode(false);

        stationList = (DragSortListView) rootView.findViewById(R.id.presetList);
        stationList.setAdapter(stationAdapter);
        stationList.setFastScrollEnabled(true);
        stationList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored in edit mode, so removing or dragging a row does not also
                // switch stations.
                if (stationAdapter.isRemoveMode())
                    return;

                // DragSortListView wraps each row, so the adapter's row view, with the ViewHolder
                // in its tag, is the wrapper's first child.
                View pView = ((com.mobeta.android.dslv.DragSortItemView) view).getChildAt(0);

                stationAdapter.selectItem(stationList, position);

                // Re-stores the host's current saved bundle; setSavedState ignores null.
                Bundle savedState = getSavedState();
                setSavedState(savedState);

                RadioPresetAdapter.ViewHolder viewHolder = (RadioPresetAdapter.ViewHolder) pView.getTag();

                if (viewHolder.channel == null)
                {
                    Log.v(TAG, "Null item!!");
                }
                // Finds the station with the tapped row's id, asks the proxy to play that preset
                // id with the station's URI, and shows the Now Playing tab. Nothing is sent when
                // no id matches or there is no proxy.
                for (Channel station : stations)
                {
                    if (station != null && station.getId() == viewHolder.channel.getId() && presetsProxy != null)
                    {
                        presetsProxy.setPreset(viewHolder.channel.getId(), station.getUri());
                        activity.showNowPlayingTab();
                        break;
                    }
                }
            }
        });
        stationList.setRemoveListener(new DragSortListView.RemoveListener() {

            @Override
            public void remove(int which)
            {
                // The station is read before it leaves the adapter, because its id is still needed
                // for the proxy call.
                RadioChannel station = stationAdapter.getItem(which);
                int stationId = station.getId();
                stationAdapter.removeItem(which);
                if (presetsProxy != null)
                    presetsProxy.seekTo(stationId);

                Log.v(TAG, "Item " + which + " removed");
                stationAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Refreshes Stations calling in a thread <b>loadStations</b>
     *
     * @param loadPreset Forwarded to loadStations.
     */
    private void refreshStationsAsync(final boolean loadPreset)
    {
        // Each call starts a new thread, so overlapping refreshes can finish in any order, and the
        // last one to post to the UI thread decides the list.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                loadStations(loadPreset);
            }
        });

        thread.start();
    }


    /**
     * Updates Stations list after loading data from UPnP
     *
     * @param presets  The list of stations to update.
     */
    private void updateStationList(ArrayList<RadioChannel> presets)
    {
        Log.i(TAG, "updateStations");

        // The list is cleared and refilled rather than reassigned, keeping the instance handed to
        // RadioPresetAdapter in initStationList; a null argument leaves it empty.
        stations.clear();

        if (presets != null)
        {
            for (RadioChannel s : presets)
                stations.add(s);
            Log.i(TAG, "#stationList " + stations.size());
        }

        stationAdapter.notifyDataSetChanged();
        // The empty-list message shows whenever no station is present, including after a failed
        // parse.
        if (stations.size() == 0)
        {
            noMatchView.setVisibility(View.VISIBLE);
        } else
        {
            noMatchView.setVisibility(View.GONE);
        }
    }


    /**
     * Set/Change Renderer
     *
     * @param renderer The renderer to set.
     */
    public void setRenderer(RendererDevice renderer)
    {
        Log.v(TAG, "Set Renderer: " + (renderer != null ? renderer.getFriendlyName() : "none"));
        this.renderer = renderer;
        if (renderer != null)
        {
            presetsProxy = renderer.getRadioProxy();
            if (presetsProxy != null)
            {
                // The Edit button is offered only while the proxy reports playback; otherwise edit
                // mode is turned off before the button is hidden, so remove mode cannot stay on
                // out of sight.
                if (presetsProxy.isPlaying())
                    editButton.setVisibility(View.VISIBLE);
                else
                {
                    setEditMode(false);
                    editButton.setVisibility(View.GONE);
                }
                // Playback changes then reload the presets through onPlaybackChanged; onStop
                // detaches this listener.
                presetsProxy.setPlaybackListener(this);
            }
        }
        // Reloads the list on a worker thread for every call, whether or not a renderer was given.
        refreshStationsAsync(true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The control point is only available from here on; onStart and syncSelectedRenderer
        // dereference it, so they rely on this having run.
        mediaController = activity.getUpnpMediaManager();
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
        // Kept for runOnUiThread and for the control point and tab adapter lookups; the cast
        // requires the host to be a MainActivity.
        this.activity = (MainActivity) activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(TAG, "::onCreate()::");
        View rootView = inflater.inflate(R.layout.radio_station_list, container, false);

        noMatchView = (TextView) rootView.findViewById(R.id.presetList_noMatch);
        // Stays hidden until updateStationList decides from the loaded list.
        noMatchView.setVisibility(View.GONE);

        settings = activity.getTabAdapter();

        context = rootView.getContext();
        // Created only once, so the same list instance survives the view being rebuilt.
        if (stations == null)
            stations = new ArrayList<RadioChannel>();

        initStationList(rootView);

        editButton = (TextView) rootView.findViewById(R.id.presetList_Edit);
        clearAllButton = (TextView) rootView.findViewById(R.id.presetList_ClearAll);
        titleView = (TextView) rootView.findViewById(R.id.presetList_Title);

        clearAllButton.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);

        // Starts outside edit mode, so the buttons and the selector match remove mode being off.
        setEditMode(false);

        editButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "Edit playlist toggle");
                setEditMode(!stationAdapter.isRemoveMode());
            }
        });

        clearAllButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (stationAdapter.isRemoveMode())
                {
                    Log.v(TAG, "OnClickListener - clear presets...");
                    if (presetsProxy != null)
                    {
                        // In edit mode, Clear All calls stopPlayback on the proxy and leaves edit
                        // mode; with no proxy it does nothing.
                        presetsProxy.stopPlayback();
                        setEditMode(false);
                    }
                }
            }
        });

        // Created here but registered only in onStart and removed in onStop; its callbacks post to
        // the UI thread before touching the spinner.
        deviceListener = new UpnpControlPoint.DeviceListener() {

            @Override
            public void deviceRemoved(UpnpDevice dev) {

                // Read before posting, so the runnable captures only the UDN string.
                final String udn = dev.getUdn();

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        for (int i = 0; i < rendererAdapter.getCount(); i++)
                        {
                            DeviceInfo mi = (DeviceInfo) rendererAdapter.getItem(i);
                            if (udn.equals(mi.name))
                            {
                                Log.i(TAG, "Removing player " + mi.location);
                                // Keeps the spinner on the same device: removing an entry before
                                // the selection moves it back by one, so selection 3 with a
                                // removal at 1 becomes 2. Removing the selected entry, or the last
                                // one, shows the placeholder.
                                int position = rendererSpinner.getSelectedItemPosition();
                                rendererAdapter.remove(mi);
                                if (position > i)
                                    rendererSpinner.setSelection(position - 1);

                                if (position == i || rendererAdapter.getCount() == 0)
                                    addDummyDevice();
                                break;
                            }
                        }
                    }
                });
            }


            @Override
            public void deviceAdded(final UpnpDevice dev) {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Log.i(TAG, "Adding player " + dev.getFriendlyName());
                        int position = rendererSpinner.getSelectedItemPosition();
                        // addDeviceOrdered returns the insertion index; an insert at or before the
                        // selected index pushes the selection down by one, so selection 2 with an
                        // insert at 0 becomes 3.
                        int pos = rendererAdapter.addDeviceOrdered(new DeviceInfo((RendererDevice) dev));
                        if (pos <= position)
                            rendererSpinner.setSelection(position + 1);
                        // If the new device is the control point's current player and a server UDN
                        // is set, the selection is resynced so the spinner moves to it.
                        if (mediaController != null
                                && mediaController.getServerUdn() != null
                                && dev.getUdn().equals(mediaController.getPlayerUdn()))
                        {
                            selectionPending = true;
                            syncSelectedRenderer();
                        }
                    }
                });
            }
        };

        initRendererSpinner(rootView);

        return rootView;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        Log.v(TAG, "ItemSelected: " + position);
        // Fired both by user picks and by the setSelection calls made in this class.
        selectRendererAt(position);
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }


    @Override
    public void setSavedState(Bundle savedInstanceState)
    {
        // Null bundles are ignored, so the parent never receives one.
        if (savedInstanceState == null)
            return;

        super.setSavedState(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Pushes the outgoing bundle into the host state before the platform saves it.
        setSavedState(outState);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStart()
    {
        Log.v(TAG, "onStart " + this);
        super.onStart();

        // The adapter is rebuilt from scratch on each start; clearing it also drops the
        // placeholder, hence the flag reset.
        rendererAdapter.clear();
        dummyDeviceAdded = false;
        // Registering returns the renderers already known to the control point, which are added
        // here in sorted order.
        Collection<RendererDevice> devices = mediaController.addRendererListener(deviceListener);
        Iterator<RendererDevice> iter = devices.iterator();
        while (iter.hasNext())
        {
            RendererDevice dev = iter.next();
            Log.v(TAG, "Adding legacy renderer: " + dev.getFriendlyName());
            rendererAdapter.addDeviceOrdered(new DeviceInfo(dev));
        }

        // A pending selection makes the sync re-apply the current player even if its UDN is
        // unchanged since the stop.
        selectionPending = true;
        mediaController.addPlayerSelectionListener(rendererListener);
        syncSelectedRenderer();
    }


    @Override
    public void onStop()
    {
        Log.v(TAG, "onStop " + this);
        super.onStop();

        // Undoes the registrations made in onStart and detaches the playback listener from the
        // current proxy.
        mediaController.removePlayerSelectionListener(rendererListener);
        mediaController.removeRendererListener(deviceListener);
        if (presetsProxy != null)
        {
            presetsProxy.setPlaybackListener(null);
        }
    }


    public static RadioPresetsFragment newInstance()
    {
        return new RadioPresetsFragment();
    }


    @Override
    public void onFocusGained()
    {
        // Copied to a local so the null check and the call use the same reference; the field is
        // null until onActivityCreated.
        UpnpControlPoint mediaController = this.mediaController;
        if (mediaController != null)
            mediaController.refreshRendererList();
    }


    @Override
    public void onPlaybackChanged()
    {
        // refresh radio stations from playback
        refreshStationsAsync(false);
    }

}
