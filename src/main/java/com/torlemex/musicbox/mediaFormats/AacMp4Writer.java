/*
 * Produces AAC audio in an MP4/M4A container, and edits the metadata of existing M4A files in
 * place, working through the inherited RandomAccessFile pointer. To encode, call writeHeader or
 * writeHeaderWithMetadata (ftyp box, AAC encoder, reserved gap), then writePcm16 or writeSamples32
 * repeatedly, then flush; frames are appended after the gap, and flush fills the gap with moov,
 * metadata and a free box. To edit, readMetadata parses the box tree into the flat boxes list,
 * where children point to parents by list index. editMetadata then records changes and their byte
 * cost in sizeDelta, and rewriteUdta writes them over the old bytes.
 */
package com.torlemex.musicbox.mediaFormats;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Every box writer below writes at the current file pointer of this RandomAccessFile, so the order
 * of calls is the order of bytes in the file.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AacMp4Writer extends RandomAccessFile {

    /**
     * Internal codes for BoxInfo.type, set by BoxInfo.parse and setType. Only their distinctness
     * matters; -1 marks an unrecognised box, and TYPE_UNKNOWN is the type of the root entry at
     * index 0.
     */
    private static final int CO64_TYPE = 19;
    private static final int MDAT_TYPE = 20;
    private static final int GNRE_TYPE = 21;
    private static final int GEN_TYPE = 22;
    private static final String EMPTY_STRING = "";
    /**
     * 4-byte size plus 4-byte type, the minimum header of every box written here.
     */
    final int boxHeaderSize = 8;
    /**
     * Plain header plus 4 bytes of version/flags, used for meta boxes.
     */
    final int fullBoxHeaderSize = 12;
    /**
     * The inner 'data' box as written before a value: size, 'data', then two 4-byte fields, 16
     * bytes in all.
     */
    final int dataBoxHeaderLength = 16;
    /**
     * Length of the free box rewriteUdta writes when asked for full padding.
     */
    private static final int PADDING_SIZE = 256 * 1024;
    private static final int NOT_FOUND = -1;
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_FTYP = 1;
    private static final int TYPE_FREE = 2;
    private static final int TYPE_MOOV = 3;
    private static final int TYPE_UDTA = 4;
    private static final int TYPE_META = 5;
    private static final int TYPE_ILST = 6;
    private static final int TYPE_NAM = 7;
    private static final int TYPE_ART = 8;
    private static final int TYPE_ALB = 9;
    private static final int TYPE_AART = 10;
    private static final int TYPE_TRKN = 11;
    private static final int TYPE_DISK = 12;
    private static final int TYPE_COVR = 13;
    private static final int TYPE_TRAK = 14;
    private static final int TYPE_MDIA = 15;
    private static final int TYPE_MINF = 16;
    private static final int TYPE_STBL = 17;
    private static final int STCO_TYPE = 18;
    private final int dataBoxSize = dataBoxHeaderLength + 8;
    final int esdsBoxSize = 24;
    final int mp4aBoxSize = 22;
    final int dinfBoxSize = 36 - 18;
    final int drefBoxSize = 24;
    final int mp4aEntrySize = 36 + 2;
    final int stscBoxSize = 16 + 12;
    final int smhdBoxSize = 16 + 20;
    final int urlBoxSize = 12 + 4;
    final int hdlrBoxSize = 32;
    final int sttsEntrySize = 32 + 2;
    final int tkhdBoxSize = 92;
    final int mvhdBoxSize = 100 + 8;
    final int ftypBoxSize = 32;
    /**
     * Counts input samples over all channels; the writers divide by channelCount to get the
     * duration in frames per channel.
     */
    private int bitsPerSample = 0;
    private int sampleRate = 0;
    private int sampleCount = 0;
    private int channelCount = 0;
    private int bitRate = 0;
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    private MediaCodec codec = null;
    /**
     * Bytes still free in the codec input buffer currently held; the buffer is kept across
     * feedEncoder calls until full.
     */
    private int inputBufferRemaining = 0;
    /**
     * Index of the held codec input buffer, or -1 when none is held.
     */
    private int inputBufferIndex = -1;
    /**
     * Set by drainEncoder once the encoder reports end of stream; flush waits on it.
     */
    private boolean outputDone = false;
    /**
     * File offset just after the ftyp box, where finalizeMp4 writes the moov box.
     */
    private long mdatStart = 0;
    /**
     * File offset of the first encoded byte; the 8-byte mdat header sits just before it.
     */
    private long mdatDataStart = 0;
    /**
     * Byte size of each encoded AAC frame in order, which becomes the stsz table and drives the
     * stco offsets.
     */
    private ArrayList<Integer> sampleSizes = null;
    /**
     * Codec-specific configuration from the encoder's config output, written into the esds box.
     */
    private int codecConfigLength = 0;
    private byte[] codecConfig = null;
    private String title = null;
    private int trackNumber = 0;
    private int trackTotal = 0;
    private String artist = null;
    private int compilationFlag = 0;
    private String album = null;
    private String albumArtist = null;
    private String composer = null;
    private String date = null;
    private String genre = null;
    private int genreId = 0;
    private int discNumber = 0;
    private int discTotal = 0;
    private byte[] coverArt = null;
    /**
     * Flat box list shared by reading, editing and rewriting; a BoxInfo's parentId indexes into
     * it.
     */
    ArrayList<BoxInfo> boxes = new ArrayList<>();
    /**
     * Bytes the moov box grows by after an edit (negative when it shrinks); set by editMetadata
     * and read by rewriteUdta.
     */
    private int sizeDelta = 0;
    /**
     * Bytes left for readPayload and readPayloadFrom to return.
     */
    long bytesRemaining = 0;

    public AacMp4Writer(File file) throws FileNotFoundException {
        // Mode "rw" opens for reading and writing and creates the file if needed, without
        // truncating existing contents.
        super(file, "rw");
    }

    // True if the box at boxId is ancestorId itself or lies below it
    private boolean isAncestor(int boxId, int ancestorId) {
        // Climbs parentId links; the root's parentId of -1 ends the walk. With root 0, moov 1 and
        // udta 2 (parent 1), isAncestor(2, 1) reaches 1 and is true; isAncestor(2, 3) goes 2, 1,
        // 0, -1 and is false.
        while ((boxId > -1) && (boxId != ancestorId)) {
            boxId = boxes.get(boxId).parentId;
        }

        return boxId == ancestorId;
    }

    /**
     * dinf is 36 bytes: an 8-byte header around a 28-byte dref, which holds version/flags, an
     * entry count of 1 and one 12-byte 'url ' entry.
     */
    private void writeDataInfoBox() throws IOException {
        writeInt32(36);
        writeType('d', 'i', 'n', 'f');
        writeInt32(28);
        writeType('d', 'r', 'e', 'f');
        writeInt32(0);
        writeInt32(1);
        writeInt32(12);
        writeType('u', 'r', 'l', ' ');
        writeInt32(1);
    }

    private void writeEsdsBox() throws IOException {
        // Total size 38 + codecConfigLength, matching the bytes written below. Needs codecConfig,
        // so it may run only after the encoder has emitted its config output.
        writeInt32(mp4aEntrySize + codecConfigLength);
        writeType('e', 's', 'd', 's');
        writeInt32(0);
        writeUInt8(3);
        writeUInt8(0x80);
        // Nested descriptor lengths are single bytes that writeUInt8 cuts to 8 bits; with a 2-byte
        // config they are 25 here and 17 below.
        writeUInt8(23 + codecConfigLength);
        writeUInt32(0);
        writeUInt8(0);
        writeUInt8(4);
        writeUInt8(15 + codecConfigLength);
        writeUInt8(64);
        writeUInt8(21);
        writeUInt32(3);
        writeUInt8(0);
        writeInt32(360000);
        writeInt32(256000);
        writeUInt8(5);
        writeUInt8(codecConfigLength);
        write(codecConfig, 0, codecConfigLength);
        writeUInt8(6);
        writeUInt8(1);
        writeUInt8(2);
    }

    /**
     * Only the 8-byte header is written; the body is whatever already lies in the file, so callers
     * must seek past it or overwrite it.
     */
    private void writeFreeBox(int size) throws IOException {
        writeInt32(size);
        writeType('f', 'r', 'e', 'e');
    }

    private void writeFtypBox() throws IOException {
        // 32 bytes: header, major brand, minor version and four 4-byte compatible-brand slots.
        writeInt32(ftypBoxSize);
        writeType('f', 't', 'y', 'p');
        writeType('M', '4', 'A', ' ');
        writeInt32(0);
        writeType('M', '4', 'A', ' ');
        writeType('m', 'p', '4', '2');
        writeType('i', 's', 'o', 'm');
        writeInt32(0);
    }

    /**
     * Box size is 8 + 16 + value bytes; "Rock" gives a 28-byte box with a 20-byte inner data box.
     * editMetadata computes sizeDelta with the same getBytes call, so the written length matches
     * the planned one.
     */
    private void writeNamedDataBox(byte[] boxTypeBytes, String newValue) throws IOException {
        byte[] valueBytes = newValue.getBytes();
        int boxLen = 8 + dataBoxHeaderLength + valueBytes.length;
        writeInt32(boxLen);
        write(boxTypeBytes);
        writeInt32(boxLen - 8);
        writeType('d', 'a', 't', 'a');
        writeInt32(1);
        writeInt32(0);
        write(valueBytes);
    }

    /**
     * Header and data fields take 24 bytes, the three 2-byte numbers 6 more, and the rest up to
     * boxLen is zeros: for boxLen 32 that is 2 padding bytes. An existing box keeps its original
     * length this way.
     */
    private void writeTrackInfoBox(byte[] boxTypeBytes, int boxLen, int value, int total) throws IOException {
        writeInt32(boxLen);
        write(boxTypeBytes);
        writeInt32(boxLen - 8);
        writeType('d', 'a', 't', 'a');
        writeInt32(0);
        writeInt32(0);
        writeUInt32(0);
        writeUInt32(value);
        writeUInt32(total);
        int paddingLength = boxLen - (8 + boxHeaderSize + 8 + 6);
        for (int i = 0; i < paddingLength; i++) {
            writeByte(0);
        }
    }

    // Two bytes, big-endian
    private void writeUInt32(int value) throws IOException {
        // Bits above the low 16 are dropped: 70000 (0x11170) is written as 0x11 0x70.
        write(new byte[]{(byte) (value >> 8), (byte) value});
    }

    private void writeInt32(int value) throws IOException {
        // Big-endian, most significant byte first, as MP4 sizes and fields require.
        write(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    private void writeUInt8(int value) throws IOException {
        write(new byte[]{(byte) (value & 0xff)});
    }

    /**
     * Each char is cast to a byte, so (char) 0xA9 yields the single byte 0xA9 used by the
     * text-item box types.
     */
    private void writeType(char a, char b, char c, char d) throws IOException {
        write(new byte[]{(byte) a, (byte) b, (byte) c, (byte) d});
    }

    private boolean typeEquals(byte[] bytes, char a, char b, char c, char d) {
        if ((bytes == null) || (bytes.length != 4)) {
            Log.w(EMPTY_STRING, "BoxInfo.typeEquals: Bad type");
            return false;
        }

        return bytes[0] == (byte) a && bytes[1] == (byte) b && bytes[2] == (byte) c && bytes[3] == (byte) d;
    }

    private void writeMdatHeader(int length) throws IOException {
        // A 32-bit size, so the media data written this way must stay below 2^31 bytes.
        writeInt32(length);
        writeType('m', 'd', 'a', 't');
    }

    private void writeMdhdBox() throws IOException {
        // 32 bytes: header, version/flags, two times, timescale, duration, packed language and 2
        // zero bytes. Timescale is the sample rate and duration is frames per channel: 10 s of
        // 44100 Hz stereo gives sampleCount 882000 and duration 441000.
        int mediaTime = mediaTime();
        writeInt32(32);
        writeType('m', 'd', 'h', 'd');
        writeInt32(0);
        writeInt32(mediaTime);
        writeInt32(mediaTime);
        writeInt32(sampleRate);
        writeInt32(sampleCount / channelCount);
        writeLanguage('u', 'n', 'd');
        writeUInt32(0);
    }

    private void writeMetaHdlrBox() throws IOException {
        // 34 bytes: 32 of header and fields plus two trailing zero bytes; editMetadata and
        // rewriteUdta count it as hdlrBoxSize + 2.
        writeInt32(hdlrBoxSize + 2);
        writeType('h', 'd', 'l', 'r');
        writeInt32(0);
        writeInt32(0);
        writeType('m', 'd', 'i', 'r');
        writeType('a', 'p', 'p', 'l');
        writeInt32(0);
        writeInt32(0);
        writeUInt32(0);        // two null bytes
    }

    private void finalizeMp4() throws IOException {
        // Every box size is computed before anything is written, because each box starts with its
        // size; the write order below must produce exactly these byte counts.
        Log.i(EMPTY_STRING, "input sample_count " + sampleCount);

        // Full chunks of samplesPerChunk plus one last chunk for the remainder
        int actualSampleCount = sampleSizes.size();
        // Picks 33, 32 or 31 frames per chunk so that a remainder is left for the extra last chunk
        // described by stsc and stco. 66 frames: 66 % 33 is 0, so 32 is used, giving 2 full chunks
        // and a last chunk of 2. 100 frames: 33 per chunk, 3 full chunks, last chunk 1. A count
        // that all three divide, or zero frames, leaves an empty last chunk.
        int samplesPerChunk = 33;
        int chunkCount = actualSampleCount / samplesPerChunk;
        if (samplesPerChunk * chunkCount == actualSampleCount) {
            samplesPerChunk = 32;
            chunkCount = actualSampleCount / samplesPerChunk;
            if (samplesPerChunk * chunkCount == actualSampleCount) {
                samplesPerChunk = 31;
                chunkCount = actualSampleCount / samplesPerChunk;
            }
        }
        Log.i(
                EMPTY_STRING
                , "sample_count " + actualSampleCount
                        + " as samples_per_chunk " + samplesPerChunk
                        + " chunk_count " + chunkCount);

        // moov->trak
        //      ->mdia
        //              ->minf
        //                      ->stbl
        //                              ->stsz
        //                              ->stco
        int stszBoxSize = 20 + (actualSampleCount * 4);
        // stsz is 20 bytes plus 4 per frame; stco is 16 bytes plus 4 for each of chunkCount + 1
        // chunks.
        int stcoBoxSize = 16 + ((chunkCount + 1) * 4);

        // esds box plus the mp4a sample entry fields
        int mp4aEntrySize = this.mp4aEntrySize + codecConfigLength + 36;
        // The local mp4aEntrySize is the whole sample entry: 36 bytes of mp4a fields plus the 38 +
        // codecConfigLength esds box. stsd adds header, version/flags and entry count (16).
        int stsdBoxSize = mp4aEntrySize + 16;
        // stbl header, stts (24) and stsc (40) boxes
        int stblBoxSize = stsdBoxSize + boxHeaderSize + 24 + 40 + stcoBoxSize + stszBoxSize;
        // minf header, smhd and dinf boxes
        int minfBoxSize = stblBoxSize + boxHeaderSize + 16 + 36;
        // mdia header, mdhd and hdlr boxes
        int mdiaBoxSize = minfBoxSize + boxHeaderSize + 32 + hdlrBoxSize + 2;
        // Each container is its children plus an 8-byte header: stbl holds stsd, stts (24), stsc
        // (40), stco and stsz; minf adds smhd (16) and dinf (36); mdia adds mdhd (32) and hdlr
        // (34); trak adds tkhd (92).
        int trakBoxSize = mdiaBoxSize + boxHeaderSize + tkhdBoxSize;

        // moov->udta->meta  (hdlrBoxSize; ilstBoxSize)
        //       ->ilst
        int titleBoxSize = 0;
        // Each text item costs 24 bytes plus its UTF-8 length ("Hey" gives 27); gnre is 26, trkn
        // 32, disk 30 and covr 24 plus the image. ilstBoxSize starts at the 8-byte ilst header.
        int albumArtistBoxSize = 0;
        int artistBoxSize = 0;
        int albumBoxSize = 0;
        int ilstBoxSize = boxHeaderSize;
        int dateBoxSize = 0;
        int genreBoxSize = 0;
        int genreIdBoxSize = 0;
        int trknBoxSize = 0;
        int disknBoxSize = 0;
        int composerBoxSize = 0;
        int covrBoxSize = 0;

        if ((artist != null) && (!artist.isEmpty())) {
            artistBoxSize = dataBoxHeaderLength + boxHeaderSize + toUtf8Bytes(artist).length;
            ilstBoxSize += artistBoxSize;
        }

        if ((albumArtist != null) && (!albumArtist.isEmpty())) {
            albumArtistBoxSize = dataBoxHeaderLength + boxHeaderSize + toUtf8Bytes(albumArtist).length;
            ilstBoxSize += albumArtistBoxSize;
        }

        if ((composer != null) && (!composer.isEmpty())) {
            composerBoxSize = dataBoxHeaderLength + boxHeaderSize + toUtf8Bytes(composer).length;
            ilstBoxSize += composerBoxSize;
        }

        if ((album != null) && (!album.isEmpty())) {
            albumBoxSize = dataBoxHeaderLength + boxHeaderSize + toUtf8Bytes(album).length;
            ilstBoxSize += albumBoxSize;
        }

        if ((title != null) && (!title.isEmpty())) {
            titleBoxSize = dataBoxHeaderLength + boxHeaderSize + toUtf8Bytes(title).length;
            ilstBoxSize += titleBoxSize;
        }

        if ((date != null) && (!date.isEmpty())) {
            dateBoxSize = dataBoxHeaderLength + boxHeaderSize + toUtf8Bytes(date).length;
            ilstBoxSize += dateBoxSize;
        }

        if ((genre != null) && (!genre.isEmpty())) {
            genreBoxSize = dataBoxHeaderLength + boxHeaderSize + toUtf8Bytes(genre).length;
            ilstBoxSize += genreBoxSize;
        }

        if (genreId > 0) {
            genreIdBoxSize = dataBoxHeaderLength + 8 + 2;
            ilstBoxSize += genreIdBoxSize;
        }

        if (trackNumber > 0) {
            trknBoxSize = dataBoxHeaderLength + 8 + 8;
            ilstBoxSize += trknBoxSize;
        }

        if (discNumber > 0) {
            disknBoxSize = dataBoxHeaderLength + 8 + 6;
            ilstBoxSize += disknBoxSize;
        }

        if (coverArt != null) {
            covrBoxSize = dataBoxHeaderLength + boxHeaderSize + coverArt.length;
            ilstBoxSize += covrBoxSize;
        }

        // udta header, meta header with version/flags, hdlr box and ilst
        int udtaBoxSize = (ilstBoxSize > boxHeaderSize)
                ? boxHeaderSize + fullBoxHeaderSize + hdlrBoxSize + 2 + ilstBoxSize : 0;

        // moov->mvhd
        //
        int moovBoxSize = trakBoxSize + boxHeaderSize + mvhdBoxSize + udtaBoxSize;
        // moov, the free header and the mdat header must fit before mdatDataStart. If not, the
        // encoded bytes are moved to start right after them, leaving a free box of only its 8-byte
        // header. This has to happen before stco is written, since stco reads mdatDataStart, and
        // the seek restores the position moveMediaData changed.
        if (mdatStart + moovBoxSize + 2 * boxHeaderSize > mdatDataStart) {
            moveMediaData(mdatStart + moovBoxSize + 2 * boxHeaderSize);
            seek(mdatStart);
        }
        writeInt32(moovBoxSize);
        writeType('m', 'o', 'o', 'v');
        writeMvhdBox();

        // moov->trak->mdia->mdhd ...
        //
        writeInt32(trakBoxSize);
        // From here each writer is called in containment order, so the sizes computed above line
        // up with the bytes that follow.
        writeType('t', 'r', 'a', 'k');
        writeTkhdBox();
        writeInt32(mdiaBoxSize);
        writeType('m', 'd', 'i', 'a');
        writeMdhdBox();
        writeSoundHdlrBox();
        writeInt32(minfBoxSize);
        writeType('m', 'i', 'n', 'f');
        writeSmhdBox();
        writeDataInfoBox();
        writeInt32(stblBoxSize);
        writeType('s', 't', 'b', 'l');
        writeInt32(stsdBoxSize);
        writeType('s', 't', 's', 'd');

        // stsd box
        //
        writeInt32(0);    // version & flags
        // One sample entry. The fields after 'mp4a' are reserved bytes, a data reference index of
        // 1, reserved words, channel count, sample size, two zero fields and the rate.
        writeInt32(1);    // one entry in stsd
        writeInt32(mp4aEntrySize);
        writeType('m', 'p', '4', 'a');
        writeInt32(0);
        writeUInt32(0);
        writeUInt32(1);

        writeInt32(0);
        writeInt32(0);
        writeUInt32(channelCount);
        writeUInt32(bitsPerSample);
        writeUInt32(0);
        writeUInt32(0);
        // Sample rate as 16.16 fixed point: 44100 becomes 0xAC440000.
        writeInt32(sampleRate << 16);

        // esds
        //
        writeEsdsBox();

        // stbl->stts
        //
        writeInt32(boxHeaderSize + 16);
        // One stts entry: every frame lasts 1024 ticks of the sample-rate timescale.
        writeType('s', 't', 't', 's');
        writeInt32(0);
        writeInt32(1);
        writeInt32(actualSampleCount);
        writeInt32(1024);

        // stbl->stsc
        writeInt32(boxHeaderSize + 32);
        // Two stsc entries: from chunk 1 on, samplesPerChunk frames each; from chunk chunkCount +
        // 1 on, the remainder.
        writeType('s', 't', 's', 'c');
        writeInt32(0);
        writeInt32(2);
        writeInt32(1);
        writeInt32(samplesPerChunk);
        writeInt32(1);
        writeInt32(chunkCount + 1);
        writeInt32(actualSampleCount - (samplesPerChunk * chunkCount));
        writeInt32(1);

        // stbl->stsz
        //
        writeInt32(stszBoxSize);
        // Sample size 0 means sizes vary, so all frame sizes follow from sampleSizes.
        writeType('s', 't', 's', 'z');
        writeInt32(0);
        writeInt32(0);
        writeInt32(actualSampleCount);
        for (Integer size : sampleSizes) {
            writeInt32(size);
        }

        // stbl->stco
        //
        writeInt32(stcoBoxSize);
        // The first offset is mdatDataStart, and another is written after every samplesPerChunk
        // frames, giving chunkCount + 1 entries in all. With 66 frames of 32 per chunk, entries
        // point at the data start, after frame 32 and after frame 64. Offsets are truncated to
        // int.
        writeType('s', 't', 'c', 'o');
        writeInt32(0);            // version & flags
        writeInt32(chunkCount + 1);
        int offset = (int) mdatDataStart;
        writeInt32(offset);
        int sampleIndex = 0;
        int offAccumulator = 0;
        for (Integer size : sampleSizes) {
            offAccumulator += size;
            sampleIndex++;
            if (sampleIndex == samplesPerChunk) {
                writeInt32(offset + offAccumulator);
                sampleIndex = 0;
            }
        }

        // moov->udta
        //
        if (ilstBoxSize > 8) {
            // Written only when at least one item exists, matching udtaBoxSize being 0 otherwise.
            // meta's size is udta's minus its own 8-byte header, followed by version/flags and the
            // hdlr box.
            writeInt32(udtaBoxSize);
            writeType('u', 'd', 't', 'a');
            writeInt32(udtaBoxSize - boxHeaderSize);
            // udta->meta
            writeType('m', 'e', 't', 'a');
            writeInt32(0);
            writeMetaHdlrBox();

            // udta->meta->ilst
            writeInt32(ilstBoxSize);
            writeType('i', 'l', 's', 't');

            // udta->meta->ilst->nam
            if (titleBoxSize > 0) {
                // Items use toUtf8Bytes again, so each body has exactly the length counted for its
                // size above.
                writeInt32(titleBoxSize);
                writeType((char) 0xA9, 'n', 'a', 'm');
                writeInt32(titleBoxSize - boxHeaderSize);
                writeType('d', 'a', 't', 'a');
                writeInt32(1);
                writeInt32(0);
                write(toUtf8Bytes(title));
            }

            // udta->meta->ilst->alb
            if (albumBoxSize > 0) {
                writeInt32(albumBoxSize);
                writeType((char) 0xA9, 'a', 'l', 'b');
                writeInt32(albumBoxSize - boxHeaderSize);
                writeType('d', 'a', 't', 'a');
                writeInt32(1);
                writeInt32(0);
                write(toUtf8Bytes(album));
            }

            // udta->meta->ilst->aART
            if (albumArtistBoxSize > 0) {
                writeInt32(albumArtistBoxSize);
                writeType('a', 'A', 'R', 'T');
                writeInt32(albumArtistBoxSize - boxHeaderSize);
                writeType('d', 'a', 't', 'a');
                writeInt32(1);
                writeInt32(0);
                write(toUtf8Bytes(albumArtist));
            }

            // udta->meta->ilst->ART
            if (artistBoxSize > 0) {
                writeInt32(artistBoxSize);
                writeType((char) 0xA9, 'A', 'R', 'T');
                writeInt32(artistBoxSize - boxHeaderSize);
                writeType('d', 'a', 't', 'a');
                writeInt32(1);
                writeInt32(0);
                write(toUtf8Bytes(artist));
            }

            // udta->meta->ilst->wrt
            if (composerBoxSize > 0) {
                writeInt32(composerBoxSize);
                writeType((char) 0xA9, 'w', 'r', 't');
                writeInt32(composerBoxSize - boxHeaderSize);
                writeType('d', 'a', 't', 'a');
                writeInt32(1);
                writeInt32(0);
                write(toUtf8Bytes(composer));
            }

            // udta->meta->ilst->day
            if (dateBoxSize > 0) {
                writeInt32(dateBoxSize);
                writeType((char) 0xA9, 'd', 'a', 'y');
                writeInt32(dateBoxSize - boxHeaderSize);
                writeType('d', 'a', 't', 'a');
                writeInt32(1);
                writeInt32(0);
                write(toUtf8Bytes(date));
            }

            // udta->meta->ilst->gen
            if (genreBoxSize > 0) {
                writeInt32(genreBoxSize);
                writeType((char) 0xA9, 'g', 'e', 'n');
                writeInt32(genreBoxSize - boxHeaderSize);
                writeType('d', 'a', 't', 'a');
                writeInt32(1);
                writeInt32(0);
                write(toUtf8Bytes(genre));
            }

            // udta->meta->ilst->gnre
            if (genreIdBoxSize > 0) {
                writeInt32(genreIdBoxSize);
                writeType('g', 'n', 'r', 'e');
                writeInt32(genreIdBoxSize - boxHeaderSize);
                writeType('d', 'a', 't', 'a');
                writeInt32(0);
                writeInt32(0);
                // genreId is the parsed genre number plus one, in a 2-byte field.
                writeUInt32(genreId);
            }

            // udta->meta->ilst->trkn (Track Number)
            if (trknBoxSize > 0) {
                writeInt32(trknBoxSize);
                writeType('t', 'r', 'k', 'n');
                writeInt32(trknBoxSize - boxHeaderSize);
                writeType('d', 'a', 't', 'a');
                writeInt32(0);
                writeInt32(0);
                writeUInt32(0);

                // Six bytes of numbers (number, total, zero) after a zero word make the 32-byte
                // trkn counted above.
                writeUInt32(trackNumber);
                writeUInt32(trackTotal);
                writeUInt32(0);
            }

            // udta->meta->ilst->disk (Disc Number)
            if (disknBoxSize > 0) {
                writeInt32(disknBoxSize);
                writeType('d', 'i', 's', 'k');
                writeInt32(disknBoxSize - boxHeaderSize);
                writeType('d', 'a', 't', 'a');
                writeInt32(0);
                writeInt32(0);
                writeUInt32(0);

                writeUInt32(discNumber);
                writeUInt32(discTotal);
            }

            // udta->meta->ilst->covr (cover art)
            if (covrBoxSize > 0) {
                writeInt32(covrBoxSize);
                writeType('c', 'o', 'v', 'r');
                writeInt32(covrBoxSize - boxHeaderSize);
                writeType('d', 'a', 't', 'a');
                writeInt32(13);
                writeInt32(0);
                write(coverArt);
            }
        }

        // free box after "moov"
        writeFreeBox((int) mdatDataStart - moovBoxSize - (int) mdatStart - boxHeaderSize);

        // mdat box header
        seek(mdatDataStart - boxHeaderSize);
        // The free box spans the gap from the end of moov to the mdat header, its own header
        // included: mdatStart 32, moov 5000 and data at 409600 give 404560. Then the mdat header
        // goes into the 8 bytes before the data, with size data length + 8.
        writeMdatHeader((int) (length() - mdatDataStart) + boxHeaderSize);
    }

    // Moves the encoded audio so that it starts at newStart
    private void moveMediaData(long newStart) throws IOException {
        // Copies from the end backwards in 64 KiB pieces so that, when moving to a later offset,
        // each source piece is read before the overlapping destination overwrites it. For 100000
        // bytes, the last 65536 bytes move first, then the first 34464.
        byte[] chunk = new byte[65536];
        long remaining = length() - mdatDataStart;
        while (remaining > 0) {
            int n = (int) Math.min(chunk.length, remaining);
            remaining -= n;
            seek(mdatDataStart + remaining);
            readExactlyBytes(chunk, 0, n);
            seek(newStart + remaining);
            write(chunk, 0, n);
        }
        mdatDataStart = newStart;
    }

    private void writeMvhdBox() throws IOException {
        int mediaTime = mediaTime();
        // 108 bytes. Timescale is the sample rate, so the duration here is in the same units as
        // mdhd.
        writeInt32(mvhdBoxSize);
        writeType('m', 'v', 'h', 'd');
        writeInt32(0);
        writeInt32(mediaTime);
        writeInt32(mediaTime);
        writeInt32(sampleRate);
        writeInt32(sampleCount / channelCount);
        writeInt32(65536);      // preferred PlaybackRate == 1<<16
        writeUInt32(256);       // preferedVolume == 1<<8
        writeUInt32(0);
        writeInt32(0);
        writeInt32(0);
        writeMatrix();
        writeInt32(0);
        writeInt32(0);
        writeInt32(0);
        writeInt32(0);
        writeInt32(0);
        writeInt32(0);
        writeInt32(2);          // nextTrackId
    }

    private void writeLanguage(char a, char b, char c) throws IOException {
        // Three letters, each minus 0x60, packed as 5-bit fields into 15 bits: "und" is (21 << 10)
        // | (14 << 5) | 4 = 0x55C4.
        writeUInt32(((a - 0x60) << 10) | ((b - 0x60) << 5) | (c - 0x60));
    }

    private void feedPcm(byte[] buffer) throws IOException {
        feedEncoder(buffer, 0, buffer.length);
    }

    private void feedEncoder(byte[] buffer, int off, int len) throws IOException {
        // Copies caller bytes into codec input buffers, keeping a partly filled buffer across
        // calls and queueing a buffer only when it is full (flush queues the last partial one).
        // When no input buffer frees up within 100 ms, pending output is drained so the codec can
        // release one, and the loop retries. Example: 10000 bytes into 8192-byte buffers fills and
        // queues one, puts 1808 into the next and leaves 6384 free for the next call.
        int bufferLen = len + off;

        while (off < bufferLen) {
            if (inputBufferIndex < 0) {
                inputBufferIndex = codec.dequeueInputBuffer(100000);
                if (inputBufferIndex >= 0) {
                    inputBuffers[inputBufferIndex].rewind();
                    inputBufferRemaining = inputBuffers[inputBufferIndex].remaining();
                } else {
                    drainEncoder(0);
                    continue;
                }
            }

            // The buffer was rewound when taken, so its position is the number of bytes already in
            // it; getPosition becomes the size to queue.
            int getPosition = inputBuffers[inputBufferIndex].position();

            if ((bufferLen - off) <= inputBufferRemaining) {
                inputBuffers[inputBufferIndex].put(buffer, off, bufferLen - off);
                getPosition += bufferLen - off;
                inputBufferRemaining -= bufferLen - off;
                off = bufferLen;
            } else {
                inputBuffers[inputBufferIndex].put(buffer, off, inputBufferRemaining);
                off += inputBufferRemaining;
                getPosition += inputBufferRemaining;
                inputBufferRemaining = 0;
            }
            if (inputBufferRemaining == 0) {
                codec.queueInputBuffer(inputBufferIndex, 0, getPosition, 0, 0);
                // A short wait for the next buffer; if it fails, inputBufferIndex stays negative
                // and the check at the top of the loop, or the next call, asks again.
                inputBufferIndex = codec.dequeueInputBuffer(1000);
                if (inputBufferIndex >= 0) {
                    inputBuffers[inputBufferIndex].rewind();
                    inputBufferRemaining = inputBuffers[inputBufferIndex].remaining();
                }
                drainEncoder(0);
            }
        }
    }

    private void writeSmhdBox() throws IOException {
        // 16 bytes: header, version/flags, a 2-byte balance and 2 reserved bytes.
        writeInt32(16);
        writeType('s', 'm', 'h', 'd');
        writeInt32(0);    // version & flags
        writeUInt32(0);
        writeUInt32(0);
    }

    private void writeTkhdBox() throws IOException {
        // 92 bytes. Duration is frames per channel, in the movie timescale that mvhd sets to the
        // sample rate.
        int mediaTime = mediaTime();
        writeInt32(tkhdBoxSize);
        writeType('t', 'k', 'h', 'd');
        writeInt32(1);    // version & flags
        writeInt32(mediaTime);
        writeInt32(mediaTime);
        writeInt32(1);    // track id
        writeInt32(0);
        writeInt32(sampleCount / channelCount);
        writeInt32(0);
        writeInt32(0);
        writeUInt32(0);
        writeUInt32(0);
        writeUInt32(256);
        writeUInt32(0);
        writeMatrix();
        writeInt32(0);
        writeInt32(0);
    }

    private void writeMatrix() throws IOException {
        // Unity transformation matrix: 1.0 as 16.16 fixed point in the two diagonal slots, and 1.0
        // as 2.30 (1 << 30) in the last.
        writeInt32(65536);
        writeInt32(0);
        writeInt32(0);
        writeInt32(0);
        writeInt32(65536);
        writeInt32(0);
        writeInt32(0);
        writeInt32(0);
        writeInt32(1 << 30);
    }

    private void writeSoundHdlrBox() throws IOException {
        // Same 34-byte layout as the meta hdlr, with handler type 'soun'.
        writeInt32(hdlrBoxSize + 2);
        writeType('h', 'd', 'l', 'r');
        writeInt32(0);
        writeInt32(0);
        writeType('s', 'o', 'u', 'n');
        writeInt32(0);
        writeInt32(0);
        writeInt32(0);
        writeUInt32(0);        // two null bytes
    }

    private void writeCovrBox(byte[] coverArtBytes) throws IOException {
        // 24 bytes plus the image: a 1000-byte JPEG gives a 1024-byte box.
        int boxLen = boxHeaderSize + dataBoxHeaderLength + coverArtBytes.length;
        writeInt32(boxLen);
        writeType('c', 'o', 'v', 'r');
        writeInt32(boxLen - boxHeaderSize);
        writeType('d', 'a', 't', 'a');
        writeInt32(13);    // JPEG
        writeInt32(0);
        write(coverArtBytes);
    }

    // Writes the MP4 'ftyp' box, starts the encoder and reserves room for the 'moov' box,
    // taking album title, album artist, disk number, genre and cover art from 'boxes'
    //
    // @param sampleRate       Sample rate of the input audio
    // @param channelCount     Count of input audio channels
    // @param bitsPerSample    Bits per input sample
    // @param bitRate          Required output bit rate
    // @param title            Track title if there is one
    // @param artist           Artist if it exists
    // @param genre            Genre used when 'boxes' has none
    // @param trackNumber      Track number, optionally as "number/total"
    // @param compilationFlag  1 for compilations; otherwise zero
    // @param boxes            Boxes read from the source file
    //
    public void writeHeader(int sampleRate, int channelCount, int bitsPerSample, int bitRate
            , String title, String artist, String genre, String trackNumber
            , int compilationFlag, ArrayList<BoxInfo> boxes) throws IOException {
        // The caller's list replaces this writer's list. Each lookup below with NOT_FOUND as
        // parent takes the first box of that type at any depth. Title and artist come from the
        // parameters; album, album artist, disc, genre and cover art come from the boxes.
        this.boxes = boxes;

        String useAlbumArtist;
        String useAlbumTitle;
        String useDiskNumber = null;
        String useGenre;

        // Look for the box that tells us the album title
        //
        BoxInfo albumTitleBox = findBox(TYPE_ALB, NOT_FOUND, 0);
        if (albumTitleBox != null) {
            useAlbumTitle = albumTitleBox.value;
        } else {
            Log.w(EMPTY_STRING, "writeHeader: Couldn't find albumTitle box");
            useAlbumTitle = null;
        }

        // Look for the box that tells us the album artist
        //
        BoxInfo albumArtistBox = findBox(TYPE_AART, NOT_FOUND, 0);
        if (albumArtistBox != null) {
            useAlbumArtist = albumArtistBox.value;
        } else {
            Log.w(EMPTY_STRING, "writeHeader: Couldn't find albumArtist box");
            useAlbumArtist = null;
        }

        // Look for the diskNumber box if there is one
        //
        BoxInfo disknumberBox = findBox(TYPE_DISK, NOT_FOUND, 0);
        if (disknumberBox != null) {
            // Rebuilt as "number/total" text so writeHeaderWithMetadata can parse it like any
            // other disc string; a total of 0 is left out, as in "2".
            useDiskNumber = Integer.toString(disknumberBox.diskNumber);
            if (disknumberBox.diskCount > 0) {
                useDiskNumber = useDiskNumber + '/' + Integer.toString(disknumberBox.diskCount);
            }
        } else {
            Log.d(EMPTY_STRING, "writeHeader: Couldn't find diskNumber box");
        }

        // Look for the genre box
        //
        BoxInfo genreBox = findBox(GEN_TYPE, NOT_FOUND, 0);
        if (genreBox != null) {
            useGenre = genreBox.value;
        } else {
            Log.w(EMPTY_STRING, "writeHeader: Couldn't find genre box");
            // The genre parameter is used only when the source has no text genre box.
            useGenre = genre;
        }

        // Look for the cover art box
        //
        BoxInfo coverArtBox = findBox(TYPE_COVR, NOT_FOUND, 0);
        if (coverArtBox != null) {
            coverArt = coverArtBox.data;
        } else {
            Log.d(EMPTY_STRING, "writeHeader: Couldn't find cover art box");
        }

        writeHeaderWithMetadata(sampleRate, channelCount, bitsPerSample, bitRate, title
                , artist, useAlbumTitle, useAlbumArtist, null, useGenre, null, useDiskNumber
                , trackNumber, compilationFlag
                , null);
    }

    public void writeHeaderWithMetadata(int sampleRate, int channelCount, int bitsPerSample, int bitRate, String title
            , String artist, String albumTitle, String albumArtist, String albumCompiler
            , String genre, String dateString, String diskNumber, String trackNumber
            , int compilationFlag, String coverArtFilePath) throws IOException {

        // Stores the tags for finalizeMp4, which writes them only when the encoding is flushed.
        this.title = title;
        this.artist = artist;
        this.album = albumTitle;
        this.albumArtist = albumArtist;
        this.composer = albumCompiler;
        this.date = dateString;
        this.compilationFlag = compilationFlag;

        // track number
        if ((trackNumber != null) && (trackNumber.length() > 0)) {
            // "3/12" gives track 3 of 12; "13/12" keeps 13 but drops the total to 0. Text that
            // fails to parse is ignored and the earlier values stay, so "x" or "/5" leaves the
            // track number at 0 and no trkn box is written.
            String trackNos[] = trackNumber.split("/");
            try {
                this.trackNumber = Integer.parseInt(trackNos[0]);
                if (trackNos.length > 1) {
                    this.trackTotal = Integer.parseInt(trackNos[1]);
                    if (this.trackNumber > this.trackTotal) {
                        this.trackTotal = 0;
                    }
                }
            } catch (Exception e) {
            }
        }

        // disc number
        if ((diskNumber != null) && (diskNumber.length() > 0)) {
            String diskNos[] = diskNumber.split("/");
            try {
                this.discNumber = Integer.parseInt(diskNos[0]);
                if (diskNos.length > 1) {
                    this.discTotal = Integer.parseInt(diskNos[1]);
                    if (this.discNumber > this.discTotal) {
                        this.discTotal = 0;
                    }
                }
            } catch (Exception e) {
            }
        }

        // genre
        if ((genre != null) && (genre.length() > 0)) {
            try {
                // it is a standard id3v1 number
                this.genreId = Integer.parseInt(genre) + 1;
            } catch (Exception e) {
                this.genre = genre;
            }
        }

        // read coverart from a file
        if (coverArtFilePath != null) {
            // A given path replaces any cover art that writeHeader has already taken from the
            // boxes.
            coverArt = MediaFileUtils.loadArtworkJpeg(coverArtFilePath);
        }

        writeFtypBox();
        configureEncoder(sampleRate, channelCount, bitRate, bitsPerSample);

        // mdatStart is right after the 32-byte ftyp. The 409600-byte free header is provisional:
        // finalizeMp4 overwrites this whole region, and encoded frames start at absolute offset
        // 409600.
        mdatStart = getFilePointer();
        writeFreeBox(409600);
        mdatDataStart = 409600;
        seek(mdatDataStart);
    }

    public void writePcm16(byte[] buffer, int offset, int length) throws IOException {
        // Ignored unless the encoder was set up for 16 bits. 4096 bytes of stereo add 2048
        // samples, 1024 frames per channel.
        if (bitsPerSample == 16) {
            feedEncoder(buffer, offset, length);
            sampleCount += (length / 2);
        }
    }

    public void writeSamples32(byte[] buffer, int offset, int length) throws IOException {
        // With a 24-bit setup the 4-byte samples go to the encoder unchanged.
        if (bitsPerSample == 24) {
            feedEncoder(buffer, offset, length);
        } else {
            // Keep the middle two bytes of every 4-byte sample
            byte newBuf[] = new byte[length / 2];
            // Otherwise bytes 1 and 2 of each 4-byte sample are kept, halving the data: 8 input
            // bytes become 4.
            int newBufOffset = 0;
            for (int bufOffset = 0; bufOffset < length; bufOffset += 4) {
                int srcOffset = offset + bufOffset;
                newBuf[newBufOffset++] = buffer[srcOffset + 1];
                newBuf[newBufOffset++] = buffer[srcOffset + 2];
            }
            feedPcm(newBuf);
        }
        // Counts 4-byte input samples whichever path ran.
        sampleCount += (length / 4);
    }

    // Rewrites the 'udta' part of the 'moov' box in place from the (edited) box list,
    // adjusting the container sizes by sizeDelta, then writes the following free box.
    //
    // Returns 0 on success and -1 on failure
    //
    public int rewriteUdta(boolean isFull, byte[] coverArtDiff) throws IOException {

        // Needs readMetadata and editMetadata first: moov must be in the list and sizeDelta must
        // match the edits. Boxes from moov's udta onward are rewritten from the list in list
        // order. Old containers grow by the whole delta; containers inserted by editMetadata take
        // what remains.
        BoxInfo boxInfo;
        boolean coverWritten = false;
        int freeBoxLen;

        int sizeDiff = sizeDelta;

        BoxInfo moovBox = findBox(TYPE_MOOV, NOT_FOUND, 0);
        int moovBoxId = boxes.indexOf(moovBox);
        seek(moovBox.offset);
        int moovLen = moovBox.size + sizeDiff;
        Log.d(EMPTY_STRING, "writeUdta: moov st " + getFilePointer() + ", len " + moovLen);
        writeInt32(moovLen);
        // trackNumber of the moov entry is borrowed to hold the new moov length for the end check
        // below.
        moovBox.trackNumber = moovLen;         // trackNumber holds the new length of the 'moov'

        boxInfo = findBox(TYPE_UDTA, TYPE_MOOV, 0);
        seek(boxInfo.offset);

        // Stops at the first box not under moov; boxInfo is then left on that box, which the
        // padding step below expects to be a free box.
        for (int boxId = boxes.indexOf(boxInfo); boxId < boxes.size(); boxId++) {
            boxInfo = boxes.get(boxId);

            if (!isAncestor(boxId, moovBoxId)) {
                break;
            }

            switch (boxInfo.type) {
                case TYPE_UDTA:
                case TYPE_ILST:
                    // A new udta or ilst gets the remaining delta as its size, and each inner new
                    // box is smaller by the header just written. With no udta, meta or ilst and a
                    // new 28-byte title, sizeDelta is 8 + 46 + 8 + 28 = 90: udta 90, meta 82, ilst
                    // 36, title 28.
                    if (boxInfo.isNew) {
                        writeInt32(sizeDiff);
                        sizeDiff -= boxHeaderSize;
                    } else {
                        Log.d(EMPTY_STRING, EMPTY_STRING + boxInfo.typeAsString() + EMPTY_STRING + getFilePointer()
                                + ", len " + (boxInfo.size + sizeDiff));
                        writeInt32(boxInfo.size + sizeDiff);
                    }
                    // header holds just the 4 type bytes; the size was written before it.
                    write(boxInfo.header);
                    break;

                case TYPE_META:
                    if (boxInfo.isNew) {
                        // new meta box: header, version/flags and its hdlr box
                        writeInt32(sizeDiff);
                        write(boxInfo.header);
                        writeInt32(0);
                        writeMetaHdlrBox();
                        // 46 is the new meta's own bytes before its children: 8 header, 4
                        // version/flags and the 34-byte hdlr.
                        sizeDiff -= 46;
                    } else {
                        Log.d(EMPTY_STRING, EMPTY_STRING + boxInfo.typeAsString() + EMPTY_STRING + getFilePointer()
                                + ", len " + (boxInfo.size + sizeDiff));
                        // An existing meta's own hdlr box is a separate list entry and is copied
                        // later by the default case.
                        writeInt32(boxInfo.size + sizeDiff);
                        write(boxInfo.header);
                        writeInt32(0);
                    }
                    break;

                case TYPE_NAM:
                case TYPE_ART:
                case TYPE_ALB:
                case TYPE_AART:
                case GEN_TYPE:
                    // Text items are always rewritten from the text, edited or not, so the size is
                    // recomputed and the data-box fields take the fixed values of
                    // writeNamedDataBox.
                    if (boxInfo.newValue != null) {
                        Log.d(EMPTY_STRING, EMPTY_STRING + boxInfo.typeAsString() + EMPTY_STRING + getFilePointer()
                                + ", old len " + boxInfo.size + ", new len "
                                + (boxInfo.newValue.getBytes().length + boxHeaderSize + dataBoxHeaderLength));
                        writeNamedDataBox(boxInfo.header, boxInfo.newValue);
                    } else {
                        writeNamedDataBox(boxInfo.header, boxInfo.value);
                    }
                    break;

                case TYPE_TRKN:
                case TYPE_DISK:
                    // trackNumber above -1 means editMetadata set numbers. A new box is 32 bytes,
                    // and an edited old one keeps its old length with zero padding. Untouched
                    // boxes are rewritten from the numbers parsed from the file, which
                    // readMetadata keeps in diskNumber and diskCount for trkn and disk alike.
                    if (boxInfo.trackNumber > -1) {
                        if (boxInfo.isNew) {
                            Log.d(EMPTY_STRING, EMPTY_STRING + boxInfo.typeAsString() + EMPTY_STRING + getFilePointer() + ", len 32");
                            writeTrackInfoBox(boxInfo.header, dataBoxHeaderLength + 8 + 8, boxInfo.trackNumber, boxInfo.trackCount);
                        } else {
                            Log.d(EMPTY_STRING, EMPTY_STRING + boxInfo.typeAsString() + EMPTY_STRING + getFilePointer() + ", len " + boxInfo.size);
                            writeTrackInfoBox(boxInfo.header, boxInfo.size, boxInfo.trackNumber, boxInfo.trackCount);
                        }
                    } else {
                        Log.d(EMPTY_STRING, EMPTY_STRING + boxInfo.typeAsString() + " not changed st " + getFilePointer() + ", len " + boxInfo.size);
                        writeTrackInfoBox(boxInfo.header, boxInfo.size, boxInfo.diskNumber, boxInfo.diskCount);
                    }
                    break;

                default:
                    if ((coverArtDiff != null) && (coverArtDiff.length != 0) && (boxInfo.type == TYPE_COVR)) {
                        // all old cover boxes are replaced by a single new one
                        if (!coverWritten) {
                            Log.d(EMPTY_STRING, "writeUdta: cover st " + getFilePointer() + ", len "
                                    + (coverArtDiff.length + boxHeaderSize + dataBoxHeaderLength));
                            writeCovrBox(coverArtDiff);
                            coverWritten = true;
                        }
                        break;
                    }
                    // Any other box is copied from its stored size, type and body, so its whole
                    // body must have been read into data.
                    if (boxInfo.data == null) {
                        Log.e(EMPTY_STRING, "writeUdta: Tried to write ilst box " + boxInfo.typeAsString() + " but no data bytes");
                        return -1;
                    }
                    Log.d(EMPTY_STRING, EMPTY_STRING + boxInfo.typeAsString() + EMPTY_STRING + getFilePointer() + ", len " + boxInfo.size);
                    if (boxInfo.data.length + boxHeaderSize != boxInfo.size) {
                        Log.e(EMPTY_STRING, EMPTY_STRING + boxInfo.data.length + ", len " + boxInfo.size);
                    }
                    writeInt32(boxInfo.size);
                    write(boxInfo.header);
                    write(boxInfo.data);

                    break;

            }
        }

        // The pointer must land exactly on the new moov end; a mismatch means the sizes in
        // sizeDelta and the bytes just written disagree, and the method returns before touching
        // the free box.
        if ((moovBox.offset + moovBox.trackNumber) != getFilePointer()) {
            Log.e(EMPTY_STRING, "writeUdta: Not at end of moov, FP " + getFilePointer() + ", expected " + (moovBox.offset + moovBox.trackNumber));
            return -1;
        }

        // Either write a full padding free box or shrink the free box that follows moov
        if (isFull) {
            // When not padding fully, the free box after moov shrinks by sizeDelta so that it
            // still ends on its old last byte and nothing after it moves: a 1000-byte free box and
            // a delta of 90 become 910 bytes.
            freeBoxLen = PADDING_SIZE;
        } else if ((boxInfo == null) || (boxInfo.type != TYPE_FREE)) {
            Log.e(EMPTY_STRING, "writeUdta: Expected free box after moov, box is " + ((boxInfo == null) ? "null" : boxInfo.typeAsString()));
            return -1;
        } else {
            freeBoxLen = boxInfo.size - sizeDelta;
            if ((getFilePointer() + freeBoxLen - 1) != boxInfo.end) {
                Log.e(EMPTY_STRING
                        , "writeUdta: Adjusted free box has bad endFP. FP " + getFilePointer()
                                + ", new len " + freeBoxLen + ", old end " + boxInfo.end);
                return -1;
            }
        }

        writeFreeBox(freeBoxLen);
        // Only the free box header was written, so the pointer skips its body to where the data
        // after the padding belongs.
        if (isFull) {
            // Now adjust the file pointer to where we'd expect it from rewriting the header boxes
            seek(getFilePointer() + freeBoxLen - 8);
        }

        return 0;
    }

    // Edits the metadata of an M4A file in place.
    //
    // The edit only fits if the free box after 'moov' has at least 'sizeDelta' bytes.
    //
    // Returns 1 on success, 0 if not enough room and -1 on failure.
    //
    public int editMetadata(HashMap<String, String> metadata, byte[] coverArtDiff) throws IOException {

        // Starts from zero and adds the byte cost of each missing container, each new or changed
        // item and the cover art, all checked against the free space below.
        sizeDelta = 0;

        BoxInfo moovBox = findBox(TYPE_MOOV, NOT_FOUND, 0);
        if (moovBox == null) {
            Log.e(EMPTY_STRING, "editMetadata: No moov box listed.");
            return -1;
        }
        boxes.indexOf(moovBox);

        BoxInfo udtaBox = findBox(TYPE_UDTA, TYPE_MOOV, 0);
        if (udtaBox == null) {
            // Add a new udta box to the end of the moov
            sizeDelta += headerLength(TYPE_UDTA);
            // A missing udta costs its 8-byte header and is placed after the existing moov
            // children, at moov's old end.
            udtaBox = insertBox(boxes.indexOf(moovBox));
            udtaBox.setType(TYPE_UDTA);
            udtaBox.offset = moovBox.end + 1;
        }

        BoxInfo metaBox = findBox(TYPE_META, TYPE_UDTA, 0);
        if (metaBox == null) {
            // add a box for the 'meta' box
            // add room for hdlr
            sizeDelta += headerLength(TYPE_META) + hdlrBoxSize + 2;
            // A new meta costs 12 bytes of header with version/flags plus the 34-byte hdlr that
            // rewriteUdta writes for it.
            metaBox = insertBox(boxes.indexOf(udtaBox));
            metaBox.setType(TYPE_META);
        }

        BoxInfo ilstBox = findBox(TYPE_ILST, TYPE_META, 0);
        if (ilstBox == null) {
            // Add an ilst box afterwards
            sizeDelta += headerLength(TYPE_ILST);
            ilstBox = insertBox(boxes.indexOf(metaBox));
            ilstBox.setType(TYPE_ILST);
        }

        // 'sizeDelta' is now how much bigger we need to make our metadata to accomodate
        // our new metadata. So let's go change it
        for (String key : metadata.keySet()) {

            // Recognised keys are track_title, artist, album, album_artist, track_number,
            // disc_number and genre (see boxTypeForKey).
            String newValue = metadata.get(key);

            BoxInfo box = findBox(boxTypeForKey(key), NOT_FOUND, 0);
            if (key.equals("track_number") || key.equals("disc_number")) {
                if (box == null) {
                    // room for a new box with a data header and 8 bytes of numbers
                    sizeDelta += dataBoxHeaderLength + 8 + 8;
                    // A new trkn or disk box costs 32 bytes: 16 of data header, 8 of box header, 8
                    // of numbers.
                    box = insertBox(boxes.indexOf(ilstBox));
                    box.setType(boxTypeForKey(key));
                }

                try {
                    // "5/12" gives 5 and 12, "5" gives 5 and 0, "/12" gives 0 and 12. On text such
                    // as "a/b", an existing box keeps trackNumber -1, so rewriteUdta writes its
                    // old numbers, while a new box gets 0.
                    String[] numvec = newValue.split("/");
                    if ((numvec.length >= 1) && (!numvec[0].isEmpty())) {
                        box.trackNumber = Integer.parseInt(numvec[0]);
                    } else {
                        box.trackNumber = 0;
                    }
                    if ((numvec.length >= 2) && (!numvec[1].isEmpty())) {
                        box.trackCount = Integer.parseInt(numvec[1]);
                    } else {
                        box.trackCount = 0;
                    }
                } catch (NumberFormatException e) {
                    Log.e(EMPTY_STRING, "editMetadata: NumberFormatException " + e.getMessage());
                    e.printStackTrace();
                    if (box.isNew && (box.trackNumber < 0)) {
                        box.trackNumber = 0;
                    }
                    if (box.trackCount < 0) {
                        box.trackCount = 0;
                    }
                }

            } else if (key.equals("genre")) {
                // The genre is written as a text box, so drop the numeric genre boxes
                while (box != null) {
                    // "genre" maps to the numeric gnre type, so each gnre box is removed and its
                    // size given back before the text box is set up.
                    sizeDelta -= box.size;
                    boxes.remove(box);
                    box = findBox(GNRE_TYPE, NOT_FOUND, 0);
                }
                BoxInfo genreBox = findBox(GEN_TYPE, NOT_FOUND, 0);
                int existingLen;
                if (genreBox == null) {
                    genreBox = insertBox(boxes.indexOf(ilstBox));
                    genreBox.setType(GEN_TYPE);
                    existingLen = 0;
                } else {
                    existingLen = genreBox.size;
                }
                // The cost is the new box size minus the old one: "Jazz" (4 + 8 + 16 = 28)
                // replacing a 29-byte box gives -1.
                sizeDelta += newValue.getBytes().length + boxHeaderSize + dataBoxHeaderLength - existingLen;
                genreBox.newValue = newValue;
            } else {
                int existingLen;
                if (box == null) {
                    box = insertBox(boxes.indexOf(ilstBox));
                    box.setType(boxTypeForKey(key));
                    existingLen = 0;
                } else {
                    existingLen = box.size;
                }
                sizeDelta += newValue.getBytes().length + boxHeaderSize + dataBoxHeaderLength - existingLen;
                box.newValue = newValue;
            }
        }

        if (coverArtDiff != null && coverArtDiff.length > 0) {
            // All covr boxes under ilst are summed, since rewriteUdta replaces them all with one
            // box; a new box is inserted only when there were none.
            int existingLen = 0;
            int boxId = 0;
            BoxInfo coverArtBox;
            while ((coverArtBox = findBox(TYPE_COVR, TYPE_ILST, boxId)) != null) {
                existingLen += coverArtBox.size;
                boxId = boxes.indexOf(coverArtBox) + 1;
            }
            sizeDelta += coverArtDiff.length + boxHeaderSize + dataBoxHeaderLength - existingLen;
            if (existingLen == 0) {
                insertBox(boxes.indexOf(ilstBox)).setType(TYPE_COVR);
            }
        }

        // The first free box at the top level; its body, without the 8-byte header, is the room
        // for growth. A negative delta always fits when such a box exists.
        BoxInfo freeBox = findBox(TYPE_FREE, TYPE_UNKNOWN, 0);
        int freeLen = (freeBox == null) ? 0 : (freeBox.size - 8);

        Log.d(EMPTY_STRING, "editMetadata: sizeDiff " + sizeDelta + ", free " + freeLen);

        if ((freeLen == 0) || (sizeDelta > freeLen)) {
            Log.d(EMPTY_STRING, "editMetadata: Not enough space to edit the file");
            return 0;
        }

        int res = rewriteUdta(false, coverArtDiff);
        // rewriteUdta returns 0 or -1, so success is mapped to 1 to differ from the "no room"
        // result.
        return (res == -1) ? -1 : 1;

    }

    private int boxTypeForKey(String key) {
        if (key.equals("track_title")) return TYPE_NAM;
        if (key.equals("artist")) return TYPE_ART;
        if (key.equals("album")) return TYPE_ALB;
        if (key.equals("album_artist")) return TYPE_AART;
        if (key.equals("track_number")) return TYPE_TRKN;
        if (key.equals("disc_number")) return TYPE_DISK;
        if (key.equals("genre")) return GNRE_TYPE;
        // Any other key yields NOT_FOUND.
        return NOT_FOUND;
    }

    private BoxInfo insertBox(int afterThis) {
        // The new box becomes a child of afterThis and is placed at the first later entry outside
        // afterThis's subtree, that is, after its existing descendants.
        int insertAt = afterThis + 1;

        // find the first box that is not a
        // descendant of our current box
        for (int i = insertAt; i < boxes.size(); ++i) {
            if (!isAncestor(i, afterThis)) {
                insertAt = i;
                break;
            }
        }

        BoxInfo box = new BoxInfo();
        box.parentId = afterThis;
        box.isNew = true;
        boxes.add(insertAt, box);

        return box;
    }

    // Rewrites the chunk offsets so that the first chunk starts right after
    // a header of headerLen bytes and the mdat box header
    //
    public int fixChunkOffsets(long headerLen) throws IOException {

        // Reads the chunk offsets from the stco or co64 body kept by readMetadata and writes them
        // back over the table in the file, shifted so that the first chunk starts at headerLen +
        // 8, right after the mdat header. Example: a first offset of 409600 and headerLen 5000
        // give a shift of -404592, so 412000 becomes 7408. Returns 0 on success, -1 on failure.
        boolean isCo64Box = false;
        byte tBuf[] = new byte[4];

        BoxInfo stcoBox = findBox(STCO_TYPE, TYPE_STBL, 0);
        if (stcoBox == null) {
            stcoBox = findBox(CO64_TYPE, TYPE_STBL, 0);
            isCo64Box = true;
        }
        if (stcoBox == null) {
            Log.e(EMPTY_STRING, "fixStco: stco/co64 box is null");
            return -1;
        }
        seek(stcoBox.offset);

        // After size, type, version/flags and count the pointer is on the first table entry, where
        // the rewritten offsets go.
        readInt();  // box size
        readExactlyBytes(tBuf);
        if ((!isCo64Box && !typeEquals(tBuf, 's', 't', 'c', 'o'))
                || (isCo64Box && !typeEquals(tBuf, 'c', 'o', '6', '4'))) {
            Log.e(EMPTY_STRING, "fixStco: not found stco/co64 at expected point");
            return -1;
        }
        readInt();  // version & flags
        int entryCount = readInt();

        int tempCount = isCo64Box ? 8 : 4;

        // The stored body starts with version/flags and the count, hence the entries are read from
        // index 8 on.
        byte dataBytes[] = stcoBox.data;
        if ((dataBytes == null) || (dataBytes.length == 0)) {
            Log.e(EMPTY_STRING, "fixStco: dataBytes is " + (dataBytes == null ? "null" : "empty"));
            return -1;
        }
        // The entries must fit in the stored body; the product is computed as a long so a huge
        // count cannot overflow.
        if ((entryCount < 0) || (8L + (long) entryCount * tempCount > dataBytes.length)) {
            Log.e(EMPTY_STRING, "fixStco: entry count " + entryCount + " exceeds box data of " + dataBytes.length);
            return -1;
        }
        long chunkOffsetsDiff = 0;
        int bufCount = 8;

        for (int i = 0; i < entryCount; i++) {
            long item = isCo64Box

                    // Get value from long buffer
                    ? ((long) (dataBytes[bufCount] & 0xFF) << 56)
                    | ((long) (dataBytes[bufCount + 1] & 0xFF) << 48)
                    | ((long) (dataBytes[bufCount + 2] & 0xFF) << 40)
                    | ((long) (dataBytes[bufCount + 3] & 0xFF) << 32)
                    | ((long) (dataBytes[bufCount + 4] & 0xFF) << 24)
                    | ((long) (dataBytes[bufCount + 5] & 0xFF) << 16)
                    | ((long) (dataBytes[bufCount + 6] & 0xFF) << 8)
                    | (long) (dataBytes[bufCount + 7] & 0xFF)

                    // Get value from buffer
                    : ((dataBytes[bufCount] & 0xFF) << 24)
                    | ((dataBytes[bufCount + 1] & 0xFF) << 16)
                    | ((dataBytes[bufCount + 2] & 0xFF) << 8)
                    | (dataBytes[bufCount + 3] & 0xFF);

            bufCount += tempCount;

            if (i == 0) {
                chunkOffsetsDiff = headerLen + 8 - item;
            }
            item += chunkOffsetsDiff;

            if (isCo64Box) {
                writeLong(item);
            } else {
                writeInt((int) item);
            }
        }

        // A correct rewrite ends exactly at the box end, since offset + size is one past the last
        // byte.
        if (stcoBox.offset + stcoBox.size != getFilePointer()) {
            Log.e(EMPTY_STRING, "fixStco: fp " + getFilePointer() + ", expected " + (stcoBox.offset + stcoBox.size));
            return -1;
        } else {
            return 0;
        }

    }

    public void flush() throws IOException {

        // The partial input buffer is queued, then an empty end-of-stream buffer, and output is
        // drained until the encoder reports end of stream. The codec is released even if this
        // throws, and the moov box is written last.
        try {
            if (inputBufferIndex >= 0) {
                int position = inputBuffers[inputBufferIndex].position();
                codec.queueInputBuffer(inputBufferIndex, 0, position, 0, 0);
            }

            drainEncoder(0);

            // If no input buffer becomes free within a second, end of stream is not queued and
            // finalizing goes on with the frames drained so far.
            inputBufferIndex = codec.dequeueInputBuffer(1000000);
            if (inputBufferIndex >= 0) {
                codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                while (!outputDone) {
                    drainEncoder(1000000);
                }
            }
        } finally {
            codec.release();
        }

        // Encoded frames were appended at the pointer, which now sits at the end of the data;
        // finalizeMp4 writes from mdatStart.
        seek(mdatStart);
        finalizeMp4();
    }

    public void configureEncoder(int sampleRate, int channelCount, int bitRate, int bitsPerSample) throws IOException {

        // AAC-LC at the requested bit rate. This must run before any PCM is written, and it resets
        // the held input buffer, the frame list and the sample count.
        codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();

        inputBufferIndex = -1;
        sampleSizes = new ArrayList<>(1000);

        this.bitsPerSample = bitsPerSample;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitRate = bitRate;
        sampleCount = 0;
    }

    public void readMetadata() throws IOException {

        // Parses boxes from the current file pointer into boxes: the moov/udta/meta/ilst and
        // moov/trak/mdia/minf/stbl chains are entered and become parents. Boxes inside moov after
        // udta, and stco/co64 tables, are read in full. After udta, other boxes are listed from
        // their headers and skipped. Reading stops at mdat, at end of file or after 500 boxes.
        int parIndex = 0;
        int parType = 0;
        int noLoops = 0;
        boolean foundUdta = false;
        BoxInfo moovBox = null;
        byte tbytes[] = new byte[4];

        boxes.clear();
        // Entry 0 is a root placeholder of TYPE_UNKNOWN; findParentIndex and buildBoxPath stop
        // climbing there.
        BoxInfo rootBox = new BoxInfo();
        rootBox.type = TYPE_UNKNOWN;
        rootBox.header = new byte[]{};
        boxes.add(rootBox);

        // The cap bounds the work on files whose sizes never lead to mdat or to the end of the
        // file.
        while (noLoops < 500) {
            noLoops++;
            if (getFilePointer() >= length()) {
                // We have reached the end of the file
                Log.d(EMPTY_STRING, "readMetadata: hit end of file");
                break;
            }

            // Read the box size and type
            int lenbis = readInt();
            readExactlyBytes(tbytes);

            long largeSize;
            int useSize;
            // A size of 1 means a 64-bit size follows, making the header 16 bytes; skipping uses
            // largeSize while box.size keeps 1.
            if (lenbis == 1) {
                largeSize = readLong();
                useSize = 8;
            } else {
                largeSize = lenbis;
                useSize = 0;
            }

            BoxInfo box = new BoxInfo();
            long headerSize = useSize + boxHeaderSize;
            box.parse(lenbis, tbytes, getFilePointer() - headerSize);
            if (lenbis == 1) {
                box.largeSize = largeSize;
            }

            // Is this box a child of the current parent?
            int newParIndex = findParentIndex(parIndex);
            // When the pointer has passed the current parent's end, this box belongs to an
            // ancestor, so the parent and its type are updated first.
            if (newParIndex != parIndex) {
                parType = boxes.get(newParIndex).type;
                parIndex = newParIndex;
            }

            Log.d(EMPTY_STRING, "readMetadata: " + buildBoxPath(parIndex) + box.typeAsString()
                    + EMPTY_STRING + box.offset + ", len: " + largeSize + ((box.size == 1) ? " (1)" : EMPTY_STRING)
                    + ", end: " + box.end);

            int type = box.type;

            if ((type == TYPE_MOOV)

                    // udta box child of moov
                    || ((parType == TYPE_MOOV) && (type == TYPE_UDTA))

                    // meta box child of udta
                    || ((parType == TYPE_UDTA) && (type == TYPE_META))

                    // ilst box child of meta
                    || ((parType == TYPE_META) && (type == TYPE_ILST))

                    // track box child of moov
                    || ((parType == TYPE_MOOV) && (type == TYPE_TRAK))

                    // media box child of track
                    || ((parType == TYPE_TRAK) && (type == TYPE_MDIA))

                    // media info box child of media
                    || ((parType == TYPE_MDIA) && (type == TYPE_MINF))

                    // sample table box child of media info
                    || ((parType == TYPE_MINF) && (type == TYPE_STBL))
                    ) {
                // A container becomes the new parent without seeking, so its children are parsed
                // next.
                box.parentId = parIndex;
                boxes.add(box);
                parIndex = boxes.size() - 1;
                parType = type;

                if (parType == TYPE_MOOV) {
                    moovBox = box;
                }
                if (parType == TYPE_UDTA) {
                    foundUdta = true;
                }

                // meta carries 4 bytes of version/flags before its first child; skipping them puts
                // the next read on that child's header.
                if (isContainerType(parType)) {
                    // skip the four bytes of version/flags following the header
                    readExactlyBytes(tbytes);
                }

            } else if ((foundUdta && (moovBox != null) && (getFilePointer() < moovBox.end))
                    || ((parType == TYPE_STBL) && (type == STCO_TYPE))
                    || (type == CO64_TYPE)) {
                // keep the contents of boxes inside moov after udta and of the chunk offset boxes
                if (type == TYPE_NAM || type == TYPE_ART || type == TYPE_ALB || type == TYPE_AART || type == GEN_TYPE) {
                    // The 16-byte inner data header goes into data and the rest is decoded as
                    // UTF-8 into value: a 28-byte box leaves 4 value bytes.
                    byte[] dataHeader = new byte[16];
                    readExactlyBytes(dataHeader);
                    box.data = dataHeader;
                    lenbis -= boxHeaderSize;
                    // The length check runs before the allocation, so a corrupt size throws
                    // instead of allocating a huge or negative array.
                    checkPayloadLength(lenbis - 16);
                    byte[] valueBytes = new byte[lenbis - 16];
                    readExactlyBytes(valueBytes);
                    box.value = new String(valueBytes, "UTF-8");
                } else if (type == TYPE_TRKN || type == TYPE_DISK) {
                    byte[] dataHeader = new byte[16];
                    readExactlyBytes(dataHeader);
                    box.data = dataHeader;
                    lenbis -= boxHeaderSize;
                    int numberLen = lenbis - 16;
                    checkPayloadLength(numberLen);
                    byte[] numberBytes = new byte[numberLen];
                    readExactlyBytes(numberBytes);
                    // Bytes 2-3 are the number and 4-5 the total, big-endian: 00 00 00 03 00 0C
                    // reads as 3 of 12.
                    if (numberLen >= 6) {
                        box.diskNumber = ((numberBytes[2] & 0xFF) << 8) | (numberBytes[3] & 0xFF);
                        box.diskCount = ((numberBytes[4] & 0xFF) << 8) | (numberBytes[5] & 0xFF);
                    }
                } else {
                    lenbis -= boxHeaderSize;
                    checkPayloadLength(lenbis);
                    // The whole body is kept so that rewriteUdta can copy the box as it was and
                    // fixChunkOffsets can read the table.
                    byte[] dataBytes = new byte[lenbis];
                    readExactlyBytes(dataBytes);
                    box.data = dataBytes;
                }
                box.parentId = parIndex;
                boxes.add(box);

            } else if (foundUdta) {
                // After udta, top-level boxes such as the free box after moov are listed with
                // header data only, so that editMetadata and measureUdtaGap can find them.
                box.parentId = parIndex;
                boxes.add(box);

                // Finish at the mdat box
                if (box.type == MDAT_TYPE) {
                    return;
                }

                // Now look for the next box
                seek(getFilePointer() - headerSize + largeSize);
            } else {
                // skip this box, we aren't interested
                seek(getFilePointer() - headerSize + largeSize);
            }
        }
    }

    private void drainEncoder(long timeoutUs) throws IOException {

        // Takes every output buffer that is ready, waiting up to timeoutUs for the first and not
        // at all after that. Config output is stored for esds, each other non-empty buffer is
        // appended at the file pointer as one AAC frame with its size recorded, and end of stream
        // sets outputDone.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int bufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);

        while (bufferIndex >= 0) {
            byte buffer[] = new byte[bufferInfo.size];
            outputBuffers[bufferIndex].get(buffer);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                setCodecConfig(buffer);
            } else if (bufferInfo.size > 0) {
                write(buffer); //  writes to the file
                sampleSizes.add(bufferInfo.size);
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputDone = true;
            }
            // get advanced the position, so the buffer is rewound before the codec hands it out
            // again.
            outputBuffers[bufferIndex].rewind();
            codec.releaseOutputBuffer(bufferIndex, false);

            bufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        }

        if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no more output available yet
        } else if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // The old array is out of date once the codec reports new output buffers.
            outputBuffers = codec.getOutputBuffers();
        } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(EMPTY_STRING, "new output format " + codec.getOutputFormat().toString());
        }
    }

    private void setCodecConfig(byte[] buffer) {

        codecConfigLength = buffer.length;
        // A copy, because the source array is built fresh for each output buffer.
        codecConfig = buffer.clone();
    }

    private void readExactlyBytes(byte[] buffer, int offset, int length) throws IOException {
        int read;
        for (int done = 0; done < length; done += read) {
            // read may return fewer bytes than asked, so the loop continues until the range is
            // full or the file ends.
            read = read(buffer, offset + done, length - done);
            if (read == -1) {
                Log.e(EMPTY_STRING, "readBytes: unexpected EOF");
                throw new EOFException();
            }
        }
    }

    private void readExactlyBytes(byte[] buffer) throws IOException {
        readExactlyBytes(buffer, 0, buffer.length);
    }

    private void checkPayloadLength(int payloadLength) throws IOException {
        // Rejects negative lengths and lengths past the end of the file before an array of that
        // size is allocated.
        if ((payloadLength < 0) || (payloadLength > length() - getFilePointer())) {
            Log.e(EMPTY_STRING, "readMetadata: bad box length " + payloadLength);
            throw new IOException("Bad box length " + payloadLength);
        }
    }

    private int headerLength(int type) {
        // 12 bytes for types with version/flags after the header, 8 for the rest; editMetadata
        // uses it for the cost of new containers.
        if (isContainerType(type)) {
            return fullBoxHeaderSize;
        }
        return boxHeaderSize;
    }

    // Boxes that carry four bytes of version/flags after their header
    private boolean isContainerType(int type) {
        return type == TYPE_META || type == STCO_TYPE;
    }

    // Seconds since 1904-01-01, the MP4 epoch
    private int mediaTime() {
        // The count is above Integer.MAX_VALUE, so the int is negative, but writeInt32 writes its
        // low 32 bits, which equal the unsigned count while it stays below 2^32.
        return (int) (System.currentTimeMillis() / 1000L + 2082844800L);
    }

    private int findParentIndex(int parIndex) throws IOException {
        // Climbs while the pointer is past the parent's inclusive end: for moov at 32 with size
        // 5000 (end 5031), a pointer at 5032 moves the parent up to the root.
        BoxInfo parent = boxes.get(parIndex);
        long fp = getFilePointer();

        while ((parent.type != TYPE_UNKNOWN) && (fp > parent.end)) {
            parIndex = parent.parentId;
            parent = boxes.get(parIndex);
        }

        return parIndex;
    }

    private BoxInfo findBox(int targetType, int targetParentType, int startIndex) {
        // Linear search from startIndex, returning the first match in list order, which follows
        // file order. NOT_FOUND as parent type accepts any parent; otherwise the direct parent's
        // type must match.
        for (int parId = startIndex; parId < boxes.size(); parId++) {
            BoxInfo box = boxes.get(parId);

            if (box.type == targetType) {
                if (targetParentType == NOT_FOUND) {
                    return box;
                } else {
                    BoxInfo parent = boxes.get(box.parentId);
                    if (parent != null && parent.type == targetParentType) {
                        return box;
                    }
                }
            }
        }

        return null;
    }

    private byte[] toUtf8Bytes(String s) {
        try {
            // Sizes must count UTF-8 bytes, not chars: "Café" is 5 bytes.
            return s.getBytes("UTF-8");
        } catch (Exception ignored) {
            return s.getBytes();
        }
    }

    private String buildBoxPath(int parId) {

        // Used only in log lines, for example "moov->udta->meta->".
        String path = EMPTY_STRING;

        if (parId == 0) {
            return (EMPTY_STRING);
        }

        ArrayList<String> pathBits = new ArrayList<>();
        BoxInfo box = boxes.get(parId);
        while (box.type != TYPE_UNKNOWN) {
            pathBits.add(box.typeAsString());
            box = boxes.get(box.parentId);
        }

        for (int i = pathBits.size() - 1; i >= 0; i--) {
            path = path + pathBits.get(i) + "->";
        }

        return path;
    }

    public ArrayList<BoxInfo> getBoxes() {
        // Returns the live list, so changes by the caller affect later rewrites.
        return boxes;
    }

    public void setBoxes(ArrayList<BoxInfo> boxes) {
        this.boxes = boxes;
    }

    public int getSizeDelta() {
        return sizeDelta;
    }

    public void setSizeDelta(int sizeDelta) {
        this.sizeDelta = sizeDelta;
    }

    // Returns the gap between the end of the moov (or its following free box) and the mdat box,
    // and sets bytesRemaining to the rest of the file from that point
    //
    public long measureUdtaGap() throws IOException {

        // Seeks past the free box after moov (or past moov when there is none) and returns the
        // distance from there to mdat: a free box ending at 8191 with mdat at 8192 gives 0. Needs
        // readMetadata to have listed moov and mdat.
        BoxInfo moovBox = findBox(TYPE_MOOV, NOT_FOUND, 0);
        BoxInfo freeBox = findBox(TYPE_FREE, TYPE_UNKNOWN, 0);
        if (freeBox == null) {
            seek(moovBox.end + 1);
        } else {
            seek(freeBox.end + 1);
        }

        long udtaDiff = findBox(MDAT_TYPE, TYPE_UNKNOWN, 0).offset - getFilePointer();
        // Everything from the new position to the end of the file is left for readPayload to
        // return.
        bytesRemaining = length() - getFilePointer();

        return udtaDiff;
    }

    // Reads up to buffer.length of the bytes still remaining
    //
    public int readPayload(byte[] buffer) throws IOException {
        // Returns the next piece from the current pointer, at most buffer.length bytes, and 0 once
        // bytesRemaining is used up.
        if (bytesRemaining == 0) {
            return 0;
        }
        int bytesIn = (bytesRemaining > buffer.length) ? buffer.length : (int) bytesRemaining;
        read(buffer, 0, bytesIn);
        bytesRemaining -= bytesIn;

        return bytesIn;
    }

    // Reads the file up to the start of the udta box; 'force' restarts from the beginning
    //
    // Returns the number of bytes read
    //
    public int readPayloadFrom(byte[] buffer, boolean force) throws IOException {
        // force seeks to the start and limits reading to the offset of moov's udta, so repeated
        // calls return the file bytes before udta in pieces.
        if (force) {
            seek(0);
            bytesRemaining = findBox(TYPE_UDTA, TYPE_MOOV, 0).offset;
            Log.d(EMPTY_STRING, "readUntilUdta: init bytesRemaining " + bytesRemaining);
        }

        if (bytesRemaining == 0) {
            return 0;
        }
        int bytesIn = (bytesRemaining > buffer.length) ? buffer.length : (int) bytesRemaining;
        read(buffer, 0, bytesIn);
        bytesRemaining -= bytesIn;

        return bytesIn;
    }

    /**
     * One box of the parsed or edited tree: offset is the file position of its size field, and end
     * is its last byte, inclusive. value and newValue hold old and edited text. trackNumber and
     * trackCount are numbers set by editMetadata, -1 while unset. diskNumber and diskCount hold
     * the numbers read from a trkn or disk box, and isNew marks boxes that editMetadata inserted.
     */
    private class BoxInfo {

        int size = 0;
        long largeSize = 0;
        int type = -1;
        String value = null;
        byte[] data = null;
        int diskNumber = 0;
        int diskCount = 0;
        int trackNumber = -1;
        int trackCount = -1;
        byte[] header;
        long offset;
        long end;
        boolean isNew = false;
        int parentId = -1;
        String newValue;

        public void parse(int len, byte[] bytes, long offset) {

            size = len;
            this.offset = offset;
            // end is inclusive: offset 32 and length 100 give 131.
            end = offset + len - 1;
            header = Arrays.copyOf(bytes, 4);

            if (typeEquals(bytes, 'f', 't', 'y', 'p')) {
                type = TYPE_FTYP;
            } else if (typeEquals(bytes, 'f', 'r', 'e', 'e')) {
                type = TYPE_FREE;
            } else if (typeEquals(bytes, 's', 'k', 'i', 'p')) {
                type = TYPE_FREE;
            } else if (typeEquals(bytes, 'm', 'o', 'o', 'v')) {
                type = TYPE_MOOV;
            } else if (typeEquals(bytes, 'u', 'd', 't', 'a')) {
                type = TYPE_UDTA;
            } else if (typeEquals(bytes, 'm', 'e', 't', 'a')) {
                type = TYPE_META;
            } else if (typeEquals(bytes, 'i', 'l', 's', 't')) {
                type = TYPE_ILST;
            } else if (typeEquals(bytes, '\u00a9', 'n', 'a', 'm')) {
                type = TYPE_NAM;
            } else if (typeEquals(bytes, '\u00a9', 'A', 'R', 'T')) {
                type = TYPE_ART;
            } else if (typeEquals(bytes, '\u00a9', 'a', 'l', 'b')) {
                type = TYPE_ALB;
            } else if (typeEquals(bytes, 'a', 'A', 'R', 'T')) {
                type = TYPE_AART;
            } else if (typeEquals(bytes, 't', 'r', 'k', 'n')) {
                type = TYPE_TRKN;
            } else if (typeEquals(bytes, 'd', 'i', 's', 'k')) {
                type = TYPE_DISK;
            } else if (typeEquals(bytes, 'c', 'o', 'v', 'r')) {
                type = TYPE_COVR;
            } else if (typeEquals(bytes, 't', 'r', 'a', 'k')) {
                type = TYPE_TRAK;
            } else if (typeEquals(bytes, 'm', 'd', 'i', 'a')) {
                type = TYPE_MDIA;
            } else if (typeEquals(bytes, 'm', 'i', 'n', 'f')) {
                type = TYPE_MINF;
            } else if (typeEquals(bytes, 's', 't', 'b', 'l')) {
                type = TYPE_STBL;
            } else if (typeEquals(bytes, 's', 't', 'c', 'o')) {
                type = STCO_TYPE;
            } else if (typeEquals(bytes, 'c', 'o', '6', '4')) {
                type = CO64_TYPE;
            } else if (typeEquals(bytes, 'm', 'd', 'a', 't')) {
                type = MDAT_TYPE;
            } else if (typeEquals(bytes, 'g', 'n', 'r', 'e')) {
                type = GNRE_TYPE;
            } else if (typeEquals(bytes, '\u00a9', 'g', 'e', 'n')) {
                type = GEN_TYPE;
            } else {
                // Anything else is -1, so the type is unknown but its header bytes are still kept
                // for copying.
                type = -1;
            }
        }

        public void setType(int newType) {
            // New boxes have no header bytes from the file, so the type bytes are set here for
            // each type that editMetadata inserts; other types leave header unchanged.
            type = newType;

            switch (newType) {
                case TYPE_META:
                    header = new byte[]{'m', 'e', 't', 'a'};
                    break;
                case TYPE_ILST:
                    header = new byte[]{'i', 'l', 's', 't'};
                    break;
                case TYPE_UDTA:
                    header = new byte[]{'u', 'd', 't', 'a'};
                    break;
                case TYPE_NAM:
                    header = new byte[]{(byte) 0xa9, 'n', 'a', 'm'};
                    break;
                case TYPE_ART:
                    header = new byte[]{(byte) 0xa9, 'A', 'R', 'T'};
                    break;
                case TYPE_ALB:
                    header = new byte[]{(byte) 0xa9, 'a', 'l', 'b'};
                    break;
                case TYPE_AART:
                    header = new byte[]{'a', 'A', 'R', 'T'};
                    break;
                case TYPE_TRKN:
                    header = new byte[]{'t', 'r', 'k', 'n'};
                    break;
                case TYPE_DISK:
                    header = new byte[]{'d', 'i', 's', 'k'};
                    break;
                case GEN_TYPE:
                    header = new byte[]{(byte) 0xa9, 'g', 'e', 'n'};
                    break;
                case TYPE_COVR:
                    header = new byte[]{'c', 'o', 'v', 'r'};
                    break;
                default:
                    Log.e(EMPTY_STRING, "setType: typeCode " + newType + " not dealt with.");
                    break;
            }
        }

        public String typeAsString() {
            if ((header == null) || (header.length != 4)) {
                Log.w(EMPTY_STRING, "BoxInfo.typeAsString: Bad type");
                return EMPTY_STRING;
            }

            // Each byte becomes a char directly; used only for logging.
            return EMPTY_STRING + (char) header[0]
                    + (char) header[1]
                    + (char) header[2]
                    + (char) header[3]
            ;
        }

    }

}
