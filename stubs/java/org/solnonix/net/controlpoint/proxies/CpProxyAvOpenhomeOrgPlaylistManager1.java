// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.ArgumentUint;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.PropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyBinary;
import org.solnonix.net.core.PropertyString;

/**
 * Control Point proxy for the av.solnonix.org:PlaylistManager:1 service.
 */
public class CpProxyAvOpenhomeOrgPlaylistManager1 extends CpProxy
{
    private Action iActionPlaylistRead;
    private Action iActionPlaylistSetName;
    private Action iActionPlaylistInsert;
    private Action iActionPlaylistDeleteId;
    private Action iActionReadList;
    private Action iActionInsert;
    private Action iActionDeleteId;
    private Action iActionDeleteAll;
    private PropertyBinary iIdArray;
    private IPropertyChangeListener iIdArrayChanged;
    private PropertyBinary iTokenArray;
    private IPropertyChangeListener iTokenArrayChanged;
    private PropertyString iImagesXml;
    private IPropertyChangeListener iImagesXmlChanged;
    private Object iPropertyLock;

    public class PlaylistRead
    {
        private String iName;
        private String iDescription;
        private long iImageId;

        public PlaylistRead(String aName, String aDescription, long aImageId)
        {
            iName = aName;
            iDescription = aDescription;
            iImageId = aImageId;
        }
        public String getName()
        {
            return iName;
        }
        public String getDescription()
        {
            return iDescription;
        }
        public long getImageId()
        {
            return iImageId;
        }
    }

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyAvOpenhomeOrgPlaylistManager1(CpDevice aDevice)
    {
        super("av-solnonix-org", "PlaylistManager", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionPlaylistRead = new Action("PlaylistRead");
        iActionPlaylistRead.addInputParameter(new ParameterUint("Id"));
        iActionPlaylistRead.addOutputParameter(new ParameterString("Name", allowedValues));
        iActionPlaylistRead.addOutputParameter(new ParameterString("Description", allowedValues));
        iActionPlaylistRead.addOutputParameter(new ParameterUint("ImageId"));

        iActionPlaylistSetName = new Action("PlaylistSetName");
        iActionPlaylistSetName.addInputParameter(new ParameterUint("Id"));
        iActionPlaylistSetName.addInputParameter(new ParameterString("Name", allowedValues));

        iActionPlaylistInsert = new Action("PlaylistInsert");
        iActionPlaylistInsert.addInputParameter(new ParameterUint("AfterId"));
        iActionPlaylistInsert.addInputParameter(new ParameterString("Name", allowedValues));
        iActionPlaylistInsert.addInputParameter(new ParameterString("Description", allowedValues));
        iActionPlaylistInsert.addInputParameter(new ParameterUint("ImageId"));
        iActionPlaylistInsert.addOutputParameter(new ParameterUint("NewId"));

        iActionPlaylistDeleteId = new Action("PlaylistDeleteId");
        iActionPlaylistDeleteId.addInputParameter(new ParameterUint("Value"));

        iActionReadList = new Action("ReadList");
        iActionReadList.addInputParameter(new ParameterUint("Id"));
        iActionReadList.addInputParameter(new ParameterString("TrackIdList", allowedValues));
        iActionReadList.addOutputParameter(new ParameterString("TrackList", allowedValues));

        iActionInsert = new Action("Insert");
        iActionInsert.addInputParameter(new ParameterUint("Id"));
        iActionInsert.addInputParameter(new ParameterUint("AfterTrackId"));
        iActionInsert.addInputParameter(new ParameterString("Uri", allowedValues));
        iActionInsert.addOutputParameter(new ParameterUint("NewTrackId"));

        iActionDeleteId = new Action("DeleteId");
        iActionDeleteId.addInputParameter(new ParameterUint("Id"));
        iActionDeleteId.addInputParameter(new ParameterUint("TrackId"));

        iActionDeleteAll = new Action("DeleteAll");
        iActionDeleteAll.addInputParameter(new ParameterUint("Id"));

        iIdArrayChanged = new PropertyChangeListener();
        iIdArray = new PropertyBinary("IdArray", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                idArrayPropertyChanged();
            }
        });
        addProperty(iIdArray);
        iTokenArrayChanged = new PropertyChangeListener();
        iTokenArray = new PropertyBinary("TokenArray", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                tokenArrayPropertyChanged();
            }
        });
        addProperty(iTokenArray);
        iImagesXmlChanged = new PropertyChangeListener();
        iImagesXml = new PropertyString("ImagesXml", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                imagesXmlPropertyChanged();
            }
        });
        addProperty(iImagesXml);
        iPropertyLock = new Object();
    }

    /**
     * Invoke the PlaylistRead action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public PlaylistRead syncPlaylistRead(long aId)
    {
        SyncPlaylistReadAvOpenhomeOrgPlaylistManager1 sync = new SyncPlaylistReadAvOpenhomeOrgPlaylistManager1(this);
        beginPlaylistRead(aId, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new PlaylistRead(sync.getName(), sync.getDescription(), sync.getImageId());
    }

    /**
     * Invoke the PlaylistRead action; aListener is called from a worker thread when it completes.
     */
    public void beginPlaylistRead(long aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPlaylistRead, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionPlaylistRead.getInputParameter(0), aId));
        invocation.addOutput(new ArgumentString((ParameterString)iActionPlaylistRead.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionPlaylistRead.getOutputParameter(1)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionPlaylistRead.getOutputParameter(2)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the PlaylistRead action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginPlaylistRead.
     * @throws ProxyError if the action failed on the device.
     */
    public PlaylistRead endPlaylistRead(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String name = Invocation.getOutputString(aAsyncHandle, 0);
        String description = Invocation.getOutputString(aAsyncHandle, 1);
        long imageId = Invocation.getOutputUint(aAsyncHandle, 2);
        return new PlaylistRead(name, description, imageId);
    }

    /**
     * Invoke the PlaylistSetName action; aListener is called from a worker thread when it completes.
     */
    public void beginPlaylistSetName(long aId, String aName, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPlaylistSetName, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionPlaylistSetName.getInputParameter(0), aId));
        invocation.addInput(new ArgumentString((ParameterString)iActionPlaylistSetName.getInputParameter(1), aName));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the PlaylistSetName action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginPlaylistSetName.
     * @throws ProxyError if the action failed on the device.
     */
    public void endPlaylistSetName(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the PlaylistInsert action; aListener is called from a worker thread when it completes.
     */
    public void beginPlaylistInsert(long aAfterId, String aName, String aDescription, long aImageId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPlaylistInsert, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionPlaylistInsert.getInputParameter(0), aAfterId));
        invocation.addInput(new ArgumentString((ParameterString)iActionPlaylistInsert.getInputParameter(1), aName));
        invocation.addInput(new ArgumentString((ParameterString)iActionPlaylistInsert.getInputParameter(2), aDescription));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionPlaylistInsert.getInputParameter(3), aImageId));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionPlaylistInsert.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the PlaylistInsert action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginPlaylistInsert.
     * @throws ProxyError if the action failed on the device.
     */
    public long endPlaylistInsert(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputUint(aAsyncHandle, 0);
    }

    /**
     * Invoke the PlaylistDeleteId action; aListener is called from a worker thread when it completes.
     */
    public void beginPlaylistDeleteId(long aValue, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPlaylistDeleteId, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionPlaylistDeleteId.getInputParameter(0), aValue));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the PlaylistDeleteId action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginPlaylistDeleteId.
     * @throws ProxyError if the action failed on the device.
     */
    public void endPlaylistDeleteId(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the ReadList action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public String syncReadList(long aId, String aTrackIdList)
    {
        SyncReadListAvOpenhomeOrgPlaylistManager1 sync = new SyncReadListAvOpenhomeOrgPlaylistManager1(this);
        beginReadList(aId, aTrackIdList, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getTrackList();
    }

    /**
     * Invoke the ReadList action; aListener is called from a worker thread when it completes.
     */
    public void beginReadList(long aId, String aTrackIdList, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionReadList, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionReadList.getInputParameter(0), aId));
        invocation.addInput(new ArgumentString((ParameterString)iActionReadList.getInputParameter(1), aTrackIdList));
        invocation.addOutput(new ArgumentString((ParameterString)iActionReadList.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the ReadList action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginReadList.
     * @throws ProxyError if the action failed on the device.
     */
    public String endReadList(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputString(aAsyncHandle, 0);
    }

    /**
     * Invoke the Insert action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public long syncInsert(long aId, long aAfterTrackId, String aUri)
    {
        SyncInsertAvOpenhomeOrgPlaylistManager1 sync = new SyncInsertAvOpenhomeOrgPlaylistManager1(this);
        beginInsert(aId, aAfterTrackId, aUri, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getNewTrackId();
    }

    /**
     * Invoke the Insert action; aListener is called from a worker thread when it completes.
     */
    public void beginInsert(long aId, long aAfterTrackId, String aUri, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionInsert, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionInsert.getInputParameter(0), aId));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionInsert.getInputParameter(1), aAfterTrackId));
        invocation.addInput(new ArgumentString((ParameterString)iActionInsert.getInputParameter(2), aUri));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionInsert.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Insert action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginInsert.
     * @throws ProxyError if the action failed on the device.
     */
    public long endInsert(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputUint(aAsyncHandle, 0);
    }

    /**
     * Invoke the DeleteId action; aListener is called from a worker thread when it completes.
     */
    public void beginDeleteId(long aId, long aTrackId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionDeleteId, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionDeleteId.getInputParameter(0), aId));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionDeleteId.getInputParameter(1), aTrackId));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the DeleteId action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginDeleteId.
     * @throws ProxyError if the action failed on the device.
     */
    public void endDeleteId(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the DeleteAll action; aListener is called from a worker thread when it completes.
     */
    public void beginDeleteAll(long aId, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionDeleteAll, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionDeleteAll.getInputParameter(0), aId));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the DeleteAll action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginDeleteAll.
     * @throws ProxyError if the action failed on the device.
     */
    public void endDeleteAll(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Set a delegate to be run when the IdArray state variable changes.
     */
    public void setPropertyIdArrayChanged(IPropertyChangeListener aIdArrayChanged)
    {
        synchronized (iPropertyLock)
        {
            iIdArrayChanged = aIdArrayChanged;
        }
    }

    /**
     * Query the value of the IdArray state variable, as last evented.
     */
    public byte[] getPropertyIdArray()
    {
        propertyReadLock();
        byte[] val = iIdArray.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Set a delegate to be run when the TokenArray state variable changes.
     */
    public void setPropertyTokenArrayChanged(IPropertyChangeListener aTokenArrayChanged)
    {
        synchronized (iPropertyLock)
        {
            iTokenArrayChanged = aTokenArrayChanged;
        }
    }

    /**
     * Query the value of the TokenArray state variable, as last evented.
     */
    public byte[] getPropertyTokenArray()
    {
        propertyReadLock();
        byte[] val = iTokenArray.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Set a delegate to be run when the ImagesXml state variable changes.
     */
    public void setPropertyImagesXmlChanged(IPropertyChangeListener aImagesXmlChanged)
    {
        synchronized (iPropertyLock)
        {
            iImagesXmlChanged = aImagesXmlChanged;
        }
    }

    /**
     * Query the value of the ImagesXml state variable, as last evented.
     */
    public String getPropertyImagesXml()
    {
        propertyReadLock();
        String val = iImagesXml.getValue();
        propertyReadUnlock();
        return val;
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
            iActionPlaylistRead.destroy();
            iActionPlaylistSetName.destroy();
            iActionPlaylistInsert.destroy();
            iActionPlaylistDeleteId.destroy();
            iActionReadList.destroy();
            iActionInsert.destroy();
            iActionDeleteId.destroy();
            iActionDeleteAll.destroy();
            iIdArray.destroy();
            iTokenArray.destroy();
            iImagesXml.destroy();
        }
    }

    private void idArrayPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iIdArrayChanged);
        }
    }

    private void tokenArrayPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iTokenArrayChanged);
        }
    }

    private void imagesXmlPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iImagesXmlChanged);
        }
    }
}

