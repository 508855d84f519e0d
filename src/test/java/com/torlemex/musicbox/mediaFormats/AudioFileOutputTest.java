/*
 * Exports test PCM through AudioFileOutput and reads the written file back. The export helper
 * drives the writer in order: create, writeHeader, writeAudio in pieces, flush, close. The tests
 * then check FLAC stream info, Vorbis comments and picture, and the WAV RIFF size and data chunk.
 * They also check that an unknown format gets a null writer and that a file that cannot be opened
 * raises IOException.
 */
package com.torlemex.musicbox.mediaFormats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioFileOutputTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File export(String format, byte[] pcm, String cover) throws Exception {
        File file = folder.newFile("export." + format);
        AudioFileOutput out = AudioFileOutput.create(file, format);
        // The duration argument is the frame count in whole milliseconds at 44100 Hz, with 4 bytes
        // per 16-bit stereo frame: 120000 bytes give 30000 frames, and 30000 * 1000 / 44100 = 680.
        out.writeHeader(44100, 2, 16, 320000, "Title", "Artist", "Album", "Band", "Composer", "Pop",
                "2020", "1", "3", pcm.length / 4 * 1000 / 44100, cover);
        // Pieces are at most 4096 bytes, and the last one takes the remainder: 120000 bytes make
        // 29 full pieces and one of 1216.
        for (int off = 0; off < pcm.length; off += 4096) {
            out.writeAudio(pcm, off, Math.min(4096, pcm.length - off));
        }
        out.flush();
        out.close();
        return file;
    }

    @Test
    public void flacExportCarriesTagsCoverAndAllSamples() throws Exception {
        // A 4 by 4 PNG written to disk gives the export a cover file to embed.
        File cover = folder.newFile("cover.png");
        try (java.io.FileOutputStream png = new java.io.FileOutputStream(cover)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        }
        File file = export("flac", FlacMetadataEditorTest.tone(30000), cover.getPath());

        byte[] bytes = Files.readAllBytes(file.toPath());
        // Stream info starts after the 4-byte marker and the 4-byte block header, and its bytes 14
        // to 17 hold the low 32 bits of the total sample count; 30000 fits there.
        assertEquals(30000, ((bytes[8 + 14] & 0xff) << 24) | ((bytes[8 + 15] & 0xff) << 16)
                | ((bytes[8 + 16] & 0xff) << 8) | (bytes[8 + 17] & 0xff));
        FlacMetadataEditor editor = new FlacMetadataEditor();
        FlacMetadataEditor.FlacInputStream in = editor.new FlacInputStream(file);
        byte[] buffer = new byte[4096];
        int[] result = in.readUntilCommentsOrArtwork(buffer, true, false);
        List<String> comments = new ArrayList<>();
        assertTrue(in.readVorbisComments(comments, buffer));
        assertTrue(comments.containsAll(Arrays.asList("TITLE=Title", "ARTIST=Artist", "ALBUM=Album", "ALBUMARTIST=Band",
                "COMPOSER=Composer", "GENRE=Pop", "DATE=2020", "DISCNUMBER=1", "TRACKNUMBER=3")));
        // A second pass from where the comments ended looks for the artwork and must report the
        // picture flag.
        result = in.readUntilCommentsOrArtwork(buffer, false, true);
        assertEquals(FlacMetadataEditor.RESULT_PICTURE, result[1] & FlacMetadataEditor.RESULT_PICTURE);
        in.close();
    }

    @Test
    public void wavExportHoldsTheSamples() throws Exception {
        byte[] pcm = FlacMetadataEditorTest.tone(4410);
        byte[] wav = Files.readAllBytes(export("wav", pcm, null).toPath());
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(wav.length - 8, b.getInt(4));
        // ISO-8859-1 maps each byte to one char, so the string index of "data" is its byte offset.
        int data = new String(wav, "ISO-8859-1").indexOf("data");
        int length = b.getInt(data + 4);
        // The chunk may be declared longer than the samples, but its first bytes must be the PCM
        // unchanged.
        assertTrue(length >= pcm.length);
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, data + 8, data + 8 + pcm.length));
    }

    @Test
    public void unknownFormatHasNoWriter() throws Exception {
        assertNull(AudioFileOutput.create(folder.newFile("x.ogg"), "ogg"));
    }

    @Test
    public void aFileThatCannotBeOpenedIsAnError() {
        // The parent folder was never created, so opening the file fails.
        assertThrows(IOException.class, () -> AudioFileOutput.create(new File(folder.getRoot(), "missing/x.wav"), "wav"));
    }
}
