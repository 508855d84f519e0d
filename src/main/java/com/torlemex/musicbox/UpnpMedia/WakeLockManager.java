/*
 * Shares one partial wake lock among callers by tag, all through static synchronized methods. init
 * creates the lock and the tag list. grab adds a new tag and acquires the lock if it is not held.
 * release drops a tag and frees the lock once no tags remain, and destroy frees and forgets both.
 * Calls made before init or after destroy do nothing.
 */
package com.torlemex.musicbox.UpnpMedia;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;

import java.util.ArrayList;

public final class WakeLockManager {
	
    private static final String TAG = "WakeLockAVT";
    private static ArrayList<String> grabbers;
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void destroy() {
    	if( wakeLock != null ) {
    		if( wakeLock.isHeld() )
    			wakeLock.release();
    		wakeLock = null;
    	}
    	if( grabbers != null )
    		grabbers = null;
    }
    
    public static synchronized void grab( String tag ) {
    	// A tag counts once, so grab("a") twice and then release("a") once leaves no tags and
    	// releases the lock.
    	if( wakeLock == null || grabbers == null || grabbers.contains(tag ))
    		return;
    	
    	grabbers.add(tag);
    	Log.i(TAG, "grab " + tag);
    	
		if( !wakeLock.isHeld() ) {
			Log.i(TAG, "acquire");
			wakeLock.acquire();
		}
    }
    
    public static synchronized void init() {
    	if( wakeLock == null ) {
			PowerManager pm = (PowerManager) MusicBoxApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlatoAVT");
	    	grabbers = new ArrayList<String>();
    	}
    }

    public static synchronized void release( String tag ) {
    	if( wakeLock == null || grabbers == null || !grabbers.contains(tag ))
    		return;
    	
    	grabbers.remove(tag);
    	Log.i(TAG, "release " + tag);

		if( grabbers.isEmpty() && wakeLock.isHeld() ) {
			Log.i(TAG, "release");
			wakeLock.release();
		}
    }
}
