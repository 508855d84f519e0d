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
import org.solnonix.net.core.PropertyBool;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;

/**
 * Control Point proxy for the torlemex.com:MusicEdit:1 service.
 */
public class CpProxyTorlemexComMusicEdit1 extends CpProxy implements ICpProxyTorlemexComMusicEdit1
{
    private Action iActionEditSave;
    private Action iActionGetEditData;
    private Action iActionGetEditProgress;
    private Action iActionMute;
    private Action iActionPlay;
    private Action iActionPlayerSetWindow;
    private Action iActionPlayerSetup;
    private Action iActionSeek;
    private Action iActionSetEditConfirm;
    private Action iActionSetEditSource;
    private Action iActionSetMute;
    private Action iActionSetVolume;
    private Action iActionTime;
    private Action iActionTransportState;
    private Action iActionVolume;
    private PropertyBool iMute;
    private IPropertyChangeListener iMuteChanged;
    private PropertyUint iTime;
    private IPropertyChangeListener iTimeChanged;
    private PropertyString iTransportState;
    private IPropertyChangeListener iTransportStateChanged;
    private PropertyUint iVolume;
    private IPropertyChangeListener iVolumeChanged;
    private Object iPropertyLock;

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyTorlemexComMusicEdit1(CpDevice aDevice)
    {
        super("torlemex-com", "MusicEdit", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionEditSave = new Action("EditSave");

        iActionGetEditData = new Action("GetEditData");

        iActionGetEditProgress = new Action("GetEditProgress");

        iActionMute = new Action("Mute");

        iActionPlay = new Action("Play");

        iActionPlayerSetWindow = new Action("PlayerSetWindow");
        iActionPlayerSetWindow.addInputParameter(new ParameterUint("Left"));
        iActionPlayerSetWindow.addInputParameter(new ParameterUint("Top"));

        iActionPlayerSetup = new Action("PlayerSetup");
        iActionPlayerSetup.addInputParameter(new ParameterString("Uri", allowedValues));

        iActionSeek = new Action("Seek");
        iActionSeek.addInputParameter(new ParameterUint("Position"));

        iActionSetEditConfirm = new Action("SetEditConfirm");

        iActionSetEditSource = new Action("SetEditSource");

        iActionSetMute = new Action("SetMute");

        iActionSetVolume = new Action("SetVolume");
        iActionSetVolume.addInputParameter(new ParameterUint("Volume"));

        iActionTime = new Action("Time");
        iActionTime.addOutputParameter(new ParameterUint("Value"));

        iActionTransportState = new Action("TransportState");

        iActionVolume = new Action("Volume");

        iMuteChanged = new PropertyChangeListener();
        iMute = new PropertyBool("Mute", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                mutePropertyChanged();
            }
        });
        addProperty(iMute);
        iTimeChanged = new PropertyChangeListener();
        iTime = new PropertyUint("Time", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                timePropertyChanged();
            }
        });
        addProperty(iTime);
        iTransportStateChanged = new PropertyChangeListener();
        iTransportState = new PropertyString("TransportState", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                transportStatePropertyChanged();
            }
        });
        addProperty(iTransportState);
        iVolumeChanged = new PropertyChangeListener();
        iVolume = new PropertyUint("Volume", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                volumePropertyChanged();
            }
        });
        addProperty(iVolume);
        iPropertyLock = new Object();
    }

    /**
     * Invoke the EditSave action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncEditSave()
    {
        SyncEditSaveTorlemexComMusicEdit1 sync = new SyncEditSaveTorlemexComMusicEdit1(this);
        beginEditSave(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the EditSave action; aListener is called from a worker thread when it completes.
     */
    public void beginEditSave(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionEditSave, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the EditSave action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginEditSave.
     * @throws ProxyError if the action failed on the device.
     */
    public void endEditSave(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the GetEditData action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncGetEditData()
    {
        SyncGetEditDataTorlemexComMusicEdit1 sync = new SyncGetEditDataTorlemexComMusicEdit1(this);
        beginGetEditData(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the GetEditData action; aListener is called from a worker thread when it completes.
     */
    public void beginGetEditData(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetEditData, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the GetEditData action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGetEditData.
     * @throws ProxyError if the action failed on the device.
     */
    public void endGetEditData(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the GetEditProgress action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncGetEditProgress()
    {
        SyncGetEditProgressTorlemexComMusicEdit1 sync = new SyncGetEditProgressTorlemexComMusicEdit1(this);
        beginGetEditProgress(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the GetEditProgress action; aListener is called from a worker thread when it completes.
     */
    public void beginGetEditProgress(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetEditProgress, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the GetEditProgress action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGetEditProgress.
     * @throws ProxyError if the action failed on the device.
     */
    public void endGetEditProgress(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Mute action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncMute()
    {
        SyncMuteTorlemexComMusicEdit1 sync = new SyncMuteTorlemexComMusicEdit1(this);
        beginMute(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the Mute action; aListener is called from a worker thread when it completes.
     */
    public void beginMute(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionMute, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Mute action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginMute.
     * @throws ProxyError if the action failed on the device.
     */
    public void endMute(long aAsyncHandle)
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
        SyncPlayTorlemexComMusicEdit1 sync = new SyncPlayTorlemexComMusicEdit1(this);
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
     * Invoke the PlayerSetWindow action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncPlayerSetWindow(long aLeft, long aTop)
    {
        SyncPlayerSetWindowTorlemexComMusicEdit1 sync = new SyncPlayerSetWindowTorlemexComMusicEdit1(this);
        beginPlayerSetWindow(aLeft, aTop, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the PlayerSetWindow action; aListener is called from a worker thread when it completes.
     */
    public void beginPlayerSetWindow(long aLeft, long aTop, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPlayerSetWindow, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionPlayerSetWindow.getInputParameter(0), aLeft));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionPlayerSetWindow.getInputParameter(1), aTop));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the PlayerSetWindow action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginPlayerSetWindow.
     * @throws ProxyError if the action failed on the device.
     */
    public void endPlayerSetWindow(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the PlayerSetup action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncPlayerSetup(String aUri)
    {
        SyncPlayerSetupTorlemexComMusicEdit1 sync = new SyncPlayerSetupTorlemexComMusicEdit1(this);
        beginPlayerSetup(aUri, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the PlayerSetup action; aListener is called from a worker thread when it completes.
     */
    public void beginPlayerSetup(String aUri, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPlayerSetup, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionPlayerSetup.getInputParameter(0), aUri));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the PlayerSetup action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginPlayerSetup.
     * @throws ProxyError if the action failed on the device.
     */
    public void endPlayerSetup(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Seek action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSeek(long aPosition)
    {
        SyncSeekTorlemexComMusicEdit1 sync = new SyncSeekTorlemexComMusicEdit1(this);
        beginSeek(aPosition, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the Seek action; aListener is called from a worker thread when it completes.
     */
    public void beginSeek(long aPosition, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSeek, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSeek.getInputParameter(0), aPosition));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Seek action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSeek.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSeek(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the SetEditConfirm action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetEditConfirm()
    {
        SyncSetEditConfirmTorlemexComMusicEdit1 sync = new SyncSetEditConfirmTorlemexComMusicEdit1(this);
        beginSetEditConfirm(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SetEditConfirm action; aListener is called from a worker thread when it completes.
     */
    public void beginSetEditConfirm(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetEditConfirm, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetEditConfirm action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetEditConfirm.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetEditConfirm(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the SetEditSource action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetEditSource()
    {
        SyncSetEditSourceTorlemexComMusicEdit1 sync = new SyncSetEditSourceTorlemexComMusicEdit1(this);
        beginSetEditSource(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SetEditSource action; aListener is called from a worker thread when it completes.
     */
    public void beginSetEditSource(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetEditSource, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetEditSource action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetEditSource.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetEditSource(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the SetMute action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetMute()
    {
        SyncSetMuteTorlemexComMusicEdit1 sync = new SyncSetMuteTorlemexComMusicEdit1(this);
        beginSetMute(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SetMute action; aListener is called from a worker thread when it completes.
     */
    public void beginSetMute(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetMute, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetMute action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetMute.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetMute(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the SetVolume action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetVolume(long aVolume)
    {
        SyncSetVolumeTorlemexComMusicEdit1 sync = new SyncSetVolumeTorlemexComMusicEdit1(this);
        beginSetVolume(aVolume, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SetVolume action; aListener is called from a worker thread when it completes.
     */
    public void beginSetVolume(long aVolume, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetVolume, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetVolume.getInputParameter(0), aVolume));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetVolume action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetVolume.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetVolume(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Time action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public long syncTime()
    {
        SyncTimeTorlemexComMusicEdit1 sync = new SyncTimeTorlemexComMusicEdit1(this);
        beginTime(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the Time action; aListener is called from a worker thread when it completes.
     */
    public void beginTime(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionTime, aListener);
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionTime.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Time action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginTime.
     * @throws ProxyError if the action failed on the device.
     */
    public long endTime(long aAsyncHandle)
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
    public void syncTransportState()
    {
        SyncTransportStateTorlemexComMusicEdit1 sync = new SyncTransportStateTorlemexComMusicEdit1(this);
        beginTransportState(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the TransportState action; aListener is called from a worker thread when it completes.
     */
    public void beginTransportState(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionTransportState, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the TransportState action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginTransportState.
     * @throws ProxyError if the action failed on the device.
     */
    public void endTransportState(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Volume action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncVolume()
    {
        SyncVolumeTorlemexComMusicEdit1 sync = new SyncVolumeTorlemexComMusicEdit1(this);
        beginVolume(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the Volume action; aListener is called from a worker thread when it completes.
     */
    public void beginVolume(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionVolume, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Volume action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginVolume.
     * @throws ProxyError if the action failed on the device.
     */
    public void endVolume(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Set a delegate to be run when the Mute state variable changes.
     */
    public void setPropertyMuteChanged(IPropertyChangeListener aMuteChanged)
    {
        synchronized (iPropertyLock)
        {
            iMuteChanged = aMuteChanged;
        }
    }

    /**
     * Query the value of the Mute state variable, as last evented.
     */
    public boolean getPropertyMute()
    {
        propertyReadLock();
        boolean val = iMute.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Set a delegate to be run when the Time state variable changes.
     */
    public void setPropertyTimeChanged(IPropertyChangeListener aTimeChanged)
    {
        synchronized (iPropertyLock)
        {
            iTimeChanged = aTimeChanged;
        }
    }

    /**
     * Query the value of the Time state variable, as last evented.
     */
    public long getPropertyTime()
    {
        propertyReadLock();
        long val = iTime.getValue();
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
     * Set a delegate to be run when the Volume state variable changes.
     */
    public void setPropertyVolumeChanged(IPropertyChangeListener aVolumeChanged)
    {
        synchronized (iPropertyLock)
        {
            iVolumeChanged = aVolumeChanged;
        }
    }

    /**
     * Query the value of the Volume state variable, as last evented.
     */
    public long getPropertyVolume()
    {
        propertyReadLock();
        long val = iVolume.getValue();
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
            iActionEditSave.destroy();
            iActionGetEditData.destroy();
            iActionGetEditProgress.destroy();
            iActionMute.destroy();
            iActionPlay.destroy();
            iActionPlayerSetWindow.destroy();
            iActionPlayerSetup.destroy();
            iActionSeek.destroy();
            iActionSetEditConfirm.destroy();
            iActionSetEditSource.destroy();
            iActionSetMute.destroy();
            iActionSetVolume.destroy();
            iActionTime.destroy();
            iActionTransportState.destroy();
            iActionVolume.destroy();
            iMute.destroy();
            iTime.destroy();
            iTransportState.destroy();
            iVolume.destroy();
        }
    }

    private void mutePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iMuteChanged);
        }
    }

    private void timePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iTimeChanged);
        }
    }

    private void transportStatePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iTransportStateChanged);
        }
    }

    private void volumePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iVolumeChanged);
        }
    }
}
