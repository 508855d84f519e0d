/*
 * Hosts Spotify browsing in a child fragment area, with a spinner of UPnP renderer devices fed by
 * an UpnpControlPoint device listener. onStart fills the adapter with the renderers already known
 * and registers the listener. It then runs checkLocal, which logs in on a background thread and
 * posts either the login or the browser child through showFragmentOnUi, and restores the renderer
 * selection. When no matching renderer is present, a placeholder header entry is selected and a
 * waiting status fragment is shown. The list type and the login flags go into a Bundle through
 * setSavedState and come back in onCreate. Child back-stack changes resize the spinner and toggle
 * the breadcrumbs.
 */
package com.torlemex.musicbox.externalServices.Spotify;

import android.app.Activity;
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
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.CustomDeviceSpinner;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.DeviceStatusFragment;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.externalServices.LogoutUserDialog;

import java.util.ArrayList;
import java.util.List;

public class SpotifyViewFragment extends ParentFragmentWrapper implements
		MediaViewControl, ChildStackListener,
		LogoutUserDialog.LogoutListener, AdapterView.OnItemSelectedListener,
		DeviceListAdapter.OnFocusGainedListener, FragmentManager.OnBackStackChangedListener {

	private static final String TAG = "SpotifyViewFragment";
	private MainActivity mainActivity;
	
	private SpotifyViewFragment selfFragment;	
	private CustomDeviceSpinner rendererSpinner;
	private TextView usernameView;
	private UpnpControlPoint upnpService = null;
	private DeviceListAdapter rendererAdapter = null;
	private ArrayList<DeviceInfo> renderers = null;
	private UpnpControlPoint.DeviceListener deviceListener = null;
	/**
	 * When true, selectRendererDevice re-sends the player even if the udn equals selectedUdn. It
	 * is set in onStart and when the current player's device reappears, and cleared once the
	 * control point knows the selected renderer.
	 */
	private boolean forceSelect = true;
	private BreadCrumbsView breadCrumbs  = null;
	private ImageButton listTypeButton = null;
	private MediaViewControl.ListTypeListener mediaViewListener = null;
	// 0 = none, 1 = grid, 2 = list
	private int listType = 0;
	/**
	 * Marks that the placeholder header is in the adapter. onStop resets it because onStart clears
	 * the adapter before the next addDummyDevice.
	 */
	private boolean dummyDeviceAdded = false;
	/**
	 * When true, the next real renderer selection is consumed without popping the child stack or
	 * changing the player. It is set in onStop, and in initView when a non-status child is already
	 * showing.
	 */
	private boolean inhibitSelection = false;
	private String username = null;
	private String selectedUdn;
	/**
	 * checkingLocal stops a second background check while one runs. checkedLocal makes the check
	 * run once until handleLoginState(false) clears it. usedLocal records that the stored session
	 * logged in.
	 */
	private boolean checkingLocal = false;
	private boolean checkedLocal = false;
	private boolean usedLocal = false;
		
	/**
	 * Labels the placeholder "Waiting for <player>..." when the control point has player data,
	 * otherwise "Searching...". It selects the placeholder, empties the child stack and shows the
	 * status fragment in waiting mode. With usedLocal set, only the flag is marked and no entry is
	 * inserted.
	 */
	private void addDummyDevice() {
		if (dummyDeviceAdded) {
			Log.i(TAG, "addDummyDevice: already selected");				
			return;
		}
		dummyDeviceAdded = true;
		if (usedLocal) {
			return;
		}
		String dummyName;
		UpnpControlPoint controlPoint = upnpService;
		if (controlPoint != null) {
			String player = controlPoint.getPlayerData();
			if (player != null) {
				dummyName = "Waiting for " + player;
			} else {
				dummyName = "Searching";
			}
		} else {
			dummyName = "Searching";
		}
		int pos= rendererAdapter.indexOfOrInsert(dummyName + "...");
		rendererSpinner.setSelection(pos);
        popChildBackStack(true);
		selectFragment(SELECT_WAIT, null);		
	}
	
	/**
	 * synchronized so two callers cannot both pass the flag test. With no stored user id it goes
	 * straight to login. Otherwise a non-interactive login (false) decides: a non-null id caches
	 * the display name, sets usedLocal and shows the browser, while a null id or an error shows
	 * login. Both flags are settled before the UI step is posted.
	 */
	private synchronized void checkLocal() {
		Log.i(TAG, "checkLocal " + checkingLocal + " " + checkedLocal);
		if (checkingLocal || checkedLocal)
			return;
		checkingLocal = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (SpotifyClient.getInstance().getUserId() == null) {
					checkedLocal = true;
					checkingLocal = false;
					showFragmentOnUi(SELECT_LOGIN);
					return;
				}
				SpotifyClient.getInstance().login(false, new SpotifyClient.AuthListener() {
					@Override
					public void onSuccess(String userId) {
						checkedLocal = true;
						checkingLocal = false;
						if (userId == null) {
							showFragmentOnUi(SELECT_LOGIN);
						} else {
							username = SpotifyClient.getInstance().getDisplayName();
							usedLocal = true;
							showFragmentOnUi(SELECT_BROWSER);
						}
					}
					
					@Override
					public void onError(Throwable err) {
						checkedLocal = true;
						checkingLocal = false;
						showFragmentOnUi(SELECT_LOGIN);						
					}					
				});
			}
		}).start();		
	}
	
	/**
	 * Fixed narrow width from dimens, used while the child back stack is non-empty.
	 */
	private void setMiniSpinnerWidth() {
		float width = getResources().getDimension(R.dimen.miniDeviceSpinnerWidth);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) width, LinearLayout.LayoutParams.WRAP_CONTENT);
		rendererSpinner.setLayoutParams(lp);		
	}

	private void setSpinnerWrapWidth() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rendererSpinner.setLayoutParams(lp);
	}

	private void initView(View root) {
		Fragment f = getChildFragment();
		Log.i(TAG, "initView: childFrag " + f);
		// An existing browse or search child would be popped by the spinner's first selection
		// event, so that event is inhibited. An empty area or a status child lets it through.
		if (f == null || f instanceof DeviceStatusFragment) {
			inhibitSelection = false;			
		} else {
			inhibitSelection = true;
		}
		rendererSpinner = (CustomDeviceSpinner) root.findViewById(R.id.spotify_view_renderer_spinner);
		rendererSpinner.setSpinnerEventsListener(this);
		// A fresh list and adapter for each created view. onRendererSelected looks items up again
		// in this list after the header is removed.
		renderers = new ArrayList<DeviceInfo>();
		rendererAdapter = new DeviceListAdapter(mainActivity, renderers);
		rendererAdapter.setSelectionListener(this);
		rendererSpinner.setAdapter(rendererAdapter);
		rendererSpinner.setOnItemSelectedListener(this);

		usernameView = (TextView) root.findViewById(R.id.spotify_view_username);
		usernameView.setText(username);
		usernameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogoutUserDialog dialog = LogoutUserDialog.newInstance("Spotify", username);
				dialog.setTargetFragment(selfFragment, 0);
				dialog.show(getFragmentManager(), null);
			}    		
		});

		listTypeButton = (ImageButton) root.findViewById(R.id.spotify_view_list_type);
		listTypeButton.setVisibility(View.INVISIBLE);
		listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);
		listTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "ListType pressed");
				// Toggles between grid (1) and list (2). At 0 nothing changes, but the listener is
				// still told 0.
				if (listType == 1) {
					listType = 2;
					listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);							
				} else if (listType == 2) {
					listType = 1;
					listTypeButton.setImageResource(R.drawable.ic_action_view_as_grid);							
				}
				if (mediaViewListener != null) {
					mediaViewListener.onListTypeChanged(listType);
				}
			}
		});
		updateLayout(root);
	}

	public static SpotifyViewFragment newInstance() {
		SpotifyViewFragment fragment = new SpotifyViewFragment();
		Log.v(TAG, "Constructor: " + fragment);
		return fragment;
	}

	/**
	 * Returns the adapter's result so callers know the entries below the header have shifted up by
	 * one.
	 */
	private boolean removeDummyDevice() {
		if (!dummyDeviceAdded) {
			Log.i(TAG, "removeDummyDevice: not present");
			return false;
		}
		boolean ret = rendererAdapter.removeHeader();
		dummyDeviceAdded = false;
		return ret;
	}

	/**
	 * Called only when the selected renderer changes, so a search list for a different renderer
	 * does not restore the old selection and scroll position.
	 */
	private void clearSavedSearchState() {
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
	 * Selectors for selectFragment's switch. Any other value logs and returns without changing the
	 * child.
	 */
	private static final int SELECT_WAIT = -1;
	private static final int SELECT_STATUS = -2;
	private static final int SELECT_LOGIN = 7;
	private static final int SELECT_BROWSER = 6;

	/**
	 * Wait and status reuse a showing DeviceStatusFragment, only toggling its waiting flag. The
	 * other cases build a new child, hide the header buttons, set the breadcrumbs and replace the
	 * root child without adding a back-stack entry. Login leaves both crumbs empty.
	 */
	private void selectFragment(int which, Bundle extra) {
		Log.v(TAG, "selectFrag: " + which);
		DialogHostFragment fragment = null;
        String leftCrumb = "", rightCrumb = "";
				
		switch (which) {
		
		case SELECT_STATUS:
		case SELECT_WAIT:		
			Fragment f = getChildFragment();
			boolean isDeviceStatus = (f instanceof DeviceStatusFragment);			
			DeviceStatusFragment statusFragment = 
					isDeviceStatus ?
					(DeviceStatusFragment) f :
					DeviceStatusFragment.newDeviceInstance();

			if (which == SELECT_WAIT) {
				statusFragment.setWaiting(true);
			} else {
				statusFragment.setWaiting(false);				
			}
			// Already showing, so the flag change is enough and replacing it would rebuild the
			// view.
			if (isDeviceStatus) {
				return;				
			}
			fragment = statusFragment;
        	leftCrumb = "wait";
        	rightCrumb = leftCrumb;
			break;

        case SELECT_BROWSER:
			usernameView.setText(username);
        	fragment = MediaGridFragment.newInstance("spotify", MediaGridFragment.DisplayType.BROWSE.getValue(), "");
			Log.v(TAG, "Show Spotify list");
        	leftCrumb = "Spotify";
        	rightCrumb = leftCrumb;
        	break;        	

        case SELECT_LOGIN:
    		usernameView.setText("");        	
        	fragment = new SpotifyLoginFragment();
			Log.v(TAG, "Show Spotify login");
        	break;        	
        	
        default:
        	Log.v(TAG, "selectFrag couldn't match " + which);
        	return;
		}        
		
    	// Hidden until setListType receives a non-zero type.
    	listTypeButton.setVisibility(View.INVISIBLE);
		usernameView.setVisibility(View.INVISIBLE);
        breadCrumbs.setTitles(leftCrumb, rightCrumb);

  		setChildFragment(fragment, "root", false);	
	}
	
	/**
	 * Skips only when not forced and the udn matches. The player is set in every other case, but
	 * selectedUdn is recorded and forcing cleared only when the control point knows the renderer,
	 * so an unknown udn is not skipped next time.
	 */
	private void selectRendererDevice(String udn, String location) {
		Log.i(TAG, "force " + forceSelect + " udn " + udn + " selected " + selectedUdn);
		if (!forceSelect && udn.equals(selectedUdn)) {
			return;
		}
		if (!udn.equals(selectedUdn)) {
			clearSavedSearchState();
		}
		upnpService.setPlayer(udn, location);
		if (upnpService.getRenderer(udn) != null) {
			selectedUdn = udn;
			forceSelect = false;
		}
	}
	
	/**
	 * Picking the placeholder clears selectedUdn and the inhibit flag without touching the player.
	 * If a header was removed, the device's position is looked up again in renderers and the
	 * spinner is moved there.
	 */
	private void onRendererSelected(int pos) {

		Log.v(TAG, "Selected renderer index: " + pos);
		DeviceListAdapter ad = (DeviceListAdapter) rendererSpinner.getAdapter();
		DeviceInfo d = ad.getItem(pos);
		if (d.isDummy()) {
			selectedUdn = "";
			inhibitSelection = false;
			return;			
		}
		if (removeDummyDevice()) {
			pos = renderers.indexOf(d);
			rendererSpinner.setSelection(pos);
		}
		Log.i(TAG, "selectindex: inhibit " + inhibitSelection);
		// Consumes exactly one inhibited selection.
		if (inhibitSelection) {
			inhibitSelection = false;
			return;
		}
		// Empties the child stack before switching the player, so no view from the previous
		// renderer stays stacked.
		popChildBackStack(false);		
		selectRendererDevice(d.name, d.location);
	}
	
	/**
	 * Used only when the control point reports multiple renderers and a player renderer with a
	 * udn: it finds the adapter entry whose name equals that udn. Otherwise the placeholder is
	 * shown. If no entry matches, nothing changes.
	 */
	private void restoreSelectedRenderer() {
		UpnpControlPoint.UpnpDevice playerRenderer = upnpService.getPlayerRenderer();
		Log.v(TAG, "SelectedRenderer: " + playerRenderer);
		Log.v(TAG, "SelectedRenderer: plato found " + upnpService.hasMultipleRenderers());

		if (upnpService.hasMultipleRenderers() && playerRenderer != null) {
			Log.v(TAG, "SelectedRenderer: " + playerRenderer.getUdn());
			if (playerRenderer.getUdn() == null) {
				return;
			}
			for (int i = 0; i < rendererAdapter.getCount(); i++) {
				DeviceInfo d = rendererAdapter.getItem(i);
				if (playerRenderer.getUdn().equals(d.name)) {
					if (removeDummyDevice()) {
						// The header was above the match, so the match moved up: a match at 3
						// becomes 2.
						i--;
					}
					// Spinner does not report re-selecting its current position, so the handler is
					// called directly in that case.
					if (rendererSpinner.getSelectedItemPosition() == i) {
						onRendererSelected(i);
					} else {
						rendererSpinner.setSelection(i);						
					}
					return;
				}
			}
		} else {
			addDummyDevice();
		}
	}
	
	private void setSpinnerFullWidth() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		rendererSpinner.setLayoutParams(lp);		
	}

	/**
	 * root is not read. With no back-stack entries the spinner fills the row (width 0, weight 1)
	 * and the breadcrumbs are gone. Otherwise the crumbs show beside the mini spinner.
	 */
	private void updateLayout(View root) {
		int count = getChildFragmentManager().getBackStackEntryCount();
		if (count == 0) {
			setSpinnerFullWidth();
			breadCrumbs.setVisibility(View.GONE);
		} else {
			breadCrumbs.setVisibility(View.VISIBLE);
			setMiniSpinnerWidth();
		}
	}

	/**
	 * Empties the child stack, then pushes a search child onto it. Text "abc" gives the search
	 * string plus " 'abc'", and empty text gives the search string alone.
	 */
	public void search(String text) {
		popChildBackStack(false);
		MediaSearchFragment fragment = MediaSearchFragment.newInstance("spotify", text);
		Log.v(TAG, "Search: " + text);
		String label = mainActivity.getString(R.string.search);
		if (!text.isEmpty()) {
			label += " \'" + text + '\'';
		}
		setChildFragment(fragment, label, true);
	}
	
	/**
	 * true shows the login child, as after a logout. false clears checkedLocal so checkLocal runs
	 * again.
	 */
	public void handleLoginState(boolean loggedIn) {
		if (loggedIn) {
			selectFragment(SELECT_LOGIN, null);
		} else {
			checkedLocal = false;
			checkLocal();
		}
	}

	/**
	 * Null or empty bundles are ignored. Missing booleans default to false, and
	 * MediaView_SelectedUdn is written but not read back here.
	 */
	public void restoreState(Bundle savedState) {
		if (savedState == null || savedState.isEmpty()) 
			return;
		listType = savedState.getInt("MediaView_ListType", 0);
		checkedLocal = savedState.getBoolean("Spotify_checkedLocal");
		usedLocal = savedState.getBoolean("Spotify_usedLocal");
		username = savedState.getString("Spotify_username");
	}
	
	@Override
	public void onChildStackGrown() {
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			setSpinnerWrapWidth();
		}
	}

	@Override
	public void onChildStackChanged() {
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			setMiniSpinnerWidth();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
		// The host must be a MainActivity. selfFragment lets the logout dialog target this
		// fragment from inside an anonymous listener.
		mainActivity = (MainActivity) activity;		
		SpotifyClient.getInstance().initialize(activity);
		selfFragment = this;
		super.onAttach(activity);
	}	

	@Override
	public boolean onBackPressed() {
		// A DialogHostFragment child gets the back press first. If it does not handle it, one
		// child back-stack entry is popped. An exception is printed and leaves done at its value
		// so far.
		boolean done = false;
		try {
			Fragment currentFragment = this.getChildFragment();
			Log.i(TAG, "currentFrag " + currentFragment);
			if (currentFragment != null && currentFragment instanceof DialogHostFragment) {
				DialogHostFragment dialogFragment = (DialogHostFragment)currentFragment;
				done = dialogFragment.onBackPressed();
			}
			if (!done) {
				int fragCount = getChildFragmentManager().getBackStackEntryCount();
				if (fragCount > 0) {
					listTypeButton.setVisibility(View.INVISIBLE);
					usernameView.setVisibility(View.INVISIBLE);
					FragmentManager fm = getChildFragmentManager();
					fm.popBackStack();
					done = true;				
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return done;
	}
	
	@Override
	public void onBackStackChanged() {
		Log.i(TAG, "backStackChanged");
		updateLayout(this.getView());
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		restoreState(savedInstanceState);
		Log.v(TAG, "::onCreate():: Bundle: " + savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.spotify_view, container, false);
		// Removed again in onDestroyView, so the listener lives as long as the view.
		SpotifyViewFragment.this.getChildFragmentManager().addOnBackStackChangedListener(this);
		breadCrumbs  = (BreadCrumbsView) root.findViewById(R.id.spotify_view_breadcrumbs);
        breadCrumbs.setFragment(this);

        Log.v(TAG, "::onCreateView():: Bundle: " + savedInstanceState);
		// Must be set before onStart, which uses it without a null check.
		upnpService = mainActivity.getUpnpMediaManager();
		deviceListener = new UpnpControlPoint.DeviceListener() {

			// Entries are matched by udn against the name field. Removing one above the selection
			// shifts the selection back: selected 4 with 2 removed becomes 3. Removing the
			// selected entry, or emptying the list, selects the placeholder.
			@Override
			public void deviceRemoved(final UpnpControlPoint.UpnpDevice device) {
				final String matchName = device.getUdn();
				mainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						int i;

						for (i = 0; i < rendererAdapter.getCount(); i++) {
							DeviceInfo d = rendererAdapter.getItem(i);
							if (matchName.equals(d.name)) {
								Log.i(TAG, "Removing renderer " + d.location);
								int removePos = rendererSpinner.getSelectedItemPosition();
								rendererAdapter.remove(d);
								if (removePos > i) {
									rendererSpinner.setSelection(removePos - 1);
								}
								if (removePos == i || rendererAdapter.getCount() == 0) {
									addDummyDevice();
								}
								break;
							}
						}
					}
				});
			}

			@Override
			public void deviceAdded(final UpnpControlPoint.UpnpDevice device) {
				mainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.i(TAG, "Adding renderer " + device.getFriendlyName());
						
						// An insert at or above the selection moves the selection down one so the
						// same device stays selected: selected 2 with an insert at 1 becomes 3.
						int selPos = rendererSpinner.getSelectedItemPosition();
						int insertPos = rendererAdapter.addDeviceOrdered(new DeviceInfo((UpnpControlPoint.RendererDevice) device));
						if (insertPos <= selPos) {
							rendererSpinner.setSelection(selPos + 1);							
						}

						// The reappearing device is the current player, so selection is forced
						// back onto it.
						if (upnpService != null && upnpService.getPlayerUdn() != null && upnpService.getPlayerUdn().equals(device.getUdn())) {
							forceSelect = true;
							restoreSelectedRenderer();
						}
					}
				});
			}
		};
		// Runs after breadCrumbs is found, because updateLayout reads it.
		initView(root);
        // The restored bundle becomes the saved state, overwritten with the current fields.
        if (savedInstanceState != null) {
            setSavedState(savedInstanceState);
        }
		return root;
	}
	
	@Override 
	public void onNothingSelected(AdapterView<?> parent) {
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
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selection events without an item view are ignored.
		if (view == null) {
			return;
		}
		Log.v(TAG, "ItemSelected: " + position);
		onRendererSelected(position);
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
	public void onSaveInstanceState(Bundle savedState) {
		setSavedState(savedState);
		super.onSaveInstanceState(savedState);		
		Log.v(TAG, "::onSaveInstanceState()::");
	}
		
	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
		// Cleared because the listener only delivers changes; addRendererListener returns the
		// devices already known, and they are re-added in order.
		rendererAdapter.clear();
		List<UpnpControlPoint.RendererDevice> legacyRenderers = upnpService.addRendererListener(deviceListener);
		for (UpnpControlPoint.RendererDevice d: legacyRenderers) {
			Log.v(TAG, "Adding legacy renderer: " + d.getFriendlyName());				
			rendererAdapter.addDeviceOrdered(new DeviceInfo(d));
		}
		forceSelect = true;
		// checkLocal runs once per checkedLocal cycle, but the renderer is restored on every
		// start.
		checkLocal();
		restoreSelectedRenderer();							
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
		if (upnpService != null) {
			upnpService.removeRendererListener(deviceListener);
		}
		// The next selection after restart is inhibited, and the header flag is reset because
		// onStart clears the adapter.
		inhibitSelection = true;
		dummyDeviceAdded = false;
	}	
	
	@Override
	public void addChildFragmentToBackStack(Fragment fragment, String tag) {
		if (fragment != null) {
			listTypeButton.setVisibility(View.INVISIBLE);
			
			usernameView.setVisibility(View.INVISIBLE);
		}
		super.addChildFragmentToBackStack(fragment, tag);
	}

	@Override
	public void setSavedState(Bundle savedState) {
		// Replaces the list type and selected udn. The username is stored only when the stored
		// session logged in, so a restore without it leaves username null.
		if (savedState == null) {
			return;
		}
		if (savedState.containsKey("MediaView_ListType")) {
			savedState.remove("MediaView_ListType");
		}
		savedState.putInt("MediaView_ListType", listType);

		if (savedState.containsKey("MediaView_SelectedUdn")) {
			savedState.remove("MediaView_SelectedUdn");
		}
		savedState.putString("MediaView_SelectedUdn", selectedUdn);
		
		savedState.putBoolean("Spotify_checkedLocal", checkedLocal);
		savedState.putBoolean("Spotify_usedLocal", usedLocal);
		if (usedLocal) {
			savedState.putString("Spotify_username", username);
		}
		super.setSavedState(savedState);
	}

	@Override
	public int getListType() {
		return listType;
	}

	@Override
	public void setListType(int listType) {
		// 0 hides both the button and the username. 1 shows the grid icon and 2 the list icon. Any
		// other value shows them with the icon unchanged.
		if (listType == 0) {
			listTypeButton.setVisibility(View.INVISIBLE);
			usernameView.setVisibility(View.INVISIBLE);
		} else {
			if (listType == 1) {
				listTypeButton.setImageResource(R.drawable.ic_action_view_as_grid);							
			} else if (listType == 2) {
				listTypeButton.setImageResource(R.drawable.ic_action_view_as_list);							
			} 
			listTypeButton.setVisibility(View.VISIBLE);
			usernameView.setVisibility(View.VISIBLE);
		}
		this.listType = listType;			
	}

	@Override
	public int getChildFragmentId() {
		return R.id.spotify_view_subfragment;
	}
	
	@Override 
    public void onLogoutConfirmed(boolean confirmed, boolean clearCredentials) {
		// After logging out, the name is dropped from both the field and the saved state, the
		// child stack is emptied and the login child is shown.
		if (confirmed) {
			SpotifyClient.getInstance().logout(clearCredentials);
			username = null;
			this.getSavedState().remove("Spotify_username");
			popChildBackStack(false);
			handleLoginState(true);
		}
	}
	
	@Override
	public void onFocusGained() {
		// Refreshes the renderer list when the spinner's adapter reports focus.
		if (upnpService != null) {
			upnpService.refreshRendererList();			
		}		
	}

	@Override
	public void setListTypeListener(MediaViewControl.ListTypeListener listener) {
		mediaViewListener = listener;
	}
	
    /**
     * Lets checkLocal's background thread and auth callbacks change the child on the UI thread.
     */
    public void showFragmentOnUi(final int which) {
		Runnable nextStep = new Runnable() {
			@Override
			public void run() {
				selectFragment(which, null);
			}
		};
    	mainActivity.runOnUiThread(nextStep);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}		
}
