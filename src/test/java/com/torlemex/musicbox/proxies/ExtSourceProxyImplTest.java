/*
 * Starts the PlayerDevice stub, the OpenHomeStack and its renderer service, selects the stub as
 * the player, and sends an edited InputConfig for input 3 through ExtSourceProxyImpl. The test
 * passes once the app's XmlConfig singleton shows the new name and volume trim for that channel.
 * tearDown undoes setUp in the reverse order.
 */
package com.torlemex.musicbox.proxies;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;

import android.content.Context;

import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.Config.XmlConfig;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The input config that SourceConfigureFragment saves, sent to the box's ExtSource provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class ExtSourceProxyImplTest
{
    private PlayerDevice player;
    private OpenHomeStack stack;

    @Before
    public void setUp() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        player = PlayerDevice.start(context);
        stack = OpenHomeStack.getInstance(context);
        stack.acquire();
        stack.startRendererService();
    }

    @After
    public void tearDown()
    {
        stack.stopRendererService();
        stack.release();
        PlayerDevice.stop();
    }

    @Test
    public void savedInputConfigReachesTheBoxsInputs() throws Exception
    {
        UpnpControlPoint controlPoint = stack.getControlPoint();
        // A renderer counts only once isReady is true; until then null keeps waitFor polling.
        RendererDevice renderer = waitFor(() -> {
            RendererDevice r = controlPoint.getRenderer(player.getUdn());
            return r != null && r.isReady() ? r : null;
        });
        controlPoint.setPlayer(renderer.getUdn(), "");
        ExtSourceProxyImpl proxy = waitFor(() -> controlPoint.getPlayerRenderer()).getExtSourceProxy();
        // Waits until describeState(true) contains an inputs element before any config is sent.
        waitFor(() -> proxy.describeState(true).contains("<inputs>"));

        InputConfig edited = new InputConfig(3);
        edited.setName("Turntable");
        edited.setVolTrim(-4);
        // The channel number goes alongside the XML that InputConfig(3) serialises for that same
        // channel.
        proxy.setSourceConfig(3, edited.toXml());

        // the provider sets the kept config field by field
        waitFor(() -> "Turntable".equals(XmlConfig.getInstance().getChannel(3).getName())
                && XmlConfig.getInstance().getChannel(3).getVolTrim() == -4);
    }
}
