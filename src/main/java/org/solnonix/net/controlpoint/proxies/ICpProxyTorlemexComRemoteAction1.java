package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.SyncProxyAction;

/**
 * Interface of the control point proxy for the TorlemexComRemoteAction1 service, with the helpers behind its
 * blocking sync methods.
 */
public interface ICpProxyTorlemexComRemoteAction1
{
    public String syncAddRemoteAction(String aAction);
    public void beginAddRemoteAction(String aAction, ICpProxyListener aListener);
    public String endAddRemoteAction(long aHandle);
    public String syncGetSupportedActions();
    public void beginGetSupportedActions(ICpProxyListener aListener);
    public String endGetSupportedActions(long aHandle);
    public String syncGetActionList();
    public void beginGetActionList(ICpProxyListener aListener);
    public String endGetActionList(long aHandle);
    public void syncInteract(String aInteraction);
    public void beginInteract(String aInteraction, ICpProxyListener aListener);
    public void endInteract(long aHandle);
    public void syncCancelRemoteAction(String aId);
    public void beginCancelRemoteAction(String aId, ICpProxyListener aListener);
    public void endCancelRemoteAction(long aHandle);
    public String syncGetProgressList();
    public void beginGetProgressList(ICpProxyListener aListener);
    public String endGetProgressList(long aHandle);
    public String syncGetInteraction(String aId);
    public void beginGetInteraction(String aId, ICpProxyListener aListener);
    public String endGetInteraction(long aHandle);
    public String syncGetProgress(String aId);
    public void beginGetProgress(String aId, ICpProxyListener aListener);
    public String endGetProgress(long aHandle);
    public void syncCleanFinishedActions();
    public void beginCleanFinishedActions(ICpProxyListener aListener);
    public void endCleanFinishedActions(long aHandle);
    public void setPropertyProgressChanged(IPropertyChangeListener aProgressChanged);
    public String getPropertyProgress();
    public void setPropertyInteractionChanged(IPropertyChangeListener aInteractionChanged);
    public String getPropertyInteraction();
    public void setPropertyActionsChanged(IPropertyChangeListener aActionsChanged);
    public String getPropertyActions();
    public void setPropertyNotificationsChanged(IPropertyChangeListener aNotificationsChanged);
    public long getPropertyNotifications();
    public void dispose();
}

class SyncAddRemoteActionTorlemexComRemoteAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRemoteAction1 iService;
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
