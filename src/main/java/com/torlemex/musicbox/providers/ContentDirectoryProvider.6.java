package com.torlemex.musicbox.providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import com.torlemex.musicbox.FileManager.UpdateNotifier;
import com.torlemex.musicbox.MediaView.ImageItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.DidlObject;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.UpnpMedia.PersonList;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.playlist.PlaylistManager;
import com.torlemex.musicbox.utils.TimeUtils;
import com.torlemex.musicbox.utils.XmlEscaper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

// UPnP ContentDirectory provider: builds the DIDL-Lite XML for music, video and photo items,
// containers and playlists, and runs the media queries and deletions behind them.
public class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1 implements Observer, MediaListener {


    private static final String DIDL_END = "</DIDL-Lite>";

    /**
     * Object id of the ContentDirectory root container.
     */
    private static final String ROOT_ID = "0";
    public static final String TRACK_TYPE_ID = "Mu/Tr";
    private Context context;
    private UpdateNotifier fileManager;
    private static BookmarkManager bookmarks;
    private BrowseWorker cache;

    public static final String PLAYLISTS_ID = "Mu/Pl";

    /**
     * deleteItem also passes the literal kinds 0 and 1 to deleteItems, which have no named
     * constant here.
     */
    private static final int KIND_FILES = 2;
    private static final int KIND_GENRES = 3;
    private static final int KIND_VIDEO = 4;
    private static final int KIND_PHOTOS = 5;

    private static final String MONTH_PREFIX = "Mo";
    private static final String IMAGE_ID = "Im";
    private static final String ARTISTS_CONTAINER_ID = "Mu/Ar";


    //------------------------------------------------------------------
    private static String buildContributors(PersonList persons) {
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
        // The playlist's first URI stands in as its album art.
        return buildContainerXml(pl.getItemId(), pl.getParentId(), pl.getTitle(), pl.getTrackCount(), "object.container.playlistContainer", pl.getFirstUri());
    }

