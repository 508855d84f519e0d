/*
 * Builds small M4A files around a given moov box, tags them with AacMp4Writer through
 * readMetadata, editMetadata and close, and inspects the result. walk parses the boxes
 * recursively, asserts that every list of children ends exactly at its parent's end, and returns
 * the title it finds. tag also checks the file length, the trkn numbers and the final mdat
 * payload, and returns the box types in file order. The tests cover tags added to an existing
 * list, a udta with no meta box, and a track number that is not a number.
 */
package com.torlemex.musicbox.mediaFormats;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AacMp4WriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void box(DataOutputStream out, String type, int size) throws IOException {
        out.writeInt(size);
        out.write(type.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void text(DataOutputStream out, String value) throws IOException {
        out.write(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Checks that the boxes from start to end nest exactly, lists their types and returns the ©nam text. */
    private static String walk(ByteBuffer file, int start, int end, StringBuilder types) {
        String title = null;
        int pos = start;
        while (pos < end) {
            int size = file.getInt(pos);
            String type = new String(file.array(), pos + 4, 4, StandardCharsets.ISO_8859_1);
            types.append(type).append(' ');
            if (type.equals("moov") || type.equals("udta") || type.equals("ilst") || type.equals("meta")) {
                String inner = walk(file, pos + (type.equals("meta") ? 12 : 8), pos + size, types);
                title = inner != null ? inner : title;
            } else if (type.equals("hdlr")) {
                assertEquals("mdir", new String(file.array(), pos + 16, 4, StandardCharsets.ISO_8859_1));
            } else if (type.equals("\u00a9nam")) {
                title = new String(file.array(), pos + 24, size - 24, StandardCharsets.UTF_8);
            }
            pos += size;
        }
        // A child that overruns its parent leaves pos past end and fails here.
        assertEquals("boxes end where their parent ends", end, pos);
        return title;
    }

    /** Tags a file made of ftyp, the given moov bytes, free space and mdat; returns the box types after it. */
    private String tag(byte[] moov) throws Exception {
        File file = folder.newFile();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        box(out, "ftyp", 16);
        text(out, "M4A ");
        out.writeInt(0);
        out.write(moov);
        box(out, "free", 1008);
        out.write(new byte[1000]);
        box(out, "mdat", 12);
        out.writeInt(0x12345678);
        Files.write(file.toPath(), bytes.toByteArray());

        AacMp4Writer writer = new AacMp4Writer(file);
        writer.readMetadata();
        HashMap<String, String> tags = new HashMap<>();
        tags.put("track_title", "Blue in Green");
        tags.put("track_number", "3/10");
        // editMetadata is expected to return 1 for this edit; the track number carries both a
        // number and a total.
        assertEquals(1, writer.editMetadata(tags, null));
        writer.close();

        byte[] result = Files.readAllBytes(file.toPath());
        // The tagged file keeps the original length, so the tags fit without moving the audio.
        assertEquals(bytes.size(), result.length);
        StringBuilder types = new StringBuilder();
        assertEquals("Blue in Green", walk(ByteBuffer.wrap(result), 0, result.length, types));
        int trkn = new String(result, StandardCharsets.ISO_8859_1).indexOf("trkn");
        // indexOf finds the type name, 4 bytes into the trkn box; its data payload starts 20 bytes
        // later, and after 2 zero bytes come the track number and then the total, so "3/10" reads
        // back as 3 and 10.
        assertEquals(3, ByteBuffer.wrap(result).getShort(trkn + 22));
        assertEquals(10, ByteBuffer.wrap(result).getShort(trkn + 24));
        assertEquals(0x12345678, ByteBuffer.wrap(result).getInt(result.length - 4));
        // The new ©nam and trkn boxes may come in either order, so both orders are normalised to
        // one before comparing.
        return types.toString().replace("trkn \u00a9nam", "\u00a9nam trkn");
    }

    @Test
    public void taggingAddsBoxesBesideTheExistingOnesInPlace() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream moov = new DataOutputStream(bytes);
        // Sizes nest: moov 106 = 8 + udta 98, udta = 8 + meta 90, meta = 12 + hdlr 34 + ilst 44,
        // ilst = 8 + ©alb 36, ©alb = 8 + data 28.
        box(moov, "moov", 106);
        box(moov, "udta", 98);
        box(moov, "meta", 90);
        moov.writeInt(0);
        box(moov, "hdlr", 34);
        moov.writeLong(0);
        text(moov, "mdirappl");
        moov.writeLong(0);
        moov.writeShort(0);
        box(moov, "ilst", 44);
        box(moov, "\u00a9alb", 36);
        box(moov, "data", 28);
        // The data box's first 4 bytes hold type 1, UTF-8 text, and the next 4 a zero locale,
        // followed by the 12 text bytes.
        moov.writeLong(0x100000000L);
        text(moov, "Kind of Blue");
        // The existing ©alb stays first, and the new boxes follow it within the same ilst.
        assertEquals("ftyp moov udta meta hdlr ilst \u00a9alb \u00a9nam trkn free mdat ", tag(bytes.toByteArray()));
    }

    @Test
    public void aMissingMetaBoxIsCreatedWithItsHandler() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream moov = new DataOutputStream(bytes);
        // udta holds only a 12-byte name box with "Blue", so there is no meta, hdlr or ilst to
        // extend.
        box(moov, "moov", 28);
        box(moov, "udta", 20);
        box(moov, "name", 12);
        text(moov, "Blue");
        // The new meta goes after name in udta and holds hdlr before ilst; walk checks that the
        // handler is mdir.
        assertEquals("ftyp moov udta name meta hdlr ilst \u00a9nam trkn free mdat ", tag(bytes.toByteArray()));
    }

    @Test
    public void aTrackNumberThatIsNoNumberStillLeavesTheBoxesWhole() throws Exception {
        // Same layout as the missing-meta case, built directly because tag expects a title that
        // this edit does not set.
        File file = folder.newFile();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        box(out, "ftyp", 16);
        text(out, "M4A ");
        out.writeInt(0);
        box(out, "moov", 28);
        box(out, "udta", 20);
        box(out, "name", 12);
        text(out, "Blue");
        box(out, "free", 1008);
        out.write(new byte[1000]);
        box(out, "mdat", 12);
        out.writeInt(0x12345678);
        Files.write(file.toPath(), bytes.toByteArray());

        AacMp4Writer writer = new AacMp4Writer(file);
        writer.readMetadata();
        HashMap<String, String> tags = new HashMap<>();
        tags.put("track_number", "A1");
        assertEquals(1, writer.editMetadata(tags, null));
        writer.close();

        byte[] result = Files.readAllBytes(file.toPath());
        StringBuilder types = new StringBuilder();
        walk(ByteBuffer.wrap(result), 0, result.length, types);
        // "A1" still yields a trkn box, and the box hierarchy stays whole.
        assertEquals("ftyp moov udta name meta hdlr ilst trkn free mdat ", types.toString());
        assertEquals(0x12345678, ByteBuffer.wrap(result).getInt(result.length - 4));
    }
}
