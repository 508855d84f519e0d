// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the upnp.org:RenderingControl:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderUpnpOrgRenderingControl1 extends DvProvider
{
    private PropertyString iPropertyLastChange;

    protected DvProviderUpnpOrgRenderingControl1(DvDevice aDevice)
    {
        super(aDevice, "upnp.org", "RenderingControl", 1);
    }

    /**
     * Enable the LastChange property.
     */
    public void enablePropertyLastChange()
    {
        iPropertyLastChange = new PropertyString("LastChange", null);
        addProperty(iPropertyLastChange);
    }

    /**
     * Set the value of the LastChange property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyLastChange(String aValue)
    {
        return setPropertyValue(iPropertyLastChange, aValue);
    }

    /**
     * Signal that the action GetMute is supported; getMute must then be overridden.
     */
    protected void enableActionGetMute()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetMute");
        action.addInputParameter(new ParameterUint("InstanceID"));
        action.addInputParameter(new ParameterString("Channel", allowedValues));
        action.addOutputParameter(new ParameterBool("CurrentMute"));
        enableAction(action, new DoGetMute());
    }

    /**
     * Signal that the action SetMute is supported; setMute must then be overridden.
     */
    protected void enableActionSetMute()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetMute");
        action.addInputParameter(new ParameterUint("InstanceID"));
        action.addInputParameter(new ParameterString("Channel", allowedValues));
        action.addInputParameter(new ParameterBool("DesiredMute"));
        enableAction(action, new DoSetMute());
    }

    /**
     * Signal that the action GetVolume is supported; getVolume must then be overridden.
     */
    protected void enableActionGetVolume()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetVolume");
        action.addInputParameter(new ParameterUint("InstanceID"));
        action.addInputParameter(new ParameterString("Channel", allowedValues));
        action.addOutputParameter(new ParameterUint("CurrentVolume"));
        enableAction(action, new DoGetVolume());
    }

    /**
     * Signal that the action SetVolume is supported; setVolume must then be overridden.
     */
    protected void enableActionSetVolume()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetVolume");
        action.addInputParameter(new ParameterUint("InstanceID"));
        action.addInputParameter(new ParameterString("Channel", allowedValues));
        action.addInputParameter(new ParameterUint("DesiredVolume"));
        enableAction(action, new DoSetVolume());
    }

    /**
     * GetMute action, called when a control point invokes it. Must be overridden if
     * enableActionGetMute was called.
     */
    protected boolean getMute(IDvInvocation aInvocation, long aInstanceID, String aChannel)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetMute action, called when a control point invokes it. Must be overridden if
     * enableActionSetMute was called.
     */
    protected void setMute(IDvInvocation aInvocation, long aInstanceID, String aChannel, boolean aDesiredMute)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetVolume action, called when a control point invokes it. Must be overridden if
     * enableActionGetVolume was called.
     */
    protected long getVolume(IDvInvocation aInvocation, long aInstanceID, String aChannel)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetVolume action, called when a control point invokes it. Must be overridden if
     * enableActionSetVolume was called.
     */
    protected void setVolume(IDvInvocation aInvocation, long aInstanceID, String aChannel, long aDesiredVolume)
    {
        throw new ActionDisabledError();
    }

    private class DoGetMute implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getMute(aInvocation, aInvocation.readUint(0), aInvocation.readString(1)));
        }
    }

    private class DoSetMute implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setMute(aInvocation, aInvocation.readUint(0), aInvocation.readString(1), aInvocation.readBool(2));
        }
    }

    private class DoGetVolume implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getVolume(aInvocation, aInvocation.readUint(0), aInvocation.readString(1)));
        }
    }

    private class DoSetVolume implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setVolume(aInvocation, aInvocation.readUint(0), aInvocation.readString(1), aInvocation.readUint(2));
        }
    }
}
