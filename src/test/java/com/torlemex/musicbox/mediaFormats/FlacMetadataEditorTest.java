/*
 * Encodes PCM from tone through FlacEncoderOutputStream and checks the stream info in the raw
 * bytes. It then rewrites tags through the random access file and reads them back with
 * FlacInputStream. Tags that fit the padding are written in place and keep the file length. Tags
 * too large leave the file untouched and are written, with the audio, to a copy. The other format
 * tests reuse tone.
 */
package com.torlemex.musicbox.mediaFormats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlacMetadataEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 16-bit stereo PCM, little-endian. */
    static byte[] tone(int frames) {
        // Four bytes per frame: two channels of 16-bit samples, both carrying the same value.
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // A sine of amplitude 12000 plus a step of up to 18 from i % 7, so every value fits a
            // short.
            short v = (short) (Math.sin(i * 0.05) * 12000 + (i % 7) * 3);
            // Little-endian: the low byte comes first, then the high byte from v >> 8.
            pcm[i * 4] = pcm[i * 4 + 2] = (byte) v;
            pcm[i * 4 + 1] = pcm[i * 4 + 3] = (byte) (v >> 8);
        }
        return pcm;
    }

    private File writeFlac(byte[] pcm) throws Exception {
        File file = folder.newFile("a.flac");
        FlacMetadataEditor editor = new FlacMetadataEditor();
        FlacMetadataEditor.FlacEncoderOutputStream out = editor.new FlacEncoderOutputStream(file);
        out.writeStreamHeader(44100, 2, 16, pcm.length / 4, "Title", "Artist", "Album", "Band", 3,
                null, "2020", null, "Jazz", null, null);
        // 5000 is a multiple of 4, so every piece holds whole frames; 40000 bytes go out in 8
        // calls.
        for (int off = 0; off < pcm.length; off += 5000) {
            out.writeEncodedSamples(pcm, off, Math.min(5000, pcm.length - off));
        }
        out.flush();
        out.close();
        return file;
    }

    private static List<String> comments(File file) throws Exception {
        FlacMetadataEditor editor = new FlacMetadataEditor();
        FlacMetadataEditor.FlacInputStream in = editor.new FlacInputStream(file);
        byte[] buffer = new byte[4096];
        int[] result = in.readUntilCommentsOrArtwork(buffer, true, false);
        assertEquals(0x13, result[1] & 0x13);
        List<String> comments = new ArrayList<>();
        assertTrue(in.readVorbisComments(comments, buffer));
        in.close();
        return comments;
    }

    @Test
    public void encodedFileCarriesStreamInfoAndTagsSetByTheEditor() throws Exception {
        byte[] pcm = tone(10000);
        File file = writeFlac(pcm);

        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("fLaC", new String(bytes, 0, 4, "US-ASCII"));
        // The 36-bit total sample count sits in the low nibble of stream info byte 13 and in bytes
        // 14 to 17; the long masks keep the 32-bit shift from wrapping.
        long samples = ((bytes[8 + 13] & 0x0fL) << 32) | ((bytes[8 + 14] & 0xffL) << 24)
                | ((bytes[8 + 15] & 0xff) << 16) | ((bytes[8 + 16] & 0xff) << 8) | (bytes[8 + 17] & 0xff);
        assertEquals(10000, samples);
        // Stream info bytes 18 to 33 hold the MD5 of the unencoded samples, which must equal the
        // digest of the little-endian PCM given to the encoder.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(pcm), Arrays.copyOfRange(bytes, 8 + 18, 8 + 34));

        FlacMetadataEditor editor = new FlacMetadataEditor();
        editor.setRandomAccessFile(file);
        editor.randomAccessFile.markAudioRange(false);
        HashMap<String, String> tags = new HashMap<>();
        tags.put("track_title", "New Title");
        // An empty value removes the comment, as the check for no GENRE= entry shows.
        tags.put("genre", "");
        // A result of 1 means the tags fit and were written in place, which is why the file length
        // stays the same.
        assertEquals(1, editor.randomAccessFile.writeTags(tags, null));
        editor.close();

        List<String> comments = comments(file);
        assertTrue(comments.contains("TITLE=New Title"));
        assertTrue(comments.contains("ARTIST=Artist"));
        assertTrue(comments.contains("TRACKNUMBER=3"));
        assertTrue(comments.stream().noneMatch(c -> c.startsWith("GENRE=") || c.equals("TITLE=Title")));
        assertEquals(bytes.length, file.length());
    }

    @Test
    public void tagsTooBigForThePaddingAreCopiedWithTheAudio() throws Exception {
        File file = writeFlac(tone(5000));
        byte[] before = Files.readAllBytes(file.toPath());
        File copy = folder.newFile("b.flac");
        FlacMetadataEditor editor = new FlacMetadataEditor();
        editor.setRandomAccessFile(file);
        editor.randomAccessFile.markAudioRange(true);
        HashMap<String, String> tags = new HashMap<>();
        char[] longText = new char[2000];
        Arrays.fill(longText, 'x');
        tags.put("album", new String(longText));
        // A 2000-character album does not fit the padding, so writeTags returns 0 and writeFromRaf
        // writes the tags and audio to the copy instead.
        assertEquals(0, editor.randomAccessFile.writeTags(tags, null));
        editor.setOutputFile(copy);
        assertTrue(editor.writeFromRaf());
        editor.close();

        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        assertTrue(comments(copy).contains("ALBUM=" + new String(longText)));
        int audio = audioOffset(before);
        byte[] after = Files.readAllBytes(copy.toPath());
        // Only the metadata blocks may differ; the audio after them is byte-identical in both
        // files.
        assertArrayEquals(Arrays.copyOfRange(before, audio, before.length),
                Arrays.copyOfRange(after, audioOffset(after), after.length));
    }

    @Test
    public void notFlacIsRefused() throws Exception {
        File file = folder.newFile("c.flac");
        // A RIFF header in place of the fLaC marker makes writeTags return -1.
        Files.write(file.toPath(), "RIFF0000WAVEfmt ".getBytes("US-ASCII"));
        FlacMetadataEditor editor = new FlacMetadataEditor();
        editor.setRandomAccessFile(file);
        editor.randomAccessFile.markAudioRange(false);
        assertEquals(-1, editor.randomAccessFile.writeTags(new HashMap<>(), null));
        editor.close();
    }

    /**
     * Walks the metadata block headers that follow the 4-byte marker. In each header the top bit
     * marks the last block and the next three bytes give a big-endian length, so the offset moves
     * by 4 + length; a 34-byte stream info block moves it from 4 to 42. The result is the offset
     * of the first audio frame.
     */
    private static int audioOffset(byte[] flac) {
        int pos = 4;
        boolean last = false;
        while (!last) {
            last = (flac[pos] & 0x80) != 0;
            pos += 4 + (((flac[pos + 1] & 0xff) << 16) | ((flac[pos + 2] & 0xff) << 8) | (flac[pos + 3] & 0xff));
        }
        return pos;
    }
}
