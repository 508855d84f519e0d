package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.SyncProxyAction;

/**
 * Interface of the control point proxy for the TorlemexComSettings1 service, with the helpers behind its
 * blocking sync methods.
 */
public interface ICpProxyTorlemexComSettings1
{
    public void setPropertyRemoteDeletionChanged(IPropertyChangeListener aRemoteDeletionChanged);
    public boolean getPropertyRemoteDeletion();
    public void beginSetPinCode(long aPreviousCode, long aNewCode, ICpProxyListener aListener);
    public void beginEnableRemoteDeletion(boolean aIsAllowed, ICpProxyListener aListener);
    public void beginEnableContentDirectory(boolean aIsAllowed, ICpProxyListener aListener);
    public void beginRequestAuthorization(long aOperationType, String aOperationExtra, long aPinCode, ICpProxyListener aListener);
    public void syncSetPinCode(long aPreviousCode, long aNewCode);
    public void syncEnableRemoteDeletion(boolean aIsAllowed);
    public void syncEnableContentDirectory(boolean aIsAllowed);
    public String syncRequestAuthorization(long aOperationType, String aOperationExtra, long aPinCode);
    public void dispose();
    public void endSetPinCode(long aAsyncHandle);
    public void endEnableRemoteDeletion(long aAsyncHandle);
    public void endEnableContentDirectory(long aAsyncHandle);
    public String endRequestAuthorization(long aAsyncHandle);
}

class SyncSetPinCodeTorlemexComSettings1 extends SyncProxyAction
{
    private CpProxyTorlemexComSettings1 iService;

    public SyncSetPinCodeTorlemexComSettings1(CpProxyTorlemexComSettings1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetPinCode(aAsyncHandle);
    }
}

class SyncEnableRemoteDeletionTorlemexComSettings1 extends SyncProxyAction
{
    private CpProxyTorlemexComSettings1 iService;

    public SyncEnableRemoteDeletionTorlemexComSettings1(CpProxyTorlemexComSettings1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endEnableRemoteDeletion(aAsyncHandle);
    }
}

class SyncEnableContentDirectoryTorlemexComSettings1 extends SyncProxyAction
{
    private CpProxyTorlemexComSettings1 iService;

    public SyncEnableContentDirectoryTorlemexComSettings1(CpProxyTorlemexComSettings1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endEnableContentDirectory(aAsyncHandle);
    }
}

class SyncRequestAuthorizationTorlemexComSettings1 extends SyncProxyAction
{
    private CpProxyTorlemexComSettings1 iService;
    private String iValue;

    public SyncRequestAuthorizationTorlemexComSettings1(CpProxyTorlemexComSettings1 aProxy)
    {
        iService = aProxy;
    }
    public String getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        String result = iService.endRequestAuthorization(aAsyncHandle);
        iValue = result;
    }
}
