/*
 * Keeps the app's playlists in memory and on disk, each as a JSON track file, a JSON header file
 * and a JPEG thumbnail in one playlists directory, and tells Observable listeners with a
 * PlayerListChangedEvent after changes. At construction a background PlaylistReader converts any
 * old XML playlists to JSON, then registers each JSON playlist with only its header read;
 * ensureLoaded reads the tracks on first use. Mutating calls edit the in-memory track list, raise
 * the playlist's version and start a PlaylistSaveTask thread that writes the files, while a
 * one-permit fair semaphore serialises the file reads, writes, renames and deletes. Each playlist
 * maps media-server UDNs to addresses, so when a server's address changes its stored track URLs
 * and metadata are rewritten.
 */
package com.torlemex.musicbox.playlist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.player.events.PlayerEvent2;
import com.torlemex.musicbox.player.events.PlayerListChangedEvent;
import com.torlemex.musicbox.utils.StorageUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlaylistManager extends Observable {
    private static final String TAG = "PlaylistManager";
    private static final String PLAYLISTS_DIR_NAME = "playlists";
    /**
     * Upper bound checked by addTrack; a playlist already holding 150 tracks takes no more, and
     * getMaxTracks reports the same value.
     */
    private static final int MAX_TRACKS = 150;

    /**
     * Cleared by destroy, so the next getInstance call constructs a fresh manager and starts a new
     * read of the directory.
     */
    private static PlaylistManager instance;
    /**
     * Copy-on-write so callers can iterate a snapshot without locking while the reader thread and
     * synchronized methods add or remove entries; sortPlaylists replaces the whole list rather
     * than sorting in place.
     */
    private CopyOnWriteArrayList<Playlist> playlists;
    private File playlistDir;
    /**
     * Single permit for playlist files: the reader, each save task, ensureLoaded, rename and
     * delete take it around their file work, and fairness hands it out in arrival order. An
     * interrupted acquire is swallowed everywhere and the work goes on without the permit, which
     * is why each holder tracks haveLock before releasing.
     */
    private final Semaphore lock = new Semaphore(1, true /* fair */);
    /**
     * Ids start at 1 and are handed out once per session; they are not written to any file, so a
     * playlist's id can differ after a restart.
     */
    private AtomicInteger nextPlaylistId;
    /**
     * Set by destroy; the reader thread checks it before each file and skips its final sort and
     * notification when it is set.
     */
    private boolean destroyed = false;
    private Gson gson;

    /**
     * Reading starts only when the directory already exists; otherwise the list stays empty until
     * createPlaylist, and save creates the directory on first write. The reader runs concurrently,
     * so the list may still be filling when the constructor returns.
     */
    public PlaylistManager() {
        playlists = new CopyOnWriteArrayList<Playlist>();
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        nextPlaylistId = new AtomicInteger(1);

        playlistDir = StorageUtils.getDirectory(MusicBoxApplication.getAppContext(), PLAYLISTS_DIR_NAME);
        if (playlistDir.exists() && playlistDir.isDirectory()) {
            Thread thread = new Thread(new PlaylistReader());
            thread.start();
        }
    }

    /**
     * Creates the manager on first call, and again on the first call after destroy.
     */
    public static PlaylistManager getInstance() {
        if (instance == null) {
            instance = new PlaylistManager();
        }
        return instance;
    }

    /**
     * Inserts a track built from the metadata and returns its new id, or -1 when the playlist is
     * unknown or already holds MAX_TRACKS tracks. insertAfter 0 puts the track first; otherwise it
     * goes right after the track with that id, or at the end when no track has it.
     */
    public synchronized int addTrack(int playListId, int insertAfter, String metadata) {
        Playlist playlist;
        int trackId = -1;

        playlist = findPlaylist(playListId);
        if (playlist == null) {
            return trackId;
        }
        playlist.ensureLoaded();
        if (playlist.tracks.size() < MAX_TRACKS) {
            trackId = playlist.nextTrackId++;
            PlayListChannel channel = new PlayListChannel(null, metadata, trackId);
            int insertAt;
            if (insertAfter == 0) {
                insertAt = 0;
            } else {
                // Counts positions up to and including the matching track. With ids 5, 7, 9 and
                // insertAfter 7 the loop stops with insertAt 2, just after 7; with insertAfter 42
                // it runs out at 3, the end of the list.
                insertAt = 0;
                for (PlayListChannel track : playlist.tracks) {
                    if (track.getId() == insertAfter) {
                        insertAt++;
                        break;
                    }
                    insertAt++;
                }
            }
            playlist.tracks.add(insertAt, channel);
            playlist.version++;

            // Links the track's server to the playlist: the URL's host part is looked up among the
            // servers now visible and the owning UDN recorded, or, when the playlist knew that UDN
            // at another address, its tracks are rewritten to this one. A null URL or one without
            // a colon gives a null address and skips the step.
            String addIp = extractIp(channel.getUrl());
            HashMap<String, String> udnMap = buildUdnIpMap();
            if (udnMap != null && addIp != null) {
                String udn = null;
                // Reverse lookup of UDN by address; if two servers share an address, which UDN
                // wins depends on HashMap iteration order.
                for (Map.Entry<String, String> entry : udnMap.entrySet()) {
                    if (entry.getValue().equals(addIp)) {
                        udn = entry.getKey();
                        break;
                    }
                }
                if (udn != null) {
                    if (!playlist.udnIpMap.containsKey(udn)) {
                        playlist.udnIpMap.put(udn, addIp);
                    } else if (!playlist.udnIpMap.get(udn).equals(addIp)) {
                        updateIPAddr(playlist, udn, addIp);
                    }
                }
            }

            // Saving runs on its own thread after the in-memory change; PlaylistSaveTask merges
            // bursts of saves for the same playlist.
            Thread thread = new Thread(new PlaylistSaveTask(playlist));
            thread.start();
            notifyPlaylistsChanged();
        }
        return trackId;
    }

    /**
     * Refuses names whose files would resolve outside the playlist directory. Unlike the other
     * mutators it is not synchronized on the manager, and it does not resort the list; observers
     * are notified even when no playlist has the id.
     */
    public void renamePlaylist(int playlistId, String newName) {
        if (!isInPlaylistDir(newName)) {
            Log.w(TAG, "renamePlaylist: invalid playlist name " + newName);
            return;
        }
        boolean haveLock = false;
        for (Playlist playlist : playlists) {
            if (playlist.id == playlistId) {
                // Needed before rename: rename raises the version, and an unloaded playlist moving
                // from 1 to 2 would never have its tracks read by ensureLoaded.
                playlist.ensureLoaded();
                try {
                    lock.acquire();
                    haveLock = true;
                } catch (InterruptedException ex) {
                }
                playlist.rename(newName);
                if (haveLock) {
                    lock.release();
                }
                break;
            }
        }
        notifyPlaylistsChanged();
    }

    /**
     * Empties the tracks and saves; udnIpMap stays, and so does the thumbnail, since
     * updateThumbnail finds no track with an image.
     */
    public synchronized void clearPlaylist(int playlistId) {
        for (Playlist playlist : playlists) {
            if (playlist.id == playlistId) {
                playlist.ensureLoaded();
                playlist.tracks.clear();
                playlist.version++;

                Thread thread = new Thread(new PlaylistSaveTask(playlist));
                thread.start();
                break;
            }
        }
        notifyPlaylistsChanged();
    }

    /**
     * With an unknown id it only notifies observers.
     */
    public synchronized void deletePlaylist(int playlistId) {
        for (Playlist playlist : playlists) {
            if (playlist.id == playlistId) {
                // Out of the list first, so that no save task writes it again, and the files go
                // under the semaphore like every other playlist file change.
                playlists.remove(playlist);
                boolean haveLock = false;
                try {
                    lock.acquire();
                    haveLock = true;
                } catch (InterruptedException ex) {
                }
                // Playlist.delete removes the header and thumbnail only after the JSON file itself
                // was deleted.
                playlist.delete();
                if (haveLock) {
                    lock.release();
                }
                break;
            }
        }
        notifyPlaylistsChanged();
    }

    /**
     * Returns the new id, or -1 for a name that would leave the directory. An entry with exactly
     * the same name is dropped from the list, and its files are overwritten by the first save
     * since both map to the same file names. Version 2 with an empty track list keeps ensureLoaded
     * from reading any file.
     */
    public synchronized int createPlaylist(String name) {
        if (!isInPlaylistDir(name)) {
            Log.w(TAG, "createPlaylist: invalid playlist name " + name);
            return -1;
        }
        for (Playlist existing : playlists) {
            if (existing.name.equals(name)) {
                playlists.remove(existing);
                break;
            }
        }
        Playlist playlist = new Playlist();
        playlist.id = nextPlaylistId.getAndIncrement();
        playlist.name = name;
        playlist.tracks = new CopyOnWriteArrayList<PlayListChannel>();
        playlist.version = 2;    // empty playlist now loaded

        playlists.add(playlist);

        Thread thread = new Thread(new PlaylistSaveTask(playlist));
        thread.start();

        sortPlaylists();
        notifyPlaylistsChanged();

        return playlist.id;
    }

    /**
     * Removes the first track with that id; the version is raised and a save started even when no
     * track matched.
     */
    public synchronized void removeTrack(int playlistId, int trackId) {
        for (Playlist playlist : playlists) {
            if (playlist.id == playlistId) {
                playlist.ensureLoaded();
                for (PlayListChannel track : playlist.tracks) {
                    if (track.getId() == trackId) {
                        playlist.tracks.remove(track);
                        break;
                    }
                }
                playlist.version++;

                Thread thread = new Thread(new PlaylistSaveTask(playlist));
                thread.start();
                break;
            }
        }
        notifyPlaylistsChanged();
    }

    /**
     * Running save tasks go on; only the reader stops between files, and the singleton is dropped.
     */
    public synchronized void destroy() {
        Log.i(TAG, "destroy");
        destroyed = true;
        instance = null;
    }

    /**
     * The thumbnail's file name as stored in the header, not a path; null for an unknown id.
     */
    public String getPlaylistImageName(int playlistId) {
        for (Playlist mMatchingPlaylist : playlists) {
            if (mMatchingPlaylist.id == playlistId) {
                return mMatchingPlaylist.imageName;
            }
        }
        return null;
    }

    /**
     * Gives the absolute thumbnail path only when that file exists, else null.
     */
    public String getPlaylistImagePath(int playlistId) {
        File file;
        for (Playlist mMatchingPlaylist : playlists) {
            if (mMatchingPlaylist.id == playlistId) {
                file = mMatchingPlaylist.imageFile();
                if (file != null && file.exists()) {
                    return file.getAbsolutePath();
                }
                break;
            }
        }
        return null;
    }

    public String getPlaylistName(int playlistId) {
        for (Playlist mMatchingPlaylist : playlists) {
            if (mMatchingPlaylist.id == playlistId) {
                return mMatchingPlaylist.name;
            }
        }
        return null;
    }

    /**
     * Appends, without clearing, each id in list order and, when versions is non-null, the
     * matching version at the same index. Version 1 means tracks not yet loaded; each change
     * raises it, so a caller can compare versions to spot changed playlists.
     */
    public void getPlaylistIds(ArrayList<Integer> ids, ArrayList<Integer> versions) {
        for (Playlist mPlaylist : playlists) {
            ids.add(mPlaylist.id);
            if (versions != null) {
                versions.add(mPlaylist.version);
            }
        }
    }

    /**
     * Returns the playlist's own live track list, loading it on first use, or a new empty list for
     * an unknown id. Each UDN the playlist knows is first checked against the servers now visible;
     * where one reports a new address the tracks are rewritten and a save is started.
     */
    public CopyOnWriteArrayList<PlayListChannel> getTracks(int playlistId) {
        CopyOnWriteArrayList<PlayListChannel> tracks;
        Playlist playlist;

        playlist = findPlaylist(playlistId);
        if (playlist != null) {
            playlist.ensureLoaded();
            boolean updated = false;
            HashMap<String, String> currentMap = buildUdnIpMap();
            // updateIPAddr puts into this same map during the loop; replacing the value of an
            // existing key is not a structural change, so the iteration carries on.
            for (Map.Entry<String, String> entry : playlist.udnIpMap.entrySet()) {
                String udn = entry.getKey();
                String oldIp = entry.getValue();
                String newIp = currentMap.get(udn);
                if (newIp != null && !newIp.equals(oldIp)) {
                    // IP address has changed for the current playlist
                    updateIPAddr(playlist, udn, newIp);
                    updated = true;
                }
            }
            tracks = playlist.tracks;
            if (updated) {
                Thread thread = new Thread(new PlaylistSaveTask(playlist));
                thread.start();
            }
        } else {
            tracks = new CopyOnWriteArrayList<>();
        }

        return tracks;
    }

    public int getMaxTracks() {
        return MAX_TRACKS;
    }

    /**
     * Resolves both file names the playlist would use and accepts the name only if each stays
     * under the directory's canonical path plus a separator. A name such as ../x resolves outside
     * and is refused; an IOException while resolving also refuses it.
     */
    private boolean isInPlaylistDir(String name) {
        try {
            String base = playlistDir.getCanonicalPath() + File.separator;
            return new File(playlistDir, name + ".json").getCanonicalPath().startsWith(base)
                    && new File(playlistDir, name + ".hdr").getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sorts by name, ignoring case, into a new list and swaps the field; iterations already
     * running keep their old snapshot.
     */
    private synchronized void sortPlaylists() {
        List<Playlist> list = new ArrayList<Playlist>(playlists);
        Collections.sort(list);
        playlists = new CopyOnWriteArrayList<Playlist>(list);
    }

    /**
     * Rewrites each track whose URL host part equals the stored address for this UDN, replacing it
     * at its index with a new PlayListChannel of the same id; setting elements mid-loop works
     * because the copy-on-write iterator walks a snapshot. If the UDN had no stored address, no
     * track matches and the new address is simply recorded.
     */
    private synchronized void updateIPAddr(Playlist playlist, String udn, String newIp) {
        String oldIp;
        PlayListChannel updatedChannel;
        oldIp = playlist.udnIpMap.get(udn);
        if (udn == null) {
            Log.w(TAG, "updateIPAddr: oldIp is null for udn: " + udn);
            return;
        }
        for (PlayListChannel channel : playlist.tracks) {
            String trackIp = extractIp(channel.getUrl());
            if (trackIp != null && trackIp.equals(oldIp)) {
                int id = channel.getId();
                String updatedUrl = channel.getUrl().replace("http:" + oldIp, "http:" + newIp);
                String updatedUri = channel.getMetadata().replaceAll("http:" + oldIp, "http:" + newIp);
                updatedChannel = new PlayListChannel(updatedUrl, updatedUri, id);
                playlist.tracks.set(playlist.tracks.indexOf(channel), updatedChannel);
            }
        }
        playlist.udnIpMap.put(udn, newIp);
    }

    /**
     * Observers run on the calling thread, which may be the reader or a save task thread.
     */
    private void notifyPlaylistsChanged() {
        PlayerEvent2 event = new PlayerListChangedEvent();
        postEvent(event);
    }

    /**
     * Downloads the image twice, first reading only its size, then decoding it subsampled, and
     * writes a JPEG of quality 80 whose longer side is at most 160 pixels. Returns quietly when
     * either download fails; a failure while writing is printed.
     */
    private void saveThumbnail(String url, File file) {
        Bitmap bitmap;
        Bitmap bmpThumbnail = null;
        InputStream input = openUrlStream(url);
        if (input == null) {
            return;
        }
        file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, options);
        closeQuietly(input);
        options.inJustDecodeBounds = false;
        int maxSide = 288;
        // inSampleSize is one plus the number of halvings that bring the longer side to 288 or
        // below: a 1000-pixel side halves to 500 then 250, giving 3.
        if (options.outHeight > maxSide || options.outWidth > maxSide) {
            int inSampleSize = (options.outHeight <= options.outWidth) ? options.outWidth : options.outHeight;
            options.inSampleSize = 1;
            while (inSampleSize > maxSide) {
                inSampleSize /= 2;
                options.inSampleSize++;
            }
        }
        InputStream decodeInput = openUrlStream(url);
        if (decodeInput == null) {
            return;
        }
        bitmap = BitmapFactory.decodeStream(decodeInput, null, options);
        closeQuietly(decodeInput);
        // After the second decode outWidth and outHeight hold the decoded size. The larger ratio
        // picks the side pinned to 160: a 500 x 250 bitmap gives ratios 3.125 and 1.5625, so it
        // becomes 160 x 80.
        maxSide = 160;
        if (options.outHeight > maxSide || options.outWidth > maxSide) {
            float heightRatio = options.outHeight / (float) maxSide;
            float widthRatio = options.outWidth / (float) maxSide;
            int dstWidth;
            int dstHeight;
            if (heightRatio > widthRatio) {
                dstWidth = (int) (options.outWidth / heightRatio);
                dstHeight = maxSide;
            } else {
                dstWidth = maxSide;
                dstHeight = (int) (options.outHeight / widthRatio);
            }
            Log.i(TAG, "Creating thumbnail for " + url + " now " + dstWidth + "x" + dstHeight);
            bmpThumbnail = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
        }
        try {
            Bitmap bitmapToSave = bmpThumbnail != null ? bmpThumbnail : bitmap;
            OutputStream fo = new FileOutputStream(file);
            bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 80, fo);
            fo.flush();
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setChanged must come first, since Observable.notifyObservers does nothing unless the changed
     * flag is set. An exception from an observer is logged and not passed back to the caller.
     */
    private void postEvent(PlayerEvent2 event) {
        try {
            setChanged();
            notifyObservers(event);
        } catch (Exception e) {
            Log.e(TAG, "Error notifyObservers", e);
        }
    }

    private String extractIp(String url) {
        if (url != null) {
            String[] parts = url.split(":");
            if (parts.length > 1) {
                return parts[1];
            }
        }
        return null;
    }

    /**
     * An IOException on close is logged and not thrown.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.w(TAG, "close " + e);
            }
        }
    }

    /**
     * GET with a 3 s connect and 5 s read timeout; returns the response body, or null after
     * printing any failure such as a malformed URL or an error status.
     */
    private InputStream openUrlStream(String url) {
        InputStream is = null;
        try {
            URL mUrl = new URL(url);
            HttpURLConnection mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
            mHttpURLConnection.setConnectTimeout(3000);
            mHttpURLConnection.setReadTimeout(5000);
            mHttpURLConnection.setRequestMethod("GET");
            mHttpURLConnection.connect();
            is = mHttpURLConnection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Linear search by id; null when none matches.
     */
    private Playlist findPlaylist(int playListId) {
        for (Playlist playlist : playlists) {
            if (playlist.id == playListId) {
                return playlist;
            }
        }
        return null;
    }

    /**
     * Maps each server's UDN to the host part of its base URL, skipping servers missing either,
     * after copying the server collection. Gives an empty map, never null, when the control point
     * is null.
     */
    private HashMap<String, String> buildUdnIpMap() {
        HashMap<String, String> udnIpMap = new HashMap<String, String>();
        UpnpControlPoint ctrlPnt = OpenHomeStack.peekInstance().getControlPoint();

        if (ctrlPnt != null) {
            ArrayList<Object> serverList = new ArrayList<Object>(ctrlPnt.getServers());
            for (Object item : serverList) {
                UpnpControlPoint.ServerDevice server = (UpnpControlPoint.ServerDevice) item;
                String udn = server.getUdn();
                String baseUrl = server.getBaseUrl();
                String ip = extractIp(baseUrl);
                if (udn != null && ip != null) {
                    udnIpMap.put(udn, ip);
                }
            }
        }
        return udnIpMap;
    }

    /**
     * Runs once per manager on a background-priority thread. It holds the semaphore across the
     * upgrade and the directory scan, so other file work waits until every header is read. Each
     * JSON file becomes a playlist with a fresh id and its header read, its tracks left for
     * ensureLoaded.
     */
    private class PlaylistReader implements Runnable {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            File[] files;
            boolean haveLock = false;
            try {
                lock.acquire();
                haveLock = true;
            } catch (InterruptedException ex) {
            }

            files = playlistDir.listFiles();
            if (files != null && files.length > 0) {
                // Upgrading writes new JSON files and renames the XML ones, so the directory is
                // listed again to pick them up.
                if (upgradeXmlPlaylists(files)) {
                    // Some playlists were upgraded; refresh list.
                    files = playlistDir.listFiles();
                }
            }
            for (File file : files) {
                if (destroyed) {
                    Log.w(TAG, "ReadPlaylists: Cancelling as PlaylistManager is being destroyed.");
                    break;
                }

                if (file.getName().endsWith(".json")) {
                    // Drops the five-character .json suffix to get the playlist name.
                    String name = file.getName().substring(0, file.getName().length() - 5);
                    Log.v(TAG, "ReadPlaylists: Reading JSON playlist file " + file.getName());
                    try {
                        Playlist playlist = new Playlist();
                        playlist.name = name;
                        playlist.id = nextPlaylistId.getAndIncrement();
                        // readHeader sets imageName to the name plus .jpg when the header cannot
                        // be read.
                        playlist.readHeader();
                        // Add to list as playlist header now initialised
                        playlists.add(playlist);
                        Log.v(TAG, "ReadPlaylists: added " + playlist.name + ", id " + playlist.id);
                    } catch (Exception e) {
                        Log.e(TAG, "ReadPlaylists: " + e);
                    }
                }
            }
            if (haveLock) {
                lock.release();
            }
            // After destroy the list is neither sorted nor announced.
            if (!destroyed) {
                sortPlaylists();
                notifyPlaylistsChanged();
            }
        }

        /**
         * Converts each .xml playlist, a Playlist root whose first child is a UdnMap followed by
         * the track list, through Playlist.save, then renames the XML file with a .old suffix so
         * it is not converted again. Returns whether any file was converted. A root or first child
         * with another name, or a missing track list, ends the whole pass; any other exception
         * only skips that file.
         */
        private boolean upgradeXmlPlaylists(File[] files) {
            Node udnMapNode;
            boolean upgraded = false;

            for (File file : files) {
                if (destroyed) {
                    Log.w(TAG, "ReadPlaylists: Cancelling as PlaylistManager is being destroyed.");
                    break;
                }

                if (file.getName().endsWith(".xml")) {
                    if (!upgraded) {
                        // Waits 2 s once per pass, before the first XML file.
                        SystemClock.sleep(2000);
                    }
                    String name = file.getName().substring(0, file.getName().length() - 4);

                    Log.v(TAG, "upgradePlaylists: Reading playlist file " + file.getName());
                    try {
                        Playlist playlist = new Playlist();
                        playlist.name = name;

                        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                        // Do not resolve external entities where the parser supports it
                        try {
                            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (ParserConfigurationException ignored) {
                        }
                        DocumentBuilder docbuilder = docFactory.newDocumentBuilder();
                        Document doc = docbuilder.parse(file);
                        Node playlistNode = doc.getFirstChild();

                        if (!playlistNode.getNodeName().equals("Playlist")) {
                            Log.w(TAG, "upgradePlaylists: " + name + " has " + playlistNode.getNodeName() + " as root node; expecting Playlist");
                            return upgraded;
                        }

                        udnMapNode = playlistNode.getFirstChild();
                        if (!udnMapNode.getNodeName().equals("UdnMap")) {
                            Log.w(TAG, "upgradePlaylists: " + name + " has " + udnMapNode.getNodeName() + " as 1st level node; expecting UdnMap.");
                            return upgraded;
                        }

                        String udn = null;
                        String ip = null;
                        // Read in the device UUID to IP address mapping
                        NodeList children = udnMapNode.getChildNodes();
                        // ip is reset at each Entry and udn after each child node, so a UDN and IP
                        // pair is stored only when both appear in the same Entry.
                        for (int idx1 = 0; idx1 < children.getLength(); idx1++) {
                            Node entry = children.item(idx1);
                            if (entry.getNodeName().equals("Entry")) {
                                NodeList subnodes = entry.getChildNodes();
                                ip = null;
                                for (int idx2 = 0; idx2 < subnodes.getLength(); idx2++) {
                                    Node subnode = subnodes.item(idx2);
                                    if (subnode.getNodeName().equals("UDN")) {
                                        udn = subnode.getTextContent();
                                    } else if (subnode.getNodeName().equals("IP")) {
                                        ip = subnode.getTextContent();
                                    }
                                }
                                if (udn != null && ip != null) {
                                    playlist.udnIpMap.put(udn, ip);
                                }
                            }
                            udn = null;
                        }

                        Node trackListNode = udnMapNode.getNextSibling();
                        if (trackListNode == null) {
                            Log.w(TAG, "upgradePlaylists: " + name + " has 2nd first level node null");
                            return upgraded;
                        }

                        Log.v(TAG, "upgradePlaylists: before readXML");
                        ArrayList<PlayListChannel> tracks = PlaylistUtils.parseTrackList(trackListNode);
                        Log.v(TAG, "upgradePlaylists: after readXML");
                        playlist.tracks = new CopyOnWriteArrayList<>(tracks);
                        // Runs under the semaphore the reader already holds; this object is then
                        // dropped and the new JSON file is registered from the second listing.
                        playlist.save();

                        // Rename old playlist file
                        if (!file.renameTo(new File(playlistDir, file.getName() + ".old"))) {
                            Log.w(TAG, "failed to rename playlist file: " + playlist.name);
                        }
                        upgraded = true;
                    } catch (Exception e) {
                        Log.e(TAG, "upgradePlaylists: " + e);
                    }
                }
            }
            return upgraded;
        }
    }

    /**
     * One thread per save request; run merges requests for the same playlist.
     */
    private class PlaylistSaveTask implements Runnable {
        private Playlist playlist;

        public PlaylistSaveTask(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Saves for one playlist are coalesced. While a task saves ("loading"), a new task only
         * sets reloadPending and exits. The saving task then waits 1 s and saves again, so the
         * last write holds every change made meanwhile. Both flags change under the playlist's
         * monitor, never held with the semaphore, so no request is set after the saving task
         * has looked for one.
         */
        @Override
        public void run() {
            synchronized (playlist) {
                if (playlist.loading) {
                    playlist.reloadPending = true;
                    return;
                }
                playlist.loading = true;
            }
            // Records whether any pass changed the thumbnail, so observers are told once after the
            // last pass; the track change itself was already announced by the caller.
            boolean changed = false;
            for (; ; ) {
                synchronized (playlist) {
                    playlist.reloadPending = false;
                }
                boolean haveLock = false;
                try {
                    lock.acquire();
                    haveLock = true;
                } catch (InterruptedException ex) {
                }
                // a playlist deleted meanwhile is not written back
                changed |= playlists.contains(playlist) && playlist.save();
                if (haveLock) {
                    lock.release();
                }
                synchronized (playlist) {
                    if (!playlist.reloadPending) {
                        playlist.loading = false;
                        break;
                    }
                }
                // The 1 s pause lets further changes gather before the next write.
                SystemClock.sleep(1000);
            }
            if (changed) {
                notifyPlaylistsChanged();
            }
        }
    }

    /**
     * Its monitor guards loading, reloadPending and ensureLoaded; header fields are read at
     * start-up, tracks only on first use.
     */
    private class Playlist implements Comparable<Playlist> {
        private int id;
        private String name;
        /**
         * Null until loaded for playlists read from disk; createPlaylist and loadJson set it.
         */
        private CopyOnWriteArrayList<PlayListChannel> tracks;
        /**
         * Next id handed out by addTrack; loadJson raises it past every stored id.
         */
        private int nextTrackId = 1;
        private int version = 1;    // 1 = not yet loaded from file
        private boolean loading;
        private boolean reloadPending;
        /**
         * Maps server UDN to the host part extractIp takes from that server's URLs; stored with
         * the tracks and used to rewrite URLs when a server's address changes.
         */
        private HashMap<String, String> udnIpMap = new HashMap<>();
        /**
         * Thumbnail file name in playlistDir; with imageUrl, the image it was made from, it is
         * kept in the header file.
         */
        private String imageName = "";
        private String imageUrl = "";

        /**
         * Writes the server map and, per track, only its id and metadata; the URL is not stored,
         * and loadJson rebuilds each channel with a null URL. A null track list is written as
         * empty, and a write failure is logged and the writer closed.
         */
        public void saveJson(File jsonFile) {
            PlaylistData pl = new PlaylistData();
            pl.udnIpMap = udnIpMap;
            pl.tracks = new ArrayList<>();
            if (tracks != null) {
                for (Channel track : tracks) {
                    TrackRecord tr = new TrackRecord();
                    tr.id = track.getId();
                    tr.uri = track.getMetadata();
                    pl.tracks.add(tr);
                }
            }

            JsonWriter writer = null;
            try {
                writer = new JsonWriter(new FileWriter(jsonFile));
                gson.toJson(pl, PlaylistData.class, writer);
                writer.close();
            } catch (Exception e) {
                Log.e(TAG, "serialise " + e);
                closeQuietly(writer);
            }
        }

        /**
         * Writes the thumbnail name and source URL to the .hdr file; failures are logged.
         */
        public void saveHeader(File hdrFile) {
            PlaylistHeader hdr = new PlaylistHeader();
            hdr.imageName = imageName;
            hdr.imageUrl = imageUrl;
            JsonWriter writer = null;
            try {
                writer = new JsonWriter(new FileWriter(hdrFile));
                gson.toJson(hdr, PlaylistHeader.class, writer);
                writer.close();
            } catch (Exception e) {
                Log.e(TAG, "writeHeader " + e);
                closeQuietly(writer);
            }
        }

        /**
         * Invoked within worker thread
         */
        public boolean updateThumbnail() {
            // Taken before imageName changes, so it still names the old thumbnail when deleted
            // below.
            File imageFile = imageFile();
            if (tracks != null) {
                // Only the first track with an image URI matters unless its download fails: if
                // that URI made the current thumbnail and the file exists, nothing changes.
                // Otherwise the image goes to a new temporary pls*.jpg file; a non-empty result
                // becomes the thumbnail and the old file is deleted, while an empty or failed one
                // is removed and the next image track is tried. Returns true only on change.
                for (Channel track : tracks) {
                    if (track.getImageUri() != null) {
                        if (track.getImageUri().equals(imageUrl) && imageFile.exists()) {
                            break;
                        }
                        try {
                            File tmpThumbnailFile = File.createTempFile("pls", ".jpg", playlistDir);
                            saveThumbnail(track.getImageUri(), tmpThumbnailFile);
                            if (tmpThumbnailFile.length() > 0) {
                                imageUrl = track.getImageUri();
                                imageName = tmpThumbnailFile.getName();
                                imageFile.delete();
                                return true;
                            }
                            tmpThumbnailFile.delete();
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Invoked within worker thread
         */
        public boolean save() {
            // Both callers take the semaphore before calling; the directory is created on first
            // write.
            if (!playlistDir.exists()) {
                playlistDir.mkdir();
            }
            // The thumbnail is updated before the header is written, so the header records the new
            // image name; the result reports whether it changed.
            boolean thumbnailChanged = updateThumbnail();
            saveHeader(headerFile(name));
            saveJson(jsonFile(name));

            return thumbnailChanged;
        }

        /**
         * Deletes the JSON file and, only if that succeeded, the header and thumbnail. Nothing is
         * deleted when the JSON file is absent, as for a new playlist whose first save has not
         * run.
         */
        public void delete() {
            File f = jsonFile(name);
            if (f.exists()) {
                Log.v(TAG, "Deleting playlist file " + f.getName());
                if (f.delete()) {
                    File imgfile = headerFile(name);
                    if (imgfile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        imgfile.delete();
                    }
                    imgfile = imageFile();
                    if (imgfile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        imgfile.delete();
                    }
                }
            }
        }

        /**
         * Replaces udnIpMap and tracks from the file and returns true, or logs and returns false
         * with tracks at least empty. nextTrackId rises past the largest stored id so new tracks
         * get unused ids: stored ids 3, 8 and 5 leave it at 9.
         */
        public boolean loadJson(File jsonFile) {
            try {
                JsonReader jreader = new JsonReader(new FileReader(jsonFile));
                PlaylistData pl = (PlaylistData) gson.fromJson(jreader, PlaylistData.class);
                jreader.close();
                udnIpMap = pl.udnIpMap;
                tracks = new CopyOnWriteArrayList<>();
                if (pl.tracks != null) {
                    for (TrackRecord record : pl.tracks) {
                        PlayListChannel channel = new PlayListChannel(null, record.uri, record.id);
                        tracks.add(channel);
                        if (record.id >= nextTrackId) {
                            nextTrackId = record.id + 1;
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "deserialise " + e);
                if (tracks == null) {
                    tracks = new CopyOnWriteArrayList<>();
                }
                return false;
            }
        }

        /**
         * Synchronized on the playlist, so concurrent callers load it once. Version becomes 2 only
         * when the file was read, so a failed load is tried again by the next caller.
         */
        public synchronized void ensureLoaded() {
            if (version == 1) {
                boolean haveLock = false;
                try {
                    lock.acquire();
                    haveLock = true;
                } catch (InterruptedException e) {
                }

                // The playlist monitor is held while the semaphore is awaited, so a load waits
                // behind any file write in progress.
                File jsonFile = jsonFile(name);
                boolean loaded = false;
                try {
                    loaded = loadJson(jsonFile);
                    Log.v(TAG, "loadTracks: loaded " + name + ", id " + id + ", length " + tracks.size());
                } catch (Exception ex) {
                    Log.e(TAG, "loadTracks: " + ex);
                } finally {
                    if (haveLock) {
                        lock.release();
                    }
                    if (loaded) {
                        version = 2;
                    }
                }
                // Observers are notified after every attempt, whether or not it loaded.
                notifyPlaylistsChanged();
            }
        }

        /**
         * An empty header file leaves the defaults; an unreadable or absent one sets imageName to
         * the playlist name plus .jpg.
         */
        public void readHeader() {
            try {
                JsonReader parser = new JsonReader(new FileReader(headerFile(name)));

                PlaylistHeader header = (PlaylistHeader) gson.fromJson(parser, PlaylistHeader.class);
                parser.close();
                if (header != null) {
                    imageName = header.imageName;
                    imageUrl = header.imageUrl;
                }
            } catch (Exception e) {
                Log.e(TAG, "readHeader " + e);
                imageName = name + ".jpg";
            }
        }

        /**
         * Renames the JSON file and, only if that succeeded, the header file; the thumbnail keeps
         * its file name. The in-memory name changes and version rises even if the files could not
         * be renamed.
         */
        public void rename(String newName) {
            File oldFile = jsonFile(name);
            if (oldFile.exists()) {
                File newFile = jsonFile(newName);
                Log.v(TAG, "Renaming playlist file " + oldFile.getName() + " to " + newFile.getName());
                if (oldFile.renameTo(newFile)) {
                    oldFile = headerFile(name);
                    if (oldFile.exists()) {
                        oldFile.renameTo(headerFile(newName));
                    }
                }
            }
            name = newName;
            version++;
        }

        /**
         * Takes the name as a parameter, shadowing the field, so rename can build both old and new
         * file names.
         */
        private File headerFile(String name) {
            return new File(playlistDir, name + ".hdr");
        }

        private File imageFile() {
            return new File(playlistDir, imageName);
        }

        private File jsonFile(String name) {
            return new File(playlistDir, name + ".json");
        }

        /**
         * Case-insensitive name order used by sortPlaylists.
         */
        @Override
        public int compareTo(Playlist rhs) {
            return name.compareToIgnoreCase(rhs.name);
        }


        private class PlaylistData {
            @Expose
            @SerializedName("a")
            HashMap<String, String> udnIpMap;

            @Expose
            @SerializedName("b")
            ArrayList<TrackRecord> tracks;
        }

        /**
         * Shape of the .hdr file: a is the thumbnail file name, b the image URL it came from.
         */
        private class PlaylistHeader {
            @Expose
            @SerializedName("a")
            String imageName;

            @Expose
            @SerializedName("b")
            String imageUrl;
        }

        /**
         * One stored track: a is its id, b its metadata string, from which PlayListChannel is
         * rebuilt with a null URL.
         */
        private class TrackRecord {
            @Expose
            @SerializedName("a")
            int id;

            @Expose
            @SerializedName("b")
            String uri;
        }
    }

}
