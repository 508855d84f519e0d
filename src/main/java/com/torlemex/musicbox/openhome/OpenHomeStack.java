/*
 * Keeps one shared network stack for the app, along with the control point and the provider and
 * renderer services that run on it. The constructor registers a connectivity receiver, creates the
 * library and starts the stack on the subnet that chooseSubnet picks, if there is one. Later,
 * connectivity broadcasts, and on phones subnet-list changes too, call selectAdapter to move the
 * library to a newly chosen adapter, or to start the stack if none is running yet. Callers pair
 * acquire with release. When the count reaches zero the control point is disposed, and if no
 * service is running the receiver is unregistered, the library closed and the singleton cleared.
 */
package com.torlemex.musicbox.openhome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.utils.NetUtils;

import java.net.Inet4Address;
import java.util.Timer;
import java.util.TimerTask;

import org.solnonix.net.core.CombinedStack;
import org.solnonix.net.core.DebugLevel;
import org.solnonix.net.core.IChangeListener;
import org.solnonix.net.core.IMessageListener;
import org.solnonix.net.core.INetworkAdapterListener;
import org.solnonix.net.core.InitParams;
import org.solnonix.net.core.Library;
import org.solnonix.net.core.NetworkAdapter;
import org.solnonix.net.core.SubnetList;

public class OpenHomeStack {
	
	/**
	 * Created lazily by getInstance and set back to null by shutdownIfUnused, so a later
	 * getInstance builds a fresh stack.
	 */
	public static OpenHomeStack instance;

	private static final String LOG_TAG = "OpenHomeStack";
	
	private Context context = null;
	private Library library = null;
	/**
	 * Stays null until a subnet is found; getControlPoint and both start methods dereference it
	 * without a check, so a subnet must have been found first.
	 */
	private CombinedStack stack = null;
	private UpnpControlPoint controlPoint = null;
	private ProviderService providerService = null;
	private RendererService rendererService = null;
	private Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * Full name of the adapter last applied by selectAdapter; a new choice with the same name
	 * skips the switch.
	 */
	private String adapterName = "";
	/**
	 * Count of acquire calls not yet matched by release.
	 */
	private int useCount = 0;
	/**
	 * Read only when getControlPoint creates a control point, so a change affects only control
	 * points created afterwards.
	 */
	private boolean seenPlato = false;

	
	
