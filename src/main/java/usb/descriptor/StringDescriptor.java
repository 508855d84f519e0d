/*
 * Decodes a string descriptor: every byte after the length and type bytes is read as UTF-16LE
 * text, and those two bytes are kept for getHeight and getWidth. It holds no settable strings, so
 * the other overrides return constants and clear() prints nothing.
 */
package usb.descriptor;

import app.audio.device.Terminal;

import java.io.UnsupportedEncodingException;

public class StringDescriptor extends Terminal {
    public static final int DESCRIPTOR_TYPE_STRING = 3;

    private final short length;
    private final short type;
    private final String text;

    public StringDescriptor(byte[] buffer) {

        length                  = (short)(buffer[0] & 0xFF);
        type                    = (short)(buffer[1] & 0xFF);
        String temp = null;
        try {
            // Two bytes per character, so a 10-byte descriptor yields 4 characters.
            temp = new String(buffer, 2, buffer.length - 2, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The fallback text is used only when the UTF-16LE charset name is rejected.
        if(temp != null)
            text = temp;
        else text = "INVALID UTF-16LE";
    }

    @Override
    public String getLabel(short index) {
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
    public short getAttribute(short index) {
        return 0;
    }

    @Override
    public void setAttribute(short index, String value) {
    }

    @Override
    public void clear() {

    }

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
}
