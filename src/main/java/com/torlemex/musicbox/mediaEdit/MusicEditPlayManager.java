/*
 * Plays a recording cut into consecutive one-minute files as if it were one track, so an edit
 * screen can scrub within a window. setup parses an XML description into a playlist whose channel
 * ids are file numbers, and it picks the file that holds the window start. After that, update()
 * receives events from the shared PlaybackController. It queues or plays the next file until the
 * window end, and it turns each file-relative time into a whole-recording position in seconds.
 * pendingSeek stores a seek made while paused, and playPauseToggle applies it. UI observers
 * registered with addTimeObserver receive the time, status, mute and volume events.
 */
package com.torlemex.musicbox.mediaEdit;

import android.util.Log;

import com.torlemex.musicbox.MediaController.PlaybackController;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.player.MusicPlayer;
import com.torlemex.musicbox.player.events.MuteChangedEvent;
import com.torlemex.musicbox.player.events.PlayerEvent;
import com.torlemex.musicbox.player.events.StatusChangedEvent;
import com.torlemex.musicbox.player.events.TimeUpdatedEvent;
import com.torlemex.musicbox.player.events.TrackChangedEvent;
import com.torlemex.musicbox.player.events.VolumeChangedEvent;
import com.torlemex.musicbox.utils.NetUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import util.EventObservable;

public class MusicEditPlayManager implements Observer {

    private static final String TAG = "MusicEditPlayManager";

    /**
     * The shared controller. The constructor subscribes to it, setup subscribes again, and destroy
     * unsubscribes and clears it.
     */
    private PlaybackController mediaController = null;

    // Edit-window start and end in milliseconds
    private int[] winRange = {0,0};
    /**
     * Each playlist file covers one minute, so a position in ms maps to file number ms /
     * MS_PER_MINUTE + 1.
     */
    private static final int MS_PER_MINUTE = 60000;

    private static MusicEditPlayManager instance;

    /**
     * Built by setup in file-number order; ids count up by one from FirstFileNo.
     */
    private ArrayList<PlayListChannel> playlist = null;

    private Channel currentTrack = null;
    /**
     * Fans events out to UI observers. It is separate from the controller's own observer list.
     */
    private EventObservable timeObservable = null;
    /**
     * While true, update() ignores track changes, time updates and end-of-track events. Mute,
     * volume and status events are still forwarded. setup clears it, and disableTracking sets it
     * again.
     */
    private boolean idle = true;

    /**
     * Window end rounded up to whole minutes. It is the highest file number that nextTrack may
     * advance past.
     */
    private int windowMinutes = 0;
    /**
     * The last whole-recording position sent to observers, in seconds. seek uses it to judge how
     * close playback is to a file boundary.
     */
    private int currentPosition = 0;
    /**
     * An absolute position in seconds that is waiting to be applied when play starts; -1 means
     * none.
     */
    private int pendingSeek = -1;
    private int volume = 0;


    /**
     * Created lazily on the first call. After destroy(), the next call builds a fresh instance
     * that registers with the controller again.
     */
    public static MusicEditPlayManager getInstance() {
        if (instance == null) {
            instance = new MusicEditPlayManager();
        }

        return instance;
    }

    /**
     * Clears the static reference first, so later getInstance calls stop returning this object,
     * and then detaches it from the controller.
     */
    public void destroy() {
        if (instance != null) {
            instance = null;
            Log.i(TAG, "destroy instance");
        }
        if (mediaController != null) {
            mediaController.deleteObserver(this);
            mediaController = null;
        }
    }

    private MusicEditPlayManager() {
        Log.v(TAG, "MusicEditPlayManager created");
        mediaController = PlaybackController.getInstance();
        mediaController.addObserver(this);
        timeObservable = new EventObservable();

        // Caches the starting volume. From then on it changes only through EVENTVOLUMECHANGED.
        volume = mediaController.getVolume();
    }

