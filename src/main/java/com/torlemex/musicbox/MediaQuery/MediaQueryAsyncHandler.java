/*
 * Puts one media source behind a single set of browse, search and item calls. The first
 * constructor picks a streaming or UPnP backend from the service name, and the second holds only a
 * bookmark handler. A caller builds a QueryParams through a handler instance, sets its fields and
 * passes it to a browse or search method. That method unpacks the query into the backend's
 * argument list and forwards it. The static helpers sort service names by prefix and need no
 * instance.
 */
package com.torlemex.musicbox.MediaQuery;

import android.content.Context;
import android.util.Log;

import com.torlemex.musicbox.BookmarkQuery.BookmarkQueryHandler;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Dispatches media queries and searches to a backend chosen by service name,
 * or to the bookmark query handler.
 */
public class MediaQueryAsyncHandler {
    private static final String TAG = "MediaQueryAsyncHandler";
    /**
     * Set only by the bookmark constructor. On handlers built from a service name it stays null,
     * so browseBookmarks and setBookmarkListener do nothing there and getBookmarkCache returns
     * null.
     */
    private BookmarkQueryHandler bookmarkQuery;
    /**
     * Read once, at construction, from the control point's selected server. It stays null for
     * streaming backends and when there is no control point, and it is not refreshed later.
     */
    private UpnpControlPoint.ServerDevice server = null;
    /**
     * Stored only by the UPnP branch of the service constructor; the bookmark constructor reads
     * its argument without keeping it.
     */
    private UpnpControlPoint controlPoint;
    /**
     * Null on bookmark-only handlers; every forwarder except the bookmark ones calls through it.
     */
    private MediaQueryBackend queryBackend;
    /**
     * QueryParams' constructor reads it to zero the range for "youtube"; it is null on
     * bookmark-only handlers.
     */
    private String serviceName;

    // The listener interface for receiving mediaQueryComplete events.
    public interface OnQueryCompleteListener {
        /**
         * q is the handler that ran the query, so one listener can tell apart queries from several
         * handlers.
         */
        public void onQueryComplete(MediaQueryAsyncHandler q, QueryParams query, long totalCount);
    }

    public interface OnBookmarksListener {
        public void onBookmarksLoaded(MediaQueryAsyncHandler q, QueryParams query, Collection<Bookmark> bookmarks);
    }
    /**
     * Contains parameters for media queries and keeps track of media query current position.
     */
    public class QueryParams {

        /**
         * Derived from the range start in the constructor and replaced by setBookmarkId; every
         * backend forwarder passes it as the string after the search term.
         */
        private String bookmarkId;

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        /**
         * Read here only by browseTracks, which copies it into the search term.
         */
        private String parentId;

        public long getRangeStart() {
            return rangeStart;
        }

        public void setRangeStart(long rangeStart) {
            this.rangeStart = rangeStart;
        }

        public long getRangeEnd() {
            return rangeEnd;
        }

        public void setRangeEnd(long rangeEnd) {
            this.rangeEnd = rangeEnd;
        }

        /**
         * Both start at the constructor's pageTimeout argument, or 0 on a youtube handler.
         * browseBookmarks passes rangeStart on; rangeEnd is only read through its getter.
         */
        private long rangeStart;
        private long rangeEnd;

        /**
         * Offset and limit start at 0 and no forwarder here passes them; they reach a backend only
         * through param.
         */
        private long offset;
        private long limit;
        /**
         * Null until set. browseBookmarks splits it, and browseTracks overwrites it with the
         * parent id.
         */
        private String searchTerm;
        /**
         * Set at construction and through setPageSize; no forwarder passes it directly.
         */
        private int pageSize;
        private String label;
        /**
         * Has no default, so it is null until setMatchType is called. Forwarders that send the
         * query's own match type then send null.
         */
        private MatchType matchType;
        /**
         * Read only by searchByGenre, which sends it in place of the search term.
         */
        private String genreFilter;
        private SortOrder sortOrder;
        /**
         * Starts false and only markFinished changes it, always to true, so a finished query stays
         * finished.
         */
        private boolean finished;
        private AlbumArtOption albumArtOption;
        private PlayAction playAction;
        /**
         * Fixed at construction; there is no setter.
         */
        private int position;
        /**
         * True when the constructor's pageTimeout argument was positive. It stays true even when
         * the youtube branch then zeroes the range.
         */
        private boolean hasRange;
        private ErrorCode errorCode;

