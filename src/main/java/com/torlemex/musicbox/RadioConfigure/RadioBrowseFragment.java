/*
 * Shows one level of a radio directory, either a category from a browse URL or the results of a
 * search, and turns taps into playback on the current UPnP renderer. The factory methods put the
 * URL or query into the arguments; onCreateView (or onCreate, from a saved bundle) reads them, and
 * onResume asks a RadioBrowser to load, which answers through onItemsLoaded. The checked position
 * and scroll position live in fields that setSavedState writes to bundles and readSavedState reads
 * back. Link rows open a deeper level through the host fragment, while station rows either play at
 * once or open an action dialog whose choice returns through onOptionSelected.
 */
package com.torlemex.musicbox.RadioConfigure;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.proxies.RadioProxy;

import java.util.ArrayList;
import java.util.List;

public class RadioBrowseFragment extends DialogHostFragment implements
		RadioBrowser.BrowseCallback, RadioSelectDialogFragment.DialogClickListener {
	private static final String LOG_TAG = "RadioBrowseFragment";

	/**
	 * These keys are used both in the arguments and in saved bundles, so readArgState can read
	 * either kind.
	 */
	private static final String KEY_SEARCH_QUERY = "RadioBrowse_SearchQuery";
	private static final String KEY_BROWSE_URL = "RadioBrowse_BrowseUrl";

	public static final RadioBrowseFragment newBrowseInstance(String uri) {

		RadioBrowseFragment f = new RadioBrowseFragment();
		Log.v(LOG_TAG, "newBrowseInstance:");

		Bundle args = new Bundle();
		args.putString(KEY_BROWSE_URL, uri);
		f.setArguments(args);

		return f;
	}

	public static final RadioBrowseFragment newInstance() {

		RadioBrowseFragment f = new RadioBrowseFragment();
		Log.v(LOG_TAG, "newInstance:");

		return f;
	}

	public static final RadioBrowseFragment newSearchInstance(String query) {

		RadioBrowseFragment f = new RadioBrowseFragment();
		Log.v(LOG_TAG, "newSearchInstance:");

		Bundle args = new Bundle();
		args.putString(KEY_SEARCH_QUERY, query);
		f.setArguments(args);

		return f;
	}

	/**
	 * Choices offered by the select dialog and passed back to onOptionSelected.
	 */
	public enum RadioItemAction {
		PLAYNOW, ADDTOPRESET
	}

	private MainActivity activity;
	private ListView listView = null;
	private TextView noMatchView = null;
	private ArrayList<RadioItem> items = null;
	private View rootView;
	private TabsPagerAdapter presets;
	private UpnpControlPoint upnpService = null;
	private RadioBrowser presenter = null;
	private RadioBrowseAdapter adapter;
	/**
	 * Index of the first visible row and its top offset in pixels, captured on click and on save;
	 * an index of -1 means there is no scroll position to restore.
	 */
	private int visibleIndex, visibleTop;
	/**
	 * Set to this fragment in onAttach and used as the dialog's target, so the dialog's choice
	 * comes back to this instance.
	 */
	private RadioBrowseFragment targetFragment;
	/**
	 * An empty string means unset; onResume tries the query before the URL.
	 */
	private String browseUrl = "", searchQuery = "";
	/**
	 * Checked row, or -1 (INVALID_POSITION) on a fresh start; onItemsLoaded checks it again after
	 * each load.
	 */
	private int selectedPosition;

	/**
	 * The title travels to the dialog under the "dlgTitle" argument key.
	 */
	private void showActionDialog(String title) {
		RadioSelectDialogFragment dia = RadioSelectDialogFragment.newInstance();
		Bundle args = new Bundle();
		args.putString("dlgTitle", title);
		dia.setArguments(args);
		dia.setTargetFragment(targetFragment, 0); // for RadioSelectDialogFragment.DialogClickListener
		dia.show(getFragmentManager(), "dialog");
	}

	/**
	 * The old row is unchecked only if it is currently on screen. For example, with rows 10 to 20
	 * visible, an old position of 15 and a new one of 3, row 15 is unchecked, row 3 is checked,
	 * and selectedPosition becomes 3.
	 */
	private void selectPosition(ListView listView, int posn) {
		int firstViewPosn = listView.getFirstVisiblePosition();
		int lastViewPosn = listView.getLastVisiblePosition();
		int oldPosn = selectedPosition;

		if ((oldPosn >= firstViewPosn) && (oldPosn <= lastViewPosn)) {

			setItemChecked(listView, oldPosn, false);
		}
		setItemChecked(listView, posn, true);
	}

	/**
	 * Only checking a row records it; unchecking leaves selectedPosition as it was.
	 */
	private void setItemChecked(ListView listView, int posn, boolean checked) {
		if (checked) {
			selectedPosition = posn;
		}
		listView.setItemChecked(posn, checked);
	}

	private void setupList(View v) {

		// The adapter wraps this fragment's own items list, so the clear in onCreateView also
		// empties the adapter.
		adapter = new RadioBrowseAdapter(v.getContext(), items, "");

		listView = (ListView) v.findViewById(R.id.radioBrowseView_list);
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The scroll position is recorded before the check changes, so the saved state
				// below holds it.
				try {
					// Remember the scroll position before the selection changes
					visibleIndex = listView.getFirstVisiblePosition();
					View v = listView.getChildAt(0);
					visibleTop = (v == null) ? 0 : v.getTop();

				} catch (Throwable t) {
					t.printStackTrace();
				}
				selectPosition(listView, position);

				// When the base class holds a saved bundle, passing it through setSavedState
				// writes the new selection and scroll position into it.
				setSavedState(getSavedState());

				// upnpService is set in onActivityCreated, so clicks rely on that having run.
				UpnpControlPoint.RendererDevice currentRenderer = upnpService.getPlayerRenderer();
				RadioProxy currentProxy = null;
				if (currentRenderer != null) {
					Log.v(LOG_TAG, "Renderer Proxy found");
					currentProxy = currentRenderer.getRadioProxy();
				}

				RadioItem item = adapter.getItem(position);
				switch (item.getType()) {
				case RadioItem.TYPE_LINK:
					openLink(item);
					break;
				case RadioItem.TYPE_STATION:
					// With no renderer, or one without a radio proxy, the dialog is shown instead;
					// onOptionSelected then returns early because it also needs a proxy.
					if (currentRenderer == null) {
						Log.v(LOG_TAG, "No renderer selected..!");
						showActionDialog(item.getTitle());
					}
					else if (currentProxy == null) {
						Log.v(LOG_TAG, "Incompatible renderer selected..!");
						showActionDialog(item.getTitle());
					}
					else {
						currentProxy.playChannel(item.getUrl(), item.getTitle(), item.getImageUrl(), item.getBitrate());
						activity.showNowPlayingTab();
					}
					break;
				default:
					break;
				}
			}
		});
		// Only station rows use the long click; returning false for other rows leaves the event
		// unconsumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.v(LOG_TAG, "Long click for position " + position);
				RadioItem item = adapter.getItem(position);
				int type = item.getType();

				if (type == RadioItem.TYPE_STATION) {
					selectPosition(listView, position);
					showActionDialog(adapter.getItem(position).getTitle());
					return true;
				}

				return false;
			}
		});

	}

	/**
	 * A deeper level opens only when nothing occupies the radioBrowseView container and the parent
	 * is a RadioBrowseHostFragment; the new level uses the item's title as its back-stack tag.
	 */
	private void openLink(RadioItem item) {
		if ((RadioBrowseFragment) getFragmentManager().findFragmentById(
				R.id.radioBrowseView) == null) {
			Fragment f = getParentFragment();

			if (f != null && f instanceof RadioBrowseHostFragment) {
				RadioBrowseFragment browse = RadioBrowseFragment
						.newBrowseInstance(item.getUrl());
				((RadioBrowseHostFragment) f).addChildFragmentToBackStack(
						browse, item.getTitle());
			}
		}
	}

	/**
	 * A missing key gives "", which onResume treats as unset.
	 */
	private void readArgState(Bundle args) {
		browseUrl = args.getString(KEY_BROWSE_URL, "");
		searchQuery = args.getString(KEY_SEARCH_QUERY, "");
		Log.v(LOG_TAG, "getArgState: " + browseUrl);
	}

	/**
	 * Missing keys give -1 for the selection, -1 for the index and 0 for the offset, meaning
	 * nothing to restore.
	 */
	private void readSavedState(Bundle savedState) {
		selectedPosition = savedState
				.getInt("RadioBrowseList_selected", -1);
		visibleIndex = savedState
				.getInt("RadioBrowseList_visibleIndex", -1);
		visibleTop = savedState
				.getInt("RadioBrowseList_visibleTop", 0);

		Log.v(LOG_TAG, "Bundle: VisibleIndex: " + visibleIndex
				+ ", VisibleTop: " + visibleTop);

	}

	////////////////////////////////////////////////////////////////
	// BrowseCallback implementation
	// ///////////////////////////////////////////////////////////

	@Override
	public int onItemsLoaded(List<RadioItem> newItems) {
		// Clearing and then adding replaces the rows with a single notification, which comes from
		// addItems.
		adapter.clearItems();
		adapter.addItems(newItems);
		if (newItems.size() == 0) {
			noMatchView.setVisibility(View.VISIBLE);
		} else {
			noMatchView.setVisibility(View.GONE);
		}

		if (listView != null) {
			// Checks the remembered row again, or clears any leftover check when there is none.
			if (selectedPosition >= 0) {
				Log.v(LOG_TAG, "Selected position: " + selectedPosition);
				selectPosition(listView, selectedPosition);
			} else {
				int posn = listView.getCheckedItemPosition();
				if (posn != ListView.INVALID_POSITION) {
					Log.v(LOG_TAG, "Unselected position: " + posn);
					listView.setItemChecked(posn, false);
				}
			}
			// The test is > 0, not >= 0, so a selection at row 0 lets the saved visibleIndex
			// decide the scroll instead.
			if (selectedPosition > 0) {
				Log.v(LOG_TAG, "Applied selected position: " + selectedPosition);
				listView.setSelection(selectedPosition);
			} else if (visibleIndex >= 0) {
				Log.v(LOG_TAG, "Applied scroll position: " + visibleIndex);
				listView.smoothScrollToPosition(visibleIndex);
			}
		}

		return 0;
	}

	////////////////////////////////////////////////////////////////
	// Fragment implementation
	// //////////////////////////////////////////////////////////

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// activity is set in onAttach, which runs before onActivityCreated.
		upnpService = activity.getUpnpMediaManager();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = (MainActivity) activity;
		this.targetFragment = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A saved bundle holds the URL and query under the argument keys, because setSavedState
		// writes them there; both are read before super.onCreate.
		if (savedInstanceState != null) {
			Log.v(LOG_TAG, "savedInstanceState: " + savedInstanceState);

			readArgState(savedInstanceState);
			readSavedState(savedInstanceState);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.v(LOG_TAG, "::onCreateView():: " + this);
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.radio_browse_view, container,
				false);

		noMatchView = (TextView) rootView.findViewById(R.id.radioBrowseView_noMatch);
		noMatchView.setVisibility(View.GONE);

		presets = activity.getTabAdapter();

		// On a fresh start the selection is reset, but when arguments exist, readSavedState
		// overwrites it with their value or -1.
		if (savedInstanceState == null) {
			selectedPosition = ListView.INVALID_POSITION; // If there is no
															// saved position,
															// don't try to
															// select at
															// runtime.
			Bundle args = getArguments();
			if (args != null) {
				Log.v(LOG_TAG, "getArguments:");
				readArgState(args);
				readSavedState(args);
			}
		}

		// The list survives view recreation within the same instance; clearing it means old rows
		// are not shown before the reload.
		if (items == null) {
			items = new ArrayList<RadioItem>();

			Log.i(LOG_TAG, "Creating radioBrowseList");
		} else
			items.clear();

		// A new presenter is built each time the view is created, with this fragment as its
		// callback.
		presenter = new RadioBrowser();
		presenter.setCallback(this);

		setupViews();

		return rootView;
	}

	@Override
	public void onDestroy() {
		Log.v(LOG_TAG, "onDestroy: " + this);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(LOG_TAG, "onPause: visibleIndex: " + visibleIndex);
	}

	@Override
	public void onResume() {
		Log.v(LOG_TAG, "onResume " + this);
		super.onResume();

		// The list reloads on every resume, and a search query takes precedence over a browse URL.
		if (!searchQuery.isEmpty()) {
			presenter.browseItems(searchQuery);
		} else if (!browseUrl.isEmpty()) {
			presenter.browseCategory(browseUrl);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(LOG_TAG, "onSavedInstanceState");

		setSavedState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		Log.v(LOG_TAG, "onStart: " + this);
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.v(LOG_TAG, "onStop: " + this);
		super.onStop();
	}

	@Override
	public void setSavedState(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		// Scroll values are refreshed from the live list only when the view exists; otherwise the
		// last recorded values are written.
		if (listView != null) {
			Log.v(LOG_TAG, "saveBundleState: retreiving visibleIndex");

			try {
				visibleIndex = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				visibleTop = (v == null) ? 0 : v.getTop();

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		Log.v(LOG_TAG, "saveBundleState: selected: " + selectedPosition
				+ " visibleIndex: " + visibleIndex);

		bundle.putInt("RadioBrowseList_selected",
				selectedPosition);
		bundle.putInt("RadioBrowseList_visibleIndex", visibleIndex);
		bundle.putInt("RadioBrowseList_visibleTop", visibleTop);
		// The URL and query are stored only when non-empty, so readers fall back to "".
		if (browseUrl != null && !browseUrl.isEmpty()) {
			Log.v(LOG_TAG, "saveBundleState: uri: " + browseUrl);
			bundle.putString(KEY_BROWSE_URL, browseUrl);
		}
		if (searchQuery != null && !searchQuery.isEmpty()) {
			Log.v(LOG_TAG, "saveBundleState: query: " + searchQuery);
			bundle.putString(KEY_SEARCH_QUERY, searchQuery);
		}
		super.setSavedState(bundle);
	}

	@Override
	public void onOptionSelected(RadioItemAction opt) {

		// The option is ignored unless the current renderer exposes a radio proxy.
		UpnpControlPoint.RendererDevice currentRenderer = upnpService.getPlayerRenderer();
		RadioProxy proxy = null;
		if (currentRenderer != null) {
			Log.v(LOG_TAG, "Renderer Proxy found");
			proxy = currentRenderer.getRadioProxy();
		}
		if (proxy == null) {
			return;
		}

		// Relies on the row checked by selectPosition before the dialog was shown; both click and
		// long click check it.
		int position = listView.getCheckedItemPosition();
		RadioItem item = adapter.getItem(position);

		if (opt == RadioItemAction.PLAYNOW) {

			proxy.playChannel(item.getUrl(), item.getTitle(),
					item.getImageUrl(), item.getBitrate());
			// The saved state is pushed onto the tab adapter's back stack at index 0 before the
			// tab switch.
			presets.pushBackStack(0, getSavedState());
			activity.showNowPlayingTab();

		} else if (opt == RadioItemAction.ADDTOPRESET) {
			// ADDTOPRESET hands the item to playSource and then shows the library tab.
			proxy.playSource(item.getUrl(), item.getTitle(),
					item.getImageUrl(), item.getBitrate());
			presets.pushBackStack(0, getSavedState());
			activity.showLibraryTab();

		}

	}

	private void setupViews() {

		setupList(rootView);
	}

}
