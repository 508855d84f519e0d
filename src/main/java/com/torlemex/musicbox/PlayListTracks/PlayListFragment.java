/*
 * Shows the play queue of the chosen UPnP renderer, with a spinner to pick the renderer, an edit
 * mode to drag or remove tracks, and a dialog that copies the queue into a server playlist.
 * Choosing a renderer calls setRenderer, which picks a proxy and starts a load. loadTracks runs on
 * a worker thread, fetches track ids and only the details it lacks, then hands both to applyTracks
 * on the UI thread. applyTracks merges them into trackList, which the adapter reads from, and
 * refreshCurrentTrack highlights the current row. The tracksLoading and updateQueued flags ensure
 * only one load runs at a time. onAttach, onActivityCreated and onCreateView must run before
 * onStart, which registers the device and selection listeners that onStop removes.
 */
package com.torlemex.musicbox.PlayListTracks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.NowPlaying.NowPlayingInfoDialog;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.playlist.PlaylistUtils;
import com.torlemex.musicbox.proxies.PlaylistManagerProxy;
import com.torlemex.musicbox.proxies.PlaylistProxy;
import com.torlemex.musicbox.proxies.TransportControl;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Listens for playlist change events, new-playlist dialog results, track info clicks, spinner
 * selection and spinner focus.
 */
public class PlayListFragment extends DialogHostFragment implements PlaylistProxy.PlaylistListener, PlaylistNewDialog.DialogClickListener, TrackListAdapter.ItemClickListener, AdapterView.OnItemSelectedListener, DeviceListAdapter.OnFocusGainedListener {
	private static final String TAG = "PlayListFragment";

