package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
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
 * Provider for the torlemex.com:ExtSource:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderTorlemexComExtSource1 extends DvProvider
{
    private PropertyString iPropertySourceXml;

    protected DvProviderTorlemexComExtSource1(DvDevice aDevice)
    {
        super(aDevice, "torlemex.com", "ExtSource", 1);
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
     * Signal that the action SourceConfig is supported; sourceConfig must then be overridden.
     */
    protected void enableActionSourceConfig()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SourceConfig");
        action.addInputParameter(new ParameterUint("Index"));
        action.addOutputParameter(new ParameterString("Value", allowedValues));
        enableAction(action, new DoSourceConfig());
    }

    /**
     * Signal that the action SetSourceConfig is supported; setSourceConfig must then be overridden.
     */
    protected void enableActionSetSourceConfig()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetSourceConfig");
        action.addInputParameter(new ParameterUint("Index"));
        action.addInputParameter(new ParameterString("Value", allowedValues));
        enableAction(action, new DoSetSourceConfig());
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
     * Signal that the action SourceXmlChangeCount is supported; sourceXmlChangeCount must then be overridden.
     */
    protected void enableActionSourceXmlChangeCount()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SourceXmlChangeCount");
        action.addOutputParameter(new ParameterUint("Value"));
        enableAction(action, new DoSourceXmlChangeCount());
    }

    /**
     * SourceConfig action, called when a control point invokes it. Must be overridden if
     * enableActionSourceConfig was called.
     */
    protected String sourceConfig(IDvInvocation aInvocation, long aIndex)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetSourceConfig action, called when a control point invokes it. Must be overridden if
     * enableActionSetSourceConfig was called.
     */
    protected void setSourceConfig(IDvInvocation aInvocation, long aIndex, String aValue)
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
     * SourceXmlChangeCount action, called when a control point invokes it. Must be overridden if
     * enableActionSourceXmlChangeCount was called.
     */
    protected long sourceXmlChangeCount(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    private class DoSourceConfig implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, sourceConfig(aInvocation, aInvocation.readUint(0)));
        }
    }

    private class DoSetSourceConfig implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setSourceConfig(aInvocation, aInvocation.readUint(0), aInvocation.readString(1));
        }
    }

    private class DoSourceXml implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, sourceXml(aInvocation));
        }
    }

    private class DoSourceXmlChangeCount implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, sourceXmlChangeCount(aInvocation));
        }
    }
}
