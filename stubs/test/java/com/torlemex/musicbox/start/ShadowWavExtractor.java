// Stand-in for the host's media extractor, for WAV files (Robolectric's finds no track in a real
// file): a WAV file, by path, descriptor or http URL, has one track in the file's own format
// (audio/raw, its rate, channels and bits per sample) whose samples are the file's PCM, 24-bit
// samples in 4-byte slots as a device's decoder hands them on; other files have no track.
// Robolectric's MediaCodec decodes audio/raw by copying it through, as a device does.
package com.torlemex.musicbox.start;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaExtractor.class)
public class ShadowWavExtractor {
    private Wav wav;
    private int position;
    private int sampleSize;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        wav = Wav.read(path);
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) throws IOException {
        wav = Wav.read(new FileInputStream(fd));
    }

    @Implementation
    protected int getTrackCount() {
        return wav == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (wav == null || index != 0)
            throw new IllegalArgumentException("no track " + index);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.rate, wav.channels);
        format.setInteger("bits-per-sample", wav.bits);
        format.setLong(MediaFormat.KEY_DURATION, wav.frames() * 1000000L / wav.rate);
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
    }

    /** Whole frames, as many as the buffer holds from offset on; -1 at the end. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (wav == null || position >= wav.pcm.length)
            return -1;
        int frame = wav.frameBytes();
        sampleSize = Math.min((buffer.capacity() - offset) / frame * frame, wav.pcm.length - position);
        buffer.position(offset);
        buffer.put(wav.pcm, position, sampleSize);
        return sampleSize;
    }

    @Implementation
    protected boolean advance() {
        position += sampleSize;
        sampleSize = 0;
        return wav != null && position < wav.pcm.length;
    }

    @Implementation
    protected long getSampleTime() {
        return wav == null || position >= wav.pcm.length ? -1 : position / wav.frameBytes() * 1000000L / wav.rate;
    }

    /** A WAV file's format, its PCM (24-bit widened to 4-byte slots) and its LIST/INFO tags. */
    static class Wav {
        int rate;
        int channels;
        int bits;
        byte[] pcm;
        final Map<String, String> info = new HashMap<>();

        int frameBytes() {
            return channels * (bits == 24 ? 4 : bits / 8);
        }

        long frames() {
            return pcm.length / frameBytes();
        }

        /** A path or an http URL; null when it is no WAV file. */
        static Wav read(String path) throws IOException {
            try (InputStream in = path.contains("://") ? new URL(path).openStream() : new FileInputStream(path)) {
                return read(in);
            }
        }

        /** Reads to the end and leaves the stream open (a descriptor stays its caller's). */
        static Wav read(InputStream in) throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; )
                all.write(buffer, 0, n);
            ByteBuffer b = ByteBuffer.wrap(all.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) // "RIFF", "WAVE"
                return null;
            Wav wav = new Wav();
            for (int at = 12; at + 8 <= b.limit(); ) {
                String id = fourcc(b, at);
                int size = Math.min(b.getInt(at + 4), b.limit() - at - 8);
                int data = at + 8;
                if (id.equals("fmt ")) {
                    wav.channels = b.getShort(data + 2);
                    wav.rate = b.getInt(data + 4);
                    wav.bits = b.getShort(data + 14);
                } else if (id.equals("data")) {
                    wav.pcm = wav.bits == 24 ? widen(b, data, size) : java.util.Arrays.copyOfRange(b.array(), data, data + size);
                } else if (id.equals("LIST") && fourcc(b, data).equals("INFO")) {
                    for (int tag = data + 4; tag + 8 <= data + size; tag += 8 + ((b.getInt(tag + 4) + 1) & ~1)) {
                        String text = new String(b.array(), tag + 8, Math.min(b.getInt(tag + 4), data + size - tag - 8),
                                Charset.forName("windows-1252"));
                        wav.info.put(fourcc(b, tag), text.replaceAll("\0+$", ""));
                    }
                }
                at = data + ((size + 1) & ~1);
            }
            return wav.pcm == null || wav.channels == 0 ? null : wav;
        }

        private static String fourcc(ByteBuffer b, int at) {
            return new String(b.array(), at, 4, Charset.forName("US-ASCII"));
        }

        /** 3-byte samples as sign-extended 4-byte little-endian words. */
        private static byte[] widen(ByteBuffer b, int at, int size) {
            byte[] out = new byte[size / 3 * 4];
            for (int i = 0, o = 0; i + 3 <= size; i += 3, o += 4) {
                out[o] = b.get(at + i);
                out[o + 1] = b.get(at + i + 1);
                out[o + 2] = b.get(at + i + 2);
                out[o + 3] = (byte) (b.get(at + i + 2) >> 7);
            }
            return out;
        }
    }
}