	private PlayListFragment self;
	private Context context;
	private View queueHeader;
	/**
	 * Ids from the last load, written on the loader thread; loadTracks compares new ids against
	 * them to fetch details only for unseen tracks.
	 */
	private ArrayList<Integer> trackIds = new ArrayList<>();
	private TrackListAdapter trackAdapter;
	private DragSortListView trackListView;
	/**
	 * Value taken from playlistProxy.getUpdateId() and matched against track ids to pick the
	 * highlighted row.
	 */
	private Long currentTrackId;
	private TextView saveButton;
	private DragSortListView sortListView;
	private TextView noMatchView;
	private Spinner playerSpinner;
	private TextView editButton;
	private TabsPagerAdapter tabAdapter;
	private MainActivity activity;
	/**
	 * Backing list of the track adapter, changed in place by applyTracks so the adapter sees every
	 * merge; created once and kept when the view is rebuilt.
	 */
	private ArrayList<PlayListChannel> trackList;
	private UpnpControlPoint controlPoint = null;
	private PlaylistProxy playlistProxy = null;
	private TransportControl transportControl = null;
	/**
	 * Set by setRenderer and read then cleared under the fragment lock in loadTracks, so a single
	 * load replaces the whole list after a renderer switch.
	 */
	private boolean forceRefresh = false;
	/**
	 * Set when a renderer is selected and cleared by refreshCurrentTrack after one scroll, so the
	 * list scrolls to the current track only after a switch.
	 */
	private boolean scrollPending = false;
	/**
	 * A load is running; requests arriving meanwhile only set updateQueued, and the finished load
	 * runs onUpdate once to pick them up.
	 */
	private boolean tracksLoading = false;
	private boolean updateQueued = false;
	private DeviceListAdapter deviceAdapter = null;
	private String selectedUdn;
	private ArrayList<DeviceInfo> devices = null;
	private UpnpControlPoint.DeviceListener deviceListener = null;
	/**
	 * While true, selectRenderer re-applies a renderer even when its UDN equals selectedUdn,
	 * provided the control point has several renderers.
	 */
	private boolean rendererSelectionPending = true;
	/**
	 * The callback can arrive on another thread, so the flag and the spinner sync are posted to
	 * the UI thread.
	 */
	private UpnpControlPoint.RendererSelectionListener rendererSelectionListener = new UpnpControlPoint.RendererSelectionListener() {
		@Override
		public void onRendererSelected(UpnpControlPoint.RendererDevice renderer) {
			Log.v(TAG, "onRendererSelected: " + (renderer != null ? renderer.getFriendlyName() : "none"));
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rendererSelectionPending = true;
					syncRendererSelection();
				}
			});
		}
	};

	/**
	 * Keeps the placeholder row to a single insert and lets removeDummyDevice tell whether rows
	 * will shift.
	 */
	private boolean dummyAdded = false;

	// Shows a placeholder entry in the spinner while no renderer is available
	private void addDummyDevice() {
		if (dummyAdded) {
			Log.i(TAG, "addDummyDevice: already selected");
			return;
		}
		dummyAdded = true;
		String item = null;
		if (controlPoint != null) {
			item = controlPoint.getPlayerData();
		}
		// Uses the control point's player data when present, giving "Waiting for <data>...", else
		// "Searching...".
		item = item != null ? ("Waiting for " + item) : "Searching";
		int index = deviceAdapter.indexOfOrInsert(item + "...");
		playerSpinner.setSelection(index);
	}

	/**
	 * Returns true only if the adapter reports a header row removed, telling callers that every
	 * later row moved up by one.
	 */
	private boolean removeDummyDevice() {
		if (!dummyAdded) {
			Log.i(TAG, "removeDummyDevice: not present");
			return false;
		}
		boolean removed = deviceAdapter.removeHeader();
		dummyAdded = false;
		return removed;
	}

	private void selectRenderer(String udn, String location) {
		// Re-selecting the same UDN is ignored unless a selection is pending with several
		// renderers; for example picking the already active device again does nothing after the
		// first pick.
		if ((controlPoint.hasMultipleRenderers() && rendererSelectionPending) || !udn.equals(selectedUdn)) {
			Log.v(TAG, "selectRenderer " + udn);
			selectedUdn = udn;
			rendererSelectionPending = false;
			controlPoint.setPlayer(udn, location);
			// Takes the proxies of whatever renderer the control point now reports, which reloads
			// the queue.
			setRenderer(controlPoint.getPlayerRenderer());
			scrollPending = true;
		}
	}

	private void selectRendererAt(int position) {
		Log.v(TAG, "Selected renderer index: " + position);
		DeviceListAdapter adapter = (DeviceListAdapter) playerSpinner.getAdapter();
		DeviceInfo dev = adapter.getItem(position);
		// Choosing the placeholder resets selectedUdn and sets no renderer.
		if (dev.isDummy()) {
			selectedUdn = "";
			return;
		}
		Log.v(TAG, "selectedUdn " + selectedUdn);
		// Removing the placeholder shifts rows up, so the spinner is moved to the device's index
		// in devices, the list given to the adapter.
		if (removeDummyDevice()) {
			int newIndex = devices.indexOf(dev);
			playerSpinner.setSelection(newIndex);
		}
		selectRenderer(dev.name, dev.location);
	}

	/**
	 * Edit mode turns the save button into Clear and shows it even in tablet layout; leaving edit
	 * mode hides it again there.
	 */
	private void setEditMode(boolean enable) {
		if (enable) {
			trackAdapter.setRemovable(true);
			editButton.setText(R.string.PlayList_done);
			saveButton.setText(R.string.PlayList_clear);
			saveButton.setVisibility(View.VISIBLE);
			sortListView.setDragEnabled(true);
			sortListView.setSelector(R.drawable.no_list_selector);
		} else {
			trackAdapter.setRemovable(false);
			editButton.setText(R.string.PlayList_edit);
			saveButton.setText(R.string.PlayList_save);
			if (MusicBoxApplication.isTabletLayout()) {
				saveButton.setVisibility(View.GONE);
			}
			sortListView.setDragEnabled(false);
			sortListView.setSelector(R.drawable.list_selector);
		}
	}

	/**
	 * Looks for the spinner row whose name equals the control point's renderer UDN; any other case
	 * shows the placeholder instead.
	 */
	private void syncRendererSelection() {
		UpnpControlPoint.UpnpDevice renderer = controlPoint.getPlayerRenderer();
		if (controlPoint.hasMultipleRenderers() && renderer != null) {
			if (renderer.getUdn() != null) {
				Log.v(TAG, "SelectedRenderer: " + renderer.getUdn());
				int index = 0;
				for (; index < deviceAdapter.getCount(); index++) {
					DeviceInfo info = deviceAdapter.getItem(index);
					if (renderer.getUdn().equals(info.name)) {
						if (removeDummyDevice()) {
							// The placeholder sat above the match, so the match moved up one; for
							// example row 3 becomes row 2.
							index--;
						}
						// Setting the spinner to the position it already holds would not report a
						// new selection, so the renderer is selected directly.
						if (playerSpinner.getSelectedItemPosition() == index) {
							selectRendererAt(index);
						} else {
							playerSpinner.setSelection(index);
						}
						break;
					}
				}
			}
		} else {
			addDummyDevice();
		}
	}

	private void setupTrackList(View view) {
		trackAdapter = new TrackListAdapter(context, trackList, this);
		trackAdapter.setRemovable(false);

		trackListView = view.findViewById(R.id.trackList);
		trackListView.setAdapter(trackAdapter);
		trackListView.setFastScrollEnabled(true);
		trackListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						// Taps are ignored in edit mode so dragging and removing don't start
						// playback.
						if (trackAdapter.isRemovable()) {
							return;
						}
						// Rows are wrapped in DragSortItemView; the view holder is on the wrapped
						// first child.
						View coreView = ((DragSortItemView) view).getChildAt(0);
						trackAdapter.selectCell(trackListView, position);
						setSavedState(getSavedState());
						TrackListAdapter.ViewHolder holder = (TrackListAdapter.ViewHolder) coreView.getTag();
						if (holder.track == null) {
							Log.v(TAG, "Null item!!");
						}
						// Seeks to the tapped track by id, when a transport control exists, and
						// switches to the now playing tab.
						for (Channel t : trackList) {
							if (t != null && t.getId() == holder.track.getId()) {
								if (transportControl != null) {
									transportControl.seek(t.getId());
								}
								activity.showNowPlayingTab();
								break;
							}
						}
					}
				}
		);

		trackListView.setDropListener(
				new DragSortListView.DropListener() {
					@Override
					public void drop(int from, int to) {
						PlayListChannel item = trackAdapter.getItem(from);
						int oldId = item.getId();
						int newId = 0;
						if (to != 0) {
							newId = (to > from) ? trackAdapter.getItem(to).getId() : trackAdapter.getItem(to - 1).getId();
						}
						Log.v(TAG, "Drop from " + from + " id: " + oldId + ":: to " + to + " id: " + newId);
						// With a proxy the change goes to the renderer and the list waits for its
						// update event; without one the list is reordered locally.
						if (playlistProxy != null) {
							playlistProxy.addTrack(newId, item.getUri(), item.getMetadata(), Boolean.FALSE);
							playlistProxy.playTrack(oldId);
						} else {
							trackAdapter.removeItem(from);
							trackAdapter.addItem(to, item);
							trackAdapter.notifyDataSetChanged();
						}
						refreshCurrentTrack();
					}
				}
		);

		trackListView.setRemoveListener(
				new DragSortListView.RemoveListener() {
					@Override
					public void remove(int which) {
						PlayListChannel item = trackAdapter.getItem(which);
						int id = item.getId();
						if (playlistProxy != null) {
							playlistProxy.playTrack(id);
						} else {
							trackAdapter.removeItem(which);
							trackAdapter.notifyDataSetChanged();
						}
						Log.v(TAG, "Item " + which + " removed");
						refreshCurrentTrack();
					}
				}
		);
	}

	/**
	 * An id of 0 selects the first row; an id not found in the adapter leaves the selection as it
	 * is.
	 */
	private void refreshCurrentTrack() {
		if (playlistProxy == null) {
			return;
		}
		currentTrackId = playlistProxy.getUpdateId();
		Log.v(TAG, "Current track changed: " + currentTrackId);
		if (trackAdapter == null) {
			return;
		}
		if (currentTrackId == 0) {
			trackAdapter.selectCell(trackListView, 0);
			trackAdapter.notifyDataSetChanged();
			return;
		}
		int pos = trackAdapter.indexOfId(currentTrackId);
		if (pos < 0) {
			return;
		}
		Log.v(TAG, "select index " + pos);
		trackAdapter.selectCell(trackListView, pos);
		if (scrollPending) {
			trackListView.smoothScrollToPosition(pos);
			scrollPending = false;
		}
		trackAdapter.notifyDataSetChanged();
	}

	private void showSavePlaylistDialog() {
		PlaylistNewDialog playlistDialog = PlaylistNewDialog.newInstance();
		playlistDialog.setTargetFragment(this, 0);
		playlistDialog.show(this.getFragmentManager(), "newPlaylistDialog");
	}

	/**
	 * Runs on a worker thread started by requestTracksUpdate; the result is applied on the UI
	 * thread.
	 */
	private void loadTracks(final boolean refresh) {
		String trackData = null;
		ArrayList<Integer> trackIds = null;
		final PlaylistProxy proxy;
		final boolean refreshAll;
		// Captured together before the reset so the UI runnable merges with the mode this fetch used.
		synchronized (this) {
			proxy = playlistProxy;
			refreshAll = this.forceRefresh;
			this.forceRefresh = false;
		}
		if (proxy != null) {
			trackIds = proxy.getTrackIds(refresh);
		}
		if (proxy != null && trackIds != null) {
			// Unless a full refresh is needed, only fetch details of tracks not loaded yet
			if (!refreshAll && this.trackIds != null) {
				ArrayList addIds = new ArrayList();
				for (int id : trackIds) {
					if (!this.trackIds.contains(id)) {
						addIds.add(id);
					}
				}
				if (addIds.size() > 0) {
					trackData = proxy.getTrackInfo(addIds);
				}
			} else {
				trackData = proxy.getTrackInfo(trackIds);
			}
		}
		// Stored even when null, so the next load, finding no previous ids, fetches every track's
		// details.
		this.trackIds = trackIds;
		final ArrayList<Integer> newId = trackIds;
		final ArrayList<PlayListChannel> newChannel = trackData != null ? PlaylistUtils.xmlToTrackList(trackData) : null;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applyTracks(newId, newChannel, refreshAll);
				tracksLoading = false;
				// The queued request is served only after the flag is cleared, or it would be
				// queued again.
				if (updateQueued) {
					onUpdate();
				}
			}
		});
	}

	/**
	 * With refresh true the list is replaced by the fetched tracks; otherwise each position i is
	 * made to hold trackIds[i] by inserting a fetched track, keeping the existing one, or moving a
	 * later row up, then the tail is cut off.
	 */
	private void applyTracks(ArrayList<Integer> trackIds, ArrayList<PlayListChannel> trackTextList, boolean refresh){
		Log.i(TAG, "updateTracks");
		if (trackIds != null && trackIds.size() != 0) {
			// Example: list [4, 7], ids [4, 9, 7], fetched [9]: position 1 gets the new 9, giving
			// [4, 9, 7]. Removal: list [4, 9, 7], ids [4, 7]: 7 moves to position 1, giving [4, 7,
			// 9], then the cut leaves [4, 7].
			if (!refresh) {
				for (int i = 0; i < trackIds.size(); i++) {
					boolean found = false;
					if (trackTextList != null) {
						for (PlayListChannel channel : trackTextList) {
							// Inserting at i is only legal while i is at most the list size.
							if (i <= trackList.size() && channel.getId() == trackIds.get(i)) {
								PlayListChannel track = channel;
								trackList.add(i, track);
								found = true;
								break;
							}
						}
					}
					if (!found) {
						if (i < trackList.size()) {
							if (trackList.get(i).getId() != trackIds.get(i)) {
								found = false;
							} else {
								found = true;
							}
						} else {
							Log.i(TAG, "current pos " + i + " exceeds trackList size " + trackList.size());
							Log.i(TAG, "trackIds size " + trackIds.size() + " newTracks size " + (trackTextList == null ? 0 : trackTextList.size()));
						}
					}
					if (!found) {
						int nextPos = i + 1;
						while (true) {
							if (nextPos >= trackList.size()) {
								break;
							}
							PlayListChannel track = trackList.get(nextPos);
							if (track.getId() == trackIds.get(i)) {
								trackList.remove(nextPos);
								trackList.add(i, track);
								break;
							}
							nextPos++;
						}
					}
				}
				// Drops rows beyond the id count, which are tracks no longer in the queue.
				if (trackIds.size() < trackList.size()) {
					for (int i = trackList.size() - 1; i >= trackIds.size(); i--) {
						trackList.remove(i);
					}
				}
			} else if (trackTextList != null) {
				trackList.clear();
				for (PlayListChannel track : trackTextList) {
					trackList.add(track);
				}
			}
			Log.i(TAG, "#trackList " + trackList.size());
			refreshCurrentTrack();
		} else {
			// A null or empty id list empties the queue view.
			trackList.clear();
		}
		trackAdapter.notifyDataSetChanged();
		if (trackList.size() == 0) {
			noMatchView.setVisibility(View.VISIBLE);
		} else {
			noMatchView.setVisibility(View.GONE);
		}
	}

	/**
	 * Only one load runs at a time; a call during a load is folded into one follow-up load.
	 */
	private void requestTracksUpdate(final boolean refresh) {
		if (tracksLoading) {
			updateQueued = true;
			return;
		}
		Log.i(TAG, "onTracksUpdated");
		tracksLoading = true;
		updateQueued = false;
		// loadTracks reads ids and details on this thread and applies them through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadTracks(refresh);
			}
		}).start();
	}

	private void setupDeviceSpinner(View viewRoot){
		playerSpinner = (Spinner)viewRoot.findViewById(R.id.playlistTrackList_Spinner);
		devices = new ArrayList<>();
		deviceAdapter = new DeviceListAdapter(activity, devices);
		deviceAdapter.setSelectionListener(this);
		playerSpinner.setAdapter(deviceAdapter);
		playerSpinner.setOnItemSelectedListener(this);
		if (MusicBoxApplication.isTabletLayout()) {
			// In tablet layout the spinner is hidden but still drives renderer selection.
			playerSpinner.setVisibility(View.INVISIBLE);
		}
	}

	public void setRenderer(UpnpControlPoint.RendererDevice renderer) {
		Log.v(TAG, "Set Renderer: " + (renderer != null ? renderer.getFriendlyName() : "none"));
		if (renderer == null) {
			playlistProxy = null;
			transportControl = null;
		} else {
			// A non-zero playlist version means the renderer's playlist proxy serves both roles;
			// otherwise its AV transport proxy does.
			if (renderer.getPlaylistVersion() != 0) {
				playlistProxy = renderer.getPlaylistProxy();
				transportControl = renderer.getPlaylistProxy();
			} else {
				playlistProxy = renderer.getAVTransportProxy();
				transportControl = renderer.getAVTransportProxy();
			}
			if (playlistProxy != null) {
				playlistProxy.setPlaylistListener(this);
			}
		}
		// Set under the same lock loadTracks reads it with, so the next load does a full replace.
		synchronized (this) {
			forceRefresh = true;
		}
		requestTracksUpdate(true);
		// Posts a current track refresh to the UI thread.
		onFailure();
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	@Override
	public void onItemClick(Channel channel) {
		NowPlayingInfoDialog dialog = NowPlayingInfoDialog.newInstance(null, channel);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), null);
	}

	@Override
	public void onDialogResult(int listId) {
		Log.v(TAG, "onSetNewPlaylistId: " + listId);
		// Only ids above -1 trigger a save; the metadata of every queued track is sent to the
		// server's playlist manager.
		if (listId > -1) {
			UpnpControlPoint.ServerDevice server = controlPoint.getPlaylistServer();
			if (server != null) {
				PlaylistManagerProxy proxy = server.getPlaylistManagerProxy();
				if (proxy != null) {
					ArrayList<String> tracks = new ArrayList<>();
					Iterator iterator = trackList.iterator();
					while (iterator.hasNext()) {
						tracks.add(((PlayListChannel)iterator.next()).getMetadata());
					}
					final int insertCount = tracks.size();
					proxy.insertTracks(listId, tracks, new PlaylistManagerProxy.InsertCountListener() {
						@Override
						public void onInsertCompleted(int count) {
							// A count lower or higher than requested shows the playlist-full
							// message; an exact match shows the success toast.
							if (count != insertCount) {
								MessageDialog dialog = MessageDialog.newInstance();
								Bundle args = new Bundle();
								args.putString("dlgTitle", activity.getString(R.string.mediaSelectDialog_playlist));
								args.putString("dlgMessage", activity.getString(R.string.playlistMgr_full));
								dialog.setArguments(args);
								dialog.show(activity.getSupportFragmentManager(), "playlistFullDialog");
							} else {
								Toast.makeText(context, R.string.playlistMgr_success, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, "onActivityCreated");
		// controlPoint stays null until here, and onStart uses it without a check.
		this.controlPoint = this.activity.getUpnpMediaManager();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
		// The cast means the fragment can only be hosted by MainActivity.
		this.activity = (MainActivity)activity;
		this.self = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "::onCreateView()::");
		View view = inflater.inflate(R.layout.playlist_track_list, container, false);

		noMatchView = view.findViewById(R.id.playlistTrackList_noMatch);
		noMatchView.setVisibility(View.GONE);

		tabAdapter = activity.getTabAdapter();

		context = view.getContext();

		if (trackList == null) {
			trackList = new ArrayList<>();
		}

		setupTrackList(view);

		editButton = view.findViewById(R.id.playlistTrackList_Edit);
		saveButton = view.findViewById(R.id.playlistTrackList_Save);
		if (MusicBoxApplication.isTabletLayout()) {
			saveButton.setVisibility(View.GONE);
		}
		queueHeader = view.findViewById(R.id.playlistTrackList_Queue_Header);
		View header = view.findViewById(R.id.playlistTrackList_Playlist_Header);
		header.setVisibility(View.GONE);

		sortListView = view.findViewById(R.id.trackList);

		setEditMode(false);
		setupDeviceSpinner(view);

		editButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.v(TAG, "Edit playlist toggle");
						setEditMode(!trackAdapter.isRemovable());
					}
				}
		);

		saveButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In edit mode this button clears the playlist through deleteAll and leaves
						// edit mode. With no proxy it does nothing. Saving is never offered in the
						// tablet layout.
						if (trackAdapter.isRemovable()) {
							Log.v(TAG, "OnClickListener - clear playlist...");
							if (playlistProxy != null) {
								playlistProxy.deleteAll();
								setEditMode(false);
								return;
							}
							return;
						} else if (!MusicBoxApplication.isTabletLayout()) {
							Log.v(TAG, "OnClickListener - save playlist...");
							showSavePlaylistDialog();
						}
					}
				}
		);

		// Device events may come from another thread, so both handlers work on the UI thread.
		deviceListener = new UpnpControlPoint.DeviceListener() {
			@Override
			public void deviceRemoved(UpnpControlPoint.UpnpDevice device) {
				final String udn = device.getUdn();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int count = deviceAdapter.getCount();
						for (int i = 0; i < count; i++) {
							DeviceInfo info = deviceAdapter.getItem(i);
							if (udn.equals(info.name)) {
								Log.i(TAG, "Removing player " + info.location);
								int index = playerSpinner.getSelectedItemPosition();
								deviceAdapter.remove(info);
								// Keeps the same device selected when a row above it disappears;
								// for example selection 3 becomes 2 after row 1 is removed.
								if (index > i) {
									playerSpinner.setSelection(index - 1);
								}
								// Losing the selected device, or every device, brings back the
								// placeholder.
								if (index == i || deviceAdapter.getCount() == 0) {
									addDummyDevice();
								}
								return;
							}
						}
						return;
					}
				});
			}

			@Override
			public void deviceAdded(UpnpControlPoint.UpnpDevice device) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "Adding player " + device.getFriendlyName());
						int index = playerSpinner.getSelectedItemPosition();
						int newIndex = deviceAdapter.addDeviceOrdered(new DeviceInfo((UpnpControlPoint.RendererDevice)device));
						// A device inserted at or above the selection pushes it down, so the
						// selection is moved to stay on the same device.
						if (newIndex <= index) {
							playerSpinner.setSelection(index + 1);
						}
						// If the added device is the control point's chosen player and a server
						// UDN is set, the spinner is synced to it.
						if (controlPoint != null && controlPoint.getServerUdn() != null && controlPoint.getPlayerUdn() != null && controlPoint.getPlayerUdn().equals(device.getUdn())) {
							rendererSelectionPending = true;
							syncRendererSelection();
						}
					}
				});
			}
		};

		return view;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		Log.v(TAG, "ItemSelected: " + position);
		selectRendererAt(position);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		setSavedState(state);
		super.onSaveInstanceState(state);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The spinner list is rebuilt from the renderers the control point returns when the
		// listener is added.
		deviceAdapter.clear();
		dummyAdded = false;
		ArrayList<UpnpControlPoint.RendererDevice> renderers = controlPoint.addRendererListener(deviceListener);
		for (UpnpControlPoint.RendererDevice device : renderers) {
			Log.v(TAG, "Adding legacy renderer: " + device.getFriendlyName());
			deviceAdapter.addDeviceOrdered(new DeviceInfo(device));
		}
		// Marks a pending selection so syncRendererSelection re-applies the current renderer after
		// the restart.
		rendererSelectionPending = true;
		controlPoint.addPlayerSelectionListener(rendererSelectionListener);
		syncRendererSelection();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Mirrors onStart: detaches this fragment from the proxy and the control point so no
		// callbacks arrive while stopped.
		if (playlistProxy != null) {
			playlistProxy.setPlaylistListener(null);
		}
		controlPoint.removePlayerSelectionListener(rendererSelectionListener);
		controlPoint.removeRendererListener(deviceListener);
	}

	public static PlayListFragment newInstance() {
		return new PlayListFragment();
	}

	@Override
	public void onUpdate() {
		requestTracksUpdate(false);
	}

	@Override
	public void onFocusGained() {
		if (controlPoint != null) {
			controlPoint.refreshRendererList();
		}
	}

	@Override
	public void onFailure() {
		// Can be called off the UI thread, so the track highlight refresh is posted there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshCurrentTrack();
			}
		});
	}

	@Override
	public void setSavedState(Bundle savedState) {
		// A null bundle is ignored so the parent never receives it.
		if (savedState == null) {
			return;
		}
		super.setSavedState(savedState);
	}
}
