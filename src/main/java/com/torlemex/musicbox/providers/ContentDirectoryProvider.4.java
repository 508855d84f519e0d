package com.torlemex.musicbox.providers;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.database.TrackInfo;
import com.torlemex.musicbox.player.events.MediaStoreEvent;
import com.torlemex.musicbox.playlist.PlaylistManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

// UPnP ContentDirectory provider: queries and listings that build browse results for tracks,
// genres and movies, plus small helpers.
public class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1 implements Observer, MediaListener {

    private static final int DEFAULT_LEVEL = 1;
    private long systemUpdateId = 0L;
    private Context context;
    private BrowseWorker cache;
    private MoodPlaylistCache cacheObserver;

    /**
     * In listFolders, name carries the concatenated listing text and count the number of entries
     * in it.
     */
    final class ListingResult {
        int getCount() {
            return count;
        }
        public ListingResult(String n, int c) {
            name = n;
            count = c;
        }
        String getName() { return name; }
        String name;
        int count;
    }
    /**
     * numberReturned is the number of entries in result; totalMatches may be larger when only a
     * page was returned.
     */
    final class BrowseResult
    {
        /**
         *
         * @param inTotalMatches Number of items reported as matching the selection
         */
        public BrowseResult(String selectionResult, int selectionCount, int inTotalMatches)
        {
            result = selectionResult; numberReturned = selectionCount; totalMatches = inTotalMatches;
        }

        public int getNumberReturned() { return numberReturned; }

        public String getResult() { return result; }

        public int getTotalMatches() {return totalMatches;}

        private final String result;
        private final int numberReturned;
        private final int totalMatches;
    }
    private class CountedName {
        int getCount() {
            return count;
        }
        /**
         * Starts at 1 because an entry is created on the first sighting of a folder.
         */
        CountedName(String n) {
            name = n;
            count = 1;
        }
        void increment() {
            count++;
        }
        String getName() { return name; }
        String name;
        int count;

    }

    private CursorHolder queryGenres(String selection, String[] selectionArgs, String sortOrder, int limit) {
        String[] projection = {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME,
        };

        return cache.query(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, sortOrder, limit);
    }

    private CursorHolder queryVideos(String selection, String[] selectionArgs, String sortOrder, int limit) {
        // Every column listFolders reads with getColumnIndexOrThrow must be in this projection,
        // otherwise the browse ends in an ActionError.
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.DESCRIPTION,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.MINI_THUMB_MAGIC,
                // field to retrieve for our own pathname system
                MediaStore.Video.Media.DATA,
        };

