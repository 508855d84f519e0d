/*
 * Checks that a ring buffer of capacity 8 takes at most 7 bytes, and that bytes written after a
 * partial read wrap around and come out in write order.
 */
package de.dalvarix.usbaudio.transfer.generic.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RingBufferTest {

    @Test
    public void keepsOrderAcrossTheWrapAndHoldsOneLessThanCapacity() {
        RingBuffer ring = new RingBuffer(8);
        assertEquals(7, ring.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 0, 9));
        byte[] out = new byte[5];
        assertEquals(5, ring.read(out, 0, 5));
        assertEquals(5, ring.write(new byte[] { 10, 11, 12, 13, 14 }, 0, 5));
        byte[] rest = new byte[9];
        // After bytes 1 to 5 are read, 6 and 7 remain; the five new bytes fill it to 7 again, so
        // this read returns 7.
        assertEquals(7, ring.read(rest, 0, 9));
        assertArrayEquals(new byte[] { 6, 7, 10, 11, 12, 13, 14, 0, 0 }, rest);
        assertEquals(0, ring.read(rest, 0, 9));
    }
}
