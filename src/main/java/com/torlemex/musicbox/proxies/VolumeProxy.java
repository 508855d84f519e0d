/*
 * Adapts an OpenHome Volume service to the TransportProxy interface, using its methods for volume,
 * mute and HDMI audio routing. play and seek read and set the volume, pause reads route and
 * audioToHdmi, setVolume sets the route, and getTime, getVolume, isPlaying and isMuted return
 * volume, route, mute and audioToHdmi. load requests the service characteristics, attaches the
 * change listener and subscribes; each property event reloads all four values and notifies the
 * listener. Requests run asynchronously, are resent once on low error codes, and are counted so
 * unload can wait for them before disposing.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgVolume1;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;

public class VolumeProxy implements TransportProxy
{

    static final String TAG = "PrxVolume";

    private RendererDevice                      upnpDevice = null;
    private CpProxyAvOpenhomeOrgVolume1         proxy      = null;
    /**
     * Filled by the characteristics reply some time after load; null until then or if that request
     * fails, and read here only to log the maximum volume.
     */
    private CpProxyAvOpenhomeOrgVolume1.Characteristics characteristics = null;

    private TransportListener volumeListener     = null;

    /**
     * Local copies of device state; setters change volume and mute before the device confirms,
     * while route and audioToHdmi change only from device replies.
     */
    private long    volume = 0;
    private boolean mute   = false;
    private int route      = 0;
    private boolean audioToHdmi = false;

    /**
     * Counts requests in flight; callbacks here go through the proxy field, so unload must not
     * clear it until this drains.
     */
    private ActionCounter  proxySession        = new ActionCounter(TAG);

    public VolumeProxy(RendererDevice device)
    {
        upnpDevice = device;
        route = 0;
        audioToHdmi = false;
    }

    private void logError(ProxyError e, String prefix)
    {
        Log.w(TAG, (prefix == null ? "" : prefix) + ": " + e.getMessage());
        e.printStackTrace();
    }

    /**
     * Sends SetMute without blocking; a failure with code below 10 is resent once with retry
     * false. The resend counts itself before this callback decrements, so the session stays busy
     * across it.
     */
    private void setMuteAsync(final boolean mute, final boolean retry)
    {
        try
        {
            proxySession.increment();
            proxy.beginSetMute(mute, new ICpProxyListener()
            {
                @Override
                public void callbackAsyncComplete(long aAsyncHandle)
                {
                    try
                    {
                        proxy.endSetMute(aAsyncHandle);
                    }
                    catch (ProxyError e)
                    {
                        logError(e, "setMute");
                        if (retry && e.getErrorCode() < 10)
                        {
                            setMuteAsync(mute, false);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, e);
                    }

                    proxySession.decrement();
                }
            });
        }
        catch (Exception e)
        {
            proxySession.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Same pattern for SetRouteAudioToHdmi with the given route.
     */
    private void setRouteAsync(final int route, final boolean retry)
    {
        try
        {
            proxySession.increment();
            proxy.beginSetRouteAudioToHdmi(route, new ICpProxyListener()
            {
                @Override
                public void callbackAsyncComplete(long aAsyncHandle)
                {
                    try
                    {
                        proxy.endSetRouteAudioToHdmi(aAsyncHandle);
                    }
                    catch (ProxyError e)
                    {
                        logError(e, "setRouteAudioToHdmi");
                        if (retry && e.getErrorCode() < 10)
                        {
                            setRouteAsync(route, false);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, e);
                    }

                    proxySession.decrement();
                }
            });
        }
        catch (Exception e)
        {
            proxySession.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Same pattern for SetVolume.
     */
    private void setVolumeAsync(final long volume, final boolean retry)
    {
        try
        {
            proxySession.increment();
            proxy.beginSetVolume(volume, new ICpProxyListener()
            {
                @Override
                public void callbackAsyncComplete(long aAsyncHandle)
                {
                    try
                    {
                        proxy.endSetVolume(aAsyncHandle);
                    }
                    catch (ProxyError e)
                    {
                        logError(e, "setVolume");
                        if (retry && e.getErrorCode() < 10)
                        {
                            setVolumeAsync(volume, false);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, e);
                    }

                    proxySession.decrement();
                }
            });
        }
        catch (Exception e)
        {
            proxySession.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Runs on any property change, reads all four values and notifies the listener every time,
     * even when nothing changed. If one read throws, the values after it keep their old contents
     * and the listener is not called.
     */
    private IPropertyChangeListener changeListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            Log.i(TAG, "changed");

            try {
                proxySession.increment();
                volume = proxy.syncVolume();
                mute = proxy.syncMute();
                // The long route value is narrowed to int by the cast.
                route = (int)proxy.syncRouteAudioToHdmi();
                audioToHdmi = proxy.syncAudioToHdmi();

                if (volumeListener != null) {
                    volumeListener.onStateChanged();
                }

            } catch (ProxyError e) {
                logError(e, "changeListener");
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            proxySession.decrement();
        }
    };

    /**
     * Requests the volume characteristics once and stores the reply; errors are only logged and
     * leave characteristics null.
     */
    private void loadCharacteristics()
    {
        try
        {
            proxySession.increment();

            proxy.beginCharacteristics(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long aAsyncHandle) {

                    Log.i(TAG, "VolInfo callback");

                    try {

                        characteristics = proxy.endCharacteristics(aAsyncHandle);
                        if (characteristics != null) Log.i(TAG,"VolMax: " + characteristics.getVolumeMax());

                    } catch (ProxyError e) {
                        logError(e, "characteristics");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }

                    proxySession.decrement();
                }
            });
        }
        catch (Exception e)
        {
            proxySession.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * An existing proxy is unloaded, then replaced. Characteristics are requested first, and
     * the listener is attached before subscribe so events from the subscription reach it.
     */
    public void load(CpDevice device)
    {
        Log.v(TAG, "loading");

        if (proxy != null)
        {
            Log.w(TAG, "Already loaded");
            unload();
        }

        try
        {
            // If construction throws, proxy stays null and later requests throw into their catch
            // blocks.
            proxy = new CpProxyAvOpenhomeOrgVolume1(device);
            loadCharacteristics();
            proxy.setPropertyChanged(changeListener);
            proxy.subscribe();
        }
        catch (Exception e)
        {
            Log.w(TAG, e);
        }
    }

    /**
     * The field is cleared only once the session is idle, so pending callbacks still find the proxy,
     * and the local copy keeps the instance for dispose. A second call does nothing.
     */
    public void  unload()
    {
        CpProxyAvOpenhomeOrgVolume1 oldProxy = proxy;
        if (oldProxy != null)
        {
            proxySession.waitUntilIdle();
            proxy = null;
            oldProxy.dispose();
        }
    }

    /**
     * Stores mute at once and always sends SetMute; this class keeps no support flag.
     */
    @Override
    public void setMuted(Boolean muted)
    {
        mute = muted;
        setMuteAsync(muted, true);
    }

    /**
     * Reads the current volume asynchronously, stores it and notifies the listener.
     */
    @Override
    public void play()
    {
        try
        {
            proxySession.increment();
            proxy.beginVolume(new ICpProxyListener()
            {
                @Override
                public void callbackAsyncComplete(long aAsyncHandle)
                {
                    try
                    {
                        volume = proxy.endVolume(aAsyncHandle);
                        if (volumeListener != null)
                        {
                            volumeListener.onStateChanged();
                        }
                    }
                    catch (ProxyError e)
                    {
                        logError(e, "reallyGetVolume");
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, e);
                    }

                    proxySession.decrement();
                }
            });
        }
        catch (Exception e)
        {
            proxySession.decrement();
            Log.w(TAG, e);
        }

    }

    /**
     * Takes a volume: stores it at once and sends SetVolume.
     */
    @Override
    public void seek(final long volume)
    {
        this.volume = volume;
        setVolumeAsync(volume, true);
    }

    /**
     * Chains two reads: route first, then audioToHdmi once the route reply is handled, and
     * notifies only after the second so the listener sees both. A failed route read still starts
     * the second read and leaves route at its old value.
     */
    @Override
    public void pause()
    {
        try
        {
            proxySession.increment();
            proxy.beginRouteAudioToHdmi(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long asyncHandle) {
                    try {
                        route = (int)proxy.endRouteAudioToHdmi(asyncHandle);
                    } catch (ProxyError e) {
                        logError(e, "getHdmi");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    proxySession.decrement();

                    try
                    {
                        proxySession.increment();
                        proxy.beginAudioToHdmi(new ICpProxyListener() {
                            @Override
                            public void callbackAsyncComplete(long asyncHandle) {
                                try {
                                    audioToHdmi = proxy.endAudioToHdmi(asyncHandle);
                                    Log.d(TAG, "getHdmi: " + route + ", "+ audioToHdmi);

                                    if (volumeListener != null) {
                                        volumeListener.onStateChanged();
                                    }
                                } catch (ProxyError e) {
                                    logError(e, "getHdmi2");
                                } catch (Exception e) {
                                    Log.w(TAG, e);
                                }
                                proxySession.decrement();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        proxySession.decrement();
                        Log.w(TAG, e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            proxySession.decrement();
            Log.w(TAG, e);
        }

    }

    @Override
    public long getTime()
    {
        return volume;
    }

    /**
     * The int is a route, sent with one resend; route itself changes only through a later event or
     * pause.
     */
    @Override
    public void setVolume(int r)
    {
        setRouteAsync(r,true);
    }

    @Override
    public int getVolume()
    {
        // Returns the stored route.
        return route;
    }

    @Override
    public boolean isPlaying()
    {
        // Reports the stored mute state.
        return mute;
    }

    @Override
    public boolean isMuted()
    {
        // Reports the stored audioToHdmi flag.
        return audioToHdmi;
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    @Override
    public void setListener(TransportListener listener) {
        Log.i(TAG, "setOnVolumeUpdatedListener: " + listener);
        volumeListener = listener;
    }
}
