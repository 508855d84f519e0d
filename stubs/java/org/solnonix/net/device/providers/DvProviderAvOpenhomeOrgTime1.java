// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyUint;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the av.solnonix.org:Time:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderAvOpenhomeOrgTime1 extends DvProvider
{
    private PropertyUint iPropertyDuration;
    private PropertyUint iPropertySeconds;

    public static class Time
    {
        private long iDuration;
        private long iSeconds;

        public Time(long aDuration, long aSeconds)
        {
            iDuration = aDuration;
            iSeconds = aSeconds;
        }
        public long getDuration()
        {
            return iDuration;
        }
        public long getSeconds()
        {
            return iSeconds;
        }
    }

    protected DvProviderAvOpenhomeOrgTime1(DvDevice aDevice)
    {
        super(aDevice, "av.solnonix.org", "Time", 1);
    }

    /**
     * Enable the Duration property.
     */
    public void enablePropertyDuration()
    {
        iPropertyDuration = new PropertyUint("Duration", null);
        addProperty(iPropertyDuration);
    }

    /**
     * Set the value of the Duration property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyDuration(long aValue)
    {
        return setPropertyValue(iPropertyDuration, aValue);
    }

    /**
     * Get a copy of the value of the Duration property.
     */
    public long getPropertyDuration()
    {
        return iPropertyDuration.getValue();
    }

    /**
     * Enable the Seconds property.
     */
    public void enablePropertySeconds()
    {
        iPropertySeconds = new PropertyUint("Seconds", null);
        addProperty(iPropertySeconds);
    }

    /**
     * Set the value of the Seconds property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertySeconds(long aValue)
    {
        return setPropertyValue(iPropertySeconds, aValue);
    }

    /**
     * Get a copy of the value of the Seconds property.
     */
    public long getPropertySeconds()
    {
        return iPropertySeconds.getValue();
    }

    /**
     * Signal that the action Time is supported; time must then be overridden.
     */
    protected void enableActionTime()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Time");
        action.addOutputParameter(new ParameterUint("Duration"));
        action.addOutputParameter(new ParameterUint("Seconds"));
        enableAction(action, new DoTime());
    }

    /**
     * Time action, called when a control point invokes it. Must be overridden if
     * enableActionTime was called.
     */
    protected Time time(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    private class DoTime implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            Time outArgs = time(aInvocation);
            aInvocation.write(0, outArgs.getDuration());
            aInvocation.write(1, outArgs.getSeconds());
        }
    }
}
