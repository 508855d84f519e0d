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
import org.solnonix.net.core.PropertyString;

/**
 * Control Point proxy for the upnp.org:AVTransport:1 service.
 */
public class CpProxyUpnpOrgAVTransport1 extends CpProxy
{
    private Action iActionSetAVTransportURI;
    private Action iActionSetNextAVTransportURI;
    private Action iActionGetTransportInfo;
    private Action iActionGetPositionInfo;
    private Action iActionStop;
    private Action iActionPlay;
    private Action iActionPause;
    private Action iActionSeek;
    private PropertyString iLastChange;
    private IPropertyChangeListener iLastChangeChanged;
    private Object iPropertyLock;

    public class GetTransportInfo
    {
        private String iCurrentTransportState;
        private String iCurrentTransportStatus;
        private String iCurrentSpeed;

        public GetTransportInfo(String aCurrentTransportState, String aCurrentTransportStatus, String aCurrentSpeed)
        {
            iCurrentTransportState = aCurrentTransportState;
            iCurrentTransportStatus = aCurrentTransportStatus;
            iCurrentSpeed = aCurrentSpeed;
        }
        public String getCurrentTransportState()
        {
            return iCurrentTransportState;
        }
        public String getCurrentTransportStatus()
        {
            return iCurrentTransportStatus;
        }
        public String getCurrentSpeed()
        {
            return iCurrentSpeed;
        }
    }

    public class GetPositionInfo
    {
        private long iTrack;
        private String iTrackDuration;
        private String iTrackMetaData;
        private String iTrackURI;
        private String iRelTime;
        private String iAbsTime;

