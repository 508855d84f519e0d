// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the upnp.org:ContentDirectory:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderUpnpOrgContentDirectory1 extends DvProvider
{
    private PropertyString iPropertyTransferIDs;
    private PropertyUint iPropertySystemUpdateID;
    private PropertyString iPropertyContainerUpdateIDs;

    public static class Browse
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

    public static class Search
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

    public static class CreateObject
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

    protected DvProviderUpnpOrgContentDirectory1(DvDevice aDevice)
    {
        super(aDevice, "upnp.org", "ContentDirectory", 1);
    }

    /**
     * Enable the TransferIDs property.
     */
    public void enablePropertyTransferIDs()
    {
        iPropertyTransferIDs = new PropertyString("TransferIDs", null);
        addProperty(iPropertyTransferIDs);
    }

    /**
     * Set the value of the TransferIDs property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyTransferIDs(String aValue)
    {
        return setPropertyValue(iPropertyTransferIDs, aValue);
    }

    /**
     * Enable the SystemUpdateID property.
     */
    public void enablePropertySystemUpdateID()
    {
        iPropertySystemUpdateID = new PropertyUint("SystemUpdateID", null);
        addProperty(iPropertySystemUpdateID);
    }

    /**
     * Set the value of the SystemUpdateID property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertySystemUpdateID(long aValue)
    {
        return setPropertyValue(iPropertySystemUpdateID, aValue);
    }

    /**
     * Enable the ContainerUpdateIDs property.
     */
    public void enablePropertyContainerUpdateIDs()
    {
        iPropertyContainerUpdateIDs = new PropertyString("ContainerUpdateIDs", null);
        addProperty(iPropertyContainerUpdateIDs);
    }

    /**
     * Set the value of the ContainerUpdateIDs property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyContainerUpdateIDs(String aValue)
    {
        return setPropertyValue(iPropertyContainerUpdateIDs, aValue);
    }

    /**
     * Signal that the action GetSearchCapabilities is supported; getSearchCapabilities must then be overridden.
     */
    protected void enableActionGetSearchCapabilities()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetSearchCapabilities");
        action.addOutputParameter(new ParameterString("SearchCaps", allowedValues));
        enableAction(action, new DoGetSearchCapabilities());
    }

    /**
     * Signal that the action GetSortCapabilities is supported; getSortCapabilities must then be overridden.
     */
    protected void enableActionGetSortCapabilities()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetSortCapabilities");
        action.addOutputParameter(new ParameterString("SortCaps", allowedValues));
        enableAction(action, new DoGetSortCapabilities());
    }

    /**
     * Signal that the action GetSystemUpdateID is supported; getSystemUpdateID must then be overridden.
     */
    protected void enableActionGetSystemUpdateID()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetSystemUpdateID");
        action.addOutputParameter(new ParameterUint("Id"));
        enableAction(action, new DoGetSystemUpdateID());
    }

    /**
     * Signal that the action Browse is supported; browse must then be overridden.
     */
    protected void enableActionBrowse()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Browse");
        action.addInputParameter(new ParameterString("ObjectID", allowedValues));
        action.addInputParameter(new ParameterString("BrowseFlag", allowedValues));
        action.addInputParameter(new ParameterString("Filter", allowedValues));
        action.addInputParameter(new ParameterUint("StartingIndex"));
        action.addInputParameter(new ParameterUint("RequestedCount"));
        action.addInputParameter(new ParameterString("SortCriteria", allowedValues));
        action.addOutputParameter(new ParameterString("Result", allowedValues));
        action.addOutputParameter(new ParameterUint("NumberReturned"));
        action.addOutputParameter(new ParameterUint("TotalMatches"));
        action.addOutputParameter(new ParameterUint("UpdateID"));
        enableAction(action, new DoBrowse());
    }

    /**
     * Signal that the action Search is supported; search must then be overridden.
     */
    protected void enableActionSearch()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Search");
        action.addInputParameter(new ParameterString("ContainerID", allowedValues));
        action.addInputParameter(new ParameterString("SearchCriteria", allowedValues));
        action.addInputParameter(new ParameterString("Filter", allowedValues));
        action.addInputParameter(new ParameterUint("StartingIndex"));
        action.addInputParameter(new ParameterUint("RequestedCount"));
        action.addInputParameter(new ParameterString("SortCriteria", allowedValues));
        action.addOutputParameter(new ParameterString("Result", allowedValues));
        action.addOutputParameter(new ParameterUint("NumberReturned"));
        action.addOutputParameter(new ParameterUint("TotalMatches"));
        action.addOutputParameter(new ParameterUint("UpdateID"));
        enableAction(action, new DoSearch());
    }

    /**
     * Signal that the action CreateObject is supported; createObject must then be overridden.
     */
    protected void enableActionCreateObject()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("CreateObject");
        action.addInputParameter(new ParameterString("ContainerID", allowedValues));
        action.addInputParameter(new ParameterString("Elements", allowedValues));
        action.addOutputParameter(new ParameterString("ObjectID", allowedValues));
        action.addOutputParameter(new ParameterString("Result", allowedValues));
        enableAction(action, new DoCreateObject());
    }

    /**
     * Signal that the action DestroyObject is supported; destroyObject must then be overridden.
     */
    protected void enableActionDestroyObject()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("DestroyObject");
        action.addInputParameter(new ParameterString("ObjectID", allowedValues));
        enableAction(action, new DoDestroyObject());
    }

    /**
     * Signal that the action DeleteResource is supported; deleteResource must then be overridden.
     */
    protected void enableActionDeleteResource()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("DeleteResource");
        action.addInputParameter(new ParameterString("ResourceURI", allowedValues));
        enableAction(action, new DoDeleteResource());
    }

    /**
     * GetSearchCapabilities action, called when a control point invokes it. Must be overridden if
     * enableActionGetSearchCapabilities was called.
     */
    protected String getSearchCapabilities(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetSortCapabilities action, called when a control point invokes it. Must be overridden if
     * enableActionGetSortCapabilities was called.
     */
    protected String getSortCapabilities(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetSystemUpdateID action, called when a control point invokes it. Must be overridden if
     * enableActionGetSystemUpdateID was called.
     */
    protected long getSystemUpdateID(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Browse action, called when a control point invokes it. Must be overridden if
     * enableActionBrowse was called.
     */
    protected Browse browse(IDvInvocation aInvocation, String aObjectID, String aBrowseFlag, String aFilter, long aStartingIndex, long aRequestedCount, String aSortCriteria)
    {
        throw new ActionDisabledError();
    }

    /**
     * Search action, called when a control point invokes it. Must be overridden if
     * enableActionSearch was called.
     */
    protected Search search(IDvInvocation aInvocation, String aContainerID, String aSearchCriteria, String aFilter, long aStartingIndex, long aRequestedCount, String aSortCriteria)
    {
        throw new ActionDisabledError();
    }

    /**
     * CreateObject action, called when a control point invokes it. Must be overridden if
     * enableActionCreateObject was called.
     */
    protected CreateObject createObject(IDvInvocation aInvocation, String aContainerID, String aElements)
    {
        throw new ActionDisabledError();
    }

    /**
     * DestroyObject action, called when a control point invokes it. Must be overridden if
     * enableActionDestroyObject was called.
     */
    protected void destroyObject(IDvInvocation aInvocation, String aObjectID)
    {
        throw new ActionDisabledError();
    }

    /**
     * DeleteResource action, called when a control point invokes it. Must be overridden if
     * enableActionDeleteResource was called.
     */
    protected void deleteResource(IDvInvocation aInvocation, String aResourceURI)
    {
        throw new ActionDisabledError();
    }

    private class DoGetSearchCapabilities implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getSearchCapabilities(aInvocation));
        }
    }

    private class DoGetSortCapabilities implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getSortCapabilities(aInvocation));
        }
    }

    private class DoGetSystemUpdateID implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getSystemUpdateID(aInvocation));
        }
    }

    private class DoBrowse implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            Browse outArgs = browse(aInvocation, aInvocation.readString(0), aInvocation.readString(1), aInvocation.readString(2), aInvocation.readUint(3), aInvocation.readUint(4), aInvocation.readString(5));
            aInvocation.write(0, outArgs.getResult());
            aInvocation.write(1, outArgs.getNumberReturned());
            aInvocation.write(2, outArgs.getTotalMatches());
            aInvocation.write(3, outArgs.getUpdateID());
        }
    }

    private class DoSearch implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            Search outArgs = search(aInvocation, aInvocation.readString(0), aInvocation.readString(1), aInvocation.readString(2), aInvocation.readUint(3), aInvocation.readUint(4), aInvocation.readString(5));
            aInvocation.write(0, outArgs.getResult());
            aInvocation.write(1, outArgs.getNumberReturned());
            aInvocation.write(2, outArgs.getTotalMatches());
            aInvocation.write(3, outArgs.getUpdateID());
        }
    }

    private class DoCreateObject implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            CreateObject outArgs = createObject(aInvocation, aInvocation.readString(0), aInvocation.readString(1));
            aInvocation.write(0, outArgs.getObjectID());
            aInvocation.write(1, outArgs.getResult());
        }
    }

    private class DoDestroyObject implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            destroyObject(aInvocation, aInvocation.readString(0));
        }
    }

    private class DoDeleteResource implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            deleteResource(aInvocation, aInvocation.readString(0));
        }
    }
}
