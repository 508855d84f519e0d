/*
 * Checks where RecordList places inserted tracks and that it deletes by id, and counts the events
 * its observers receive.
 */
package com.torlemex.musicbox.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlemex.musicbox.channel.InputChannel;
import com.torlemex.musicbox.player.events.PlayerListChangedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordListTest {
    private static List<Integer> ids(RecordList list) {
        List<Integer> ids = new ArrayList<>();
        for (InputChannel c : list.getTracks()) {
            ids.add(c.getId());
        }
        return ids;
    }

    @Test
    public void tracksGoWhereAskedAndLeaveById() {
        RecordList list = new RecordList();
        List<Object> events = new ArrayList<>();
        list.addObserver((o, event) -> events.add(event));
        // The first argument picks the place: -1 appends, 0 inserts at the front, and a track id
        // inserts after that track, so a, b, c and d give [a, b], then [c, a, b], then [c, a, d,
        // b].
        int a = list.insertTrack(-1, "http://box/a.wav", "");
        int b = list.insertTrack(-1, "http://box/b.wav", "");
        int c = list.insertTrack(0, "http://box/c.wav", "");
        int d = list.insertTrack(a, "http://box/d.wav", "");
        assertEquals(Arrays.asList(c, a, d, b), ids(list));
        list.deleteById(a);
        // An id that is not in the list leaves the list unchanged.
        list.deleteById(999);
        assertEquals(Arrays.asList(c, d, b), ids(list));
        assertTrue(events.get(0) instanceof PlayerListChangedEvent);
        // Four inserts and two delete calls yield five events in all.
        assertEquals(5, events.size());
    }
}
