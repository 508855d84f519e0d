/*
 * Shows the record list of the UPnP renderer picked in a device spinner and runs the save/buy flow
 * for recorded tracks. Picking a renderer, either in the spinner or through a control-point
 * callback, goes through selectRenderer to setRenderer, which attaches this fragment as listener
 * on the renderer's RecordListProxy. Proxy updates start a worker thread that reads track ids and
 * XML track info; updateTracks then rebuilds the shared tracks list on the UI thread. Proxy events
 * start another worker that reads a ';'-separated progress string and updates saveTrackIds,
 * selectedTrackIds and the buttons. onAttach must run before onActivityCreated, which fetches the
 * control point that onStart registers listeners with and onStop removes them from.
 */
package com.torlemex.musicbox.RecordListTracks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.NowPlaying.NowPlayingInfoDialog;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RecordListTracks.RecordListBuyDialog.BuyDialogListener;
import com.torlemex.musicbox.RecordListTracks.RecordListDialog.RecordListDialogListener;
import com.torlemex.musicbox.RecordListTracks.TrackListAdapter.MoreClickListener;
import com.torlemex.musicbox.RecordListTracks.TrackListAdapter.OverwriteListener;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter.OnFocusGainedListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.DeviceListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererSelectionListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.UpnpDevice;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;
import com.torlemex.musicbox.playlist.PlaylistUtils;
import com.torlemex.musicbox.proxies.EventSource.EventListener;
import com.torlemex.musicbox.proxies.PlaylistProxy.PlaylistListener;
import com.torlemex.musicbox.proxies.RecordListProxy;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as listener for its proxy, the buy and record dialogs, the spinner, the device adapter and
 * the track adapter, so most behaviour is driven by callbacks into the methods below.
 */
