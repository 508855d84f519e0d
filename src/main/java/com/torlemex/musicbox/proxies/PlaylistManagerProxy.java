/*
 * Wraps an OpenHome PlaylistManager control-point proxy for one device. It keeps a local cache of
 * playlists (id, name, image URI) and of per-playlist tokens, and offers playlist and track edits.
 * load creates the proxy, registers three property-change listeners and subscribes; those
 * listeners rebuild the caches, where an image change also rebuilds the playlists, and then notify
 * the registered playlist, add-to-playlist and channel listeners. Edits use begin/end asynchronous
 * actions, and most remote calls are bracketed by callGuard so unload can wait for in-flight calls
 * before disposing the proxy. Failures are logged and swallowed, so callers get -1, null or no
 * callback instead of an exception.
 */
package com.torlemex.musicbox.proxies;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgPlaylistManager1;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgPlaylistManager1.PlaylistRead;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.playlist.PlaylistUtils;

public class PlaylistManagerProxy implements PlaylistManager, ChannelSource {

	static final String TAG = "PrxPlaylistManager";

	/**
	 * Null until load, and set back to null by unload; any edit made while it is null throws a
	 * NullPointerException, which is caught and logged.
	 */
	private CpProxyAvOpenhomeOrgPlaylistManager1 proxy = null;
	private PlaylistManager.PlaylistListener playlistListener = null;
	private ChannelSource.ChannelListener tracksListener = null;
	private PlaylistManager.PlaylistListener addToPlaylistListener = null;
	/**
	 * Replaced wholesale by updatePlaylists, so readers iterating it see a full snapshot;
	 * updateTokens still renames entries in place.
	 */
	private CopyOnWriteArrayList<PlaylistEntry> playlists = new CopyOnWriteArrayList<PlaylistEntry>();

	/**
	 * Image id to URI, rebuilt from the ImagesXml property; ids of zero or less are never stored.
	 */
	private SparseArray<String> imageUris = new SparseArray<String>();
	/**
	 * Last token seen for each playlist id; a new or different token marks that playlist as
	 * changed.
	 */
	private SparseArray<Integer> trackTokens = new SparseArray<Integer>();

	/**
	 * -1 means no selection; load resets it.
	 */
	private int selectedPlaylistId = -1;

	/**
	 * Counts remote calls in flight; unload blocks until it drops to zero.
	 */
	private ActionCounter callGuard = new ActionCounter(TAG);

	public PlaylistManagerProxy(ServerDevice aServer) {
		Log.v(TAG, "Creating");
	}

	private void logProxyError(ProxyError error, String aMethod) {
		Log.w(TAG, (aMethod == null ? "" : aMethod) + ": " + error.getMessage());
		error.printStackTrace();
	}

	/**
	 * Returns the new track id, or -1 on any failure; InsertTask uses that id as the after id for
	 * the next track.
	 */
	private long syncInsertTrack(long aListId, long aAfterId, String aUri) {
		try {
			callGuard.increment();
			return proxy.syncInsert(aListId, aAfterId, aUri);
		} catch (ProxyError error) {
			logProxyError(error, "syncInsert");
		} catch (Exception error) {
			Log.w(TAG, error);
		} finally {
			callGuard.decrement();
		}
		return -1;
	}

	/**
	 * Returns null on failure, so callers that read its fields end up in their own catch blocks.
	 */
	private PlaylistRead syncReadPlaylist(long anId) {
		try {
			callGuard.increment();
			return proxy.syncPlaylistRead(anId);
		} catch (ProxyError error) {
			logProxyError(error, "syncPlaylistRead");
		} catch (Exception error) {
			Log.w(TAG, error);
		} finally {
			callGuard.decrement();
		}
		return null;
	}

	private String syncReadList(long playlistId, String idList) {
		try {
			callGuard.increment();
			return proxy.syncReadList(playlistId, idList);
		} catch (ProxyError error) {
			logProxyError(error, "syncReadList");
		} catch (Exception error) {
			Log.w(TAG, error);
		} finally {
			callGuard.decrement();
		}
		return null;
	}

