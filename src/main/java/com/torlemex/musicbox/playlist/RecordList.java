/*
 * Holds the process-wide list of input tracks, with the playing state and an id counter, and
 * reports list and player changes to Observers as PlayerEvent2 subclasses. getInstance creates the
 * single instance and, when asked, attaches the MusicPlayer; destroyInstance drops the instance
 * only while no player is attached, so dispose has to run first. Each inserted or updated track
 * gets a fresh id from generateId, and when the affected track is the one playing, playback
 * switches to the new channel. Successful list edits end with a list-changed event, except
 * updateTrackInfo called with pushOpenHome false.
 */
package com.torlemex.musicbox.playlist;

import android.util.Log;

import com.torlemex.musicbox.channel.InputChannel;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.player.MusicPlayer;
import com.torlemex.musicbox.player.events.PlayerEvent2;
import com.torlemex.musicbox.player.events.PlayerFlagEvent;
import com.torlemex.musicbox.player.events.PlayerListChangedEvent;
import com.torlemex.musicbox.player.events.PlayerMessageEvent;
import com.torlemex.musicbox.player.events.PlayerStateEvent;

import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The recorder's list. The recorder, its music-ID session and OpenHome change it from threads of their own: each change and each event is made whole under the list's lock. */
public class RecordList extends Observable {

    private static final String RECORD_LIST_TAG = "RecordList";
    private static RecordList instance;
    private static MusicPlayer player;
    private static boolean playerAttached;
    /**
     * Read once when the instance is created, from the OpenHome service's track limit.
     */
    private int maxSize = OpenHomeService.getInstance().getMaxTracks();
    /**
     * A copy-on-write list, so for-each loops run over a snapshot, and removing entries inside
     * them does not throw ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<InputChannel> tracks = new CopyOnWriteArrayList<>();
    private boolean playing = false;
    private String currentUri = "";
    private int currentTrackId = 0;
    private int nextId;

    public RecordList() {
        Log.i(RECORD_LIST_TAG, "Creating RecordList");
    }

    private void postListChangedEvent(Boolean value) {
        PlayerListChangedEvent e = new PlayerListChangedEvent();
        e.setListChanged(value);

        dispatchEvent(e);
    }

    /**
     * Observable only notifies observers after setChanged. An exception thrown by an observer is
     * logged and does not reach the caller.
     */
    private synchronized void dispatchEvent(PlayerEvent2 event) {
        try {
            setChanged();
            notifyObservers(event);
        } catch (Exception e) {
            Log.e(RECORD_LIST_TAG, "Error notifyObservers", e);
        }
    }

    /**
     * Creates the instance on first use. Passing true also marks the player attached and fetches
     * the MusicPlayer, even when the instance already exists.
     */
    public static synchronized RecordList getInstance(boolean doAttachPlayer)
    {
        if(instance == null)
            instance = new RecordList();
        if(doAttachPlayer) {
            playerAttached = true;
            player = MusicPlayer.getInstance();
        }

        return instance;
    }

    public synchronized void deleteAll() {
        Log.i(RECORD_LIST_TAG, "DeleteAll");
        // Removes every track whose path does not start with "/Record", and then always posts a
        // list-changed event.
        for (InputChannel c : tracks) {
            if (c.getPath().startsWith("/Record") == false) {
                tracks.remove(c);
            }
        }
        notifyListChanged();
    }

    public synchronized void deleteById(long id) {
        Log.i(RECORD_LIST_TAG, "DeleteId: " + id);
        boolean found = false;
        int ix = 0;
        // Finds the position by id first and then removes by index; an unknown id changes nothing
        // and posts no event.
        for (InputChannel c : tracks) {
            if (c.getId() == id) {
                found = true;
                break;
            }
            ix++;
        }
        if (found) {
            try {
                Log.i(RECORD_LIST_TAG, "Deleteing Id: " + id + " at Position : " + ix + " In List");
                tracks.remove(ix);

                notifyListChanged();
            } catch (Exception e) {
                Log.e(RECORD_LIST_TAG, "Unable to Delete Track Id: " + id + " At List Postion : " + ix, e);
            }
        }
    }


    /**
     * While a player is attached, the instance is kept and returned unchanged; after dispose, it
     * is cleared and null is returned.
     */
    public RecordList destroyInstance()
    {
        if(instance != null
                && !playerAttached) //don't destroy while player is attached
        {
            Log.i(RECORD_LIST_TAG, "destroy instance");
            instance = null;
        }
        return instance;
    }

    /**
     * Ids only grow from the value last given to setNextId, so each insert or update gets a new
     * one.
     */
    public synchronized int generateId() {
        nextId++;
        Log.i(RECORD_LIST_TAG, "GetNextId: " + nextId);
        return nextId;
    }

