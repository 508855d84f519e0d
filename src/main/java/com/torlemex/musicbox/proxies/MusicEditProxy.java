/*
 * Wraps the MusicEdit service of one server device. It caches transport state, volume, mute and
 * time from property-change notifications, and it sends control actions asynchronously. load
 * builds the proxy from the source device, registers the property listeners and subscribes. Those
 * listeners re-read the properties into the cached fields and tell the MusicEditListener about
 * transport and volume changes. Each action and property read is counted by an ActionCounter, so
 * that unload and a repeated load can wait until idle before disposing the proxy. The getters
 * return cached values, which the toggles and setVolume update locally before the service confirms
 * them.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;

import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyTorlemexComMusicEdit1;

/** Class to wrap the uPnP Music Edit service for a particular device.
 * Provides a simple interface to the service.  get methods return the values from the latest update from the service.
 */
public class MusicEditProxy
{
    private static final String TAG = "PrxMusicEdit";
    private ServerDevice source = null;
    private CpProxyTorlemexComMusicEdit1 proxy = null;
    private MusicEditListener listener = null;
    /**
     * Starts as "stopped", so isPlaying returns false until the first transport-state notification
     * arrives.
     */
    private String transportState = "stopped";
    private int volume = 0;
    private int time = 0;
    private boolean mute = false;
    public interface MusicEditListener
    {
        void onTransportStateChanged();
        void onVolumeChanged();
    }

    // Counts actions in progress so unload can wait for them to finish
    private ActionCounter guard = new ActionCounter(TAG);

    public MusicEditProxy(ServerDevice aDevice)
    {
        source = aDevice;
    }

    /**
     * Registered in load and called on each transport-state notification; it re-reads the state
     * and then informs the listener.
     */
    private IPropertyChangeListener transportStateListener = new IPropertyChangeListener() {

        @Override
        public void notifyChange() {
            updateTransportState();
        }
    };

    /**
     * Registered for both volume and mute changes in load, so one handler refreshes both cached
     * fields and raises a single onVolumeChanged.
     */
    private IPropertyChangeListener volumeListener = new IPropertyChangeListener() {

        @Override
        public void notifyChange() {
            updateVolume();
        }
    };

    private IPropertyChangeListener timeListener = new IPropertyChangeListener() {

        @Override
        public void notifyChange() {
            updateTime();
        }
    };

    private void logError(ProxyError e, String aMethod)
    {
        String method = aMethod;
        if (method == null)
            method = "";
        Log.w(TAG, method + ": " + e.getMessage());
        e.printStackTrace();
    }

