package com.torlemex.musicbox.player;

import android.util.Log;

import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.RadioChannel;
import com.torlemex.musicbox.player.events.PlayingTrackIdEvent;
import com.torlemex.musicbox.player.events.RadioStatusEvent;
import com.torlemex.musicbox.player.events.RadioTrackIdEvent;
import com.torlemex.musicbox.player.events.StatusChangedEvent;
import com.torlemex.musicbox.player.events.TimeUpdatedEvent;
import com.torlemex.musicbox.player.events.TrackChangedEvent;

import java.util.Observer;

import util.EventObservable;

/**
 * The box's own player, shared by its services (radio, record list, music edit): it holds the
 * source and the channel that plays, and tells its listeners of every change as a
 * player event.
 */
public class MusicPlayer {

    private static final String TAG = "MusicPlayer";
    private static MusicPlayer instance;

    private final EventObservable events = new EventObservable();
    private Channel current;
    private String source = "Playlist";
    private String state = "Stopped";
    private boolean playlistUpdates = true;

    public static synchronized MusicPlayer getInstance() {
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
    }

    public void playChannel(Channel channel) {
        play(channel);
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
        }
    }

    private void notifyState() {
        StatusChangedEvent statusEvent = new StatusChangedEvent();
        statusEvent.setCurrentItem(current);
        statusEvent.setMessage(state);
        events.notifyEvent(statusEvent);
    }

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
        current = null;
    }
}