        /**
         * Changed only through setPageTimeout. Each forwarder reads it fresh, so a change applies
         * to the next call.
         */
        private long pageTimeout;
        /**
         * Starts at 0; this class only stores and returns it.
         */
        private long progress;
        /**
         * Starts at NONE and only the accessors touch it.
         */
        private FilterType filterType;

        public ErrorCode getErrorCode() {
            return errorCode;
        }

        public FilterType getFilterType() {
            return filterType;
        }

        public String getBookmarkId() {
            return bookmarkId;
        }

        /**
         * Replaces the value derived from the range start; a null here is forwarded as it is.
         */
        public void setBookmarkId(String streamKey) {
            this.bookmarkId = streamKey;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setSearchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
        }

        public String getSearchTerm() {
            return searchTerm;
        }

        /**
         * An inner class, so it must be made from a handler (handler.new QueryParams(...)) whose
         * serviceName it reads. For example, (0, 20, 25) on a tidal handler gives hasRange true,
         * rangeStart 25, bookmarkId "25" and pageTimeout 36.
         */
        public QueryParams(int position, int pageSize, int pageTimeout) {
            this.position = position;
            this.pageSize = pageSize;
            // New queries default to not playing anything; callers opt in through setPlayAction.
            this.playAction = PlayAction.DONTPLAY;
            // The pageTimeout argument drives the range, not the stored page timeout: 25 gives
            // hasRange true and rangeStart = rangeEnd = 25.
            this.hasRange = pageTimeout > 0;
            this.rangeStart = this.rangeEnd = pageTimeout;
            // YouTube queries never carry a range start, so their bookmark id stays null.
            if ("youtube".equals(serviceName)) this.rangeStart =this.rangeEnd = 0;
            // The bookmark id is the range start as text, e.g. 25 becomes "25". 0 gives null.
            this.bookmarkId = this.rangeStart == 0 ? null : rangeStart + "";
            // The stored page timeout always starts at 36, whatever was passed. The forwarding
            // methods send it to the backend as the position.
            this.pageTimeout = 36;
            this.progress = 0;
            this.finished = false;
            albumArtOption = AlbumArtOption.NONE;
            this.filterType = FilterType.NONE;
            this.errorCode = ErrorCode.NO_ERROR;
            this.sortOrder = SortOrder.DEFAULT;

        }

        public SortOrder getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
        }

        public void setGenreFilter(String genre) {
            this.genreFilter = genre;
        }

        public String getGenreFilter() {
            return genreFilter;
        }