    /** Sends the volume level to the service.
     *
     * @param volume
     * @param retryAfterNetworkError on network error retry the call once.
     */
    private void sendVolume(final int volume, final boolean retryAfterNetworkError)
    {
        try {
            // The count goes up before the begin call, so unload cannot dispose the proxy while
            // the request is pending. It comes back down either in the callback or in the outer
            // catch if the begin call throws.
            guard.increment();
            proxy.beginSetVolume(volume, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long aRequestId) {
                    try {
                        proxy.endSetVolume(aRequestId);
                    } catch (ProxyError e) {
                        logError(e, "setVolume");
                        // Only error codes below 10 are retried, and the retry passes false, so
                        // there is at most one extra attempt. Example: setVolume(40) fails with
                        // code 3, which leads to sendVolume(40, false); if that attempt also
                        // fails, it is only logged.
                        if (retryAfterNetworkError && (e.getErrorCode() < 10))
                        {
                            sendVolume(volume, false);
                        }
                    } catch (Exception e) {
                        Log.w(TAG,e);
                    }
                    // The retry above increments the counter synchronously before this decrement
                    // runs, so the count never drops to zero between the failed call and its
                    // retry.
                    guard.decrement();
                }
            });
        } catch (Exception e) {
            guard.decrement();
            Log.w(TAG,e);
        }
    }

    private void updateTime()
    {
        try {
            guard.increment();
            time = (int) proxy.getPropertyTime();
        } catch (Exception e) {
            Log.w(TAG,e);
        }
        // The decrement sits outside the try so the count stays balanced whether or not the read
        // throws. On failure, time keeps its previous value.
        guard.decrement();
    }

    private void updateTransportState()
    {
        try {
            guard.increment();
            transportState = proxy.getPropertyTransportState();
        } catch (Exception e) {
            Log.w(TAG,e);
        }
        guard.decrement();
        // The listener is notified even when the read failed, in which case it sees the unchanged
        // cached state.
        if (listener != null) {
            listener.onTransportStateChanged();
        }
    }

    private void updateVolume()
    {
        try {
            guard.increment();
            volume = (int) proxy.getPropertyVolume();
            mute = proxy.getPropertyMute();
        } catch (Exception e) {
            Log.w(TAG,e);
        }
        guard.decrement();
        if (listener != null) {
            listener.onVolumeChanged();
        }
    }
   //--------------------------------------------------------------------------------------

    /** Load the proxy and subscribe to the service
     */
    public void load()
    {
        Log.i(TAG,"Loading");
        // A repeated load disposes the old proxy first, in the same order as unload: wait for
        // idle, clear the field, then dispose. Unlike unload, the listener is kept.
        if (proxy != null)
        {
            Log.w(TAG,"Already loaded");
            CpProxyTorlemexComMusicEdit1 aProxy = proxy;
            guard.waitUntilIdle();
            proxy = null;
            aProxy.dispose();
        }
        // Construct proxy service
        try {
            // If construction throws, proxy stays null, and later actions only log the resulting
            // exception from inside their try blocks.
            proxy = new CpProxyTorlemexComMusicEdit1(source.getDevice());
            proxy.setPropertyTransportStateChanged(transportStateListener);
            proxy.setPropertyVolumeChanged(volumeListener);
            proxy.setPropertyMuteChanged(volumeListener);
            proxy.setPropertyTimeChanged(timeListener);
            proxy.subscribe();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    //--------------------------------------------------------------------------------------
    public void toggleMute()
    {
        // The cached mute flips before the request is sent and is not restored if the call fails.
        // The next mute notification overwrites it through updateVolume.
        mute = !mute;
        Log.v(TAG, "muteToggle: Setting to " + mute);
        try {
            guard.increment();
            proxy.beginSetMute(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long aRequestId) {
                    try {
                        proxy.endSetMute(aRequestId);
                    } catch (ProxyError e) {
                        logError(e, "muteToggle");
                    } catch (Exception e) {
                        Log.w(TAG,e);
                    }
                    guard.decrement();
                }
            });
        } catch (Exception e) {
            guard.decrement();
            Log.w(TAG,e);
        }
    }
    //--------------------------------------------------------------------------------------
    public void togglePlayPause()
    {
        // The cached state is set optimistically from the current state. Both branches send the
        // same Play action, and the next transport-state notification replaces the guessed value.
        if (isPlaying())
            transportState = "paused";
        else
            transportState = "playing";
        Log.v(TAG, "playPauseToggle: Setting to " + transportState);
        try {
            guard.increment();
            proxy.beginPlay(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long aRequestId) {
                    try {
                        proxy.endPlay(aRequestId);
                    } catch (ProxyError e) {
                        logError(e, "playPauseToggle");
                    } catch (Exception e) {
                        Log.w(TAG,e);
                    }
                    guard.decrement();
                }
            });
        } catch (Exception e) {
            guard.decrement();
            Log.w(TAG,e);
        }
    }
    //--------------------------------------------------------------------------------------
    public void setWindow(final int windowPosn, final int windowSize)
    {
        Log.v(TAG, "playerSetWindow");
        try {
            guard.increment();
            // The window values are passed to the service unchanged; no range check is done here.
            proxy.beginPlayerSetWindow(windowPosn, windowSize, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long aRequestId) {
                    try {
                        proxy.endPlayerSetWindow(aRequestId);
                    } catch (ProxyError e) {
                        logError(e, "playerSetWindow");
                    } catch (Exception e) {
                        Log.w(TAG,e);
                    }
                    guard.decrement();
                }
            });
        } catch (Exception e) {
            guard.decrement();
            Log.w(TAG,e);
        }
    }
    //--------------------------------------------------------------------------------------
    public void setupPlayer(final String playxml)
    {
        Log.v(TAG, "playerSetup");
        try {
            guard.increment();
            proxy.beginPlayerSetup(playxml, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long aRequestId) {
                    try {
                        proxy.endPlayerSetup(aRequestId);
                    } catch (ProxyError e) {
                        logError(e, "playerSetup");
                    } catch (Exception e) {
                        Log.w(TAG,e);
                    }
                    guard.decrement();
                }
            });
        } catch (Exception e) {
            guard.decrement();
            Log.w(TAG,e);
        }
    }

    //--------------------------------------------------------------------------------------

    public void seek(final long time)
    {
        try {
            guard.increment();
            proxy.beginSeek(time, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long aRequestId) {
                    try {
                        proxy.endSeek(aRequestId);
                    } catch (ProxyError e) {
                        logError(e, "seek");
                    } catch (Exception e) {
                        Log.w(TAG,e);
                    }
                    guard.decrement();
                }
            });
        } catch (Exception e) {
            guard.decrement();
            Log.w(TAG,e);
        }
    }

    //--------------------------------------------------------------------------------------

    public void setVolume(int volume)
    {
        // The cached volume is set before sending so getVolume reflects the request at once. The
        // send is allowed one retry on a network error.
        this.volume = volume;
        boolean retryAfterNetworkError = true;
        sendVolume(volume, retryAfterNetworkError);
    }

    //--------------------------------------------------------------------------------------

    /** Unload the proxy
     */
    public void unload()
    {
        Log.i(TAG,"Unloading");
        // The listener is cleared first so that notifications arriving during the wait no longer
        // reach the caller.
        listener = null;
        CpProxyTorlemexComMusicEdit1 aProxy = proxy;
        if (aProxy != null)
        {
            // The wait happens before the field is cleared because pending callbacks read proxy to
            // call their end methods. Dispose runs only once no counted action remains.
            guard.waitUntilIdle();
            proxy = null;
            aProxy.dispose();
        }
    }

    public int getTime() {
        return time;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isMuted() {
        return mute;
    }

    public boolean isPlaying()
    {
        // The comparison ignores case, and any other state, such as "paused" or "stopped", counts
        // as not playing.
        return transportState.equalsIgnoreCase("playing");
    }

    public void setListener(MusicEditListener listener) {
        this.listener = listener;
    }
}
