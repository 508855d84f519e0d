// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentBinary;
import org.solnonix.net.controlpoint.ArgumentBool;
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
import org.solnonix.net.core.ParameterBinary;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;

/**
 * Control Point proxy for the av.solnonix.org:Credentials:1 service.
 */
public class CpProxyAvOpenhomeOrgCredentials1 extends CpProxy
{
    private Action iActionSet;
    private Action iActionClear;
    private Action iActionSetEnabled;
    private Action iActionGet;
    private Action iActionLogin;
    private PropertyString iIds;
    private IPropertyChangeListener iIdsChanged;
    private PropertyString iPublicKey;
    private IPropertyChangeListener iPublicKeyChanged;
    private PropertyUint iSequenceNumber;
    private IPropertyChangeListener iSequenceNumberChanged;
    private Object iPropertyLock;

    public class Get
    {
        private String iUserName;
        private byte[] iPassword;
        private boolean iEnabled;
        private String iStatus;
        private String iData;

        public Get(String aUserName, byte[] aPassword, boolean aEnabled, String aStatus, String aData)
        {
            iUserName = aUserName;
            iPassword = aPassword;
            iEnabled = aEnabled;
            iStatus = aStatus;
            iData = aData;
        }
        public String getUserName()
        {
            return iUserName;
        }
        public byte[] getPassword()
        {
            return iPassword;
        }
        public boolean getEnabled()
        {
            return iEnabled;
        }
        public String getStatus()
        {
            return iStatus;
        }
        public String getData()
        {
            return iData;
        }
    }

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyAvOpenhomeOrgCredentials1(CpDevice aDevice)
    {
        super("av-solnonix-org", "Credentials", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionSet = new Action("Set");
        iActionSet.addInputParameter(new ParameterString("Id", allowedValues));
        iActionSet.addInputParameter(new ParameterString("UserName", allowedValues));
        iActionSet.addInputParameter(new ParameterBinary("Password"));

        iActionClear = new Action("Clear");
        iActionClear.addInputParameter(new ParameterString("Id", allowedValues));

        iActionSetEnabled = new Action("SetEnabled");
        iActionSetEnabled.addInputParameter(new ParameterString("Id", allowedValues));
        iActionSetEnabled.addInputParameter(new ParameterBool("Enabled"));

        iActionGet = new Action("Get");
        iActionGet.addInputParameter(new ParameterString("Id", allowedValues));
        iActionGet.addOutputParameter(new ParameterString("UserName", allowedValues));
        iActionGet.addOutputParameter(new ParameterBinary("Password"));
        iActionGet.addOutputParameter(new ParameterBool("Enabled"));
        iActionGet.addOutputParameter(new ParameterString("Status", allowedValues));
        iActionGet.addOutputParameter(new ParameterString("Data", allowedValues));

        iActionLogin = new Action("Login");
        iActionLogin.addInputParameter(new ParameterString("Id", allowedValues));
        iActionLogin.addOutputParameter(new ParameterString("Token", allowedValues));

        iIdsChanged = new PropertyChangeListener();
        iIds = new PropertyString("Ids", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                idsPropertyChanged();
            }
        });
        addProperty(iIds);
        iPublicKeyChanged = new PropertyChangeListener();
        iPublicKey = new PropertyString("PublicKey", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                publicKeyPropertyChanged();
            }
        });
        addProperty(iPublicKey);
        iSequenceNumberChanged = new PropertyChangeListener();
        iSequenceNumber = new PropertyUint("SequenceNumber", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                sequenceNumberPropertyChanged();
            }
        });
        addProperty(iSequenceNumber);
        iPropertyLock = new Object();
    }

    /**
     * Invoke the Set action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSet(String aId, String aUserName, byte[] aPassword)
    {
        SyncSetAvOpenhomeOrgCredentials1 sync = new SyncSetAvOpenhomeOrgCredentials1(this);
        beginSet(aId, aUserName, aPassword, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the Set action; aListener is called from a worker thread when it completes.
     */
    public void beginSet(String aId, String aUserName, byte[] aPassword, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSet, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionSet.getInputParameter(0), aId));
        invocation.addInput(new ArgumentString((ParameterString)iActionSet.getInputParameter(1), aUserName));
        invocation.addInput(new ArgumentBinary((ParameterBinary)iActionSet.getInputParameter(2), aPassword));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Set action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSet.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSet(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Clear action; aListener is called from a worker thread when it completes.
     */
    public void beginClear(String aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionClear, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionClear.getInputParameter(0), aId));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Clear action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginClear.
     * @throws ProxyError if the action failed on the device.
     */
    public void endClear(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the SetEnabled action; aListener is called from a worker thread when it completes.
     */
    public void beginSetEnabled(String aId, boolean aEnabled, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetEnabled, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionSetEnabled.getInputParameter(0), aId));
        invocation.addInput(new ArgumentBool((ParameterBool)iActionSetEnabled.getInputParameter(1), aEnabled));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetEnabled action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetEnabled.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetEnabled(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Get action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public Get syncGet(String aId)
    {
        SyncGetAvOpenhomeOrgCredentials1 sync = new SyncGetAvOpenhomeOrgCredentials1(this);
        beginGet(aId, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new Get(sync.getUserName(), sync.getPassword(), sync.getEnabled(), sync.getStatus(), sync.getData());
    }

    /**
     * Invoke the Get action; aListener is called from a worker thread when it completes.
     */
    public void beginGet(String aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGet, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionGet.getInputParameter(0), aId));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGet.getOutputParameter(0)));
        invocation.addOutput(new ArgumentBinary((ParameterBinary)iActionGet.getOutputParameter(1)));
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionGet.getOutputParameter(2)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGet.getOutputParameter(3)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGet.getOutputParameter(4)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Get action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGet.
     * @throws ProxyError if the action failed on the device.
     */
    public Get endGet(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String userName = Invocation.getOutputString(aAsyncHandle, 0);
        byte[] password = Invocation.getOutputBinary(aAsyncHandle, 1);
        boolean enabled = Invocation.getOutputBool(aAsyncHandle, 2);
        String status = Invocation.getOutputString(aAsyncHandle, 3);
        String data = Invocation.getOutputString(aAsyncHandle, 4);
        return new Get(userName, password, enabled, status, data);
    }

    /**
     * Invoke the Login action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncLogin(String aId)
    {
        SyncLoginAvOpenhomeOrgCredentials1 sync = new SyncLoginAvOpenhomeOrgCredentials1(this);
        beginLogin(aId, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getToken();
    }

    /**
     * Invoke the Login action; aListener is called from a worker thread when it completes.
     */
    public void beginLogin(String aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionLogin, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionLogin.getInputParameter(0), aId));
        invocation.addOutput(new ArgumentString((ParameterString)iActionLogin.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Login action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginLogin.
     * @throws ProxyError if the action failed on the device.
     */
    public String endLogin(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputString(aAsyncHandle, 0);
    }

    /**
     * Set a delegate to be run when the Ids state variable changes.
     */
    public void setPropertyIdsChanged(IPropertyChangeListener aIdsChanged)
    {
        synchronized (iPropertyLock)
        {
            iIdsChanged = aIdsChanged;
        }
    }

    /**
     * Query the value of the Ids state variable, as last evented.
     */
    public String getPropertyIds()
    {
        propertyReadLock();
        String val = iIds.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Set a delegate to be run when the PublicKey state variable changes.
     */
    public void setPropertyPublicKeyChanged(IPropertyChangeListener aPublicKeyChanged)
    {
        synchronized (iPropertyLock)
        {
            iPublicKeyChanged = aPublicKeyChanged;
        }
    }

    /**
     * Query the value of the PublicKey state variable, as last evented.
     */
    public String getPropertyPublicKey()
    {
        propertyReadLock();
        String val = iPublicKey.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Set a delegate to be run when the SequenceNumber state variable changes.
     */
    public void setPropertySequenceNumberChanged(IPropertyChangeListener aSequenceNumberChanged)
    {
        synchronized (iPropertyLock)
        {
            iSequenceNumberChanged = aSequenceNumberChanged;
        }
    }

    /**
     * Query the value of the SequenceNumber state variable, as last evented.
     */
    public long getPropertySequenceNumber()
    {
        propertyReadLock();
        long val = iSequenceNumber.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Releases the proxy, its actions and its properties. Does nothing if already disposed.
     */
    public void dispose()
    {
        synchronized (this)
        {
            if (iHandle == 0)
            {
                return;
            }
            disposeProxy();
            iHandle = 0;
            iActionSet.destroy();
            iActionClear.destroy();
            iActionSetEnabled.destroy();
            iActionGet.destroy();
            iActionLogin.destroy();
            iIds.destroy();
            iPublicKey.destroy();
            iSequenceNumber.destroy();
        }
    }

    private void idsPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iIdsChanged);
        }
    }

    private void publicKeyPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iPublicKeyChanged);
        }
    }

    private void sequenceNumberPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iSequenceNumberChanged);
        }
    }
}

