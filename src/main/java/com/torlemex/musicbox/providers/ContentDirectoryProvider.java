package com.torlemex.musicbox.providers;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore;
import android.util.Log;
import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.FileManager.UpdateNotifier;
import com.torlemex.musicbox.MediaView.AlbumItem;
import com.torlemex.musicbox.MediaView.ArtistItem;
import com.torlemex.musicbox.MediaView.ImageItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.StandbyManager;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.DidlObject;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.UpnpMedia.PersonList;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.database.TrackInfo;
import com.torlemex.musicbox.player.events.PlayerEvent2;
import com.torlemex.musicbox.player.events.UpdateSystemIdEvent;
import com.torlemex.musicbox.playlist.PlaylistManager;
import com.torlemex.musicbox.settings.SettingsManager2;
import com.torlemex.musicbox.utils.NetUtils;
import com.torlemex.musicbox.utils.PathUtils;
import com.torlemex.musicbox.utils.TimeUtils;
import com.torlemex.musicbox.utils.XmlEscaper;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;
/**
 * Observes UpdateNotifier (registered in the constructor), and update() reacts only to system-id
 * events. Every public action entry point below runs on the invoking thread of the device stack
 * and builds its whole response before returning.
 */
public class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1 implements
        Observer, MediaListener {

    private static final String LOG_TAG = "PrvContentDirectory";

    /**
     * Opening DIDL-Lite element: it declares the default DIDL-Lite namespace and the dc, upnp,
     * dlna and torlemex prefixes that the item builders write. browse and search write the same
     * declarations inline.
     */
    private final static String DIDL_HEADER =
            "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
            + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
            + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" "
            + "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" "
            + "xmlns:torlemex=\"urn:schemas-torlemex-com:metadata-1-0/\">";
    /**
     * Closing tag appended by trackDidl, photoDidl, videoDidl and playlistDidl after the single
     * item they wrap.
     */
    private final static String DIDL_END = "</DIDL-Lite>";

    // Content directory object ids
    private final static String ROOT_ID = "0";
    /**
     * Top music container. browse matches it exactly to browseMusic, which lists its four fixed
     * children, and browseRoot shows it as "Music".
     */
    private final static String MUSIC_ID = "Mu";
    /**
     * Root of the video tree. browseRoot and browsePictures list it as the video container, browse
     * routes every id starting with it to listMovies, and deleteItem strips it plus one slash to
     * read folder names or a video id.
     */
    private final static String MONTH_PREFIX = "Mo";
    /**
     * Root of the picture tree. Below it, ids take the form Im/<year>/<month>/<day>/<id>,
     * following the folders under Pictures, and listImages and buildPhotoEntries use it as the
     * default parent.
     */
    private static final String IMAGE_ID = "Im";
    /**
     * Parent of all album containers. Album ids are Mu/Al/<albumId> and track ids
     * Mu/Al/<albumId>/<trackId>. The constant is public, so ids built outside this class can use
     * the same prefix.
     */
    public static final String ALBUMS_ID = "Mu/Al";
    /**
     * Artist containers are Mu/Ar/<artistId>. Track contributors also carry this prefix as their
     * id, so a client can go from a track to its artist.
     */
    private static final String ARTISTS_CONTAINER_ID = "Mu/Ar";
    /**
     * Flat list of all tracks. browse uses it both for BrowseMetadata of a single track and for
     * listing every track sorted by title.
     */
    public static final String MUSIC_TRACK_PREFIX = "Mu/Tr";
    /**
     * Prefix of the genre tree: Mu/Gr/<genreId> and Mu/Gr/<genreId>/<albumId>.
     */
    private static final String GENRES_ID = "Mu/Gr";

    /**
     * Container of all playlists. Playlist ids are Mu/Pl/<playlistId> and entries
     * Mu/Pl/<playlistId>/<trackId>; addTrackToPlaylist cuts this prefix plus one slash off the
     * container id.
     */
    public static final String PLAYLISTS_ID = "Mu/Pl";

    private final static int KIND_ROOT = 0;
    private static final int DEFAULT_LEVEL = 1;
    private final static int KIND_ARTISTS = 2;
    private final static int GENRE_TYPE = 3;
    /**
     * Passed to deleteMedia as its genre type. It has the same value as TYPE_GENRE, so deleteMedia
     * reads the genre id from the last selection argument.
     */
    private static final int KIND_GENRES = 3;
    private final static int IMAGE_TYPE = 5;

    /**
     * Evaluated once when the class loads. buildTrackItem offers an MP3 transcoded resource only
     * when checkLegacyStorage found an encoder for audio/mpeg.
     */
    private static final boolean hasLegacyStorage = checkLegacyStorage();

    /**
     * Return value of parseQuotedString. It holds the joined quoted value, or null when the word
     * did not open a quote, and the index of the first word after that value.
     */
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

    /**
     * Result of one listing: a DIDL fragment without the DIDL-Lite wrapper, the number of objects
     * it holds, and the total number of matches the client uses for paging.
     */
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

    /**
     * Static because the static bookmarkXml reads it. The constructor assigns it, so each new
     * provider replaces the instance used by every caller.
     */
    private static BookmarkManager bookmarks;
    private DvDevice device;
    private Context context;
    private UpdateNotifier fileManager;

    /**
     * Shared cursor cache for every cachedQuery call; dispose() closes it, which stops its aging
     * task.
     */
    private BrowseWorker cache;

    /**
     * Per-client shuffled track lists that listMoodTracks pages through.
     */
    private MoodPlaylistCache cacheObserver;

    /**
     * Child count reported for the root container in BrowseMetadata, and the number of iterations
     * browsePictures allows.
     */
    private int limit = 3;
    /**
     * Number of Music children (Albums, Artists, Playlists, Tracks). browseMusic caps its loop and
     * its totalMatches at this value, and browseRoot and browsePictures report it as the Music
     * child count.
     */
    private int musicPageSize = 4;

    /**
     * Value published through the evented SystemUpdateID property. updateSystemId raises it by one
     * for each update event that is not cache-only.
     */
    private long systemUpdateId = 0;

    /**
     * Enables the three evented properties and the eight actions that this class overrides, gives
     * the properties their initial values, then wires up the bookmark store, the update notifier,
     * the cursor cache and the mood cache.
     */
    public ContentDirectoryProvider(DvDevice device) {
        super(device);
        Log.i(LOG_TAG, "Creating ContentDirectory");
        this.device = device;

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

        // TransferIDs and ContainerUpdateIDs stay empty for the provider's lifetime. Only
        // SystemUpdateID changes later, in updateSystemId.
        setPropertyTransferIDs("");
        setPropertySystemUpdateID(systemUpdateId);
        setPropertyContainerUpdateIDs("");

        context = MusicBoxApplication.getAppContext();
        // Assigns the static store that bookmarkXml also reads.
        bookmarks = new BookmarkManager(context);

        fileManager = UpdateNotifier.create();
        // From here on, update() receives UpdateNotifier events, which can empty the cursor cache
        // created on the next line. dispose() removes the observer again.
        fileManager.addObserver(this);

        // The BrowseWorker constructor schedules its aging task at once, on its own single-thread
        // scheduler.
        cache = new BrowseWorker();

        // MoodPlaylistCache creates its Handler during construction, so the timer task runs on the
        // looper of the thread that builds this provider.
        cacheObserver = new MoodPlaylistCache();

    }

    /**
     * Accepts two forms after the "Mu/Pl/" prefix. In "2/5", 5 is a track id. In "2#5", 5 is a
     * zero-based position that is turned into a track id through PlaylistManager. Any parse
     * failure or out-of-range position leaves an id at -1, and the method then returns without
     * removing anything.
     */
    private void deletePlaylistItem(String itemId) { // Typically Mu/Pl/2/5

        Log.i(LOG_TAG, "delPlaylistItem: " + itemId);

        int playlistId = -1;
        int id = -1;

        PlaylistManager playlistManager = PlaylistManager.getInstance();

        String[] info;

        // Ids of five characters or fewer, such as "Mu/Pl" itself, carry no playlist and fall
        // through to the early return with both ids at -1.
        if(itemId.length()>5) {

            int firstSlash = itemId.indexOf('/', 6);
            int hashIndex = itemId.indexOf('#', 6);

            // substring(6) drops "Mu/Pl/". For example, "Mu/Pl/2/5" gives ["2", "5"], which is
            // playlist 2 and track id 5.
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

                // No second slash: the position form is tried. "Mu/Pl/2#5" splits into ["2", "5"],
                // meaning the sixth entry of playlist 2.
                info = itemId.substring(6).split("#");

                if(info.length == 2) { // Mu/Pl/2#5 format - position

                    try {
                        playlistId = Integer.parseInt(info[0]);
                        id = Integer.parseInt(info[1]);
                        Log.i(LOG_TAG, "delPlaylistItem: index " + id);

                        CopyOnWriteArrayList<PlayListChannel> tracks = playlistManager.getTracks(playlistId);
                        // A position past the end gives -1. A negative position makes get throw,
                        // and the catch below also turns that into -1.
                        if(tracks != null && id < tracks.size()) {

                            PlayListChannel track = tracks.get(id);

                            if(track != null) {
                                // Positions are turned into the track's own id, because
                                // removeTrack takes ids, not indexes.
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

        if((playlistId < 0) || (id < 0))
            return;

        Log.i(LOG_TAG, "delPlaylistItem: " + playlistId + " id " + id);

        playlistManager.removeTrack(playlistId, id);
    }

    /**
     * Drops each backslash and keeps the following character literally. For example, a\"b becomes
     * a"b and a\\b becomes a\b. A trailing lone backslash is dropped.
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
     * True when the word ends in a quote that is not itself escaped. `rock"` gives true and
     * `rock\"` gives false. parseQuotedString uses it to find the last word of a quoted value.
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
     * Returns the last path segment cut at its first dot. "/sdcard/art/cover.front.jpg" gives
     * "cover". null, a path with no slash or only a leading slash, and a path ending in a slash
     * all give "none", which later becomes none.jpg in art URLs.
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

    /**
     * URL of a track's original file, e.g. "http://host:port/ext/orig/audio/42.mp3".
     */
    private static String trackPath(String address, long id, String extension) {
        // The extension comes from mimeToExtension and already starts with a dot, so no separator
        // is added here. Callers pass the server base address as address.
        return NetUtils.joinPath(address, "ext/orig/audio/" + id + extension);
    }

    /**
     * Logs the queries when the provider's log tag is enabled for debug.
     */
    private static boolean isDebug() {
        // Log.isLoggable reflects the tag's log level at the moment of the call. DBG below stores
        // the result once, when the class loads.
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    /**
     * Uncached query on the MediaStore albums table for id, album name, song count and art path.
     * The caller owns the cursor and must close it. listAlbumArtistAlbums reads "album",
     * "numsongs" and "album_art" from it by name.
     */
    private Cursor queryAlbums(String selection, String[] selectionArgs, String sortOrder) {
        final String[] projection = new String[]{
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                MediaStore.Audio.Albums.ALBUM_ART
        };
        return queryResolver(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * The root's children: Music, Videos and Pictures, paged like browseMusic.
     */
    private BrowseResult browseRoot(String parentId, long start, long req) {
        String didl = "";
        int returned = 0;
        // start picks the first child to emit and req 0 means no limit. For example, start 1 with
        // req 1 gives only Videos and returned 1, while totalMatches stays 3.
        for (int i = (int) start; i < 3 && (req == 0 || returned < req); i++) {
            switch (i) {
                case 0:
                    didl += buildContainer(MUSIC_ID, parentId, "Music", musicPageSize);
                    break;
                case 1:
                    // The Videos container uses the "Mo" id, so browsing it goes to listMovies;
                    // its child count is every video in MediaStore.
                    didl += buildContainer(MONTH_PREFIX, parentId, "Videos", countVideos());
                    break;
                default:
                    didl += buildContainer(IMAGE_ID, parentId, "Pictures", countImages());
                    break;
            }
            returned++;
        }
        return new BrowseResult(didl, returned, 3);
    }

    // Static utility methods
    private static String buildPhotoItem(String id, String parentId,
                                         String artUri, int size,
                                         int restricted, String date)
    {

        // Builds an artist container through artistContainerXml. listArtists passes the artist
        // name, album count and track count in the parentId, size and restricted positions, and a
        // non-empty art URL adds one large JPEG album art entry.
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
        // Walks every codec the platform lists and returns at the first encoder whose supported
        // types include audio/mpeg, compared without case. Decoders are skipped, so a device that
        // can only decode MP3 gives false.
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

        // The album name, song count and parent id go into the AlbumItem; albumContainerXml later
        // writes the count as childCount.
        AlbumItem albumItem =
                new AlbumItem(id, name, null, null, count, parentId);

        if (artist != null) {
            // The artist is written as a plain upnp:artist contributor with no role or id.
            albumItem.addProperty(new Contributor("upnp:artist", artist));
        }

        // One art URL is offered in three sizes: the plain URL as JPEG_LRG and the same URL with
        // ?sub=SM and ?sub=TN. albumArtXml also repeats the thumbnail as upnp:icon.
        if (artUri != null && !artUri.isEmpty()) {

            albumItem.addEntry(new AlbumArtUri(artUri, "JPEG_LRG"));
            albumItem.addEntry(new AlbumArtUri(artUri + "?sub=SM", "JPEG_SM"));
            albumItem.addEntry(new AlbumArtUri(artUri + "?sub=TN", "JPEG_TN"));

        }

        return albumContainerXml(albumItem);
    }

    /**
     * Scans from the end for the last '(' outside double quotes. A quote preceded by a backslash
     * does not toggle the quoted state. For `(a = "x(y)") and (b = "z")` it returns the index of
     * the '(' that opens the second group, which search then cuts out first.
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

    /**
     * Adds the original file as the first resource, then, when transcoding is on, FLAC, optional
     * MP3 and LPCM variants, and renders the item with musicTrackItemXml.
     */
    private static String buildTrackItem(TrackItem trackItem, Long id, String codec,
                                         long size, long duration, long bitrate,
                                         TrackInfo trackInfo, String parentId)
    {

        int chan;
        int rate;
        int bitsPerSample;

        // mimeType keeps the MediaStore type for the URL extension even when TrackInfo replaces
        // codec below for the DLNA profile choice.
        String mimeType = codec;

        // Without TrackInfo the stream is described as CD format: 2 channels, 44100 Hz, 16 bits.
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

        // Callers pass the server base address as parentId, so the URL becomes, for example,
        // <base>/ext/orig/audio/42.mp3.
        String uri = trackPath(parentId, id, mimeToExtension(mimeType));
        String protocolInfo;

        if(codec.equals("audio/mpeg")) {

            protocolInfo = "DLNA.ORG_PN=MP3";

        } else if(codec.equals("audio/aac-adts")) {

            protocolInfo = "DLNA.ORG_PN=AAC_ADTS";
            mimeType = "audio/vnd.dlna.adts";

            // Bitrates up to 320 kbps get the _320 profile suffix. For example, 256000 gives
            // DLNA.ORG_PN=AAC_ADTS_320, and 400000 stays AAC_ADTS.
            if (bitrate <= 320000)
                protocolInfo += "_320";

        } else if(codec.equals("audio/mp4a-latm")) {

            protocolInfo = "DLNA.ORG_PN=AAC_ISO";
            mimeType = "audio/mp4";

            if (bitrate <= 320000)
                protocolInfo += "_320";

        } else if(codec.equals("audio/alac")) {

            // ALAC and any other unlisted codec have no DLNA profile, so the fourth protocolInfo
            // field is just "*".
            protocolInfo = "*";
            mimeType = "audio/x-m4a";

        } else {

            protocolInfo = "*";
        }

        // The operation, conversion and flags fields follow only a named profile. OP=01 advertises
        // byte-range seeking and CI=0 marks unconverted content.
        if(!protocolInfo.equals("*"))
            protocolInfo += ";DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000";

        // The computed bitrate, the size and the duration go into the res attributes.
        // musicTrackItemXml writes each of them only when it is positive.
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

            // Transcoded output is 48 kHz only for sources at 48, 96 or 192 kHz, and 44.1 kHz
            // otherwise. For example, 88200 becomes 44100 and 96000 becomes 48000.
            rate = (rate == 48000 || rate == 96000 || rate == 192000) ? 48000 : 44100;

            uri = transcodedAudioPath(parentId, id, "flac");

            // Size 0 means unknown before transcoding, so the size attribute is left out. The
            // bitrate is fixed at 500000 and CI=1 marks converted content.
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

            // The MP3 variant is listed only when the device has an MP3 encoder, as checked when
            // the class loads.
            if (hasLegacyStorage) {
                uri = transcodedAudioPath(parentId, id, "mp3");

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

            // LPCM protocolInfo carries rate and channels as MIME parameters. A 48000 Hz stereo
            // source gives audio/L16;rate=48000;channels=2.
            protocolInfo = "http-get:*:audio/L16;rate=" + rate + ";channels=" + chan +
                    ":DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000";

            uri = transcodedAudioPath(parentId, id, "lpcm");

            // The bitrate attribute is rate × chan × 8. For example, 44100 × 2 × 8 = 705600.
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
     * Reads album_id/album_artist rows from the app's albums table through the cache. For each row
     * it makes one more uncached MediaStore album lookup by id for the name, song count and art
     * file, and builds album containers under query.
     */
    private BrowseResult listAlbumArtistAlbums(String query, long offset, long count,
                                               String search, String[] args, String path, int kind,
                                               String parentId) {

        String result = "";

        int numReturned = 0;
        int totalMatches = 0;

        // Without a query id, albums are listed under Mu/Al, so ids become Mu/Al/<albumId>, which
        // browse can open with listAlbumTracks.
        if (query == null) {
            query = ALBUMS_ID;
        }

        // path is passed on as the sort order and kind as the cache key id.
        CursorHolder c = queryAlbumArtistRows(search, args, path, kind);

        if (c != null) {

            try {

                Cursor cursor = c.getCursor();

                if (cursor != null) {

                    // moveToPosition fails when offset is at or past the row count. An
                    // out-of-range page then returns no items but still reports totalMatches.
                    if (cursor.moveToPosition((int) offset) && !cursor.isAfterLast()) {

                        while (true) {
                            long albumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
                            String artistName = cursor.getString(cursor.getColumnIndexOrThrow("album_artist"));
                            // The album id comes from a long column, so concatenating it into the
                            // selection gives plain digits.
                            Cursor albumCursor = queryAlbums("_id=" + albumId, null, null);

                            if (albumCursor != null) {
                                try {
                                    if (albumCursor.moveToFirst()) {
                                        String albumName = albumCursor.getString(albumCursor.getColumnIndexOrThrow("album"));
                                        int songColumn = albumCursor.getColumnIndex("numsongs");

                                        int trackCount = 0;

                                        if (songColumn != -1) {
                                            String songCount = albumCursor.getString(songColumn);
                                            if (songCount != null) {
                                                // Integer.valueOf throws on non-numeric text, and
                                                // the catch below turns that into an ActionError.
                                                trackCount = Integer.valueOf(songCount);
                                            }
                                        }

                                        String art_uri = albumPath(parentId, albumId,
                                                getBaseFileName(albumCursor.getString(albumCursor.getColumnIndexOrThrow("album_art"))));

                                        result = result.concat(buildAlbumItem(
                                                query + "/" + albumId,
                                                albumName,
                                                artistName,
                                                art_uri,
                                                trackCount,
                                                query));
                                    }
                                } catch (Exception e) {
                                    // Any failure while reading the album row aborts the whole
                                    // listing with an ActionError. The finally still closes the
                                    // album cursor first.
                                    e.printStackTrace();
                                    throw new ActionError();
                                } finally {
                                    albumCursor.close();
                                }
                            }
                            // numReturned counts every visited row, including rows whose album
                            // lookup found nothing.
                            numReturned++;

                            // Stops after count rows or at the last row. numReturned is already 1
                            // at the first check, so a count of 0 pages through to the end.
                            if (numReturned == count || cursor.isLast()) {
                                break;
                            }
                            cursor.moveToNext();
                        }
                    }

                    // totalMatches is the size of the whole cursor, not of this page.
                    totalMatches = cursor.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new ActionError();
            } finally {
                Log.d(LOG_TAG, "listAlbumArtistAlbums: Releasing lock " + c.key);
                // Always gives back the holder's lock. If the holder was not cached, its cursor is
                // closed here as well.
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

        // Size class of the original: both dimensions must exceed the limit. 1600×1200 gives LRG,
        // 800×600 gives MED, 320×240 gives SM, and anything smaller, or 0×0 when dimensions are
        // unknown, gives TN.
        String protocolInfo;
        String resolution;
        String imageType;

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
            // JPEG and PNG profiles carry the size class, for example JPEG_LRG or PNG_SM. GIF has
            // a single profile, and other types get "*".
            protocolInfo += "DLNA.ORG_PN=JPEG_" + imageType + ";DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA_FLAGS=0D00000000000000";
        }
        else if ("image/png".equals(codec)) {

            protocolInfo += "DLNA.ORG_PN=PNG_" + imageType + ";DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA_FLAGS=0D00000000000000";
        }
        else if ("image/gif".equals(codec)) {

            protocolInfo += "DLNA.ORG_PN=GIF;DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA_FLAGS=0D00000000000000";
        }
        else {

            protocolInfo += "*";
        }

        // The resolution is written as height, then width. A 1600-wide, 1200-high picture gives
        // "1200x1600".
        resolution = height + "x" + width;

        // The id argument is the picture's download URL (listImages passes pictureUrl), so the
        // scaled copies below are the same URL with a ?sub= suffix.
        MediaResource original = new MediaResource(id,
                protocolInfo,
                size,
                0,
                0,
                0, 0, 0,
                resolution);
        imageItem.addResource(original);

        // A JPEG_MED copy, fetched with ?sub=MED, is offered only for pictures larger than
        // 1024×768. Size 0 omits the size attribute, and scaledSize gives the fitted resolution.
        if (width > 1024 && height > 768) {

            String profile = "JPEG_MED";

            resolution = scaledSize(width, height, 1024, 768);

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

        // The same rule one size down: pictures larger than 640×480 also get a JPEG_SM copy.
        if (width > 640 && height > 480) {

            String profile = "JPEG_SM";

            resolution = scaledSize(width, height, 640, 480);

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

        // Pictures larger than 160×120 get a JPEG_TN copy and an SM album art entry. Smaller
        // pictures get only the TN art entry added below.
        if (width > 160 && height > 120) {

            String profile = "JPEG_TN";

            resolution = scaledSize(width, height, 160, 120);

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

            imageItem.addEntry(new AlbumArtUri(id + "?sub=SM", "JPEG_SM"));
        }

        // Every picture gets a TN art entry, which albumArtXml also writes as upnp:icon.
        imageItem.addEntry(new AlbumArtUri(id + "?sub=TN", "JPEG_TN"));

        return photoItemXml(imageItem);
    }

    /**
     * Lists the tracks of one album, sorted by the track column, optionally limited to one artist.
     * Each track gets artist, album artist and composer contributors, album art from TrackInfo,
     * and the resources built by buildTrackItem.
     */
    private BrowseResult listAlbumTracks(String query, long offset, long count,
                                         long albumId, long artistId, String parentId) {

        String result = "";

        int numReturned = 0;
        int totalMatches = 0;

        long artId = artistId;

        if (query == null) {
            // Default parent Mu/Al/<albumId>, so a track id looks like Mu/Al/7/123.
            query = ALBUMS_ID + "/" + String.valueOf(albumId);
        }

        Cursor c;

        // artistId -1 means all tracks of the album. browse passes the artist id from
        // Mu/Ar/<artist>/<album>, which limits the list to that artist.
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

            // A start past the end skips the loop, but the row count is still reported and the
            // cursor closed.
            if (c.moveToPosition((int) offset) && !c.isAfterLast()) {

                // baseName is set to "none" only before the loop. A track without TrackInfo
                // therefore keeps the art name of the previous track.
                String baseName = "none";

                while (true) {

                    long fileId = c.getLong(c.getColumnIndexOrThrow("_id"));
                    long fileSize = c.getLong(c.getColumnIndexOrThrow("_size"));
                    String codec = c.getString(c.getColumnIndexOrThrow("mime_type"));

                    String fileTitle =
                            c.getString(c.getColumnIndexOrThrow("title"));

                    String fileArtist =
                            c.getString(c.getColumnIndexOrThrow("artist"));

                    // Without an artist filter, each track's own artist_id is used for its
                    // contributor link.
                    if(artistId<0) {
                        artId = c.getLong(c.getColumnIndexOrThrow("artist_id"));
                    }

                    String fileAlbumArtist =
                            c.getString(c.getColumnIndexOrThrow("album_artist"));

                    String fileAlbumName = c.getString(c.getColumnIndexOrThrow("album"));
                    int fileTrack = c.getInt(c.getColumnIndexOrThrow("track"));
                    long fileDuration = c.getLong(c.getColumnIndexOrThrow("duration"));

                    int fileYear = c.getInt(c.getColumnIndexOrThrow("year"));
                    String fileComposer = c.getString(c.getColumnIndexOrThrow("composer"));
                    String path = c.getString(c.getColumnIndexOrThrow("_data"));
                    String titleKey = c.getString(c.getColumnIndexOrThrow("title_key"));

                    String genre = getGenreNames(fileId);

                    // The bitrate is derived from file size and duration, for example 8,000,000
                    // bytes over 200,000 ms gives 320,000 bits per second.
                    long bitrate = bitsPerSecond(fileSize, fileDuration);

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
                        // The contributor id points at the artist's Mu/Ar/<id> container.
                        contributor.setId(ARTISTS_CONTAINER_ID + "/" + String.valueOf(artId));
                        trackItem.addProperty(contributor);
                    }

                    if (fileAlbumArtist != null && !fileAlbumArtist.isEmpty()) {

                        // The album artist goes out as a second upnp:artist element carrying the
                        // AlbumArtist role.
                        trackItem.addProperty(new Contributor("upnp:artist",
                                "AlbumArtist",
                                fileAlbumArtist));
                    }

                    if (fileComposer != null && !fileComposer.isEmpty()) {

                        trackItem.addProperty(new Contributor("upnp:author",
                                "Composer",
                                fileComposer));
                    }

                    // TrackInfo comes from the app's database and supplies codec details and the
                    // art file name. It can be null, in which case buildTrackItem falls back to
                    // CD-format values.
                    TrackInfo trackInfo =
                            TrackInfo.getTrackInfo(context, fileId, path, titleKey, codec, albumId);

                    if (trackInfo != null) {

                        baseName = trackInfo.getAlbumArtName();
                    }

                    if (baseName == null) {
                        baseName = "none";
                    }

                    // Only the part before the first dot is kept, because albumPath appends ".jpg"
                    // itself.
                    if (baseName.contains(".")) {
                        baseName = baseName.substring(0, baseName.indexOf('.'));
                    }

                    // For example, base, album 7 and "cover" give
                    // <base>/ext/orig/album/7.id/cover.jpg.
                    String art_uri = albumPath(parentId, albumId, baseName);

                    if (art_uri != null && !art_uri.isEmpty()) {

                        trackItem.addEntry(new AlbumArtUri(art_uri, "JPEG_LRG"));
                        trackItem.addEntry(new AlbumArtUri(art_uri + "?sub=SM", "JPEG_SM"));
                        trackItem.addEntry(new AlbumArtUri(art_uri + "?sub=TN", "JPEG_TN"));
                    }

                    result = result.concat(buildTrackItem(trackItem, fileId, codec, fileSize, fileDuration, bitrate, trackInfo, parentId));

                    numReturned++;
                    // Stops after count items or at the last row. As numReturned is at least 1
                    // here, a count of 0 lists every track from offset on.
                    if (numReturned == count || c.isLast()) {
                        break;
                    }
                    c.moveToNext();
                }
            }
            totalMatches = c.getCount();
            // This cursor is uncached, so it is closed here. The cached listings release their
            // holder instead.
            c.close();
        }

        return new BrowseResult(result, numReturned, totalMatches);
    }

    /**
     * Pairs a DIDL string, returned by getName, with an object count. browseCategory, listFolders
     * and buildPhotoEntries return it.
     */
    final class ListingResult
    {
        String name;
        int count;

        public ListingResult(String name, int count)
        {
            this.name = name;
            this.count = count;
        }

        String getName()
        {
            return this.name;
        }

        int getCount()
        {
            return count;
        }
    }

	/**
	 * An album found among the tracks of a genre, together with the ids of those tracks.
	 */
	private class AlbumGroup
	{
		/**
		 * Parent container id of the group, which is the genre's id path. toDidl appends the album
		 * id to it.
		 */
		String key;
		long albumId;
		String title;
		String artist;
		String album;
		/**
		 * Track ids of this album found in the genre. The set's size becomes the album's
		 * childCount, and adding the same id twice counts once.
		 */
		HashSet<Long> childIds;
		
		
		public AlbumGroup(String key, long albumId, String name, String artist, String album) 
		{
			this.key 	= key;
			this.albumId 	= albumId;
			this.title 	= name;
			this.artist	= artist;
			this.album	= album;
			childIds 	= new HashSet<Long>();
		}
		
		
		public String getTitle()
		{
			return title;
		}
		
		/**
		 * The album field holds the art URL here (listGenres passes artUri in that position), so
		 * it is handed on as buildAlbumItem's art argument.
		 */
		public String toDidl()
		{
			return buildAlbumItem(key+"/"+albumId, title, artist, album,
					childIds.size(), key);
		}
	}
		
	
 	/**
 	 * Arguments are positional. listFolders passes item id, title, artist, album, thumbnail URL,
 	 * description, parent id, video URL, MIME type, size, duration, resolution, collection and
 	 * series, so the VideoItem gets the same field order as in listVideos.
 	 */
 	private String buildItem(String albumId, String parentId, String artist, 
			  String albumName, String albumArt, String artId, String arId,
			  String uri, String mimeType, Long fileSize, Long duration, 
			  String info, String composer, String titleKey)
	{
  		VideoItem item = new VideoItem(albumId, parentId, artist, albumName, artId, arId, composer, titleKey);
  		  		
  		if (artist != null && !artist.isEmpty()) 
  		{
  			item.addProperty(new Contributor("dc:creator", artist));         		
  			item.addProperty(new Contributor("upnp:artist", artist));
  		}
		
		
		// The thumbnail URL is offered as art in three sizes, as for albums.
		if(albumArt != null && !albumArt.isEmpty())
		{
			item.addEntry(new AlbumArtUri(albumArt, "JPEG_LRG"));

			item.addEntry(new AlbumArtUri(albumArt + "?sub=SM", "JPEG_SM"));
			item.addEntry(new AlbumArtUri(albumArt + "?sub=TN", "JPEG_TN"));
		}

      		// buildDidl adds the single resource and renders the item with buildVideoItem.
      		return buildDidl(item, uri, mimeType, fileSize, duration, info);
	}

  	/**
  	 * Lists album containers from the cached MediaStore albums query, paged from startingIndex.
  	 * Where it can, it prefers an album artist over the album's own artist value.
  	 */
  	private BrowseResult listAlbums(String parentID, long startingIndex,
              long requestedCount, String selectCat, String[] selectArg, String orderBy, int level, String resIP)
	{
		int numReturned = 0;
		Cursor albumCursor;
		
 		String didl = "";
		int matches = 0;
		String albumAlbumArtist = null;
 		CursorHolder cursorEntry = null;
  
  		if (parentID == null)
  			parentID = "Mu/Al";
  		
  		// level goes into the cache key only; it does not limit the rows.
  		cursorEntry = queryAlbums(selectCat, selectArg, orderBy, level);
		
		if (cursorEntry!= null)		
		{
			try
			{
 				albumCursor = cursorEntry.getCursor();
				
				if(albumCursor != null)
				{
					if(albumCursor.moveToPosition((int)startingIndex) && !albumCursor.isAfterLast())
					{
						do
						{
							albumAlbumArtist = null;
							
							String id, artist, albumName, albumArt, numSongsString;
							int numSongs = 0;
							
							long albumId = albumCursor.getLong(
									albumCursor.getColumnIndexOrThrow("_ID"));
							artist = albumCursor.getString(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
							albumName =	albumCursor.getString(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
							
							// This is an album based on one of the children of the requested album artist.
							// Use the supplied (i.e. already existing) album artist.		
							int artistMatchColumn = albumCursor.getColumnIndex("numsongs_by_artist");
					        // Taken only when the cursor has a numsongs_by_artist column. It then
					        // reads selectArg[0] as the album artist, so selectArg must be
					        // non-empty in that case.
					        if(artistMatchColumn != -1)
					        {
					        	numSongsString = albumCursor.getString(artistMatchColumn);
					        	
					        	if(numSongsString != null)
					        		numSongs = Integer.valueOf(numSongsString);
					        	else
					        		numSongs = 0;
					        	
					        	albumAlbumArtist = selectArg[0];
					        }
					        else
					        {
					        	// Not album artist (or the query is for a single album artist only)
							
								int albumColumn = albumCursor.getColumnIndex("numsongs");
					
								if(albumColumn != -1)
								{
									numSongsString = albumCursor.getString(albumColumn);				
									if(numSongsString != null)
										numSongs = Integer.valueOf(numSongsString);
									else
										numSongs = 0;
									
									// findAlbumArtist costs one more query per album, so it runs
									// only for filtered listings of albums with more than one
									// song.
									if((selectCat != null) && (numSongs > 1))
										albumAlbumArtist = findAlbumArtist(albumId);
								}
					        }
							
							
					        String albumArtist = artist;
							if(albumAlbumArtist != null)
								albumArtist = albumAlbumArtist;
					        
					        
							albumArt = albumCursor.getString(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
							
							albumArt = getBaseFileName(albumArt);  // file name only
							String artUri = albumPath(resIP, albumId, albumArt); // generate full URL
							
							// Ids are the parent plus the album id, for example Mu/Al/7.
							id = parentID + "/" + albumId;
							didl += buildAlbumItem(id, albumName, albumArtist, artUri, numSongs, parentID);
							numReturned++;
							
							// Stops after requestedCount items or at the last row. A
							// requestedCount of 0 lists to the end.
							if(numReturned == requestedCount || albumCursor.isLast())
								break;
							
							albumCursor.moveToNext();
						}
						while(true);
					}					
					
					// matches is the size of the whole cursor.
					matches = albumCursor.getCount();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new ActionError();
			}
			finally
			{
				Log.d("PrvContentDirectory", "listAlbums: Releasing lock " + cursorEntry.key);
				// The lock is given back even after an exception. The ActionError is thrown once
				// this finally has run.
				cursorEntry.release();
			}
		}
		
		return new BrowseResult(didl, numReturned, matches);
	}
 	
	/**
	 * protocolInfo has no DLNA profile, only the MIME type. Audio attributes are fixed at 2
	 * channels, 48000 Hz and 16 bits. The bitrate comes from size and duration: 90,000,000 bytes
	 * over 600,000 ms gives 1,200,000. info is written as the resolution.
	 */
	private static String buildDidl(VideoItem item, String uri, String mimeType, long size, long duration,
            String info)
	{
		String protocolInfo = "http-get:*:"+mimeType+":*";
	    long bitrate = bitsPerSecond(size, duration);
	    Log.i("PrvContentDirectory", " bitrateCalc " + bitrate );
	
		item.addResource(new MediaResource(uri, protocolInfo, size, duration, bitrate, 2, 48000, 16, info));
		
		return buildVideoItem(item);
	}
	
  	/**
  	 * Lists one artist's albums from the Artists.Albums URI for artistID. numsongs_by_artist is
  	 * read with getColumnIndexOrThrow, so this cursor must have that column.
  	 */
  	private BrowseResult listAlbumsByArtist(String parentID, long artistID,
              long startingIndex, long requestedCount, String selectCat, String[] selectArg, String orderBy, int level, String resIP)
	{
		int numReturned = 0;
		Cursor albumCursor;
		String numSongsString;
		String artUri;
		
 		String didl = "";
		int matches = 0;
		CursorHolder artistAlbums = null;
  
  		if (parentID == null)
  			parentID = "Mu/Ar/" + artistID;
  		
  		artistAlbums = queryArtistAlbums(artistID, selectCat, selectArg, orderBy, level);  		
  		
		if (artistAlbums != null)
		{			
			try
			{
				albumCursor = artistAlbums.getCursor();
				
				if(albumCursor != null)
				{
					if(albumCursor.moveToPosition((int)startingIndex) && !albumCursor.isAfterLast())
					{
						do
						{
							String id, artist, albumName, albumArt;
							int numSongs;

							long albumId = albumCursor.getLong(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
							artist = albumCursor.getString(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ARTIST));
							albumName =	albumCursor.getString(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM));
							numSongsString = albumCursor.getString(
									albumCursor.getColumnIndexOrThrow("numsongs_by_artist"));
												
							// A null count string gives 0. Non-numeric text throws and ends as an
							// ActionError.
							if(numSongsString != null)
								numSongs = Integer.valueOf(numSongsString);
							else
								numSongs = 0;
							
							
							// Build AlbumArtUri
							albumArt = albumCursor.getString(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM_ART));
							
							albumArt = getBaseFileName(albumArt);		// file name only
							artUri = albumPath(resIP, albumId, albumArt);	// generate full URL
							id = parentID + "/" + albumId;
							didl += buildAlbumItem(id, albumName, artist, artUri, numSongs, parentID);
							numReturned++;
							
							// Same paging rule as listAlbums: stop at requestedCount or the last
							// row, and 0 lists everything.
							if(numReturned == requestedCount || albumCursor.isLast())
								break;
							
							albumCursor.moveToNext();
						}
						while(true);
					}
					
					matches = albumCursor.getCount();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new ActionError();
			}
			finally
			{
				// Gives back the holder even when an ActionError is about to be thrown.
				artistAlbums.release();
			}
		}
		
		return new BrowseResult(didl, numReturned, matches);
	}

  	private CursorHolder queryAlbumArtistRows(String selectCat, String[] selectArg, String orderBy, int level)
	{
		// The columns come from the app's own albums table, not from MediaStore.
		String[] albumArtistRows = new String[] {
				"album_id", "album_artist"};

  		// Cached query, so listAlbumArtistAlbums must release the holder.
  		return cache.cachedQuery(context, DatabaseProvider.ALBUMS_URI, albumArtistRows, selectCat, selectArg, orderBy, level);
	}
	
  	/**
  	 * Lists artist containers from the cached MediaStore artists query. For each artist it makes
  	 * an extra uncached lookup in the app's artists table for an image file name.
  	 */
  	private BrowseResult listArtists(String parentID, long startingIndex,
              long requestedCount, String selectCat, String[] selectArg, String orderBy, int level, String resIP)
	{
		int numReturned = 0;
		Cursor artistCursor;
		int matches = 0;
		String numReturnedString, artUri;
		// Declared outside the loop, so an artist with no image row keeps the previous artist's
		// image name.
		String artistImage = null;
		int numAlbums = 0;
		int numTracks = 0;
		String[] projection = new String[]{ "artist_id", "artist_image" }; // projection
		
 		String didl = "";
  
  		if (parentID == null)
			parentID = "Mu/Ar";
		
  		CursorHolder artistCursorEntry = queryArtistCursor(selectCat, selectArg, orderBy, level);

		if (artistCursorEntry != null)
		{	
			try
			{					
				artistCursor = artistCursorEntry.getCursor();
				
				if(artistCursor != null)
				{
					if(artistCursor.moveToPosition((int)startingIndex) &&  !artistCursor.isAfterLast())
					{
						do
						{
							String id, artist;

							long artistId = artistCursor.getLong(
									artistCursor.getColumnIndexOrThrow("_ID"));
							id = parentID + "/" + artistId;
							artist = artistCursor.getString(
									artistCursor.getColumnIndexOrThrow(MediaStore.Audio.ArtistColumns.ARTIST));
							numReturnedString = artistCursor.getString(
									artistCursor.getColumnIndexOrThrow(MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS));
							if(numReturnedString != null)
								numAlbums = Integer.valueOf(numReturnedString);
							else
								numAlbums = 0;
							numReturnedString = artistCursor.getString(
									artistCursor.getColumnIndexOrThrow(MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS));
							if(numReturnedString != null)
								numTracks = Integer.valueOf(numReturnedString);
							else
								numTracks = 0;
							
							// Artist image file name from the application's own database
							String where = "artist_id=?";
							// The artist id from MediaStore is the key into the app's artists
							// table.
							String[] whereVal = {String.valueOf(artistId)};
							
							Cursor cursor = MusicBoxApplication.getAppContext().getContentResolver()
									.query(DatabaseProvider.ARTISTS_URI, projection, where, whereVal, null);
							if(cursor != null)
							{
								try
								{
									if(cursor.moveToFirst())
									{
										int column = cursor.getColumnIndex("artist_image");
										artistImage = cursor.getString(column);
									}
									// The cursor is closed on both the normal path and the error
									// path. A failed read is only logged and the listing goes on.
									cursor.close();
								}
								catch(Exception ex)
								{
									cursor.close();
									Log.e("PrvContentDirectory", "listArtist: Error reading artist arttwork filename from Torlemex database: " + ex.getMessage());
								}
							}
								
							// With no image ever found, getBaseFileName(null) gives "none" and the
							// URL ends in none.jpg.
							artUri = artistPath(resIP, artistId, getBaseFileName(artistImage));
							
							// buildPhotoItem receives the artist name, album count and track count
							// in its parentId, size and restricted positions.
							didl += buildPhotoItem(id, artist, artUri, numAlbums, numTracks, parentID);
							numReturned++;
							
							if(numReturned == requestedCount || artistCursor.isLast())
								break;
							
							artistCursor.moveToNext();
						}
						while(true);
					}
					matches = artistCursor.getCount();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				throw new ActionError();
			}
			finally
			{
				artistCursorEntry.release();
			}
		}
		
		return new BrowseResult(didl, numReturned, matches);
	}

	/*
	* 
	* Find the album_artist (if any) corresponding to an album.
	* 
	*/
	private String findAlbumArtist(long albumId) 
	{
		// Uncached query in which only the first matching row is read. Tracks of one album with
		// different album artists give whichever row the provider returns first.
		String albumArtist = null;
    	
		String[] projection = new String[]{ MediaStore.Audio.Media._ID, 
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ALBUM_ARTIST };

		String where = MediaStore.Audio.Media.ALBUM_ID + "=?";
		String[] whereVal = {Long.toString(albumId)};
		String orderBy = null;
		
		Cursor cursor = queryResolver(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, whereVal, orderBy);
		
		// No rows or a failed query give null. listAlbums then keeps the album's own artist.
		if(cursor != null)
		{
			if (cursor.moveToFirst())
			{
				int albumArtistIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST);
				albumArtist = cursor.getString(albumArtistIndex);
				cursor.close();
			}
			else
				cursor.close();
		}
		
		return albumArtist;
	}


	/**
	 * Lists bookmarks without paging: startingIndex and requestedCount are not applied. A
	 * non-empty category returns that one bookmark with count 1, and an empty one returns all
	 * bookmarks for resIP with their count. search passes the first two search arguments here.
	 */
	private BrowseResult browseCategory(String category, long startingIndex,
			long requestedCount, String resIP)
	{
		ListingResult listing;
		String didl;
		int numberReturned;
		int totalMatches;
		
		if (!category.equals("")) {
			didl = bookmarks.getBookmarkXml(resIP, category);
			listing = new ListingResult(didl, 1);
		} else { 
			didl = bookmarks.getBookmarksXml(resIP);
			listing = new ListingResult(didl, bookmarks.getBookmarkCount(resIP));
		}
		// numberReturned and totalMatches are both the listing count.
		numberReturned = listing.getCount() + 0;
		didl = "" + listing.getName();
		totalMatches = listing.getCount();

		return new BrowseResult(didl, numberReturned, totalMatches);
	}

        /**
         * Lists the albums found among the tracks of a genre. It takes the first genre row
         * matching the selection, groups that genre's tracks by album id, sorts the groups by
         * title and pages the sorted list in memory.
         */
        private BrowseResult listGenres(String parentID, long startingIndex, long requestedCount, 
        		String selectCat, String[] selectArg, String orderBy, int level, String resIP)
	{
		Cursor genreCursor;
		Cursor artistCursor = null;
		int totalMatches = 0;
 		String didl = "";
		int numberReturned = 0;

		ArrayList<AlbumGroup> groups = new ArrayList<AlbumGroup>();
  
		if (parentID == null)
			parentID = "Mu/Gr";
  		
		CursorHolder genreCursorEntry = null;
  		genreCursorEntry = queryGenres(selectCat, selectArg, orderBy, level);		
			
		if(genreCursorEntry != null)		
		{			
			try
			{
 				genreCursor = genreCursorEntry.getCursor();
				
				// No matching genre gives an empty result. The finally below still releases the
				// genre holder on this early return.
				if((genreCursor == null) || !genreCursor.moveToFirst())
					return new BrowseResult(didl, numberReturned, totalMatches);
  	
 				// Only the first matching genre is used, even if the selection matches several.
 				long genreId = genreCursor.getLong(genreCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
 				// Album groups get ids <parent>/<genreId>/<albumId>, which browse opens as a genre
 				// track list.
 				String newParentID = parentID + "/" + genreId;
 										
				// All members of the genre are read, whatever startingIndex is, because grouping
				// needs every track before paging.
				CursorHolder genreMembers = queryGenreMembers(genreId, null, null, orderBy, level);						
							
				if(genreMembers != null)
				{
					try
					{
						artistCursor = genreMembers.getCursor();

						if((artistCursor != null) && artistCursor.moveToFirst())
						{
							do
							{
								long albumId = artistCursor.getLong(artistCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
								long trackId   = artistCursor.getLong(artistCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
								AlbumGroup found = null;
												
								// Linear search for an existing group of this album.
								for(AlbumGroup g: groups)
								{
									if(g.albumId == albumId)
									{
										found = g;
										break;
									}
								}
												
								// A new album: one uncached lookup in the MediaStore albums table
								// for artist, name, count and art.
								if(found == null)
								{
									String where = "_id="+albumId;

									Cursor c = null;
													
									c = queryAlbumRows(where, null, null);
													
									if((c != null) && c.moveToFirst())
									{
										String artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
										String albumName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));	
										String numSongsString;
										int numSongs = 0;
										String albumAlbumArtist = null;
										
										// This is an album based on one of the children of the requested album artist.
										// Use the supplied (i.e. already existing) album artist.		
										int artistMatchColumn = c.getColumnIndex("numsongs_by_artist");
								        // Same album-artist rule as listAlbums: with a
								        // numsongs_by_artist column present, selectArg[0] becomes
								        // the album artist.
								        if(artistMatchColumn != -1)
								        {
								        	numSongsString = c.getString(artistMatchColumn);
								        	
								        	if(numSongsString != null)
								        		numSongs = Integer.valueOf(numSongsString);
								        	
								        	albumAlbumArtist = selectArg[0];
								        }
										else
										{
											// Not album artist (or the query is for a single album artist only)
										
											int albumColumn = c.getColumnIndex("numsongs");
								
											if(albumColumn != -1)
											{
												numSongsString = c.getString(albumColumn);				
												if(numSongsString != null)
												{
													numSongs = Integer.valueOf(numSongsString);
													
													// findAlbumArtist runs only for albums with more
													// than one song.
													if(numSongs > 1)
														albumAlbumArtist = findAlbumArtist(albumId);
												}
											}
										}
								        
										String albumArtist = artist;
										if(albumAlbumArtist != null)
											albumArtist = albumAlbumArtist;
								        
										//AlbumArt Uri		
										String albumArt = c.getString(
												c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
										
										albumArt = getBaseFileName(albumArt);  // file name only
										String artUri = albumPath(resIP, albumId, albumArt); // generate full URL
										
										// The art URL goes into the AlbumGroup's album slot, and
										// toDidl hands it to buildAlbumItem as art.
										found = new AlbumGroup(newParentID, albumId, albumName, albumArtist, artUri);
										
										groups.add(found);
									}
									
									if(c != null)
										c.close();
								}
								
								// If the album row was not found, found is still null here and
								// this line throws. The catch below turns that into an
								// ActionError.
								found.childIds.add(trackId);																		
							}
							while(artistCursor.moveToNext());
								
							
							// Groups are ordered by album title with String.compareTo, so
							// upper-case titles sort before lower-case ones.
							Collections.sort(groups, new Comparator<AlbumGroup>() {
								@Override
								public int compare(AlbumGroup one, AlbumGroup two)
								{
									return one.getTitle().compareTo(two.getTitle());
								}
							});
										
							int maxItems = groups.size();
							numberReturned = 0;
							// Pages the sorted groups. With 10 groups, start 2 and count 3 emit
							// positions 2, 3 and 4. A count of 0 emits nothing, because pos must
							// stay below start + count.
							for(int pos=(int)startingIndex; (pos<maxItems) && (pos < (startingIndex + requestedCount)); pos++)
							{
								AlbumGroup g = groups.get(pos);
								didl += g.toDidl();
								numberReturned++;
							}
							
							// totalMatches is the number of albums, not the number of tracks.
							totalMatches = maxItems;
						}							
					}
					catch (Exception ex)
					{	
						ex.printStackTrace();
						throw new ActionError();
					}
					finally
					{
						// The inner holder is released before the outer one, each in its own
						// finally.
						genreMembers.release();
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new ActionError();
			}
			finally
			{
				genreCursorEntry.release();
			}
		}
		
		return new BrowseResult(didl, numberReturned, totalMatches);
	}
	
	
	private Cursor queryAlbumRows(String where, String[] selectArg, String orderBy)
	{
		// Uncached projection of the albums table. listGenres reads artist, name, song count and
		// art from it and closes it itself.
		String[] albumRows = new String[] {
				MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Media.ALBUM_KEY,
				MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.ALBUM_ART};
			
		return queryResolver(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumRows, where, selectArg, orderBy);
	}

	/**
	 * Lists the tracks of a genre, optionally only one album's, sorted by track number. With
	 * shuffleMode, rows are visited in the order stored in the cached holder's positions instead
	 * of sequentially.
	 */
	private BrowseResult listTracks(String parentID, long startingIndex, long requestedCount,
			long genreId, long albumId, boolean shuffleMode, int level, String resIP)
	{
		Cursor cursor = null;
		int totalMatches = 0;
		
		String didl = "";
		int numberReturned = 0;
		String title;
		String artUri;
		
		// Default parents mirror the browse ids: Mu/Gr/<genre>/<album>, or Mu/Gr/<genre> when no
		// album is given.
		if(parentID == null)
		{
			if(albumId != -1)
				parentID = "Mu/Gr/" + String.valueOf(genreId) + "/" + String.valueOf(albumId);
			else
				parentID = "Mu/Gr/" + String.valueOf(genreId);
		}	
		
		
		String where = null;
		String[] selectCat = null;
		
		// albumId -1 lists the whole genre. Otherwise the selection limits the members to that
		// album.
		if(albumId != -1)
		{
			where = MediaStore.Audio.Media.ALBUM_ID+ " = ?";
			selectCat = new String[] { String.valueOf(albumId) };
		}
		
		CursorHolder genreCursorEntry = null;

		String sortOrder = "track";
		
		genreCursorEntry = queryGenreMembers(genreId, where, selectCat, sortOrder, level);
		
		if(genreCursorEntry != null)
		{
			try
			{
				cursor = genreCursorEntry.getCursor();
				
				if(cursor != null)
				{
					// The genre name is looked up once and written into every track as its genre.
					String genreName = getGenreName(genreId);						
					
					if (cursor.moveToLast())
						cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
					
					int index = (int)startingIndex;
					ArrayList<Integer> randomIndexes = null;
										
					if(shuffleMode)
					{
						// A shuffled listing gets a new order only on its first page. Later pages
						// reuse it because BrowseWorker hands back the same cached holder for the
						// same query key. If the holder has been aged out meanwhile, getPositions
						// on the new holder is null.
						if(startingIndex == 0)
						{
							// Allocate a new list of random values.
							genreCursorEntry.randomise();
						}
						
						randomIndexes = genreCursorEntry.getPositions();
					}

					// In shuffle mode the sequential move is skipped, and index is mapped through
					// randomIndexes instead.
					if(shuffleMode || cursor.moveToPosition(index))
					{
						boolean positioned = true;
						
						if(shuffleMode)
						{
							// A start beyond the shuffled list gives an empty page.
							if(index < randomIndexes.size())
							{
								int cursorPos = (randomIndexes.get(index)).intValue();
								positioned = cursor.moveToPosition(cursorPos);
							}
							else
								positioned = false;
						}
							
						if(positioned && ! cursor.isAfterLast())
						{

							// sample is declared outside the loop, so a track without TrackInfo
							// keeps the previous track's art name.
							String artist, composer, uri, mimeType, sample = "none";
							long trackId, trackSize, duration;
							do
							{
								trackId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
								mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
								trackSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
								title =	cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
								String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
								long album_id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));										
								artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
								long artist_id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
								String albumArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST));
								int trackNo = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
								duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
								int year = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));
								composer = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER));										
								String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
								String titleKey = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE_KEY));							
								long bitrate = bitsPerSecond(trackSize, duration);
								
								Log.v("PrvContentDirectory", "size: " + trackSize + " Duration: " + duration + " :BitRate: " + bitrate);
								
								// Passes this method's albumId argument, which is -1 when a whole
								// genre is listed, not the row's album_id.
								TrackInfo info= TrackInfo.getTrackInfo(context, trackId, path, titleKey, mimeType, albumId);
								if(info != null)
									sample = info.getAlbumArtName();
								
								if(sample == null)
									sample = "none";
								
								//AlbumArt Uri		
								int j = sample.indexOf('.');
								if(j != -1)
									sample = sample.substring(0,j);

								artUri = albumPath(resIP, album_id, sample);   //generate URL
								
								// The item id is the parent plus the track id, for example
								// Mu/Gr/4/7/123.
								uri = parentID + "/" + String.valueOf(trackId); 
									
								TrackItem track = new TrackItem(uri, title, album, trackNo, year, genreName, parentID);
								
  								if (artist != null && !artist.isEmpty()) 
  								{
  									track.addProperty(new Contributor("dc:creator", artist));         		
  									Contributor c = new Contributor("upnp:artist", artist); 
  									c.setId("Mu/Ar/"+String.valueOf(artist_id));
  									track.addProperty(c);
  								}
  								
								if(albumArtist != null && !albumArtist.isEmpty())
								{	
									track.addProperty(new Contributor("upnp:artist", "AlbumArtist", albumArtist));
								}	
  		
								if(composer != null && !composer.isEmpty())
								{
									track.addProperty(new Contributor("upnp:author", "Composer", composer));
								}
									    					
								if(artUri!= null && !artUri.isEmpty())
								{
									track.addEntry(new AlbumArtUri(artUri, "JPEG_LRG"));

									// smaller and thumbnail sizes
									track.addEntry(new AlbumArtUri(artUri + "?sub=SM", "JPEG_SM"));
									track.addEntry(new AlbumArtUri(artUri + "?sub=TN", "JPEG_TN"));
								}
										
								// resIP is the server base address used for the resource URLs.
								didl += buildTrackItem(track, trackId, mimeType, trackSize, duration, bitrate, info, resIP);
								numberReturned++;
									
								// numberReturned is at least 1 here, so a requestedCount of 0
								// never stops the loop early.
								if(numberReturned == requestedCount)
									break; 

								if(!shuffleMode)
								{
									if(cursor.isLast())
										break;
									
									if(!cursor.moveToNext())
										break;
								}
								else
								{
									// Shuffle mode: follow the next stored position, and stop when
									// the list or the cursor runs out.
									index++;
									
									if(index >= randomIndexes.size())
										break;
									
									int cursorPos = (randomIndexes.get(index)).intValue();
									
									if(!cursor.moveToPosition(cursorPos))
										break;
									
									if(cursor.isAfterLast())
										break;
								}
							} 
							while(true);
						}
					}	 	
				
					// totalMatches is the whole cursor's row count, also in shuffle mode, even
					// where positions holds only 250 entries.
					totalMatches = cursor.getCount();
				}
			}				
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new ActionError();
			}
			finally
			{
				genreCursorEntry.release();
			}
		}
		
		return new BrowseResult(didl, numberReturned, totalMatches);
	}

	/**
	 * The limit argument only becomes part of the cache key in cachedQuery; it does not limit
	 * rows. Callers pass the client address there, so each client gets its own cached cursor.
	 */
	private CursorHolder queryAlbums(
			final String selection,
			final String[] selectionArgs, final String sortOrder, final int limit) {
		final Context context = this.context;
		final String[] projection = new String[]{
		        MediaStore.Audio.Albums._ID,
		        MediaStore.Audio.Albums.ARTIST,
		        MediaStore.Audio.Albums.ALBUM,
		        MediaStore.Audio.Albums.ALBUM_KEY,
		        MediaStore.Audio.Albums.NUMBER_OF_SONGS,
		        MediaStore.Audio.Albums.ALBUM_ART
				};
		final CursorHolder ret = cache.cachedQuery(context , MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				projection, selection, selectionArgs, sortOrder, limit);


		return ret;
	}

    /**
     * Lists genres as musicGenre containers. For each genre it makes an uncached member query only
     * to count its tracks, and that count becomes the container's childCount.
     */
    private BrowseResult listGenres(final String browseID, final long start, final long req, final String selection, final String[] selectionArgs, final String sortOrder, final int limit) {

    	String addr;
		if(browseID == null){
			addr = "Mu/Gr";
		}else{
			// The browse id becomes the parent, so genre ids are <browseID>/<genreId>.
			addr = browseID;
		}

		final CursorHolder holder = queryGenres(selection, selectionArgs, sortOrder, limit);

    	String didl = ""; //$NON-NLS-1$
    	int req_i = 0;
    	int count;

		if(holder != null){
			try{
				final Cursor cursor = holder.getCursor();
				if(cursor != null){
					if(cursor.moveToPosition((int)start) && !cursor.isAfterLast()){
						while(true){
							final long genreId = cursor.getLong(cursor.getColumnIndexOrThrow("_ID"));
							final String genreName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
							// Tracks are only counted and the cursor closed at once. A failed
							// query gives count 0.
							final Cursor tracks = queryGenreTracks(genreId, null, null, null);
							int trackCount;
							if(tracks != null){
								trackCount = tracks.getCount();
								tracks.close();
							}else{
								trackCount = 0;
							}
							didl = didl.concat(buildContainerXml(addr+"/"+genreId, addr, genreName, trackCount,
									"object.container.genre.musicGenre", null));
							req_i++;
							// Stops at req or at the last row. req_i is already 1 here, so a req
							// of 0 lists every genre.
							if(req_i == req || cursor.isLast()){
								break;
							}
							cursor.moveToNext();
						}
					}
					count = cursor.getCount();
				}else{
					count = 0;
				}
			}catch(Exception e){
				e.printStackTrace();
				throw new ActionError();
			}finally{
				// Released in every case, including when an ActionError follows.
				holder.release();
			}
		}else{
			count = 0;
		}

    	return new BrowseResult(didl,req_i,count);

    }

	private CursorHolder queryArtistAlbums(
			final long id, final String selection,
			final String[] selectionArgs, final String sortOrder, final int limit) {
		final Context context = this.context;
		// Artists.Albums rows carry numsongs_by_artist, which listAlbumsByArtist reads with
		// getColumnIndexOrThrow.
		final String[] projection = new String[]{
		        "_id",
		        MediaStore.Audio.Artists.Albums.ARTIST,
		        MediaStore.Audio.Artists.Albums.ALBUM,
		        MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS_FOR_ARTIST,
		        MediaStore.Audio.Artists.Albums.ALBUM_ART
				};
		final CursorHolder ret = cache.cachedQuery(context , MediaStore.Audio.Artists.Albums.getContentUri("external", id),
				projection, selection, selectionArgs, sortOrder, limit);


		return ret;
	}

    /**
     * Pages through the client's shuffled mood list. For each track id it looks up the MediaStore
     * row and builds the item with the codec details stored in the mood record. level is the
     * client key and browseID the mood id.
     */
    private BrowseResult listMoodTracks(final long start, final long req, final String browseID, final int level, final String addr) {

		String didl = ""; //$NON-NLS-1$

		Log.d("PrvContentDirectory", "listMoodTracks: start: " + start + ", req: " + req + ", id: " + browseID);

    	int count = 0;
    	int req_i = 0;

		try{

			// A request starting at 0 drops the client's old list and builds a freshly shuffled
			// one. Later pages reuse it while it is cached.
			final ArrayList<MoodPlaylistCache.TrackRecord> tracks = cacheObserver.getTrackList(start == 0, level ,browseID);
	    	count = tracks.size();


	    	// end is min(start + req, size). With 25 tracks, start 20 and req 10 give end 25. A
	    	// req of 0 gives end = start, so nothing is returned.
	    	final int end = (int) (start + req) > tracks.size() ? tracks.size() : (int) (start + req);


			for (int k = (int)start; k < end; k++) {

				final MoodPlaylistCache.TrackRecord track = tracks.get(k);
				// One uncached lookup per track. Tracks no longer in MediaStore are skipped and
				// not counted, so req_i can be lower than end - start.
				final Cursor cursor = queryAudio("_id = ?", new String[]{Long.toString(track.trackId)}, null);
				if(cursor == null){
					continue;
				}
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				    final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
				    final long bytes  = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
				    final String titleName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				    final String albumName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				    final long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
				    final String artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				    final String album_artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST));
				    final int trackNumber = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
				    final long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
				    final int year = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));
				    final String composer = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER));
				    final String genre = getGenreNames(id);
				    final long bitrate = bitsPerSecond(bytes,duration);

					// genreStr holds the art file name from the mood record, cut at its first dot
					// for albumPath.
					String genreStr = track.albumArtName;
					if(genreStr == null){
						genreStr = "none";
					}
					if(genreStr.contains(".")){
						genreStr = genreStr.substring(0, genreStr.indexOf('.'));
					}
				    final String albumArt = albumPath(addr,albumId,genreStr);
					// Mood tracks are given ids inside their album's tree,
					// Mu/Al/<albumId>/<trackId>.
					final String parentId = "Mu/Al/"+albumId;
					final String trackid = parentId+"/"+id;
					final TrackItem item =
							new TrackItem(
									trackid,
									titleName,
									albumName,
									trackNumber,
									year,
									genre,
									parentId);


					if (artistName != null && !artistName.isEmpty()) {
						item.addProperty(
							new Contributor("dc:creator", artistName)); //$NON-NLS-1$
						item.addProperty(
								new Contributor("upnp:artist", artistName)); //$NON-NLS-1$
					}

					if (album_artistName != null && !album_artistName.isEmpty()) {
						item.addProperty(
							new Contributor("upnp:artist", "AlbumArtist", album_artistName)); //$NON-NLS-1$
					}

					if (composer != null && !composer.isEmpty()) {
						item.addProperty(
								new Contributor("upnp:author", "Composer", composer)); //$NON-NLS-1$
					}

					if (albumArt != null && !albumArt.isEmpty()) {
						item.addEntry(new AlbumArtUri(albumArt, "JPEG_LRG"));
						item.addEntry(new AlbumArtUri(albumArt+"?sub=SM", "JPEG_SM"));
						item.addEntry(new AlbumArtUri(albumArt+"?sub=TN", "JPEG_TN"));
					}

					// TrackInfo is built from the stored record, so buildTrackItem uses its codec,
					// bits, rate and channels without another database read.
					final TrackInfo trackInfo = new TrackInfo(
							track.codec,
							track.bitsPerSample,
							track.sampleRate,
							track.numChannels,
							null
							);

					didl = didl.concat(buildTrackItem(item,id,mimeType,bytes,duration,bitrate,trackInfo,addr));
					req_i++;
				}

				cursor.close();
	    	}

		}catch(Exception e){
			Log.e("PrvContentDirectory","listMoodTracks exception: "+e.getMessage());
			e.printStackTrace();
		}
    	return new BrowseResult(didl,req_i,count);


    }

    /**
     * Lists video items from the cached video query, used by search. Each item has its stream URL,
     * a thumbnail offered as three art sizes, and collection and series names taken from the
     * folders in its path.
     */
    private BrowseResult listVideos(final String browseID, final long start, final long req , final String selection, final String[] selectionArgs, final String sortOrder, final int limit , final String addr) {

		final CursorHolder holder = queryVideos(selection, selectionArgs, sortOrder, limit);

    	String didl = ""; //$NON-NLS-1$
    	int req_i = 0;
    	int count;

		if(holder != null){
			try{
				final Cursor cursor = holder.getCursor();
				if(cursor != null){
					if(cursor.moveToPosition((int)start) && !cursor.isAfterLast()){
						String parent = browseID;
						while(true){
							final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
							final long bytes = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
							final String titleName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
							final String description = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DESCRIPTION));
							final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
							final long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
							final String resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
							final String albumName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
							final String artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
							final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
							final String videoUrl = videoPath(addr, id, mimeToExtension(mimeType));
							final String thumbnail = thumbnailPath(addr, id);
							if(parent == null){
								// Without a browse id, items go under "Mo", so their ids match the
								// ones listMovies builds.
								parent = "Mo";
							}
							final String itemId = parent+"/"+id;
							// folder levels below the storage root name the collection and the series
							final String[] parts = path.split("/");
							// For a path such as /storage/emulated/0/Movies/Docs/a.mp4 the split
							// gives 7 parts and parts[5] is "Docs". An 8-part path adds parts[6]
							// as the series. Other depths leave both empty.
							String collection;
							String series;
							if(parts.length == 7){
								collection = parts[5];
								series = "";
							}else if(parts.length == 8){
								collection = parts[5];
								series = parts[6];
							}else{
								collection = "";
								series = "";
							}
							Log.v("PrvContentDirectory", "Path: "+path+" :Col-"+collection+" :Ser-"+series+" :len:"+parts.length);
							// The collection and series are passed in the last two positions,
							// which buildVideoItem writes as the folder path.
							final VideoItem item = new VideoItem(itemId, titleName, artistName, albumName, description, parent, collection, series);

							if (artistName != null && !artistName.isEmpty()) {
								item.addProperty(
									new Contributor("dc:creator", artistName)); //$NON-NLS-1$
								item.addProperty(
										new Contributor("upnp:artist", artistName)); //$NON-NLS-1$
							}

							if (thumbnail != null && !thumbnail.isEmpty()) {
								item.addEntry(new AlbumArtUri(thumbnail, "JPEG_LRG"));
								item.addEntry(new AlbumArtUri(thumbnail+"?sub=SM", "JPEG_SM"));
								item.addEntry(new AlbumArtUri(thumbnail+"?sub=TN", "JPEG_TN"));
							}

							// The resolution string goes into buildDidl's info slot and is written
							// as the res resolution attribute.
							didl = didl.concat(buildDidl(item, videoUrl, mimeType, bytes, duration, resolution));
							req_i++;
							// Same paging rule as the other cursor listings: stop at req or at the
							// last row, and 0 lists to the end.
							if(req_i == req || cursor.isLast()){
								break;
							}
							cursor.moveToNext();
						}
					}
					count = cursor.getCount();
				}else{
					count = 0;
				}
			}catch(Exception e){
				e.printStackTrace();
				throw new ActionError();
			}finally{
				holder.release();
			}
		}else{
			count = 0;
		}

    	return new BrowseResult(didl,req_i,count);
    }

	/**
	 * Name of the MediaStore artist with this id, or "" if there is none. browse uses it as the
	 * artist=? argument for listAlbumsByArtist.
	 */
	private String getArtistName(final long id) {
		final Context context = this.context;
		final String[] projection = new String[]{
		        "_ID",
		        MediaStore.Audio.Artists.ARTIST
				};

		final String[] colArg = new String[]{Long.toString(id)};
		final Cursor cursor = queryResolver(context , MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				projection, "_id=?", colArg, null);
		if(cursor != null){
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				final String artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
				cursor.close();
				return artistName;
			}
			cursor.close();
		}
		return "";
	}

    /**
     * Emits the four fixed Music children by index. Each loop turn advances req_i whether or not a
     * container was written: start 2 with req 10 adds Playlists and Tracks for i = 2 and 3, while
     * i = 4 and 5 add nothing, yet req_i reaches 4.
     */
    private BrowseResult browseMusic(final String addr, final long start, final long req){


    	String didl = ""; //$NON-NLS-1$

        int i = (int)start;
        final int pageSize = musicPageSize;
    	int req_i = 0;

    	while (req_i < req && req_i < pageSize) {
    		switch (i) {
			case 0:{
				//Albums
		    	didl = didl + buildContainer("Mu/Al", addr, "Albums", countAlbums());  //$NON-NLS-1$//$NON-NLS-2$
			}
				break;
			case 1:{
				//Artists
		    	didl = didl + buildContainer(ARTISTS_CONTAINER_ID, addr, "Artists", countArtists());  //$NON-NLS-1$//$NON-NLS-2$
			}
				break;
			case 2:{
				//Playlists
		    	didl = didl + buildContainer("Mu/Pl", addr, "Playlists", countPlaylists());  //$NON-NLS-1$//$NON-NLS-2$
				}
				break;
			case 3:{
				//Tracks
		    	didl = didl + buildContainer(MUSIC_TRACK_PREFIX, addr, "Tracks", countAudio());  //$NON-NLS-1$//$NON-NLS-2$
			}
				break;
			default:
				break;
			}
		    ++req_i;
        	i++;

    	}

        // totalMatches is always the fixed page size of 4.
        return new BrowseResult(didl,req_i,pageSize);

    }

	/**
	 * Uncached artists query. search uses it to find the first artist id matching an artist
	 * selection, then closes it.
	 */
	private Cursor queryArtists(
			final String selection,
			final String[] selectionArgs, final String sortOrder) {
		final Context context = this.context;
		final String[] projection = new String[]{
		        "_ID",
		        MediaStore.Audio.Artists.ARTIST_KEY,
		        MediaStore.Audio.Artists.ARTIST,
		        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
		        MediaStore.Audio.Artists.NUMBER_OF_TRACKS
				};
		final Cursor ret = queryResolver(context , MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);


		return ret;
	}

    /**
     * Lists image items from the cached image query, used by search. It splits each file path to
     * find the year, month and day folders and renders each picture with buildImageItem.
     */
    private BrowseResult listImages(final String browseID, final long start, final long req , final String selection, final String[] selectionArgs, final String sortOrder, final int limit , final String addr) {

		final CursorHolder holder = queryImages(selection, selectionArgs, sortOrder, limit);

    	String didl = ""; //$NON-NLS-1$
    	int req_i = 0;
    	int count;

		if(holder != null){
			try{
				final Cursor cursor = holder.getCursor();
				if(cursor != null){
					if(cursor.moveToPosition((int)start) && !cursor.isAfterLast()){
						String parent = browseID;
						while(true){
							final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
							final long bytes = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
							final String titleName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
							long height;
							long width;
							// Without dimension support both stay 0, so buildImageItem chooses TN
							// and adds no scaled copies.
							if(TimeUtils.supportsImageDimensions()){
								height = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
								width = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
							}else{
								height = 0L;
								width = 0L;
							}
							final String description = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION));
							cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
							final long dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
							final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
							final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
							final String pictureUrl = originalImagePath(addr, id, mimeToExtension(mimeType));
							if(parent == null){
								parent = IMAGE_ID;
							}
							final String itemId = parent+"/"+id;
							// date_taken is in milliseconds since the epoch. It is formatted as
							// yyyy-MM-dd in the default time zone with US digits.
							final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(dateTaken));
							// folder levels below the storage root name the year, month and day
							final String[] parts = path.split("/");
							String yearDir;
							String monthDir;
							String dayDir;
							// For example, /storage/emulated/0/Pictures/2019/07/14/a.jpg has 9
							// parts, which gives year 2019, month 07 and day 14. 7 parts give only
							// a year, and 8 parts a year and a month.
							if(parts.length == 7){
								yearDir = parts[5];
								monthDir = "";
								dayDir = "";
							}else if(parts.length == 8){
								yearDir = parts[5];
								monthDir = parts[6];
								dayDir = "";
							}else if(parts.length == 9){
								yearDir = parts[5];
								monthDir = parts[6];
								dayDir = parts[7];
							}else{
								yearDir = "";
								monthDir = "";
								dayDir = "";
							}
							Log.v("PrvContentDirectory", "Path: "+path+" :Year-"+yearDir+" :Month-"+monthDir+" :Day-"+dayDir+" :len:"+parts.length);
							didl = didl.concat(buildImageItem(new ImageItem(itemId, titleName, date, description,
									parent, yearDir, monthDir, dayDir), pictureUrl, mimeType, bytes, height, width));
							req_i++;
							// Same paging rule: stop at req or at the last row.
							if(req_i == req || cursor.isLast()){
								break;
							}
							cursor.moveToNext();
						}
					}
					count = cursor.getCount();
				}else{
					count = 0;
				}
			}catch(Exception e){
				e.printStackTrace();
				throw new ActionError();
			}finally{
				holder.release();
			}
		}else{
			count = 0;
		}

    	return new BrowseResult(didl,req_i,count);
    }

	private CursorHolder queryArtistCursor(
			final String selection,
			final String[] selectionArgs, final String sortOrder, final int limit) {
		final Context context = this.context;
		final String[] projection = new String[]{
		        "_ID",
		        MediaStore.Audio.Artists.ARTIST_KEY,
		        MediaStore.Audio.Artists.ARTIST,
		        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
		        MediaStore.Audio.Artists.NUMBER_OF_TRACKS
				};
		// Cached variant of queryArtists used by listArtists. The caller must release the holder.
		final CursorHolder ret =  cache.cachedQuery(context , MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				projection, selection, selectionArgs, sortOrder, limit);

		return ret;
	}

    /**
     * Lists the entries of one playlist. buildMediaItem returns null for classes it does not
     * handle; those entries are skipped and not counted, while totalMatches is still the whole
     * playlist size.
     */
    private BrowseResult listPlaylistChannels(String addr, final long start,
    		final long req, final long parent) {
    	final PlaylistManager pls = PlaylistManager.getInstance();

    	if(addr == null){
    		// Default parent Mu/Pl/<playlist>, so entries become Mu/Pl/<playlist>/<trackId>.
    		addr = "Mu/Pl"+ "/" + parent;
    	}

		final CopyOnWriteArrayList<PlayListChannel> result = pls.getTracks((int)parent);
    	int req_i = 0;
    	String didl = "";
    	int playlistSize;
		if (result != null) {
    		playlistSize = result.size() ;
    		for(int k = (int)start;k < playlistSize;k++){
    			final String resultAdd = buildMediaItem(addr,result.get(k));
    			if(resultAdd != null){
    				didl = didl.concat(resultAdd);
    				req_i++;
    			}
    			// A req of 0 never matches, so every entry from start on is listed.
    			if (req_i == req){
    				break;
                }
    		}
    	}else{
    		playlistSize = 0;
    	}

    	return new BrowseResult(didl,req_i,playlistSize);
    }

    /**
     * Lists playlist containers from the ids PlaylistManager reports, optionally filtered by a
     * name selection. Three special ids get fixed names and no art.
     */
    private BrowseResult listPlaylists(final String browseID, final long start,
    		final long req, final String selection, final String[] selectionArgs, final String sortOrder, final int limit, final String genreAddress) {
		final PlaylistManager pls = PlaylistManager.getInstance();
		String addr;
		if(browseID == null){
			addr = "Mu/Pl";
		}else{
			addr = browseID;
		}
		final ArrayList<Integer> playlists = new ArrayList<Integer>();

		pls.getPlaylistIds(playlists, new ArrayList<>());

		// Filtering runs only for selections that mention name. matchesSelection then checks each
		// playlist name against the first argument.
		if(selection != null && selection.contains("name") && selectionArgs != null){
			final Iterator<Integer> iter = playlists.iterator();
			while(iter.hasNext()){
				final String name = pls.getPlaylistName(iter.next().intValue());
				if(name != null && matchesSelection(name, selection, selectionArgs)){
					continue;
				}
				iter.remove();
			}
		}

    	final int playlistSize = playlists.size() ;
		String didl = "";
		int req_i = 0;
		for(int k = (int)start;k < playlistSize;k++){
			final int playerId = playlists.get(k).intValue();
			String art = null;
			String name;
        	// The three negative ids are built-in lists with fixed names and no artwork.
        	if(playerId == -10){
        		name = "Recently Added";
        	}else if(playerId == -11){
        		name = "Random Playlist";
        	}else if(playerId == -12){
        		name = "Moodgrid";
        	}else{
    			name = pls.getPlaylistName(playerId);
    			// The art URL uses the playlist's image file name under genreAddress as the base.
    			art = playlistPath(genreAddress,playerId,pls.getPlaylistImageName(playerId));
       			Log.i("PrvContentDirectory", "Playlist "+name+" icon "+art);
        	}

    	    // The child count is 0 here. buildPlaylistContainer takes the container's parentID and
    	    // title from the PlaylistItem accessors as its comment describes.
    	    didl = didl.concat(buildPlaylistContainer(new PlaylistItem(addr+"/"+playerId, name, art, 0, addr)));


    		// Stops once req containers are written. A req of 0 lists every playlist from start
    		// on.
    		if (++req_i == req){
    			break;
            }
    	}

    	return new BrowseResult(didl,req_i,playlistSize);
    }

    /**
     * Emits the same three root children as browseRoot, paged by limit (3). Like browseMusic, it
     * counts loop turns rather than written containers.
     */
    private BrowseResult browsePictures(final String addr, final long start, final long req){


    	String didl = ""; //$NON-NLS-1$

        int i = (int)start;
        final int childCount = limit;
    	int req_i = 0;
    	while (req_i < req && req_i < childCount) {
    		switch (i) {
			case 0:{
				//Music
		    	didl = didl + buildContainer("Mu", addr, "Music", musicPageSize);  //$NON-NLS-1$//$NON-NLS-2$
			}
				break;
			case 1:{
				//Movies
		    	didl = didl + buildContainer("Mo", addr, "Movies", countVideos());  //$NON-NLS-1$//$NON-NLS-2$
			}
				break;
			case 2:{
				//Pictures
		    	didl = didl + buildContainer(IMAGE_ID, addr, "Pictures", countImages());  //$NON-NLS-1$//$NON-NLS-2$
			}
				break;
			default:
				break;
			}
		    ++req_i;

        	i++;
    	}

        return new BrowseResult(didl,req_i,childCount);

    }
    /**
     * A folder name with the number of files found under it. It starts at 1 because it is created
     * for the first file seen.
     */
    private class CountedName {
        int getCount() {
            return count;
        }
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

        // Cached genres query. limit is only part of the cache key.
        return cache.cachedQuery(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, sortOrder, limit);
    }

    private CursorHolder queryVideos(String selection, String[] selectionArgs, String sortOrder, int limit) {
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

        // Cached video query. DATA is what listVideos and listFolders split into folder names.
        return cache.cachedQuery(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, sortOrder, limit);
    }

    /**
     * Maps a MIME type to a file extension with a leading dot, for example "audio/flac" to
     * ".flac". Unknown types give ".x" and are logged. A null type throws NullPointerException at
     * the first comparison.
     */
    private static String mimeToExtension(String mimeType) {
        String extension = "x";
        if (mimeType.equals("audio/mpeg"))
            extension = "mp3";
        else if (mimeType.equals("audio/flac") || mimeType.equals("audio/x-flac"))
            extension = "flac";
        else if (mimeType.equals("audio/mp4a-latm") || mimeType.equals("audio/aac"))
            extension = "m4a";
        else if (mimeType.equals("audio/aac-adts"))
            extension = "adts";
        else if (mimeType.equals("audio/wav") || mimeType.equals("audio/x-wav"))
            extension = "wav";
        else if (mimeType.equals("audio/x-ms-wma"))
            extension = "wma";
        else if (mimeType.equals("audio/mp4") || mimeType.equals("audio/alac"))
            extension = "m4a";
        else if (mimeType.equals("application/ogg") || mimeType.equals("application/x-ogg"))
            extension = "ogg";
        else if (mimeType.equals("audio/aiff") || mimeType.equals("audio/x-aiff"))
            extension = "aif";
        else if (mimeType.equals("audio/x-dff"))
            extension = "dff";
        else if (mimeType.equals("audio/x-dsf"))
            extension = "dsf";
        else if (mimeType.equals("image/jpeg"))
            extension = "jpg";
        else if (mimeType.equals("image/png"))
            extension = "png";
        else if (mimeType.equals("image/gif"))
            extension = "gif";
        else if (mimeType.equals("image/x-ms-bmp"))
            extension = "bmp";
        else if (mimeType.equals("video/mp4"))
            extension = "mp4";
        else if (mimeType.equals("video/x-ms-wmv"))
            extension = "wmv";
        else if (mimeType.equals("video/ogg"))
            extension = "ogv";
        else if (mimeType.equals("video/mp2p"))
            extension = "m2p";
        else if (mimeType.equals("video/3gpp"))
            extension = "3gp";
        if (extension.equals("x"))
            Log.i("PrvContentDirectory", "mimeToExt: " + mimeType + " -> " + extension);
        return "." + extension;
    }

    /**
     * Id of the first genre whose name equals genre[0], or 0 if none matches or the query fails.
     */
    private long getGenreId(String[] genre) {
        long id = 0;
        String[] projection = {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME,
        };
        String selection = MediaStore.Audio.Genres.NAME + "=?";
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
     * Name of the genre with this id, or "" if it is not found.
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

    /**
     * Lists tracks from the cached audio query with the given selection, optionally with album art
     * from TrackInfo and optionally shuffled. byArtist switches to disc-stripped track numbers and
     * a Performer role. Both browse and search use it.
     */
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

                    // ok tells whether the first shuffled position could be reached. In sequential
                    // mode it stays true.
                    boolean ok = true;
                    ArrayList<Integer> shuffler = null;
                    if (moodShuffle) {
                        // A new random order is drawn only on the first page. Later pages reuse
                        // the holder's positions while the cache keeps it.
                        if (index==0) {
                            Log.d("PrvContentDirectory", "listTracks: randomising");
                            cursorHolder.randomise();
                        }
                        shuffler = cursorHolder.getPositions();
                    }
                    int idx = (int)index;
                    if (moodShuffle || cursor.moveToPosition(idx)) {
                        if (moodShuffle)
                            ok = idx < shuffler.size() && cursor.moveToPosition(shuffler.get(idx));

                        if (ok && !cursor.isAfterLast()) {

                            selectionCount = 0;

                            // Declared outside the loop, so a track without TrackInfo keeps the
                            // previous track's art name.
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

                                long bitrate = bitsPerSecond(size, duration);

                                TrackInfo trackInfo = TrackInfo.getTrackInfo(context, trackId, pathData, titleKey, mimeType, albumId);

                                String art = null;
                                // Without album art the item gets no art entries. browse and
                                // search always pass true.
                                if (withAlbumArt) {
                                    if (trackInfo != null) {
                                        albumArtName = trackInfo.getAlbumArtName();
                                    }
                                    if (albumArtName == null)
                                        albumArtName = "none";
                                    if (albumArtName.contains("."))
                                        albumArtName = albumArtName.substring(0, albumArtName.indexOf('.'));

                                    art = albumPath(baseUrl, albumId, albumArtName);
                                }

                                // MediaStore encodes the disc in the thousands of the track
                                // number, so 2005 becomes track 5 here.
                                if (byArtist)
                                    track = track % 1000;

                                // path is assigned from the first row only. Later rows keep that
                                // first album's id as their parent.
                                if (path == null)
                                    path = "Mu/Al/" + albumId;

                                String trackPath = path + "/" + String.valueOf(trackId);

                                TrackItem item = new TrackItem(trackPath, title, album, track, year, genres, path);

                                // Artists.
                                if (artist != null && !artist.isEmpty()) {
                                    // dc:creator and upnp:artist both carry the track artist. With
                                    // byArtist the artist element also gets the Performer role.
                                    item.addProperty(new Contributor("dc:creator", artist));
                                    Contributor performer;
                                    if (byArtist)
                                        performer = new Contributor("upnp:artist", "Performer", artist);
                                    else
                                        performer = new Contributor("upnp:artist", artist);
                                    // Links the contributor to its Mu/Ar/<id> container.
                                    performer.setId("Mu/Ar/" + artistId);
                                    Log.i("PrvContentDirectory", "adding artist " + artistId);
                                    item.addProperty(performer);
                                }
                                if (artistAlbum != null && !artistAlbum.isEmpty()) {
                                    item.addProperty(new Contributor("upnp:artist", "AlbumArtist", artistAlbum));
                                }
                                if (composer != null && !composer.isEmpty()) {
                                    item.addProperty(new Contributor("upnp:author", "Composer", composer));
                                }
                                // Album arts.
                                if (art != null && !art.isEmpty()) {
                                    item.addEntry(new AlbumArtUri(art, "JPEG_LRG"));
                                    item.addEntry(new AlbumArtUri(art + "?sub=SM", "JPEG_SM"));
                                    item.addEntry(new AlbumArtUri(art + "?sub=TN", "JPEG_TN"));
                                }

                                result += buildTrackItem(item, trackId, mimeType, size, duration, bitrate, trackInfo, baseUrl);

                                selectionCount++;

                                // requested 0 never equals the count, so the whole cursor from
                                // index on is listed.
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
                    // total is the whole cursor's row count, not this page's.
                    total = cursor.getCount();
                }
            } catch(Exception e) {
                e.printStackTrace();
                throw new ActionError();
            } finally {
                cursorHolder.release();
            }
        }
        return new BrowseResult(result, selectionCount, total);
    }

    /**
     * Number of all albums in MediaStore, from an uncached _ID-only query. A failed query gives 0.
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
     * Number of all artists in MediaStore, same pattern as countAlbums.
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
     * First ')' at or after start that is outside double quotes, or -1. search passes the index of
     * the '(' itself, so the look-behind at pos-1 only runs past position 0.
     */
    private int findClosingParen(String s, int start) {
        int pos = -1;
        if (s != null && !s.isEmpty()) {
            boolean quoted = false;
            for (pos = start; pos < s.length(); pos++) {
                if (s.charAt(pos) == ')' && !quoted)
                    return pos;
                if (s.charAt(pos) == '\"' && s.charAt(pos-1) != '\\')
                    quoted = !quoted;
            }
            pos = -1;
        }
        return pos;
    }

    /**
     * Track id at position idx of playlist listId, or -1 when there is no such entry.
     */
    private int getChannelIndex(int listId, int idx) {
        int channelId = -1;
        Channel channel = getChannel(listId, idx);
        if (channel != null) {
            channelId = channel.getId();
        }
        return channelId;
    }

    /**
     * Entry at position idx, or null for an unknown playlist or a position past the end. A
     * negative idx throws.
     */
    private PlayListChannel getChannel(int listId, int idx) {
        PlayListChannel channel = null;
        CopyOnWriteArrayList<PlayListChannel> tracks = PlaylistManager.getInstance().getTracks(listId);
        if (tracks != null && idx < tracks.size())
            channel = tracks.get(idx);
        return channel;
    }

    /**
     * For "=?" selections the name must equal the argument. Otherwise the argument's first and
     * last characters (the % wrappers from wrapLikePattern) are stripped and a case-insensitive
     * contains test is made: "%Rock%" matches "Hard rock". Arguments of two characters or fewer
     * match nothing.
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

    /**
     * Maps a UPnP operator to a SQL comparison. Any operator containing "=", including "!=", "<="
     * and ">=", becomes " =?", and everything else, including contains and doesNotContain, becomes
     * " LIKE ?".
     */
    private String selectionOperator(String selection) {
        String operator = " LIKE ?";
        if (selection.contains("="))
            operator = " =?";
        else if (selection.contains("contains"))
            operator = " LIKE ?";
        return operator;
    }

    /**
     * The first parameter is the operator. Operators without "=" get the value wrapped for LIKE,
     * so contains "beat" gives "%beat%", while = "Abbey Road" is passed unchanged.
     */
    private String wrapLikePattern(String selection, String select) {
        String pattern = select;
        if (! selection.contains("="))
            pattern = "%" + pattern + "%";
        return pattern;
    }

    /**
     * Every event empties the cursor cache. Only events that are not cache-only raise the evented
     * id, for example from 4 to 5.
     */
    private void updateSystemId(UpdateSystemIdEvent event) {
        cache.emptyCache();
        if (!event.isCacheOnly()) {
            Log.v("PrvContentDirectory", "updateSystemId: " + systemUpdateId);
            setPropertySystemUpdateID(systemUpdateId += 1L);
        } else {
            Log.v("PrvContentDirectory", "updateSystemId: " + systemUpdateId + ", only clearing cached cursors");
        }
    }

    /**
     * One pass over the video cursor that works out containers from the folders after "Movies".
     * With no sub1 it collects collection folders; with sub1 only, the series folders inside it;
     * with both, the files in that series. Files lying directly in the listed folder become items.
     */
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
        // Exactly one level flag is set, and that decides which of folders1, folders2 or results
        // can fill up.
        if (s1.isEmpty())
            level1 = true;
        else if (s2.isEmpty())
            level2 = true;
        else
            level3 = true;
        // index skips cursor rows, not output entries, so paging is not in terms of the folders
        // and items returned.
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

                if (parentPath == null)
                    parentPath = "Mo";

                String moviePath = parentPath + "/" + String.valueOf(trackId);

                StringTokenizer tokenizer = new StringTokenizer(dataPath, "/");
                String token = null;
                boolean match1 = false;
                boolean match2 = false;
                boolean done = false;
                boolean found = false;
                // Flags carry one step: Movies sets match1 for the next component, a matching sub1
                // sets match2, and a matching sub2 sets done. For
                // /storage/emulated/0/Movies/Docs/Nature/a.mp4 with sub1 "Docs", Nature is counted
                // as a series.
                while(tokenizer.hasMoreTokens()) {
                    token = tokenizer.nextToken();
                    if (done) {
                        if (level3) {
                            // At the series level only a file name can follow sub2. Anything
                            // deeper is logged and skipped.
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
                                // Linear search keeps one CountedName per folder name and
                                // increments it for each further file.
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
                        // Descending to the series level requires the collection name to match
                        // exactly.
                        if (token.equals(sub1) && (level2 || level3))
                            match2 = true;
                        match1 = false;
                    }
                    else if (token.equals("Movies"))
                        match1 = true;
                }

                // requested is only tested for 0, which stops after the first row. Any other value
                // scans to the end of the cursor.
                if (0 == requested)
                    break;
                if (cursor.isLast())
                    break;
                cursor.moveToNext();
            }
        }
        int total = 0;
        // Output order is series folders, then collection folders, then items. total counts all of
        // them.
        if (folders2.size() > 0) {
            for(CountedName countedName : folders2) {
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

    /**
     * Runs listFolders on the cached video query. The listing count is reported both as number
     * returned and as total.
     */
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
        return new BrowseResult(result, selectionCount, total);
    }

    /**
     * orderby, condition and criterion go to queryImages as selection, arguments and sort order.
     * limit is the cache key and encoding the server base URL. With no year given,
     * buildPhotoEntries lists year folders.
     */
    private BrowseResult browsePhotos(String objectID,
                                      long       startingIndex,
                                      long       requestedCount, 
                                      String     orderby,
                                      String[]   condition,
                                      String criterion,
                                      String year,
                                      String month,
                                      String day,
                                      int limit,
                                      String encoding)
    {
        Log.v(LOG_TAG, "browsePhotos: Year:" + year + " Month:" + month + " Day:" + day);
        String xmlOutput = "";

        CursorHolder ch = queryImages(orderby, condition, criterion, limit);

        int numberReturned = 0;
        int totalMatches = 0;
        if(null != ch) 
        {
            Cursor cursor = ch.getCursor();
            if(null != cursor) 
            {
                ListingResult lr = buildPhotoEntries(objectID, cursor, startingIndex, requestedCount, year, month, day, encoding);
                numberReturned += lr.getCount();
                xmlOutput += lr.getName();
                totalMatches += lr.getCount();
            }
            ch.release();
        }
        BrowseResult bRes = new BrowseResult(xmlOutput,
                                             numberReturned,
                                             totalMatches);

        return(bRes);
    }

    /**
     * Number of all videos in MediaStore, from an uncached _ID-only query.
     */
    private int countVideos()
    {
        int total;
        Cursor vcur = queryResolver(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.VideoColumns._ID}, null, null, null);
        total = vcur.getCount();
        vcur.close();

        return total;
    }

    /**
     * Writes an artist container with the parentID, childCount and title taken from the ArtistItem
     * accessors as shown. Artist containers are restricted but searchable, with class, title and
     * album art as children.
     */
    private static String artistContainerXml(ArtistItem artist)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<container");
        sb.append(" id=\"");
        sb.append(artist.getItemId());
        sb.append("\"");
        sb.append(" parentID=\"");
        sb.append(artist.getArtist());
        sb.append("\"");
        sb.append(" childCount=\"");
        sb.append(artist.getAlbumCount());
        sb.append("\"");
        sb.append(" restricted=\"1\"");
        sb.append(" searchable=\"1\"");
        sb.append(">");

        sb.append("<upnp:class>");
        sb.append("object.container.person.musicArtist");
        sb.append("</upnp:class>");

        sb.append("<dc:title>");
        sb.append(XmlEscaper.escape(artist.getParentId()));
        sb.append("</dc:title>");

        sb.append(albumArtXml(artist.getEntries()));

        sb.append("</container>");

        return sb.toString();
    }

    /**
     * Number of all images, with a null check on the cursor.
     */
    private int countImages()
    {
        int total = 0;
        Cursor icur = queryResolver(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, null, null, null);
        if (icur != null) 
        {
            total = icur.getCount();
            icur.close();
        }

        return(total);
    }

    /**
     * Skips entries with an empty URL and writes dlna:profileID only when a profile is set. The
     * last JPEG_TN entry is repeated once as upnp:icon after all albumArtURI elements: LRG, SM and
     * TN entries give three albumArtURI elements and one icon.
     */
    private static String albumArtXml(ArrayList<AlbumArtUri> entries)
    {
        if (entries == null)
        {
            return "";
        }
        AlbumArtUri managedUri = null;

        StringBuilder sb = new StringBuilder();
        for (AlbumArtUri entry : entries)
        {
            if (entry.getUri() != null  && !entry.getUri().isEmpty())
            {
                sb.append("<upnp:albumArtURI");
                if (entry.getProfileId() != null && !entry.getProfileId().isEmpty())
                {
                    sb.append(" dlna:profileID=\"");
                    sb.append(entry.getProfileId());
                    sb.append("\"");

                    // keep for special metadata <upnp:icon> element
                    if (entry.getProfileId().equals("JPEG_TN")) 
                    {
                        managedUri = entry;
                    }
                }
                sb.append(">");
                sb.append(XmlEscaper.escape(entry.getUri()));
                sb.append("</upnp:albumArtURI>");
            }
        }

        // The JPEG thumbnail is also published as upnp:icon.
        if (managedUri != null)
        {
            sb.append("<upnp:icon>");
            sb.append(XmlEscaper.escape(managedUri.getUri()));
            sb.append("</upnp:icon>");
        }

        return sb.toString();
    }

    /**
     * Counts whatever ids getPlaylistIds reports, used as the Playlists child count.
     */
    private int countPlaylists()
    {
        PlaylistManager pMgr = PlaylistManager.getInstance();
        ArrayList<Integer> playlists = new ArrayList<Integer>();
        pMgr.getPlaylistIds(playlists, new ArrayList<>());
        return playlists.size();
    }

    /**
     * Same layout as artist containers, plus contributors, with the class set to musicAlbum.
     */
    private static String albumContainerXml(AlbumItem album)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<container");
        sb.append(" id=\"");
        sb.append(album.getItemId());
        sb.append("\"");
        sb.append(" parentID=\"");
        sb.append(album.getArtist());
        sb.append("\"");
        sb.append(" childCount=\"");
        sb.append(album.getTrackCount());
        sb.append("\"");
        sb.append(" restricted=\"1\"");
        sb.append(" searchable=\"1\"");
        sb.append(">");

        sb.append("<upnp:class>");
        sb.append("object.container.album.musicAlbum");
        sb.append("</upnp:class>");

        sb.append("<dc:title>");
        sb.append(XmlEscaper.escape(album.getParentId()));
        sb.append("</dc:title>");

        sb.append(buildContributors(album.getProperties()));
        sb.append(albumArtXml(album.getEntries()));

        sb.append("</container>");

        return sb.toString();
    }

    /**
     * Number of all audio files, used as the Tracks child count.
     */
    private int countAudio()
    {
        int total = 0;
        Cursor acur = queryResolver(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.AudioColumns._ID}, null, null, null);
        if (acur != null) 
        {
            total = acur.getCount();
            acur.close();
        }

        return total;
    }

    /**
     * Elements are written in a fixed order: class, title, album, contributors, optional dc:date
     * and upnp:genre, album art, originalTrackNumber when non-zero, one res element per resource
     * with a URL, and the bookmark.
     */
    private static String musicTrackItemXml(TrackItem track)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<item");
        sb.append(" id=\"");
        sb.append(track.getItemId());
        sb.append("\"");
        sb.append(" parentID=\"");
        sb.append(track.getArtist());
        sb.append("\"");
        sb.append(" restricted=\"1\"");
        sb.append(">");

        sb.append("<upnp:class>");
        sb.append("object.item.audioItem.musicTrack");
        sb.append("</upnp:class>");

        sb.append("<dc:title>");
        sb.append(XmlEscaper.escape(track.getParentId()));
        sb.append("</dc:title>");

        sb.append("<upnp:album>");
        sb.append(XmlEscaper.escape(track.getArtistName()));
        sb.append("</upnp:album>");

        sb.append(buildContributors(track.getProperties()));

        if (track.getTrackNumberLabel() != null && !track.getTrackNumberLabel().isEmpty())
        {
            sb.append("<dc:date>");
            sb.append(track.getTrackNumberLabel());
            sb.append("</dc:date>");
        }

        if (track.getAlbumTitle() != null && !track.getAlbumTitle().isEmpty())
        {
            sb.append("<upnp:genre>");
            sb.append(XmlEscaper.escape(track.getAlbumTitle()));
            sb.append("</upnp:genre>");
        }

        sb.append(albumArtXml(track.getEntries()));

        if (track.getTrackNumber() != 0)
        {
            sb.append("<upnp:originalTrackNumber>");
            sb.append(track.getTrackNumber());
            sb.append("</upnp:originalTrackNumber>");
        }

        if (track.getResources() != null)
        {
            for (MediaResource resource : track.getResources())
            {
                // Resources with an empty URL are skipped. Each numeric attribute is written only
                // when positive, so transcoded variants with size 0 have no size attribute.
                if (!resource.getUri().isEmpty())
                {
                    sb.append("<res");
                    if (resource.getBitrate() > 0)
                    {
                        sb.append(" bitrate=\"");
                        sb.append(resource.getBitrate());
                        sb.append("\"");
                    }
                    if (resource.getSize() > 0)
                    {
                        sb.append(" size=\"");
                        sb.append(resource.getSize());
                        sb.append("\"");
                    }
                    if (resource.getDuration() > 0)
                    {
                        sb.append(" duration=\"");
                        // The duration is converted by TimeUtils.formatDuration before it is
                        // written.
                        sb.append(TimeUtils.formatDuration(resource.getDuration()));
                        sb.append("\"");
                    }
                    if (resource.getChannels() > 0)
                    {
                        sb.append(" nrAudioChannels=\"");
                        sb.append(resource.getChannels());
                        sb.append("\"");
                    }
                    if (resource.getSampleRate() > 0)
                    {
                        sb.append(" sampleFrequency=\"");
                        sb.append(resource.getSampleRate());
                        sb.append("\"");
                    }
                    if (resource.getBitsPerSample() > 0)
                    {
                        sb.append(" bitsPerSample=\"");
                        sb.append(resource.getBitsPerSample());
                        sb.append("\"");
                    }
                    if (!resource.getProtocolInfo().isEmpty())
                    {
                        sb.append(" protocolInfo=\"");
                        sb.append(resource.getProtocolInfo());
                        sb.append("\"");
                    }
                    sb.append(">");
                    sb.append(XmlEscaper.escape(resource.getUri()));
                    sb.append("</res>");
                }
            }
        }

        // Empty unless the item carries a bookmark.
        sb.append(bookmarkXml(track));

        sb.append("</item>");

        return sb.toString();
    }

    /**
     * Returns "" for items without a bookmark. Otherwise it wraps the bookmark store's XML in a
     * bookmark element that declares the torlemex namespace itself.
     */
    private static String bookmarkXml(MediaItem item)
    {
        String xml = "";
        Bookmark bm = item.getBookmark();
        if (bm == null)
        {
            return xml;
        }
        xml += "<bookmark id=\"bookmarkObject\" nameSpace=\"urn:schemas-torlemex-com:metadata-1-0/\" ";
        xml += " xmlns:torlemex=\"urn:schemas-torlemex-com:metadata-1-0/\">";
        xml += "<torlemex:bookmarkObject>";
        xml += bookmarks.toXml(item.getBookmark());
        xml += "</torlemex:bookmarkObject>";
        xml += "</bookmark>";
        return xml;
    }


    /**
     * Same scheme as listFolders, three levels deep under "Pictures": with no year it collects
     * year folders, with a year the month folders, with year and month the day folders, and with a
     * full date the photos of that day. Files lying directly in the listed folder become items.
     */
    private ListingResult buildPhotoEntries(String objectID, Cursor cursor, long startingIndex, long requestedCount, String year, String month, String day, String encoding)
    {
        ArrayList<CountedName> years = new ArrayList<CountedName>();
        ArrayList<CountedName> months = new ArrayList<CountedName>();
        ArrayList<CountedName> days = new ArrayList<CountedName>();
        ArrayList<String> items = new ArrayList<String>();

        if (year == null) 
        {
            year = "";
        }
        if (month == null) 
        {
            month = "";
        }
        if (day == null) 
        {
            day = "";
        }

        Boolean appendYearContainer = false;
        Boolean appendMonthContainer = false;
        Boolean appendDayContainer = false;
        Boolean appendPhotoItem = false;

        if (year.isEmpty() == true)
        {
            // no year given: list the year folders
            appendYearContainer = true;
        }
        else if (month.isEmpty() == true)
        {
            // year given: list the month folders of that year
            appendMonthContainer = true;
        }
        else if (day.isEmpty() == true)
        {
            // year and month given: list the day folders of that month
            appendDayContainer = true;
        }
        else
        {
            // full date given: list the photos of that day
            appendPhotoItem = true;
        }

        // startingIndex skips cursor rows, not output entries.
        if (cursor.moveToPosition((int) startingIndex) && (cursor.isAfterLast() == false))
        {
            while (true)
            {
                long   id;
                long   size;
                String itemTitle;
                String dataPath;
                String mimeType;
                String description;
                long   imageHeight;
                long   imageWidth;
                long   dateTaken;

                id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                itemTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                // Without dimension support the picture is treated as 0×0.
                if (TimeUtils.hasMediaDimensions())
                {
                    imageHeight = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
                    imageWidth = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
                }
                else 
                {
                    imageHeight = 0;
                    imageWidth = 0;
                }
                description = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION));
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
                dateTaken  = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
                dataPath   = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                mimeType   = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));

                String extension = mimeToExtension(mimeType);
                String resPath = originalImagePath(encoding, id, extension);

                if (objectID == null) 
                {
                    // The default parent is "Im", so photo ids become Im/<id> unless browse passes
                    // a deeper id.
                    objectID = "Im";
                }
                String currObjectID = objectID + "/" + String.valueOf(id);
                String currTitle = itemTitle;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date date = new Date(dateTaken);
                String currDate = sdf.format(date);

                // Photos are expected under .../Pictures/<year>/<month>/<day>/<file>
                StringTokenizer st = new StringTokenizer(dataPath, "/");
                // Each flag is set by a matching folder name and cleared on the next component, so
                // the matches must fall on consecutive path components. For year 2019 and month
                // 07, .../Pictures/2019/07/... walks Pictures, then 2019, then 07.
                int foundPictureDir = 0;
                int foundYearDir = 0;
                int foundMonthDir = 0;
                int foundDayDir = 0;

                while (st.hasMoreTokens())
                {
                    String token = st.nextToken();
                    
                    if (foundDayDir == 1) 
                    {
                        // We are below the requested day folder
                        if (appendPhotoItem)
                        {
                            // A file name must directly follow the day folder. Anything deeper is
                            // logged and skipped.
                            if (!st.hasMoreTokens())
                            {
                                Log.v(LOG_TAG, token + " is a photo...: " + itemTitle);

                                String dataDir = currObjectID;
                                String dataTitle = currTitle;
                                String dataDate = currDate;
                                ImageItem photo = new ImageItem(dataDir, dataTitle, dataDate, description, objectID,
                                                            year, month, day);
                                items.add(buildImageItem(photo, resPath, mimeType, size, imageHeight, imageWidth));
                            }
                            else
                            {
                                Log.i(LOG_TAG, "Error: too many directories in this video path: " + dataPath);
                            }
                        }
                        break;
                    }
                    else if (foundMonthDir == 1) 
                    {
                        if (appendDayContainer)
                        {
                            // A component with more after it is a day folder, counted once per
                            // photo beneath it.
                            if (st.hasMoreTokens())
                            {
                                // We are in an intermediary folder of the month
                                // Increment count or create a new one
                                Boolean exists = false;
                                for (CountedName cn : days)
                                {
                                    if (cn.getName().equals(token))
                                    {
                                        cn.increment();
                                        exists = true;
                                        break;
                                    }
                                }
                                if (exists == false)
                                {
                                    CountedName cnew = new CountedName(token);
                                    days.add(cnew);
                                    Log.v(LOG_TAG, "photoItem: new day:" + token);
                                }
                            }
                            else 
                            {
                                Log.v(LOG_TAG, token + " is a day dir movie...");
                                // The file lies directly in the month folder
                                String dataDir = currObjectID;
                                String dataTitle = currTitle;
                                String dataDate = currDate;
                                ImageItem photo = new ImageItem(dataDir, dataTitle, dataDate, description, objectID,
                                                            year, month, day);
                                items.add(buildImageItem(photo, resPath, mimeType, size, imageHeight, imageWidth));
                            }
                        }

                        // The requested day folder: its photos follow
                        if (token.equals(day) && appendPhotoItem == true)
                        {
                            foundDayDir = 1;
                        }
                        foundMonthDir = 0;
                    }
                    else if (foundYearDir == 1) 
                    {
                        if (appendMonthContainer)
                        {
                            // A component with more after it is a month folder of the listed year.
                            if (st.hasMoreTokens())
                            {
                                // We are in an intermediary folder of the year
                                // Increment count or create a new one
                                Boolean exists = false;
                                for (CountedName cn : months)
                                {
                                    if (cn.getName().equals(token))
                                    {
                                        cn.increment();
                                        exists = true;
                                        break;
                                    }
                                }
                                if (exists == false)
                                {
                                    CountedName cnew = new CountedName(token);
                                    months.add(cnew);
                                    Log.v(LOG_TAG, "photoItem: new month:" + token);
                                }
                            }
                            else 
                            {
                                Log.v(LOG_TAG, token + " is a month dir movie...");

                                // The file lies directly in the year folder
                                String dataDir = currObjectID;
                                String dataTitle = currTitle;
                                String dataDate = currDate;
                                ImageItem photo = new ImageItem(dataDir, dataTitle, dataDate, description, objectID,
                                                            year, month, day);

                                items.add(buildImageItem(photo, resPath, mimeType, size, imageHeight, imageWidth));
                            }
                        }

                        // The requested month folder: go on with the days
                        if (token.equals(month) && (appendDayContainer || appendPhotoItem))
                        {
                            foundMonthDir = 1;
                        }
                        foundYearDir = 0;
                    }
                    else if (foundPictureDir == 1) 
                    {
                        if (appendYearContainer)
                        {
                            // A component with more after it under Pictures is a year folder.
                            if (st.hasMoreTokens())
                            {
                                // We are in a year folder
                                // Increment count or create a new one
                                Boolean exists = false;
                                for (CountedName cn : years)
                                {
                                    if (cn.getName().equals(token))
                                    {
                                        cn.increment();
                                        exists = true;
                                        break;
                                    }
                                }
                                if (exists == false)
                                {
                                    CountedName cnew = new CountedName(token);
                                    years.add(cnew);
                                    Log.v(LOG_TAG, "photoItem: new year:" + token);
                                }
                            }
                            else 
                            {
                                Log.v(LOG_TAG, token + " is a root dir picture...");

                                // The file lies directly in the pictures folder
                                String dataDir = currObjectID;
                                String dataTitle = currTitle;
                                String dataDate = currDate;
                                ImageItem photo = new ImageItem(dataDir, dataTitle, dataDate, description, objectID,
                                                            year, month, day);
                                items.add(buildImageItem(photo, resPath, mimeType, size, imageHeight, imageWidth));
                            }
                        }

                        // The requested year folder: go on with the months
                        if (token.equals(year) && (appendMonthContainer || appendDayContainer || appendPhotoItem))
                        {
                            foundYearDir = 1;
                        }
                        foundPictureDir = 0;
                    }
                    else if (token.equals("Pictures")) 
                    {
                        foundPictureDir = 1;
                    }
                }

                // requestedCount is only tested for 0, which stops after the first row. Any other
                // value scans to the end.
                if (0 == requestedCount)
                {
                    break;
                }
                else if (cursor.isLast())
                {
                    break;
                }
                else
                {
                    cursor.moveToNext();
                }
            }
        }

        String xmlOutput = "";
        int totalOutput = 0;
        // Only one of the days, months or years lists can be non-empty in a call, because exactly
        // one append flag is set. Containers come before items.
        if (days.size() > 0)
        {
            for (CountedName cn : days)
            {
                xmlOutput += buildContainer(objectID + "/" + cn.getName(),
                                            objectID,
                                            cn.getName(),
                                            cn.getCount());            
                totalOutput++;
            }
        }
        if (months.size() > 0)
        {
            for (CountedName cn : months)
            {
                xmlOutput += buildContainer(objectID + "/" + cn.getName(),
                                            objectID,
                                            cn.getName(),
                                            cn.getCount());            
                totalOutput++;
            }
        }
        if (years.size() > 0)
        {
            for (CountedName cn : years)
            {
                xmlOutput += buildContainer(objectID + "/" + cn.getName(),
                                            objectID,
                                            cn.getName(),
                                            cn.getCount());
                totalOutput++;
            }
        }
        if (items.size() > 0)
        {
            for (String video : items)
            {
                xmlOutput += video;
                totalOutput++;
            }
        }

        return new ListingResult(xmlOutput, totalOutput);
    }

    /**
     * Writes the id and parentID escaped, then class, title, the optional dc:date and
     * dc:description, album art, one res element per resource with a URL, and an optional folder
     * path.
     */
    private static String photoItemXml(ImageItem photo)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<item");
        sb.append(" id=\"");
        sb.append(XmlEscaper.escape(photo.getItemId()));
        sb.append("\"");
        sb.append(" parentID=\"");
        sb.append(XmlEscaper.escape(photo.getArtist()));
        sb.append("\"");
        sb.append(" restricted=\"1\"");
        sb.append(">");

        sb.append("<upnp:class>");
        sb.append("object.item.imageItem.photo");
        sb.append("</upnp:class>");

        sb.append("<dc:title>");
        sb.append(XmlEscaper.escape(photo.getParentId()));
        sb.append("</dc:title>");

        if (photo.getMake() != null && !photo.getMake().isEmpty())
        {
            sb.append("<dc:date>");
            sb.append(XmlEscaper.escape(photo.getMake()));
            sb.append("</dc:date>");
        }
        if (photo.getModel() != null && !photo.getModel().isEmpty())
        {
            sb.append("<dc:description>");
            sb.append(XmlEscaper.escape(photo.getModel()));
            sb.append("</dc:description>");
        }

        sb.append(albumArtXml(photo.getEntries()));

        if (photo.getResources() != null)
        {
            for (MediaResource resource : photo.getResources())
            {
                if (!resource.getUri().isEmpty())
                {
                    sb.append("<res");
                    if (resource.getSize() > 0)
                    {
                        sb.append(" size=\"");
                        sb.append(resource.getSize());
                        sb.append("\"");
                    }
                    if (resource.getResolution() != null && !resource.getResolution().isEmpty())
                    {
                        sb.append(" resolution=\"");
                        sb.append(resource.getResolution());
                        sb.append("\"");
                    }
                    if (!resource.getProtocolInfo().isEmpty())
                    {
                        sb.append(" protocolInfo=\"");
                        sb.append(resource.getProtocolInfo());
                        sb.append("\"");
                    }
                    sb.append(">");
                    sb.append(XmlEscaper.escape(resource.getUri()));
                    sb.append("</res>");
                }
            }
        }

        // The folder path joins up to three parts with backslashes, as in a\b\c. Each later part
        // is written only when the parts before it are non-empty. buildPhotoEntries passes the
        // year, month and day as the ImageItem's last three arguments.
        if (photo.getExposure() != null && !photo.getExposure().isEmpty())
        {
            sb.append("<desc id=\"folderPath\" ");
            sb.append("nameSpace=\"urn:schemas-microsoft-com:WMPNSS-1-0/\" ");
            sb.append("xmlns:microsoft=\"urn:schemas-microsoft-com:WMPNSS-1-0/\">");
            sb.append("<microsoft:folderPath>");
            sb.append(XmlEscaper.escape(photo.getExposure()));
            if (photo.getFocalLength() != null && !photo.getFocalLength().isEmpty())
            {
                sb.append("\\");
                sb.append(XmlEscaper.escape(photo.getFocalLength()));
                if (photo.getIsoSpeed() != null && !photo.getIsoSpeed().isEmpty())
                {
                    sb.append("\\");
                    sb.append(XmlEscaper.escape(photo.getIsoSpeed()));
                }
            }
            sb.append("</microsoft:folderPath>");
            sb.append("</desc>");
        }

        sb.append("</item>");

        return sb.toString();
    }

    /**
     * The parameters are, in order, selection, its arguments and the sort order. limit only goes
     * into the cache key.
     */
    private CursorHolder queryImages(String gbyh, String[] condition, String criterion, int limit)
    {
        ArrayList<String> pCols = new ArrayList<String>();
        pCols.add(ImageColumns._ID);
        pCols.add(ImageColumns.SIZE);
        pCols.add(ImageColumns.MIME_TYPE);
        pCols.add(ImageColumns.TITLE);
        // HEIGHT and WIDTH are projected only when TimeUtils.hasMediaDimensions() is true, and
        // buildPhotoEntries reads them under the same test.
        if (TimeUtils.hasMediaDimensions())
        {
            pCols.add(ImageColumns.HEIGHT);
            pCols.add(ImageColumns.WIDTH);
        }
        pCols.add(ImageColumns.DESCRIPTION);
        pCols.add(ImageColumns.ORIENTATION);
        pCols.add(ImageColumns.DATE_TAKEN);
        pCols.add(ImageColumns.DATA);

        String[] projection = pCols.toArray(new String[pCols.size()]);
        CursorHolder ch;
        ch = cache.cachedQuery(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, gbyh, condition, criterion, limit);

        return ch;
    }
    /**
     * Same value as MUSIC_TRACK_PREFIX. deleteItem matches it to delete single tracks by id.
     */
    public static final String TRACK_TYPE_ID = "Mu/Tr";

    /**
     * deleteMedia type codes for a single track, a video and a picture.
     */
    private static final int KIND_FILES = 2;
    private static final int KIND_VIDEO = 4;
    private static final int KIND_PHOTOS = 5;


    //------------------------------------------------------------------
    private static String buildContributors(PersonList persons) {
        // Contributors with empty text are skipped. role and id attributes are written only when
        // set, as in <upnp:artist role="AlbumArtist">Name</upnp:artist>.
        if ((persons == null) || (persons.isEmpty())) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Contributor person : persons) {
            if ((person.getText() != null) && (!person.getText().isEmpty())) {
                sb.append("<");
                sb.append(person.getElementName());
                if ((person.getRole() != null) && (!person.getRole().isEmpty())) {
                    sb.append(" role=\"");
                    sb.append(person.getRole());
                    sb.append("\"");
                }
                if ((person.getId() != null) && (!person.getId().isEmpty())) {
                    sb.append(" id=\"");
                    sb.append(person.getId());
                    sb.append("\"");
                }
                sb.append(">");
                sb.append(XmlEscaper.escape(person.getText()));
                sb.append("</");
                sb.append(person.getElementName());
                sb.append(">");
            }
        }
        return sb.toString();
    }

    //------------------------------------------------------------------
    public static String buildPlaylistContainer(PlaylistItem pl) {
        // The playlist's first URI stands in as its album art. As in photoItemXml, the title is
        // what the item's callers give as its second argument and the parent id as its fifth.
        return buildContainerXml(pl.getItemId(), pl.getArtist(), pl.getParentId(), pl.getTrackCount(), "object.container.playlistContainer", pl.getFirstUri());
    }

    /**
     * Turns one playlist entry into item XML according to its upnp class. A null class counts as
     * audio. Classes other than audio, image and video give null, which listPlaylistChannels
     * skips.
     */
    private String buildMediaItem(String containerId, PlayListChannel channel) {

        // Entry ids are the container plus the entry's own id, for example Mu/Pl/3/17.
        String  itemId = appendIndex(containerId, channel.getId());
        String title = channel.getTitle();
        String upnpClass = channel.getUpnpClass();
        String res = null;
        // items without a class are treated as audio tracks
        if ((upnpClass == null) || upnpClass.startsWith("object.item.audioItem")) {
            // The entry's metadata is refreshed and prepared before its fields are read.
            channel.refresh();
            String artist = channel.getArtist();
            String albumArtist = channel.getAlbumArtist();
            String album = channel.getAlbum();
            String trackStr = channel.getTrackNumberText();
            int track = -1;
            if (trackStr != null) {
                try {
                    // A non-numeric track text leaves -1.
                    track = Integer.valueOf(trackStr);
                } catch (Exception ignored) {
                }
            }
            channel.prepare();
            String composer = channel.getComposer();

            channel.prepare();
            String mime = channel.getMimeType();

            // The MIME type is passed in the sixth position, which the other TrackItem callers
            // fill with genre names.
            TrackItem trackItem = new TrackItem(itemId, title, album, track, 0, mime, containerId);
            if ((artist != null) && (!artist.isEmpty())) {
                trackItem.addProperty(new Contributor("dc:creator", artist));
                trackItem.addProperty(new Contributor("upnp:artist", artist));
            }
            if ((albumArtist != null) && (!albumArtist.isEmpty())) {
                trackItem.addProperty(new Contributor("upnp:artist", "AlbumArtist", albumArtist));
            }
            if ((composer != null) && (!composer.isEmpty())) {
                trackItem.addProperty(new Contributor("upnp:author", "Composer", composer));
            }
            // Art entries and resources are taken from the entry as stored, not rebuilt from
            // MediaStore.
            trackItem.setEntries(channel.getEntries());
            trackItem.setResources(channel.getResources());

            res = musicTrackItemXml(trackItem);

        } else if (upnpClass.startsWith("object.item.imageItem")) {
            String creator = channel.getCreator();

            // Picture entries get no folder path, so photoItemXml writes no folder-path element
            // for them.
            ImageItem image = new ImageItem(itemId, title, creator, null, containerId, "", "", "");
            image.setEntries(channel.getEntries());
            image.setResources(channel.getResources());

            res = photoItemXml(image);

        } else if (upnpClass.startsWith("object.item.videoItem")) {
            channel.getCreator();
            String artist = channel.getArtist();
            String album = channel.getAlbum();

            VideoItem video = new VideoItem(itemId, title, artist, album, null, containerId, "", "");
            if ((artist != null) && (!artist.isEmpty())) {
                video.addProperty(new Contributor("dc:creator", artist));
                video.addProperty(new Contributor("upnp:artist", artist));
            }

            video.setEntries(channel.getEntries());
            video.setResources(channel.getResources());

            res = buildVideoItem(video);
        }

        return res;
    }

    //------------------------------------------------------------------
    private IndexedName parseQuotedString(String[] words, int index) {

        // When words[index] opens a quote, it joins words with single spaces until one ends in an
        // unescaped quote, unescaping each, then strips the outer quotes. ["\"Abbey", "Road\"",
        // "and"] at 0 gives "Abbey Road" and index 2. A word without an opening quote gives null
        // with the index unchanged.
        String name = null;
        if (words[index].startsWith("\"")) {
            name = unescape(words[index]);
            while (!isQuoted(words[index])) {
                index += 1;
                // Running out of words stops the join. The outer characters are still stripped
                // below.
                if (index >= words.length) {
                    Log.v("PrvContentDirectory", "Error, out of string: " + index + " :" + words.length);
                    break;
                }
                String word = unescape(words[index]);
                name = name.concat(" ").concat(word);
            }
            name = name.substring(1, name.length() - 1);
            index += 1;
        }
        return new IndexedName(name, index);
    }


    //------------------------------------------------------------------
    private static String buildContainerXml(String itemId, String parentId, String title, int numChildren, String upnpClass, String albumArt) {

        // Writes a restricted, searchable container with an escaped id, parent and title, the
        // given class, and an optional albumArtURI without a profile.
        StringBuilder sb = new StringBuilder();

        sb.append("<container id=\"");
        sb.append(XmlEscaper.escape(itemId));
        sb.append("\" parentID=\"");
        sb.append(XmlEscaper.escape(parentId));
        sb.append("\" childCount=\"");
        sb.append(numChildren);
        sb.append("\" restricted=\"1\" searchable=\"1\">");

        sb.append("<dc:title>");
        sb.append(XmlEscaper.escape(title));
        sb.append("</dc:title>");

        sb.append("<upnp:class>" + upnpClass + "</upnp:class>");

        if (albumArt != null) {
            sb.append("<upnp:albumArtURI>");
            sb.append(XmlEscaper.escape(albumArt));
            sb.append("</upnp:albumArtURI>");
        }

        sb.append("</container>");

        return sb.toString();
    }


    //------------------------------------------------------------------
    private String checkSearchOperator(String oper) {
        // Returns the operator in its original case when it is one of the UPnP search operators
        // listed, or null otherwise.
        if (     oper.equalsIgnoreCase("=") ||
                 oper.equalsIgnoreCase("!=") ||
                 oper.equalsIgnoreCase("<") ||
                 oper.equalsIgnoreCase("<=") ||
                 oper.equalsIgnoreCase(">") ||
                 oper.equalsIgnoreCase(">=") ||
                 oper.equalsIgnoreCase("contains") ||
                 oper.equalsIgnoreCase("doesNotContain") ||
                 oper.equalsIgnoreCase("derivedfrom") ||
                 oper.equalsIgnoreCase("exists")
                ) {
            return oper;

        } else {
            return null;
        }
    }

    //------------------------------------------------------------------
    private static String buildContainer(String id, String parentId, String title, int numChildren) {
        // A plain object.container with no art. It is used for the fixed root and Music children
        // and for folder containers.
        return buildContainerXml(id, parentId, title, numChildren, "object.container", null);
    }


    //------------------------------------------------------------------
    private CursorHolder queryVideoThumbnail(String selection, String[] selectionArgs, String sortOrder, int limit) {

        String[] projection = new String[]{
                MediaStore.Video.Thumbnails._ID,
                MediaStore.Video.Thumbnails.DATA
        };

        return cache.cachedQuery(context, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder, limit);
    }

    /**
     * Elements are written in a fixed order: class, title, optional album and description,
     * contributors, album art, resources, folder path, bookmark. As in photoItemXml, the title
     * is what the item's callers give as its second argument and the parent id as its sixth.
     */
    private static String buildVideoItem(VideoItem video) {

        // The id and parentID are escaped. The values used are the VideoItem accessors as they
        // stand.
        StringBuilder sb = new StringBuilder();
        sb.append("<item id=\"");
        sb.append(XmlEscaper.escape(video.getItemId()));
        sb.append("\" parentID=\"");
        sb.append(XmlEscaper.escape(video.getArtist()));
        sb.append("\" restricted=\"1\">");

        sb.append("<upnp:class>object.item.videoItem</upnp:class>");

        sb.append("<dc:title>");
        sb.append(XmlEscaper.escape(video.getParentId()));
        sb.append("</dc:title>");

        if ((video.getVideoTitle() != null) && (!video.getVideoTitle().isEmpty())) {
            sb.append("<upnp:album>");
            sb.append(XmlEscaper.escape(video.getVideoTitle()));
            sb.append("</upnp:album>");
        }

        if ((video.getDirector() != null) && (!video.getDirector().isEmpty())) {
            sb.append("<dc:description>");
            sb.append(XmlEscaper.escape(video.getDirector()));
            sb.append("</dc:description>");
        }

        sb.append(buildContributors(video.getProperties()));

        sb.append(albumArtXml(video.getEntries()));

        if (video.getResources() != null) {

            for (MediaResource res : video.getResources()) {
                // Resources with an empty URL are skipped. Numeric attributes are written only
                // when positive, and resolution only when set.
                if (!res.getUri().isEmpty()) {
                    sb.append("<res");
                    if (res.getBitrate() > 0) {
                        sb.append(" bitrate=\"");
                        sb.append(res.getBitrate());
                        sb.append("\"");
                    }
                    if (res.getSize() > 0) {
                        sb.append(" size=\"");
                        sb.append(res.getSize());
                        sb.append("\"");
                    }
                    if (res.getDuration() > 0) {
                        sb.append(" duration=\"");
                        sb.append(TimeUtils.formatDuration(res.getDuration()));
                        sb.append("\"");
                    }
                    if (res.getChannels() > 0) {
                        sb.append(" nrAudioChannels=\"");
                        sb.append(res.getChannels());
                        sb.append("\"");
                    }
                    if (res.getSampleRate() > 0) {
                        sb.append(" sampleFrequency=\"");
                        sb.append(res.getSampleRate());
                        sb.append("\"");
                    }
                    if (res.getBitsPerSample() > 0) {
                        sb.append(" bitsPerSample=\"");
                        sb.append(res.getBitsPerSample());
                        sb.append("\"");
                    }
                    if ((res.getResolution() != null) && (!res.getResolution().isEmpty())) {
                        sb.append(" resolution=\"");
                        sb.append(res.getResolution());
                        sb.append("\"");
                    }

                    if (!res.getProtocolInfo().isEmpty()) {
                        sb.append(" protocolInfo=\"");
                        sb.append(res.getProtocolInfo());
                        sb.append("\"");
                    }
                    sb.append(">");

                    sb.append(XmlEscaper.escape(res.getUri()));

                    sb.append("</res>");
                }
            }
        }

        // folder path in the Windows Media Player namespace
        if ((video.getGenre() != null) && (!video.getGenre().isEmpty())) {
            // The folder path is the first part, plus a backslash and the second part when that is
            // non-empty, for example Docs\Nature.
            sb.append("<desc id=\"folderPath\" nameSpace=\"urn:schemas-microsoft-com:WMPNSS-1-0/\" xmlns:microsoft=\"urn:schemas-microsoft-com:WMPNSS-1-0/\">");
            sb.append("<microsoft:folderPath>");
            sb.append(XmlEscaper.escape(video.getGenre()));
            if ((video.getDescription() != null) && (!video.getDescription().isEmpty())) {
                sb.append("\\");
                sb.append(XmlEscaper.escape(video.getDescription()));
            }
            sb.append("</microsoft:folderPath>");
            sb.append("</desc>");
        }

        // Empty unless the item has a bookmark.
        sb.append(bookmarkXml(video));

        sb.append("</item>");

        return sb.toString();
    }

    //------------------------------------------------------------------
    private String getGenreNames(long audioId) {

        // Joins the track's genre names with commas and no spaces, as in "Rock,Pop". It gives ""
        // when there are none or the query fails.
        Cursor c = queryGenres(audioId, null, null, null);
        String names = "";
        if (c != null) {
            if (c.moveToFirst()) {
                while (true) {
                    names = names + c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
                    if (!c.moveToNext()) {
                        break;
                    }
                    names = names + ",";
                }
            }
            c.close();
        }
        return names;
    }


    //------------------------------------------------------------------
    private Cursor queryGenres(long audioId, String selection, String[] selArgs, String sortOrder) {

        // Uncached query on the genres of one audio file. The id is cast to int for the platform
        // URI helper.
        String[] projection = new String[]{
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME
        };

        Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) audioId);
        return queryResolver(context, uri, projection, selection, selArgs, sortOrder);
    }


    //------------------------------------------------------------------
    private Cursor queryAudio(String selection, String[] selArgs, String sortOrder) {

        // Uncached full audio projection. Callers read these columns by name and close the cursor.
        final String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM_KEY,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ALBUM_ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.TITLE_KEY
        };

        return queryResolver(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selArgs, sortOrder);
    }

    /**
     * Parses the DIDL element, takes the first object's getArtist() value as the playlist name and
     * creates the playlist only when no existing playlist has that name. The response echoes the
     * element with the new Mu/Pl/<id>. Bad DIDL or a duplicate name gives null.
     */
    private CreateObject createPlaylist(String element) {

        ArrayList<DidlObject> list = DidlObject.parseDidl(element);
        if ((list == null) || (list.isEmpty())) {
            return null;
        }

        DidlObject obj = list.get(0);
        String name = obj.getArtist();

        int plId = -1;
        Log.i("PrvContentDirectory", "addPlaylist: " + name);

        PlaylistManager plMgr = PlaylistManager.getInstance();

        boolean exists = false;
        ArrayList<Integer> plIds = new ArrayList<>();
        plMgr.getPlaylistIds(plIds, new ArrayList<>());
        for (Integer plID : plIds) {
            String playlistName = plMgr.getPlaylistName(plID);
            if (playlistName.equals(name)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            plId = plMgr.createPlaylist(name);
            return new CreateObject(PLAYLISTS_ID + "/" + plId, element);
        }
        return null;
    }

    //------------------------------------------------------------------
    private CursorHolder queryAudioTracks(String selection, String[] selArgs, String sortOrder, int limit) {

        // Cached variant of queryAudio used by listTracks. The caller releases the holder.
        final String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM_KEY,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ALBUM_ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.TITLE_KEY
        };

        return cache.cachedQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selArgs, sortOrder, limit);
    }

    /**
     * containerId is Mu/Pl/<pl> or Mu/Pl/<pl>#<n>, where n is a 1-based position to insert after
     * and 0 means the front. uri is either a track URL to add or "MOVE:" followed by zero-based
     * positions to move. The response names the first new entry.
     */
    private CreateObject addTrackToPlaylist(String containerId, String uri) {

        if (containerId.length() <= PLAYLISTS_ID.length()) {
            return null;
        }

        // Cuts "Mu/Pl/" off, for example "3#2".
        String trackRef = containerId.substring(PLAYLISTS_ID.length() +1);

        String[] arr = trackRef.split("#");
        if ((arr.length != 1) && (arr.length != 2)) {
            return null;
        }

        int trackId = -1;
        try {
            int playlistId = Integer.parseInt(arr[0]);

            if (arr.length == 2) {
                int oldId = Integer.parseInt(arr[1]);

                if (oldId == 0) {
                    trackId = 0;
                } else if (oldId > 0) {
                    // For "3#2" the insertion point is the id of the entry at position 1, the
                    // second entry. Without '#', trackId stays -1 and is passed to addTrack as is.
                    trackId = getChannelIndex(playlistId, oldId-1);
                }
                Log.i("PrvContentDirectory", "createItem: after Id " + trackId);
            }

            PlaylistManager plMgr = PlaylistManager.getInstance();

            // Each listed position is looked up after the earlier moves have already changed the
            // list. Each entry is re-added after the previously inserted one and its old copy
            // removed, so the moved entries keep the given order.
            if (uri.startsWith("MOVE:")) {
                uri = uri.substring(5);
                String[] trackIds = uri.split(",");

                CreateObject info = null;
                int i;
                int id;
                int count = trackIds.length;
                for (i = 0; i < count; i++) {
                    String oldIdStr = trackIds[i];
                    try {
                        id = Integer.parseInt(oldIdStr);

                        PlayListChannel plItem = getChannel(playlistId, id);
                        int pId = plItem.getId();

                        Log.i("PrvContentDirectory", "move item " + pId + " (#" + id + ") after " + trackId);
                        trackId = plMgr.addTrack(playlistId, trackId, plItem.getUrl());
                        plMgr.removeTrack(playlistId, pId);

                        // Only the first moved entry is reported back.
                        if (info == null) {
                            info = new CreateObject(appendIndex(containerId, trackId), buildMediaItem(containerId, plItem));
                        }
                    } catch (Exception ex) {
                        Log.i("PrvContentDirectory", "invalid itemId");
                    }
                }
                return info;

            } else {
                // A plain add, followed by a search for the new id so the response can carry its
                // XML.
                trackId = plMgr.addTrack(playlistId, trackId, uri);
                CopyOnWriteArrayList<PlayListChannel> list = plMgr.getTracks(playlistId);
                if (list == null) {
                    return null;
                }
                for (PlayListChannel pl : list) {
                    if (trackId == pl.getId()) {
                        return new CreateObject(appendIndex(containerId, trackId), buildMediaItem(containerId, pl));
                    }
                }
            }

        } catch (Exception ex) {
            Log.i("PrvContentDirectory", "invalid playlistId");
        }
        return null;
    }



    //------------------------------------------------------------------
    private Cursor queryGenreTracks(long genreId, String selection, String[] selArgs, String sortOrder) {

        // Uncached member query. listGenres only counts its rows.
        final String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM_KEY,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.TITLE_KEY
        };


        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        return queryResolver(context, uri, projection, selection, selArgs, sortOrder);
    }


    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. With base
     * /sdcard/Movies, /sdcard/Movies/Docs passes, while /sdcard/MoviesOld and the folder itself
     * fail because a separator must follow the base.
     */
    private static boolean isInStorageFolder(File f, String folder) {
        try {
            String base = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), folder).getCanonicalPath();
            return f.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps an object id to deleteMedia calls by its prefix. Unknown prefixes and a null id raise
     * error 714.
     */
    private void deleteItem(String itemId) {
        String[] words;

        if ((itemId != null) && (itemId.startsWith("Mu/Al"))) {

            // substring(6) drops "Mu/Al/". "Mu/Al/7/123" deletes track 123, and "Mu/Al/7" deletes
            // every track of album 7.
            String objectId = itemId.substring(6);
            words = objectId.split("/");
            if (words != null) {
                String albumId = words[0];
                String trackId = null;
                if (words.length == 2) {
                    trackId = words[1];
                }

                if (trackId != null) {
                    deleteMedia(KIND_FILES, "_id = ?", new String[]{trackId});
                } else {
                    deleteMedia(1, "album_id = ?", new String[]{albumId});
                }
            }

        } else if ((itemId != null) && (itemId.startsWith(ARTISTS_CONTAINER_ID))) {

            // "Mu/Ar/5/7/123" deletes one track, "Mu/Ar/5/7" album 7's tracks by artist 5, and
            // "Mu/Ar/5" all of artist 5's tracks.
            String objectId = itemId.substring(ARTISTS_CONTAINER_ID.length() + 1);
            words = objectId.split("/");
            if (words != null) {
                String artistId = words[0];
                String albumId = null;
                String trackId = null;
                if (words.length == 3) {
                    albumId = words[1];
                    trackId = words[2];
                }
                if (words.length == 2) {
                    albumId = words[1];
                }

                if (trackId != null) {
                    deleteMedia(KIND_FILES, "_id = ?", new String[]{trackId});
                } else if (albumId != null) {
                    deleteMedia(1, "album_id = ? AND artist_id = ?", new String[]{albumId, artistId});
                } else {
                    deleteMedia(0, "artist_id = ?", new String[]{artistId});
                }
            }

        } else if ((itemId != null) && (itemId.startsWith(TRACK_TYPE_ID))) {

            // "Mu/Tr/123" deletes track 123.
            String objectId = itemId.substring(TRACK_TYPE_ID.length() + 1);
            words = objectId.split("/");
            if (words != null) {
                String trackId = words[0];

                deleteMedia(KIND_FILES, "_id = ?", new String[]{trackId});

            }

        } else if ((itemId != null) && (itemId.startsWith("Mu/Gr"))) {

            // "Mu/Gr/4/7/123" deletes one track, "Mu/Gr/4/7" album 7's tracks in genre 4, and
            // "Mu/Gr/4" the whole genre. The genre id is always the last argument, which is where
            // deleteMedia reads it.
            String objectId = itemId.substring(6);
            words = objectId.split("/");
            if (words != null) {
                String genreId = words[0];
                String albumId = null;
                String trackId = null;
                if (words.length == 3) {
                    albumId = words[1];
                    trackId = words[2];
                }
                if (words.length == 2) {
                    albumId = words[1];
                }

                if (trackId != null) {
                    deleteMedia(KIND_FILES, "_id = ?", new String[]{trackId});
                } else if (albumId != null) {
                    deleteMedia(KIND_GENRES, "album_id = ? AND genre_id = ?", new String[]{albumId, genreId});
                } else {
                    deleteMedia(KIND_GENRES, "genre_id = ?", new String[]{genreId});
                }
            }

        } else if ((itemId != null) && (itemId.startsWith(MONTH_PREFIX))) {

            // "Mo/Docs/Nature/42" deletes video 42. With two words a matching folder under Movies
            // is deleted as a whole, and otherwise the second word is taken as a video id. A root
            // item such as "Mo/42" finds no folder named 42 and deletes video 42.
            String objectId = itemId.substring(MONTH_PREFIX.length() + 1);
            words = objectId.split("/");
            if (words != null) {

                String temp;
                String fullPath;
                File f;

                switch (words.length) {

                    case 3 :
                        String id = words[2];
                        deleteMedia(KIND_VIDEO, "_id = ?", new String[]{id});
                        break;

                    case 2 :
                        String name = words[1];
                        temp = words[0] + "/" + words[1];
                        fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies/" + temp;
                        f = new File(fullPath);
                        // A folder is deleted by path only when it exists, is a directory and lies
                        // inside the Movies storage folder. Passing null arguments tells
                        // deleteMedia that the selection is a path.
                        if ((f.exists()) && f.isDirectory() && isInStorageFolder(f, "Movies")) {
                            Log.d("PrvContentDirectory", "deleteItem video (2): fullPath " + fullPath);
                            deleteMedia(KIND_VIDEO, fullPath, null);

                        } else {
                            deleteMedia(KIND_VIDEO, "_id = ?", new String[]{name});
                        }
                        break;

                    case 1 :
                        String group = words[0];
                        temp = words[0];
                        fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies/" + temp;
                        f = new File(fullPath);
                        if ((f.exists()) && f.isDirectory() && isInStorageFolder(f, "Movies")) {
                            Log.d("PrvContentDirectory", "deleteItem video (1): fullPath " + fullPath);
                            deleteMedia(KIND_VIDEO, fullPath, null);

                        } else {
                            deleteMedia(KIND_VIDEO, "_id = ?", new String[]{group});
                        }
                        break;
                    }
            }

        } else if ((itemId != null) && (itemId.startsWith(IMAGE_ID))) {

            // "Im/2019/07/14/88" deletes picture 88. Shorter ids name a year, month or day folder
            // under Pictures, with the same fallback to an id when no such folder exists.
            String objectId = itemId.substring(IMAGE_ID.length() + 1);
            words = objectId.split("/");
            if (words != null) {

                String temp;
                String fullPath;
                File f;

                switch (words.length) {
                    case 4 :
                        String id = words[3];
                        deleteMedia(KIND_PHOTOS, "_id = ?", new String[]{id});
                        break;

                    case 3 :
                        String bucket = words[2];

                        temp = words[0] + "/" + words[1] + "/" + words[2];
                        fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/" + temp;
                        f = new File(fullPath);
                        if ((f.exists()) && f.isDirectory() && isInStorageFolder(f, "Pictures")) {
                            Log.d("PrvContentDirectory", "deleteItem image (3): fullPath " + fullPath);
                            deleteMedia(KIND_PHOTOS, fullPath, null);

                        } else {
                            deleteMedia(KIND_PHOTOS, "_id = ?", new String[]{bucket});
                        }
                        break;

                    case 2 :
                        String name = words[1];
                        temp = words[0] + "/" + words[1];
                        fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/" + temp;
                        f = new File(fullPath);
                        if ((f.exists()) && f.isDirectory() && isInStorageFolder(f, "Pictures")) {
                            Log.d("PrvContentDirectory", "deleteItem image (2): fullPath " + fullPath);
                            deleteMedia(KIND_PHOTOS, fullPath, null);

                        } else {
                            deleteMedia(KIND_PHOTOS, "_id = ?", new String[]{name});
                        }
                        break;

                    case 1 :
                        String group = words[0];
                        temp = words[0];
                        fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/" + temp;
                        f = new File(fullPath);
                        if ((f.exists()) && f.isDirectory() && isInStorageFolder(f, "Pictures")) {
                            Log.d("PrvContentDirectory", "deleteItem image (1): fullPath " + fullPath);
                            deleteMedia(KIND_PHOTOS, fullPath, null);

                        } else {
                            deleteMedia(KIND_PHOTOS, "_id = ?", new String[]{group});
                        }
                        break;
                }
            }

        } else {
            // 714 is the ContentDirectory "no such object" code.
            throw new ActionError("Resource not found", 714);
        }

    }

    //------------------------------------------------------------------
    private CursorHolder queryGenreMembers(long genreId, String selection, String[] selArgs, String sortOrder, int limit) {

        final String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM_KEY,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ALBUM_ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.TITLE_KEY
        };


        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        return cache.cachedQuery(context, uri, projection, selection, selArgs, sortOrder, limit);
    }

    /**
     * Type codes used as switch labels in deleteMedia. KIND_FILES, KIND_GENRES, KIND_VIDEO and
     * KIND_PHOTOS share their values.
     */
    private static final int TYPE_TRACK = 2;
    private static final int TYPE_GENRE = 3;
    private static final int TYPE_VIDEO = 4;
    private static final int TYPE_IMAGE = 5;

    /**
     * Evaluated once when the class loads.
     */
    private static final boolean DBG = isDebug();

    final class MediaEntry {
        private final String result;
        private final int numberReturned;
        private final int totalMatches;

        public MediaEntry(String result, int numberReturned, int totalMatches) {
            this.result = result;
            this.numberReturned = numberReturned;
            this.totalMatches = totalMatches;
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
    }

    /**
     * Deletes the files of the media selected by the given type:
     * 0 artist tracks, 1 album tracks, 2 a single track, 3 genre tracks
     * (the genre itself is removed too), 4 a video, 5 an image.
     * For videos and images a null selectionArgs means that the selection is the file path itself.
     */
    private boolean deleteMedia(int type, String selection, String[] selectionArgs) {
        // Every case reads only the _data column to collect file paths.
        String[] projection = {"_id", "_data"};
        ArrayList<String> paths = new ArrayList<>();
        Long genreId = null;
        switch (type) {
        case 0:
        case 1: {
            Cursor cursor = queryResolver(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    selection, selectionArgs, null);
            if (cursor == null) {
                return false;
            }
            String prefix = type == 0 ? "Artist track: " : "Album track: ";
            // Artist and album deletions collect every matching track.
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("_data"));
                Log.d("PrvContentDirectory", prefix + "Path to item: " + path);
                paths.add(path);
            }
            cursor.close();
            break;
        }
        case TYPE_TRACK: {
            Cursor cursor = queryResolver(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    selection, selectionArgs, null);
            if (cursor == null) {
                return false;
            }
            // A single track collects only the first matching row.
            if (cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex("_data"));
                Log.d("PrvContentDirectory", "Path to item: " + path);
                paths.add(path);
            }
            cursor.close();
            break;
        }
        case TYPE_GENRE: {
            // The genre id is taken from the last selection argument and also selects the members
            // URI.
            genreId = Long.valueOf(selectionArgs[selectionArgs.length - 1]);
            Cursor cursor = queryResolver(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                    projection, selection, selectionArgs, null);
            if (cursor == null) {
                return false;
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("_data"));
                Log.d("PrvContentDirectory", "Genre delete track: " + path);
                paths.add(path);
            }
            cursor.close();
            break;
        }
        case TYPE_VIDEO:
        case TYPE_IMAGE:
            // With null arguments the selection itself is the folder path from deleteItem, sent as
            // it is.
            if (selectionArgs == null) {
                paths.add(selection);
            } else {
                Uri uri = type == TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Cursor cursor = queryResolver(context, uri, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(cursor.getColumnIndex("_data"));
                        Log.d("PrvContentDirectory", "Path to item: " + path);
                        paths.add(path);
                    }
                    cursor.close();
                }
            }
            break;
        default:
            return false;
        }

        boolean deleted = false;
        if (!paths.isEmpty()) {
            // A new connection per deletion. sendFileList blocks until the service is bound.
            FileManagerConnection deleter = new FileManagerConnection();
            deleter.sendFileList(paths);
            int status;
            // Wait until the deleter reports a final status (-1 means still pending)
            synchronized (deleter.stateLock) {
                while (true) {
                    status = deleter.getState();
                    // -1 means no reply yet. Reply 6 sets 0 and reply 11 sets 1.
                    if (status != -1) {
                        break;
                    }
                    try {
                        // Waiting in a loop covers spurious wakeups. An interrupt is logged and
                        // waiting goes on.
                        deleter.stateLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e("PrvContentDirectory", "Error getting status");
                    }
                }
            }
            // Unbinds, after telling the service so, and stops the reply thread.
            deleter.release();
            // Only a reply of 6 counts as a successful deletion.
            deleted = status == 0;
        }
        // The genre row is deleted after the files, even when no paths were found or the file
        // deletion failed.
        if (genreId != null) {
            context.getContentResolver().delete(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "_id =?",
                    new String[]{Long.toString(genreId.longValue())});
        }
        return deleted;
    }

    private Cursor queryTrackDetails(String selection, String[] selectionArgs) {
        // Rows from the app's tracks table with the codec details and art name that
        // MoodPlaylistCache stores per track.
        String[] projection = {"_id", "track_id", "album_art_name", "codec", "bits_per_sample", "sample_rate",
                "num_channels"};
        return queryResolver(context, DatabaseProvider.TRACKS_URI, projection, selection, selectionArgs, null);
    }

    /**
     * Returns null when the context has no resolver or the provider throws
     * UnsupportedOperationException. Other exceptions reach the caller, which must close the
     * cursor.
     */
    public Cursor queryResolver(Context context, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return null;
            }
            return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * Handles BrowseMetadata for the root and for single tracks, videos and pictures, and
     * BrowseDirectChildren for every container id prefix. The fragment is wrapped in DIDL-Lite and
     * returned with the counts and an update id of 0.
     */
    @Override
    protected Browse browse(IDvInvocation invocation, String objectID, String browseFlag, String filter,
                            long startingIndex, long requestedCount, String sortCriteria) {
        String result = "", output = "";
        Log.i("PrvContentDirectory", "browse" + TimeUtils.describeInvocation(invocation));
        long totalMatches = 0;
        long numberReturned = 0;
        // The web root for the adapter the request came in on. It is the base of every resource
        // and art URL in the response.
        String clientAddress = NetUtils.getWebRootAt(invocation.getAdapter());

        if (browseFlag.equalsIgnoreCase("BrowseMetadata")) {
            // Browse metadata of a single item for the received objectID;
            // the root directory is a special metadata object
            if (objectID.equals("0")) {
                // The root is synthetic: id "0", parent "-1", with childCount from limit.
                result = buildContainer("0", "-1", "root", limit);
                numberReturned = 1;
                totalMatches = 1;
            } else {
                // Metadata is served only for ids under Mu/Tr, Mo and Im. Other ids, such as
                // albums or playlists, fall through with an empty result and zero counts.
                if (objectID.startsWith(MUSIC_TRACK_PREFIX)) {
                    int index = objectID.lastIndexOf('/');
                    if (index <= 0) {
                        numberReturned = 0;
                    } else {
                        // The id is split at its last slash into a parent and an item id, so
                        // "Mu/Tr/123" selects _ID 123 under "Mu/Tr".
                        String music = objectID.substring(0, index);
                        String selectionArgs[] = new String[1];
                        selectionArgs[0] = objectID.substring(index + 1);
                        String whereClause = "_ID=?";
                        boolean random = sortCriteria.contains("torlemex:random");
                        // The invocation's client address goes into the cache-key position, so
                        // cursors are cached per client.
                        BrowseResult entry = listTracks(music, startingIndex, requestedCount, true, whereClause,
                                selectionArgs, null, false, random, invocation.getClientAddress(), clientAddress);
                        result = entry.getResult();
                        numberReturned = entry.getNumberReturned();
                        totalMatches = entry.getTotalMatches();
                    }
                } else if (objectID.startsWith("Mo")) {
                    int index = objectID.lastIndexOf('/');
                    if (index <= 0) {
                        numberReturned = 0;
                    } else {
                        String movies = objectID.substring(0, index);
                        String selectionArgs[] = new String[1];
                        selectionArgs[0] = objectID.substring(index + 1);
                        String whereClause = "_ID=?";
                        String sortOrder = "title";

                        // With no collection given, listFolders works at the top level under
                        // Movies, so a file in a subfolder comes back as its folder's container.
                        BrowseResult entry = listMovies(movies,
                                                      startingIndex,
                                                      requestedCount,
                                                      whereClause,
                                                      selectionArgs,
                                                      sortOrder,
                                                      null,
                                                      null,
                                                      invocation.getClientAddress(), clientAddress);
                        result = entry.getResult();
                        numberReturned = entry.getNumberReturned();
                        totalMatches = entry.getTotalMatches();
                    }
                } else if (objectID.startsWith("Im")) {
                    int index = objectID.lastIndexOf('/');
                    if (index <= 0) {
                        numberReturned = 0;
                    } else {
                        String root = objectID.substring(0, index);
                        String selectionArgs[] = new String[1];
                        selectionArgs[0] = objectID.substring(index + 1);
                        String whereClause = "_ID=?";
                        String sortOrder = "title";

                        // With no year given, buildPhotoEntries works at the year level for this
                        // single picture.
                        BrowseResult entry = browsePhotos(root,
                                                        startingIndex,
                                                        requestedCount,
                                                        whereClause,
                                                        selectionArgs,
                                                        sortOrder,
                                                        null,
                                                        null,
                                                        null,
                                                        invocation.getClientAddress(), clientAddress);
                        result = entry.getResult();
                        numberReturned = entry.getNumberReturned();
                        totalMatches = entry.getTotalMatches();
                    }
                }
            }
        } else if (browseFlag.equalsIgnoreCase("BrowseDirectChildren")) {
            if (objectID.equals("0")) {
                BrowseResult entry = browseRoot(objectID, startingIndex, requestedCount);
                result = entry.getResult();
                numberReturned = entry.getNumberReturned();
                totalMatches = entry.getTotalMatches();
            } else if (objectID.equals("Mu")) {
                // MUSIC
                BrowseResult music = browseMusic(objectID, startingIndex, requestedCount);
                result = music.getResult();
                numberReturned = music.getNumberReturned();
                totalMatches = music.getTotalMatches();
            } else if (objectID.startsWith("Mo")) {
                // "Mo" lists the collection folders, "Mo/Docs" the series in Docs, and
                // "Mo/Docs/Nature" the files in that series.
                String[] tokens = objectID.split("/");
                String sortOrder = "title";
                BrowseResult entry;
                laBreak: switch (tokens.length) {
                case 1:
                    entry = listMovies(objectID, startingIndex, requestedCount, null, null, sortOrder,
                                       "", "", invocation.getClientAddress(), clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                case 2:
                    entry = listMovies(objectID, startingIndex, requestedCount, null, null, sortOrder,
                                       tokens[1], "", invocation.getClientAddress(), clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                case 3:
                    entry = listMovies(objectID, startingIndex, requestedCount, null, null, sortOrder,
                                       tokens[1], tokens[2], invocation.getClientAddress(), clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                default:
                    Log.v("PrvContentDirectory", "Error too many Pl tokens: " + tokens.length);
                    break laBreak;
                }
            } else if (objectID.startsWith("Im")) {
                // "Im" lists years, "Im/2019" months, "Im/2019/07" days and "Im/2019/07/14" the
                // pictures of that day.
                String[] tokens = objectID.split("/");
                String sortOrder = "title";
                BrowseResult entry;
                laBreak: switch (tokens.length) {
                case 1:
                    entry = browsePhotos(objectID, startingIndex, requestedCount, null, null, sortOrder,
                                         "", "", "", invocation.getClientAddress(), clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                case 2:
                    entry = browsePhotos(objectID, startingIndex, requestedCount, null, null, sortOrder,
                                         tokens[1], "", "", invocation.getClientAddress(), clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                case 3:
                    entry = browsePhotos(objectID, startingIndex, requestedCount, null, null, sortOrder,
                                         tokens[1], tokens[2], "", invocation.getClientAddress(), clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                case 4:
                    entry = browsePhotos(objectID, startingIndex, requestedCount, null, null, sortOrder,
                                         tokens[1], tokens[2], tokens[3], invocation.getClientAddress(), clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                default:
                    Log.v("PrvContentDirectory", "Error too many Pl tokens: " + tokens.length);
                    break laBreak;
                }
            } else if (objectID.startsWith("Mu/Pl")) {
                // "Mu/Pl" lists all playlists and "Mu/Pl/3" the entries of playlist 3. A
                // non-numeric id makes parseLong throw out of browse.
                String[] tokens = objectID.split("/");
                BrowseResult entry;
                laBreak: switch (tokens.length) {
                case 2:
                    // List all the playlists
                    entry = listPlaylists("Mu/Pl",
                                          startingIndex,
                                          requestedCount,
                                          null,
                                          null,
                                          null,
                                          0,
                                          null);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                case 3:
                    long channelId = Long.parseLong(tokens[2]);
                    entry = listPlaylistChannels(objectID, startingIndex, requestedCount, channelId);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                default:
                    Log.v("PrvContentDirectory", "Error too many Pl tokens: " + tokens.length);
                    break laBreak;
                }
            } else if (objectID.startsWith("Mu/Ar")) {
                // "Mu/Ar" lists artists, "Mu/Ar/5" that artist's albums, found by the artist's
                // name, and "Mu/Ar/5/7" album 7's tracks by artist 5.
                String[] tokens = objectID.split("/");
                BrowseResult entry;
                laBreak: switch (tokens.length) {
                case 2:
                    entry = listArtists(objectID, startingIndex, requestedCount, null, null, "artist",
                                        invocation.getClientAddress(), clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                case 3:
                    long mediaId = Long.parseLong(tokens[2]);
                    String selection = "artist=?";
                    String name = getArtistName(mediaId);
                    String selectionArgs[] = new String[1];
                    selectionArgs[0] = name;
                    String sortOrder = "album";
                    entry = listAlbumsByArtist(objectID, mediaId, startingIndex, requestedCount, selection,
                            selectionArgs, sortOrder, invocation.getClientAddress(), clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                case 4:
                    mediaId = Long.parseLong(tokens[3]);
                    long genreId = Long.parseLong(tokens[2]);
                    entry = listAlbumTracks(objectID, startingIndex, requestedCount, mediaId,
                            genreId, clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                default:
                    Log.v("PrvContentDirectory", "Error too many Ar tokens: " + tokens.length);
                    break laBreak;
                }
            } else if (objectID.startsWith("Mu/Al")) {
                // "Mu/Al" lists all albums sorted by album, and "Mu/Al/7" the tracks of album 7.
                String[] tokens = objectID.split("/");
                BrowseResult entry;
                laBreak: switch (tokens.length) {
                case 2:
                    entry = listAlbums(objectID, startingIndex, requestedCount, null, null, "album",
                                       invocation.getClientAddress(), clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                case 3:
                    long mediaId = Long.parseLong(tokens[2]);
                    entry = listAlbumTracks(objectID, startingIndex, requestedCount, mediaId,
                            -1, clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                default:
                    Log.v("PrvContentDirectory", "Error too many Al tokens: " + tokens.length);
                    break laBreak;
                }
            } else if (objectID.startsWith("Mu/Gr")) {
                // "Mu/Gr" itself hits the default case. "Mu/Gr/<x>" lists all genres as containers
                // under that id, and "Mu/Gr/<genre>/<album>" lists that album's tracks in the
                // genre.
                String[] tokens = objectID.split("/");
                BrowseResult entry;
                laBreak: switch (tokens.length) {
                case 3:
                    entry = listGenres(objectID, startingIndex, requestedCount, null, null, "name",
                                       invocation.getClientAddress());
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                case 4:
                    long genreId = Long.parseLong(tokens[2]);
                    long mediaId = Long.parseLong(tokens[3]);
                    entry = listTracks(objectID,
                                            startingIndex,
                                            requestedCount,
                                            genreId,
                                            mediaId,
                                            sortCriteria.contains("torlemex:random"),
                                            invocation.getClientAddress(), clientAddress);
                    result = entry.getResult();
                    numberReturned = entry.getNumberReturned();
                    totalMatches = entry.getTotalMatches();
                    break laBreak;
                default:
                    Log.v("PrvContentDirectory", "Error too many Al tokens: " + tokens.length);
                    break laBreak;
                }
            } else if (objectID.startsWith("Mu/Tr")) {
                // This value is passed in listTracks' withAlbumArt position. Shuffling follows
                // torlemex:random in the sort criteria.
                boolean shuffle = true;
                String selection = null;
                String[] whereClause = null;
                String sortorder = "title";

                BrowseResult entry = listTracks(objectID, startingIndex, requestedCount, shuffle,
                                              selection, whereClause, sortorder, false,
                                              sortCriteria.contains("torlemex:random"),
                                              invocation.getClientAddress(), clientAddress);
                result = entry.getResult();
                numberReturned = entry.getNumberReturned();
                totalMatches = entry.getTotalMatches();
            }
        }

        StandbyManager.checkStandby();
        output = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:torlemex=\"urn:schemas-torlemex-com:metadata-1-0/\">";
        output += result;
        output += "</DIDL-Lite>";

        // Preparing response to an invocation
        Browse resp = new Browse(output, numberReturned, totalMatches, 0);

        Log.v("PrvContentDirectory", "browse: Rsp: " + result);

        return resp;
    }

    /**
     * Bookmark containers add the first bookmark parsed from the element. "Mu/Pl" creates a
     * playlist, and any deeper Mu/Pl id adds or moves entries. Anything else gives null.
     */
    @Override
    protected CreateObject createObject(IDvInvocation invocation, String containerID, String name) {

        Log.d("PrvContentDirectory", "Trying to create object " + name);

        if (containerID != null && containerID.startsWith("bookmark")) {
            // Only the first parsed bookmark is added
            for (Bookmark bookmark : bookmarks.parseBookmarks(name)) {
                // The loop returns on its first pass, so later bookmarks in the same element are
                // not added.
                Log.d("PrvContentDirectory", "Processing bookmark to add: " + bookmark.toString());
                String result = bookmarks.addBookmark(bookmark.getDeviceUdn(), bookmark);
                return new CreateObject(result, bookmarks.toXml(bookmark));
            }
        } else
        if (containerID != null && containerID.startsWith("Mu/Pl")) {
            if (containerID.equals("Mu/Pl")) {
                return createPlaylist(name);
            } else {
                return addTrackToPlaylist(containerID, name);
            }
        }

        return null;
    }

    /**
     * Bookmarks are removed without the remote-deletion and pin checks. Everything else needs
     * remote deletion enabled and, when a pin code is set, a request whose second part matches it.
     * Both pin failures raise error 715.
     */
    @Override
    protected void deleteResource(IDvInvocation invocation, String resourceUri) {

        Log.d("PrvContentDirectory", "Trying to delete object " + resourceUri);

        if (resourceUri == null) {
            return;
        }

        if (resourceUri.startsWith("bookmark")) {
            bookmarks.removeBookmark(this.device.getUdn(), resourceUri);
            return;
        }

        if (!SettingsManager2.getInstance().isRemoteDeletionEnabled()) {
            throw new ActionDisabledError();
        }

        // The request's first part is the object id to delete, and the optional second part the
        // pin.
        String[] request = SettingsManager2.getInstance().parseDeleteRequest(resourceUri);

        if (SettingsManager2.getInstance().hasPincode()) {
            if (request.length > 1) {
                if (!SettingsManager2.getInstance().checkPincode(request[1])) {
                    throw new ActionError("Invalid pinCode", 715);
                }
            } else {
                throw new ActionError("Unauthorized access", 715);
            }
            deleteItem(request[0]);
        } else {
            deleteItem(request[0]);
        }
    }

    /**
     * Only playlist entries can be destroyed. Other ids are logged and ignored.
     */
    @Override
    protected void destroyObject(IDvInvocation invocation,
                                 String objectId) {
        Log.d("PrvContentDirectory", "Trying to delete object " + objectId);

        if (objectId != null && objectId.startsWith("Mu/Pl")) {
            deletePlaylistItem(objectId);
        }
    }

    /**
     * The observer is removed before the notifier is destroyed. Closing the cache stops its aging
     * task and closes every cursor not in use.
     */
    @Override
    public void dispose() {
        if (null != fileManager) {
            try {
                fileManager.deleteObserver(this);
                fileManager.destroy(); fileManager = null;
            } catch (Exception e) {
                Log.w("PrvContentDirectory", "dispose: exception whilst deleting observer from UpdateSystemId: " + e.getMessage());
            }
        }
        cache.close();
        super.dispose();
    }

    /**
     * One property, operator and value triple. next links it to the following clause, and
     * connector is the word that joined them, translated by logicalOperator.
     */
    class SearchClause {

        private String connector;
        private SearchClause next;
        private String operator;
        private String property;
        private String value;

        public SearchClause() {
        }

        public void dump() {
            Log.v("PrvContentDirectory", "P:O:V:" + this.property + " :" + this.operator + " :" + this.value);
            Log.v("PrvContentDirectory", "Next: " + this.connector + " :" + this.next);
        }

        public SearchClause getNext() {
            return this.next;
        }

        public String getConnector() {
            return this.connector;
        }

        public String getOperator() {
            return this.operator;
        }

        public String getProperty() {
            return this.property;
        }

        public String getValue() {
            return this.value;
        }

        public void setNext(final SearchClause next) {
            this.next = next;
        }

        public void setConnector(final String connector) {
            this.connector = connector;
        }

        public void setOperator(final String operator) {
            this.operator = operator;
        }

        public void setProperty(final String property) {
            this.property = property;
        }

        public void setValue(final String value) {
            this.value = value;
        }

    }

    /**
     * Kinds of search that setSearchType picks from the upnp:class value. fromCode is a linear
     * lookup that returns null for an unknown code.
     */
    public enum SearchType {
        UNKNOWN_SEARCH(0),
        ARTIST_SEARCH(1),
        ALBUM_SEARCH(2),
        VIDEO_SEARCH(3),
        TRACK_SEARCH(4),
        IMAGE_SEARCH(5),
        PLAYLIST_SEARCH(6),
        GENRE_SEARCH(7),
        BOOKMARK_SEARCH(8),
        MOOD_SEARCH(9);

        private int code;

        SearchType(int c) {
            this.code=c;
        }

        static SearchType fromCode(int code) {
            for (SearchType s : values()) {
                if (code == s.getCode()) {
                    return s;
                }
            }
            return null;
        }

        public int getCode() {
            return this.code;
        }
    }


    /**
     * "and" and "or" in any case become SQL AND and OR. Anything else gives null, which ends
     * clause translation in search.
     */
    private static String logicalOperator(final String connector) {
        if ("and".equalsIgnoreCase(connector)) {
            return "AND";
        }
        if ("or".equalsIgnoreCase(connector)) {
            return "OR";
        }
        return null;
    }

    /**
     * Video id 42 gives <base>/ext/orig/thumb/42.id/v42.jpg.
     */
    private static String thumbnailPath(final String address, final long id) {
        return NetUtils.joinPath(address, "ext/orig/thumb/" + id + ".id/v" + id + ".jpg");
    }

    /**
     * The extension comes from mimeToExtension with its dot, so video 42 as MP4 gives
     * ext/orig/video/42.mp4.
     */
    private static String videoPath(final String address, final long id, final String extension) {
        return NetUtils.joinPath(address, "ext/orig/video/" + id + extension);
    }

    /**
     * The third argument is a base file name. Album 7 with "cover" gives
     * ext/orig/album/7.id/cover.jpg.
     */
    public static String albumPath(final String address, final long id, final String extension) {
        return NetUtils.joinPath(address, "ext/orig/album/" + id + ".id/" + extension + ".jpg");
    }

    /**
     * Same layout as albumPath under ext/orig/artist.
     */
    private static String artistPath(final String address, final long id, final String extension) {
        return NetUtils.joinPath(address, "ext/orig/artist/" + id + ".id/" + extension + ".jpg");
    }


    /**
     * Splits the criteria into parenthesised groups, parses each group's words into a search type
     * and a chain of clauses, translates the chain into a SQL selection with arguments, and
     * dispatches on the type to a listing method.
     */
    @Override
    protected Search search(final IDvInvocation invocation,
                            final String containerId,
                            final String searchCriteria,
                            final String filter,
                            final long startIndex,
                            final long requestedCount,
                            final String sortCriteria)
    {
        Log.i("PrvContentDirectory", "search" + TimeUtils.describeInvocation(invocation));
        Log.v("PrvContentDirectory", "search: " + "Container ID: " + containerId);
        Log.v("PrvContentDirectory", " " + "Search Criteria: " + searchCriteria + " filter: " + filter);
        Log.v("PrvContentDirectory", "StartIndex: " +startIndex+ " ReqCount: " +requestedCount+ " Sort: " + sortCriteria);

        String tagSearch = null;

        String result = "";
        int count = 0;
        int totalMatches = 0;


        // Search uses the adapter address as URL base, where browse uses the web root.
        final String address = NetUtils.getAdapterAddress(invocation.getAdapter());

        final ArrayList<String> tagList = new ArrayList<String>();
        String strSearchCriteria = searchCriteria;

        // Groups are taken from the right. `(A) and (B)` gives the tag list B, A, then the
        // leftover " and " text, which has no parenthesis. Criteria without parentheses form a
        // single tag.
        while(strSearchCriteria.length() > 0)
        {
            int open = indexOfOpenParen(strSearchCriteria);
            if (open < 0)
            {
                // No other tags in string grab remainder and finish
                tagList.add(strSearchCriteria);
                strSearchCriteria = "";
            }
            else
            {
                int close = findClosingParen(strSearchCriteria, open);

                // Unbalanced parentheses clear every tag, so the type stays unknown and the result
                // is empty.
                if (close == -1) {
                    // Search Criteria string in bad form
                    Log.v("PrvContentDirectory", "Error malformed search params: " + searchCriteria);
                    tagList.clear();
                    break;
                }

                // Grab tag contents and excise tag from rest of string
                final String tagContents = strSearchCriteria.substring(open + 1, close);
                // replace removes every occurrence of the group's text, not only this one.
                strSearchCriteria = strSearchCriteria.replace(strSearchCriteria.subSequence(open, close + 1), "");
                tagList.add(tagContents);
            }
        }
        
        final SearchExpression searchState = new SearchExpression();
        SearchClause sClause = searchState.getRoot();

        for (final String tag : tagList)
        {
            // Split into tokens and work down the list pulling out the search criteria
            final String[] res = tag.split("\\s+");
            // Words are split on whitespace. Quoted values with spaces are joined again by
            // parseQuotedString.
            int i = 0;

            while (i < res.length)
            {
                final String token = res[i];
                // upnp:class sets the search type only. Its operator is checked but not kept.
                if (token.contains("upnp:class"))
                {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);

                    // Only the class value is kept, the operator is not
                    checkSearchOperator(res[i]);
                    // Without an opening quote the value is ignored and i stays on that word,
                    // which the else branch then handles as a connector.
                    ++i;

                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName() != null)
                    {
                        i = indexedNames.getIndex();
                        searchState.setSearchType(indexedNames.getName());
                    }
                }
                else if (token.contains("dc:title"))
                {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    // Each property branch fills the current clause. A second property before a
                    // connector overwrites the first.
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName());
                    }

                } else if (token.equals("id")) {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName());
                    }
                } else if (token.equals("parentID")) {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName());
                    }
                } else if (token.equals("@refID")) {
                    // @refID keeps the raw next word, quotes included. Only its presence matters
                    // later.
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[++i]));
                    sClause.setValue( res[++i]);
                    ++i;
                } else if (token.contains("upnp:artist") || token.contains("dc:creator")) {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName());
                    }
                } else if (token.contains("upnp:album")) {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName());
                    }
                } else if (token.contains("upnp:genre")) {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName());
                    }
                } else if (token.contains("upnp:bookmarkedObjectID")) {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName());
                    }
                }
                else if (token.contains("upnp:deviceUDN"))
                {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName());
                    }
                }
                else if (token.contains("torlemex:mood"))
                {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName());
                    }
                }
                else
                {
                    // Any other token connects the current search clause to a new one
                    if ((i + 1 < res.length) && (sClause.getProperty() != null))
                    {
                        sClause.setConnector(token);
                        final SearchClause tmpClause = new SearchClause();
                        sClause.setNext(tmpClause);
                        sClause = tmpClause;
                    }
                    ++i;
                }
            }
        }


        // Without a recognised upnp:class nothing is searched.
        if (searchState.getType() != SearchType.UNKNOWN_SEARCH)
        {
            final ArrayList<String> tagSearchArray = new ArrayList<String>();
            final ArrayList<String> genreSearchArray = new ArrayList<String>();
            sClause = searchState.getRoot();

            // Build search clause
            final String operator = sClause.getOperator();
            // connector is empty for the first condition and afterwards holds the SQL form of the
            // previous clause's connector.
            String connector;
            String idSearch = null;
            String outputSort = null;
            String trackSort = "artist";
            String search = "";
            String genreSearch = "";
            boolean refIdOnly = false;

            // Only the root clause is checked. When it is empty, the type-based defaults below
            // apply.
            if ((operator != null) || (sClause.getProperty() != null) || (sClause.getValue() != null))
            {
                connector = "";
                // Match against grouping names...
                while (sClause != null)
                {
                    // Each condition added to search also adds one argument in the same order as
                    // its '?', which argTags relies on.
                    if (sClause.getProperty() != null)
                    {
                        // dc:title maps to the title column of each type: artist, album, title or
                        // name.
                        if (sClause.getProperty().equalsIgnoreCase("dc:title"))
                        {
                            switch (searchState.getType())
                            {
                                case ARTIST_SEARCH:
                                    search += connector + "artist" + selectionOperator(sClause.getOperator());
                                    break;

                                case ALBUM_SEARCH:
                                    search += connector + "album" + selectionOperator(sClause.getOperator());
                                    break;

                                case TRACK_SEARCH:
                                    search += connector + "title" + selectionOperator(sClause.getOperator());
                                    outputSort = "title";
                                    break;

                                case VIDEO_SEARCH:
                                    search += connector + "title" + selectionOperator(sClause.getOperator());
                                    break;

                                case IMAGE_SEARCH:
                                    search += connector + "title" + selectionOperator(sClause.getOperator());
                                    break;

                                case PLAYLIST_SEARCH:
                                    search += connector + "name" + selectionOperator(sClause.getOperator());
                                    break;

                                case GENRE_SEARCH:
                                    search += connector + "name" + selectionOperator(sClause.getOperator());
                                    break;

                                default:
                                    break;
                            }

                            tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                        }
                        else if (sClause.getProperty().equals("parentID"))
                        { // Id of Album for Track
                            // The last id segment is taken as an album id, so "Mu/Al/7" selects
                            // album 7. idSearch then routes track searches to listAlbumTracks.
                            search += connector + MediaStore.Audio.AudioColumns.ALBUM_ID + " =?";
                            final String[] parts = sClause.getValue().split("/");
                            idSearch = parts[parts.length - 1];
                            tagSearchArray.add(idSearch);
                        }
                        else if (sClause.getProperty().equals("id"))
                        {
                            // The last segment of an object id is matched against _ID.
                            search += connector + "_ID=?";
                            final String[] parts = sClause.getValue().split("/");
                            tagSearchArray.add(parts[parts.length - 1]);
                        }
                        else if (sClause.getProperty().equals("@refID"))
                        {
                            // @refID adds no SQL. It makes track searches list under Mu/Tr with
                            // disc-stripped numbers.
                            refIdOnly = true;
                        }
                        else if (sClause.getProperty().equals("upnp:genre"))
                        {
                            // Genre conditions build a separate selection with their own
                            // arguments, used for genre-scoped album and track searches.
                            if (!genreSearch.isEmpty())
                            {
                                genreSearch = genreSearch + connector;
                            }
                            genreSearch += "name" + selectionOperator(sClause.getOperator());
                            genreSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                        }
                        else if (sClause.getProperty().equals("upnp:bookmarkedObjectID"))
                        {
                            // Only the arguments matter for bookmark searches: browseCategory
                            // takes the first as category and the second as the device key.
                            search += connector + selectionOperator(sClause.getOperator());
                            tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                        }
                        else if (sClause.getProperty().equals("upnp:deviceUDN"))
                        {
                            search += connector + selectionOperator(sClause.getOperator());
                            tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                        }
                        else if (!sClause.getProperty().equalsIgnoreCase("dc:creator") && !sClause.getProperty().equalsIgnoreCase("upnp:artist"))
                        {
                            // The AlbumArtist role maps to the album_artist column for album and
                            // track searches.
                            if (sClause.getProperty().equalsIgnoreCase("upnp:artist[@role=\"AlbumArtist\"]"))
                            {
                                switch (searchState.getType())
                                {
                                    case ALBUM_SEARCH:
                                        search += connector + "album_artist" + selectionOperator(sClause.getOperator());
                                        break;
                                    case TRACK_SEARCH:
                                        search += connector + "album_artist" + selectionOperator(sClause.getOperator());
                                        break;
                                }

                                tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                            }
                            else if (sClause.getProperty().equalsIgnoreCase("upnp:album"))
                            {
                                switch (searchState.getType())
                                {
                                    case TRACK_SEARCH:
                                        search += connector + "album" + selectionOperator(sClause.getOperator());
                                        break;
                                    case VIDEO_SEARCH:
                                        search += connector + "album" + selectionOperator(sClause.getOperator());
                                        break;
                                }
                                tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                            }
                            else if (sClause.getProperty().equalsIgnoreCase("torlemex:mood"))
                            {
                                // For mood searches only the first argument is used, as the mood
                                // id given to listMoodTracks.
                                search += connector + "mood" + selectionOperator(sClause.getOperator());
                                tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                            }
                        }
                        else
                        {
                            // Artist or creator clause
                            switch (searchState.getType())
                            {
                                // Plain artist and creator clauses map to the artist column for
                                // artist, album, track and video searches.
                                case ARTIST_SEARCH:
                                    search += connector + "artist" + selectionOperator(sClause.getOperator());
                                    break;

                                case ALBUM_SEARCH:
                                    search += connector + "artist" + selectionOperator(sClause.getOperator());
                                    break;

                                case TRACK_SEARCH:
                                    search += connector + "artist" + selectionOperator(sClause.getOperator());
                                    break;

                                case VIDEO_SEARCH:
                                    search += connector + "artist" + selectionOperator(sClause.getOperator());
                                    break;

                                case IMAGE_SEARCH:
                                    break;

                                case PLAYLIST_SEARCH:
                                    break;

                                case GENRE_SEARCH:
                                    break;

                                default:
                                    break;
                            }

                            tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                        }
                    }

                    final SearchClause tmpClause = sClause.getNext();

                    // We need a logical connection between sub expressions if this is not the last expression
                    if (tmpClause != null)
                    {
                        // An unknown or missing connector stops the translation, keeping only the
                        // conditions built so far.
                        final String logicalOperator = logicalOperator(sClause.getConnector());
                        if (logicalOperator == null)
                        {
                            // Could be missing or unknown if this clause was not parsed properly
                            break;
                        } 
                        else
                        {
                            connector = " " + logicalOperator + " ";
                        }
                    }
                    sClause = tmpClause;
                }
            }
            else
            {
                // For certain search types no search clause will be specified, set up something sensible here
                switch (searchState.getType())
                {
                    case ARTIST_SEARCH:
                    case ALBUM_SEARCH:
                    case TRACK_SEARCH:
                    case VIDEO_SEARCH:
                    case IMAGE_SEARCH:
                    case PLAYLIST_SEARCH:
                    case BOOKMARK_SEARCH:
                    case MOOD_SEARCH:
                        search = null;
                        break;

                    case GENRE_SEARCH:
                        // Lists only genres that have at least one music file.
                        search = " _id in (select genre_id from audio_genres_map where audio_id in (select _id from audio_meta where is_music != 0))";
                        break;

                    default:
                        break;
                }
            }

            // Generate the argument tag array in the correct order... 
            String[] argTags = null;
            int argIndex = 0;
            if ((search != null) && !search.isEmpty())
            {
                // Use search string
                argTags = new String[tagSearchArray.size()];
                // The main selection's arguments are used when it is non-empty. Otherwise the
                // genre arguments are used, and otherwise there are none.
                for (final String strTag : tagSearchArray)
                {
                    argTags[argIndex] = strTag;
                    Log.v("PrvContentDirectory", "strTag: " + strTag);
                    argIndex++;
                }
            }
            else if ((genreSearch != null) && !genreSearch.isEmpty())
            {
                // Use genre search string
                argTags = new String[genreSearchArray.size()];
                for (final String strTag : genreSearchArray)
                {
                    argTags[argIndex] = strTag;
                    Log.v("PrvContentDirectory", "genreTag: " + strTag);
                    argIndex++;
                }
            }
            else
            {
                // No search string
                argTags = null;
            }

            tagSearch = search;
            Log.v("PrvContentDirectory", "TagSearch: " + tagSearch);

            switch (searchState.getType())
            {
                case ARTIST_SEARCH:
                    final BrowseResult browseArtistResult = listArtists(null, startIndex, requestedCount, tagSearch, argTags, "artist", invocation.getClientAddress(), address);
                    result = browseArtistResult.getResult();
                    count = browseArtistResult.getNumberReturned();
                    totalMatches = browseArtistResult.getTotalMatches();
                    break;

                case ALBUM_SEARCH:
                    // Album order follows the sort criteria. outputSort stays null when neither
                    // title nor artist is asked for.
                    if (sortCriteria.contains("dc:title")) {
                        outputSort = "album";
                    } else if (sortCriteria.contains("upnp:artist")) {
                        outputSort = "artist";
                    }

                    BrowseResult browseAlbumResult = null;
                    // Album-artist searches read the app's album table.
                    if ((tagSearch != null) && tagSearch.contains("album_artist"))
                    {
                        browseAlbumResult = listAlbumArtistAlbums(null, startIndex, requestedCount, tagSearch, argTags, outputSort, invocation.getClientAddress(), address);
                    }
                    else
                    {
                        if((tagSearch != null) && tagSearch.contains("artist"))
                        {
                            // The first artist matching the selection gives the id for the
                            // per-artist album URI. With no match, -1 is used.
                            final Cursor c = queryArtists(tagSearch, argTags, null);
                            long artistId = -1;
                            if (c != null) {
                                if (c.moveToFirst()) {
                                    artistId = c.getLong(c.getColumnIndexOrThrow("_id"));
                                }
                                c.close();
                            }
                            browseAlbumResult = listAlbumsByArtist(null, artistId, startIndex, requestedCount, tagSearch, argTags, outputSort, invocation.getClientAddress(), address);

                        } else if((genreSearch != null) && genreSearch.contains("name"))
                        {
                            // Genre-scoped album searches list the albums among the genre's
                            // tracks.
                            browseAlbumResult = listGenres(null, startIndex, requestedCount, genreSearch,  argTags, outputSort, invocation.getClientAddress(), address);
                        } else {
                            browseAlbumResult = listAlbums(null, startIndex, requestedCount, tagSearch, argTags, outputSort, invocation.getClientAddress(), address);
                        }
                    }
                    result = browseAlbumResult.getResult();
                    count = browseAlbumResult.getNumberReturned();
                    totalMatches = browseAlbumResult.getTotalMatches();

                    break;

                case VIDEO_SEARCH:
                    final BrowseResult browseVideoResult = listVideos(null, startIndex, requestedCount, tagSearch, argTags,
                            sortCriteria.contains("torlemex:date") ? "date_added DESC" : "title",
                            invocation.getClientAddress(), address);
                    result = browseVideoResult.getResult();
                    count = browseVideoResult.getNumberReturned();
                    totalMatches = browseVideoResult.getTotalMatches();
                    break;

                case TRACK_SEARCH:
                    // Track order: title, artist, newest first, or else whatever the title clause
                    // set.
                    if (sortCriteria.contains("dc:title")) {
                        trackSort = "title";
                    } else if (sortCriteria.contains("upnp:artist")) {
                        trackSort = "artist";
                    } else if (sortCriteria.contains("torlemex:date")) {
                        trackSort = "date_added DESC";
                    } else {
                        trackSort = outputSort;
                    }
                    if (idSearch == null)
                    {
                        // A search that only has a genre condition lists that genre's tracks,
                        // found by exact name through getGenreId.
                        if (((tagSearch == null) || tagSearch.isEmpty()) && ((genreSearch != null) && !genreSearch.isEmpty()))
                        {
                            final BrowseResult browseTrackResult = listTracks(idSearch, startIndex, requestedCount, getGenreId(argTags),  -1, sortCriteria.contains("torlemex:random"), invocation.getClientAddress(), address);
                            result = browseTrackResult.getResult();
                            count = browseTrackResult.getNumberReturned();
                            totalMatches = browseTrackResult.getTotalMatches();
                        } else {
                            // With @refID, tracks are listed under Mu/Tr with disc-stripped
                            // numbers and the Performer role.
                            final BrowseResult browseTrackResult = listTracks(refIdOnly ? "Mu/Tr" : null, startIndex, requestedCount, true, tagSearch, argTags, trackSort, refIdOnly, sortCriteria.contains("torlemex:random"),
                                    invocation.getClientAddress(), address);
                            result = browseTrackResult.getResult();
                            count = browseTrackResult.getNumberReturned();
                            totalMatches = browseTrackResult.getTotalMatches();
                        }
                    }
                    else
                    {
                        Log.v("PrvContentDirectory", "List tracks, parent: " + idSearch);
                        // A parentID clause lists that album's tracks. A non-numeric id makes
                        // Long.valueOf throw.
                        final BrowseResult browseTrackResult = listAlbumTracks(null, startIndex, requestedCount, Long.valueOf(idSearch),  -1, address);
                        result = browseTrackResult.getResult();
                        count = browseTrackResult.getNumberReturned();
                        totalMatches = browseTrackResult.getTotalMatches();
                    }
                    break;

                case IMAGE_SEARCH:
                    final BrowseResult browseImageResult = listImages(null, startIndex, requestedCount, tagSearch, argTags, "title", invocation.getClientAddress(), address);
                    result = browseImageResult.getResult();
                    count = browseImageResult.getNumberReturned();
                    totalMatches = browseImageResult.getTotalMatches();
                    break;

                case PLAYLIST_SEARCH:
                    final BrowseResult browsePlaylistResult = listPlaylists(null, startIndex, requestedCount, tagSearch, argTags, "title", invocation.getClientAddress(), address);
                    result = browsePlaylistResult.getResult();
                    count = browsePlaylistResult.getNumberReturned();
                    totalMatches = browsePlaylistResult.getTotalMatches();
                    break;

                case GENRE_SEARCH:
                    final BrowseResult browseGenreResult =listGenres(null, startIndex, requestedCount, genreSearch,  argTags, "name", invocation.getClientAddress());
                    result = browseGenreResult.getResult();
                    count = browseGenreResult.getNumberReturned();
                    totalMatches = browseGenreResult.getTotalMatches();
                    break;

                case BOOKMARK_SEARCH:
                    // Needs at least two arguments, taken as category and device key.
                    final BrowseResult browseBookmarkResult =browseCategory(argTags[0], startIndex, requestedCount,argTags[1]);
                    result = browseBookmarkResult.getResult();
                    count = browseBookmarkResult.getNumberReturned();
                    totalMatches = browseBookmarkResult.getTotalMatches();
                    break;

                case MOOD_SEARCH:
                    final BrowseResult browseMoodResult =listMoodTracks(startIndex, requestedCount, argTags[0], invocation.getClientAddress(), address);
                    result = browseMoodResult.getResult();
                    count = browseMoodResult.getNumberReturned();
                    totalMatches = browseMoodResult.getTotalMatches();
                    break;

                default:
                    break;
            }
        }
        else
        {
            result = "";
            Log.v("PrvContentDirectory", "Nothing to search...: ");
        }

        StandbyManager.checkStandby();

        // The response uses the same namespace declarations as browse, with an update id of 0.
        return new DvProviderUpnpOrgContentDirectory1.Search("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "" +
                "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" "
                + "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" "
                + "xmlns:torlemex=\"urn:schemas-torlemex-com:metadata-1-0/\">"
                + result
                + "</DIDL-Lite>", count, totalMatches, 0);
    }

    /**
     * Every notification object is cast to PlayerEvent2. Only system-id events are handled.
     */
    @Override
    public void update(final Observable observable, final Object o) {
        final PlayerEvent2 evt = (PlayerEvent2) o;
        switch (evt.getType()) {
            case EVENTUPDATESYSTEMID:
                updateSystemId((UpdateSystemIdEvent) evt);
                break;
            default:
                break;
        }
    }

    @Override
    public String getName() {
        return "ContentDirectory";
    }
    
    /**
     * Answers GetSearchCapabilities with the property names that search parses.
     */
    @Override
    protected String getSearchCapabilities(IDvInvocation invocation) {
        Log.i(LOG_TAG, "getSearchCapabilities" + TimeUtils.describeInvocation(invocation));
        // The property names are comma-separated with no spaces. The torlemex: prefix matches the
        // namespace declared in the DIDL-Lite headers below.
        return "upnp:class,dc:title,upnp:artist,upnp:genre," + 
               "upnp:bookmarkedObjectID,upnp:deviceUDN,torlemex:mood," +
               "upnp:artist[@role=\"AlbumArtist\"]" ;
    }
    
    /**
     * The two torlemex entries select date order and shuffling in search and browse.
     */
    @Override
    protected String getSortCapabilities(IDvInvocation invocation) {
        Log.i(LOG_TAG, "getSortCapabilities" + TimeUtils.describeInvocation(invocation));
        return "upnp:artist,dc:title,dc:creator,torlemex:date,torlemex:random";
    }
    
    /**
     * Answers GetSystemUpdateID with a constant 0. The evented SystemUpdateID property is the
     * value that updateSystemId raises.
     */
    @Override
    protected long getSystemUpdateID(IDvInvocation invocation) {
        Log.i(LOG_TAG, "getSystemUpdateID" + TimeUtils.describeInvocation(invocation));
        return 0L;
    }
    
    /**
     * Track 42 with "flac" gives <base>/ext/trans/audio/42.flac.
     */
    private static String transcodedAudioPath(String absolutePath, long trackId, String codecType) {
        return PathUtils.joinPath(absolutePath, "ext/trans/audio/" + trackId + "." + codecType);
    }
    
    /**
     * The third argument is an extension with its dot, so picture 88 as JPEG gives
     * ext/orig/image/88.jpg.
     */
    private static String originalImagePath(String absolutePath, long galleryId, String albumArtName) {
        return PathUtils.joinPath(absolutePath, "ext/orig/image/" + galleryId + albumArtName);
    }
    
    private static String imagePath(String absolutePath, long galleryId, String thumbData) {
        return PathUtils.joinPath(absolutePath, "ext/orig/image/" + galleryId + thumbData);
    }
    
    /**
     * ("Mu/Pl/3", 17) gives "Mu/Pl/3/17".
     */
    private String appendIndex(String item, int id) {
        return (item + "/" + String.valueOf(id));
    }

    /**
     * T is inferred as an unchecked type at the call site and the cast is erased, so a checked
     * Throwable is thrown without a throws clause.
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
    
    /**
     * Wraps one picture item in the same DIDL-Lite header.
     */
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
    
    /**
     * Wraps one video item in the same DIDL-Lite header.
     */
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
    
    /**
     * Wraps one playlist container in the same DIDL-Lite header.
     */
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
     * The file name is used as given, with no ".jpg" added: playlist 3 with "cover.png" gives
     * ext/orig/playlist/3.id/cover.png.
     */
    public static String playlistPath(String absolutePath, long playlist,  String fileName) {
          return PathUtils.joinPath(absolutePath, "ext/orig/playlist/" + playlist + ".id/" + fileName);
    }
    
    /**
     * Returns 0 when durationMs is 0 to avoid dividing by zero. For example, 44100 bytes over 16 ms
     * give 44100 × 8000 / 16 = 22,050,000.
     */
    private static long bitsPerSecond(long bytes, long durationMs) {
        // bytes × 8000 fits in a long for any file below about 1.1 petabytes.
        return (durationMs != 0) ? (bytes * 8000L) / durationMs : 0;
    }

    /**
     * Fits width × height inside target × limit while keeping the aspect ratio, and returns
     * "height x width". 4000×3000 into 1024×768 gives "768x1024", and 4000×2000 gives "512x1024".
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

    /**
     * Holds the root of the clause chain that search fills, and the search type, which only
     * setSearchType changes.
     */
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
            // The order of the tests matters. "album" is tested first, so any album class gives
            // ALBUM_SEARCH, person classes give ARTIST_SEARCH, and
            // object.item.audioItem.musicTrack reaches TRACK_SEARCH.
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
     * Cursor cache 
     * 
     *
     */
    class BrowseWorker {
        /**
         * Holders unused for more than 45 s are removed by a task that runs every 30 s on its own
         * thread. Holders still locked are moved to agedOut and closed later, waiting up to 60 s
         * for each.
         */
        public BrowseWorker() { //Schedules periodic aging out of cached cursors
            cleanupTask = new Runnable() {
                @Override
                public void run() {
                    if (cursors.isEmpty()) {
                        return;
                    }
                    
                    ArrayList<String> ageouts = new ArrayList<String>();
                    ArrayList<CursorHolder> closing = null;
                    
                    synchronized (cursors) {
                        
                        //Look for old cursors and close them
                        for (Map.Entry<String, CursorHolder> entry : cursors.entrySet()) {
                            // Ages are in milliseconds taken from nanoTime. A holder last used 50
                            // s ago passes the 45 s limit.
                            String key = entry.getKey();
                            CursorHolder cursorEntry = entry.getValue();
                            if (System.nanoTime() / 1000000L - cursorEntry.getLastUsed() > maxAgeMs) {
                                // A lock taken without waiting shows no one is reading the holder,
                                // so it is closed at once.
                                if (cursorEntry.tryLock(0)) {
                                    ageouts.add(key);
                                    cursorEntry.requestClose();
                                    cursorEntry.release();
                                } else {
                                    Log.w("PrvContentDirectory", "CursorCache timerRunnable: Aging out locked cursor: "
                                            + entry.getKey());
                                    ageouts.add(key);
                                    // A holder in use is still removed from the map, so no new
                                    // caller gets it, and is closed once its user releases it.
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
                            // The list is swapped out under the lock, so the slow waiting below
                            // does not hold the cursor map.
                            closing = agedOut;
                            agedOut = new ArrayList<CursorHolder>();                        
                        }
                    }
                    
                    //Clear up
                    if (closing != null && !closing.isEmpty()) {
                        for (CursorHolder cursorEntry : closing) {
                            // Waits up to 60 s per holder on the scheduler thread. A holder still
                            // locked after that is left unclosed.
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
         * Stops the aging task and closes every cached cursor.
         */
        public void close() {
            // Stops future aging runs before the remaining holders are closed.
            scheduler.shutdownNow();
            emptyCache();
        }

        /**
         * Empty cursor cache
         */
        public void emptyCache() {
                        
            // Uses the same close-now-or-defer rule as the aging task. Deferred holders are closed
            // by a later aging run. updateSystemId calls this, so a media change drops every
            // cached cursor.
            synchronized (cursors) {
                
                for (Map.Entry<String, CursorHolder> entry : cursors.entrySet()) {
                    CursorHolder cursorEntry = entry.getValue();
                    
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
        public CursorHolder cachedQuery(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int aId) {
            // The key joins the hex id, selection, sort order, URI, projection and arguments. Id
            // 10 gives the prefix "a:", and a null selection adds the text "null". Queries that
            // differ only in the id get separate cursors.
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
            CursorHolder returnValue = null;
            
            // Attempt to get a cached value
            boolean queryForCursor = false;
            
            synchronized (cursors) {
                CursorHolder cursorValue = cursors.get(key);
                
                if (cursorValue == null) {
                    Log.v("PrvContentDirectory", "New cursor: " + key);
                    
                    //Put a new cursor in the cache
                    cursorValue = new CursorHolder();
                    // The new holder is locked before it is published, so aging cannot close it
                    // before the query finishes. The caller must release() it.
                    cursorValue.tryLock(0); //lock to stop aging out
                    returnValue = cursorValue; //return as part of method in either case
                    queryForCursor = true;
                    
                    // With 16 holders cached, the new one is not stored and is marked to close on
                    // release, so it serves this one call.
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
                        returnValue = new CursorHolder();
                        returnValue.tryLock(0);
                        returnValue.requestClose();
                        queryForCursor = true;
                    }
                }
            }
            
            // The query runs outside the map lock, so a slow provider does not block other
            // lookups.
            if (queryForCursor) {
                try {
                    ContentResolver cr = context.getContentResolver();
                    
                    if (cr != null) {
                        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
                        returnValue.setCursor(cursor);
                    } else {
                        Log.e("PrvContentDirectory", "Content resolver is null");
                        // With no resolver the caller gets null, and its null check skips the
                        // listing.
                        returnValue = null;
                    }
                } catch (UnsupportedOperationException ex) {      
                    Log.e("PrvContentDirectory", "CursorCache query exception: " + ex.getMessage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }                
            }
                        
            return (returnValue);
        }
        
        /**
         * Interval between aging runs.
         */
        private final long cleanupPeriodMs = 30000;
        /**
         * Idle time after which a cached holder is removed.
         */
        private final long maxAgeMs = 45000;
        /**
         * Upper bound on cached holders. Further queries get one-shot holders.
         */
        private final int maxCursors = 16;
        /**
         * Guarded by synchronizing on itself. Every read and write of the map happens inside that
         * lock, apart from the aging task's early empty check.
         */
        private HashMap<String, CursorHolder> cursors = new HashMap<String, CursorHolder>();
        /**
         * Holders removed while locked, waiting to be closed. Guarded by the cursors lock.
         */
        private ArrayList<CursorHolder> agedOut = new ArrayList<CursorHolder>();
        private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        private Runnable cleanupTask;
    };

    /**
     * Wraps one cursor with a fair one-permit semaphore used as its lock, the last-use time in
     * milliseconds, a close-on-release flag and an optional shuffle order.
     */
    private class CursorHolder {
        CursorHolder() {
            lock = new Semaphore(1, true);
            closeRequested = false;
            touch();
        }
        
        /**
         * Touches before and after, so even a failed attempt counts as use for aging. 0 means try
         * without waiting.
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
        
        /**
         * Closes the cursor when a close was requested. The permit is released only when it is
         * held, so a second release does not add a second permit.
         */
        void release() {
            touch();
            
            //Sort out resource (closing or releasing)
            if (closeRequested && cursor != null) {
                cursor.close();
            }
                                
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
         * Below 2500 rows, every position is shuffled; the list is made once and shuffled again on
         * each call. From 2500 rows on, 250 distinct random positions are drawn instead: a
         * 3000-row cursor gives 250 positions out of 0..2999.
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
               positions.addAll(set);
           }
           
           
        }
        
        /**
         * Milliseconds from nanoTime, compared against the cache's age limit.
         */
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

    /**
     * Playlist cache for mood queries
     *
     */
    private class MoodPlaylistCache {
        /**
         * Each entry is a shuffled track list for one client key. Entries idle for more than 60 s
         * are removed by timerTask, which reposts itself every 30 s while entries remain.
         */
        public MoodPlaylistCache() {
            timerTask = new Runnable() {
                @Override
                public void run() {
                    Log.d("PrvContentDirectory", "TIMER RUN");
                    ArrayList<Integer> keysToDelete = new ArrayList<Integer>();

                    synchronized (playlistsByClient) {
                        for (Iterator it = playlistsByClient.entrySet().iterator(); it.hasNext();) {
                            Map.Entry<Integer, MoodPlaylist> pair = (Map.Entry)it.next();

                            int clientId = pair.getKey();
                            MoodPlaylist playlist = pair.getValue();

                            long currentTime = System.nanoTime();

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

                    // The timer stops when the cache is empty. It is posted again on the next
                    // insert.
                    if (!playlistsByClient.isEmpty())
                        handler.postDelayed(timerTask, pollDelayMs);
                    else
                        handler.removeCallbacks(timerTask);
                }
            };
        }

        /**
         * newRequest drops the client's cached list so that a new shuffle is built. Otherwise the
         * cached list is reused and its access time refreshed. If it has aged out, a new shuffled
         * list is built, so paging continues in a different order.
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

                // A non-numeric mood id throws here. listMoodTracks catches that and returns an
                // empty result.
                int moodId = Integer.parseInt(moodIdString);

                String selection = null;
                String[] selectionArgs = null;

                // Mood id 1 matches on mood_exclude, ids below 100 on mood_level_1, the rest on mood_level_2.
                if (moodId == 1) {
                    // For example, mood 42 selects mood_level_1 = 42 that are not excluded, and
                    // 150 selects mood_level_2 = 150.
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

                Cursor cursor = queryTrackDetails(selection, selectionArgs);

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

                // The whole list is shuffled once, and every later page of this client reads the
                // same order.
                Collections.shuffle(playlist.tracks);

                playlist.lastAccess = System.nanoTime();

                Log.d("PrvContentDirectory", "MoodPlaylistCache getTrackList: Found "
                        + playlist.tracks.size()
                        + " tracks for moodId "
                        + moodId);

                synchronized (playlistsByClient) {
                    // Past 25 clients the list is returned but not cached, so each page rebuilds
                    // and reshuffles it.
                    if (playlistsByClient.size() < MAX_PLAYLISTS) {
                        playlistsByClient.put(clientAddress, playlist);

                        // Each cached insert posts one more run of timerTask.
                        handler.postDelayed(timerTask, pollDelayMs);
                    }
                }
            }

            return (playlist.tracks);
        }

        /**
         * One client's list and the nanoTime of its last access, which the timer compares against
         * MAX_AGE_NS.
         */
        private class MoodPlaylist {
            public int clientId;
            public ArrayList<TrackRecord> tracks = new ArrayList<TrackRecord>();
            public long lastAccess;
        }

        /**
         * The values read from the app's tracks table. listMoodTracks builds the track's TrackInfo
         * from them.
         */
        private class TrackRecord {
            private long trackId;
            private String albumArtName;
            private String codec;
            private int bitsPerSample;
            private int sampleRate;
            private int numChannels;
        }

        /**
         * Delay between timer runs in milliseconds.
         */
        private final long pollDelayMs = 30000;
        private static final int MAX_PLAYLISTS = 25;
        /**
         * 60 s expressed in nanoseconds.
         */
        private static final long MAX_AGE_NS = 60 * 1000000000L;
        private HashMap<Integer, MoodPlaylist> playlistsByClient = new HashMap<Integer, MoodPlaylist>();
        /**
         * Bound to the looper of the thread that creates the cache.
         */
        Handler handler = new Handler();
        Runnable timerTask;
    }
    private int metadataLimit = 3;

    /**
     * Binds to FileManagerService and talks to it with Messengers: message 1 on connect, 3 with
     * the file list, and 2 before unbinding. Replies arrive on its own HandlerThread and set
     * state, which starts at -1 for pending.
     */
    @SuppressWarnings("OCUnusedPropertyInspection")
    private class FileManagerConnection {

        public final Object stateLock = new Object();
        private final IncomingHandlerThread handlerThread = new IncomingHandlerThread();
        private final Messenger replyTo;
        private Messenger service;
        private ArrayList<String> srcFileList;
        private final Object bindLock = new Object();
        private boolean bound = false;
        private int state = -1;

        public FileManagerConnection() {
            this.service = null;
            handlerThread.start();
            // Replies are handled on handlerThread's looper, so deleteMedia can block on stateLock
            // while they arrive.
            replyTo = new Messenger(new Handler(handlerThread.getLooper(), handlerThread.callback));
            bindService();
        }

        private ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established. We are communicating with the service using a
                // Messenger, so here we get a client-side representation of
                // that from the raw IBinder object.
                FileManagerConnection.this.service = new Messenger(service);
                // Message 1 is sent as soon as the Messenger exists, before waiters are woken.
                FileManagerConnection.this.sendMessage(1, 0);

                bound = true;
                // Wakes sendFileList, which waits for bound to become true.
                synchronized (bindLock) {
                    bindLock.notifyAll();
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // lost.
                FileManagerConnection.this.service = null;

                bound = false;
            }
        };

        private void bindService() {
            // The service is started before binding when it does not exist yet, so it keeps
            // running after the unbind.
            if(!FileManagerService.isServiceCreated())
                context.startService (new Intent(context, FileManagerService.class));
            context.bindService(new Intent(context, FileManagerService.class), connection, Context.BIND_AUTO_CREATE);
        }

        public void release() {
            if (bound) {
                sendMessage(2, 0);
                context.unbindService(connection);
                bound = false;
            }
            handlerThread.quit();
        }

        protected void sendMessage(int messageType, int value) {
            // Create and send a message to the service, using a supported 'what' value
            Message msg = Message.obtain(null, messageType);
            // Every message carries replyTo, so the service can answer on handlerThread.
            msg.replyTo = replyTo;
            if (messageType == 3) {
                // message 3 carries the list of source files
                Bundle data = new Bundle();
                // Message 3 carries operation 3, the log tag as initialItem, and the paths as
                // srcFileList.
                data.putInt("op", 3);
                data.putString("initialItem", LOG_TAG);
                data.putStringArrayList("srcFileList", FileManagerConnection.this.srcFileList);
                msg.setData(data);
            }
            try {
                service.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Must not be called on the main thread: onServiceConnected is delivered there, and it is
         * what ends this wait.
         */
        public void sendFileList(ArrayList<String> esiFileList) {
            synchronized (bindLock) {
                while (!bound)
                    try {
                        bindLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
            this.srcFileList = esiFileList;
            sendMessage(3, 0);
        }

        /**
         * -1 while pending, 0 after reply 6 and 1 after reply 11.
         */
        public int getState() {
            return state;
        }

        @SuppressLint("HandlerLeak")
        private class IncomingHandlerThread extends HandlerThread {

            public IncomingHandlerThread() {
                super("IncommingHandlerThread");
            }

            Handler.Callback callback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // replies 6 and 11 set the state and wake up waiters on stateLock
                    switch (msg.what) {
                        // Reply 6 is taken as success and reply 11 as failure. Both wake the
                        // thread waiting in deleteMedia, and any other reply is ignored.
                        case 6:
                            state = 0;
                            synchronized (FileManagerConnection.this.stateLock) {
                                FileManagerConnection.this.stateLock.notifyAll();
                            }
                            break;
                        case 11:
                            state = 1;
                            synchronized (FileManagerConnection.this.stateLock) {
                                FileManagerConnection.this.stateLock.notifyAll();
                            }
                            break;
                    }
                    return true;
                }
            };
        }
    }}
