// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.ArgumentUint;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;

/**
 * Control Point proxy for the upnp.org:ContentDirectory:1 service.
 */
public class CpProxyUpnpOrgContentDirectory1 extends CpProxy
{
    private Action iActionGetSearchCapabilities;
    private Action iActionGetSortCapabilities;
    private Action iActionBrowse;
    private Action iActionSearch;
    private Action iActionCreateObject;
    private Action iActionDestroyObject;
    private Action iActionDeleteResource;
    private PropertyString iTransferIDs;
    private PropertyUint iSystemUpdateID;
    private PropertyString iContainerUpdateIDs;

    public class Browse
    {
        private String iResult;
        private long iNumberReturned;
        private long iTotalMatches;
        private long iUpdateID;

        public Browse(String aResult, long aNumberReturned, long aTotalMatches, long aUpdateID)
        {
            iResult = aResult;
            iNumberReturned = aNumberReturned;
            iTotalMatches = aTotalMatches;
            iUpdateID = aUpdateID;
        }
        public String getResult()
        {
            return iResult;
        }
        public long getNumberReturned()
        {
            return iNumberReturned;
        }
        public long getTotalMatches()
        {
            return iTotalMatches;
        }
        public long getUpdateID()
        {
            return iUpdateID;
        }
    }

    public class Search
    {
        private String iResult;
        private long iNumberReturned;
        private long iTotalMatches;
        private long iUpdateID;

        public Search(String aResult, long aNumberReturned, long aTotalMatches, long aUpdateID)
        {
            iResult = aResult;
            iNumberReturned = aNumberReturned;
            iTotalMatches = aTotalMatches;
            iUpdateID = aUpdateID;
        }
        public String getResult()
        {
            return iResult;
        }
        public long getNumberReturned()
        {
            return iNumberReturned;
        }
        public long getTotalMatches()
        {
            return iTotalMatches;
        }
        public long getUpdateID()
        {
            return iUpdateID;
        }
    }

    public class CreateObject
    {
        private String iObjectID;
        private String iResult;

