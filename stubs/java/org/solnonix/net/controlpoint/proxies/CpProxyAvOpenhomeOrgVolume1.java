// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.ArgumentBool;
import org.solnonix.net.controlpoint.ArgumentUint;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyBool;
import org.solnonix.net.core.PropertyUint;

/**
 * Control Point proxy for the av.solnonix.org:Volume:1 service.
 */
public class CpProxyAvOpenhomeOrgVolume1 extends CpProxy
{
    private Action iActionSetVolume;
    private Action iActionVolume;
    private Action iActionSetMute;
    private Action iActionMute;
    private Action iActionSetRouteAudioToHdmi;
    private Action iActionRouteAudioToHdmi;
    private Action iActionAudioToHdmi;
    private Action iActionCharacteristics;
    private PropertyUint iVolume;
    private PropertyBool iMute;
    private PropertyUint iRouteAudioToHdmi;
    private PropertyBool iAudioToHdmi;
    private PropertyUint iVolumeMax;

    public class Characteristics
    {
        private long iVolumeMax;
        private long iVolumeSteps;

        public Characteristics(long aVolumeMax, long aVolumeSteps)
        {
            iVolumeMax = aVolumeMax;
            iVolumeSteps = aVolumeSteps;
        }
        public long getVolumeMax()
        {
            return iVolumeMax;
        }
        public long getVolumeSteps()
        {
            return iVolumeSteps;
        }
    }

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyAvOpenhomeOrgVolume1(CpDevice aDevice)
    {
        super("av-solnonix-org", "Volume", 1, aDevice);
        iActionSetVolume = new Action("SetVolume");
        iActionSetVolume.addInputParameter(new ParameterUint("Value"));

        iActionVolume = new Action("Volume");
        iActionVolume.addOutputParameter(new ParameterUint("Value"));

        iActionSetMute = new Action("SetMute");
        iActionSetMute.addInputParameter(new ParameterBool("Value"));

        iActionMute = new Action("Mute");
        iActionMute.addOutputParameter(new ParameterBool("Value"));

        iActionSetRouteAudioToHdmi = new Action("SetRouteAudioToHdmi");
        iActionSetRouteAudioToHdmi.addInputParameter(new ParameterUint("Value"));

        iActionRouteAudioToHdmi = new Action("RouteAudioToHdmi");
        iActionRouteAudioToHdmi.addOutputParameter(new ParameterUint("Value"));

        iActionAudioToHdmi = new Action("AudioToHdmi");
        iActionAudioToHdmi.addOutputParameter(new ParameterBool("Value"));

        iActionCharacteristics = new Action("Characteristics");
        iActionCharacteristics.addOutputParameter(new ParameterUint("VolumeMax"));
        iActionCharacteristics.addOutputParameter(new ParameterUint("VolumeSteps"));

        iVolume = new PropertyUint("Volume", null);
        addProperty(iVolume);
        iMute = new PropertyBool("Mute", null);
        addProperty(iMute);
        iRouteAudioToHdmi = new PropertyUint("RouteAudioToHdmi", null);
        addProperty(iRouteAudioToHdmi);
        iAudioToHdmi = new PropertyBool("AudioToHdmi", null);
        addProperty(iAudioToHdmi);
        iVolumeMax = new PropertyUint("VolumeMax", null);
        addProperty(iVolumeMax);
    }

