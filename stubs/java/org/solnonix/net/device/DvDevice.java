// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A device this process publishes. Its attributes "Upnp.Domain", "Upnp.Type", "Upnp.Version",
 * "Upnp.FriendlyName", "Upnp.Manufacturer" and "Upnp.ModelName" describe it; its providers add
 * services. Once enabled it is seen by every control point of the process (the library's loopback
 * case) until it is disabled or destroyed.
 */
public class DvDevice
{
    /** Told, on the discovery thread, when a device is enabled or goes away. */
    public interface IWatcher
    {
        void deviceAdded(DvDevice aDevice);
        void deviceRemoved(DvDevice aDevice);
    }

    private static final List<DvDevice> sEnabled = new ArrayList<DvDevice>();
    private static final List<IWatcher> sWatchers = new ArrayList<IWatcher>();
    private static final ExecutorService sDiscovery = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DvDiscovery");
        t.setDaemon(true);
        return t;
    });

    private final String iUdn;
    private final Map<String, String> iAttributes = new HashMap<String, String>();
    private final List<DvProvider> iProviders = new ArrayList<DvProvider>();
    private boolean iEnabled;

    public DvDevice(String aUdn)
    {
        iUdn = aUdn;
    }

    public String getUdn()
    {
        return iUdn;
    }

    public synchronized void setAttribute(String aKey, String aValue)
    {
        iAttributes.put(aKey, aValue);
    }

    /**
     * A set attribute, or one derived from the device: "Upnp.Service.<domain>.<Type>" gives the
     * version of an enabled service (null if absent), "Upnp.DeviceXml" the device description and
     * "Upnp.Location" its URL.
     */
    public synchronized String getAttribute(String aKey)
    {
        if (aKey.startsWith("Upnp.Service."))
        {
            String service = aKey.substring("Upnp.Service.".length());
            int dot = service.lastIndexOf('.');
            DvProvider provider = dot < 0 ? null : findProvider(service.substring(0, dot), service.substring(dot + 1));
            return provider == null ? null : Integer.toString(provider.getVersion());
        }
        if ("Upnp.DeviceXml".equals(aKey))
        {
            return deviceXml();
        }
        if ("Upnp.Location".equals(aKey))
        {
            return "http://127.0.0.1/" + iUdn + "/device.xml";
        }
        return iAttributes.get(aKey);
    }

    /**
     * A domain as it stands in a URN: dots become dashes, so that "torlemex.com" and "torlemex-com"
     * name the same, and "upnp.org" is "schemas-upnp-org".
     */
    public static String urnDomain(String aDomain)
    {
        String domain = aDomain.replace('.', '-');
        return "upnp-org".equals(domain) ? "schemas-upnp-org" : domain;
    }

    public synchronized DvProvider findProvider(String aDomain, String aType)
    {
        for (DvProvider p : iProviders)
        {
            if (urnDomain(p.getDomain()).equals(urnDomain(aDomain)) && p.getType().equals(aType))
            {
                return p;
            }
        }
        return null;
    }

    /** True if the device is enabled and is of the given type, at that version or later. */
    public synchronized boolean isOfType(String aDomain, String aType, int aVersion)
    {
        String domain = iAttributes.get("Upnp.Domain");
        String version = iAttributes.get("Upnp.Version");
        return iEnabled && domain != null && urnDomain(domain).equals(urnDomain(aDomain))
                && aType.equals(iAttributes.get("Upnp.Type"))
                && version != null && Integer.parseInt(version) >= aVersion;
    }

    synchronized void addProvider(DvProvider aProvider)
    {
        iProviders.add(aProvider);
    }

    synchronized void removeProvider(DvProvider aProvider)
    {
        iProviders.remove(aProvider);
    }

    public synchronized boolean isEnabled()
    {
        return iEnabled;
    }

    /** Publishes the device: control points see it from now on. */
    public void setEnabled()
    {
        synchronized (this)
        {
            if (iEnabled)
            {
                return;
            }
            iEnabled = true;
        }
        synchronized (sWatchers)
        {
            sEnabled.add(this);
            for (final IWatcher w : sWatchers)
            {
                sDiscovery.execute(() -> w.deviceAdded(this));
            }
        }
    }

    /** Withdraws the device: control points are told it went away. */
    public void setDisabled()
    {
        synchronized (this)
        {
            if (!iEnabled)
            {
                return;
            }
            iEnabled = false;
        }
        synchronized (sWatchers)
        {
            sEnabled.remove(this);
            for (final IWatcher w : sWatchers)
            {
                sDiscovery.execute(() -> w.deviceRemoved(this));
            }
        }
    }

    public void destroy()
    {
        setDisabled();
        List<DvProvider> providers;
        synchronized (this)
        {
            providers = new ArrayList<DvProvider>(iProviders);
        }
        for (DvProvider p : providers)
        {
            p.dispose();
        }
    }

    /** Registers a watcher and returns the devices enabled now. */
    public static List<DvDevice> addWatcher(IWatcher aWatcher)
    {
        synchronized (sWatchers)
        {
            sWatchers.add(aWatcher);
            return new ArrayList<DvDevice>(sEnabled);
        }
    }

    public static void removeWatcher(IWatcher aWatcher)
    {
        synchronized (sWatchers)
        {
            sWatchers.remove(aWatcher);
        }
    }

    /** The devices enabled now. */
    public static List<DvDevice> enabledDevices()
    {
        synchronized (sWatchers)
        {
            return new ArrayList<DvDevice>(sEnabled);
        }
    }

    /** Runs aTask on the discovery thread, after the notifications queued so far. */
    public static void runOnDiscoveryThread(Runnable aTask)
    {
        sDiscovery.execute(aTask);
    }

    private String deviceXml()
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>1</minor></specVersion><device>");
        xml.append("<deviceType>urn:").append(escape(urnDomain(String.valueOf(iAttributes.get("Upnp.Domain")))))
           .append(":device:").append(escape(iAttributes.get("Upnp.Type"))).append(':')
           .append(escape(iAttributes.get("Upnp.Version"))).append("</deviceType>");
        element(xml, "friendlyName", iAttributes.get("Upnp.FriendlyName"));
        element(xml, "manufacturer", iAttributes.get("Upnp.Manufacturer"));
        element(xml, "modelName", iAttributes.get("Upnp.ModelName"));
        element(xml, "UDN", "uuid:" + iUdn);
        xml.append("<serviceList>");
        for (DvProvider p : iProviders)
        {
            String urn = "urn:" + urnDomain(p.getDomain());
            xml.append("<service><serviceType>").append(escape(urn + ":service:" + p.getType() + ":" + p.getVersion()))
               .append("</serviceType><serviceId>").append(escape(urn + ":serviceId:" + p.getType()))
               .append("</serviceId></service>");
        }
        return xml.append("</serviceList></device></root>").toString();
    }

    private static void element(StringBuilder aXml, String aName, String aValue)
    {
        if (aValue != null)
        {
            aXml.append('<').append(aName).append('>').append(escape(aValue)).append("</").append(aName).append('>');
        }
    }

    private static String escape(String aText)
    {
        return aText == null ? "" : aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
