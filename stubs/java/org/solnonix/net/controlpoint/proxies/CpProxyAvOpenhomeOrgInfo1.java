// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;

/**
 * Control Point proxy for the av.solnonix.org:Info:1 service.
 */
public class CpProxyAvOpenhomeOrgInfo1 extends CpProxy
{
    private Action iActionTrack;
    private PropertyUint iBitDepth;
    private PropertyUint iBitRate;
    private PropertyString iCodecName;
    private PropertyUint iDuration;
    private PropertyUint iSampleRate;

    public class Track
    {
        private String iUri;
        private String iMetadata;

        public Track(String aUri, String aMetadata)
        {
            iUri = aUri;
            iMetadata = aMetadata;
        }
        public String getUri()
        {
            return iUri;
        }
        public String getMetadata()
        {
            return iMetadata;
        }
    }

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyAvOpenhomeOrgInfo1(CpDevice aDevice)
    {
        super("av-solnonix-org", "Info", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionTrack = new Action("Track");
        iActionTrack.addOutputParameter(new ParameterString("Uri", allowedValues));
        iActionTrack.addOutputParameter(new ParameterString("Metadata", allowedValues));

        iBitDepth = new PropertyUint("BitDepth", null);
        addProperty(iBitDepth);
        iBitRate = new PropertyUint("BitRate", null);
        addProperty(iBitRate);
        iCodecName = new PropertyString("CodecName", null);
        addProperty(iCodecName);
        iDuration = new PropertyUint("Duration", null);
        addProperty(iDuration);
        iSampleRate = new PropertyUint("SampleRate", null);
        addProperty(iSampleRate);
    }

    /**
     * Invoke the Track action; aListener is called from a worker thread when it completes.
     */
    public void beginTrack(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionTrack, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionTrack.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionTrack.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Track action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginTrack.
     * @throws ProxyError if the action failed on the device.
     */
    public Track endTrack(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String uri = Invocation.getOutputString(aAsyncHandle, 0);
        String metadata = Invocation.getOutputString(aAsyncHandle, 1);
        return new Track(uri, metadata);
    }

    /**
     * Query the value of the BitDepth state variable, as last evented.
     */
    public long getPropertyBitDepth()
    {
        propertyReadLock();
        long val = iBitDepth.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Query the value of the BitRate state variable, as last evented.
     */
    public long getPropertyBitRate()
    {
        propertyReadLock();
        long val = iBitRate.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Query the value of the CodecName state variable, as last evented.
     */
    public String getPropertyCodecName()
    {
        propertyReadLock();
        String val = iCodecName.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Query the value of the Duration state variable, as last evented.
     */
    public long getPropertyDuration()
    {
        propertyReadLock();
        long val = iDuration.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Query the value of the SampleRate state variable, as last evented.
     */
    public long getPropertySampleRate()
    {
        propertyReadLock();
        long val = iSampleRate.getValue();
        propertyReadUnlock();
        return val;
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
            iActionTrack.destroy();
            iBitDepth.destroy();
            iBitRate.destroy();
            iCodecName.destroy();
            iDuration.destroy();
            iSampleRate.destroy();
        }
    }
}
