/*
 * Supplies blocking helpers for the CpProxyTorlemexComSettings1 actions, each a SyncProxyAction
 * subclass whose completeRequest passes the async handle to the proxy's matching end method. Only
 * the RequestAuthorization helper returns data, a string held in iValue; the three others just
 * finish their calls.
 */
package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.SyncProxyAction;

/**
 * Interface that the control point proxy for the TorlemexComSettings1 service implements; nothing calls
 * through it. Beside it, the helpers behind the proxy's blocking sync methods.
 */
public interface ICpProxyTorlemexComSettings1
{
}

/**
 * No result field: a caller learns only that endSetPinCode returned without throwing.
 */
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
    /**
     * Null until completeRequest succeeds; read it through getValue after completion, since a
     * failed end call leaves it unset.
     */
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
        // The reply is fetched before the assignment, so an exception here never overwrites an
        // earlier value.
        String result = iService.endRequestAuthorization(aAsyncHandle);
        iValue = result;
    }
}
