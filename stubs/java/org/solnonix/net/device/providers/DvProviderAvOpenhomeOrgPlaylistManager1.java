// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyBinary;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the av.solnonix.org:PlaylistManager:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderAvOpenhomeOrgPlaylistManager1 extends DvProvider
{
    private PropertyBinary iPropertyIdArray;
    private PropertyBinary iPropertyTokenArray;
    private PropertyString iPropertyImagesXml;

    public static class PlaylistRead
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

    protected DvProviderAvOpenhomeOrgPlaylistManager1(DvDevice aDevice)
    {
        super(aDevice, "av.solnonix.org", "PlaylistManager", 1);
    }

    /**
     * Enable the IdArray property.
     */
    public void enablePropertyIdArray()
    {
        iPropertyIdArray = new PropertyBinary("IdArray", null);
        addProperty(iPropertyIdArray);
    }

    /**
     * Set the value of the IdArray property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyIdArray(byte[] aValue)
    {
        return setPropertyValue(iPropertyIdArray, aValue);
    }

    /**
     * Enable the TokenArray property.
     */
    public void enablePropertyTokenArray()
    {
        iPropertyTokenArray = new PropertyBinary("TokenArray", null);
        addProperty(iPropertyTokenArray);
    }

    /**
     * Set the value of the TokenArray property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyTokenArray(byte[] aValue)
    {
        return setPropertyValue(iPropertyTokenArray, aValue);
    }

    /**
     * Enable the ImagesXml property.
     */
    public void enablePropertyImagesXml()
    {
        iPropertyImagesXml = new PropertyString("ImagesXml", null);
        addProperty(iPropertyImagesXml);
    }

    /**
     * Set the value of the ImagesXml property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyImagesXml(String aValue)
    {
        return setPropertyValue(iPropertyImagesXml, aValue);
    }

    /**
     * Signal that the action PlaylistRead is supported; playlistRead must then be overridden.
     */
    protected void enableActionPlaylistRead()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("PlaylistRead");
        action.addInputParameter(new ParameterUint("Id"));
        action.addOutputParameter(new ParameterString("Name", allowedValues));
        action.addOutputParameter(new ParameterString("Description", allowedValues));
        action.addOutputParameter(new ParameterUint("ImageId"));
        enableAction(action, new DoPlaylistRead());
    }

    /**
     * Signal that the action PlaylistSetName is supported; playlistSetName must then be overridden.
     */
    protected void enableActionPlaylistSetName()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("PlaylistSetName");
        action.addInputParameter(new ParameterUint("Id"));
        action.addInputParameter(new ParameterString("Name", allowedValues));
        enableAction(action, new DoPlaylistSetName());
    }

    /**
     * Signal that the action PlaylistInsert is supported; playlistInsert must then be overridden.
     */
    protected void enableActionPlaylistInsert()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("PlaylistInsert");
        action.addInputParameter(new ParameterUint("AfterId"));
        action.addInputParameter(new ParameterString("Name", allowedValues));
        action.addInputParameter(new ParameterString("Description", allowedValues));
        action.addInputParameter(new ParameterUint("ImageId"));
        action.addOutputParameter(new ParameterUint("NewId"));
        enableAction(action, new DoPlaylistInsert());
    }

    /**
     * Signal that the action PlaylistDeleteId is supported; playlistDeleteId must then be overridden.
     */
    protected void enableActionPlaylistDeleteId()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("PlaylistDeleteId");
        action.addInputParameter(new ParameterUint("Value"));
        enableAction(action, new DoPlaylistDeleteId());
    }

    /**
     * Signal that the action ReadList is supported; readList must then be overridden.
     */
    protected void enableActionReadList()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("ReadList");
        action.addInputParameter(new ParameterUint("Id"));
        action.addInputParameter(new ParameterString("TrackIdList", allowedValues));
        action.addOutputParameter(new ParameterString("TrackList", allowedValues));
        enableAction(action, new DoReadList());
    }

    /**
     * Signal that the action Insert is supported; insert must then be overridden.
     */
    protected void enableActionInsert()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Insert");
        action.addInputParameter(new ParameterUint("Id"));
        action.addInputParameter(new ParameterUint("AfterTrackId"));
        action.addInputParameter(new ParameterString("Uri", allowedValues));
        action.addOutputParameter(new ParameterUint("NewTrackId"));
        enableAction(action, new DoInsert());
    }

    /**
     * Signal that the action DeleteId is supported; deleteId must then be overridden.
     */
    protected void enableActionDeleteId()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("DeleteId");
        action.addInputParameter(new ParameterUint("Id"));
        action.addInputParameter(new ParameterUint("TrackId"));
        enableAction(action, new DoDeleteId());
    }

    /**
     * Signal that the action DeleteAll is supported; deleteAll must then be overridden.
     */
    protected void enableActionDeleteAll()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("DeleteAll");
        action.addInputParameter(new ParameterUint("Id"));
        enableAction(action, new DoDeleteAll());
    }

    /**
     * PlaylistRead action, called when a control point invokes it. Must be overridden if
     * enableActionPlaylistRead was called.
     */
    protected PlaylistRead playlistRead(IDvInvocation aInvocation, long aId)
    {
        throw new ActionDisabledError();
    }

    /**
     * PlaylistSetName action, called when a control point invokes it. Must be overridden if
     * enableActionPlaylistSetName was called.
     */
    protected void playlistSetName(IDvInvocation aInvocation, long aId, String aName)
    {
        throw new ActionDisabledError();
    }

    /**
     * PlaylistInsert action, called when a control point invokes it. Must be overridden if
     * enableActionPlaylistInsert was called.
     */
    protected long playlistInsert(IDvInvocation aInvocation, long aAfterId, String aName, String aDescription, long aImageId)
    {
        throw new ActionDisabledError();
    }

    /**
     * PlaylistDeleteId action, called when a control point invokes it. Must be overridden if
     * enableActionPlaylistDeleteId was called.
     */
    protected void playlistDeleteId(IDvInvocation aInvocation, long aValue)
    {
        throw new ActionDisabledError();
    }

    /**
     * ReadList action, called when a control point invokes it. Must be overridden if
     * enableActionReadList was called.
     */
    protected String readList(IDvInvocation aInvocation, long aId, String aTrackIdList)
    {
        throw new ActionDisabledError();
    }

    /**
     * Insert action, called when a control point invokes it. Must be overridden if
     * enableActionInsert was called.
     */
    protected long insert(IDvInvocation aInvocation, long aId, long aAfterTrackId, String aUri)
    {
        throw new ActionDisabledError();
    }

    /**
     * DeleteId action, called when a control point invokes it. Must be overridden if
     * enableActionDeleteId was called.
     */
    protected void deleteId(IDvInvocation aInvocation, long aId, long aTrackId)
    {
        throw new ActionDisabledError();
    }

    /**
     * DeleteAll action, called when a control point invokes it. Must be overridden if
     * enableActionDeleteAll was called.
     */
    protected void deleteAll(IDvInvocation aInvocation, long aId)
    {
        throw new ActionDisabledError();
    }

    private class DoPlaylistRead implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            PlaylistRead outArgs = playlistRead(aInvocation, aInvocation.readUint(0));
            aInvocation.write(0, outArgs.getName());
            aInvocation.write(1, outArgs.getDescription());
            aInvocation.write(2, outArgs.getImageId());
        }
    }

    private class DoPlaylistSetName implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            playlistSetName(aInvocation, aInvocation.readUint(0), aInvocation.readString(1));
        }
    }

    private class DoPlaylistInsert implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, playlistInsert(aInvocation, aInvocation.readUint(0), aInvocation.readString(1), aInvocation.readString(2), aInvocation.readUint(3)));
        }
    }

    private class DoPlaylistDeleteId implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            playlistDeleteId(aInvocation, aInvocation.readUint(0));
        }
    }

    private class DoReadList implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, readList(aInvocation, aInvocation.readUint(0), aInvocation.readString(1)));
        }
    }

    private class DoInsert implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, insert(aInvocation, aInvocation.readUint(0), aInvocation.readUint(1), aInvocation.readString(2)));
        }
    }

    private class DoDeleteId implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            deleteId(aInvocation, aInvocation.readUint(0), aInvocation.readUint(1));
        }
    }

    private class DoDeleteAll implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            deleteAll(aInvocation, aInvocation.readUint(0));
        }
    }
}
