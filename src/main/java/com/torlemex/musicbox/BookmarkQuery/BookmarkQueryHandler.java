/*
 * Queries a UPnP media server's ContentDirectory for bookmark items and reports each outcome to a
 * listener. startSearch builds a criteria string from the server's search capabilities, and
 * startBrowse requests a container's direct children; both hand a QueryCallback to the proxy. When
 * the proxy completes, the callback finishes the request, retries once on a low error code, and
 * posts the result to the UI thread. There handleSearchResult or handleBrowseResult pass it on to
 * deliverResults. deliverResults parses the returned XML into bookmarks, updates the paging fields
 * of the QueryParams and calls the listener, which must be set with setListener before any query
 * completes.
 */
package com.torlemex.musicbox.BookmarkQuery;

import android.content.Context;
import android.util.Log;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;

import java.util.ArrayList;
import java.util.Collection;

import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1.Browse;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1.Search;

/**
 * Objects of this class enable the querying of the media server for bookmarks.
 */
public class BookmarkQueryHandler {
  private static final String TAG = "UPnPBookmarkQueryHandler";
  private MainActivity activity;
  private Context context;
  /**
   * Receives every outcome, success or failure; failures pass a null collection.
   */
  private MediaQueryAsyncHandler.OnBookmarksListener listener;
  private MediaQueryAsyncHandler mediaQuery;
  // The media server device being queried.
  private ServerDevice device;
  // The ContentDirectory proxy to perform the query.
  private ContentDirectoryProxyImpl proxy;
  /**
   * Replaced by the parsed collection of each delivered page, not accumulated across pages.
   */
  private Collection<Bookmark> bookmarks;

  /**
   * Constructor
   */
  public BookmarkQueryHandler(Context context, MediaQueryAsyncHandler mediaQuery, ServerDevice device) {
    this.device = device;
    if (device != null) {
      // Stays null when no device is given; both start methods then report UNKNOWN at once instead
      // of querying.
      proxy = device.getContentDirectoryProxy();
    }
    this.context = context;
    // The context must be a MainActivity, or this cast throws; the activity is used to post
    // callback results to the UI thread.
    activity = (MainActivity) context;
    this.mediaQuery = mediaQuery;
    bookmarks = new ArrayList<>();
  }

