/*
 * Runs media queries against a UPnP server's ContentDirectory and PlaylistManager and turns the
 * DIDL answers into MediaItems appended to a shared results list. Each query method builds search
 * criteria limited to the server's reported search and sort capabilities, then starts an
 * asynchronous Search or Browse with a ProxySearchListener. That listener collects the answer,
 * retries once on low error codes, and passes it to onSearchComplete or onBrowseComplete.
 * handleSearchResult filters and converts the objects, updates paging state in QueryParams and
 * reports to the status listener. Artist details, track details and related artists come from
 * Last.fm.
 */
package com.torlemex.musicbox.MediaQuery;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.ErrorCode;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.MatchType;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.QueryParams;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.SortOrder;
import com.torlemex.musicbox.MediaView.AlbumItem;
import com.torlemex.musicbox.MediaView.ArtistItem;
import com.torlemex.musicbox.MediaView.ContainerItem;
import com.torlemex.musicbox.MediaView.GenreItem;
import com.torlemex.musicbox.MediaView.ImageItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.DidlContainer;
import com.torlemex.musicbox.UpnpMedia.DidlItem;
import com.torlemex.musicbox.UpnpMedia.DidlObject;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.externalServices.LastFm.LastFmService;
import com.torlemex.musicbox.providers.ContentDirectoryProvider;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.proxies.PlaylistManagerProxy;
import com.torlemex.musicbox.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.lastfm.Artist;
import app.lastfm.Image;
import app.lastfm.Track;

import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;

public class UpnpQueryHandler implements MediaQueryBackend {
	private static final String TAG = "UPnPQueryHandler";

    /**
     * Upper bound for the next page size written through setPageTimeout, and the padding added to
     * the total when a server returns items but reports zero total matches.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Error code handed to callbacks for failed or unsupported operations; parsePlaylistId also
     * returns it when no number can be read.
     */
    private static final int INVALID_ID = -1;

    /**
     * Receives every query completion and failure; it is called without a null check, so
     * setStatusListener must run before any query completes.
     */
    private MediaQueryAsyncHandler.OnQueryCompleteListener listener;
	/**
	 * Caller-owned output list; the conversion helpers only append to it, so successive pages
	 * accumulate in server order.
	 */
	private ArrayList<MediaItem> results;
	private MediaQueryAsyncHandler queryHost;

	/**
	 * Selects the conversion that addMatchingItems applies to a page; each query method fixes one
	 * when it creates its ProxySearchListener.
	 */
	final private int TYPE_ARTIST = 0;
	final private int TYPE_ALBUM = 1;
	final private int TYPE_TRACK = 2;
	final private int TYPE_VIDEO = 3;
	final private int TYPE_MIXED = 4;
	final private int TYPE_GENRE = 5;
	final private int TYPE_PLAYLIST = 6;
	
	private ServerDevice device;
	/**
	 * Package-visible so ArtistInfoCallback and ArtistProxyListener can start a follow-up search;
	 * it stays null when no device is given, and ArtistInfoCallback treats that as having no
	 * server to ask.
	 */
	ContentDirectoryProxyImpl contentDirectory;
	private Context context;
	/**
	 * Bound to the main looper so that ProxySearchListener can post its failure reports onto the
	 * main thread.
	 */
	private final Handler mainHandler;
	
	public UpnpQueryHandler(Context context, MediaQueryAsyncHandler host, ServerDevice device, ArrayList<MediaItem> items) {
		this.results = items;
		this.device = device;
        if (device != null) {
            this.contentDirectory = device.getContentDirectoryProxy();
        }
        this.context = context;
		// Getting the main looper needs a non-null context, so the constructor throws without one.
		this.mainHandler = new Handler(this.context.getMainLooper());
		this.queryHost =  host;
	}

    private void runOnMain(Runnable r) {
        mainHandler.post(r);
    }

    @Override
    public void cancelQuery(MediaQueryAsyncHandler.QueryParams params) {
	    // Marking the params finished makes handleSearchResult and handleRelatedResult drop any
	    // page that arrives later without calling the listener; nothing is sent to the server.
	    if (params != null) {
            params.markFinished();
        }
	}

    @Override
    public void setStatusListener(MediaQueryAsyncHandler.OnQueryCompleteListener listener) {
        this.listener = listener;
    }

