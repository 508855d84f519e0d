/*
 * Keeps a descriptor of any type as its length byte, type byte and remaining raw bytes, reporting
 * type and length through getWidth and getHeight and printing a hex dump when clear is called.
 */
package usb.descriptor;

import app.audio.device.Terminal;

public class UnknownDescriptor extends Terminal {
    private final byte[] payload;
    private final short length;
    private final short type;

    public UnknownDescriptor(byte[] buffer) {
        length = (short) (buffer[0] & 0xff);
        type = (short) (buffer[1] & 0xff);
        // The payload is everything after the 2-byte header, sized from the buffer rather than the
        // length byte; a 2-byte buffer gives an empty payload.
        payload = new byte[buffer.length - 2];
        System.arraycopy(buffer, 2, payload, 0, payload.length);
    }

    private StringBuffer describe() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Unknown descriptor:\n");
        buffer.append("-------------------\n");
        buffer.append("Descriptor type: " + type + "\n");
        buffer.append("Length: " + length + "\n");
        buffer.append("Payload: ");
        for (int i = 0; i < payload.length; i++) {
            // Hex is printed without zero padding, so the byte 0x0A appears as "a".
            buffer.append(Integer.toHexString(payload[i] & 0xff) + " ");
        }
        buffer.append("\n");
        return buffer;
    }

    @Override
    public String getLabel(short attr) {
        return "";
    }

    @Override
    public short getWidth() {
        return type;
    }

    @Override
    public short getHeight() {
        return length;
    }

    @Override
    public short getRow() {
        return 0;
    }

    @Override
    public short getAttribute(short attr) {
        return 0;
    }

    @Override
    public void setAttribute(short attr, String value) {
    }

    @Override
    public void clear() {
        System.out.println(describe().toString());
    }
}
