/*
 * Mirrors one UPnP AVTransport renderer as a local playlist: it keeps an ordered list of tracks
 * with locally assigned ids, pushes the current entry and the one after it to the renderer's
 * current and next slots, and forwards play, pause, stop and seek requests. Renderer state comes
 * back two ways. LastChange events are parsed into a name-to-value map, and a timer polls position
 * info about once a second. Both update the cached transport state, the current and next track,
 * position and duration, then notify the registered listeners. load must come before any request
 * and unload ends the session; every renderer request is bracketed by the shared request counter,
 * so unload can wait for callbacks still in flight. Work runs on the timer thread, proxy callback
 * threads, a scheduler thread, an AsyncTask and short-lived threads, and all of them touch the
 * same fields.
 */
package com.torlemex.musicbox.proxies;

import android.os.AsyncTask;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.WakeLockManager;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.externalServices.Qobuz.QobuzClient;
import com.torlemex.musicbox.externalServices.Tidal.TidalClient;
import com.torlemex.musicbox.utils.TimeUtils;

/**
 * One instance serves one renderer at a time; calling load again unloads the previous device
 * first.
 */
public class AvTransportProxy implements TransportControl, PlaylistProxy,
		NowPlayingSource, PlaybackTimeProxy {

	static final String LOG_TAG = "PrxAVTransport";

	/**
	 * Source for nextId; it starts at 0 and is never reset, so ids are unique for the object's
	 * lifetime and 0 stays free to mean no track in TrackState.
	 */
	private int idCounter;
	/**
	 * Counts ticks that pollPosition skips while a position request is outstanding.
	 */
	private int pollCount;

	// The Upnp Source for this service.
	private RendererDevice upnpMedia = null;

	/**
	 * Null before load and after unload; each request method copies it to a local before use.
	 */
	private CpProxyUpnpOrgAVTransport1 avTransport = null;

	/**
	 * Receives onUpdate when the list changes and onFailure each time the current track state is
	 * replaced.
	 */
	private PlaylistListener trackChangeListener = null;
	private TransportListener transportStateListener = null;
	/**
	 * Receives onNowPlayingChanged, for example when polling sees a new track URI or entries are
	 * cleared; together with positionListener it decides whether polling runs at all.
	 */
	private NowPlayingListener playlistChangeListener = null;
	/**
	 * Receives onTick when polling sees a new position or duration.
	 */
	private PlaybackTimeListener positionListener = null;

	/**
	 * Renderer state string; play, pause and stop set it before the renderer answers, and events
	 * or the delayed refresh overwrite it.
	 */
	private String transportState = "NO_MEDIA_PRESENT";
	/**
	 * Only stored and logged.
	 */
	private String transportActions = "";
	/**
	 * What the renderer reported in its last position info, kept apart from currentTrack, which
	 * holds what this object set.
	 */
	private String currentUri = "";
	private String currentMetadata = "";

	/**
	 * Current and next renderer slots as this object believes them; an id of 0 means the slot
	 * holds nothing from the list.
	 */
	private TrackState currentTrack = new TrackState(0, "", "");
	private TrackState nextTrack = new TrackState(0, "", "");

	/**
	 * Whole seconds, rounded, from the last position poll.
	 */
	private long position = 0L;
	private long duration = 0L;

	private Timer pollTimer = null;
	private TimerTask pollTask = null;

	/**
	 * Local playlist in play order; iteration works on a snapshot, so the loops here keep running
	 * while other threads add or remove entries.
	 */
	private CopyOnWriteArrayList<PlayListChannel> tracks = new CopyOnWriteArrayList<PlayListChannel>();

	/**
	 * Cleared when the renderer answers SetNextAVTransportURI with 401 or reports the next URI as
	 * NOT_IMPLEMENTED; nothing sets it back, so from then on the next slot is left alone.
	 */
	private boolean nextSupported = true;

	/**
	 * Single thread that runs the delayed transport refresh; pendingUpdate is the one outstanding
	 * refresh, replaced on each play, pause or stop.
	 */
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> pendingUpdate = null;

	/**
	 * True from sending GetPositionInfo until its answer or a ProxyError arrives.
	 */
	private boolean polling = false;

	/**
	 * Each increment is matched by exactly one decrement, either in the request's completion
	 * callback or in the catch when sending fails, so unload can wait for zero.
	 */
	private ActionCounter requestLock = new ActionCounter(LOG_TAG);

	/**
	 * Key for grabbing and releasing the wake lock.
	 */
	private String deviceUdn = null;

	/**
	 * Snapshot of one renderer slot; code replaces the whole object rather than editing its
	 * fields, so a reader holding a reference sees a matching id, uri and metadata.
	 */
	private class TrackState {
		int id = 0;
		String uri = "";
		String metadata = "";

		TrackState(int id, String uri, String metadata) {
			this.id = id;
			this.uri = uri;
			this.metadata = metadata;
		}
	}

	public AvTransportProxy(RendererDevice upnpMedia) {
		this.upnpMedia = upnpMedia;
	}

	/**
	 * Creates the service proxy for the device, registers the LastChange listener and subscribes,
	 * then starts the poll timer and the refresh scheduler. A failure while creating or
	 * subscribing is only logged; the timer and scheduler start regardless.
	 */
	public void load(CpDevice device) {
		Log.i(LOG_TAG, "Loading");

		if (avTransport != null) {
			Log.w(LOG_TAG, "Already loaded");
			unload();
		}

		deviceUdn = device.getUdn();
		try {
			avTransport = new CpProxyUpnpOrgAVTransport1(device);
			avTransport.setPropertyLastChangeChanged(lastChangeListener);
			avTransport.subscribe();
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}

		// start polling the position roughly every second
		pollTask = new TimerTask() {
			@Override
			public void run() {
				// Ticks do nothing unless someone listens for now-playing or position changes.
				if (playlistChangeListener != null
						|| positionListener != null)
					pollPosition();
			}
		};
		pollTimer = new Timer();
		pollTimer.schedule(pollTask, 950, 950);

		scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Stops all background work and releases the renderer proxy, and also drops the wake lock held
	 * for this device.
	 */
	public void unload() {
		WakeLockManager.release(deviceUdn);

		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}

		// Cancelled without interrupting, so a refresh already running completes.
		if (pendingUpdate != null && !pendingUpdate.isDone())
			pendingUpdate.cancel(false);
		pendingUpdate = null;
		if (scheduler != null) {
			scheduler.shutdown();
			scheduler = null;
		}

		// The field is cleared before waiting, so requests started afterwards fail on the null
		// proxy and are only logged; waitUntilIdle then lets callbacks already in flight finish
		// before the proxy is disposed.
		CpProxyUpnpOrgAVTransport1 temp = avTransport;
		if (temp != null) {
			avTransport = null;
			requestLock.waitUntilIdle();
			temp.dispose();
		}
	}

	/**
	 * A negative after searches the whole list; otherwise entries are skipped up to and including
	 * the one with id after, and the search starts at the entry following it. Example: ids 3, 5, 7
	 * with id 3 holding u gives findIdByUri(5, u) = -1, because only 7 is checked. An after id not
	 * in the list also gives -1.
	 */
	private int findIdByUri(long after, String uri) {
		boolean seenStart = after < 0;
		int id = -1;
		for (Channel track : tracks) {
			if (!seenStart) {
				if (track.getId() == after)
					seenStart = true;
				continue;
			}
			if (track.getUri().equals(uri)) {
				id = track.getId();
				break;
			}
		}
		return id;
	}

	/**
	 * Returns the entry just after the current track, or null when the current id is last or not
	 * in the list. Example: ids 2, 5, 8 with current 5 gives 8; with current 8 or 0 it gives null.
	 */
	private PlayListChannel findNextTrack() {
		for (Channel currentInList : tracks) {
			if (currentInList.getId() == currentTrack.id) {
				int index = tracks.indexOf(currentInList) + 1;
				if (index < tracks.size()) {
					return tracks.get(index);
				}
				break;
			}
		}
		return null;
	}

	/**
	 * Returns the list entry for the current track, or null when none matches.
	 */
	private PlayListChannel findCurrentTrack() {
		for (PlayListChannel currentInList : tracks) {
			if (currentInList.getId() == currentTrack.id) {
				return currentInList;
			}
		}
		return null;
	}

	/**
	 * URIs under the two service prefixes become stream URLs through the matching client
	 * singleton; anything else passes unchanged. Callers resolve right before sending, so the list
	 * keeps the unresolved URI while TrackState holds the resolved one that events are compared
	 * against.
	 */
	private String resolveUri(String uri) {
		if (uri.startsWith("tidal"))
			return TidalClient.getInstance().getStreamUrl(uri);
		else if (uri.startsWith("qobuz"))
			return QobuzClient.getInstance().getStreamUrl(uri);
		return uri;
	}

	public int nextId() {
		++idCounter;
		Log.i(LOG_TAG, "GetNextId: " + idCounter);
		return idCounter;
	}

	/**
	 * Position of the id in the list, or -1 when absent.
	 */
	private int indexOfId(int id) {
		int index = 0;
		if (tracks != null) {
			for (Channel track : tracks) {
				if (track.getId() == id)
					return index;
				index++;
			}
		}
		return -1;
	}

	/**
	 * Turns a LastChange document into a map from state variable name to its value.
	 */
	private HashMap<String, String> parseLastChange(String xml) {
		HashMap<String, String> array = new HashMap<String, String>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				// The event comes from the network, so no DTDs or entities.
				factory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (Exception e) {
				// Used only when the parser rejects that feature.
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml
					.trim())));
			// The expected shape is an Event element, matched ignoring case, holding InstanceID
			// elements; each child of those gives its element name as the key and its val
			// attribute as the value. For example, a TransportState child with val PLAYING yields
			// TransportState mapped to PLAYING.
			NodeList c = doc.getChildNodes();
			for (int i = 0; i < c.getLength(); i++) {
				Node childNode = c.item(i);
				if ("event".equalsIgnoreCase(childNode.getNodeName())) {
					NodeList eventChildNodes = childNode.getChildNodes();
					for (int j = 0; j < eventChildNodes.getLength(); j++) {
						Node eventChildNode = eventChildNodes.item(j);
						if ("InstanceID".equals(eventChildNode.getNodeName())) {
							NodeList instanceNodes = eventChildNode
									.getChildNodes();
							for (int k = 0; k < instanceNodes.getLength(); k++) {
								Node node = instanceNodes.item(k);
								String key = node.getNodeName();
								// Children without attributes, such as whitespace text nodes, are
								// skipped; all InstanceIDs feed one map, so a later duplicate name
								// overwrites an earlier one.
								if (node.hasAttributes()) {
									String value = node.getAttributes()
											.getNamedItem("val").getTextContent();
									array.put(key, value);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// On any failure the entries gathered so far are returned, which is an empty map if
			// the text did not parse.
			Log.e(LOG_TAG, "Error lastChange XML", e);
		}
		return array;
	}

	/**
	 * Inserts a new entry right after the entry with id after and returns the new id; -1 means
	 * after the last entry, 0 means at the front, and an id not in the list appends. Example: ids
	 * 4, 6, 9 with after 6 stops the loop with index 2, so the new entry lands between 6 and 9.
	 */
	private int addTrack(int after, String uri, String metadata) {
		if (after == -1)
			after = lastTrackId();

		int newId = nextId();
		PlayListChannel newTrack = new PlayListChannel(uri, metadata, newId);

		int index = 0;
		if (after != 0) {
			for (PlayListChannel currentInList : tracks) {
				if (currentInList.getId() == after) {
					++index;
					break; // Insert after this position
				}
				++index;
			}
		} 
		try {
			tracks.add(index, newTrack);
			Log.i(LOG_TAG, "Added track: (" + newId + ") " + uri
				+ " at index " + index);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error Adding Track: After: " + after, e);
		}
		return newId;
	}

	/**
	 * 0 for an empty list, which addTrack reads as insert at the front.
	 */
	public int lastTrackId() {
		return tracks.isEmpty() ? 0 : tracks.get(tracks.size() - 1).getId();
	}

	/**
	 * Shuffle, repeat and auto-advance are not handled here: the setters do nothing and the
	 * getters report false.
	 */
	@Override
	public void setShuffle(boolean shuffle) {
	}

	@Override
	public void setRepeat(boolean repeat) {
	}

	@Override
	public boolean isShuffle() {
		return false;
	}

	@Override
	public void setAutoAdvance(boolean autoAdvance) {
	}

	@Override
	public boolean isAutoAdvance() {
		return false;
	}

	/**
	 * Duration and position are both whole seconds from the last poll.
	 */
	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public String getMetadata() {
		return currentMetadata;
	}

	@Override
	public long getPosition() {
		return position;
	}

	/**
	 * The renderer-reported URI from polling, not currentTrack's.
	 */
	@Override
	public String getUri() {
		return currentUri;
	}

	@Override
	public boolean isPlaying2() {
		return false;
	}

	@Override
	public boolean isStopped() {
		return false;
	}

	@Override
	public void reload() {

	}

	@Override
	public void setPlaylistListener(PlaylistListener listener) {
		this.trackChangeListener = listener;
	}

	@Override
	public void setNowPlayingListener(NowPlayingListener listener) {
		this.playlistChangeListener = listener;

	}

	/**
	 * Asks the renderer for its transport state; the answer arrives asynchronously and notifies
	 * the transport listener.
	 */
	@Override
	public void refresh() {
		refreshTransportState();
	}

	@Override
	public String getStatus() {
		return transportState;
	}

	@Override
	public void setTransportListener(TransportListener listener) {
		this.transportStateListener = listener;
	}

	/**
	 * The current track's local id, 0 when nothing is current.
	 */
	@Override
	public long getUpdateId() {
		return currentTrack.id;
	}

	@Override
	public void setListener(PlaybackTimeListener listener) {
		this.positionListener = listener;
	}

	private void logError(ProxyError e, String text) {
		Log.w(LOG_TAG, (text != null ? text : "") + ": " + e.getMessage());
		e.printStackTrace();
	}

	/**
	 * Sends Play on instance 0 at speed 1. A ProxyError with a code below 10 sends it once more
	 * with retry off, so at most two attempts are made.
	 */
	private void playAsync(final boolean retry) {
		try {
			requestLock.increment();
			// The callback ends the request on this copy, so unload clearing the field does not
			// touch an answer already pending; if the field is already null the call throws and
			// the catch rebalances the counter.
			final CpProxyUpnpOrgAVTransport1 p = avTransport;
			p.beginPlay(0, "1", new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long requestId) {
					try {
						p.endPlay(requestId);
					} catch (ProxyError e) {
						logError(e, "play");
						if (retry && (e.getErrorCode() < 10))
							playAsync(false);
					} catch (Exception e) {
						Log.w(LOG_TAG, e);
					}
					requestLock.decrement();
				}
			});
		} catch (Exception e) {
			requestLock.decrement();
			Log.w(LOG_TAG, e);
		}
	}

	/**
	 * When the metadata embeds a bookmark element, cuts that element out, parses it and seeks to
	 * the first bookmark's position through selectIndex; metadata without both tags is ignored.
	 */
	private void seekToBookmark(String metadata){

			if (metadata.contains("<torlemex:bookmarkObject>")
					&& metadata.contains("</torlemex:bookmarkObject>")) {
				// 26 is the length of the closing tag.
				String bookmark = metadata
						.substring(
								metadata.indexOf("<torlemex:bookmarkObject>"),
								metadata.indexOf("</torlemex:bookmarkObject>") + 26);
			
				Collection<Bookmark> bookmarks = BookmarkManager.getInstance()
						.parseBookmarks(bookmark);
				if (bookmarks != null && !bookmarks.isEmpty()) {
					Bookmark toResume = bookmarks.iterator().next();
					int duration = toResume.getPosition();
					selectIndex(duration);
				}
			}
	}
	
	/**
	 * Sets the renderer's current URI, which must already be resolved. currentTrack changes only
	 * after the renderer accepts; then, if the next slot is supported and empty, the following
	 * list entry is queued as next.
	 */
	private void asyncSetAvTransportUri(final int id, final String uri,
			final String metadata) {

		Log.i(LOG_TAG, "asyncSetAVTransportURI: id " + id + " uri " + uri);
		try {
			requestLock.increment();
			final CpProxyUpnpOrgAVTransport1 p = avTransport;
			p.beginSetAVTransportURI(0, uri, metadata,
					new ICpProxyListener() {
						@Override
						public void callbackAsyncComplete(long requestId) {
							try {
								p.endSetAVTransportURI(requestId);
								updateCurrentTrack(id, uri, metadata);
								if (nextSupported && nextTrack.id == 0) {
									PlayListChannel nextInList = findNextTrack();
									if (nextInList != null)
										asyncSetNextAvTransportUri(
												nextInList.getId(),
												resolveUri(nextInList.getUri()),
												nextInList.getMetadata());
								}
							} catch (ProxyError e) {
								logError(e, "setAVTransportURI");
							} catch (Exception e) {
								Log.w(LOG_TAG, e);
							}
							requestLock.decrement();
						}
					});
		} catch (Exception e) {
			requestLock.decrement();
			Log.w(LOG_TAG, e);
		}
	}

	/**
	 * Makes the given entry current on a separate thread. Clearing nextTrack first lets the set's
	 * callback queue the entry after the new current in place of the one that followed the old
	 * current.
	 */
	private void seekAsync(final PlayListChannel track) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateNextTrack(0, "", "");
				asyncSetAvTransportUri(track.getId(), resolveUri(track.getUri()), track.getMetadata());
			}
		}, "avtAsyncSeek").start();
	}

	/**
	 * Makes the list entry with this id current, locally only; an unknown id is logged and leaves
	 * currentTrack as it is.
	 */
	private void setCurrentTrack(int id) {

		int index = indexOfId(id);
		if (index < 0 || index >= tracks.size()) {
			Log.w(LOG_TAG, "setCurrentTrackAVT index " + index + " size "
					+ tracks.size());
		} else {
			PlayListChannel track = tracks.get(index);
			updateCurrentTrack(id, track.getUri(), track.getMetadata());
		}
	}

	/**
	 * Replaces the whole state object and reports it to the playlist listener through onFailure.
	 */
	private void updateCurrentTrack(int id, String uri, String metadata) {
		currentTrack = new TrackState(id, uri, metadata);
		if (trackChangeListener != null)
			trackChangeListener.onFailure();

	}

	/**
	 * Local counterpart for the next slot; an unknown id is logged and ignored.
	 */
	private void setNextTrack(int id) {

		int index = indexOfId(id);
		if (index < 0 || index >= tracks.size()) {
			Log.w(LOG_TAG, "setNextTrackAVT index " + index + " size "
					+ tracks.size());
		} else {
			PlayListChannel track = tracks.get(index);
			updateNextTrack(id, track.getUri(), track.getMetadata());
		}
	}

	private void updateNextTrack(int id, String uri, String metadata) {
		nextTrack = new TrackState(id, uri, metadata);
	}

	/**
	 * Blocking version for background threads; currentTrack changes only when the call succeeds,
	 * which clearTracks checks afterwards.
	 */
	private void syncSetAvTransportUri(int id, String uri, String metadata) {

		Log.i(LOG_TAG, "syncSetAVTransportURI: id " + id + " uri " + uri);
		try {
			requestLock.increment();
			avTransport.syncSetAVTransportURI(0, uri, metadata);
			updateCurrentTrack(id, uri, metadata);
		} catch (ProxyError e) {
			logError(e, "syncSetAVTransportURI");
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
		requestLock.decrement();
	}

	/**
	 * Asynchronous next-slot set; nextTrack changes only on success.
	 */
	private void asyncSetNextAvTransportUri(final int id, final String uri,
			final String metadata) {

		Log.i(LOG_TAG, "asyncSetNextAVTransportURI: id " + id + " uri " + uri);
		try {
			requestLock.increment();
			final CpProxyUpnpOrgAVTransport1 p = avTransport;
			p.beginSetNextAVTransportURI(0, uri, metadata,
					new ICpProxyListener() {
						@Override
						public void callbackAsyncComplete(long requestId) {
							try {
								p.endSetNextAVTransportURI(requestId);
								updateNextTrack(id, uri, metadata);
							} catch (ProxyError e) {
								logError(e, "asyncSetNextAVTransportURI");
								// A 401 answer marks the action unsupported, which stops every
								// later use of the next slot.
								if (e.getErrorCode() == 401) {
									Log.w(LOG_TAG,
											"SetNextAVTransportURI not available");
									nextSupported = false;
								}
							} catch (Exception e) {
								Log.w(LOG_TAG, e);
							}
							requestLock.decrement();
						}
					});
		} catch (Exception e) {
			requestLock.decrement();
			Log.w(LOG_TAG, e);
		}
	}

	/**
	 * Blocking next-slot set; id 0 with empty URI and metadata clears the slot, and nextTrack
	 * becomes 0 only if the renderer accepts.
	 */
	private void syncSetNextAvTransportUri(int id, String uri, String metadata) {

		Log.i(LOG_TAG, "syncSetNextAVTransportURI: id " + id + " uri " + uri);
		try {
			requestLock.increment();
			avTransport.syncSetNextAVTransportURI(0, uri, metadata);
			updateNextTrack(id, uri, metadata);
		} catch (ProxyError e) {
			logError(e, "syncSetNextAVTransportURI");
			// Code 401 indicates not supported
			if (e.getErrorCode() == 401) {
				Log.w(LOG_TAG, "SetNextAVTransportURI not available");
				nextSupported = false;
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
		requestLock.decrement();
	}

	/**
	 * Same single-retry rule as playAsync.
	 */
	private void stopAsync(final boolean retry) {
		try {
			requestLock.increment();
			final CpProxyUpnpOrgAVTransport1 p = avTransport;
			p.beginStop(0, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long requestId) {
					try {
						p.endStop(requestId);
					} catch (ProxyError e) {
						logError(e, "stop");
						if (retry && (e.getErrorCode() < 10))
							stopAsync(false);
					} catch (Exception e) {
						Log.w(LOG_TAG, e);
					}
					requestLock.decrement();
				}
			});
		} catch (Exception e) {
			requestLock.decrement();
			Log.w(LOG_TAG, e);
		}
	}

	/**
	 * Blocking stop; errors are logged and not passed on.
	 */
	private void syncStop() {
		try {
			requestLock.increment();
			avTransport.syncStop(0);
		} catch (ProxyError e) {
			logError(e, "syncStop");
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
		requestLock.decrement();
	}
	/**
	 * Removes entries and, for the current and next slots, empties them on the renderer with
	 * blocking calls, so callers run it off the calling thread. The current and next entries are
	 * removed only when the renderer accepted the clearing.
	 */
	private void clearTracks(boolean current, boolean next, boolean all) {
		// Clear all, except next and current.
		if (all) {
			// Walking from the end means a removal never shifts an entry that has not been visited
			// yet.
			for (int i = tracks.size() - 1; i >= 0; --i) {
				PlayListChannel track = tracks.get(i);
				if (currentTrack.id != 0 && track.getId() == currentTrack.id) {
					Log.i(LOG_TAG, "Skiping current Id: " + track.getId() + " at index " + i);
					continue;
				}
					
				if (nextTrack.id != 0 && track.getId() == nextTrack.id) {
					Log.i(LOG_TAG, "Skiping next Id: " + track.getId() + " at index " + i);
					continue;
				}
					
				try {
					Log.i(LOG_TAG, "Clearing Id: " + track.getId() + " at index " + i);
					tracks.remove(i);
				} catch (Exception e) {
					Log.w(LOG_TAG, e);
				}
			}
		}
		// Clear next.
		if (next && nextSupported && nextTrack.id != 0) {
			// Kept because a successful clear resets nextTrack to id 0, and the old id is still
			// needed to drop the entry.
			final int checkNextId = nextTrack.id;
			Log.i(LOG_TAG, "Clearing next Id: " + checkNextId);
			syncSetNextAvTransportUri(0, "", "");
			if (nextTrack.id == 0) { // Check it went through.
				int index = indexOfId(checkNextId);
				Log.i(LOG_TAG, "Cleared next Id: " + checkNextId
						+ " at index " + index);
				if (index >= 0)
					tracks.remove(index);
			}
		}

		// Clear current.
		if (current && currentTrack.id != 0) {
			final int checkCurrentId = currentTrack.id;
			Log.i(LOG_TAG, "Clearing current Id: " + checkCurrentId);
			// Stopping comes before emptying the URI; a failed stop is only logged and the URI is
			// cleared anyway.
			syncStop();
			syncSetAvTransportUri(0, "", "");
			if (currentTrack.id == 0) { // Check it went through.
				int index = indexOfId(checkCurrentId);
				Log.i(LOG_TAG, "Cleared current Id: " + checkCurrentId
						+ " at index " + index);
				if (index >= 0)
					tracks.remove(index);
			}
		}
		
		// Listeners are told after every call, even when a renderer call failed and nothing was
		// removed.
		if (trackChangeListener != null)
			trackChangeListener.onUpdate();

		if (playlistChangeListener != null)
			playlistChangeListener.onNowPlayingChanged();
	}

	/**
	 * Requests position info and updates position, duration and the renderer's URI and metadata
	 * from the answer.
	 */
	private void pollPosition() {

		// While a request is outstanding, ticks are skipped until the tenth one. From pollCount 0,
		// ticks one to nine return, and the tenth makes ++pollCount equal 10, so a new request is
		// sent even without an answer. When polling is false the counter is not touched.
		if (polling && ++pollCount < 10)
			return;

		polling = true;
		pollCount = 0;

		try {
			requestLock.increment();
			final CpProxyUpnpOrgAVTransport1 p = avTransport;
			p.beginGetPositionInfo(0, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long requestId) {
					try {
						CpProxyUpnpOrgAVTransport1.GetPositionInfo position = p
								.endGetPositionInfo(requestId);
						polling = false;

						long pos = 0;
						// AbsTime is preferred; when it is NOT_IMPLEMENTED or parses to 0, RelTime
						// is used, and 00:00:00 when that is NOT_IMPLEMENTED too.
						String sTime = position.getAbsTime();
						if ("NOT_IMPLEMENTED".equals(sTime)
								|| TimeUtils.parseTime(sTime) == 0) {
							sTime = position.getRelTime();
							if ("NOT_IMPLEMENTED".equals(sTime))
								sTime = "00:00:00";
						}
						pos = TimeUtils.parseTime(sTime);
						// parseTime is read as milliseconds, matching the seconds-to-milliseconds
						// step in selectIndex; adding 500 before dividing rounds to the nearest
						// second, so 61500 gives 62 and 61499 gives 61.
						pos = (pos + 500) / 1000;

						long dur = 0;
						dur = TimeUtils.parseTime(position.getTrackDuration());
						dur = (dur + 500) / 1000;

						// Ticks fire only when either value changed, so a paused renderer produces
						// none.
						if (pos != AvTransportProxy.this.position
								|| dur != duration) {
							duration = dur;
							AvTransportProxy.this.position = pos;
							if (positionListener != null)
								positionListener.onTick();
						}

						// Now playing is reported only when the renderer's URI differs from the
						// last one seen.
						if (!currentUri.equals(position.getTrackURI())) {
							currentUri = position.getTrackURI();
							currentMetadata = position.getTrackMetaData();
							if (playlistChangeListener != null)
								playlistChangeListener.onNowPlayingChanged();
						}
					} catch (ProxyError e) {
						logError(e, "getPositionInfo");
						polling = false;
					} catch (Exception e) {
						// Other exceptions leave polling true, so the next request waits for the
						// skip limit.
						Log.w(LOG_TAG, e);
					}
					requestLock.decrement();
				}
			});
		} catch (Exception e) {
			requestLock.decrement();
			Log.w(LOG_TAG, e);
		}
	}

	/**
	 * Handles each LastChange event: reads the variable from the proxy, parses it, then updates
	 * transport state, actions, the current track and the next slot in that order, and finally
	 * triggers a position poll.
	 */
	private IPropertyChangeListener lastChangeListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			Log.i(LOG_TAG, "changed");

			String lastChange = null;
			try {
				requestLock.increment();
				lastChange = avTransport.getPropertyLastChange();
			} catch (Exception ex) {
				Log.w(LOG_TAG, ex);
			}
			requestLock.decrement();

			// The proxy may deliver nothing or the text (null); such events are dropped before
			// parsing.
			if (lastChange == null || lastChange.isEmpty()
					|| "(null)".equals(lastChange)) {
				Log.w(LOG_TAG, "lastChange event without data");
				return;
			}

			HashMap<String, String> values = parseLastChange(lastChange);

			if (values.containsKey("TransportState")) {
				// An event carrying TransportState replaces the delayed refresh, so any pending
				// one is cancelled even when the state is unchanged.
				if (pendingUpdate != null && !pendingUpdate.isDone())
					pendingUpdate.cancel(false);

				// The wake lock and the listener are updated only when the value actually changed.
				if (!transportState.equals(values.get("TransportState"))) {
					transportState = values.get("TransportState");
					Log.i(LOG_TAG, "TransportState changed to "
							+ transportState);
					updatePlayingState();
					if (transportStateListener != null)
						transportStateListener.onTransportChanged();
				}
			}

			if (values.containsKey("CurrentTransportActions")) {
				if (!transportActions.equals(values
						.get("CurrentTransportActions"))) {
					transportActions = values.get("CurrentTransportActions");
					Log.i(LOG_TAG, "CurrentTransportActions changed to "
							+ transportActions);
				}
			}

			if (values.containsKey("AVTransportURI")) {
				String uri = values.get("AVTransportURI");
				Log.i(LOG_TAG, "AVTransportURI changed to " + uri);

				// read once, as the set's answer may change it meanwhile
				TrackState current = currentTrack;
				// An empty URI is ignored and currentTrack keeps its value.
				if (!uri.isEmpty()) {
					if (uri.equals(current.uri)) {
						Log.i(LOG_TAG, "AVTransportURI matches currentTrack");
					} else if (uri.equals(nextTrack.uri)) {
						// The renderer moved on to the queued next track, so that state becomes
						// current; nextTrack itself is not changed here.
						Log.i(LOG_TAG, "AVTransportURI matches nextTrack");
						updateCurrentTrack(nextTrack.id, nextTrack.uri,
								nextTrack.metadata);
					} else {
						// Searches only past the current track, or the whole list when there is
						// none yet (the event may come before the set's answer). An unknown URI
						// is appended to the list.
						int id = findIdByUri(current.id == 0 ? -1 : current.id, uri);
						if (id < 0) {
							String metadata = values.get("AVTransportURIMetaData");
							id = addTrack(-1, uri, metadata);
							if (trackChangeListener != null)
								trackChangeListener.onUpdate();
						}
						// Found and newly appended ids both go through setCurrentTrack, which
						// changes only local state.
						setCurrentTrack(id);
					}
				}
			}

			// Cases for the next slot: it already holds what this object queued; it is empty, so
			// the list's following entry is pushed unless it is already recorded, or nextTrack is
			// cleared when the list has none; or it holds some other URI.
			if (nextSupported && values.containsKey("NextAVTransportURI")) {
				String nextUri = values.get("NextAVTransportURI");
				Log.i(LOG_TAG, "NextAVTransportURI changed to " + nextUri);
				if ("NOT_IMPLEMENTED".equals(nextUri)) {
					nextSupported = false;
					Log.i(LOG_TAG, "NextAVTransportURI NOT_IMPLEMENTED");
				} else {
					PlayListChannel nextInList = findNextTrack();
					if (nextUri.equals(nextTrack.uri)) {
						Log.i(LOG_TAG, "NextAVTransportURI matches nextTrack");
					} else if (nextUri.isEmpty()) {
						// Pushed with the blocking call, so this handler waits for the renderer's
						// answer.
						if (nextInList != null) {
							if (nextInList.getId() != nextTrack.id) {
								Log.i(LOG_TAG,
										"setNext: " + nextInList.getUri());
								syncSetNextAvTransportUri(nextInList.getId(),
										resolveUri(nextInList.getUri()),
										nextInList.getMetadata());
							}
						} else {
							updateNextTrack(0, "", "");
						}
					} else {
						// A URI not found after the next track, or after the current one when no
						// next is recorded, is appended and recorded as next; when the list has no
						// following entry it is appended without searching.
						if (nextInList == null
								|| findIdByUri(nextTrack.id != 0 ? nextTrack.id
										: currentTrack.id, nextUri) < 0) {
							String nextMetadata = values
									.get("NextAVTransportURIMetaData");
							int id = addTrack(-1, nextUri, nextMetadata);
							setNextTrack(id);
							if (trackChangeListener != null)
								trackChangeListener.onUpdate();
						}
					}
				}
			}

			// Each event also triggers a poll, so listeners see the new state before the next
			// timer tick.
			if (playlistChangeListener != null || positionListener != null)
				pollPosition();

		}
	};

	/**
	 * Reads the renderer's actual state and notifies the transport listener even when it equals
	 * the cached one; used by refresh and by the delayed update after play, pause and stop.
	 */
	private void refreshTransportState() {
		try {
			requestLock.increment();
			final CpProxyUpnpOrgAVTransport1 p = avTransport;
			p.beginGetTransportInfo(0, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long requestId) {
					try {
						CpProxyUpnpOrgAVTransport1.GetTransportInfo info = p
								.endGetTransportInfo(requestId);
						transportState = info.getCurrentTransportState();
						Log.i(LOG_TAG, "updateTransportState: TransportState changed to "
								+ transportState);
						updatePlayingState();
						if (transportStateListener != null)
							transportStateListener.onTransportChanged();
					} catch (ProxyError e) {
						logError(e, "getTransportInfo");
					} catch (Exception e) {
						Log.w(LOG_TAG, e);
					}
					requestLock.decrement();
				}
			});
		} catch (Exception e) {
			requestLock.decrement();
			Log.w(LOG_TAG, e);
		}
	}

	private void pauseAsync(final boolean retry) {
		try {
			requestLock.increment();
			final CpProxyUpnpOrgAVTransport1 p = avTransport;
			p.beginPause(0, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long requestId) {
					try {
						p.endPause(requestId);
					} catch (ProxyError e) {
						logError(e, "pause");
						if (retry && (e.getErrorCode() < 10))
							pauseAsync(false);
					} catch (Exception e) {
						Log.w(LOG_TAG, e);
					}
					requestLock.decrement();
				}
			});
		} catch (Exception e) {
			requestLock.decrement();
			Log.w(LOG_TAG, e);
		}
	}

	/**
	 * The wake lock is held only while the cached state is PLAYING.
	 */
	private void updatePlayingState() {
		if ("PLAYING".equals(transportState))
			WakeLockManager.grab(deviceUdn);
		else
			WakeLockManager.release(deviceUdn);
	}

	/**
	 * Applies the optimistic state to the wake lock at once and schedules a refresh 3 seconds
	 * later to read the real state, replacing any refresh still pending. Before load the scheduler
	 * is null and the scheduling failure is only printed.
	 */
	private void scheduleTransportUpdate() {
		Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				refreshTransportState();
			}
		};

		updatePlayingState();

		if (pendingUpdate != null && !pendingUpdate.isDone())
			pendingUpdate.cancel(false);

		try {
			pendingUpdate = scheduler.schedule(updateRunnable, 3,
					TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a batch of tracks off the calling thread and wires the first of them into the
	 * renderer's current or next slot as the situation allows.
	 */
	private class AddTracksTask extends AsyncTask<Void, Void, Void> {
		ArrayList<String> metadatas;
		boolean replace;
		int id;
		ArrayList<String> uris;

		public AddTracksTask(int id, ArrayList<String> uris,
				ArrayList<String> metadatas, boolean replace) {
			this.id = id;
			this.uris = uris;
			this.metadatas = metadatas;
			this.replace = replace;
		}

		@Override
		protected Void doInBackground(Void... none) {
			
			// -1 means after the last entry; resolving it here lets this.id be compared with
			// currentTrack below.
			if (id == -1)
				id = lastTrackId();
			// Inputs must be non-null, non-empty and of equal length, otherwise nothing is added.
			if (uris == null || metadatas == null || uris.size() <= 0
					|| uris.size() != metadatas.size())
				return null;

			// Set the first unless we are appending.
			int id = addTrack(this.id, uris.get(0), metadatas.get(0));
			boolean nextSet = false;
			// With replace, or when nothing is current yet, the first item goes straight into the
			// renderer's current slot and its bookmark, if any, is sought; replace also starts
			// playback. Existing entries stay in the list.
			if (replace || currentTrack.id == 0) {
				syncStop();
				syncSetAvTransportUri(id, resolveUri(uris.get(0)),
						metadatas.get(0));
				seekToBookmark(metadatas.get(0));
				if (replace)
					play();
			} else if (nextSupported && this.id == currentTrack.id) {
				// Inserting right after the current track makes the first item the renderer's
				// next.
				syncSetNextAvTransportUri(id, resolveUri(uris.get(0)),
						metadatas.get(0));
				nextSet = true;
			}

			// Add the rest to memory, and the first to the next if
			// supported.
			if (uris.size() > 1) {
				// Each further item goes after the previous new one, keeping the given order, and
				// the first of them becomes the renderer's next if no item took that slot yet.
				// Example: after current id 4 with a, b and c, a becomes next while b and c are
				// only stored.
				for (int i = 1; i < uris.size(); i++) {
					id = addTrack(id, uris.get(i), metadatas.get(i));
					if (nextSupported && !nextSet) {
						nextSet = true;
						syncSetNextAvTransportUri(id,
								resolveUri(uris.get(i)), metadatas.get(i));
					}
				}
			}

			if (trackChangeListener != null)
				trackChangeListener.onUpdate();

			return null;
		}
	}

	/**
	 * Ids in list order from local state; forceRefresh does not change the result.
	 */
	@Override
	public ArrayList<Integer> getTrackIds(boolean forceRefresh) {
		ArrayList<Integer> ids = new ArrayList<Integer>(tracks.size());
		for (PlayListChannel track : tracks) {
			ids.add(track.getId());
		}
		return ids;
	}

	/**
	 * Returns at once; the work runs in the task's background method.
	 */
	@Override
	public void setTracks(int after, ArrayList<String> uris,
			ArrayList<String> metadatas, boolean replace) {
		new AddTracksTask(after, uris, metadatas, replace).execute();
	}

	/**
	 * Removes the entry with this id; an unknown id does nothing.
	 */
	@Override
	public void playTrack(int id) {

		Log.i(LOG_TAG, "DeleteId: " + id);
		int index = indexOfId(id);
		if (index >= 0) {
			try {
				// The current or queued-next entry goes through clearTracks on a new thread, since
				// the renderer must be cleared with blocking calls and the entry is dropped only
				// if that succeeds; other entries are removed at once and both listeners are
				// notified.
				Log.i(LOG_TAG, "Deleteing Id: " + id + " at Position : "
						+ index + " In List");
				// we are deleting the current track?
				if (currentTrack.id == id) {
					// Stop and clear the current track, send callback.
					new Thread(new Runnable() {
						@Override
						public void run() {
							clearTracks(true, false, false);
						}
					}).start();
				} else if (nextSupported && nextTrack.id == id) {
					// Remove next, send callback.
					new Thread(new Runnable() {
						@Override
						public void run() {
							clearTracks(false, true, false);
						}
					}).start();
				} else {
					// just remove the track from memory. 
					tracks.remove(index);
					if (trackChangeListener != null)
						trackChangeListener.onUpdate();

					if (playlistChangeListener != null)
						playlistChangeListener.onNowPlayingChanged();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Unable to Delete Track Id: " + id
						+ " At List Postion : " + index, e);
			}
		}
	}

	/**
	 * Runs on a new thread because clearTracks blocks on renderer calls; the current and next
	 * entries stay in the list if clearing them fails.
	 */
	@Override
	public void deleteAll() {
		Log.i(LOG_TAG, "DeleteAll:");
		new Thread(new Runnable() {
			@Override
			public void run() {
				clearTracks(true, true, true);
			}
		}).start();
	}

	/**
	 * Play, pause and stop set the cached state before the renderer answers; the delayed refresh
	 * or an event then corrects it.
	 */
	@Override
	public void play() {
		transportState = "PLAYING";
		scheduleTransportUpdate();
		playAsync(true);
	}

	@Override
	public void pause() {
		transportState = "PAUSED";
		scheduleTransportUpdate();
		pauseAsync(true);
	}

	@Override
	public void stop() {
		transportState = "STOPPED";
		scheduleTransportUpdate();
		stopAsync(true);
	}

	/**
	 * Does nothing when the current track is last or not in the list.
	 */
	@Override
	public void next() {
		PlayListChannel next = findNextTrack();
		if (next != null)
			seekAsync(next);
	}

	/**
	 * Remembers the last entry before the current one and switches to it. Example: ids 2, 5, 8
	 * with current 5 switches to 2; when the current track is first or not found, nothing happens.
	 */
	@Override
	public void previous() {
		Channel previous = null;
		for (PlayListChannel currentInList : tracks) {
			if (currentInList.getId() != currentTrack.id) {
				previous = currentInList;
				continue;
			}
			if (previous != null) {
				seekAsync((PlayListChannel) previous);
			}
			break;
		}

	}

	/**
	 * Switches to the entry with this id; an unknown id does nothing.
	 */
	@Override
	public void seek(long id) {
		Log.i(LOG_TAG, "seekId");
		for (Channel currentInList : tracks) {
			if (currentInList.getId() == id) {
				seekAsync((PlayListChannel) currentInList);
				break;
			}
		}
	}

	/**
	 * Seeks within the current track to a position in whole seconds, converting to milliseconds
	 * first, so 90 becomes 90000 before formatting as a relative time.
	 */
	@Override
	public void selectIndex(int duration) {
		try {
			requestLock.increment();
			final CpProxyUpnpOrgAVTransport1 p = avTransport;
			p.beginSeek(0, "REL_TIME", TimeUtils.formatTime(duration * 1000L),
					new ICpProxyListener() {
						@Override
						public void callbackAsyncComplete(long requestId) {
							try {
								p.endSeek(requestId);
							} catch (ProxyError e) {
								logError(e, "seekTo");
							} catch (Exception e) {
								Log.w(LOG_TAG, e);
							}
							requestLock.decrement();
						}
					});
		} catch (Exception e) {
			requestLock.decrement();
			Log.w(LOG_TAG, e);
		}
	}

	/**
	 * Wraps one item into single-element lists and goes through setTracks.
	 */
	@Override
	public void addTrack(int after, String uri, String metadata,
			Boolean replace) {
		ArrayList<String> uris = new ArrayList<String>();
		ArrayList<String> metadatas = new ArrayList<String>();
		uris.add(uri);
		metadatas.add(metadata);
		this.setTracks(after, uris, metadatas, replace);
	}

	/**
	 * Returns the whole list as XML: each entry's toXml inside a TrackList element.
	 */
	@Override
	public String getName() {
		StringBuilder xml = new StringBuilder();

		xml.append("<TrackList>");
		for (Channel currentInList : tracks) {
			xml.append(currentInList.toXml());
		}
		xml.append("</TrackList>");

		return xml.toString();
	}

	/**
	 * Emits entries in the order of the requested ids; ids not in the list are skipped, and
	 * repeated ids appear again.
	 */
	@Override
	public String getTrackInfo(ArrayList<Integer> ids) {
		StringBuilder xml = new StringBuilder();

		xml.append("<TrackList>");
		for (Integer chGetId : ids) {
			for (Channel currentInList : tracks) {
				if (currentInList.getId() == chGetId) {
					xml.append(currentInList.toXml());
					break;
				}
			}
		}
		xml.append("</TrackList>");

		return xml.toString();
	}
}
