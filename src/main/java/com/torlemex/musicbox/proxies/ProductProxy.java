/*
 * Tracks which input source a renderer has selected and exposes it through the TrackInfoSource
 * getters. load builds the Product proxy, fetches the source list XML and registers a property
 * listener. Each property change runs updateSourceIndex, whose callback calls updateSource; that
 * stores the source name and type, then notifies a snapshot of the registered TrackListeners. Each
 * asynchronous action increments the shared ActionCounter before its begin call and decrements it
 * once, in its callback or in the catch when the begin call throws, so unload can wait on the
 * count before disposing the proxy. Subscription is switched under subscribeLock and follows
 * whether listeners are registered.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgProduct1;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ProductProxy implements TrackInfoSource {

    static final String TAG = "PrxProduct";

    private RendererDevice owner = null;
    private CpProxyAvOpenhomeOrgProduct1 proxy = null;
    private ArrayList<TrackListener> sourceListeners = new ArrayList<>();
    /**
     * Index last read from the device; updateSource passes it to beginSource, and getDuration
     * returns it.
     */
    private long sourceIndex = 0;
    /**
     * Raw XML from the last SourceXml read, null until that completes; getTitle returns it
     * unchanged.
     */
    private String sourcesXml = null;
    private String sourceName = "";
    private String sourceType = "";
    /**
     * unload waits on this counter, so every increment below is paired with exactly one decrement,
     * on success, on a caught error, or when the begin call itself throws.
     */
    private ActionCounter pending = new ActionCounter(TAG);
    /**
     * Refreshed from the proxy property on each change notification; selectPreviousSource derives
     * its target index from it.
     */
    private long sourceCount = 0;



    /**
     * Read and written only inside setSubscribed under subscribeLock; true only after a successful
     * proxy.subscribe with no unsubscribe since.
     */
    private Boolean subscribed = false;

    private final Object subscribeLock = new Object();


    public ProductProxy(RendererDevice owner) {
        this.owner = owner;
    }


    /**
     * Reads the name and type of the source at sourceIndex, so sourceIndex must already hold the
     * current value; calling it from updateSourceIndex's callback keeps that order.
     */
    private void updateSource() {
        try {
            pending.increment();
            proxy.beginSource(sourceIndex, new ICpProxyListener() {
                        @Override
                        public void callbackAsyncComplete(long l) {
                            try {
                                CpProxyAvOpenhomeOrgProduct1.Source source = proxy.endSource(l);
                                sourceName = source.getName();
                                sourceType = source.getType();
                                // Listeners are copied under the lock and called outside it, so a
                                // listener that adds or removes itself inside onTrackChanged
                                // neither disturbs the loop nor waits on the lock.
                                ArrayList<TrackListener> listeners;
                                synchronized (sourceListeners) {
                                    listeners = new ArrayList<>(sourceListeners);
                                }
                                for (TrackListener listener : listeners) {
                                    listener.onTrackChanged();
                                }

                            } catch (ProxyError e) {
                                logError(e, "updateSource");
                            } catch (Exception e) {
                                Log.w(TAG, e);
                            }
                            // Reached after both success and a caught error, so each callback
                            // lowers the count exactly once.
                            pending.decrement();
                        }
                    }
            );
        } catch (Exception e) {
            // If beginSource throws, no callback will run, so the increment is undone here.
            pending.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * The inner increment in updateSource happens before this callback's decrement, so the counter
     * stays above zero across the whole index-then-source chain and unload cannot dispose the
     * proxy between the two steps.
     */
    private void updateSourceIndex() {
        try {
            pending.increment();

            proxy.beginSourceIndex(new ICpProxyListener() {
                        @Override
                        public void callbackAsyncComplete(long l) {
                            try {
                                sourceIndex = proxy.endSourceIndex(l);
                                updateSource();
                            } catch (ProxyError e) {
                                logError(e, "updateIndex");
                            } catch (Exception e) {
                                Log.w(TAG, e);
                            }
                            pending.decrement();
                        }
                    }
            );
        } catch (Exception e) {
            pending.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * The fetched XML is kept in sourcesXml even when parseSources later fails on it.
     */
    private void updateSourcesXml() {
        try {
            pending.increment();

            proxy.beginSourceXml(new ICpProxyListener() {
                        @Override
                        public void callbackAsyncComplete(long l) {
                            try {
                                sourcesXml = proxy.endSourceXml(l);
                                parseSources(sourcesXml);
                            } catch (ProxyError e) {
                                logError(e, "updateSources");
                            } catch (Exception e) {
                                Log.w(TAG, e);
                            }
                            pending.decrement();
                        }
                    }
            );
        } catch (Exception e) {
            pending.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Input is trimmed because whitespace before an XML declaration makes the parse fail; null
     * input returns at once, and any parse error is logged with the raw XML and swallowed.
     */
    private void parseSources(String sources) {
        if (sources == null) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Refuse DOCTYPE declarations so no external entities get resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Parser does not support the feature; parse as before
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(sources.trim())));
            // getFirstChild is the root element only when no comment or processing instruction
            // comes before it.
            Node rootElement = doc.getFirstChild();
            NodeList children = rootElement.getChildNodes();

            for (int i = 0; i < children.getLength(); i++) {
                Node source = children.item(i);
                // This local shadows the sourceName field; the field is not changed anywhere in
                // this method.
                final String sourceName = source.getNodeName();
                if ("Source".equals(sourceName)) {
                    NodeList nameNodes = source.getChildNodes();
                    String name = "";
                    for (int j = 0; j < nameNodes.getLength(); j++) {
                        Node sourceChild = nameNodes.item(j);
                        final String nodeName = sourceChild.getNodeName();
                        if ("Name".equals(nodeName)) {
                            name = new String(sourceChild.getTextContent());
                        }
                    }

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loadSources", e);
            Log.v(TAG, "sourcesXml: " + sources);
        }
    }

    /**
     * A null preamble logs as an empty prefix, e.g. ": message".
     */
    private void logError(ProxyError e, String preamble) {
        if (preamble == null) {
            preamble = "";
        }
        Log.w(TAG, preamble + ": " + e.getMessage());
        e.printStackTrace();
    }

    /**
     * Protect subscribe() and unsubscribe() from concurrent access.
     */
    private void setSubscribed(final boolean _autoPlay) {
        // A request that matches the current state does nothing, so repeated calls with the same
        // argument issue at most one subscribe or unsubscribe.
        synchronized (subscribeLock) {
            if (proxy == null) {
                subscribed = false;
            } else if (_autoPlay && !subscribed) {
                try {
                    proxy.subscribe();
                    subscribed = true;
                } catch (Exception e) {
                    // A failed subscribe leaves the flag false, so the next request to subscribe
                    // tries again.
                    subscribed = false;
                    Log.w(TAG, e);
                }
            } else if (!_autoPlay && subscribed) {
                try {
                    proxy.unsubscribe();
                    subscribed = false;
                } catch (Exception e) {
                    // The flag is cleared even when unsubscribe fails, so a later subscribe
                    // request calls proxy.subscribe again.
                    subscribed = false;
                    Log.w(TAG, e);
                }
            }
        }
    }

    /**
     * The index, and through it the source, is re-read asynchronously, while the source count is
     * read from the proxy's property at once.
     */
    private IPropertyChangeListener propertyListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            Log.i(TAG, "changed");
            updateSourceIndex();
            try {
                // After unload has set proxy to null this throws and is logged, and sourceCount
                // keeps its old value.
                sourceCount = proxy.getPropertySourceCount();
            } catch (Exception e) {
                Log.w(TAG, "notifyChange exception: " + e);
            }
        }
    };

    @Override
    public void setTrackListener(TrackListener listener) {
        // Dropping and renewing the subscription around the add means the renewed subscribe
        // happens with the new listener already in the list; a listener already present is not
        // added twice.
        setSubscribed(false);
        synchronized (sourceListeners) {
            if (!sourceListeners.contains(listener)) {
                sourceListeners.add(listener);
            }
        }
        Log.i(TAG, "addOnSourceUpdatedListener: " + listener);
        setSubscribed(true);
    }

    @Override
    public void setPosition(long index) {
        try {
            pending.increment();
            proxy.beginSetSourceIndex(index, new ICpProxyListener() {
                        @Override
                        public void callbackAsyncComplete(long l) {
                            try {
                                proxy.endSetSourceIndex(l);
                            } catch (ProxyError e) {
                                logError(e, "setIndex");
                            } catch (Exception e) {
                                Log.w(TAG, e);
                            }
                            pending.decrement();
                        }
                    }
            );
        } catch (Exception e) {
            pending.decrement();
            Log.w(TAG, e);
        }
    }

    @Override
    public void setStateListener(TrackListener listener) {
        synchronized (sourceListeners) {
            sourceListeners.remove(listener);
        }
        Log.i(TAG, "removeOnSourceUpdatedListener: " + listener);
    }

    /**
     * Any earlier proxy is disposed first. Subscribing here happens only when listeners are
     * already registered; otherwise setTrackListener subscribes later.
     */
    public void load(CpDevice device) {
        Log.i(TAG, "Loading");
        if (proxy != null) {
            Log.w(TAG, "Already loaded");
            unload();
        }
        try {
            this.proxy = new CpProxyAvOpenhomeOrgProduct1(device);
            this.updateSourcesXml();
            this.proxy.setPropertyChanged(propertyListener);
            this.setSubscribed(!this.sourceListeners.isEmpty());
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public void selectPreviousSource() {
        // Targets the last index: with sourceCount 4 it selects index 3, and with sourceCount
        // still 0, before any change notification, it sends -1.
        Log.i(TAG, "setSourceUsbAudio: setting sourceIndex to " + (this.sourceCount-1));
        setPosition(this.sourceCount-1);
    }


    public void unload() {
        Log.i(TAG, "Unloading" + owner.getBaseUrl());
        // The local copy keeps the reference for dispose after the field has been set to null.
        CpProxyAvOpenhomeOrgProduct1 proxy = this.proxy;
        if (proxy != null) {
            this.setSubscribed(false);
            // Waiting before clearing the field lets callbacks still in flight use the proxy.
            pending.waitUntilIdle();
            this.proxy = null;
            // A listener set during the wait may have subscribed again; the flag ends false.
            this.setSubscribed(false);
            proxy.dispose();
            Log.i(TAG, "Unloaded " + owner.getBaseUrl());
        }
    }

    @Override
    public String getTitle() {
        // The raw source list XML, or null before it has been read.
        return sourcesXml;
    }

    @Override
    public long getDuration() {
        // The selected source index, 0 until the first read completes.
        return sourceIndex;
    }

    @Override
    public String getAlbum() {
        return sourceType;
    }

    @Override
    public String getUri() {
        return sourceName;
    }
}
