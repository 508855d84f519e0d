// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentString;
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
import org.solnonix.net.core.PropertyString;

/**
 * Control Point proxy for the upnp.org:ConnectionManager:1 service.
 */
public class CpProxyUpnpOrgConnectionManager1 extends CpProxy
{
    private Action iActionGetProtocolInfo;
    private PropertyString iSourceProtocolInfo;
    private IPropertyChangeListener iSourceProtocolInfoChanged;
    private PropertyString iSinkProtocolInfo;
    private IPropertyChangeListener iSinkProtocolInfoChanged;
    private Object iPropertyLock;

    public class GetProtocolInfo
    {
        private String iSource;
        private String iSink;

        public GetProtocolInfo(String aSource, String aSink)
        {
            iSource = aSource;
            iSink = aSink;
        }
        public String getSource()
        {
            return iSource;
        }
        public String getSink()
        {
            return iSink;
        }
    }

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyUpnpOrgConnectionManager1(CpDevice aDevice)
    {
        super("upnp-org", "ConnectionManager", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionGetProtocolInfo = new Action("GetProtocolInfo");
        iActionGetProtocolInfo.addOutputParameter(new ParameterString("Source", allowedValues));
        iActionGetProtocolInfo.addOutputParameter(new ParameterString("Sink", allowedValues));

        iSourceProtocolInfoChanged = new PropertyChangeListener();
        iSourceProtocolInfo = new PropertyString("SourceProtocolInfo", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                sourceProtocolInfoPropertyChanged();
            }
        });
        addProperty(iSourceProtocolInfo);
        iSinkProtocolInfoChanged = new PropertyChangeListener();
        iSinkProtocolInfo = new PropertyString("SinkProtocolInfo", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                sinkProtocolInfoPropertyChanged();
            }
        });
        addProperty(iSinkProtocolInfo);
        iPropertyLock = new Object();
    }

    /**
     * Invoke the GetProtocolInfo action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public GetProtocolInfo syncGetProtocolInfo()
    {
        SyncGetProtocolInfoUpnpOrgConnectionManager1 sync = new SyncGetProtocolInfoUpnpOrgConnectionManager1(this);
        beginGetProtocolInfo(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new GetProtocolInfo(sync.getSource(), sync.getSink());
    }

    /**
     * Invoke the GetProtocolInfo action; aListener is called from a worker thread when it completes.
     */
    public void beginGetProtocolInfo(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetProtocolInfo, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetProtocolInfo.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetProtocolInfo.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the GetProtocolInfo action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGetProtocolInfo.
     * @throws ProxyError if the action failed on the device.
     */
    public GetProtocolInfo endGetProtocolInfo(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String source = Invocation.getOutputString(aAsyncHandle, 0);
        String sink = Invocation.getOutputString(aAsyncHandle, 1);
        return new GetProtocolInfo(source, sink);
    }

    /**
     * Set a delegate to be run when the SourceProtocolInfo state variable changes.
     */
    public void setPropertySourceProtocolInfoChanged(IPropertyChangeListener aSourceProtocolInfoChanged)
    {
        synchronized (iPropertyLock)
        {
            iSourceProtocolInfoChanged = aSourceProtocolInfoChanged;
        }
    }

    /**
     * Query the value of the SourceProtocolInfo state variable, as last evented.
     */
    public String getPropertySourceProtocolInfo()
    {
        propertyReadLock();
        String val = iSourceProtocolInfo.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Set a delegate to be run when the SinkProtocolInfo state variable changes.
     */
    public void setPropertySinkProtocolInfoChanged(IPropertyChangeListener aSinkProtocolInfoChanged)
    {
        synchronized (iPropertyLock)
        {
            iSinkProtocolInfoChanged = aSinkProtocolInfoChanged;
        }
    }

    /**
     * Query the value of the SinkProtocolInfo state variable, as last evented.
     */
    public String getPropertySinkProtocolInfo()
    {
        propertyReadLock();
        String val = iSinkProtocolInfo.getValue();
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
            iActionGetProtocolInfo.destroy();
            iSourceProtocolInfo.destroy();
            iSinkProtocolInfo.destroy();
        }
    }

    private void sourceProtocolInfoPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iSourceProtocolInfoChanged);
        }
    }

    private void sinkProtocolInfoPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iSinkProtocolInfoChanged);
        }
    }
}

class SyncGetProtocolInfoUpnpOrgConnectionManager1 extends SyncProxyAction
{
    private CpProxyUpnpOrgConnectionManager1 iService;
    private String iSource;
    private String iSink;

    public SyncGetProtocolInfoUpnpOrgConnectionManager1(CpProxyUpnpOrgConnectionManager1 aProxy)
    {
        iService = aProxy;
    }
    public String getSource()
    {
        return iSource;
    }
    public String getSink()
    {
        return iSink;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyUpnpOrgConnectionManager1.GetProtocolInfo result = iService.endGetProtocolInfo(aAsyncHandle);
        iSource = result.getSource();
        iSink = result.getSink();
    }
}
