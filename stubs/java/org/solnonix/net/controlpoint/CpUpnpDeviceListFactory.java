// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.ControlPointStack;

/** Creates device lists on a control point stack. */
public class CpUpnpDeviceListFactory
{
    public CpUpnpDeviceListFactory(ControlPointStack aStack)
    {
    }

    public CpDeviceList createListDeviceType(String aDomain, String aType, int aVersion, CpDeviceListListener aListener)
    {
        return new CpDeviceListUpnpDeviceType(aDomain, aType, aVersion, aListener);
    }
}
