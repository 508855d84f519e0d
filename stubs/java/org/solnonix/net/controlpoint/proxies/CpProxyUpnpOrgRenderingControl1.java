// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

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
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;

/**
 * Control Point proxy for the upnp.org:RenderingControl:1 service.
 */
public class CpProxyUpnpOrgRenderingControl1 extends CpProxy
{
    private Action iActionGetMute;
    private Action iActionSetMute;
    private Action iActionGetVolume;
    private Action iActionSetVolume;
    private PropertyString iLastChange;
    private IPropertyChangeListener iLastChangeChanged;
    private Object iPropertyLock;

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyUpnpOrgRenderingControl1(CpDevice aDevice)
    {
        super("upnp-org", "RenderingControl", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionGetMute = new Action("GetMute");
        iActionGetMute.addInputParameter(new ParameterUint("InstanceID"));
        iActionGetMute.addInputParameter(new ParameterString("Channel", allowedValues));
        iActionGetMute.addOutputParameter(new ParameterBool("CurrentMute"));

        iActionSetMute = new Action("SetMute");
        iActionSetMute.addInputParameter(new ParameterUint("InstanceID"));
        iActionSetMute.addInputParameter(new ParameterString("Channel", allowedValues));
        iActionSetMute.addInputParameter(new ParameterBool("DesiredMute"));

        iActionGetVolume = new Action("GetVolume");
        iActionGetVolume.addInputParameter(new ParameterUint("InstanceID"));
        iActionGetVolume.addInputParameter(new ParameterString("Channel", allowedValues));
        iActionGetVolume.addOutputParameter(new ParameterUint("CurrentVolume"));

        iActionSetVolume = new Action("SetVolume");
        iActionSetVolume.addInputParameter(new ParameterUint("InstanceID"));
        iActionSetVolume.addInputParameter(new ParameterString("Channel", allowedValues));
        iActionSetVolume.addInputParameter(new ParameterUint("DesiredVolume"));

        iLastChangeChanged = new PropertyChangeListener();
        iLastChange = new PropertyString("LastChange", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                lastChangePropertyChanged();
            }
        });
        addProperty(iLastChange);
        iPropertyLock = new Object();
    }

    /**
     * Invoke the GetMute action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public boolean syncGetMute(long aInstanceID, String aChannel)
    {
        SyncGetMuteUpnpOrgRenderingControl1 sync = new SyncGetMuteUpnpOrgRenderingControl1(this);
        beginGetMute(aInstanceID, aChannel, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getCurrentMute();
    }

    /**
     * Invoke the GetMute action; aListener is called from a worker thread when it completes.
     */
    public void beginGetMute(long aInstanceID, String aChannel, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetMute, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionGetMute.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionGetMute.getInputParameter(1), aChannel));
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionGetMute.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the GetMute action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGetMute.
     * @throws ProxyError if the action failed on the device.
     */
    public boolean endGetMute(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputBool(aAsyncHandle, 0);
    }

    /**
     * Invoke the SetMute action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetMute(long aInstanceID, String aChannel, boolean aDesiredMute)
    {
        SyncSetMuteUpnpOrgRenderingControl1 sync = new SyncSetMuteUpnpOrgRenderingControl1(this);
        beginSetMute(aInstanceID, aChannel, aDesiredMute, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SetMute action; aListener is called from a worker thread when it completes.
     */
    public void beginSetMute(long aInstanceID, String aChannel, boolean aDesiredMute, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetMute, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetMute.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetMute.getInputParameter(1), aChannel));
        invocation.addInput(new ArgumentBool((ParameterBool)iActionSetMute.getInputParameter(2), aDesiredMute));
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
     * Invoke the GetVolume action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public long syncGetVolume(long aInstanceID, String aChannel)
    {
        SyncGetVolumeUpnpOrgRenderingControl1 sync = new SyncGetVolumeUpnpOrgRenderingControl1(this);
        beginGetVolume(aInstanceID, aChannel, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getCurrentVolume();
    }

    /**
     * Invoke the GetVolume action; aListener is called from a worker thread when it completes.
     */
    public void beginGetVolume(long aInstanceID, String aChannel, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetVolume, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionGetVolume.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionGetVolume.getInputParameter(1), aChannel));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionGetVolume.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the GetVolume action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGetVolume.
     * @throws ProxyError if the action failed on the device.
     */
    public long endGetVolume(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputUint(aAsyncHandle, 0);
    }

    /**
     * Invoke the SetVolume action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetVolume(long aInstanceID, String aChannel, long aDesiredVolume)
    {
        SyncSetVolumeUpnpOrgRenderingControl1 sync = new SyncSetVolumeUpnpOrgRenderingControl1(this);
        beginSetVolume(aInstanceID, aChannel, aDesiredVolume, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SetVolume action; aListener is called from a worker thread when it completes.
     */
    public void beginSetVolume(long aInstanceID, String aChannel, long aDesiredVolume, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetVolume, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetVolume.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetVolume.getInputParameter(1), aChannel));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetVolume.getInputParameter(2), aDesiredVolume));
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
     * Set a delegate to be run when the LastChange state variable changes.
     */
    public void setPropertyLastChangeChanged(IPropertyChangeListener aLastChangeChanged)
    {
        synchronized (iPropertyLock)
        {
            iLastChangeChanged = aLastChangeChanged;
        }
    }

    /**
     * Query the value of the LastChange state variable, as last evented.
     */
    public String getPropertyLastChange()
    {
        propertyReadLock();
        String val = iLastChange.getValue();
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
            iActionGetMute.destroy();
            iActionSetMute.destroy();
            iActionGetVolume.destroy();
            iActionSetVolume.destroy();
            iLastChange.destroy();
        }
    }

    private void lastChangePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iLastChangeChanged);
        }
    }
}

class SyncGetMuteUpnpOrgRenderingControl1 extends SyncProxyAction
{
    private CpProxyUpnpOrgRenderingControl1 iService;
    private boolean iCurrentMute;

    public SyncGetMuteUpnpOrgRenderingControl1(CpProxyUpnpOrgRenderingControl1 aProxy)
    {
        iService = aProxy;
    }
    public boolean getCurrentMute()
    {
        return iCurrentMute;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iCurrentMute = iService.endGetMute(aAsyncHandle);
    }
}

class SyncSetMuteUpnpOrgRenderingControl1 extends SyncProxyAction
{
    private CpProxyUpnpOrgRenderingControl1 iService;

    public SyncSetMuteUpnpOrgRenderingControl1(CpProxyUpnpOrgRenderingControl1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetMute(aAsyncHandle);
    }
}

class SyncGetVolumeUpnpOrgRenderingControl1 extends SyncProxyAction
{
    private CpProxyUpnpOrgRenderingControl1 iService;
    private long iCurrentVolume;

    public SyncGetVolumeUpnpOrgRenderingControl1(CpProxyUpnpOrgRenderingControl1 aProxy)
    {
        iService = aProxy;
    }
    public long getCurrentVolume()
    {
        return iCurrentVolume;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iCurrentVolume = iService.endGetVolume(aAsyncHandle);
    }
}

class SyncSetVolumeUpnpOrgRenderingControl1 extends SyncProxyAction
{
    private CpProxyUpnpOrgRenderingControl1 iService;

    public SyncSetVolumeUpnpOrgRenderingControl1(CpProxyUpnpOrgRenderingControl1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetVolume(aAsyncHandle);
    }
}