    /**
     * Linear search by file number. It returns null when no file has that number, for example a
     * seek past the last loaded file.
     */
    PlayListChannel findTrack(int track) {
        PlayListChannel foundChannel = null;
        for(PlayListChannel c : playlist) {
            if(c.getId() == track) {
                foundChannel = c;
                break;
            }
        }
        return foundChannel;
    }

    /**
     * Returns null when there is no current file, the current file is last, or its file number
     * (the number setup gave it) is not below windowMinutes. With windowMinutes 3, playback can
     * advance as far as file 3.
     */
    PlayListChannel nextTrack() {
        PlayListChannel nextChannel = null;

        if(currentTrack != null) {
            int index = playlist.indexOf(currentTrack);
            // An index of -1 means the current channel is not in the playlist, so nothing is
            // queued.
            if (index > -1 && index < playlist.size() - 1) {
                // Don't allow playback to go past the end of the edit window
                if (currentTrack.getId() < windowMinutes) {
                    nextChannel = playlist.get(index + 1);
                }
            }
        }
        return nextChannel;
    }

    public void playPauseToggle() {
        if(mediaController != null ) {
            Log.v(TAG, "playPauseToggle: changing from " + (mediaController.isPlaying() ? "playing" : "paused"));
            if (mediaController.isPlaying()) {
                mediaController.togglePause();
            } else {
                // A seek made while paused is applied here. pendingSeek is an absolute second
                // count, and % 60 gives the offset inside currentTrack: pendingSeek 135 in file 3
                // starts at second 15.
                if(pendingSeek > -1) {
                    int pos = pendingSeek % 60;

                    if(currentTrack != null)
                        mediaController.playTrackAt(currentTrack, pos);
                    else
                        Log.w(TAG, "playPauseToggle: currentTrack is null");

                    // Cleared even when currentTrack is null, so time updates go back to following
                    // the player instead of staying frozen.
                    pendingSeek = -1;
                }
                else {
                    mediaController.startPlayback();
                }
            }
        }
    }

    /**
     * Takes an absolute position in seconds. Example: seconds 135 gives minute 3 (the third file)
     * and pos 15.
     */
    public void seek(int seconds) {
        int minute = seconds / 60 + 1;
        int negCurrentMinutePos = currentPosition % 60;

        int pos = seconds % 60;

        // A seek inside the current file is used only when nothing is pending and playback is
        // clear of the file edges (seconds 1–57 of its minute). Otherwise the code changes file.
        if(pendingSeek < 0 && minute == currentTrack.getId() && negCurrentMinutePos > 0 && negCurrentMinutePos < 58) {
            mediaController.seekTo(pos);
        } else {
            PlayListChannel track = findTrack(minute);
            if (track != null) {
                if (mediaController.isPlaying()) {
                    mediaController.stopPlayback();
                    // While playing, it stops and restarts on the target file at the offset.
                    // currentTrack is then updated by the EVENTTRACKCHANGED that follows.
                    mediaController.playTrackAt(track, pos);
                } else {
                    // While paused, it only records the target. A time event is run through
                    // update() so observers see pendingSeek straight away without any playback.
                    currentTrack = track;
                    pendingSeek = seconds;
                    TimeUpdatedEvent event = new TimeUpdatedEvent();
                    update(null, event);
                }
            }
        }
    }

    public void setVolume(int vol) {
        // Values outside 0–100 are ignored and only logged. Values in range are capped at the
        // service's maximum.
        if (vol >= 0 && vol <= 100) {
            int maxVol = OpenHomeService.getInstance().getMaxVolume();
            if(vol > maxVol) {
                Log.i(TAG, "Reached Max Volume: " + maxVol);
                vol = maxVol;
            }

            if (mediaController != null) {
                mediaController.setVolume(vol);

                // Setting a volume also unmutes, so the change can be heard.
                if (mediaController.isMuted()) {
                    mediaController.toggleMute();
                }
            }
        } else {
            Log.i(TAG, "setVolume: Volume is less than Zero, assume the DAC doesn't support Hardware Volume Control");
        }
    }

