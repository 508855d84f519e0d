/*
 * Adapts a UPnP RenderingControl service to the TransportProxy interface, working only on the
 * Master channel of instance 0. load creates and subscribes the control-point proxy; each
 * LastChange event is parsed for volume and mute, and a synchronous query fills in a value the
 * event lacks, with the listener told of any difference. Setters store the value locally first and
 * send the action asynchronously, resending once on low error codes. Every request is counted in
 * proxySession so unload can wait for callbacks before disposing; load must run before any action.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgRenderingControl1;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;

public class RenderingControlProxy implements TransportProxy
{

       static final String   TAG = "PrxRenderingControl";

    private RendererDevice                         upnpDevice = null;
    /**
     * Null before load and after unload; async callbacks work on a captured copy, so clearing this
     * field does not redirect requests already sent.
     */
    private CpProxyUpnpOrgRenderingControl1        proxy      = null;

    private TransportListener volumeListener     = null;

    /**
     * Last known Master volume and mute; set optimistically by seek and setMuted, by event
     * handling and by play's query, and read back through getTime and isPlaying.
     */
    private long    volume = 0;
    private boolean mute   = false;

    /**
     * Cleared for good when a synchronous query fails with 501; afterwards seek and setMuted only
     * change the local value and events no longer fall back to a query. load does not reset these
     * flags.
     */
    private boolean volumeSupported = true;
    private boolean muteSupported = true;

    /**
     * Counts requests in flight; each increment below is matched by one decrement on every path,
     * including the catch when a begin call throws, and unload waits on it.
     */
    private ActionCounter  proxySession        = new ActionCounter(TAG);

    public RenderingControlProxy(RendererDevice device)
    {
        upnpDevice = device;
    }

    private void logError(ProxyError e, String prefix)
    {
        Log.w(TAG, (prefix == null ? "" : prefix) + ": " + e.getMessage());
        e.printStackTrace();
    }

    /**
     * Sends SetMute without blocking. A failure with error code below 10 calls again with retry
     * false, so there is at most one resend and a second failure is only logged. The resend counts
     * itself before this callback decrements, so the count stays above zero across the retry.
     */
    private void setMuteAsync(final boolean mute, final boolean retry)
    {
        try
        {
            proxySession.increment();
            // Captured so the callback ends the call on the same instance even after unload clears
            // the field; a null field makes the begin call throw, and the catch undoes the
            // increment.
            final CpProxyUpnpOrgRenderingControl1 cp = proxy;
            cp.beginSetMute(0,"Master",mute, new ICpProxyListener()
            {
                @Override
                public void callbackAsyncComplete(long aAsyncHandle)
                {
                    try
                    {
                        cp.endSetMute(aAsyncHandle);
                    }
                    catch (ProxyError e)
                    {
                        logError(e, "setMute");
                        if (retry && e.getErrorCode() < 10)
                        {
                            setMuteAsync(mute, false);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, e);
                    }

                    proxySession.decrement();
                }
            });
        }
        catch (Exception e)
        {
            proxySession.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Same pattern as setMuteAsync, for SetVolume on the Master channel.
     */
    private void setVolumeAsync(final long volume, final boolean retry)
    {
        try
        {
            proxySession.increment();
            final CpProxyUpnpOrgRenderingControl1 cp = proxy;
            cp.beginSetVolume(0, "Master", volume, new ICpProxyListener()
            {
                @Override
                public void callbackAsyncComplete(long aAsyncHandle)
                {
                    try
                    {
                        cp.endSetVolume(aAsyncHandle);
                    }
                    catch (ProxyError e)
                    {
                        logError(e, "setVolume");
                        if (retry && e.getErrorCode() < 10)
                        {
                            setVolumeAsync(volume, false);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, e);
                    }

                    proxySession.decrement();
                }
            });
        }
        catch (Exception e)
        {
            proxySession.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Flattens LastChange XML into a map from element name to its val attribute, walking root
     * Event (matched ignoring case), each InstanceID, then each child that has a val. All
     * InstanceIDs share one map, so a later one overwrites an earlier one. Volume, Mute, VolumeDB
     * and Loudness get their channel appended: <Volume channel="Master" val="42"/> gives
     * "Volume:Master" to "42", while a Volume without channel stays "Volume". On an exception the
     * map keeps what was collected, which is empty if parsing failed.
     */
    private HashMap<String, String> parseLastChange(String lastChange)
    {
        HashMap<String, String> values = new HashMap<String, String>();
        try
        {
            NodeList nodes = null;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                // device data must not pull in a DTD or external entities
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (Exception e)
            {
                // parser does not support this feature
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            // Trimmed because whitespace before an XML declaration is a parse error.
            InputSource source = new InputSource(new StringReader(lastChange.trim()));
            Document doc = db.parse(source);
            nodes = doc.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node event = nodes.item(i);
                if ("event".equalsIgnoreCase(event.getNodeName()))
                {
                    NodeList eventNodes = event.getChildNodes();
                    for (int i1 = 0; i1 < eventNodes.getLength(); i1++)
                    {
                        Node ni = eventNodes.item(i1);
                        if ("InstanceID".equals(ni.getNodeName()))
                        {
                            NodeList eiNodes = ni.getChildNodes();
                            for (int i2 = 0; i2 < eiNodes.getLength(); i2++)
                            {
                                Node ei = eiNodes.item(i2);
                                // Text nodes between elements carry no attributes and are skipped
                                // here.
                                if (ei.hasAttributes())
                                {
                                    NamedNodeMap attributes = ei.getAttributes();
                                    Node valnode = attributes.getNamedItem("val");
                                    if (valnode != null)
                                    {
                                        String value = valnode.getTextContent();
                                        String key = ei.getNodeName();
                                        if (("Volume".equals(key) || "Mute".equals(key) ||
                                            "VolumeDB".equals(key) || "Loudness".equals(key)) &&
                                            attributes.getNamedItem("channel") != null)
                                        {
                                            key += ":" + attributes.getNamedItem("channel").getTextContent();
                                        }
                                        values.put(key, value);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error lastChange XML", e);
        }

        return values;
    }

    /**
     * Handles each LastChange event: starts from the stored values, overrides them with parsed
     * Volume:Master and Mute:Master, and queries the device for a missing one unless it was marked
     * unsupported. The listener is called once, and only when volume or mute differs from the
     * stored value.
     */
    private IPropertyChangeListener changeListener = new IPropertyChangeListener()
    {
        @Override
        public void notifyChange()
        {
            Log.i(TAG, "changed");

            Long vol = volume;
            Boolean muted = mute;
            String lastChange = null;

            try
            {
                proxySession.increment();
                lastChange = proxy.getPropertyLastChange();
            }
            catch (Exception e)
            {
                Log.w(TAG, e);
            }
            proxySession.decrement();

            // An empty value or the literal "(null)" has nothing to parse, so the event is dropped
            // without any query.
            if (lastChange == null || lastChange.isEmpty() || "(null)".equals(lastChange))
            {
                Log.w(TAG, "lastChange event without data");
                return;
            }

            HashMap<String, String> values = parseLastChange(lastChange);

            if (values.containsKey("Volume:Master"))
            {
                vol = Long.valueOf(values.get("Volume:Master"));
            }
            else if (volumeSupported)
            {
                try
                {
                    proxySession.increment();
                    vol = proxy.syncGetVolume(0, "Master");
                }
                catch (ProxyError e)
                {
                    // The flag stays false for this instance, so later events skip this query and
                    // seek no longer sends volume.
                    if (e.getErrorCode() == 501)
                    {
                        Log.w(TAG, "volume control not available");
                        volumeSupported = false;
                    }
                    else
                    logError(e, "getVolume");
                }
                catch (Exception e)
                {
                    Log.w(TAG, e);
                }
                proxySession.decrement();
            }

            if (values.containsKey("Mute:Master"))
            {
                // a UPnP boolean: renderers send "1" or "0" as often as "true" or "false"
                muted = "1".equals(values.get("Mute:Master")) || Boolean.valueOf(values.get("Mute:Master"));
            }
            else if (muteSupported)
            {
                try
                {
                    proxySession.increment();
                    muted = proxy.syncGetMute(0, "Master");
                }
                catch (ProxyError e)
                {
                    if (e.getErrorCode() == 501)
                    {
                        Log.w(TAG, "mute control not available");
                        muteSupported = false;
                    }
                    else
                        logError(e, "getMute");
                }
                catch (Exception e)
                {
                    Log.w(TAG, e);
                }
                proxySession.decrement();
            }

            // vol and muted are boxed and compared by value to the fields. Example: stored
            // 30/false, an event with Volume:Master 35 and a mute query returning false give one
            // onStateChanged with volume 35.
            if (!vol.equals(volume) || !muted.equals(mute))
            {
                if (!vol.equals(volume))
                {
                    volume = vol;
                    Log.i(TAG, "Volume changed to " + volume);
                }
                if (!muted.equals(mute))
                {
                    mute = muted;
                    Log.i(TAG, "Mute changed to " + mute);
                }
                if (volumeListener != null)
                {
                    volumeListener.onStateChanged();
                }
            }
        }
    };


    /**
     * An existing proxy is logged and unloaded; loading goes on and replaces the field. The listener is
     * attached before subscribe so events from the subscription reach it.
     */
    public void load(CpDevice device)
    {
        Log.i(TAG, "Loading");

        if (proxy != null)
        {
            Log.w(TAG, "Already loaded");
            unload();
        }

        try
        {
            // If construction throws, proxy stays null after the unload above and later requests
            // throw into their catch blocks; if subscribe throws, the proxy stays set but gets no
            // events.
            proxy = new CpProxyUpnpOrgRenderingControl1(device);
            proxy.setPropertyLastChangeChanged(changeListener);
            proxy.subscribe();
        }
        catch (Exception e)
        {
            Log.w(TAG, e);
        }

    }

    /**
     * Clears the field before waiting so new requests find no proxy, waits for counted callbacks,
     * then disposes; callbacks end their calls on captured copies that live until dispose. A
     * second call does nothing.
     */
    public void  unload()
    {
        CpProxyUpnpOrgRenderingControl1 oldProxy = proxy;
        if (oldProxy != null)
        {
            proxy = null;
            proxySession.waitUntilIdle();
            oldProxy.dispose();
        }
    }

    /**
     * Stores mute at once so isPlaying reflects it before the device answers; the request is sent
     * only while mute is supported.
     */
    @Override
    public void setMuted(Boolean muted)
    {
        mute = muted;
        if (muteSupported)
            setMuteAsync(muted, true);
    }

    /**
     * Queries the Master volume asynchronously, stores it and notifies the listener whether or not
     * it changed.
     */
    @Override
    public void play()
    {
        try
        {
            proxySession.increment();
            final CpProxyUpnpOrgRenderingControl1 cp = proxy;
            cp.beginGetVolume(0, "Master", new ICpProxyListener()
            {
                @Override
                public void callbackAsyncComplete(long aAsyncHandle)
                {
                    try
                    {
                        volume = cp.endGetVolume(aAsyncHandle);
                        if (volumeListener != null)
                        {
                            volumeListener.onStateChanged();
                        }
                    }
                    catch (ProxyError e)
                    {
                        logError(e, "reallyGetVolume");
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, e);
                    }

                    proxySession.decrement();
                }
            });
        }
        catch (Exception e)
        {
            proxySession.decrement();
            Log.w(TAG, e);
        }

    }

    /**
     * Takes a volume, not a position: stores it and sends SetVolume while volume is supported.
     */
    @Override
    public void seek(final long volume)
    {
        this.volume = volume;
        if (volumeSupported)
            setVolumeAsync(volume, true);
    }

    /**
     * Returns the stored volume.
     */
    @Override
    public long getTime()
    {
        return volume;
    }

    @Override
    public void setVolume(int volume)
    {

    }

    @Override
    public int getVolume()
    {
        return 0;
    }

    @Override
    public void pause()
    {

    }

    @Override
    public boolean isPlaying()
    {
        // Reports the stored mute state.
        return mute;
    }

    @Override
    public boolean isMuted()
    {
        return false;
    }

    /**
     * Holds one listener; a later call replaces it and null stops notifications.
     */
    @Override
    public void setListener(TransportListener listener)
    {
        volumeListener = listener;
    }
}
