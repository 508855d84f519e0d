/*
 * Starts the PlayerDevice stub and the shared OpenHomeStack, waits for the control point to list
 * the stub as a renderer, and checks that AvTransportProxy.addTrack makes it play the given URI. A
 * second, raw AVTransport proxy on the same device reads the transport state and track URI,
 * independently of the app's proxy. acquire in setUp pairs with release in tearDown.
 */
package com.torlemex.musicbox.proxies;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import devicestubs.PlayerDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

/** Queueing on a plain UPnP renderer through its AVTransport service. */
@RunWith(RobolectricTestRunner.class)
public class AvTransportProxyTest {
    private PlayerDevice player;
    private OpenHomeStack stack;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        player = PlayerDevice.start(context);
        stack = OpenHomeStack.getInstance(context);
        stack.acquire();
    }

    @After
    public void tearDown() {
        stack.release();
        PlayerDevice.stop();
    }

    @Test
    public void aQueuedTrackPlaysOnTheRenderer() throws Exception {
        UpnpControlPoint.RendererDevice renderer = waitFor(() -> stack.getControlPoint().getRenderer(player.getUdn()));
        AvTransportProxy transport = waitFor(() -> renderer.getAVTransportProxy());
        // load binds the app's proxy to the device before any call on it. unload in the finally
        // releases it even when an assertion fails.
        transport.load(renderer.getDevice());
        CpProxyUpnpOrgAVTransport1 check = new CpProxyUpnpOrgAVTransport1(renderer.getDevice());
        try {
            transport.addTrack(-1, "http://127.0.0.1/first.mp3", "<DIDL-Lite/>", true);
            // For any state other than PLAYING the lambda returns null, which keeps waitFor
            // polling.
            String state = waitFor(() -> {
                String s = check.syncGetTransportInfo(0).getCurrentTransportState();
                return "PLAYING".equals(s) ? s : null;
            });
            assertEquals("PLAYING", state);
            assertEquals("http://127.0.0.1/first.mp3", check.syncGetPositionInfo(0).getTrackURI());
            assertEquals(1, transport.getTrackIds(false).size());
        } finally {
            check.dispose();
            transport.unload();
        }
    }
}