    /**
     * Inserts a new track and returns its id. A negative after appends, 0 puts the track at the
     * start, and a positive value puts it just after that id. For example, with ids [3,5,8] and
     * after 5, ix stops at 2, giving [3,5,new,8]. An unknown id leaves ix at the list size, so the
     * track is appended.
     */
    public synchronized int insertTrack(long after, String uri, String metaData) {

        // At capacity, the oldest entry is dropped before inserting, so the size never grows past
        // maxSize through this path.
        if (tracks.size() >= maxSize) {
            Log.w(RECORD_LIST_TAG, "Maximum Size of PlayList Reached, removing oldest entry");
            tracks.remove(0);
        }

        Log.i(RECORD_LIST_TAG, "Insert After: " + after + " URI: " + uri + " MetaData: \r\n" + metaData);

        int newId = generateId();

        InputChannel input = new InputChannel(uri, metaData, newId);

        int ix = 0;
        if (after < 0)//append
        {
            ix = tracks.size();
            if (ix == 0) //empty list
                after = 0;
            else
                after = tracks.get(ix - 1).getId();
        } else if (after > 0) {
            for (InputChannel c : tracks) {
                ix++;
                if (c.getId() == after) {
                    break;
                }
            }
        } else
            ix = 0; //start of list
        try {
            tracks.add(ix, input);
        } catch (Exception e) {
            Log.e(RECORD_LIST_TAG, "Error Adding Track: " + input.getId() + " After: " + after, e);
        }

        // When the new track lands at the end of the list during playback, it becomes current and
        // is played at once.
        if (playing && (ix == tracks.size() - 1)) {//if at end, insert happen just before replaced by new track.
            this.currentTrackId = newId;
            player.playChannel(input);
        }

        notifyListChanged();

        Log.i(RECORD_LIST_TAG, "Insert Track Return: " + newId);
        return newId;
    }


    /**
     * Only acts while playing; an id not in the list is ignored.
     */
    public synchronized void playTrack(int id) {
        if (playing) {
            for (InputChannel c : tracks) {
                if (c.getId() == id) {
                    currentTrackId = id;
                    player.playChannel(c);
                    return;
                }
            }
        }
    }

    /**
     * Detaches the player and clears the flags, which lets destroyInstance release the instance
     * afterwards.
     */
    public synchronized void dispose() {
        Log.i(RECORD_LIST_TAG, "prvDisposed");
        if (player != null) {
            player = null;
        }
        playing = false;
        playerAttached = false;
    }


    public void postRawMessage(String message) {
        PlayerMessageEvent e = new PlayerMessageEvent();
        e.setMessage(message);

        dispatchEvent(e);
    }

    /**
     * Prefixes the text with "Message;", whereas postRawMessage sends it unchanged.
     */
    public void postMessage(String message) {
        String dbgMsg = "Message;" + message;

        PlayerMessageEvent e = new PlayerMessageEvent();
        e.setMessage(dbgMsg);

        dispatchEvent(e);
    }

    public void postFlagEvent(boolean isOpen) {
        PlayerFlagEvent e = new PlayerFlagEvent();
        e.setFlag(isOpen);

        dispatchEvent(e);
    }

    /**
     * Any state other than "Stopped" counts as playing, but only while a player is attached. The
     * event is dispatched outside the state update block.
     */
    public void onPlayerStateChanged(String newState) {
        synchronized (this) {
            if (player != null) {
                playing = !newState.equals("Stopped");
            }
        }

        PlayerStateEvent e = new PlayerStateEvent();
        e.setState(newState);

        dispatchEvent(e);
    }

    /**
     * Replaces the track with a new id at the same position. For ids [3,5,8], updating 5 adds the
     * new entry at index 2 and removes index 1, giving [3,new,8]. A new id is returned even when
     * the old id is not found, in which case nothing is added.
     */
    public synchronized int updateTrackInfo(int id, String uri, String metaData, boolean pushOpenHome) {

        Log.i(RECORD_LIST_TAG, "update id:" + id + ", URI:" + uri + ", updateOhProperty:" + pushOpenHome);

        int newTrackId = generateId();
        InputChannel input = new InputChannel(uri, metaData, newTrackId);

        int ix = 0;
        boolean found = false;
        for (InputChannel c : tracks) {
            if (c.getId() == id) {
                found = true;
                break;
            }
            ix++;
        }
        if (found) {
            try {
                tracks.add(ix + 1, input);
                tracks.remove(ix);

            } catch (Exception e) {
                Log.e(RECORD_LIST_TAG, "Error updating track: " + id, e);
            }
        }

        // If the replaced track was playing, playback moves to the replacement so the current id
        // stays valid.
        if (playing && id == currentTrackId) {
            currentTrackId = newTrackId;
            player.playChannel(input);
        }

        // Callers passing false get no list-changed event for this update.
        if (pushOpenHome)//updateOhProperty
            notifyListChanged();

        return newTrackId;
    }

    public int updateTrack(int id, String uri, String metadata) {
        return updateTrackInfo(id, uri, metadata, true);
    }

    private void notifyListChanged() {
        postListChangedEvent(true);
    }

    public String getCurrentUri() {
        return currentUri;
    }

    public void setCurrentUri(String currentUri) {
        this.currentUri = currentUri;
    }

    public void setNextId(int nextId) {
        this.nextId = nextId;
    }

    public CopyOnWriteArrayList<InputChannel> getTracks() {
        return tracks;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Reads the static player once into a local, so a dispose running in between cannot null it
     * between the check and the call. Seeks only when the given track is the current one.
     */
    public void seekCurrentTrack(long position, int trackId) {
        MusicPlayer p = player;
        if (p != null && trackId == currentTrackId)
            p.seekTo(position);
    }
}
