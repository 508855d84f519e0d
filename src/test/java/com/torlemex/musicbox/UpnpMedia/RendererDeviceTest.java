/*
 * Runs the app's OpenHome stack against a player device started in-process and checks what the
 * chosen renderer's proxies report. setUp starts the device, acquires the stack, waits until the
 * control point has found the device, selects it as player and keeps its renderer; tearDown
 * releases the stack and then stops the device. Each test drives one proxy and polls through
 * waitFor until the player's events have arrived.
 */
package com.torlemex.musicbox.UpnpMedia;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.InfoProxy;
import com.torlemex.musicbox.proxies.ProductProxy;
import com.torlemex.musicbox.proxies.RenderingControlProxy;
import com.torlemex.musicbox.proxies.TimeProxy;

import devicestubs.PlayerDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgRenderingControl1;

/** The services of the chosen player that the now-playing and source screens read. */
@RunWith(RobolectricTestRunner.class)
public class RendererDeviceTest {
    private PlayerDevice player;
    private OpenHomeStack stack;
    private UpnpControlPoint.RendererDevice renderer;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        player = PlayerDevice.start(context);
        stack = OpenHomeStack.getInstance(context);
        stack.acquire();
        UpnpControlPoint controlPoint = stack.getControlPoint();
        // Waits until discovery has found the device, so the UDN passed to setPlayer names a
        // renderer the control point knows.
        waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        controlPoint.setPlayer(player.getUdn(), "");
        renderer = waitFor(() -> controlPoint.getPlayerRenderer());
    }

    @After
    public void tearDown() {
        stack.release();
        PlayerDevice.stop();
    }

    @Test
    public void aQueuedTrackShowsItsTimeAndDetails() throws Exception {
        InfoProxy info = renderer.getInfoProxy();
        TimeProxy time = renderer.getTimeProxy();
        // A one-element array lets the lambda count time events, since a lambda cannot assign a
        // local variable.
        int[] ticks = new int[1];
        info.setNowPlayingListener(() -> { });
        time.setListener(() -> ticks[0]++);
        // The duration 0:03:25 is 3 × 60 + 25 = 205 seconds, the value getDuration must report
        // later.
        String metadata = "<DIDL-Lite><item><res duration=\"0:03:25\" sampleFrequency=\"44100\""
                + " protocolInfo=\"http-get:*:audio/flac:*\">http://127.0.0.1/a.flac</res></item></DIDL-Lite>";
        renderer.getPlaylistProxy().addTrack(-1, "http://127.0.0.1/a.flac", metadata, true);

        // the codec and rate come with a later event than the uri
        waitFor(() -> "http://127.0.0.1/a.flac".equals(info.getUri())
                && "audio/flac".equals(info.getCodecName()) && info.getSampleRate() == 44100);
        assertEquals(metadata, info.getMetadata());
        // Taking the count here makes the next wait need a time event that arrives after the info
        // checks, not one counted earlier.
        int before = ticks[0];
        waitFor(() -> ticks[0] > before && time.getDuration() == 205);
    }

    @Test
    public void theBestResourceOfATrackGivesItsPlayingTime() {
        String metadata = "<DIDL-Lite><item><res duration=\"0:03:25\" size=\"8200000\" sampleFrequency=\"44100\""
                + " protocolInfo=\"http-get:*:audio/flac:*\">http://127.0.0.1/a.flac</res></item></DIDL-Lite>";
        // The single resource's 0:03:25 comes back in milliseconds: 205 × 1000 = 205000.
        assertEquals(205000, renderer.getResourceDuration(DidlObject.parseDidl(metadata).get(0).getResources()));
    }

    @Test
    public void choosingASourceSwitchesThePlayerToIt() throws Exception {
        ProductProxy product = renderer.getProductProxy();
        // a listener subscribes the proxy to the player's sources
        product.setTrackListener(() -> { });
        // the source the player is on, read as the listener subscribes
        waitFor(() -> "Playlist".equals(product.getUri()));
        // Position 1 picks the second source; the waits read that index back through getDuration
        // and the source's name through getUri and getAlbum.
        product.setPosition(1);
        waitFor(() -> product.getDuration() == 1 && "Radio".equals(product.getUri()));
        assertEquals("Radio", product.getAlbum());
        waitFor(() -> product.getTitle() != null && product.getTitle().contains("<Name>UPnP AV</Name>"));
    }

    @Test
    public void volumeAndMuteSetElsewhereReachTheAppThroughAPlainRenderingControl() throws Exception {
        RenderingControlProxy volume = renderer.getRenderingControlProxy();
        volume.load(renderer.getDevice());
        // A second rendering-control proxy on the same device makes the change come from outside
        // the app's proxy, so volume learns of it only through events.
        CpProxyUpnpOrgRenderingControl1 other = new CpProxyUpnpOrgRenderingControl1(renderer.getDevice());
        try {
            // Instance 0 and the Master channel are the standard arguments of UPnP
            // RenderingControl actions.
            other.syncSetVolume(0, "Master", 42);
            other.syncSetMute(0, "Master", true);
            // RenderingControlProxy keeps the volume as its "time" and the mute as "playing"
            waitFor(() -> volume.getTime() == 42 && volume.isPlaying());
        } finally {
            // Disposing the second proxy and unloading the app's one in finally keeps them from
            // outliving a failed wait.
            other.dispose();
            volume.unload();
        }
    }
}