        public CreateObject(String aObjectID, String aResult)
        {
            iObjectID = aObjectID;
            iResult = aResult;
        }
        public String getObjectID()
        {
            return iObjectID;
        }
        public String getResult()
        {
            return iResult;
        }
    }

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyUpnpOrgContentDirectory1(CpDevice aDevice)
    {
        super("upnp-org", "ContentDirectory", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionGetSearchCapabilities = new Action("GetSearchCapabilities");
        iActionGetSearchCapabilities.addOutputParameter(new ParameterString("SearchCaps", allowedValues));

        iActionGetSortCapabilities = new Action("GetSortCapabilities");
        iActionGetSortCapabilities.addOutputParameter(new ParameterString("SortCaps", allowedValues));

        iActionBrowse = new Action("Browse");
        iActionBrowse.addInputParameter(new ParameterString("ObjectID", allowedValues));
        iActionBrowse.addInputParameter(new ParameterString("BrowseFlag", allowedValues));
        iActionBrowse.addInputParameter(new ParameterString("Filter", allowedValues));
        iActionBrowse.addInputParameter(new ParameterUint("StartingIndex"));
        iActionBrowse.addInputParameter(new ParameterUint("RequestedCount"));
        iActionBrowse.addInputParameter(new ParameterString("SortCriteria", allowedValues));
        iActionBrowse.addOutputParameter(new ParameterString("Result", allowedValues));
        iActionBrowse.addOutputParameter(new ParameterUint("NumberReturned"));
        iActionBrowse.addOutputParameter(new ParameterUint("TotalMatches"));
        iActionBrowse.addOutputParameter(new ParameterUint("UpdateID"));

        iActionSearch = new Action("Search");
        iActionSearch.addInputParameter(new ParameterString("ContainerID", allowedValues));
        iActionSearch.addInputParameter(new ParameterString("SearchCriteria", allowedValues));
        iActionSearch.addInputParameter(new ParameterString("Filter", allowedValues));
        iActionSearch.addInputParameter(new ParameterUint("StartingIndex"));
        iActionSearch.addInputParameter(new ParameterUint("RequestedCount"));
        iActionSearch.addInputParameter(new ParameterString("SortCriteria", allowedValues));
        iActionSearch.addOutputParameter(new ParameterString("Result", allowedValues));
        iActionSearch.addOutputParameter(new ParameterUint("NumberReturned"));
        iActionSearch.addOutputParameter(new ParameterUint("TotalMatches"));
        iActionSearch.addOutputParameter(new ParameterUint("UpdateID"));

        iActionCreateObject = new Action("CreateObject");
        iActionCreateObject.addInputParameter(new ParameterString("ContainerID", allowedValues));
        iActionCreateObject.addInputParameter(new ParameterString("Elements", allowedValues));
        iActionCreateObject.addOutputParameter(new ParameterString("ObjectID", allowedValues));
        iActionCreateObject.addOutputParameter(new ParameterString("Result", allowedValues));

        iActionDestroyObject = new Action("DestroyObject");
        iActionDestroyObject.addInputParameter(new ParameterString("ObjectID", allowedValues));

        iActionDeleteResource = new Action("DeleteResource");
        iActionDeleteResource.addInputParameter(new ParameterString("ResourceURI", allowedValues));

        iTransferIDs = new PropertyString("TransferIDs", null);
        addProperty(iTransferIDs);
        iSystemUpdateID = new PropertyUint("SystemUpdateID", null);
        addProperty(iSystemUpdateID);
        iContainerUpdateIDs = new PropertyString("ContainerUpdateIDs", null);
        addProperty(iContainerUpdateIDs);
    }

    /**
     * Invoke the GetSearchCapabilities action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncGetSearchCapabilities()
    {
        SyncGetSearchCapabilitiesUpnpOrgContentDirectory1 sync = new SyncGetSearchCapabilitiesUpnpOrgContentDirectory1(this);
        beginGetSearchCapabilities(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getSearchCaps();
    }

    /**
     * Invoke the GetSearchCapabilities action; aListener is called from a worker thread when it completes.
     */
    public void beginGetSearchCapabilities(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetSearchCapabilities, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetSearchCapabilities.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the GetSearchCapabilities action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGetSearchCapabilities.
     * @throws ProxyError if the action failed on the device.
     */
    public String endGetSearchCapabilities(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputString(aAsyncHandle, 0);
    }

    /**
     * Invoke the GetSortCapabilities action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncGetSortCapabilities()
    {
        SyncGetSortCapabilitiesUpnpOrgContentDirectory1 sync = new SyncGetSortCapabilitiesUpnpOrgContentDirectory1(this);
        beginGetSortCapabilities(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getSortCaps();
    }

    /**
     * Invoke the GetSortCapabilities action; aListener is called from a worker thread when it completes.
     */
    public void beginGetSortCapabilities(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetSortCapabilities, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetSortCapabilities.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the GetSortCapabilities action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGetSortCapabilities.
     * @throws ProxyError if the action failed on the device.
     */
    public String endGetSortCapabilities(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputString(aAsyncHandle, 0);
    }

    /**
     * Invoke the Browse action; aListener is called from a worker thread when it completes.
     */
    public void beginBrowse(String aObjectID, String aBrowseFlag, String aFilter, long aStartingIndex, long aRequestedCount, String aSortCriteria, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionBrowse, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionBrowse.getInputParameter(0), aObjectID));
        invocation.addInput(new ArgumentString((ParameterString)iActionBrowse.getInputParameter(1), aBrowseFlag));
        invocation.addInput(new ArgumentString((ParameterString)iActionBrowse.getInputParameter(2), aFilter));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionBrowse.getInputParameter(3), aStartingIndex));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionBrowse.getInputParameter(4), aRequestedCount));
        invocation.addInput(new ArgumentString((ParameterString)iActionBrowse.getInputParameter(5), aSortCriteria));
        invocation.addOutput(new ArgumentString((ParameterString)iActionBrowse.getOutputParameter(0)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionBrowse.getOutputParameter(1)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionBrowse.getOutputParameter(2)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionBrowse.getOutputParameter(3)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Browse action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginBrowse.
     * @throws ProxyError if the action failed on the device.
     */
    public Browse endBrowse(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String result = Invocation.getOutputString(aAsyncHandle, 0);
        long numberReturned = Invocation.getOutputUint(aAsyncHandle, 1);
        long totalMatches = Invocation.getOutputUint(aAsyncHandle, 2);
        long updateID = Invocation.getOutputUint(aAsyncHandle, 3);
        return new Browse(result, numberReturned, totalMatches, updateID);
    }

    /**
     * Invoke the Search action; aListener is called from a worker thread when it completes.
     */
    public void beginSearch(String aContainerID, String aSearchCriteria, String aFilter, long aStartingIndex, long aRequestedCount, String aSortCriteria, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSearch, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionSearch.getInputParameter(0), aContainerID));
        invocation.addInput(new ArgumentString((ParameterString)iActionSearch.getInputParameter(1), aSearchCriteria));
        invocation.addInput(new ArgumentString((ParameterString)iActionSearch.getInputParameter(2), aFilter));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSearch.getInputParameter(3), aStartingIndex));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSearch.getInputParameter(4), aRequestedCount));
        invocation.addInput(new ArgumentString((ParameterString)iActionSearch.getInputParameter(5), aSortCriteria));
        invocation.addOutput(new ArgumentString((ParameterString)iActionSearch.getOutputParameter(0)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionSearch.getOutputParameter(1)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionSearch.getOutputParameter(2)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionSearch.getOutputParameter(3)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Search action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSearch.
     * @throws ProxyError if the action failed on the device.
     */
    public Search endSearch(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String result = Invocation.getOutputString(aAsyncHandle, 0);
        long numberReturned = Invocation.getOutputUint(aAsyncHandle, 1);
        long totalMatches = Invocation.getOutputUint(aAsyncHandle, 2);
        long updateID = Invocation.getOutputUint(aAsyncHandle, 3);
        return new Search(result, numberReturned, totalMatches, updateID);
    }

    /**
     * Invoke the CreateObject action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public CreateObject syncCreateObject(String aContainerID, String aElements)
    {
        SyncCreateObjectUpnpOrgContentDirectory1 sync = new SyncCreateObjectUpnpOrgContentDirectory1(this);
        beginCreateObject(aContainerID, aElements, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new CreateObject(sync.getObjectID(), sync.getResult());
    }

    /**
     * Invoke the CreateObject action; aListener is called from a worker thread when it completes.
     */
    public void beginCreateObject(String aContainerID, String aElements, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionCreateObject, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionCreateObject.getInputParameter(0), aContainerID));
        invocation.addInput(new ArgumentString((ParameterString)iActionCreateObject.getInputParameter(1), aElements));
        invocation.addOutput(new ArgumentString((ParameterString)iActionCreateObject.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionCreateObject.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the CreateObject action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginCreateObject.
     * @throws ProxyError if the action failed on the device.
     */
    public CreateObject endCreateObject(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String objectID = Invocation.getOutputString(aAsyncHandle, 0);
        String result = Invocation.getOutputString(aAsyncHandle, 1);
        return new CreateObject(objectID, result);
    }

    /**
     * Invoke the DestroyObject action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncDestroyObject(String aObjectID)
    {
        SyncDestroyObjectUpnpOrgContentDirectory1 sync = new SyncDestroyObjectUpnpOrgContentDirectory1(this);
        beginDestroyObject(aObjectID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the DestroyObject action; aListener is called from a worker thread when it completes.
     */
    public void beginDestroyObject(String aObjectID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionDestroyObject, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionDestroyObject.getInputParameter(0), aObjectID));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the DestroyObject action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginDestroyObject.
     * @throws ProxyError if the action failed on the device.
     */
    public void endDestroyObject(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the DeleteResource action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncDeleteResource(String aResourceURI)
    {
        SyncDeleteResourceUpnpOrgContentDirectory1 sync = new SyncDeleteResourceUpnpOrgContentDirectory1(this);
        beginDeleteResource(aResourceURI, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the DeleteResource action; aListener is called from a worker thread when it completes.
     */
    public void beginDeleteResource(String aResourceURI, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionDeleteResource, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionDeleteResource.getInputParameter(0), aResourceURI));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the DeleteResource action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginDeleteResource.
     * @throws ProxyError if the action failed on the device.
     */
    public void endDeleteResource(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Releases the proxy, its actions and its properties. Does nothing if already disposed.
     */
    public void dispose()
    {
        synchronized (this)
        {
            if (iHandle == 0)
            {
                return;
            }
            disposeProxy();
            iHandle = 0;
            iActionGetSearchCapabilities.destroy();
            iActionGetSortCapabilities.destroy();
            iActionBrowse.destroy();
            iActionSearch.destroy();
            iActionCreateObject.destroy();
            iActionDestroyObject.destroy();
            iActionDeleteResource.destroy();
            iTransferIDs.destroy();
            iSystemUpdateID.destroy();
            iContainerUpdateIDs.destroy();
        }
    }
}

class SyncGetSearchCapabilitiesUpnpOrgContentDirectory1 extends SyncProxyAction
{
    private CpProxyUpnpOrgContentDirectory1 iService;
    private String iSearchCaps;

    public SyncGetSearchCapabilitiesUpnpOrgContentDirectory1(CpProxyUpnpOrgContentDirectory1 aProxy)
    {
        iService = aProxy;
    }
    public String getSearchCaps()
    {
        return iSearchCaps;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iSearchCaps = iService.endGetSearchCapabilities(aAsyncHandle);
    }
}

class SyncGetSortCapabilitiesUpnpOrgContentDirectory1 extends SyncProxyAction
{
    private CpProxyUpnpOrgContentDirectory1 iService;
    private String iSortCaps;

    public SyncGetSortCapabilitiesUpnpOrgContentDirectory1(CpProxyUpnpOrgContentDirectory1 aProxy)
    {
        iService = aProxy;
    }
    public String getSortCaps()
    {
        return iSortCaps;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iSortCaps = iService.endGetSortCapabilities(aAsyncHandle);
    }
}

class SyncCreateObjectUpnpOrgContentDirectory1 extends SyncProxyAction
{
    private CpProxyUpnpOrgContentDirectory1 iService;
    private String iObjectID;
    private String iResult;

    public SyncCreateObjectUpnpOrgContentDirectory1(CpProxyUpnpOrgContentDirectory1 aProxy)
    {
        iService = aProxy;
    }
    public String getObjectID()
    {
        return iObjectID;
    }
    public String getResult()
    {
        return iResult;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyUpnpOrgContentDirectory1.CreateObject result = iService.endCreateObject(aAsyncHandle);
        iObjectID = result.getObjectID();
        iResult = result.getResult();
    }
}

class SyncDestroyObjectUpnpOrgContentDirectory1 extends SyncProxyAction
{
    private CpProxyUpnpOrgContentDirectory1 iService;

    public SyncDestroyObjectUpnpOrgContentDirectory1(CpProxyUpnpOrgContentDirectory1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endDestroyObject(aAsyncHandle);
    }
}

class SyncDeleteResourceUpnpOrgContentDirectory1 extends SyncProxyAction
{
    private CpProxyUpnpOrgContentDirectory1 iService;

    public SyncDeleteResourceUpnpOrgContentDirectory1(CpProxyUpnpOrgContentDirectory1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endDeleteResource(aAsyncHandle);
    }
}
