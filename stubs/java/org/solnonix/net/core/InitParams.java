// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

/** Options read by Library.create. */
public class InitParams
{
    boolean iUseLoopback;
    boolean iIncludeLoopback;
    IChangeListener iSubnetListChanged;
    INetworkAdapterListener iAdapterChanged;
    INetworkAdapterListener iSubnetAdded;
    INetworkAdapterListener iSubnetRemoved;
    IMessageListener iFatalErrorHandler;

    public void setUseLoopbackNetworkAdapter()
    {
        iUseLoopback = true;
    }

    public void setIncludeLoopbackNetworkAdapter()
    {
        iIncludeLoopback = true;
    }

    public void setSubnetListChangedListener(IChangeListener aListener)
    {
        iSubnetListChanged = aListener;
    }

    public void setNetworkAdapterChangedListener(INetworkAdapterListener aListener)
    {
        iAdapterChanged = aListener;
    }

    public void setSubnetAddedListener(INetworkAdapterListener aListener)
    {
        iSubnetAdded = aListener;
    }

    public void setSubnetRemovedListener(INetworkAdapterListener aListener)
    {
        iSubnetRemoved = aListener;
    }

    public void setFatalErrorHandler(IMessageListener aListener)
    {
        iFatalErrorHandler = aListener;
    }
}
