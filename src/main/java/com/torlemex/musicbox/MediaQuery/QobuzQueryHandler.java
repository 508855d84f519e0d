/*
 * Serves the app's media browse, search and edit requests from a Qobuz client, taking each request
 * either as a slash-separated "qobuz/..." path, which startBrowse routes to one loader, or as
 * search text, or by reporting an error at once. Each client callback turns the returned models
 * into album, artist, playlist, track or container items whose id is the parent path plus "/" plus
 * the remote id, so later calls get the remote id back with lastSegment. Every list result goes
 * through publishResults, which appends to the shared item list given to the constructor, moves
 * the paging state kept on the QueryParams and notifies the listener. setStatusListener must run
 * before any query, because reportError and publishResults call the listener directly. Favourite,
 * playlist edit and delete actions go to the client, and success or an error message is passed to
 * an optional callback.
 */
package com.torlemex.musicbox.MediaQuery;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.ErrorCode;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.MatchType;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.OnQueryCompleteListener;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.QueryParams;
import com.torlemex.musicbox.MediaView.AlbumItem;
import com.torlemex.musicbox.MediaView.ArtistItem;
import com.torlemex.musicbox.MediaView.ContainerItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.MediaItem.MediaItemType;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.externalServices.Qobuz.QobuzClient;
import com.torlemex.musicbox.externalServices.Qobuz.data.Album;
import com.torlemex.musicbox.externalServices.Qobuz.data.AlbumSummary;
import com.torlemex.musicbox.externalServices.Qobuz.data.Artist;
import com.torlemex.musicbox.externalServices.Qobuz.data.ArtistDetail;
import com.torlemex.musicbox.externalServices.Qobuz.data.NamedResource;
import com.torlemex.musicbox.externalServices.Qobuz.data.Playlist;
import com.torlemex.musicbox.externalServices.Qobuz.data.PlaylistTrack;
import com.torlemex.musicbox.externalServices.Qobuz.data.Track;
import com.torlemex.musicbox.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class QobuzQueryHandler implements MediaQueryBackend {
	private static final String TAG = "QobuzQueryHandler";
	/**
	 * Caps the page size that publishResults stores as the page timeout, and pads the total when a
	 * page reports items but a zero total.
	 */
	private static final int PAGE_SIZE = 50;
	/**
	 * Passed as the position of every ArtistItem built here.
	 */
	private static final int UNKNOWN_POSITION = -1;

	/**
	 * Handed back as the first argument of every listener notification.
	 */
	private MediaQueryAsyncHandler service;
	private Context context;
	/**
	 * Set only by setStatusListener; reportError and publishResults use it without a null check.
	 */
	private OnQueryCompleteListener listener;
	/**
	 * Owned by the caller and shared across queries; publishResults appends each converted page to
	 * it.
	 */
	private ArrayList<MediaItem> items;

	public QobuzQueryHandler(Context context, MediaQueryAsyncHandler service, ArrayList<MediaItem> items) {
		this.items = items;
		this.context = context;
		this.service = service;
	}

	/**
	 * Returns the text after the last '/', for example "qobuz/my/albums/42" gives "42". A null
	 * path or one with no slash gives "", so the result is never null.
	 */
	private String lastSegment(String path) {
		if (path != null) {
			int index = path.lastIndexOf('/');
			if (index >= 0)
				return path.substring(index + 1);
		}
		return "";
	}

	/**
	 * The id is the parent path plus the album id, so lastSegment recovers the album id. The
	 * subtitle holds an artist browse path only when the artist id is known, and getMenuItems
	 * offers show-artist only when it is set.
	 */
	private AlbumItem toAlbum(AlbumSummary el, String artist) {
		// For example, parent "qobuz/my/albums" and album 42 give "qobuz/my/albums/42", which
		// startBrowse sends to loadAlbumTracks with parts[3] = "42".
		String id = artist + "/" + el.getId();
		String title = el.getTitle();
		int count = el.getTracksCount();
		long duration = el.getDuration();

		String artistName = null;
		String artistLink = null;
		if (el.getArtist() != null) {
			artistName = el.getArtist().getName();
			if (el.getArtist().getId() != null)
				artistLink = "qobuz/search/artists/" + el.getArtist().getId();
		}
		String image = QobuzClient.getSmallImageUrl(el.getImage());

		// The parent path goes in a second time as the last constructor argument.
		AlbumItem item = new AlbumItem(id, title, artistName, image, count, artist);
		item.setTotalDuration(duration);
		item.setSubtitle(artistLink);

		// Only the full Album model has a description; summaries from list calls leave the label
		// unset.
		if (el instanceof Album) {
			Album album = ((Album) el);
			if (album.getDescription() != null)
				item.setLabel(album.getDescription());
		}

		return item;
	}

	/**
	 * Builds an artist item with id parent + "/" + artist id and the large image; only an
	 * ArtistDetail model brings a biography.
	 */
	private ArtistItem toArtist(Artist el, String parent) {
		String id = parent + "/" + el.getId();
		String title = el.getName();
		String image = QobuzClient.getLargeImageUrl(el.getImage());
		int album_count = el.getAlbumsCount();

		ArtistItem item = new ArtistItem(id, title, image, album_count, UNKNOWN_POSITION, parent);

		if (el instanceof ArtistDetail) {
			ArtistDetail detail = (ArtistDetail)el;
			if (detail.getBiography() != null)
				item.setBiography(detail.getBiography().getContent());
		}

		return item;
	}


	/**
	 * Unlike the other converters, the id uses the resource's path, not an id, so parent "qobuz"
	 * with path "discover" gives "qobuz/discover", which startBrowse routes to loadDiscover. The
	 * image is added only when it is non-empty.
	 */
	private ContainerItem toCategory(NamedResource el, String artist) {
		String id = artist + "/" + el.getPath();
		String label = el.getName();
		ContainerItem item = new ContainerItem(id, label, artist, 1);

		String image = el.getImage();
		if (image != null && !image.isEmpty())
			item.addEntry(new AlbumArtUri(image, null));

		return item;
	}

	/**
	 * Uses the first 300-size image if there is one, then the first plain image, and otherwise
	 * none. The editable flag decides whether queryNextPage keeps the playlist and whether
	 * getMenuItems offers delete.
	 */
	private PlaylistItem toPlaylist(Playlist el, String artist) {
		String id = artist + "/" + el.getId();
		String title = el.getName();
		int count = el.getTracksCount();
		long duration = el.getDuration();

		String image = null;
		if (el.getImages300() != null && el.getImages300().size() != 0)
			image = el.getImages300().get(0);
		else if (el.getImages() != null && el.getImages().size() != 0)
			image = el.getImages().get(0);

		PlaylistItem item = new PlaylistItem(id, title, image, count, artist);
		item.setDuration(duration);

		item.setEditable(QobuzClient.isOwnPlaylist(el));

		return item;
	}

	/**
	 * Builds a track item with id parent + "/" + track id and the title, album, track number, year
	 * and genre. It adds performer and composer properties and album art, and one playback
	 * resource chosen by what the track allows.
	 */
	private TrackItem toTrack(Track el, String artist) {
		String id = artist + "/" + el.getId();
		String path = el.getTitle();
		int duration = el.getDuration();
		String albumTitle = null;
		String performerName = null;
		String performerLink = null;
		String image = null;
		String composer = null;
		String genre = null;
		int year = -1;
		// For example, disc 2 track 5 becomes 2005, while disc 0 or 1 leaves the track number as
		// it is.
		int disk = el.getMediaNumber();
		int track = el.getTrackNumber();
		// multi-disc albums keep the disc number in the thousands
		if (disk > 1)
			track += 1000 * disk;

		if (el.getAlbum() != null) {
			albumTitle = el.getAlbum().getTitle();
			if (el.getAlbum().getGenre() != null)
				genre = el.getAlbum().getGenre().getName();

			image = QobuzClient.getSmallImageUrl(el.getAlbum().getImage());
			// Stays -1 when parseYear cannot get a year.
			year = parseYear(el.getAlbum());

			if (el.getAlbum() instanceof Album) {
				Album album = (Album)(el.getAlbum());
				if (album.getComposer() != null)
					composer = album.getComposer().getName();
			}
		}

		TrackItem it = new TrackItem(id, path, albumTitle, track, year, genre, artist);

		// A playlist entry's title is replaced by its playlist-track id.
		if (el instanceof PlaylistTrack) {
			PlaylistTrack playlistTrack = (PlaylistTrack)el;
			it.setTitle(playlistTrack.getPlaylistTrackId());
		}

		// The link is built whenever there is a performer, without the non-null id check that
		// toAlbum makes.
		if (el.getPerformer() != null) {
			performerName = el.getPerformer().getName();
			performerLink = "qobuz/search/artists/" + el.getPerformer().getId();
		}
		it.setSubtitle(performerLink);

		if (performerName != null && !performerName.isEmpty())
			it.addProperty(new Contributor("upnp:artist", performerName));
		if (composer != null && !composer.isEmpty())
			it.addProperty(new Contributor("upnp:author", "Composer", composer));

		if (image != null)
			it.addEntry(new AlbumArtUri(image, null));

		String url = QobuzClient.buildTrackUri(el.getId());

		MediaResource res = null;
		// Streamable tracks get a FLAC resource with duration times 1000 and the sampling rate
		// times 1000. For example, 44.1 and 16 bits give 44100 Hz and a bitrate field of 44100 *
		// 16 = 705600.
		if (el.isStreamable()) {
			int sampleRate = (int)(el.getMaximumSamplingRate() * 1000.0);
			int bitDepth = el.getMaximumBitDepth();
			res = new MediaResource(url, "http-get:*:audio/flac:*", 0, duration * 1000,
					sampleRate * bitDepth, 2, sampleRate, bitDepth, null);
		} else {
			// Sampleable tracks get an MP3 resource with a fixed 45000 duration, 320000 bitrate,
			// stereo, 44100 Hz and 16 bits. Other tracks get the same resource with a zero
			// duration.
			if (el.isSampleable()) {
				res = new MediaResource(url, "http-get:*:audio/mpeg:*", 0, 45000, 320 * 1000, 2, 44100, 16, null);
			} else {
				Log.i(TAG, "Track: " + path + " empty MP3");
				res = new MediaResource(url, "http-get:*:audio/mpeg:*", 0, 0, 320 * 1000, 2, 44100, 16, null);
			}
		}
		it.addResource(res);

		return it;
	}

	/**
	 * Returns the first non-null artist name, or null for a null or empty list or when every name
	 * is null.
	 */
	private String firstArtistName(List<Artist> artists) {
		String name = null;
		if (artists != null) {
			Iterator<Artist> it = artists.iterator();
			while (it.hasNext()) {
				name = it.next().getName();
				if (name != null)
					return name;
			}
		}
		return name;
	}

	/**
	 * Returns everything before the last '/', for example "qobuz/my/albums/42" gives
	 * "qobuz/my/albums". A null path or one with no slash gives "".
	 */
	private String parentPath(String path) {
		if (path != null) {
			int index = path.lastIndexOf('/');
			if (index >= 0)
				return path.substring(0, index);
		}
		return "";
	}

	/**
	 * Multiplies the release time by 1000 to get milliseconds, formats it with Date.toString in
	 * the default time zone and lets TimeUtils pull the year out. Any exception on the way is
	 * logged and gives -1.
	 */
	private int parseYear(AlbumSummary el) {
		int year = -1;
		try {
			long ms = el.getReleasedAt() * 1000L;
			year = Integer.parseInt(TimeUtils.extractYear(new Date(ms).toString()));
		} catch (Exception exc) {
			Log.i(TAG, "getYear " + exc);
		}
		return year;
	}

	/**
	 * Zeroes the limit and page timeout so the caller sees nothing left to fetch, stores the code
	 * and notifies with zero prepared items.
	 */
	private void reportError(QueryParams query, ErrorCode code) {
		query.setLimit(0);
		query.setPageTimeout(0);
		query.setErrorCode(code);
		listener.onQueryComplete(service, query, 0);
	}

	/**
	 * Merges one fetched page into the query's paging state. start is the offset the page was
	 * requested at, count is the raw number of entries the service returned, and total is the
	 * service's overall count.
	 */
	private void publishResults(QueryParams query, long start, long limit, long count, long total, ArrayList<MediaItem> items) {
		// A null query is only passed on to the listener, and nothing is appended.
		if (query == null) {
			listener.onQueryComplete(service, query, 0);
			return;
		} else if (query.isFinished()) {
			query.setLimit(0);
			query.setPageTimeout(0);
			return;
		}
		// Progress is the sum of raw counts from earlier pages of this query.
		long sofar = query.getProgress();
		// For example, count 50, total 0 and progress 100 give total 200, so paging goes on for at
		// least one more page.
		if (count > 0 && total == 0) {
			Log.e(TAG, "Search result inconsistent: count " + count + " total " + total);
			total = sofar + count + PAGE_SIZE;
		}
		// A zero total before anything was delivered ends the query as NO_MATCHES.
		if (total == 0 && sofar == 0) {
			Log.e(TAG, "Search failed: No matches: " + start + " :" + limit);
			query.setLimit(0);
			query.setPageTimeout(0);
			query.setErrorCode(ErrorCode.NO_MATCHES);
			listener.onQueryComplete(service, query, 0);
			return;
		}

		// Reads the page parameter, which shadows the field, so prepared is this page's converted
		// item count. That can be less than count when the caller filters, as queryNextPage does.
		long prepared = items.size();
		for (MediaItem item : items)
			this.items.add(item);

		query.setOffset(prepared);
		sofar += count;
		query.setProgress(sofar);
		Log.v(TAG, "onQueryComplete search, returning (unfiltered): " + count + " of: " + total + " starting at: " + start);
		// The next range start moves by count and wraps to 0 at the end. For example, start 100,
		// count 20 and total 120 give 120, which becomes 0, so the bookmark is "0".
		start += count;
		if (start == total)
			start = 0;
		query.setRangeStart(start);
		query.setBookmarkId("" + start);

		// The page timeout becomes the smallest of PAGE_SIZE, the items left and the items after
		// the new start. For example, total 120, progress 50 and start 50 leave 70, so it is 50.
		long times = 0;
		long itemsLeft = 0;
		if (total == 0) {
			itemsLeft = times = 0;
		} else {
			itemsLeft = total - sofar;
			times = QobuzQueryHandler.PAGE_SIZE;
			if (times > itemsLeft)
				times = itemsLeft;
			long nxtCount = total - start;
			if (times > nxtCount)
				times = nxtCount;

			Log.v(TAG, "Total: " + total + "; Running: " + sofar + "; left: " + itemsLeft + "; nxtCount: " + times + "; Start: " + start);
		}
		query.setLimit(itemsLeft);
		query.setPageTimeout(times);

		// Checks again after the paging update: nothing left and no progress means no raw entries
		// ever arrived.
		if (itemsLeft == 0 && query.getProgress() == 0) {
			Log.e(TAG, "Search failed: No matches: " + start + " :" + limit);
			query.setLimit(0);
			query.setPageTimeout(0);
			query.setErrorCode(ErrorCode.NO_MATCHES);
			listener.onQueryComplete(service, query, 0);
			return;
		}
		// Reports how many items were appended to the shared list for this page.
		listener.onQueryComplete(service, query, prepared);
	}

	/**
	 * Always reports NO_MATCHES without calling the client.
	 */
	@Override
	public void searchAlbums(QueryParams query, MatchType matchType, String searchKey, String bookmarkId, long limit) {
		Log.v(TAG, "startChannelSearch");
		reportError(query, ErrorCode.NO_MATCHES);
	}

	/**
	 * Always reports UNKNOWN without calling the client.
	 */
	@Override
	public void searchArtists(QueryParams query, MatchType matchType, String searchKey, String bookmarkId, long limit) {
		Log.v(TAG, "startAudioAlbumGenreSearch: " + bookmarkId + " : " + limit + " NOT SUPPORTED");
		reportError(query, ErrorCode.UNKNOWN);
	}

	/**
	 * Takes the artist id as the last segment of the query's genre filter and fetches that
	 * artist's albums from the bookmark offset. It then picks one album at random and publishes up
	 * to 20 of its tracks instead of the albums. With no album, or a chosen album with no tracks,
	 * it publishes an empty page, which publishResults turns into NO_MATCHES when no progress
	 * exists.
	 */
	@Override
	public void browseGenres(QueryParams query, MatchType searchType, String searchKey, String bookmarkId, long limit) {
		Log.v(TAG, "startAudioTrackFromArtistSearch: " + searchKey);
		String artistId = lastSegment(query.getGenreFilter());

		QobuzClient.getInstance().getArtistAlbums(artistId, parseId(bookmarkId), limit, new QobuzClient.AlbumListCallback() {
			@Override
			public void onResult(int total, List<AlbumSummary> albums) {
				ArrayList<MediaItem> items = new ArrayList<>();
				if (albums != null) {
					for (AlbumSummary el: albums)
						items.add(toAlbum(el, "qobuz/search/tracks"));
				}
				int len = items.size();
				if (len > 0) {
					int nxtSeed = 0;
					// For example, 3 albums give an index from 0 to 2, and a single album is
					// always index 0.
					if (len > 1)
						nxtSeed = new Random().nextInt(len);

					// Every entry came from toAlbum, so the list holds only album items.
					AlbumItem album = (AlbumItem) items.get(nxtSeed);

					Log.v(TAG, "Total Album Matches: " + len + " :" + nxtSeed + " :" + items.get(nxtSeed).getParentId() + " Tracks: " + album.getTrackCount());
					// Recovers the album id from the "qobuz/search/tracks/<id>" item id built just
					// above.
					String id = lastSegment(album.getItemId());
					// For example, 35 tracks load 20, 8 load 8 and 0 publish an empty page.
					int offset = album.getTrackCount();
					if (offset > 20)
						offset = 20;
					if (offset > 0)
						loadAlbumTracks(query, "qobuz/search/tracks", id, 0, offset);
					else {
						items.clear();
						publishResults(query, 0, limit, 0, 0, items);
					}
				} else {
					items.clear();
					publishResults(query, 0, limit, 0, 0, items);
				}
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Picks the client removal call from the item's class, and playlists are unsubscribed. Any
	 * other item class ends in the "Invalid item" error with code -1. Success calls
	 * onResult(null), and a client error passes its message with code -1.
	 */
	@Override
	public void removeFavourite(MediaItem item, QueryCallback callback) {
		String id = lastSegment(item.getItemId());

		if (id != null) {
			QobuzClient.ActionCallback impl = new QobuzClient.ActionCallback() {
				@Override
				public void onResult(int status, String message) {
					if (callback != null)
						callback.onResult(null);
				}

				@Override
				public void onError(Throwable t) {
					if (callback != null)
						callback.onError(-1, t.getMessage());
				}
			};
			if (item instanceof AlbumItem) {
				Log.v(TAG, "fav album: " + item.getItemId());
				QobuzClient.getInstance().removeFavAlbum(id, impl);

			} else if (item instanceof ArtistItem) {
				Log.v(TAG, "fav artist: " + item.getItemId());
				QobuzClient.getInstance().removeFavArtist(id, impl);

			} else if (item instanceof TrackItem) {
				Log.v(TAG, "fav track: " + item.getItemId());
				QobuzClient.getInstance().removeFavTrack(id, impl);

			} else if (item instanceof PlaylistItem) {
				Log.v(TAG, "fav playlist: " + item.getItemId());
				QobuzClient.getInstance().unsubscribePlaylist(id, impl);
			} else
				id = null;
		}
		if (id == null) {
			Log.i(TAG, "Invalid item " + item.getItemId());
			if (callback != null)
				callback.onError(-1, "Invalid item");
		}
	}

	/**
	 * Only artist and album items are looked up; for other item classes the listener is never
	 * called. The first model in the result list is converted, and a client error delivers null.
	 */
	@Override
	public void fetchItemDetails(MediaItem item, MediaItemListener listener) {
		String id = lastSegment(item.getItemId());

		if (id != null) {
			if (item instanceof ArtistItem) {
				QobuzClient.getInstance().getArtist(id, new QobuzClient.ArtistListCallback() {
					@Override
					public void onResult(int total, List<Artist> artists) {
						if (listener != null)
							listener.onItemResult(toArtist(artists.get(0), item.getArtist()));
					}

					@Override
					public void onError(Throwable t) {
						if (listener != null)
							listener.onItemResult(null);
					}
				});

			} else if (item instanceof AlbumItem) {
				QobuzClient.getInstance().getAlbum(id, new QobuzClient.AlbumListCallback() {
					@Override
					public void onResult(int total, List<AlbumSummary> albums) {
						if (listener != null) {
							String parent = item.getArtist();
							// Uses the item's artist value as the parent when it is a "qobuz"
							// path, and otherwise the item id without its last segment, so the
							// rebuilt album keeps an id that startBrowse can route.
							if (parent == null || !parent.startsWith("qobuz"))
								parent = parentPath(item.getItemId());
							listener.onItemResult(toAlbum(albums.get(0), parent));
						}
					}

					@Override
					public void onError(Throwable t) {
						if (listener != null)
							listener.onItemResult(null);
					}
				});
			}
		}
	}

	/**
	 * Always reports UNKNOWN without calling the client.
	 */
	@Override
	public void browseAlbums(QueryParams query, MatchType searchType, String artId, String region, long limit) {
		Log.v(TAG, "startVideoTrackFromChannelIDSearch: ID: " + artId + ":" + region + " : " + limit);
		reportError(query, ErrorCode.UNKNOWN);
	}

	/**
	 * Always reports NO_MATCHES without calling the client.
	 */
	@Override
	public void browseArtists(QueryParams query, MatchType searchType, String searchKey, String bookmarkId, long limit) {
		Log.v(TAG, "startVideoTracksSearch");
		reportError(query, ErrorCode.NO_MATCHES);
	}

	/**
	 * Treats the search key as a browse path.
	 */
	@Override
	public void browseTracks(QueryParams query, MatchType matchType, String searchKey, String bookmarkId, long limit) {
		Log.v(TAG, "startAudioAlbumFromArtistSearch: " + searchKey);
		startBrowse(query, searchKey, bookmarkId, limit);
	}

	/**
	 * Pages through the user's playlists and keeps only editable ones. The raw page size is passed
	 * as count so paging moves past playlists left out. For example, 50 returned with 12 editable
	 * add 50 to progress but report 12 prepared.
	 */
	@Override
	public void queryNextPage(QueryParams query, String bookmarkId, long limit) {
		long id = parseId(bookmarkId);
		QobuzClient.getInstance().getMyPlaylists(id , limit, new QobuzClient.PlaylistListCallback() {
			@Override
			public void onResult(int total, List<Playlist> playlists) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (playlists != null) {
					for (Playlist el: playlists) {
						PlaylistItem item = toPlaylist(el, "qobuz/playlists");
						if (item.isEditable())
							ret.add(item);
					}
				}
				publishResults(query, id, limit, playlists != null ? playlists.size() : 0, total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Does nothing, with no callback, for a null or empty list. It sends each entry's label joined
	 * by commas, for example "a" and "b" give "a,b", to the playlist whose id is the last segment
	 * of playlistId.
	 */
	@Override
	public void deletePlaylistItems(String playlistId, List<QueryItem> items, QueryCallback callback) {
		if (items == null || items.size() == 0)
			return;

		String plyId = lastSegment(playlistId);
		String trks = "";
		for (QueryItem it: items) {
			if (!trks.isEmpty())
				trks += ",";
			trks += it.label;
		}

		Log.v(TAG, "deletePlaylistItems: ID: " + plyId + " : " + trks);
		QobuzClient.getInstance().removePlaylistTrack(plyId, trks, new QobuzClient.ActionCallback() {
			@Override
			public void onResult(int status, String message) {
				if (callback != null)
					callback.onResult(null);
			}

			@Override
			public void onError(Throwable t) {
				if (callback != null)
					callback.onError(-1, t.getMessage());
			}
		});
	}

	/**
	 * Always reports NO_MATCHES without calling the client.
	 */
	@Override
	public void browseFolders(QueryParams query, MatchType matchType, String searchDirectory, String bookmarkId, long limit) {
		Log.v(TAG, "startAudioAlbumArtistSearch: " + bookmarkId + " : " + limit);
		reportError(query, ErrorCode.NO_MATCHES);
	}

	/**
	 * Runs an album text search with the search key, starting at the bookmark offset.
	 */
	@Override
	public void browseTopTracks(QueryParams query, MatchType matchType, String searchKey, String bookmarkId, long limit) {
		Log.v(TAG, "startAudioAlbumsSearch: " + bookmarkId + " : " + limit);
		searchAlbumsByQuery(query, searchKey, parseId(bookmarkId), limit);
	}

	/**
	 * Builds a map from menu ids to labels, where null means the menu's own label. Album, playlist
	 * and track items need a favourite lookup, so their result reaches the listener only after
	 * getFavourite calls back. Other types get it at once.
	 */
	@Override
	public void getMenuItems(MediaItem item, SparseResultListener listener) {
		SparseArray<String> items = new SparseArray<String>();

		if (item.getType() == MediaItemType.MEDIA_ITEM_PLAYLIST && ((PlaylistItem)item).isEditable())
			items.put(R.id.mediaitem_delete, null);

		switch (item.getType()) {
			case MEDIA_ITEM_ALBUM:
			case MEDIA_ITEM_PLAYLIST:
			case MEDIA_ITEM_TRACK:
				items.put(R.id.mediaitem_addToPlaylist, MusicBoxApplication.getAppContext().getString(R.string.add_to_service_playlist, MusicBoxApplication.getProductName()));
				items.put(R.id.mediaitem_addToServicePlaylist, MusicBoxApplication.getAppContext().getString(R.string.add_to_service_playlist, "Qobuz"));
				if (item.getType() == MediaItemType.MEDIA_ITEM_TRACK)
					items.put(R.id.mediaitem_showMetadata, null);
				// Set only when toAlbum or toTrack had an artist link to store.
				if (item.getSubtitle() != null)
					items.put(R.id.mediaitem_showArtist, null);
			// Album, playlist and track cases fall through to here, so they also get the play
			// entry and the favourite lookup.
			case MEDIA_ITEM_ARTIST:
				items.put(R.id.mediaitem_playMenu, null);

				getFavourite(item, new QueryCallback() {
					@Override
					public void onResult(String status) {
						// The client's "yes" message marks a favourite; playlists get subscribe or
						// unsubscribe text and other types keep the default label.
						if ("yes".equals(status)) {
							String msg = (item.getType() == MediaItemType.MEDIA_ITEM_PLAYLIST) ? MusicBoxApplication.getAppContext().getString(R.string.unsubscribe) : null;
							items.put(R.id.mediaitem_deleteFavourite, msg);
						} else {
							String msg = (item.getType() == MediaItemType.MEDIA_ITEM_PLAYLIST) ? MusicBoxApplication.getAppContext().getString(R.string.subscribe) : null;
							items.put(R.id.mediaitem_addFavourite, msg);
						}
						listener.onSparseResult(items);
					}

					// On a lookup error the menu is returned without either favourite entry.
					@Override
					public void onError(int code, String msg) {
						listener.onSparseResult(items);
					}
				});
				break;

			default:
				listener.onSparseResult(items);
				break;
		}
	}

	/**
	 * Always reports UNKNOWN without calling the client.
	 */
	@Override
	public void searchPlaylists(QueryParams query, MatchType searchType, String searchKey, String bookmarkId, long limit) {
		Log.v(TAG, "startAudioAlbumFromIdSearch: " + bookmarkId + " : " + limit);
		reportError(query, ErrorCode.UNKNOWN);
	}

	/**
	 * RELATED lists artists similar to the last segment of artistId; any other match type runs an
	 * artist text search. Both start at the bookmark offset.
	 */
	@Override
	public void browseByRelease(QueryParams query, MatchType searchType, String artistId, String bookmarkId, long limit) {
		Log.v(TAG, "startAudioArtistSearch: " + artistId);
		long offset = parseId(bookmarkId);
		if (MatchType.RELATED == searchType)
			queryRelatedArtists(query, artistId, offset, limit);
		else
			searchArtistsByQuery(query, artistId, offset, limit);
	}

	/**
	 * Only the first entry is moved: its label is the track reference and its count the previous
	 * index. The target becomes position + 1, plus one more when moving down. For example, 2 to 5
	 * sends 7 and 5 to 2 sends 3.
	 */
	@Override
	public void movePlaylistItems(String playlistId, List<QueryItem> tracks, long position, QueryCallback callback) {
		if (tracks == null || tracks.size() == 0)
			return;

		String plyId = lastSegment(playlistId);
		int prevIdx = tracks.get(0).count;
		String trkId = tracks.get(0).label;
		int newIdx = (int) position;
		if (prevIdx < newIdx)
			newIdx++;
		newIdx++;

		Log.v(TAG, "movePlaylistItems: ID: " + plyId + " : " + trkId);
		QobuzClient.getInstance().movePlaylistTrack(plyId, trkId, newIdx, new QobuzClient.ActionCallback() {
			@Override
			public void onResult(int status, String message) {
				if (callback != null)
					callback.onResult(null);
			}

			@Override
			public void onError(Throwable t) {
				if (callback != null)
					callback.onError(-1, t.getMessage());
			}
		});
	}

	/**
	 * Always reports UNKNOWN without calling the client.
	 */
	@Override
	public void browseRecent(QueryParams query, MatchType searchType, String searchKey, String bookmarkId, long limit) {
		Log.v(TAG, "startAudioArtistAlbumsSearch");
		reportError(query, ErrorCode.UNKNOWN);
	}

	/**
	 * Does nothing, with no callback, for a null or empty list. The client call runs on a new
	 * thread named after the playlist id, with the joined item ids and the position as text.
	 */
	@Override
	public void addItemsToPlaylist(String playlistId, List<MediaItem> items, long position, QueryCallback callback) {
		if (items == null || items.size() == 0)
			return;

		String plyId = lastSegment(playlistId);
		String trks = joinItemIds(items);

		Log.v(TAG, "addPlaylistItems: ID: " + plyId + " : " + trks + " : " + position);
		new Thread(new Runnable() {
			@Override
			public void run() {
				QobuzClient.getInstance().addPlaylistTrack(plyId, trks, String.valueOf(position), new QobuzClient.ActionCallback() {
					@Override
					public void onResult(int status, String message) {
						if (callback != null)
							callback.onResult(null);
					}

					@Override
					public void onError(Throwable t) {
						if (callback != null)
							callback.onError(-1, t.getMessage());
					}
				});
			}
		}, "addPlaylistTracks-" + plyId).start();
	}

	/**
	 * Adds the item to favourites, or subscribes to a playlist, with the same id and error rules
	 * as removeFavourite.
	 */
	@Override
	public void addFavourite(MediaItem item, QueryCallback callback) {
		String id = lastSegment(item.getItemId());
		if (id != null) {
			QobuzClient.ActionCallback impl = new QobuzClient.ActionCallback() {
				@Override
				public void onResult(int status, String message) {
					if (callback != null)
						callback.onResult(null);
				}

				@Override
				public void onError(Throwable t) {
					if (callback != null)
						callback.onError(-1, t.getMessage());
				}
			};
			if (item instanceof AlbumItem) {
				Log.v(TAG, "fav album: " + item.getItemId());
				QobuzClient.getInstance().addFavAlbum(id, impl);

			} else if (item instanceof ArtistItem) {
				Log.v(TAG, "fav artist: " + item.getItemId());
				QobuzClient.getInstance().addFavArtist(id, impl);

			} else if (item instanceof TrackItem) {
				Log.v(TAG, "fav track: " + item.getItemId());
				QobuzClient.getInstance().addFavTrack(id, impl);

			} else if (item instanceof PlaylistItem) {
				Log.v(TAG, "fav playlist: " + item.getItemId());
				QobuzClient.getInstance().subscribePlaylist(id, impl);
			} else
				id = null;
		}
		if (id == null) {
			Log.i(TAG, "Invalid item " + item.getItemId());
			if (callback != null)
				callback.onError(-1, "Invalid item");
		}
	}

	/**
	 * Passes the client's message unchanged to the callback, and getMenuItems tests it for "yes".
	 * Errors give code 1 and "error". Items that are not albums, artists, tracks or playlists get
	 * no callback at all.
	 */
	@Override
	public void getFavourite(MediaItem item, QueryCallback callback) {
		String id = lastSegment(item.getItemId());
		if (id != null) {
			QobuzClient.ActionCallback impl = new QobuzClient.ActionCallback() {
				@Override
				public void onResult(int status, String message) {
					if (callback != null) {
						Log.i(TAG, "getFavourite: " + message);
						callback.onResult(message);
					}
				}

				@Override
				public void onError(Throwable t) {
					if (callback != null)
						callback.onError(1, "error");
				}
			};

			if (item instanceof AlbumItem) {
				Log.v(TAG, "fav album: " + item.getItemId());
				QobuzClient.getInstance().checkAlbumFavourite(id, impl);

			} else if (item instanceof ArtistItem) {
				Log.v(TAG, "fav artist: " + item.getItemId());
				QobuzClient.getInstance().checkArtistFavourite(id, impl);

			} else if (item instanceof TrackItem) {
				Log.v(TAG, "fav track: " + item.getItemId());
				QobuzClient.getInstance().checkTrackFavourite(id, impl);

			} else if (item instanceof PlaylistItem) {
				Log.v(TAG, "fav playlist: " + item.getItemId());
				QobuzClient.getInstance().checkPlaylistFavourite(id, impl);
			}
		}
	}

	/**
	 * Treats artId as a browse path and region as its bookmark.
	 */
	@Override
	public void searchByArtistName(QueryParams query, MatchType searchType, String artId, String region, long limit) {
		Log.v(TAG, "startAudioTrackFromAlbumIDSearch: ID: " + artId + ":" + region + " : " + limit);
		startBrowse(query, artId, region, limit);
	}

	/**
	 * Always reports UNKNOWN without calling the client.
	 */
	@Override
	public void searchByGenre(QueryParams query, MatchType searchType, String searchKey, String bookmarkId, long limit) {
		Log.v(TAG, "startAudioTrackFromGenreSearch: " + searchKey + " NOT SUPPORTED");
		reportError(query, ErrorCode.UNKNOWN);
	}

	/**
	 * Only playlist items are deleted. For any other item the method just logs, and the callback
	 * is never called.
	 */
	@Override
	public void deleteItem(MediaItem item, QueryCallback callback) {
		if (item instanceof PlaylistItem) {
			Log.v(TAG, "delete item: " + item.getItemId());
			String playlistId = lastSegment(item.getItemId());

			QobuzClient.getInstance().deletePlaylist(playlistId, new QobuzClient.ActionCallback() {
				@Override
				public void onResult(int status, String message) {
					if (callback != null)
						callback.onResult(null);
				}

				@Override
				public void onError(Throwable t) {
					if (callback != null)
						callback.onError(-1, t.getMessage());
				}
			});
		} else
			Log.i(TAG, "Invalid item '" + item.getItemId() + "' - only USER playlists can be deleted");
	}

	/**
	 * Always reports UNKNOWN without calling the client.
	 */
	@Override
	public void browseFavorites(QueryParams query, MatchType searchType, String searchKey, String bookmarkId, long limit) {
		Log.v(TAG, "startAudioTrackFromMoodSearch: " + searchKey + " NOT SUPPORTED");
		reportError(query, ErrorCode.UNKNOWN);
	}

	/**
	 * Runs a track text search with the search key, starting at the bookmark offset.
	 */
	@Override
	public void browseHistory(QueryParams query, MatchType matchType, String searchKey, String bookmarkId, long limit) {
		Log.v(TAG, "startAudioTrackFromStringSearch: " + searchKey);
		searchTracksByQuery(query, searchKey, parseId(bookmarkId), limit);
	}

	/**
	 * Routes a browse path to one loader, with the bookmark parsed as the start offset. A null
	 * path or one not starting with "qobuz" reports UNKNOWN, and an empty path means the root.
	 * Paths that match a prefix but none of the part counts handled below return without any
	 * notification.
	 */
	@Override
	public void startBrowse(QueryParams query, String path, String bookmarkId, long limit) {
		long id = parseId(bookmarkId);
		Log.v(TAG, "startBrowse: " + path + ": " + id + " : " + limit);
		if (path == null) {
			reportError(query, ErrorCode.UNKNOWN);
			return;
		}

		String artPath = path;
		if (artPath.isEmpty())
			artPath = "qobuz";
		else if (!artPath.startsWith("qobuz")) {
			reportError(query, ErrorCode.UNKNOWN);
			return;
		}
		// Splitting on runs of slashes means "qobuz//my/albums" gives the same three parts as
		// "qobuz/my/albums".
		String[] parts = artPath.split("/+");

		if (artPath.equals("qobuz"))
			loadRoot(query, artPath, id, limit);
		else if (artPath.equals("qobuz/discover"))
			loadDiscover(query, artPath, id, limit);
		else if (artPath.equals("qobuz/playlists"))
			loadPlaylists(query, artPath, id, limit);
		else if (artPath.equals("qobuz/purchased"))
			loadPurchased(query, artPath, id, limit);
		else if (artPath.equals("qobuz/all_playlists"))
			loadCategoryPlaylists(query, artPath, "0" , id, limit);
		else if (artPath.equals("qobuz/my"))
			loadMyPlaylists(query, artPath, id, limit);

		else if (artPath.startsWith("qobuz/purchased")) {
			// "qobuz/purchased/albums" lists purchased albums; a longer path opens the album at
			// parts[3], for example "qobuz/purchased/albums/77" opens 77.
			if (artPath.startsWith("qobuz/purchased/albums")) {
				if (parts.length == 3)
					loadPurchasedAlbums(query, artPath, id, limit);
				else
					loadAlbumTracks(query, artPath, parts[3], id, limit);
			} else if (artPath.startsWith("qobuz/purchased/tracks"))
				loadPurchasedTracks(query, artPath, id, limit);

		} else if (artPath.startsWith("qobuz/discover")) {
			// Three parts list featured categories under the path. With four parts, "playlists" in
			// parts[3] lists playlists for parts[2], and any other value lists featured albums for
			// type parts[2] and category parts[3]. Five parts open the playlist or album at
			// parts[4].
			if (parts.length == 3)
				loadGenres(query, artPath, id, limit);
			else if (parts.length == 4) {
				if (parts[3].equals("playlists"))
					loadCategoryPlaylists(query, artPath, parts[2] , id, limit);
				else
					loadCategoryItems(query, artPath, parts[2], parts[3] , id, limit);
			} else if (parts.length == 5) {
				if (parts[3].equals("playlists"))
					loadPlaylistTracks(query, artPath, parts[4], id, limit);
				else
					loadAlbumTracks(query, artPath, parts[4], id, limit);
			}
		} else if (artPath.startsWith("qobuz/playlists")) {
			// Only "qobuz/playlists/<id>" is handled, which is the form createPlaylist returns
			// for a new playlist.
			if (parts.length == 3)
				loadPlaylistTracks(query, artPath, parts[2], id, limit);

		} else if (artPath.startsWith("qobuz/all_playlists")) {
			// Three parts open the playlist whose id is parts[2].
			if (parts.length == 3)
				loadPlaylistTracks(query, artPath, parts[2], id, limit);

		} else if (artPath.startsWith("qobuz/my")) {
			// Albums and artists here are the user's favourites. "qobuz/my/artists/9" lists artist
			// 9's albums and "qobuz/my/artists/9/42" opens album 42.
			if (artPath.startsWith("qobuz/my/albums")) {
				if (parts.length == 3)
					loadAlbums(query, artPath, id, limit);
				else
					loadAlbumTracks(query, artPath, parts[3], id, limit);
			} else if (artPath.startsWith("qobuz/my/tracks"))
				loadTracks(query, artPath, id, limit);
			else if (artPath.startsWith("qobuz/my/artists")) {
				if (parts.length == 3)
					loadArtists(query, artPath, id, limit);
				else if (parts.length == 4)
					loadArtistAlbums(query, artPath, parts[3], id, limit);
				else
					loadAlbumTracks(query, artPath, parts[4], id, limit);
			}
		} else if (artPath.startsWith("qobuz/search")) {
			// The bare "qobuz/search/albums", tracks and artists paths load the same favourite
			// lists as the "qobuz/my" paths. Deeper paths open the item named in the extra parts,
			// and a playlist needs exactly four parts.
			if (artPath.startsWith("qobuz/search/albums")) {
				if (parts.length == 3)
					loadAlbums(query, artPath, id, limit);
				else
					loadAlbumTracks(query, artPath, parts[3], id, limit);
			} else if (artPath.startsWith("qobuz/search/tracks"))
				loadTracks(query, artPath, id, limit);
			else if (artPath.startsWith("qobuz/search/playlists")) {
				if (parts.length == 4)
					loadPlaylistTracks(query, artPath, parts[3], id, limit);
			} else if (artPath.startsWith("qobuz/search/artists")) {
				if (parts.length == 3)
					loadArtists(query, artPath, id, limit);
				else if (parts.length == 4)
					loadArtistAlbums(query, artPath, parts[3], id, limit);
				else
					loadAlbumTracks(query, artPath, parts[4], id, limit);
			}
		}
	}

	/**
	 * Runs a playlist text search with the channel id as the search text.
	 */
	@Override
	public void browseRadio(QueryParams query, MatchType matchType, String channelId, String bookmarkId, long limit) {
		Log.v(TAG, "startPlaylistSearch: " + channelId);
		searchPlaylistsByQuery(query, channelId, parseId(bookmarkId), limit);
	}

	/**
	 * Treats the playlist id as a browse path.
	 */
	@Override
	public void browseSimilar(QueryParams query, MatchType searchType, String playlistId, String bookmarkId, long limit) {
		Log.v(TAG, "startItemFromPlaylistIDSearch: ID: " + playlistId + ":" + bookmarkId + " : " + limit);
		startBrowse(query, playlistId, bookmarkId, limit);
	}

	/**
	 * Fetches a page of the album's tracks from the offset, converts each under artUri so its id
	 * extends the browsed path, and publishes with the converted count. A client error reports
	 * UNKNOWN; the loaders below follow the same pattern with other client calls.
	 */
	private void loadAlbumTracks(QueryParams query, String artUri, String id, long offset, long limit) {
		QobuzClient.getInstance().getAlbumTracks(id, offset, limit, new QobuzClient.TrackListCallback() {
			@Override
			public void onResult(int total, List<Track> tracks) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (tracks != null) {
					for (Track el: tracks)
						ret.add(toTrack(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Lists one artist's albums as children of artUri.
	 */
	private void loadArtistAlbums(QueryParams query, String artUri, String artistId, long offset, long limit) {
		QobuzClient.getInstance().getArtistAlbums(artistId, offset, limit, new QobuzClient.AlbumListCallback() {
			@Override
			public void onResult(int total, List<AlbumSummary> albums) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (albums != null) {
					for (AlbumSummary el: albums)
						ret.add(toAlbum(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Turns featured categories for the path into containers.
	 */
	private void loadGenres(QueryParams query, String artUri, long offset, long limit) {
		QobuzClient.getInstance().getFeaturedCategories(artUri, offset, limit, new QobuzClient.CategoryCallback() {
			@Override
			public void onResult(int total, List<NamedResource> categories) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (categories != null) {
					for (NamedResource el: categories)
						ret.add(toCategory(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Lists featured albums for a category type and category.
	 */
	private void loadCategoryItems(QueryParams query, String artUri, String categoryType, String category, long offset, long limit) {
		QobuzClient.getInstance().getFeaturedAlbumsByGenre(categoryType, category, offset, limit, new QobuzClient.AlbumListCallback() {
			@Override
			public void onResult(int total, List<AlbumSummary> albums) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (albums != null) {
					for (AlbumSummary el: albums)
						ret.add(toAlbum(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Lists featured playlists for one category; "qobuz/all_playlists" passes "0".
	 */
	private void loadCategoryPlaylists(QueryParams query, String artUri, String category, long offset, long limit) {
		QobuzClient.getInstance().getFeaturedPlaylistsByGenre(category, offset, limit, new QobuzClient.PlaylistListCallback() {
			@Override
			public void onResult(int total, List<Playlist> playlists) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (playlists != null) {
					for (Playlist el: playlists)
						ret.add(toPlaylist(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Turns genre categories into containers under "qobuz/discover".
	 */
	private void loadDiscover(QueryParams query, String artUri, long offset, long limit) {
		QobuzClient.getInstance().getGenreCategories(artUri, offset, limit, new QobuzClient.CategoryCallback() {
			@Override
			public void onResult(int total, List<NamedResource> categories) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (categories != null) {
					for (NamedResource el: categories)
						ret.add(toCategory(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Lists favourite albums.
	 */
	private void loadAlbums(QueryParams query, String artUri, long offset, long limit) {
		QobuzClient.getInstance().getFavAlbums(offset, limit, new QobuzClient.AlbumListCallback() {
			@Override
			public void onResult(int total, List<AlbumSummary> albums) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (albums != null) {
					for (AlbumSummary el: albums)
						ret.add(toAlbum(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Lists favourite artists; opening one routes to loadArtistAlbums through the four-part case.
	 */
	private void loadArtists(QueryParams query, String artUri, long offset, long limit) {
		QobuzClient.getInstance().getFavArtists(offset, limit, new QobuzClient.ArtistListCallback() {
			@Override
			public void onResult(int total, List<Artist> artists) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (artists != null) {
					for (Artist el: artists)
						ret.add(toArtist(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Turns search categories into containers under "qobuz/my".
	 */
	private void loadMyPlaylists(QueryParams query, String artUri, long offset, long limit) {
		QobuzClient.getInstance().getSearchCategories(artUri, offset, limit, new QobuzClient.CategoryCallback() {
			@Override
			public void onResult(int total, List<NamedResource> categories) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (categories != null) {
					for (NamedResource el: categories)
						ret.add(toCategory(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Lists the user's playlists and, unlike queryNextPage, keeps those that are not editable.
	 */
	private void loadPlaylists(QueryParams query, String artUri, long offset, long limit) {
		QobuzClient.getInstance().getMyPlaylists(offset, limit, new QobuzClient.PlaylistListCallback() {
			@Override
			public void onResult(int total, List<Playlist> playlists) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (playlists != null) {
					for (Playlist el: playlists)
						ret.add(toPlaylist(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Lists favourite tracks.
	 */
	private void loadTracks(QueryParams query, String artUri, long offset, long limit) {
		QobuzClient.getInstance().getFavTracks(offset, limit, new QobuzClient.TrackListCallback() {
			@Override
			public void onResult(int total, List<Track> tracks) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (tracks != null) {
					for (Track el: tracks)
						ret.add(toTrack(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Lists one playlist's tracks as children of artUri.
	 */
	private void loadPlaylistTracks(QueryParams query, String artUri, String playlistId, long offset, long limit) {
		QobuzClient.getInstance().getPlaylistTracks(playlistId, offset, limit, new QobuzClient.TrackListCallback() {
			@Override
			public void onResult(int total, List<Track> tracks) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (tracks != null) {
					for (Track el: tracks)
						ret.add(toTrack(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Lists purchased albums.
	 */
	private void loadPurchasedAlbums(QueryParams query, String artUri, long offset, long limit) {
		QobuzClient.getInstance().getPurchasedAlbums(offset, limit, new QobuzClient.AlbumListCallback() {
			@Override
			public void onResult(int total, List<AlbumSummary> albums) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (albums != null) {
					for (AlbumSummary el: albums)
						ret.add(toAlbum(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Turns collection categories into containers under "qobuz/purchased".
	 */
	private void loadPurchased(QueryParams query, String artUri, long offset, long limit) {
		QobuzClient.getInstance().getCollectionCategories(artUri, offset, limit, new QobuzClient.CategoryCallback() {
			@Override
			public void onResult(int total, List<NamedResource> categories) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (categories != null) {
					for (NamedResource el: categories)
						ret.add(toCategory(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Lists purchased tracks.
	 */
	private void loadPurchasedTracks(QueryParams query, String artUri, long offset, long limit) {
		QobuzClient.getInstance().getPurchasedTracks(offset, limit, new QobuzClient.TrackListCallback() {
			@Override
			public void onResult(int total, List<Track> tracks) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (tracks != null) {
					for (Track el: tracks)
						ret.add(toTrack(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Turns the root categories into containers, which are the entry points startBrowse routes
	 * below "qobuz".
	 */
	private void loadRoot(QueryParams query, String artUri, long offset, long limit) {
		QobuzClient.getInstance().getDiscoverCategories(artUri, offset, limit, new QobuzClient.CategoryCallback() {
			@Override
			public void onResult(int total, List<NamedResource> categories) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (categories != null) {
					for (NamedResource el: categories)
						ret.add(toCategory(el, artUri));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Joins the last id segment of each item with commas, for example "qobuz/my/tracks/5" and
	 * "qobuz/my/tracks/8" give "5,8".
	 */
	private String joinItemIds(List<MediaItem> items) {
		String ret = "";

		for (MediaItem item: items) {
			if (!ret.isEmpty())
				ret += ",";
			ret += lastSegment(item.getItemId());
		}
		return ret;
	}

	/**
	 * Results get the parent "qobuz/search/artists" so that opening one routes to that artist's
	 * albums.
	 */
	private void queryRelatedArtists(QueryParams query, String artId, long offset, long limit) {
		String id = lastSegment(artId);

		if (id != null) {
			QobuzClient.getInstance().getSimilarArtists(id, offset, limit, new QobuzClient.ArtistListCallback() {
				@Override
				public void onResult(int total, List<Artist> artists) {
					ArrayList<MediaItem> ret = new ArrayList<>();
					if (artists != null) {
						for (Artist el: artists)
							ret.add(toArtist(el, "qobuz/search/artists"));
					}
					publishResults(query, offset, limit, ret.size(), total, ret);
				}

				@Override
				public void onError(Throwable t) {
					reportError(query, ErrorCode.UNKNOWN);
				}
			});
		}
	}

	/**
	 * Each search below uses a fixed "qobuz/search/..." parent, so opening a result goes through
	 * the search branch of startBrowse.
	 */
	private void searchAlbumsByQuery(QueryParams query, String artId, long offset, long limit) {
		QobuzClient.getInstance().searchAlbums(artId, offset, limit, new QobuzClient.AlbumListCallback() {
			@Override
			public void onResult(int total, List<AlbumSummary> albums) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (albums != null) {
					for (AlbumSummary el: albums)
						ret.add(toAlbum(el, "qobuz/search/albums"));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	private void searchArtistsByQuery(QueryParams query, String artId, long offset, long limit) {
		QobuzClient.getInstance().searchArtists(artId, offset, limit, new QobuzClient.ArtistListCallback() {
			@Override
			public void onResult(int total, List<Artist> artists) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (artists != null) {
					for (Artist el: artists)
						ret.add(toArtist(el, "qobuz/search/artists"));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	private void searchPlaylistsByQuery(QueryParams query, String artId, long offset, long limit) {
		QobuzClient.getInstance().searchPlaylists(artId, offset, limit, new QobuzClient.PlaylistListCallback() {
			@Override
			public void onResult(int total, List<Playlist> playlists) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (playlists != null) {
					for (Playlist el: playlists)
						ret.add(toPlaylist(el, "qobuz/search/playlists"));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	private void searchTracksByQuery(QueryParams query, String artId, long offset, long limit) {
		QobuzClient.getInstance().searchTracks(artId, offset, limit, new QobuzClient.TrackListCallback() {
			@Override
			public void onResult(int total, List<Track> tracks) {
				ArrayList<MediaItem> ret = new ArrayList<>();
				if (tracks != null) {
					for (Track el: tracks)
						ret.add(toTrack(el, "qobuz/search/tracks"));
				}
				publishResults(query, offset, limit, ret.size(), total, ret);
			}

			@Override
			public void onError(Throwable t) {
				reportError(query, ErrorCode.UNKNOWN);
			}
		});
	}

	/**
	 * Turns a bookmark into an offset: null or unparsable text gives 0, for example "50" gives 50
	 * and "abc" gives 0, so a missing bookmark starts at the first page.
	 */
	private long parseId(String id) {
		long ret = 0;
		if (id != null) {
			try {
				ret = Long.parseLong(id);
			} catch (Exception ex) {
			}
		}
		return ret;
	}

	@Override
	public void createPlaylist(String title, QueryCallback callback) {

		// Creates the playlist with a fixed description and returns "qobuz/playlists/<id>" of the
		// first playlist returned. An empty result gives the "Failed to add playlist" error.
		QobuzClient.getInstance().addPlaylist(title, "Description", new QobuzClient.PlaylistListCallback() {
			@Override
			public void onResult(int total, List<Playlist> playlists) {
				if (callback != null) {
					if (playlists != null && !playlists.isEmpty()) {
						String id = playlists.get(0).getId();
						callback.onResult("qobuz/playlists/" + id);

					} else
						callback.onError(-1, "Failed to add playlist");
				}
			}

			@Override
			public void onError(Throwable t) {
				if (callback != null)
					callback.onError(-1, t.getMessage());
			}
		});
	}

	@Override
	public void cancelQuery(QueryParams query) {
		// Only marks the query; the next publishResults for it zeroes the limits and skips both
		// the append and the notification.
		if (query != null)
			query.markFinished();
	}

	@Override
	public void setStatusListener(OnQueryCompleteListener listener) {
		this.listener = listener;
	}

	/**
	 * Always false here; the real state is fetched asynchronously through getFavourite.
	 */
	@Override
	public boolean isFavourite(MediaItem item) {
		return false;
	}
}
