package com.torlemex.musicbox.LogHandler;

import java.nio.charset.StandardCharsets;

/**
 * Masks one log line for the crash report: its UTF-8 bytes XORed with a mask that runs on across
 * the lines of one report.
 */
public class LogLineEncoder {
    private final byte[] mask = new byte[64]; // placeholder mask bytes
    private int position = 0;

    public byte[] encode(String line) {
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= mask[position];
            position = (position + 1) % mask.length;
        }
        return bytes;
    }
}
