package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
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
 * Provider for the torlemex.com:MusicEdit:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderTorlemexComMusicEdit1 extends DvProvider
{
    private PropertyBool iPropertyMute;
    private PropertyUint iPropertyTime;
    private PropertyString iPropertyTransportState;
    private PropertyUint iPropertyVolume;

    protected DvProviderTorlemexComMusicEdit1(DvDevice aDevice)
    {
        super(aDevice, "torlemex.com", "MusicEdit", 1);
    }

    /**
     * Enable the Mute property.
     */
    public void enablePropertyMute()
    {
        iPropertyMute = new PropertyBool("Mute", null);
        addProperty(iPropertyMute);
    }

    /**
     * Set the value of the Mute property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyMute(boolean aValue)
    {
        return setPropertyValue(iPropertyMute, aValue);
    }

    /**
     * Get a copy of the value of the Mute property.
     */
    public boolean getPropertyMute()
    {
        return iPropertyMute.getValue();
    }

    /**
     * Enable the Time property.
     */
    public void enablePropertyTime()
    {
        iPropertyTime = new PropertyUint("Time", null);
        addProperty(iPropertyTime);
    }

    /**
     * Set the value of the Time property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyTime(long aValue)
    {
        return setPropertyValue(iPropertyTime, aValue);
    }

    /**
     * Get a copy of the value of the Time property.
     */
    public long getPropertyTime()
    {
        return iPropertyTime.getValue();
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
     * Enable the Volume property.
     */
    public void enablePropertyVolume()
    {
        iPropertyVolume = new PropertyUint("Volume", null);
        addProperty(iPropertyVolume);
    }

    /**
     * Set the value of the Volume property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyVolume(long aValue)
    {
        return setPropertyValue(iPropertyVolume, aValue);
    }

    /**
     * Get a copy of the value of the Volume property.
     */
    public long getPropertyVolume()
    {
        return iPropertyVolume.getValue();
    }

    /**
     * Signal that the action EditSave is supported; editSave must then be overridden.
     */
    protected void enableActionEditSave()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("EditSave");
        enableAction(action, new DoEditSave());
    }

    /**
     * Signal that the action GetEditData is supported; getEditData must then be overridden.
     */
    protected void enableActionGetEditData()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetEditData");
        enableAction(action, new DoGetEditData());
    }

    /**
     * Signal that the action GetEditProgress is supported; getEditProgress must then be overridden.
     */
    protected void enableActionGetEditProgress()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetEditProgress");
        enableAction(action, new DoGetEditProgress());
    }

    /**
     * Signal that the action Mute is supported; mute must then be overridden.
     */
    protected void enableActionMute()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Mute");
        enableAction(action, new DoMute());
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
     * Signal that the action PlayerSetWindow is supported; playerSetWindow must then be overridden.
     */
    protected void enableActionPlayerSetWindow()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("PlayerSetWindow");
        action.addInputParameter(new ParameterUint("Left"));
        action.addInputParameter(new ParameterUint("Top"));
        enableAction(action, new DoPlayerSetWindow());
    }

    /**
     * Signal that the action PlayerSetup is supported; playerSetup must then be overridden.
     */
    protected void enableActionPlayerSetup()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("PlayerSetup");
        action.addInputParameter(new ParameterString("Uri", allowedValues));
        enableAction(action, new DoPlayerSetup());
    }

    /**
     * Signal that the action Seek is supported; seek must then be overridden.
     */
    protected void enableActionSeek()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Seek");
        action.addInputParameter(new ParameterUint("Position"));
        enableAction(action, new DoSeek());
    }

    /**
     * Signal that the action SetEditConfirm is supported; setEditConfirm must then be overridden.
     */
    protected void enableActionSetEditConfirm()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetEditConfirm");
        enableAction(action, new DoSetEditConfirm());
    }

    /**
     * Signal that the action SetEditSource is supported; setEditSource must then be overridden.
     */
    protected void enableActionSetEditSource()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetEditSource");
        enableAction(action, new DoSetEditSource());
    }

    /**
     * Signal that the action SetMute is supported; setMute must then be overridden.
     */
    protected void enableActionSetMute()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetMute");
        enableAction(action, new DoSetMute());
    }

    /**
     * Signal that the action SetVolume is supported; setVolume must then be overridden.
     */
    protected void enableActionSetVolume()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetVolume");
        action.addInputParameter(new ParameterUint("Volume"));
        enableAction(action, new DoSetVolume());
    }

    /**
     * Signal that the action Time is supported; time must then be overridden.
     */
    protected void enableActionTime()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Time");
        action.addOutputParameter(new ParameterUint("Value"));
        enableAction(action, new DoTime());
    }

    /**
     * Signal that the action TransportState is supported; transportState must then be overridden.
     */
    protected void enableActionTransportState()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("TransportState");
        enableAction(action, new DoTransportState());
    }

    /**
     * Signal that the action Volume is supported; volume must then be overridden.
     */
    protected void enableActionVolume()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Volume");
        enableAction(action, new DoVolume());
    }

    /**
     * EditSave action, called when a control point invokes it. Must be overridden if
     * enableActionEditSave was called.
     */
    protected void editSave(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetEditData action, called when a control point invokes it. Must be overridden if
     * enableActionGetEditData was called.
     */
    protected void getEditData(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetEditProgress action, called when a control point invokes it. Must be overridden if
     * enableActionGetEditProgress was called.
     */
    protected void getEditProgress(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Mute action, called when a control point invokes it. Must be overridden if
     * enableActionMute was called.
     */
    protected void mute(IDvInvocation aInvocation)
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
     * PlayerSetWindow action, called when a control point invokes it. Must be overridden if
     * enableActionPlayerSetWindow was called.
     */
    protected void playerSetWindow(IDvInvocation aInvocation, long aLeft, long aTop)
    {
        throw new ActionDisabledError();
    }

    /**
     * PlayerSetup action, called when a control point invokes it. Must be overridden if
     * enableActionPlayerSetup was called.
     */
    protected void playerSetup(IDvInvocation aInvocation, String aUri)
    {
        throw new ActionDisabledError();
    }

    /**
     * Seek action, called when a control point invokes it. Must be overridden if
     * enableActionSeek was called.
     */
    protected void seek(IDvInvocation aInvocation, long aPosition)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetEditConfirm action, called when a control point invokes it. Must be overridden if
     * enableActionSetEditConfirm was called.
     */
    protected void setEditConfirm(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetEditSource action, called when a control point invokes it. Must be overridden if
     * enableActionSetEditSource was called.
     */
    protected void setEditSource(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetMute action, called when a control point invokes it. Must be overridden if
     * enableActionSetMute was called.
     */
    protected void setMute(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetVolume action, called when a control point invokes it. Must be overridden if
     * enableActionSetVolume was called.
     */
    protected void setVolume(IDvInvocation aInvocation, long aVolume)
    {
        throw new ActionDisabledError();
    }

    /**
     * Time action, called when a control point invokes it. Must be overridden if
     * enableActionTime was called.
     */
    protected long time(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * TransportState action, called when a control point invokes it. Must be overridden if
     * enableActionTransportState was called.
     */
    protected void transportState(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Volume action, called when a control point invokes it. Must be overridden if
     * enableActionVolume was called.
     */
    protected void volume(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    private class DoEditSave implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            editSave(aInvocation);
        }
    }

    private class DoGetEditData implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            getEditData(aInvocation);
        }
    }

    private class DoGetEditProgress implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            getEditProgress(aInvocation);
        }
    }

    private class DoMute implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            mute(aInvocation);
        }
    }

    private class DoPlay implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            play(aInvocation);
        }
    }

    private class DoPlayerSetWindow implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            playerSetWindow(aInvocation, aInvocation.readUint(0), aInvocation.readUint(1));
        }
    }

    private class DoPlayerSetup implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            playerSetup(aInvocation, aInvocation.readString(0));
        }
    }

    private class DoSeek implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            seek(aInvocation, aInvocation.readUint(0));
        }
    }

    private class DoSetEditConfirm implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setEditConfirm(aInvocation);
        }
    }

    private class DoSetEditSource implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setEditSource(aInvocation);
        }
    }

    private class DoSetMute implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setMute(aInvocation);
        }
    }

    private class DoSetVolume implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setVolume(aInvocation, aInvocation.readUint(0));
        }
    }

    private class DoTime implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, time(aInvocation));
        }
    }

    private class DoTransportState implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            transportState(aInvocation);
        }
    }

    private class DoVolume implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            volume(aInvocation);
        }
    }
}
