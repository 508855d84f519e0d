/*
 * Checks AudioDescriptorFactory.parse on class-specific descriptor bytes: a clock source becomes
 * an AudioDescriptor with its id, a subtype without a parser becomes an UnknownDescriptor, and a
 * length byte larger than the bytes given is refused.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import usb.descriptor.UnknownDescriptor;

public class AudioDescriptorFactoryTest {

    @Test
    public void clockSourceIsAnAudioDescriptorWithItsId() {
        // UAC 2.0 clock source 9, internal fixed clock
        byte[] bytes = { 8, 0x24, 10, 9, 1, 1, 0, 0 };
        // The last argument is 0x200 for this clock source and 0x100 for the cases below;
        // getDescriptorType returns 10, the subtype byte.
        AudioDescriptor clock = (AudioDescriptor) AudioDescriptorFactory.parse(bytes, 0, (short) 0, 0x200);
        assertEquals(9, clock.getClockId());
        assertEquals(10, clock.getDescriptorType());
    }

    @Test
    public void subtypesWithoutParserAreUnknownAndBadLengthsRejected() {
        assertTrue(AudioDescriptorFactory.parse(new byte[] { 3, 0x24, 7 }, 0, (short) 0, 0x100) instanceof UnknownDescriptor);
        try {
            // The first byte claims 9 bytes where only 3 exist, so parse must throw
            // IllegalArgumentException; falling through to the next line fails the test.
            AudioDescriptorFactory.parse(new byte[] { 9, 0x24, 1 }, 0, (short) 0, 0x100);
            throw new AssertionError("length beyond the bytes accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
