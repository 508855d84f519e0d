/*
 * Builds a minimal M4A file in a temporary media folder and has Robolectric's media extractor
 * report it as one stereo 44.1 kHz AAC track. It then saves a new title and genre through
 * MetadataEditorTest.saveTags and polls the album folder until its single .m4a file contains the
 * new title, stopping early if the returned progress reports ERROR. Finally it checks that the
 * last four bytes still hold the mdat payload. The media folder property is cleared after each
 * test.
 */
package com.torlemex.musicbox.mediaEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** An AAC track in an MP4 file edited as MetadataEditFragment saves it. */
@RunWith(RobolectricTestRunner.class)
public class Mp4MetadataEditTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void defaultMediaFolder() {
        System.clearProperty("musicbox.media.dir");
    }

    /**
     * Writes an MP4 box header: a big-endian 4-byte size that counts these 8 header bytes too,
     * then the 4-character type.
     */
    private static void box(DataOutputStream out, String type, int size) throws Exception {
        out.writeInt(size);
        out.write(type.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** ftyp, a moov with an empty tag list, free space and the audio data. */
    private static byte[] m4a() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        box(out, "ftyp", 16);
        out.write("M4A ".getBytes(StandardCharsets.ISO_8859_1));
        out.writeInt(0);
        // The sizes nest exactly: moov 70 = 8 + udta 62, udta 62 = 8 + meta 54, and meta 54 = 8 +
        // 4 version and flag bytes + hdlr 34 + an empty ilst of 8.
        box(out, "moov", 70);
        box(out, "udta", 62);
        box(out, "meta", 54);
        out.writeInt(0);
        box(out, "hdlr", 34);
        out.writeLong(0);
        // hdlr is 8 header bytes, 8 zero bytes, "mdirappl" and 10 zero bytes, 34 in all.
        out.write("mdirappl".getBytes(StandardCharsets.ISO_8859_1));
        out.writeLong(0);
        out.writeShort(0);
        box(out, "ilst", 8);
        box(out, "free", 1008);
        out.write(new byte[1000]);
        box(out, "mdat", 12);
        out.writeInt(0x12345678);
        return bytes.toByteArray();
    }

    @Test
    public void theTitleIsWrittenIntoTheMp4Tags() throws Exception {
        File media = folder.newFolder("media");
        File album = new File(media, "music/Jazz/Band/Album");
        assertTrue(album.mkdirs());
        File track = new File(album, "01 Song.m4a");
        Files.write(track.toPath(), m4a());
        // the platform's extractor reports the codec of the track
        DataSource.setFileDescriptorTransform((fd, offset) -> "m4a");
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("m4a"), aac, new byte[0]);

        ProgressResponse progress = MetadataEditorTest.saveTags(media, "New Song", "Jazz");

        long end = System.currentTimeMillis() + 30000;
        String text = "";
        while (!text.contains("New Song") && progress.getStatus() != RemoteResponse.RemoteStatus.ERROR
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // The file is found by extension rather than by name, and the text stays empty unless
            // exactly one .m4a file is present. ISO-8859-1 turns each byte into one char, so
            // string indices equal byte offsets and getBytes below gives back the original bytes.
            File[] files = album.listFiles((dir, name) -> name.endsWith(".m4a"));
            text = files.length == 1 ? new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1) : "";
        }
        // The status in the failure message shows whether the save ended in ERROR or simply timed
        // out.
        assertTrue(progress.getStatus().toString(), text.contains("New Song"));
        // the audio stays as it was
        assertEquals(0x12345678, java.nio.ByteBuffer.wrap(text.getBytes(StandardCharsets.ISO_8859_1)).getInt(text.length() - 4));
    }
}
