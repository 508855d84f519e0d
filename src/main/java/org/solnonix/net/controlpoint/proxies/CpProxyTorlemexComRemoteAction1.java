package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;

import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.PropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;

/**
* Proxy for the torlemex-com:RemoteAction:1 UPnP service 
*/
public class CpProxyTorlemexComRemoteAction1 extends CpProxy implements ICpProxyTorlemexComRemoteAction1
{
    private Action iActionAddRemoteAction;
    private Action iActionGetSupportedActions;
    private Action iActionGetActionList;
    private Action iActionInteract;
    private Action iActionCancelRemoteAction;
    private Action iActionGetProgressList;
    private Action iActionGetInteraction;
    private Action iActionGetProgress;
    private Action iActionCleanFinishedActions;
    /**
     * Each delegate field pairs with the property below it. The delegate is what clients replace
     * through the setters; the property is what the proxy registers with addProperty.
     */
    private IPropertyChangeListener iProgressChanged;
    private PropertyString iProgress;
    private IPropertyChangeListener iInteractionChanged;
    private PropertyString iInteraction;
    private IPropertyChangeListener iActionsChanged;
    private PropertyString iActions;
    private IPropertyChangeListener iNotificationsChanged;
    private PropertyUint iNotifications;
    /**
     * Guards the four delegate fields and serialises the reporting of their changes.
     */
    private Object iPropertyLock;

