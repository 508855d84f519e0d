// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import org.solnonix.net.device.DvDevice;

/** The devices of one UPnP device type (domain, type, at least the version given). */
public class CpDeviceListUpnpDeviceType extends CpDeviceList
{
    private final String iDomain;
    private final String iType;
    private final int iVersion;

    public CpDeviceListUpnpDeviceType(String aDomain, String aType, int aVersion, CpDeviceListListener aListener)
    {
        super(aListener);
        iDomain = aDomain;
        iType = aType;
        iVersion = aVersion;
        start();
    }

    protected boolean accepts(DvDevice aDevice)
    {
        return aDevice.isOfType(iDomain, iType, iVersion);
    }
}
