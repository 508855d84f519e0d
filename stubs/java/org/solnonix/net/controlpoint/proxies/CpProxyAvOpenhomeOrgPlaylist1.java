// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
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
 * Control Point proxy for the av.solnonix.org:Playlist:1 service.
 */
public class CpProxyAvOpenhomeOrgPlaylist1 extends CpProxy
{
    private Action iActionPlay;
    private Action iActionPause;
    private Action iActionStop;
    private Action iActionNext;
    private Action iActionPrevious;
    private Action iActionSeekId;
    private Action iActionSeekSecondAbsolute;
    private Action iActionId;
    private Action iActionRepeat;
    private Action iActionSetRepeat;
    private Action iActionShuffle;
    private Action iActionSetShuffle;
    private Action iActionIdArray;
    private Action iActionTransportState;
    private Action iActionInsert;
    private Action iActionReadList;
    private Action iActionDeleteId;
    private Action iActionDeleteAll;
    private PropertyBinary iIdArray;
    private IPropertyChangeListener iIdArrayChanged;
    private PropertyString iTransportState;
    private IPropertyChangeListener iTransportStateChanged;
    private PropertyUint iId;
    private IPropertyChangeListener iIdChanged;
    private PropertyBool iShuffle;
    private IPropertyChangeListener iShuffleChanged;
    private PropertyBool iRepeat;
    private IPropertyChangeListener iRepeatChanged;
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
    public CpProxyAvOpenhomeOrgPlaylist1(CpDevice aDevice)
    {
        super("av-solnonix-org", "Playlist", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionPlay = new Action("Play");

        iActionPause = new Action("Pause");

        iActionStop = new Action("Stop");

        iActionNext = new Action("Next");

        iActionPrevious = new Action("Previous");

        iActionSeekId = new Action("SeekId");
        iActionSeekId.addInputParameter(new ParameterUint("Value"));

        iActionSeekSecondAbsolute = new Action("SeekSecondAbsolute");
        iActionSeekSecondAbsolute.addInputParameter(new ParameterUint("Value"));

        iActionId = new Action("Id");
        iActionId.addOutputParameter(new ParameterUint("Value"));

        iActionRepeat = new Action("Repeat");
        iActionRepeat.addOutputParameter(new ParameterBool("Value"));

        iActionSetRepeat = new Action("SetRepeat");
        iActionSetRepeat.addInputParameter(new ParameterBool("Value"));

        iActionShuffle = new Action("Shuffle");
        iActionShuffle.addOutputParameter(new ParameterBool("Value"));

        iActionSetShuffle = new Action("SetShuffle");
        iActionSetShuffle.addInputParameter(new ParameterBool("Value"));

        iActionIdArray = new Action("IdArray");
        iActionIdArray.addOutputParameter(new ParameterUint("Token"));
        iActionIdArray.addOutputParameter(new ParameterBinary("Array"));

        iActionTransportState = new Action("TransportState");
        iActionTransportState.addOutputParameter(new ParameterString("Value", allowedValues));

        iActionInsert = new Action("Insert");
        iActionInsert.addInputParameter(new ParameterUint("AfterId"));
        iActionInsert.addInputParameter(new ParameterString("Uri", allowedValues));
        iActionInsert.addInputParameter(new ParameterString("Metadata", allowedValues));
        iActionInsert.addOutputParameter(new ParameterUint("NewId"));

        iActionReadList = new Action("ReadList");
        iActionReadList.addInputParameter(new ParameterString("IdList", allowedValues));
        iActionReadList.addOutputParameter(new ParameterString("TrackList", allowedValues));

        iActionDeleteId = new Action("DeleteId");
        iActionDeleteId.addInputParameter(new ParameterUint("Value"));

        iActionDeleteAll = new Action("DeleteAll");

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
        iIdChanged = new PropertyChangeListener();
        iId = new PropertyUint("Id", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                idPropertyChanged();
            }
        });
        addProperty(iId);
        iShuffleChanged = new PropertyChangeListener();
        iShuffle = new PropertyBool("Shuffle", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                shufflePropertyChanged();
            }
        });
        addProperty(iShuffle);
        iRepeatChanged = new PropertyChangeListener();
        iRepeat = new PropertyBool("Repeat", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                repeatPropertyChanged();
            }
        });
        addProperty(iRepeat);
        iPropertyLock = new Object();
    }

    /**
     * Invoke the Play action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncPlay()
    {
        SyncPlayAvOpenhomeOrgPlaylist1 sync = new SyncPlayAvOpenhomeOrgPlaylist1(this);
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
     * Invoke the Next action; aListener is called from a worker thread when it completes.
     */
    public void beginNext(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionNext, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Next action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginNext.
     * @throws ProxyError if the action failed on the device.
     */
    public void endNext(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Previous action; aListener is called from a worker thread when it completes.
     */
    public void beginPrevious(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPrevious, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Previous action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginPrevious.
     * @throws ProxyError if the action failed on the device.
     */
    public void endPrevious(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the SeekId action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSeekId(long aValue)
    {
        SyncSeekIdAvOpenhomeOrgPlaylist1 sync = new SyncSeekIdAvOpenhomeOrgPlaylist1(this);
        beginSeekId(aValue, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SeekId action; aListener is called from a worker thread when it completes.
     */
    public void beginSeekId(long aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSeekId, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSeekId.getInputParameter(0), aValue));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SeekId action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSeekId.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSeekId(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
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
     * Invoke the Id action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public long syncId()
    {
        SyncIdAvOpenhomeOrgPlaylist1 sync = new SyncIdAvOpenhomeOrgPlaylist1(this);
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
     * Invoke the Repeat action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public boolean syncRepeat()
    {
        SyncRepeatAvOpenhomeOrgPlaylist1 sync = new SyncRepeatAvOpenhomeOrgPlaylist1(this);
        beginRepeat(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the Repeat action; aListener is called from a worker thread when it completes.
     */
    public void beginRepeat(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionRepeat, aListener);
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionRepeat.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Repeat action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginRepeat.
     * @throws ProxyError if the action failed on the device.
     */
    public boolean endRepeat(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputBool(aAsyncHandle, 0);
    }

    /**
     * Invoke the SetRepeat action; aListener is called from a worker thread when it completes.
     */
    public void beginSetRepeat(boolean aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetRepeat, aListener);
        invocation.addInput(new ArgumentBool((ParameterBool)iActionSetRepeat.getInputParameter(0), aValue));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetRepeat action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetRepeat.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetRepeat(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Shuffle action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public boolean syncShuffle()
    {
        SyncShuffleAvOpenhomeOrgPlaylist1 sync = new SyncShuffleAvOpenhomeOrgPlaylist1(this);
        beginShuffle(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the Shuffle action; aListener is called from a worker thread when it completes.
     */
    public void beginShuffle(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionShuffle, aListener);
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionShuffle.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Shuffle action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginShuffle.
     * @throws ProxyError if the action failed on the device.
     */
    public boolean endShuffle(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputBool(aAsyncHandle, 0);
    }

    /**
     * Invoke the SetShuffle action; aListener is called from a worker thread when it completes.
     */
    public void beginSetShuffle(boolean aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetShuffle, aListener);
        invocation.addInput(new ArgumentBool((ParameterBool)iActionSetShuffle.getInputParameter(0), aValue));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetShuffle action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetShuffle.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetShuffle(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the IdArray action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public IdArray syncIdArray()
    {
        SyncIdArrayAvOpenhomeOrgPlaylist1 sync = new SyncIdArrayAvOpenhomeOrgPlaylist1(this);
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
     * Invoke the TransportState action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncTransportState()
    {
        SyncTransportStateAvOpenhomeOrgPlaylist1 sync = new SyncTransportStateAvOpenhomeOrgPlaylist1(this);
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
     * Invoke the Insert action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public long syncInsert(long aAfterId, String aUri, String aMetadata)
    {
        SyncInsertAvOpenhomeOrgPlaylist1 sync = new SyncInsertAvOpenhomeOrgPlaylist1(this);
        beginInsert(aAfterId, aUri, aMetadata, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getNewId();
    }

    /**
     * Invoke the Insert action; aListener is called from a worker thread when it completes.
     */
    public void beginInsert(long aAfterId, String aUri, String aMetadata, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionInsert, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionInsert.getInputParameter(0), aAfterId));
        invocation.addInput(new ArgumentString((ParameterString)iActionInsert.getInputParameter(1), aUri));
        invocation.addInput(new ArgumentString((ParameterString)iActionInsert.getInputParameter(2), aMetadata));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionInsert.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Insert action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginInsert.
     * @throws ProxyError if the action failed on the device.
     */
    public long endInsert(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputUint(aAsyncHandle, 0);
    }

    /**
     * Invoke the ReadList action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncReadList(String aIdList)
    {
        SyncReadListAvOpenhomeOrgPlaylist1 sync = new SyncReadListAvOpenhomeOrgPlaylist1(this);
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
     * Set a delegate to be run when the Shuffle state variable changes.
     */
    public void setPropertyShuffleChanged(IPropertyChangeListener aShuffleChanged)
    {
        synchronized (iPropertyLock)
        {
            iShuffleChanged = aShuffleChanged;
        }
    }

    /**
     * Set a delegate to be run when the Repeat state variable changes.
     */
    public void setPropertyRepeatChanged(IPropertyChangeListener aRepeatChanged)
    {
        synchronized (iPropertyLock)
        {
            iRepeatChanged = aRepeatChanged;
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
            iActionPlay.destroy();
            iActionPause.destroy();
            iActionStop.destroy();
            iActionNext.destroy();
            iActionPrevious.destroy();
            iActionSeekId.destroy();
            iActionSeekSecondAbsolute.destroy();
            iActionId.destroy();
            iActionRepeat.destroy();
            iActionSetRepeat.destroy();
            iActionShuffle.destroy();
            iActionSetShuffle.destroy();
            iActionIdArray.destroy();
            iActionTransportState.destroy();
            iActionInsert.destroy();
            iActionReadList.destroy();
            iActionDeleteId.destroy();
            iActionDeleteAll.destroy();
            iIdArray.destroy();
            iTransportState.destroy();
            iId.destroy();
            iShuffle.destroy();
            iRepeat.destroy();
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

    private void idPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iIdChanged);
        }
    }

    private void shufflePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iShuffleChanged);
        }
    }

    private void repeatPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iRepeatChanged);
        }
    }
}

class SyncPlayAvOpenhomeOrgPlaylist1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgPlaylist1 iService;

    public SyncPlayAvOpenhomeOrgPlaylist1(CpProxyAvOpenhomeOrgPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endPlay(aAsyncHandle);
    }
}

class SyncSeekIdAvOpenhomeOrgPlaylist1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgPlaylist1 iService;

    public SyncSeekIdAvOpenhomeOrgPlaylist1(CpProxyAvOpenhomeOrgPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSeekId(aAsyncHandle);
    }
}

class SyncIdAvOpenhomeOrgPlaylist1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgPlaylist1 iService;
    private long iValue;

    public SyncIdAvOpenhomeOrgPlaylist1(CpProxyAvOpenhomeOrgPlaylist1 aProxy)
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

class SyncRepeatAvOpenhomeOrgPlaylist1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgPlaylist1 iService;
    private boolean iValue;

    public SyncRepeatAvOpenhomeOrgPlaylist1(CpProxyAvOpenhomeOrgPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    public boolean getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endRepeat(aAsyncHandle);
    }
}

class SyncShuffleAvOpenhomeOrgPlaylist1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgPlaylist1 iService;
    private boolean iValue;

    public SyncShuffleAvOpenhomeOrgPlaylist1(CpProxyAvOpenhomeOrgPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    public boolean getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endShuffle(aAsyncHandle);
    }
}

class SyncIdArrayAvOpenhomeOrgPlaylist1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgPlaylist1 iService;
    private long iToken;
    private byte[] iArray;

    public SyncIdArrayAvOpenhomeOrgPlaylist1(CpProxyAvOpenhomeOrgPlaylist1 aProxy)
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
        CpProxyAvOpenhomeOrgPlaylist1.IdArray result = iService.endIdArray(aAsyncHandle);
        iToken = result.getToken();
        iArray = result.getArray();
    }
}

class SyncTransportStateAvOpenhomeOrgPlaylist1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgPlaylist1 iService;
    private String iValue;

    public SyncTransportStateAvOpenhomeOrgPlaylist1(CpProxyAvOpenhomeOrgPlaylist1 aProxy)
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

class SyncInsertAvOpenhomeOrgPlaylist1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgPlaylist1 iService;
    private long iNewId;

    public SyncInsertAvOpenhomeOrgPlaylist1(CpProxyAvOpenhomeOrgPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    public long getNewId()
    {
        return iNewId;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iNewId = iService.endInsert(aAsyncHandle);
    }
}

class SyncReadListAvOpenhomeOrgPlaylist1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgPlaylist1 iService;
    private String iTrackList;

    public SyncReadListAvOpenhomeOrgPlaylist1(CpProxyAvOpenhomeOrgPlaylist1 aProxy)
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
