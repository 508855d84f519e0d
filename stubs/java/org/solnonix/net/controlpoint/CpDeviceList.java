// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solnonix.net.device.DvDevice;

/**
 * The devices of the process that a filter accepts, kept up to date while the list lives; its
 * listener is told of each device added or removed.
 */
public abstract class CpDeviceList implements DvDevice.IWatcher
{
    private final CpDeviceListListener iListener;
    private final Map<String, CpDevice> iDevices = new LinkedHashMap<String, CpDevice>();
    private boolean iDestroyed;

    protected CpDeviceList(CpDeviceListListener aListener)
    {
        iListener = aListener;
    }

    /** Starts watching; called by the factory once the list is built. */
    void start()
    {
        for (final DvDevice d : DvDevice.addWatcher(this))
        {
            DvDevice.runOnDiscoveryThread(() -> deviceAdded(d));
        }
    }

    protected abstract boolean accepts(DvDevice aDevice);

    public void deviceAdded(DvDevice aDevice)
    {
        CpDevice device;
        synchronized (this)
        {
            if (iDestroyed || !accepts(aDevice) || iDevices.containsKey(aDevice.getUdn()))
            {
                return;
            }
            device = new CpDevice(aDevice);
            iDevices.put(aDevice.getUdn(), device);
        }
        iListener.deviceAdded(device);
    }

    public void deviceRemoved(DvDevice aDevice)
    {
        CpDevice device;
        synchronized (this)
        {
            device = iDestroyed ? null : iDevices.remove(aDevice.getUdn());
        }
        if (device != null)
        {
            iListener.deviceRemoved(device);
        }
    }

    /** Looks again for devices: those gone are removed and new ones added. */
    public void refresh()
    {
        DvDevice.runOnDiscoveryThread(() -> {
            List<DvDevice> now = DvDevice.enabledDevices();
            List<String> udns = new ArrayList<String>();
            for (DvDevice d : now)
            {
                udns.add(d.getUdn());
            }
            List<CpDevice> known;
            synchronized (this)
            {
                known = new ArrayList<CpDevice>(iDevices.values());
            }
            for (CpDevice c : known)
            {
                if (!udns.contains(c.getUdn()) || !accepts(c.getDvDevice()))
                {
                    deviceRemoved(c.getDvDevice());
                }
            }
            for (DvDevice d : now)
            {
                deviceAdded(d);
            }
        });
    }

    public void destroy()
    {
        DvDevice.removeWatcher(this);
        synchronized (this)
        {
            iDestroyed = true;
            iDevices.clear();
        }
    }
}
