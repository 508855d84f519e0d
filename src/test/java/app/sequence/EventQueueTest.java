/*
 * Checks EventQueue filled with prepend, where the event prepended last comes first:
 * computeDuration scales a leading delay by a following tempo, gives -1 once a delay follows
 * another event, and next skips tempo events and returns null at the end.
 */
package app.sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EventQueueTest {

    @Test
    public void leadingDelayScaledByTempoGivesDuration() {
        EventQueue queue = new EventQueue();
        queue.prepend(new Tempo((short) 2, 3, 2));
        queue.prepend(new Delay((short) 1, 1000));
        // Delay first, tempo after it; with the tempo's 3 and 2, the 1000 delay becomes 1500.
        assertEquals(1500, queue.computeDuration());
    }

    @Test
    public void delayAfterFirstEventMakesDurationUnknown() {
        EventQueue queue = new EventQueue();
        queue.prepend(new Delay((short) 1, 1000));
        queue.prepend(new Marker((short) 3, (short) 7));
        // Here the marker comes first and the delay after it, which makes the duration unknown.
        assertEquals(-1, queue.computeDuration());
    }

    @Test
    public void nextSkipsTempoEvents() {
        EventQueue queue = new EventQueue();
        Marker marker = new Marker((short) 3, (short) 7);
        queue.prepend(marker);
        queue.prepend(new Tempo((short) 2, 1, 1));
        // The tempo is first in the queue, yet next returns the marker behind it.
        assertSame(marker, queue.next());
    }

    @Test
    public void nextMovesPastTheReturnedEventToTheEnd() {
        EventQueue queue = new EventQueue();
        Marker marker = new Marker((short) 3, (short) 7);
        queue.prepend(marker);
        assertSame(marker, queue.next());
        // Once the only event has been returned, the queue is at its end and next gives null.
        assertNull(queue.next());
    }
}
