/*
 * A lazily created singleton that keeps the current channel, the source name and a transport state
 * string, and announces each change as an event object through one EventObservable, with which
 * addListener and addPlayerObserver both register. playRadio and playChannel both go through play,
 * which records the channel, sets the state to "Playing" and posts a track change and then a
 * status change. playRadio then also posts the radio id and status, and sends the resolved stream
 * to the player chosen in the app. stop posts "Stopped" and, only while the source is "Radio",
 * also stops that chosen player.
 */
package com.torlemex.musicbox.player;

import android.util.Log;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.RadioChannel;
import com.torlemex.musicbox.player.events.PlayingTrackIdEvent;
import com.torlemex.musicbox.player.events.RadioStatusEvent;
import com.torlemex.musicbox.player.events.RadioTrackIdEvent;
import com.torlemex.musicbox.player.events.StatusChangedEvent;
import com.torlemex.musicbox.player.events.TimeUpdatedEvent;
import com.torlemex.musicbox.player.events.TrackChangedEvent;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.providers.RadioUrlResolver;

import java.util.Observer;
import java.util.function.Consumer;

import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

import util.EventObservable;

/**
 * The box's own player, shared by its services (radio, record list, music edit): it holds the
 * source and the channel that plays, and tells its listeners of every change as a
 * player event. A radio station's stream is handed on to the player chosen in the app.
 */
public class MusicPlayer {

    private static final String TAG = "MusicPlayer";
    private static MusicPlayer instance;

    private final EventObservable events = new EventObservable();
    private Channel current;
    /**
     * Only playRadio and setSource change the source; stop compares it with "Radio" to decide
     * whether to reach the chosen player.
     */
    private String source = "Playlist";
    private String state = "Stopped";
    /**
     * Gates only the PlayingTrackIdEvent in playChannel; nothing in this class sets it back to
     * true once stopPlaylistUpdates clears it.
     */
    private boolean playlistUpdates = true;

    public static synchronized MusicPlayer getInstance() {
        // Created on first call; the synchronized method makes concurrent first calls share one
        // instance.
        if (instance == null)
            instance = new MusicPlayer();
        return instance;
    }

    public void addListener(Observer observer) {
        events.addObserver(observer);
    }

    public void addPlayerObserver(Observer observer) {
        events.addObserver(observer);
    }

    public void playRadio(RadioChannel channel) {
        source = "Radio";
        play(channel);
        RadioTrackIdEvent idEvent = new RadioTrackIdEvent();
        idEvent.setTrackId(channel.getId());
        events.notifyEvent(idEvent);
        RadioStatusEvent statusEvent = new RadioStatusEvent();
        statusEvent.setStatus(state);
        events.notifyEvent(statusEvent);
        // The stream is resolved inside the action, so it is only looked up when a chosen player
        // exists; a null stream sends nothing to that player.
        onChosenPlayer(transport -> {
            String stream = RadioUrlResolver.resolveStreamUrl(channel);
            if (stream != null) {
                transport.syncSetAVTransportURI(0, stream, channel.getMetadata());
                // Instance 0 with speed "1", the AVTransport Play arguments for normal playback.
                transport.syncPlay(0, "1");
            }
        });
    }

    /** Hands an action to the transport of the player chosen in the app (the control point's player renderer), if any. */
    private static void onChosenPlayer(Consumer<CpProxyUpnpOrgAVTransport1> action) {
        // With no stack or no player renderer the action is skipped silently.
        OpenHomeStack stack = OpenHomeStack.peekInstance();
        UpnpControlPoint.RendererDevice player = stack != null ? stack.getControlPoint().getPlayerRenderer() : null;
        if (player != null) {
            CpProxyUpnpOrgAVTransport1 transport = new CpProxyUpnpOrgAVTransport1(player.getDevice());
            try {
                action.accept(transport);
            } finally {
                // A fresh proxy is made per action and disposed even if the action throws.
                transport.dispose();
            }
        }
    }

    public void playChannel(Channel channel) {
        play(channel);
        // playChannel leaves the source as it was, so after playRadio it stays "Radio" until
        // setSource is called.
        if (playlistUpdates) {
            PlayingTrackIdEvent idEvent = new PlayingTrackIdEvent();
            idEvent.setTrackId(channel.getId());
            events.notifyEvent(idEvent);
        }
    }

    private void play(Channel channel) {
        Log.i(TAG, "play " + channel.describe());
        current = channel;
        state = "Playing";
        TrackChangedEvent trackEvent = new TrackChangedEvent();
        trackEvent.setTrack(channel);
        events.notifyEvent(trackEvent);
        notifyState();
    }

    public void stop() {
        state = "Stopped";
        notifyState();
        if ("Radio".equals(source)) {
            RadioStatusEvent statusEvent = new RadioStatusEvent();
            statusEvent.setStatus(state);
            events.notifyEvent(statusEvent);
            onChosenPlayer(transport -> transport.syncStop(0));
        }
    }

    private void notifyState() {
        StatusChangedEvent statusEvent = new StatusChangedEvent();
        // current may be null here after clearQueue, and after stop it still holds the last
        // channel.
        statusEvent.setCurrentItem(current);
        statusEvent.setMessage(state);
        events.notifyEvent(statusEvent);
    }

    /**
     * Only posts the position to observers; no transport is told to seek.
     */
    public void seekTo(long position) {
        TimeUpdatedEvent timeEvent = new TimeUpdatedEvent();
        timeEvent.setPosition(position);
        events.notifyEvent(timeEvent);
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void stopPlaylistUpdates() {
        playlistUpdates = false;
    }

    public void clearQueue() {
        // Leaves the state and source untouched, so the next status event carries a null item with
        // the old state.
        current = null;
    }
}
