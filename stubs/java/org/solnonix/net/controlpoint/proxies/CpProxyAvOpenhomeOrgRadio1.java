// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentBinary;
import org.solnonix.net.controlpoint.ArgumentBool;
import org.solnonix.net.controlpoint.ArgumentInt;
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
import org.solnonix.net.core.ParameterInt;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyBinary;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;

/**
 * Control Point proxy for the av.solnonix.org:Radio:1 service.
 */
public class CpProxyAvOpenhomeOrgRadio1 extends CpProxy
{
    private Action iActionChannel;
    private Action iActionChannelsMax;
    private Action iActionId;
    private Action iActionIdArray;
    private Action iActionIdArrayChanged;
    private Action iActionPause;
    private Action iActionPlay;
    private Action iActionProtocolInfo;
    private Action iActionRead;
    private Action iActionReadList;
    private Action iActionSeekSecondAbsolute;
    private Action iActionSeekSecondRelative;
    private Action iActionSetChannel;
    private Action iActionSetId;
    private Action iActionStop;
    private Action iActionTransportState;
    private PropertyUint iChannelsMax;
    private IPropertyChangeListener iChannelsMaxChanged;
    private PropertyUint iId;
    private IPropertyChangeListener iIdChanged;
    private PropertyBinary iIdArray;
    private IPropertyChangeListener iIdArrayChanged;
    private PropertyString iMetadata;
    private IPropertyChangeListener iMetadataChanged;
    private PropertyString iProtocolInfo;
    private IPropertyChangeListener iProtocolInfoChanged;
    private PropertyString iTransportState;
    private IPropertyChangeListener iTransportStateChanged;
    private PropertyString iUri;
    private IPropertyChangeListener iUriChanged;
    private Object iPropertyLock;

    public class Channel
    {
        private String iUri;
        private String iMetadata;

        public Channel(String aUri, String aMetadata)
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

        iActionChannel = new Action("Channel");
        iActionChannel.addOutputParameter(new ParameterString("Uri", allowedValues));
        iActionChannel.addOutputParameter(new ParameterString("Metadata", allowedValues));

        iActionChannelsMax = new Action("ChannelsMax");
        iActionChannelsMax.addOutputParameter(new ParameterUint("Value"));

        iActionId = new Action("Id");
        iActionId.addOutputParameter(new ParameterUint("Value"));

        iActionIdArray = new Action("IdArray");
        iActionIdArray.addOutputParameter(new ParameterUint("Token"));
        iActionIdArray.addOutputParameter(new ParameterBinary("Array"));

        iActionIdArrayChanged = new Action("IdArrayChanged");
        iActionIdArrayChanged.addInputParameter(new ParameterUint("Token"));
        iActionIdArrayChanged.addOutputParameter(new ParameterBool("Value"));

        iActionPause = new Action("Pause");

        iActionPlay = new Action("Play");

        iActionProtocolInfo = new Action("ProtocolInfo");
        iActionProtocolInfo.addOutputParameter(new ParameterString("Value", allowedValues));

        iActionRead = new Action("Read");
        iActionRead.addInputParameter(new ParameterUint("Id"));
        iActionRead.addOutputParameter(new ParameterString("Metadata", allowedValues));

        iActionReadList = new Action("ReadList");
        iActionReadList.addInputParameter(new ParameterString("IdList", allowedValues));
        iActionReadList.addOutputParameter(new ParameterString("ChannelList", allowedValues));

        iActionSeekSecondAbsolute = new Action("SeekSecondAbsolute");
        iActionSeekSecondAbsolute.addInputParameter(new ParameterUint("Value"));

        iActionSeekSecondRelative = new Action("SeekSecondRelative");
        iActionSeekSecondRelative.addInputParameter(new ParameterInt("Value"));

        iActionSetChannel = new Action("SetChannel");
        iActionSetChannel.addInputParameter(new ParameterString("Uri", allowedValues));
        iActionSetChannel.addInputParameter(new ParameterString("Metadata", allowedValues));

        iActionSetId = new Action("SetId");
        iActionSetId.addInputParameter(new ParameterUint("Value"));
        iActionSetId.addInputParameter(new ParameterString("Uri", allowedValues));

        iActionStop = new Action("Stop");

        iActionTransportState = new Action("TransportState");
        iActionTransportState.addOutputParameter(new ParameterString("Value", allowedValues));

