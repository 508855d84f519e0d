package com.torlemex.musicbox.proxies;

import android.util.Log;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;

import java.util.Arrays;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyTorlemexComMoodGrid1;

/** Class to wrap the uPnP MoodGrid service for a particular device.
 */
public class MoodGridProxy
{
	private static final String TAG = "PrxMoodGrid";
	private CpProxyTorlemexComMoodGrid1 proxy = null;

	// Counts actions in progress so unload can wait for them to finish
	private ActionCounter guard = new ActionCounter(TAG);

	public interface MoodTotalsListener
	{
		/** Called with the mood totals received from the service.
		 * @param executes  the first 25 totals
		 * @param played    the remaining 100 totals
		 */
		void onMoodTotals(int[] executes, int[] played);
	}
	
	private MoodTotalsListener listener = null;

	public MoodGridProxy(ServerDevice aDevice)
	{
		Log.v(TAG,"Creating");
	}

	/** Convert the mood totals received from uPnP to an array of ints.
	 * Each int is packed big-endian into 4 bytes of the array transported by uPnP.
	 */
	private int[] decodeMoodTotals(byte[] totals)
	{
		// Trailing bytes are ignored when the length is not a multiple of 4. An empty array gives
		// an empty result.
		int[] ints = new int[totals.length/4];
		for (int i = 0; i < ints.length; i++)
		{
			int j = i*4;
			// Masking with 0xff stops Java's signed bytes from sign-extending. Without it, byte
			// 0x80 would become 0xFFFFFF80 and overwrite the higher bytes. Example: bytes 00 00 01
			// 02 decode to 258.
			int value =  totals[j++] & 0x000000ff;
			value = (value << 8) | (totals[j++] & 0x000000ff);
			value = (value << 8) | (totals[j++] & 0x000000ff);
			value = (value << 8) | (totals[j++] & 0x000000ff);
			ints[i] = value;
		}
		return ints;
	}

	private void logError(ProxyError e, String aMethod)
	{
		String method = aMethod;
		if (method == null)
			method = "";
		Log.w(TAG, method + ": " + e.getMessage());
		e.printStackTrace();
	}
	
	//--------------------------------------------------------------------------------------
	/** Ask the service to recalculate the mood totals.
	 */
	public void calcMoodTotals()
	{
		try {
			guard.increment();
			proxy.beginCalcMoodTotals(new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
						try {
							proxy.endCalcMoodTotals(aRequestId);
						} catch (ProxyError e) {
							logError(e, "calcMoodTotals");
						} catch (Exception e) {
							Log.w(TAG,e);
						} finally {
							// The decrement is in finally, so it runs whether the end call
							// succeeds, throws ProxyError or throws anything else.
							guard.decrement();
						}
				}
			});
		} catch (Exception e) {
			// Reached when the begin call throws. No callback will come, so the count is released
			// here.
			guard.decrement();
			Log.w(TAG,e);
		}
	}
	/** Clear all exclusions
	 */
	public void clearAllMoodExclude()
	{
		try {
			guard.increment();
			proxy.beginClearAllMoodExclude(new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						proxy.endClearAllMoodExclude(aRequestId);
					} catch (ProxyError e) {
						logError(e, "clearAllMoodExclude");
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
	/** Request the mood totals and pass them to the listener.
	 * One array of 125 elements is received; it is split into the first 25 and the remaining 100.
	 */
	public void getMoodTotals()
	{
		try {
			guard.increment();
			proxy.beginGetMoodTotals(new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						byte[] totals = proxy.endGetMoodTotals(aRequestId);
						// With no listener set, the totals are dropped without being decoded.
						if (listener != null)
						{
							int[] ints = decodeMoodTotals(totals);
							// 125 ints means 500 bytes from the service. Any other size is logged
							// and not delivered, so the listener never gets partial arrays.
							if (ints.length == 125)
							{
								// The first 25 totals go to the executes argument and totals 25 to
								// 124 go to the played argument.
								int[] executed = Arrays.copyOfRange(ints, 0, 25);
								int[] notPlayed = Arrays.copyOfRange(ints, 25, 125);
								listener.onMoodTotals(executed, notPlayed);
							}
							else {
								Log.e(TAG, "getMoodTotals: array length " + ints.length + ", expected 125");
							}
						}
					} catch (ProxyError e) {
						logError(e, "getMoodTotals");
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
	
    private IPropertyChangeListener propertyListener = new IPropertyChangeListener() {

        @Override
        public void notifyChange() {
            Log.d(TAG, "IPropertyChangeListener");
            // Any property change re-requests the totals, so the listener is refreshed after each
            // service update.
            getMoodTotals();
        }
    };

	/** Load the proxy and subscribe to the service
	 */
    public void load(CpDevice aDevice)
   	{
        Log.i(TAG,"Loading");
        if (proxy != null)
        {
            Log.w(TAG,"Already loaded");
            unload();
        }
        // Construct proxy service
        try {
            proxy = new CpProxyTorlemexComMoodGrid1(aDevice);
            // Registered before subscribe so the first property event is delivered.
            proxy.setPropertyChanged(propertyListener);
            proxy.subscribe();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
   	}
    
	/** Set whether a mood is excluded from play or not.
	 */
	public void setMoodExclude(String mood, boolean exclude)
	{
		try {
			guard.increment();
			proxy.beginSetMoodExclude(mood, exclude, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						proxy.endSetMoodExclude(aRequestId);
					} catch (ProxyError e) {
						logError(e, "setMoodExclude");
					} catch (Exception e) {
						Log.w(TAG,e);
					} finally {
						guard.decrement();
					}
				}
			});
		} catch (Exception e) {
			guard.decrement();
			Log.w(TAG,e);
		}
	}

    /** Unload the proxy
	 */
     public void unload()
     {
        Log.i(TAG,"Unloading");
        CpProxyTorlemexComMoodGrid1 aProxy = proxy;
        if (aProxy != null)
        {
     	  // Cleared only after waiting, so pending callbacks still find the proxy. Dispose
     	  // happens only once no counted action remains.
     	  guard.waitUntilIdle();
     	  proxy = null;
     	  aProxy.dispose();
         }
	}
     
     public void setListener(MoodTotalsListener aListener) {
    	 listener = aListener;
     }
}
