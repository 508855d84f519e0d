/*
 * Checks that DescriptorFactory picks the descriptor class from the type byte at the given offset
 * and reads fields at their standard USB positions.
 */
package usb.descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.audio.device.Terminal;
import org.junit.Test;

public class DescriptorFactoryTest {

    @Test
    public void decodesInterfaceAndEndpointAtTheirOffsets() {
        // The interface bytes are length 9, type 4, number 1, alternate 2, one endpoint, class 1
        // and subclass 2. The endpoint bytes are length 7, type 5, address 0x81 and attributes 5,
        // then the little-endian packet size 0xc0, 0 = 192 and interval 1.
        byte[] bytes = {
                9, 4, 1, 2, 1, 1, 2, 0, 0,                     // interface 1, alternate 2, audio streaming
                7, 5, (byte) 0x81, 5, (byte) 0xc0, 0, 1 };     // endpoint 0x81, 192 bytes
        InterfaceDescriptor intf = (InterfaceDescriptor) DescriptorFactory.create(bytes, 0);
        assertEquals(1, intf.getInterfaceNumber());
        assertEquals(2, intf.getAlternateSetting());
        assertEquals(2, intf.getInterfaceSubclass());
        EndpointDescriptor endpoint = (EndpointDescriptor) DescriptorFactory.create(bytes, 9);
        assertEquals(0x81, endpoint.getEndpointAddress());
        assertEquals(192, endpoint.getMaxPacketSize());
    }

    @Test
    public void otherTypesBecomeUnknownDescriptors() {
        Terminal unknown = DescriptorFactory.create(new byte[] { 3, 0x30, 9 }, 0);
        assertTrue(unknown instanceof UnknownDescriptor);
    }
}
