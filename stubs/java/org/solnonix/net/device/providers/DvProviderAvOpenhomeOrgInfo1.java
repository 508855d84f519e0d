// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the av.solnonix.org:Info:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderAvOpenhomeOrgInfo1 extends DvProvider
{
    private PropertyUint iPropertyBitDepth;
    private PropertyUint iPropertyBitRate;
    private PropertyString iPropertyCodecName;
    private PropertyUint iPropertyDuration;
    private PropertyUint iPropertySampleRate;

    public static class Track
    {
        private String iUri;
        private String iMetadata;

        public Track(String aUri, String aMetadata)
        {
            iUri = aUri;
            iMetadata = aMetadata;
        }
        public String getUri()
        {
            return iUri;
        }
        public String getMetadata()
        {
            return iMetadata;
        }
    }

    protected DvProviderAvOpenhomeOrgInfo1(DvDevice aDevice)
    {
        super(aDevice, "av.solnonix.org", "Info", 1);
    }

    /**
     * Enable the BitDepth property.
     */
    public void enablePropertyBitDepth()
    {
        iPropertyBitDepth = new PropertyUint("BitDepth", null);
        addProperty(iPropertyBitDepth);
    }

    /**
     * Set the value of the BitDepth property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyBitDepth(long aValue)
    {
        return setPropertyValue(iPropertyBitDepth, aValue);
    }

    /**
     * Enable the BitRate property.
     */
    public void enablePropertyBitRate()
    {
        iPropertyBitRate = new PropertyUint("BitRate", null);
        addProperty(iPropertyBitRate);
    }

    /**
     * Set the value of the BitRate property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyBitRate(long aValue)
    {
        return setPropertyValue(iPropertyBitRate, aValue);
    }

    /**
     * Enable the CodecName property.
     */
    public void enablePropertyCodecName()
    {
        iPropertyCodecName = new PropertyString("CodecName", null);
        addProperty(iPropertyCodecName);
    }

    /**
     * Set the value of the CodecName property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyCodecName(String aValue)
    {
        return setPropertyValue(iPropertyCodecName, aValue);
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
     * Enable the SampleRate property.
     */
    public void enablePropertySampleRate()
    {
        iPropertySampleRate = new PropertyUint("SampleRate", null);
        addProperty(iPropertySampleRate);
    }

    /**
     * Set the value of the SampleRate property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertySampleRate(long aValue)
    {
        return setPropertyValue(iPropertySampleRate, aValue);
    }

    /**
     * Signal that the action Track is supported; track must then be overridden.
     */
    protected void enableActionTrack()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Track");
        action.addOutputParameter(new ParameterString("Uri", allowedValues));
        action.addOutputParameter(new ParameterString("Metadata", allowedValues));
        enableAction(action, new DoTrack());
    }

    /**
     * Track action, called when a control point invokes it. Must be overridden if
     * enableActionTrack was called.
     */
    protected Track track(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    private class DoTrack implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            Track outArgs = track(aInvocation);
            aInvocation.write(0, outArgs.getUri());
            aInvocation.write(1, outArgs.getMetadata());
        }
    }
}
