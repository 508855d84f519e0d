/*
 * Lets the user choose which local-network renderer the control point uses as external source,
 * through a spinner, and shows a child fragment for it below. onStart fills the spinner and
 * registers device and selection listeners; their work is posted to the UI thread, and onStop
 * removes them. With no usable renderer, a "Searching" or "Waiting for" dummy entry is inserted
 * and a waiting status fragment becomes the root child. Picking a real entry removes the dummy and
 * calls setExtSource. Spinner width, breadcrumbs and the Deselect button follow the depth of the
 * child back stack.
 */
package com.torlemex.musicbox.SourceSelect;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.BreadCrumbsView;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.ChildStackListener;
import com.torlemex.musicbox.ParentFragmentWrapper;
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
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.ProductProxy;

import java.util.ArrayList;

/**
 * Fragment to enter and manage ExtSource (legacy) mode on renderer(s)
 */
@SuppressWarnings("deprecation")
public class SourceSelectFragment extends ParentFragmentWrapper implements  AdapterView.OnItemSelectedListener,
																		ChildStackListener,
																		FragmentManager.OnBackStackChangedListener {

	private static final String LOG_TAG = "ExtSourceFragment";

    /**
     * Set in onStart; null before the first start.
     */
    private UpnpControlPoint controlPoint= null;
	private MainActivity mainActivity;
	private CustomDeviceSpinner rendererSpinner;
	private ArrayList<DeviceInfo> rendererItems= null;
	private DeviceListAdapter rendererAdapter= null;
	private DeviceListener deviceListener= null;
	/**
	 * The UDN last passed to setExtSource, or the empty string while the dummy is selected.
	 */
	private String selectedUdn;
    // flag to force an action when a new renderer is actually selected, even if the name is the same
	private boolean reselectPending= true;
	// flag to know if there is a "dummy" device in the list, when searching
	private boolean dummyDevicePresent= false;
	// whether we are recreated (so don't navigate to renderer level)
	private boolean restoringState= true;
	
	public static SourceSelectFragment newInstance() {
		return new SourceSelectFragment();
	}

	@Override
	public int getChildFragmentId() {
		return R.id.source_select_subfragment;
	}

	// Adapter housekeeping
	
    // means "show the Searching dummy item in the list" and "hide the Deselect button"
	private void addDummyDevice() {
		// Keeps at most one dummy entry in the list.
		if (dummyDevicePresent) {
			Log.i(LOG_TAG, "addDummyDevice: already selected");
			return;
		}
		dummyDevicePresent= true;
		String what;
		if (controlPoint != null) {
			String extSourceName = controlPoint.getExtSourceData();
			if (extSourceName != null) {
				what = "Waiting for " + extSourceName;
			} else {what = "Searching";}
		} else {what = "Searching";}
		// The label, e.g. "Searching...", is found or inserted by its text and then selected;
		// onRendererIndexSelected treats a dummy selection as no choice.
		int newSelection= rendererAdapter.indexOfOrInsert(what +"...");
		rendererSpinner.setSelection(newSelection);
		// Clears the child back stack before the waiting status fragment takes the root place.
		popChildBackStack(true);
		// instantiate our Device Status fragment as the root
		setRootFragmentLoading(true);
		// getView is null until onCreateView has returned, so the button is hidden only when the
		// view exists.
		if (getView() != null) getView().findViewById(R.id.source_deselect).setVisibility(View.GONE);
	}
	
	private void setNarrowSpinnerWidth() {
		// make it smaller so the Breadcrumbs view has room
		float width= getResources().getDimension(R.dimen.miniDeviceSpinnerWidth);
		LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams((int)width, LinearLayout.LayoutParams.WRAP_CONTENT);
		rendererSpinner.setLayoutParams(lp);
	}
	
	private void setWideSpinnerWidth() {
		LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rendererSpinner.setLayoutParams(lp);
	}

	// returns what the adapter reports for removing the dummy, false if there was none
	private boolean removeDummyDevice() {
		if (!dummyDevicePresent) {
			Log.i(LOG_TAG, "removeDummyDevice: not present");
			return false;
		}
		// The flag is cleared whatever the adapter reports.
		boolean rc = rendererAdapter.removeHeader();
		dummyDevicePresent= false;
		if (getView() != null) getView().findViewById(R.id.source_deselect).setVisibility(View.VISIBLE);
		return rc;
	}
	
	private void selectRenderer(String udn, String baseUrl) {
		// act on a forced reselect or on a different renderer
			if (reselectPending || !udn.equals(selectedUdn)) {
				Log.v(LOG_TAG, "selectRenderer " + udn);
				selectedUdn= udn;
				reselectPending= false;
				// Hands the choice to the control point, then replaces the root child with the
				// configuration fragment.
				controlPoint.setExtSource(udn, baseUrl);
				// force UI to update
				showRendererSourceConfig(controlPoint.getExtSourceRenderer());
			}
	}

	private void onRendererIndexSelected(int idx) {
		Log.v(LOG_TAG, "Selected renderer index: " + idx);
		// make sure this one is != dummy
		DeviceListAdapter adap= (DeviceListAdapter)rendererSpinner.getAdapter();
		DeviceInfo devInfo= adap.getItem(idx);
		// The empty UDN makes the next real pick differ from selectedUdn, so selectRenderer acts
		// on it.
		if (devInfo.isDummy()) {
			// do nothing
			selectedUdn= "";
			restoringState= false;
			return;
		}
		Log.v(LOG_TAG, "selectedUdn " + selectedUdn);
		// After the dummy is removed, the spinner is pointed at the device's index in the
		// shortened list.
		if (removeDummyDevice()) {
			rendererSpinner.setSelection(rendererItems.indexOf(devInfo));
		}
		// The first real selection after a recreation only clears restoringState, so the restored
		// child stack is kept rather than replaced.
		if (!restoringState) {
			popChildBackStack(false);
			selectRenderer(devInfo.name, devInfo.location);
		} else {
			restoringState= false;
		}
	}
	
	// shows the device status fragment as the root, waiting or not
	private void setRootFragmentLoading(boolean loading) {
        // Reuses a status fragment that is already the child; otherwise installs a new renderer
        // status fragment under the tag "root".
        Fragment frag= getChildFragment();
        if (!(frag instanceof DeviceStatusFragment)) {
        	frag= DeviceStatusFragment.newRendererInstance();
        	setChildFragment(frag, "root", false);
        } 
        if (frag instanceof DeviceStatusFragment) {
        	((DeviceStatusFragment)frag).setWaiting(loading);
        } 
	}
	
	private void syncSelectionWithRenderer() {
		UpnpDevice cd= controlPoint.getExtSourceRenderer();
		// The dummy is shown when there are not multiple renderers, when there is no ext-source
		// renderer, or when that renderer is not on the local network.
		if (!controlPoint.hasMultipleRenderers() || cd == null || !cd.isOnLocalNetwork()) {
			addDummyDevice();
		} else if (cd.getUdn() != null) {
			Log.v(LOG_TAG, "SelectedRenderer: " + cd.getUdn());
	
			// find our internal object for this device
			for (int i= 0;i < rendererAdapter.getCount(); i++) {
				DeviceInfo devInfo= rendererAdapter.getItem(i);
				if (cd.getUdn().equals(devInfo.name)) {
					// setting a new selection calls the listener, reselecting the same one does not;
					// removing the dummy shifts the index
					if (removeDummyDevice()) i--;
					if (rendererSpinner.getSelectedItemPosition() == i) {
						onRendererIndexSelected(i);
					} else {
						rendererSpinner.setSelection(i);
					}
					break;
				}
			}
		} 
	}
	
	/**
	 * Runs from onCreateView and on every change to the child back stack.
	 */
	private void updateLayoutForBackStack(View main) {
		// turn back to outside level? clear breadcrumbs, show Deselect
		if (getChildFragmentManager().getBackStackEntryCount() == 0) {
			setWideSpinnerWidth();
			main.findViewById(R.id.source_select_breadcrumbs).setVisibility(View.INVISIBLE);
			main.findViewById(R.id.source_deselect).setVisibility(View.VISIBLE);
		} else {
			// turn back from outside level? show breadcrumbs, hide Deselect
			main.findViewById(R.id.source_select_breadcrumbs).setVisibility(View.VISIBLE);
			main.findViewById(R.id.source_deselect).setVisibility(View.GONE);
			setNarrowSpinnerWidth();
		}
	}
	
	/**
	 * rd is used only for the log line; the new root child is created without it.
	 */
	public void showRendererSourceConfig(RendererDevice rd) {
        Log.v(LOG_TAG, "Set Renderer: " + (rd != null ? rd.getFriendlyName() : "none"));
        setChildFragment(SourceSelectFragment2.newInstance(), "root", false);
	}
	
	@Override
	public void onChildStackGrown() {
		// Widening back at depth 0 is left to onBackStackChanged.
		if (getChildFragmentManager().getBackStackEntryCount() > 0) 		setNarrowSpinnerWidth();
	}

	@Override
	public void onChildStackChanged() {
		if (getChildFragmentManager().getBackStackEntryCount() > 0) 		setNarrowSpinnerWidth();
	}

	// intercept system back button and pop child fragment; returns false at the root
	@Override
	public boolean onBackPressed() {
		
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            try {
            	Fragment currentFrag= getChildFragment();
                Log.i(LOG_TAG, "currentFrag " + currentFrag);
                // give the child first chance
                boolean childConsumed= false;
                // A DialogHostFragment child may consume the press itself; otherwise one entry is
                // popped and the press counts as handled.
                if (currentFrag instanceof DialogHostFragment) {
                	childConsumed= ((DialogHostFragment) currentFrag).onBackPressed();
                }
                if (!childConsumed) {
                	// pop from our child fragment manager
                	getChildFragmentManager().popBackStack();
                	childConsumed = true;
                }
                return childConsumed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
		return false;

	}
	
    @Override
    public void onBackStackChanged() {
        Log.i(LOG_TAG, "backStackChanged");
		updateLayoutForBackStack(getView());
	}

    // Fragment overrides

    @Override
 	public void onCreate(Bundle savedInstanceState) {
 		Log.v(LOG_TAG, "onCreate: " + this);
 		super.onCreate(savedInstanceState);
 	}
     
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View main = inflater.inflate(R.layout.ext_source, container, false);
		// Registered once per view and removed in onDestroyView.
		getChildFragmentManager().addOnBackStackChangedListener(this);

		BreadCrumbsView breadCrumb= (BreadCrumbsView)main.findViewById(R.id.source_select_breadcrumbs);
		breadCrumb.setFragment(this);
		String title = getString(R.string.title_activity_list_source_select);

		breadCrumb.setTitles(title,title);

		Log.v(LOG_TAG, "**onCreateView**");
		mainActivity = (MainActivity) getActivity();
		
		rendererSpinner= (CustomDeviceSpinner)main.findViewById(R.id.source_select_renderer_spinner);
		// The spinner reports its own events and its item selections to this fragment.
		rendererSpinner.setSpinnerEventsListener(this);
		rendererItems= new ArrayList<DeviceInfo>();
		rendererAdapter= new DeviceListAdapter(getActivity(), rendererItems);
		rendererSpinner.setAdapter(rendererAdapter);
		rendererSpinner.setOnItemSelectedListener(this);
		
		final Button exitWaitButton= (Button)main.findViewById(R.id.source_deselect);
		exitWaitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                if (controlPoint != null) {
					RendererDevice ud= controlPoint.getExtSourceRenderer();
					if (ud != null) {
						ProductProxy pp= ud.getProductProxy();
						if (pp != null) {
							// Deselect calls setPosition(0L) on the ext-source renderer's product
							// proxy; a missing control point, renderer or proxy skips the call.
							pp.setPosition(0L);
						}
					}
                }				
			}
		});
		
		deviceListener= new DeviceListener() {

			@Override
			public void deviceRemoved(final UpnpDevice d) {
				final String udn= d.getUdn();
				// Adapter and spinner changes are posted to the UI thread.
				mainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						for (int i= 0;i < rendererAdapter.getCount();i++) {
							DeviceInfo devInfo= rendererAdapter.getItem(i);
							if (udn.equals(devInfo.name)) {
								Log.i(LOG_TAG, "Removing ext source " + devInfo.location);
								// The position is read before the removal, so the checks below
								// compare old indexes.
								int pos = rendererSpinner.getSelectedItemPosition();
								rendererAdapter.remove(devInfo);
								// if we have removed something at a lower index than the selected, 
								// keep the same item selected
								if (pos > i) {
									rendererSpinner.setSelection(pos - 1);
								} 
								// if we remove the selected item ourselves, clear selection and 
								// look again
								if (pos == i || rendererAdapter.getCount() == 0) {
									addDummyDevice();
								}
								break;
							}
						}
					}
					
				});
			}

			@Override
			public void deviceAdded(final UpnpDevice d) {
				if (d.isOnLocalNetwork()) {
					mainActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.i(LOG_TAG, "Adding ext source " + d.getFriendlyName());
                            int pos = rendererSpinner.getSelectedItemPosition();
                            // An insert at or before the selected index pushes the selected item
                            // down, e.g. selection 2 with an insert at 1 moves the selection to 3.
                            int insertIndex = rendererAdapter.addDeviceOrdered(new DeviceInfo((RendererDevice)d));
							if (insertIndex <= pos ) {
								rendererSpinner.setSelection(pos + 1);
							}
							// only auto-select if we have some server selected AND this is the ext source
							if (controlPoint != null && controlPoint.getServerUdn() != null && controlPoint.getExtSourceUdn() != null
									&& controlPoint.getExtSourceUdn().equals(d.getUdn())) {
								// Forces the returning device through setExtSource again even
								// though its UDN may match selectedUdn.
								reselectPending= true;
								syncSelectionWithRenderer();
							}
						}
						
					});
				}
			}
		};
		// if the state was restored, don't set our (root) level
		restoringState= (savedInstanceState != null);
		
		// Sets the widths and visibilities to match whatever child back stack already exists.
		updateLayoutForBackStack(main);
					
		return main;
	}

    @Override
    public void onDestroyView() {
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroyView();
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
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		Log.v(LOG_TAG, "ItemSelected: " + position);
		onRendererIndexSelected(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// not possible
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		setSavedState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void setSavedState(Bundle state) {
		
		// A null bundle is ignored instead of being passed to the base class.
		if (state == null) return;
		super.setSavedState(state);
	}
	
	@Override
	public void onStart() {
		Log.v(LOG_TAG, "onStart: " + this);
		super.onStart();
		
		controlPoint = OpenHomeStack.peekInstance().getControlPoint();
		// The list is rebuilt on every start from the renderers returned by the listener
		// registration, keeping only those on the local network.
		rendererAdapter.clear();
		for (RendererDevice rd: controlPoint.addRendererListener(deviceListener)) {
			Log.v(LOG_TAG, "Adding legacy renderer: " + rd.getFriendlyName());
			if (rd.isOnLocalNetwork()) rendererAdapter.addDeviceOrdered(new DeviceInfo(rd));
		}
        // Makes the sync below act on the current renderer even if its UDN matches the previous
        // one.
        reselectPending= true;
		controlPoint.addExtSourceSelectionListener(rendererSelectListener);
		syncSelectionWithRenderer();
		
	}

	@Override
	public void onStop() {
		Log.v(LOG_TAG, "onStop: " + this);
		
		super.onStop();
		// controlPoint is null if the fragment stops without having started.
		if (controlPoint != null) {
			controlPoint.removeExtSourceSelectionListener(rendererSelectListener);
			controlPoint.removeRendererListener(deviceListener);
		}
		// The next start treats its first real selection like a restore, and the dummy flag is
		// reset because onStart clears the adapter.
		restoringState= true;
		dummyDevicePresent= false;
	}
	
	// SelectListener
	private RendererSelectionListener rendererSelectListener= new RendererSelectionListener() {

		@Override
		public void onRendererSelected(RendererDevice ud) {
			
			Log.v(LOG_TAG, "onRendererSelected: " + (ud != null ? ud.getFriendlyName(): "none"));

			mainActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Every selection change from the control point forces a reselect before the
					// spinner is synced.
					reselectPending= true;
					syncSelectionWithRenderer();
				}
				
			});
		}

	};
}