class SyncPlaylistReadAvOpenhomeOrgPlaylistManager1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgPlaylistManager1 iService;
    private String iName;
    private String iDescription;
    private long iImageId;

    public SyncPlaylistReadAvOpenhomeOrgPlaylistManager1(CpProxyAvOpenhomeOrgPlaylistManager1 aProxy)
    {
        iService = aProxy;
    }
    public String getName()
    {
        return iName;
    }
    public String getDescription()
    {
        return iDescription;
    }
    public long getImageId()
    {
        return iImageId;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyAvOpenhomeOrgPlaylistManager1.PlaylistRead result = iService.endPlaylistRead(aAsyncHandle);
        iName = result.getName();
        iDescription = result.getDescription();
        iImageId = result.getImageId();
    }
}

class SyncReadListAvOpenhomeOrgPlaylistManager1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgPlaylistManager1 iService;
    private String iTrackList;

    public SyncReadListAvOpenhomeOrgPlaylistManager1(CpProxyAvOpenhomeOrgPlaylistManager1 aProxy)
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

class SyncInsertAvOpenhomeOrgPlaylistManager1 extends SyncProxyAction
{
    private CpProxyAvOpenhomeOrgPlaylistManager1 iService;
    private long iNewTrackId;

    public SyncInsertAvOpenhomeOrgPlaylistManager1(CpProxyAvOpenhomeOrgPlaylistManager1 aProxy)
    {
        iService = aProxy;
    }
    public long getNewTrackId()
    {
        return iNewTrackId;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iNewTrackId = iService.endInsert(aAsyncHandle);
    }
}
