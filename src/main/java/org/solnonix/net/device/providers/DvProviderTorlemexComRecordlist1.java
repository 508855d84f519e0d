package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBinary;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyBinary;
import org.solnonix.net.core.PropertyBool;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the torlemex.com:Recordlist:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderTorlemexComRecordlist1 extends DvProvider
{
    private PropertyBool iPropertyAnalogPath;
    private PropertyUint iPropertyId;
    private PropertyBinary iPropertyIdArray;
    private PropertyString iPropertyLevels;
    private PropertyString iPropertyProgress;
    private PropertyString iPropertyProtocolInfo;
    private PropertyBool iPropertyRecordMonitor;
    private PropertyUint iPropertyTracksMax;
    private PropertyString iPropertyTransportState;

    public static class IdArray
    {
        private long iToken;
        private byte[] iArray;

        public IdArray(long aToken, byte[] aArray)
        {
            iToken = aToken;
            iArray = aArray;
        }
        public long getToken()
        {
            return iToken;
        }
        public byte[] getArray()
        {
            return iArray;
        }
    }

    public static class Read
    {
        private String iUri;
        private String iMetadata;

        public Read(String aUri, String aMetadata)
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

    protected DvProviderTorlemexComRecordlist1(DvDevice aDevice)
    {
        super(aDevice, "torlemex.com", "Recordlist", 1);
    }

    /**
     * Enable the AnalogPath property.
     */
    public void enablePropertyAnalogPath()
    {
        iPropertyAnalogPath = new PropertyBool("AnalogPath", null);
        addProperty(iPropertyAnalogPath);
    }

    /**
     * Set the value of the AnalogPath property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyAnalogPath(boolean aValue)
    {
        return setPropertyValue(iPropertyAnalogPath, aValue);
    }

    /**
     * Get a copy of the value of the AnalogPath property.
     */
    public boolean getPropertyAnalogPath()
    {
        return iPropertyAnalogPath.getValue();
    }

    /**
     * Enable the Id property.
     */
    public void enablePropertyId()
    {
        iPropertyId = new PropertyUint("Id", null);
        addProperty(iPropertyId);
    }

    /**
     * Set the value of the Id property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyId(long aValue)
    {
        return setPropertyValue(iPropertyId, aValue);
    }

    /**
     * Get a copy of the value of the Id property.
     */
    public long getPropertyId()
    {
        return iPropertyId.getValue();
    }

    /**
     * Enable the IdArray property.
     */
    public void enablePropertyIdArray()
    {
        iPropertyIdArray = new PropertyBinary("IdArray", null);
        addProperty(iPropertyIdArray);
    }

    /**
     * Set the value of the IdArray property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyIdArray(byte[] aValue)
    {
        return setPropertyValue(iPropertyIdArray, aValue);
    }

    /**
     * Get a copy of the value of the IdArray property.
     */
    public byte[] getPropertyIdArray()
    {
        return iPropertyIdArray.getValue();
    }

    /**
     * Enable the Levels property.
     */
    public void enablePropertyLevels()
    {
        iPropertyLevels = new PropertyString("Levels", null);
        addProperty(iPropertyLevels);
    }

    /**
     * Set the value of the Levels property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyLevels(String aValue)
    {
        return setPropertyValue(iPropertyLevels, aValue);
    }

    /**
     * Get a copy of the value of the Levels property.
     */
    public String getPropertyLevels()
    {
        return iPropertyLevels.getValue();
    }

    /**
     * Enable the Progress property.
     */
    public void enablePropertyProgress()
    {
        iPropertyProgress = new PropertyString("Progress", null);
        addProperty(iPropertyProgress);
    }

    /**
     * Set the value of the Progress property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyProgress(String aValue)
    {
        return setPropertyValue(iPropertyProgress, aValue);
    }

    /**
     * Get a copy of the value of the Progress property.
     */
    public String getPropertyProgress()
    {
        return iPropertyProgress.getValue();
    }

    /**
     * Enable the ProtocolInfo property.
     */
    public void enablePropertyProtocolInfo()
    {
        iPropertyProtocolInfo = new PropertyString("ProtocolInfo", null);
        addProperty(iPropertyProtocolInfo);
    }

    /**
     * Set the value of the ProtocolInfo property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyProtocolInfo(String aValue)
    {
        return setPropertyValue(iPropertyProtocolInfo, aValue);
    }

    /**
     * Get a copy of the value of the ProtocolInfo property.
     */
    public String getPropertyProtocolInfo()
    {
        return iPropertyProtocolInfo.getValue();
    }

    /**
     * Enable the RecordMonitor property.
     */
    public void enablePropertyRecordMonitor()
    {
        iPropertyRecordMonitor = new PropertyBool("RecordMonitor", null);
        addProperty(iPropertyRecordMonitor);
    }

    /**
     * Set the value of the RecordMonitor property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyRecordMonitor(boolean aValue)
    {
        return setPropertyValue(iPropertyRecordMonitor, aValue);
    }

    /**
     * Get a copy of the value of the RecordMonitor property.
     */
    public boolean getPropertyRecordMonitor()
    {
        return iPropertyRecordMonitor.getValue();
    }

    /**
     * Enable the TracksMax property.
     */
    public void enablePropertyTracksMax()
    {
        iPropertyTracksMax = new PropertyUint("TracksMax", null);
        addProperty(iPropertyTracksMax);
    }

    /**
     * Set the value of the TracksMax property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyTracksMax(long aValue)
    {
        return setPropertyValue(iPropertyTracksMax, aValue);
    }

    /**
     * Get a copy of the value of the TracksMax property.
     */
    public long getPropertyTracksMax()
    {
        return iPropertyTracksMax.getValue();
    }

    /**
     * Enable the TransportState property.
     */
    public void enablePropertyTransportState()
    {
        iPropertyTransportState = new PropertyString("TransportState", null);
        addProperty(iPropertyTransportState);
    }

    /**
     * Set the value of the TransportState property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyTransportState(String aValue)
    {
        return setPropertyValue(iPropertyTransportState, aValue);
    }

    /**
     * Get a copy of the value of the TransportState property.
     */
    public String getPropertyTransportState()
    {
        return iPropertyTransportState.getValue();
    }

    /**
     * Signal that the action AnalogPath is supported; analogPath must then be overridden.
     */
    protected void enableActionAnalogPath()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("AnalogPath");
        action.addOutputParameter(new ParameterBool("Value"));
        enableAction(action, new DoAnalogPath());
    }

    /**
     * Signal that the action ClearLevels is supported; clearLevels must then be overridden.
     */
    protected void enableActionClearLevels()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("ClearLevels");
        enableAction(action, new DoClearLevels());
    }

    /**
     * Signal that the action DeleteAll is supported; deleteAll must then be overridden.
     */
    protected void enableActionDeleteAll()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("DeleteAll");
        enableAction(action, new DoDeleteAll());
    }

    /**
     * Signal that the action DeleteId is supported; deleteId must then be overridden.
     */
    protected void enableActionDeleteId()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("DeleteId");
        action.addInputParameter(new ParameterUint("Value"));
        enableAction(action, new DoDeleteId());
    }

    /**
     * Signal that the action GetLevels is supported; getLevels must then be overridden.
     */
    protected void enableActionGetLevels()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetLevels");
        action.addOutputParameter(new ParameterString("Value", allowedValues));
        enableAction(action, new DoGetLevels());
    }

    /**
     * Signal that the action GetRecordMonitor is supported; getRecordMonitor must then be overridden.
     */
    protected void enableActionGetRecordMonitor()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetRecordMonitor");
        action.addOutputParameter(new ParameterBool("Value"));
        enableAction(action, new DoGetRecordMonitor());
    }

    /**
     * Signal that the action Id is supported; id must then be overridden.
     */
    protected void enableActionId()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Id");
        action.addOutputParameter(new ParameterUint("Value"));
        enableAction(action, new DoId());
    }

    /**
     * Signal that the action IdArray is supported; idArray must then be overridden.
     */
    protected void enableActionIdArray()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("IdArray");
        action.addOutputParameter(new ParameterUint("Token"));
        action.addOutputParameter(new ParameterBinary("Array"));
        enableAction(action, new DoIdArray());
    }

    /**
     * Signal that the action IdArrayChanged is supported; idArrayChanged must then be overridden.
     */
    protected void enableActionIdArrayChanged()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("IdArrayChanged");
        action.addInputParameter(new ParameterUint("Token"));
        action.addOutputParameter(new ParameterBool("Value"));
        enableAction(action, new DoIdArrayChanged());
    }

    /**
     * Signal that the action LookupMetadata is supported; lookupMetadata must then be overridden.
     */
    protected void enableActionLookupMetadata()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("LookupMetadata");
        enableAction(action, new DoLookupMetadata());
    }

    /**
     * Signal that the action Play is supported; play must then be overridden.
     */
    protected void enableActionPlay()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Play");
        enableAction(action, new DoPlay());
    }

    /**
     * Signal that the action ProtocolInfo is supported; protocolInfo must then be overridden.
     */
    protected void enableActionProtocolInfo()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("ProtocolInfo");
        action.addOutputParameter(new ParameterString("Value", allowedValues));
        enableAction(action, new DoProtocolInfo());
    }

    /**
     * Signal that the action Read is supported; read must then be overridden.
     */
    protected void enableActionRead()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Read");
        action.addInputParameter(new ParameterUint("Id"));
        action.addOutputParameter(new ParameterString("Uri", allowedValues));
        action.addOutputParameter(new ParameterString("Metadata", allowedValues));
        enableAction(action, new DoRead());
    }

    /**
     * Signal that the action ReadAlternativeList is supported; readAlternativeList must then be overridden.
     */
    protected void enableActionReadAlternativeList()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("ReadAlternativeList");
        enableAction(action, new DoReadAlternativeList());
    }

    /**
     * Signal that the action ReadList is supported; readList must then be overridden.
     */
    protected void enableActionReadList()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("ReadList");
        action.addInputParameter(new ParameterString("IdList", allowedValues));
        action.addOutputParameter(new ParameterString("TrackList", allowedValues));
        enableAction(action, new DoReadList());
    }

    /**
     * Signal that the action Record is supported; record must then be overridden.
     */
    protected void enableActionRecord()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Record");
        enableAction(action, new DoRecord());
    }

    /**
     * Signal that the action RecordAction is supported; recordAction must then be overridden.
     */
    protected void enableActionRecordAction()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("RecordAction");
        action.addInputParameter(new ParameterString("Action", allowedValues));
        enableAction(action, new DoRecordAction());
    }

    /**
     * Signal that the action SetRecordMonitor is supported; setRecordMonitor must then be overridden.
     */
    protected void enableActionSetRecordMonitor()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetRecordMonitor");
        action.addInputParameter(new ParameterBool("Value"));
        enableAction(action, new DoSetRecordMonitor());
    }

    /**
     * Signal that the action Stop is supported; stop must then be overridden.
     */
    protected void enableActionStop()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Stop");
        enableAction(action, new DoStop());
    }

    /**
     * Signal that the action TracksMax is supported; tracksMax must then be overridden.
     */
    protected void enableActionTracksMax()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("TracksMax");
        action.addOutputParameter(new ParameterUint("Value"));
        enableAction(action, new DoTracksMax());
    }

    /**
     * Signal that the action TransportState is supported; transportState must then be overridden.
     */
    protected void enableActionTransportState()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("TransportState");
        action.addOutputParameter(new ParameterString("Value", allowedValues));
        enableAction(action, new DoTransportState());
    }

    /**
     * Signal that the action UpdateTrack is supported; updateTrack must then be overridden.
     */
    protected void enableActionUpdateTrack()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("UpdateTrack");
        enableAction(action, new DoUpdateTrack());
    }

    /**
     * AnalogPath action, called when a control point invokes it. Must be overridden if
     * enableActionAnalogPath was called.
     */
    protected boolean analogPath(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * ClearLevels action, called when a control point invokes it. Must be overridden if
     * enableActionClearLevels was called.
     */
    protected void clearLevels(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * DeleteAll action, called when a control point invokes it. Must be overridden if
     * enableActionDeleteAll was called.
     */
    protected void deleteAll(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * DeleteId action, called when a control point invokes it. Must be overridden if
     * enableActionDeleteId was called.
     */
    protected void deleteId(IDvInvocation aInvocation, long aValue)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetLevels action, called when a control point invokes it. Must be overridden if
     * enableActionGetLevels was called.
     */
    protected String getLevels(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetRecordMonitor action, called when a control point invokes it. Must be overridden if
     * enableActionGetRecordMonitor was called.
     */
    protected boolean getRecordMonitor(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Id action, called when a control point invokes it. Must be overridden if
     * enableActionId was called.
     */
    protected long id(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * IdArray action, called when a control point invokes it. Must be overridden if
     * enableActionIdArray was called.
     */
    protected IdArray idArray(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * IdArrayChanged action, called when a control point invokes it. Must be overridden if
     * enableActionIdArrayChanged was called.
     */
    protected boolean idArrayChanged(IDvInvocation aInvocation, long aToken)
    {
        throw new ActionDisabledError();
    }

    /**
     * LookupMetadata action, called when a control point invokes it. Must be overridden if
     * enableActionLookupMetadata was called.
     */
    protected void lookupMetadata(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Play action, called when a control point invokes it. Must be overridden if
     * enableActionPlay was called.
     */
    protected void play(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * ProtocolInfo action, called when a control point invokes it. Must be overridden if
     * enableActionProtocolInfo was called.
     */
    protected String protocolInfo(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Read action, called when a control point invokes it. Must be overridden if
     * enableActionRead was called.
     */
    protected Read read(IDvInvocation aInvocation, long aId)
    {
        throw new ActionDisabledError();
    }

    /**
     * ReadAlternativeList action, called when a control point invokes it. Must be overridden if
     * enableActionReadAlternativeList was called.
     */
    protected void readAlternativeList(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * ReadList action, called when a control point invokes it. Must be overridden if
     * enableActionReadList was called.
     */
    protected String readList(IDvInvocation aInvocation, String aIdList)
    {
        throw new ActionDisabledError();
    }

    /**
     * Record action, called when a control point invokes it. Must be overridden if
     * enableActionRecord was called.
     */
    protected void record(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * RecordAction action, called when a control point invokes it. Must be overridden if
     * enableActionRecordAction was called.
     */
    protected void recordAction(IDvInvocation aInvocation, String aAction)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetRecordMonitor action, called when a control point invokes it. Must be overridden if
     * enableActionSetRecordMonitor was called.
     */
    protected void setRecordMonitor(IDvInvocation aInvocation, boolean aValue)
    {
        throw new ActionDisabledError();
    }

    /**
     * Stop action, called when a control point invokes it. Must be overridden if
     * enableActionStop was called.
     */
    protected void stop(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * TracksMax action, called when a control point invokes it. Must be overridden if
     * enableActionTracksMax was called.
     */
    protected long tracksMax(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * TransportState action, called when a control point invokes it. Must be overridden if
     * enableActionTransportState was called.
     */
    protected String transportState(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * UpdateTrack action, called when a control point invokes it. Must be overridden if
     * enableActionUpdateTrack was called.
     */
    protected void updateTrack(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    private class DoAnalogPath implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, analogPath(aInvocation));
        }
    }

    private class DoClearLevels implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            clearLevels(aInvocation);
        }
    }

    private class DoDeleteAll implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            deleteAll(aInvocation);
        }
    }

    private class DoDeleteId implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            deleteId(aInvocation, aInvocation.readUint(0));
        }
    }

    private class DoGetLevels implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getLevels(aInvocation));
        }
    }

    private class DoGetRecordMonitor implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getRecordMonitor(aInvocation));
        }
    }

    private class DoId implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, id(aInvocation));
        }
    }

    private class DoIdArray implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            IdArray outArgs = idArray(aInvocation);
            aInvocation.write(0, outArgs.getToken());
            aInvocation.write(1, outArgs.getArray());
        }
    }

    private class DoIdArrayChanged implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, idArrayChanged(aInvocation, aInvocation.readUint(0)));
        }
    }

    private class DoLookupMetadata implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            lookupMetadata(aInvocation);
        }
    }

    private class DoPlay implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            play(aInvocation);
        }
    }

    private class DoProtocolInfo implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, protocolInfo(aInvocation));
        }
    }

    private class DoRead implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            Read outArgs = read(aInvocation, aInvocation.readUint(0));
            aInvocation.write(0, outArgs.getUri());
            aInvocation.write(1, outArgs.getMetadata());
        }
    }

    private class DoReadAlternativeList implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            readAlternativeList(aInvocation);
        }
    }

    private class DoReadList implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, readList(aInvocation, aInvocation.readString(0)));
        }
    }

    private class DoRecord implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            record(aInvocation);
        }
    }

    private class DoRecordAction implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            recordAction(aInvocation, aInvocation.readString(0));
        }
    }

    private class DoSetRecordMonitor implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setRecordMonitor(aInvocation, aInvocation.readBool(0));
        }
    }

    private class DoStop implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            stop(aInvocation);
        }
    }

    private class DoTracksMax implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, tracksMax(aInvocation));
        }
    }

    private class DoTransportState implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, transportState(aInvocation));
        }
    }

    private class DoUpdateTrack implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            updateTrack(aInvocation);
        }
    }
}
