/*
 * Registers a Robolectric AAC encoder that hands each input block on as its output, then encodes
 * PCM samples through AdtsAacFile. It then steps through the written file frame by frame, decoding
 * each ADTS header. The frames must tile the file exactly, and their payloads must add up to the
 * PCM length.
 */
package com.torlemex.musicbox.mediaFormats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdtsAacFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyEncodedBlockGetsAnAdtsHeader() throws Exception {
        // a stand-in encoder that hands each input block on as one encoded block
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        File file = folder.newFile("a.aac");
        AdtsAacFile aac = new AdtsAacFile(file);
        // 44100 Hz, two 16-bit channels at 128000 bits per second, matching the header fields
        // asserted below.
        aac.openEncoder(0, 44100, 2, 16, 128000);
        byte[] pcm = FlacMetadataEditorTest.tone(2048);
        aac.writePcm16(pcm, 0, pcm.length);
        aac.flush();
        aac.close();

        byte[] bytes = Files.readAllBytes(file.toPath());
        int pos = 0;
        int payload = 0;
        while (pos < bytes.length) {
            assertEquals(0xFF, bytes[pos] & 0xff);
            assertEquals(0xF1, bytes[pos + 1] & 0xff);                  // MPEG-4, no CRC
            assertEquals(1, (bytes[pos + 2] & 0xff) >> 6);              // AAC LC
            assertEquals(4, (bytes[pos + 2] >> 2) & 0x0f);              // 44100 Hz
            assertEquals(2, ((bytes[pos + 2] & 1) << 2) | ((bytes[pos + 3] & 0xff) >> 6));   // stereo
            // The 13-bit frame length takes the low 2 bits of byte 3, all of byte 4 and the top 3
            // bits of byte 5, and counts the 7-byte header: a 1024-byte payload gives 1031.
            int length = ((bytes[pos + 3] & 3) << 11) | ((bytes[pos + 4] & 0xff) << 3) | ((bytes[pos + 5] & 0xff) >> 5);
            // A length below the header size would stop pos from moving past the header.
            assertTrue(length >= 7);
            payload += length - 7;
            pos += length;
        }
        assertEquals(bytes.length, pos);
        // Because the encoder copies its input, the payload bytes equal the PCM byte count.
        assertEquals(pcm.length, payload);
    }
}
