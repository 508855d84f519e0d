package com.torlemex.musicbox.openhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.playlist.PlaylistUtils;
import com.torlemex.musicbox.proxies.PlaylistProxy2;
import com.torlemex.musicbox.proxies.VolumeProxy;

import devicestubs.PlayerDevice;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpDeviceList;
import org.solnonix.net.controlpoint.CpDeviceListListener;
import org.solnonix.net.controlpoint.CpUpnpDeviceListFactory;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgCredentials1;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgVolume1;

/** The network stack as the app starts it, with the box's player published in the process. */
@RunWith(RobolectricTestRunner.class)
public class OpenHomeStackTest
{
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
        stack.startProviderService();
        controlPoint = stack.getControlPoint();
    }

    @After
    public void tearDown()
    {
        stack.stopProviderService();
        stack.release();
        PlayerDevice.stop();
    }

    /** Runs the main looper until aCondition holds, for at most 10 s. */
    private static <T> T waitFor(Callable<T> aCondition) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            T value = aCondition.call();
            if (value != null && !Boolean.FALSE.equals(value))
            {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private RendererDevice playerRenderer() throws Exception
    {
        return waitFor(() -> controlPoint.getRenderer(player.getUdn()));
    }

    @Test
    public void controlPointListsTheBoxPlayerAndTheAppsOwnServer() throws Exception
    {
        RendererDevice renderer = playerRenderer();
        assertTrue(renderer.isOnLocalNetwork());
        ServerDevice server = waitFor(() -> controlPoint.getLocalServer());
        assertTrue(server.isLocal());
    }

    @Test
    public void playlistProxyInsertsTwoTracksOnThePlayerAndReadsThemBack() throws Exception
    {
        PlaylistProxy2 playlist = waitFor(() -> playerRenderer().getPlaylistProxy());
        playlist.addTrack(0, "http://127.0.0.1/1.flac", "first", false);
        waitFor(() -> playlist.getTrackIds(true).size() == 1);
        playlist.addTrack(-1, "http://127.0.0.1/2.flac", "second", false);
        ArrayList<Integer> ids = waitFor(() -> playlist.getTrackIds(true).size() == 2 ? playlist.getTrackIds(true) : null);
        ArrayList<String> uris = new ArrayList<String>();
        for (PlayListChannel track : PlaylistUtils.xmlToTrackList(playlist.getTrackInfo(ids)))
        {
            uris.add(track.getUri() + " " + track.getMetadata());
        }
        assertEquals("[http://127.0.0.1/1.flac first, http://127.0.0.1/2.flac second]", uris.toString());
    }

    @Test
    public void volumeProxyListenerSeesAVolumeSetByAnotherControlPoint() throws Exception
    {
        VolumeProxy volume = waitFor(() -> playerRenderer().getVolumeProxy());
        AtomicInteger changes = new AtomicInteger();
        volume.setListener(() -> changes.incrementAndGet());
        new CpProxyAvOpenhomeOrgVolume1(otherControlPointsPlayer()).syncSetVolume(42);
        waitFor(() -> changes.get() > 0 && volume.getTime() == 42);
    }

    @Test
    public void credentialsLoginFailureComesBackAsProxyError801() throws Exception
    {
        stack.startRendererService();
        CpDevice device = otherControlPointsPlayer();
        waitFor(() -> device.getAttribute("Upnp.Service.av.solnonix.org.Credentials").getValue());
        try
        {
            new CpProxyAvOpenhomeOrgCredentials1(device).syncLogin("no.such.service");
            fail("no ProxyError");
        }
        catch (ProxyError e)
        {
            assertEquals(801, e.getErrorCode());
        }
        finally
        {
            stack.stopRendererService();
        }
    }

    /** The player as a second control point of the process sees it. */
    private CpDevice otherControlPointsPlayer() throws Exception
    {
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
            return waitFor(() -> found[0]);
        }
        finally
        {
            list.destroy();
        }
    }
}