    /**
     * Stores the window in ms and rounds the end up to whole minutes: last 150000 gives 2
     * remainder 30000, so windowMinutes is 3. The playlist and currentTrack are left as they are.
     */
    public void setWindow(int first, int last) {
        winRange[0] = first;
        winRange[1] = last;

        int minutes = last / MS_PER_MINUTE;
        if( last % MS_PER_MINUTE != 0)
            minutes++;
        windowMinutes = minutes;
    }


    /**
     * Expects a first child named Data with WinStart and WinEnd (ms), CacheDir, FirstFileNo and
     * File children. Any parse error is logged and the code goes on to the checks below. Values
     * parsed before the error, including winRange, stay set.
     */
    public void setup(String xml ) {
        Log.v(TAG, "setup");
        int startFileNo = -1; // Actually known and validated at end of setup()

        String cacheDir = "";

        ArrayList<String> filenameList = new ArrayList<>();

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Refuse DOCTYPE declarations so no external entities are resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Feature not supported by this parser
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml.trim()));
            Document doc = db.parse(is);
            // The first child node must be the Data element. A leading comment or other node makes
            // the check fail, so nothing is read.
            Node data = doc.getFirstChild();

            if(!"Data".equals(data.getNodeName())) {
                Log.w(TAG, "setup: Not found Data: " + data.getNodeName());
            } else {
                NodeList items = data.getChildNodes();

                for (int i = 0; i < items.getLength(); i++) {
                    Node item = items.item(i);
                    if("WinStart".equals(item.getNodeName())) {
                        winRange[0] = Integer.parseInt(item.getTextContent());
                    } else if("WinEnd".equals(item.getNodeName())) {
                        winRange[1] = Integer.parseInt(item.getTextContent());
                    } else if("CacheDir".equals(item.getNodeName())) {
                        cacheDir = item.getTextContent();
                    } else if("FirstFileNo".equals(item.getNodeName())) {
                        startFileNo = Integer.parseInt(item.getTextContent());
                    } else if("File".equals(item.getNodeName())) {
                        filenameList.add(item.getTextContent());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setup: " + e.getMessage());
        }

        // Missing CacheDir, a FirstFileNo below 1 or no File entries stops setup before any player
        // state changes.
        if (cacheDir.isEmpty() || startFileNo < 1 || filenameList.isEmpty() ) {
            Log.e(TAG, "setup: Error reading xml, cacheDir: " + cacheDir + ", firstFileNo: " + startFileNo + ", filenameList size: " + filenameList.size());
            return;
        }

        int minutes = winRange[1] / MS_PER_MINUTE;
        if( winRange[1] % MS_PER_MINUTE != 0)
            minutes++;
        windowMinutes = minutes;

        playlist = new ArrayList<>();
        // The file that holds the window start: WinStart 90000 gives curTrack 2. If no file has
        // that number, currentTrack keeps its earlier value.
        int curTrack = winRange[0] / MS_PER_MINUTE + 1;
        for (String filename : filenameList) {
            String path = cacheDir + "/" + filename;
            String uri = NetUtils.getUrl(path);
            // Each channel's id is its file number, which nextTrack, findTrack and the time
            // conversion in update() depend on.
            PlayListChannel track = new PlayListChannel(uri, "", startFileNo);
            track.setUpnpClass("object.item.audioItem");

            playlist.add(track);
            if (startFileNo == curTrack) {
                currentTrack = track;
            }

            startFileNo++;
        }

        MusicPlayer mp = MusicPlayer.getInstance();
        mp.setSource("Playlist");
        mp.stopPlaylistUpdates();
        // The player is put in playlist mode with its queue cleared, so these files can be fed in
        // one at a time through cueNextTrack and playTrack.
        mp.clearQueue();

        idle = false;
        mediaController = PlaybackController.getInstance();
        mediaController.addObserver(this);

        // Window start in seconds
        pendingSeek = winRange[0] / 1000;
        TimeUpdatedEvent event = new TimeUpdatedEvent();
        event.setPosition(winRange[0] / 1000);
        timeObservable.notifyEvent(event);
    }

    @Override
    public void update(Observable observable, Object eventObject) {
        PlayerEvent event = (PlayerEvent) eventObject;

        TrackChangedEvent trackChangedEvent;
        TimeUpdatedEvent timeUpdatedEvent;
        PlayListChannel nextTrack;

        switch (event.getType()) {
            // Queues the following file before this one ends. Once the window end is reached
            // nextTrack gives null and nothing is queued.
            case EVENTCURRENTTRACKFINISHING:
                if (!idle) {
                    nextTrack = nextTrack();
                    if (nextTrack != null) {
                        mediaController.cueNextTrack(nextTrack);
                    }
                }
                break;
            case EVENTFINISHEDCURRENTTRACK:
                try {
                if (!idle) {
                    Log.i(TAG, "Track Stopped, get Next Track");
                    nextTrack = nextTrack();
                    if (nextTrack != null) {
                        // A fallback for when no file was queued ahead. When nextTrack is null,
                        // playback stops at the window end.
                        mediaController.playTrack(nextTrack);
                    }
                }
                } catch(Exception e) {
                    Log.e(TAG, "Error EVENTFINISHEDCURRENTTRACK", e);
                }
                break;
            case EVENTMUTECHANGED:
                try {
                MuteChangedEvent muteEvent = (MuteChangedEvent) event;
                Log.i(TAG, "MuteChanged" + muteEvent.getMuted());
                timeObservable.notifyEvent(event);
                } catch(Exception e) {
                    // ignored
                }
                break;
            case EVENTTRACKCHANGED:
                if (!idle) {
                    trackChangedEvent = (TrackChangedEvent) event;
                    // The player's view of the current file replaces the local one, which keeps
                    // the time conversion right after automatic advances.
                    currentTrack = trackChangedEvent.getTrack();
                }
                break;
            case EVENTSTATUSCHANGED:
                try {
                    StatusChangedEvent statusEvent = (StatusChangedEvent) event;
                    timeObservable.notifyEvent(statusEvent);
                } catch(Exception e) {
                    Log.e(TAG, "Error EVENTSTATUSCHANGED", e);
                }
                break;
            case EVENTTIMEUPDATED:
                if (!idle) {
                    try {
                        if (currentTrack != null) {
                            int thisTrack = currentTrack.getId();
                            timeUpdatedEvent = (TimeUpdatedEvent) event;

                            TimeUpdatedEvent newTimeUpdatedEvent = new TimeUpdatedEvent();
                            long songPosition;
                            if (pendingSeek < 0) {
                                // Converts the file-relative time into the whole recording: file 3
                                // at 15 s gives 15 + 60 * 2 = 135.
                                songPosition = timeUpdatedEvent.getPosition() + (60 * (thisTrack - 1));
                            } else {
                                // While a seek is pending, the reported position stays at the seek
                                // target.
                                songPosition = pendingSeek;
                            }
                            newTimeUpdatedEvent.setPosition(songPosition);

                            //also update current position...
                            currentPosition = (int) songPosition;

                            timeObservable.notifyEvent(newTimeUpdatedEvent);
                        }
                    } catch(Exception e) {
                        Log.e(TAG, "Error EVENTTIMEUPDATED", e);
                    }
                }
                break;
            case EVENTVOLUMECHANGED:
                try {
                VolumeChangedEvent volumeChangedEvent = (VolumeChangedEvent) event;
                // The cached value is what getVolume returns.
                volume = volumeChangedEvent.getVolume();
                timeObservable.notifyEvent(event);
                } catch(Exception e) {
                    // ignored
                }
                break;
            default:
                break;
        }
    }


    public void addTimeObserver(Observer observer) {
        timeObservable.addObserver(observer);
    }


    public int getVolume() { return volume; }

    /**
     * Turns off tracking without stopping playback. setup is the only place that turns it back on.
     */
    public void disableTracking() {
        idle = true;
    }


    /**
     * Flips the mute state once. Observers hear about it through EVENTMUTECHANGED.
     */
    public void refreshPlayback() {
        if (mediaController != null) {
            mediaController.toggleMute();
        }
    }
}
