/*
 * Drives a renderer's radio service: play, pause and stop, channel selection through SetChannel
 * with DIDL-Lite metadata, preset commands carried in that metadata, and reading the preset id
 * list and its channels. load creates the Radio proxy, registers listeners for transport-state and
 * id-array changes and subscribes. Those listeners refresh transportState and presetIds
 * asynchronously, then notify the TransportListener or PlaybackListener set by the caller. Every
 * asynchronous action raises the shared ActionCounter before its begin call and lowers it once, in
 * a finally block of its callback or in the catch when the begin call throws, and unload waits on
 * that counter before disposing. playSource, seekTo and stopPlayback act only when the proxy was
 * built enabled.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.utils.XmlEscaper;

import java.util.ArrayList;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgRadio1;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgRadio1.IdArray;

public class RadioProxy implements TransportControl, PlaybackControl {

    static final String TAG = "PrxRadio";

    private RendererDevice owner = null;
    private CpProxyAvOpenhomeOrgRadio1 proxy = null;
    private PlaybackListener presetListener = null;
    /**
     * Null until the first id array is read; replaced as a whole under this object's lock and
     * iterated under the same lock.
     */
    private ArrayList<Integer> presetIds = null;

  // Used for the count and cleanup
    private ActionCounter pending = new ActionCounter(TAG);

    /**
     * Declares the default DIDL-Lite namespace plus dc for the title and upnp for the class and
     * album art elements.
     */
    private static final String DIDL_HEADER = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"" +
            " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"" +
            " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";
    private static final String DIDL_FOOTER = "</DIDL-Lite>";

    private TransportListener playerListener = null;
    /**
     * Holds the device's reported state after each read, or a Transitioning_ value set locally by
     * play or pause until the next read replaces it.
     */
    private String transportState = "NO_MEDIA_PRESENT";
    /**
     * Fixed at construction; gates playSource, seekTo and stopPlayback and is what isPlaying and
     * supportsPresets return.
     */
    private boolean enabled = false;


    public RadioProxy(RendererDevice owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    /**
     * Sets the id at index to uri and starts playback on success. Only errors with code below 10
     * get a second attempt, and that attempt passes retry as false, so at most one retry is made;
     * the retry's own success path calls play.
     */
    private void setPresetIdWithRetry(final int index, final String uri, final boolean retry) {
        try {
            pending.increment();
            proxy.beginSetId(index, uri, new ICpProxyListener() {
                        @Override
                        public void callbackAsyncComplete(long l) {
                            try {
                                proxy.endSetId(l);
                                RadioProxy.this.play();
                            } catch (ProxyError e) {
                                logError(e, "playId");
                                if (retry) {
                                    if (e.getErrorCode() < 10) {
                                        setPresetIdWithRetry(index, uri, false);
                                        // The retry calls play() if it succeeds.
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, e);
                            } finally {
                                // The retry, when made, takes its own increment before this
                                // decrement, so the count never drops to zero between the two
                                // attempts.
                                pending.decrement();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            pending.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Decodes the array as 4-byte big-endian integers: bytes 00 00 01 02 give 258. Bytes beyond a
     * multiple of four are ignored, so a 10-byte array yields 2 ids. The new list is assigned
     * before it is filled, so readers must hold the same lock to avoid seeing it partly built.
     */
    private synchronized void updatePresetIds(IdArray idArray) {
        byte[] array = idArray.getArray();
        int count = array.length / 4;
        presetIds = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++) {
            // Masking each byte with 0xff stops sign extension: byte 0x80 would otherwise become
            // -128 and set all the high bits.
            presetIds.add(
                    (array[i * 4] & 0xff) << 24 | (array[i * 4 + 1] & 0xff) << 16 | (array[i * 4 + 2] & 0xff) << 8 | (array[i * 4 + 3] & 0xff)
            );
        }
    }

    private void logError(ProxyError e, String preamble) {
        if (preamble == null) {
            preamble = "";
        }
        Log.w(TAG, preamble + ": " + e.getMessage());
        e.printStackTrace();
    }


    /**
     * A change notification triggers a fresh asynchronous read of the state.
     */
    private IPropertyChangeListener transportStateListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            updateTransportState();
        }
    };

    private IPropertyChangeListener idArrayListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            updatePresetIdArray();
        }
    };

    /**
     * Errors with code below 10 get one more attempt with retry false, so each call sends at most
     * two Pause requests.
     */
    private void sendPause(final boolean retry) {
        try {
            pending.increment();
            proxy.beginPause(new ICpProxyListener() {
                        @Override
                        public void callbackAsyncComplete(long l) {
                            try {
                                proxy.endPause(l);
                            } catch (ProxyError e) {
                                logError(e, "pause");
                                if (retry) {
                                    if (e.getErrorCode() < 10) {
                                        sendPause(false);
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, e);
                            } finally {
                                pending.decrement();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            pending.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Same single-retry rule as sendPause, applied to Play.
     */
    private void sendPlay(final boolean retry) {
        try {
            pending.increment();
            proxy.beginPlay(new ICpProxyListener() {
                        @Override
                        public void callbackAsyncComplete(long l) {
                            try {
                                proxy.endPlay(l);
                            } catch (ProxyError e) {
                                logError(e, "play");
                                if (retry) {
                                    if (e.getErrorCode() < 10) {
                                        sendPlay(false);
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, e);
                            } finally {
                                pending.decrement();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            pending.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Same single-retry rule as sendPause, applied to Stop.
     */
    private void sendStop(final boolean retry) {
        try {
            pending.increment();
            proxy.beginStop(new ICpProxyListener() {
                        @Override
                        public void callbackAsyncComplete(long l) {
                            try {
                                proxy.endStop(l);
                            } catch (ProxyError e) {
                                logError(e, "stop");
                                if (retry) {
                                    if (e.getErrorCode() < 10) {
                                        sendStop(false);
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, e);
                            } finally {
                                pending.decrement();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            pending.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * A null array leaves presetIds unchanged and does not notify the PlaybackListener.
     */
    private void updatePresetIdArray() {
        try {
            pending.increment();

            proxy.beginIdArray(new ICpProxyListener() {
                        @Override
                        public void callbackAsyncComplete(long l) {
                            try {
                                IdArray array = proxy.endIdArray(l);
                                if (array != null) {
                                    updatePresetIds(array);
                                    Log.i(TAG, "#idArray: " + presetIds.size());
                                    if (presetListener != null) {
                                        presetListener.onPlaybackChanged();
                                    }
                                }
                            } catch (ProxyError e) {
                                logError(e, "updatePresets");
                            } catch (Exception e) {
                                Log.w(TAG, e);
                            } finally {
                                pending.decrement();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            pending.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * The stored value replaces any Transitioning_ value set locally; the TransportListener is
     * told after the field is updated.
     */
    private void updateTransportState() {
        try {
            pending.increment();
            proxy.beginTransportState(new ICpProxyListener() {
                        @Override
                        public void callbackAsyncComplete(long l) {
                            try {
                                transportState = proxy.endTransportState(l);
                                if (playerListener != null) {
                                    playerListener.onTransportChanged();
                                }
                            } catch (ProxyError e) {
                                logError(e, "updateTransportState");
                            } catch (Exception e) {
                                Log.w(TAG, e);
                            } finally {
                                pending.decrement();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            pending.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Creates DIDL-formed metadata for radio.
     *
     * @param id present for Channel
     * @param title may be null for command
     * @param uri may be null for command
     * @param artUri may be null
     * @param description may be null for command
     * @return DIDL data
     */
    public String buildDidlMetadata(String id, String title, String uri, String artUri, String description) {

        StringBuilder meta = new StringBuilder();
        // Null uri, title and id become empty strings, so the item, title and res elements are
        // always written; a command item, for instance, has an empty title and an empty res.
        if (uri == null) {
            uri = "";
        }
        if (title == null) {
            title = "";
        }
        if (id == null) {
            id = "";
        }
        meta.append(DIDL_HEADER);
        meta.append("<item id=\"");
        meta.append(XmlEscaper.escape(id));
        meta.append("\">");
        meta.append("<dc:title>");
        meta.append(XmlEscaper.escape(title));
        meta.append("</dc:title>");
        meta.append("<res");
        // description is read as a whole number and multiplied by 1000: "128" gives
        // bitrate="128000". A non-numeric value such as "abc" drops the attribute silently, and
        // with int arithmetic any value above 2147483 wraps.
        if (description != null) {
            try {
                int bitrate = Integer.valueOf(description) * 1000;
                meta.append(" bitrate=\"" + bitrate + "\"");
            } catch (Exception e) {
            }
        }
        meta.append(">");
        // The uri, like the id, title and art URI, is escaped before it goes into the element
        // text.
        meta.append(XmlEscaper.escape(uri));
        meta.append("</res>");
        meta.append("<upnp:class>");
        meta.append("object.item.audioItem");
        meta.append("</upnp:class>");
        // The album art element is written only for a non-null, non-empty artUri.
        if (artUri != null && !artUri.isEmpty()) {
            meta.append("<upnp:albumArtURI>");
            meta.append(XmlEscaper.escape(artUri));
            meta.append("</upnp:albumArtURI>");
        }
        meta.append("</item>");
        meta.append(DIDL_FOOTER);
        return meta.toString();
    }

    /**
     * Any earlier proxy is unloaded first; both change listeners are set before subscribe is
     * called, so they are in place when the subscription starts.
     */
    public void load(CpDevice device) {
        Log.i(TAG, "Loading");
        if (proxy != null) {
            Log.w(TAG, "Already loaded");
            unload();
        }
        try {
            proxy = new CpProxyAvOpenhomeOrgRadio1(device);
            proxy.setPropertyTransportStateChanged(transportStateListener);
            proxy.setPropertyIdArrayChanged(idArrayListener);
            proxy.subscribe();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void playSource(String uri, String id, String name, String bitrate) {
        if (enabled) {
            try {
                // The item id is "+preset"; the id argument becomes the title, name becomes the
                // album art URI, and bitrate becomes the description that feeds the bitrate
                // attribute.
                String meta = this.buildDidlMetadata("+preset", id, uri, name, bitrate);

                pending.increment();
                proxy.beginSetChannel(uri, meta, new ICpProxyListener() {
                            @Override
                            public void callbackAsyncComplete(long l) {
                                try {
                                    proxy.endSetChannel(l);
                                } catch (ProxyError e) {
                                    logError(e, "addPreset");
                                } catch (Exception e) {
                                    Log.w(TAG, e);
                                } finally {
                                    pending.decrement();
                                }
                            }
                        }
                );
            } catch (Exception e) {
                pending.decrement();
                Log.w(TAG, e);
            }
        }
    }

    @Override
    public void seekTo(int index) {
        if (enabled) {
            try {
                // The command rides in the item id, e.g. index 3 gives "-preset=3", and goes out
                // with an empty uri.
                String meta = this.buildCommandMetadata("-preset=" + index);

                pending.increment();
                proxy.beginSetChannel("", meta, new ICpProxyListener() {
                            @Override
                            public void callbackAsyncComplete(long l) {
                                try {
                                    proxy.endSetChannel(l);
                                } catch (ProxyError e) {
                                    logError(e, "deletePreset");
                                } catch (Exception e) {
                                    Log.w(TAG, e);
                                } finally {
                                    pending.decrement();
                                }
                            }
                        }
                );
            } catch (Exception e) {
                pending.decrement();
                Log.w(TAG, e);
            }
        }
    }

    @Override
    public void stopPlayback() {
        if (enabled) {
            try {
                // The same command form, with index -1.
                String meta = this.buildCommandMetadata("-preset=-1");

                pending.increment();
                proxy.beginSetChannel("", meta, new ICpProxyListener() {
                            @Override
                            public void callbackAsyncComplete(long l) {
                                try {
                                    proxy.endSetChannel(l);
                                } catch (ProxyError e) {
                                    logError(e, "deletePresets");
                                } catch (Exception e) {
                                    Log.w(TAG, e);
                                } finally {
                                    pending.decrement();
                                }
                            }
                        }
                );
            } catch (Exception e) {
                pending.decrement();
                Log.w(TAG, e);
            }
        }
    }

    public void playChannel(String uri, String id, String name, String bitrate) {
        try {
            // Not gated by enabled, unlike playSource; id fills both the item id and the title,
            // and playback starts once SetChannel succeeds.
            String meta = this.buildDidlMetadata(id, id, uri, name, bitrate);

            pending.increment();
            proxy.beginSetChannel(uri, meta, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        proxy.endSetChannel(l);
                        RadioProxy.this.play();
                    } catch (ProxyError e) {
                        logError(e, "playChannel");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    } finally {
                        pending.decrement();
                    }
                }
                }
            );
        } catch (Exception e) {
            pending.decrement();
            Log.w(TAG, e);
        }
    }

    public void unload() {
        CpProxyAvOpenhomeOrgRadio1 proxy = this.proxy;
        if (proxy != null) {
            // Waits for running actions to finish before the reference is cleared and the proxy
            // disposed.
            pending.waitUntilIdle();
            this.proxy = null;
            proxy.dispose();
        }
    }

    /**
     * Get the stored preset metadata.
     */
    @Override
    public String getCurrentUri() {
        // When no id array has arrived yet it is read synchronously; if that still yields nothing,
        // null is returned and no ReadList is sent.
        if (presetIds == null) {
            try {
                // Synchronous calls also hold the counter, so unload waits for them too.
                pending.increment();
                IdArray idArray = proxy.syncIdArray();
                if (idArray != null) {
                    updatePresetIds(idArray);
                    Log.i(TAG, "#idArray: " + presetIds.size());
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                pending.decrement();
            }
            if (presetIds == null) {
                return null;
            }
        }
        // Ids are joined with a trailing space: ids 5 and 9 give "5 9 ".
        StringBuilder idListBuilder = new StringBuilder();
        synchronized (this) {
            for (int v : presetIds) {
                idListBuilder.append(v);
                idListBuilder.append(' ');
            }
        }
        String idList = idListBuilder.toString();

        Log.i(TAG, "Preset idArray: " + idList);


        String channels = null;
        try {
            pending.increment();
            channels = proxy.syncReadList(idList);
        } catch (ProxyError e) {
            logError(e, "getAllPresets");
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            pending.decrement();
        }
        // The device's channel data for those ids, or null when the read failed.
        return channels;
    }

    @Override
    public void pause() {
        // Set before the request so getStatus reflects the change at once; the next
        // transport-state read overwrites it.
        transportState = "Transitioning_to_pause";
        sendPause(true);
    }

    @Override
    public void play() {
        transportState = "Transitioning_to_play";
        sendPlay(true);
    }

    @Override
    public void setShuffle(boolean random) {

    }

    @Override
    public void setRepeat(boolean repeat) {

    }

    @Override
    public boolean isShuffle() {
        return false;
    }

    @Override
    public void next() {

    }

    @Override
    public boolean isPlaying2() {
        return false;
    }

    @Override
    public void previous() {

    }

    @Override
    public boolean isAutoAdvance() {
        return false;
    }

    @Override
    public void seek(long progress) {

    }

    @Override
    public void stop() {
        // Unlike play and pause, this leaves transportState as it is until the device reports the
        // change.
        sendStop(true);
    }

    @Override
    public boolean isStopped() {
        return false;
    }

    @Override
    public void selectIndex(int position) {

    }

    @Override
    public void reload() {

    }

    @Override
    public void refresh() {
        // Only the transport state is re-read; presetIds changes through id-array notifications or
        // in getCurrentUri.
        updateTransportState();
    }

    private String buildCommandMetadata(String command) {
        // The command goes in the item id; title and res are empty, with no bitrate or album art.
        return this.buildDidlMetadata(command, null, null, null, null);
    }

    /** The preset actions (add, delete) act only on a proxy made enabled. */
    public boolean supportsPresets() {
        return enabled;
    }

    public void setPreset(int index, String targetUri) {
        // Not gated by enabled; on success the device is also told to play.
        setPresetIdWithRetry(index, targetUri, true);
    }

    @Override
    public String getStatus() {
        return transportState;
    }

    @Override
    public boolean isPlaying() {
        // Returns the enabled flag fixed at construction, not anything derived from
        // transportState.
        return enabled;
    }

    @Override
    public void setTransportListener(TransportListener listener) {
        // Replaces any earlier listener, since only one is kept; null stops transport
        // notifications.
        playerListener = listener;
    }

    @Override
    public void setPlaybackListener(PlaybackListener listener) {
        // Replaces any earlier listener; null stops notifications after id array reads.
        presetListener = listener;
    }

    @Override
    public void setAutoAdvance(boolean autoAdvance) {

    }
}
