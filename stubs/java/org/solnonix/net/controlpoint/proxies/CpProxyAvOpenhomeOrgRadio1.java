// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentBinary;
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
import org.solnonix.net.core.ParameterBinary;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyBinary;
import org.solnonix.net.core.PropertyString;

/**
 * Control Point proxy for the av.solnonix.org:Radio:1 service.
 */
public class CpProxyAvOpenhomeOrgRadio1 extends CpProxy
{
    private Action iActionIdArray;
    private Action iActionPause;
    private Action iActionPlay;
    private Action iActionReadList;
    private Action iActionSetChannel;
    private Action iActionSetId;
    private Action iActionStop;
    private Action iActionTransportState;
    private PropertyBinary iIdArray;
    private IPropertyChangeListener iIdArrayChanged;
    private PropertyString iTransportState;
    private IPropertyChangeListener iTransportStateChanged;
    private Object iPropertyLock;

    public class IdArray
    {
        private long iToken;
        private byte[] iArray;

        public IdArray(long aToken, byte[] aArray)
        {
            iToken = aToken;
            iArray = aArray;
        }
        public long getToken()
        {
            return iToken;
        }
        public byte[] getArray()
        {
            return iArray;
        }
    }

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyAvOpenhomeOrgRadio1(CpDevice aDevice)
    {
        super("av-solnonix-org", "Radio", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionIdArray = new Action("IdArray");
        iActionIdArray.addOutputParameter(new ParameterUint("Token"));
        iActionIdArray.addOutputParameter(new ParameterBinary("Array"));

        iActionPause = new Action("Pause");

        iActionPlay = new Action("Play");

        iActionReadList = new Action("ReadList");
        iActionReadList.addInputParameter(new ParameterString("IdList", allowedValues));
        iActionReadList.addOutputParameter(new ParameterString("ChannelList", allowedValues));

        iActionSetChannel = new Action("SetChannel");
        iActionSetChannel.addInputParameter(new ParameterString("Uri", allowedValues));
        iActionSetChannel.addInputParameter(new ParameterString("Metadata", allowedValues));

        iActionSetId = new Action("SetId");
        iActionSetId.addInputParameter(new ParameterUint("Value"));
        iActionSetId.addInputParameter(new ParameterString("Uri", allowedValues));

        iActionStop = new Action("Stop");

        iActionTransportState = new Action("TransportState");
        iActionTransportState.addOutputParameter(new ParameterString("Value", allowedValues));

        iIdArrayChanged = new PropertyChangeListener();
        iIdArray = new PropertyBinary("IdArray", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                idArrayPropertyChanged();
            }
        });
        addProperty(iIdArray);
        iTransportStateChanged = new PropertyChangeListener();
        iTransportState = new PropertyString("TransportState", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                transportStatePropertyChanged();
            }
        });
        addProperty(iTransportState);
        iPropertyLock = new Object();
    }

    /**
     * Invoke the IdArray action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public IdArray syncIdArray()
    {
        SyncIdArrayAvOpenhomeOrgRadio1 sync = new SyncIdArrayAvOpenhomeOrgRadio1(this);
        beginIdArray(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new IdArray(sync.getToken(), sync.getArray());
    }

    /**
     * Invoke the IdArray action; aListener is called from a worker thread when it completes.
     */
    public void beginIdArray(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionIdArray, aListener);
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionIdArray.getOutputParameter(0)));
        invocation.addOutput(new ArgumentBinary((ParameterBinary)iActionIdArray.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the IdArray action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginIdArray.
     * @throws ProxyError if the action failed on the device.
     */
    public IdArray endIdArray(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        long token = Invocation.getOutputUint(aAsyncHandle, 0);
        byte[] array = Invocation.getOutputBinary(aAsyncHandle, 1);
        return new IdArray(token, array);
    }

    /**
     * Invoke the Pause action; aListener is called from a worker thread when it completes.
     */
    public void beginPause(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPause, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Pause action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginPause.
     * @throws ProxyError if the action failed on the device.
     */
    public void endPause(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Play action; aListener is called from a worker thread when it completes.
     */
    public void beginPlay(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPlay, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Play action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginPlay.
     * @throws ProxyError if the action failed on the device.
     */
    public void endPlay(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the ReadList action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncReadList(String aIdList)
    {
        SyncReadListAvOpenhomeOrgRadio1 sync = new SyncReadListAvOpenhomeOrgRadio1(this);
        beginReadList(aIdList, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getChannelList();
    }

    /**
     * Invoke the ReadList action; aListener is called from a worker thread when it completes.
     */
    public void beginReadList(String aIdList, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionReadList, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionReadList.getInputParameter(0), aIdList));
        invocation.addOutput(new ArgumentString((ParameterString)iActionReadList.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the ReadList action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginReadList.
     * @throws ProxyError if the action failed on the device.
     */
    public String endReadList(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputString(aAsyncHandle, 0);
    }

    /**
     * Invoke the SetChannel action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetChannel(String aUri, String aMetadata)
    {
        SyncSetChannelAvOpenhomeOrgRadio1 sync = new SyncSetChannelAvOpenhomeOrgRadio1(this);
        beginSetChannel(aUri, aMetadata, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SetChannel action; aListener is called from a worker thread when it completes.
     */
    public void beginSetChannel(String aUri, String aMetadata, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetChannel, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionSetChannel.getInputParameter(0), aUri));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetChannel.getInputParameter(1), aMetadata));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetChannel action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetChannel.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetChannel(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the SetId action; aListener is called from a worker thread when it completes.
     */
    public void beginSetId(long aValue, String aUri, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetId, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetId.getInputParameter(0), aValue));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetId.getInputParameter(1), aUri));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetId action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetId.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetId(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Stop action; aListener is called from a worker thread when it completes.
     */
    public void beginStop(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionStop, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Stop action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginStop.
     * @throws ProxyError if the action failed on the device.
     */
    public void endStop(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the TransportState action; aListener is called from a worker thread when it completes.
     */
    public void beginTransportState(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionTransportState, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionTransportState.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the TransportState action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginTransportState.
     * @throws ProxyError if the action failed on the device.
     */
    public String endTransportState(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputString(aAsyncHandle, 0);
    }

    /**
     * Set a delegate to be run when the IdArray state variable changes.
     */
    public void setPropertyIdArrayChanged(IPropertyChangeListener aIdArrayChanged)
    {
        synchronized (iPropertyLock)
        {
            iIdArrayChanged = aIdArrayChanged;
        }
    }

    /**
     * Set a delegate to be run when the TransportState state variable changes.
     */
    public void setPropertyTransportStateChanged(IPropertyChangeListener aTransportStateChanged)
    {
        synchronized (iPropertyLock)
        {
            iTransportStateChanged = aTransportStateChanged;
        }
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
            iActionIdArray.destroy();
            iActionPause.destroy();
            iActionPlay.destroy();
            iActionReadList.destroy();
            iActionSetChannel.destroy();
            iActionSetId.destroy();
            iActionStop.destroy();
            iActionTransportState.destroy();
            iIdArray.destroy();
            iTransportState.destroy();
        }
    }

    private void idArrayPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iIdArrayChanged);
        }
    }

    private void transportStatePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iTransportStateChanged);
        }
    }
}

class SyncIdArrayAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;
    private long iToken;
    private byte[] iArray;

    public SyncIdArrayAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    public long getToken()
    {
        return iToken;
    }
    public byte[] getArray()
    {
        return iArray;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyAvOpenhomeOrgRadio1.IdArray result = iService.endIdArray(aAsyncHandle);
        iToken = result.getToken();
        iArray = result.getArray();
    }
}

class SyncReadListAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;
    private String iChannelList;

    public SyncReadListAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    public String getChannelList()
    {
        return iChannelList;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iChannelList = iService.endReadList(aAsyncHandle);
    }
}

class SyncSetChannelAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;

    public SyncSetChannelAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetChannel(aAsyncHandle);
    }
}
