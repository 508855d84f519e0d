package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.SyncProxyAction;

/**
 * Interface of the control point proxy for the TorlemexComMusicEdit1 service, with the helpers behind its
 * blocking sync methods.
 */
public interface ICpProxyTorlemexComMusicEdit1
{
    public void syncEditSave();
    public void beginEditSave(ICpProxyListener aListener);
    public void endEditSave(long aAsyncHandle);
    public void syncGetEditData();
    public void beginGetEditData(ICpProxyListener aListener);
    public void endGetEditData(long aAsyncHandle);
    public void syncGetEditProgress();
    public void beginGetEditProgress(ICpProxyListener aListener);
    public void endGetEditProgress(long aAsyncHandle);
    public void syncMute();
    public void beginMute(ICpProxyListener aListener);
    public void endMute(long aAsyncHandle);
    public void syncPlay();
    public void beginPlay(ICpProxyListener aListener);
    public void endPlay(long aAsyncHandle);
    public void syncPlayerSetWindow(long aLeft, long aTop);
    public void beginPlayerSetWindow(long aLeft, long aTop, ICpProxyListener aListener);
    public void endPlayerSetWindow(long aAsyncHandle);
    public void syncPlayerSetup(String aUri);
    public void beginPlayerSetup(String aUri, ICpProxyListener aListener);
    public void endPlayerSetup(long aAsyncHandle);
    public void syncSeek(long aPosition);
    public void beginSeek(long aPosition, ICpProxyListener aListener);
    public void endSeek(long aAsyncHandle);
    public void syncSetEditConfirm();
    public void beginSetEditConfirm(ICpProxyListener aListener);
    public void endSetEditConfirm(long aAsyncHandle);
    public void syncSetEditSource();
    public void beginSetEditSource(ICpProxyListener aListener);
    public void endSetEditSource(long aAsyncHandle);
    public void syncSetMute();
    public void beginSetMute(ICpProxyListener aListener);
    public void endSetMute(long aAsyncHandle);
    public void syncSetVolume(long aVolume);
    public void beginSetVolume(long aVolume, ICpProxyListener aListener);
    public void endSetVolume(long aAsyncHandle);
    public long syncTime();
    public void beginTime(ICpProxyListener aListener);
    public long endTime(long aAsyncHandle);
    public void syncTransportState();
    public void beginTransportState(ICpProxyListener aListener);
    public void endTransportState(long aAsyncHandle);
    public void syncVolume();
    public void beginVolume(ICpProxyListener aListener);
    public void endVolume(long aAsyncHandle);
    public void setPropertyMuteChanged(IPropertyChangeListener aMuteChanged);
    public boolean getPropertyMute();
    public void setPropertyTimeChanged(IPropertyChangeListener aTimeChanged);
    public long getPropertyTime();
    public void setPropertyTransportStateChanged(IPropertyChangeListener aTransportStateChanged);
    public String getPropertyTransportState();
    public void setPropertyVolumeChanged(IPropertyChangeListener aVolumeChanged);
    public long getPropertyVolume();
    public void dispose();
}

class SyncEditSaveTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncEditSaveTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endEditSave(aAsyncHandle);
    }
}

class SyncGetEditDataTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncGetEditDataTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endGetEditData(aAsyncHandle);
    }
}

class SyncGetEditProgressTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncGetEditProgressTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endGetEditProgress(aAsyncHandle);
    }
}

class SyncMuteTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncMuteTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endMute(aAsyncHandle);
    }
}

class SyncPlayTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncPlayTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endPlay(aAsyncHandle);
    }
}

class SyncPlayerSetWindowTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncPlayerSetWindowTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endPlayerSetWindow(aAsyncHandle);
    }
}

class SyncPlayerSetupTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncPlayerSetupTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endPlayerSetup(aAsyncHandle);
    }
}

class SyncSeekTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncSeekTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSeek(aAsyncHandle);
    }
}

class SyncSetEditConfirmTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncSetEditConfirmTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetEditConfirm(aAsyncHandle);
    }
}

class SyncSetEditSourceTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncSetEditSourceTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetEditSource(aAsyncHandle);
    }
}

class SyncSetMuteTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncSetMuteTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetMute(aAsyncHandle);
    }
}

class SyncSetVolumeTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncSetVolumeTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetVolume(aAsyncHandle);
    }
}

class SyncTimeTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;
    private long iValue;

    public SyncTimeTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    public long getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endTime(aAsyncHandle);
    }
}

class SyncTransportStateTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncTransportStateTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endTransportState(aAsyncHandle);
    }
}

class SyncVolumeTorlemexComMusicEdit1 extends SyncProxyAction
{
    private CpProxyTorlemexComMusicEdit1 iService;

    public SyncVolumeTorlemexComMusicEdit1(CpProxyTorlemexComMusicEdit1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endVolume(aAsyncHandle);
    }
}
