// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

import java.net.Inet4Address;

/** A network adapter: its address and the subnet it serves. */
public class NetworkAdapter
{
    private final String iName;
    private final Inet4Address iAddress;
    private final Inet4Address iSubnet;

    public NetworkAdapter(String aName, Inet4Address aAddress, Inet4Address aSubnet)
    {
        iName = aName;
        iAddress = aAddress;
        iSubnet = aSubnet;
    }

    public Inet4Address getAddress()
    {
        return iAddress;
    }

    public Inet4Address getSubnet()
    {
        return iSubnet;
    }

    /** Address, subnet and name, e.g. "127.0.0.1 (127.0.0.0) lo". */
    public String getFullName()
    {
        return iAddress.getHostAddress() + " (" + iSubnet.getHostAddress() + ") " + iName;
    }
}
