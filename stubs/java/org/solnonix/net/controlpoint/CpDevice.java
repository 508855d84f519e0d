// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import org.solnonix.net.device.DvDevice;

/** A device as a control point sees it; here the published device of this process. */
public class CpDevice
{
    private final DvDevice iDevice;
    private int iRefCount = 1;

    CpDevice(DvDevice aDevice)
    {
        iDevice = aDevice;
    }

    DvDevice getDvDevice()
    {
        return iDevice;
    }

    public String getUdn()
    {
        return iDevice.getUdn();
    }

    /** "Upnp.Service.<domain>.<Type>", "Upnp.DeviceXml", "Upnp.Location", "Upnp.FriendlyName", ... */
    public CpAttribute getAttribute(String aKey)
    {
        return new CpAttribute(iDevice.getAttribute(aKey));
    }

    public synchronized void addRef()
    {
        iRefCount++;
    }

    public synchronized void removeRef()
    {
        iRefCount--;
    }
}
