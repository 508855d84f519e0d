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
public class CpProxyTorlemexComRecordlist1 extends CpProxy implements ICpProxyTorlemexComRecordlist1
{
    private Action iActionAnalogPath;
    private Action iActionClearLevels;
    private Action iActionDeleteAll;
    private Action iActionDeleteId;
    private Action iActionGetLevels;
    private Action iActionGetRecordMonitor;
    private Action iActionId;
    private Action iActionIdArray;
    private Action iActionIdArrayChanged;
    private Action iActionLookupMetadata;
    private Action iActionPlay;
    private Action iActionProtocolInfo;
    private Action iActionRead;
    private Action iActionReadAlternativeList;
    private Action iActionReadList;
    private Action iActionRecord;
    private Action iActionRecordAction;
    private Action iActionSetRecordMonitor;
    private Action iActionStop;
    private Action iActionTracksMax;
    private Action iActionTransportState;
    private Action iActionUpdateTrack;
    private PropertyBool iAnalogPath;
    private IPropertyChangeListener iAnalogPathChanged;
    private PropertyUint iId;
    private IPropertyChangeListener iIdChanged;
    private PropertyBinary iIdArray;
    private IPropertyChangeListener iIdArrayChanged;
    private PropertyString iLevels;
    private IPropertyChangeListener iLevelsChanged;
    private PropertyString iProgress;
    private IPropertyChangeListener iProgressChanged;
    private PropertyString iProtocolInfo;
    private IPropertyChangeListener iProtocolInfoChanged;
    private PropertyBool iRecordMonitor;
    private IPropertyChangeListener iRecordMonitorChanged;
    private PropertyUint iTracksMax;
    private IPropertyChangeListener iTracksMaxChanged;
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

    public class Read
    {
        private String iUri;
        private String iMetadata;

        public Read(String aUri, String aMetadata)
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

        iActionIdArrayChanged = new Action("IdArrayChanged");
        iActionIdArrayChanged.addInputParameter(new ParameterUint("Token"));
        iActionIdArrayChanged.addOutputParameter(new ParameterBool("Value"));

        iActionLookupMetadata = new Action("LookupMetadata");

        iActionPlay = new Action("Play");

        iActionProtocolInfo = new Action("ProtocolInfo");
        iActionProtocolInfo.addOutputParameter(new ParameterString("Value", allowedValues));

        iActionRead = new Action("Read");
        iActionRead.addInputParameter(new ParameterUint("Id"));
        iActionRead.addOutputParameter(new ParameterString("Uri", allowedValues));
        iActionRead.addOutputParameter(new ParameterString("Metadata", allowedValues));

        iActionReadAlternativeList = new Action("ReadAlternativeList");

        iActionReadList = new Action("ReadList");
        iActionReadList.addInputParameter(new ParameterString("IdList", allowedValues));
        iActionReadList.addOutputParameter(new ParameterString("TrackList", allowedValues));

        iActionRecord = new Action("Record");

        iActionRecordAction = new Action("RecordAction");
        iActionRecordAction.addInputParameter(new ParameterString("Action", allowedValues));

        iActionSetRecordMonitor = new Action("SetRecordMonitor");
        iActionSetRecordMonitor.addInputParameter(new ParameterBool("Value"));

        iActionStop = new Action("Stop");

        iActionTracksMax = new Action("TracksMax");
        iActionTracksMax.addOutputParameter(new ParameterUint("Value"));

        iActionTransportState = new Action("TransportState");
        iActionTransportState.addOutputParameter(new ParameterString("Value", allowedValues));