        iChannelsMaxChanged = new PropertyChangeListener();
        iChannelsMax = new PropertyUint("ChannelsMax", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                channelsMaxPropertyChanged();
            }
        });
        addProperty(iChannelsMax);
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
        iMetadataChanged = new PropertyChangeListener();
        iMetadata = new PropertyString("Metadata", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                metadataPropertyChanged();
            }
        });
        addProperty(iMetadata);
        iProtocolInfoChanged = new PropertyChangeListener();
        iProtocolInfo = new PropertyString("ProtocolInfo", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                protocolInfoPropertyChanged();
            }
        });
        addProperty(iProtocolInfo);
        iTransportStateChanged = new PropertyChangeListener();
        iTransportState = new PropertyString("TransportState", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                transportStatePropertyChanged();
            }
        });
        addProperty(iTransportState);
        iUriChanged = new PropertyChangeListener();
        iUri = new PropertyString("Uri", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                uriPropertyChanged();
            }
        });
        addProperty(iUri);
        iPropertyLock = new Object();
    }

    /**
     * Invoke the Channel action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public Channel syncChannel()
    {
        SyncChannelAvOpenhomeOrgRadio1 sync = new SyncChannelAvOpenhomeOrgRadio1(this);
        beginChannel(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new Channel(sync.getUri(), sync.getMetadata());
    }

    /**
     * Invoke the Channel action; aListener is called from a worker thread when it completes.
     */
    public void beginChannel(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionChannel, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionChannel.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionChannel.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Channel action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginChannel.
     * @throws ProxyError if the action failed on the device.
     */
    public Channel endChannel(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String uri = Invocation.getOutputString(aAsyncHandle, 0);
        String metadata = Invocation.getOutputString(aAsyncHandle, 1);
        return new Channel(uri, metadata);
    }

    /**
     * Invoke the ChannelsMax action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public long syncChannelsMax()
    {
        SyncChannelsMaxAvOpenhomeOrgRadio1 sync = new SyncChannelsMaxAvOpenhomeOrgRadio1(this);
        beginChannelsMax(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the ChannelsMax action; aListener is called from a worker thread when it completes.
     */
    public void beginChannelsMax(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionChannelsMax, aListener);
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionChannelsMax.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the ChannelsMax action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginChannelsMax.
     * @throws ProxyError if the action failed on the device.
     */
    public long endChannelsMax(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputUint(aAsyncHandle, 0);
    }

    /**
     * Invoke the Id action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public long syncId()
    {
        SyncIdAvOpenhomeOrgRadio1 sync = new SyncIdAvOpenhomeOrgRadio1(this);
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
     * Invoke the IdArrayChanged action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public boolean syncIdArrayChanged(long aToken)
    {
        SyncIdArrayChangedAvOpenhomeOrgRadio1 sync = new SyncIdArrayChangedAvOpenhomeOrgRadio1(this);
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
     * Invoke the Pause action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncPause()
    {
        SyncPauseAvOpenhomeOrgRadio1 sync = new SyncPauseAvOpenhomeOrgRadio1(this);
        beginPause(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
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
     * Invoke the Play action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncPlay()
    {
        SyncPlayAvOpenhomeOrgRadio1 sync = new SyncPlayAvOpenhomeOrgRadio1(this);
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
        SyncProtocolInfoAvOpenhomeOrgRadio1 sync = new SyncProtocolInfoAvOpenhomeOrgRadio1(this);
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
    public String syncRead(long aId)
    {
        SyncReadAvOpenhomeOrgRadio1 sync = new SyncReadAvOpenhomeOrgRadio1(this);
        beginRead(aId, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getMetadata();
    }

    /**
     * Invoke the Read action; aListener is called from a worker thread when it completes.
     */
    public void beginRead(long aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionRead, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionRead.getInputParameter(0), aId));
        invocation.addOutput(new ArgumentString((ParameterString)iActionRead.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Read action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginRead.
     * @throws ProxyError if the action failed on the device.
     */
    public String endRead(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputString(aAsyncHandle, 0);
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
     * Invoke the SeekSecondAbsolute action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSeekSecondAbsolute(long aValue)
    {
        SyncSeekSecondAbsoluteAvOpenhomeOrgRadio1 sync = new SyncSeekSecondAbsoluteAvOpenhomeOrgRadio1(this);
        beginSeekSecondAbsolute(aValue, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SeekSecondAbsolute action; aListener is called from a worker thread when it completes.
     */
    public void beginSeekSecondAbsolute(long aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSeekSecondAbsolute, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSeekSecondAbsolute.getInputParameter(0), aValue));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SeekSecondAbsolute action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSeekSecondAbsolute.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSeekSecondAbsolute(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the SeekSecondRelative action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSeekSecondRelative(int aValue)
    {
        SyncSeekSecondRelativeAvOpenhomeOrgRadio1 sync = new SyncSeekSecondRelativeAvOpenhomeOrgRadio1(this);
        beginSeekSecondRelative(aValue, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SeekSecondRelative action; aListener is called from a worker thread when it completes.
     */
    public void beginSeekSecondRelative(int aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSeekSecondRelative, aListener);
        invocation.addInput(new ArgumentInt((ParameterInt)iActionSeekSecondRelative.getInputParameter(0), aValue));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SeekSecondRelative action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSeekSecondRelative.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSeekSecondRelative(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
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
     * Invoke the SetId action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetId(long aValue, String aUri)
    {
        SyncSetIdAvOpenhomeOrgRadio1 sync = new SyncSetIdAvOpenhomeOrgRadio1(this);
        beginSetId(aValue, aUri, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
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
     * Invoke the Stop action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncStop()
    {
        SyncStopAvOpenhomeOrgRadio1 sync = new SyncStopAvOpenhomeOrgRadio1(this);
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
     * Invoke the TransportState action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncTransportState()
    {
        SyncTransportStateAvOpenhomeOrgRadio1 sync = new SyncTransportStateAvOpenhomeOrgRadio1(this);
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
     * Set a delegate to be run when the ChannelsMax state variable changes.
     */
    public void setPropertyChannelsMaxChanged(IPropertyChangeListener aChannelsMaxChanged)
    {
        synchronized (iPropertyLock)
        {
            iChannelsMaxChanged = aChannelsMaxChanged;
        }
    }

    /**
     * Query the value of the ChannelsMax state variable, as last evented.
     */
    public long getPropertyChannelsMax()
    {
        propertyReadLock();
        long val = iChannelsMax.getValue();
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
     * Set a delegate to be run when the Metadata state variable changes.
     */
    public void setPropertyMetadataChanged(IPropertyChangeListener aMetadataChanged)
    {
        synchronized (iPropertyLock)
        {
            iMetadataChanged = aMetadataChanged;
        }
    }

    /**
     * Query the value of the Metadata state variable, as last evented.
     */
    public String getPropertyMetadata()
    {
        propertyReadLock();
        String val = iMetadata.getValue();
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
     * Set a delegate to be run when the Uri state variable changes.
     */
    public void setPropertyUriChanged(IPropertyChangeListener aUriChanged)
    {
        synchronized (iPropertyLock)
        {
            iUriChanged = aUriChanged;
        }
    }

    /**
     * Query the value of the Uri state variable, as last evented.
     */
    public String getPropertyUri()
    {
        propertyReadLock();
        String val = iUri.getValue();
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
            iActionChannel.destroy();
            iActionChannelsMax.destroy();
            iActionId.destroy();
            iActionIdArray.destroy();
            iActionIdArrayChanged.destroy();
            iActionPause.destroy();
            iActionPlay.destroy();
            iActionProtocolInfo.destroy();
            iActionRead.destroy();
            iActionReadList.destroy();
            iActionSeekSecondAbsolute.destroy();
            iActionSeekSecondRelative.destroy();
            iActionSetChannel.destroy();
            iActionSetId.destroy();
            iActionStop.destroy();
            iActionTransportState.destroy();
            iChannelsMax.destroy();
            iId.destroy();
            iIdArray.destroy();
            iMetadata.destroy();
            iProtocolInfo.destroy();
            iTransportState.destroy();
            iUri.destroy();
        }
    }

    private void channelsMaxPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iChannelsMaxChanged);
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

    private void metadataPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iMetadataChanged);
        }
    }

    private void protocolInfoPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iProtocolInfoChanged);
        }
    }

    private void transportStatePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iTransportStateChanged);
        }
    }

    private void uriPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iUriChanged);
        }
    }
}

class SyncChannelAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;
    private String iUri;
    private String iMetadata;

    public SyncChannelAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    public String getUri()
    {
        return iUri;
    }
    public String getMetadata()
    {
        return iMetadata;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyAvOpenhomeOrgRadio1.Channel result = iService.endChannel(aAsyncHandle);
        iUri = result.getUri();
        iMetadata = result.getMetadata();
    }
}

class SyncChannelsMaxAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;
    private long iValue;

    public SyncChannelsMaxAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    public long getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endChannelsMax(aAsyncHandle);
    }
}

class SyncIdAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;
    private long iValue;

    public SyncIdAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    public long getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endId(aAsyncHandle);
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

class SyncIdArrayChangedAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;
    private boolean iValue;

    public SyncIdArrayChangedAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    public boolean getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endIdArrayChanged(aAsyncHandle);
    }
}

class SyncPauseAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;

    public SyncPauseAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endPause(aAsyncHandle);
    }
}

class SyncPlayAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;

    public SyncPlayAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endPlay(aAsyncHandle);
    }
}

class SyncProtocolInfoAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;
    private String iValue;

    public SyncProtocolInfoAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    public String getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endProtocolInfo(aAsyncHandle);
    }
}

class SyncReadAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;
    private String iMetadata;

    public SyncReadAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    public String getMetadata()
    {
        return iMetadata;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iMetadata = iService.endRead(aAsyncHandle);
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

class SyncSeekSecondAbsoluteAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;

    public SyncSeekSecondAbsoluteAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSeekSecondAbsolute(aAsyncHandle);
    }
}

class SyncSeekSecondRelativeAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;

    public SyncSeekSecondRelativeAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSeekSecondRelative(aAsyncHandle);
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

class SyncSetIdAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;

    public SyncSetIdAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetId(aAsyncHandle);
    }
}

class SyncStopAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;

    public SyncStopAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endStop(aAsyncHandle);
    }
}

class SyncTransportStateAvOpenhomeOrgRadio1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgRadio1 iService;
    private String iValue;

    public SyncTransportStateAvOpenhomeOrgRadio1(CpProxyAvOpenhomeOrgRadio1 aProxy)
    {
        iService = aProxy;
    }
    public String getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endTransportState(aAsyncHandle);
    }
}
