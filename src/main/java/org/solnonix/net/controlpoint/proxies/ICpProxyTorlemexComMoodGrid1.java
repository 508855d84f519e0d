package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.SyncProxyAction;

/**
 * Interface of the control point proxy for the TorlemexComMoodGrid1 service, with the helpers behind its
 * blocking sync methods.
 */
public interface ICpProxyTorlemexComMoodGrid1
{
    public void syncCalcMoodTotals();
    public void beginCalcMoodTotals(ICpProxyListener aListener);
    public void endCalcMoodTotals(long aAsyncHandle);
    public void syncClearAllMoodExclude();
    public void beginClearAllMoodExclude(ICpProxyListener aListener);
    public void endClearAllMoodExclude(long aAsyncHandle);
    public byte[] syncGetMoodTotals();
    public void beginGetMoodTotals(ICpProxyListener aListener);
    public byte[] endGetMoodTotals(long aAsyncHandle);
    public void syncSetMoodExclude(String aTrackId, boolean aExclude);
    public void beginSetMoodExclude(String aTrackId, boolean aExclude, ICpProxyListener aListener);
    public void endSetMoodExclude(long aAsyncHandle);
    public void setPropertyMoodTotalsChangedChanged(IPropertyChangeListener aMoodTotalsChangedChanged);
    public long getPropertyMoodTotalsChanged();
    public void dispose();
}

class SyncCalcMoodTotalsTorlemexComMoodGrid1 extends SyncProxyAction
{
    private CpProxyTorlemexComMoodGrid1 iService;

    public SyncCalcMoodTotalsTorlemexComMoodGrid1(CpProxyTorlemexComMoodGrid1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endCalcMoodTotals(aAsyncHandle);
    }
}

class SyncClearAllMoodExcludeTorlemexComMoodGrid1 extends SyncProxyAction
{
    private CpProxyTorlemexComMoodGrid1 iService;

    public SyncClearAllMoodExcludeTorlemexComMoodGrid1(CpProxyTorlemexComMoodGrid1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endClearAllMoodExclude(aAsyncHandle);
    }
}

class SyncGetMoodTotalsTorlemexComMoodGrid1 extends SyncProxyAction
{
    private CpProxyTorlemexComMoodGrid1 iService;
    private byte[] iValue;

    public SyncGetMoodTotalsTorlemexComMoodGrid1(CpProxyTorlemexComMoodGrid1 aProxy)
    {
        iService = aProxy;
    }
    public byte[] getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endGetMoodTotals(aAsyncHandle);
    }
}

class SyncSetMoodExcludeTorlemexComMoodGrid1 extends SyncProxyAction
{
    private CpProxyTorlemexComMoodGrid1 iService;

    public SyncSetMoodExcludeTorlemexComMoodGrid1(CpProxyTorlemexComMoodGrid1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetMoodExclude(aAsyncHandle);
    }
}
