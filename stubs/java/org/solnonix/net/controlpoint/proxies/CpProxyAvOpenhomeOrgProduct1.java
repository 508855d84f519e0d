// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.ArgumentUint;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;

/**
 * Control Point proxy for the av.solnonix.org:Product:1 service.
 */
public class CpProxyAvOpenhomeOrgProduct1 extends CpProxy
{
    private Action iActionSource;
    private Action iActionSourceIndex;
    private Action iActionSourceXml;
    private Action iActionSetSourceIndex;
    private PropertyUint iSourceCount;
    private PropertyUint iSourceIndex;
    private PropertyString iSourceXml;

    public class Source
    {
        private String iType;
        private String iName;

        public Source(String aType, String aName)
        {
            iType = aType;
            iName = aName;
        }
        public String getType()
        {
            return iType;
        }
        public String getName()
        {
            return iName;
        }
    }

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyAvOpenhomeOrgProduct1(CpDevice aDevice)
    {
        super("av-solnonix-org", "Product", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionSource = new Action("Source");
        iActionSource.addInputParameter(new ParameterUint("Index"));
        iActionSource.addOutputParameter(new ParameterString("Type", allowedValues));
        iActionSource.addOutputParameter(new ParameterString("Name", allowedValues));

        iActionSourceIndex = new Action("SourceIndex");
        iActionSourceIndex.addOutputParameter(new ParameterUint("Value"));

        iActionSourceXml = new Action("SourceXml");
        iActionSourceXml.addOutputParameter(new ParameterString("Value", allowedValues));

        iActionSetSourceIndex = new Action("SetSourceIndex");
        iActionSetSourceIndex.addInputParameter(new ParameterUint("Value"));

        iSourceCount = new PropertyUint("SourceCount", null);
        addProperty(iSourceCount);
        iSourceIndex = new PropertyUint("SourceIndex", null);
        addProperty(iSourceIndex);
        iSourceXml = new PropertyString("SourceXml", null);
        addProperty(iSourceXml);
    }

    /**
     * Invoke the Source action; aListener is called from a worker thread when it completes.
     */
    public void beginSource(long aIndex, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSource, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSource.getInputParameter(0), aIndex));
        invocation.addOutput(new ArgumentString((ParameterString)iActionSource.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionSource.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Source action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSource.
     * @throws ProxyError if the action failed on the device.
     */
    public Source endSource(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String type = Invocation.getOutputString(aAsyncHandle, 0);
        String name = Invocation.getOutputString(aAsyncHandle, 1);
        return new Source(type, name);
    }

    /**
     * Invoke the SourceIndex action; aListener is called from a worker thread when it completes.
     */
    public void beginSourceIndex(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSourceIndex, aListener);
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionSourceIndex.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SourceIndex action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSourceIndex.
     * @throws ProxyError if the action failed on the device.
     */
    public long endSourceIndex(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputUint(aAsyncHandle, 0);
    }

    /**
     * Invoke the SourceXml action; aListener is called from a worker thread when it completes.
     */
    public void beginSourceXml(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSourceXml, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionSourceXml.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SourceXml action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSourceXml.
     * @throws ProxyError if the action failed on the device.
     */
    public String endSourceXml(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputString(aAsyncHandle, 0);
    }

    /**
     * Invoke the SetSourceIndex action; aListener is called from a worker thread when it completes.
     */
    public void beginSetSourceIndex(long aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetSourceIndex, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetSourceIndex.getInputParameter(0), aValue));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetSourceIndex action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetSourceIndex.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetSourceIndex(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Query the value of the SourceCount state variable, as last evented.
     */
    public long getPropertySourceCount()
    {
        propertyReadLock();
        long val = iSourceCount.getValue();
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
            iActionSource.destroy();
            iActionSourceIndex.destroy();
            iActionSourceXml.destroy();
            iActionSetSourceIndex.destroy();
            iSourceCount.destroy();
            iSourceIndex.destroy();
            iSourceXml.destroy();
        }
    }
}
