package org.solnonix.net.controlpoint.proxies;

import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.SyncProxyAction;

/**
 * Interface of the control point proxy for the TorlemexComExtSource1 service, with the helpers behind its
 * blocking sync methods.
 */
public interface ICpProxyTorlemexComExtSource1
{
    public String syncSourceConfig(long aIndex);
    public void beginSourceConfig(long aIndex, ICpProxyListener aListener);
    public String endSourceConfig(long aAsyncHandle);
    public void syncSetSourceConfig(long aIndex, String aValue);
    public void beginSetSourceConfig(long aIndex, String aValue, ICpProxyListener aListener);
    public void endSetSourceConfig(long aAsyncHandle);
    public String syncSourceXml();
    public void beginSourceXml(ICpProxyListener aListener);
    public String endSourceXml(long aAsyncHandle);
    public long syncSourceXmlChangeCount();
    public void beginSourceXmlChangeCount(ICpProxyListener aListener);
    public long endSourceXmlChangeCount(long aAsyncHandle);
    public void setPropertySourceXmlChanged(IPropertyChangeListener aSourceXmlChanged);
    public String getPropertySourceXml();
    public void dispose();
}

class SyncSourceConfigTorlemexComExtSource1 extends SyncProxyAction
{
    private CpProxyTorlemexComExtSource1 iService;
    private String iValue;

    public SyncSourceConfigTorlemexComExtSource1(CpProxyTorlemexComExtSource1 aProxy)
    {
        iService = aProxy;
    }
    public String getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endSourceConfig(aAsyncHandle);
    }
}

class SyncSetSourceConfigTorlemexComExtSource1 extends SyncProxyAction
{
    private CpProxyTorlemexComExtSource1 iService;

    public SyncSetSourceConfigTorlemexComExtSource1(CpProxyTorlemexComExtSource1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetSourceConfig(aAsyncHandle);
    }
}

class SyncSourceXmlTorlemexComExtSource1 extends SyncProxyAction
{
    private CpProxyTorlemexComExtSource1 iService;
    private String iValue;

    public SyncSourceXmlTorlemexComExtSource1(CpProxyTorlemexComExtSource1 aProxy)
    {
        iService = aProxy;
    }
    public String getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endSourceXml(aAsyncHandle);
    }
}

class SyncSourceXmlChangeCountTorlemexComExtSource1 extends SyncProxyAction
{
    private CpProxyTorlemexComExtSource1 iService;
    private long iValue;

    public SyncSourceXmlChangeCountTorlemexComExtSource1(CpProxyTorlemexComExtSource1 aProxy)
    {
        iService = aProxy;
    }
    public long getValue()
    {
        return iValue;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iValue = iService.endSourceXmlChangeCount(aAsyncHandle);
    }
}
