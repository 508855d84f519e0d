package com.torlemex.musicbox.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.solnonix.net.core.InitParams;
import org.solnonix.net.core.Library;
import org.solnonix.net.core.SubnetList;
import org.solnonix.net.device.DvDevice;

/** The app's Credentials service on the box, used through its proxy as a control point does. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsProviderTest {

    private DvDevice device;
    private CpDeviceList list;
    private CpProxyAvOpenhomeOrgCredentials1 credentials;

    @Before
    public void setUp() throws Exception {
        device = new DvDevice("credentials-test");
        device.setAttribute("Upnp.Domain", "upnp.org");
        device.setAttribute("Upnp.Type", "MediaRenderer");
        device.setAttribute("Upnp.Version", "1");
        new CredentialsProvider(device);
        device.setEnabled();
        final BlockingQueue<CpDevice> added = new ArrayBlockingQueue<>(4);
        list = new CpUpnpDeviceListFactory(Library.create(new InitParams())
                .startCombined(new SubnetList().getSubnet(0).getSubnet()).getControlPointStack())
                .createListDeviceType("upnp.org", "MediaRenderer", 1, new CpDeviceListListener() {
                    public void deviceAdded(CpDevice d) {
                        if (d.getUdn().equals("credentials-test"))
                            added.add(d);
                    }

                    public void deviceRemoved(CpDevice d) {
                    }
                });
        credentials = new CpProxyAvOpenhomeOrgCredentials1(added.poll(5, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        credentials.dispose();
        list.destroy();
        device.destroy();
    }

    @Test
    public void disablingAServiceIsReadBackAndCounted() {
        String service = credentials.syncGetIds().split(" ")[0];
        long sequence = credentials.syncGetSequenceNumber();

        credentials.syncSetEnabled(service, false);

        assertFalse(credentials.syncGet(service).getEnabled());
        assertEquals(sequence + 1, credentials.syncGetSequenceNumber());
    }

    @Test
    public void anUnknownServiceIsError800() {
        try {
            credentials.syncGet("no-such-service");
            fail("no ProxyError");
        } catch (ProxyError e) {
            assertEquals(800, e.getErrorCode());
        }
    }
}
