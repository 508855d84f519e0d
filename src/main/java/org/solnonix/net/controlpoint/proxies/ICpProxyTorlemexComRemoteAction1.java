/*
 * Turns each asynchronous action of CpProxyTorlemexComRemoteAction1 into a blocking one by
 * subclassing SyncProxyAction. Each subclass keeps the proxy it was built with, and its
 * completeRequest passes the async handle to that proxy's matching end method. Six of the nine
 * helpers store the returned string in a field and expose it through a getter; the rest carry no
 * result. A getter returns null until completeRequest has run, so a caller reads it only after the
 * request has completed.
 */
package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.SyncProxyAction;

/**
 * Interface that the control point proxy for the TorlemexComRemoteAction1 service implements; nothing calls
 * through it. Beside it, the helpers behind the proxy's blocking sync methods.
 */
public interface ICpProxyTorlemexComRemoteAction1
{
}

/**
 * The string from endAddRemoteAction is kept under the name iId and read back with getId, unlike
 * the other result helpers, which use iResult.
 */
class SyncAddRemoteActionTorlemexComRemoteAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRemoteAction1 iService;
    /**
     * Null until completeRequest stores the reply; a second completion on the same instance
     * replaces the first value.
     */
    private String iId;

    public SyncAddRemoteActionTorlemexComRemoteAction1(CpProxyTorlemexComRemoteAction1 aProxy)
    {
        iService = aProxy;
    }
    public String getId()
    {
        return iId;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        // Should endAddRemoteAction throw, control leaves before the assignment below, so iId
        // keeps whatever it held before, which is null on a fresh instance.
        String result = iService.endAddRemoteAction(aAsyncHandle);
        iId = result;
    }
}

class SyncGetSupportedActionsTorlemexComRemoteAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRemoteAction1 iService;
    private String iResult;

    public SyncGetSupportedActionsTorlemexComRemoteAction1(CpProxyTorlemexComRemoteAction1 aProxy)
    {
        iService = aProxy;
    }
    public String getResult()
    {
        return iResult;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        // The handle is passed through untouched; matching it to the pending request is left to
        // the proxy.
        String result = iService.endGetSupportedActions(aAsyncHandle);
        iResult = result;
    }
}

class SyncGetActionListTorlemexComRemoteAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRemoteAction1 iService;
    private String iResult;

    public SyncGetActionListTorlemexComRemoteAction1(CpProxyTorlemexComRemoteAction1 aProxy)
    {
        iService = aProxy;
    }
    public String getResult()
    {
        return iResult;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        String result = iService.endGetActionList(aAsyncHandle);
        iResult = result;
    }
}

/**
 * With no field or getter, a caller of this helper learns only that endInteract returned without
 * throwing.
 */
class SyncInteractTorlemexComRemoteAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRemoteAction1 iService;

    public SyncInteractTorlemexComRemoteAction1(CpProxyTorlemexComRemoteAction1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endInteract(aAsyncHandle);
    }
}

class SyncCancelRemoteActionTorlemexComRemoteAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRemoteAction1 iService;

    public SyncCancelRemoteActionTorlemexComRemoteAction1(CpProxyTorlemexComRemoteAction1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endCancelRemoteAction(aAsyncHandle);
    }
}

class SyncGetProgressListTorlemexComRemoteAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRemoteAction1 iService;
    private String iResult;

    public SyncGetProgressListTorlemexComRemoteAction1(CpProxyTorlemexComRemoteAction1 aProxy)
    {
        iService = aProxy;
    }
    public String getResult()
    {
        return iResult;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        // Same two-step shape as the other result helpers: fetch by handle, then assign, so a
        // throw leaves iResult unchanged.
        String result = iService.endGetProgressList(aAsyncHandle);
        iResult = result;
    }
}

class SyncGetInteractionTorlemexComRemoteAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRemoteAction1 iService;
    private String iResult;

    public SyncGetInteractionTorlemexComRemoteAction1(CpProxyTorlemexComRemoteAction1 aProxy)
    {
        iService = aProxy;
    }
    public String getResult()
    {
        return iResult;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        String result = iService.endGetInteraction(aAsyncHandle);
        iResult = result;
    }
}

class SyncGetProgressTorlemexComRemoteAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRemoteAction1 iService;
    private String iResult;

    public SyncGetProgressTorlemexComRemoteAction1(CpProxyTorlemexComRemoteAction1 aProxy)
    {
        iService = aProxy;
    }
    public String getResult()
    {
        return iResult;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        String result = iService.endGetProgress(aAsyncHandle);
        iResult = result;
    }
}

/**
 * Like the Interact and Cancel helpers, this one only finishes the request and keeps no reply.
 */
class SyncCleanFinishedActionsTorlemexComRemoteAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRemoteAction1 iService;

    public SyncCleanFinishedActionsTorlemexComRemoteAction1(CpProxyTorlemexComRemoteAction1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endCleanFinishedActions(aAsyncHandle);
    }
}
