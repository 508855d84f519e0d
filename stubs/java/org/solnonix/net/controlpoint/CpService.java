// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.solnonix.net.core.Action;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvProvider;

/**
 * A proxy's way to a service of its device. An invocation runs on a worker thread: it is
 * dispatched by action name to the provider's handler, and its listener is then called there.
 */
public class CpService
{
    private static final ExecutorService sWorkers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "CpInvocation");
        t.setDaemon(true);
        return t;
    });

    private final String iDomain;
    private final String iType;
    private final CpDevice iDevice;

    CpService(String aDomain, String aType, CpDevice aDevice)
    {
        iDomain = aDomain;
        iType = aType;
        iDevice = aDevice;
    }

    /** The provider of this service, or null if the device or the service has gone. */
    DvProvider provider()
    {
        DvDevice device = iDevice.getDvDevice();
        return device.isEnabled() ? device.findProvider(iDomain, iType) : null;
    }

    public Invocation getInvocation(Action aAction, ICpProxyListener aListener)
    {
        return new Invocation(aAction, aListener);
    }

    public void invokeAction(final Invocation aInvocation)
    {
        sWorkers.execute(() -> {
            DvProvider provider = provider();
            if (provider == null)
            {
                aInvocation.setError(new ProxyError(1, "Device not reachable"));
            }
            else
            {
                // Changes the action makes are evented once it has answered, as a device sends
                // its events after its reply.
                provider.propertiesLock();
                try
                {
                    aInvocation.setOutputValues(provider.invoke(aInvocation.getAction().getName(), aInvocation.inputValues()));
                }
                catch (ActionError e)
                {
                    aInvocation.setError(new ProxyError(e.getCode(), e.getMessage()));
                }
                catch (RuntimeException e)
                {
                    aInvocation.setError(new ProxyError(501, "Action failed: " + e));
                }
            }
            try
            {
                aInvocation.complete();
            }
            finally
            {
                if (provider != null)
                {
                    provider.propertiesUnlock();
                }
            }
        });
    }
}
