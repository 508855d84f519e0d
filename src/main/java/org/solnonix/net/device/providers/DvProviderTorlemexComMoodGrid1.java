package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBinary;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.PropertyUint;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the torlemex.com:MoodGrid:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderTorlemexComMoodGrid1 extends DvProvider
{
    private PropertyUint iPropertyMoodTotalsChanged;

    protected DvProviderTorlemexComMoodGrid1(DvDevice aDevice)
    {
        super(aDevice, "torlemex.com", "MoodGrid", 1);
    }

    /**
     * Enable the MoodTotalsChanged property.
     */
    public void enablePropertyMoodTotalsChanged()
    {
        iPropertyMoodTotalsChanged = new PropertyUint("MoodTotalsChanged", null);
        addProperty(iPropertyMoodTotalsChanged);
    }

    /**
     * Set the value of the MoodTotalsChanged property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyMoodTotalsChanged(long aValue)
    {
        return setPropertyValue(iPropertyMoodTotalsChanged, aValue);
    }

    /**
     * Get a copy of the value of the MoodTotalsChanged property.
     */
    public long getPropertyMoodTotalsChanged()
    {
        return iPropertyMoodTotalsChanged.getValue();
    }

    /**
     * Signal that the action CalcMoodTotals is supported; calcMoodTotals must then be overridden.
     */
    protected void enableActionCalcMoodTotals()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("CalcMoodTotals");
        enableAction(action, new DoCalcMoodTotals());
    }

    /**
     * Signal that the action ClearAllMoodExclude is supported; clearAllMoodExclude must then be overridden.
     */
    protected void enableActionClearAllMoodExclude()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("ClearAllMoodExclude");
        enableAction(action, new DoClearAllMoodExclude());
    }

    /**
     * Signal that the action GetMoodTotals is supported; getMoodTotals must then be overridden.
     */
    protected void enableActionGetMoodTotals()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetMoodTotals");
        action.addOutputParameter(new ParameterBinary("Value"));
        enableAction(action, new DoGetMoodTotals());
    }

    /**
     * Signal that the action SetMoodExclude is supported; setMoodExclude must then be overridden.
     */
    protected void enableActionSetMoodExclude()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetMoodExclude");
        action.addInputParameter(new ParameterString("TrackId", allowedValues));
        action.addInputParameter(new ParameterBool("Exclude"));
        enableAction(action, new DoSetMoodExclude());
    }

    /**
     * CalcMoodTotals action, called when a control point invokes it. Must be overridden if
     * enableActionCalcMoodTotals was called.
     */
    protected void calcMoodTotals(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * ClearAllMoodExclude action, called when a control point invokes it. Must be overridden if
     * enableActionClearAllMoodExclude was called.
     */
    protected void clearAllMoodExclude(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetMoodTotals action, called when a control point invokes it. Must be overridden if
     * enableActionGetMoodTotals was called.
     */
    protected byte[] getMoodTotals(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetMoodExclude action, called when a control point invokes it. Must be overridden if
     * enableActionSetMoodExclude was called.
     */
    protected void setMoodExclude(IDvInvocation aInvocation, String aTrackId, boolean aExclude)
    {
        throw new ActionDisabledError();
    }

    private class DoCalcMoodTotals implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            calcMoodTotals(aInvocation);
        }
    }

    private class DoClearAllMoodExclude implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            clearAllMoodExclude(aInvocation);
        }
    }

    private class DoGetMoodTotals implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getMoodTotals(aInvocation));
        }
    }

    private class DoSetMoodExclude implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setMoodExclude(aInvocation, aInvocation.readString(0), aInvocation.readBool(1));
        }
    }
}