        return cache.query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, sortOrder, limit);
    }

    private static String mimeToExtension(String mimeType) {
        String x = "x";
        // Unknown types become ".x" and are logged; the result always begins with a dot. mimeType
        // must not be null, as equals is called on it.
        if (mimeType.equals("audio/mpeg"))
            x = "mp3";
        else if (mimeType.equals("audio/flac") || mimeType.equals("audio/x-flac"))
            x = "flac";
        else if (mimeType.equals("audio/mp4a-latm") || mimeType.equals("audio/aac"))
            x = "m4a";
        else if (mimeType.equals("audio/aac-adts"))
            x = "adts";
        else if (mimeType.equals("audio/wav") || mimeType.equals("audio/x-wav"))
            x = "wav";
        else if (mimeType.equals("audio/x-ms-wma"))
            x = "wma";
        else if (mimeType.equals("audio/mp4") || mimeType.equals("audio/alac"))
            x = "m4a";
        else if (mimeType.equals("application/ogg") || mimeType.equals("application/x-ogg"))
            x = "ogg";
        else if (mimeType.equals("audio/aiff") || mimeType.equals("audio/x-aiff"))
            x = "aif";
        else if (mimeType.equals("audio/x-dff"))
            x = "dff";
        else if (mimeType.equals("audio/x-dsf"))
            x = "dsf";
        else if (mimeType.equals("image/jpeg"))
            x = "jpg";
        else if (mimeType.equals("image/png"))
            x = "png";
        else if (mimeType.equals("image/gif"))
            x = "gif";
        else if (mimeType.equals("image/x-ms-bmp"))
            x = "bmp";
        else if (mimeType.equals("video/mp4"))
            x = "mp4";
        else if (mimeType.equals("video/x-ms-wmv"))
            x = "wmv";
        else if (mimeType.equals("video/ogg"))
            x = "ogv";
        else if (mimeType.equals("video/mp2p"))
            x = "m2p";
        else if (mimeType.equals("video/3gpp"))
            x = "3gp";
        if (x.equals("x"))
            Log.i("PrvContentDirectory", "mimeToExt: " + mimeType + " -> " + x);
        return "." + x;
    }

    public static final String MUSIC_TRACK_PREFIX = "Mu/Tr";

    /**
     * genre is passed straight through as selection arguments, so it must hold exactly one name
     * for the single placeholder. Returns 0 when no genre matches or the query yields no cursor.
     */
    private long getGenreId(String[] genre) {
        long id = 0;
        String[] projection = {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME,
        };
        String selection = MediaStore.Audio.Genres.NAME + "=?";
        // This lookup goes directly to the resolver rather than the cursor cache, so the cursor is
        // closed here.
        Cursor cursor = queryResolver(
                context,
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                genre,
                null
        );
        if (cursor != null) {
            if (cursor.moveToFirst())
                id =  cursor.getLong(cursor.getColumnIndexOrThrow("_ID"));
            cursor.close();
        }
        return id;
    }

    /**
     * Returns an empty string when the id matches no genre or no cursor is returned.
     */
    private String getGenreName(long id) {
        String name = "";
        String[] projection = {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME,
        };
        String selection = MediaStore.Audio.Genres._ID + "=?";
        Cursor cursor = queryResolver(
                context,
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                new String[]{ Long.toString(id) },
                null
        );
        if (cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
            cursor.close();
        }
        return name;
    }

    private BrowseResult listTracks(String path, long index, long requested, boolean withAlbumArt, String selection, String[] selectionArgs, String sortOrder, boolean byArtist, boolean moodShuffle, int limit, String baseUrl) {
        int selectionCount = 0;
        int total = 0;
        String result = "";

        CursorHolder cursorHolder = queryAudioTracks(selection, selectionArgs, sortOrder, limit);
        result = "";
        if (cursorHolder != null) {
            try {
                Cursor cursor = cursorHolder.getCursor();
                if (cursor != null) {
                    // The last track number is read but not used.
                    if (cursor.moveToLast())
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));

                    boolean ok = true;
                    ArrayList<Integer> shuffler = null;
                    if (moodShuffle) {
                        // Shuffling only when index is 0 keeps the order stored in the holder for
                        // later pages, so a nonzero index continues the order produced on the
                        // first page.
                        if (index==0) {
                            Log.d("PrvContentDirectory", "listTracks: randomising");
                            cursorHolder.shuffle();
                        }
                        shuffler = cursorHolder.getShuffleOrder();
                    }
                    int idx = (int)index;
                    if (moodShuffle || cursor.moveToPosition(idx)) {
                        if (moodShuffle)
                            ok = idx < shuffler.size() && cursor.moveToPosition(shuffler.get(idx));

                        if (ok && !cursor.isAfterLast()) {

                            selectionCount = 0;

                            String albumArtName = "none";

                            for (; ; ) {

                                long trackId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                                long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                                long artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                                String artistAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST));
                                int track = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
                                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                                int year = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));
                                String composer = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER));
                                String pathData = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                                String titleKey = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE_KEY));

                                String genres = getGenreNames(trackId);

                                long kBits = computeBitrate(size, duration);

                                TrackInfo trackInfo = TrackInfo.getTrackInfo(context, trackId, pathData, titleKey, mimeType, albumId);

                                String art = null;
                                if (withAlbumArt) {
                                    if (trackInfo != null) {
                                        albumArtName = trackInfo.getAlbumArtName();
                                    }
                                    if (albumArtName == null)
                                        albumArtName = "none";
                                    // Keeps only the part before the first dot, so "cover.jpg"
                                    // gives "cover".
                                    if (albumArtName.contains("."))
                                        albumArtName = albumArtName.substring(0, albumArtName.indexOf('.'));

                                    art = albumPath(baseUrl, albumId, albumArtName);
                                }

                                // Keeps the last three digits of the track number, so 2005 becomes
                                // 5.
                                if (byArtist)
                                    track = track % 1000;

                                if (path == null)
                                    path = "Mu/Al/" + albumId;

                                String trackPath = path + "/" + String.valueOf(trackId);

                                TrackItem item = new TrackItem(trackPath, title, album, track, year, genres, path);

                                // Artists.
                                if (artist != null && !artist.isEmpty()) {
                                    item.addContributor(new Contributor("dc:creator", artist));
                                    Contributor performer;
                                    if (byArtist)
                                        performer = new Contributor("upnp:artist", "Performer", artist);
                                    else
                                        performer = new Contributor("upnp:artist", artist);
                                    // The performer carries the artist's container id, Mu/Ar
                                    // followed by the artist id.
                                    performer.setId("Mu/Ar/" + artistId);
                                    Log.i("PrvContentDirectory", "adding artist " + artistId);
                                    item.addContributor(performer);
                                }
                                if (artistAlbum != null && !artistAlbum.isEmpty()) {
                                    item.addContributor(new Contributor("upnp:artist", "AlbumArtist", artistAlbum));
                                }
                                if (composer != null && !composer.isEmpty()) {
                                    item.addContributor(new Contributor("upnp:author", "Composer", composer));
                                }
                                // Album arts.
                                if (art != null && !art.isEmpty()) {
                                    // All three sizes share one base URI; the small and thumbnail
                                    // variants differ only by the sub query parameter.
                                    item.addAlbumArt(new AlbumArtUri(art, "JPEG_LRG"));
                                    item.addAlbumArt(new AlbumArtUri(art + "?sub=SM", "JPEG_SM"));
                                    item.addAlbumArt(new AlbumArtUri(art + "?sub=TN", "JPEG_TN"));
                                }

                                result += buildTrackItem(item, trackId, mimeType, size, duration, kBits, trackInfo, baseUrl);

                                selectionCount++;

                                // A requested count of 0 never equals the count after an
                                // increment, so the loop then runs to the last row.
                                if (requested == selectionCount)
                                    break;

                                if (moodShuffle) {
                                    idx++;
                                    if (idx >= shuffler.size() || !cursor.moveToPosition(shuffler.get(idx)) || cursor.isAfterLast())
                                        break;
                                } else {
                                    if (cursor.isLast())
                                        break;

                                    cursor.moveToNext();
                                }
                            }
                        }
                    }
                    // total is the full cursor row count, independent of index, requested or
                    // shuffling, while numberReturned stays the number of items built for this
                    // page.
                    total = cursor.getCount();
                }
            } catch(Exception e) {
                e.printStackTrace();
                // Any failure while reading rows, including a column missing from the projection,
                // surfaces as an ActionError; the finally block still releases the holder.
                throw new ActionError();
            } finally {
                cursorHolder.release();
            }
        }
        BrowseResult res = new BrowseResult(result, selectionCount, total);
        return res;
    }

    /**
     * Returns 0 when the query yields no cursor.
     */
    private int countAlbums() {
        String[] projection = {
                MediaStore.Audio.Albums._ID,
        };
        Cursor cursor = queryResolver(
                context,
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null
        );
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Returns 0 when the query yields no cursor.
     */
    private int countArtists() {
        String[] projection = {
                MediaStore.Audio.Artists._ID,
        };
        Cursor cursor = queryResolver(
                context,
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null
        );
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the index of the first ')' at or after start that lies outside double quotes, or -1
     * for null, empty or unmatched input. A quote preceded by a backslash does not toggle the
     * quoted state. For (a ")" b) with start 1 the result is 8.
     */
    private int findClosingParen(String s, int start) {
        int pos = -1;
        if (s != null && !s.isEmpty()) {
            boolean quoted = false;
            for (pos = start; pos < s.length(); pos++) {
                if (s.charAt(pos) == ')' && !quoted)
                    return pos;
                // start must be at least 1 whenever s has a double quote at start, since the
                // preceding character is read.
                if (s.charAt(pos) == '\"' && s.charAt(pos-1) != '\\')
                    quoted = !quoted;
            }
            pos = -1;
        }
        return pos;
    }

    /**
     * Returns -1 when no channel exists at that position.
     */
    private int getChannelIndex(int listId, int idx) {
        int channelId = -1;
        Channel channel = getChannel(listId, idx);
        if (channel != null) {
            channelId = channel.getChannelId();
        }
        return channelId;
    }

    /**
     * Returns null when the list is missing or idx is past its end; idx must not be negative.
     */
    private PlayListChannel getChannel(int listId, int idx) {
        PlayListChannel channel = null;
        CopyOnWriteArrayList<PlayListChannel> tracks = PlaylistManager.getInstance().getTracks(listId);
        if (tracks != null && idx < tracks.size())
            channel = tracks.get(idx);
        return channel;
    }

    /**
     * selectionArgs must hold at least one element. With "=?" in the selection, the name must
     * equal the argument exactly, case included. Otherwise the argument is taken as a pattern
     * wrapped by one character on each side, as wrapLikePattern produces, and matched
     * case-insensitively as a substring. "%Jazz%" matches "Acid jazz", and an argument of two
     * characters or fewer matches nothing.
     */
    private boolean matchesSelection(String name, String selection, String[] selectionArgs) {
        String arg = selectionArgs[0];
        if (selection.contains("=?"))
            return name.equals(arg);
        else {
            if (selectionArgs[0].length() > 2) {
                String pattern = selectionArgs[0].substring(1, selectionArgs[0].length() - 1);
                pattern = pattern.toLowerCase();
                name = name.toLowerCase();
                return name.contains(pattern);
            }
            return false;
        }
    }

    private String selectionOperator(String selection) {
        String operator = " LIKE ?";
        // Any '=' in the selection picks an exact match; everything else, "contains" included,
        // uses LIKE. wrapLikePattern keys on the same '=' test, so operator and argument stay in
        // step.
        if (selection.contains("="))
            operator = " =?";
        else if (selection.contains("contains"))
            operator = " LIKE ?";
        return operator;
    }

    private String wrapLikePattern(String selection, String select) {
        String pattern = select;
        // Without '=', "rock" becomes "%rock%" for a substring LIKE match.
        if (! selection.contains("="))
            pattern = "%" + pattern + "%";
        return pattern;
    }

    private void updateSystemId(MediaStoreEvent event) {
        cache.clearCursors();
        if (!event.isCacheOnly()) {
            Log.v("PrvContentDirectory", "updateSystemId: " + systemUpdateId);
            // SystemUpdateID is raised only for real media changes. Cache-only events still drop
            // cached cursors, so the next browse re-queries without announcing a content change.
            // The value is incremented before publishing, so the first event publishes 1.
            setPropertySystemUpdateID(systemUpdateId += 1L);
        } else {
            Log.v("PrvContentDirectory", "updateSystemId: " + systemUpdateId + ", only clearing cached cursors");
        }
    }

    private ListingResult listFolders(String parentPath, Cursor cursor, long index, long requested, String sub1, String sub2, String baseUrl) {
        String result = "";
        ArrayList<CountedName> folders1 = new ArrayList<>();
        ArrayList<CountedName> folders2 = new ArrayList<>();
        ArrayList<String> results = new ArrayList<>();
        String s1 = (sub1 == null) ? "" : sub1;
        String s2 = (sub2 == null) ? "" : sub2;
        Boolean level1 = false;
        Boolean level2 = false;
        Boolean level3 = false;
        if (s1.isEmpty())
            level1 = true;
        else if (s2.isEmpty())
            level2 = true;
        else
            level3 = true;
        // index selects the first cursor row to scan, not the first output entry; containers and
        // items are assembled only after the scan.
        if (cursor.moveToPosition((int)index) && ! cursor.isAfterLast()) {

            for(; ;) {

                long trackId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String desc = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DESCRIPTION));
                String dataPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                String resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));

                String art = videoPath(baseUrl, trackId, mimeToExtension(mimeType));
                String thumb = thumbnailPath(baseUrl, trackId);

                // parentPath only defaults to "Mo" once a row is read; with no rows no containers
                // or items are built, so a null parent is never joined into a path.
                if (parentPath == null)
                    parentPath = "Mo";

                String moviePath = parentPath + "/" + String.valueOf(trackId);

                StringTokenizer tokenizer = new StringTokenizer(dataPath, "/");
                String token = null;
                boolean match1 = false;
                boolean match2 = false;
                boolean done = false;
                boolean found = false;
                // Walks the path components looking for a "Movies" directory. Level 1 lists what
                // sits directly under it, level 2 what sits under the sub1 folder, level 3 only
                // files directly inside sub1/sub2. For /sdcard/Movies/Action/x.mp4 and
                // /sdcard/Movies/Action/Sub/y.mp4 at level 1, a single container "Action" with
                // count 2 results.
                while(tokenizer.hasMoreTokens()) {
                    token = tokenizer.nextToken();
                    if (done) {
                        if (level3) {
                            // At level 3, a file nested deeper than sub1/sub2 is logged and left
                            // out of the listing.
                            if (tokenizer.hasMoreTokens())
                                Log.i("PrvContentDirectory", "Error: too many directories in this video path: " + dataPath);
                            else {
                                // file
                                results.add(buildItem(moviePath, title, artist, album, thumb, desc, parentPath, art, mimeType, size, duration, resolution, s1, s2));
                            }
                        }
                        break;
                    }
                    else if (match2) {
                        if (level2) {
                            if (tokenizer.hasMoreTokens()) {
                                // directory
                                found = false;
                                Iterator<CountedName> it = folders2.iterator();
                                while (it.hasNext()) {
                                    CountedName countedName = it.next();
                                    if (countedName.getName().equals(token)) {
                                        found = true;
                                        countedName.increment();
                                        break;
                                    }
                                }
                                if (! found)
                                    folders2.add(new CountedName(token));
                            }
                            else {
                                results.add(buildItem(moviePath, title, artist, album, thumb, desc, parentPath, art, mimeType, size, duration, resolution, s1, ""));
                            }
                        }
                        // A sub2 mismatch leaves done false, so files in other folders are not
                        // listed at level 3.
                        if (token.equals(sub2) && level3)
                            done = true;
                        match2 = false;
                    }
                    else if (match1) {
                        if (level1) {
                            if (tokenizer.hasMoreTokens()) {
                                // directory
                                found = false;
                                Iterator<CountedName> it = folders1.iterator();
                                while (it.hasNext()) {
                                    CountedName countedName = it.next();
                                    if (countedName.getName().equals(token)) {
                                        found = true;
                                        countedName.increment();
                                        break;
                                    }
                                }
                                if (! found)
                                    folders1.add(new CountedName(token));
                            }
                            else {
                                results.add(buildItem(moviePath, title, artist, album, thumb, desc, parentPath, art, mimeType, size, duration, resolution, "", ""));
                            }
                        }
                        // Only the component right after "Movies" is compared with sub1; match1 is
                        // cleared after one token, so a deeper folder with the same name does not
                        // match.
                        if (token.equals(sub1) && (level2 || level3))
                            match2 = true;
                        match1 = false;
                    }
                    else if (token.equals("Movies"))
                        match1 = true;
                }

                // Unlike listTracks, a requested count of 0 stops after the single row at index.
                // Any other value scans every remaining row, so folder counts cover all later
                // videos.
                if (0 == requested)
                    break;
                if (cursor.isLast())
                    break;
                cursor.moveToNext();
            }
        }
        int total = 0;
        // folders2 fills only at level 2 and folders1 only at level 1, so at most one of these
        // loops emits containers. Containers come before items in the result, and each entry adds
        // one to total.
        if (folders2.size() > 0) {
            for(CountedName countedName : folders2) {
                // Each container's count is the number of videos found anywhere beneath that
                // folder.
                result += buildContainer(parentPath + "/" + countedName.getName(), parentPath, countedName.getName(), countedName.getCount());
                total++;
            }
        }
        if (folders1.size() > 0) {
            for(CountedName countedName : folders1) {
                result += buildContainer(parentPath + "/" + countedName.getName(), parentPath, countedName.getName(), countedName.getCount());
                total++;
            }
        }
        if (results.size() > 0) {
            for (String item : results) {
                result += item;
                total++;
            }
        }
        return new ListingResult(result, total);
    }

    private BrowseResult listMovies(String path, long index, long requested, String selection, String[] selectedArgs, String sortOrder, String collection, String series, int limit, String baseUrl) {
        Log.v("PrvContentDirectory", "listMovies: collection:" + collection + " series:" + series);

        int total = 0;
        int selectionCount = 0;
        String result = "";

        CursorHolder cursorHolder = queryVideos(selection, selectedArgs, sortOrder, limit);
        result = "";
        if (cursorHolder != null) {
            try {
                Cursor cursor = cursorHolder.getCursor();
                if (cursor != null) {
                    ListingResult r = listFolders(path, cursor, index, requested, collection, series, baseUrl);
                    // The entry count serves both as the number returned and as the total, since
                    // listFolders builds the whole listing in one pass.
                    selectionCount += r.getCount();
                    result += r.getName();
                    total = r.getCount();
                }
            } catch(Exception e) {
                e.printStackTrace();
                throw new ActionError();
            } finally {
                cursorHolder.release();
            }
        }
        BrowseResult res = new BrowseResult(result, selectionCount, total);
        return res;
    }

}
