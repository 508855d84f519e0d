/*
 * Wraps the OpenHome playlist service proxy for one renderer, turning its begin/end action pairs
 * into calls that return at once, and caches the device's track IDs, current ID, transport state,
 * shuffle and repeat in fields. load builds and subscribes the proxy and registers five property
 * listeners; each change starts a fresh read whose callback stores the value and notifies the
 * playlist or transport listener. Each action sent to the service increments requestGuard before
 * it starts and decrements it when it finishes or fails, so unload can wait for outstanding
 * callbacks before disposing the proxy. Inserting several tracks runs in an AsyncTask that chains
 * blocking inserts by the IDs they return.
 */
package com.torlemex.musicbox.proxies;

import android.os.AsyncTask;
import android.util.Log;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgPlaylist1;

/**
 * Control Point Proxy for the AvOpenhomeOrgPlaylist:1 service.
 */
public class PlaylistProxy2 implements TransportControl, PlaylistProxy {
    /**
     * Used as the log tag and as the name given to the request counter.
     */
    static final String TAG = "PrxPlayList";
    private RendererDevice renderer = null;
    private CpProxyAvOpenhomeOrgPlaylist1 playlistService = null;
    private PlaylistListener trackListener = null;
    private TransportListener stateListener = null;
    /**
     * Always replaced as a whole by setTrackIds and never edited in place; readers copy it, so a
     * reader never sees a list that is half rebuilt.
     */
    private CopyOnWriteArrayList<Integer> trackIds = new CopyOnWriteArrayList<Integer>();
    /**
     * Holds the initial value until the first device read; play, pause and stop overwrite it
     * before the device confirms, and updateTransportState later replaces it with the device's
     * value.
     */
    private String transportState = "NO_MEDIA_PRESENT";
    /**
     * Stays 0 until the first Id read completes.
     */
    private long currentId = 0;
    private boolean shuffle = false;
    private boolean repeat = false;
    /**
     * Counts requests still in flight; unload relies on it returning to idle before it disposes
     * the proxy.
     */
    private ActionCounter requestGuard = new ActionCounter(TAG);
    /**
     * The five listeners are registered in load, and each one reacts to a property change by
     * re-reading that property from the device instead of using a value passed to it.
     */
    private IPropertyChangeListener idArrayListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            updateTrackList();
        }
    };
    private IPropertyChangeListener transportStateListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            updateTransportState();
        }
    };
    private IPropertyChangeListener idListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            updateCurrentId();
        }
    };
    private IPropertyChangeListener shuffleListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            updateShuffle();
        }
    };
    private IPropertyChangeListener repeatListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            updateRepeat();
        }
    };

    /**
     * Constructor.
     *
     * @param device the device to use
     */
    public PlaylistProxy2(RendererDevice device) {
        // Only stores the device; no proxy exists until load. A call made before load hits a null
        // playlistService inside its try block, and the catch logs it and decrements the counter
        // again.
        renderer = device;
    }

    // Decodes the big-endian 32-bit track IDs packed in the byte array.
    private void setTrackIds(byte[] trackIds) {
        ArrayList<Integer> arrayList;
        // Each ID takes four bytes and any remainder is dropped, so a 9-byte array gives 2 IDs.
        int count = trackIds.length / 4;
        arrayList = new ArrayList<Integer>(count);
        for (int i = 0; i < count; ++i) {
            // For the bytes 00 00 01 02 the steps give 0, then 0, then 1, then (1 << 8) | 2 = 258.
            int id = (trackIds[i * 4] & 0xFF);
            id = (id << 8) | (trackIds[i * 4 + 1] & 0xFF);
            id = (id << 8) | (trackIds[i * 4 + 2] & 0xFF);
            // A first byte of 0x80 or more shifts into the sign bit, so FF FF FF FF decodes to -1.
            id = (id << 8) | (trackIds[i * 4 + 3] & 0xFF);
            arrayList.add(id);
        }
        // A new list is built and the reference swapped, so a reader still iterating the old list
        // is unaffected.
        this.trackIds = new CopyOnWriteArrayList<Integer>(arrayList);
    }

    /**
     * A null method name becomes an empty prefix; the message is logged as a warning and the stack
     * trace printed.
     */
    private void logError(ProxyError e, String method) {
        if (method == null) method = "";
        Log.w(TAG, method + ": " + e.getMessage());
        e.printStackTrace();
    }

    /**
     * The counter goes up before begin and comes down either in the callback after end, or in the
     * outer catch when begin itself throws.
     */
    private void pauseWithRetry(final boolean retry) {
        try {
            requestGuard.increment();
            playlistService.beginPause(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        playlistService.endPause(l);
                    } catch (ProxyError e) {
                        logError(e, "pause");
                        // A ProxyError code below 10 earns one more attempt, sent with retry false
                        // so it cannot repeat again. The retry increments the counter before this
                        // callback decrements, so the count never reaches zero between the two
                        // attempts.
                        if (retry && e.getErrorCode() < 10)
                            pauseWithRetry(false);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Same request and retry pattern as pauseWithRetry, for Play.
     */
    private void playWithRetry(final boolean retry) {
        try {
            requestGuard.increment();
            playlistService.beginPlay(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        playlistService.endPlay(l);
                    } catch (ProxyError e) {
                        logError(e, "play");
                        if (retry && e.getErrorCode() < 10)
                            playWithRetry(false);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * The id is captured so that the single retry sends the same target again.
     */
    private void seekIdWithRetry(final long id, final boolean retry) {
        try {
            requestGuard.increment();
            playlistService.beginSeekId(id, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        playlistService.endSeekId(l);
                    } catch (ProxyError e) {
                        logError(e, "seekId");
                        if (retry && e.getErrorCode() < 10)
                            seekIdWithRetry(id, false);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });

        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Same request and retry pattern as pauseWithRetry, for Stop.
     */
    private void stopWithRetry(final boolean retry) {
        try {
            requestGuard.increment();
            playlistService.beginStop(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        playlistService.endStop(l);
                    } catch (ProxyError e) {
                        logError(e, "stop");
                        if (retry && e.getErrorCode() < 10)
                            stopWithRetry(false);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Reads the current track ID asynchronously and notifies the playlist listener, not the
     * transport listener, once it is stored.
     */
    private void updateCurrentId() {
        try {
            Log.v(TAG, "updateCurrentId");
            requestGuard.increment();
            playlistService.beginId(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        currentId = playlistService.endId(l);
                        if (trackListener != null) trackListener.onUpdate();
                    } catch (ProxyError e) {
                        logError(e, "updateCurrentTrack");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Reads Repeat from the device and notifies the transport listener; this replaces any value
     * setRepeat stored early.
     */
    private void updateRepeat() {
        try {
            requestGuard.increment();
            playlistService.beginRepeat(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        repeat = playlistService.endRepeat(l);
                        if (stateListener != null) stateListener.onTransportChanged();
                    } catch (ProxyError e) {
                        logError(e, "updateRepeat");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Reads Shuffle from the device and notifies the transport listener; this replaces any value
     * setShuffle stored early.
     */
    private void updateShuffle() {
        try {
            requestGuard.increment();
            playlistService.beginShuffle(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        shuffle = playlistService.endShuffle(l);
                        if (stateListener != null) stateListener.onTransportChanged();
                    } catch (ProxyError e) {
                        logError(e, "updateShuffle");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Works in two steps: the proxy's cached IdArray property is decoded at once and the listener
     * told, then an IdArray action refreshes it from the device. One change can therefore notify
     * the playlist listener twice.
     */
    private void updateTrackList() {
        Log.v(TAG, "updateTrackList");
        try {
            requestGuard.increment();
            setTrackIds(playlistService.getPropertyIdArray());
        } catch (ProxyError e) {
            logError(e, "updateTrackList");
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // Reached after success or after either catch, so the synchronous step always rebalances
        // its increment.
        requestGuard.decrement();
        if (trackListener != null) trackListener.onUpdate();
        try {
            requestGuard.increment();
            playlistService.beginIdArray(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        CpProxyAvOpenhomeOrgPlaylist1.IdArray idArray = playlistService.endIdArray(l);
                        // A null result keeps the list taken from the property value.
                        if (idArray != null) {
                            setTrackIds(idArray);
                            if (trackListener != null) trackListener.onUpdate();
                        }
                    } catch (ProxyError e) {
                        logError(e, "updateTrackList");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Replaces the value play, pause or stop set early with what the device reports.
     */
    private void updateTransportState() {
        try {
            requestGuard.increment();
            playlistService.beginTransportState(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        transportState = playlistService.endTransportState(l);
                        if (stateListener != null) stateListener.onTransportChanged();
                    } catch (ProxyError e) {
                        logError(e, "updateTransportState");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Blocks until the device answers and returns the new track's ID. The -1 start value is
     * returned when the call throws, and any negative result is logged with the queue-full
     * message.
     */
    private long syncInsertTrack(long posId, String uri, String metaData) {
        long newId = -1;
        try {
            requestGuard.increment();
            newId = playlistService.syncInsert(posId, uri, metaData);
        } catch (Exception e) {
            Log.w(TAG, "Insert: " + e);
        }
        requestGuard.decrement();
        if (newId < 0)
            Log.i(TAG, "Play queue full");
        return newId;
    }

    /**
     * Load the service.
     *
     * @param device the device to load
     */
    public void load(CpDevice device) {
        Log.i(TAG, "Loading");
        // A second load logs a warning and unloads the old proxy. It then builds and subscribes a
        // new proxy in place of the old one.
        if (playlistService != null) {
            Log.w(TAG, "Already loaded");
            unload();
        }
        try {
            // The listeners are set before subscribe so that they are in place when property
            // changes start to arrive.
            playlistService = new CpProxyAvOpenhomeOrgPlaylist1(device);
            playlistService.setPropertyIdArrayChanged(idArrayListener);
            playlistService.setPropertyTransportStateChanged(transportStateListener);
            playlistService.setPropertyIdChanged(idListener);
            playlistService.setPropertyShuffleChanged(shuffleListener);
            playlistService.setPropertyRepeatChanged(repeatListener);
            playlistService.subscribe();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Unload the service.
     */
    public void unload() {
        // The local copy lets dispose act on the proxy after the field has been cleared.
        CpProxyAvOpenhomeOrgPlaylist1 _proxy = playlistService;
        if (_proxy != null) {
            // Wait for every outstanding request to finish before disposing, because callbacks
            // still call end methods on the proxy. The field is cleared only then, so any later
            // call throws, is caught, and rebalances its own count.
            requestGuard.waitUntilIdle();
            playlistService = null;
            _proxy.dispose();
        }
    }

    /**
     * Set the service shuffle state
     *
     * @param shuffle true to shuffle
     */
    @Override
    public void setShuffle(boolean shuffle) {
        try {
            // The field is set before the device confirms; the Shuffle property change later
            // re-reads the device's value through updateShuffle.
            this.shuffle = shuffle;
            requestGuard.increment();
            playlistService.beginSetShuffle(shuffle, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        playlistService.endSetShuffle(l);
                    } catch (ProxyError e) {
                        logError(e, "setShuffle");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Get the IDs of the tracks in the playlist.
     *
     * @param force true to fetch the IDs from the service first
     * @return the array of track IDs
     */
    @Override
    public ArrayList<Integer> getTrackIds(boolean force) {
        // With force, blocks on a synchronous IdArray read. A ProxyError code below 10 gets one
        // more read inside the same counted span. A null result keeps the cached list.
        if (force) {
            CpProxyAvOpenhomeOrgPlaylist1.IdArray idArray = null;
            try {
                requestGuard.increment();
                idArray = playlistService.syncIdArray();
            } catch (ProxyError e) {
                logError(e, "getTrackIds");
                if (e.getErrorCode() < 10) {
                    try {
                        idArray = playlistService.syncIdArray();
                    } catch (Exception e2) {
                        Log.w(TAG, e2);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            requestGuard.decrement();
            if (idArray != null)
                setTrackIds(idArray);
        }
        if (trackIds == null) return null;
        // Returns a copy, so the caller may change it without touching the shared list.
        return new ArrayList<Integer>(trackIds);
    }

    /**
     * Set the service repeat state
     *
     * @param repeat true to repeat
     */
    @Override
    public void setRepeat(boolean repeat) {
        try {
            // Set early like shuffle; the Repeat property change brings the device's value back
            // through updateRepeat.
            this.repeat = repeat;
            requestGuard.increment();
            playlistService.beginSetRepeat(repeat, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        playlistService.endSetRepeat(l);
                    } catch (ProxyError e) {
                        logError(e, "setRepeat");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Runs the blocking inserts on AsyncTask's background thread, so the caller of setTracks is
     * not held up.
     */
    private class InsertTracksTask extends AsyncTask<Void, Void, Void> {

        int posId;
        ArrayList<String> uris;
        ArrayList<String> metadatas;
        boolean notifyOnInsert;

        public InsertTracksTask(int posId, ArrayList<String> uris, ArrayList<String> metadatas, boolean notifyOnInsert) {
            this.posId = posId;
            this.uris = uris;
            this.metadatas = metadatas;
            this.notifyOnInsert = notifyOnInsert;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Null, empty or uneven input inserts nothing: for example, 3 URIs with 2 metadata
                // entries return at once.
                if (uris == null || metadatas == null || uris.size() <= 0 || uris.size() != metadatas.size()) {
                    return null;
                }
                // -1 means append. It is replaced by the last ID the device holds now, for example
                // [5, 9, 12] gives 12, or by 0 when the list is empty.
                if (posId == -1) {
                    ArrayList<Integer> ids = getTrackIds(true);
                    // The forced read blocks, which is allowed here because doInBackground runs
                    // off the caller's thread.
                    posId = (ids.isEmpty() ? 0 : ids.get(ids.size() - 1));
                }
                // When the first insert returns a negative ID, nothing more is inserted and no
                // seek is made.
                long nextId = syncInsertTrack(posId, uris.get(0), metadatas.get(0));
                if (nextId >= 0) {
                    // Only the first inserted track is sought to, before the rest are added.
                    if (notifyOnInsert)
                        seek(nextId);
                    int i = 1;
                    // Each track is inserted after the previously inserted one.
                    while (i < uris.size() && nextId >= 0) {
                        // The loop stops at the first negative ID: if the second of three inserts
                        // fails, the third is not tried.
                        nextId = syncInsertTrack(nextId, uris.get(i), metadatas.get(i));
                        i++;
                    }
                }
            } catch (ProxyError e) {
                logError(e, "insertTrackList");
            } catch (Exception e) {
                Log.w(TAG, e);
            }

            return null;
        }
    }

    /**
     * Insert tracks into the playlist after the given track or at the end if no track is given.
     *
     * @param posId  the ID of the track to insert after, -1 for the end of the playlist
     * @param uris   the list of track URIs to insert
     * @param metaDatas the list of metaData to insert
     * @param notifyOnInsert true to seek to the first inserted track
     */
    @Override
    public void setTracks(int posId, ArrayList<String> uris, ArrayList<String> metaDatas, boolean notifyOnInsert) {
        // Returns as soon as the task is queued; the playlist changes later, when the task runs.
        new InsertTracksTask(posId, uris, metaDatas, notifyOnInsert).execute();
    }

    @Override
    public void setAutoAdvance(boolean autoAdvance) {
        // no-op
    }

    /**
     * Seek to an absolute position, in seconds, in the current track.
     *
     * @param index the position in seconds
     */
    @Override
    public void selectIndex(int index) {
        // The index is sent as an absolute position in seconds within the current track.
        try {
            requestGuard.increment();
            playlistService.beginSeekSecondAbsolute(index, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        playlistService.endSeekSecondAbsolute(l);
                    } catch (ProxyError e) {
                        logError(e, "seekTo");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Insert a track into the playlist after the given track or at the end if no track is given.
     *
     * @param posId  the ID of the track to insert after, -1 for the end of the playlist
     * @param uri    the track URI to insert
     * @param meta   the metadata to insert
     * @param notifyOnInsert   true to seek to the inserted track
     */
    @Override
    public void addTrack(int posId, String uri, String meta, final Boolean notifyOnInsert) {
        // -1 goes through setTracks, whose task resolves it against the device's list.
        if (posId == -1) {
            // Boolean.TRUE.equals turns a null flag into false for the task.
            setTracks(posId, new ArrayList<String>(Arrays.asList(uri)), new ArrayList<String>(Arrays.asList(meta)), Boolean.TRUE.equals(notifyOnInsert));
            return;
        }
        // Widened to long for the insert action, which takes a track ID.
        final long afterId = posId;
        Log.d(TAG, "insertTrack: posId " + posId + ", " + Long.toString(afterId));
        try {
            requestGuard.increment();
            playlistService.beginInsert(afterId, uri, meta, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        // The device assigns this ID to the new track, and it is the one sought to
                        // when the flag is set.
                        long newId = playlistService.endInsert(l);
                        if (notifyOnInsert)
                            seek(newId);
                    } catch (ProxyError e) {
                        logError(e, "insertTrack");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Sends Next once, with no retry; a track change arrives later through the Id listener.
     */
    @Override
    public void next() {
        try {
            requestGuard.increment();
            playlistService.beginNext(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        playlistService.endNext(l);
                    } catch (ProxyError e) {
                        logError(e, "next");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    @Override
    public void pause() {
        // Set before the request so getStatus reflects it at once; a later TransportState change
        // overwrites it.
        transportState = "PAUSED";
        pauseWithRetry(true);
    }

    @Override
    public void play() {
        transportState = "PLAYING";
        playWithRetry(true);
    }

    @Override
    public void reload() {
        // no-op
    }

    /**
     * Sends Previous once, with no retry, in the same counted pattern as next.
     */
    @Override
    public void previous() {
        try {
            requestGuard.increment();
            playlistService.beginPrevious(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        playlistService.endPrevious(l);
                    } catch (ProxyError e) {
                        logError(e, "previous");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    @Override
    public void stop() {
        // Set early in the same way as in pause and play.
        transportState = "STOPPED";
        stopWithRetry(true);
    }

    /**
     * Re-reads only the transport state; the track list, shuffle and repeat are left as cached.
     */
    @Override
    public void refresh() {
        updateTransportState();
    }

    @Override
    public String getName() {
        if (trackIds == null)
            return null;
        // A copy of the cached IDs is passed, so getName makes a blocking ReadList request to the
        // device.
        return getTrackInfo(new ArrayList<Integer>(trackIds));
    }

    /**
     * Get the properties of tracks in the playlist service.
     *
     * @param ids IDs of the tracks to fetch
     * @return the track list read from the service
     */
    @Override
    public String getTrackInfo(ArrayList<Integer> ids) {
        if (ids == null) return null;
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            // IDs are joined with a space after each one, so [3, 7] becomes "3 7 "; an empty list
            // sends an empty string.
            sb.append(id).append(' ');
        }
        String tracks = sb.toString();
        String trackInfo = null;
        try {
            requestGuard.increment();
            trackInfo = playlistService.syncReadList(tracks);
        } catch (ProxyError e) {
            logError(e, "getTracks");
            // As in getTrackIds, a code below 10 gets one more read before the counter is
            // released.
            if (e.getErrorCode() < 10) {
                try {
                    trackInfo = playlistService.syncReadList(tracks);
                } catch (Exception e2) {
                    Log.w(TAG, e2);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        requestGuard.decrement();
        return trackInfo;
    }

    /**
     * Delete the track within the playlist with a specific ID
     *
     * @param id the ID of the item to delete
     */
    @Override
    public void playTrack(int id) {
        try {
            requestGuard.increment();
            // trackIds is not edited here; it changes only when the IdArray listener or a forced
            // getTrackIds runs.
            playlistService.beginDeleteId(id, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        playlistService.endDeleteId(l);
                    } catch (ProxyError e) {
                        logError(e, "deleteId");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    /**
     * Delete all tracks from the playlist service.
     */
    @Override
    public void deleteAll() {
        try {
            requestGuard.increment();
            // As with a single delete, the cached list is left alone until the IdArray listener
            // fires.
            playlistService.beginDeleteAll(new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long l) {
                    try {
                        playlistService.endDeleteAll(l);
                    } catch (ProxyError e) {
                        logError(e, "deleteAll");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    requestGuard.decrement();
                }
            });
        } catch (Exception e) {
            requestGuard.decrement();
            Log.w(TAG, e);
        }
    }

    private void setTrackIds(CpProxyAvOpenhomeOrgPlaylist1.IdArray idArray) {
        // Unwraps the proxy's array type into its raw bytes for decoding.
        setTrackIds(idArray.getArray());
    }

    @Override
    public boolean isShuffle() {
        return false;
    }

    /**
     * Get the transport state of the playlist.
     *
     * @return the transport state
     */
    @Override
    public String getStatus() {
        // Holds either a value set early by a control call or the last state read from the device.
        return transportState;
    }

    /**
     * Set the listener notified of transport state, shuffle and repeat changes.
     *
     * @param listener the listener to notify
     */
    @Override
    public void setTransportListener(TransportListener listener) {
        // Holds a single listener; setting a new one replaces the old, and null stops transport
        // notifications.
        stateListener = listener;
    }

    /**
     * Get the ID of the current track.
     *
     * @return the current track ID
     */
    @Override
    public long getUpdateId() {
        // Returns the cached current track ID, which is 0 before the first read.
        return currentId;
    }

    @Override
    public boolean isStopped() {
        return false;
    }

    /**
     * Get the shuffle state.
     *
     * @return true when shuffling
     */
    @Override
    public boolean isPlaying2() {
        return shuffle;
    }

    @Override
    public void setPlaylistListener(PlaylistListener listener) {
        // A single listener, told about both track list and current ID updates.
        trackListener = listener;
    }

    /**
     * Get the repeat state.
     *
     * @return true when repeating
     */
    @Override
    public boolean isAutoAdvance() {
        return repeat;
    }

    /**
     * Seek to a track using its transport ID
     *
     * @param id the ID of the track
     */
    @Override
    public void seek(long id) {
        // Allows one retry when the SeekId action fails with a code below 10.
        seekIdWithRetry(id, true);
    }
}
