// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

/** Told, on the discovery thread, of each device that joins or leaves a device list. */
public abstract class CpDeviceListListener
{
    public abstract void deviceAdded(CpDevice aDevice);

    public abstract void deviceRemoved(CpDevice aDevice);
}
