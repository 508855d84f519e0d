/*
 * Tests reading and writing ID3 tags and audio through Mp3FileWriter and Id3Tag. The mp3 helper
 * lays a file out as tag bytes, 3000 bytes of audio and a trailer, so each test controls the tag,
 * the room it has and any ID3v1 tail. The cases are: a new file encoded through a MediaCodec
 * shadow, in-place edits that keep the file length, refusal when the tag has no room, reading an
 * ID3v1 trailer, and a picture surviving toBytes and parseTag.
 */
package com.torlemex.musicbox.mediaFormats;

import static org.junit.Assert.assertArrayEquals;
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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Mp3FileWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Audio bytes shared by mp3 and the tail checks; mp3 refills them with 0x55 on each call.
     */
    private final byte[] audio = new byte[3000];

    private File mp3(byte[] tag, byte[] trailer) throws Exception {
        Arrays.fill(audio, (byte) 0x55);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(tag);
            out.write(audio);
            out.write(trailer);
        }
        return file;
    }

    private static Id3Tag reread(File file) throws Exception {
        // A fresh writer parses the file, so the checks see only what was stored on disk.
        Mp3FileWriter reader = new Mp3FileWriter(file);
        assertTrue(reader.readId3Tags());
        reader.close();
        return reader.getId3Tag();
    }

    @Test
    public void encodedFileStartsWithTagsAndPaddingThenTheAudio() throws Exception {
        // a stand-in encoder that hands the PCM on unchanged
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        File file = folder.newFile("new.mp3");
        Mp3FileWriter writer = new Mp3FileWriter(file);
        // Track 5 and disc 2 are passed as numbers and read back as the strings "5" and "2"; the
        // check below expects 512 bytes of padding after the frames.
        writer.writeNewId3TagsWithNumber(44100, 2, 16, 256000, "Title", "Artist", "Album", "Band", 5, 2, null);
        byte[] pcm = FlacMetadataEditorTest.tone(1000);
        writer.writeSamples16(pcm, 0, pcm.length);
        writer.flush();
        writer.close();

        Mp3FileWriter reader = new Mp3FileWriter(file);
        assertTrue(reader.readId3Tags());
        assertEquals("5", reader.getId3Tag().getTrack());
        assertEquals("2", reader.getId3Tag().getPartOfSet());
        assertEquals(512, reader.getId3Tag().getPaddingSize());
        reader.markAudioRange();
        // The buffer is 100 bytes larger than the PCM, so a count of exactly pcm.length shows that
        // only the samples follow the tag.
        byte[] read = new byte[pcm.length + 100];
        assertEquals(pcm.length, reader.readPcm(read));
        assertArrayEquals(pcm, Arrays.copyOf(read, pcm.length));
        reader.close();
    }

    @Test
    public void tagIsEditedInPlaceBeforeTheAudio() throws Exception {
        Id3Tag tag = new Id3Tag();
        tag.updateAll("Title", "Artist", "Album", "Band", null, null, "2001", "Pop", "2", 1, "note", null);
        // 512 bytes of padding leave room for the longer values written below.
        tag.setPaddingSize(512);
        File file = mp3(tag.toBytes(), new byte[0]);
        long length = file.length();

        Mp3FileWriter writer = new Mp3FileWriter(file);
        assertTrue(writer.readId3Tags());
        HashMap<String, String> tags = new HashMap<>();
        // Non-ASCII text checks that the title survives the tag's text encoding.
        tags.put("track_title", "Grüße");
        tags.put("album_artist", "Other Band");
        tags.put("disc_number", "2/2");
        // 1 means written in place: the file length and the audio at the file's end stay the same.
        assertEquals(1, writer.writeId3Tags(tags, null));
        writer.close();

        Id3Tag read = reread(file);
        assertEquals("Grüße", read.getTitle());
        assertEquals("Other Band", read.getBand());
        assertEquals("2/2", read.getPartOfSet());
        assertEquals("Album", read.getAlbum());
        assertEquals(length, file.length());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertArrayEquals(audio, Arrays.copyOfRange(bytes, bytes.length - audio.length, bytes.length));
    }

    @Test
    public void tagWithoutRoomIsNotWritten() throws Exception {
        // No padding is set, so the tag has no spare room for a longer album.
        Id3Tag tag = new Id3Tag();
        tag.setTitle("T");
        File file = mp3(tag.toBytes(), new byte[0]);
        byte[] before = Files.readAllBytes(file.toPath());
        Mp3FileWriter writer = new Mp3FileWriter(file);
        assertTrue(writer.readId3Tags());
        HashMap<String, String> tags = new HashMap<>();
        tags.put("album", "A much longer album name than there is room for");
        // 0 means not written, and the file bytes must be unchanged.
        assertEquals(0, writer.writeId3Tags(tags, null));
        writer.close();
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void v1TagAtTheEndIsReadAndLeftOutOfTheAudio() throws Exception {
        // An ID3v1.1 tail of 128 bytes: TAG, a 30-byte title at 3, the album at 63, the track
        // number at 126 after a zero byte, and a genre index at 127.
        byte[] v1 = new byte[128];
        System.arraycopy("TAG".getBytes("US-ASCII"), 0, v1, 0, 3);
        System.arraycopy("Old Title".getBytes("US-ASCII"), 0, v1, 3, 9);
        System.arraycopy("Old Album".getBytes("US-ASCII"), 0, v1, 63, 9);
        v1[126] = 7;
        v1[127] = 17;
        File file = mp3(new byte[0], v1);
        Mp3FileWriter reader = new Mp3FileWriter(file);
        assertTrue(reader.readId3Tags());
        reader.getId3Tag().copyFromV1Tag();
        assertEquals("Old Album", reader.getId3Tag().getAlbum());
        assertEquals("7", reader.getId3Tag().getTrack());
        // The genre index is kept as the number in parentheses.
        assertEquals("(17)", reader.getId3Tag().getGenre());
        reader.markAudioRange();
        byte[] read = new byte[4096];
        // Only the 3000 audio bytes are read and the 128-byte tail is left out, so the next read
        // returns 0.
        assertEquals(audio.length, reader.readPcm(read));
        assertEquals(0, reader.readPcm(read));
        reader.close();
    }

    @Test
    public void pictureRoundTrips() throws Exception {
        File picture = folder.newFile("cover.jpg");
        // Seven bytes framed by the JPEG start and end markers, which setPictureFromFile must
        // accept.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        Files.write(picture.toPath(), jpeg);
        Id3Tag tag = new Id3Tag();
        tag.setTitle("With Art");
        assertTrue(tag.setPictureFromFile(picture.getPath()));
        Id3Tag read = new Id3Tag();
        read.parseTag(tag.toBytes());
        assertArrayEquals(jpeg, read.getPicture());
        assertEquals("With Art", read.getTitle());
    }
}