    /**
     * Receiver for detecting network change
     */
	
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i(LOG_TAG, "networkChanged");
            // Connectivity broadcasts reach this on both layouts, even though tablets register no
            // subnet listeners.
            selectAdapter();
        }
    };
    
    private IMessageListener errorListener = new IMessageListener() {
        public void message(String msg) {
            // Set as the library's fatal error handler; the error is only logged.
            Log.e(LOG_TAG, "ERROR: " + msg);
        }
    };
    
    private INetworkAdapterListener adapterAddedListener = new INetworkAdapterListener() {
        public void notifyChange(NetworkAdapter adapter) {
            Log.i(LOG_TAG, "adding " + adapter.getFullName());
        }
    };
    
    private INetworkAdapterListener adapterRemovedListener = new INetworkAdapterListener() {
        public void notifyChange(NetworkAdapter adapter) {
            Log.i(LOG_TAG, "removing " + adapter.getFullName());
        }
    };
    
    private INetworkAdapterListener adapterChangedListener = new INetworkAdapterListener() {
        public void notifyChange(NetworkAdapter adapter) {
            Log.i(LOG_TAG, "changing " + adapter.getFullName());
        }
    };
    
    private IChangeListener subnetListChangedListener = new IChangeListener() {
        public void notifyChange() {
            Log.i(LOG_TAG, "sublist changed");
            // Registered only on the non-tablet layout, so subnet changes re-run adapter selection
            // only there.
            selectAdapter();
        }
    };
	
    /* Singleton, prevent other classes instantiating at will */
	private OpenHomeStack(Context appContext) {
		Log.v( LOG_TAG , "OpenHomeStack: creator" );

		context = appContext;
		
		/* Setup our network change receiver */
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    // Registered on the application context, the same context shutdownIfUnused later
	    // unregisters it from.
	    MusicBoxApplication.getAppContext().registerReceiver(networkReceiver, intentFilter);

		// Initialise library
        InitParams initParams = new InitParams();
        
        /* Tablet layout uses only the loopback adapter and ignores adapter changes */
        if (MusicBoxApplication.isTabletLayout()) {
            initParams.setUseLoopbackNetworkAdapter();
        }
        else {
            initParams.setSubnetListChangedListener(subnetListChangedListener);
            initParams.setNetworkAdapterChangedListener(adapterChangedListener);
            initParams.setSubnetAddedListener(adapterAddedListener);
            initParams.setSubnetRemovedListener(adapterRemovedListener);
            // Loopback is included alongside the real adapters here, whereas the tablet branch
            // uses loopback alone.
            initParams.setIncludeLoopbackNetworkAdapter();
        }
        
        initParams.setFatalErrorHandler(errorListener);
        library = Library.create(initParams);
        // The two debug flags are combined with a bitwise OR, so both categories are logged.
        library.setDebugLevel(DebugLevel.Error.intValue() | DebugLevel.App0.intValue());
        Log.i(LOG_TAG, "lib created " + library);
        
        SubnetList subnetList = new SubnetList();
        
        NetworkAdapter current = chooseSubnet(subnetList);
        
        // With no subnets, current is null and stack stays null until selectAdapter finds one.
        if (current != null) {
            Inet4Address currentSubnet = current.getSubnet();
            // adapterName is not set here, so the first selectAdapter call re-applies this same
            // adapter through setCurrentSubnet but does not restart the stack, because stack is
            // already set.
            NetUtils.setAdapter(current);
            
            Log.i(LOG_TAG, "Starting Upnp Control Point on " + current.getFullName());
            stack = library.startCombined(currentSubnet);            
        }
        
        // The chosen adapter has already been handed on, so the list can be released.
        subnetList.destroy();
	}
	
    public static OpenHomeStack getInstance(Context appContext) {
    	if(instance == null) {
    		instance = new OpenHomeStack(appContext);
    	}
    	return instance;
    }
    
    public static OpenHomeStack peekInstance() {
        return instance;
    }
    
    private void shutdownIfUnused() {
        // Shuts down only when none of the three users remains.
        if (providerService == null && rendererService == null && controlPoint == null) {
            if (networkReceiver != null) {
                MusicBoxApplication.getAppContext().unregisterReceiver(networkReceiver);
                // Nulled so that a second shutdown does not unregister the receiver again.
                networkReceiver = null;
            }
            if (library != null) {
                try {
                    Log.i(LOG_TAG, "Attempting to Close ohStack");
                    library.close();
                    Log.i(LOG_TAG, "Closed ohStack");
                } catch (Exception e) {
                    // A close failure is only logged; the singleton is still cleared below.
                    Log.e(LOG_TAG, "Error Closing ohStack", e);
                }
            }
            instance = null;
        }
        
    }
    
    /**
     * Synchronized on this instance, so that calls from the receiver and from the subnet listener
     * cannot interleave adapter switches.
     */
    private synchronized void selectAdapter() {
        SubnetList subnetList = new SubnetList();
        
        NetworkAdapter current = chooseSubnet(subnetList);
        
        if (current == null) {
            subnetList.destroy();
            // With no subnet, the current adapter and stack are left as they are.
            return;
        }
        /* Nothing has changed, normal case */
        if (adapterName.equals(current.getFullName())) {
            Log.i(LOG_TAG, "update adapter not changed " + adapterName);
        }
        else {
            adapterName = current.getFullName();
            Log.i(LOG_TAG, "selecting " + adapterName);
            NetUtils.setAdapter(current);
            library.setCurrentSubnet(current);
            if (stack == null) {
                // This starts the stack only when the constructor found no subnet; an already
                // running stack is moved with setCurrentSubnet instead.
                stack = library.startCombined(current.getSubnet());
            }
        }
        subnetList.destroy();
    }
    
    private boolean isLocalNetworkConnected() {
        final ConnectivityManager cm =
                (ConnectivityManager)MusicBoxApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when the active network is Ethernet or Wi-Fi and is connected or
        // connecting; mobile data or no active network gives false.
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET ||
                netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return netInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }
    
    public UpnpControlPoint getControlPoint() {

        if (controlPoint == null) {
        	Log.w(LOG_TAG, "getControlPoint: mSeenPlato " + seenPlato);
            // Built once and cached; stack must be non-null here.
            controlPoint = com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.getInstance(context, stack.getControlPointStack(), seenPlato);
        }

        return controlPoint;
    }

    /**
     * Picks the first subnet unless there are two or more and no local network is up. For example,
     * with subnets A and B while on mobile data it picks B; on Wi-Fi, or with only A, it picks A.
     * An empty list gives null and leaves the host address unchanged.
     */
    public NetworkAdapter chooseSubnet(SubnetList subnetList) {
        NetworkAdapter current = null;
        if (subnetList.size() > 0) {
            current = subnetList.getSubnet(0);
            Log.i(LOG_TAG, "SubnetAddress (" + subnetList.size() + ") " + current.getSubnet().getHostAddress());
            if ((subnetList.size() > 1) && !isLocalNetworkConnected()) {
                current = subnetList.getSubnet(1);
                Log.i(LOG_TAG, "Switch to SubnetAddress (" + subnetList.size() + ") " + current.getSubnet().getHostAddress());
            }
            // Side effect: the chosen adapter's own address becomes the host address in NetUtils.
            NetUtils.setHostAddress(current.getAddress().getHostAddress());
        }
        return current;
    }
	
	public void release() {
		this.useCount--;
		// Teardown runs only when the count lands exactly on zero.
		if (useCount == 0) {
			if (controlPoint != null) {
				controlPoint.dispose();
				controlPoint = null;
			}
	        // Running services keep the stack open; stopping a service does not call
	        // shutdownIfUnused, so the stack closes only on a later release that reaches zero.
	        shutdownIfUnused();
		}
	}
	public void acquire() {
		useCount ++;
	}
	
	public void startProviderService() {
		// A repeated start does nothing while the service runs; both services are built on the
		// stack's device stack.
		if (providerService == null)
			providerService = new ProviderService(context,stack.getDeviceStack());
	}
	
	public void startRendererService() {
		if (rendererService == null)
			rendererService = new RendererService(context,stack.getDeviceStack());
	}
	
	public void stopProviderService() {
		if (providerService != null) {
			// Stopping a service leaves the stack and library running.
			providerService.stop();
			providerService = null;
		}
	}
	
	public void stopRendererService() {
		if (rendererService != null) {
			rendererService.stop();
			rendererService = null;
		}
	}
	
	/**
	 * Restarts the network services: the running ones are published again under the friendly name
	 * now set.
	 */
	public void republish() {
		// Only services that are currently running are republished.
		if (providerService != null)
			providerService.republish();
		if (rendererService != null)
			rendererService.republish();
	}

	public void setSeenPlato(boolean s) {
		seenPlato = s;
	}
	
	
	

}
