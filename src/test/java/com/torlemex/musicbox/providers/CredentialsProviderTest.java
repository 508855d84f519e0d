/*
 * Publishes a device carrying the Credentials provider inside the process, finds it again through
 * a UPnP control-point device list, and checks that failing Login and Get actions reach the proxy
 * as ProxyError with distinct numeric codes. setUp builds and enables the device before the list
 * is created, so discovery can see it. It then blocks up to 30 seconds for the matching UDN and
 * builds the proxy on that device. tearDown releases the proxy, the list and the device in the
 * reverse order of their creation.
 */
package com.torlemex.musicbox.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpDeviceList;
import org.solnonix.net.controlpoint.CpDeviceListListener;
import org.solnonix.net.controlpoint.CpUpnpDeviceListFactory;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgCredentials1;
import org.solnonix.net.device.DvDevice;

/** The app's Credentials service published in the process, called by a control point. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsProviderTest
{
    private DvDevice device;
    private CpDeviceList list;
    private CpProxyAvOpenhomeOrgCredentials1 proxy;

    @Before
    public void setUp() throws Exception
    {
        device = new DvDevice("credentials-test");
        device.setAttribute("Upnp.Domain", "upnp.org");
        device.setAttribute("Upnp.Type", "MediaRenderer");
        device.setAttribute("Upnp.Version", "1");
        // No reference to the provider is kept; it is built against the device before setEnabled,
        // so the published device already carries the service.
        new CredentialsProvider(device);
        device.setEnabled();
        final BlockingQueue<CpDevice> added = new ArrayBlockingQueue<CpDevice>(10);
        list = new CpUpnpDeviceListFactory(null).createListDeviceType("upnp.org", "MediaRenderer", 1, new CpDeviceListListener() {
            public void deviceAdded(CpDevice aDevice)
            {
                // Any other MediaRenderer on the network also reaches this listener, so only the
                // test's own UDN is queued.
                if (aDevice.getUdn().equals("credentials-test"))
                    added.add(aDevice);
            }

            public void deviceRemoved(CpDevice aDevice)
            {
            }
        });
        // poll returns null when the timeout runs out, and assertNotNull turns that into a setup
        // failure instead of a hang.
        CpDevice found = added.poll(30, TimeUnit.SECONDS);
        assertNotNull(found);
        proxy = new CpProxyAvOpenhomeOrgCredentials1(found);
    }

    @After
    public void tearDown()
    {
        proxy.dispose();
        list.destroy();
        device.destroy();
    }

    @Test
    public void providerErrorsReachTheProxyWithTheirCodes()
    {
        try
        {
            // fail sits inside the try, so a call that returns normally ends the test: its
            // AssertionError is not a ProxyError and passes straight through the catch.
            proxy.syncLogin("no.such.service");
            fail("login did not fail");
        }
        catch (ProxyError e)
        {
            assertEquals(801, e.getErrorCode());
        }
        try
        {
            proxy.syncGet("no.such.service");
            fail("get did not fail");
        }
        catch (ProxyError e)
        {
            assertEquals(800, e.getErrorCode());
        }
    }
}