    private void onBrowseComplete(final MediaQueryAsyncHandler.QueryParams theResult, final int searchType,
                                  final long startIndex, final long requestedCount,
                                  CpProxyUpnpOrgContentDirectory1.Browse browse) {
        // A null Browse means the proxy call failed. An error code that ProxySearchListener
        // already set, such as ACCESS_DENIED, is kept, and only NO_ERROR is replaced by UNKNOWN
        // before the zero-match report.
        if (browse == null) {
            Log.e(TAG, "Search failed: " + searchType + " :" + startIndex + " :" + requestedCount);
            theResult.setLimit(0);
            theResult.setPageTimeout(0);
            if (theResult.getErrorCode() == MediaQueryAsyncHandler.ErrorCode.NO_ERROR) {
                theResult.setErrorCode(MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
            }
            listener.onQueryComplete(queryHost, theResult, 0);
            return;
        }
        handleSearchResult(theResult, searchType, startIndex, requestedCount,
                browse.getNumberReturned(), browse.getTotalMatches(), browse.getResult());
    }

    private void onSearchComplete(final MediaQueryAsyncHandler.QueryParams theResult, final int searchType,
                                  final long startIndex, final long requestedCount,
                                  CpProxyUpnpOrgContentDirectory1.Search search) {
	    // Same handling as onBrowseComplete for Search responses; both pass the returned count,
	    // the total matches and the DIDL text to handleSearchResult.
	    if (search == null) {
            Log.e(TAG, "Search failed: " + searchType + " :" + startIndex + " :" + requestedCount);
            theResult.setLimit(0);
            theResult.setPageTimeout(0);
            if (theResult.getErrorCode() == MediaQueryAsyncHandler.ErrorCode.NO_ERROR) {
                theResult.setErrorCode(MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
            }
            listener.onQueryComplete(queryHost, theResult, 0);
            return;
        }
        handleSearchResult(theResult, searchType, startIndex, requestedCount,
                search.getNumberReturned(), search.getTotalMatches(), search.getResult());
    }

    /**
     * Converts one page of parsed DIDL objects into MediaItems appended to results and returns how
     * many were added. Objects of the wrong kind for the search type are logged and skipped, so
     * the count can be lower than the page size. An unknown search type adds nothing. itemId
     * starts at startIdx when the params have a range and advances with each add, but only the
     * added count leaves the method.
     */
    private int addMatchingItems(long startIdx, MediaQueryAsyncHandler.QueryParams parms,
                                 int searchType, ArrayList<DidlObject> items) {
        int itemId = -1;
        int added = 0;
        if (parms.hasRange()) {
            itemId = (int) startIdx;
        }
        switch (searchType) {
            case TYPE_ARTIST:
                for (DidlObject item : items) {
                    if (!item.isContainer()) {
                        Log.e(TAG, "Search failed: Invalid object: " + searchType + " :" + item.getObjectClass());
                        continue;
                    }
                    itemId = addArtist(item, itemId);
                    ++added;
                }
                break;

            case TYPE_ALBUM:
                for (DidlObject item : items) {
                    if (!item.isContainer()) {
                        Log.e(TAG, "Search failed: Invalid object: " + searchType + " :" + item.getObjectClass());
                        continue;
                    }
                    itemId = addAlbum(item, itemId);
                    ++added;
                }
                break;

            case TYPE_TRACK:
                for (DidlObject item : items) {
                    if (!item.isItem()) {
                        Log.e(TAG, "Search failed: Invalid object: " + searchType + " :" + item.getObjectClass());
                        continue;
                    }
                    // Track filters: FILTERBYARTIST keeps a track only if parentId equals its main
                    // artist ignoring case, and FILTERBYGENRE compares parentId with the item's
                    // description. A missing value on either side drops the track, and so does any
                    // other filter type. Example: parentId "Queen" keeps a track whose main artist
                    // is "queen".
                    if (parms.getFilterType() != MediaQueryAsyncHandler.FilterType.NONE) {
                        if (parms.getFilterType() == MediaQueryAsyncHandler.FilterType.FILTERBYARTIST) {
                            String artist = item.getMainArtist();
                            if (artist != null && parms.getParentId() != null) {
                                if (parms.getParentId().equalsIgnoreCase(artist)) {
                                    itemId = addTrack(item, itemId);
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        } else if (parms.getFilterType() == MediaQueryAsyncHandler.FilterType.FILTERBYGENRE) {
                            String genre = item.getDescription();
                            if (genre != null && parms.getParentId() != null) {
                                if (parms.getParentId().equalsIgnoreCase(genre)) {
                                    itemId = addTrack(item, itemId);
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        itemId = addTrack(item, itemId);
                    }
                    ++added;
                }
                break;

            case TYPE_VIDEO:
                for (DidlObject item : items) {
                    if (!item.isItem()) {
                        Log.e(TAG, "Search failed: Invalid object: " + searchType + " :" + item.getObjectClass());
                        continue;
                    }
                    itemId = addVideo(item, itemId);
                    ++added;
                }
                break;

            // Mixed pages: containers are sorted by class into artists, albums and playlists, and
            // any other container is wrapped as a ContainerItem holding its child count. Items
            // become tracks, videos or images; other item classes are logged and not counted.
            case TYPE_MIXED:
                for (DidlObject item : items) {
                    String mediaTitle = item.getTitle();
                    String mediaArtist = item.getArtist();
                    String mediaId = item.getParentId();

                    if (item.isContainer()) {
                        // The casts depend on parseDidl returning DidlContainer for containers and
                        // DidlItem for everything else.
                        DidlContainer container = (DidlContainer) item;
                        int itemCount = container.getChildCount2();
                        if (container.isMusicArtist()) {
                            Log.v(TAG, "Item: " + mediaArtist + " is a MusicArtist");
                            itemId = addArtist(item, itemId);
                        } else if (container.isMusicAlbum()) {
                            Log.v(TAG, "Item: " + mediaArtist + " is a MusicAlbum");
                            itemId = addAlbum(item, itemId);
                        } else if (container.isPlaylist()) {
                            Log.v(TAG, "Item: " + mediaArtist + " is a Playlist");
                            itemId = addPlaylist(item, itemId);
                        } else {
                            ContainerItem containerItem = new ContainerItem(mediaTitle, mediaArtist, mediaId, itemCount);
                            itemId = addPlaylistEntry(containerItem, itemId);
                        }
                        ++added;
                    } else {
                        DidlItem didlItem = (DidlItem) item;
                        if (didlItem.isAudioItem()) {
                            itemId = addTrack(item, itemId);
                        } else if (didlItem.isVideoItem()) {
                            itemId = addVideo(item, itemId);
                        } else if (didlItem.isImageItem()) {
                            itemId = addFile(item, itemId);
                        } else {
                            Log.e(TAG, "Unhandled item type: " + item.getObjectClass());
                            continue;
                        }
                        ++added;
                    }
                }
                break;

            case TYPE_GENRE:
                for (DidlObject item : items) {
                    if (!item.isContainer()) {
                        Log.e(TAG, "Search failed: Invalid object: " + searchType + " :" + item.getObjectClass());
                        continue;
                    }
                    itemId = addGenre(item, itemId);
                    ++added;
                }
                break;

            case TYPE_PLAYLIST:
                for (DidlObject item : items) {
                    if (!item.isContainer()) {
                        Log.e(TAG, "Search failed: Invalid object: " + searchType + " :" + item.getObjectClass());
                        continue;
                    }
                    itemId = addPlaylist(item, itemId);
                    ++added;
                }
                break;
        }
        return added;
    }

    /**
     * Ends a query with no results: limit and next page size drop to 0, the given error code
     * replaces any earlier one, and the listener is told zero matches.
     */
    private void failSearch(QueryParams theResult, ErrorCode error) {
        theResult.setLimit(0);
        theResult.setPageTimeout(0);
        theResult.setErrorCode(error);
        listener.onQueryComplete(queryHost, theResult, 0);
    }

    /**
     * Same as failSearch with NO_CAPABILITIES, used when the server's search capabilities lack a
     * field the query needs; it reads the device name, so device must be non-null here.
     */
    private void failNoCapabilities(QueryParams theResult) {
        Log.e(TAG, "Search failed: No valid SearchCapabilities for: " + device.getFriendlyName());
        theResult.setLimit(0);
        theResult.setPageTimeout(0);
        theResult.setErrorCode(ErrorCode.NO_CAPABILITIES);
        listener.onQueryComplete(queryHost, theResult, 0);
    }

    /**
     * Applies one page of DIDL to results and computes the paging state for the next request.
     * progress counts the objects the server has returned so far. rangeStart and the bookmark hold
     * the next start index, which becomes 0 at the end. limit holds how many objects remain and
     * pageTimeout the next page size, capped at PAGE_SIZE. When ProxySearchListener calls in, this
     * runs on a freshly started thread, while its failure reports arrive on the main thread.
     */
    private void handleSearchResult(QueryParams theResult, int searchType, long startIndex, long requestedCount,
                                    long numReturned, long totalCount, String xmlresult) {
        if (theResult == null) {
            listener.onQueryComplete(queryHost, theResult, 0);
            return;
        }
        // A cancelled query still reaches this point when its page arrives; the page is discarded
        // and the listener is not called.
        if (theResult.isFinished()) {
            theResult.setLimit(0);
            theResult.setPageTimeout(0);
            return;
        }

        long offset;
        long matches;
        long running;
        long countRemaining;
        long nextCount;

        offset = theResult.getProgress();
        // The total is padded so paging can continue. Example: offset 0, start 0, 10 returned,
        // total 0 gives a total of 60, so 50 remain and the next page asks for 50.
        if (numReturned > 0 && totalCount == 0) {
            Log.e(TAG, "Search result inconsistent: count " + numReturned + " total " + totalCount);
            totalCount = offset + numReturned + PAGE_SIZE;
        }
        // A zero total before anything has been received means no matches; a zero total on a later
        // page (offset above 0) falls through and yields an empty final page.
        if (totalCount == 0 && offset == 0) {
            Log.e(TAG, "Search failed 3: No matches: " + searchType + " :" + startIndex + " :" + requestedCount);
            theResult.setLimit(0);
            theResult.setPageTimeout(0);
            theResult.setErrorCode(ErrorCode.NO_MATCHES);
            listener.onQueryComplete(queryHost, theResult, 0);
            return;
        }

        ArrayList<DidlObject> items = DidlObject.parseDidl(xmlresult);

        // matches counts converted objects, which filtering can make smaller than numReturned;
        // progress below still advances by numReturned so positions follow the server's numbering.
        matches = addMatchingItems(startIndex, theResult, searchType, items);

        theResult.setOffset(matches);
        running = theResult.getProgress() + numReturned;
        theResult.setProgress(running);

        Log.v("UPnPQueryHandler",
                "onQueryComplete search, returning (unfiltered): " + numReturned + " of: " + totalCount + " starting at: " + startIndex);

        // Example with total 120 and PAGE_SIZE 50. First page at 0 returns 50: progress 50, next
        // 50, 70 left, next page 50. Second page at 50: progress 100, next 100, 20 left, next page
        // 20. Third page at 100 returns 20: next equals 120 and becomes 0, nothing is left, and
        // the listener gets those 20 matches.
        long next = (startIndex + numReturned);

        if (next == totalCount) next = 0;

        theResult.setRangeStart(next);
        // The bookmark is the next start index as decimal text, the form that parseOffset reads
        // back from startWith.
        theResult.setBookmarkId((new Long(next)).toString());
        if (totalCount == 0) {
            countRemaining = 0;
            nextCount = 0;
        } else {
            countRemaining = totalCount - running;
            nextCount = countRemaining > PAGE_SIZE ? PAGE_SIZE : countRemaining;
            // This cap keeps the page from running past the end counted from next. Example: total
            // 120 and next 100 allow at most 20.
            if (nextCount > (totalCount - next)) nextCount = (totalCount - next);
            Log.v("UPnPQueryHandler", "Total: " + totalCount + "; Running: " + running + "; left: " + countRemaining + "; nxtCount: " + nextCount + "; Start: " + next);
        }

        theResult.setLimit(countRemaining);
        theResult.setPageTimeout(nextCount);

        if (countRemaining == 0 && theResult.getProgress() == 0) {
            Log.e(TAG, "Search failed 4: No matches: " + searchType + " :" + next + " :" + requestedCount);
            theResult.setLimit(0);
            theResult.setPageTimeout(0);
            theResult.setErrorCode(ErrorCode.NO_MATCHES);
            listener.onQueryComplete(queryHost, theResult, 0);
            return;
        }

        // The count passed is what this page added to results; the paging state set above travels
        // back inside theResult.
        listener.onQueryComplete(queryHost, theResult, matches);
        return;
    }


    /**
     * Uses the same paging arithmetic as handleSearchResult for Last.fm similar artists. The items
     * are already MediaItems and are all appended without filtering, and no bookmark is written.
     */
    private void handleRelatedResult(QueryParams theResult, long startIndex, long requestedCount,
                                     long numReturned, long totalCount, ArrayList<MediaItem> items) {
        if (theResult == null) {
            listener.onQueryComplete(queryHost, theResult, 0);
            return;
        }
        if (theResult.isFinished()) {
            theResult.setLimit(0);
            theResult.setPageTimeout(0);
            return;
        }

        long offset;
        long matches;
        long running;
        long countRemaining;
        long nextCount;

        offset = theResult.getProgress();
        if (numReturned > 0 && totalCount == 0) {
            Log.e(TAG, "Search result inconsistent: count " + numReturned + " total " + totalCount);
            totalCount = offset + numReturned + PAGE_SIZE;
        }
        if (totalCount == 0 && offset == 0) {
            Log.e(TAG, "Search failed 1: No matches: " + startIndex + " :" + requestedCount + ": " + theResult.getErrorCode());
            theResult.setLimit(0);
            theResult.setPageTimeout(0);
            theResult.setErrorCode(ErrorCode.NO_MATCHES);
            listener.onQueryComplete(queryHost, theResult, 0);
            return;
        }

        // Every item is added, so matches equals items.size(); numReturned from the caller is that
        // same size.
        matches = 0;
        for (MediaItem item : items) {
            results.add(item);
            ++matches;
        }

        theResult.setOffset(matches);
        running = theResult.getProgress() + numReturned;
        theResult.setProgress(running);

        Log.v("UPnPQueryHandler",
                "onQueryComplete search, returning (unfiltered): " + numReturned + " of: " + totalCount + " starting at: " + startIndex);

        long next = (startIndex + numReturned);

        if (next == totalCount) next = 0;

        theResult.setRangeStart(next);
        if (totalCount == 0) {
            countRemaining = 0;
            nextCount = 0;
        } else {
            countRemaining = totalCount - running;
            nextCount = countRemaining > PAGE_SIZE ? PAGE_SIZE : countRemaining;
            if (nextCount > (totalCount - next)) nextCount = (totalCount - next);
            Log.v("UPnPQueryHandler", "Total: " + totalCount + "; Running: " + running + "; left: " + countRemaining + "; nxtCount: " + nextCount + "; Start: " + next);
        }

        theResult.setLimit(countRemaining);
        theResult.setPageTimeout(nextCount);

        if (countRemaining == 0 && theResult.getProgress() == 0) {
            Log.e(TAG, "Search failed 2: No matches: " + next + " :" + requestedCount);
            theResult.setLimit(0);
            theResult.setPageTimeout(0);
            theResult.setErrorCode(ErrorCode.NO_MATCHES);
            listener.onQueryComplete(queryHost, theResult, 0);
            return;
        }

        listener.onQueryComplete(queryHost, theResult, matches);
        return;
    }

    /**
     * Creates a playlist through the PlaylistManager and reports it as a "Mu/Pl/<id>" path, for
     * example id 7 gives "Mu/Pl/7". An id of 0 or below is reported as an error. With no
     * PlaylistManager the method returns without calling the callback.
     */
    @Override
    public void createPlaylist(String mediaId, QueryCallback queryCallback) {
        if (device == null) {
            if (queryCallback != null) {
                queryCallback.onError(INVALID_ID, "Failed to add playlist");
            }
            return;
        }
        PlaylistManagerProxy pmProxy = device.getPlaylistManagerProxy();
        if (pmProxy == null) {
            Log.v(TAG, "addPlaylist: no PlaylistManager");
            return;
        }
        final QueryCallback callback = queryCallback;
        pmProxy.addItem(mediaId, new PlaylistManagerProxy.PlaylistIdListener() {
            @Override
            public void onPlaylistInserted(int playlistId) {
                if (callback != null) {
                    if (playlistId > 0) {
                        callback.onResult(playlistUri(playlistId));
                    } else {
                        callback.onError(INVALID_ID, "Failed to add playlist");
                    }
                }
            }
        });
    }

	/**
	 * Makes no server request; every call ends with NO_MATCHES.
	 */
	@Override
	public void searchAlbums(QueryParams theResult, MatchType matchType, String query, String startWith,
	                         long requestedCount) {
		Log.v(TAG, "startChannelSearch");

        failSearch(theResult, ErrorCode.NO_MATCHES);
        return;
	}

	/* Find albums of a matching genre, or list all genres */
    @Override
	public void searchArtists(QueryParams theResult, MatchType matchType, String query, String startWith,
			long requestedCount) {	
        // A negative startWith value is not clamped here and goes to the server as it is.
        long startIndex = parseOffset(startWith);

        Log.v(TAG, "startAudioAlbumGenreSearch: " + startIndex + " : " + requestedCount);
        String searchCriteria = "(";
        String sortCrit = "";
        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }

        // "*" means the server accepts any property; otherwise upnp:class must appear or the query
        // fails with NO_CAPABILITIES. A genre refinement the server cannot search is left out,
        // which widens the search to all albums. With null capabilities the criteria stays "()"
        // and the type stays TYPE_GENRE.
        final String capabilities = contentDirectory.getSearchCapabilities();
        int searchType = TYPE_GENRE;
        if (capabilities != null) {
            if (capabilities.equals("*") || capabilities.contains("upnp:class")) {
                if (matchType != MatchType.NOMATCH) {
                    searchType = TYPE_ALBUM;
                    searchCriteria += "upnp:class = \"object.container.album.musicAlbum\"";
                    if (matchType == MatchType.CONTAINS && query != null && !query.isEmpty()) {
                        if (capabilities.contains("upnp:genre") || capabilities.equals("*")) {
                            searchCriteria += " and upnp:genre contains \"" + escapeQuery(query) + "\"";
                        }
                    } else if (matchType == MatchType.EXACT && query != null && !query.isEmpty()) {
                        if (capabilities.contains("upnp:genre") || capabilities.equals("*")) {
                            searchCriteria += " and upnp:genre = \"" + escapeQuery(query) + "\"";
                        }
                    }
                } else {
                    searchCriteria += "upnp:class = \"object.container.genre.musicGenre\"";
                }
            } else {
                failNoCapabilities(theResult);
                return;
            }
        }
        searchCriteria += ")";
        contentDirectory.getSortCapabilities();

        final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
                searchCriteria, sortCrit, startIndex, requestedCount, searchType);

        int status = contentDirectory.startSearch(searchCriteria, sortCrit,
                startIndex, requestedCount, match);

        // A non-zero status from startSearch is treated as a failure to start and is reported at
        // once as UNKNOWN.
        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
        }
        return;
	}
	
	/* Get all tracks from a given artist */
    @Override
	public void browseGenres(QueryParams theResult, MatchType matchType, String query, String startWith,
			long requestedCount) {
        // Searches audio items by artist. The artist term comes from theResult.getSearchTerm(),
        // not from query, and it is read before the device check, so theResult must be non-null.
        String searchCriteria;
        Log.v(TAG, "startAudioTrackFromArtistSearch: " + theResult.getSearchTerm());

        String ArtistId = theResult.getSearchTerm();
        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        long startIndex = parseOffset(startWith);

        final String capabilities = contentDirectory.getSearchCapabilities();
        searchCriteria = "(";
        if (capabilities != null) {
            if (capabilities.equals("*") || capabilities.contains("upnp:class")) {
                searchCriteria += "upnp:class derivedfrom \"object.item.audioItem\"";
                // CONTAINS and EXACT add an upnp:artist condition only when the server can search
                // that field; any other match type lists all audio items.
                if (matchType == MatchType.CONTAINS && ArtistId != null && !ArtistId.isEmpty()) {
                    if (capabilities.contains("upnp:artist") || capabilities.equals("*")) {
                        searchCriteria += " and upnp:artist contains \"" + escapeQuery(ArtistId) + "\"";
                    }
                } else if (matchType == MatchType.EXACT && ArtistId != null && !ArtistId.isEmpty()) {
                    if (capabilities.contains("upnp:artist") || capabilities.equals("*")) {
                        searchCriteria += " and upnp:artist = \"" + escapeQuery(ArtistId) + "\"";
                    }
                }
            } else {
                failNoCapabilities(theResult);
                return;
            }
        }
        searchCriteria += ")";

        final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
                searchCriteria, "", startIndex, requestedCount, TYPE_TRACK);

        int status = contentDirectory.startSearch(searchCriteria, "", startIndex,
                requestedCount, match);

		if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
	}

    @Override
    public void removeFavourite(MediaItem item, QueryCallback queryCallback) {
        {
            Log.i(TAG, "Not supported");
            if (queryCallback != null) {
                queryCallback.onError(INVALID_ID, "Not supported");
            }
        }
    }

    @Override
	public void fetchItemDetails(final MediaItem item, final MediaItemListener itemListener) {
        // Artist items go to the Last.fm artist lookup and TrackItems to the Last.fm track lookup;
        // any other item is handed back unchanged at once.
        if (item instanceof ArtistItem) {
            fetchArtistDetails(item, itemListener);
        } else if (item instanceof TrackItem) {
            fetchTrackDetails((TrackItem) item, itemListener);
        } else {
            if (itemListener != null) {
                itemListener.onItemResult(item);
            }
        }
	}

    @Override
	public void browseAlbums(QueryParams theResult, MatchType matchType, String query, String startWith,
                             long requestedCount) {
        // Makes no server request; query and range are only logged, and the call ends with
        // UNKNOWN.
        Log.v(TAG, "startVideoTrackFromChannelIDSearch: ID: " + query + ":" + startWith + " : " + requestedCount);

        failSearch(theResult, ErrorCode.UNKNOWN);

        return;
	}

    @Override
	public void browseArtists(QueryParams theResult, MatchType matchType, String query, String startWith,
                              long requestedCount) {
        // Searches video items, optionally narrowed by title, and converts the results through
        // TYPE_VIDEO. Results are sorted ascending by title when the server can sort on dc:title.
        String searchCriteria;
        long startIndex;
        Log.v(TAG, "startVideoTracksSearch");

        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }

        final String capabilities = contentDirectory.getSearchCapabilities();
        startIndex = parseOffset(startWith);

        searchCriteria = "(";
        if (capabilities != null) {
            if (capabilities.equals("*") || capabilities.contains("upnp:class")) {
                searchCriteria += "upnp:class derivedfrom \"object.item.videoItem\"";
                if (matchType == MatchType.CONTAINS && query != null && !query.isEmpty()) {
                    if (capabilities.contains("dc:title") || capabilities.equals("*")) {
                        searchCriteria += " and dc:title contains \"" + escapeQuery(query) + "\"";
                    }
                } else if (matchType == MatchType.EXACT && query != null && !query.isEmpty()) {
                    if (capabilities.contains("dc:title") || capabilities.equals("*")) {
                        searchCriteria += " and dc:title = \"" + escapeQuery(query) + "\"";
                    }
                }
            } else {
                failNoCapabilities(theResult);
                return;
            }
        }
        searchCriteria += ")";

        String sortCrit = "";
        // An empty sort string leaves the order to the server.
        String sortCaps = contentDirectory.getSortCapabilities();
        if (sortCaps != null) {
            if (sortCaps.contains("dc:title") || sortCaps.equals("*")) {
                sortCrit += "+dc:title";
            }
        }

        final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
                searchCriteria, sortCrit, startIndex, requestedCount, TYPE_VIDEO);

        int status = contentDirectory.startSearch(searchCriteria, sortCrit, startIndex,
                requestedCount, match);

        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
	}

	/* Get all albums from a given artist */
    @Override
	public void browseTracks(QueryParams theResult, MatchType matchType, String query, String startWith,
                             long requestedCount) {
        // Albums are sorted ascending by title when the server allows it; the criteria follow the
        // same capability rules as the other searches.
        String searchCriteria;
        long startIndex;
        Log.v(TAG, "startAudioAlbumFromArtistSearch: " + query);

        startIndex = parseOffset(startWith);
        // parseOffset passes negative numbers through, so the start index is clamped to 0 before
        // the request is built.
        if (startIndex < 0) {
            startIndex = 0;
        }
        Log.v(TAG, "startAudioAlbumFromArtistSearch: " + startIndex + " : " + requestedCount);

        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }

        final String capabilities = contentDirectory.getSearchCapabilities();
        searchCriteria = "(";
        if (capabilities != null) {
            if (capabilities.equals("*") || capabilities.contains("upnp:class")) {
                searchCriteria += "upnp:class = \"object.container.album.musicAlbum\"";
                if (matchType == MatchType.CONTAINS && query != null && !query.isEmpty()) {
                    if (capabilities.contains("upnp:artist") || capabilities.equals("*")) {
                        searchCriteria += " and upnp:artist contains \"" + escapeQuery(query) + "\"";
                    }
                } else if (matchType == MatchType.EXACT && query != null && !query.isEmpty()) {
                    if (capabilities.contains("upnp:artist") || capabilities.equals("*")) {
                        searchCriteria += " and upnp:artist = \"" + escapeQuery(query) + "\"";
                    }
                }
            } else {
                failNoCapabilities(theResult);
                return;
            }
        }
        searchCriteria += ")";

        String sortCrit = "";
        String sortCaps = contentDirectory.getSortCapabilities();
        if (sortCaps != null) {
            if (sortCaps.contains("dc:title") || sortCaps.equals("*")) {
                sortCrit += "+dc:title";
            }
        }

        final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
                searchCriteria, sortCrit, startIndex, requestedCount, TYPE_ALBUM);

