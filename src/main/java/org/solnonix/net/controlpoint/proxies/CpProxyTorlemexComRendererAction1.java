package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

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
 * Control Point proxy for RendererAction service
*/
public class CpProxyTorlemexComRendererAction1 extends CpProxy implements ICpProxyTorlemexComRendererAction1
{
    /**
     * Each Action lists one remote action's parameters. The begin methods look parameters up by
     * position, so the order of the add calls in the constructor fixes the indexes used there.
     */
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
     * Each evented value comes as a pair: the property holding the value and a delegate field the
     * owner can replace. The property's own listener forwards to a handler below, which reports to
     * whichever delegate is current.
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
     * Guards only the four delegate fields, for both the setters and the event handlers. Value
     * reads use the base class read lock instead.
     */
    private Object iPropertyLock;

    /**
     * Constructor.
     *
     * @param aDevice  the device to use
     */
    public CpProxyTorlemexComRendererAction1(CpDevice aDevice)
    {
        super("torlemex-com", "RendererAction", 1, aDevice);
        // One empty list is shared by every string parameter in this proxy, so none of them is
        // given its own list of allowed values.
        List<String> allowedValues = new LinkedList<String>();
        
        // AddRemoteAction has one input and one output. beginAddRemoteAction and
        // endAddRemoteAction rely on both being at index 0.
        iActionAddRemoteAction = new Action("AddRemoteAction");
        iActionAddRemoteAction.addInputParameter(new ParameterString("Action", allowedValues));
        iActionAddRemoteAction.addOutputParameter(new ParameterString("Id", allowedValues));
        
        iActionGetSupportedActions = new Action("GetSupportedActions");
        iActionGetSupportedActions.addOutputParameter(new ParameterString("Result", allowedValues));
        
        iActionGetActionList = new Action("GetActionList");
        iActionGetActionList.addOutputParameter(new ParameterString("Result", allowedValues));
        
        // Interact and CancelRemoteAction have inputs only. Their begin methods add no output, and
        // their end methods only check for an error.
        iActionInteract = new Action("Interact");
        iActionInteract.addInputParameter(new ParameterString("Interaction", allowedValues));
        
        iActionCancelRemoteAction = new Action("CancelRemoteAction");
        iActionCancelRemoteAction.addInputParameter(new ParameterString("Id", allowedValues));
        
        iActionGetProgressList = new Action("GetProgressList");
        iActionGetProgressList.addOutputParameter(new ParameterString("Result", allowedValues));
        
        // GetInteraction and GetProgress have the same shape as AddRemoteAction: one string input
        // and one string output, both looked up at index 0.
        iActionGetInteraction = new Action("GetInteraction");
        iActionGetInteraction.addInputParameter(new ParameterString("Id", allowedValues));
        iActionGetInteraction.addOutputParameter(new ParameterString("Result", allowedValues));
        
        iActionGetProgress = new Action("GetProgress");
        iActionGetProgress.addInputParameter(new ParameterString("Id", allowedValues));
        iActionGetProgress.addOutputParameter(new ParameterString("Result", allowedValues));
        
        // CleanFinishedActions has no parameters, so its begin method adds no arguments.
        iActionCleanFinishedActions = new Action("CleanFinishedActions");
        
        // The delegate starts as a plain PropertyChangeListener rather than null. An event that
        // arrives before setPropertyProgressChanged is called still has a listener to report to.
        iProgressChanged = new PropertyChangeListener();
        // The listener given to the property stays fixed for the proxy's lifetime. It goes through
        // progressPropertyChanged instead of calling the delegate directly, so a later
        // setPropertyProgressChanged takes effect without touching the property.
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
        // Notifications is the only numeric property here. PropertyUint hands its value back as a
        // long, as getPropertyNotifications shows.
        iNotifications = new PropertyUint("Notifications", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                notificationsPropertyChanged();
            }
        });
        addProperty(iNotifications);

        // The PropertyChanged handlers below synchronize on this object, so it must be assigned
        // before any of them can run.
        iPropertyLock = new Object();
    }


    /**
     * Set a delegate to be run when the Actions state variable changes.
     *
     * @param aActionsChanged  Delegate to run when the state variable changes.
     */
    public void setPropertyActionsChanged(IPropertyChangeListener aActionsChanged)
    {
        // Takes the same lock as the event handlers, so the swap never lands in the middle of a
        // report. Once this returns, later events go to the new delegate.
        synchronized (iPropertyLock)
        {
            iActionsChanged = aActionsChanged;
        }
    }


    /**
     * Query the value of the Actions state variable.
     *
     * This function is threadsafe as it uses propertyReadLock().
     *
     * @return  the value of the property.
     */
    public String getPropertyActions()
    {
        // Uses the base class read lock, not iPropertyLock, so a value read is not serialized with
        // delegate swaps or event reports.
        propertyReadLock();
        String value = iActions.getValue();
        propertyReadUnlock();
        return value;
    }

    /**
     * Set a delegate to be run when the Interaction state variable changes.
     *
     * @param aInteractionChanged  Delegate to run when the state variable changes.
     */
    public void setPropertyInteractionChanged(IPropertyChangeListener aInteractionChanged)
    {
        synchronized (iPropertyLock)
        {
            iInteractionChanged = aInteractionChanged;
        }
    }


    /**
     * Query the value of the Interaction state variable.
     *
     * This function is threadsafe as it uses propertyReadLock().
     *
     * @return  the value of the property.
     */
    public String getPropertyInteraction()
    {
        propertyReadLock();
        String value = iInteraction.getValue();
        propertyReadUnlock();
        return value;
    }

    /**
     * Set a delegate to be run when the Notifications state variable changes.
     *
     * @param aNotificationsChanged  Delegate to run when the state variable changes.
     */
    public void setPropertyNotificationsChanged(IPropertyChangeListener aNotificationsChanged)
    {
        synchronized (iPropertyLock)
        {
            iNotificationsChanged = aNotificationsChanged;
        }
    }


    /**
     * Query the value of the Notifications state variable.
     *
     * This function is threadsafe as it uses propertyReadLock().
     *
     * @return  the value of the property.
     */
    public long getPropertyNotifications()
    {
        propertyReadLock();
        // Java has no unsigned 32-bit type, so the uint value is carried in a long. The largest
        // uint, 4294967295, stays positive here rather than wrapping to -1 as it would in an int.
        long value = iNotifications.getValue();
        propertyReadUnlock();
        return value;
    }

    /**
     * Set a delegate to be run when the Progress state variable changes.
     *
     * @param aProgressChanged  Delegate to run when the state variable changes.
     */
    public void setPropertyProgressChanged(IPropertyChangeListener aProgressChanged)
    {
        synchronized (iPropertyLock)
        {
            iProgressChanged = aProgressChanged;
        }
    }


    /**
     * Query the value of the Progress state variable.
     *
     * This function is threadsafe as it uses propertyReadLock().
     *
     * @return  the value of the property.
     */
    public String getPropertyProgress()
    {
        propertyReadLock();
        String value = iProgress.getValue();
        propertyReadUnlock();
        return value;
    }


    /**
     * Invoke the AddRemoteAction action on the proxied UPnP service.
     * 
     * The use of SyncAddRemoteAction instead of BeginAddRemoteAction / EndAddRemoteAction is reccomended
     * where possible due to simplicity.
     *
     * @param aAction
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginAddRemoteAction(String aAction, ICpProxyListener aListener)
    {
        // The invocation carries aListener. That listener is later given the handle that
        // endAddRemoteAction expects.
        Invocation invocation = iService.getInvocation(iActionAddRemoteAction, aListener);
        // Index 0 and the ParameterString cast must match the constructor. Another parameter added
        // in front would shift the index, and a parameter of another type would make the cast
        // throw ClassCastException.
        invocation.addInput(new ArgumentString((ParameterString)iActionAddRemoteAction.getInputParameter(0), aAction));
        // The output argument is registered before sending, with no value yet. endAddRemoteAction
        // reads it back as output 0.
        invocation.addOutput(new ArgumentString((ParameterString)iActionAddRemoteAction.getOutputParameter(0)));
        // The result is not returned here; it arrives only through aListener.
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the CancelRemoteAction action on the proxied UPnP service.
     * 
     * The use of SyncCancelRemoteAction instead of BeginCancelRemoteAction / EndCancelRemoteAction is reccomended
     * where possible due to simplicity.
     *
     * @param aId
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginCancelRemoteAction(String aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionCancelRemoteAction, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionCancelRemoteAction.getInputParameter(0), aId));
        // No output is added, matching the action's parameter list, so only the error state can be
        // read at the end.
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the CleanFinishedActions action on the proxied UPnP service.
     * 
     * The use of SyncCleanFinishedActions instead of BeginCleanFinishedActions / EndCleanFinishedActions is reccomended
     * where possible due to simplicity.
     *
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginCleanFinishedActions(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionCleanFinishedActions, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the GetActionList action on the proxied UPnP service.
     * 
     * The use of SyncGetActionList instead of BeginGetActionList / EndGetActionList is reccomended
     * where possible due to simplicity.
     *
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginGetActionList(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetActionList, aListener);
        // The one output slot must be registered here, or endGetActionList has no output 0 to
        // read.
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetActionList.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the GetInteraction action on the proxied UPnP service.
     * 
     * The use of SyncGetInteraction instead of BeginGetInteraction / EndGetInteraction is reccomended
     * where possible due to simplicity.
     *
     * @param aId
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginGetInteraction(String aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetInteraction, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionGetInteraction.getInputParameter(0), aId));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetInteraction.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the GetProgress action on the proxied UPnP service.
     * 
     * The use of SyncGetProgress instead of BeginGetProgress / EndGetProgress is reccomended
     * where possible due to simplicity.
     *
     * @param aId
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginGetProgress(String aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetProgress, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionGetProgress.getInputParameter(0), aId));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetProgress.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the GetProgressList action on the proxied UPnP service.
     * 
     * The use of SyncGetProgressList instead of BeginGetProgressList / EndGetProgressList is reccomended
     * where possible due to simplicity.
     *
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginGetProgressList(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetProgressList, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetProgressList.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the GetSupportedActions action on the proxied UPnP service.
     * 
     * The use of SyncGetSupportedActions instead of BeginGetSupportedActions / EndGetSupportedActions is reccomended
     * where possible due to simplicity.
     *
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginGetSupportedActions(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetSupportedActions, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetSupportedActions.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the Interact action on the proxied UPnP service.
     * 
     * The use of SyncInteract instead of BeginInteract / EndInteract is reccomended
     * where possible due to simplicity.
     *
     * @param aInteraction
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginInteract(String aInteraction, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionInteract, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionInteract.getInputParameter(0), aInteraction));
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the AddRemoteAction action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin AddRemoteAction
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @param aAction
     * @return  aId
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public String syncAddRemoteAction(String aAction)
    {
        // The sync helper supplies the listener, so it collects the result instead of a caller's
        // callback.
        SyncAddRemoteActionTorlemexComRendererAction1 sync = new SyncAddRemoteActionTorlemexComRendererAction1(this);
        beginAddRemoteAction(aAction, sync.getListener());
        // Blocks the calling thread until the helper's listener reports completion.
        sync.waitToComplete();
        // Throws ProxyError on failure, so getId is reached only after the action succeeded.
        sync.reportError();
        return sync.getId();
    }

    /**
     * Invoke the CancelRemoteAction action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin CancelRemoteAction
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @param aId
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public void syncCancelRemoteAction(String aId)
    {
        // Declared as SyncProxyAction because there is no output to fetch. Actions with a result
        // keep the concrete helper type so they can call its getter.
        SyncProxyAction sync = new SyncCancelRemoteActionTorlemexComRendererAction1(this);
        beginCancelRemoteAction(aId, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the CleanFinishedActions action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin CleanFinishedActions
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public void syncCleanFinishedActions()
    {
        SyncProxyAction sync = new SyncCleanFinishedActionsTorlemexComRendererAction1(this);
        beginCleanFinishedActions(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the GetActionList action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin GetActionList
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @return  aResult
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public String syncGetActionList()
    {
        SyncGetActionListTorlemexComRendererAction1 sync = new SyncGetActionListTorlemexComRendererAction1(this);
        beginGetActionList(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        // Read only after waitToComplete and reportError, so the result belongs to a finished,
        // successful call.
        return sync.getResult();
    }

    /**
     * Invoke the GetInteraction action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin GetInteraction
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @param aId
     * @return  aResult
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public String syncGetInteraction(String aId)
    {
        SyncGetInteractionTorlemexComRendererAction1 sync = new SyncGetInteractionTorlemexComRendererAction1(this);
        beginGetInteraction(aId, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getResult();
    }

    /**
     * Invoke the GetProgress action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin GetProgress
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @param aId
     * @return  aResult
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public String syncGetProgress(String aId)
    {
        SyncGetProgressTorlemexComRendererAction1 sync = new SyncGetProgressTorlemexComRendererAction1(this);
        beginGetProgress(aId, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getResult();
    }

    /**
     * Invoke the GetProgressList action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin GetProgressList
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @return  aResult
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public String syncGetProgressList()
    {
        SyncGetProgressListTorlemexComRendererAction1 sync = new SyncGetProgressListTorlemexComRendererAction1(this);
        beginGetProgressList(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getResult();
    }

    /**
     * Invoke the GetSupportedActions action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin GetSupportedActions
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @return  aResult
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public String syncGetSupportedActions()
    {
        SyncGetSupportedActionsTorlemexComRendererAction1 sync = new SyncGetSupportedActionsTorlemexComRendererAction1(this);
        beginGetSupportedActions(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getResult();
    }

    /**
     * Invoke the Interact action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin Interact
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @param aInteraction
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public void syncInteract(String aInteraction)
    {
        SyncProxyAction sync = new SyncInteractTorlemexComRendererAction1(this);
        beginInteract(aInteraction, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Releases the proxy, its actions and its properties.  Does nothing if already disposed.
     */
    public void dispose()
    {
        // The monitor makes the iHandle check and the teardown one step, so two threads calling
        // dispose cannot both pass the check.
        synchronized (this)
        {
            // A zero handle marks the proxy as already disposed, so any repeat call does nothing.
            if (iHandle == 0)
            {
                return;
            }
            // The base proxy is released before the actions and properties it was built from are
            // destroyed.
            disposeProxy();
            // Cleared before the destroy calls, so a later call returns at the check above and
            // nothing is destroyed twice.
            iHandle = 0;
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

    /**
     * Retrieve the result of the AddRemoteAction action on the proxied UPnP service.
     * 
     * BeginAddRemoteAction must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @return  aId
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public String endAddRemoteAction(long aAsyncHandle)
    {
        // The error is checked first. Output 0 is read only from an invocation that completed
        // without error.
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        // Output 0 is the Id registered by beginAddRemoteAction. The handle must come from a
        // callback of that call, because the index only has meaning for that action's output list.
        String id = Invocation.getOutputString(aAsyncHandle, 0);
        return id;
    }

    /**
     * Retrieve the result of the CancelRemoteAction action on the proxied UPnP service.
     * 
     * BeginCancelRemoteAction must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public void endCancelRemoteAction(long aAsyncHandle)
    {
        // Nothing is returned. This call only turns a device-side failure into a thrown
        // ProxyError.
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Retrieve the result of the CleanFinishedActions action on the proxied UPnP service.
     * 
     * BeginCleanFinishedActions must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public void endCleanFinishedActions(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Retrieve the result of the GetActionList action on the proxied UPnP service.
     * 
     * BeginGetActionList must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @return  aResult
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public String endGetActionList(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String result = Invocation.getOutputString(aAsyncHandle, 0);
        return result;
    }

    /**
     * Retrieve the result of the GetInteraction action on the proxied UPnP service.
     * 
     * BeginGetInteraction must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @return  aResult
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public String endGetInteraction(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        // GetInteraction has a single output, so index 0 is its Result.
        String result = Invocation.getOutputString(aAsyncHandle, 0);
        return result;
    }

    /**
     * Retrieve the result of the GetProgress action on the proxied UPnP service.
     * 
     * BeginGetProgress must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @return  aResult
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public String endGetProgress(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String result = Invocation.getOutputString(aAsyncHandle, 0);
        return result;
    }

    /**
     * Retrieve the result of the GetProgressList action on the proxied UPnP service.
     * 
     * BeginGetProgressList must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @return  aResult
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public String endGetProgressList(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String result = Invocation.getOutputString(aAsyncHandle, 0);
        return result;
    }

    /**
     * Retrieve the result of the GetSupportedActions action on the proxied UPnP service.
     * 
     * BeginGetSupportedActions must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @return  aResult
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public String endGetSupportedActions(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String result = Invocation.getOutputString(aAsyncHandle, 0);
        return result;
    }

    /**
     * Retrieve the result of the Interact action on the proxied UPnP service.
     * 
     * BeginInteract must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public void endInteract(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    
    //
    // Event notification methods
    //

    private void progressPropertyChanged()
    {
        // Holding the lock while reporting stops the delegate from being replaced mid-report. Java
        // monitors are reentrant, so a delegate that calls a setter on this same thread does not
        // block on this lock.
        synchronized (iPropertyLock)
        {
            reportEvent(iProgressChanged);
        }
    }

    private void interactionPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iInteractionChanged);
        }
    }

    private void actionsPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iActionsChanged);
        }
    }

    private void notificationsPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iNotificationsChanged);
        }
    }


}
