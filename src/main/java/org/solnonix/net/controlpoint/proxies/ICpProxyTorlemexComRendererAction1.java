package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.SyncProxyAction;

/**
 * Interface of the control point proxy for the TorlemexComRendererAction1 service, with the helpers behind its
 * blocking sync methods.
 */
public interface ICpProxyTorlemexComRendererAction1
{
    public void setPropertyActionsChanged(IPropertyChangeListener aActionsChanged);
    public String getPropertyActions();
    public void setPropertyInteractionChanged(IPropertyChangeListener aInteractionChanged);
    public String getPropertyInteraction();
    public void setPropertyNotificationsChanged(IPropertyChangeListener aNotificationsChanged);
    public long getPropertyNotifications();
    public void setPropertyProgressChanged(IPropertyChangeListener aProgressChanged);
    public String getPropertyProgress();
    public void beginAddRemoteAction(String aAction, ICpProxyListener aListener);
    public void beginCancelRemoteAction(String aId, ICpProxyListener aListener);
    public void beginCleanFinishedActions(ICpProxyListener aListener);
    public void beginGetActionList(ICpProxyListener aListener);
    public void beginGetInteraction(String aId, ICpProxyListener aListener);
    public void beginGetProgress(String aId, ICpProxyListener aListener);
    public void beginGetProgressList(ICpProxyListener aListener);
    public void beginGetSupportedActions(ICpProxyListener aListener);
    public void beginInteract(String aInteraction, ICpProxyListener aListener);
    public String syncAddRemoteAction(String aAction);
    public void syncCancelRemoteAction(String aId);
    public void syncCleanFinishedActions();
    public String syncGetActionList();
    public String syncGetInteraction(String aId);
    public String syncGetProgress(String aId);
    public String syncGetProgressList();
    public String syncGetSupportedActions();
    public void syncInteract(String aInteraction);
    public void dispose();
    public String endAddRemoteAction(long aAsyncHandle);
    public void endCancelRemoteAction(long aAsyncHandle);
    public void endCleanFinishedActions(long aAsyncHandle);
    public String endGetActionList(long aAsyncHandle);
    public String endGetInteraction(long aAsyncHandle);
    public String endGetProgress(long aAsyncHandle);
    public String endGetProgressList(long aAsyncHandle);
    public String endGetSupportedActions(long aAsyncHandle);
    public void endInteract(long aAsyncHandle);
}

class SyncAddRemoteActionTorlemexComRendererAction1 extends SyncProxyAction
{
    private CpProxyTorlemexComRendererAction1 iService;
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
        String result = iService.endAddRemoteAction(aAsyncHandle);
        iId = result;
    }
}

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
