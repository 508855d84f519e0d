package com.torlemex.musicbox.providers;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;
import com.torlemex.musicbox.FileManager.UpdateNotifier;
import com.torlemex.musicbox.MediaView.AlbumItem;
import com.torlemex.musicbox.MediaView.ArtistItem;
import com.torlemex.musicbox.MediaView.ImageItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.database.TrackInfo;
import com.torlemex.musicbox.playlist.PlaylistManager;
import com.torlemex.musicbox.utils.TimeUtils;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

/**
 * Serves the UPnP ContentDirectory:1 service. Object ids are slash-separated paths, where each
 * child id is its parent id plus "/" plus a numeric id.
 */
public class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1 implements
        Observer, MediaListener {

    private static final String LOG_TAG = "PrvContentDirectory";

    /**
     * Declares the DIDL-Lite namespaces; DIDL_END closes the element this opens.
     */
    private final static String DIDL_HEADER =
            "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
            + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
            + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" "
            + "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" "
            + "xmlns:torlemex=\"urn:schemas-torlemex-com:metadata-1-0/\">";
    private final static String DIDL_END = "</DIDL-Lite>";

    // Content directory object ids
    private final static String ROOT_ID = "0";
    private final static String MUSIC_ID = "Mu";
    private final static String MONTH_PREFIX = "Mo";
    private static final String IMAGE_ID = "Im";
    public static final String ALBUMS_ID = "Mu/Al";
    private static final String ARTISTS_CONTAINER_ID = "Mu/Ar";
    public static final String MUSIC_TRACK_PREFIX = "Mu/Tr";
    private static final String GENRES_ID = "Mu/Gr";

    public static final String PLAYLISTS_ID = "Mu/Pl";

    private final static int KIND_ROOT = 0;
    private static final int DEFAULT_LEVEL = 1;
    private final static int KIND_ARTISTS = 2;
    private final static int GENRE_TYPE = 3;
    private final static int KIND_GENRES = 4;
    private final static int IMAGE_TYPE = 5;

    /**
     * Probed once when the class loads. The codec list is not rechecked later.
     */
    private static final boolean hasLegacyStorage = checkLegacyStorage();

    final class IndexedName {
        private final String name;
        private final int    index;

        public IndexedName(String newName, int newIndex) {
            name = newName;
            index = newIndex;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }
    }

    final class BrowseResult {
        private final String result;
        private final int    numberReturned;
        private final int    totalMatches;

        public BrowseResult(String newResult, int newNumberReturned, int newTotalMatches) {
            result = newResult;
            numberReturned = newNumberReturned;
            totalMatches = newTotalMatches;
        }

        public String getResult() {
            return result;
        }

        public int getNumberReturned() {
            return numberReturned;
        }

        public int getTotalMatches() {
            return totalMatches;
        }
    }

    private static BookmarkManager bookmarks;
    private DvDevice device;
    private Context context;
    private UpdateNotifier fileManager;

    private BrowseWorker cache;

    private MoodPlaylistCache cacheObserver;

    private int limit = 3;
    private int musicPageSize = 4;

    private long systemUpdateId = 0;

    public ContentDirectoryProvider(DvDevice device) {
        super(device);
        Log.i(LOG_TAG, "Creating ContentDirectory");
        this.device = device;

        // Properties and actions are enabled before their initial values are set.
        enablePropertyTransferIDs();
        enablePropertySystemUpdateID();
        enablePropertyContainerUpdateIDs();

        enableActionGetSearchCapabilities();
        enableActionGetSortCapabilities();
        enableActionGetSystemUpdateID();

        enableActionBrowse();
        enableActionSearch();

        enableActionCreateObject();
        enableActionDestroyObject();
        enableActionDeleteResource();

        setPropertyTransferIDs("");
        setPropertySystemUpdateID(systemUpdateId);
        setPropertyContainerUpdateIDs("");

        context = MusicBoxApplication.getAppContext();
        // bookmarks is static, so each new provider replaces the shared manager.
        bookmarks = new BookmarkManager(context);

        fileManager = UpdateNotifier.create();
        // This provider is registered as an observer of the update notifier.
        fileManager.addObserver(this);

        cache = new BrowseWorker();

        cacheObserver = new MoodPlaylistCache();

    }

    /**
     * Accepts Mu/Pl/<playlist>/<track id> or Mu/Pl/<playlist>#<position>. The first six characters
     * are skipped unchecked, so the id must start with that six-character prefix. On any parse or
     * lookup failure nothing is removed and nothing is reported.
     */
    private void deletePlaylistItem(String itemId) { // Typically Mu/Pl/2/5

        Log.i(LOG_TAG, "delPlaylistItem: " + itemId);

        int playlistId = -1;
        int id = -1;

        PlaylistManager playlistManager = PlaylistManager.getInstance();

        String[] info;

        if(itemId.length()>5) {

            int firstSlash = itemId.indexOf('/', 6);
            int hashIndex = itemId.indexOf('#', 6);

            info = itemId.substring(6).split("/"); // Mu/Pl/2/5

            if(info.length == 2) {

                try {
                    playlistId = Integer.parseInt(info[0]);
                    id = Integer.parseInt(info[1]);
                }
                catch(Exception e) {
                    Log.i(LOG_TAG, "invalid itemId");
                }

            } else {

                // The '#' form is tried only when the '/' form doesn't split into exactly two
                // parts.
                info = itemId.substring(6).split("#");

                if(info.length == 2) { // Mu/Pl/2#5 format - position

                    try {
                        playlistId = Integer.parseInt(info[0]);
                        id = Integer.parseInt(info[1]);
                        Log.i(LOG_TAG, "delPlaylistItem: index " + id);

                        // A position is turned into the track's id, because removeTrack takes an
                        // id. A position past the end or a null track leaves id at -1, and a
                        // negative position throws and is caught below.
                        CopyOnWriteArrayList<PlayListChannel> tracks = playlistManager.getTracks(playlistId);
                        if(tracks != null && id < tracks.size()) {

                            PlayListChannel track = tracks.get(id);

                            if(track != null) {
                                id = track.getId();
                            }
                            else
                                id = -1;
                        }
                        else
                            id = -1;

                    } catch (Exception e) {
                        Log.i(LOG_TAG, "invalid itemId");
                        id = -1;
                    }
                }
            }
        }

        // -1 means not parsed, and both values must be set before removing.
        if((playlistId < 0) || (id < 0))
            return;

        Log.i(LOG_TAG, "delPlaylistItem: " + playlistId + " id " + id);

        playlistManager.removeTrack(playlistId, id);
    }

    /**
     * Removes one backslash before each character: a\"b becomes a"b and a\\b becomes a\b. A
     * trailing lone backslash is dropped, and null returns null.
     */
    private String unescape(String s) {
        if (s == null) {
            return null;
        }
        if (!s.contains("\\")) {
            return s; // no need to search for unescape if there's no '\'
        }
        StringBuffer sb = new StringBuffer();
        boolean lastEscaped = false;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (!lastEscaped && c == '\\') {
                lastEscaped = true;
                continue;
            }
            lastEscaped = false;
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * True only when s ends with a double quote not directly after a backslash. So "abc" is true
     * and "abc\" is false. Only that one preceding character is checked.
     */
    private boolean isQuoted(String s) {

        if (s.endsWith("\\\"")) {
            return false;
        }

        if (s.endsWith("\"")) {
            return true;
        }

        return false;
    }

    /**
     * Returns the name between the last '/' and its first '.', e.g. /sdcard/art/cover.v2.jpg gives
     * "cover". Returns "none" for null, for no '/', for a '/' only at index 0, and for a trailing
     * '/'.
     */
    private String getBaseFileName(String filepath) {

        if (filepath == null)
            return "none";

        int index = filepath.lastIndexOf('/');
        if (index > 0 && index + 1 < filepath.length()) {

            String ret = filepath.substring(index + 1);

            if (ret.contains(".")) {
                ret = ret.substring(0, ret.indexOf('.'));
            }

            return ret;
        }
        return "none";
    }

    // Static utility methods
    private static String buildPhotoItem(String id, String parentId,
                                         String artUri, int size,
                                         int restricted, String date)
    {

        ArtistItem artistItem =
                new ArtistItem(id, parentId, artUri, size, restricted, date);

        if (artUri != null && !artUri.isEmpty()) {
            artistItem.addEntry(new AlbumArtUri(artUri, "JPEG_LRG"));
        }

        return artistContainerXml(artistItem);
    }

    // True if the device has an MP3 encoder
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static boolean checkLegacyStorage()
    {
        int count = MediaCodecList.getCodecCount();


        for (int i = 0; i < count; i++)
        {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) continue;

            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++)
            {
                if (types[j].equalsIgnoreCase("audio/mpeg"))
                {
                    return true;
                }
            }
        }

        return false;
    }

    // Static utility methods
    private static String buildAlbumItem(String id, String name, String artist,
                                         String artUri, int count, String parentId)
    {

        AlbumItem albumItem =
                new AlbumItem(id, name, null, null, count, parentId);

        // Only null is skipped, so an empty artist is still added.
        if (artist != null) {
            albumItem.addProperty(new Contributor("upnp:artist", artist));
        }

        // All three entries share one base URI, with ?sub=SM and ?sub=TN selecting the smaller
        // renditions.
        if (artUri != null && !artUri.isEmpty()) {

            albumItem.addEntry(new AlbumArtUri(artUri, "JPEG_LRG"));
            albumItem.addEntry(new AlbumArtUri(artUri + "?sub=SM", "JPEG_SM"));
            albumItem.addEntry(new AlbumArtUri(artUri + "?sub=TN", "JPEG_TN"));

        }

        return albumContainerXml(albumItem);
    }

    /**
     * Returns the index of the last '(' outside double quotes, scanning from the end. A quote
     * preceded by a backslash does not toggle quoting. For a(b "x(" the quoted '(' is skipped and
     * 1 is returned. Returns -1 for null, empty or no match.
     */
    private int indexOfOpenParen(String s) {
        if (s == null || s.isEmpty()) return -1;

        boolean quoted = false;
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (c == '(' && !quoted) return i;
            if (c == '\"' && (i == 0 || s.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            }
        }
        return -1;
    }

    private static String buildTrackItem(TrackItem trackItem, Long id, String codec,
                                         long size, long duration, long bitrate,
                                         TrackInfo trackInfo, String parentId)
    {

        int chan;
        int rate;
        int bitsPerSample;

        // mimeType keeps the MediaStore type, which picks the URL extension. codec may be replaced
        // by the TrackInfo codec, which picks the DLNA profile below.
        String mimeType = codec;

        // Without TrackInfo the original resource is described as 2 channels, 44100 Hz, 16 bit.
        if (trackInfo != null) {
            chan = trackInfo.getNumChannels();
            rate = trackInfo.getSampleRate();
            bitsPerSample = trackInfo.getBitsPerSample();
            codec = trackInfo.getCodec();
        }
        else {
            chan = 2;
            rate = 44100;
            bitsPerSample = 16;
        }

        String uri = trackPath(parentId, id, mimeToExtension(mimeType));
        String protocolInfo;

        if(codec.equals("audio/mpeg")) {

            protocolInfo = "DLNA.ORG_PN=MP3";

        } else if(codec.equals("audio/aac-adts")) {

            protocolInfo = "DLNA.ORG_PN=AAC_ADTS";
            mimeType = "audio/vnd.dlna.adts";

            // The _320 variant applies at or below 320000 bit/s. For example, an estimated 256000
            // gives AAC_ADTS_320.
            if (bitrate <= 320000)
                protocolInfo += "_320";

        } else if(codec.equals("audio/mp4a-latm")) {

            protocolInfo = "DLNA.ORG_PN=AAC_ISO";
            mimeType = "audio/mp4";

            if (bitrate <= 320000)
                protocolInfo += "_320";

        } else if(codec.equals("audio/alac")) {

            protocolInfo = "*";
            mimeType = "audio/x-m4a";

        } else {

            protocolInfo = "*";
        }

        // OP/CI/FLAGS are appended only when a DLNA profile was chosen, so unknown codecs stay a
        // bare "*". CI=0 marks this as the original, unlike the CI=1 transcoded variants.
        if(!protocolInfo.equals("*"))
            protocolInfo += ";DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000";

        MediaResource original = new MediaResource(uri,
                "http-get:*:" + mimeType + ":" + protocolInfo,
                size,
                duration,
                bitrate,
                chan,
                rate,
                bitsPerSample,
                null);
        trackItem.addResource(original);

        // Transcoded variants of the track
        if(TimeUtils.isTranscodingEnabled()) {

            // Transcoded streams only use 44100 or 48000 Hz. 48000, 96000 and 192000 fold to
            // 48000, and every other rate (88200, 22050, ...) folds to 44100. The folded rate also
            // feeds the MP3 and LPCM entries below.
            rate = (rate == 48000 || rate == 96000 || rate == 192000) ? 48000 : 44100;

            uri = encodedTrackPath(parentId, id, "flac");

            // Transcoded sizes aren't known ahead, so size is 0.
            MediaResource flac = new MediaResource(uri,
                    "http-get:*:" + "audio/flac" + ":" +
                            "DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000",
                    0,
                    duration,
                    500000,
                    chan,
                    rate,
                    16,
                    null);
            trackItem.addResource(flac);

            // MP3 is offered only when an MP3 encoder was found at class load.
            if (hasLegacyStorage) {
                uri = encodedTrackPath(parentId, id, "mp3");

                MediaResource mp3 = new MediaResource(uri,
                        "http-get:*:" + "audio/mpeg" + ":DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000",
                        0,
                        duration,
                        256000,
                        chan,
                        rate,
                        16,
                        null);
                trackItem.addResource(mp3);
            }

            // The L16 type carries the folded rate and channel count, e.g.
            // audio/L16;rate=44100;channels=2.
            protocolInfo = "http-get:*:audio/L16;rate=" + rate + ";channels=" + chan +
                    ":DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000";

            uri = encodedTrackPath(parentId, id, "lpcm");

            // Bitrate is rate * chan * 8, e.g. 44100 * 2 * 8 = 705600.
            MediaResource lpcm = new MediaResource(uri,
                    protocolInfo,
                    0,
                    duration,
                    rate * chan * 8,
                    chan,
                    rate,
                    16,
                    null);
            trackItem.addResource(lpcm);
        }

        return musicTrackItemXml(trackItem);
    }

    /**
     * Pages album rows for an album artist query. Child ids are query + "/" + albumId, e.g.
     * Mu/Al/42 when query is null. totalMatches is the full cursor count, whatever offset and
     * count are.
     */
    private BrowseResult listAlbumArtistAlbums(String query, long offset, long count,
                                               String search, String[] args, String path, int kind,
                                               String parentId) {

        String result = "";

        int numReturned = 0;
        int totalMatches = 0;

        if (query == null) {
            query = ALBUMS_ID;
        }

        CursorHolder c = queryAlbumArtistRows(search, args, path, kind);

        if (c != null) {

            try {

                Cursor x = c.getCursor();

                if (x != null) {

                    // An offset past the end returns no items but still reports totalMatches.
                    if (x.moveToPosition((int) offset) && !x.isAfterLast()) {

                        while (true) {
                            long albumId = x.getLong(x.getColumnIndexOrThrow("album_id"));
                            String artistName = x.getString(x.getColumnIndexOrThrow("album_artist"));
                            Cursor c2 = queryAlbums("_id=" + albumId, null, null);

                            if (c2 != null) {
                                try {
                                    if (c2.moveToFirst()) {
                                        String albumName = c2.getString(c2.getColumnIndexOrThrow("album"));
                                        int songColumn = c2.getColumnIndex("numsongs");

                                        int count2 = 0;

                                        if (songColumn != -1) {
                                            String songCount = c2.getString(songColumn);
                                            if (songCount != null) {
                                                // A non-numeric numsongs throws here and ends the
                                                // browse with ActionError.
                                                count2 = Integer.valueOf(songCount);
                                            }
                                        }

                                        String art_uri = albumPath(parentId, albumId,
                                                getBaseFileName(c2.getString(c2.getColumnIndexOrThrow("album_art"))));

                                        result = result.concat(buildAlbumItem(
                                                query + "/" + albumId,
                                                albumName,
                                                artistName,
                                                art_uri,
                                                count2,
                                                query));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    throw new ActionError();
                                } finally {
                                    c2.close();
                                }
                            }
                            // This counts cursor rows, including rows whose album lookup found
                            // nothing.
                            numReturned++;

                            // The check comes after the increment, so a count of 0 never matches.
                            // The loop then runs to the last row and returns everything from
                            // offset.
                            if (numReturned == count || x.isLast()) {
                                break;
                            }
                            x.moveToNext();
                        }
                    }

                    totalMatches = x.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including ActionError from the inner block, is rethrown as a new
                // ActionError.
                throw new ActionError();
            } finally {
                Log.d(LOG_TAG, "listAlbumArtistAlbums: Releasing lock " + c.lockId);
                // The holder is released on every path, including errors.
                c.release();
            }
        }

        return new BrowseResult(result, numReturned, totalMatches);
    }

    // Static utility methods
    private static String buildImageItem(ImageItem imageItem, String id,
                                         String codec, long size,
                                         long height, long width)
    {

        String protocolInfo;
        String resolution;
        String imageType;

        // Both dimensions must exceed a threshold. So 1200x700 is MED, because height 700 is not
        // above 768.
        if (width > 1024 && height > 768) {

            imageType = "LRG";
        }
        else if (width > 640 && height > 480) {

            imageType = "MED";
        }
        else if (width > 160 && height > 120) {

            imageType = "SM";
        }
        else {

            imageType = "TN";
        }

        protocolInfo = "http-get:*:" + codec + ":";

        if ("image/jpeg".equals(codec)) {
            protocolInfo += "DLNA.ORG_PN=JPEG_" + imageType + ";DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA_FLAGS=0D00000000000000";
        }
        else if ("image/png".equals(codec)) {

            protocolInfo += "DLNA.ORG_PN=PNG_" + imageType + ";DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA_FLAGS=0D00000000000000";
        }
        else if ("image/gif".equals(codec)) {

            // GIF has no size-specific profile.
            protocolInfo += "DLNA.ORG_PN=GIF;DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA_FLAGS=0D00000000000000";
        }
        else {

            protocolInfo += "*";
        }

        resolution = height + "x" + width;

        MediaResource original = new MediaResource(id,
                protocolInfo,
                size,
                0,
                0,
                0, 0, 0,
                resolution);
        imageItem.addResource(original);

        // Each scaled JPEG is offered only when the original exceeds its target, so no variant is
        // larger than the source. A 4000x3000 image gets MED, SM and TN, while 800x600 gets only
        // SM and TN.
        if (width > 1024 && height > 768) {

            String profile = "JPEG_MED";

            resolution = scaledResolution(height, width, 1024, 768);

            protocolInfo = "http-get:*:" + "image/jpeg";
            protocolInfo += ":DLNA.ORG_PN=" + profile + ";DLNA.ORG_OP=00;DLNA.ORG_CI=1;DLNA_FLAGS=0D00000000000000";

            MediaResource med = new MediaResource(id + "?sub=MED",
                    protocolInfo,
                    0,
                    0,
                    0,
                    0, 0, 0,
                    resolution);

            imageItem.addResource(med);
        }

        if (width > 640 && height > 480) {

            String profile = "JPEG_SM";

            resolution = scaledResolution(height, width, 640, 480);

            protocolInfo = "http-get:*:" + "image/jpeg";
            protocolInfo += ":DLNA.ORG_PN=" + profile + ";DLNA.ORG_OP=00;DLNA.ORG_CI=1;DLNA_FLAGS=0D00000000000000";

            MediaResource sm = new MediaResource(id + "?sub=SM",
                    protocolInfo,
                    0,
                    0,
                    0,
                    0, 0, 0,
                    resolution);

            imageItem.addResource(sm);
        }

        if (width > 160 && height > 120) {

            String profile = "JPEG_TN";

            resolution = scaledResolution(height, width, 160, 120);

            protocolInfo = "http-get:*:" + "image/jpeg";
            protocolInfo += ":DLNA.ORG_PN=" + profile + ";DLNA.ORG_OP=00;DLNA.ORG_CI=1;DLNA_FLAGS=0D00000000000000";

            MediaResource tn = new MediaResource(id + "?sub=TN",
                    protocolInfo,
                    0,
                    0,
                    0,
                    0, 0, 0,
                    resolution);

            imageItem.addResource(tn);

            // The SM art entry comes only with a TN resource, but the TN entry below is added for
            // every image.
            imageItem.addEntry(new AlbumArtUri(id + "?sub=SM", "JPEG_SM"));
        }

        imageItem.addEntry(new AlbumArtUri(id + "?sub=TN", "JPEG_TN"));

        return photoItemXml(imageItem);
    }

    private BrowseResult listAlbumTracks(String query, long offset, long count,
                                         long albumId, long artistId, String parentId) {

        String result = "";

        int numReturned = 0;
        int totalMatches = 0;

        long artId = artistId;

        if (query == null) {
            query = ALBUMS_ID + "/" + String.valueOf(albumId);
        }

        Cursor c;

        // artistId -1 lists every track on the album, and each row's own artist_id is then used
        // for the artist link. Rows are sorted by the track column.
        if (artistId == -1) {

            c = queryAudio("album_id=?",
                    new String[]{Long.toString(albumId)},
                    "track");
        }
        else {

            c = queryAudio("album_id=? AND artist_id=?",
                    new String[]{Long.toString(albumId), Long.toString(artistId)},
                    "track");
        }

        if (c != null) {

            if (c.moveToLast()) {

                c.getInt(c.getColumnIndexOrThrow("track"));
            }

            if (c.moveToPosition((int) offset) && !c.isAfterLast()) {

                // baseName is kept across rows. A row whose TrackInfo is null reuses the previous
                // row's art name, or "none" on the first row.
                String baseName = "none";

                while (true) {

                    long fileId = c.getLong(c.getColumnIndexOrThrow("_id"));
                    long fileSize = c.getLong(c.getColumnIndexOrThrow("_size"));
                    String codec = c.getString(c.getColumnIndexOrThrow("mime_type"));

                    String fileTitle =
                            c.getString(c.getColumnIndexOrThrow("title"));

                    String fileArtist =
                            c.getString(c.getColumnIndexOrThrow("artist"));

                    if(artistId<0) {
                        artId = c.getLong(c.getColumnIndexOrThrow("artist_id"));
                    }

                    String fileAlbumArtist =
                            c.getString(c.getColumnIndexOrThrow("album_artist"));

                    String fileAlbumName = c.getString(c.getColumnIndexOrThrow("album"));
                    int fileTrack = c.getInt(c.getColumnIndexOrThrow("track"));
                    long fileDuration = (long) c.getLong(c.getColumnIndexOrThrow("duration"));

                    int fileYear = c.getInt(c.getColumnIndexOrThrow("year"));
                    String fileComposer = c.getString(c.getColumnIndexOrThrow("composer"));
                    String path = c.getString(c.getColumnIndexOrThrow("_data"));
                    String titleKey = c.getString(c.getColumnIndexOrThrow("title_key"));

                    String genre = getGenreNames(fileId);

                    long bitrate = estimateBitrate(fileSize, fileDuration);

                    String items = query + "/" + String.valueOf(fileId);

                    TrackItem trackItem =
                            new TrackItem(items,
                                    fileTitle, // title
                                    fileAlbumName,
                                    fileTrack,
                                    fileYear,
                                    genre,
                                    query);

                    if (fileArtist != null && !fileArtist.isEmpty()) {
                        trackItem.addProperty(new Contributor("dc:creator", fileArtist));
                        Contributor contributor = new Contributor("upnp:artist", fileArtist);
                        contributor.setId(ARTISTS_CONTAINER_ID + "/" + String.valueOf(artId));
                        trackItem.addProperty(contributor);
                    }

                    // The album artist is added as a second upnp:artist with role AlbumArtist.
                    if (fileAlbumArtist != null && !fileAlbumArtist.isEmpty()) {

                        trackItem.addProperty(new Contributor("upnp:artist",
                                "AlbumArtist",
                                fileAlbumArtist));
                    }

                    if (fileComposer != null && !fileComposer.isEmpty()) {

                        trackItem.addProperty(new Contributor("upnp:author",
                                "Composer",
                                fileComposer));
                    }

                    TrackInfo trackInfo =
                            TrackInfo.getTrackInfo(context, fileId, path, titleKey, codec, albumId);

                    if (trackInfo != null) {

                        baseName = trackInfo.getAlbumArtName();
                    }

                    if (baseName == null) {
                        baseName = "none";
                    }

                    // Cut at the first '.', the same as getBaseFileName.
                    if (baseName.contains(".")) {
                        baseName = baseName.substring(0, baseName.indexOf('.'));
                    }

                    String art_uri = albumPath(parentId, albumId, baseName);

                    if (art_uri != null && !art_uri.isEmpty()) {

                        trackItem.addEntry(new AlbumArtUri(art_uri, "JPEG_LRG"));
                        trackItem.addEntry(new AlbumArtUri(art_uri + "?sub=SM", "JPEG_SM"));
                        trackItem.addEntry(new AlbumArtUri(art_uri + "?sub=TN", "JPEG_TN"));
                    }

                    result = result.concat(buildTrackItem(trackItem, fileId, codec, fileSize, fileDuration, bitrate, trackInfo, parentId));

                    numReturned++;
                    // As in listAlbumArtistAlbums, a count of 0 returns all rows from offset.
                    if (numReturned == count || c.isLast()) {
                        break;
                    }
                    c.moveToNext();
                }
            }
            totalMatches = c.getCount();
            c.close();
        }

        return new BrowseResult(result, numReturned, totalMatches);
    }
}
