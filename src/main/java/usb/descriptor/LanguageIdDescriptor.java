/*
 * Parses a descriptor holding a list of 16-bit language IDs from raw bytes and exposes it through
 * the Terminal methods: getWidth gives the type byte, getHeight gives the length byte, and clear
 * prints a text dump.
 */
package usb.descriptor;

import app.audio.device.Terminal;

public class LanguageIdDescriptor extends Terminal {

    public final static int STRING_DESCRIPTOR_TYPE = 3;
    private final int[] languageIds;
    private final short length;
    private final short type;

    public LanguageIdDescriptor(byte[] buffer) {
        length = (short) (buffer[0] & 0xff);
        type = (short) (buffer[1] & 0xff);
        // The count comes from the buffer size, not the length byte, and an odd trailing byte is
        // ignored, so a 7-byte buffer gives 2 IDs; the buffer needs at least 2 bytes.
        languageIds = new int[(buffer.length - 2) / 2];
        // Language IDs follow the 2-byte header as little-endian 16-bit values
        for (int i = 0; i < languageIds.length; i++) {
            // Masking removes sign extension: the bytes 0x34 then 0x12 give 0x1234.
            languageIds[i] = (((buffer[2 + i * 2 + 1] << 8) & 0xff00) | (buffer[2 + i * 2] & 0xff));
        }
    }

    private StringBuffer describe() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("String descriptor language descriptor:\n");
        buffer.append("--------------------------------------\n");
        buffer.append("Length: " + length + "\n");
        for (int i = 0; i < languageIds.length; i++) {
            buffer.append("Supported language index " + i + ": " + languageIds[i]
                    + "\n");
        }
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

    public int[] getLanguageIds() {
        return languageIds;
    }

}
