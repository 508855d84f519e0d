package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentBinary;
import org.solnonix.net.controlpoint.ArgumentBool;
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
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyBinary;
import org.solnonix.net.core.PropertyBool;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;

/**
 * Control Point proxy for the torlemex.com:Recordlist:1 service.
 */
public class CpProxyTorlemexComRecordlist1 extends CpProxy
{
    private Action iActionAnalogPath;
    private Action iActionClearLevels;
    private Action iActionDeleteAll;
    private Action iActionDeleteId;
    private Action iActionGetLevels;
    private Action iActionGetRecordMonitor;
    private Action iActionId;
    private Action iActionIdArray;
    private Action iActionLookupMetadata;
    private Action iActionPlay;
    private Action iActionReadList;
    private Action iActionRecord;
    private Action iActionRecordAction;
    private Action iActionSetRecordMonitor;
    private Action iActionStop;
    private Action iActionTransportState;
    private PropertyBool iAnalogPath;
    private IPropertyChangeListener iAnalogPathChanged;
    private PropertyUint iId;
    private IPropertyChangeListener iIdChanged;
    private PropertyBinary iIdArray;
    private IPropertyChangeListener iIdArrayChanged;
    private PropertyString iProgress;
    private IPropertyChangeListener iProgressChanged;
    private PropertyBool iRecordMonitor;
    private IPropertyChangeListener iRecordMonitorChanged;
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
    public CpProxyTorlemexComRecordlist1(CpDevice aDevice)
    {
        super("torlemex-com", "Recordlist", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionAnalogPath = new Action("AnalogPath");
        iActionAnalogPath.addOutputParameter(new ParameterBool("Value"));

        iActionClearLevels = new Action("ClearLevels");

        iActionDeleteAll = new Action("DeleteAll");

        iActionDeleteId = new Action("DeleteId");
        iActionDeleteId.addInputParameter(new ParameterUint("Value"));

        iActionGetLevels = new Action("GetLevels");
        iActionGetLevels.addOutputParameter(new ParameterString("Value", allowedValues));

        iActionGetRecordMonitor = new Action("GetRecordMonitor");
        iActionGetRecordMonitor.addOutputParameter(new ParameterBool("Value"));

        iActionId = new Action("Id");
        iActionId.addOutputParameter(new ParameterUint("Value"));

        iActionIdArray = new Action("IdArray");
        iActionIdArray.addOutputParameter(new ParameterUint("Token"));
        iActionIdArray.addOutputParameter(new ParameterBinary("Array"));

        iActionLookupMetadata = new Action("LookupMetadata");

        iActionPlay = new Action("Play");

        iActionReadList = new Action("ReadList");
        iActionReadList.addInputParameter(new ParameterString("IdList", allowedValues));
        iActionReadList.addOutputParameter(new ParameterString("TrackList", allowedValues));

        iActionRecord = new Action("Record");

        iActionRecordAction = new Action("RecordAction");
        iActionRecordAction.addInputParameter(new ParameterString("Action", allowedValues));

        iActionSetRecordMonitor = new Action("SetRecordMonitor");
        iActionSetRecordMonitor.addInputParameter(new ParameterBool("Value"));

        iActionStop = new Action("Stop");

        iActionTransportState = new Action("TransportState");
        iActionTransportState.addOutputParameter(new ParameterString("Value", allowedValues));

        iAnalogPathChanged = new PropertyChangeListener();
        iAnalogPath = new PropertyBool("AnalogPath", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                analogPathPropertyChanged();
            }
        });
        addProperty(iAnalogPath);
        iIdChanged = new PropertyChangeListener();
        iId = new PropertyUint("Id", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                idPropertyChanged();
            }
        });
        addProperty(iId);
        iIdArrayChanged = new PropertyChangeListener();
        iIdArray = new PropertyBinary("IdArray", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                idArrayPropertyChanged();
            }
        });
        addProperty(iIdArray);
        iProgressChanged = new PropertyChangeListener();
        iProgress = new PropertyString("Progress", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                progressPropertyChanged();
            }
        });
        addProperty(iProgress);
        iRecordMonitorChanged = new PropertyChangeListener();
        iRecordMonitor = new PropertyBool("RecordMonitor", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                recordMonitorPropertyChanged();
            }
        });
        addProperty(iRecordMonitor);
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
     * Invoke the AnalogPath action; aListener is called from a worker thread when it completes.
     */
    public void beginAnalogPath(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionAnalogPath, aListener);
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionAnalogPath.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the AnalogPath action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginAnalogPath.
     * @throws ProxyError if the action failed on the device.
     */
    public boolean endAnalogPath(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputBool(aAsyncHandle, 0);
    }

    /**
     * Invoke the ClearLevels action; aListener is called from a worker thread when it completes.
     */
    public void beginClearLevels(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionClearLevels, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the ClearLevels action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginClearLevels.
     * @throws ProxyError if the action failed on the device.
     */
    public void endClearLevels(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the DeleteAll action; aListener is called from a worker thread when it completes.
     */
    public void beginDeleteAll(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionDeleteAll, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the DeleteAll action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginDeleteAll.
     * @throws ProxyError if the action failed on the device.
     */
    public void endDeleteAll(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the DeleteId action; aListener is called from a worker thread when it completes.
     */
    public void beginDeleteId(long aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionDeleteId, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionDeleteId.getInputParameter(0), aValue));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the DeleteId action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginDeleteId.
     * @throws ProxyError if the action failed on the device.
     */
    public void endDeleteId(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the GetLevels action; aListener is called from a worker thread when it completes.
     */
    public void beginGetLevels(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetLevels, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetLevels.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the GetLevels action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGetLevels.
     * @throws ProxyError if the action failed on the device.
     */
    public String endGetLevels(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputString(aAsyncHandle, 0);
    }

    /**
     * Invoke the GetRecordMonitor action; aListener is called from a worker thread when it completes.
     */
    public void beginGetRecordMonitor(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetRecordMonitor, aListener);
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionGetRecordMonitor.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the GetRecordMonitor action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGetRecordMonitor.
     * @throws ProxyError if the action failed on the device.
     */
    public boolean endGetRecordMonitor(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputBool(aAsyncHandle, 0);
    }

    /**
     * Invoke the Id action; aListener is called from a worker thread when it completes.
     */
    public void beginId(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionId, aListener);
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionId.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Id action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginId.
     * @throws ProxyError if the action failed on the device.
     */
    public long endId(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputUint(aAsyncHandle, 0);
    }

    /**
     * Invoke the IdArray action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public IdArray syncIdArray()
    {
        SyncIdArrayTorlemexComRecordlist1 sync = new SyncIdArrayTorlemexComRecordlist1(this);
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
     * Invoke the LookupMetadata action; aListener is called from a worker thread when it completes.
     */
    public void beginLookupMetadata(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionLookupMetadata, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the LookupMetadata action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginLookupMetadata.
     * @throws ProxyError if the action failed on the device.
     */
    public void endLookupMetadata(long aAsyncHandle)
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
        SyncReadListTorlemexComRecordlist1 sync = new SyncReadListTorlemexComRecordlist1(this);
        beginReadList(aIdList, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getTrackList();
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
     * Invoke the Record action; aListener is called from a worker thread when it completes.
     */
    public void beginRecord(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionRecord, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Record action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginRecord.
     * @throws ProxyError if the action failed on the device.
     */
    public void endRecord(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the RecordAction action; aListener is called from a worker thread when it completes.
     */
    public void beginRecordAction(String aAction, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionRecordAction, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionRecordAction.getInputParameter(0), aAction));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the RecordAction action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginRecordAction.
     * @throws ProxyError if the action failed on the device.
     */
    public void endRecordAction(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the SetRecordMonitor action; aListener is called from a worker thread when it completes.
     */
    public void beginSetRecordMonitor(boolean aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetRecordMonitor, aListener);
        invocation.addInput(new ArgumentBool((ParameterBool)iActionSetRecordMonitor.getInputParameter(0), aValue));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetRecordMonitor action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetRecordMonitor.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetRecordMonitor(long aAsyncHandle)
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
     * Set a delegate to be run when the AnalogPath state variable changes.
     */
    public void setPropertyAnalogPathChanged(IPropertyChangeListener aAnalogPathChanged)
    {
        synchronized (iPropertyLock)
        {
            iAnalogPathChanged = aAnalogPathChanged;
        }
    }

    /**
     * Set a delegate to be run when the Id state variable changes.
     */
    public void setPropertyIdChanged(IPropertyChangeListener aIdChanged)
    {
        synchronized (iPropertyLock)
        {
            iIdChanged = aIdChanged;
        }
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
     * Set a delegate to be run when the Progress state variable changes.
     */
    public void setPropertyProgressChanged(IPropertyChangeListener aProgressChanged)
    {
        synchronized (iPropertyLock)
        {
            iProgressChanged = aProgressChanged;
        }
    }

    /**
     * Query the value of the Progress state variable, as last evented.
     */
    public String getPropertyProgress()
    {
        propertyReadLock();
        String val = iProgress.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Set a delegate to be run when the RecordMonitor state variable changes.
     */
    public void setPropertyRecordMonitorChanged(IPropertyChangeListener aRecordMonitorChanged)
    {
        synchronized (iPropertyLock)
        {
            iRecordMonitorChanged = aRecordMonitorChanged;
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
            iActionAnalogPath.destroy();
            iActionClearLevels.destroy();
            iActionDeleteAll.destroy();
            iActionDeleteId.destroy();
            iActionGetLevels.destroy();
            iActionGetRecordMonitor.destroy();
            iActionId.destroy();
            iActionIdArray.destroy();
            iActionLookupMetadata.destroy();
            iActionPlay.destroy();
            iActionReadList.destroy();
            iActionRecord.destroy();
            iActionRecordAction.destroy();
            iActionSetRecordMonitor.destroy();
            iActionStop.destroy();
            iActionTransportState.destroy();
            iAnalogPath.destroy();
            iId.destroy();
            iIdArray.destroy();
            iProgress.destroy();
            iRecordMonitor.destroy();
            iTransportState.destroy();
        }
    }

    private void analogPathPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iAnalogPathChanged);
        }
    }

    private void idPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iIdChanged);
        }
    }

    private void idArrayPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iIdArrayChanged);
        }
    }

    private void progressPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iProgressChanged);
        }
    }

    private void recordMonitorPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iRecordMonitorChanged);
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

class SyncIdArrayTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private long iToken;
    private byte[] iArray;

    public SyncIdArrayTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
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
        CpProxyTorlemexComRecordlist1.IdArray result = iService.endIdArray(aAsyncHandle);
        iToken = result.getToken();
        iArray = result.getArray();
    }
}

class SyncReadListTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private String iTrackList;

    public SyncReadListTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    public String getTrackList()
    {
        return iTrackList;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iTrackList = iService.endReadList(aAsyncHandle);
    }
}