    /**
     * Returns null when the channel's class is neither audio, image nor video.
     */
    private String buildMediaItem(String containerId, PlayListChannel channel) {

        String  itemId = buildObjectId(containerId, channel.getId());
        String title = channel.getTitle();
        String upnpClass = channel.getUpnpClass();
        String res = null;
        // items without a class are treated as audio tracks
        if ((upnpClass == null) || upnpClass.startsWith("object.item.audioItem")) {
            channel.refresh();
            String artist = channel.getArtist();
            String albumArtist = channel.getAlbumArtist();
            String album = channel.getAlbum();
            String trackStr = channel.getTrackNumberText();
            // A null or non-numeric track number stays -1.
            int track = -1;
            if (trackStr != null) {
                try {
                    track = Integer.valueOf(trackStr);
                } catch (Exception ignored) {
                }
            }
            channel.resolve();
            String composer = channel.getComposer();

            channel.prepare();
            String mime = channel.getMimeType();

            TrackItem trackItem = new TrackItem(itemId, title, album, track, 0, mime, containerId);
            // The artist is written both as dc:creator and as upnp:artist. The album artist is a
            // second upnp:artist with role "AlbumArtist", and the composer is upnp:author with
            // role "Composer". Each is left out when empty.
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
            trackItem.setEntries(channel.getEntries());
            trackItem.setResources(channel.getResources());

            res = musicTrackItemXml(trackItem);

        } else if (upnpClass.startsWith("object.item.imageItem")) {
            String creator = channel.getCreator();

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

        String name = null;
        if (words[index].startsWith("\"")) {
            name = unescape(words[index]);
            while (!isQuoted(words[index])) {
                index += 1;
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


    /**
     * Result of parseQuotedString: the unquoted name (null if none) and the index of the next
     * unread word.
     */
    final class IndexedName {

        private final int index;
        private final String name;

        public IndexedName(String name, int index) {
            this.name = name;
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public String getName4() {
            return name;
        }
    }


    //------------------------------------------------------------------
    private static String buildContainerXml(String itemId, String parentId, String title, int numChildren, String upnpClass, String albumArt) {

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
        return buildContainerXml(id, parentId, title, numChildren, "object.container", null);
    }


    //------------------------------------------------------------------
    private CursorHolder queryVideoThumbnail(String selection, String[] selectionArgs, String sortOrder, int limit) {

        String[] projection = new String[]{
                MediaStore.Video.Thumbnails._ID,
                MediaStore.Video.Thumbnails.DATA
        };

        return cache.query(context, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder, limit);
    }

    /**
     * Elements are written in a fixed order: class, title, optional album and description,
     * contributors, album art, resources, folder path, bookmark.
     */
    private static String buildVideoItem(VideoItem video) {

        StringBuilder sb = new StringBuilder();
        sb.append("<item id=\"");
        sb.append(XmlEscaper.escape(video.getItemId()));
        sb.append("\" parentID=\"");
        sb.append(XmlEscaper.escape(video.getParentId()));
        sb.append("\" restricted=\"1\">");

        sb.append("<upnp:class>object.item.videoItem</upnp:class>");

        sb.append("<dc:title>");
        sb.append(XmlEscaper.escape(video.getTitle()));
        sb.append("</dc:title>");

        // getVideoTitle() fills upnp:album and getDirector() fills dc:description.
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

            // Resources with an empty URI are skipped. Numeric attributes appear only when greater
            // than zero, and resolution and protocolInfo only when non-empty.
            for (MediaResource res : video.getResources()) {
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

        sb.append(bookmarkXml(video));

        sb.append("</item>");

        return sb.toString();
    }

    //------------------------------------------------------------------
    private String getGenreNames(long audioId) {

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

        String[] projection = new String[]{
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME
        };

        Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) audioId);
        return queryResolver(context, uri, projection, selection, selArgs, sortOrder);
    }


    //------------------------------------------------------------------
    private Cursor queryAudio(String selection, String[] selArgs, String sortOrder) {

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
     * The playlist name is read from getArtist() of the first parsed DIDL object. Returns null
     * when the DIDL yields no object or when a playlist with exactly that name (case-sensitive)
     * already exists, so duplicates are never created. On success the new id is "Mu/Pl/<n>", e.g.
     * "Mu/Pl/7", paired with the request's own element.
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

        return cache.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selArgs, sortOrder, limit);
    }

    /**
     * The part of containerId after "Mu/Pl/" is "<playlist>" or "<playlist>#<n>". For example,
     * "Mu/Pl/3#0" inserts at position 0, and "Mu/Pl/3#5" inserts after the entry that
     * getChannelIndex gives for 3 and 4. Without "#", or with a negative n, -1 is passed to
     * addTrack. A non-numeric playlist id is caught and yields null.
     */
    private CreateObject addTrackToPlaylist(String containerId, String uri) {

        if (containerId.length() <= PLAYLISTS_ID.length()) {
            return null;
        }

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
                    trackId = getChannelIndex(playlistId, oldId-1);
                }
                Log.i("PrvContentDirectory", "createItem: after Id " + trackId);
            }

            PlaylistManager plMgr = PlaylistManager.getInstance();

            // "MOVE:1,4" re-inserts each listed entry by its URL and then removes the old one.
            // trackId is reassigned each time, so the moved entries follow one another in list
            // order. Ids that fail to parse or resolve are skipped one at a time, and only the
            // first moved entry is returned.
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

                        if (info == null) {
                            info = new CreateObject(buildObjectId(containerId, trackId), buildMediaItem(containerId, plItem));
                        }
                    } catch (Exception ex) {
                        Log.i("PrvContentDirectory", "invalid itemId");
                    }
                }
                return info;

            } else {
                // The new entry is looked up by the id addTrack returned; null is returned if the
                // playlist has no track list or no entry with that id.
                trackId = plMgr.addTrack(playlistId, trackId, uri);
                CopyOnWriteArrayList<PlayListChannel> list = plMgr.getTracks(playlistId);
                if (list == null) {
                    return null;
                }
                for (PlayListChannel pl : list) {
                    if (trackId == pl.getId()) {
                        return new CreateObject(buildObjectId(containerId, trackId), buildMediaItem(containerId, pl));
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
     * Checks that f lies strictly inside the named folder under external storage. Both sides are
     * canonical, so ".." segments and symbolic links are resolved before the comparison. The
     * separator is appended so that "Movies2" does not match "Movies", and the folder itself does
     * not match either. An IOException counts as outside.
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
     * Maps an object id to a deletion by its prefix; a null or unrecognised id raises ActionError
     * 714. After the prefix and its slash, the rest is split on "/". String.split drops trailing
     * empty parts, so "Mu/Al/12/" is handled like "Mu/Al/12" and deletes the whole album.
     */
    private void deleteItem(String itemId) {
        String[] words;

        // "Mu/Al/12/345" deletes track 345; "Mu/Al/12" deletes every track of album 12. The
        // substring(6) skips the five-character prefix and its slash.
        if ((itemId != null) && (itemId.startsWith("Mu/Al"))) {

            String objectId = itemId.substring(6);
            words = objectId.split("/");
            if (words != null) {
                String albumId = words[0];
                String trackId = null;
                if (words.length == 2) {
                    trackId = words[1];
                }

                if (trackId != null) {
                    deleteItems(KIND_FILES, "_id = ?", new String[]{trackId});
                } else {
                    deleteItems(1, "album_id = ?", new String[]{albumId});
                }
            }

        } else if ((itemId != null) && (itemId.startsWith(ARTISTS_CONTAINER_ID))) {

            // "Mu/Ar/4/12/345" deletes track 345, "Mu/Ar/4/12" deletes album 12 limited to artist
            // 4, and "Mu/Ar/4" deletes all of artist 4.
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
                    deleteItems(KIND_FILES, "_id = ?", new String[]{trackId});
                } else if (albumId != null) {
                    deleteItems(1, "album_id = ? AND artist_id = ?", new String[]{albumId, artistId});
                } else {
                    deleteItems(0, "artist_id = ?", new String[]{artistId});
                }
            }

        } else if ((itemId != null) && (itemId.startsWith(TRACK_TYPE_ID))) {

            String objectId = itemId.substring(TRACK_TYPE_ID.length() + 1);
            words = objectId.split("/");
            if (words != null) {
                String trackId = words[0];

                deleteItems(KIND_FILES, "_id = ?", new String[]{trackId});

            }

        } else if ((itemId != null) && (itemId.startsWith("Mu/Gr"))) {

            // Same layout as the artist branch: genre, then album, then track, e.g.
            // "Mu/Gr/2/12/345".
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
                    deleteItems(KIND_FILES, "_id = ?", new String[]{trackId});
                } else if (albumId != null) {
                    deleteItems(KIND_GENRES, "album_id = ? AND genre_id = ?", new String[]{albumId, genreId});
                } else {
                    deleteItems(KIND_GENRES, "genre_id = ?", new String[]{genreId});
                }
            }

        } else if ((itemId != null) && (itemId.startsWith(MONTH_PREFIX))) {

            // Three parts name one video by its id. With one or two parts, the joined parts are
            // first tried as a directory under Movies in external storage, and only if that is not
            // such a directory is the last part used as an id. Any other count deletes nothing.
            String objectId = itemId.substring(MONTH_PREFIX.length() + 1);
            words = objectId.split("/");
            if (words != null) {

                String temp;
                String fullPath;
                File f;

                switch (words.length) {

                    case 3 :
                        String id = words[2];
                        deleteItems(KIND_VIDEO, "_id = ?", new String[]{id});
                        break;

                    case 2 :
                        String name = words[1];
                        temp = words[0] + "/" + words[1];
                        fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies/" + temp;
                        f = new File(fullPath);
                        if ((f.exists()) && f.isDirectory() && isInStorageFolder(f, "Movies")) {
                            Log.d("PrvContentDirectory", "deleteItem video (2): fullPath " + fullPath);
                            deleteItems(KIND_VIDEO, fullPath, null);

                        } else {
                            deleteItems(KIND_VIDEO, "_id = ?", new String[]{name});
                        }
                        break;

                    case 1 :
                        String group = words[0];
                        temp = words[0];
                        fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies/" + temp;
                        f = new File(fullPath);
                        if ((f.exists()) && f.isDirectory() && isInStorageFolder(f, "Movies")) {
                            Log.d("PrvContentDirectory", "deleteItem video (1): fullPath " + fullPath);
                            deleteItems(KIND_VIDEO, fullPath, null);

                        } else {
                            deleteItems(KIND_VIDEO, "_id = ?", new String[]{group});
                        }
                        break;
                    }
            }

        } else if ((itemId != null) && (itemId.startsWith(IMAGE_ID))) {

            // Same scheme as videos, with up to three folder levels under Pictures; four parts
            // name one image by its id. Any other count deletes nothing.
            String objectId = itemId.substring(IMAGE_ID.length() + 1);
            words = objectId.split("/");
            if (words != null) {

                String temp;
                String fullPath;
                File f;

                switch (words.length) {
                    case 4 :
                        String id = words[3];
                        deleteItems(KIND_PHOTOS, "_id = ?", new String[]{id});
                        break;

                    case 3 :
                        String bucket = words[2];

                        temp = words[0] + "/" + words[1] + "/" + words[2];
                        fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/" + temp;
                        f = new File(fullPath);
                        if ((f.exists()) && f.isDirectory() && isInStorageFolder(f, "Pictures")) {
                            Log.d("PrvContentDirectory", "deleteItem image (3): fullPath " + fullPath);
                            deleteItems(KIND_PHOTOS, fullPath, null);

                        } else {
                            deleteItems(KIND_PHOTOS, "_id = ?", new String[]{bucket});
                        }
                        break;

                    case 2 :
                        String name = words[1];
                        temp = words[0] + "/" + words[1];
                        fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/" + temp;
                        f = new File(fullPath);
                        if ((f.exists()) && f.isDirectory() && isInStorageFolder(f, "Pictures")) {
                            Log.d("PrvContentDirectory", "deleteItem image (2): fullPath " + fullPath);
                            deleteItems(KIND_PHOTOS, fullPath, null);

                        } else {
                            deleteItems(KIND_PHOTOS, "_id = ?", new String[]{name});
                        }
                        break;

                    case 1 :
                        String group = words[0];
                        temp = words[0];
                        fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/" + temp;
                        f = new File(fullPath);
                        if ((f.exists()) && f.isDirectory() && isInStorageFolder(f, "Pictures")) {
                            Log.d("PrvContentDirectory", "deleteItem image (1): fullPath " + fullPath);
                            deleteItems(KIND_PHOTOS, fullPath, null);

                        } else {
                            deleteItems(KIND_PHOTOS, "_id = ?", new String[]{group});
                        }
                        break;
                }
            }

        } else {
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
        return cache.query(context, uri, projection, selection, selArgs, sortOrder, limit);
    }
}
