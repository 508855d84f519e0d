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
 * Provider for the torlemex.com:RendererAction:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderTorlemexComRendererAction1 extends DvProvider
{
    private PropertyString iPropertyProgress;
    private PropertyString iPropertyInteraction;
    private PropertyString iPropertyActions;
    private PropertyUint iPropertyNotifications;

    protected DvProviderTorlemexComRendererAction1(DvDevice aDevice)
    {
        super(aDevice, "torlemex.com", "RendererAction", 1);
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
     * Enable the Interaction property.
     */
    public void enablePropertyInteraction()
    {
        iPropertyInteraction = new PropertyString("Interaction", null);
        addProperty(iPropertyInteraction);
    }

    /**
     * Set the value of the Interaction property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyInteraction(String aValue)
    {
        return setPropertyValue(iPropertyInteraction, aValue);
    }

    /**
     * Get a copy of the value of the Interaction property.
     */
    public String getPropertyInteraction()
    {
        return iPropertyInteraction.getValue();
    }

    /**
     * Enable the Actions property.
     */
    public void enablePropertyActions()
    {
        iPropertyActions = new PropertyString("Actions", null);
        addProperty(iPropertyActions);
    }

    /**
     * Set the value of the Actions property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyActions(String aValue)
    {
        return setPropertyValue(iPropertyActions, aValue);
    }

    /**
     * Get a copy of the value of the Actions property.
     */
    public String getPropertyActions()
    {
        return iPropertyActions.getValue();
    }

    /**
     * Enable the Notifications property.
     */
    public void enablePropertyNotifications()
    {
        iPropertyNotifications = new PropertyUint("Notifications", null);
        addProperty(iPropertyNotifications);
    }

    /**
     * Set the value of the Notifications property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyNotifications(long aValue)
    {
        return setPropertyValue(iPropertyNotifications, aValue);
    }

    /**
     * Get a copy of the value of the Notifications property.
     */
    public long getPropertyNotifications()
    {
        return iPropertyNotifications.getValue();
    }

    /**
     * Signal that the action AddRemoteAction is supported; addRemoteAction must then be overridden.
     */
    protected void enableActionAddRemoteAction()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("AddRemoteAction");
        action.addInputParameter(new ParameterString("Action", allowedValues));
        action.addOutputParameter(new ParameterString("Id", allowedValues));
        enableAction(action, new DoAddRemoteAction());
    }

    /**
     * Signal that the action GetSupportedActions is supported; getSupportedActions must then be overridden.
     */
    protected void enableActionGetSupportedActions()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetSupportedActions");
        action.addOutputParameter(new ParameterString("Result", allowedValues));
        enableAction(action, new DoGetSupportedActions());
    }

    /**
     * Signal that the action GetActionList is supported; getActionList must then be overridden.
     */
    protected void enableActionGetActionList()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetActionList");
        action.addOutputParameter(new ParameterString("Result", allowedValues));
        enableAction(action, new DoGetActionList());
    }

    /**
     * Signal that the action Interact is supported; interact must then be overridden.
     */
    protected void enableActionInteract()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Interact");
        action.addInputParameter(new ParameterString("Interaction", allowedValues));
        enableAction(action, new DoInteract());
    }

    /**
     * Signal that the action CancelRemoteAction is supported; cancelRemoteAction must then be overridden.
     */
    protected void enableActionCancelRemoteAction()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("CancelRemoteAction");
        action.addInputParameter(new ParameterString("Id", allowedValues));
        enableAction(action, new DoCancelRemoteAction());
    }

    /**
     * Signal that the action GetProgressList is supported; getProgressList must then be overridden.
     */
    protected void enableActionGetProgressList()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetProgressList");
        action.addOutputParameter(new ParameterString("Result", allowedValues));
        enableAction(action, new DoGetProgressList());
    }

    /**
     * Signal that the action GetInteraction is supported; getInteraction must then be overridden.
     */
    protected void enableActionGetInteraction()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetInteraction");
        action.addInputParameter(new ParameterString("Id", allowedValues));
        action.addOutputParameter(new ParameterString("Result", allowedValues));
        enableAction(action, new DoGetInteraction());
    }

    /**
     * Signal that the action GetProgress is supported; getProgress must then be overridden.
     */
    protected void enableActionGetProgress()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetProgress");
        action.addInputParameter(new ParameterString("Id", allowedValues));
        action.addOutputParameter(new ParameterString("Result", allowedValues));
        enableAction(action, new DoGetProgress());
    }

    /**
     * Signal that the action CleanFinishedActions is supported; cleanFinishedActions must then be overridden.
     */
    protected void enableActionCleanFinishedActions()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("CleanFinishedActions");
        enableAction(action, new DoCleanFinishedActions());
    }

    /**
     * AddRemoteAction action, called when a control point invokes it. Must be overridden if
     * enableActionAddRemoteAction was called.
     */
    protected String addRemoteAction(IDvInvocation aInvocation, String aAction)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetSupportedActions action, called when a control point invokes it. Must be overridden if
     * enableActionGetSupportedActions was called.
     */
    protected String getSupportedActions(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetActionList action, called when a control point invokes it. Must be overridden if
     * enableActionGetActionList was called.
     */
    protected String getActionList(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Interact action, called when a control point invokes it. Must be overridden if
     * enableActionInteract was called.
     */
    protected void interact(IDvInvocation aInvocation, String aInteraction)
    {
        throw new ActionDisabledError();
    }

    /**
     * CancelRemoteAction action, called when a control point invokes it. Must be overridden if
     * enableActionCancelRemoteAction was called.
     */
    protected void cancelRemoteAction(IDvInvocation aInvocation, String aId)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetProgressList action, called when a control point invokes it. Must be overridden if
     * enableActionGetProgressList was called.
     */
    protected String getProgressList(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetInteraction action, called when a control point invokes it. Must be overridden if
     * enableActionGetInteraction was called.
     */
    protected String getInteraction(IDvInvocation aInvocation, String aId)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetProgress action, called when a control point invokes it. Must be overridden if
     * enableActionGetProgress was called.
     */
    protected String getProgress(IDvInvocation aInvocation, String aId)
    {
        throw new ActionDisabledError();
    }

    /**
     * CleanFinishedActions action, called when a control point invokes it. Must be overridden if
     * enableActionCleanFinishedActions was called.
     */
    protected void cleanFinishedActions(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    private class DoAddRemoteAction implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, addRemoteAction(aInvocation, aInvocation.readString(0)));
        }
    }

    private class DoGetSupportedActions implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getSupportedActions(aInvocation));
        }
    }

    private class DoGetActionList implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getActionList(aInvocation));
        }
    }

    private class DoInteract implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            interact(aInvocation, aInvocation.readString(0));
        }
    }

    private class DoCancelRemoteAction implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            cancelRemoteAction(aInvocation, aInvocation.readString(0));
        }
    }

    private class DoGetProgressList implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getProgressList(aInvocation));
        }
    }

    private class DoGetInteraction implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getInteraction(aInvocation, aInvocation.readString(0)));
        }
    }

    private class DoGetProgress implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getProgress(aInvocation, aInvocation.readString(0)));
        }
    }

    private class DoCleanFinishedActions implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            cleanFinishedActions(aInvocation);
        }
    }
}
