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

    /** Checks that the boxes from start to end nest exactly and returns the text of the ©nam box. */
    private static String walk(ByteBuffer file, int start, int end, StringBuilder types) {
        String title = null;
        int pos = start;
        while (pos < end) {
            int size = file.getInt(pos);
            String type = new String(new byte[]{file.get(pos + 4), file.get(pos + 5), file.get(pos + 6), file.get(pos + 7)},
                    StandardCharsets.ISO_8859_1);
            types.append(type).append(' ');
            if (type.equals("moov") || type.equals("udta") || type.equals("ilst")) {
                String inner = walk(file, pos + 8, pos + size, types);
                title = inner != null ? inner : title;
            } else if (type.equals("meta")) {
                String inner = walk(file, pos + 12, pos + size, types);
                title = inner != null ? inner : title;
            } else if (type.equals("hdlr")) {
                assertEquals("mdir", new String(file.array(), pos + 16, 4, StandardCharsets.ISO_8859_1));
            } else if (type.equals("\u00a9nam")) {
                title = new String(file.array(), pos + 24, size - 24, StandardCharsets.UTF_8);
            }
            pos += size;
        }
        assertEquals("boxes end where their parent ends", end, pos);
        return title;
    }

    @Test
    public void taggingAnM4aAddsWellFormedMetadataBoxesInPlace() throws Exception {
        File file = folder.newFile("song.m4a");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        box(out, "ftyp", 16);
        out.write("M4A ".getBytes(StandardCharsets.ISO_8859_1));
        out.writeInt(0);
        box(out, "moov", 106);
        box(out, "udta", 98);
        box(out, "meta", 90);
        out.writeInt(0);
        box(out, "hdlr", 34);
        out.writeLong(0);
        out.write("mdirappl".getBytes(StandardCharsets.ISO_8859_1));
        out.writeLong(0);
        out.writeShort(0);
        box(out, "ilst", 44);
        box(out, "\u00a9alb", 36);
        box(out, "data", 28);
        out.writeInt(1);
        out.writeInt(0);
        out.write("Kind of Blue".getBytes(StandardCharsets.ISO_8859_1));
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
        assertEquals(1, writer.editMetadata(tags, null));
        writer.close();

        byte[] result = Files.readAllBytes(file.toPath());
        assertEquals(bytes.size(), result.length);
        StringBuilder types = new StringBuilder();
        assertEquals("Blue in Green", walk(ByteBuffer.wrap(result), 0, result.length, types));
        assertEquals("ftyp moov udta meta hdlr ilst \u00a9alb \u00a9nam trkn free mdat ", types.toString().replace(" trkn \u00a9nam", " \u00a9nam trkn"));
        String text = new String(result, StandardCharsets.ISO_8859_1);
        assertEquals(text.indexOf("\u00a9alb") + 20, text.indexOf("Kind of Blue"));
        int trkn = text.indexOf("trkn");
        assertEquals(3, ByteBuffer.wrap(result).getShort(trkn + 22));
        assertEquals(10, ByteBuffer.wrap(result).getShort(trkn + 24));
        assertEquals(0x12345678, ByteBuffer.wrap(result).getInt(result.length - 4));
    }
}
