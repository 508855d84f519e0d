// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The subnets the library can use. This replacement runs in-process, so its one subnet is the
 * loopback adapter.
 */
public class SubnetList
{
    private List<NetworkAdapter> iList = new ArrayList<NetworkAdapter>();

    public SubnetList()
    {
        try
        {
            iList.add(new NetworkAdapter("loopback", (Inet4Address)InetAddress.getByName("127.0.0.1"),
                    (Inet4Address)InetAddress.getByName("127.0.0.0")));
        }
        catch (java.net.UnknownHostException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public int size()
    {
        return iList.size();
    }

    public NetworkAdapter getSubnet(int aIndex)
    {
        return iList.get(aIndex);
    }

    public void destroy()
    {
        iList.clear();
    }
}
