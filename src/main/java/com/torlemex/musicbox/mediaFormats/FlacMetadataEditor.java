/*
 * Reads, edits and writes FLAC metadata, and encodes PCM into FLAC audio frames. FlacRandomAccess
 * loads every non-padding block into memory. It rewrites the edited blocks in place when they fit
 * before the audio; otherwise writeFromRaf copies them and the audio to a separate output file.
 * FlacInputStream hands metadata to a caller in buffer-sized pieces with result flags.
 * FlacEncoderOutputStream writes a header, packs samples into fixed 4096-sample frames, and
 * patches STREAMINFO when flushed. The expected call orders are setRandomAccessFile,
 * markAudioRange, writeTags and then writeFromRaf; for encoding, writeStreamHeader (or raw writes
 * plus startEncoder), then writeEncodedSamples, flush and close.
 */
package com.torlemex.musicbox.mediaFormats;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * FLAC files: metadata blocks, Vorbis comments and pictures edited in place or copied
 * (FlacRandomAccess), read block by block (FlacInputStream), and PCM encoded to FLAC frames
 * (FlacEncoderOutputStream). The streams of one editor share the Vorbis vendor string.
 */
public class FlacMetadataEditor {
    private static final String TAG = "FlacMetadataEditor";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * These are the 7-bit block type numbers stored in the low bits of the first byte of each
     * metadata block header.
     */
    public static final int BLOCK_STREAMINFO = 0;
    public static final int BLOCK_PADDING = 1;
    public static final int BLOCK_VORBIS_COMMENT = 4;
    public static final int BLOCK_PICTURE = 6;

    /** Flags in the second value that the readers return. */
    public static final int RESULT_DONE = 0x01;
    public static final int RESULT_COMMENTS = 0x02;
    public static final int RESULT_PICTURE = 0x04;
    public static final int RESULT_EOF = 0x08;
    public static final int RESULT_FOUND = 0x10;
    /**
     * Sits at bit 16, well above the other flags, so it can be ORed with any of them without
     * clashing.
     */
    public static final int RESULT_LAST_BLOCK = 0x10000;

    /**
     * Every newly written metadata section ends with this much padding, so a later writeTags can
     * grow the blocks and still end before audioOffset.
     */
    private static final int PADDING_SIZE = 512;
    /**
     * Samples per channel in a full frame; encodeFrame signals it with block size code 12, and
     * updateStreamInfo records it as both the minimum and maximum block size.
     */
    private static final int BLOCK_SIZE = 4096;

    /**
     * decodeComments replaces this with the vendor string of each comment block it parses, and
     * encodeComments writes it back out, so comments read from one file keep that file's vendor in
     * blocks this editor writes later.
     */
    private String vendor = "FlacMetadataEditor";

    /**
     * Stays null until setRandomAccessFile is called, and close sets it back to null.
     */
    public FlacRandomAccess randomAccessFile = null;
    private FileOutputStream output = null;

    /**
     * Holds one block body without its 4-byte header; writeTags replaces data when it re-encodes
     * the comments.
     */
    private static class MetadataBlock {
        int type;
        byte[] data;

        MetadataBlock(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * The first byte carries the last-block flag in bit 7 and the type in bits 0 to 6, followed by
     * a 24-bit big-endian length. ByteArrayOutputStream.write(int) keeps only the low 8 bits, so
     * the shifts need no masks. Example: type 4, last, length 300 gives 0x84 0x00 0x01 0x2C.
     */
    private static void writeBlockHeader(ByteArrayOutputStream out, int type, boolean last, int length) {
        out.write((last ? 0x80 : 0) | type);
        out.write(length >> 16);
        out.write(length >> 8);
        out.write(length);
    }

    /**
     * Vorbis comment lengths and counts are little-endian; each write keeps only the low byte of
     * the shifted value.
     */
    private static void putLittleEndian(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >>> 24);
    }

    /**
     * The fields of a PICTURE block body are big-endian.
     */
    private static void putBigEndian(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    /**
     * Combines four bytes, lowest first. A set top bit yields a negative int, which decodeComments
     * rejects for comment lengths.
     */
    private static int littleEndian(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    /**
     * The layout is the vendor length, the vendor bytes, the comment count, and then a length plus
     * UTF-8 bytes for each comment. With the default vendor (18 bytes), an empty list encodes to 4
     * + 18 + 4 = 26 bytes.
     */
    private byte[] encodeComments(List<String> comments) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] v = vendor.getBytes(UTF8);
        putLittleEndian(out, v.length);
        out.write(v, 0, v.length);
        putLittleEndian(out, comments.size());
        for (String comment : comments) {
            byte[] c = comment.getBytes(UTF8);
            putLittleEndian(out, c.length);
            out.write(c, 0, c.length);
        }
        return out.toByteArray();
    }

    /** Parses a Vorbis comment block body into comments; keeps its vendor string. */
    private boolean decodeComments(byte[] data, int length, List<String> comments) {
        // vendor is assigned before any comment is checked, so a parse that fails later has still
        // changed it, and comments may already hold some entries. A bad vendor length or count
        // makes String or littleEndian throw, and the catch turns that into false.
        try {
            int pos = 0;
            int vendorLength = littleEndian(data, pos);
            pos += 4;
            vendor = new String(data, pos, vendorLength, UTF8);
            pos += vendorLength;
            int count = littleEndian(data, pos);
            pos += 4;
            for (int i = 0; i < count; i++) {
                int commentLength = littleEndian(data, pos);
                pos += 4;
                // length is the number of valid bytes, which can be less than data.length when
                // readVorbisComments passes in a reused buffer.
                if (commentLength < 0 || pos + commentLength > length) {
                    return false;
                }
                comments.add(new String(data, pos, commentLength, UTF8));
                pos += commentLength;
            }
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "decodeComments: " + e);
            return false;
        }
    }

