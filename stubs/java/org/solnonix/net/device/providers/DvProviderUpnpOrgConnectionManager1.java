// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the upnp.org:ConnectionManager:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderUpnpOrgConnectionManager1 extends DvProvider
{
    private PropertyString iPropertySourceProtocolInfo;
    private PropertyString iPropertySinkProtocolInfo;

    public static class GetProtocolInfo
    {
        private String iSource;
        private String iSink;

        public GetProtocolInfo(String aSource, String aSink)
        {
            iSource = aSource;
            iSink = aSink;
        }
        public String getSource()
        {
            return iSource;
        }
        public String getSink()
        {
            return iSink;
        }
    }

    protected DvProviderUpnpOrgConnectionManager1(DvDevice aDevice)
    {
        super(aDevice, "upnp.org", "ConnectionManager", 1);
    }

    /**
     * Enable the SourceProtocolInfo property.
     */
    public void enablePropertySourceProtocolInfo()
    {
        iPropertySourceProtocolInfo = new PropertyString("SourceProtocolInfo", null);
        addProperty(iPropertySourceProtocolInfo);
    }

    /**
     * Set the value of the SourceProtocolInfo property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertySourceProtocolInfo(String aValue)
    {
        return setPropertyValue(iPropertySourceProtocolInfo, aValue);
    }

    /**
     * Get a copy of the value of the SourceProtocolInfo property.
     */
    public String getPropertySourceProtocolInfo()
    {
        return iPropertySourceProtocolInfo.getValue();
    }

    /**
     * Enable the SinkProtocolInfo property.
     */
    public void enablePropertySinkProtocolInfo()
    {
        iPropertySinkProtocolInfo = new PropertyString("SinkProtocolInfo", null);
        addProperty(iPropertySinkProtocolInfo);
    }

    /**
     * Set the value of the SinkProtocolInfo property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertySinkProtocolInfo(String aValue)
    {
        return setPropertyValue(iPropertySinkProtocolInfo, aValue);
    }

    /**
     * Get a copy of the value of the SinkProtocolInfo property.
     */
    public String getPropertySinkProtocolInfo()
    {
        return iPropertySinkProtocolInfo.getValue();
    }

    /**
     * Signal that the action GetProtocolInfo is supported; getProtocolInfo must then be overridden.
     */
    protected void enableActionGetProtocolInfo()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetProtocolInfo");
        action.addOutputParameter(new ParameterString("Source", allowedValues));
        action.addOutputParameter(new ParameterString("Sink", allowedValues));
        enableAction(action, new DoGetProtocolInfo());
    }

    /**
     * GetProtocolInfo action, called when a control point invokes it. Must be overridden if
     * enableActionGetProtocolInfo was called.
     */
    protected GetProtocolInfo getProtocolInfo(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    private class DoGetProtocolInfo implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            GetProtocolInfo outArgs = getProtocolInfo(aInvocation);
            aInvocation.write(0, outArgs.getSource());
            aInvocation.write(1, outArgs.getSink());
        }
    }
}