class SyncSetAvOpenhomeOrgCredentials1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgCredentials1 iService;

    public SyncSetAvOpenhomeOrgCredentials1(CpProxyAvOpenhomeOrgCredentials1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSet(aAsyncHandle);
    }
}

class SyncGetAvOpenhomeOrgCredentials1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgCredentials1 iService;
    private String iUserName;
    private byte[] iPassword;
    private boolean iEnabled;
    private String iStatus;
    private String iData;

    public SyncGetAvOpenhomeOrgCredentials1(CpProxyAvOpenhomeOrgCredentials1 aProxy)
    {
        iService = aProxy;
    }
    public String getUserName()
    {
        return iUserName;
    }
    public byte[] getPassword()
    {
        return iPassword;
    }
    public boolean getEnabled()
    {
        return iEnabled;
    }
    public String getStatus()
    {
        return iStatus;
    }
    public String getData()
    {
        return iData;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyAvOpenhomeOrgCredentials1.Get result = iService.endGet(aAsyncHandle);
        iUserName = result.getUserName();
        iPassword = result.getPassword();
        iEnabled = result.getEnabled();
        iStatus = result.getStatus();
        iData = result.getData();
    }
}

class SyncLoginAvOpenhomeOrgCredentials1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgCredentials1 iService;
    private String iToken;

    public SyncLoginAvOpenhomeOrgCredentials1(CpProxyAvOpenhomeOrgCredentials1 aProxy)
    {
        iService = aProxy;
    }
    public String getToken()
    {
        return iToken;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iToken = iService.endLogin(aAsyncHandle);
    }
}
