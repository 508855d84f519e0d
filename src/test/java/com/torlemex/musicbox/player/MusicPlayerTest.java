/*
 * Checks that the singleton MusicPlayer reports playing and then stopping a radio channel to an
 * added listener. Every event is collected in order, and the test finds the track-id event and the
 * first and last radio-status events by their types.
 */
package com.torlemex.musicbox.player;

import static org.junit.Assert.assertEquals;

import com.torlemex.musicbox.channel.RadioChannel;
import com.torlemex.musicbox.player.events.PlayerEvent2;
import com.torlemex.musicbox.player.events.PlayerEventType;
import com.torlemex.musicbox.player.events.RadioStatusEvent;
import com.torlemex.musicbox.player.events.RadioTrackIdEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The box's player tells the radio service what it plays, as RadioUrlResolver listens to it. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    @Test
    public void playingAndStoppingARadioChannelReachesListeners() {
        final List<PlayerEvent2> events = new ArrayList<>();
        MusicPlayer player = MusicPlayer.getInstance();
        // The listener casts every event to PlayerEvent2, so it assumes the player sends no other
        // kind.
        player.addListener((observable, event) -> events.add((PlayerEvent2) event));

        // The id 3 given to the channel is the track id expected from the EVENTRADIOPLAYINGTRACKID
        // event below.
        player.playRadio(new RadioChannel("http://radio/stream", "", 3));
        player.stop();

        List<PlayerEventType> types = new ArrayList<>();
        for (PlayerEvent2 e : events)
            types.add(e.getType());
        assertEquals(3, ((RadioTrackIdEvent) events.get(types.indexOf(PlayerEventType.EVENTRADIOPLAYINGTRACKID))).getTrackId());
        // Only the first and last status events are checked: the first must report "Playing" after
        // playRadio and the last "Stopped" after stop, and any in between are ignored.
        int first = types.indexOf(PlayerEventType.EVENTRADIOSTATUSCHANGED);
        int last = types.lastIndexOf(PlayerEventType.EVENTRADIOSTATUSCHANGED);
        assertEquals("Playing", ((RadioStatusEvent) events.get(first)).getStatus());
        assertEquals("Stopped", ((RadioStatusEvent) events.get(last)).getStatus());
    }
}