public class RecordListFragment extends DialogHostFragment implements PlaylistListener, EventListener,
								               RecordListDialogListener, OnItemSelectedListener, OnFocusGainedListener, OverwriteListener, BuyDialogListener,
								               com.torlemex.musicbox.proxies.ProxyStatusSource.ProxyStatusListener {
	private static final String TAG = "RecordListFragment";
	/**
	 * Null until a renderer with a record-list proxy is applied; each proxy call below checks it
	 * first or runs only after it was set.
	 */
	private RecordListProxy recordListProxy = null;

	private TextView editButton;
	private TextView saveButton;
	private View queueHeader;

	private Context context;
	private TextView messageText;
	private TrackListAdapter trackAdapter;
	private DragSortListView trackList;
	/**
	 * Together with tracksUpdatePending this lets at most one build thread run at a time; requests
	 * made while one runs are folded into one extra run.
	 */
	private boolean tracksUpdateInProgress = false;
	private boolean tracksUpdatePending = false;
	private TextView noMatchText = null;
	private DeviceListAdapter rendererAdapter = null;
	private ArrayList<DeviceInfo> renderers = null;
	private Spinner deviceSpinner;
	private DeviceListener deviceListener = null;
	/**
	 * When true, selectRenderer re-applies the player even if its UDN equals selectedUdn, as long
	 * as the control point has multiple renderers.
	 */
	private boolean rendererChangePending = true;
    /**
     * True while a placeholder "Searching..." or "Waiting for ..." entry is in the spinner
     * adapter.
     */
    private boolean dummyDevicePresent = false;
    private MainActivity mainActivity;
    private boolean multiSelectMode = false;
    /**
     * Reference to this fragment for anonymous classes, used as the target of the metadata dialog.
     */
    private RecordListFragment fragment;
    /**
     * Set once a ReadyToSave report has been handled; later reports then keep the user's checks
     * instead of re-checking every ready track. Kept across instance state.
     */
    private boolean hadSaveTracks = false;
    /**
     * progressPending makes the first finished track build after onStart read the progress once;
     * dummyTrack records that the last ready report was ReadyToSaveDummy.
     */
    private boolean progressPending, dummyTrack = false;
    /**
     * saveTrackIds holds "E"-prefixed ids the renderer reported ready to save; selectedTrackIds
     * holds ids of checked rows and is kept across instance state.
     */
    private ArrayList<String> saveTrackIds, selectedTrackIds;
    /**
     * UDN last passed to setPlayer; set to "" while the placeholder is selected, so the next real
     * device always counts as a change.
     */
    private String selectedUdn;

	private UpnpControlPoint upnpMediaManager = null;
    private RendererDevice renderer=null;
    /**
     * The control point may call back off the UI thread, so the work is posted to it; setting
     * rendererChangePending makes the sync re-apply the player even if its UDN is unchanged.
     */
    private RendererSelectionListener rendererListener = new RendererSelectionListener() {

        @Override
        public void onRendererSelected(final RendererDevice renderer) {
            Log.v(TAG, "onRendererSelected: "+(renderer!=null?renderer.getFriendlyName():"none"));
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rendererChangePending = true;
                    syncSelectedRenderer();
                }
            });

        }
	    
	};
    /**
     * Kept so onDestroy can dismiss a menu still on screen.
     */
    private PopupMenu popupMenu=null;
    /**
     * Backing list of trackAdapter; it is changed in place, so each change must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<PlayListChannel> tracks;
    private PlayListChannel selectedTrack;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done here rather than in onAttach so the activity is fully created; onStart and the
		// renderer sync assume this is non-null.
		upnpMediaManager = mainActivity.getUpnpMediaManager();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.v(TAG, "onAttach: this: " +this +"activity: " +activity);
		// Save context for later use
		mainActivity = (MainActivity) activity;
		fragment=this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		Log.v(TAG, "::onCreate()::");
		View v = inflater.inflate(R.layout.playlist_track_list, parent, false);
		
		// Restores the checked track ids and whether a ready report was already handled, so a
		// rotation does not re-check every ready track.
		if (savedInstanceState != null) {
		    selectedTrackIds = savedInstanceState.getStringArrayList("selectedTrackIds");
		    hadSaveTracks = savedInstanceState.getBoolean("hadSaveTracks");
		}
		// Falls back to an empty list so later contains, clear and add calls never meet null.
		if (selectedTrackIds == null) selectedTrackIds = new ArrayList<String>();
		noMatchText = (TextView) v.findViewById(R.id.playlistTrackList_noMatch);
		noMatchText.setVisibility(View.GONE);
		context = v.getContext();
		
		tracks = new ArrayList<PlayListChannel>();
		saveTrackIds = new ArrayList<String>();
		// Must follow the creation of tracks and context, because the adapter wraps that list.
		setupTrackList(v);
		
		editButton = (TextView) v.findViewById(R.id.playlistTrackList_Edit);
		// The edit button becomes the "save tracks" button, shown only with the debug menu and
		// disabled until a ReadyToSave report enables it.
		editButton.setText(R.string.record_saveTracks);
		if (MusicBoxApplication.isDebugMenuEnabled()) {
		    editButton.setVisibility(View.VISIBLE);
		    editButton.setEnabled(false);
		}
		else editButton.setVisibility(View.GONE);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    askSaveTracks();
			}
		});
		
		
		saveButton = (TextView) v.findViewById(R.id.playlistTrackList_Save);
		// Labelled "clear" here; a ReadyToSave report relabels it "don't save" in debug mode and
		// onSaveChoice restores this label.
		saveButton.setText(R.string.PlayList_clear);
		
		queueHeader = v.findViewById(R.id.playlistTrackList_Queue_Header);
		v.findViewById(R.id.playlistTrackList_Playlist_Header).setVisibility(View.GONE);
		// Multiple choice without clearing, so the restored selectedTrackIds stay valid.
		setMultiSelect(true, false);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Log.v(TAG, "Clear all");
			    // In debug mode with tracks waiting to be saved, this button reads "don't save"
			    // and aborts the save; otherwise it calls deleteAll.
			    if (MusicBoxApplication.isDebugMenuEnabled() && !saveTrackIds.isEmpty()) {
			        // Choice -1 sends "buy;abort;" and resets all save and selection state.
			        onSaveChoice(-1);
			    }
			    else if (recordListProxy != null) recordListProxy.deleteAll();
			}
		});
		
		// Registered with the control point in onStart; both callbacks post to the UI thread
		// because they touch the spinner and its adapter.
		deviceListener = new DeviceListener() {
			@Override
			public void deviceRemoved(final UpnpDevice device) {
				final String udn = device.getUdn();
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A device is matched by DeviceInfo.name against the UDN. If the current
						// selection lay after the removed entry it moves back one to stay on the
						// same device, for example selection 3 with entry 1 removed becomes 2.
						for (int i=0; i<rendererAdapter.getCount(); i++) {
							DeviceInfo deviceInfo = rendererAdapter.getItem(i);
							if (udn.equals(deviceInfo.name)) {
								Log.i(TAG, "Removing player " + deviceInfo.location);
								int currSelection = deviceSpinner.getSelectedItemPosition();
								rendererAdapter.remove(deviceInfo);
						        if (currSelection > i) deviceSpinner.setSelection(currSelection - 1);
						        // When the selected device itself goes, or the list becomes empty,
						        // a placeholder entry takes the selection.
						        if ((currSelection == i) || rendererAdapter.getCount() == 0) addDummyDevice();
								return;
							}
						}
					}
				});
			}

			@Override
			public void deviceAdded(final UpnpDevice device) {
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "Adding player " + device.getFriendlyName());
						int currentSelection = deviceSpinner.getSelectedItemPosition();
						// addDeviceOrdered returns the insert index; an insert at or before the
						// selection pushes it down one, for example selection 2 with a new device
						// at 0 becomes 3.
						int newIndex = rendererAdapter.addDeviceOrdered(new DeviceInfo((RendererDevice) device));
						if (newIndex <= currentSelection) deviceSpinner.setSelection(currentSelection + 1);
						// If the new device is the player the control point already chose, the
						// spinner is synced so it selects that device.
						if (upnpMediaManager != null && upnpMediaManager.getServerUdn() != null && upnpMediaManager.getPlayerUdn() != null) {
							if (upnpMediaManager.getPlayerUdn().equals(device.getUdn())){
								rendererChangePending = true;
								syncSelectedRenderer();
							}
						}
					}
				});
			}
		};
		
		messageText = (TextView) v.findViewById(R.id.playlistTrackList_Msg);
        messageText.setVisibility(View.GONE);
        
        setupDeviceSpinner(v);

		return v;
	}

    private void setupTrackList(View v) {
        trackAdapter = new TrackListAdapter(context, tracks, this);
        trackList = (DragSortListView) v.findViewById(R.id.trackList);
        trackList.setAdapter(trackAdapter);
        trackList.setFastScrollEnabled(true);
        // Rows are only listed and checked here, never reordered by drag.
        trackList.setDragEnabled(false);
        trackList.setSelector(R.drawable.list_selector);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
                Log.i(TAG, "onClick " + location);
                PlayListChannel channel = trackAdapter.getItem(location);
                 // In debug mode while saveTrackIds is non-empty, only tracks in it can be
                 // selected; tapping any other row unchecks it again.
                 if (!MusicBoxApplication.isDebugMenuEnabled() || saveTrackIds.isEmpty() || saveTrackIds.contains((channel.getTrackId()))) {
                    selectedTrack = channel;
                    if (multiSelectMode) {
                        // Removing then re-adding only when checked keeps selectedTrackIds in step
                        // with the row's checked state without duplicates.
                        selectedTrackIds.remove(selectedTrack.getTrackId());
                        if (trackList.isItemChecked(location)) selectedTrackIds.add(selectedTrack.getTrackId());
                    }
                }
                else {
                     trackList.setItemChecked(location, false);
                }
            }
        });
        trackAdapter.setMoreClickListener(new MoreClickListener() {
            @Override
            public void onMoreClick(View v, int location) {
               Log.v(TAG, "Popup at position " + location);
               PlayListChannel channel = trackAdapter.getItem(location);
               // Same gate as a row tap; an allowed track is also checked, added if missing in
               // multi-select mode or made the only selection otherwise, before the menu opens.
               if (!MusicBoxApplication.isDebugMenuEnabled() || saveTrackIds.isEmpty() || saveTrackIds.contains((channel.getTrackId()))) {
                   selectedTrack = channel;
                   trackList.setItemChecked(location, true);
                   if (multiSelectMode) {
                       if (!selectedTrackIds.contains(selectedTrack.getTrackId())) selectedTrackIds.add(selectedTrack.getTrackId());
                   }
                   else {
                       selectedTrackIds.clear();
                       selectedTrackIds.add(selectedTrack.getTrackId());
                   }
                   showTrackMenu(v);
               }
               else trackList.setItemChecked(location, false);
            }
         
        });
    }

    private void showTrackMenu(View v) {
        popupMenu = new PopupMenu( context, v);
        
        Menu mainMenu = popupMenu.getMenu();
        // Menu item ids: 0 edit, offered unless the path starts with /Record, /Input or /Error; 1
        // clear, offered unless it starts with /Record; 2 show metadata, always offered. A track
        // at "/Input/x" gets items 1 and 2.
        if (!selectedTrack.getPath().startsWith("/Record") && !selectedTrack.getPath().startsWith("/Input") && !selectedTrack.getPath().startsWith("/Error")) mainMenu.add(0, 0, 0, context.getString(R.string.mediaSelectDialog_edit));
        if (!selectedTrack.getPath().startsWith("/Record")) mainMenu.add(0, 1, 0, context.getString(R.string.clear));
        mainMenu.add(0, 2, 0,  context.getString(R.string.mediaSelectDialog_showMetadata));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        startMetadataEdit();
                        break;
                    case 1:
                        // Passes the channel id to the proxy through playTrack, then drops the
                        // track from the local list and refreshes the adapter without waiting for
                        // a new list.
                        int channelID = selectedTrack.getId();
                        recordListProxy.playTrack(channelID);
                        Log.v(TAG, "Item "+channelID+" removed");
                        tracks.remove(selectedTrack);
                        trackAdapter.notifyDataSetChanged();
                        break;
                    case 2:
                        // Only audio items open the info dialog; other UPnP classes make this item
                        // do nothing.
                        if (selectedTrack.getUpnpClass().startsWith("object.item.audioItem")) {
                            NowPlayingInfoDialog infoDialog = NowPlayingInfoDialog.newInstance(null, selectedTrack);
                            infoDialog.setTargetFragment(fragment, 0);
                            infoDialog.show(getFragmentManager(),null);
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        popupMenu.show();
    }
    
    
    private void startMetadataEdit() {
        // Editing needs a selected media server; it is set again on the control point before the
        // editor starts.
        if (upnpMediaManager == null) return;
        UpnpControlPoint.UpnpDevice device = upnpMediaManager.getSelectedServer();
        if (device == null) return;
        upnpMediaManager.setServer(device.getUdn(), device.getFriendlyName());
        ArrayList<String> trackIds = new ArrayList<String>();
        trackIds.add(selectedTrack.getTrackId());
        PlayListChannel firstTrack = selectedTrack;
        Log.d(TAG, "startMetadataEditFragment: "+selectedTrack.getTrackId()+", "+selectedTrack.getTitle());
        // Adds the other checked rows after the pressed one. The sparse array can hold false
        // entries and positions beyond the current list, so both are skipped, and the pressed
        // track is skipped to avoid listing it twice.
        SparseBooleanArray positions = trackList.getCheckedItemPositions();
        if (positions.size() > 1) {
            for (int i=0; i < positions.size(); i++) {
                if (positions.valueAt(i) && positions.keyAt(i) > -1 && positions.keyAt(i) < tracks.size()) {
                    PlayListChannel track = tracks.get(positions.keyAt(i));
                    if (!track.getTrackId().equals(selectedTrack.getTrackId())) {
                        trackIds.add(track.getTrackId());
                        Log.d(TAG, "startMetadataEditFragment: "+track.getTrackId()+", "+track.getTitle());
                    }
                }
            }
        }

        Bundle bundle = new Bundle();
        
        // One id goes under "trackId", more than one under "trackIdList"; artwork is always taken
        // from the pressed track.
        if (trackIds.size() > 1) bundle.putStringArrayList("trackIdList", trackIds);
        else bundle.putString("trackId", trackIds.get(0));
        bundle.putString("albumArtwork", firstTrack.getImageUri());
        tracks.clear();
        Fragment f = new MetadataEditFragment();
        f.setArguments(bundle);

        // The local variable hides the field of the same name; the editor opens only when the
        // parent is a ParentFragmentWrapper, otherwise nothing is shown.
        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof ParentFragmentWrapper) {
            String title = getString(R.string.mediaSelectDialog_edit) + " " + getString(R.string.track);
            ((ParentFragmentWrapper)fragment).addChildFragmentToBackStack(f, title);
        }
    }

    private void setupDeviceSpinner(View v) {
        deviceSpinner = (Spinner) v.findViewById(R.id.playlistTrackList_Spinner);

        renderers = new ArrayList<DeviceInfo>();
        rendererAdapter = new DeviceListAdapter(mainActivity, renderers);
        // Gaining focus on the spinner calls onFocusGained, which asks the control point to
        // refresh its renderers.
        rendererAdapter.setSelectionListener(this);

        deviceSpinner.setAdapter(rendererAdapter);
        deviceSpinner.setOnItemSelectedListener(this);
        // On tablets the spinner gets a fixed narrow width and is INVISIBLE, so it still takes its
        // space in the layout.
        if (MusicBoxApplication.isTabletLayout()) {
            resizeDeviceSpinner();
            deviceSpinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
	public void onEvent() {		
		// Handled on a new thread because progressUpdated calls the proxy and, for a dummy track
		// on tablets, can sleep up to about five seconds.
		new Thread(new Runnable() {
			public void run() {
			    progressUpdated();
			}
		}).start();
	}

   

    private void progressUpdated() {
        if (recordListProxy == null) {
            Log.d(TAG, "progressUpdated: prxRecordList is null");
            return;
        }
        // The progress string is a status keyword followed by name=value fields separated by ';'.
        // For example "Saving;a=3;b=10" calls setRecordProgress(3, 10); the names are ignored by
        // parseValue.
        final String progress = recordListProxy.getProgress();

        final String[] params = progress.split(";");
        // String.split drops trailing empty strings, so a string of only separators such as ";;"
        // yields no elements and is rejected here.
        if (params.length == 0) {
            Log.w(TAG, "progressUpdated: params is empty, "+progress);
            return;
        }
        // The flag is set before the UI post so that the toast and askSaveTracks see it.
        if ("ReadyToSaveDummy".equals(params[0])) {
            dummyTrack = true;
            if (MusicBoxApplication.isTabletLayout()) {
                // Wait for dummy track before updating display.
                int trackId = parseValue(params[1]);
                int dummyTrackPos = trackAdapter!= null ?trackAdapter.indexOfId((long) trackId):-1;
                Log.w(TAG, "progressUpdated: dummTrack pos "+dummyTrackPos);

                if (dummyTrackPos < 0) {
                    // Polls the adapter up to 10 times at 500 ms, about 5 seconds at most, for the
                    // dummy track id from params[1] to appear, so the following UI step can find
                    // its row. It stops early once found and goes on anyway if not.
                    for (int i=0; i<10; i++) {
                        SystemClock.sleep(500);
                        if (trackAdapter != null) dummyTrackPos = trackAdapter.indexOfId((long) trackId);
                        if (dummyTrackPos > -1) {
                            break;
                        }
                    }
                }
            }
        }

        if (mainActivity == null) return;
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
            	try {
            		// Ready ids sit at odd indexes 1, 3, 5 and so on, so the count is (length - 1)
            		// / 2; with five fields the loop reads params[1] and params[3]. Each value is
            		// prefixed with "E", so "id=5" becomes "E5", the form the adapter's track ids
            		// use.
            		if ("ReadyToSave".equals(params[0]) || "ReadyToSaveDummy".equals(params[0])) {
                    Log.d(TAG, "progressUpdated: " + ((params.length - 1) / 2) + " tracks ready to save. hadSaveTracks "+hadSaveTracks+", dummyTrack "+dummyTrack);
                    saveTrackIds.clear();
                    // Only the first report after a reset, in debug mode, replaces the selection
                    // with every ready track found in the list; later reports keep what the user
                    // checked.
                    if (MusicBoxApplication.isDebugMenuEnabled() && !hadSaveTracks) {
                        trackList.clearChoices();
                        selectedTrackIds.clear();
                    }
                    int firstTrack = -1;
                    for (int i = 1; i < params.length; i += 2) {
                        String trackId = "E"+parseValue(params[i]);
                        saveTrackIds.add(trackId);
                        if (trackAdapter != null) {
                            int position = trackAdapter.indexOfTrackId(trackId);
                            // i < 3 holds only for i == 1, so the list scrolls to the first
                            // reported track.
                            if (i < 3 && position > -1) firstTrack = position;
                            if (MusicBoxApplication.isDebugMenuEnabled() && !hadSaveTracks && position > -1) {
                                trackList.setItemChecked(position, true);
                                selectedTrackIds.add(trackId);
                            }
                        }
                    }
                    hadSaveTracks = true;
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                        if (firstTrack > -1) trackList.smoothScrollToPosition(firstTrack);

                    }

            		    if (MusicBoxApplication.isDebugMenuEnabled()) {
            		        editButton.setEnabled(true);
            		        saveButton.setText(R.string.record_dontSave);
            		    }
            		    if (dummyTrack) Toast.makeText(context, context.getString(R.string.record_creatingDummyTrack), Toast.LENGTH_LONG).show();
            		}
            		else if ("Saving".equals(params[0])) {
            			// Both values go to the adapter's progress display; -1 is passed for any
            			// field parseValue cannot read.
            			if (trackAdapter != null) trackAdapter.setRecordProgress(parseValue(params[1]), parseValue(params[2]));
                    }
                    else if ("Message".equals(params[0])) {
                        Toast.makeText(context, params[1], Toast.LENGTH_LONG).show();
                    }
                    else if (!"Inactive".equals(params[0])) {
                        Log.w(TAG, "progressUpdated: Unrecognised string: " + progress);
                    }
            	}
            	catch(Exception e) {
            		Log.e(TAG, "progressUpdated: Exception "+e.getMessage());
            		e.printStackTrace();
            	}

            }
        });
    }

    /**
     * Returns the integer after '=' in a "name=value" field, or -1 when there is not exactly one
     * '=' or the value is not a number. For example "id=42" gives 42 and "a=b=c" gives -1; "id="
     * also gives -1, since split drops the trailing empty part.
     */
    private int parseValue(String str) {
        int val = -1;
        String[] st = str.split("=");
        if (st.length != 2){
            Log.e(TAG, "getValue: st length " +st.length+", str: " +str);
            return -1;
        }
        try {
            val = Integer.valueOf(st[1]);
        }
        catch(NumberFormatException e) {
            Log.e(TAG, "getValue: NumberFormatException for st[1]=" +st[1]);
        }
        return val;
    }

	private void setRenderer(RendererDevice renderer) {
		// A null renderer only drops the proxy and returns; later updates and commands then skip
		// their proxy calls.
		if (renderer == null) {
			recordListProxy = null;
			return;
		}
		
		Log.v(TAG, "Renderer Proxy changed"+renderer.getFriendlyName());
		
		recordListProxy = renderer.getRecordlistProxy();
		if (recordListProxy != null) {
			recordListProxy.setPlaylistListener(this);
			recordListProxy.setEventListener(this);
		}
		// Rebuilds the list from the new proxy right away rather than waiting for its first update
		// callback.
		onUpdate();
	}

    @Override
    public void onUpdate() {
        updateTrackList();
    }

    @Override
    public void onFailure() {
        updateTrackList();
    }
    
	private void updateTrackList() {
		// For example, three calls during one build only set the pending flag, and one more build
		// starts when the running one finishes.
		if (tracksUpdateInProgress) {
			tracksUpdatePending = true;
			Log.i(TAG, "updateTrackList: tracksUpdateInProgress");
		} else {
		    Log.i(TAG,  "updateTrackList: starting thread");
			tracksUpdateInProgress = true;
			tracksUpdatePending = false;

			new Thread(new Runnable() {
				@Override
				public void run() {
				    buildUpdatedTrackList();
				}
			}).start();
		}
	}

	/**
	 * Runs on a worker thread. newTracks stays null when there is no proxy or no track ids, and
	 * updateTracks treats null as an empty list.
	 */
	private void buildUpdatedTrackList() {
		ArrayList<PlayListChannel> newTracks = null;		
		ArrayList<Integer> trackIds;

		// Get new track list
		if (recordListProxy != null && (trackIds = recordListProxy.getTrackIds(false)) != null) {
			String trackData =  recordListProxy.getTrackInfo(trackIds);
			newTracks = PlaylistUtils.xmlToTrackList(trackData);
		}

		final ArrayList<PlayListChannel> updatedTracks = newTracks;
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateTracks(updatedTracks);
				// The first build after onStart also reads the progress, so ready tracks are
				// looked up once rows exist.
				if (progressPending) {
				    progressPending = false;
				    Log.d(TAG, "buildUpdatedTrackList: getting progress");
                    onEvent();
				}

				// Cleared before the pending check, otherwise the extra updateTrackList call would
				// only set the pending flag again.
				tracksUpdateInProgress = false;
				if (tracksUpdatePending) {
					updateTrackList();
				}
			}
		});
	}

	private void updateTracks(ArrayList<PlayListChannel> newTracks) {
		Log.i(TAG, "updateTracks");
		// The old last track id; with an empty old list it stays "", so any non-empty new list
		// counts as changed and scrolls.
		String lastId="";
		if (!tracks.isEmpty()) lastId = tracks.get(tracks.size()-1).getTrackId();
		boolean oldRenderer = false;
	    tracks.clear();
	   
		if (recordListProxy == null || newTracks == null) ; //nothing to do
		else {
			for (PlayListChannel newItem  : newTracks) {
				tracks.add(newItem);
				// Any track path starting with "/Record/E" makes the message text show a renderer
				// warning below.
				if (newItem.getPath().startsWith("/Record/E")) oldRenderer = true;
			}
			Log.i(TAG, "#trackList "+tracks.size());
		}
		trackAdapter.notifyDataSetChanged();
		boolean refreshList = false;
		// Re-checks each row whose id is in selectedTrackIds, and the last match becomes
		// selectedTrack; with no stored ids in single-choice mode the first row is checked
		// instead.
		if (!selectedTrackIds.isEmpty()) {
		    for(int i=0; i<tracks.size(); i++) {
                if (selectedTrackIds.contains(tracks.get(i).getTrackId())) {
                   trackList.setItemChecked(i, true);
                   Log.i(TAG, "setItemChecked "+i);
                   selectedTrack = tracks.get(i);
                   refreshList = true;
                }
            }
		}
		else if (!tracks.isEmpty() && !multiSelectMode) {
		    trackList.setItemChecked(0, true);
		    refreshList = true;
		}		
		if (refreshList) trackAdapter.notifyDataSetChanged();
		if (tracks.size() == 0) {
			noMatchText.setVisibility(View.VISIBLE);	
		} else {
			noMatchText.setVisibility(View.GONE);				
		}
		
		// For example, an old last id "E3" and a new last id "E4" scroll to the end. The scroll is
		// posted so it runs after the list has taken the new data.
		if (!tracks.isEmpty() && !lastId.equals(tracks.get(tracks.size()-1).getTrackId())) {
		    // If the last track has changed, scroll to the end of the list
		    trackList.post(new Runnable() {
                @Override
                public void run() {
                    trackList.smoothScrollToPosition(trackAdapter.getCount() - 1);
                }
            });
		                                    
		}

        if (oldRenderer){
            messageText.setText(context.getString(R.string.recordList_oldRendererWarning));
            messageText.setVisibility(View.VISIBLE);
        }

        // Ready ids whose track path no longer starts with /Record are dropped, and unchecked if
        // selected. The iterator's remove is used because the list is changed while looping.
        if (MusicBoxApplication.isDebugMenuEnabled() && saveTrackIds != null && !saveTrackIds.isEmpty()) {
            int lastPos = saveTrackIds.size();
            int pos;
            boolean changed = false;
            boolean retry = false;
            for (Iterator<String> it = saveTrackIds.iterator(); it.hasNext();) {
                String str = it.next();
                pos = trackAdapter.indexOfTrackId(str);
                if (pos == -1) retry = true;
                else {
                    PlayListChannel channel = trackAdapter.getItem(pos);
                    if (!channel.getPath().startsWith("/Record")) {
                        Log.v(TAG, "updateTracks: Removing "+channel.getTitle()+" from saveTrackIds");
                        it.remove();
                        if (selectedTrackIds.contains(str)) {
                            trackList.setItemChecked(pos, false);
                            selectedTrackIds.remove(str);
                            changed = true;
                        }
                    }
                }
            }
            if (changed) trackAdapter.notifyDataSetChanged();
            // An id not yet in the adapter means the two lists disagree, so another rebuild is
            // requested.
            if (retry) {
                Log.w(TAG, "updateTracks: mismatched lists - probably due to timing issue, so update again.");
                updateTrackList();
            }
        }
	}

   
    @Override
    public void onOverwriteChoice(long id, int yesNo, boolean applyToAll) {
        Log.v(TAG, "recordListOverwrite: id "+id+", keep "+yesNo+", all "+applyToAll);
        // Builds a command such as "overwrite;id=12;yesNo=1;all=0" from the dialog answer.
        String cmd = "overwrite;"+"id="+id;
        cmd+=";yesNo="+yesNo;
        cmd+=";all="+(applyToAll?"1":"0");
        if (recordListProxy != null) recordListProxy.recordAction(cmd);

    }

    @Override
    public void onSaveChoice(int choice) {
        Log.d(TAG, "onBuyDialog: buy "+choice);
        // 0 does nothing, -1 sends "buy;abort;", 1 "buy;demo;" and any other value "buy;buy;".
        // Each selected id loses its first character, so [E5, E7] with choice 2 gives
        // "buy;buy;id=5;id=7;". The save state is then reset even when no proxy is attached.
        if (choice != 0) {
            String cmd = "";
            if (choice == -1) cmd = "buy;"+"abort;";
            else {
                if (choice == 1) cmd = "buy;"+"demo;";
                else cmd = "buy;"+"buy;";
                for (String id : selectedTrackIds) cmd += "id="+id.substring(1)+";";
            }
            
            if (recordListProxy != null) recordListProxy.recordAction(cmd);
            editButton.setEnabled(false);
            saveButton.setText(R.string.PlayList_clear);
            trackList.clearChoices();
            selectedTrackIds.clear();
            saveTrackIds.clear();
            if (trackAdapter != null) trackAdapter.notifyDataSetChanged();
            hadSaveTracks = false;
            dummyTrack = false;
        }
    }

    public static RecordListFragment newInstance() {
        return new RecordListFragment();
    }

	@Override
	public void onChoiceSelected(int which) {
		if (recordListProxy == null) return;
		String cmd = null;
		// Only choice 1 sends a command, "save_upto" with the selected track's channel id; other
		// choices are ignored.
		switch(which) {
			case 1:
				cmd = "save_upto"+";id="+selectedTrack.getId();
			    break;
		}
		if (cmd != null) {
			recordListProxy.recordAction(cmd);
			Log.d(TAG, "onSelectionForAction: "+selectedTrack.getTitle()+", "+cmd);
		}
	}

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
        Log.v(TAG, "ItemSelected: "+i);
        selectRendererIndex(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

        
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        // Makes the first track build after starting also read the progress.
        progressPending = true;
        // The adapter is refilled from the renderers the control point returns when the listener
        // is registered, so devices found while stopped are not missed.
        rendererAdapter.clear();
        for (RendererDevice device : upnpMediaManager.addRendererListener(deviceListener)) {
            Log.v(TAG, "Adding legacy renderer: " + device.getFriendlyName());
            rendererAdapter.addDeviceOrdered(new DeviceInfo(device));
        }
        // Forces the sync to re-apply the current player even if its UDN is unchanged.
        rendererChangePending = true;
        upnpMediaManager.addPlayerSelectionListener(rendererListener);
        syncSelectedRenderer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches from the proxy so its updates and events stop reaching this fragment while
        // stopped; onStart attaches again through the renderer sync.
        if (recordListProxy != null) {
            recordListProxy.setPlaylistListener(null);
            recordListProxy.setEventListener(null);
        }
        upnpMediaManager.removePlayerSelectionListener(rendererListener);
        upnpMediaManager.removeRendererListener(deviceListener);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The fragment's own values go into the bundle before the superclass saves its state.
        setSavedState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void setSavedState(Bundle savedState) {
        if (savedState == null) return;
        savedState.putStringArrayList("selectedTrackIds", selectedTrackIds);
        savedState.putBoolean("hadSaveTracks", hadSaveTracks);
        super.setSavedState(savedState);
    }

    @Override
    public void onFocusGained() {
        if (upnpMediaManager != null) {
            upnpMediaManager.refreshRendererList();
        }

    }

    @Override
    public void onStatusChanged() {
    }



    private void resizeDeviceSpinner() {
        float width = getResources().getDimension(R.dimen.miniDeviceSpinnerWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
        deviceSpinner.setLayoutParams(params);
    }

    private void syncSelectedRenderer() {
    	RendererDevice player = upnpMediaManager.getPlayerRenderer();
        
    	// With at most one renderer, or no chosen player, a placeholder is shown; with a player
    	// but no UDN yet nothing changes.
    	if (!upnpMediaManager.hasMultipleRenderers() || player == null) addDummyDevice();
    	else if (player.getUdn() == null) ; // nothing to select yet
    	else {
    		Log.v(TAG, "SelectedRenderer: "+player.getUdn());
    		// Find corresponding device adapter device and select that if it is not dummy
    		for(int i=0; i<rendererAdapter.getCount(); i++) {
    			DeviceInfo info = rendererAdapter.getItem(i);
    			if (player.getUdn().equals(info.name)){
    				// Removing the placeholder header shifts later entries up by one, hence the
    				// index decrement. If the spinner already sits on that index, setSelection
    				// would not fire onItemSelected, so the renderer is applied directly.
    				if (removeDummyDevice()) --i;
    				if (deviceSpinner.getSelectedItemPosition() == i) selectRendererIndex(i);
    				else deviceSpinner.setSelection(i);
    				return;
    			}
    		}
    	}
    }

    private void addDummyDevice() {
        // Adds at most one placeholder; while one is present further calls only log.
        if (dummyDevicePresent) {
        	Log.i(TAG, "addDummyDevice: already selected");
        	return;
        }
        dummyDevicePresent = true;
        String udn, txt;
        if (upnpMediaManager != null && (udn = upnpMediaManager.getPlayerData()) != null) {
            txt = "Waiting for "+udn;
        }
        else {
            txt = "Searching";
        }
        txt += "...";
        // indexOfOrInsert gives the index of the existing label or of the one just inserted, and
        // the spinner then selects it.
        int sz = rendererAdapter.indexOfOrInsert(txt);
        deviceSpinner.setSelection(sz);
        
    }

    // Returns TRUE if removed
    private boolean removeDummyDevice() {
        if (!dummyDevicePresent) {
            Log.i(TAG, "removeDummyDevice: not present");
            return false;
        }
        // The flag is cleared even if the adapter removed nothing; only a real removal returns
        // true, which callers use to adjust indexes.
        boolean result = rendererAdapter.removeHeader();
        dummyDevicePresent = false;
        return result;
    }

	private void selectRendererIndex(int location) {	    
        Log.v(TAG, "Selected renderer index: "+location);
        DeviceInfo dev = (DeviceInfo) ((DeviceListAdapter)deviceSpinner.getAdapter()).getItem(location);
        // Selecting the placeholder applies no renderer; the "" UDN makes the next real selection
        // count as a change.
        if (dev.isDummy()) selectedUdn = "";
        else {
            Log.v(TAG, "selectedUdn "+selectedUdn);
            // Removing the placeholder shifts positions, so the device is selected again at its
            // new index in the adapter's list.
            if (removeDummyDevice()) deviceSpinner.setSelection(renderers.indexOf(dev));
            selectRenderer(dev.name, dev.location);
        }
    }

    private void selectRenderer(String rendererName, String rendererLocation) {
        // Applies the player when its UDN differs from selectedUdn, or when a change is pending
        // and there are multiple renderers. The same UDN with a single renderer is skipped.
        if ((upnpMediaManager.hasMultipleRenderers() && rendererChangePending) || !rendererName.equals(selectedUdn)) {
        	Log.v(TAG, "selectRenderer "+rendererName);
        	selectedUdn=rendererName;
        	rendererChangePending=false;
        	upnpMediaManager.setPlayer(rendererName, rendererLocation);          
        	setRenderer(upnpMediaManager.getPlayerRenderer());
        }
    }
    
    private void setMultiSelect(boolean multiSelect, boolean resetList) {
        if (multiSelect) {
            multiSelectMode = true;
            trackList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        }
        else {
            multiSelectMode = false;
            trackList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }
        // Resetting clears both the list's checks and selectedTrackIds so the two stay in step.
        if (resetList) {
            trackList.clearChoices();
            trackAdapter.notifyDataSetChanged();
            selectedTrackIds.clear();
        }
    }

    private void askSaveTracks() {
        int creditBalance = mainActivity.getCreditBalance();
        Log.d(TAG, "askSaveTracks: saveTracks "+saveTrackIds.size()+", selectedTracks "+selectedTrackIds.size()+", credit "+creditBalance);
        
        Bundle bundle = new Bundle();
        // Demo mode is offered when the credit balance is below the number of selected tracks and
        // the track is not a dummy, for example credit 2 with 3 selected. The dialog answers
        // through onSaveChoice.
        bundle.putBoolean("isDemo", (creditBalance < selectedTrackIds.size()) && !dummyTrack);
        bundle.putBoolean("isDummy", dummyTrack);
        bundle.putInt("numOfTracks", saveTrackIds.size());
        bundle.putInt("numSelected", selectedTrackIds.size());
        RecordListBuyDialog dialog = RecordListBuyDialog.newInstance();
        dialog.setArguments(bundle);
        dialog.setListener(this);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "RecordListBuyDialog");
     }
}
