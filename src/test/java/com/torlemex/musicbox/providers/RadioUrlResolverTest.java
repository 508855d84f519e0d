/*
 * Publishes a device carrying RadioUrlResolver, discovers it through a control point on the
 * library's first subnet, and drives preset management through the standard Radio proxy. Presets
 * are added and removed by SetChannel calls whose DIDL metadata, built by command(), carries the
 * request in the item id. ReadList and IdArray then show what is stored. setUp creates and enables
 * the device before the device list, so discovery can find it, and waits up to 30 seconds for its
 * UDN.
 */
package com.torlemex.musicbox.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgRadio1;
import org.solnonix.net.core.InitParams;
import org.solnonix.net.core.Library;
import org.solnonix.net.core.SubnetList;
import org.solnonix.net.device.DvDevice;

/** Radio presets on the app's own Radio service, driven through its proxy as a control point does. */
@RunWith(RobolectricTestRunner.class)
public class RadioUrlResolverTest {

    private DvDevice device;
    private CpDeviceList list;
    private CpProxyAvOpenhomeOrgRadio1 radio;

    @Before
    public void setUp() throws Exception {
        device = new DvDevice("radio-test");
        device.setAttribute("Upnp.Domain", "upnp.org");
        device.setAttribute("Upnp.Type", "MediaRenderer");
        device.setAttribute("Upnp.Version", "1");
        new RadioUrlResolver(device);
        device.setEnabled();
        final BlockingQueue<CpDevice> added = new ArrayBlockingQueue<>(4);
        // The control point runs on a combined library stack started on the first subnet that
        // SubnetList reports, and the factory is handed that stack's control-point side.
        list = new CpUpnpDeviceListFactory(Library.create(new InitParams())
                .startCombined(new SubnetList().getSubnet(0).getSubnet()).getControlPointStack())
                .createListDeviceType("upnp.org", "MediaRenderer", 1, new CpDeviceListListener() {
                    public void deviceAdded(CpDevice d) {
                        if (d.getUdn().equals("radio-test"))
                            added.add(d);
                    }

                    public void deviceRemoved(CpDevice d) {
                    }
                });
        CpDevice found = added.poll(30, TimeUnit.SECONDS);
        assertNotNull(found);
        radio = new CpProxyAvOpenhomeOrgRadio1(found);
    }

    @After
    public void tearDown() {
        radio.dispose();
        list.destroy();
        device.destroy();
    }

    /** The metadata the app's RadioProxy sends: the command in the item id, the station in the title. */
    private static String command(String itemId, String title, String uri) {
        // Values are concatenated without escaping, so the titles and URIs passed in here hold no
        // XML special characters. The fixed bitrate and the audioItem class fill out a complete
        // item.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"" + itemId + "\">"
                + "<dc:title>" + title + "</dc:title><res bitrate=\"128000\">" + uri + "</res>"
                + "<upnp:class>object.item.audioItem</upnp:class></item></DIDL-Lite>";
    }

    @Test
    public void presetsAreAddedListedAndDeleted() {
        // The URI is passed both as the first argument and inside the res element. The "+preset"
        // id asks for an add, and the title becomes the preset's name.
        radio.syncSetChannel("http://radio.test/jazz", command("+preset", "Jazz FM", "http://radio.test/jazz"));
        radio.syncSetChannel("http://radio.test/rock", command("+preset", "Rock FM", "http://radio.test/rock"));

        String presets = radio.syncReadList("");
        assertTrue(presets, presets.contains("Jazz FM") && presets.contains("http://radio.test/rock"));
        // syncIdArray yields the raw bytes. After two presets the test pins the length at 8 and
        // the last byte at 2, without decoding them into ids.
        byte[] ids = radio.syncIdArray().getArray();
        assertEquals(8, ids.length);
        assertEquals(2, ids[7]);

        // A delete passes an empty URI and puts the preset id after "-preset=". Id 1 is the first
        // preset added, Jazz FM, as the assertion below shows.
        radio.syncSetChannel("", command("-preset=1", "", ""));
        presets = radio.syncReadList("");
        assertTrue(presets, !presets.contains("Jazz FM") && presets.contains("Rock FM"));
    }

    @Test
    public void aPresetAddedAfterADeleteKeepsItsOwnId() {
        radio.syncSetChannel("http://radio.test/jazz", command("+preset", "Jazz FM", "http://radio.test/jazz"));
        radio.syncSetChannel("http://radio.test/rock", command("+preset", "Rock FM", "http://radio.test/rock"));
        radio.syncSetChannel("", command("-preset=1", "", ""));
        radio.syncSetChannel("http://radio.test/pop", command("+preset", "Pop FM", "http://radio.test/pop"));

        // Jazz FM gets 1, Rock FM gets 2, 1 is deleted, and Pop FM gets 3. Deleting 3 must remove
        // Pop FM and keep Rock FM, so a new preset takes the next id rather than reusing the freed
        // one or its position.
        radio.syncSetChannel("", command("-preset=3", "", ""));
        String presets = radio.syncReadList("");
        assertTrue(presets, presets.contains("Rock FM") && !presets.contains("Pop FM"));
    }
}
