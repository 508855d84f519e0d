// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the av.solnonix.org:Product:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderAvOpenhomeOrgProduct1 extends DvProvider
{
    private PropertyUint iPropertySourceCount;
    private PropertyUint iPropertySourceIndex;
    private PropertyString iPropertySourceXml;

    public static class Source
    {
        private String iType;
        private String iName;

        public Source(String aType, String aName)
        {
            iType = aType;
            iName = aName;
        }
        public String getType()
        {
            return iType;
        }
        public String getName()
        {
            return iName;
        }
    }

    protected DvProviderAvOpenhomeOrgProduct1(DvDevice aDevice)
    {
        super(aDevice, "av.solnonix.org", "Product", 1);
    }

    /**
     * Enable the SourceCount property.
     */
    public void enablePropertySourceCount()
    {
        iPropertySourceCount = new PropertyUint("SourceCount", null);
        addProperty(iPropertySourceCount);
    }

    /**
     * Set the value of the SourceCount property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertySourceCount(long aValue)
    {
        return setPropertyValue(iPropertySourceCount, aValue);
    }

    /**
     * Enable the SourceIndex property.
     */
    public void enablePropertySourceIndex()
    {
        iPropertySourceIndex = new PropertyUint("SourceIndex", null);
        addProperty(iPropertySourceIndex);
    }

    /**
     * Set the value of the SourceIndex property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertySourceIndex(long aValue)
    {
        return setPropertyValue(iPropertySourceIndex, aValue);
    }

    /**
     * Get a copy of the value of the SourceIndex property.
     */
    public long getPropertySourceIndex()
    {
        return iPropertySourceIndex.getValue();
    }

    /**
     * Enable the SourceXml property.
     */
    public void enablePropertySourceXml()
    {
        iPropertySourceXml = new PropertyString("SourceXml", null);
        addProperty(iPropertySourceXml);
    }

    /**
     * Set the value of the SourceXml property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertySourceXml(String aValue)
    {
        return setPropertyValue(iPropertySourceXml, aValue);
    }

    /**
     * Get a copy of the value of the SourceXml property.
     */
    public String getPropertySourceXml()
    {
        return iPropertySourceXml.getValue();
    }

    /**
     * Signal that the action Source is supported; source must then be overridden.
     */
    protected void enableActionSource()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Source");
        action.addInputParameter(new ParameterUint("Index"));
        action.addOutputParameter(new ParameterString("Type", allowedValues));
        action.addOutputParameter(new ParameterString("Name", allowedValues));
        enableAction(action, new DoSource());
    }

    /**
     * Signal that the action SourceIndex is supported; sourceIndex must then be overridden.
     */
    protected void enableActionSourceIndex()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SourceIndex");
        action.addOutputParameter(new ParameterUint("Value"));
        enableAction(action, new DoSourceIndex());
    }

    /**
     * Signal that the action SourceXml is supported; sourceXml must then be overridden.
     */
    protected void enableActionSourceXml()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SourceXml");
        action.addOutputParameter(new ParameterString("Value", allowedValues));
        enableAction(action, new DoSourceXml());
    }

    /**
     * Signal that the action SetSourceIndex is supported; setSourceIndex must then be overridden.
     */
    protected void enableActionSetSourceIndex()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetSourceIndex");
        action.addInputParameter(new ParameterUint("Value"));
        enableAction(action, new DoSetSourceIndex());
    }

    /**
     * Source action, called when a control point invokes it. Must be overridden if
     * enableActionSource was called.
     */
    protected Source source(IDvInvocation aInvocation, long aIndex)
    {
        throw new ActionDisabledError();
    }

    /**
     * SourceIndex action, called when a control point invokes it. Must be overridden if
     * enableActionSourceIndex was called.
     */
    protected long sourceIndex(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * SourceXml action, called when a control point invokes it. Must be overridden if
     * enableActionSourceXml was called.
     */
    protected String sourceXml(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetSourceIndex action, called when a control point invokes it. Must be overridden if
     * enableActionSetSourceIndex was called.
     */
    protected void setSourceIndex(IDvInvocation aInvocation, long aValue)
    {
        throw new ActionDisabledError();
    }

    private class DoSource implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            Source outArgs = source(aInvocation, aInvocation.readUint(0));
            aInvocation.write(0, outArgs.getType());
            aInvocation.write(1, outArgs.getName());
        }
    }

    private class DoSourceIndex implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, sourceIndex(aInvocation));
        }
    }

    private class DoSourceXml implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, sourceXml(aInvocation));
        }
    }

    private class DoSetSourceIndex implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setSourceIndex(aInvocation, aInvocation.readUint(0));
        }
    }
}
