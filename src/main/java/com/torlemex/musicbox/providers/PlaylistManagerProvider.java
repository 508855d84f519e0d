package com.torlemex.musicbox.providers;

import android.util.Log;

import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.playlist.PlaylistManager;
import com.torlemex.musicbox.playlist.PlaylistUtils;
import com.torlemex.musicbox.utils.NetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderAvOpenhomeOrgPlaylistManager1;

/**
 * The stored playlists of this media server (the PlaylistManager its MediaServer attributes name),
 * kept by playlist.PlaylistManager, which also feeds the ContentDirectory's "Mu/Pl". IdArray and
 * TokenArray are the playlist ids and versions as big-endian 32-bit values; a track's "uri" is its
 * DIDL-Lite metadata, as the control point inserts it; a playlist's image id is its own id.
 */
public class PlaylistManagerProvider extends DvProviderAvOpenhomeOrgPlaylistManager1 implements Observer, MediaListener {
    private static final String TAG = "PrvPlaylistManager";
    private static final int ERROR_BAD_ID = 800;
    private static final int ERROR_FULL = 801;

    private PlaylistManager playlists;

    public PlaylistManagerProvider(DvDevice aDevice) {
        super(aDevice);
        playlists = PlaylistManager.getInstance();
        enablePropertyIdArray();
        enablePropertyTokenArray();
        enablePropertyImagesXml();
        publish();
        enableActionPlaylistRead();
        enableActionPlaylistSetName();
        enableActionPlaylistInsert();
        enableActionPlaylistDeleteId();
        enableActionReadList();
        enableActionInsert();
        enableActionDeleteId();
        enableActionDeleteAll();
        playlists.addObserver(this);
    }

    /** Publishes the ids, versions and images of the playlists as they are now. */
    private void publish() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayList<Integer> versions = new ArrayList<Integer>();
        playlists.getPlaylistIds(ids, versions);
        StringBuilder images = new StringBuilder("<ImageList>");
        for (int id : ids) {
            String image = playlists.getPlaylistImageName(id);
            if (image != null)
                images.append("<Entry><Id>").append(id).append("</Id><Uri>")
                        .append(ContentDirectoryProvider.playlistPath(NetUtils.getWebRoot(), id, image)).append("</Uri></Entry>");
        }
        propertiesLock();
        setPropertyIdArray(toBytes(ids));
        setPropertyTokenArray(toBytes(versions));
        setPropertyImagesXml(images.append("</ImageList>").toString());
        propertiesUnlock();
    }

    private static byte[] toBytes(List<Integer> values) {
        byte[] bytes = new byte[values.size() * 4];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (values.get(i / 4) >> (24 - 8 * (i % 4)));
        return bytes;
    }

    private String name(long aId) {
        String name = playlists.getPlaylistName((int) aId);
        if (name == null)
            throw new ActionError("Playlist not found", ERROR_BAD_ID);
        return name;
    }

    @Override
    protected PlaylistRead playlistRead(IDvInvocation aInvocation, long aId) {
        return new PlaylistRead(name(aId), "", playlists.getPlaylistImageName((int) aId) == null ? 0 : aId);
    }

    @Override
    protected void playlistSetName(IDvInvocation aInvocation, long aId, String aName) {
        name(aId);
        playlists.renamePlaylist((int) aId, aName);
    }

    /** Playlists are kept in name order, so the place asked for is not kept. */
    @Override
    protected long playlistInsert(IDvInvocation aInvocation, long aAfterId, String aName, String aDescription, long aImageId) {
        int id = playlists.createPlaylist(aName);
        if (id < 0)
            throw new ActionError("Invalid playlist name", ERROR_BAD_ID);
        return id;
    }

    @Override
    protected void playlistDeleteId(IDvInvocation aInvocation, long aValue) {
        name(aValue);
        playlists.deletePlaylist((int) aValue);
    }

    /** The tracks whose ids are listed, space separated; "-1" lists them all. */
    @Override
    protected String readList(IDvInvocation aInvocation, long aId, String aTrackIdList) {
        name(aId);
        List<String> wanted = Arrays.asList(aTrackIdList.trim().split("\\s+"));
        CopyOnWriteArrayList<PlayListChannel> tracks = new CopyOnWriteArrayList<PlayListChannel>();
        for (PlayListChannel track : playlists.getTracks((int) aId))
            if (wanted.contains("-1") || wanted.contains(Integer.toString(track.getId())))
                tracks.add(track);
        return PlaylistUtils.trackListToXml(tracks);
    }

    /** Adds a track after aAfterTrackId: 0 first, an id not in the list (such as -1) last. */
    @Override
    protected long insert(IDvInvocation aInvocation, long aId, long aAfterTrackId, String aUri) {
        name(aId);
        int trackId = playlists.addTrack((int) aId, (int) aAfterTrackId, aUri);
        if (trackId < 0)
            throw new ActionError("Playlist full", ERROR_FULL);
        return trackId;
    }

    @Override
    protected void deleteId(IDvInvocation aInvocation, long aId, long aTrackId) {
        name(aId);
        playlists.removeTrack((int) aId, (int) aTrackId);
    }

    @Override
    protected void deleteAll(IDvInvocation aInvocation, long aId) {
        name(aId);
        playlists.clearPlaylist((int) aId);
    }

    @Override
    public void update(Observable observable, Object data) {
        publish();
    }

    @Override
    public String getName() {
        return "PlaylistManager";
    }

    @Override
    public void dispose() {
        Log.v(TAG, "dispose");
        playlists.deleteObserver(this);
        super.dispose();
    }
}
