package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentBool;
import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.ArgumentUint;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.PropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyBool;

/**
 * Control Point proxy for Settings service
*/
public class CpProxyTorlemexComSettings1 extends CpProxy implements ICpProxyTorlemexComSettings1
{
    /**
     * As in the other proxies, the begin methods fetch parameters by index, so the add order in
     * the constructor is part of the contract.
     */
    private Action iActionSetPinCode;
    private Action iActionEnableRemoteDeletion;
    private Action iActionEnableContentDirectory;
    private Action iActionRequestAuthorization;
    private IPropertyChangeListener iRemoteDeletionChanged;
    private PropertyBool iRemoteDeletion;
    /**
     * Guards only iRemoteDeletionChanged, for both its setter and the event handler.
     */
    private Object iPropertyLock;

    /**
     * Constructor.
     *
     * @param aDevice  the device to use
     */
    public CpProxyTorlemexComSettings1(CpDevice aDevice)
    {
        super("torlemex-com", "Settings", 1, aDevice);
        // The same empty list serves OperationExtra and Value, so neither gets its own list of
        // allowed values.
        List<String> allowedValues = new LinkedList<String>();
        
        // PreviousCode must stay at index 0 and NewCode at index 1. beginSetPinCode binds its two
        // arguments by these positions, so swapping the add calls would swap the codes sent.
        iActionSetPinCode = new Action("SetPinCode");
        // Uint parameters take Java long arguments in the begin methods, since Java has no
        // unsigned 32-bit type.
        iActionSetPinCode.addInputParameter(new ParameterUint("PreviousCode"));
        iActionSetPinCode.addInputParameter(new ParameterUint("NewCode"));
        
        iActionEnableRemoteDeletion = new Action("EnableRemoteDeletion");
        iActionEnableRemoteDeletion.addInputParameter(new ParameterBool("IsAllowed"));
        
        iActionEnableContentDirectory = new Action("EnableContentDirectory");
        iActionEnableContentDirectory.addInputParameter(new ParameterBool("IsAllowed"));
        
        // Three inputs of mixed type: indexes 0 and 2 are ParameterUint and index 1 is
        // ParameterString. beginRequestAuthorization casts by these positions.
        iActionRequestAuthorization = new Action("RequestAuthorization");
        iActionRequestAuthorization.addInputParameter(new ParameterUint("OperationType"));
        iActionRequestAuthorization.addInputParameter(new ParameterString("OperationExtra", allowedValues));
        iActionRequestAuthorization.addInputParameter(new ParameterUint("PinCode"));
        // The only output, read back as index 0 by endRequestAuthorization.
        iActionRequestAuthorization.addOutputParameter(new ParameterString("Value", allowedValues));
        
        // Starts as a plain listener rather than null, so an event before
        // setPropertyRemoteDeletionChanged still has a listener to report to.
        iRemoteDeletionChanged = new PropertyChangeListener();
        iRemoteDeletion = new PropertyBool("RemoteDeletion", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                remoteDeletionPropertyChanged();
            }
        });
        addProperty(iRemoteDeletion);

        // remoteDeletionPropertyChanged synchronizes on this object, so it must be assigned before
        // that handler can run.
        iPropertyLock = new Object();
    }


    /**
     * Set a delegate to be run when the RemoteDeletion state variable changes.
     *
     * @param aRemoteDeletionChanged  Delegate to run when the state variable changes.
     */
    public void setPropertyRemoteDeletionChanged(IPropertyChangeListener aRemoteDeletionChanged)
    {
        synchronized (iPropertyLock)
        {
            // Same lock as the handler, so the swap never interleaves with a report in progress.
            iRemoteDeletionChanged = aRemoteDeletionChanged;
        }
    }


    /**
     * Query the value of the RemoteDeletion state variable.
     *
     * This function is threadsafe as it uses propertyReadLock().
     *
     * @return  the value of the property.
     */
    public boolean getPropertyRemoteDeletion() {
        // Base class read lock, separate from iPropertyLock.
        propertyReadLock();
        boolean value = iRemoteDeletion.getValue();
        propertyReadUnlock();
        return value;
    }


    /**
     * Invoke the SetPinCode action on the proxied UPnP service.
     * 
     * The use of SyncSetPinCode instead of BeginSetPinCode / EndSetPinCode is reccomended
     * where possible due to simplicity.
     *
     * @param aPreviousCode
     * @param aNewCode
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginSetPinCode(long aPreviousCode, long aNewCode, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetPinCode, aListener);
        // Arguments are bound in parameter order. For example, beginSetPinCode(1234, 5678, l)
        // sends PreviousCode 1234 and NewCode 5678.
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetPinCode.getInputParameter(0), aPreviousCode));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetPinCode.getInputParameter(1), aNewCode));
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the EnableRemoteDeletion action on the proxied UPnP service.
     * 
     * The use of SyncEnableRemoteDeletion instead of BeginEnableRemoteDeletion / EndEnableRemoteDeletion is reccomended
     * where possible due to simplicity.
     *
     * @param aIsAllowed
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginEnableRemoteDeletion(boolean aIsAllowed, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionEnableRemoteDeletion, aListener);
        invocation.addInput(new ArgumentBool((ParameterBool)iActionEnableRemoteDeletion.getInputParameter(0), aIsAllowed));
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the EnableContentDirectory action on the proxied UPnP service.
     * 
     * The use of SyncEnableContentDirectory instead of BeginEnableContentDirectory / EndEnableContentDirectory is reccomended
     * where possible due to simplicity.
     *
     * @param aIsAllowed
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginEnableContentDirectory(boolean aIsAllowed, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionEnableContentDirectory, aListener);
        invocation.addInput(new ArgumentBool((ParameterBool)iActionEnableContentDirectory.getInputParameter(0), aIsAllowed));
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the RequestAuthorization action on the proxied UPnP service.
     * 
     * The use of SyncRequestAuthorization instead of BeginRequestAuthorization / EndRequestAuthorization is reccomended
     * where possible due to simplicity.
     *
     * @param aOperationType
     * @param aOperationExtra
     * @param aPinCode
     * @param aListener  object implementing the ICpProxyListener interface to be called back 
     *                   when the action asynchronously completes.
     */
    public void beginRequestAuthorization(long aOperationType, String aOperationExtra, long aPinCode, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionRequestAuthorization, aListener);
        // Each cast must match the type added at that index in the constructor. A mismatch throws
        // ClassCastException before anything is sent.
        invocation.addInput(new ArgumentUint((ParameterUint)iActionRequestAuthorization.getInputParameter(0), aOperationType));
        invocation.addInput(new ArgumentString((ParameterString)iActionRequestAuthorization.getInputParameter(1), aOperationExtra));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionRequestAuthorization.getInputParameter(2), aPinCode));
        // The output slot is registered now so endRequestAuthorization can read it as output 0.
        invocation.addOutput(new ArgumentString((ParameterString)iActionRequestAuthorization.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Invoke the SetPinCode action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin SetPinCode
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @param aPreviousCode
     * @param aNewCode
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public void syncSetPinCode(long aPreviousCode, long aNewCode)
    {
        // No output is expected, so the base SyncProxyAction type is enough.
        SyncProxyAction sync = new SyncSetPinCodeTorlemexComSettings1(this);
        beginSetPinCode(aPreviousCode, aNewCode, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the EnableRemoteDeletion action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin EnableRemoteDeletion
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @param aIsAllowed
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public void syncEnableRemoteDeletion(boolean aIsAllowed)
    {
        SyncProxyAction sync = new SyncEnableRemoteDeletionTorlemexComSettings1(this);
        beginEnableRemoteDeletion(aIsAllowed, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the EnableContentDirectory action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin EnableContentDirectory
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @param aIsAllowed
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public void syncEnableContentDirectory(boolean aIsAllowed)
    {
        SyncProxyAction sync = new SyncEnableContentDirectoryTorlemexComSettings1(this);
        beginEnableContentDirectory(aIsAllowed, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the RequestAuthorization action on the proxied UPnP service.
     * 
     * This function blocks until the action has been processed
     * on the device and the return arguments are available.  The Begin RequestAuthorization
     * method should be used in preference if there are issues with blocking or where 
     * responsiveness is important.
     *
     * @param aOperationType
     * @param aOperationExtra
     * @param aPinCode
     * @return  aValue
     * @throws ProxyError if an error occurred invoking the action returned from the device.
     */
    public String syncRequestAuthorization(long aOperationType, String aOperationExtra, long aPinCode)
    {
        SyncRequestAuthorizationTorlemexComSettings1 sync = new SyncRequestAuthorizationTorlemexComSettings1(this);
        beginRequestAuthorization(aOperationType, aOperationExtra, aPinCode, sync.getListener());
        sync.waitToComplete();
        // Throws ProxyError on failure, so getValue below is reached only after success.
        sync.reportError();
        return sync.getValue();
    }

    /**
     * Releases the proxy, its actions and its property.  Does nothing if already disposed.
     */
    public void dispose()
    {
        synchronized (this)
        {
            // A zero handle means already disposed, so repeat calls do nothing.
            if (iHandle == 0)
            {
                return;
            }
            disposeProxy();
            // Cleared before the destroy calls, so a second call stops at the check above and
            // nothing is destroyed twice.
            iHandle = 0;
            iActionSetPinCode.destroy();
            iActionEnableRemoteDeletion.destroy();
            iActionEnableContentDirectory.destroy();
            iActionRequestAuthorization.destroy();
            iRemoteDeletion.destroy();
        }
    }

    /**
     * Retrieve the result of the SetPinCode action on the proxied UPnP service.
     * 
     * BeginSetPinCode must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public void endSetPinCode(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Retrieve the result of the EnableRemoteDeletion action on the proxied UPnP service.
     * 
     * BeginEnableRemoteDeletion must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public void endEnableRemoteDeletion(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Retrieve the result of the EnableContentDirectory action on the proxied UPnP service.
     * 
     * BeginEnableContentDirectory must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public void endEnableContentDirectory(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Retrieve the result of the RequestAuthorization action on the proxied UPnP service.
     * 
     * BeginRequestAuthorization must have been called first for this action.
     *
     * @param aAsyncHandle  The Proxy handle passed to aListener by Begin action.
     * @return  aValue
     * @throws  ProxyError if the action's execution on the device resulted in an error.
     */
    public String endRequestAuthorization(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        // Read only after the error check. The handle must come from a beginRequestAuthorization
        // callback for index 0 to be Value.
        String value = Invocation.getOutputString(aAsyncHandle, 0);
        return value;
    }

    
    //
    // Event notification methods
    //

    private void remoteDeletionPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            // Reported under the lock, so setPropertyRemoteDeletionChanged cannot replace the
            // delegate mid-report.
            reportEvent(iRemoteDeletionChanged);
        }
    }


}
