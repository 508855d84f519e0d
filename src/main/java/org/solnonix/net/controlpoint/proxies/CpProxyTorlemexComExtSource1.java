package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.ArgumentUint;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.PropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;

/**
 * Control Point proxy for the torlemex.com:ExtSource:1 service.
 */
public class CpProxyTorlemexComExtSource1 extends CpProxy implements ICpProxyTorlemexComExtSource1
{
    private Action iActionSourceConfig;
    private Action iActionSetSourceConfig;
    private Action iActionSourceXml;
    private Action iActionSourceXmlChangeCount;
    private PropertyString iSourceXml;
    private IPropertyChangeListener iSourceXmlChanged;
    private Object iPropertyLock;

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyTorlemexComExtSource1(CpDevice aDevice)
    {
        super("torlemex-com", "ExtSource", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionSourceConfig = new Action("SourceConfig");
        iActionSourceConfig.addInputParameter(new ParameterUint("Index"));
        iActionSourceConfig.addOutputParameter(new ParameterString("Value", allowedValues));

        iActionSetSourceConfig = new Action("SetSourceConfig");
        iActionSetSourceConfig.addInputParameter(new ParameterUint("Index"));
        iActionSetSourceConfig.addInputParameter(new ParameterString("Value", allowedValues));

        iActionSourceXml = new Action("SourceXml");
        iActionSourceXml.addOutputParameter(new ParameterString("Value", allowedValues));

        iActionSourceXmlChangeCount = new Action("SourceXmlChangeCount");
        iActionSourceXmlChangeCount.addOutputParameter(new ParameterUint("Value"));

        iSourceXmlChanged = new PropertyChangeListener();
        iSourceXml = new PropertyString("SourceXml", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                sourceXmlPropertyChanged();
            }
        });
        addProperty(iSourceXml);
        iPropertyLock = new Object();
    }

    /**
     * Invoke the SourceConfig action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncSourceConfig(long aIndex)
    {
        SyncSourceConfigTorlemexComExtSource1 sync = new SyncSourceConfigTorlemexComExtSource1(this);
        beginSourceConfig(aIndex, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the SourceConfig action; aListener is called from a worker thread when it completes.
     */
    public void beginSourceConfig(long aIndex, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSourceConfig, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSourceConfig.getInputParameter(0), aIndex));
        invocation.addOutput(new ArgumentString((ParameterString)iActionSourceConfig.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SourceConfig action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSourceConfig.
     * @throws ProxyError if the action failed on the device.
     */
    public String endSourceConfig(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputString(aAsyncHandle, 0);
    }

    /**
     * Invoke the SetSourceConfig action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetSourceConfig(long aIndex, String aValue)
    {
        SyncSetSourceConfigTorlemexComExtSource1 sync = new SyncSetSourceConfigTorlemexComExtSource1(this);
        beginSetSourceConfig(aIndex, aValue, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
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
     * Invoke the SourceXmlChangeCount action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public long syncSourceXmlChangeCount()
    {
        SyncSourceXmlChangeCountTorlemexComExtSource1 sync = new SyncSourceXmlChangeCountTorlemexComExtSource1(this);
        beginSourceXmlChangeCount(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the SourceXmlChangeCount action; aListener is called from a worker thread when it completes.
     */
    public void beginSourceXmlChangeCount(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSourceXmlChangeCount, aListener);
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionSourceXmlChangeCount.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SourceXmlChangeCount action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSourceXmlChangeCount.
     * @throws ProxyError if the action failed on the device.
     */
    public long endSourceXmlChangeCount(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputUint(aAsyncHandle, 0);
    }

    /**
     * Set a delegate to be run when the SourceXml state variable changes.
     */
    public void setPropertySourceXmlChanged(IPropertyChangeListener aSourceXmlChanged)
    {
        synchronized (iPropertyLock)
        {
            iSourceXmlChanged = aSourceXmlChanged;
        }
    }

    /**
     * Query the value of the SourceXml state variable, as last evented.
     */
    public String getPropertySourceXml()
    {
        propertyReadLock();
        String val = iSourceXml.getValue();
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
            iActionSourceConfig.destroy();
            iActionSetSourceConfig.destroy();
            iActionSourceXml.destroy();
            iActionSourceXmlChangeCount.destroy();
            iSourceXml.destroy();
        }
    }

    private void sourceXmlPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iSourceXmlChanged);
        }
    }
}
