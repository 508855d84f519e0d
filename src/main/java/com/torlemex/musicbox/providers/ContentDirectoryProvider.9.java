package com.torlemex.musicbox.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import com.torlemex.musicbox.FileManager.FileManager;
import com.torlemex.musicbox.MediaView.ImageItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.utils.PathUtils;
import com.torlemex.musicbox.utils.TimeUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

/**
 * Serves the UPnP ContentDirectory service. Browse cursors are cached in ContentQuery, and mood
 * playlists are cached per client in MoodPlaylistCache.
 */
public class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1 implements
        Observer, MediaListener {
    
    private static final String LOG_TAG = "PrvContentDirectory";
    
    private static final String ROOT_ID = "0";
    private static final String MUSIC_ID = "Mu";
    private static final String IMAGE_ID = "Im";
    
    /**
     * Child ids are built under the music id with "/", for example ALBUMS_ID is "Mu/Al".
     */
    public static final String ALBUMS_ID = MUSIC_ID + "/Al";
    private static final String GENRES_ID = MUSIC_ID + "/Gr";
    
    public static final String PLAYLISTS_ID = MUSIC_ID + "/Pl";
    
    /**
     * The levels follow one another: KIND_ROOT 0, DEFAULT_LEVEL 1, KIND_ARTISTS 2, and IMAGE_TYPE
     * 5.
     */
    private static final int KIND_ROOT = 0;
    private static final int DEFAULT_LEVEL = KIND_ROOT + 1;
    private static final int KIND_ARTISTS = DEFAULT_LEVEL + 1;

    private static final int IMAGE_TYPE = KIND_ARTISTS + 3;

    private DvDevice device; 
    private Context context;
    private ContentQuery cache;
    private FileManager fileManager;
    private int limit = 3;
    private long systemUpdateId = 0;

    private MoodPlaylistCache cacheObserver;
    
    private static final String DIDL_END = "</DIDL-Lite>";

    @Override
    public String getName() {
        return "ContentDirectory";
    }
    
    @Override
    protected String getSearchCapabilities(IDvInvocation invocation) {
        Log.i(LOG_TAG, "getSearchCapabilities" + TimeUtils.describeInvocation(invocation));
        // The property names are comma-separated with no spaces. The torlemex: prefix matches the
        // namespace declared in the DIDL-Lite headers below.
        return "upnp:class,dc:title,upnp:artist,upnp:genre," + 
               "upnp:bookmarkedObjectID,upnp:deviceUDN,torlemex:mood," +
               "upnp:artist[@role=\"AlbumArtist\"]" ;
    }
    
    @Override
    protected String getSortCapabilities(IDvInvocation invocation) {
        Log.i(LOG_TAG, "getSortCapabilities" + TimeUtils.describeInvocation(invocation));
        return "upnp:artist,dc:title,dc:creator,torlemex:date,torlemex:random";
    }
    
    @Override
    protected long getSystemUpdateID(IDvInvocation invocation) {
        Log.i(LOG_TAG, "getSystemUpdateID" + TimeUtils.describeInvocation(invocation));
        // Always reports 0, whatever the systemUpdateId field holds.
        return 0L;
    }

    /**
     * The id and albumArtName are joined with no separator. For example, 42 and ".jpg" give
     * "ext/orig/audio/42.jpg", which is joined onto absolutePath.
     */
    public static String artistPath(String absolutePath, long artistId, String albumArtName) {
        return PathUtils.joinPath(absolutePath, "ext/orig/audio/" + artistId + albumArtName);
    }
    
    /**
     * For example, track 42 with codec "mp3" gives "ext/trans/audio/42.mp3".
     */
    private static String transcodedAudioPath(String absolutePath, long trackId, String codecType) {
        return PathUtils.joinPath(absolutePath, "ext/trans/audio/" + trackId + "." + codecType);
    }
    
    private static String originalImagePath(String absolutePath, long galleryId, String albumArtName) {
        return PathUtils.joinPath(absolutePath, "ext/orig/image/" + galleryId + albumArtName);
    }
    
    private static String imagePath(String absolutePath, long galleryId, String thumbData) {
        return PathUtils.joinPath(absolutePath, "ext/orig/image/" + galleryId + thumbData);
    }
    
    /**
     * For example, "Mu/Al" and 3 give "Mu/Al/3".
     */
    private String appendIndex(String item, int id) {
        return (item + "/" + String.valueOf(id));
    }

    /**
     * Lets a checked exception be thrown without declaring it. The cast to T is unchecked and
     * erased, so nothing checks it at run time. The RuntimeException return type lets callers
     * write "throw rethrow(e)" so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Every DIDL wrapper declares the same namespaces, including torlemex, so the item XML can use
     * the dc:, upnp:, dlna: and torlemex: prefixes.
     */
    public static String trackDidl(TrackItem aTrack) {
        String value = "<DIDL-Lite "
                + "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""
                + " xmlns:torlemex=\"urn:schemas-torlemex-com:metadata-1-0/\">"
                + musicTrackItemXml(aTrack)
                + DIDL_END;

        return value;
    }
    
    public static String photoDidl(ImageItem aTrack) {
        String value = "<DIDL-Lite "
                + "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""
                + " xmlns:torlemex=\"urn:schemas-torlemex-com:metadata-1-0/\">"
                + photoItemXml(aTrack) + DIDL_END;

        return value;
    }
    
    public static String videoDidl(VideoItem aVideo) {
        String value = "<DIDL-Lite "
                + "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""
                + " xmlns:torlemex=\"urn:schemas-torlemex-com:metadata-1-0/\">"
                + buildVideoItem(aVideo) + DIDL_END;

        return value;
    }
    
    public static String playlistDidl(PlaylistItem aPlayList) {
        String value = "<DIDL-Lite "
                + "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""
                + " xmlns:torlemex=\"urn:schemas-torlemex-com:metadata-1-0/\">"
                + buildPlaylistContainer(aPlayList) + DIDL_END;

        return value;
    }
    
    /**
     * For example, playlist 7 and "a.m3u" give "ext/orig/playlist/7.id/a.m3u".
     */
    public static String playlistPath(String absolutePath, long playlist,  String fileName) {
          return PathUtils.joinPath(absolutePath, "ext/orig/playlist/" + playlist + ".id/" + fileName);
    }
    
    /**
     * Returns 0 when codecId is 0 to avoid dividing by zero. For example, 44100 and 16 give 44100
     * × 8000 / 16 = 22,050,000.
     */
    private static long scaleBy8000(long sampleRate, long codecId) {
        return (codecId != 0) ? (sampleRate * 8000L) / codecId : 0;
    }

    /**
     * Keeps the aspect ratio within target by limit. For example, 1920×1080 into 160 and 120 gives
     * xScale 12 and yScale 9, so limit becomes 90 and the result is "90x160". Height comes first
     * in the string.
     */
    private static String scaledSize(long width, long height, int target, int limit) {
        float xScale = (float)width / (float)target;
        float yScale = (float)height / (float)limit;
        if (xScale < yScale)
            target = (int)((float)width / yScale);
        else
            limit = (int)((float)height / xScale);
        return limit + "x" + target;
    }
    
    final class ListingResult {
        public ListingResult(String aName, int aCount) {
            name = aName;
            count = aCount;
        }
        
        int getCount() {
            return count;
        }
        
        String getName() {
            return name;
        }
        
        String name;
        int count;
    }

    final class BrowseResult {
        public BrowseResult(String aResult, int aNumber, int aTotal) {
            result = aResult;
            numberReturned = aNumber;
            totalMatches = aTotal;
        }
        
        public int getNumberReturned() {
            return numberReturned;
        }
        
        public String getResult() {
            return result;
        }
        
        public int getTotalMatches() {
            return totalMatches;
        }

        private final String result;
        private final int numberReturned;
        private final int totalMatches;
    }
    
    public enum SearchType {
        UNKNOWN_SEARCH(0), ARTIST_SEARCH(1), ALBUM_SEARCH(2), VIDEO_SEARCH(3),
        TRACK_SEARCH(4), IMAGE_SEARCH(5), PLAYLIST_SEARCH(6), GENRE_SEARCH(7), 
        BOOKMARK_SEARCH(8), MOOD_SEARCH(9);
        
        private int code;
        
        private SearchType(int code) {
            this.code = code;
        }
        
        /**
         * Returns null, not UNKNOWN_SEARCH, for a code that has no constant.
         */
        static SearchType fromCode(int code) {
            for (SearchType type : SearchType.values()) {
                if (code == type.getCode()) {
                    return type;
                }
            }
            
            return null;
        }
        
        public int getCode() {
            return code;
        }
    }

    class SearchExpression {
        private SearchClause root = new SearchClause();
        private SearchType type = SearchType.UNKNOWN_SEARCH;

        public SearchExpression() {
        }
        
        /**
         * Dump search expression
         */
        public void dump() {
            Log.v(LOG_TAG, "SearchExpression: " + type);
            SearchClause next = root;
            
            while (next != null) {
                Log.v(LOG_TAG, "Key: " + this);
                next.dump();
                next = next.getNext();
            }            
        }
        
        /**
         * Set search type
         * 
         * @param searchClass
         */
        public void setSearchType(String searchClass) {
            // These are substring tests where the first match wins, so the order matters.
            // "object.container.album.musicAlbum" maps to ALBUM_SEARCH. A null searchClass throws
            // NullPointerException.
            if (searchClass.contains("musicAlbum") || searchClass.contains("album")) {
                type = SearchType.ALBUM_SEARCH;
            } else if (searchClass.contains("musicArtist") || searchClass.contains("person")) {
                type = SearchType.ARTIST_SEARCH;
            } else if (searchClass.contains("musicGenre") || searchClass.contains("genre")) {
                type = SearchType.GENRE_SEARCH;
            } else if (searchClass.contains("audioItem")) {
                type = SearchType.TRACK_SEARCH;
            } else if (searchClass.contains("videoItem")) {
                type = SearchType.VIDEO_SEARCH;
            } else if (searchClass.contains("imageItem")) {
                type = SearchType.IMAGE_SEARCH;
            } else if (searchClass.contains("playlistContainer")) {
                type = SearchType.PLAYLIST_SEARCH;
            } else if (searchClass.contains("bookmarkItem")) {
                type = SearchType.BOOKMARK_SEARCH;
            } else if (searchClass.contains("moodItem")) {
                type = SearchType.MOOD_SEARCH;
            } else {
                Log.v(LOG_TAG, "Error, invalid search class: " + searchClass);
                type = SearchType.UNKNOWN_SEARCH;
            }
        }

        /**
         * @return root search clause
         */
        public SearchClause getRoot() {
            return root;
        }

        /**
         * @return type of search
         */
        public SearchType getType() {
            return type;
        }
        
        /**
         * Set root search clause
         * 
         * @param clause
         */
        public void setRoot(SearchClause clause) {
            root = clause;
        }
    }
    
    /**
     * One search clause
     *
     */
    class SearchClause {
        public void dump() {
            Log.v(LOG_TAG, "P:O:V:" + property + " :" + operator + " :" + value);
            Log.v(LOG_TAG, "Next: " + connector + " :" + next);
        }

        public SearchClause() {
            
        }
        
        public SearchClause getNext() {
            return (next);
        }
        
        public String getConnector() {
            return (connector);
        }
        
        public String getOperator() {
            return (operator);
        }
        
        public String getProperty() {
            return (property);
        }
        
        public String getValue() {
            return (value);
        }

        public void setNext(SearchClause next) {
            this.next = next;
        }

        public void setConnector(String connector) {
            this.connector = connector;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public void setProperty(String property) {
            this.property = property;
        }

        public void setValue(String value) {
            this.value = value;
        }

        private SearchClause next;
        private String connector;
        private String operator;
        private String property;
        private String value;
    }
    
    /**
     * Cursor cache 
     * 
     *
     */
    class ContentQuery {
        /**
         * Each instance starts its own single-thread scheduler. The cleanup runs 30 s after
         * construction and then 30 s after each run ends.
         */
        public ContentQuery() { //Schedules periodic aging out of cached cursors
            cleanupTask = new Runnable() {
                @Override
                public void run() {
                    if (cursors.isEmpty()) {
                        return;
                    }
                    
                    ArrayList<String> ageouts = new ArrayList<String>();
                    ArrayList<CursorEntry> closing = null;
                    
                    // Both cursors and agedOut are only read or changed while holding the cursors
                    // monitor. agedOut is swapped for a new list here so its entries can be closed
                    // after the lock is dropped.
                    synchronized (cursors) {
                        
                        //Look for old cursors and close them
                        for (Map.Entry<String, CursorEntry> entry : cursors.entrySet()) {
                            String key = entry.getKey();
                            CursorEntry cursorEntry = entry.getValue();
                            // Times are milliseconds taken from nanoTime, so wall-clock changes do
                            // not affect them. An entry unused for more than 45 s is removed.
                            if (System.nanoTime() / 1000000L - cursorEntry.getLastUsed() > maxAgeMs) {
                                if (cursorEntry.tryLock(0)) {
                                    ageouts.add(key);
                                    cursorEntry.requestClose();
                                    cursorEntry.release();
                                } else {
                                    Log.w("PrvContentDirectory", "CursorCache timerRunnable: Aging out locked cursor: "
                                            + entry.getKey());
                                    ageouts.add(key);
                                    agedOut.add(cursorEntry);
                                }
                            }
                        }
                        
                        if (!ageouts.isEmpty()) {                        
                            
                            for (String key : ageouts) {
                                Log.v("PrvContentDirectory", "Aging out Cursor: " + key);
                                cursors.remove(key);
                            }
                                
                            Log.v("PrvContentDirectory", "Num cursors: " + cursors.size());
                        }
                        
                        if (!agedOut.isEmpty()) {
                            closing = agedOut;
                            agedOut = new ArrayList<CursorEntry>();                        
                        }
                    }
                    
                    //Clear up
                    if (closing != null && !closing.isEmpty()) {
                        for (CursorEntry cursorEntry : closing) {
                            if (cursorEntry.tryLock(60000)) {
                                cursorEntry.requestClose();
                                cursorEntry.release();
                                Log.d("PrvContentDirectory", "CursorCache timerRunnable: safely closing cursor: " + cursorEntry.key);
                            } else {
                                Log.e("PrvContentDirectory", "CursorCache timerRunnable: abandoning locked cursor after at least 60s: " + cursorEntry.key);
                            }
                        }
                    }
                }
            };
                    
            scheduler.scheduleWithFixedDelay(cleanupTask, cleanupPeriodMs, cleanupPeriodMs, TimeUnit.MILLISECONDS);
        }
        
        /**
         * Empty cursor cache
         */
        public void emptyCache() {
                        
            synchronized (cursors) {
                
                for (Map.Entry<String, CursorEntry> entry : cursors.entrySet()) {
                    CursorEntry cursorEntry = entry.getValue();
                    
                    //Clear up
                    if (cursorEntry.tryLock(0)) {
                        cursorEntry.requestClose();
                        cursorEntry.release();
                        Log.d("PrvContentDirectory", "emptyCache: removing cursor: " + entry.getKey());
                    } else {
                        Log.d("PrvContentDirectory", "emptyCache: removing locked cursor: " + entry.getKey());
                        agedOut.add(cursorEntry);
                    }
                }
             
                cursors.clear();
            }
        }
       
        /**
         * Cached query method.
         * 
         * @param context
         * @param uri
         * @param projection
         * @param selection
         * @param selectionArgs
         * @param sortOrder
         * @param aId
         * @return cursor entry, maybe from cache
         */
        public CursorEntry cachedQuery(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int aId) {
            // The cache key joins the hex id, selection, sortOrder, uri, projection and
            // selectionArgs. A null selection or sortOrder adds the text "null". For example, aId
            // 255 gives a key starting "ff:".
            StringBuilder sbuf = new StringBuilder();
            sbuf.append(Integer.toHexString(aId) + ":");
            sbuf.append(selection);
            sbuf.append(sortOrder);
            
            if (uri != null) {
                sbuf.append(uri.toString());
            }
            
            if (projection != null) {
                sbuf.append(Arrays.toString(projection));
            }
            
            if (selectionArgs != null) {
                sbuf.append(Arrays.toString(selectionArgs));
            }
            
            String key = sbuf.toString();
            Log.v("PrvContentDirectory", "Query Key: " + key);       
            // The returned entry is always locked, and the caller must call release() on it. The
            // result is null only when there is no content resolver. If the query throws, the
            // entry comes back with no cursor set.
            CursorEntry returnValue = null;
            
            // Attempt to get a cached value
            boolean queryForCursor = false;
            
            synchronized (cursors) {
                CursorEntry cursorValue = cursors.get(key);
                
                // The new entry is put in the map, locked, before its query runs. Another caller
                // with the same key then waits in tryLock(1000) until the first caller releases
                // it.
                if (cursorValue == null) {
                    Log.v("PrvContentDirectory", "New cursor: " + key);
                    
                    //Put a new cursor in the cache
                    cursorValue = new CursorEntry();
                    cursorValue.tryLock(0); //lock to stop aging out
                    returnValue = cursorValue; //return as part of method in either case
                    queryForCursor = true;
                    
                    // At most 16 entries are cached. Past that, the entry is marked for close so
                    // its cursor is closed on release.
                    if (cursors.size() < maxCursors) {
                        cursorValue.key = key;
                        cursors.put(key, cursorValue);
                        Log.v("PrvContentDirectory", "Num cursors: " + cursors.size());
                    } else {                        
                        //Don't cache a new cursor. Just return it, closed once released
                        cursorValue.requestClose();
                        Log.v("PrvContentDirectory", "No more cached cursors allowed...");
                    }
                } else {
                    // Try and re-lock cursor
                    if (cursorValue.tryLock(1000)) {
                        Log.v("PrvContentDirectory", "Cached cursor: " + key);
                        returnValue = cursorValue;
                    } else {
                        //Timed out, so transient cursor
                        Log.w("PrvContentDirectory", "Cached cursor lock timeout, so generating new uncached cursor: " + key);
                        returnValue = new CursorEntry();
                        returnValue.tryLock(0);
                        returnValue.requestClose();
                        queryForCursor = true;
                    }
                }
            }
            
            // The query runs outside the cursors lock so slow providers do not block other keys.
            // The entry's own lock keeps it from being aged out meanwhile.
            if (queryForCursor) {
                try {
                    ContentResolver cr = context.getContentResolver();
                    
                    if (cr != null) {
                        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
                        returnValue.setCursor(cursor);
                    } else {
                        Log.e("PrvContentDirectory", "Content resolver is null");
                        returnValue = null;
                    }
                } catch (UnsupportedOperationException ex) {      
                    Log.e("PrvContentDirectory", "CursorCache query exception: " + ex.getMessage());
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }                
            }
                        
            return (returnValue);
        }
        
        private final long cleanupPeriodMs = 30000;
        private final long maxAgeMs = 45000;
        private final int maxCursors = 16;
        private HashMap<String, CursorEntry> cursors = new HashMap<String, CursorEntry>();
        private ArrayList<CursorEntry> agedOut = new ArrayList<CursorEntry>();
        private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        private Runnable cleanupTask;
    };

    /**
     * Holds one cached cursor. The one-permit semaphore serves as its lock. The holder must call
     * release(), which also closes the cursor if a close was requested.
     */
    private class CursorEntry {
        CursorEntry() {
            lock = new Semaphore(1, true);
            closeRequested = false;
            touch();
        }
        
        /**
         * A millis of 0 uses untimed tryAcquire, which takes a free permit at once even on a fair
         * semaphore. lastUsed is updated before and after, so time spent waiting counts as use. An
         * interrupt returns false.
         */
        boolean tryLock(int millis) {
            boolean result = false;
            touch();
            
            try {
                if (millis == 0) {
                    result = lock.tryAcquire();
                } else {
                    result = lock.tryAcquire(millis, TimeUnit.MILLISECONDS);
                }
            } catch (Exception ex) {
                Log.e("PrvContentDirectory", "lock: InterruptedException");
                result = false;
            }
            
            touch();
            return (result);
        }
        
        Cursor getCursor() {
            return (cursor);
        }
        
        long getLastUsed() {
            return (lastUsed);
        }
        
        ArrayList<Integer> getPositions() {
            return (positions);
        }
        
        void release() {
            touch();
            
            //Sort out resource (closing or releasing)
            if (closeRequested && cursor != null) {
                cursor.close();
            }
                                
            // Releases only if the permit is held. This keeps the count from going above 1 when
            // release() is called on an unlocked entry.
            if (lock.availablePermits() == 0) {
                lock.release();
            }
        }
        
        void requestClose() {
            closeRequested = true;
        }
        
        void setCursor(Cursor cursor) {
            this.cursor = cursor;
        }
        
        /**
         * Needs a cursor to be set. Below 2500 rows, all row indexes are shuffled, and the list is
         * reused on later calls. At 2500 or more, 250 distinct random indexes are picked instead.
         * Because max is at least 2500, the loop always finds 250 distinct values.
         */
        void randomise() {
           if (cursor.getCount() < 2500) {
               if (positions == null) {
                   positions = new ArrayList<Integer>(cursor.getCount());
                   
                   //Fill in values
                   for (int i = 0; i < cursor.getCount(); ++i) {
                       positions.add(Integer.valueOf(i));
                   }
               }
               
               Collections.shuffle(positions);
           } else {
               int num = 250;                    
               if (positions == null) {
                   positions = new ArrayList<Integer>(num);                      
               } else {
                   positions.clear();
               }
               
               int count = 0;
               
               //Collect enough unique random numbers
               HashSet<Integer> set = new HashSet<Integer>(num);
               Random rand = new Random();
               int max = cursor.getCount();
               
               while (set.size() < num) {
                   set.add(rand.nextInt(max));
                   ++count;
               }
               
               Log.d("PrvContentDirectory", "randomise: loop took " + count + " iterations to fill " + num + " entries");
               // The indexes come in HashSet iteration order, not in the order they were drawn.
               positions.addAll(set);
           }
           
           
        }
        
        void touch() {
            lastUsed = (System.nanoTime() / 1000000);
        }
        
        boolean closeRequested;
        long lastUsed;
        String key;
        Semaphore lock;
        ArrayList<Integer> positions;
        Cursor cursor;
    }
    
    final class IndexedName {
        public IndexedName(String name, int index) {
            this.name = name;
            this.index = index;
        }
        
        public int getIndex() {
            return index;
        }
 
        public String getName() {
            return name;
        }

        private final String name;
        private final int index;
    }
    
    /**
     * The count starts at 1 because an instance is made on the first occurrence of a name.
     */
    private class CountedName {
        CountedName(String aName) {
            name = aName;
            count = 1;
        }
        
        void increment() {
            count++;
        }
        
        int getCount() {
            return count;
        }
        
        String getName() {
            return name;
        }
        
        String name;
        int count;
    }

    /**
     * Playlist cache for mood queries
     *
     */
    private class MoodPlaylistCache {
        public MoodPlaylistCache() {
            timerTask = new Runnable() {
                @Override
                public void run() {
                    Log.d("PrvContentDirectory", "TIMER RUN");
                    ArrayList<Integer> keysToDelete = new ArrayList<Integer>();

                    synchronized (playlistsByClient) {
                        for (Iterator it = playlistsByClient.entrySet().iterator(); it.hasNext();) {
                            Map.Entry<Integer, MoodPlaylist> pair = (Map.Entry)it.next();

                            int clientId = (int)pair.getKey();
                            MoodPlaylist playlist = (MoodPlaylist)pair.getValue();

                            long currentTime = System.nanoTime();

                            // A playlist is dropped after more than 60 s without access. The timer
                            // reposts itself every 30 s while any playlist remains.
                            if ((currentTime - playlist.lastAccess) > MAX_AGE_NS) {
                                keysToDelete.add(clientId);
                                Log.v("PrvContentDirectory", "MoodPlaylistCache: Aging out clientId: "
                                        + Integer.toHexString(clientId)
                                        + ", time "
                                        + (currentTime - playlist.lastAccess)
                                        + ", limit "
                                        + MAX_AGE_NS);
                            }
                        }

                        if (!keysToDelete.isEmpty()) {
                            for (int key : keysToDelete) {
                                playlistsByClient.remove(key);
                            }
                        }
                    }

                    Log.v("PrvContentDirectory", "MoodPlaylistCache: cache size " + playlistsByClient.size());

                    if (!playlistsByClient.isEmpty())
                        handler.postDelayed(timerTask, pollDelayMs);
                    else
                        handler.removeCallbacks(timerTask);
                }
            };
        }

        /**
         * A newRequest discards the client's cached list and builds a new one. The returned list
         * is the cached one itself, so changes made by the caller show in later calls. A
         * moodIdString that is not a number makes parseInt throw NumberFormatException.
         */
        public ArrayList<TrackRecord> getTrackList(boolean newRequest, int clientAddress, String moodIdString) {

            MoodPlaylist playlist = null;

            synchronized (playlistsByClient) {
                if (newRequest) {
                    playlistsByClient.remove(clientAddress);
                } else {
                    playlist = playlistsByClient.get(clientAddress);

                    if (playlist != null) {
                        Log.v("PrvContentDirectory", "getTrackList: found cached MoodPlaylist for clientAddress "
                                + Integer.toHexString(clientAddress));

                        playlist.lastAccess = System.nanoTime();
                    } else {
                        Log.w("PrvContentDirectory", "getTrackList: Couldn't find cached MoodPlaylist for clientAddress "
                                + Integer.toHexString(clientAddress));
                    }
                }
            }

            if (playlist == null) {

                int moodId = Integer.parseInt(moodIdString);

                String selection = null;
                String[] selectionArgs = null;

                // Mood id 1 matches on mood_exclude, ids below 100 on mood_level_1, the rest on mood_level_2.
                if (moodId == 1) {
                    selection = "mood_exclude = ?";
                    selectionArgs = new String[]{moodIdString};
                } else if (moodId < 100) {
                    selection = "mood_level_1 = ? and mood_exclude = ?";
                    selectionArgs = new String[]{moodIdString, "0"};
                } else {
                    selection = "mood_level_2 = ? and mood_exclude = ?";
                    selectionArgs = new String[]{moodIdString, "0"};
                }

                playlist = new MoodPlaylist();
                playlist.clientId = clientAddress;

                Cursor cursor = queryTrackRows(selection, selectionArgs);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        TrackRecord track = new TrackRecord();

                        track.trackId = cursor.getLong(cursor
                                .getColumnIndexOrThrow("track_id"));
                        track.albumArtName = cursor.getString(cursor
                                .getColumnIndexOrThrow("album_art_name"));
                        track.codec = cursor.getString(cursor.getColumnIndexOrThrow("codec"));
                        track.bitsPerSample = cursor.getInt(cursor.
                                getColumnIndexOrThrow("bits_per_sample"));
                        track.sampleRate = cursor.getInt(cursor
                                .getColumnIndexOrThrow("sample_rate"));
                        track.numChannels = cursor.getInt(cursor
                                .getColumnIndexOrThrow("num_channels"));

                        playlist.tracks.add(track);
                    }

                    cursor.close();
                }

                // The list is shuffled once when built. Cached reads get the same order.
                Collections.shuffle(playlist.tracks);

                playlist.lastAccess = System.nanoTime();

                Log.d("PrvContentDirectory", "MoodPlaylistCache getTrackList: Found "
                        + playlist.tracks.size()
                        + " tracks for moodId "
                        + moodId);

                synchronized (playlistsByClient) {
                    // At most 25 clients are cached. Past that, the list is built and returned
                    // without being stored, so the next non-new request from that client builds
                    // and shuffles it again.
                    if (playlistsByClient.size() < MAX_PLAYLISTS) {
                        playlistsByClient.put(clientAddress, playlist);

                        handler.postDelayed(timerTask, pollDelayMs);
                    }
                }
            }

            return (playlist.tracks);
        }

        private class MoodPlaylist {
            public int clientId;
            public ArrayList<TrackRecord> tracks = new ArrayList<TrackRecord>();
            public long lastAccess;
        }

        private class TrackRecord {
            private long trackId;
            private String albumArtName;
            private String codec;
            private int bitsPerSample;
            private int sampleRate;
            private int numChannels;
        }

        private final long pollDelayMs = 30000;
        private static final int MAX_PLAYLISTS = 25;
        /**
         * 60 × 1,000,000,000 ns, which is 60 s.
         */
        private static final long MAX_AGE_NS = 60 * 1000000000L;
        private HashMap<Integer, MoodPlaylist> playlistsByClient = new HashMap<Integer, MoodPlaylist>();
        Handler handler = new Handler();
        Runnable timerTask;
    }
}