    /**
    * Constructor.
    * 
    * Use CpProxy::[Un]Subscribe() to enable/disable querying of state variable and reporting of their changes.
    * 
    * @param aDevice The device to use
    */
    public CpProxyTorlemexComRemoteAction1(CpDevice aDevice)
    {
        // Domain, service type and version name the service this proxy binds to on aDevice.
        super("torlemex-com", "RemoteAction", 1, aDevice);
        // One list instance, left empty, is passed to every string parameter below.
        LinkedList<String> allowedValues = new LinkedList<String>();
        
        iActionAddRemoteAction = new Action("AddRemoteAction");
        iActionAddRemoteAction.addInputParameter(new ParameterString("Action", allowedValues));
        iActionAddRemoteAction.addOutputParameter(new ParameterString("Id", allowedValues));
        
        iActionGetSupportedActions = new Action("GetSupportedActions");
        iActionGetSupportedActions.addOutputParameter(new ParameterString("Result", allowedValues));
        
        iActionGetActionList = new Action("GetActionList");
        iActionGetActionList.addOutputParameter(new ParameterString("Result", allowedValues));
        
        iActionInteract = new Action("Interact");
        iActionInteract.addInputParameter(new ParameterString("Interaction", allowedValues));
        
        iActionCancelRemoteAction = new Action("CancelRemoteAction");
        iActionCancelRemoteAction.addInputParameter(new ParameterString("Id", allowedValues));
        
        iActionGetProgressList = new Action("GetProgressList");
        iActionGetProgressList.addOutputParameter(new ParameterString("Result", allowedValues));
        
        iActionGetInteraction = new Action("GetInteraction");
        iActionGetInteraction.addInputParameter(new ParameterString("Id", allowedValues));
        iActionGetInteraction.addOutputParameter(new ParameterString("Result", allowedValues));
        
        iActionGetProgress = new Action("GetProgress");
        iActionGetProgress.addInputParameter(new ParameterString("Id", allowedValues));
        iActionGetProgress.addOutputParameter(new ParameterString("Result", allowedValues));
        
        iActionCleanFinishedActions = new Action("CleanFinishedActions");
        
        // Starts as a plain PropertyChangeListener, so a change reported before the client sets
        // its own delegate still has a listener to pass to reportEvent.
        iProgressChanged = new PropertyChangeListener();
        // The property gets its own listener that calls progressPropertyChanged rather than
        // holding iProgressChanged directly. That way the client delegate is looked up when a
        // change arrives, and a delegate set later through setPropertyProgressChanged takes effect
        // without rebuilding the property.
        iProgress = new PropertyString("Progress", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                progressPropertyChanged();
            }
        });
        addProperty(iProgress);
        iInteractionChanged = new PropertyChangeListener();
        iInteraction = new PropertyString("Interaction", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                interactionPropertyChanged();
            }
        });
        addProperty(iInteraction);
        iActionsChanged = new PropertyChangeListener();
        iActions = new PropertyString("Actions", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                actionsPropertyChanged();
            }
        });
        addProperty(iActions);
        iNotificationsChanged = new PropertyChangeListener();
        iNotifications = new PropertyUint("Notifications", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                notificationsPropertyChanged();
            }
        });
        addProperty(iNotifications);
        // The four change callbacks above synchronize on this object, so it has to be set before
        // any property can report a change, and so before the proxy is subscribed.
        iPropertyLock = new Object();
    }
    
    private void actionsPropertyChanged()
    {
        // iPropertyLock is held while reporting, so setPropertyActionsChanged cannot swap the
        // delegate in the middle of a report. The lock also serialises the four change reports
        // with each other. A delegate that blocks therefore holds up every other property report
        // and every delegate setter. Java monitors are reentrant, so a delegate may call a setter
        // on the same thread.
        synchronized (iPropertyLock)
        {
            reportEvent(iActionsChanged);
        }
    }

    private void interactionPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iInteractionChanged);
        }
    }

    private void notificationsPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iNotificationsChanged);
        }
    }

    private void progressPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iProgressChanged);
        }
    }

    /**
    * Invoke the AddRemoteAction action.
    * 
    * This is a lightweight wrapper around beginAddRemoteAction() for use by clients who do not want
    * to handle asynchronous operation completion.
    * 
    * Will block until the action has completed. The return value can be safely assumed to be valid if
    * this is not the case. Clients wanting finer control should call beginAddRemoteAction() without this wrapper.
    * 
    * @param aAction
    * @return String
    */
    public String syncAddRemoteAction(String aAction)
    {
        SyncAddRemoteActionTorlemexComRemoteAction1 sync = new SyncAddRemoteActionTorlemexComRemoteAction1(this);
        // getListener ties the invocation to the sync object. The Id is read only after
        // waitToComplete returns, and reportError runs before it, so a failure surfaces before any
        // result is handed back.
        beginAddRemoteAction(aAction, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getId();
    }
    
    /**
    * Invoke the AddRemoteAction action.
    * 
    * Calling thread blocks until the action has been queued to the server. Throws any error from invoking
    * the action. If the function succeeds, the state of the action can then be queried via other mechanisms
    * (eg, through UPnP events).
    * 
    * @param aAction
    * @param aListener    Report success/failure of the action. Use getInvocation() to retrieve results.
    */
    public void beginAddRemoteAction(String aAction, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionAddRemoteAction, aListener);
        // Input index 0 and output index 0 refer to the parameters in the order the constructor
        // added them. The casts hold only because both were created as ParameterString.
        // endAddRemoteAction reads output slot 0 back with getOutputString(aHandle, 0), so adding
        // or reordering parameters means changing the constructor, this method and the end method
        // together.
        invocation.addInput(new ArgumentString((ParameterString)iActionAddRemoteAction.getInputParameter(0), aAction));
        invocation.addOutput(new ArgumentString((ParameterString)iActionAddRemoteAction.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
    * Complete an AddRemoteAction action.
    * 
    * @param aHandle
    * @throws ProxyError Thrown if any error occurred during invocation of the action.
    */
    public String endAddRemoteAction(long aHandle)
    {
        // The error is checked before the output is read, so a failed invocation throws ProxyError
        // instead of returning an output string.
        ProxyError error = Invocation.error(aHandle);
        
        if (error != null)
        	throw error;
        
        // Index 0 is the only output, the Id attached in beginAddRemoteAction.
        return Invocation.getOutputString(aHandle, 0);
    }

    /**
    * Invoke the GetSupportedActions action.
    * 
    * This is a lightweight wrapper around beginGetSupportedActions() for use by clients who do not want
    * to handle asynchronous operation completion.
    * 
    * Will block until the action has completed. The return value can be safely assumed to be valid if
    * this is not the case. Clients wanting finer control should call beginGetSupportedActions() without this wrapper.
    */
    public String syncGetSupportedActions()
    {
        SyncGetSupportedActionsTorlemexComRemoteAction1 sync = new SyncGetSupportedActionsTorlemexComRemoteAction1(this);
        beginGetSupportedActions(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getResult();
    }
    
    /**
    * Invoke the GetSupportedActions action.
    * 
    * Calling thread blocks until the action has been queued to the server. Throws any error from invoking
    * the action. If the function succeeds, the state of the action can then be queried via other mechanisms
    * (eg, through UPnP events).
    * 
    * @param aListener    Report success/failure of the action. Use getInvocation() to retrieve results.
    */
    public void beginGetSupportedActions(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetSupportedActions, aListener);
        // GetSupportedActions takes no input, so only the single Result output is attached, and
        // the end method reads it at index 0.
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetSupportedActions.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
    * Complete a GetSupportedActions action.
    * 
    * @param aHandle
    * @throws ProxyError Thrown if any error occurred during invocation of the action.
    */
    public String endGetSupportedActions(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        
        if (error != null)
        	throw error;
        
        return Invocation.getOutputString(aHandle, 0);
    }

    /**
    * Invoke the GetActionList action.
    * 
    * This is a lightweight wrapper around beginGetActionList() for use by clients who do not want
    * to handle asynchronous operation completion.
    * 
    * Will block until the action has completed. The return value can be safely assumed to be valid if
    * this is not the case. Clients wanting finer control should call beginGetActionList() without this wrapper.
    */
    public String syncGetActionList()
    {
        SyncGetActionListTorlemexComRemoteAction1 sync = new SyncGetActionListTorlemexComRemoteAction1(this);
        beginGetActionList(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getResult();
    }
    
    /**
    * Invoke the GetActionList action.
    * 
    * Calling thread blocks until the action has been queued to the server. Throws any error from invoking
    * the action. If the function succeeds, the state of the action can then be queried via other mechanisms
    * (eg, through UPnP events).
    * 
    * @param aListener    Report success/failure of the action. Use getInvocation() to retrieve results.
    */
    public void beginGetActionList(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetActionList, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetActionList.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
    * Complete a GetActionList action.
    * 
    * @param aHandle
    * @throws ProxyError Thrown if any error occurred during invocation of the action.
    */
    public String endGetActionList(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        
        if (error != null)
        	throw error;
        
        return Invocation.getOutputString(aHandle, 0);
    }

    /**
    * Invoke the Interact action.
    * 
    * This is a lightweight wrapper around beginInteract() for use by clients who do not want
    * to handle asynchronous operation completion.
    * 
    * Will block until the action has completed. The return value can be safely assumed to be valid if
    * this is not the case. Clients wanting finer control should call beginInteract() without this wrapper.
    * 
    * @param aInteraction
    */
    public void syncInteract(String aInteraction)
    {
        // Interact has no output parameter, so the plain SyncProxyAction type is enough and there
        // is no result to return.
        SyncProxyAction sync = new SyncInteractTorlemexComRemoteAction1(this);
        beginInteract(aInteraction, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }
    
    /**
    * Invoke the Interact action.
    * 
    * Calling thread blocks until the action has been queued to the server. Throws any error from invoking
    * the action. If the function succeeds, the state of the action can then be queried via other mechanisms
    * (eg, through UPnP events).
    * 
    * @param aInteraction
    * @param aListener    Report success/failure of the action. Use getInvocation() to retrieve results.
    */
    public void beginInteract(String aInteraction, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionInteract, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionInteract.getInputParameter(0), aInteraction));
        iService.invokeAction(invocation);
    }

    /**
    * Complete a Interact action.
    * 
    * @param aHandle
    * @throws ProxyError Thrown if any error occurred during invocation of the action.
    */
    public void endInteract(long aHandle)
    {
        // With no output parameters, completion only tells whether the invocation failed.
        ProxyError error = Invocation.error(aHandle);
        
        if (error != null)
        	throw error;
    }

    /**
    * Invoke the CancelRemoteAction action.
    * 
    * This is a lightweight wrapper around beginCancelRemoteAction() for use by clients who do not want
    * to handle asynchronous operation completion.
    * 
    * Will block until the action has completed. The return value can be safely assumed to be valid if
    * this is not the case. Clients wanting finer control should call beginCancelRemoteAction() without this wrapper.
    * 
    * @param aId
    */
    public void syncCancelRemoteAction(String aId)
    {
        SyncProxyAction sync = new SyncCancelRemoteActionTorlemexComRemoteAction1(this);
        beginCancelRemoteAction(aId, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }
    
    /**
    * Invoke the CancelRemoteAction action.
    * 
    * Calling thread blocks until the action has been queued to the server. Throws any error from invoking
    * the action. If the function succeeds, the state of the action can then be queried via other mechanisms
    * (eg, through UPnP events).
    * 
    * @param aId
    * @param aListener    Report success/failure of the action. Use getInvocation() to retrieve results.
    */
    public void beginCancelRemoteAction(String aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionCancelRemoteAction, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionCancelRemoteAction.getInputParameter(0), aId));
        iService.invokeAction(invocation);
    }

    /**
    * Complete a CancelRemoteAction action.
    * 
    * @param aHandle
    * @throws ProxyError Thrown if any error occurred during invocation of the action.
    */
    public void endCancelRemoteAction(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        
        if (error != null)
        	throw error;
    }

    /**
    * Invoke the GetProgressList action.
    * 
    * This is a lightweight wrapper around beginGetProgressList() for use by clients who do not want
    * to handle asynchronous operation completion.
    * 
    * Will block until the action has completed. The return value can be safely assumed to be valid if
    * this is not the case. Clients wanting finer control should call beginGetProgressList() without this wrapper.
    */
    public String syncGetProgressList()
    {
        SyncGetProgressListTorlemexComRemoteAction1 sync = new SyncGetProgressListTorlemexComRemoteAction1(this);
        beginGetProgressList(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getResult();
    }
    
    /**
    * Invoke the GetProgressList action.
    * 
    * Calling thread blocks until the action has been queued to the server. Throws any error from invoking
    * the action. If the function succeeds, the state of the action can then be queried via other mechanisms
    * (eg, through UPnP events).
    * 
    * @param aListener    Report success/failure of the action. Use getInvocation() to retrieve results.
    */
    public void beginGetProgressList(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetProgressList, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetProgressList.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
    * Complete a GetProgressList action.
    * 
    * @param aHandle
    * @throws ProxyError Thrown if any error occurred during invocation of the action.
    */
    public String endGetProgressList(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        
        if (error != null)
        	throw error;
        
        return Invocation.getOutputString(aHandle, 0);
    }

    /**
    * Invoke the GetInteraction action.
    * 
    * This is a lightweight wrapper around beginGetInteraction() for use by clients who do not want
    * to handle asynchronous operation completion.
    * 
    * Will block until the action has completed. The return value can be safely assumed to be valid if
    * this is not the case. Clients wanting finer control should call beginGetInteraction() without this wrapper.
    * 
    * @param aId
    */
    public String syncGetInteraction(String aId)
    {
        SyncGetInteractionTorlemexComRemoteAction1 sync = new SyncGetInteractionTorlemexComRemoteAction1(this);
        beginGetInteraction(aId, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getResult();
    }
    
    /**
    * Invoke the GetInteraction action.
    * 
    * Calling thread blocks until the action has been queued to the server. Throws any error from invoking
    * the action. If the function succeeds, the state of the action can then be queried via other mechanisms
    * (eg, through UPnP events).
    * 
    * @param aId
    * @param aListener    Report success/failure of the action. Use getInvocation() to retrieve results.
    */
    public void beginGetInteraction(String aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetInteraction, aListener);
        // The Id input and the Result output each sit at index 0 of their own list, so both use
        // index 0. The same holds for GetProgress.
        invocation.addInput(new ArgumentString((ParameterString)iActionGetInteraction.getInputParameter(0), aId));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetInteraction.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
    * Complete a GetInteraction action.
    * 
    * @param aHandle
    * @throws ProxyError Thrown if any error occurred during invocation of the action.
    */
    public String endGetInteraction(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        
        if (error != null)
        	throw error;
        
        return Invocation.getOutputString(aHandle, 0);
    }

    /**
    * Invoke the GetProgress action.
    * 
    * This is a lightweight wrapper around beginGetProgress() for use by clients who do not want
    * to handle asynchronous operation completion.
    * 
    * Will block until the action has completed. The return value can be safely assumed to be valid if
    * this is not the case. Clients wanting finer control should call beginGetProgress() without this wrapper.
    * 
    * @param aId
    */
    public String syncGetProgress(String aId)
    {
        SyncGetProgressTorlemexComRemoteAction1 sync = new SyncGetProgressTorlemexComRemoteAction1(this);
        beginGetProgress(aId, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getResult();
    }
    
    /**
    * Invoke the GetProgress action.
    * 
    * Calling thread blocks until the action has been queued to the server. Throws any error from invoking
    * the action. If the function succeeds, the state of the action can then be queried via other mechanisms
    * (eg, through UPnP events).
    * 
    * @param aId
    * @param aListener    Report success/failure of the action. Use getInvocation() to retrieve results.
    */
    public void beginGetProgress(String aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetProgress, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionGetProgress.getInputParameter(0), aId));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetProgress.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
    * Complete a GetProgress action.
    * 
    * @param aHandle
    * @throws ProxyError Thrown if any error occurred during invocation of the action.
    */
    public String endGetProgress(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        
        if (error != null)
        	throw error;
        
        return Invocation.getOutputString(aHandle, 0);
    }

    /**
    * Invoke the CleanFinishedActions action.
    * 
    * This is a lightweight wrapper around beginCleanFinishedActions() for use by clients who do not want
    * to handle asynchronous operation completion.
    * 
    * Will block until the action has completed. The return value can be safely assumed to be valid if
    * this is not the case. Clients wanting finer control should call beginCleanFinishedActions() without this wrapper.
    */
    public void syncCleanFinishedActions()
    {
        SyncProxyAction sync = new SyncCleanFinishedActionsTorlemexComRemoteAction1(this);
        beginCleanFinishedActions(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }
    
    /**
    * Invoke the CleanFinishedActions action.
    * 
    * Calling thread blocks until the action has been queued to the server. Throws any error from invoking
    * the action. If the function succeeds, the state of the action can then be queried via other mechanisms
    * (eg, through UPnP events).
    * 
    * @param aListener    Report success/failure of the action. Use getInvocation() to retrieve results.
    */
    public void beginCleanFinishedActions(ICpProxyListener aListener)
    {
        // No arguments are added because CleanFinishedActions was built with neither inputs nor
        // outputs. The invocation carries only the action and the listener.
        Invocation invocation = iService.getInvocation(iActionCleanFinishedActions, aListener);
        iService.invokeAction(invocation);
    }

    /**
    * Complete a CleanFinishedActions action.
    * 
    * @param aHandle
    * @throws ProxyError Thrown if any error occurred during invocation of the action.
    */
    public void endCleanFinishedActions(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        
        if (error != null)
        	throw error;
    }

    /**
    * Set a delegate to be run when the Progress state variable changes.
    * 
    * @param aProgressChanged
    */
    public void setPropertyProgressChanged(IPropertyChangeListener aProgressChanged)
    {
        // The delegate is replaced under the same lock its reports run under, so the new delegate
        // is used from the next reported change and is never swapped during one.
        synchronized (iPropertyLock)
        {
            iProgressChanged = aProgressChanged;
        }
    }

    /**
    * Get a copy of the value of the Progress state variable.
    * 
    * This can be safely called at any time but reflects the value of the state variable as
    * of when this Proxy was last notified of a change to it. Can only be called if
    * subscribed to the service which implements this property.
    * 
    * @return value of the Progress state variable.
    */
    public String getPropertyProgress()
    {
        propertyReadLock();
        // The value is copied out between propertyReadLock and propertyReadUnlock and returned
        // afterwards, so the caller never holds the read lock. The read uses the base class lock,
        // not iPropertyLock.
        String val = iProgress.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
    * Set a delegate to be run when the Interaction state variable changes.
    * 
    * @param aInteractionChanged
    */
    public void setPropertyInteractionChanged(IPropertyChangeListener aInteractionChanged)
    {
        synchronized (iPropertyLock)
        {
            iInteractionChanged = aInteractionChanged;
        }
    }

    /**
    * Get a copy of the value of the Interaction state variable.
    * 
    * This can be safely called at any time but reflects the value of the state variable as
    * of when this Proxy was last notified of a change to it. Can only be called if
    * subscribed to the service which implements this property.
    * 
    * @return value of the Interaction state variable.
    */
    public String getPropertyInteraction()
    {
        propertyReadLock();
        String val = iInteraction.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
    * Set a delegate to be run when the Actions state variable changes.
    * 
    * @param aActionsChanged
    */
    public void setPropertyActionsChanged(IPropertyChangeListener aActionsChanged)
    {
        synchronized (iPropertyLock)
        {
            iActionsChanged = aActionsChanged;
        }
    }

    /**
    * Get a copy of the value of the Actions state variable.
    * 
    * This can be safely called at any time but reflects the value of the state variable as
    * of when this Proxy was last notified of a change to it. Can only be called if
    * subscribed to the service which implements this property.
    * 
    * @return value of the Actions state variable.
    */
    public String getPropertyActions()
    {
        propertyReadLock();
        String val = iActions.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
    * Set a delegate to be run when the Notifications state variable changes.
    * 
    * @param aNotificationsChanged
    */
    public void setPropertyNotificationsChanged(IPropertyChangeListener aNotificationsChanged)
    {
        synchronized (iPropertyLock)
        {
            iNotificationsChanged = aNotificationsChanged;
        }
    }

    /**
    * Get a copy of the value of the Notifications state variable.
    * 
    * This can be safely called at any time but reflects the value of the state variable as
    * of when this Proxy was last notified of a change to it. Can only be called if
    * subscribed to the service which implements this property.
    * 
    * @return value of the Notifications state variable.
    */
    public long getPropertyNotifications()
    {
        propertyReadLock();
        long val = iNotifications.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
    * Dispose of this service proxy.
    * 
    * Clients should call this method before deleting their last reference. Note that clients
    * must still call ensure that any subscription to the service has ended before calling
    * this method.
    * 
    * Once this method is called, no other Proxy methods can be called and it is no longer
    * valid to maintain or query a reference to the proxy.
    */
    public void dispose()
    {
        synchronized (this)
        {
            // A zero handle marks a proxy that is already disposed, so a second call returns here
            // without destroying the actions and properties twice.
            if (iHandle == 0)
                return;
            disposeProxy();
            // The handle is cleared under the same monitor before the destroy calls, so a
            // concurrent dispose waits and then sees zero.
            iHandle = 0;
            
            // Actions and properties are destroyed only after disposeProxy has run. No method of
            // this proxy may be called afterwards, since the begin methods and the property
            // getters still use these objects.
            iActionAddRemoteAction.destroy();
            iActionGetSupportedActions.destroy();
            iActionGetActionList.destroy();
            iActionInteract.destroy();
            iActionCancelRemoteAction.destroy();
            iActionGetProgressList.destroy();
            iActionGetInteraction.destroy();
            iActionGetProgress.destroy();
            iActionCleanFinishedActions.destroy();
            iProgress.destroy();
            iInteraction.destroy();
            iActions.destroy();
            iNotifications.destroy();
        }
    }
}