	private IPropertyChangeListener idArrayListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			updatePlaylists();
		}
	};

	private IPropertyChangeListener tokenArrayListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			updateTokens();
		}
	};

	private IPropertyChangeListener imagesListener = new IPropertyChangeListener() {
		@Override
		public void notifyChange() {
			updateImages();
		}
	};

	/**
	 * Parses XML whose root element holds Entry children, each with Id and Uri elements; for
	 * example, one Entry with Id 3 and Uri u gives a map of {3: u}. Null XML gives an empty map.
	 */
	private void updateImages() {

		try {
			String propertyImagesXml = proxy.getPropertyImagesXml();
			SparseArray<String> newImageUris = new SparseArray<String>();
			if (propertyImagesXml != null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// Rejects DOCTYPE declarations when the parser supports this feature; if it
					// does not, parsing goes on without it.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
					// Feature not supported by this parser.
				}
				factory.setExpandEntityReferences(false);
				final Document parentNode = factory.newDocumentBuilder().
						parse(new InputSource(new StringReader(propertyImagesXml.trim())));
				// Whitespace text nodes among the children are skipped by the Entry name check
				// below.
				Node entryList = parentNode.getFirstChild();
				NodeList entries = entryList.getChildNodes();
				for (int i = 0; i < entries.getLength(); i++) {
					Node entry = entries.item(i);
					if ("Entry".equals(entry.getNodeName())) {
						int imageId = -1;
						String imageUri = null;
						NodeList entryElements = entry.getChildNodes();
						for (int j = 0; j < entryElements.getLength(); j++) {
							Node entryElement = entryElements.item(j);
							if ("Id".equals(entryElement.getNodeName())) {
								// A non-numeric Id throws here, which abandons the whole update
								// and leaves the old imageUris in place.
								imageId = Integer.parseInt(entryElement.getTextContent());
							} else if ("Uri".equals(entryElement.getNodeName())) {
								imageUri = entryElement.getTextContent();
							}
						}
						// An Entry with no Id, or an Id of zero or less, is dropped; a missing Uri
						// is stored as null.
						if (imageId > 0) {
							newImageUris.put(imageId, imageUri);
						}					
					}
				}
			}
			imageUris = newImageUris;
			// Each playlist entry holds its own copy of the image URI, so the entries must be
			// rebuilt to pick up the new map.
			updatePlaylists(); // Refresh entries with the new image URIs
		} catch (Exception e) {
			Log.e(TAG, "updateImages: " + e);
		}
	}

	/**
	 * Reads IdArray, makes one synchronous PlaylistRead per id, builds a new list in IdArray
	 * order, swaps it in and notifies both playlist listeners. If a single read fails (null
	 * result), only that entry is skipped. If the id fetch fails, toIntArray throws, and the
	 * method returns without swapping or notifying.
	 */
	private void updatePlaylists() {
		try {
			byte[] idArrayBuf = fetchPlaylistIds();
			int idArray[] = toIntArray(idArrayBuf);
			Log.v(TAG, "updatePlaylists: idArray length " + idArray.length);
			ArrayList<PlaylistEntry> newPlaylists = new ArrayList<PlaylistEntry>(idArray.length);
			PlaylistEntry entry;
			for (int i = 0; i < idArray.length; i++) {
				try {
					PlaylistRead pl = syncReadPlaylist(idArray[i]);
					entry = new PlaylistEntry();
					entry.setId(idArray[i]);
					entry.setName(pl.getName());
					// Gives null when the image id is not in imageUris.
					entry.setImageUri(getImageUri(pl.getImageId()));
					newPlaylists.add(entry);
				} catch (ProxyError error) {
					logProxyError(error, "updatePlaylists");
				} catch (Exception error) {
					Log.w(TAG, error);
				}
			}
			playlists = new CopyOnWriteArrayList<PlaylistEntry>(newPlaylists);
			if (playlistListener != null) {
				playlistListener.onPlaylistChanged();
			}
			if (addToPlaylistListener != null) {
				addToPlaylistListener.onPlaylistChanged();
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Pairs idArray[i] with playlists.get(i), the entry at the same position, because
	 * updatePlaylists builds playlists in IdArray order. For each changed token it re-reads the
	 * name and asks the channel listener to refresh that playlist.
	 */
	private void updateTokens() {
		boolean tracksChanged = false;
		try {
			byte[] indexArrayBuf = proxy.getPropertyIdArray();
			byte[] tokenArrayBuf = proxy.getPropertyTokenArray();
			int idArray[] = toIntArray(indexArrayBuf);
			int tokenArray[] = toIntArray(tokenArrayBuf);
			// If the lengths differ, the whole update is skipped and the cached tokens stay as
			// they were.
			if (idArray.length != tokenArray.length) {
				Log.w(TAG, "updateTokens: length mismatch " + idArray.length + " " + tokenArray.length);				
			} else {
				for (int i = 0; i < tokenArray.length; i++) {
					Integer oldTokenObject = trackTokens.get(idArray[i]);
					// An id with no cached token counts as changed, so the first token update
					// after load refreshes every playlist once.
					if ((oldTokenObject == null) || (oldTokenObject.intValue() != tokenArray[i])) {
						trackTokens.put(idArray[i], tokenArray[i]);
						if (playlists != null && i < playlists.size() && playlists.get(i) != null) {
							// A null result throws inside the try and stops the loop; any name
							// change made before that is still reported below, because that check
							// sits outside the try.
							PlaylistRead pl = syncReadPlaylist(idArray[i]);
							if (!pl.getName().equals(playlists.get(i).getName())) {
								playlists.get(i).setName(pl.getName());
								tracksChanged = true;
							}
						}
						// Refresh tracks.
						if (tracksListener != null) {
							tracksListener.onChannelSelected(idArray[i]);
						}			
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "updateTokens: " + e);
		}
		// playlistListener is notified only when a name actually changed, not for token changes
		// alone.
		if (tracksChanged && playlistListener != null) {
			playlistListener.onPlaylistChanged();
		}
	}

	/**
	 * Decodes big-endian 32-bit values; bytes 00 00 01 02 give 258. Trailing bytes short of a full
	 * four are ignored, and a null buffer throws.
	 */
	private int[] toIntArray(byte[] buf) {
		int[] array = new int[buf.length / 4];
		for (int i = 0; i < array.length; i++) {
			array[i] = 0;
			for (int j = 0; j < 4; j++) {
				array[i] <<= 8;
				array[i] |= buf[(i * 4) + j] & 0xff;
			}
		}
		return array;
	}

	/**
	 * Returns null on failure, which makes toIntArray throw in updatePlaylists.
	 */
	private byte[] fetchPlaylistIds() {
		try {
			callGuard.increment();
			return proxy.getPropertyIdArray();
		} catch (Exception error) {
			Log.w(TAG, error);
		} finally {
			callGuard.decrement();
		}
		return null;
	}

	private String getImageUri(long imageId) {
		return imageUris.get((int) imageId);
	}

	public void setSelectedPlaylistId(int playlistId) {
		selectedPlaylistId = playlistId;
	}

	public int getSelectedPlaylistId() {
		return selectedPlaylistId;
	}

	@Override
	public void setPlaylistListener(PlaylistManager.PlaylistListener aListener) {
		playlistListener = aListener;
	}

	/**
	 * Copies the list so callers cannot change the cache; the PlaylistEntry objects themselves are
	 * shared.
	 */
	@Override
	public ArrayList<PlaylistEntry> getItems() {
		return new ArrayList<PlaylistEntry>(playlists);
	}

	@Override
	public void setChannelListener(ChannelSource.ChannelListener aListener) {
		tracksListener = aListener;
	}

	public void setAddToPlaylistListener(PlaylistManager.PlaylistListener aListener) {
		Log.d(TAG, "setAddToPlaylistListener: " + aListener);
		addToPlaylistListener = aListener;
	}

	/**
	 * Clears the field first so new calls fail at once, waits for calls in flight, and only then
	 * disposes; disposing first would let pending callbacks use a disposed proxy.
	 */
	public void unload() {
		if (proxy != null) {
			CpProxyAvOpenhomeOrgPlaylistManager1 oldProxy = proxy;
			proxy = null;
			callGuard.waitUntilIdle();
			oldProxy.dispose();
		}
	}

	@Override
	public void insertChannel(int aListId, int aAfterId, PlayListChannel aChannel) {
		try {
			callGuard.increment();
			// Captured locally so the callback ends the action on the same proxy, even if unload
			// clears the field in the meantime.
			final CpProxyAvOpenhomeOrgPlaylistManager1 callProxy = proxy;
			callProxy.beginInsert(aListId, aAfterId, aChannel.getUri(), new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aAsyncHandle) {
					try {
						callProxy.endInsert(aAsyncHandle);
					} catch (ProxyError error) {
						logProxyError(error, "insertPlaylistTrack");
					} catch (Exception error) {
						Log.w(TAG, error);
					} finally {
						callGuard.decrement();
					}
				}
			});
		} catch (Exception error) {
			// Balances the increment when the begin call throws, since the callback will then
			// never run.
			callGuard.decrement();
			Log.w(TAG, error);
		}
	}

	public void insertTrackByUri(int aListId, String aUri) {
		try {
			callGuard.increment();
			final CpProxyAvOpenhomeOrgPlaylistManager1 callProxy = proxy;
			// Passes -1 as the after id, the same value InsertTask uses for its first track.
			callProxy.beginInsert(aListId, -1, aUri, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aAsyncHandle) {
					try {
						callProxy.endInsert(aAsyncHandle);
					} catch (ProxyError error) {
						logProxyError(error, "insertTrack");
					} catch (Exception error) {
						Log.w(TAG, error);
					} finally {
						callGuard.decrement();
					}
				}
			});
		} catch (Exception error) {
			callGuard.decrement();
			Log.w(TAG, error);
		}
	}

	public static interface InsertCountListener {
		public void onInsertCompleted(int insertedCount);
	}

	/**
	 * Returns at once; the inserted count reaches the listener later through onPostExecute.
	 */
	public void insertTracks(int aListId, ArrayList<String> aUris, InsertCountListener listener) {
		new InsertTask(aListId, aUris, listener).execute();
	}

	private class InsertTask extends AsyncTask<Void, Void, Integer> {

		int playlistId;
		ArrayList<String> uris;
		InsertCountListener listener;

		public InsertTask(int aListId, ArrayList<String> aUris, InsertCountListener aListener) {
			playlistId = aListId;
			uris = aUris;
			listener = aListener;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			int count = 0;
			// Chains the inserts so order is kept: for uris [a,b,c], a goes after -1 and returns
			// 7, b goes after 7 and returns 8, and c goes after 8, giving a count of 3. If b
			// returns -1, the loop stops with a count of 1.
			long prevId = -1;

			try {
				for (int i = 0; i < uris.size(); i++) {
					String uri = uris.get(i);
					long newId = syncInsertTrack(playlistId, prevId, uri);
					if (newId >= 0) {
						count++;
					} else {
						break; // Track Id should not be -ve
					}
					prevId = newId;
				}
			} catch (ProxyError error) {
				Log.i(TAG, "Insert failed: " + error);
			} catch (Exception error) {
				Log.w(TAG, error);
			}

			return count;
		}

		@Override
		protected void onPostExecute(Integer aResult) {
			if (listener != null) {
				listener.onInsertCompleted(aResult);
			}
		}
	}

	public static interface PlaylistIdListener {
		public void onPlaylistInserted(int playlistId);
	}

	@Override
	public void addItem(String aTitle, final PlaylistIdListener aIdListener) {
		try {
			callGuard.increment();
			final CpProxyAvOpenhomeOrgPlaylistManager1 callProxy = proxy;
			callProxy.beginPlaylistInsert(0, aTitle, "", 0, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aAsyncHandle) {
					try {
						long id = callProxy.endPlaylistInsert(aAsyncHandle);
						if (aIdListener != null) {
							aIdListener.onPlaylistInserted((int) id);
						}
					} catch (ProxyError error) {
						logProxyError(error, "insertPlaylist");
					} catch (Exception error) {
						Log.w(TAG, error);
					} finally {
						callGuard.decrement();
					}
				}
			});
		} catch (Exception error) {
			callGuard.decrement();
			Log.w(TAG, error);
		}
	}

	@Override
	public void removeItem(int aListId) {
		try {
			callGuard.increment();
			final CpProxyAvOpenhomeOrgPlaylistManager1 callProxy = proxy;
			callProxy.beginPlaylistDeleteId(aListId, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aAsyncHandle) {
					try {
						callProxy.endPlaylistDeleteId(aAsyncHandle);
					} catch (ProxyError error) {
						logProxyError(error, "deletePlaylist");
					} catch (Exception error) {
						Log.w(TAG, error);
					} finally {
						callGuard.decrement();
					}
				}
			});
		} catch (Exception error) {
			callGuard.decrement();
			Log.w(TAG, error);
		}
	}

	@Override
	public void setItemTitle(int aListId, String aTitle) {
		try {
			callGuard.increment();
			final CpProxyAvOpenhomeOrgPlaylistManager1 callProxy = proxy;
			callProxy.beginPlaylistSetName(aListId, aTitle, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aAsyncHandle) {
					try {
						callProxy.endPlaylistSetName(aAsyncHandle);
					} catch (ProxyError error) {
						logProxyError(error, "setPlaylistName");
					} catch (Exception error) {
						Log.w(TAG, error);
					} finally {
						callGuard.decrement();
					}
				}
			});
		} catch (Exception error) {
			callGuard.decrement();
			Log.w(TAG, error);
		}
	}

	@Override
	public String getItemUri(int aListId) {
		try {
			callGuard.increment();
			return proxy.syncReadList(aListId, "-1 ");
		} catch (ProxyError error) {
			logProxyError(error, "playlistTracks");
		} catch (Exception error) {
			Log.w(TAG, error);
		} finally {
			callGuard.decrement();
		}
		return null;
	}

	@Override
	public void moveChannel(int aTrackId, int aTargetId) {
		try {
			callGuard.increment();
			final CpProxyAvOpenhomeOrgPlaylistManager1 callProxy = proxy;
			callProxy.beginDeleteId(aTrackId, aTargetId, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aAsyncHandle) {
					try {
						callProxy.endDeleteId(aAsyncHandle);
					} catch (ProxyError error) {
						logProxyError(error, "deleteTrack");
					} catch (Exception error) {
						Log.w(TAG, error);
					} finally {
						callGuard.decrement();
					}
				}
			});
		} catch (Exception error) {
			callGuard.decrement();
			Log.w(TAG, error);
		}
	}

	@Override
	public void deleteChannel(int aTrackId) {
		try {
			callGuard.increment();
			final CpProxyAvOpenhomeOrgPlaylistManager1 callProxy = proxy;
			callProxy.beginDeleteAll(aTrackId, new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aAsyncHandle) {
					try {
						callProxy.endDeleteAll(aAsyncHandle);
					} catch (ProxyError error) {
						logProxyError(error, "deleteTracks");
					} catch (Exception error) {
						Log.w(TAG, error);
					} finally {
						callGuard.decrement();
					}
				}
			});
		} catch (Exception error) {
			callGuard.decrement();
			Log.w(TAG, error);
		}
	}

	/**
	 * Takes the title from the cached playlists, or an empty string if the id is absent, then
	 * reads the track XML asynchronously. The parsed channels go to tracksListener on the callback
	 * thread.
	 */
	public void readTracks(int aListId) {
		String listTitle = "";
		for(PlaylistEntry pe:playlists) {
			if(pe.getId() == aListId) {
				listTitle = pe.getName();
				break;
			}
		}
		// Final copies let the anonymous callback use the id and title.
		final int listId = aListId;
		final String playlistName = listTitle;
		try {
			callGuard.increment();
			final CpProxyAvOpenhomeOrgPlaylistManager1 callProxy = proxy;
			callProxy.beginReadList(aListId, "-1 ", new ICpProxyListener() {
				@Override
				public void callbackAsyncComplete(long aAsyncHandle) {
					try {
						String trackXml = callProxy.endReadList(aAsyncHandle);
						ArrayList<PlayListChannel> channels = PlaylistUtils.xmlToTrackList(trackXml);
						if (tracksListener != null) {
							tracksListener.onChannelsChanged(listId, playlistName, channels);
						}
					} catch (ProxyError error) {
						logProxyError(error, "readTracks");
					} catch (Exception error) {
						Log.w(TAG, error);
					} finally {
						callGuard.decrement();
					}
				}
			});
		} catch (Exception error) {
			callGuard.decrement();
			Log.w(TAG, error);
		}
	}

	/**
	 * Mutable holder filled by updatePlaylists; name and imageUri start as empty strings, and
	 * toString shows the name.
	 */
	public static class PlaylistEntry {

		private String name = "";
		private String imageUri = "";
		private int id;

		public String getImageUri() {
			return imageUri;
		}

		public int getId() {
			return id;
		}


		public String getName() {
			return name;
		}

		public void setImageUri(String aImageUri) {
			imageUri = aImageUri;
		}

		public void setId(int aId) {
			id = aId;
		}

		public void setName(String aName) {
			name = aName;
		}

		@Override
		public String toString() {
			return name;
		}
	}


	/**
	 * A second load first unloads the old proxy. The listeners are set before subscribe so that no
	 * property change after subscribing is missed.
	 */
	public void load(CpDevice device) {
		Log.i(TAG, "Loading");
		if(proxy != null) {
			Log.w(TAG, "Already loaded");
			unload();
		}
		try {
			proxy = new CpProxyAvOpenhomeOrgPlaylistManager1(device);
			proxy.setPropertyIdArrayChanged(idArrayListener);
			proxy.setPropertyTokenArrayChanged(tokenArrayListener);
			proxy.setPropertyImagesXmlChanged(imagesListener);

			proxy.subscribe();

			// A new device starts with no playlist selected.
			selectedPlaylistId = -1;
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

}
