/*
 * Shows the UPnP server devices known to the control point as a list and keeps it in step as
 * devices appear and disappear. When a row button is pressed, it opens a per-device page (status,
 * settings, info, backup, media rescan or dev options) inside the parent UpnpDevicesViewFragment,
 * or shows a debug dialog. onCreateView builds the device listener and the adapter. onStart then
 * gets the control point, rebuilds the list and registers the listener, and onStop unregisters it.
 * The showUpdate and singlePage arguments can make the list jump once to the info, settings or
 * dev-options page of the first device that is both playable and recordable.
 */
package com.torlemex.musicbox.UpnpMedia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.Backup.BackupStatusFragment;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RemoteActionStatus.RemoteActionFragment;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.DeviceListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.UpnpDevice;
import com.torlemex.musicbox.database.DatabaseRescanFragment;
import com.torlemex.musicbox.info.DebugDialog;
import com.torlemex.musicbox.info.DebugInfoDialog.DebugDialogNotifyListener;
import com.torlemex.musicbox.info.InfoFragment;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.HighResRemoteAction;
import com.torlemex.musicbox.remoteactions.SettingsRemoteAction;
import com.torlemex.musicbox.settings.DevOptionsFragment;
import com.torlemex.musicbox.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpnpServersFragment extends DialogHostFragment
					  implements DebugDialogNotifyListener {
	private final static String TAG = "UpnpServersFragment";
	private UpnpControlPoint controlPoint = null;
	private ServersAdapter adapter = null;
	/**
	 * Backing list of the adapter; deviceRemoved removes from it directly and then calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<ServerEntry> deviceWrappers = null;
	
	private Activity activity;
	private Context context = null;
	private DeviceListener deviceListener = null;
	/**
	 * Filled from the control point's renderer names in refreshDevices; a device whose UDN is in
	 * it is marked selected, which the added-device log reports as hidden.
	 */
	private ArrayList<String> hiddenUdns = null;
	private boolean showUpdate = false;
	/**
	 * Per redirectCheck: 0 means no redirect, 1 opens settings, 2 opens info and 3 opens dev
	 * options.
	 */
	private int singlePage = 0;
	
	/**
	 * Unregisters the listener before clearing the list so it is never registered twice.
	 * addServerListener then both re-registers it and returns the devices already known.
	 */
	private void refreshDevices() {
		controlPoint.removeServerListener(deviceListener);
		deviceWrappers.clear();
		hiddenUdns = controlPoint.getRendererNames();
		
		List<ServerDevice> currentDevices = controlPoint.addServerListener(deviceListener);
		Iterator<ServerDevice> iter = currentDevices.iterator();
		while (iter.hasNext())
		{
			ServerDevice dev = iter.next();
			Log.v(TAG, "Adding legacy server: " + dev.getFriendlyName() );
			DeviceInfo device = new DeviceInfo(dev);
			device.selected = hiddenUdns.contains(dev.getUdn());
			ServerEntry deviceWrapper = wrapDevice( device );
			adapter.addServerOrdered(deviceWrapper);
		}			
		adapter.notifyDataSetChanged();
		// A device already present may satisfy a pending redirect.
		redirectCheck();
	}
	
	
	/**
	 * Status and settings stay at the entry's defaults unless the device is seekable or
	 * recordable, its server is found by name, its remote action version is above 0 and it has a
	 * proxy; only then is each enabled if the proxy supports that action.
	 */
	private ServerEntry wrapDevice(DeviceInfo info)
	{
		ServerEntry entry = new ServerEntry(info);
		if( !info.isSeekable() && !info.isRecordable() )
			return entry;

		if( controlPoint == null || info.name == null )
			return entry;

		// info.name holds the UDN; processButtons passes the same value as "udn".
		ServerDevice dev = controlPoint.getServer( info.name );
		if( dev == null || dev.getRemoteActionVersion() <= 0 )
			return entry;
		
		MediaRemoteActionProxy action = dev.getRemoteActionProxy();
		if( action == null )
			return entry;

		// Only read status and settings if the remote action version is >= 1
		entry.setStatusEnabled(action.isSupportedAction(HighResRemoteAction.class.getSimpleName()));
		entry.setSettingsEnabled(action.isSupportedAction(SettingsRemoteAction.class.getSimpleName()));

		return entry;
	}
	
	/**
	 * Runs on each onCreateView, so each new view gets a fresh list and adapter; taps on row
	 * buttons reach processButtons with the row position.
	 */
	private void setupList(View v) {
		ListView deviceView = (ListView)v.findViewById(R.id.upnpDevice_list);
		
		deviceView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		deviceWrappers = new ArrayList<ServerEntry>();
		adapter = new ServersAdapter(context, deviceWrappers);
		deviceView.setAdapter(adapter);
		adapter.setActionListener(new ServersAdapter.ServerActionListener() {
			@Override
			public void onItemAction(View row, int pos) {
				processButtons(row, pos);
			}
		});
	}
	
	/**
	 * Chooses the page by the id of the tapped button. Each page gets the device UDN and whether
	 * it is playable, and the device location is pushed as a breadcrumb before the page goes onto
	 * the parent's back stack. If the parent is not an UpnpDevicesViewFragment, the page fragment
	 * is built but not shown.
	 */
	private void processButtons(View v, int position)
	{
		ServerEntry server = adapter.getItem(position);
		DeviceInfo device = server.getDevice();
		if (device == null) {
			Log.e(TAG, "processButtons: device is null for position " + position);
			return;
		}
		
		Bundle args = new Bundle();
		args.putString("udn", device.name);
		args.putBoolean("local", device.isPlayable());
		
		Fragment subFragment = null;
		UpnpDevicesViewFragment parent = null;
		
		if (v.getId() == R.id.upnpDevice_status) {

			subFragment = new RemoteActionFragment();
			subFragment.setArguments(args);
			
			if (getParentFragment() instanceof UpnpDevicesViewFragment) {
				parent = (UpnpDevicesViewFragment) getParentFragment();
				parent.addBreadCrumb( device.location );
				parent.addChildFragmentToBackStack(subFragment, getString(R.string.device_status));
			}
		}
		else if (v.getId() == R.id.upnpDevice_settings) {
			
			subFragment = new SettingsFragment();
			subFragment.setArguments(args);
			
			if (getParentFragment() instanceof UpnpDevicesViewFragment) {
				parent = (UpnpDevicesViewFragment) getParentFragment();
				parent.addBreadCrumb( device.location );
				parent.addChildFragmentToBackStack(subFragment, getString(R.string.serverList_settings));
			}
		}
		else if (v.getId() == R.id.upnpDevice_info) {
			
			// infoType 0 is the same value redirectCheck uses for the info page.
			args.putInt("infoType", 0);
			subFragment = new InfoFragment();
			subFragment.setArguments(args);
			
			if (getParentFragment() instanceof UpnpDevicesViewFragment) {
				parent = (UpnpDevicesViewFragment) getParentFragment();
				parent.addBreadCrumb( device.location );
				parent.addChildFragmentToBackStack(subFragment, getString(R.string.serverList_info));
			}
		}
		else if (v.getId() == R.id.upnpDevice_backup) {
			
			subFragment = BackupStatusFragment.newInstance();
			subFragment.setArguments(args);
			
			if (getParentFragment() instanceof UpnpDevicesViewFragment) {
				parent = (UpnpDevicesViewFragment) getParentFragment();
				parent.addBreadCrumb( device.location );
				parent.addChildFragmentToBackStack(subFragment, getString(R.string.backup_restore));
			}
		}
		else if (v.getId() == R.id.upnpDevice_mediaRescan) {
			
			subFragment = new DatabaseRescanFragment();
			subFragment.setArguments(args);
			
			if (getParentFragment() instanceof UpnpDevicesViewFragment) {
				parent = (UpnpDevicesViewFragment) getParentFragment();
				parent.addBreadCrumb( device.location );
				parent.addChildFragmentToBackStack(subFragment, getString(R.string.serverList_mediaRescan));
			}
		}
		else if (v.getId() == R.id.upnpDevice_debug) {
			
	    	DebugDialog dialog = DebugDialog.newInstance();
	    	args.putString("friendlyName", device.location);
	    	dialog.setArguments(args);
	    	// Targets this fragment, which implements DebugDialogNotifyListener.
	    	dialog.setTargetFragment(this, 0);
	    	dialog.show(getFragmentManager(), "debugDialog");
		}
		else if (v.getId() == R.id.upnpDevice_devOptions) {
			
			subFragment = new DevOptionsFragment();
			subFragment.setArguments(args);
			
			if (getParentFragment() instanceof UpnpDevicesViewFragment) {
				parent = (UpnpDevicesViewFragment) getParentFragment();
				parent.addBreadCrumb( device.location );
				parent.addChildFragmentToBackStack(subFragment, getString(R.string.serverList_devOptions));
			}
		}			
	}
	
	
	/**
	 * Only the first device that is both playable and recordable is used. Example: showUpdate
	 * false, singlePage 1 opens SettingsFragment with gotoFrag 1, then clears singlePage, so later
	 * calls from deviceAdded return at the top. If no device qualifies, nothing changes and the
	 * check runs again on the next added device.
	 */
	private void redirectCheck() {
		Log.d(TAG, "redirectCheck: showUpdate " + showUpdate + ", singlePage " + singlePage);
		// check for auto-redirect to update or settings window
		if( !showUpdate && singlePage == 0 )
			return;

		int gotoFrag = 0;
		
		for (ServerEntry server : deviceWrappers) {
			DeviceInfo device = server.getDevice();
			if( !device.isPlayable() || !device.isRecordable() )
				continue;
			
			Bundle args = new Bundle();
			args.putString("udn", device.name);
			args.putBoolean("local", device.isPlayable());
	
			Fragment subFragment = null;
			UpnpDevicesViewFragment parent = null;
			
			// showUpdate wins over singlePage; it also passes showUpdate on to the info page
			// before clearing it here.
			if( showUpdate || singlePage == 2 ) {
				args.putBoolean("showUpdate", showUpdate);
				showUpdate = false;

				args.putInt("infoType", 0);
				subFragment = new InfoFragment();
				subFragment.setArguments(args);
				
				gotoFrag = 2;
			}
			else if( singlePage == 1 ){
				subFragment = new SettingsFragment();
				subFragment.setArguments(args);
				gotoFrag = 1;
			}
			else if( singlePage == 3 ){
				subFragment = new DevOptionsFragment();
				subFragment.setArguments(args);
				gotoFrag = 3;
			}
			else
				return;
			// Clearing both flags makes the redirect happen at most once.
			singlePage = 0;
			
			if (getParentFragment() instanceof UpnpDevicesViewFragment) {
				parent = (UpnpDevicesViewFragment) getParentFragment();

				String point;
				String tag = "";
				
				// On a tablet, the breadcrumb shows the page title and the back-stack title is
				// empty; otherwise the breadcrumb shows the device location and the title is the
				// page name. Example: gotoFrag 3 picks serverList_devOptions.
				if( MusicBoxApplication.isTabletLayout() ) {
					point = context.getString(gotoFrag == 1 ? R.string.serverList_settings : (gotoFrag == 2 ? R.string.serverList_info : R.string.serverList_devOptions));
				}
				else {
					point = device.location;
					tag = context.getString(gotoFrag == 1 ? R.string.serverList_settings : (gotoFrag == 2 ? R.string.serverList_info : R.string.serverList_devOptions));
				}
				
				parent.addBreadCrumb( point );
				parent.addChildFragmentToBackStack(subFragment, tag);
			}
				
			return;
		}
	}
	
	
	//
	// DebugDialogNotifyListener interface
	//
	//  onDeveloperModeEnabled	Notified by the debug dialog; refresh the list
	//
	//  Params:
	//		none
	//
    @Override
    public void onDeveloperModeEnabled() {
    	Log.d(TAG, "onDebugNotify");
 		// adapter is null until onCreateView has run.
 		if( adapter != null )
 			adapter.notifyDataSetChanged();
    }
    
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
        Log.v(TAG, "onAttach");
        
        // Kept so listener callbacks can post their work with runOnUiThread.
        activity = (Activity)context;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		// UpnpDevicesViewFragment sets both when it creates this fragment.
		if( getArguments() != null ) {
			showUpdate = getArguments().getBoolean( "showUpdate", false );
			singlePage = getArguments().getInt( "singlePage", 0 );				
		}
		
		// A saved value overrides the argument, so a redirect already taken (showUpdate cleared)
		// is not repeated after a restore.
		if( savedInstanceState != null ) {
			showUpdate = savedInstanceState.getBoolean("showUpdate", showUpdate);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        Log.v(TAG, "::onCreateView()::");

        final View v = inflater.inflate(R.layout.upnp_servers_list, container, false/*attachToRoot*/);
		
		context = v.getContext();
		
		// Both callbacks touch the adapter only inside a runnable posted to the UI thread.
		deviceListener = new DeviceListener() {
			
			@Override
			public void deviceRemoved(UpnpDevice dev) {
				final String udn = dev.getUdn();		        	
		    	activity.runOnUiThread(new Runnable() {
					public void run() {
						// Matches the removed UDN against DeviceInfo.name and removes only the
						// first match.
						for( int i = 0; i < adapter.getCount(); i++ ) {
							ServerEntry deviceWrapper = adapter.getItem(i);
				    		if( udn.equals(deviceWrapper.getDevice().name)) {
				    			Log.i( TAG, "Removing deviceWrapper " + deviceWrapper.getDevice().location );
				    			deviceWrappers.remove(deviceWrapper);
				    			adapter.notifyDataSetChanged();
				    			break;
				    		}
						}
					}
				});
			}
			
			@Override
			public void deviceAdded(final UpnpDevice dev) {
		    	activity.runOnUiThread(new Runnable() {
					public void run() {
			    		Log.i( TAG, "Adding deviceWrapper " + dev.getFriendlyName() );
			    		// Assumes every device reported to this listener is a ServerDevice.
			    		DeviceInfo device = new DeviceInfo( (ServerDevice)dev );
			    		device.selected = hiddenUdns.contains(dev.getUdn());
			    		if( device.selected )
			    			Log.i( TAG, "Device hidden " + dev.getFriendlyName() );
			    		ServerEntry deviceWrapper = wrapDevice( device );
			    		adapter.addServerOrdered(deviceWrapper);
			    		// A device that arrives later may be the first one that satisfies a
			    		// pending redirect.
			    		redirectCheck();
					}
		    	});
			}
		};
		
		setupList(v);
        return v;
	}
	@Override
	public void onDestroy() {
		Log.v(TAG, "Destroy");		
		super.onDestroy();
	}
	@Override
    public void onSaveInstanceState(Bundle toSave) {
        setSavedState(toSave);
        
        super.onSaveInstanceState(toSave);
    }
	@Override
    public void onStart() {
		super.onStart();
		Log.i( TAG, "onStart" );
		// With no control point the list stays as it is and no listener is registered.
		controlPoint = OpenHomeStack.peekInstance().getControlPoint();
		if( controlPoint != null ) {
			refreshDevices();
			// Asked after the listener is registered, so devices it finds reach deviceAdded.
			controlPoint.refreshServerList();
		}
    }
    @Override
    public void onStop() {
    	super.onStop();
    	// Stops callbacks while stopped; onStart registers the listener again through
    	// refreshDevices.
    	if( controlPoint != null )
    		controlPoint.removeServerListener( deviceListener );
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
    	
    	// Saves only showUpdate; singlePage is read again from the arguments in onCreate.
    	toSave.putBoolean("showUpdate", showUpdate);
    	
    	super.setSavedState(toSave);
    }
}
