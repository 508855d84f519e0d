/*
 * Wraps a generated record-list control-point proxy for one device and maps its recording actions
 * and evented properties onto the app's transport, playlist, metadata and event interfaces. load()
 * creates the proxy, attaches one change listener per property and subscribes. Each notification
 * starts a read whose callback caches the value in a field and calls whichever app listener is
 * set. Commands start asynchronous actions, and some of them retry once on low error codes. Every
 * proxy call, synchronous or not, is bracketed by actionCounter increment and decrement so
 * release() can wait for in-flight calls before disposing the proxy.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyTorlemexComRecordlist1;
import org.solnonix.net.controlpoint.proxies.CpProxyTorlemexComRecordlist1.IdArray;

public class RecordListProxy implements TransportControl, PlaylistProxy, MetadataSource, EventSource {
	static final String TAG = "PrxRecordList";
	private UpnpControlPoint.RendererDevice mediaHost = null;
	private CpProxyTorlemexComRecordlist1 recordListProxy = null;
	private PlaylistListener trackListListener = null;
	private TransportListener monitorListener = null;
	private MetadataListener levelsListener = null;
	private EventListener transportListener = null;
	/**
	 * Replaced wholesale by updateTrackIds and never changed in place, so callers that copy it see
	 * one consistent snapshot; null until the first id array arrives.
	 */
	private CopyOnWriteArrayList<Integer> trackIds = null;
	/**
	 * Set ahead of the device by play, stop and reload, and overwritten whenever
	 * updateTransportState reads the real value.
	 */
	private String transportState = "NO_MEDIA_PRESENT";
	private long currentId = 0;
	private boolean monitorEnabled = false;
	private boolean analogPathEnabled = true;
	private String progress = "";
	
	/**
	 * Counts in-flight proxy calls; release() blocks on it before dispose.
	 */
	private ActionCounter actionCounter = new ActionCounter(TAG);

	/**
	 * Each listener here except the progress one answers a change notification by issuing a
	 * separate action that reads the value afresh.
	 */
	private IPropertyChangeListener trackListChangeListener = new IPropertyChangeListener()
   	{
   		@Override
   		public void notifyChange()
   		{
   			Log.i(TAG, "trackListChangeListener");
   			updateTrackList();
   		}
    };

    private IPropertyChangeListener transportChangeListener = new IPropertyChangeListener()
   	{
   		@Override
   		public void notifyChange()
   		{
   			Log.i(TAG, "transportChangeListener");
   			updateTransportState();
   		}
    };

    private IPropertyChangeListener currentIdChangeListener = new IPropertyChangeListener()
   	{
   		@Override
   		public void notifyChange()
   		{
   			Log.i(TAG, "currentIdChangeListener");
   			updateCurrentId();
   		}
    };

    private IPropertyChangeListener monitorChangeListener = new IPropertyChangeListener()
   	{
   		@Override
   		public void notifyChange()
   		{
   			Log.i(TAG, "monitorChangeListener");
   			updateMonitor();
   		}
    };
    
    /**
     * Unlike the others, reads the evented value directly, with no action round trip and no log
     * line.
     */
    private IPropertyChangeListener progressChangeListener = new IPropertyChangeListener()
   	{
   		@Override
   		public void notifyChange()
   		{
   			updateProgress();
   		}
    };
    
    private IPropertyChangeListener analogPathChangeListener = new IPropertyChangeListener()
   	{
   		@Override
   		public void notifyChange()
   		{
   			Log.i(TAG, "hasAnalogPathChangeListener");
   			updateAnalogPath();
   		}
    };
    
    /**
     * Only stores the host; no device proxy exists until load(), so any action called before then
     * fails inside its own catch block.
     */
    public RecordListProxy(UpnpControlPoint.RendererDevice host)
   	{
   		mediaHost = host;
   	}

	/**
	 * Pattern shared by the WithRetry methods: the field is copied into cp so the callback ends
	 * the request on the same proxy even if release() clears the field meanwhile. A ProxyError
	 * below code 10 starts one more attempt with retry false; that attempt increments before this
	 * callback decrements, so the counter never touches zero between them and waitUntilIdle cannot
	 * return early. If begin throws, the outer catch undoes the increment.
	 */
	private void clearLevelsWithRetry( final boolean retry)
	{
		try {
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginClearLevels(new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						cp.endClearLevels(aRequestId);
					} catch (ProxyError e) {
						logProxyError(e, "clearLevels");
						if (retry && e.getErrorCode() < 10) {
							clearLevelsWithRetry( false);
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					actionCounter.decrement();
				}
			});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}

	/**
	 * Decodes consecutive big-endian 32-bit ids: bytes 00 00 01 02 give 258. Masking with 0xff
	 * stops sign extension, and integer division drops a trailing partial group, so 10 bytes yield
	 * 2 ids.
	 */
	private void updateTrackIds( IdArray idArray)
	{
		byte[] buffer = idArray.getArray();
		int count = buffer.length / 4;
		ArrayList<Integer> list = new ArrayList<Integer>( count);
		for( int i = 0; i < count; ++i) {
			int j = i * 4;
			int id = ((((((buffer[j] & 0xff) << 8) | (buffer[j + 1] & 0xff)) << 8) | (buffer[j + 2] & 0xff)) << 8) | (buffer[j + 3] & 0xff);
			list.add( id);
		}
		// A fresh list is published instead of clearing the old one, so concurrent readers never
		// see it half filled.
		trackIds = new CopyOnWriteArrayList<Integer>( list);
	}

	private void logProxyError( ProxyError e, String s) {
		if ( s == null)
			s = "";
		Log.w( TAG, s + ": " + e.getMessage());
		e.printStackTrace();
	}

	private void playWithRetry( final boolean retry)
	{
		try {
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginPlay(new ICpProxyListener() {	
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						cp.endPlay(aRequestId);
					} catch (ProxyError e) {
						logProxyError( e, "play");
						if (retry && e.getErrorCode() < 10) {
							playWithRetry( false);
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					actionCounter.decrement();
				}
			});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}

	private void recordWithRetry( final boolean retry)
	{
		try {
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginRecord(new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						cp.endRecord(aRequestId);
					} catch (ProxyError e) {
						logProxyError( e, "record");
						if (retry && e.getErrorCode() < 10) {
							recordWithRetry( false);
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					actionCounter.decrement();
				}
			});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}

	private void setRecordMonitorWithRetry( final boolean monitor, final boolean retry)
	{
		try {
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginSetRecordMonitor( monitor, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						cp.endSetRecordMonitor(aRequestId);
					} catch (ProxyError e) {
						logProxyError( e, "monitor");
						if (retry && e.getErrorCode() < 10) {
							setRecordMonitorWithRetry( monitor, false);
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					actionCounter.decrement();
				}
			});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}

	private void stopWithRetry( final boolean retry)
	{
		try {
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginStop(new ICpProxyListener() {
			@Override
			public void callbackAsyncComplete(long aRequestId) {
				try {
					cp.endStop(aRequestId);
				} catch (ProxyError e) {
					logProxyError( e, "stop");
					if (retry && e.getErrorCode() < 10) {
						stopWithRetry( false);
					}
				} catch (Exception e) {
					Log.w(TAG, e);
				}
				actionCounter.decrement();
			}
			});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}

	/**
	 * Change-driven reads like this one only log failures and never retry, leaving the previous
	 * cached value in place.
	 */
	private void updateAnalogPath()
	{
		try {
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginAnalogPath(new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						analogPathEnabled = cp.endAnalogPath( aRequestId);
						Log.i(TAG, "AnalogPath updated to " + analogPathEnabled);
	  				} catch (ProxyError e) {
	  					logProxyError( e, "updateAnalogPath");
	  				} catch (Exception e) {
						Log.w(TAG, e);
	  				}
					actionCounter.decrement();
				}
			});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}

	/**
	 * The new id is exposed through getUpdateId(); the playlist listener is only told to refresh
	 * and gets no argument.
	 */
	private void updateCurrentId()
	{
		Log.v( TAG, "updateCurrentId");
		try
		{
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginId( new ICpProxyListener()
			{
		  		@Override
		  		public void callbackAsyncComplete( long aRequestId)
		  		{
		  			Log.i(TAG, "Id callback");
	  				try {
						currentId = cp.endId( aRequestId);
						if (trackListListener != null)
							trackListListener.onUpdate();
	  				} catch (ProxyError e) {
	  					logProxyError( e, "updateCurrentTrack");
	  				} catch (Exception e) {
						Log.w(TAG, e);
	  				}
					actionCounter.decrement();
				}
		  	});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}
	
	/**
	 * Runs synchronously on the notifying thread, so the decrement sits after the try; increment
	 * cannot throw, so the pair stays balanced even when the read fails.
	 */
	private void updateProgress()
	{
		try {
			actionCounter.increment();
			progress = recordListProxy.getPropertyProgress();
			if (transportListener != null)
				transportListener.onEvent();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		actionCounter.decrement();
	}

	/**
	 * Monitor changes go to the same transport listener that transport state changes use.
	 */
	private void updateMonitor()
	{
		try {
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginGetRecordMonitor( new ICpProxyListener() {	
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						monitorEnabled = cp.endGetRecordMonitor( aRequestId);
						if (monitorListener != null)
							monitorListener.onTransportChanged();
	  				} catch (ProxyError e) {
	  					logProxyError( e, "updateMonitor");
	  				} catch (Exception e) {
						Log.w(TAG, e);
	  				}
					actionCounter.decrement();
				}
			});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}

	private void updateTrackList()
	{
		try
		{
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginIdArray( new ICpProxyListener()
		  	{
		  		@Override
		  		public void callbackAsyncComplete( long aRequestId)
		  		{
		  			Log.i(TAG, "IdArray callback");
		  			try {
		  				IdArray idArray = cp.endIdArray( aRequestId);
		  				// A null array leaves both the cached ids and the listener untouched.
		  				if (idArray != null) {
		  					updateTrackIds( idArray);
		  					Log.i(TAG, "#idArray: " + trackIds.size());
		  					if (trackListListener != null)
		  						trackListListener.onUpdate();
		  				}
	  				} catch (ProxyError e) {
	  					logProxyError( e, "updateTrackList");
	  				} catch (Exception e) {
						Log.w(TAG, e);
	  				}
					actionCounter.decrement();
				}
		  	});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
   }

	private void updateTransportState()
	{
		try
		{
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginTransportState( new ICpProxyListener()
		  	{
		  		@Override
		  		public void callbackAsyncComplete( long aRequestId)
		  		{
	  				try {
						transportState = cp.endTransportState( aRequestId);
						Log.d(TAG, "updateTransportState: " + transportState);
						if (monitorListener != null)
		  					monitorListener.onTransportChanged();
		  			} catch (ProxyError e) {
	  					logProxyError( e, "upodateTransportState");
	  				} catch (Exception e) {
						Log.w(TAG, e);
	  				}
					actionCounter.decrement();
				}
		  	});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
   }

	/**
	 * @param newMonitor	whether the RecordMonitor is enabled
	 */
	@Override
	public void setShuffle( boolean newMonitor)
	{
		// The cached flag changes before the request so isStopped() reflects it at once; it is not
		// restored if the request fails, only by a later monitor change event.
		monitorEnabled = newMonitor;
		setRecordMonitorWithRetry( monitorEnabled, true);
	}

	/**
	 * Levels are passed to the metadata listener as the raw string from the device and are not
	 * cached here.
	 */
	public void updateLevels()
	{
		try
		{
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginGetLevels( new ICpProxyListener()
		  	{
		  		@Override
		  		public void callbackAsyncComplete( long aRequestId)
		  		{
	  				try {
						String levels = cp.endGetLevels( aRequestId);
						if (levelsListener != null)
							levelsListener.onMetadataChanged( levels);
		  			} catch( ProxyError e) {
	  					logProxyError( e, "updateLevels");
	  				} catch (Exception e) {
						Log.w(TAG, e);
	  				}
					actionCounter.decrement();
				}
		  	});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}

	@Override
	public boolean isShuffle()
	{
		Log.i(TAG, "AnalogPath returned as " + analogPathEnabled);
		return analogPathEnabled;
	}

	public void load( CpDevice device)
	{
		Log.i( TAG, "Loading");
		// The release() here blocks until every pending action on the old proxy has finished.
		if (recordListProxy != null) {
			Log.w( TAG, "Already loaded");
			release();
		}
		try {
			recordListProxy = new CpProxyTorlemexComRecordlist1( device);
			// Listeners are attached before subscribe() so that no change notification arrives
			// before its listener is set. A second load first releases the proxy it had.
			recordListProxy.setPropertyIdArrayChanged( trackListChangeListener);
			recordListProxy.setPropertyTransportStateChanged( transportChangeListener);
			recordListProxy.setPropertyIdChanged( currentIdChangeListener);
			recordListProxy.setPropertyRecordMonitorChanged( monitorChangeListener);
			recordListProxy.setPropertyProgressChanged( progressChangeListener);
			recordListProxy.setPropertyAnalogPathChanged( analogPathChangeListener);
			recordListProxy.subscribe();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * With load true it fetches the ids synchronously, blocking the caller, and retries once on
	 * error codes below 10; with load false it only copies the cache. A failed fetch falls back to
	 * the cached ids, and null means none were ever received.
	 */
	@Override
	public ArrayList<Integer> getTrackIds(boolean load) {
		IdArray idArray = null;
		if ( load) {
			try {
				actionCounter.increment();
				idArray = recordListProxy.syncIdArray();
			} catch (ProxyError e) {
				logProxyError( e, "getTrackIds");
				if (e.getErrorCode() < 10) {
					// retry once
	  				try {
						idArray = recordListProxy.syncIdArray();
					} catch (Exception e1) {
						Log.w( TAG, e1);
					}
				}
			} catch (Exception e) {
				Log.w(TAG, e);
			}
			// One decrement matches the single increment even when the retry ran.
			actionCounter.decrement();
		}
		if (idArray != null)
			updateTrackIds( idArray);
		return trackIds == null ? null : new ArrayList<Integer>( trackIds);
	}

	public void lookupMetadata()
	{
		try {
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginLookupMetadata(new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						cp.endLookupMetadata(aRequestId);
					} catch (ProxyError e) {
						logProxyError( e, "lookupMetadata");
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					actionCounter.decrement();
				}
			});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}

	/**
	 * Starts recording; the status says RECORDING before the device answers, until the next
	 * transport state event replaces it.
	 */
	@Override
	public void reload() {
		transportState = "RECORDING";
		recordWithRetry( true);
	}

	/**
	 * Passes the action string through unchanged and, unlike record, play and stop, never retries.
	 */
	public void recordAction( final String action) {
		try {
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginRecordAction(action, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						cp.endRecordAction(aRequestId);
					} catch (ProxyError e) {
						logProxyError( e, "recordAction");
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					actionCounter.decrement();
				}
			});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}

	/**
	 * The field is cleared before waiting so calls made meanwhile fail at once in their catch
	 * blocks instead of starting new requests, while callbacks already pending still hold their
	 * own reference and finish before dispose. A second call sees null and does nothing.
	 */
	public void release()
	{
		CpProxyTorlemexComRecordlist1 proxy = recordListProxy;
		if (proxy != null) {
			recordListProxy = null;
			actionCounter.waitUntilIdle();
			proxy.dispose();
		}
	}

	@Override
	public void setTracks( int first, ArrayList<String> metadata, ArrayList<String> uris, boolean play) {
	}

	@Override
	public void addTrack( int afterId, String metadata, String uri, Boolean play) {
	}

	@Override
	public void play() {
		transportState = "PLAYING";
		playWithRetry( true);
	}

	@Override
	public void pause() {
	}

	@Override
	public void previous() {
	}

	@Override
	public void next() {
	}

	@Override
	public void stop() {
		transportState = "STOPPED";
		stopWithRetry( true);
	}

	/**
	 * Asks the device about every cached id in one blocking call through getTrackInfo; null before
	 * any ids are known.
	 */
	@Override
	public String getName() {
		return trackIds == null ? null : getTrackInfo( new ArrayList<Integer>( trackIds));
	}

	public void clearLevels() {
		clearLevelsWithRetry( true);
	}

	/**
	 * Ids are sent as one space-separated string with a trailing space, so [3, 7] becomes "3 7 ",
	 * and an empty list sends an empty string. Like getTrackIds it blocks and retries once below
	 * error code 10, returning null on failure.
	 */
	@Override
	public String getTrackInfo( ArrayList<Integer> list) {
		if (list == null)
			return null;
		StringBuilder builder = new StringBuilder();
		for( Integer i : list) {
			builder.append( i);
			builder.append( ' ');
		}
		String array = builder.toString();
		String ret = null;
		try
		{
			actionCounter.increment();
			ret = recordListProxy.syncReadList( array);
		} catch (ProxyError e) {
			logProxyError( e, "getTracks");
			if (e.getErrorCode() < 10) {
				// retry once
  				try {
  					ret = recordListProxy.syncReadList( array);
				} catch (Exception e1) {
					Log.w( TAG, e1);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		actionCounter.decrement();
		return ret;
	}

	@Override
	public void setRepeat(boolean mode) {
	}

	public String getProgress()	{
		return progress;
	}

	@Override
	public void seek(long position) {
	}

	/**
	 * Returns the cached record-monitor flag.
	 */
	@Override
	public boolean isStopped() {
		return monitorEnabled;
	}

	@Override
	public void setAutoAdvance(boolean mode) {
	}

	@Override
	public void selectIndex(int index) {
	}

	@Override
	public boolean isPlaying2() {
		return false;
	}

	@Override
	public boolean isAutoAdvance() {
		return false;
	}

	@Override
	public void setPlaylistListener( PlaylistListener trackListListener) {
		this.trackListListener = trackListListener;
	}

	@Override
	public void setMetadataListener(MetadataListener listener) {
		this.levelsListener = listener;
	}

	@Override
	public void setTransportListener(TransportListener monitorListener) {
		this.monitorListener = monitorListener;
	}

	/**
	 * Only the transport state is re-read; other cached values wait for their own change events.
	 */
	@Override
	public void refresh() {
		updateTransportState();
	}

	@Override
	public String getStatus() {
		return transportState;
	}

	@Override
	public void deleteAll() {
		try {
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginDeleteAll(new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						cp.endDeleteAll(aRequestId);
					} catch (ProxyError e) {
						logProxyError( e, "deleteAll");
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					actionCounter.decrement();
				}
			});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}

	/**
	 * Sends a DeleteId request for the given id, with the same counter handling as deleteAll and
	 * no retry.
	 */
	@Override
	public void playTrack( int id) {
		try {
			actionCounter.increment();
			final CpProxyTorlemexComRecordlist1 cp = recordListProxy;
			cp.beginDeleteId( id, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aRequestId) {
					try {
						cp.endDeleteId( aRequestId);
					} catch (ProxyError e) {
						logProxyError( e, "deleteId");
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					actionCounter.decrement();
				}
			});
		} catch (Exception e) {
			actionCounter.decrement();
			Log.w(TAG, e);
		}
	}

	/**
	 * Last id read by updateCurrentId, 0 before any such event.
	 */
	@Override
	public long getUpdateId() {
		return currentId;
	}

	@Override
	public void setEventListener(EventListener eventListener) {
		this.transportListener = eventListener;
	}
	
}
