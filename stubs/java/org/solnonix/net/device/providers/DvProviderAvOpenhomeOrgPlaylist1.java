// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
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
 * Provider for the av.solnonix.org:Playlist:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderAvOpenhomeOrgPlaylist1 extends DvProvider
{
    private PropertyBinary iPropertyIdArray;
    private PropertyString iPropertyTransportState;
    private PropertyUint iPropertyId;
    private PropertyBool iPropertyShuffle;
    private PropertyBool iPropertyRepeat;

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

    protected DvProviderAvOpenhomeOrgPlaylist1(DvDevice aDevice)
    {
        super(aDevice, "av.solnonix.org", "Playlist", 1);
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
     * Enable the Shuffle property.
     */
    public void enablePropertyShuffle()
    {
        iPropertyShuffle = new PropertyBool("Shuffle", null);
        addProperty(iPropertyShuffle);
    }

    /**
     * Set the value of the Shuffle property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyShuffle(boolean aValue)
    {
        return setPropertyValue(iPropertyShuffle, aValue);
    }

    /**
     * Get a copy of the value of the Shuffle property.
     */
    public boolean getPropertyShuffle()
    {
        return iPropertyShuffle.getValue();
    }

    /**
     * Enable the Repeat property.
     */
    public void enablePropertyRepeat()
    {
        iPropertyRepeat = new PropertyBool("Repeat", null);
        addProperty(iPropertyRepeat);
    }

    /**
     * Set the value of the Repeat property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyRepeat(boolean aValue)
    {
        return setPropertyValue(iPropertyRepeat, aValue);
    }

    /**
     * Get a copy of the value of the Repeat property.
     */
    public boolean getPropertyRepeat()
    {
        return iPropertyRepeat.getValue();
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
     * Signal that the action Pause is supported; pause must then be overridden.
     */
    protected void enableActionPause()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Pause");
        enableAction(action, new DoPause());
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
     * Signal that the action Next is supported; next must then be overridden.
     */
    protected void enableActionNext()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Next");
        enableAction(action, new DoNext());
    }

    /**
     * Signal that the action Previous is supported; previous must then be overridden.
     */
    protected void enableActionPrevious()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Previous");
        enableAction(action, new DoPrevious());
    }

    /**
     * Signal that the action SeekId is supported; seekId must then be overridden.
     */
    protected void enableActionSeekId()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SeekId");
        action.addInputParameter(new ParameterUint("Value"));
        enableAction(action, new DoSeekId());
    }

    /**
     * Signal that the action SeekSecondAbsolute is supported; seekSecondAbsolute must then be overridden.
     */
    protected void enableActionSeekSecondAbsolute()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SeekSecondAbsolute");
        action.addInputParameter(new ParameterUint("Value"));
        enableAction(action, new DoSeekSecondAbsolute());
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
     * Signal that the action Repeat is supported; repeat must then be overridden.
     */
    protected void enableActionRepeat()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Repeat");
        action.addOutputParameter(new ParameterBool("Value"));
        enableAction(action, new DoRepeat());
    }

    /**
     * Signal that the action SetRepeat is supported; setRepeat must then be overridden.
     */
    protected void enableActionSetRepeat()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetRepeat");
        action.addInputParameter(new ParameterBool("Value"));
        enableAction(action, new DoSetRepeat());
    }

    /**
     * Signal that the action Shuffle is supported; shuffle must then be overridden.
     */
    protected void enableActionShuffle()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Shuffle");
        action.addOutputParameter(new ParameterBool("Value"));
        enableAction(action, new DoShuffle());
    }

    /**
     * Signal that the action SetShuffle is supported; setShuffle must then be overridden.
     */
    protected void enableActionSetShuffle()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetShuffle");
        action.addInputParameter(new ParameterBool("Value"));
        enableAction(action, new DoSetShuffle());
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
     * Signal that the action Insert is supported; insert must then be overridden.
     */
    protected void enableActionInsert()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Insert");
        action.addInputParameter(new ParameterUint("AfterId"));
        action.addInputParameter(new ParameterString("Uri", allowedValues));
        action.addInputParameter(new ParameterString("Metadata", allowedValues));
        action.addOutputParameter(new ParameterUint("NewId"));
        enableAction(action, new DoInsert());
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
     * Signal that the action DeleteAll is supported; deleteAll must then be overridden.
     */
    protected void enableActionDeleteAll()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("DeleteAll");
        enableAction(action, new DoDeleteAll());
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
     * Pause action, called when a control point invokes it. Must be overridden if
     * enableActionPause was called.
     */
    protected void pause(IDvInvocation aInvocation)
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
     * Next action, called when a control point invokes it. Must be overridden if
     * enableActionNext was called.
     */
    protected void next(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Previous action, called when a control point invokes it. Must be overridden if
     * enableActionPrevious was called.
     */
    protected void previous(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * SeekId action, called when a control point invokes it. Must be overridden if
     * enableActionSeekId was called.
     */
    protected void seekId(IDvInvocation aInvocation, long aValue)
    {
        throw new ActionDisabledError();
    }

    /**
     * SeekSecondAbsolute action, called when a control point invokes it. Must be overridden if
     * enableActionSeekSecondAbsolute was called.
     */
    protected void seekSecondAbsolute(IDvInvocation aInvocation, long aValue)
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
     * Repeat action, called when a control point invokes it. Must be overridden if
     * enableActionRepeat was called.
     */
    protected boolean repeat(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetRepeat action, called when a control point invokes it. Must be overridden if
     * enableActionSetRepeat was called.
     */
    protected void setRepeat(IDvInvocation aInvocation, boolean aValue)
    {
        throw new ActionDisabledError();
    }

    /**
     * Shuffle action, called when a control point invokes it. Must be overridden if
     * enableActionShuffle was called.
     */
    protected boolean shuffle(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetShuffle action, called when a control point invokes it. Must be overridden if
     * enableActionSetShuffle was called.
     */
    protected void setShuffle(IDvInvocation aInvocation, boolean aValue)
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
     * TransportState action, called when a control point invokes it. Must be overridden if
     * enableActionTransportState was called.
     */
    protected String transportState(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Insert action, called when a control point invokes it. Must be overridden if
     * enableActionInsert was called.
     */
    protected long insert(IDvInvocation aInvocation, long aAfterId, String aUri, String aMetadata)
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
     * DeleteId action, called when a control point invokes it. Must be overridden if
     * enableActionDeleteId was called.
     */
    protected void deleteId(IDvInvocation aInvocation, long aValue)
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

    private class DoPlay implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            play(aInvocation);
        }
    }

    private class DoPause implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            pause(aInvocation);
        }
    }

    private class DoStop implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            stop(aInvocation);
        }
    }

    private class DoNext implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            next(aInvocation);
        }
    }

    private class DoPrevious implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            previous(aInvocation);
        }
    }

    private class DoSeekId implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            seekId(aInvocation, aInvocation.readUint(0));
        }
    }

    private class DoSeekSecondAbsolute implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            seekSecondAbsolute(aInvocation, aInvocation.readUint(0));
        }
    }

    private class DoId implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, id(aInvocation));
        }
    }

    private class DoRepeat implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, repeat(aInvocation));
        }
    }

    private class DoSetRepeat implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setRepeat(aInvocation, aInvocation.readBool(0));
        }
    }

    private class DoShuffle implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, shuffle(aInvocation));
        }
    }

    private class DoSetShuffle implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setShuffle(aInvocation, aInvocation.readBool(0));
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

    private class DoTransportState implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, transportState(aInvocation));
        }
    }

    private class DoInsert implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, insert(aInvocation, aInvocation.readUint(0), aInvocation.readString(1), aInvocation.readString(2)));
        }
    }

    private class DoReadList implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, readList(aInvocation, aInvocation.readString(0)));
        }
    }

    private class DoDeleteId implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            deleteId(aInvocation, aInvocation.readUint(0));
        }
    }

    private class DoDeleteAll implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            deleteAll(aInvocation);
        }
    }
}