    /**
     * The array is sized from File.length() cast to int. The loop runs until the array is full
     * because read may return fewer bytes than asked, and it throws EOFException if the file ends
     * early.
     */
    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    throw new EOFException(path);
                }
                read += n;
            }
        }
        return data;
    }

    /** A front cover PICTURE block body for an image file. */
    private static byte[] pictureBlock(String path) throws IOException {
        // The whole image is embedded, so the block body is its size plus the fixed fields.
        byte[] image = readFile(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight without decoding pixels. For bytes
        // BitmapFactory cannot read, these are -1, which the Math.max calls below turn into 0.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        // The MIME type comes only from the file extension: names ending in .png give image/png,
        // and anything else is labelled image/jpeg.
        byte[] mime = (path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg").getBytes(UTF8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(image.length + 64);
        putBigEndian(out, 3);                       // front cover
        putBigEndian(out, mime.length);
        out.write(mime, 0, mime.length);
        putBigEndian(out, 0);                       // no description
        putBigEndian(out, Math.max(0, options.outWidth));
        putBigEndian(out, Math.max(0, options.outHeight));
        putBigEndian(out, 24);                      // colour depth
        putBigEndian(out, 0);                       // not indexed
        putBigEndian(out, image.length);
        out.write(image, 0, image.length);
        return out.toByteArray();
    }

    /**
     * Builds NAME=value entries in the fixed order below and skips null or empty values. Example:
     * title "Song" with an empty artist gives just ["TITLE=Song"].
     */
    private static List<String> headerComments(String title, String artist, String album, String albumArtist,
                                               String trackNumber, String date, String composer,
                                               String conductor, String genre, String comment) {
        String[] names = {"TITLE", "ARTIST", "ALBUM", "ALBUMARTIST", "TRACKNUMBER", "DATE", "COMPOSER",
                "CONDUCTOR", "GENRE", "COMMENT"};
        String[] values = {title, artist, album, albumArtist, trackNumber, date, composer, conductor, genre, comment};
        List<String> comments = new ArrayList<String>();
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                comments.add(names[i] + "=" + values[i]);
            }
        }
        return comments;
    }

    public void setRandomAccessFile(File file) throws FileNotFoundException {
        randomAccessFile = new FlacRandomAccess(file);
    }

    /**
     * FileOutputStream truncates an existing file, so the output starts empty.
     */
    public void setOutputFile(File file) throws FileNotFoundException {
        output = new FileOutputStream(file);
    }

    /** Writes the edited metadata and then the audio of the random access file to the output file. */
    public boolean writeFromRaf() throws IOException {
        // blocks is empty until markAudioRange has found a valid marker, so that call must come
        // first.
        if (randomAccessFile == null || output == null || randomAccessFile.blocks.isEmpty()) {
            Log.e(TAG, "writeFromRaf: no input, output or metadata");
            return false;
        }
        // Passing -1 writes the blocks followed by a fresh PADDING_SIZE padding block, whatever
        // padding the source had, so the copy has room for later in-place edits.
        output.write(randomAccessFile.metadataBytes(-1));
        byte[] buffer = new byte[65536];
        // The audio is copied from audioOffset to end of file; read returns -1 at the end, which
        // stops the loop.
        randomAccessFile.seek(randomAccessFile.audioOffset);
        int read;
        while ((read = randomAccessFile.read(buffer)) > 0) {
            output.write(buffer, 0, read);
        }
        // The output stays open; close() releases it.
        output.flush();
        return true;
    }

    /**
     * Both fields are nulled afterwards, so the editor can be pointed at new files with the
     * setters.
     */
    public void close() {
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close: " + e.getMessage());
        }
        randomAccessFile = null;
        output = null;
    }

    /** A FLAC file opened to edit its metadata in place. */
    public class FlacRandomAccess extends RandomAccessFile {
        /**
         * Holds the non-padding blocks in file order; in a valid FLAC file STREAMINFO comes first.
         */
        private final ArrayList<MetadataBlock> blocks = new ArrayList<MetadataBlock>();
        /**
         * Stays -1 until markAudioRange reads the whole metadata; writeTags treats a negative
         * value as "not FLAC".
         */
        private long audioOffset = -1;

        /**
         * Mode "rw" opens the file for writing too, creating it if it does not exist.
         */
        public FlacRandomAccess(File file) throws FileNotFoundException {
            super(file, "rw");
        }

        /**
         * Reads all metadata blocks and notes where the audio frames start. The blocks are kept
         * whole, pictures included, so preserve (set when new artwork comes) needs nothing more.
         */
        public void markAudioRange(boolean preserve) throws IOException {
            // Resetting first lets a repeated call reread the file from scratch, and a failed
            // marker check leaves audioOffset at -1.
            blocks.clear();
            audioOffset = -1;
            seek(0);
            byte[] marker = new byte[4];
            // readFully throws EOFException if the file is shorter than 4 bytes, as it does for a
            // block that claims more bytes than remain.
            readFully(marker);
            if (marker[0] != 'f' || marker[1] != 'L' || marker[2] != 'a' || marker[3] != 'C') {
                Log.e(TAG, "markAudioRange: not a FLAC file");
                return;
            }
            boolean last = false;
            while (!last) {
                // The header is a big-endian int: bit 31 is the last flag, bits 24 to 30 the type,
                // and bits 0 to 23 the body length. Example: 0x84000028 is the last block, type 4,
                // 40 bytes long.
                int header = readInt();
                last = (header & 0x80000000) != 0;
                int type = (header >> 24) & 0x7f;
                byte[] data = new byte[header & 0xffffff];
                readFully(data);
                // Padding is dropped because metadataBytes always appends one new padding block at
                // the end.
                if (type != BLOCK_PADDING) {
                    blocks.add(new MetadataBlock(type, data));
                }
            }
            // The audio starts right after the last block; this offset is the space writeTags may
            // fill in place.
            audioOffset = getFilePointer();
        }

        /**
         * Returns the first comment block. If there is none, it inserts an empty one at index 1,
         * right after the first block (STREAMINFO in a valid file), with the vendor current at
         * that moment.
         */
        private MetadataBlock commentBlock() {
            for (MetadataBlock block : blocks) {
                if (block.type == BLOCK_VORBIS_COMMENT) {
                    return block;
                }
            }
            MetadataBlock block = new MetadataBlock(BLOCK_VORBIS_COMMENT, encodeComments(new ArrayList<String>()));
            blocks.add(1, block);
            return block;
        }

        /** "fLaC", the blocks and a padding block; size -1 gives PADDING_SIZE of padding. */
        private byte[] metadataBytes(long size) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write('f');
            out.write('L');
            out.write('a');
            out.write('C');
            for (MetadataBlock block : blocks) {
                // Each block is written with last=false, because the padding block always ends the
                // metadata.
                writeBlockHeader(out, block.type, false, block.data.length);
                out.write(block.data, 0, block.data.length);
            }
            // size is the total number of bytes wanted. The padding is what remains after the
            // blocks and the padding header's own 4 bytes. Example: audioOffset 8192 and 3000
            // bytes written so far give 5188 bytes of padding, and the total is again 8192.
            int padding = (size < 0) ? PADDING_SIZE : (int) (size - out.size() - 4);
            writeBlockHeader(out, BLOCK_PADDING, true, padding);
            out.write(new byte[padding], 0, padding);
            return out.toByteArray();
        }

        /**
         * Sets the tags (MetadataEditor's keys) and the picture. Returns 1 when the metadata was
         * rewritten in place, 0 when it no longer fits before the audio (writeFromRaf then copies
         * the file), -1 when the file isn't FLAC.
         */
        public int writeTags(HashMap<String, String> tagValues, String picturePath) throws IOException {
            // A negative offset means markAudioRange was not run or found no FLAC marker.
            if (audioOffset < 0) {
                return -1;
            }
            // Maps each tag key to its Vorbis field name; keys not in this table are ignored.
            String[][] names = {{"track_title", "TITLE"}, {"artist", "ARTIST"}, {"album", "ALBUM"},
                    {"album_artist", "ALBUMARTIST"}, {"track_number", "TRACKNUMBER"},
                    {"disc_number", "DISCNUMBER"}, {"genre", "GENRE"}};
            MetadataBlock block = commentBlock();
            List<String> comments = new ArrayList<String>();
            // Decoding also loads this file's vendor string, so the re-encoded block keeps it.
            if (!decodeComments(block.data, block.data.length, comments)) {
                return -1;
            }
            // For each key present in tagValues, every existing comment with that field name is
            // removed, compared without case, and the new value is appended at the end. A null or
            // empty value therefore deletes the field. Example: {"artist": "A"} removes both
            // "artist=X" and "ARTIST=Y" and adds "ARTIST=A".
            for (String[] name : names) {
                if (!tagValues.containsKey(name[0])) {
                    continue;
                }
                String value = tagValues.get(name[0]);
                String prefix = name[1] + "=";
                for (Iterator<String> it = comments.iterator(); it.hasNext(); ) {
                    String comment = it.next();
                    // The length check keeps substring from throwing on comments shorter than the
                    // prefix.
                    if (comment.length() >= prefix.length()
                            && comment.substring(0, prefix.length()).equalsIgnoreCase(prefix)) {
                        it.remove();
                    }
                }
                if (value != null && !value.isEmpty()) {
                    comments.add(prefix + value);
                }
            }
            block.data = encodeComments(comments);
            // Every existing PICTURE block is removed, whatever its picture type, and the new one
            // goes last.
            if (picturePath != null) {
                for (Iterator<MetadataBlock> it = blocks.iterator(); it.hasNext(); ) {
                    if (it.next().type == BLOCK_PICTURE) {
                        it.remove();
                    }
                }
                blocks.add(new MetadataBlock(BLOCK_PICTURE, pictureBlock(picturePath)));
            }
            // The 4 counts the marker, and each block adds its 4-byte header.
            int size = 4;
            for (MetadataBlock b : blocks) {
                size += 4 + b.data.length;
            }
            // The extra 4 is the header of the padding block; equality still fits, with zero bytes
            // of padding. On return 0 the edited blocks stay in memory for writeFromRaf.
            if (size + 4 > audioOffset) {
                return 0;
            }
            seek(0);
            // The rewritten metadata ends exactly at audioOffset, so only the metadata region is
            // overwritten and the audio bytes stay where they are.
            write(metadataBytes(audioOffset));
            return 1;
        }
    }

    /** Reads a FLAC file's metadata block by block, for copying. */
    public class FlacInputStream extends FileInputStream {
        /**
         * Marks that the marker has been consumed, so readMarker reads it only once.
         */
        private boolean started = false;
        /**
         * The body bytes of the current block not yet read; 0 means the next read starts at a
         * block header.
         */
        private int blockRemaining = 0;
        /**
         * The last-block flag of the most recent header read.
         */
        private boolean blockLast = false;

        public FlacInputStream(File file) throws FileNotFoundException {
            super(file);
        }

        /**
         * Loops because read may deliver fewer bytes than asked. It returns false at end of file,
         * with any partial bytes left in the buffer.
         */
        private boolean readAll(byte[] buffer, int offset, int length) throws IOException {
            while (length > 0) {
                int n = read(buffer, offset, length);
                if (n < 0) {
                    return false;
                }
                offset += n;
                length -= n;
            }
            return true;
        }

        /** Reads "fLaC" into buffer at the first call; returns its length or -1 if missing. */
        private int readMarker(byte[] buffer) throws IOException {
            // After the first call the result is 0, so the block data starts at buffer[0].
            if (started) {
                return 0;
            }
            // started is set before the check, so a failed marker is not read again on the next
            // call.
            started = true;
            if (!readAll(buffer, 0, 4) || buffer[0] != 'f' || buffer[1] != 'L' || buffer[2] != 'a' || buffer[3] != 'C') {
                return -1;
            }
            return 4;
        }

        /** Reads as much of the current block as fits; flags DONE (and LAST_BLOCK) when it is all read. */
        private int[] readBody(byte[] buffer, int pos, int flags) throws IOException {
            // The read is limited to the space left in buffer. If the block is longer,
            // blockRemaining stays above 0 and DONE is not set. Example: a 4096-byte buffer with
            // pos 8 and a 10000-byte block reads 4088 bytes and leaves 5912.
            int n = Math.min(blockRemaining, buffer.length - pos);
            if (!readAll(buffer, pos, n)) {
                // At end of file pos is not advanced, so the partial bytes are not counted.
                return new int[]{pos, flags | RESULT_EOF};
            }
            blockRemaining -= n;
            if (blockRemaining == 0) {
                flags |= RESULT_DONE | (blockLast ? RESULT_LAST_BLOCK : 0);
            }
            return new int[]{pos + n, flags};
        }

        /** Reads the next block header into buffer at pos; returns the block type or -1 at the end. */
        private int readBlockHeader(byte[] buffer, int pos) throws IOException {
            if (!readAll(buffer, pos, 4)) {
                return -1;
            }
            blockLast = (buffer[pos] & 0x80) != 0;
            // The 24-bit body length comes from the three bytes after the type byte; the header
            // bytes stay in the buffer for the caller.
            blockRemaining = (buffer[pos + 1] & 0xff) << 16 | (buffer[pos + 2] & 0xff) << 8 | (buffer[pos + 3] & 0xff);
            return buffer[pos] & 0x7f;
        }

        /**
         * Reads one block, header included (and "fLaC" before the first), into buffer. Returns
         * {bytes, flags}; without DONE the block continues in the next call.
         */
        public int[] readMetadataBlock(byte[] buffer) throws IOException {
            // On the first call the marker and a block header must both fit, so buffer needs at
            // least 8 bytes.
            int pos = readMarker(buffer);
            if (pos < 0) {
                return new int[]{0, RESULT_EOF};
            }
            // A new header is read only when the previous block is finished; a continuation call
            // goes straight to the body.
            if (blockRemaining == 0) {
                if (readBlockHeader(buffer, pos) < 0) {
                    // At end of file, the first call still returns the 4 marker bytes already in
                    // the buffer.
                    return new int[]{pos, RESULT_EOF};
                }
                pos += 4;
            }
            // The stream does not stop after the last block; a call after LAST_BLOCK reads audio
            // bytes as if they were a block header.
            return readBody(buffer, pos, 0);
        }

        /**
         * Reads the blocks before the next VORBIS_COMMENT (when comments) or PICTURE (when artwork)
         * block into buffer. When one is found its header is consumed but not returned, and DONE |
         * FOUND with COMMENTS or PICTURE is set (LAST_BLOCK if it is the last); DONE alone means
         * the metadata ended without it. Without DONE, call again for more.
         */
        public int[] readUntilCommentsOrArtwork(byte[] buffer, boolean comments, boolean artwork) throws IOException {
            int pos = readMarker(buffer);
            if (pos < 0) {
                return new int[]{0, RESULT_EOF};
            }
            while (true) {
                // Any block left over from the previous call is finished first; if it still does
                // not fit, that partial result is returned right away.
                if (blockRemaining > 0) {
                    int[] result = readBody(buffer, pos, 0);
                    pos = result[0];
                    if ((result[1] & RESULT_EOF) != 0 || (result[1] & RESULT_DONE) == 0) {
                        return result;
                    }
                    if (blockLast) {
                        return new int[]{pos, RESULT_DONE | RESULT_LAST_BLOCK};
                    }
                }
                // Copying a skipped block's header needs 4 free bytes; returning flags 0 tells the
                // caller to empty the buffer and call again.
                if (pos + 4 > buffer.length) {
                    return new int[]{pos, 0};
                }
                // The header is read into its own array, so a block that is found never has its
                // header placed in buffer.
                byte[] header = new byte[4];
                int type = readBlockHeader(header, 0);
                if (type < 0) {
                    return new int[]{pos, RESULT_EOF};
                }
                int flags = blockLast ? RESULT_LAST_BLOCK : 0;
                // blockRemaining now holds the found block's body length, so the next read on this
                // stream starts with that body, as readVorbisComments expects.
                if (comments && type == BLOCK_VORBIS_COMMENT) {
                    return new int[]{pos, flags | RESULT_DONE | RESULT_FOUND | RESULT_COMMENTS};
                }
                if (artwork && type == BLOCK_PICTURE) {
                    return new int[]{pos, flags | RESULT_DONE | RESULT_FOUND | RESULT_PICTURE};
                }
                // Any other block keeps its header in the output, and the loop goes on to copy its
                // body.
                System.arraycopy(header, 0, buffer, pos, 4);
                pos += 4;
                // A zero-length last block never enters the body branch, so the end of the
                // metadata has to be detected here.
                if (blockRemaining == 0 && blockLast) {
                    return new int[]{pos, RESULT_DONE | RESULT_LAST_BLOCK};
                }
            }
        }

        /** Reads the body of the comment block found by readUntilCommentsOrArtwork. */
        public boolean readVorbisComments(List<String> comments, byte[] buffer) throws IOException {
            // The caller's buffer is reused when the body fits; otherwise a buffer of exactly that
            // size is allocated.
            byte[] data = (blockRemaining <= buffer.length) ? buffer : new byte[blockRemaining];
            // The length is captured before blockRemaining is cleared, and it limits
            // decodeComments to the bytes just read, not the whole buffer.
            int length = blockRemaining;
            if (!readAll(data, 0, length)) {
                return false;
            }
            // Cleared only on success, so the next read starts at a block header.
            blockRemaining = 0;
            return decodeComments(data, length, comments);
        }
    }

    /** Writes a FLAC file: metadata blocks as given, then PCM encoded into FLAC frames. */
    public class FlacEncoderOutputStream {
        private final RandomAccessFile file;
        private int sampleRate;
        private int channels;
        private int bitsPerSample;
        /**
         * Bytes per sample in the input PCM: 1 up to 8 bits, 2 up to 16, and 4 above that.
         */
        private int containerBytes;
        /**
         * Per-channel samples of the frame being collected; only the first blockFill entries of
         * each row are valid.
         */
        private int[][] block;
        private int blockFill = 0;
        /**
         * Written into each frame header in the UTF-8-like coding of putUtf8.
         */
        private long frameNumber = 0;
        private long totalSamples = 0;
        /**
         * MAX_VALUE means no frame has been written yet; updateStreamInfo then stores 0.
         */
        private int minFrameSize = Integer.MAX_VALUE;
        private int maxFrameSize = 0;
        /**
         * Stays null if MD5 is unavailable, and the STREAMINFO signature then stays zero.
         */
        private MessageDigest md5;
        /**
         * Bytes at the end of a call that do not fill one sample for every channel; they are
         * carried into the next call.
         */
        private byte[] pending = new byte[0];
        /**
         * Set by startEncoder; flush does nothing until then.
         */
        private boolean encoding = false;
        private boolean closed = false;

        /**
         * setLength(0) discards old content, so a shorter new file has no stale bytes at its end.
         */
        public FlacEncoderOutputStream(File file) throws IOException {
            this.file = new RandomAccessFile(file, "rw");
            this.file.setLength(0);
        }

        /**
         * Writes raw bytes unchanged at the current position. It neither encodes them nor starts
         * the encoder.
         */
        public void write(byte[] buffer, int offset, int length) throws IOException {
            file.write(buffer, offset, length);
        }

        /** Writes "fLaC", STREAMINFO, the comments, a picture if given and padding, then starts the encoder. */
        public void writeStreamHeader(int sampleRate, int channels, int bitsPerSample, int totalSamples,
                                      String title, String artist, String album, String albumArtist,
                                      String trackNumber, String conductor, String picturePath, String genre,
                                      String discNumber, String composer, String date) throws IOException {
            // This overload has no free-form comment, so null is passed; date becomes DATE.
            List<String> comments = headerComments(title, artist, album, albumArtist, trackNumber, date, composer,
                    conductor, genre, null);
            // DISCNUMBER is not in headerComments, so it is appended after the other fields.
            if (discNumber != null && !discNumber.isEmpty()) {
                comments.add("DISCNUMBER=" + discNumber);
            }
            writeHeader(sampleRate, channels, bitsPerSample, totalSamples, comments, picturePath);
        }

        /**
         * A trackNumber of 0 or less writes no TRACKNUMBER, and year is stored as DATE.
         */
        public void writeStreamHeader(int sampleRate, int channels, int bitsPerSample, int totalSamples,
                                      String title, String artist, String album, String albumArtist,
                                      int trackNumber, String composer, String year, String conductor,
                                      String genre, String comment, String picturePath) throws IOException {
            writeHeader(sampleRate, channels, bitsPerSample, totalSamples,
                    headerComments(title, artist, album, albumArtist,
                            trackNumber > 0 ? Integer.toString(trackNumber) : null, year, composer,
                            conductor, genre, comment),
                    picturePath);
        }

        /**
         * The bytes are built in memory and written in one call, and the encoder starts only
         * afterwards, so the frames follow the header.
         */
        private void writeHeader(int sampleRate, int channels, int bitsPerSample, long totalSamples,
                                 List<String> comments, String picturePath) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write('f');
            out.write('L');
            out.write('a');
            out.write('C');
            // STREAMINFO is 34 bytes. The block and frame sizes (bytes 0 to 9) and the MD5 (bytes
            // 18 to 33) stay zero here; updateStreamInfo fills them in later.
            writeBlockHeader(out, BLOCK_STREAMINFO, false, 34);
            byte[] info = new byte[34];
            // Packs a 20-bit sample rate, 3 bits of channels-1, 5 bits of bitsPerSample-1 and a
            // 36-bit sample count. Example: 44100 Hz is 0x0AC44, so info[10]=0x0A and
            // info[11]=0xC4. For stereo 16-bit, info[12]=0x42 and info[13] starts with 0xF0.
            info[10] = (byte) (sampleRate >> 12);
            info[11] = (byte) (sampleRate >> 4);
            info[12] = (byte) ((sampleRate << 4) | ((channels - 1) << 1) | ((bitsPerSample - 1) >> 4));
            info[13] = (byte) (((bitsPerSample - 1) << 4) | (int) ((totalSamples >> 32) & 0x0f));
            info[14] = (byte) (totalSamples >> 24);
            info[15] = (byte) (totalSamples >> 16);
            info[16] = (byte) (totalSamples >> 8);
            info[17] = (byte) totalSamples;
            out.write(info, 0, info.length);
            byte[] commentData = encodeComments(comments);
            writeBlockHeader(out, BLOCK_VORBIS_COMMENT, false, commentData.length);
            out.write(commentData, 0, commentData.length);
            // A path that is not an existing file is skipped, so no PICTURE block is written.
            if (picturePath != null && new File(picturePath).isFile()) {
                byte[] picture = pictureBlock(picturePath);
                writeBlockHeader(out, BLOCK_PICTURE, false, picture.length);
                out.write(picture, 0, picture.length);
            }
            // The padding block always comes last and carries the last flag.
            writeBlockHeader(out, BLOCK_PADDING, true, PADDING_SIZE);
            out.write(new byte[PADDING_SIZE], 0, PADDING_SIZE);
            file.write(out.toByteArray());
            startEncoder(sampleRate, channels, bitsPerSample);
        }

        /** Writes a VORBIS_COMMENT block with the vendor string read by this editor. */
        public void writeComments(List<String> comments, boolean last) throws IOException {
            // The vendor is whichever one decodeComments last read on this editor, or the default.
            // The block is written at the current position, and the caller decides whether it is
            // marked last.
            byte[] data = encodeComments(comments);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 4);
            writeBlockHeader(out, BLOCK_VORBIS_COMMENT, last, data.length);
            out.write(data, 0, data.length);
            file.write(out.toByteArray());
        }

        /**
         * Resets the sample buffer and the MD5, but not frameNumber, totalSamples, the frame size
         * limits or pending.
         */
        public void startEncoder(int sampleRate, int channels, int bitsPerSample) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bitsPerSample = bitsPerSample;
            containerBytes = (bitsPerSample <= 8) ? 1 : (bitsPerSample <= 16) ? 2 : 4;
            block = new int[channels][BLOCK_SIZE];
            blockFill = 0;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                md5 = null;
            }
            encoding = true;
        }

        /**
         * Encodes interleaved little-endian PCM: 2 bytes a sample up to 16 bits, 4 bytes (sign
         * extended) above. A partial frame is kept for the next call.
         */
        public void writeEncodedSamples(byte[] buffer, int offset, int length) throws IOException {
            // One interleaved sample for every channel; for 16-bit stereo that is 4 bytes.
            int frameBytes = containerBytes * channels;
            byte[] data = buffer;
            // Leftover bytes are placed in front of the new data, and offset and length are
            // redirected to the combined array.
            if (pending.length > 0) {
                data = new byte[pending.length + length];
                System.arraycopy(pending, 0, data, 0, pending.length);
                System.arraycopy(buffer, offset, data, pending.length, length);
                offset = 0;
                length = data.length;
            }
            // Trailing bytes that do not make a whole sample frame are left out. Example: length
            // 10 with frameBytes 4 sets end to offset + 8 and keeps 2 bytes pending.
            int end = offset + length - (length % frameBytes);
            for (int pos = offset; pos < end; pos += frameBytes) {
                for (int c = 0; c < channels; c++) {
                    int p = pos + c * containerBytes;
                    int sample;
                    if (containerBytes == 1) {
                        // 8-bit input is unsigned and is centred by subtracting 128.
                        sample = (data[p] & 0xff) - 128;
                    } else if (containerBytes == 2) {
                        // The short cast sign-extends the 16-bit little-endian value.
                        sample = (short) ((data[p] & 0xff) | (data[p + 1] << 8));
                    } else {
                        sample = littleEndian(data, p);
                        if (bitsPerSample < 32) {
                            // Shifting left and then arithmetically right sign-extends from
                            // bitsPerSample. Example: 24 bits with 0x00FFFFFF gives 0xFFFFFF00,
                            // then -1.
                            sample = (sample << (32 - bitsPerSample)) >> (32 - bitsPerSample);
                        }
                    }
                    block[c][blockFill] = sample;
                }
                blockFill++;
                // A frame is encoded as soon as 4096 samples per channel have been collected, and
                // encodeFrame resets blockFill.
                if (blockFill == BLOCK_SIZE) {
                    encodeFrame();
                }
            }
            // Whatever lies past end becomes the new pending data, possibly zero bytes.
            pending = new byte[offset + length - end];
            System.arraycopy(data, end, pending, 0, pending.length);
        }

        /** Encodes the samples still held and updates STREAMINFO with the counts and MD5. */
        public void flush() throws IOException {
            // Does nothing before startEncoder or after close.
            if (!encoding || closed) {
                return;
            }
            // The last frame may be shorter than BLOCK_SIZE. A repeated flush finds blockFill at 0
            // and only rewrites STREAMINFO.
            if (blockFill > 0) {
                encodeFrame();
            }
            updateStreamInfo();
        }

        public void close() throws IOException {
            if (closed) {
                return;
            }
            flush();
            closed = true;
            file.close();
        }

        private void updateStreamInfo() throws IOException {
            // The end position is saved so writing can resume there after the STREAMINFO patch.
            long end = file.getFilePointer();
            byte[] head = new byte[5];
            file.seek(0);
            // STREAMINFO is patched only when the file starts with the marker and a STREAMINFO
            // header. Its body then lies at offset 8, after the 4-byte marker and the 4-byte
            // header.
            if (file.read(head) == 5 && head[0] == 'f' && head[1] == 'L' && head[2] == 'a' && head[3] == 'C'
                    && (head[4] & 0x7f) == BLOCK_STREAMINFO) {
                byte[] info = new byte[34];
                file.seek(8);
                file.readFully(info);
                int minFrame = (minFrameSize == Integer.MAX_VALUE) ? 0 : minFrameSize;
                info[0] = (byte) (BLOCK_SIZE >> 8);
                info[1] = (byte) BLOCK_SIZE;
                info[2] = (byte) (BLOCK_SIZE >> 8);
                info[3] = (byte) BLOCK_SIZE;
                info[4] = (byte) (minFrame >> 16);
                info[5] = (byte) (minFrame >> 8);
                info[6] = (byte) minFrame;
                info[7] = (byte) (maxFrameSize >> 16);
                info[8] = (byte) (maxFrameSize >> 8);
                info[9] = (byte) maxFrameSize;
                // The top nibble of byte 13 holds the low bits of bitsPerSample-1, so only the low
                // nibble is replaced.
                info[13] = (byte) ((info[13] & 0xf0) | (int) ((totalSamples >> 32) & 0x0f));
                info[14] = (byte) (totalSamples >> 24);
                info[15] = (byte) (totalSamples >> 16);
                info[16] = (byte) (totalSamples >> 8);
                info[17] = (byte) totalSamples;
                if (md5 != null) {
                    byte[] digest;
                    try {
                        // digest() resets a MessageDigest, so a clone is digested and the running
                        // hash keeps accumulating if more frames follow this flush.
                        digest = ((MessageDigest) md5.clone()).digest();
                    } catch (CloneNotSupportedException e) {
                        digest = md5.digest();
                    }
                    System.arraycopy(digest, 0, info, 18, 16);
                }
                file.seek(8);
                file.write(info);
            }
            file.seek(end);
        }

        /**
         * Gives the 4-bit sample rate code of the frame header; 0 means the rate must be taken
         * from STREAMINFO. Example: 44100 gives 9.
         */
        private int sampleRateCode() {
            switch (sampleRate) {
                case 88200: return 1;
                case 176400: return 2;
                case 192000: return 3;
                case 8000: return 4;
                case 16000: return 5;
                case 22050: return 6;
                case 24000: return 7;
                case 32000: return 8;
                case 44100: return 9;
                case 48000: return 10;
                case 96000: return 11;
                default: return 0;   // from STREAMINFO
            }
        }

        /**
         * Gives the 3-bit sample size code; sizes not listed, 32 included, give 0, which means
         * "from STREAMINFO".
         */
        private int sampleSizeCode() {
            switch (bitsPerSample) {
                case 8: return 1;
                case 12: return 2;
                case 16: return 4;
                case 20: return 5;
                case 24: return 6;
                default: return 0;   // from STREAMINFO
            }
        }

        private void encodeFrame() throws IOException {
            int count = blockFill;
            BitWriter bits = new BitWriter();
            // 0xFFF8 is the 14-bit sync code plus a zero reserved bit and blocking strategy 0
            // (fixed block size).
            bits.put(0xFFF8, 16);                      // sync, fixed block size
            // Code 12 means 4096 samples. Code 7 means a 16-bit count-1 follows the frame number;
            // for a 1000-sample last frame that is 999.
            bits.put(count == BLOCK_SIZE ? 12 : 7, 4);
            bits.put(sampleRateCode(), 4);
            bits.put(channels - 1, 4);                 // independent channels
            bits.put(sampleSizeCode(), 3);
            bits.put(0, 1);
            putUtf8(bits, frameNumber);
            if (count != BLOCK_SIZE) {
                bits.put(count - 1, 16);
            }
            // At this point the header is a whole number of bytes (32 bits, the coded number and
            // the optional 16 bits), and the CRC-8 covers all of it.
            bits.put(crc8(bits.bytes(), bits.length()), 8);
            for (int c = 0; c < channels; c++) {
                encodeSubframe(bits, block[c], count);
            }
            // Subframes can end mid-byte; the frame must be byte-aligned before its CRC-16, which
            // covers everything including the CRC-8.
            bits.alignToByte();
            bits.put(crc16(bits.bytes(), bits.length()), 16);
            file.write(bits.bytes(), 0, bits.length());
            // The frame size in bytes feeds the minimum and maximum frame sizes in STREAMINFO.
            minFrameSize = Math.min(minFrameSize, bits.length());
            maxFrameSize = Math.max(maxFrameSize, bits.length());
            if (md5 != null) {
                // The MD5 is computed over interleaved samples as signed little-endian values of
                // (bitsPerSample+7)/8 bytes each, so 3 bytes for 24-bit audio.
                int sampleBytes = (bitsPerSample + 7) / 8;
                byte[] raw = new byte[count * channels * sampleBytes];
                int p = 0;
                for (int i = 0; i < count; i++) {
                    for (int c = 0; c < channels; c++) {
                        for (int b = 0; b < sampleBytes; b++) {
                            raw[p++] = (byte) (block[c][i] >> (8 * b));
                        }
                    }
                }
                md5.update(raw);
            }
            totalSamples += count;
            frameNumber++;
            blockFill = 0;
        }

        /**
         * Uses the UTF-8 byte pattern, extended to 6 bytes. Example: 200 needs one extra byte,
         * giving a lead byte of 0xC0|3 = 0xC3 followed by 0x80|8 = 0x88.
         */
        private void putUtf8(BitWriter bits, long value) {
            if (value < 0x80) {
                bits.put((int) value, 8);
                return;
            }
            int extra = (value < 0x800) ? 1 : (value < 0x10000) ? 2 : (value < 0x200000) ? 3 : (value < 0x4000000) ? 4 : 5;
            int lead = (0xff00 >> (extra + 1)) & 0xff;
            bits.put(lead | (int) (value >> (6 * extra)), 8);
            for (int i = extra - 1; i >= 0; i--) {
                bits.put(0x80 | (int) ((value >> (6 * i)) & 0x3f), 8);
            }
        }

        /** A FIXED subframe with the order that leaves the smallest residual, or VERBATIM. */
        private void encodeSubframe(BitWriter bits, int[] samples, int count) {
            // Cost is the sum of absolute residuals for each order; warm-up samples are not
            // counted.
            int bestOrder = -1;
            long bestCost = Long.MAX_VALUE;
            long[] residual = new long[count];
            // Orders 0 to 4 are tried, but never more than count-1, so a one-sample frame tries
            // only order 0.
            for (int order = 0; order <= Math.min(4, count - 1); order++) {
                long cost = 0;
                for (int i = order; i < count; i++) {
                    cost += Math.abs(fixedResidual(samples, i, order));
                }
                if (cost < bestCost) {
                    bestCost = cost;
                    bestOrder = order;
                }
            }
            // Verbatim costs exactly bitsPerSample bits for each sample.
            long verbatimBits = (long) count * bitsPerSample;
            int riceParameter = 0;
            long riceBits = Long.MAX_VALUE;
            if (bestOrder >= 0) {
                for (int i = bestOrder; i < count; i++) {
                    long r = fixedResidual(samples, i, bestOrder);
                    // Folds signed residuals to unsigned: 0, -1, 1, -2 become 0, 1, 2, 3; for
                    // example, -3 becomes (-6)^(-1) = 5.
                    residual[i] = (r << 1) ^ (r >> 63);
                }
                // guess is the largest k with 2^(k+1) at most the mean absolute residual, capped
                // at 14. Example: a mean of 100 gives 6 (128 > 100), so k = 5, 6 and 7 are tried.
                long mean = bestCost / Math.max(1, count - bestOrder);
                int guess = 0;
                while (guess < 14 && (1L << (guess + 1)) <= mean) {
                    guess++;
                }
                // Capping k at 14 keeps the 4-bit parameter below 15, the value the format
                // reserves as an escape.
                for (int k = Math.max(0, guess - 1); k <= Math.min(14, guess + 1); k++) {
                    long total = 0;
                    for (int i = bestOrder; i < count; i++) {
                        // Each residual costs a unary quotient, one stop bit and k low bits.
                        total += (residual[i] >> k) + 1 + k;
                    }
                    if (total < riceBits) {
                        riceBits = total;
                        riceParameter = k;
                    }
                }
                // Adds the warm-up samples and 10 bits for the coding method, partition order and
                // parameter. The 8-bit subframe header is left out on both sides of the
                // comparison.
                riceBits += (long) bestOrder * bitsPerSample + 10;
            }
            // Verbatim is chosen when Rice coding would not be smaller. bestOrder stays -1 only
            // when no order was tried.
            if (bestOrder < 0 || riceBits >= verbatimBits) {
                // The header byte holds a zero pad bit, type 000001 and no wasted bits.
                bits.put(0x01 << 1, 8);                // VERBATIM
                for (int i = 0; i < count; i++) {
                    // put keeps only the low bitsPerSample bits, which is the two's-complement
                    // form of negative samples.
                    bits.put(samples[i], bitsPerSample);
                }
                return;
            }
            bits.put((0x08 | bestOrder) << 1, 8);      // FIXED of that order
            for (int i = 0; i < bestOrder; i++) {
                bits.put(samples[i], bitsPerSample);
            }
            bits.put(0, 2);                            // Rice, 4-bit parameter
            bits.put(0, 4);                            // one partition
            bits.put(riceParameter, 4);
            // Each residual is written as q zeros, a 1, then its low k bits. Example: 5 with k = 1
            // gives q = 2 and the bits 0011.
            for (int i = bestOrder; i < count; i++) {
                long q = residual[i] >> riceParameter;
                bits.putZeros(q);
                bits.put(1, 1);
                if (riceParameter > 0) {
                    bits.put((int) (residual[i] & ((1L << riceParameter) - 1)), riceParameter);
                }
            }
        }

        /**
         * Gives the difference between a sample and the prediction of a polynomial of that order,
         * computed in long so it cannot overflow int. Example: order 2 on 1, 3, 6 gives 6 - 6 + 1
         * = 1.
         */
        private long fixedResidual(int[] s, int i, int order) {
            switch (order) {
                case 0: return s[i];
                case 1: return (long) s[i] - s[i - 1];
                case 2: return (long) s[i] - 2L * s[i - 1] + s[i - 2];
                case 3: return (long) s[i] - 3L * s[i - 1] + 3L * s[i - 2] - s[i - 3];
                default: return (long) s[i] - 4L * s[i - 1] + 6L * s[i - 2] - 4L * s[i - 3] + s[i - 4];
            }
        }
    }

    /**
     * Computes a CRC-8 with polynomial 0x07 (x^8+x^2+x+1), starting at 0, most significant bit
     * first, over the first length bytes.
     */
    private static int crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int b = 0; b < 8; b++) {
                crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        return crc;
    }

    /**
     * Computes a CRC-16 with polynomial 0x8005, starting at 0, most significant bit first, over
     * the first length bytes.
     */
    private static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x8005) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        return crc;
    }

    /** Most significant bit first. */
    private static class BitWriter {
        /**
         * Doubles in size whenever a new byte does not fit.
         */
        private byte[] buffer = new byte[8192];
        private int length = 0;
        /**
         * Holds bits not yet emitted; after each put fewer than 8 are pending, in the low
         * accumulated bits.
         */
        private long accumulator = 0;
        private int accumulated = 0;

        /**
         * The value is masked to count bits and shifted in, and every full byte is emitted. Fewer
         * than 8 pending bits plus up to 32 new ones fit in the long. Example: put(0b101, 3) then
         * put(0b11111, 5) emits 0xBF.
         */
        void put(int value, int count) {
            accumulator = (accumulator << count) | (value & ((count == 32) ? 0xffffffffL : ((1L << count) - 1)));
            accumulated += count;
            while (accumulated >= 8) {
                accumulated -= 8;
                if (length == buffer.length) {
                    buffer = java.util.Arrays.copyOf(buffer, buffer.length * 2);
                }
                buffer[length++] = (byte) (accumulator >> accumulated);
            }
        }

        /**
         * Writes zeros in 16-bit pieces and ends with a piece of 0 to 16 bits; a put of 0 bits
         * changes nothing.
         */
        void putZeros(long count) {
            while (count > 16) {
                put(0, 16);
                count -= 16;
            }
            put(0, (int) count);
        }

        /**
         * Pads the pending bits with zeros up to the next byte boundary.
         */
        void alignToByte() {
            if (accumulated > 0) {
                put(0, 8 - accumulated);
            }
        }

        /**
         * Returns the whole backing array, not a copy; only the first length() bytes are valid.
         */
        byte[] bytes() {
            return buffer;
        }

        int length() {
            return length;
        }
    }
}
