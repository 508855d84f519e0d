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
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyBool;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;

/**
 * Control Point proxy for the torlemex.com:MusicEdit:1 service.
 */
public class CpProxyTorlemexComMusicEdit1 extends CpProxy
{
    private Action iActionPlay;
    private Action iActionPlayerSetWindow;
    private Action iActionPlayerSetup;
    private Action iActionSeek;
    private Action iActionSetMute;
    private Action iActionSetVolume;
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

        iActionPlay = new Action("Play");

        iActionPlayerSetWindow = new Action("PlayerSetWindow");
        iActionPlayerSetWindow.addInputParameter(new ParameterUint("Left"));
        iActionPlayerSetWindow.addInputParameter(new ParameterUint("Top"));

        iActionPlayerSetup = new Action("PlayerSetup");
        iActionPlayerSetup.addInputParameter(new ParameterString("Uri", allowedValues));

        iActionSeek = new Action("Seek");
        iActionSeek.addInputParameter(new ParameterUint("Position"));

        iActionSetMute = new Action("SetMute");

        iActionSetVolume = new Action("SetVolume");
        iActionSetVolume.addInputParameter(new ParameterUint("Volume"));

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
            iActionPlay.destroy();
            iActionPlayerSetWindow.destroy();
            iActionPlayerSetup.destroy();
            iActionSeek.destroy();
            iActionSetMute.destroy();
            iActionSetVolume.destroy();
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