    /**
     * Invoke the SetVolume action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetVolume(long aValue)
    {
        SyncSetVolumeAvOpenhomeOrgVolume1 sync = new SyncSetVolumeAvOpenhomeOrgVolume1(this);
        beginSetVolume(aValue, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SetVolume action; aListener is called from a worker thread when it completes.
     */
    public void beginSetVolume(long aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetVolume, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetVolume.getInputParameter(0), aValue));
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
     * Invoke the Volume action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public long syncVolume()
    {
        SyncVolumeAvOpenhomeOrgVolume1 sync = new SyncVolumeAvOpenhomeOrgVolume1(this);
        beginVolume(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the Volume action; aListener is called from a worker thread when it completes.
     */
    public void beginVolume(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionVolume, aListener);
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionVolume.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Volume action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginVolume.
     * @throws ProxyError if the action failed on the device.
     */
    public long endVolume(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputUint(aAsyncHandle, 0);
    }

    /**
     * Invoke the SetMute action; aListener is called from a worker thread when it completes.
     */
    public void beginSetMute(boolean aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetMute, aListener);
        invocation.addInput(new ArgumentBool((ParameterBool)iActionSetMute.getInputParameter(0), aValue));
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
     * Invoke the Mute action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public boolean syncMute()
    {
        SyncMuteAvOpenhomeOrgVolume1 sync = new SyncMuteAvOpenhomeOrgVolume1(this);
        beginMute(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the Mute action; aListener is called from a worker thread when it completes.
     */
    public void beginMute(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionMute, aListener);
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionMute.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Mute action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginMute.
     * @throws ProxyError if the action failed on the device.
     */
    public boolean endMute(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputBool(aAsyncHandle, 0);
    }

    /**
     * Invoke the SetRouteAudioToHdmi action; aListener is called from a worker thread when it completes.
     */
    public void beginSetRouteAudioToHdmi(long aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetRouteAudioToHdmi, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetRouteAudioToHdmi.getInputParameter(0), aValue));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetRouteAudioToHdmi action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetRouteAudioToHdmi.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetRouteAudioToHdmi(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the RouteAudioToHdmi action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public long syncRouteAudioToHdmi()
    {
        SyncRouteAudioToHdmiAvOpenhomeOrgVolume1 sync = new SyncRouteAudioToHdmiAvOpenhomeOrgVolume1(this);
        beginRouteAudioToHdmi(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the RouteAudioToHdmi action; aListener is called from a worker thread when it completes.
     */
    public void beginRouteAudioToHdmi(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionRouteAudioToHdmi, aListener);
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionRouteAudioToHdmi.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the RouteAudioToHdmi action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginRouteAudioToHdmi.
     * @throws ProxyError if the action failed on the device.
     */
    public long endRouteAudioToHdmi(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputUint(aAsyncHandle, 0);
    }

    /**
     * Invoke the AudioToHdmi action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public boolean syncAudioToHdmi()
    {
        SyncAudioToHdmiAvOpenhomeOrgVolume1 sync = new SyncAudioToHdmiAvOpenhomeOrgVolume1(this);
        beginAudioToHdmi(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Invoke the AudioToHdmi action; aListener is called from a worker thread when it completes.
     */
    public void beginAudioToHdmi(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionAudioToHdmi, aListener);
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionAudioToHdmi.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the AudioToHdmi action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginAudioToHdmi.
     * @throws ProxyError if the action failed on the device.
     */
    public boolean endAudioToHdmi(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputBool(aAsyncHandle, 0);
    }

    /**
     * Invoke the Characteristics action; aListener is called from a worker thread when it completes.
     */
    public void beginCharacteristics(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionCharacteristics, aListener);
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionCharacteristics.getOutputParameter(0)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionCharacteristics.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Characteristics action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginCharacteristics.
     * @throws ProxyError if the action failed on the device.
     */
    public Characteristics endCharacteristics(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        long volumeMax = Invocation.getOutputUint(aAsyncHandle, 0);
        long volumeSteps = Invocation.getOutputUint(aAsyncHandle, 1);
        return new Characteristics(volumeMax, volumeSteps);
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
            iActionSetVolume.destroy();
            iActionVolume.destroy();
            iActionSetMute.destroy();
            iActionMute.destroy();
            iActionSetRouteAudioToHdmi.destroy();
            iActionRouteAudioToHdmi.destroy();
            iActionAudioToHdmi.destroy();
            iActionCharacteristics.destroy();
            iVolume.destroy();
            iMute.destroy();
            iRouteAudioToHdmi.destroy();
            iAudioToHdmi.destroy();
            iVolumeMax.destroy();
        }
    }
}

class SyncSetVolumeAvOpenhomeOrgVolume1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgVolume1 iService;

    public SyncSetVolumeAvOpenhomeOrgVolume1(CpProxyAvOpenhomeOrgVolume1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetVolume(aAsyncHandle);
    }
}

class SyncVolumeAvOpenhomeOrgVolume1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgVolume1 iService;
    private long iValue;

    public SyncVolumeAvOpenhomeOrgVolume1(CpProxyAvOpenhomeOrgVolume1 aProxy)
    {
        iService = aProxy;
    }
    public long getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endVolume(aAsyncHandle);
    }
}

class SyncMuteAvOpenhomeOrgVolume1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgVolume1 iService;
    private boolean iValue;

    public SyncMuteAvOpenhomeOrgVolume1(CpProxyAvOpenhomeOrgVolume1 aProxy)
    {
        iService = aProxy;
    }
    public boolean getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endMute(aAsyncHandle);
    }
}

class SyncRouteAudioToHdmiAvOpenhomeOrgVolume1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgVolume1 iService;
    private long iValue;

    public SyncRouteAudioToHdmiAvOpenhomeOrgVolume1(CpProxyAvOpenhomeOrgVolume1 aProxy)
    {
        iService = aProxy;
    }
    public long getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endRouteAudioToHdmi(aAsyncHandle);
    }
}

class SyncAudioToHdmiAvOpenhomeOrgVolume1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgVolume1 iService;
    private boolean iValue;

    public SyncAudioToHdmiAvOpenhomeOrgVolume1(CpProxyAvOpenhomeOrgVolume1 aProxy)
    {
        iService = aProxy;
    }
    public boolean getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endAudioToHdmi(aAsyncHandle);
    }
}
