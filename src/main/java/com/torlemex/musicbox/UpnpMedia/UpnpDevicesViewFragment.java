package com.torlemex.musicbox.UpnpMedia;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.BreadCrumbsView;
import com.torlemex.musicbox.DevSettingsActivity;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;

/**
 * Hosts UpnpServersFragment as the root child and pushes the pages it asks for, with breadcrumbs.
 */
public class UpnpDevicesViewFragment extends ParentFragmentWrapper implements
		FragmentManager.OnBackStackChangedListener {
	private static final String TAG = "UpnpServersViewFragment";
	private DevSettingsActivity settingsActivity = null;
	private boolean beenHere = false;
	private BreadCrumbsView breadCrumbs = null;
	
	//
	// Fragment interface
	//
	//  onAttach		Fragment attached to Activity
	//
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
        Log.v(TAG, "onAttach");
        
        settingsActivity = (DevSettingsActivity) context;
        
	}
	
	
	//
	// FragmentManager.OnBackStackChangedListener interface
	//
	//  onBackStackChanged	show the breadcrumbs only while the back stack isn't empty
	//
	//  Params:
	//		none
	//
	@Override
	public void onBackStackChanged() {
		Log.i(TAG, "backStackChanged");
		
		if( getChildFragmentManager().getBackStackEntryCount() == 0 ) {
			breadCrumbs.setVisibility(View.GONE);
		}
		else {
			breadCrumbs.setVisibility(View.VISIBLE);
		}
	}
	
	
	//
	// ParentFragmentWrapper interface
	//
	//  onBackPressed		Pass the back press to the current child fragment, or pop the back stack
	//
	//  Params:
	//		none
	//
	@Override
	public boolean onBackPressed() {
		boolean viewConsumed = false;
		Fragment currentFrag;
		
		//check that we have child fragments
		int backStackCount = getChildFragmentManager().getBackStackEntryCount();
		Log.i(TAG, "onBackPressed: backStackCount " + backStackCount);

		//with a single page, the root fragment stays on the back stack
		if( settingsActivity.getSinglePage() == 0 && backStackCount > 0
				|| settingsActivity.getSinglePage() != 0 && backStackCount > 1 ) {
			try {
				// get the current fragment, and pass on the onBackPressed()
				currentFrag = getChildFragment();
				Log.i(TAG, "currentFrag " + currentFrag);
				
				// A DialogHostFragment child gets the first chance at the press. Only if it does
				// not take it does the child manager handle it, and the press then counts as
				// consumed.
				if( currentFrag instanceof DialogHostFragment ) {
					DialogHostFragment currentHost = (DialogHostFragment)currentFrag;
					viewConsumed = currentHost.onBackPressed();
				}
				
				if( !viewConsumed ) {
					getChildFragmentManager().popBackStack();
					viewConsumed = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return viewConsumed;
	}

	
	//
	// Fragment interface
	//
	//  onCreate	Restore whether the root fragment was already added
	@Override
	public void onCreate(Bundle args) {
		Log.d(TAG, "onCreate" );
		super.onCreate(args);
		
		if (args != null) 
			beenHere = args.getBoolean( "beenHere" );
	}
	
	//
	// Fragment interface
	//
	//  onCreateView	Create the view
	//
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "::onCreateView()::");

        final View v = inflater.inflate(R.layout.upnp_devices_view, container, false/*attachToRoot */);

		getChildFragmentManager().addOnBackStackChangedListener(this);
		breadCrumbs = (BreadCrumbsView) v.findViewById(R.id.upnpDevices_breadcrumbs);
		breadCrumbs.setFragment(this);
		
		//want to add the root (servers list) fragment to child list
		Log.d(TAG, "onCreate: beenHere " + beenHere);
		// beenHere, restored from saved state, keeps a second root from being added after
		// recreation, since the child fragment manager restores its own fragments.
		if( !beenHere ) {
			
			Bundle args = new Bundle();
			args.putBoolean( "showUpdate", settingsActivity.consumeShowUpdate() );
			args.putInt("singlePage", settingsActivity.getSinglePage());
				
			Fragment dummy = new UpnpServersFragment();
			dummy.setArguments( args );
			
			// The root is not added as a back-stack entry.
			setChildFragment(dummy, "root", false);
		}
		beenHere = true;
		
		// Sets the breadcrumb visibility for the current state straight away.
		onBackStackChanged();

		return v;
	}

	@Override
	public void onDestroyView() {
		getChildFragmentManager().removeOnBackStackChangedListener(this);
		super.onDestroyView();
	}
	//
	// Fragment interface
	//
	//  onSaveInstanceState	Save the state of this fragment
	//
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        setSavedState(outState);
    }
	
	//
	// ParentFragmentWrapper interface
	//
	//  addChildFragmentToBackStack		Called by our child (UpnpServersFragment) to switch to the chosen sub-command
	//
	//  Params:
	//		fragment		the new fragment to handle the chosen sub-command
	//		fragmentTitle	the title for the fragment's backstack entry
	//
	@Override
	public void addChildFragmentToBackStack(Fragment fragment, String fragmentTitle) {
	
		if (fragment != null) {

			setChildFragment(fragment, fragmentTitle, true);
		}
		else
		{
			// A null fragment is passed on to the activity as a back press.
			settingsActivity.onBackPressed();
		}
	}
	
	//
	// DialogHostFragment interface
	//
	//  setSavedState	Save our state into the given bundle
	//
	//  Params:
	//		toSave		Bundle the state should be saved into
	//
    @Override
    public void setSavedState(Bundle toSave) {
    	if( toSave == null )
    		return;
    	
    	toSave.putBoolean("beenHere", beenHere);
    	
    	super.setSavedState(toSave);
     }
	
	@Override
	public int getChildFragmentId() {
		return R.id.upnpDevices_subfragment;
	}

	public void addBreadCrumb( String title ) {
		breadCrumbs.setTitles(title, title);
	}
}
