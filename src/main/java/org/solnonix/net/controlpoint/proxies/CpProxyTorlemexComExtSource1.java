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
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;

/**
 * Control Point proxy for the torlemex.com:ExtSource:1 service.
 */
public class CpProxyTorlemexComExtSource1 extends CpProxy
{
    private Action iActionSetSourceConfig;
    private Action iActionSourceXml;
    private PropertyString iSourceXml;

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyTorlemexComExtSource1(CpDevice aDevice)
    {
        super("torlemex-com", "ExtSource", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionSetSourceConfig = new Action("SetSourceConfig");
        iActionSetSourceConfig.addInputParameter(new ParameterUint("Index"));
        iActionSetSourceConfig.addInputParameter(new ParameterString("Value", allowedValues));

        iActionSourceXml = new Action("SourceXml");
        iActionSourceXml.addOutputParameter(new ParameterString("Value", allowedValues));

        iSourceXml = new PropertyString("SourceXml", null);
        addProperty(iSourceXml);
    }

    /**
     * Invoke the SetSourceConfig action; aListener is called from a worker thread when it completes.
     */
    public void beginSetSourceConfig(long aIndex, String aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetSourceConfig, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetSourceConfig.getInputParameter(0), aIndex));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetSourceConfig.getInputParameter(1), aValue));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetSourceConfig action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetSourceConfig.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetSourceConfig(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the SourceXml action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncSourceXml()
    {
        SyncSourceXmlTorlemexComExtSource1 sync = new SyncSourceXmlTorlemexComExtSource1(this);
        beginSourceXml(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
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
            iActionSetSourceConfig.destroy();
            iActionSourceXml.destroy();
            iSourceXml.destroy();
        }
    }
}

class SyncSourceXmlTorlemexComExtSource1 extends SyncProxyAction
{
    private CpProxyTorlemexComExtSource1 iService;
    private String iValue;

    public SyncSourceXmlTorlemexComExtSource1(CpProxyTorlemexComExtSource1 aProxy)
    {
        iService = aProxy;
    }
    public String getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endSourceXml(aAsyncHandle);
    }
}