        iActionUpdateTrack = new Action("UpdateTrack");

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
        iLevelsChanged = new PropertyChangeListener();
        iLevels = new PropertyString("Levels", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                levelsPropertyChanged();
            }
        });
        addProperty(iLevels);
        iProgressChanged = new PropertyChangeListener();
        iProgress = new PropertyString("Progress", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                progressPropertyChanged();
            }
        });
        addProperty(iProgress);
        iProtocolInfoChanged = new PropertyChangeListener();
        iProtocolInfo = new PropertyString("ProtocolInfo", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                protocolInfoPropertyChanged();
            }
        });
        addProperty(iProtocolInfo);
        iRecordMonitorChanged = new PropertyChangeListener();
        iRecordMonitor = new PropertyBool("RecordMonitor", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                recordMonitorPropertyChanged();
            }
        });
        addProperty(iRecordMonitor);
        iTracksMaxChanged = new PropertyChangeListener();
        iTracksMax = new PropertyUint("TracksMax", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                tracksMaxPropertyChanged();
            }
        });
        addProperty(iTracksMax);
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
     * Invoke the AnalogPath action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public boolean syncAnalogPath()
    {
        SyncAnalogPathTorlemexComRecordlist1 sync = new SyncAnalogPathTorlemexComRecordlist1(this);
        beginAnalogPath(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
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
     * Invoke the ClearLevels action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncClearLevels()
    {
        SyncClearLevelsTorlemexComRecordlist1 sync = new SyncClearLevelsTorlemexComRecordlist1(this);
        beginClearLevels(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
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
     * Invoke the DeleteAll action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncDeleteAll()
    {
        SyncDeleteAllTorlemexComRecordlist1 sync = new SyncDeleteAllTorlemexComRecordlist1(this);
        beginDeleteAll(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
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
     * Invoke the DeleteId action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncDeleteId(long aValue)
    {
        SyncDeleteIdTorlemexComRecordlist1 sync = new SyncDeleteIdTorlemexComRecordlist1(this);
        beginDeleteId(aValue, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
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
     * Invoke the GetLevels action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncGetLevels()
    {
        SyncGetLevelsTorlemexComRecordlist1 sync = new SyncGetLevelsTorlemexComRecordlist1(this);
        beginGetLevels(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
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
     * Invoke the GetRecordMonitor action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public boolean syncGetRecordMonitor()
    {
        SyncGetRecordMonitorTorlemexComRecordlist1 sync = new SyncGetRecordMonitorTorlemexComRecordlist1(this);
        beginGetRecordMonitor(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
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
     * Invoke the Id action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public long syncId()
    {
        SyncIdTorlemexComRecordlist1 sync = new SyncIdTorlemexComRecordlist1(this);
        beginId(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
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
     * Invoke the IdArrayChanged action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public boolean syncIdArrayChanged(long aToken)
    {
        SyncIdArrayChangedTorlemexComRecordlist1 sync = new SyncIdArrayChangedTorlemexComRecordlist1(this);
        beginIdArrayChanged(aToken, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the IdArrayChanged action; aListener is called from a worker thread when it completes.
     */
    public void beginIdArrayChanged(long aToken, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionIdArrayChanged, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionIdArrayChanged.getInputParameter(0), aToken));
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionIdArrayChanged.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the IdArrayChanged action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginIdArrayChanged.
     * @throws ProxyError if the action failed on the device.
     */
    public boolean endIdArrayChanged(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputBool(aAsyncHandle, 0);
    }

    /**
     * Invoke the LookupMetadata action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncLookupMetadata()
    {
        SyncLookupMetadataTorlemexComRecordlist1 sync = new SyncLookupMetadataTorlemexComRecordlist1(this);
        beginLookupMetadata(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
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
     * Invoke the Play action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncPlay()
    {
        SyncPlayTorlemexComRecordlist1 sync = new SyncPlayTorlemexComRecordlist1(this);
        beginPlay(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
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
     * Invoke the ProtocolInfo action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncProtocolInfo()
    {
        SyncProtocolInfoTorlemexComRecordlist1 sync = new SyncProtocolInfoTorlemexComRecordlist1(this);
        beginProtocolInfo(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the ProtocolInfo action; aListener is called from a worker thread when it completes.
     */
    public void beginProtocolInfo(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionProtocolInfo, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionProtocolInfo.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the ProtocolInfo action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginProtocolInfo.
     * @throws ProxyError if the action failed on the device.
     */
    public String endProtocolInfo(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputString(aAsyncHandle, 0);
    }

    /**
     * Invoke the Read action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public Read syncRead(long aId)
    {
        SyncReadTorlemexComRecordlist1 sync = new SyncReadTorlemexComRecordlist1(this);
        beginRead(aId, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new Read(sync.getUri(), sync.getMetadata());
    }

    /**
     * Invoke the Read action; aListener is called from a worker thread when it completes.
     */
    public void beginRead(long aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionRead, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionRead.getInputParameter(0), aId));
        invocation.addOutput(new ArgumentString((ParameterString)iActionRead.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionRead.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Read action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginRead.
     * @throws ProxyError if the action failed on the device.
     */
    public Read endRead(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String uri = Invocation.getOutputString(aAsyncHandle, 0);
        String metadata = Invocation.getOutputString(aAsyncHandle, 1);
        return new Read(uri, metadata);
    }

    /**
     * Invoke the ReadAlternativeList action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncReadAlternativeList()
    {
        SyncReadAlternativeListTorlemexComRecordlist1 sync = new SyncReadAlternativeListTorlemexComRecordlist1(this);
        beginReadAlternativeList(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the ReadAlternativeList action; aListener is called from a worker thread when it completes.
     */
    public void beginReadAlternativeList(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionReadAlternativeList, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the ReadAlternativeList action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginReadAlternativeList.
     * @throws ProxyError if the action failed on the device.
     */
    public void endReadAlternativeList(long aAsyncHandle)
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
     * Invoke the Record action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncRecord()
    {
        SyncRecordTorlemexComRecordlist1 sync = new SyncRecordTorlemexComRecordlist1(this);
        beginRecord(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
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
     * Invoke the RecordAction action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncRecordAction(String aAction)
    {
        SyncRecordActionTorlemexComRecordlist1 sync = new SyncRecordActionTorlemexComRecordlist1(this);
        beginRecordAction(aAction, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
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
     * Invoke the SetRecordMonitor action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetRecordMonitor(boolean aValue)
    {
        SyncSetRecordMonitorTorlemexComRecordlist1 sync = new SyncSetRecordMonitorTorlemexComRecordlist1(this);
        beginSetRecordMonitor(aValue, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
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
     * Invoke the Stop action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncStop()
    {
        SyncStopTorlemexComRecordlist1 sync = new SyncStopTorlemexComRecordlist1(this);
        beginStop(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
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
     * Invoke the TracksMax action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public long syncTracksMax()
    {
        SyncTracksMaxTorlemexComRecordlist1 sync = new SyncTracksMaxTorlemexComRecordlist1(this);
        beginTracksMax(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the TracksMax action; aListener is called from a worker thread when it completes.
     */
    public void beginTracksMax(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionTracksMax, aListener);
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionTracksMax.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the TracksMax action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginTracksMax.
     * @throws ProxyError if the action failed on the device.
     */
    public long endTracksMax(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputUint(aAsyncHandle, 0);
    }

    /**
     * Invoke the TransportState action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncTransportState()
    {
        SyncTransportStateTorlemexComRecordlist1 sync = new SyncTransportStateTorlemexComRecordlist1(this);
        beginTransportState(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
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
     * Invoke the UpdateTrack action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncUpdateTrack()
    {
        SyncUpdateTrackTorlemexComRecordlist1 sync = new SyncUpdateTrackTorlemexComRecordlist1(this);
        beginUpdateTrack(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the UpdateTrack action; aListener is called from a worker thread when it completes.
     */
    public void beginUpdateTrack(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionUpdateTrack, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the UpdateTrack action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginUpdateTrack.
     * @throws ProxyError if the action failed on the device.
     */
    public void endUpdateTrack(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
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
     * Query the value of the AnalogPath state variable, as last evented.
     */
    public boolean getPropertyAnalogPath()
    {
        propertyReadLock();
        boolean val = iAnalogPath.getValue();
        propertyReadUnlock();
        return val;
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
     * Query the value of the Id state variable, as last evented.
     */
    public long getPropertyId()
    {
        propertyReadLock();
        long val = iId.getValue();
        propertyReadUnlock();
        return val;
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
     * Query the value of the IdArray state variable, as last evented.
     */
    public byte[] getPropertyIdArray()
    {
        propertyReadLock();
        byte[] val = iIdArray.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Set a delegate to be run when the Levels state variable changes.
     */
    public void setPropertyLevelsChanged(IPropertyChangeListener aLevelsChanged)
    {
        synchronized (iPropertyLock)
        {
            iLevelsChanged = aLevelsChanged;
        }
    }

    /**
     * Query the value of the Levels state variable, as last evented.
     */
    public String getPropertyLevels()
    {
        propertyReadLock();
        String val = iLevels.getValue();
        propertyReadUnlock();
        return val;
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
     * Set a delegate to be run when the ProtocolInfo state variable changes.
     */
    public void setPropertyProtocolInfoChanged(IPropertyChangeListener aProtocolInfoChanged)
    {
        synchronized (iPropertyLock)
        {
            iProtocolInfoChanged = aProtocolInfoChanged;
        }
    }

    /**
     * Query the value of the ProtocolInfo state variable, as last evented.
     */
    public String getPropertyProtocolInfo()
    {
        propertyReadLock();
        String val = iProtocolInfo.getValue();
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
     * Query the value of the RecordMonitor state variable, as last evented.
     */
    public boolean getPropertyRecordMonitor()
    {
        propertyReadLock();
        boolean val = iRecordMonitor.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Set a delegate to be run when the TracksMax state variable changes.
     */
    public void setPropertyTracksMaxChanged(IPropertyChangeListener aTracksMaxChanged)
    {
        synchronized (iPropertyLock)
        {
            iTracksMaxChanged = aTracksMaxChanged;
        }
    }

    /**
     * Query the value of the TracksMax state variable, as last evented.
     */
    public long getPropertyTracksMax()
    {
        propertyReadLock();
        long val = iTracksMax.getValue();
        propertyReadUnlock();
        return val;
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
     * Query the value of the TransportState state variable, as last evented.
     */
    public String getPropertyTransportState()
    {
        propertyReadLock();
        String val = iTransportState.getValue();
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
            iActionAnalogPath.destroy();
            iActionClearLevels.destroy();
            iActionDeleteAll.destroy();
            iActionDeleteId.destroy();
            iActionGetLevels.destroy();
            iActionGetRecordMonitor.destroy();
            iActionId.destroy();
            iActionIdArray.destroy();
            iActionIdArrayChanged.destroy();
            iActionLookupMetadata.destroy();
            iActionPlay.destroy();
            iActionProtocolInfo.destroy();
            iActionRead.destroy();
            iActionReadAlternativeList.destroy();
            iActionReadList.destroy();
            iActionRecord.destroy();
            iActionRecordAction.destroy();
            iActionSetRecordMonitor.destroy();
            iActionStop.destroy();
            iActionTracksMax.destroy();
            iActionTransportState.destroy();
            iActionUpdateTrack.destroy();
            iAnalogPath.destroy();
            iId.destroy();
            iIdArray.destroy();
            iLevels.destroy();
            iProgress.destroy();
            iProtocolInfo.destroy();
            iRecordMonitor.destroy();
            iTracksMax.destroy();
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

    private void levelsPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iLevelsChanged);
        }
    }

    private void progressPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iProgressChanged);
        }
    }

    private void protocolInfoPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iProtocolInfoChanged);
        }
    }

    private void recordMonitorPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iRecordMonitorChanged);
        }
    }

    private void tracksMaxPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iTracksMaxChanged);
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
