// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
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
 * Provider for the upnp.org:AVTransport:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderUpnpOrgAVTransport1 extends DvProvider
{
    private PropertyString iPropertyLastChange;

    public static class GetTransportInfo
    {
        private String iCurrentTransportState;
        private String iCurrentTransportStatus;
        private String iCurrentSpeed;

        public GetTransportInfo(String aCurrentTransportState, String aCurrentTransportStatus, String aCurrentSpeed)
        {
            iCurrentTransportState = aCurrentTransportState;
            iCurrentTransportStatus = aCurrentTransportStatus;
            iCurrentSpeed = aCurrentSpeed;
        }
        public String getCurrentTransportState()
        {
            return iCurrentTransportState;
        }
        public String getCurrentTransportStatus()
        {
            return iCurrentTransportStatus;
        }
        public String getCurrentSpeed()
        {
            return iCurrentSpeed;
        }
    }

    public static class GetPositionInfo
    {
        private long iTrack;
        private String iTrackDuration;
        private String iTrackMetaData;
        private String iTrackURI;
        private String iRelTime;
        private String iAbsTime;

        public GetPositionInfo(long aTrack, String aTrackDuration, String aTrackMetaData, String aTrackURI, String aRelTime, String aAbsTime)
        {
            iTrack = aTrack;
            iTrackDuration = aTrackDuration;
            iTrackMetaData = aTrackMetaData;
            iTrackURI = aTrackURI;
            iRelTime = aRelTime;
            iAbsTime = aAbsTime;
        }
        public long getTrack()
        {
            return iTrack;
        }
        public String getTrackDuration()
        {
            return iTrackDuration;
        }
        public String getTrackMetaData()
        {
            return iTrackMetaData;
        }
        public String getTrackURI()
        {
            return iTrackURI;
        }
        public String getRelTime()
        {
            return iRelTime;
        }
        public String getAbsTime()
        {
            return iAbsTime;
        }
    }

    protected DvProviderUpnpOrgAVTransport1(DvDevice aDevice)
    {
        super(aDevice, "upnp.org", "AVTransport", 1);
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
     * Signal that the action SetAVTransportURI is supported; setAVTransportURI must then be overridden.
     */
    protected void enableActionSetAVTransportURI()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetAVTransportURI");
        action.addInputParameter(new ParameterUint("InstanceID"));
        action.addInputParameter(new ParameterString("CurrentURI", allowedValues));
        action.addInputParameter(new ParameterString("CurrentURIMetaData", allowedValues));
        enableAction(action, new DoSetAVTransportURI());
    }

    /**
     * Signal that the action SetNextAVTransportURI is supported; setNextAVTransportURI must then be overridden.
     */
    protected void enableActionSetNextAVTransportURI()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetNextAVTransportURI");
        action.addInputParameter(new ParameterUint("InstanceID"));
        action.addInputParameter(new ParameterString("NextURI", allowedValues));
        action.addInputParameter(new ParameterString("NextURIMetaData", allowedValues));
        enableAction(action, new DoSetNextAVTransportURI());
    }

    /**
     * Signal that the action GetTransportInfo is supported; getTransportInfo must then be overridden.
     */
    protected void enableActionGetTransportInfo()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetTransportInfo");
        action.addInputParameter(new ParameterUint("InstanceID"));
        action.addOutputParameter(new ParameterString("CurrentTransportState", allowedValues));
        action.addOutputParameter(new ParameterString("CurrentTransportStatus", allowedValues));
        action.addOutputParameter(new ParameterString("CurrentSpeed", allowedValues));
        enableAction(action, new DoGetTransportInfo());
    }

    /**
     * Signal that the action GetPositionInfo is supported; getPositionInfo must then be overridden.
     */
    protected void enableActionGetPositionInfo()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetPositionInfo");
        action.addInputParameter(new ParameterUint("InstanceID"));
        action.addOutputParameter(new ParameterUint("Track"));
        action.addOutputParameter(new ParameterString("TrackDuration", allowedValues));
        action.addOutputParameter(new ParameterString("TrackMetaData", allowedValues));
        action.addOutputParameter(new ParameterString("TrackURI", allowedValues));
        action.addOutputParameter(new ParameterString("RelTime", allowedValues));
        action.addOutputParameter(new ParameterString("AbsTime", allowedValues));
        enableAction(action, new DoGetPositionInfo());
    }

    /**
     * Signal that the action Stop is supported; stop must then be overridden.
     */
    protected void enableActionStop()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Stop");
        action.addInputParameter(new ParameterUint("InstanceID"));
        enableAction(action, new DoStop());
    }

    /**
     * Signal that the action Play is supported; play must then be overridden.
     */
    protected void enableActionPlay()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Play");
        action.addInputParameter(new ParameterUint("InstanceID"));
        action.addInputParameter(new ParameterString("Speed", allowedValues));
        enableAction(action, new DoPlay());
    }

    /**
     * Signal that the action Pause is supported; pause must then be overridden.
     */
    protected void enableActionPause()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Pause");
        action.addInputParameter(new ParameterUint("InstanceID"));
        enableAction(action, new DoPause());
    }

    /**
     * Signal that the action Seek is supported; seek must then be overridden.
     */
    protected void enableActionSeek()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Seek");
        action.addInputParameter(new ParameterUint("InstanceID"));
        action.addInputParameter(new ParameterString("Unit", allowedValues));
        action.addInputParameter(new ParameterString("Target", allowedValues));
        enableAction(action, new DoSeek());
    }

    /**
     * SetAVTransportURI action, called when a control point invokes it. Must be overridden if
     * enableActionSetAVTransportURI was called.
     */
    protected void setAVTransportURI(IDvInvocation aInvocation, long aInstanceID, String aCurrentURI, String aCurrentURIMetaData)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetNextAVTransportURI action, called when a control point invokes it. Must be overridden if
     * enableActionSetNextAVTransportURI was called.
     */
    protected void setNextAVTransportURI(IDvInvocation aInvocation, long aInstanceID, String aNextURI, String aNextURIMetaData)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetTransportInfo action, called when a control point invokes it. Must be overridden if
     * enableActionGetTransportInfo was called.
     */
    protected GetTransportInfo getTransportInfo(IDvInvocation aInvocation, long aInstanceID)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetPositionInfo action, called when a control point invokes it. Must be overridden if
     * enableActionGetPositionInfo was called.
     */
    protected GetPositionInfo getPositionInfo(IDvInvocation aInvocation, long aInstanceID)
    {
        throw new ActionDisabledError();
    }

    /**
     * Stop action, called when a control point invokes it. Must be overridden if
     * enableActionStop was called.
     */
    protected void stop(IDvInvocation aInvocation, long aInstanceID)
    {
        throw new ActionDisabledError();
    }

    /**
     * Play action, called when a control point invokes it. Must be overridden if
     * enableActionPlay was called.
     */
    protected void play(IDvInvocation aInvocation, long aInstanceID, String aSpeed)
    {
        throw new ActionDisabledError();
    }

    /**
     * Pause action, called when a control point invokes it. Must be overridden if
     * enableActionPause was called.
     */
    protected void pause(IDvInvocation aInvocation, long aInstanceID)
    {
        throw new ActionDisabledError();
    }

    /**
     * Seek action, called when a control point invokes it. Must be overridden if
     * enableActionSeek was called.
     */
    protected void seek(IDvInvocation aInvocation, long aInstanceID, String aUnit, String aTarget)
    {
        throw new ActionDisabledError();
    }

    private class DoSetAVTransportURI implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setAVTransportURI(aInvocation, aInvocation.readUint(0), aInvocation.readString(1), aInvocation.readString(2));
        }
    }

    private class DoSetNextAVTransportURI implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setNextAVTransportURI(aInvocation, aInvocation.readUint(0), aInvocation.readString(1), aInvocation.readString(2));
        }
    }

    private class DoGetTransportInfo implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            GetTransportInfo outArgs = getTransportInfo(aInvocation, aInvocation.readUint(0));
            aInvocation.write(0, outArgs.getCurrentTransportState());
            aInvocation.write(1, outArgs.getCurrentTransportStatus());
            aInvocation.write(2, outArgs.getCurrentSpeed());
        }
    }

    private class DoGetPositionInfo implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            GetPositionInfo outArgs = getPositionInfo(aInvocation, aInvocation.readUint(0));
            aInvocation.write(0, outArgs.getTrack());
            aInvocation.write(1, outArgs.getTrackDuration());
            aInvocation.write(2, outArgs.getTrackMetaData());
            aInvocation.write(3, outArgs.getTrackURI());
            aInvocation.write(4, outArgs.getRelTime());
            aInvocation.write(5, outArgs.getAbsTime());
        }
    }

    private class DoStop implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            stop(aInvocation, aInvocation.readUint(0));
        }
    }

    private class DoPlay implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            play(aInvocation, aInvocation.readUint(0), aInvocation.readString(1));
        }
    }

    private class DoPause implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            pause(aInvocation, aInvocation.readUint(0));
        }
    }

    private class DoSeek implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            seek(aInvocation, aInvocation.readUint(0), aInvocation.readString(1), aInvocation.readString(2));
        }
    }
}
