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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class WavFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static int chunk(byte[] wav, String id) {
        for (int pos = 12; pos + 8 <= wav.length; ) {
            int length = ByteBuffer.wrap(wav, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (new String(wav, pos, 4).equals(id)) {
                return pos;
            }
            pos += 8 + length + (length & 1);
        }
        return -1;
    }

    private File write(byte[] pcm) throws Exception {
        File file = folder.newFile();
        WavFile wavFile = new WavFile();
        WavFile.WavOutputStream out = wavFile.new WavOutputStream(file, 4096);
        out.writeHeadersWithTags(44100, 2, 16, pcm.length / 4, "Title", "Artist", "Album", "Band", "",
                "Rock", "2019", "1", "4", 0, null);
        out.writeRawSamples(pcm, 0, pcm.length);
        out.flush();
        out.close();
        return file;
    }

    @Test
    public void writtenFileHasValidHeaderAndTheSamples() throws Exception {
        byte[] pcm = FlacMetadataEditorTest.tone(1000);
        byte[] wav = Files.readAllBytes(write(pcm).toPath());
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(wav.length - 8, b.getInt(4));
        assertEquals("WAVE", new String(wav, 8, 4));
        int fmt = chunk(wav, "fmt ");
        assertEquals(16, b.getInt(fmt + 4));
        assertEquals(1, b.getShort(fmt + 8));
        assertEquals(2, b.getShort(fmt + 10));
        assertEquals(44100, b.getInt(fmt + 12));
        assertEquals(44100 * 4, b.getInt(fmt + 16));
        assertEquals(4, b.getShort(fmt + 20));
        assertEquals(16, b.getShort(fmt + 22));
        int data = chunk(wav, "data");
        assertEquals(pcm.length, b.getInt(data + 4));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, data + 8, data + 8 + pcm.length));
        assertTrue(chunk(wav, "LIST") > 0 && chunk(wav, "id3 ") > data);
    }

    @Test
    public void tagsReadBackAndEditInPlace() throws Exception {
        byte[] pcm = FlacMetadataEditorTest.tone(500);
        File file = write(pcm);
        int dataBefore = chunk(Files.readAllBytes(file.toPath()), "data");

        WavFile wavFile = new WavFile();
        wavFile.setInputFile(file);
        assertTrue(wavFile.input.readMetadata(false));
        assertEquals("Album", wavFile.input.getMetadata().getAlbum());
        assertEquals("Band", wavFile.input.getMetadata().getBand());
        HashMap<String, String> tags = new HashMap<>();
        tags.put("track_title", "Renamed");
        assertEquals(1, wavFile.input.updateMetadata(tags, null));
        wavFile.closeStreams();

        WavFile reread = new WavFile();
        reread.setInputFile(file);
        assertTrue(reread.input.readMetadata(false));
        reread.closeStreams();
        byte[] wav = Files.readAllBytes(file.toPath());
        assertEquals(wav.length - 8, ByteBuffer.wrap(wav, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        int list = chunk(wav, "LIST");
        assertTrue(new String(wav, list, 200, "ISO-8859-1").contains("INAM\u0008\u0000\u0000\u0000Renamed"));
        int data = chunk(wav, "data");
        assertEquals(dataBefore, data);
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, data + 8, data + 8 + pcm.length));
    }

    @Test
    public void tagsThatDoNotFitAreWrittenToACopyWithItsRiffSize() throws Exception {
        byte[] pcm = FlacMetadataEditorTest.tone(500);
        WavFile wavFile = new WavFile();
        wavFile.setInputFile(write(pcm));
        assertTrue(wavFile.input.readMetadata(false));
        char[] title = new char[600];
        Arrays.fill(title, 'T');
        HashMap<String, String> tags = new HashMap<>();
        tags.put("track_title", new String(title));
        assertEquals(0, wavFile.input.updateMetadata(tags, null));
        File copy = folder.newFile();
        wavFile.setOutputFile(copy);
        assertTrue(wavFile.writeFromRandomAccess());
        wavFile.closeStreams();

        byte[] wav = Files.readAllBytes(copy.toPath());
        assertEquals(wav.length - 8, ByteBuffer.wrap(wav, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        int data = chunk(wav, "data");
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, data + 8, data + 8 + pcm.length));
    }

    @Test
    public void tagsEditedInPlaceKeepThePadByteOfAnOddDataChunk() throws Exception {
        File file = write(FlacMetadataEditorTest.tone(500));
        byte[] wav = Files.readAllBytes(file.toPath());
        int data = chunk(wav, "data");
        // the last sample byte becomes the pad byte of a 1999 byte data chunk
        ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).putInt(data + 4, 1999);
        Files.write(file.toPath(), wav);
        WavFile wavFile = new WavFile();
        wavFile.setInputFile(file);
        assertTrue(wavFile.input.readMetadata(false));
        HashMap<String, String> tags = new HashMap<>();
        tags.put("track_title", "Renamed");
        assertEquals(1, wavFile.input.updateMetadata(tags, null));
        wavFile.closeStreams();
        assertEquals(data + 8 + 2000, chunk(Files.readAllBytes(file.toPath()), "id3 "));
    }

    @Test
    public void sixteenBitSamplesAreExpandedToTwentyFour() throws Exception {
        File file = folder.newFile();
        WavFile.WavOutputStream out = new WavFile().new WavOutputStream(file, 4096);
        out.writeHeadersWithTags(44100, 2, 24, 1024, "Title", "Artist", "Album", "Band", "", "Rock", "2019", "1", "4", 0, null);
        byte[] pcm = FlacMetadataEditorTest.tone(1024);
        out.writeExpandedSamples(pcm, 0, pcm.length);
        out.flush();
        out.close();
        byte[] wav = Files.readAllBytes(file.toPath());
        int data = chunk(wav, "data") + 8;
        assertArrayEquals(new byte[]{0, pcm[4094], pcm[4095]}, Arrays.copyOfRange(wav, data + 6141, data + 6144));
    }

    @Test
    public void notRiffIsRefused() throws Exception {
        File file = folder.newFile("x.wav");
        Files.write(file.toPath(), new byte[64]);
        WavFile wavFile = new WavFile();
        wavFile.setInputFile(file);
        assertEquals(false, wavFile.input.readMetadata(false));
        wavFile.closeStreams();
    }
}
