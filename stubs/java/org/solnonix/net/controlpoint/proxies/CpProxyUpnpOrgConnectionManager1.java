// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;

/**
 * Control Point proxy for the upnp.org:ConnectionManager:1 service.
 */
public class CpProxyUpnpOrgConnectionManager1 extends CpProxy
{

    /**
     * Constructor.
     *
     * @param aDevice  the device to use
     */
    public CpProxyUpnpOrgConnectionManager1(CpDevice aDevice)
    {
        super("upnp-org", "ConnectionManager", 1, aDevice);
    }

    /**
     * Releases the proxy, its actions and its properties. Does nothing if already disposed.
     */
    public void dispose()
    {
        synchronized (this)
        {
            if (iHandle == 0)
            {
                return;
            }
            disposeProxy();
            iHandle = 0;
        }
    }
}
