/*
 * Holds the ConnectionManager service proxy for one device between load and unload. Load disposes
 * any proxy it already holds before creating a new one, and a failed construction is only logged,
 * leaving the field null. It registers no listeners and does not subscribe.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgConnectionManager1;

public class ConnectionManagerProxy
{

    static final String TAG = "PrxConnectionManager";

    private CpProxyUpnpOrgConnectionManager1 proxy = null;
    private UpnpControlPoint.UpnpDevice callbacks;

    public ConnectionManagerProxy(UpnpControlPoint.UpnpDevice d) {
        callbacks = d;
    }

    public void load(CpDevice device)
    {
        Log.i(TAG, "Loading");

        if (proxy != null) {
            Log.w(TAG, "Already loaded");
            unload();
        }

        try {

            proxy = new CpProxyUpnpOrgConnectionManager1(device);

        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * Does nothing when no proxy is held.
     */
    public void unload()
    {
        final CpProxyUpnpOrgConnectionManager1 p = proxy;

        if (p != null) {
            p.dispose();
            proxy = null;
        }
    }

}
