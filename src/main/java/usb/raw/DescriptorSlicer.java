/*
 * Copies the descriptor at offset, sized by its first byte, into an UnknownDescriptor with no
 * field decoded.
 */
package usb.raw;

import app.audio.device.Terminal;
import usb.descriptor.UnknownDescriptor;

public class DescriptorSlicer {
    public static Terminal createDescriptor(byte[] buffer, int offset, int bcd) {

        int numBytes = buffer[offset] & 0xFF;

        int type    = buffer[offset+1];

        byte[] descriptorRaw = new byte[numBytes];
        System.arraycopy(buffer, offset, descriptorRaw, 0, numBytes);
        return new UnknownDescriptor(descriptorRaw);
    }
}