        int status = contentDirectory.startSearch(searchCriteria, sortCrit, startIndex,
                requestedCount, match);

        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
	}

    @Override
    public void queryNextPage(QueryParams theResult, String startWith, long pageSize) {
        // Lists the server's editable playlists from the PlaylistManager rather than the
        // ContentDirectory. It wraps each entry as a playlist container in a synthetic DIDL
        // document and passes that through handleSearchResult as TYPE_PLAYLIST, so these pages
        // follow the same paging rules as searches. Example: 120 playlists, startWith "100" and
        // pageSize 50 give entries 100 to 119, count 20 and total 120.
        long startIndex = parseOffset(startWith);

        Log.v(TAG, "startEditablePlaylistSearch: " + startIndex + " : " + pageSize);
        if (device == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        PlaylistManagerProxy pmProxy = device.getPlaylistManagerProxy();
        if (pmProxy == null) {
            Log.v(TAG, "startEditablePlaylistSearch: no PlaylistManager");
            failSearch(theResult, ErrorCode.NO_CAPABILITIES);
            return;
        }
        ArrayList<PlaylistManagerProxy.PlaylistEntry> playlists = pmProxy.getItems();
        if (playlists == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }

        int ndx;
        int count = 0;
        String didl = "<root>";

        ndx = (int) startIndex;
        // A start at or past the end of the list skips the loop, leaving an empty root and a count
        // of 0 for handleSearchResult.
        if (ndx < playlists.size()) {
            do {
                PlaylistManagerProxy.PlaylistEntry plEntry = playlists.get(ndx);
                // Each entry's id becomes a "Mu/Pl/<id>" path, the form that parsePlaylistId reads
                // back for later edits.
                PlaylistItem pl = new PlaylistItem(playlistUri(plEntry.getId()), plEntry.getName(), plEntry.getImageUri(), 0, "Mu/Pl");
                didl += ContentDirectoryProvider.buildPlaylistContainer(pl);
                ++ndx;
                ++count;
            } while (ndx < playlists.size() && count < pageSize);
        }
        didl += "</root>";
        handleSearchResult(theResult, TYPE_PLAYLIST, startIndex, pageSize, count, playlists.size(), didl);
    }

    @Override
    public void deletePlaylistItems(String playlistId, List<QueryItem> itemIds, QueryCallback queryCallback) {
        // A non-empty list gets a "Not supported" error; a null or empty list returns without
        // calling the callback.
        if (itemIds != null && itemIds.size() != 0) {
            {
                Log.i(TAG, "Not supported");
                if (queryCallback != null) {
                    queryCallback.onError(INVALID_ID, "Not supported");
                }
            }
            return;
        }
    }

    @Override
	public void browseFolders(QueryParams theResult, MatchType matchType, String query, String startWith,
                              long requestedCount) {
        // Searches albums by album artist. Both upnp:class and the AlbumArtist role field must
        // appear literally in the capabilities, so a server that only lists "*" fails with
        // NO_CAPABILITIES. No sort is requested.
        String searchCriteria;
        long startIndex;

        startIndex = parseOffset(startWith);
        if (startIndex < 0) {
            startIndex = 0;
        }
        Log.v(TAG, "startAudioAlbumArtistSearch: " + startIndex + " : " + requestedCount);
        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }

        final String capabilities = contentDirectory.getSearchCapabilities();
        searchCriteria = "(";
        if (capabilities != null) {
            // The artist condition is added without a further capability check because the check
            // above already requires the role field.
            if (capabilities.contains("upnp:class") && capabilities.contains("upnp:artist[@role=\"AlbumArtist\"]")) {
                searchCriteria += "upnp:class = \"object.container.album.musicAlbum\"";
                if (matchType == MatchType.CONTAINS && query != null && !query.isEmpty()) {
                    searchCriteria += " and upnp:artist[@role=\"AlbumArtist\"] contains \"" + escapeQuery(query) + "\"";
                } else if (matchType == MatchType.EXACT && query != null && !query.isEmpty()) {
                    searchCriteria += " and upnp:artist[@role=\"AlbumArtist\"] = \"" + escapeQuery(query) + "\"";
                }
            } else {
                failNoCapabilities(theResult);
                return;
            }
        }
        searchCriteria += ")";

        contentDirectory.getSortCapabilities();

        final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
                searchCriteria, "", startIndex, requestedCount, TYPE_ALBUM);

        int status = contentDirectory.startSearch(searchCriteria, "", startIndex,
                requestedCount, match);

        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
	}

	/* Find albums by title */
    @Override
	public void browseTopTracks(QueryParams theResult, MatchType matchType, String query, String startWith,
                                long requestedCount) {
        String searchCriteria;
        long startIndex;

        // Existing comment aside: negative starts are clamped to 0, and results are sorted
        // ascending by title when the server can sort on dc:title.
        startIndex = parseOffset(startWith);
        if (startIndex < 0) {
            startIndex = 0;
        }

        Log.v(TAG, "startAudioAlbumsSearch: " + startIndex + " : " + requestedCount);
        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }

        final String capabilities = contentDirectory.getSearchCapabilities();
        searchCriteria = "(";
        if (capabilities != null) {
            if (capabilities.equals("*") || capabilities.contains("upnp:class")) {
                searchCriteria += "upnp:class = \"object.container.album.musicAlbum\"";
                if (matchType == MatchType.CONTAINS && query != null && !query.isEmpty()) {
                    if (capabilities.contains("dc:title") || capabilities.equals("*")) {
                        searchCriteria += " and dc:title contains \"" + escapeQuery(query) + "\"";
                    }
                } else if (matchType == MatchType.EXACT && query != null && !query.isEmpty()) {
                    if (capabilities.contains("dc:title") || capabilities.equals("*")) {
                        searchCriteria += " and dc:title = \"" + escapeQuery(query) + "\"";
                    }
                }
            } else {
                failNoCapabilities(theResult);
                return;
            }
        }
        searchCriteria += ")";

        String sortCrit = "";
        String sortCaps = contentDirectory.getSortCapabilities();
        if (sortCaps != null) {
            if (sortCaps.contains("dc:title") || sortCaps.equals("*")) {
                sortCrit += "+dc:title";
            }
        }

        final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
                searchCriteria, sortCrit, startIndex, requestedCount, TYPE_ALBUM);

        int status = contentDirectory.startSearch(searchCriteria, sortCrit, startIndex,
                requestedCount, match);

        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
	}

    @Override
    public void getMenuItems(MediaItem item, SparseResultListener itemListener) {
        // Builds the menu actions for an item as SparseArray keys with null values. The listener
        // is called exactly once on every path, and with an empty array when there is no device.
        // item must be non-null once a device exists.
        SparseArray<String> items = new SparseArray<String>();

        if (device == null) {
            itemListener.onSparseResult(items);
            return;
        }

        if (!device.isLocal()) {
            items.put(R.id.mediaitem_download, null);
        }
        if (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_IMAGE ||
                item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK) {
            items.put(R.id.mediaitem_showMetadata, null);
        }
        if (item.getSubtitle() != null) {
            items.put(R.id.mediaitem_showArtist, null);
        }

        items.put(R.id.mediaitem_playMenu, null);
        items.put(R.id.mediaitem_delete, null);
        if (device.isOnLocalNetwork() || device.isRemoteOnly()) {
            // Add-to-playlist is offered only on non-tablet layouts, and only for devices on the
            // local network or remote-only devices.
            if (!MusicBoxApplication.isTabletLayout()) {
                items.put(R.id.mediaitem_addToPlaylist, null);
            }
            if ((item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_ALBUM) ||
                    (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_ARTIST) ||
                    (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK)) {
                items.put(R.id.mediaitem_edit, null);
            }
            if (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_GENRE) {
                items.put(R.id.mediaitem_randomPlaylist, null);
            }

            // Export needs the device on the local network and advertising
            // ExportMediaRemoteAction, so remote-only devices never get it.
            if (device.isOnLocalNetwork() && device.getRemoteActionProxy() != null
                    && device.getRemoteActionProxy().isSupportedAction("ExportMediaRemoteAction")) {
                if ((item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_ARTIST) ||
                        (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_GENRE) ||
                        (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_IMAGE) ||
                        (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_VIDEO) ||
                        (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_ALBUM) ||
                        (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK)) {
                    items.put(R.id.mediaitem_exportAs, null);
                }
            }
            itemListener.onSparseResult(items);
            return;
        }
        itemListener.onSparseResult(items);
        return;
    }

    @Override
    public void searchPlaylists(QueryParams theResult, MatchType matchType, String query,
                                String startWith, long requestedCount) {
        // Fetches one album by its object id: the criteria match a musicAlbum whose id equals
        // query, and results go through TYPE_ALBUM.
        long startIndex = parseOffset(startWith);

        Log.v(TAG, "startAudioAlbumFromIdSearch: " + startIndex + " : " + requestedCount);
        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }

        String groupSearch = "(";

        final String capabilities = contentDirectory.getSearchCapabilities();
        if (capabilities != null) {
            if (capabilities.equals("*") || capabilities.contains("upnp:class")) {
                groupSearch += "upnp:class = \"object.container.album.musicAlbum\"";
                // Example: query 12 gives (upnp:class = "object.container.album.musicAlbum" and id
                // = "12").
                groupSearch += " and id = \"" + escapeQuery(query) + "\"";
            } else {
                failNoCapabilities(theResult);
                return;
            }
        }
        groupSearch += ")";

        final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
                groupSearch, "", startIndex, requestedCount, TYPE_ALBUM);

        int status = contentDirectory.startSearch(groupSearch, "", startIndex,
                requestedCount, match);

        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
    }

    @Override
	public void browseByRelease(QueryParams theResult, MatchType matchType, String query, String startWith,
			long requestedCount) {
        // Searches artists by title, sorted ascending by title when supported, and converts
        // results through TYPE_ARTIST. RELATED requests go to Last.fm instead.
        String searchCriteria;
        long startIndex;
        Log.v(TAG, "startAudioArtistSearch: " + query);

        startIndex = parseOffset(startWith);
        // The RELATED branch runs before negative starts are clamped and before the device check,
        // so similar artists can be fetched without a server.
        if (matchType == MatchType.RELATED) {
            Log.v(TAG, "RELATED search: " + query);
            searchRelatedArtists(theResult, query, startIndex, requestedCount);
            return;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }

        Log.v(TAG, "startAudioArtistSearch: " + startIndex + " : " + requestedCount);
        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }

        final String capabilities = contentDirectory.getSearchCapabilities();
        searchCriteria = "(";
        if (capabilities != null) {
            if (capabilities.equals("*") || capabilities.contains("upnp:class")) {
                searchCriteria += "upnp:class = \"object.container.person.musicArtist\"";
                if (matchType == MatchType.CONTAINS && query != null && !query.isEmpty()) {
                    if (capabilities.contains("dc:title") || capabilities.equals("*")) {
                        searchCriteria += " and dc:title contains \"" + escapeQuery(query) + "\"";
                    }
                } else if (matchType == MatchType.EXACT && query != null && !query.isEmpty()) {
                    if (capabilities.contains("dc:title") || capabilities.equals("*")) {
                        searchCriteria += " and dc:title = \"" + escapeQuery(query) + "\"";
                    }
                }
            } else {
                failNoCapabilities(theResult);
                return;
            }
        }
        searchCriteria += ")";
        String sortCrit = "";
        String sortCaps = contentDirectory.getSortCapabilities();
        if (sortCaps != null) {
            if (sortCaps.contains("dc:title") || sortCaps.equals("*")) {
                sortCrit += "+dc:title";
            }
        }

        final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
                searchCriteria, sortCrit, startIndex, requestedCount, TYPE_ARTIST);

        int status = contentDirectory.startSearch(searchCriteria, sortCrit, startIndex,
                requestedCount, match);

        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
	}

    @Override
    public void movePlaylistItems(String source, List<QueryItem> entries, long playIndex, QueryCallback queryCallback) {
        if (entries != null && entries.size() != 0) {
            {
                Log.i(TAG, "Not supported");
                if (queryCallback != null) {
                    queryCallback.onError(INVALID_ID, "Not supported");
                }
            }
            return;
        }
    }

    @Override
	public void browseRecent(QueryParams theResult, MatchType matchType, String query, String startWith,
                             long requestedCount) {
        // Searches albums narrowed by artist and sorts them ascending by artist when the server
        // can sort on upnp:artist; negative starts are not clamped.
        String searchCriteria;
        long startIndex;

        Log.v(TAG, "startAudioArtistAlbumsSearch");
        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        startIndex = parseOffset(startWith);

        final String capabilities = contentDirectory.getSearchCapabilities();
        searchCriteria = "(";
        if (capabilities != null) {
            if (capabilities.equals("*") || capabilities.contains("upnp:class")) {
                searchCriteria += "upnp:class = \"object.container.album.musicAlbum\"";
                if (matchType == MatchType.CONTAINS && query != null && !query.isEmpty()) {
                    if (capabilities.contains("upnp:artist") || capabilities.equals("*")) {
                        searchCriteria += " and upnp:artist contains \"" + escapeQuery(query) + "\"";
                    }
                } else if (matchType == MatchType.EXACT && query != null && !query.isEmpty()) {
                    if (capabilities.contains("upnp:artist") || capabilities.equals("*")) {
                        searchCriteria += " and upnp:artist = \"" + escapeQuery(query) + "\"";
                    }
                }
            } else {
                failNoCapabilities(theResult);
                return;
            }
        }
        searchCriteria += ")";
        String sortCrit = "";
        String sortCaps = contentDirectory.getSortCapabilities();
        if (sortCaps != null) {
            if (sortCaps.contains("upnp:artist") || sortCaps.equals("*")) {
                sortCrit += "+upnp:artist";
            }
        }

        final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
                searchCriteria, sortCrit, startIndex, requestedCount, TYPE_ALBUM);

        int status = contentDirectory.startSearch(searchCriteria, sortCrit, startIndex,
                requestedCount, match);

        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
	}

    @Override
    public void addItemsToPlaylist(String entityId, List<MediaItem> itemsToAdd, long targetIndex, QueryCallback queryCallback) {
        // Appends serialized DIDL for each item to the PlaylistManager playlist named by the
        // number after the last '/' in entityId. An empty list, a targetIndex other than -1, a
        // missing PlaylistManager or an unreadable id all return without calling the callback.
        // Success needs every entry inserted: 5 sent and 3 inserted reports "Playlist full".
        if (itemsToAdd == null || itemsToAdd.size() == 0) {
            return;
        }
        Log.v(TAG, "addPlaylistItems: ID: " + entityId + " : #" + itemsToAdd.size() + " : " + targetIndex);
        if (targetIndex != -1) {
            /* Only appending at the end is supported */
            Log.v(TAG, "addPlaylistItems: only inserts at the end of the queue");
            return;
        }

        if (device == null) {
            if (queryCallback != null) {
                queryCallback.onError(INVALID_ID, "Failed to addPlaylistItems");
            }
            return;
        }
        PlaylistManagerProxy pmProxy = device.getPlaylistManagerProxy();
        if (pmProxy == null) {
            Log.v(TAG, "addPlaylistItems: no PlaylistManager");
            return;
        }
        int playlistId = parsePlaylistId(entityId);
        if (playlistId == INVALID_ID) {
            return;
        }
        ArrayList<String> entries = new ArrayList<String>();
        for (MediaItem result : itemsToAdd) {
            // serializeItem returns null for items that are not tracks, images or videos, and
            // those nulls go into the list as they are.
            entries.add(serializeItem(result));
        }

        final QueryCallback callback = queryCallback;
        final int count = entries.size();

        pmProxy.insertTracks(playlistId, entries, new PlaylistManagerProxy.InsertCountListener() {
            @Override
            public void onInsertCompleted(int inserted) {
                if (callback != null) {
                    if (inserted == count) {
                        callback.onResult(null);
                    } else {
                        callback.onError(INVALID_ID, "Playlist full");
                    }
                }
            }
        });
    }

    @Override
    public void addFavourite(MediaItem item, QueryCallback callback) {
        {
            Log.i(TAG, "Not supported");
            if (callback != null) {
                callback.onError(INVALID_ID, "Not supported");
            }
        }
    }

    @Override
    public void getFavourite(MediaItem item, QueryCallback callback) {
        {
            // Only logs; the callback is never called.
            Log.i(TAG, "Not supported");
        }
    }

    /* Browse the tracks of an album */
    @Override
    public void searchByArtistName(QueryParams theResult, MatchType matchType, String query, String startWith,
                                   long requestedCount) {
        // Browses the direct children of the object whose id is query and converts them as tracks,
        // so child containers are logged and dropped by addMatchingItems.
        long startIndex = parseOffset(startWith);

        Log.v(TAG, "startAudioTrackFromAlbumIDSearch: ID: " + query + ":" + startIndex
                + " : " + requestedCount);
        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }

        // For a browse, ProxySearchListener keeps the object id as its query and the browse flag
        // as its sort criteria, so a retry reissues the same BrowseDirectChildren request.
        final ProxySearchListener match = new ProxySearchListener(QueryKind.BROWSE, device, theResult,
                query, "BrowseDirectChildren", startIndex,
                requestedCount, TYPE_TRACK);

        int status = contentDirectory.startBrowse(query, "BrowseDirectChildren",
                startIndex, requestedCount, "", match);

		if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
	}
    
    /* Get all tracks from a given genre */
    @Override
	public void searchByGenre(QueryParams theResult, MatchType matchType, String query, String startWith,
			long requestedCount) {
        // Searches audio items narrowed by genre. Random order is requested only when the params
        // ask for it and the server can sort on torlemex:random.
        String searchCriteria = null;
        long startIndex;

        Log.v(TAG, "startAudioTrackFromGenreSearch: " + query);

        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        // A negative startWith value is not clamped here.
        startIndex = parseOffset(startWith);

        final String capabilities = contentDirectory.getSearchCapabilities();
        searchCriteria = "(";
        if (capabilities != null) {
            if (capabilities.equals("*") || capabilities.contains("upnp:class")) {
                searchCriteria += "upnp:class derivedfrom \"object.item.audioItem\"";
                if (matchType == MatchType.CONTAINS && query != null && !query.isEmpty()) {
                    if (capabilities.contains("upnp:genre") || capabilities.equals("*")) {
                        searchCriteria += " and upnp:genre contains \"" + escapeQuery(query) + "\"";
                    }
                } else if (matchType == MatchType.EXACT && query != null && !query.isEmpty()) {
                    if (capabilities.contains("upnp:genre") || capabilities.equals("*")) {
                        searchCriteria += " and upnp:genre = \"" + escapeQuery(query) + "\"";
                    }
                }
            } else {
                failNoCapabilities(theResult);
                return;
            }
        }
        searchCriteria += ")";
        String sortCrit = "";
        String sortCaps = contentDirectory.getSortCapabilities();
        if (sortCaps != null) {
            if (theResult.getSortOrder() == SortOrder.RANDOM &&
                    (sortCaps.contains("torlemex:random") || sortCaps.equals("*"))) {
                sortCrit += "+torlemex:random";
            }
        }

        final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
                searchCriteria, sortCrit, startIndex, requestedCount, TYPE_TRACK);

        int status = contentDirectory.startSearch(searchCriteria, sortCrit, startIndex,
                requestedCount, match);

        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
	}

    @Override
    public void deleteItem(MediaItem item, QueryCallback callback) {
        // Playlists are removed through the PlaylistManager by the number after the last '/' in
        // their id. Other items are deleted as ContentDirectory resources, and the outcome comes
        // from the ResultCallback. item must be non-null because its id is logged first.
        final QueryCallback queryCallback = callback;
        Log.v(TAG, "deleteItem: " + item.getItemId());
        if (device == null) {
            if (queryCallback != null) {
                queryCallback.onError(INVALID_ID, "Failed to deleteItem");
            }
            return;
        }
        if (item instanceof PlaylistItem) {
            PlaylistManagerProxy pmProxy = device.getPlaylistManagerProxy();
            if (pmProxy == null) {
                Log.v(TAG, "deleteItemPlaylist: no PlaylistManager");
                return;
            }
            int deleteId = parsePlaylistId(item.getItemId());
            if (deleteId == INVALID_ID) {
                return;
            }
            // Success is reported right after the remove call; no completion is awaited, and a
            // missing PlaylistManager or an unreadable id returns silently.
            pmProxy.removeItem(deleteId);
            if (queryCallback != null) {
                queryCallback.onResult(null);
            }
        } else {
            // This takes the proxy from the device again rather than the cached contentDirectory
            // field.
            device.getContentDirectoryProxy().deleteResource(item.getItemId(), 1, new com.torlemex.musicbox.MediaView.ResultCallback() {
                @Override
                public void onFailure(int status) {
                    if (queryCallback != null) {
                        queryCallback.onError(status, null);
                    }
                }

                @Override
                public void onSuccess() {
                    if (queryCallback != null) {
                        queryCallback.onResult(null);
                    }
                }
            });
        }
    }

    @Override
    public boolean isFavourite(MediaItem item) {
        // Always false; favourites are not supported here.
        Log.i(TAG, "Not supported");
        return false;
    }

    @Override
    public void browseFavorites(QueryParams theResult, MatchType matchType, String query, String startWith,
                                long requestedCount) {
        String searchCriteria;
        long startIndex;
        // Searches mood items filtered by torlemex:mood. The capability text must name torlemex:mood
        // explicitly, so "*" alone fails. With a null capability list the search runs as "()".
        Log.v(TAG, "startAudioTrackFromMoodSearch: " + query);

        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        startIndex = parseOffset(startWith);

        final String capabilities = contentDirectory.getSearchCapabilities();
        searchCriteria = "(";
        if (capabilities != null) {
            if (!(capabilities.equals("*") || capabilities.contains("upnp:class"))
                    || !capabilities.contains("torlemex:mood")) {
                failNoCapabilities(theResult);
                return;
            }
            // matchType is ignored here: any non-empty query gives an exact mood match, and the
            // inner capability test always passes because the check above requires torlemex:mood.
            searchCriteria += "upnp:class derivedfrom \"object.item.moodItem\"";
            if (query != null && !query.isEmpty()) {
                if (capabilities.contains("torlemex:mood") || capabilities.equals("*")) {
                    searchCriteria += " and torlemex:mood = \"" + escapeQuery(query) + "\"";
                }
            }
        }
        searchCriteria += ")";

        final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
                searchCriteria, "", startIndex, requestedCount, TYPE_TRACK);

        int status = contentDirectory.startSearch(searchCriteria, "", startIndex,
                requestedCount, match);

        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
    }

    @Override
	public void browseHistory(QueryParams theResult, MatchType matchType, String query, String startWith,
                              long requestedCount) {
        // Searches audio items narrowed by title. SORTBYDATE asks for +torlemex:date, RANDOM for
        // +torlemex:random, and any other order for +dc:title.
        String searchCriteria;
        long startIndex;
        Log.v(TAG, "startAudioTrackFromStringSearch: " + query);

        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        startIndex = parseOffset(startWith);

        final String capabilities = contentDirectory.getSearchCapabilities();
        searchCriteria = "(";
        if (capabilities != null) {
            if (capabilities.equals("*") || capabilities.contains("upnp:class")) {
                searchCriteria += "upnp:class derivedfrom \"object.item.audioItem\"";
                if (matchType == MatchType.CONTAINS && query != null && !query.isEmpty()) {
                    if (capabilities.contains("dc:title") || capabilities.equals("*")) {
                        searchCriteria += " and dc:title contains \"" + escapeQuery(query) + "\"";
                    }
                } else if (matchType == MatchType.EXACT && query != null && !query.isEmpty()) {
                    if (capabilities.contains("dc:title") || capabilities.equals("*")) {
                        searchCriteria += " and dc:title = \"" + escapeQuery(query) + "\"";
                    }
                }
            } else {
                failNoCapabilities(theResult);
                return;
            }
        }
        searchCriteria += ")";
        String sortCrit = "";
        String sortCaps = contentDirectory.getSortCapabilities();
        if (sortCaps != null) {
            // If the server cannot sort on the key chosen here, the sort stays empty rather than
            // falling back to title; for example RANDOM with sort capabilities "dc:title" sends
            // "".
            if (theResult.getSortOrder() == SortOrder.SORTBYDATE) {
                if (sortCaps.contains("torlemex:date") || sortCaps.equals("*")) {
                    sortCrit += "+torlemex:date";
                }
            } else if (theResult.getSortOrder() == SortOrder.RANDOM) {
                if (sortCaps.contains("torlemex:random") || sortCaps.equals("*")) {
                    sortCrit += "+torlemex:random";
                }
            } else if (sortCaps.contains("dc:title") || sortCaps.equals("*")) {
                sortCrit += "+dc:title";
            }
        }

        final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
                searchCriteria, sortCrit, startIndex, requestedCount, TYPE_TRACK);

        int status = contentDirectory.startSearch(searchCriteria, sortCrit, startIndex,
                requestedCount, match);

        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
	}

    @Override
	public void startBrowse(QueryParams theResult, String query, String startWith,
                            long requestedCount) {
        // Browses the direct children of object id query as TYPE_MIXED, so folders, artists,
        // albums, playlists, tracks, videos and images can share one page. No capability checks
        // apply to a browse.
        long startIndex;

        startIndex = parseOffset(startWith);

        Log.v(TAG, "startBrowse: " + query + ": " + startIndex + " : " + requestedCount);
        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }

        final ProxySearchListener match = new ProxySearchListener(QueryKind.BROWSE, device, theResult,
                query, "BrowseDirectChildren", startIndex, requestedCount, TYPE_MIXED);

        int status = contentDirectory.startBrowse(query, "BrowseDirectChildren",
                startIndex, requestedCount, "", match);

        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
        return;
	}

    @Override
    public void browseRadio(QueryParams theResult, MatchType matchType, String query, String startWith,
                            long requestedCount) {
    // Searches playlist containers, optionally by title, sorted ascending by title when supported,
    // and converts them through TYPE_PLAYLIST; negative starts are clamped to 0.
    String searchCriteria;
    Log.v(TAG, "startPlaylistSearch: " + query);
    long startIndex = parseOffset(startWith);

    if (startIndex < 0) {
        startIndex = 0;
    }
    Log.v(TAG, "startPlaylistSearch: " + startIndex + " : " + requestedCount);
    if (device == null || contentDirectory == null) {
        failSearch(theResult, ErrorCode.UNKNOWN);
        return;
    }

    final String capabilities = contentDirectory.getSearchCapabilities();
    searchCriteria = "(";
    if (capabilities != null) {
        if (capabilities.equals("*") || capabilities.contains("upnp:class")) {
            searchCriteria += "upnp:class = \"object.container.playlistContainer\"";
            if (matchType == MatchType.CONTAINS && query != null && !query.isEmpty()) {
                if (capabilities.contains("dc:title") || capabilities.equals("*")) {
                    searchCriteria += " and dc:title contains \"" + escapeQuery(query) + "\"";
                }
            } else if (matchType == MatchType.EXACT && query != null && !query.isEmpty()) {
                if (capabilities.contains("dc:title") || capabilities.equals("*")) {
                    searchCriteria += " and dc:title = \"" + escapeQuery(query) + "\"";
                }
            }
        } else {
            failNoCapabilities(theResult);
            return;
        }
    }
    searchCriteria += ")";

    String sortCrit = "";
    String sortCaps = contentDirectory.getSortCapabilities();
    if (sortCaps != null) {
        if (sortCaps.contains("dc:title") || sortCaps.equals("*")) {
            sortCrit += "+dc:title";
        }
    }

    final ProxySearchListener match = new ProxySearchListener(QueryKind.SEARCH, device, theResult,
            searchCriteria, sortCrit, startIndex, requestedCount, TYPE_PLAYLIST);

    int status = contentDirectory.startSearch(searchCriteria, sortCrit, startIndex,
            requestedCount, match);

    if (status != 0) {
        failSearch(theResult, ErrorCode.UNKNOWN);
        return;
    }
    return;
}

	@Override
    public void browseSimilar(QueryParams theResult, MatchType matchType, String query, String startWith,
                              long requestedCount) {
        // Browses the direct children of object id query and keeps only items, converting each as
        // a track.
        long startIndex = parseOffset(startWith);

        Log.v(TAG, "startItemFromPlaylistIDSearch: ID: " + query + ":" + startIndex
                + " : " + requestedCount);

        if (device == null || contentDirectory == null) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }

        final ProxySearchListener match = new ProxySearchListener(QueryKind.BROWSE, device, theResult,
                query, "BrowseDirectChildren", startIndex, requestedCount, TYPE_TRACK);

        int status = contentDirectory.startBrowse(query, "BrowseDirectChildren",
                startIndex, requestedCount, "", match);

        if (status != 0) {
            failSearch(theResult, ErrorCode.UNKNOWN);
            return;
        }
	}

    /**
     * Each add helper appends one converted object to results and returns the id plus one; the id
     * is not stored in the item.
     */
    private int addAlbum(DidlObject item, int id) {
        results.add(toAlbum(item));
        return ++id;
    }

    private int addArtist(DidlObject item, int id) {
        results.add(toArtist(item));
        return ++id;
    }

    private int addPlaylistEntry(ContainerItem item, int id) {
        results.add(item);
        return ++id;
    }

    private int addGenre(DidlObject item, int id) {
        results.add(toGenre(item));
        return ++id;
    }

    private int addFile(DidlObject item, int id) {
        results.add(toFile(item));
        return ++id;
    }

    private int addPlaylist(DidlObject item, int id) {
        results.add(toPlaylist(item));
        return ++id;
    }

    private int addTrack(DidlObject item, int id) {
        results.add(toTrack(item));
        return ++id;
    }

    private int addVideo(DidlObject item, int id) {
        results.add(toVideo(item));
        return ++id;
    }

    /**
     * Example: 7 gives "Mu/Pl/7", and parsePlaylistId turns it back into 7.
     */
    private String playlistUri(int id) {
        return "Mu/Pl/" + id;
    }

    /**
     * Tracks and images are tested in one chain and videos in a separate check. Any other type
     * returns null.
     */
    private String serializeItem(MediaItem item) {
        String entry = null;

        if (item instanceof TrackItem) {
            entry = ContentDirectoryProvider.trackDidl((TrackItem) item);
        } else if (item instanceof ImageItem) {
            entry = ContentDirectoryProvider.photoDidl((ImageItem) item);
        }
        if (item instanceof VideoItem) {
            entry = ContentDirectoryProvider.videoDidl((VideoItem) item);
        }
        return entry;
    }

    /**
     * Package-visible for ArtistSearchRunnable. The object must be a DidlContainer or the cast
     * throws ClassCastException. Title, artist, child count and parent id fill the ArtistItem
     * constructor positions in that order, then contributors and artworks are attached.
     */
    final ArtistItem toArtist(DidlObject object) {
        DidlContainer container = (DidlContainer) object;
        String artistName = object.getTitle();
        String artistId = object.getArtist();
        int albumCount = container.getChildCount2();
        String mediaId = object.getParentId();

        ArtistItem artist = new ArtistItem(artistName, artistId, null, albumCount, 0, mediaId);
        artist.setProperties(object.getContributors());
        artist.setEntries(object.getArtworks());
        return artist;
    }

    /**
     * Fills the TrackItem constructor from the DIDL getters in the order shown, then attaches
     * contributors, artworks and resources.
     */
    private TrackItem toTrack(DidlObject object) {
        String title = object.getTitle();
        String artist = object.getArtist();
        String coverart = object.getAlbumArt();
        String genre = object.getDescription();
        // The length comes from parsing the getGenre() text with TimeUtils.parseValue.
        int length = TimeUtils.parseValue(object.getGenre());
        String itemId = object.getParentId();
        int trackNo = object.getChildCount();
        TrackItem item = new TrackItem(title, artist, coverart, length, trackNo, genre, itemId);
        item.setProperties(object.getContributors());
        // The subtitle is the id of the first contributor that has one; contributors without an id
        // are skipped, and with none the subtitle is not set.
        if (item.getProperties() != null) {
            for (Contributor contributor : item.getProperties()) {
                String value = contributor.getId();
                if (value != null) {
                    item.setSubtitle(value);
                    break;
                }
            }
        }
        item.setEntries(object.getArtworks());
        item.setResources(object.getResources());
        return item;
    }

    /**
     * Builds an ImageItem from the DIDL getters in the order shown, with width, height and
     * orientation taken from the getDate() text.
     */
    private ImageItem toFile(DidlObject object) {
        String fileId = object.getTitle();
        String fileName = object.getArtist();
        String filePath = object.getChildCountText();
        String fileType = object.getCreatorName();
        String artistId = object.getParentId();
        String dimensions = object.getDate();
        String width, height, orientation;
        if (dimensions != null) {
            // The regex matches one literal backslash, so "640\480\1" gives width 640, height 480
            // and orientation 1. Missing parts become "", so "640" leaves height and orientation
            // empty.
            String[] values = dimensions.split("\\\\");
            width = values.length >= 1 ? values[0] : "";
            height = values.length >= 2 ? values[1] : "";
            orientation = values.length >= 3 ? values[2] : "";
        } else {
            width = height = orientation = "";
        }
        ImageItem file = new ImageItem(fileId, fileName, filePath, fileType, artistId, width, height, orientation);
        file.setEntries(object.getArtworks());
        file.setResources(object.getResources());
        return file;
    }

    /**
     * The cast needs a DidlContainer; addMatchingItems only calls this for containers. The child
     * count becomes the track count.
     */
    private AlbumItem toAlbum(DidlObject object) {
        DidlContainer container = (DidlContainer) object;
        String albumName = object.getTitle();
        String albumId = object.getArtist();
        int tracksNo = container.getChildCount2();
        String coverId = object.getParentId();
        AlbumItem album = new AlbumItem(albumName, albumId, null, null, tracksNo, coverId);
        album.setProperties(object.getContributors());
        album.setEntries(object.getArtworks());
        return album;
    }

    /**
     * Genres keep no contributors or artworks, only title, artist, child count and parent id.
     */
    private GenreItem toGenre(DidlObject object) {
        DidlContainer container = (DidlContainer) object;
        String genreId = object.getTitle();
        String subTitle = object.getArtist();
        int itemsNo = container.getChildCount2();
        String entityId = object.getParentId();
        GenreItem genre = new GenreItem(genreId, subTitle, itemsNo, entityId);
        return genre;
    }

    /**
     * Same mapping as toAlbum, with the child count used as the playlist's item count.
     */
    private PlaylistItem toPlaylist(DidlObject object) {
        DidlContainer container = (DidlContainer) object;
        String playlistName = object.getTitle();
        String playlistId = object.getArtist();
        int itemsNo = container.getChildCount2();
        String genreId = object.getParentId();
        PlaylistItem playlist = new PlaylistItem(playlistName, playlistId, null, itemsNo, genreId);
        playlist.setProperties(object.getContributors());
        playlist.setEntries(object.getArtworks());
        return playlist;
    }

    /**
     * Builds a VideoItem from the DIDL getters in the order shown.
     */
    private VideoItem toVideo(DidlObject object) {
        String title = object.getTitle();
        String date = object.getArtist();
        String channel = object.getAlbumArt();
        String coverart = object.getMainArtist();
        String itemType = object.getCreatorName();
        object.getChildCount();
        String genreId = object.getParentId();
        String data = object.getDate();
        String width, height;
        if (data != null) {
            // The getDate() text is split on a backslash as in toFile, but only the first two
            // parts are used: "1280\720" gives width 1280 and height 720.
            String[] stats = data.split("\\\\");
            width = stats.length >= 1 ? stats[0] : "";
            height = stats.length >= 2 ? stats[1] : "";
        } else {
            width = height = "";
        }
        VideoItem video = new VideoItem(title, date, channel, coverart, itemType, genreId, width, height);
        video.setEntries(object.getArtworks());
        video.setResources(object.getResources());
        return video;
    }

    /**
     * Looks up the artist on Last.fm by the item's parent id; ArtistInfoCallback finishes the
     * request, possibly with a follow-up server search.
     */
    private void fetchArtistDetails(MediaItem item, MediaItemListener itemListener) {
        Log.i(TAG, "getArtistDetails: " + item.getParentId());
        LastFmService.getInstance().loadArtistInfo(item.getParentId(), new ArtistInfoCallback(this, itemListener, item));
    }

    /**
     * Escapes backslash and double quote with a leading backslash so the text can sit inside a
     * quoted criteria value: a"b becomes a\"b. Input with nothing to escape is returned as the
     * same string, and null stays null.
     */
    private String escapeQuery(String src) {
        if (src == null) {
            return null;
        }
        boolean escaped = false;
        StringBuffer out = new StringBuffer();
        for (int ndx = 0; ndx < src.length(); ++ndx) {
            char ch = src.charAt(ndx);
            if (ch == '\\' || ch == '"') {
                escaped = true;
                out.append("\\" + ch);
            } else {
                out.append(ch);
            }
        }
        if (escaped) {
            return out.toString();
        }
        return src;
    }

    /**
     * Reads the number after the last '/': "Mu/Pl/12" gives 12. Text with no '/' or with a
     * non-numeric tail such as "Mu/Pl/x" gives INVALID_ID.
     */
    private int parsePlaylistId(String entityId) {
        if (entityId != null) {
            int idx = entityId.lastIndexOf('/');
            if (idx >= 0) {
                try {
                    return Integer.valueOf(entityId.substring(idx + 1));
                } catch (Exception e) {
                    Log.e(TAG, "invalid playlistId " + entityId);
                }
            }
        }
        return INVALID_ID;
    }

    /**
     * Looks up the track on Last.fm using its display title and parent id. The same track object
     * is returned to the listener after the lookup. On error only a log line is written and the
     * listener gets no call.
     */
    private void fetchTrackDetails(final TrackItem track, final MediaItemListener itemListener) {
        Log.i(TAG, "getTrackDetails: Artist: " + track.getDisplayTitle() + " Name: " + track.getParentId());
        LastFmService.getInstance().loadTrackInfo(track.getDisplayTitle(), track.getParentId(), new LastFmService.TrackInfoCallback() {
            @Override
            public void onSuccess(Track info) {
                Log.v(TAG, "TrackInfoResponse: " + track.getParentId());
                if (itemListener != null) {
                    if (info != null) {
                        // The wiki summary is preferred; when it is null the full wiki content is
                        // stored instead, and both go through setCoverArt.
                        if (info.getWiki() != null) {
                            if (info.getWiki().getSummary() != null) {
                                track.setCoverArt(info.getWiki().getSummary());
                            } else {
                                track.setCoverArt(info.getWiki().getContent());
                            }
                        }
                    }
                    itemListener.onItemResult(track);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (itemListener != null) {
                    Log.v(TAG, "LastFM error...");
                }
            }
        });
    }

    /**
     * Fetches similar artists from Last.fm for query and pages them through handleRelatedResult,
     * using offset as the start index and Last.fm's total result count as the total. An error ends
     * the query with UNKNOWN.
     */
    private void searchRelatedArtists(final QueryParams theResult, final String query, final long offset, final long requestedCount) {
        LastFmService.getInstance().loadSimilarArtists(query, offset, requestedCount, new LastFmService.SimilarArtistsCallback() {
            @Override
            public void onSuccess(int totalResults, List<Artist> list) {
                ArrayList<MediaItem> results = new ArrayList<MediaItem>();
                for (Artist artist : list) {
                    String largeAvatar = null;
                    if (artist.getImages() != null) {
                        // The first extralarge or large image ends the search, while medium is
                        // kept only until one of those appears. So [medium, large, extralarge]
                        // picks large, and [medium] alone picks medium.
                        for (Image image : artist.getImages()) {
                            if ("extralarge".equals(image.getSize())) {
                                largeAvatar = image.getText();
                                break;
                            }
                            if ("large".equals(image.getSize())) {
                                largeAvatar = image.getText();
                                break;
                            }
                            if ("medium".equals(image.getSize())) {
                                largeAvatar = image.getText();
                                continue;
                            }
                        }
                    }
                    // The item id is "LASTFM/" plus the MusicBrainz id, or "LASTFM/-1" when
                    // Last.fm gives none.
                    String mediaId = "LASTFM" + "/";
                    if (artist.getMbid() != null) {
                        mediaId += artist.getMbid();
                    } else {
                        mediaId += "-1";
                    }
                    ArtistItem mediaItem = new ArtistItem(mediaId, artist.getName(), largeAvatar, -1, -1, "lastfm/artist");
                    results.add(mediaItem);
                }
                Log.v(TAG, "LastFM Artist related search: " + results.size());
                // results here is a local list; handleRelatedResult appends its items to the
                // shared results field.
                handleRelatedResult(theResult, offset, requestedCount, results.size(), totalResults, results);
            }

            @Override
            public void onError(Throwable e) {
                Log.v(TAG, "LastFM search error: RelatedArtists");
                failSearch(theResult, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Null, empty or non-numeric text gives 0, while negative numbers pass through, so "abc" gives
     * 0 and "-5" gives -5; that is why several callers clamp the start.
     */
    private long parseOffset(String startWith) {
        long startIndex = 0;

        try {
            if (startWith != null) {
                startIndex = Long.parseLong(startWith);
            }
        } catch (Exception ex) {
        }
        return startIndex;
    }

    public interface ResultCallback {
        void onResult(MediaItem mediaItem);

        void onFailure(int errorCode, String error);
    }

    /**
     * Decides whether a ProxySearchListener finishes a Search or a Browse and which completion
     * handler gets the result.
     */
    private enum QueryKind {
        SEARCH,
        BROWSE
    }

    /**
     * Holds every argument of its request so it can reissue it once. For BROWSE, query is the
     * object id and sortCriteria is the browse flag.
     */
    private class ProxySearchListener implements ICpProxyListener {
        private QueryKind kind;
        private ServerDevice device;
        private MediaQueryAsyncHandler.QueryParams resultSlot;
        private String sortCriteria;
        private long startIndex;
        private long requestedCount;
        private int searchType;
        private String query;
        /**
         * Set to true at construction and cleared when the single retry is used.
         */
        private boolean canRetry;
        /**
         * Taken from the device at construction; fetchBrowse and fetchSearch use it to finish and
         * reissue the request.
         */
        private ContentDirectoryProxyImpl proxy =null;

        public ProxySearchListener(QueryKind kind, ServerDevice device, MediaQueryAsyncHandler.QueryParams resultSlot,
                                   String query, String sortCriteria, long startIndex,
                                   long requestedCount, int searchType) {
            this.device = device;
            if (device != null) {
                proxy = device.getContentDirectoryProxy();
            }
            this.resultSlot = resultSlot;
            this.query = query;
            this.sortCriteria = sortCriteria;
            this.searchType = searchType;
            this.startIndex = startIndex;
            this.requestedCount = requestedCount;
            this.canRetry = true;
            this.kind = kind;
        }

        /**
         * Error codes below 10 get one retry with the same arguments and this listener as
         * callback; the method then returns null, and the retry's completion arrives at
         * callbackAsyncComplete again. A second failure, a code of 10 or more, or a retry that
         * fails to start rethrows the original error.
         */
        private CpProxyUpnpOrgContentDirectory1.Browse fetchBrowse(long token) {
            CpProxyUpnpOrgContentDirectory1.Browse b = null;
            try {
                b = proxy.finishBrowse(token);
            } catch (ProxyError pe) {
                if (!canRetry || pe.getErrorCode() >= 10) {
                    throw pe;
                }
                /* Retry, but only once... */
                canRetry = false;
                int status = proxy.startBrowse(query, sortCriteria, startIndex,
                        requestedCount, "", this);
                if (status != 0) {
                    throw pe;
                }
            }
            return b;
        }

        /**
         * Same retry rule as fetchBrowse, reissuing the Search with the stored criteria and sort.
         */
        private CpProxyUpnpOrgContentDirectory1.Search fetchSearch(long token) {
            CpProxyUpnpOrgContentDirectory1.Search s = null;
            try {
                s = proxy.finishSearch(token);
            } catch (ProxyError pe) {
                if (!canRetry || pe.getErrorCode() >= 10) {
                    throw pe;
                }
                /* Retry, but only once... */
                canRetry = false;
                int status = proxy.startSearch(query, sortCriteria, startIndex,
                        requestedCount, this);
                if (status != 0) {
                    throw pe;
                }
            }
            return s;
        }

        @Override
        public void callbackAsyncComplete(long token) {
            // canRetry is captured before fetching, so the call can tell whether it just used the
            // retry. True before and false after means a retry was started, and this token's null
            // result is dropped.
            final boolean couldRetry = canRetry;
            try {
            if (kind == QueryKind.SEARCH) {
                final CpProxyUpnpOrgContentDirectory1.Search result = fetchSearch(token);
                // A started retry reports back to this listener on its own.
                if (couldRetry && !canRetry) return;

                    // The result is processed on a new thread, so parsing and the listener call
                    // run off the proxy callback thread.
                    new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onSearchComplete(resultSlot, searchType, startIndex, requestedCount, result);
                    }
                }).start();
            } else {
                final CpProxyUpnpOrgContentDirectory1.Browse result = fetchBrowse(token);
                if (couldRetry && !canRetry) return;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onBrowseComplete(resultSlot, searchType, startIndex, requestedCount, result);
                    }
                }).start();
            }
            } catch (Exception e) {
                ProxyError pe = (ProxyError) e;
                Log.v(TAG, "Service error: " + kind + ":" + pe.getErrorCode() + ":" + pe.getErrorDescription());
                // Code 801 maps to ACCESS_DENIED and any other code to UNKNOWN. The completion
                // handler then receives null and keeps this code, because it only replaces
                // NO_ERROR.
                if (pe.getErrorCode() == 801) {
                    resultSlot.setErrorCode(ErrorCode.ACCESS_DENIED);
                } else {
                    resultSlot.setErrorCode(ErrorCode.UNKNOWN);
                }
                /* Report the failure to the caller on the main thread */
                runOnMain(new Runnable() {
                    public void run() {
                        if (kind == QueryKind.SEARCH) {
                            onSearchComplete(resultSlot, searchType, startIndex, requestedCount, null);
                        } else {
                            onBrowseComplete(resultSlot, searchType, startIndex, requestedCount, null);
                        }
                    }
                });
            }
        }
    }
}