        public GetPositionInfo(long aTrack, String aTrackDuration, String aTrackMetaData, String aTrackURI, String aRelTime, String aAbsTime)
        {
            iTrack = aTrack;
            iTrackDuration = aTrackDuration;
            iTrackMetaData = aTrackMetaData;
            iTrackURI = aTrackURI;
            iRelTime = aRelTime;
            iAbsTime = aAbsTime;
        }
        public long getTrack()
        {
            return iTrack;
        }
        public String getTrackDuration()
        {
            return iTrackDuration;
        }
        public String getTrackMetaData()
        {
            return iTrackMetaData;
        }
        public String getTrackURI()
        {
            return iTrackURI;
        }
        public String getRelTime()
        {
            return iRelTime;
        }
        public String getAbsTime()
        {
            return iAbsTime;
        }
    }

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyUpnpOrgAVTransport1(CpDevice aDevice)
    {
        super("upnp-org", "AVTransport", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionSetAVTransportURI = new Action("SetAVTransportURI");
        iActionSetAVTransportURI.addInputParameter(new ParameterUint("InstanceID"));
        iActionSetAVTransportURI.addInputParameter(new ParameterString("CurrentURI", allowedValues));
        iActionSetAVTransportURI.addInputParameter(new ParameterString("CurrentURIMetaData", allowedValues));

        iActionSetNextAVTransportURI = new Action("SetNextAVTransportURI");
        iActionSetNextAVTransportURI.addInputParameter(new ParameterUint("InstanceID"));
        iActionSetNextAVTransportURI.addInputParameter(new ParameterString("NextURI", allowedValues));
        iActionSetNextAVTransportURI.addInputParameter(new ParameterString("NextURIMetaData", allowedValues));

        iActionGetTransportInfo = new Action("GetTransportInfo");
        iActionGetTransportInfo.addInputParameter(new ParameterUint("InstanceID"));
        iActionGetTransportInfo.addOutputParameter(new ParameterString("CurrentTransportState", allowedValues));
        iActionGetTransportInfo.addOutputParameter(new ParameterString("CurrentTransportStatus", allowedValues));
        iActionGetTransportInfo.addOutputParameter(new ParameterString("CurrentSpeed", allowedValues));

        iActionGetPositionInfo = new Action("GetPositionInfo");
        iActionGetPositionInfo.addInputParameter(new ParameterUint("InstanceID"));
        iActionGetPositionInfo.addOutputParameter(new ParameterUint("Track"));
        iActionGetPositionInfo.addOutputParameter(new ParameterString("TrackDuration", allowedValues));
        iActionGetPositionInfo.addOutputParameter(new ParameterString("TrackMetaData", allowedValues));
        iActionGetPositionInfo.addOutputParameter(new ParameterString("TrackURI", allowedValues));
        iActionGetPositionInfo.addOutputParameter(new ParameterString("RelTime", allowedValues));
        iActionGetPositionInfo.addOutputParameter(new ParameterString("AbsTime", allowedValues));

        iActionStop = new Action("Stop");
        iActionStop.addInputParameter(new ParameterUint("InstanceID"));

        iActionPlay = new Action("Play");
        iActionPlay.addInputParameter(new ParameterUint("InstanceID"));
        iActionPlay.addInputParameter(new ParameterString("Speed", allowedValues));

        iActionPause = new Action("Pause");
        iActionPause.addInputParameter(new ParameterUint("InstanceID"));

        iActionSeek = new Action("Seek");
        iActionSeek.addInputParameter(new ParameterUint("InstanceID"));
        iActionSeek.addInputParameter(new ParameterString("Unit", allowedValues));
        iActionSeek.addInputParameter(new ParameterString("Target", allowedValues));

        iLastChangeChanged = new PropertyChangeListener();
        iLastChange = new PropertyString("LastChange", new PropertyChangeListener() {
            @Override
            public void notifyChange() {
                lastChangePropertyChanged();
            }
        });
        addProperty(iLastChange);
        iPropertyLock = new Object();
    }

    /**
     * Invoke the SetAVTransportURI action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetAVTransportURI(long aInstanceID, String aCurrentURI, String aCurrentURIMetaData)
    {
        SyncSetAVTransportURIUpnpOrgAVTransport1 sync = new SyncSetAVTransportURIUpnpOrgAVTransport1(this);
        beginSetAVTransportURI(aInstanceID, aCurrentURI, aCurrentURIMetaData, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SetAVTransportURI action; aListener is called from a worker thread when it completes.
     */
    public void beginSetAVTransportURI(long aInstanceID, String aCurrentURI, String aCurrentURIMetaData, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetAVTransportURI, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetAVTransportURI.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetAVTransportURI.getInputParameter(1), aCurrentURI));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetAVTransportURI.getInputParameter(2), aCurrentURIMetaData));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetAVTransportURI action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetAVTransportURI.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetAVTransportURI(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the SetNextAVTransportURI action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncSetNextAVTransportURI(long aInstanceID, String aNextURI, String aNextURIMetaData)
    {
        SyncSetNextAVTransportURIUpnpOrgAVTransport1 sync = new SyncSetNextAVTransportURIUpnpOrgAVTransport1(this);
        beginSetNextAVTransportURI(aInstanceID, aNextURI, aNextURIMetaData, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SetNextAVTransportURI action; aListener is called from a worker thread when it completes.
     */
    public void beginSetNextAVTransportURI(long aInstanceID, String aNextURI, String aNextURIMetaData, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetNextAVTransportURI, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetNextAVTransportURI.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetNextAVTransportURI.getInputParameter(1), aNextURI));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetNextAVTransportURI.getInputParameter(2), aNextURIMetaData));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetNextAVTransportURI action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetNextAVTransportURI.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetNextAVTransportURI(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the GetTransportInfo action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public GetTransportInfo syncGetTransportInfo(long aInstanceID)
    {
        SyncGetTransportInfoUpnpOrgAVTransport1 sync = new SyncGetTransportInfoUpnpOrgAVTransport1(this);
        beginGetTransportInfo(aInstanceID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new GetTransportInfo(sync.getCurrentTransportState(), sync.getCurrentTransportStatus(), sync.getCurrentSpeed());
    }

    /**
     * Invoke the GetTransportInfo action; aListener is called from a worker thread when it completes.
     */
    public void beginGetTransportInfo(long aInstanceID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetTransportInfo, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionGetTransportInfo.getInputParameter(0), aInstanceID));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTransportInfo.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTransportInfo.getOutputParameter(1)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTransportInfo.getOutputParameter(2)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the GetTransportInfo action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGetTransportInfo.
     * @throws ProxyError if the action failed on the device.
     */
    public GetTransportInfo endGetTransportInfo(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        String currentTransportState = Invocation.getOutputString(aAsyncHandle, 0);
        String currentTransportStatus = Invocation.getOutputString(aAsyncHandle, 1);
        String currentSpeed = Invocation.getOutputString(aAsyncHandle, 2);
        return new GetTransportInfo(currentTransportState, currentTransportStatus, currentSpeed);
    }

    /**
     * Invoke the GetPositionInfo action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public GetPositionInfo syncGetPositionInfo(long aInstanceID)
    {
        SyncGetPositionInfoUpnpOrgAVTransport1 sync = new SyncGetPositionInfoUpnpOrgAVTransport1(this);
        beginGetPositionInfo(aInstanceID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new GetPositionInfo(sync.getTrack(), sync.getTrackDuration(), sync.getTrackMetaData(), sync.getTrackURI(), sync.getRelTime(), sync.getAbsTime());
    }

    /**
     * Invoke the GetPositionInfo action; aListener is called from a worker thread when it completes.
     */
    public void beginGetPositionInfo(long aInstanceID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetPositionInfo, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionGetPositionInfo.getInputParameter(0), aInstanceID));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionGetPositionInfo.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPositionInfo.getOutputParameter(1)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPositionInfo.getOutputParameter(2)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPositionInfo.getOutputParameter(3)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPositionInfo.getOutputParameter(4)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPositionInfo.getOutputParameter(5)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the GetPositionInfo action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGetPositionInfo.
     * @throws ProxyError if the action failed on the device.
     */
    public GetPositionInfo endGetPositionInfo(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        long track = Invocation.getOutputUint(aAsyncHandle, 0);
        String trackDuration = Invocation.getOutputString(aAsyncHandle, 1);
        String trackMetaData = Invocation.getOutputString(aAsyncHandle, 2);
        String trackURI = Invocation.getOutputString(aAsyncHandle, 3);
        String relTime = Invocation.getOutputString(aAsyncHandle, 4);
        String absTime = Invocation.getOutputString(aAsyncHandle, 5);
        return new GetPositionInfo(track, trackDuration, trackMetaData, trackURI, relTime, absTime);
    }

    /**
     * Invoke the Stop action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncStop(long aInstanceID)
    {
        SyncStopUpnpOrgAVTransport1 sync = new SyncStopUpnpOrgAVTransport1(this);
        beginStop(aInstanceID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the Stop action; aListener is called from a worker thread when it completes.
     */
    public void beginStop(long aInstanceID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionStop, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionStop.getInputParameter(0), aInstanceID));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Stop action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginStop.
     * @throws ProxyError if the action failed on the device.
     */
    public void endStop(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Play action and block until it completes.
     *
     * @throws ProxyError if the action failed on the device.
     */
    public void syncPlay(long aInstanceID, String aSpeed)
    {
        SyncPlayUpnpOrgAVTransport1 sync = new SyncPlayUpnpOrgAVTransport1(this);
        beginPlay(aInstanceID, aSpeed, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the Play action; aListener is called from a worker thread when it completes.
     */
    public void beginPlay(long aInstanceID, String aSpeed, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPlay, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionPlay.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionPlay.getInputParameter(1), aSpeed));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Play action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginPlay.
     * @throws ProxyError if the action failed on the device.
     */
    public void endPlay(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Pause action; aListener is called from a worker thread when it completes.
     */
    public void beginPause(long aInstanceID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPause, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionPause.getInputParameter(0), aInstanceID));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Pause action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginPause.
     * @throws ProxyError if the action failed on the device.
     */
    public void endPause(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the Seek action; aListener is called from a worker thread when it completes.
     */
    public void beginSeek(long aInstanceID, String aUnit, String aTarget, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSeek, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSeek.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionSeek.getInputParameter(1), aUnit));
        invocation.addInput(new ArgumentString((ParameterString)iActionSeek.getInputParameter(2), aTarget));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the Seek action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSeek.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSeek(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Set a delegate to be run when the LastChange state variable changes.
     */
    public void setPropertyLastChangeChanged(IPropertyChangeListener aLastChangeChanged)
    {
        synchronized (iPropertyLock)
        {
            iLastChangeChanged = aLastChangeChanged;
        }
    }

    /**
     * Query the value of the LastChange state variable, as last evented.
     */
    public String getPropertyLastChange()
    {
        propertyReadLock();
        String val = iLastChange.getValue();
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
            iActionSetAVTransportURI.destroy();
            iActionSetNextAVTransportURI.destroy();
            iActionGetTransportInfo.destroy();
            iActionGetPositionInfo.destroy();
            iActionStop.destroy();
            iActionPlay.destroy();
            iActionPause.destroy();
            iActionSeek.destroy();
            iLastChange.destroy();
        }
    }

    private void lastChangePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iLastChangeChanged);
        }
    }
}

class SyncSetAVTransportURIUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;

    public SyncSetAVTransportURIUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetAVTransportURI(aAsyncHandle);
    }
}

class SyncSetNextAVTransportURIUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;

    public SyncSetNextAVTransportURIUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetNextAVTransportURI(aAsyncHandle);
    }
}

class SyncGetTransportInfoUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;
    private String iCurrentTransportState;
    private String iCurrentTransportStatus;
    private String iCurrentSpeed;

    public SyncGetTransportInfoUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    public String getCurrentTransportState()
    {
        return iCurrentTransportState;
    }
    public String getCurrentTransportStatus()
    {
        return iCurrentTransportStatus;
    }
    public String getCurrentSpeed()
    {
        return iCurrentSpeed;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyUpnpOrgAVTransport1.GetTransportInfo result = iService.endGetTransportInfo(aAsyncHandle);
        iCurrentTransportState = result.getCurrentTransportState();
        iCurrentTransportStatus = result.getCurrentTransportStatus();
        iCurrentSpeed = result.getCurrentSpeed();
    }
}

class SyncGetPositionInfoUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;
    private long iTrack;
    private String iTrackDuration;
    private String iTrackMetaData;
    private String iTrackURI;
    private String iRelTime;
    private String iAbsTime;

    public SyncGetPositionInfoUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    public long getTrack()
    {
        return iTrack;
    }
    public String getTrackDuration()
    {
        return iTrackDuration;
    }
    public String getTrackMetaData()
    {
        return iTrackMetaData;
    }
    public String getTrackURI()
    {
        return iTrackURI;
    }
    public String getRelTime()
    {
        return iRelTime;
    }
    public String getAbsTime()
    {
        return iAbsTime;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyUpnpOrgAVTransport1.GetPositionInfo result = iService.endGetPositionInfo(aAsyncHandle);
        iTrack = result.getTrack();
        iTrackDuration = result.getTrackDuration();
        iTrackMetaData = result.getTrackMetaData();
        iTrackURI = result.getTrackURI();
        iRelTime = result.getRelTime();
        iAbsTime = result.getAbsTime();
    }
}

class SyncStopUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;

    public SyncStopUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endStop(aAsyncHandle);
    }
}

class SyncPlayUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;

    public SyncPlayUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endPlay(aAsyncHandle);
    }
}
