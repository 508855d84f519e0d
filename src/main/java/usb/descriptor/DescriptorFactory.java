/*
 * Copies one descriptor out of a larger buffer, sized by its first byte, and wraps it in a class
 * picked by its type byte: 4 interface, 11 interface association, 5 endpoint, anything else
 * unknown.
 */
package usb.descriptor;

import app.audio.device.Terminal;

public class DescriptorFactory {
    public static Terminal create(byte[] buffer, int offset)
    {
        Terminal ret = null;

        int numBytes = (int)(buffer[offset] & 0xFF);

        int type    = (int)(buffer[offset+1] & 0xFF);

        byte[] descriptorRaw = new byte[numBytes];
        // The copy starts at the length byte, so every descriptor class sees its own fields from
        // index 0, and offset plus length must lie within buffer.
        System.arraycopy(buffer, offset, descriptorRaw, 0, descriptorRaw.length);

        switch(type) {
            case 4:
                ret = new InterfaceDescriptor(descriptorRaw);
                break;
            case 11:
                ret = new InterfaceAssociationDescriptor(descriptorRaw);
                break;
            case 5:
                ret = new EndpointDescriptor(descriptorRaw);
                break;
            default:
                ret = new UnknownDescriptor(descriptorRaw);
                break;
        }

        return ret;
    }
}
