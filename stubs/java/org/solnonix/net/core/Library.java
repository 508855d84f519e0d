// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

import java.net.Inet4Address;

/** The library instance: created once from InitParams, starts the stacks on a subnet. */
public class Library
{
    private final InitParams iParams;
    private int iDebugLevel;
    private NetworkAdapter iCurrent;

    private Library(InitParams aParams)
    {
        iParams = aParams;
    }

    public static Library create(InitParams aParams)
    {
        return new Library(aParams);
    }

    public void setDebugLevel(int aLevel)
    {
        iDebugLevel = aLevel;
    }

    public CombinedStack startCombined(Inet4Address aSubnet)
    {
        return new CombinedStack();
    }

    /** Selects the adapter the stacks use; a change is reported to the adapter-changed listener. */
    public void setCurrentSubnet(NetworkAdapter aAdapter)
    {
        boolean changed = iCurrent != null && aAdapter != iCurrent;
        iCurrent = aAdapter;
        if (changed && iParams.iAdapterChanged != null)
        {
            iParams.iAdapterChanged.notifyChange(aAdapter);
        }
    }

    public void close()
    {
        iCurrent = null;
    }
}
