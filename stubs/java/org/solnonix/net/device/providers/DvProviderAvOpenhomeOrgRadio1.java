// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBinary;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterInt;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyBinary;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the av.solnonix.org:Radio:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderAvOpenhomeOrgRadio1 extends DvProvider
{
    private PropertyUint iPropertyChannelsMax;
    private PropertyUint iPropertyId;
    private PropertyBinary iPropertyIdArray;
    private PropertyString iPropertyMetadata;
    private PropertyString iPropertyProtocolInfo;
    private PropertyString iPropertyTransportState;
    private PropertyString iPropertyUri;

    public static class Channel
    {
        private String iUri;
        private String iMetadata;

        public Channel(String aUri, String aMetadata)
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

    protected DvProviderAvOpenhomeOrgRadio1(DvDevice aDevice)
    {
        super(aDevice, "av.solnonix.org", "Radio", 1);
    }

    /**
     * Enable the ChannelsMax property.
     */
    public void enablePropertyChannelsMax()
    {
        iPropertyChannelsMax = new PropertyUint("ChannelsMax", null);
        addProperty(iPropertyChannelsMax);
    }

    /**
     * Set the value of the ChannelsMax property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyChannelsMax(long aValue)
    {
        return setPropertyValue(iPropertyChannelsMax, aValue);
    }

    /**
     * Get a copy of the value of the ChannelsMax property.
     */
    public long getPropertyChannelsMax()
    {
        return iPropertyChannelsMax.getValue();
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
     * Enable the Metadata property.
     */
    public void enablePropertyMetadata()
    {
        iPropertyMetadata = new PropertyString("Metadata", null);
        addProperty(iPropertyMetadata);
    }

    /**
     * Set the value of the Metadata property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyMetadata(String aValue)
    {
        return setPropertyValue(iPropertyMetadata, aValue);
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
     * Enable the Uri property.
     */
    public void enablePropertyUri()
    {
        iPropertyUri = new PropertyString("Uri", null);
        addProperty(iPropertyUri);
    }

    /**
     * Set the value of the Uri property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyUri(String aValue)
    {
        return setPropertyValue(iPropertyUri, aValue);
    }

    /**
     * Signal that the action Channel is supported; channel must then be overridden.
     */
    protected void enableActionChannel()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Channel");
        action.addOutputParameter(new ParameterString("Uri", allowedValues));
        action.addOutputParameter(new ParameterString("Metadata", allowedValues));
        enableAction(action, new DoChannel());
    }

    /**
     * Signal that the action ChannelsMax is supported; channelsMax must then be overridden.
     */
    protected void enableActionChannelsMax()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("ChannelsMax");
        action.addOutputParameter(new ParameterUint("Value"));
        enableAction(action, new DoChannelsMax());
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
     * Signal that the action Pause is supported; pause must then be overridden.
     */
    protected void enableActionPause()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Pause");
        enableAction(action, new DoPause());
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
        action.addOutputParameter(new ParameterString("Metadata", allowedValues));
        enableAction(action, new DoRead());
    }

    /**
     * Signal that the action ReadList is supported; readList must then be overridden.
     */
    protected void enableActionReadList()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("ReadList");
        action.addInputParameter(new ParameterString("IdList", allowedValues));
        action.addOutputParameter(new ParameterString("ChannelList", allowedValues));
        enableAction(action, new DoReadList());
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
     * Signal that the action SeekSecondRelative is supported; seekSecondRelative must then be overridden.
     */
    protected void enableActionSeekSecondRelative()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SeekSecondRelative");
        action.addInputParameter(new ParameterInt("Value"));
        enableAction(action, new DoSeekSecondRelative());
    }

    /**
     * Signal that the action SetChannel is supported; setChannel must then be overridden.
     */
    protected void enableActionSetChannel()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetChannel");
        action.addInputParameter(new ParameterString("Uri", allowedValues));
        action.addInputParameter(new ParameterString("Metadata", allowedValues));
        enableAction(action, new DoSetChannel());
    }

    /**
     * Signal that the action SetId is supported; setId must then be overridden.
     */
    protected void enableActionSetId()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetId");
        action.addInputParameter(new ParameterUint("Value"));
        action.addInputParameter(new ParameterString("Uri", allowedValues));
        enableAction(action, new DoSetId());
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
     * Channel action, called when a control point invokes it. Must be overridden if
     * enableActionChannel was called.
     */
    protected Channel channel(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * ChannelsMax action, called when a control point invokes it. Must be overridden if
     * enableActionChannelsMax was called.
     */
    protected long channelsMax(IDvInvocation aInvocation)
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
     * Pause action, called when a control point invokes it. Must be overridden if
     * enableActionPause was called.
     */
    protected void pause(IDvInvocation aInvocation)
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
    protected String read(IDvInvocation aInvocation, long aId)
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
     * SeekSecondAbsolute action, called when a control point invokes it. Must be overridden if
     * enableActionSeekSecondAbsolute was called.
     */
    protected void seekSecondAbsolute(IDvInvocation aInvocation, long aValue)
    {
        throw new ActionDisabledError();
    }

    /**
     * SeekSecondRelative action, called when a control point invokes it. Must be overridden if
     * enableActionSeekSecondRelative was called.
     */
    protected void seekSecondRelative(IDvInvocation aInvocation, int aValue)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetChannel action, called when a control point invokes it. Must be overridden if
     * enableActionSetChannel was called.
     */
    protected void setChannel(IDvInvocation aInvocation, String aUri, String aMetadata)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetId action, called when a control point invokes it. Must be overridden if
     * enableActionSetId was called.
     */
    protected void setId(IDvInvocation aInvocation, long aValue, String aUri)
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
     * TransportState action, called when a control point invokes it. Must be overridden if
     * enableActionTransportState was called.
     */
    protected String transportState(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    private class DoChannel implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            Channel outArgs = channel(aInvocation);
            aInvocation.write(0, outArgs.getUri());
            aInvocation.write(1, outArgs.getMetadata());
        }
    }

    private class DoChannelsMax implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, channelsMax(aInvocation));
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

    private class DoPause implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            pause(aInvocation);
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
            aInvocation.write(0, read(aInvocation, aInvocation.readUint(0)));
        }
    }

    private class DoReadList implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, readList(aInvocation, aInvocation.readString(0)));
        }
    }

    private class DoSeekSecondAbsolute implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            seekSecondAbsolute(aInvocation, aInvocation.readUint(0));
        }
    }

    private class DoSeekSecondRelative implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            seekSecondRelative(aInvocation, aInvocation.readInt(0));
        }
    }

    private class DoSetChannel implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setChannel(aInvocation, aInvocation.readString(0), aInvocation.readString(1));
        }
    }

    private class DoSetId implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setId(aInvocation, aInvocation.readUint(0), aInvocation.readString(1));
        }
    }

    private class DoStop implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            stop(aInvocation);
        }
    }

    private class DoTransportState implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, transportState(aInvocation));
        }
    }
}