        public void markFinished() {
            this.finished = true;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getPosition() {
            return this.position;
        }

        public MatchType getMatchType() {
            return matchType;
        }

        public void setMatchType(MatchType matchType) {
            this.matchType = matchType;
        }

        public long getLimit() {
            return this.limit;
        }

        public void setLimit(long limit) {
            this.limit = limit;
        }

        public long getOffset() {
            return this.offset;
        }

        public void setOffset(long offset) {
            this.offset = offset;
        }

        public PlayAction getPlayAction() {
            return playAction;
        }

        public void setPlayAction(PlayAction playAction) {
            this.playAction = playAction;
        }

        public String getLabel() {
            return this.label;
        }

        public boolean hasRange() {
            return hasRange;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public long getPageTimeout() {
            return pageTimeout;
        }

        public void setPageTimeout(long pageTimeout) {
            this.pageTimeout = pageTimeout;
        }

        public long getProgress() {
            return progress;
        }

        public void setProgress(long progress) {
            this.progress = progress;
        }

        public boolean isFinished() {
            return finished;
        }

        public AlbumArtOption getAlbumArtOption() {
            return albumArtOption;
        }

        public void setAlbumArtOption(AlbumArtOption includeAlbumArt) {
            this.albumArtOption = includeAlbumArt;
        }

        public void setFilterType(FilterType filterType) {
            this.filterType = filterType;
        }

        public void setErrorCode(ErrorCode errorCode) {
            this.errorCode = errorCode;
        }

    }

    public enum SortOrder {
        DEFAULT, NONE, SORTBYDATE, RANDOM
    }

    public enum ErrorCode {
        /**
         * Each code is distinct. fromCode returns the first constant whose code matches, so a
         * duplicate code would hide the later constant.
         */
        NO_ERROR(0), NO_CAPABILITIES(1), NOT_FOUND(2), UNKNOWN(3), INVALID_DATA(4), ACCESS_DENIED(5), NO_MATCHES(6);

        private int code;

        private ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for an unknown code, e.g. 7.
         */
        static ErrorCode fromCode(int code) {
            // A linear scan over values(). For example, 2 returns NOT_FOUND.
            for (ErrorCode type : values()) {
                if (code == type.getCode()) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum FilterType {
        NONE, FILTERBYARTIST, FILTERBYGENRE
    }

    public enum AlbumArtOption {
        NONE, INCLUDEALBUMART
    }

    public enum PlayAction {
        DONTPLAY, PLAYNOW, PLAYNEXT, ADDTOPLAYLIST, PLAYFROMHERE, ADDTOSHUFFLE, EXTRA
    }

    public enum MatchType {
        NOMATCH, EXACT, CONTAINS, RELATED
    }

    /**
     * Exact names choose a streaming backend. Any other name, including null, falls back to UPnP.
     * Prefixed names need getServiceKey first, e.g. "tidal2" maps to "tidal". bookmarkQuery stays
     * null with this constructor.
     */
    public MediaQueryAsyncHandler(Context context, ArrayList<MediaItem> results, String serviceName) {
        // Stored before the branch so QueryParams made from this handler can see it.
        this.serviceName = serviceName;
        // String.equals is case-sensitive, so "Qobuz" also takes the UPnP branch.
        if ("qobuz".equals(serviceName)) {
            queryBackend = new QobuzQueryHandler(context, this, results);
        } else if ("tidal".equals(serviceName)) {
            queryBackend = new TidalQueryHandler(context, this, results);
        } else if ("spotify".equals(serviceName)) {
            queryBackend = new SpotifyQueryHandler(context, this, results);
        } else if ("youtube".equals(serviceName)) {
            queryBackend = new YouTubeQueryHandler(context, this, results);
        } else {
            // Without a control point, server stays null and the UPnP handler gets null.
            controlPoint = OpenHomeStack.peekInstance().getControlPoint();
            // The server is read once here; selecting another server later does not change this
            // handler.
            if (controlPoint != null)
                server = controlPoint.getSelectedServer();
            queryBackend = new UpnpQueryHandler(context, this, server, results);
        }
    }

    /**
     * Builds a bookmark-only query. queryBackend stays null, so only browseBookmarks,
     * getBookmarkCache and setBookmarkListener are usable. serviceName is null.
     */
    public MediaQueryAsyncHandler(Context context, UpnpControlPoint controlPoint) {
        // A null control point leaves server null, and the bookmark handler then gets null.
        if (controlPoint != null)
            server = controlPoint.getSelectedServer();
        this.bookmarkQuery = new BookmarkQueryHandler(context, this, server);
    }

    /**
     * Prefix match, so any name starting with a service key maps to that key. Null or other names
     * give "".
     */
    public static String getServiceKey(String serviceName) {
        // Checked in this order and the first matching prefix wins; for example, "spotify_us"
        // gives "spotify".
        if (serviceName != null && serviceName.startsWith("qobuz"))
            return "qobuz";
        if (serviceName != null && serviceName.startsWith("tidal"))
            return "tidal";
        if (serviceName != null && serviceName.startsWith("spotify"))
            return "spotify";
        if (serviceName != null && serviceName.startsWith("youtube"))
            return "youtube";
        return "";
    }

    public static String getServiceDisplayName(String serviceName) {
        if ( serviceName != null) {
            // The same prefixes as getServiceKey, so "qobuzX" is shown as "Qobuz".
            if (serviceName.startsWith("qobuz"))
                return "Qobuz";
            if (serviceName.startsWith("tidal"))
                return "TIDAL";
            if (serviceName.startsWith("spotify"))
                return "Spotify";
            if (serviceName.startsWith("youtube"))
                return "YouTube";
            // Any other non-null name is shown as the product name. Null gives "".
            return MusicBoxApplication.getProductName();
        }
        return "";
    }

    /**
     * True for null and for any name that getServiceKey maps to "".
     */
    public static boolean isLocalService(String serviceName) {
        // Uses the same four prefixes as getServiceKey and getServiceDisplayName; all three lists
        // must change together when a service is added.
        return (serviceName == null || (!serviceName.startsWith("qobuz") &&
                !serviceName.startsWith("tidal") && !serviceName.startsWith("spotify") && !serviceName.startsWith("youtube")));
    }

    /**
     * The forwarders pass the bookmark id as the second string and the page timeout as the
     * position. Some fix MatchType.EXACT, others pass the query's own match type.
     */
    public void searchByArtistName(QueryParams param) {
        // EXACT is fixed here, so a match type set on the query has no effect on artist-name
        // search.
        queryBackend.searchByArtistName(param, MatchType.EXACT, param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void browseGenres(QueryParams param) {
        queryBackend.browseGenres(param, MatchType.EXACT, param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void searchByGenre(QueryParams param) {
        // Uses the genre filter, not the search term.
        queryBackend.searchByGenre(param, MatchType.EXACT, param.getGenreFilter(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void browseFavorites(QueryParams param) {
        // Passes the query's own match type, which is null unless setMatchType was called.
        queryBackend.browseFavorites(param, param.getMatchType(), param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void browseHistory(QueryParams param) {
        queryBackend.browseHistory(param, param.getMatchType(), param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    /**
     * The search term holds the bookmark ids separated by '#'.
     */
    public void browseBookmarks(QueryParams param) {
        // Requires a non-null search term. "a#b" gives two ids. The range start, not the bookmark
        // id, is passed on.
        String[] bookmarks = param.getSearchTerm().split("#");
        // On a handler built from a service name, the call ends here after the split and does
        // nothing more.
        if (bookmarkQuery != null)
            bookmarkQuery.startSearch(param, MatchType.EXACT, bookmarks, param.getRangeStart(), param.getPageTimeout());
    }

    public void startBrowse(QueryParams param) {
        // startBrowse takes no match type; the search term goes to the backend as its track
        // string.
        String tracks = param.getSearchTerm();
        Log.v(TAG, "StartBrowse...");
        queryBackend.startBrowse(param, tracks, param.getBookmarkId(), param.getPageTimeout());
    }

    public void searchAlbums(QueryParams param) {
        queryBackend.searchAlbums(param, param.getMatchType(), param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void browseSimilar(QueryParams param) {
        queryBackend.browseSimilar(param, MatchType.EXACT, param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void browseRadio(QueryParams param) {
        queryBackend.browseRadio(param, param.getMatchType(), param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void browseAlbums(QueryParams param) {
        queryBackend.browseAlbums(param, MatchType.EXACT, param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void browseArtists(QueryParams param) {
        queryBackend.browseArtists(param, param.getMatchType(), param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void browseFolders(QueryParams param) {
        queryBackend.browseFolders(param, param.getMatchType(), param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    /**
     * The parent id becomes the search term of the query.
     */
    public void browseTracks(QueryParams param) {
        // Read before the search term is overwritten below.
        MatchType type = param.getMatchType();
        String searchTerm = param.getSearchTerm();
        String parentId = param.getParentId();
        // The parent id replaces the search term on param itself, so the change outlives this
        // call.
        param.setSearchTerm(parentId);
        // The backend gets the parent id both as this string argument and, through param, as its
        // search term.
        queryBackend.browseTracks(param, type, parentId, param.getBookmarkId(), param.getPageTimeout());
    }

    public void searchPlaylists(QueryParams param) {
        queryBackend.searchPlaylists(param, MatchType.EXACT, param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void browseTopTracks(QueryParams param) {
        queryBackend.browseTopTracks(param, param.getMatchType(), param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void browseRecent(QueryParams param) {
        queryBackend.browseRecent(param, param.getMatchType(), param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void browseByRelease(QueryParams param) {
        queryBackend.browseByRelease(param, param.getMatchType(), param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void searchArtists(QueryParams param) {
        MatchType matchType = param.getMatchType();
        queryBackend.searchArtists(param, matchType, param.getSearchTerm(), param.getBookmarkId(), param.getPageTimeout());
    }

    public void addFavourite(MediaItem item, QueryCallback callback) {
        queryBackend.addFavourite(item, callback);
    }

    public void createPlaylist(String title, QueryCallback callback) {
        queryBackend.createPlaylist(title, callback);
    }

    public void addItemsToPlaylist(String sessionToken, List<MediaItem> ids, long groupId, QueryCallback callback) {
        queryBackend.addItemsToPlaylist(sessionToken, ids, groupId, callback);
    }


    /**
     * Only the QueryParams object is passed, with no separate id, so the backend can tell the
     * query only by that object.
     */
    public void cancelQuery(QueryParams query) {
        queryBackend.cancelQuery(query);
    }

    public void removeFavourite(MediaItem mediaItem, QueryCallback callback) {
        queryBackend.removeFavourite(mediaItem, callback);
    }

    public void deleteItem(MediaItem item, QueryCallback callback) {
        queryBackend.deleteItem(item, callback);
    }

    public void deletePlaylistItems(String key, List<QueryItem> items, QueryCallback callback) {
        queryBackend.deletePlaylistItems(key, items, callback);
    }

    public void getFavourite(MediaItem item, QueryCallback callback) {
        queryBackend.getFavourite(item, callback);
    }

    public void fetchItemDetails(MediaItem mediaItem, MediaItemListener listener) {
        queryBackend.fetchItemDetails(mediaItem, listener);
    }

    public void getMenuItems(MediaItem albumItem, SparseResultListener listener) {
        queryBackend.getMenuItems(albumItem, listener);
    }

    /**
     * Null when this handler was built from a service name.
     */
    public ContentDirectoryProxyImpl getBookmarkCache() {
        if (bookmarkQuery != null)
            return bookmarkQuery.getProxy();
        return null;
    }

    public boolean isFavourite(MediaItem item) {
        return queryBackend.isFavourite(item);
    }

    public void movePlaylistItems(String idList, List<QueryItem> listItems, long index, QueryCallback callback) {
        queryBackend.movePlaylistItems(idList, listItems, index, callback);
    }

    public void setBookmarkListener(OnBookmarksListener listener){
        if (bookmarkQuery != null)
            bookmarkQuery.setListener(listener);
    }
    /**
     * Used to specify the listener that status messages are sent to when browsing or searching for music.
     *
     * @param listener The listener
     */

    public void setStatusListener(OnQueryCompleteListener listener) {
        // The listener goes straight to the backend; this handler keeps no reference to it.
        queryBackend.setStatusListener(listener);
    }

    public void queryNextPage(QueryParams param) {
        // Only the bookmark id and page timeout are passed. The search term, match type and
        // filters are not sent again, so the backend must take them from param itself.
        queryBackend.queryNextPage(param, param.getBookmarkId(), param.getPageTimeout());
    }
}