  /**
   * Handles the result of querying the media server.
   */
  private void handleBrowseResult(MediaQueryAsyncHandler.QueryParams result, int flags, long startIndex, long requestedCount, Browse browse) {
    // A null browse means the request failed; an error code already set by the callback, such as
    // ACCESS_DENIED, is kept and only NO_ERROR is upgraded to UNKNOWN.
    if (browse == null) {
      Log.e(TAG, "Search failed: " + flags + " :" + startIndex + " :" + requestedCount);
      result.setLimit(0);
      result.setPageTimeout(0);
      if (result.getErrorCode() == MediaQueryAsyncHandler.ErrorCode.NO_ERROR) {
        result.setErrorCode(MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
      }
      listener.onBookmarksLoaded(mediaQuery, result, null);
      return;
    }
    deliverResults(result, flags, startIndex, requestedCount, browse.getNumberReturned(), browse.getTotalMatches(), browse.getResult());
  }

  /**
   * Handles the result of querying the media server.
   */
  private void handleSearchResult(MediaQueryAsyncHandler.QueryParams result, int flags, long startIndex, long requestedCount, Search search) {
    // Same failure handling as for browse: zero limit and timeout, keep any earlier error code,
    // and notify with null bookmarks.
    if (search == null) {
      Log.e(TAG, "Search failed: " + flags + " :" + startIndex + " :" + requestedCount);
      result.setLimit(0);
      result.setPageTimeout(0);
      if (result.getErrorCode() == MediaQueryAsyncHandler.ErrorCode.NO_ERROR) {
        result.setErrorCode(MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
      }
      listener.onBookmarksLoaded(mediaQuery, result, null);
      return;
    }
    deliverResults(result, flags, startIndex, requestedCount, search.getNumberReturned(), search.getTotalMatches(), search.getResult());
  }

  /**
   * Zeroing limit and pageTimeout tells the caller there is nothing further to page through.
   */
  private void reportError(MediaQueryAsyncHandler.QueryParams result, MediaQueryAsyncHandler.ErrorCode errorCode) {
    result.setLimit(0);
    result.setPageTimeout(0);
    result.setErrorCode(errorCode);
    listener.onBookmarksLoaded(mediaQuery, result, null);
  }

  /**
   * The search criteria did not match any of the search capabilities of
   * the media server.
   */
  private void reportNoCapabilities(MediaQueryAsyncHandler.QueryParams result) {
    Log.e(TAG, "Search failed: No valid SearchCapabilities for: " + device.getFriendlyName());
    result.setLimit(0);
    result.setPageTimeout(0);
    result.setErrorCode(MediaQueryAsyncHandler.ErrorCode.NO_CAPABILITIES);

    listener.onBookmarksLoaded(mediaQuery, result, null);
  }

  /**
   * Shared by search and browse results once a non-null reply has arrived; the QueryParams carry
   * the paging state between successive pages.
   */
  private void deliverResults(MediaQueryAsyncHandler.QueryParams result, int flags,
                              long startIndex, long requestedCount, long returned, long totalMatches, String resultXML) {
    if (result == null) {
      listener.onBookmarksLoaded(mediaQuery, result, null);
      return;
    }

    // A query closed with closeQuery is dropped silently here: paging is zeroed and the listener
    // is not called.
    if (result.isFinished()) {
      result.setLimit(0);
      result.setPageTimeout(0);
      return;
    }

    // A server that returns items but reports zero total matches has its total taken as the
    // returned count, e.g. returned 5, total 0 gives total 5.
    if ((returned > 0) && (totalMatches == 0)) {
      Log.e(TAG, "Search result inconsistent: count " + returned + " total " + totalMatches);
      totalMatches = returned;
    }

    if (totalMatches == 0) {
      Log.e(TAG, "Search failed: No matches: " + flags + " :" + startIndex + " :" + requestedCount);
      result.setLimit(0);
      result.setPageTimeout(0);
      result.setErrorCode(MediaQueryAsyncHandler.ErrorCode.NO_MATCHES);

      listener.onBookmarksLoaded(mediaQuery, result, null);
      return;
    }

    Log.v(TAG, "onQueryComplete search, returning (unfiltered): " + returned + " of: " + totalMatches + " starting at: " + startIndex);
    // Next page start; e.g. startIndex 0, returned 20, total 50 gives start 20, limit 30, timeout
    // 30. With startIndex 100, returned 20, total 120, start wraps to 0, so limit becomes 120 and
    // the timeout is capped at 50.
    long start = startIndex + returned;
    if (start == totalMatches) {
      // We have reached the end of the results.
      start = 0;
    }
    result.setRangeStart(start);

    long limit = totalMatches - start;
    if (totalMatches == 0) {
      limit = 0;
    }
    final long MAX_REFRESH = 50;
    long timeout = limit > MAX_REFRESH ? MAX_REFRESH : limit;
    result.setLimit(limit);
    result.setPageTimeout(timeout);

    Collection<Bookmark> groups;
    long currentProgress;
    long lastProgress;

    // Extract bookmarks:
    BookmarkManager manager = BookmarkManager.getInstance();
    groups = manager.parseBookmarks(resultXML);
    bookmarks = groups;
    currentProgress = groups.size();
    lastProgress = bookmarks.size();
    long added = currentProgress;
    // Offset is this page's count, while progress accumulates over pages, e.g. progress 20 plus 15
    // new bookmarks gives 35.
    result.setOffset(added);
    result.setProgress(result.getProgress() + added);
    // Even with NO_MATCHES, the parsed (possibly empty) collection is passed rather than null.
    if ((limit == 0) && (result.getProgress() == 0)) {
      Log.e(TAG, "Search failed: No matches: " + flags + " :" + start + " :" + requestedCount);
      result.setLimit(0);
      result.setPageTimeout(0);
      result.setErrorCode(MediaQueryAsyncHandler.ErrorCode.NO_MATCHES);

      listener.onBookmarksLoaded(mediaQuery, result, bookmarks);
      return;
    }
    listener.onBookmarksLoaded(mediaQuery, result, bookmarks);
  }

  /**
   * Searches the media server for bookmarks.
   *
   * @param result         query binding.
   * @param matchType      how the criteria are matched.
   * @param criteria       bookmarked object id and device UDN.
   * @param startIndex     the first result index.
   * @param requestedCount the number of items.
   */
  public void startSearch(MediaQueryAsyncHandler.QueryParams result,
                          MediaQueryAsyncHandler.MatchType matchType,
                          String[] criteria, long startIndex, long requestedCount) {

    // flags stays empty for searches; the callback stores it as its browse flag, so a retry
    // re-issues the search with the same flags.
    Log.v(TAG, "startAudioAlbumsSearch: " + startIndex + " : " + requestedCount);
    String flags = "";
    String searchCriteria;

    if ((device == null) || (proxy == null)) {
      reportError(result, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
      return;
    }

    // The criteria always get wrapped in parentheses; if the server reports no search capabilities
    // the string sent is just "()".
    searchCriteria = "(";
    String searchCap = proxy.getSearchCapabilities();
    if (searchCap != null) {
      // Searching needs either full "*" capability or support for upnp:class; otherwise the query
      // fails with NO_CAPABILITIES.
      if (!searchCap.equals("*") && !searchCap.contains("upnp:class")) {
        reportNoCapabilities(result);
        return;
      }

      if (matchType != MediaQueryAsyncHandler.MatchType.NOMATCH) {
        searchCriteria = searchCriteria + "upnp:class = \"object.item.bookmarkItem\"";
        // A non-empty criteria array must hold at least two entries: the bookmarked object id
        // first and the device UDN second.
        if ((matchType == MediaQueryAsyncHandler.MatchType.CONTAINS) && (criteria != null) && (criteria.length != 0)) {
          // The id and UDN terms are added only when the server supports both properties or "*";
          // otherwise only the class filter is sent. For example, with "*", EXACT and criteria
          // {"A","B"} the result is (upnp:class = "object.item.bookmarkItem" and
          // upnp:bookmarkedObjectID = "A" and upnp:deviceUDN = "B").
          if ((searchCap.contains("upnp:bookmarkedObjectID") && searchCap.contains("upnp:deviceUDN")) || (searchCap.equals("*"))) {
            searchCriteria = searchCriteria + " and upnp:bookmarkedObjectID contains \"" + criteria[0] + "\"";
            searchCriteria = searchCriteria + " and upnp:deviceUDN contains \"" + criteria[1] + "\"";
          }
        } else if ((matchType == MediaQueryAsyncHandler.MatchType.EXACT) && (criteria != null) && (criteria.length != 0)) {
          if ((searchCap.contains("upnp:bookmarkedObjectID") && searchCap.contains("upnp:deviceUDN")) || (searchCap.equals("*"))) {
            searchCriteria = searchCriteria + " and upnp:bookmarkedObjectID = \"" + criteria[0] + "\"";
            searchCriteria = searchCriteria + " and upnp:deviceUDN = \"" + criteria[1] + "\"";
          }
        }
      } else {
        // NOMATCH selects a music genre class filter instead of the bookmark class.
        searchCriteria = searchCriteria + "upnp:class = \"object.container.genre.musicGenre\"";
      }

    }

    searchCriteria = searchCriteria + ")";
    this.proxy.getSortCapabilities();

    ICpProxyListener callback = new QueryCallback(QueryKind.SEARCH, device, result,
            searchCriteria, flags, startIndex, requestedCount, 0);
    // A nonzero return means the request was not started, so no callback will arrive and the error
    // is reported here.
    if (proxy.startSearch(searchCriteria, flags, startIndex, requestedCount, callback) != 0) {
      reportError(result, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }
  }

  /**
   * Browses the children of a container.
   *
   * @param result         query binding.
   * @param objectId       container id.
   * @param startIndex     the first item index.
   * @param requestedCount the number of items.
   */
  public void startBrowse(MediaQueryAsyncHandler.QueryParams result,
                          String objectId,
                          long startIndex,
                          long requestedCount) {
    Log.v(TAG, "startBrowse: " + objectId + ": " + startIndex + " : " + requestedCount);
    if ((device == null) || (proxy == null)) {
      reportError(result, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
      return;
    }

    // For browse, the callback's criteria slot holds the object id, so a retry re-issues the same
    // browse.
    ICpProxyListener callback = new QueryCallback(QueryKind.BROWSE, device, result,
            objectId, "BrowseDirectChildren", startIndex, requestedCount, 0);
    if (proxy.startBrowse(objectId, "BrowseDirectChildren", startIndex, requestedCount, "", callback) != 0) {
      reportError(result, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }
  }

  /**
   * Marking the params finished makes any later delivery for them a no-op.
   */
  public void closeQuery(MediaQueryAsyncHandler.QueryParams result) {
    if (result != null) {
      result.markFinished();
    }
  }

  public ContentDirectoryProxyImpl getProxy() {
    return proxy;
  }

  /**
   * Set the event listener for parent to notify of querying the media server.
   *
   * @param l event listener.
   */
  public void setListener(MediaQueryAsyncHandler.OnBookmarksListener l) {
    listener = l;
  }

  /**
   * Selects which finish call and which result handler the callback uses.
   */
  private enum QueryKind {
    SEARCH,
    BROWSE
  }

  /**
   * Handles completion of the async call of querying the media server.
   */
  private class QueryCallback implements ICpProxyListener {
    // The media server device being queried.
    private ServerDevice device;
    // The ContentDirectory proxy of the device.
    private ContentDirectoryProxyImpl proxy = null;
    // Query binding info.
    private MediaQueryAsyncHandler.QueryParams result;
    // Search target info.
    private String searchCriteria;
    private String browseFlag;
    private long startIndex;
    private long requestedCount;
    private QueryKind kind;
    /**
     * Allows exactly one restart per callback instance.
     */
    private boolean firstAttempt;
    // State info.
    private int flags;

    public QueryCallback(QueryKind kind,
                         ServerDevice device, MediaQueryAsyncHandler.QueryParams result,
                         String searchCriteria, String browseFlag,
                         long startIndex, long requestedCount,
                         int flags) {
      this.device = device;
      if (device != null) {
        this.proxy = device.getContentDirectoryProxy();
      }
      this.result = result;
      this.searchCriteria = searchCriteria;
      this.browseFlag = browseFlag;
      this.flags = flags;
      this.startIndex = startIndex;
      this.requestedCount = requestedCount;
      this.firstAttempt = true;
      this.kind = kind;
    }

    /**
     * Finishes a search request.
     *
     * @param id the query id.
     * @return Search result structure, or null if the request was restarted.
     */
    private Search fetchSearch(final long id) {
      Search search = null;
      try {
        // finishSearch throws ProxyError on failure; a restart returns null here, and the caller
        // detects it through firstAttempt.
        search = proxy.finishSearch(id);
      } catch (ProxyError e) {
        // Retry once if the first attempt failed with a low error code.
        if (firstAttempt && (e.getErrorCode() < 10)) {
          firstAttempt = false;
          // If the restart itself cannot be started, the original error propagates to the caller's
          // catch block.
          if (proxy.startSearch(searchCriteria, browseFlag, startIndex, requestedCount, this) != 0) {
            throw e;
          }
        } else {
          throw e;
        }
      }
      return search;
    }

    /**
     * Finishes a browse request.
     *
     * @param id the query id.
     * @return Browse result structure, or null if the request was restarted.
     */
    private Browse fetchBrowse(long id) {
      Browse result = null;
      try {
        result = proxy.finishBrowse(id);
      } catch (ProxyError e) {
        // Retry once if the first attempt failed with a low error code.
        if (firstAttempt && (e.getErrorCode() < 10)) {
          firstAttempt = false;
          if (proxy.startBrowse(searchCriteria, browseFlag, startIndex, requestedCount, "", this) != 0) {
            throw e;
          }
        } else {
          throw e;
        }
      }
      return result;
    }

    @Override
    public void callbackAsyncComplete(long aAsyncHandle) {
      // Captured before fetching so a restart can be detected by firstAttempt changing from true
      // to false.
      final boolean couldRetry = firstAttempt;
      try {
        if (kind == QueryKind.SEARCH) {
          final Search search = fetchSearch(aAsyncHandle);
          // A restarted request calls back again on its completion.
          if (couldRetry && !firstAttempt) {
            return;
          }
          // Result handling and the listener always run on the UI thread.
          activity.runOnUiThread(new Runnable() {
            public void run() {
              handleSearchResult(result, flags, startIndex, requestedCount, search);
            }
          });
        } else {
          final Browse browse = fetchBrowse(aAsyncHandle);
          if (couldRetry && !firstAttempt) {
            return;
          }
          activity.runOnUiThread(new Runnable() {
            public void run() {
              handleBrowseResult(result, flags, startIndex, requestedCount, browse);
            }
          });
        }
      } catch (Exception e) {
        ProxyError ex = (ProxyError) e;
        Log.v(TAG, "Service error: " + kind + ":" + ex.getErrorCode() + ":" + ex.getErrorDescription());
        // Service error 801 maps to ACCESS_DENIED and any other code to UNKNOWN; the handler
        // called with null keeps this code.
        if (ex.getErrorCode() == 801) {
          result.setErrorCode(MediaQueryAsyncHandler.ErrorCode.ACCESS_DENIED);
        } else {
          result.setErrorCode(MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
        }
        activity.runOnUiThread(new Runnable() {
          public void run() {
            if (kind == QueryKind.SEARCH) {
              handleSearchResult(result, flags, startIndex, requestedCount, null);
            } else {
              handleBrowseResult(result, flags, startIndex, requestedCount, null);
            }
          }
        });
      }
    }
  }

}
