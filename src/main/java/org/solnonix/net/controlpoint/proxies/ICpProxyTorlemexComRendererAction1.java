/*
 * Gives CpProxyTorlemexComRendererAction1 blocking counterparts to its asynchronous actions, with
 * one SyncProxyAction subclass per action. Each helper holds the proxy passed to its constructor.
 * In completeRequest, it hands the async handle to the proxy's end method of the same action name.
 * The six helpers for AddRemoteAction and the Get actions keep the returned string, read through
 * getId or getResult; the Cancel, Clean and Interact helpers keep nothing. Result fields start as
 * null and hold a value only after completeRequest returns normally.
 */
package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.SyncProxyAction;

/**
 * Interface that the control point proxy for the TorlemexComRendererAction1 service implements; nothing calls
 * through it. Beside it, the helpers behind the proxy's blocking sync methods.
 */
public interface ICpProxyTorlemexComRendererAction1
{
}

/**
 * Unlike the other result helpers here, the stored string is named iId and fetched with getId
 * rather than getResult.
 */
class SyncAddRemoteActionTorlemexComRendererAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRendererAction1 iService;
    /**
     * Null on a fresh instance; each completion on the same instance overwrites it.
     */
    private String iId;

    public SyncAddRemoteActionTorlemexComRendererAction1(CpProxyTorlemexComRendererAction1 aProxy)
    {
        iService = aProxy;
    }
    public String getId()
    {
        return iId;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        // An exception from endAddRemoteAction propagates out before the assignment, leaving iId
        // as it was.
        String result = iService.endAddRemoteAction(aAsyncHandle);
        iId = result;
    }
}

/**
 * Carries no result; completion only confirms that endCancelRemoteAction returned without
 * throwing.
 */
class SyncCancelRemoteActionTorlemexComRendererAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRendererAction1 iService;

    public SyncCancelRemoteActionTorlemexComRendererAction1(CpProxyTorlemexComRendererAction1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endCancelRemoteAction(aAsyncHandle);
    }
}

class SyncCleanFinishedActionsTorlemexComRendererAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRendererAction1 iService;

    public SyncCleanFinishedActionsTorlemexComRendererAction1(CpProxyTorlemexComRendererAction1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endCleanFinishedActions(aAsyncHandle);
    }
}

/**
 * The getter returns whatever the last successful completeRequest stored, or null if none has run
 * yet.
 */
class SyncGetActionListTorlemexComRendererAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRendererAction1 iService;
    private String iResult;

    public SyncGetActionListTorlemexComRendererAction1(CpProxyTorlemexComRendererAction1 aProxy)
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

class SyncGetInteractionTorlemexComRendererAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRendererAction1 iService;
    private String iResult;

    public SyncGetInteractionTorlemexComRendererAction1(CpProxyTorlemexComRendererAction1 aProxy)
    {
        iService = aProxy;
    }
    public String getResult()
    {
        return iResult;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        // The end call's return value is assigned to the field without checks, so a null reply
        // reads back as null.
        String result = iService.endGetInteraction(aAsyncHandle);
        iResult = result;
    }
}

class SyncGetProgressTorlemexComRendererAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRendererAction1 iService;
    private String iResult;

    public SyncGetProgressTorlemexComRendererAction1(CpProxyTorlemexComRendererAction1 aProxy)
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

class SyncGetProgressListTorlemexComRendererAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRendererAction1 iService;
    private String iResult;

    public SyncGetProgressListTorlemexComRendererAction1(CpProxyTorlemexComRendererAction1 aProxy)
    {
        iService = aProxy;
    }
    public String getResult()
    {
        return iResult;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        // Fetch first, assign second: if endGetProgressList throws, iResult keeps its previous
        // value.
        String result = iService.endGetProgressList(aAsyncHandle);
        iResult = result;
    }
}

class SyncGetSupportedActionsTorlemexComRendererAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRendererAction1 iService;
    private String iResult;

    public SyncGetSupportedActionsTorlemexComRendererAction1(CpProxyTorlemexComRendererAction1 aProxy)
    {
        iService = aProxy;
    }
    public String getResult()
    {
        return iResult;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        String result = iService.endGetSupportedActions(aAsyncHandle);
        iResult = result;
    }
}

/**
 * Last of the three helpers without a result field; nothing is read back after endInteract
 * completes.
 */
class SyncInteractTorlemexComRendererAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRendererAction1 iService;

    public SyncInteractTorlemexComRendererAction1(CpProxyTorlemexComRendererAction1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endInteract(aAsyncHandle);
    }
}
