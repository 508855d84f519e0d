// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyBool;
import org.solnonix.net.core.PropertyUint;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the av.solnonix.org:Volume:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderAvOpenhomeOrgVolume1 extends DvProvider
{
    private PropertyUint iPropertyVolume;
    private PropertyBool iPropertyMute;
    private PropertyUint iPropertyRouteAudioToHdmi;
    private PropertyBool iPropertyAudioToHdmi;
    private PropertyUint iPropertyVolumeMax;

    public static class Characteristics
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

    protected DvProviderAvOpenhomeOrgVolume1(DvDevice aDevice)
    {
        super(aDevice, "av.solnonix.org", "Volume", 1);
    }

    /**
     * Enable the Volume property.
     */
    public void enablePropertyVolume()
    {
        iPropertyVolume = new PropertyUint("Volume", null);
        addProperty(iPropertyVolume);
    }

    /**
     * Set the value of the Volume property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyVolume(long aValue)
    {
        return setPropertyValue(iPropertyVolume, aValue);
    }

    /**
     * Get a copy of the value of the Volume property.
     */
    public long getPropertyVolume()
    {
        return iPropertyVolume.getValue();
    }

    /**
     * Enable the Mute property.
     */
    public void enablePropertyMute()
    {
        iPropertyMute = new PropertyBool("Mute", null);
        addProperty(iPropertyMute);
    }

    /**
     * Set the value of the Mute property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyMute(boolean aValue)
    {
        return setPropertyValue(iPropertyMute, aValue);
    }

    /**
     * Get a copy of the value of the Mute property.
     */
    public boolean getPropertyMute()
    {
        return iPropertyMute.getValue();
    }

    /**
     * Enable the RouteAudioToHdmi property.
     */
    public void enablePropertyRouteAudioToHdmi()
    {
        iPropertyRouteAudioToHdmi = new PropertyUint("RouteAudioToHdmi", null);
        addProperty(iPropertyRouteAudioToHdmi);
    }

    /**
     * Set the value of the RouteAudioToHdmi property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyRouteAudioToHdmi(long aValue)
    {
        return setPropertyValue(iPropertyRouteAudioToHdmi, aValue);
    }

    /**
     * Get a copy of the value of the RouteAudioToHdmi property.
     */
    public long getPropertyRouteAudioToHdmi()
    {
        return iPropertyRouteAudioToHdmi.getValue();
    }

    /**
     * Enable the AudioToHdmi property.
     */
    public void enablePropertyAudioToHdmi()
    {
        iPropertyAudioToHdmi = new PropertyBool("AudioToHdmi", null);
        addProperty(iPropertyAudioToHdmi);
    }

    /**
     * Set the value of the AudioToHdmi property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyAudioToHdmi(boolean aValue)
    {
        return setPropertyValue(iPropertyAudioToHdmi, aValue);
    }

    /**
     * Get a copy of the value of the AudioToHdmi property.
     */
    public boolean getPropertyAudioToHdmi()
    {
        return iPropertyAudioToHdmi.getValue();
    }

    /**
     * Enable the VolumeMax property.
     */
    public void enablePropertyVolumeMax()
    {
        iPropertyVolumeMax = new PropertyUint("VolumeMax", null);
        addProperty(iPropertyVolumeMax);
    }

    /**
     * Set the value of the VolumeMax property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyVolumeMax(long aValue)
    {
        return setPropertyValue(iPropertyVolumeMax, aValue);
    }

    /**
     * Signal that the action SetVolume is supported; setVolume must then be overridden.
     */
    protected void enableActionSetVolume()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetVolume");
        action.addInputParameter(new ParameterUint("Value"));
        enableAction(action, new DoSetVolume());
    }

    /**
     * Signal that the action Volume is supported; volume must then be overridden.
     */
    protected void enableActionVolume()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Volume");
        action.addOutputParameter(new ParameterUint("Value"));
        enableAction(action, new DoVolume());
    }

    /**
     * Signal that the action SetMute is supported; setMute must then be overridden.
     */
    protected void enableActionSetMute()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetMute");
        action.addInputParameter(new ParameterBool("Value"));
        enableAction(action, new DoSetMute());
    }

    /**
     * Signal that the action Mute is supported; mute must then be overridden.
     */
    protected void enableActionMute()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Mute");
        action.addOutputParameter(new ParameterBool("Value"));
        enableAction(action, new DoMute());
    }

    /**
     * Signal that the action SetRouteAudioToHdmi is supported; setRouteAudioToHdmi must then be overridden.
     */
    protected void enableActionSetRouteAudioToHdmi()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetRouteAudioToHdmi");
        action.addInputParameter(new ParameterUint("Value"));
        enableAction(action, new DoSetRouteAudioToHdmi());
    }

    /**
     * Signal that the action RouteAudioToHdmi is supported; routeAudioToHdmi must then be overridden.
     */
    protected void enableActionRouteAudioToHdmi()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("RouteAudioToHdmi");
        action.addOutputParameter(new ParameterUint("Value"));
        enableAction(action, new DoRouteAudioToHdmi());
    }

    /**
     * Signal that the action AudioToHdmi is supported; audioToHdmi must then be overridden.
     */
    protected void enableActionAudioToHdmi()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("AudioToHdmi");
        action.addOutputParameter(new ParameterBool("Value"));
        enableAction(action, new DoAudioToHdmi());
    }

    /**
     * Signal that the action Characteristics is supported; characteristics must then be overridden.
     */
    protected void enableActionCharacteristics()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Characteristics");
        action.addOutputParameter(new ParameterUint("VolumeMax"));
        action.addOutputParameter(new ParameterUint("VolumeSteps"));
        enableAction(action, new DoCharacteristics());
    }

    /**
     * SetVolume action, called when a control point invokes it. Must be overridden if
     * enableActionSetVolume was called.
     */
    protected void setVolume(IDvInvocation aInvocation, long aValue)
    {
        throw new ActionDisabledError();
    }

    /**
     * Volume action, called when a control point invokes it. Must be overridden if
     * enableActionVolume was called.
     */
    protected long volume(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetMute action, called when a control point invokes it. Must be overridden if
     * enableActionSetMute was called.
     */
    protected void setMute(IDvInvocation aInvocation, boolean aValue)
    {
        throw new ActionDisabledError();
    }

    /**
     * Mute action, called when a control point invokes it. Must be overridden if
     * enableActionMute was called.
     */
    protected boolean mute(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetRouteAudioToHdmi action, called when a control point invokes it. Must be overridden if
     * enableActionSetRouteAudioToHdmi was called.
     */
    protected void setRouteAudioToHdmi(IDvInvocation aInvocation, long aValue)
    {
        throw new ActionDisabledError();
    }

    /**
     * RouteAudioToHdmi action, called when a control point invokes it. Must be overridden if
     * enableActionRouteAudioToHdmi was called.
     */
    protected long routeAudioToHdmi(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * AudioToHdmi action, called when a control point invokes it. Must be overridden if
     * enableActionAudioToHdmi was called.
     */
    protected boolean audioToHdmi(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Characteristics action, called when a control point invokes it. Must be overridden if
     * enableActionCharacteristics was called.
     */
    protected Characteristics characteristics(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    private class DoSetVolume implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setVolume(aInvocation, aInvocation.readUint(0));
        }
    }

    private class DoVolume implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, volume(aInvocation));
        }
    }

    private class DoSetMute implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setMute(aInvocation, aInvocation.readBool(0));
        }
    }

    private class DoMute implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, mute(aInvocation));
        }
    }

    private class DoSetRouteAudioToHdmi implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setRouteAudioToHdmi(aInvocation, aInvocation.readUint(0));
        }
    }

    private class DoRouteAudioToHdmi implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, routeAudioToHdmi(aInvocation));
        }
    }

    private class DoAudioToHdmi implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, audioToHdmi(aInvocation));
        }
    }

    private class DoCharacteristics implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            Characteristics outArgs = characteristics(aInvocation);
            aInvocation.write(0, outArgs.getVolumeMax());
            aInvocation.write(1, outArgs.getVolumeSteps());
        }
    }
}
