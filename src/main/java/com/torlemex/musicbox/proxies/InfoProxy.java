package com.torlemex.musicbox.proxies;

import android.util.Log;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgInfo1;

/**
 * Supplies the now-playing URI and metadata from the OpenHome Info service. Both stay null until
 * the first track fetch succeeds.
 */
public class InfoProxy implements NowPlayingSource
{
	final static String TAG = "PrxInfo";

    private RendererDevice mediaSource = null;
	private CpProxyAvOpenhomeOrgInfo1 infoProxy = null;
	private String uri = null;
    private String metadata = null;
	
	// Now Playing
	private NowPlayingListener listener;
	
	// Counts actions in progress so unload can wait for them to finish
	private ActionCounter guard = new ActionCounter(TAG);
	
	//---------------------------------------------------------------------------
	/** Creates the wrapper for the given renderer; call load to subscribe.
	 * 
	 */
	public InfoProxy(RendererDevice source)
	{
        mediaSource = source;
    }

	//---------------------------------------------------------------------------
	/** Triggers an asynchronous update of the current track details.
	 * 
	 * @param retryAfterNetworkError on network error retry the call once.
	 */
	private void refreshTrack(final boolean retryAfterNetworkError)
	{
		try {
			// Counted before the call starts so unload waits for the callback. A retry increments
			// again before this call decrements, so the count never drops to zero between the two.
			guard.increment();
			final CpProxyAvOpenhomeOrgInfo1 p = infoProxy;
			p.beginTrack(new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						CpProxyAvOpenhomeOrgInfo1.Track uri = p.endTrack(aRequestId);
						updateTrack(uri);
					} catch (ProxyError e) {
						logError(e, "updateTrackInfo");
						// Error codes below 10 are treated as network errors and retried once.
						// Passing false means a second failure is only logged.
						if (retryAfterNetworkError && (e.getErrorCode() < 10))
						{
							refreshTrack(false);
						}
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

	/** Common code to process track details returned from the uPnP call.
	 * 
	 * @param track
	 */
	private void updateTrack(CpProxyAvOpenhomeOrgInfo1.Track track)
	{
		// Both fields are replaced before the listener is told, so it reads a URI and metadata
		// from the same track.
		uri = track.getUri();
        metadata = track.getMetadata();
		if (listener != null) { 
			listener.onNowPlayingChanged();
		}
	}
	
	private void logError(ProxyError e, String aMethod)
	{
		String method = aMethod;
		if (method == null)
			method = "";
		Log.w(TAG, method + ": " + e.getMessage());
		e.printStackTrace();
	}
	
	private IPropertyChangeListener propertyListener = new IPropertyChangeListener() {

		@Override
		public void notifyChange() {
			Log.i(TAG, "changed");
			// Any Info property change refetches the track, since the notification does not say
			// which property changed.
			refreshTrack(true);
		}
	};

	/** Get the bit depth of the track being played
	 */
	public long getBitDepth()
	{
		// Returns 0 when the proxy is not loaded or the read fails.
		long result = 0;
		try {
			guard.increment();
			result = infoProxy.getPropertyBitDepth();
		} catch (Exception e) {
			Log.w(TAG,e);
		}
		guard.decrement();
		return result;
	}
	
	/** Get the bit rate of the track being played
	 * @return bits per second
	 */
	public long getBitRate()
	{
		long result = 0;
		try {
			guard.increment();
			result = infoProxy.getPropertyBitRate();
		} catch (Exception e) {
			Log.w(TAG,e);
		}
		guard.decrement();
		return result;
	}
	@Override
	public void setNowPlayingListener(NowPlayingListener aListener) 
	{
		listener = aListener;
		if (listener != null)
		{
			// Fetches at once so a new listener gets the current track without waiting for the
			// next change. A null listener triggers no fetch.
			refreshTrack(true);
		}
	}

	/** Get the name of the codec being used
	 * @return E.g. FLAC
	 */
	public String getCodecName()
	{
		// Returns an empty string when the proxy is not loaded or the read fails.
		String result = "";
		try {
			guard.increment();
			result = infoProxy.getPropertyCodecName();
		} catch (Exception e) {
			Log.w(TAG,e);
		}
		guard.decrement();
		return result;
	}
	
	/** Get the length of the track being played
	 * @return length in seconds
	 */
	public long getDuration()
	{
		long result = 0;
		try {
			guard.increment();
			result = infoProxy.getPropertyDuration();
		} catch (Exception e) {
			Log.w(TAG,e);
		}
		guard.decrement();
		return result;
	}
	
	/** Get the sample rate of the track being played
	 * @return samples per second (e.g. 48000)
	 */
	public long getSampleRate()
	{
		long result = 0;
		try {
			guard.increment();
			result = infoProxy.getPropertySampleRate();
		} catch (Exception e) {
			Log.w(TAG,e);
		}
		guard.decrement();
		return result;
	}
	
	/** Load the proxy to use to call this service
	 */
	public void load(CpDevice aDevice)
	{
        Log.i(TAG,"Loading");
        if (infoProxy != null)
        {
            Log.w(TAG,"Already loaded");
            unload();
        }
        // Construct proxy service
        try {
            infoProxy = new CpProxyAvOpenhomeOrgInfo1(aDevice);
            // Registered before subscribe so the first property event is delivered.
            infoProxy.setPropertyChanged(propertyListener);
            infoProxy.subscribe();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
	}
	
    /** Unload the proxy
     */
    public void unload()
    {
        CpProxyAvOpenhomeOrgInfo1 proxy = infoProxy;
        if (proxy != null)
        {
            // Cleared before waiting, so calls made after this point fail and are logged. Dispose
            // happens only once no counted action remains.
            infoProxy = null;
            guard.waitUntilIdle();
            proxy.dispose();
        }
    }

    @Override
    public String getMetadata() {
        return metadata;
    }
    @Override
    public String getUri()
	{
		return uri;
	}
}
