package com.torlemex.musicbox.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import com.torlemex.musicbox.AppState;
import com.torlemex.musicbox.FileManager.UpdateNotifier;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.settings.SettingsManager2;
import com.torlemex.musicbox.utils.NetUtils;
import com.torlemex.musicbox.utils.TimeUtils;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

public class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1 implements Observer, MediaListener {

    private static BookmarkManager bookmarks;

    public final static String MUSIC_TRACK_PREFIX = "Mu/Tr";

    private static final int TYPE_TRACK = 2;
    private static final int TYPE_GENRE = 3;
    private static final int TYPE_VIDEO = 4;
    private static final int TYPE_IMAGE = 5;

    private static final boolean DBG = isDebug();

    private int limit = 3;

    private long systemUpdateId = 0L;

    private DvDevice device;
    private Context context;
    private UpdateNotifier fileManager;

    private BrowseWorker cache;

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
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("_data"));
                Log.d("PrvContentDirectory", prefix + "Path to item: " + path);
                paths.add(path);
            }
            cursor.close();
            break;
        }
        case 2: {
            Cursor cursor = queryResolver(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    selection, selectionArgs, null);
            if (cursor == null) {
                return false;
            }
            if (cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex("_data"));
                Log.d("PrvContentDirectory", "Path to item: " + path);
                paths.add(path);
            }
            cursor.close();
            break;
        }
        case 3: {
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
        case 4:
        case 5:
            if (selectionArgs == null) {
                paths.add(selection);
            } else {
                Uri uri = type == 4 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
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
            FileDeleter deleter = new FileDeleter();
            deleter.deleteFiles(paths);
            int status;
            // Wait until the deleter reports a final status (-1 means still pending)
            synchronized (deleter.lock) {
                while (true) {
                    status = deleter.getStatus();
                    if (status != -1) {
                        break;
                    }
                    try {
                        deleter.lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e("PrvContentDirectory", "Error getting status");
                    }
                }
            }
            deleter.finish();
            deleted = status == 0;
        }
        if (genreId != null) {
            context.getContentResolver().delete(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "_id =?",
                    new String[]{Long.toString(genreId.longValue())});
        }
        return deleted;
    }

    private Cursor queryTrackDetails(String selection, String[] selectionArgs) {
        String[] projection = {"_id", "track_id", "album_art_name", "codec", "bits_per_sample", "sample_rate",
                "num_channels"};
        return queryResolver(context, DatabaseProvider.TRACK_DETAILS_URI, projection, selection, selectionArgs, null);
    }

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

    @Override
    protected Browse browse(IDvInvocation invocation, String objectID, String browseFlag, String filter,
                            long startingIndex, long requestedCount, String sortCriteria) {
        String result = "", output = "";
        Log.i("PrvContentDirectory", "browse" + TimeUtils.describe(invocation));
        long totalMatches = 0;
        long numberReturned = 0;
        String clientAddress = NetUtils.getWebRootAt(invocation.getAdapter());

        if (browseFlag.equalsIgnoreCase("BrowseMetadata")) {
            // Browse metadata of a single item for the received objectID;
            // the root directory is a special metadata object
            if (objectID.equals("0")) {
                result = buildContainer("0", "-1", "root", limit);
                numberReturned = 1;
                totalMatches = 1;
            } else {
                if (objectID.startsWith(MUSIC_TRACK_PREFIX)) {
                    int index = objectID.lastIndexOf('/');
                    if (index <= 0) {
                        numberReturned = 0;
                    } else {
                        String music = objectID.substring(0, index);
                        String selectionArgs[] = new String[1];
                        selectionArgs[0] = objectID.substring(index + 1);
                        String whereClause = "_ID=?";
                        boolean random = sortCriteria.contains("torlemex:random");
                        MediaEntry entry = listTracks(music, startingIndex, requestedCount, true, whereClause,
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

                        MediaEntry entry = listMovies(movies,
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

                        MediaEntry entry = browsePhotos(root,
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
                MediaEntry entry = browseRoot(objectID, startingIndex, requestedCount);
                result = entry.getResult();
                numberReturned = entry.getNumberReturned();
                totalMatches = entry.getTotalMatches();
            } else if (objectID.equals("Mu")) {
                // MUSIC
                MediaEntry music = browseMusic(objectID, startingIndex, requestedCount);
                result = music.getResult();
                numberReturned = music.getNumberReturned();
                totalMatches = music.getTotalMatches();
            } else if (objectID.startsWith("Mo")) {
                String[] tokens = objectID.split("/");
                String sortOrder = "title";
                MediaEntry entry;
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
                String[] tokens = objectID.split("/");
                String sortOrder = "title";
                MediaEntry entry;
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
                String[] tokens = objectID.split("/");
                MediaEntry entry;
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
                String[] tokens = objectID.split("/");
                MediaEntry entry;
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
                String[] tokens = objectID.split("/");
                MediaEntry entry;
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
                String[] tokens = objectID.split("/");
                MediaEntry entry;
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
                    entry = listGenreTracks(objectID,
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
                boolean shuffle = true;
                String selection = null;
                String[] whereClause = null;
                String sortorder = "title";

                MediaEntry entry = listTracks(objectID, startingIndex, requestedCount, shuffle,
                                              selection, whereClause, sortorder, false,
                                              sortCriteria.contains("torlemex:random"),
                                              invocation.getClientAddress(), clientAddress);
                result = entry.getResult();
                numberReturned = entry.getNumberReturned();
                totalMatches = entry.getTotalMatches();
            }
        }

        AppState.checkStandby();
        output = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:torlemex=\"urn:schemas-torlemex-com:metadata-1-0/\">";
        output += result;
        output += "</DIDL-Lite>";

        // Preparing response to an invocation
        Browse resp = new Browse(output, numberReturned, totalMatches, 0);

        Log.v("PrvContentDirectory", "browse: Rsp: " + result);

        return resp;
    }

    @Override
    protected CreateObject createObject(IDvInvocation invocation, String containerID, String name) {

        Log.d("PrvContentDirectory", "Trying to create object " + name);

        if (containerID != null && containerID.startsWith("bookmark")) {
            // Only the first parsed bookmark is added
            for (Bookmark bookmark : bookmarks.parseBookmarks(name)) {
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

    @Override
    protected void destroyObject(IDvInvocation invocation,
                                 String objectId) {
        Log.d("PrvContentDirectory", "Trying to delete object " + objectId);

        if (objectId != null && objectId.startsWith("Mu/Pl")) {
            deletePlaylistItem(objectId);
        }
    }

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
}
