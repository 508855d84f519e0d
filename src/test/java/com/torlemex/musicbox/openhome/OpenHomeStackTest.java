/*
 * Runs the app's OpenHomeStack against a player device published in the same process and checks
 * what its UPnP control point sees. setUp starts the player before acquiring the stack and taking
 * its control point. tearDown stops both services, releases the stack and stops the player.
 * Discovery is asynchronous, so every check polls with waitFor until its condition holds. The
 * checks cover the player listed and local, the app's own server chosen by LOCAL, a stopped player
 * dropped and unchosen, a republished player chosen again with its proxies, and volume changes
 * seen across control points.
 */
package com.torlemex.musicbox.openhome;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.proxies.VolumeProxy;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpDeviceList;
import org.solnonix.net.controlpoint.CpDeviceListListener;
import org.solnonix.net.controlpoint.CpUpnpDeviceListFactory;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgVolume1;

/** The network stack as the app starts it, with the box's player published in the process. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class OpenHomeStackTest
{
    /**
     * Reassigned when a test publishes the player again, so later lookups use the new player's
     * UDN.
     */
    private PlayerDevice player;
    private OpenHomeStack stack;
    private UpnpControlPoint controlPoint;

    @Before
    public void setUp() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        player = PlayerDevice.start(context);
        stack = OpenHomeStack.getInstance(context);
        stack.acquire();
        controlPoint = stack.getControlPoint();
    }

    @After
    public void tearDown()
    {
        stack.stopProviderService();
        stack.stopRendererService();
        stack.release();
        PlayerDevice.stop();
    }

    /** The player once the control point has loaded it and told its listeners. */
    private RendererDevice playerRenderer() throws Exception
    {
        // The poll yields null until the renderer is both listed and ready, so callers get a
        // loaded device.
        return waitFor(() -> {
            RendererDevice renderer = controlPoint.getRenderer(player.getUdn());
            return renderer != null && renderer.isReady() ? renderer : null;
        });
    }

    /** The player, chosen as the app's player: its services are loaded. */
    private RendererDevice chosenPlayer() throws Exception
    {
        // Choosing the player by UDN; the app's player renderer appears only once that choice
        // takes effect, hence the second wait.
        controlPoint.setPlayer(playerRenderer().getUdn(), "");
        return waitFor(() -> controlPoint.getPlayerRenderer());
    }

    @Test
    public void controlPointListsTheBoxPlayerAndTheAppsOwnServer() throws Exception
    {
        stack.startProviderService();
        RendererDevice renderer = playerRenderer();
        // The player runs in this process, so the control point sees it on the local network.
        assertTrue(renderer.isOnLocalNetwork());
        // the server is listed before its description is read: wait for the app's own one
        waitFor(() -> {
            ServerDevice server = controlPoint.getLocalServer();
            return server != null && MusicBoxApplication.isOwnManufacturer(server.getManufacturer());
        });
    }

    @Test
    public void theStoredServerLocalChoosesTheAppsOwnServer() throws Exception
    {
        stack.startProviderService();
        // LOCAL is chosen only after the local server is listed, and it must resolve to the device
        // with OpenHomeService's UUID.
        waitFor(() -> controlPoint.getLocalServer());
        controlPoint.setServer("LOCAL", "");
        ServerDevice server = DeviceManager.getInstance().getCurrentDevice();
        assertEquals(OpenHomeService.getInstance().getDeviceUuid(), server.getUdn());
    }

    @Test
    public void playerGoingAwayIsDroppedFromTheListAndUnchosen() throws Exception
    {
        RendererDevice renderer = chosenPlayer();
        PlayerDevice.stop();
        // Both conditions are polled together: the renderer must leave the list and the chosen
        // player must be cleared.
        waitFor(() -> controlPoint.getRenderer(renderer.getUdn()) == null && controlPoint.getPlayerRenderer() == null);
    }

    @Test
    public void thePlayerPublishedAgainGetsAllItsProxies() throws Exception
    {
        stack.startRendererService();
        RendererDevice before = chosenPlayer();
        PlayerDevice.stop();
        waitFor(() -> controlPoint.getRenderer(before.getUdn()) == null);
        player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        // the stored choice selects it again
        waitFor(() -> {
            RendererDevice r = controlPoint.getPlayerRenderer();
            return r != null && r.getRadioProxy() != null && r.getCredentialsProxy() != null
                    && r.getExtSourceProxy() != null && r.getRecordlistProxy() != null && r.getRendererActionProxy() != null;
        });
    }

    @Test
    public void volumeProxyListenerSeesAVolumeSetByAnotherControlPoint() throws Exception
    {
        VolumeProxy volume = chosenPlayer().getVolumeProxy();
        AtomicInteger changes = new AtomicInteger();
        volume.setListener(() -> changes.incrementAndGet());
        // A second control point's proxy sets the volume, so the change reaches this proxy from
        // outside the app's own control point.
        new CpProxyAvOpenhomeOrgVolume1(otherControlPointsPlayer()).syncSetVolume(42);
        waitFor(() -> changes.get() > 0 && volume.getTime() == 42);
    }

    /** The player as a second control point of the process sees it. */
    private CpDevice otherControlPointsPlayer() throws Exception
    {
        // A one-element array lets the anonymous listener hand the found device out.
        final CpDevice[] found = new CpDevice[1];
        CpDeviceList list = new CpUpnpDeviceListFactory(null).createListDeviceType("upnp.org", "MediaRenderer", 1, new CpDeviceListListener() {
            public void deviceAdded(CpDevice aDevice)
            {
                if (aDevice.getUdn().equals(player.getUdn()))
                {
                    found[0] = aDevice;
                }
            }

            public void deviceRemoved(CpDevice aDevice)
            {
            }
        });
        try
        {
            // The list is destroyed in finally whether the device was found or waitFor failed.
            return waitFor(() -> found[0]);
        }
        finally
        {
            list.destroy();
        }
    }
}
