package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.SyncProxyAction;

/**
 * Interface of the control point proxy for the TorlemexComRecordlist1 service, with the helpers behind its
 * blocking sync methods.
 */
public interface ICpProxyTorlemexComRecordlist1
{
    public boolean syncAnalogPath();
    public void beginAnalogPath(ICpProxyListener aListener);
    public boolean endAnalogPath(long aAsyncHandle);
    public void syncClearLevels();
    public void beginClearLevels(ICpProxyListener aListener);
    public void endClearLevels(long aAsyncHandle);
    public void syncDeleteAll();
    public void beginDeleteAll(ICpProxyListener aListener);
    public void endDeleteAll(long aAsyncHandle);
    public void syncDeleteId(long aValue);
    public void beginDeleteId(long aValue, ICpProxyListener aListener);
    public void endDeleteId(long aAsyncHandle);
    public String syncGetLevels();
    public void beginGetLevels(ICpProxyListener aListener);
    public String endGetLevels(long aAsyncHandle);
    public boolean syncGetRecordMonitor();
    public void beginGetRecordMonitor(ICpProxyListener aListener);
    public boolean endGetRecordMonitor(long aAsyncHandle);
    public long syncId();
    public void beginId(ICpProxyListener aListener);
    public long endId(long aAsyncHandle);
    public CpProxyTorlemexComRecordlist1.IdArray syncIdArray();
    public void beginIdArray(ICpProxyListener aListener);
    public CpProxyTorlemexComRecordlist1.IdArray endIdArray(long aAsyncHandle);
    public boolean syncIdArrayChanged(long aToken);
    public void beginIdArrayChanged(long aToken, ICpProxyListener aListener);
    public boolean endIdArrayChanged(long aAsyncHandle);
    public void syncLookupMetadata();
    public void beginLookupMetadata(ICpProxyListener aListener);
    public void endLookupMetadata(long aAsyncHandle);
    public void syncPlay();
    public void beginPlay(ICpProxyListener aListener);
    public void endPlay(long aAsyncHandle);
    public String syncProtocolInfo();
    public void beginProtocolInfo(ICpProxyListener aListener);
    public String endProtocolInfo(long aAsyncHandle);
    public CpProxyTorlemexComRecordlist1.Read syncRead(long aId);
    public void beginRead(long aId, ICpProxyListener aListener);
    public CpProxyTorlemexComRecordlist1.Read endRead(long aAsyncHandle);
    public void syncReadAlternativeList();
    public void beginReadAlternativeList(ICpProxyListener aListener);
    public void endReadAlternativeList(long aAsyncHandle);
    public String syncReadList(String aIdList);
    public void beginReadList(String aIdList, ICpProxyListener aListener);
    public String endReadList(long aAsyncHandle);
    public void syncRecord();
    public void beginRecord(ICpProxyListener aListener);
    public void endRecord(long aAsyncHandle);
    public void syncRecordAction(String aAction);
    public void beginRecordAction(String aAction, ICpProxyListener aListener);
    public void endRecordAction(long aAsyncHandle);
    public void syncSetRecordMonitor(boolean aValue);
    public void beginSetRecordMonitor(boolean aValue, ICpProxyListener aListener);
    public void endSetRecordMonitor(long aAsyncHandle);
    public void syncStop();
    public void beginStop(ICpProxyListener aListener);
    public void endStop(long aAsyncHandle);
    public long syncTracksMax();
    public void beginTracksMax(ICpProxyListener aListener);
    public long endTracksMax(long aAsyncHandle);
    public String syncTransportState();
    public void beginTransportState(ICpProxyListener aListener);
    public String endTransportState(long aAsyncHandle);
    public void syncUpdateTrack();
    public void beginUpdateTrack(ICpProxyListener aListener);
    public void endUpdateTrack(long aAsyncHandle);
    public void setPropertyAnalogPathChanged(IPropertyChangeListener aAnalogPathChanged);
    public boolean getPropertyAnalogPath();
    public void setPropertyIdChanged(IPropertyChangeListener aIdChanged);
    public long getPropertyId();
    public void setPropertyIdArrayChanged(IPropertyChangeListener aIdArrayChanged);
    public byte[] getPropertyIdArray();
    public void setPropertyLevelsChanged(IPropertyChangeListener aLevelsChanged);
    public String getPropertyLevels();
    public void setPropertyProgressChanged(IPropertyChangeListener aProgressChanged);
    public String getPropertyProgress();
    public void setPropertyProtocolInfoChanged(IPropertyChangeListener aProtocolInfoChanged);
    public String getPropertyProtocolInfo();
    public void setPropertyRecordMonitorChanged(IPropertyChangeListener aRecordMonitorChanged);
    public boolean getPropertyRecordMonitor();
    public void setPropertyTracksMaxChanged(IPropertyChangeListener aTracksMaxChanged);
    public long getPropertyTracksMax();
    public void setPropertyTransportStateChanged(IPropertyChangeListener aTransportStateChanged);
    public String getPropertyTransportState();
    public void dispose();
}

class SyncAnalogPathTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private boolean iValue;

    public SyncAnalogPathTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    public boolean getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endAnalogPath(aAsyncHandle);
    }
}

class SyncClearLevelsTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;

    public SyncClearLevelsTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endClearLevels(aAsyncHandle);
    }
}

class SyncDeleteAllTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;

    public SyncDeleteAllTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endDeleteAll(aAsyncHandle);
    }
}

class SyncDeleteIdTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;

    public SyncDeleteIdTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endDeleteId(aAsyncHandle);
    }
}

class SyncGetLevelsTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private String iValue;

    public SyncGetLevelsTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    public String getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endGetLevels(aAsyncHandle);
    }
}

class SyncGetRecordMonitorTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private boolean iValue;

    public SyncGetRecordMonitorTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    public boolean getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endGetRecordMonitor(aAsyncHandle);
    }
}

class SyncIdTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private long iValue;

    public SyncIdTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    public long getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endId(aAsyncHandle);
    }
}

class SyncIdArrayTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private long iToken;
    private byte[] iArray;

    public SyncIdArrayTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    public long getToken()
    {
        return iToken;
    }
    public byte[] getArray()
    {
        return iArray;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyTorlemexComRecordlist1.IdArray result = iService.endIdArray(aAsyncHandle);
        iToken = result.getToken();
        iArray = result.getArray();
    }
}

class SyncIdArrayChangedTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private boolean iValue;

    public SyncIdArrayChangedTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    public boolean getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endIdArrayChanged(aAsyncHandle);
    }
}

class SyncLookupMetadataTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;

    public SyncLookupMetadataTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endLookupMetadata(aAsyncHandle);
    }
}

class SyncPlayTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;

    public SyncPlayTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endPlay(aAsyncHandle);
    }
}

class SyncProtocolInfoTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private String iValue;

    public SyncProtocolInfoTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    public String getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endProtocolInfo(aAsyncHandle);
    }
}

class SyncReadTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private String iUri;
    private String iMetadata;

    public SyncReadTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    public String getUri()
    {
        return iUri;
    }
    public String getMetadata()
    {
        return iMetadata;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyTorlemexComRecordlist1.Read result = iService.endRead(aAsyncHandle);
        iUri = result.getUri();
        iMetadata = result.getMetadata();
    }
}

class SyncReadAlternativeListTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;

    public SyncReadAlternativeListTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endReadAlternativeList(aAsyncHandle);
    }
}

class SyncReadListTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private String iTrackList;

    public SyncReadListTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    public String getTrackList()
    {
        return iTrackList;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iTrackList = iService.endReadList(aAsyncHandle);
    }
}

class SyncRecordTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;

    public SyncRecordTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endRecord(aAsyncHandle);
    }
}

class SyncRecordActionTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;

    public SyncRecordActionTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endRecordAction(aAsyncHandle);
    }
}

class SyncSetRecordMonitorTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;

    public SyncSetRecordMonitorTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetRecordMonitor(aAsyncHandle);
    }
}

class SyncStopTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;

    public SyncStopTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endStop(aAsyncHandle);
    }
}

class SyncTracksMaxTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private long iValue;

    public SyncTracksMaxTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    public long getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endTracksMax(aAsyncHandle);
    }
}

class SyncTransportStateTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;
    private String iValue;

    public SyncTransportStateTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    public String getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endTransportState(aAsyncHandle);
    }
}

class SyncUpdateTrackTorlemexComRecordlist1 extends SyncProxyAction
{
    private CpProxyTorlemexComRecordlist1 iService;

    public SyncUpdateTrackTorlemexComRecordlist1(CpProxyTorlemexComRecordlist1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endUpdateTrack(aAsyncHandle);
    }
}
