package org.solnonix.net.controlpoint.proxies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlemex.musicbox.UpnpMedia.DeviceDescription;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpDeviceList;
import org.solnonix.net.controlpoint.CpDeviceListListener;
import org.solnonix.net.controlpoint.CpUpnpDeviceListFactory;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.core.ControlPointStack;
import org.solnonix.net.core.InitParams;
import org.solnonix.net.core.Library;
import org.solnonix.net.core.SubnetList;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderTorlemexComRemoteAction1;

/** The RemoteAction proxy against a provider published in the process, as the app runs them. */
public class CpProxyTorlemexComRemoteAction1Test
{
    /** Adds actions by name, evented as Progress; an empty action needs a PIN (715). */
    static class RemoteActions extends DvProviderTorlemexComRemoteAction1
    {
        RemoteActions(DvDevice aDevice)
        {
            super(aDevice);
            enablePropertyProgress();
            enableActionAddRemoteAction();
            enableActionGetProgress();
            enableActionInteract();
        }

        protected String addRemoteAction(IDvInvocation aInvocation, String aAction)
        {
            if (aAction.isEmpty())
            {
                throw new ActionError("PIN needed", 715);
            }
            setPropertyProgress(aAction + ":0");
            return "id-" + aAction;
        }

        protected String getProgress(IDvInvocation aInvocation, String aId)
        {
            return aId + "=" + getPropertyProgress();
        }
    }

    private final BlockingQueue<String> iEvents = new ArrayBlockingQueue<String>(10);
    private ControlPointStack iStack;
    private DvDevice iDevice;
    private RemoteActions iProvider;
    private CpDeviceList iList;
    private CpProxyTorlemexComRemoteAction1 iProxy;

    @Before
    public void setUp() throws Exception
    {
        iStack = Library.create(new InitParams()).startCombined(new SubnetList().getSubnet(0).getSubnet()).getControlPointStack();
        iDevice = new DvDevice("remote-action-test");
        iDevice.setAttribute("Upnp.Domain", "upnp.org");
        iDevice.setAttribute("Upnp.Type", "MediaServer");
        iDevice.setAttribute("Upnp.Version", "1");
        iDevice.setAttribute("Upnp.FriendlyName", "Test server");
        iDevice.setAttribute("Upnp.Manufacturer", "Maker");
        iDevice.setAttribute("Upnp.ModelName", "Model");
        iProvider = new RemoteActions(iDevice);
        iDevice.setEnabled();
        final BlockingQueue<CpDevice> added = new ArrayBlockingQueue<CpDevice>(10);
        iList = new CpUpnpDeviceListFactory(iStack).createListDeviceType("upnp.org", "MediaServer", 1, new CpDeviceListListener() {
            public void deviceAdded(CpDevice aDevice)
            {
                added.add(aDevice);
            }

            public void deviceRemoved(CpDevice aDevice)
            {
                iEvents.add("removed " + aDevice.getUdn());
            }
        });
        CpDevice device = added.poll(5, TimeUnit.SECONDS);
        assertEquals("remote-action-test", device.getUdn());
        iProxy = new CpProxyTorlemexComRemoteAction1(device);
    }

    @After
    public void tearDown()
    {
        iProxy.dispose();
        iList.destroy();
        iDevice.destroy();
    }

    @Test
    public void publishedDeviceIsListedByItsTypeWithItsAttributes()
    {
        CpDevice device = newListOfType("MediaServer");
        assertEquals("1", device.getAttribute("Upnp.Service.torlemex.com.RemoteAction").getValue());
        assertEquals(null, device.getAttribute("Upnp.Service.torlemex.com.MoodGrid").getValue());
        assertEquals("Test server", device.getAttribute("Upnp.FriendlyName").getValue());
        assertTrue(device.getAttribute("Upnp.Location").getValue().startsWith("http://127.0.0.1/"));
        DeviceDescription description = new DeviceDescription(device.getAttribute("Upnp.DeviceXml").getValue());
        assertEquals("Maker", description.getManufacturer());
        assertEquals("Model", description.getModelName());
        assertEquals(null, newListOfType("MediaRenderer"));
    }

    private CpDevice newListOfType(String aType)
    {
        final BlockingQueue<CpDevice> added = new ArrayBlockingQueue<CpDevice>(10);
        CpDeviceList list = new CpUpnpDeviceListFactory(iStack).createListDeviceType("upnp.org", aType, 1, new CpDeviceListListener() {
            public void deviceAdded(CpDevice aDevice)
            {
                added.add(aDevice);
            }

            public void deviceRemoved(CpDevice aDevice)
            {
            }
        });
        try
        {
            return added.poll(1, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            list.destroy();
        }
    }

    @Test
    public void invocationRunsTheHandlerAndCompletesOnAWorkerThread() throws Exception
    {
        assertEquals("id-play", iProxy.syncAddRemoteAction("play"));
        final BlockingQueue<String> done = new ArrayBlockingQueue<String>(1);
        final Thread caller = Thread.currentThread();
        iProxy.beginGetProgress("id-play", new ICpProxyListener() {
            public void callbackAsyncComplete(long aAsyncHandle)
            {
                done.add((Thread.currentThread() != caller) + " " + iProxy.endGetProgress(aAsyncHandle));
            }
        });
        assertEquals("true id-play=play:0", done.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void errorsComeBackAsProxyErrorsWithTheirCodes()
    {
        assertEquals(715, errorOf(() -> iProxy.syncAddRemoteAction("")));
        assertEquals(501, errorOf(() -> iProxy.syncInteract("yes")));
        assertEquals(401, errorOf(() -> iProxy.syncCleanFinishedActions()));
    }

    private static int errorOf(Runnable aCall)
    {
        try
        {
            aCall.run();
        }
        catch (ProxyError e)
        {
            return e.getErrorCode();
        }
        fail("no ProxyError");
        return 0;
    }

    @Test
    public void propertyChangesReachTheSubscribedProxyUntilItUnsubscribes() throws Exception
    {
        iProxy.setPropertyProgressChanged(() -> iEvents.add("progress " + iProxy.getPropertyProgress()));
        iProxy.subscribe();
        iProvider.setPropertyProgress("a:50");
        assertEquals("progress a:50", iEvents.poll(5, TimeUnit.SECONDS));

        iProxy.unsubscribe();
        CpProxyTorlemexComRemoteAction1 witness = new CpProxyTorlemexComRemoteAction1(newListOfType("MediaServer"));
        witness.setPropertyProgressChanged(() -> iEvents.add("witness " + witness.getPropertyProgress()));
        witness.subscribe();
        assertEquals("witness a:50", iEvents.poll(5, TimeUnit.SECONDS));
        iProvider.setPropertyProgress("a:100");
        assertEquals("witness a:100", iEvents.poll(5, TimeUnit.SECONDS));
        assertEquals("a:50", iProxy.getPropertyProgress());
        assertEquals(null, iEvents.poll());
        witness.dispose();
    }

    @Test
    public void deviceGoingAwayIsReportedAndItsInvocationsFail() throws Exception
    {
        iDevice.setDisabled();
        assertEquals("removed remote-action-test", iEvents.poll(5, TimeUnit.SECONDS));
        int code = errorOf(() -> iProxy.syncGetProgress("id"));
        assertTrue(code < 10);
        assertNotEquals(0, code);
    }
}
