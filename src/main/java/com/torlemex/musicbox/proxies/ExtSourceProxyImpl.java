/*
 * Keeps a cached copy of a renderer's external-source XML in step with the device. Load creates
 * the proxy, fetches the XML synchronously, then subscribes, so each property change triggers an
 * asynchronous refetch that replaces the cache and notifies the status listener. describeState
 * returns the cache, refreshing it first when asked. Each action raises a shared counter that its
 * completion lowers, and unload clears the proxy, waits for that counter to go idle, then disposes
 * it.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyTorlemexComExtSource1;

public class ExtSourceProxyImpl implements ProxyStatusSource
{

    static final String TAG = "PrxExtSource";

    private UpnpControlPoint.RendererDevice callbacks = null;
    private CpProxyTorlemexComExtSource1 proxy = null;
    private ProxyStatusSource.ProxyStatusListener listener = null;
    private String sourceXml = "";
    private ActionCounter lock = new ActionCounter(TAG);

    public ExtSourceProxyImpl(UpnpControlPoint.RendererDevice d) {
        callbacks = d;
    }

    /**
     * Each change event starts a fresh refetch instead of reading a property value.
     */
    private IPropertyChangeListener changeListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            Log.i(TAG, "changed");
            refreshSources();
        }
    };

    private void logError(ProxyError e, String context) {
        String c = context == null ? "" : context;
        Log.w(TAG, c + ": " + e.getMessage());
        e.printStackTrace();
    }

    /**
     * Captures the proxy in a local so the completion uses the same instance even if unload clears
     * the field. The listener is called only after the cache is updated, and a failed end leaves
     * the old XML in place.
     */
    private void refreshSources() {
        try {
            lock.increment();
            final CpProxyTorlemexComExtSource1 p = proxy;
            p.beginSourceXml(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long token) {
                    try {
                        sourceXml = p.endSourceXml(token);
                        Log.i(TAG, "ExtSources: ");

                        if (listener != null) {
                            listener.onStatusChanged();
                        }
                    } catch (ProxyError e) {
                        logError(e, "updateExtSources");
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }
                    lock.decrement();
                }
            });
        } catch (Exception ex) {
            lock.decrement();
            Log.w(TAG, ex);
        }
    }

    public void load(CpDevice device)
    {
        Log.i(TAG, "Loading");

        if (proxy != null) {
            Log.w(TAG, "Already loaded");
            unload();
        }

        try {

            proxy = new CpProxyTorlemexComExtSource1(device);
            // Runs before subscribing, so the cache holds the device's XML before any change
            // events start refetching.
            describeState(true);
            proxy.setPropertyChanged(changeListener);
            proxy.subscribe();

        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    @Override
    public void setStatusListener(ProxyStatusListener l) {
        listener = l;
    }

    /**
     * With refresh false, returns the cached XML without contacting the device. With true, a
     * failed fetch is logged and the previous value returned.
     */
    @Override
    public String describeState(boolean refresh) {
        if (refresh) {
            try {
                lock.increment();
                sourceXml = proxy.syncSourceXml();
            } catch (ProxyError e) {
                logError(e, "getExtSources");
            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
            lock.decrement();
        }

        return sourceXml;
    }

    /**
     * The outcome is checked only in the callback, where failures are logged.
     */
    public void setSourceConfig(int index, String json) {
        try {
            lock.increment();
            final CpProxyTorlemexComExtSource1 p = proxy;
            p.beginSetSourceConfig(index, json, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long token) {
                    try {
                        p.endSetSourceConfig(token);
                    } catch (ProxyError e) {
                        logError(e, "setSourceConfig");
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }
                    lock.decrement();
                }
            });
        } catch (Exception ex) {
            lock.decrement();
            Log.w(TAG, ex);
        }
    }

    public void unload()
    {
        final CpProxyTorlemexComExtSource1 p = proxy;

        if (p != null) {
            proxy = null;
            lock.waitUntilIdle();
            p.dispose();
        }
    }
}
