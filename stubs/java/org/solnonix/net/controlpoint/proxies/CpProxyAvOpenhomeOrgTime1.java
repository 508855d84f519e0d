// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.ArgumentUint;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterUint;

/**
 * Control Point proxy for the av.solnonix.org:Time:1 service.
 */
public class CpProxyAvOpenhomeOrgTime1 extends CpProxy
{
    private Action iActionTime;

    public class Time
    {
        private long iDuration;
        private long iSeconds;

        public Time(long aDuration, long aSeconds)
        {
            iDuration = aDuration;
            iSeconds = aSeconds;
        }
        public long getDuration()
        {
            return iDuration;
        }
        public long getSeconds()
        {
            return iSeconds;
        }
    }

    /**
     * Constructor.
     *
     * @param aDevice  the device to use
     */
    public CpProxyAvOpenhomeOrgTime1(CpDevice aDevice)
    {
        super("av-solnonix-org", "Time", 1, aDevice);
        iActionTime = new Action("Time");
        iActionTime.addOutputParameter(new ParameterUint("Duration"));
        iActionTime.addOutputParameter(new ParameterUint("Seconds"));
    }

    /**
     * Invoke the Time action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public Time syncTime()
    {
        SyncTimeAvOpenhomeOrgTime1 sync = new SyncTimeAvOpenhomeOrgTime1(this);
        beginTime(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new Time(sync.getDuration(), sync.getSeconds());
    }

    /**
     * Invoke the Time action; aListener is called from a worker thread when it completes.
     */
    public void beginTime(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionTime, aListener);
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionTime.getOutputParameter(0)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionTime.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Time action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginTime.
     * @throws ProxyError if the action failed on the device.
     */
    public Time endTime(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        long duration = Invocation.getOutputUint(aAsyncHandle, 0);
        long seconds = Invocation.getOutputUint(aAsyncHandle, 1);
        return new Time(duration, seconds);
    }

    /**
     * Releases the proxy, its actions and its properties. Does nothing if already disposed.
     */
    public void dispose()
    {
        synchronized (this)
        {
            if (iHandle == 0)
            {
                return;
            }
            disposeProxy();
            iHandle = 0;
            iActionTime.destroy();
        }
    }
}

class SyncTimeAvOpenhomeOrgTime1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgTime1 iService;
    private long iDuration;
    private long iSeconds;

    public SyncTimeAvOpenhomeOrgTime1(CpProxyAvOpenhomeOrgTime1 aProxy)
    {
        iService = aProxy;
    }
    public long getDuration()
    {
        return iDuration;
    }
    public long getSeconds()
    {
        return iSeconds;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyAvOpenhomeOrgTime1.Time result = iService.endTime(aAsyncHandle);
        iDuration = result.getDuration();
        iSeconds = result.getSeconds();
    }
}
