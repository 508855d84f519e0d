/*
 * Reads, rewrites and creates RIFF/WAVE audio files together with their text tags.
 * WavRandomAccess.readMetadata scans an existing file into the shared chunk list, loads the
 * LIST/INFO chunk into a WavInfoTags and the first id3 chunk into an Id3Tag. updateMetadata then
 * rewrites those tags in place, and writeFromRandomAccess copies the chunks into WavOutputStream
 * with the tags regenerated. WavOutputStream can also build a new file: header chunks first, then
 * sample bytes, then on flush the zero fill and the ID3 chunk. WavInputStream reads a fixed-layout
 * header and PCM frames. The shared codePage, chunks, infoTags, id3Tags, input and output fields
 * tie these paths together, so readMetadata must run before updateMetadata or
 * writeFromRandomAccess.
 */
package com.torlemex.musicbox.mediaFormats;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * WAV Functions
 *
 */

public class WavFile {

    private static final String LOG_TAG = "Wav";

    /**
     * One chunk as seen in a file or in an INFO list: its fourcc, where its data starts, the size
     * from its header, the resolved internal id and, when loaded, its data bytes. It is a
     * non-static inner class so that getText and readHeader can use the enclosing codePage and
     * knownChunkIds.
     */
    private class WavChunk {
        byte fourcc[];
        long offset;                        // offset of chunk data
        int length = 0;                  // as found in header and written
        int chunkId = UNKNOWN_ID;           // chunk id as ID_xxx
        int marker = -1;
        byte data[] = null;                 // data - if null, read as needed

        /**
         * Casts each of the four bytes to a char. A missing fourcc, or one that is not exactly
         * four bytes, is logged and gives an empty string.
         */
        public String fourccAsString() {
            if (fourcc == null
                || fourcc.length != 4) {
                Log.w(LOG_TAG, "ChunkInfo.fourccAsString: Bad fourcc");
                return "";
            }
            String fourccString = "" + (char)fourcc[0] + (char)fourcc[1] + (char)fourcc[2] + (char)fourcc[3];
            return fourccString;
        }

        /**
         * Drops trailing zero bytes (the terminating NUL and any pad byte) before decoding, so
         * data "Pop\0" gives "Pop". The bytes are decoded as Windows-1252 when the enclosing
         * codePage is 1252 and as ISO-8859-1 otherwise. Any exception is printed and an empty
         * string is returned, and that includes the NullPointerException thrown when data was
         * never loaded.
         */
        public String getText() {
            String s = "";
            try {
                int dataLen = data.length;
                // Stops at index 0, so data made up only of zero bytes decodes to an empty string.
                while (dataLen >= 1 && data[dataLen-1] == 0 ) {
                    dataLen--;
                }
                if (codePage == 1252) {
                    s = new String(data, 0, dataLen, "Windows-1252");
                } else {
                    s = new String(data, 0, dataLen, "ISO8859-1");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        /**
         * Sets the id and the fourcc together so that the two cannot disagree. An id that
         * chunkIdToFourcc does not know gets four spaces as its fourcc.
         */
        public void setChunkId(final int newId) {
            chunkId = newId;
            fourcc = chunkIdToFourcc(newId);
        }

        /**
         * Records the header size and the data offset, and copies the fourcc so the caller can
         * reuse its buffer. The id is found by comparing the fourcc with the fourcc of every known
         * id, and stays UNKNOWN_ID when none of them matches.
         */
        public void readHeader(int cSize, byte cFourcc[], long cOffset) {
            length = cSize;
            offset = cOffset;
            fourcc = Arrays.copyOf(cFourcc, 4);
            chunkId = UNKNOWN_ID;
            for (int id: knownChunkIds) {
                if (Arrays.equals(cFourcc, chunkIdToFourcc(id))) {
                    chunkId = id;
                    return;
                }
            }
        }

    }

    /**
     * The sub-chunks of a LIST/INFO chunk, kept in file order, plus a count of zero bytes that
     * follow them. toBytes turns these into the LIST body that begins with "INFO", and totalSize
     * plus getPadding gives the size of that body.
     */
    private class WavInfoTags {
        private ArrayList<WavChunk> chunks = new ArrayList<WavChunk>();
        private int padding = 0;

        /**
         * Encodes with the same code page rule that getText uses for decoding. If the charset is
         * not supported, the result is an empty byte array.
         */
        private byte[] encodeText(final String s) {
            byte[] b = null;
            try {
                if (codePage == 1252) {
                    b = s.getBytes("Windows-1252");
                } else {
                    b = s.getBytes("ISO8859-1");
                }
            } catch (UnsupportedEncodingException e) {
                b = "".getBytes();
            }
            return b;
        }

        /**
         * Adds one byte for the NUL terminator, then rounds up to an even length. For example, 4
         * text bytes become 5 and then 6, while 3 text bytes become 4 and stay 4.
         */
        private int paddedLength(final byte[] b) {
            int len = b.length  + 1;    // add room for end of string
            if ((len & 1) == 1)  // add padding if odd length
                len++;
            return len;
        }

        /**
         * Builds a little-endian 32-bit value with the low byte first, so 6 becomes 06 00 00 00.
         */
        private byte[] encodeLength(int length) {
            byte[] le = new byte[]{(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)};
            return le;
        }

        /**
         * Keeps only the first four characters of a string of four or more characters. Shorter
         * strings are returned unchanged.
         */
        private String truncateYear(final String s) {
            if (s.length() >= 4) {
                final String yearString = s.substring(0, 4);
                Log.i(LOG_TAG, "year " + s + " changed to " + yearString);
                return yearString;
            }
            return s;   // return original
        }

        /**
         * A string that parses as an integer is wrapped in parentheses, so "17" gives "(17)" and
         * "017" also gives "(17)". Anything that does not parse, including text with spaces around
         * the digits, is returned as it is.
         */
        private String normalizeGenre(final String s) {
            try {
                final String genreString = "(" + Integer.parseInt(s) + ")";
                Log.i(LOG_TAG, "genre " + s + " changed to " + genreString);
                return genreString;  // export in (nn) format if genre was integer
            } catch (Exception e) {
                return s;   // return original
            }
        }

        /**
         * Returns the first position holding the id, or -1 when the id is absent.
         */
        private int indexOfChunk(final int id) {
            for (int i = 0; i < chunks.size(); i++) {
                if (chunks.get(i).chunkId  == id) {
                    return i;
                }
            }
            return -1;
        }

        public void setPadding(int size) {
            padding = size;
        }

        public int getPadding() {
            return padding;
        }

        /**
         * Counts 4 bytes for "INFO" plus an 8-byte header and data.length for each sub-chunk.
         * Padding is not included, and every chunk must have its data loaded. One chunk with 6
         * data bytes gives 4 + 8 + 6 = 18.
         */
        public int totalSize() {
            int total = 4;  // for INFO code
            for (WavChunk ci: chunks) {
                total += 8 + ci.data.length;
            }
            return total;
        }

        /**
         * Writes "INFO", then for each sub-chunk its fourcc, its header length and its full data
         * array (which can be one pad byte longer than that length), then padding zero bytes. The
         * output is totalSize() + padding bytes long, which matches the size that writeInfoChunk
         * puts in the LIST header.
         */
        public byte[] toBytes() {
            final ByteArrayOutputStream b = new ByteArrayOutputStream(totalSize() + padding);
            try {
                b.write(chunkIdToFourcc(ID_INFO));    // add the INFO code
                for (WavChunk ci : chunks) {
                    b.write(ci.fourcc);
                    b.write(encodeLength(ci.length));
                    b.write(ci.data);
                }
                for (int i = 0; i < padding; i++) {
                    b.write(0);
                }
            } catch (Exception e) {
                // not likely
            }
            return b.toByteArray();
        }

        public void addChunk(WavChunk ci) {
            chunks.add(ci);
        }

        /**
         * Assembles four bytes read low byte first into an int.
         */
        private int readLittleEndianInt(final InputStream f) throws IOException {
            int b = f.read() & 0xff;
            b |= (f.read() & 0xff) << 8;
            b |= (f.read() & 0xff) << 16;
            b |= (f.read() & 0xff) << 24;
            return b;
        }

        /**
         * Expects the LIST body, starting with "INFO", and walks its sub-chunks. Each sub-chunk
         * has a fourcc, a little-endian size and data rounded up to an even length. Sub-chunks are
         * added to the enclosing infoTags field rather than to this object, so callers set
         * infoTags to this instance before calling, as readMetadata does. For 22 bytes holding
         * "INFO" and an INAM sub-chunk of size 5: 18 bytes remain, the sub-chunk takes 8 + 6 = 14,
         * the 4 bytes left end the loop, and they become the padding.
         */
        public boolean parseInfoChunk(final byte[] bytes) {
            final InputStream f = new ByteArrayInputStream(bytes);
            try {
                // load the fourcc
                byte content[] = new byte[4];
                // Counts the bytes not yet consumed. position is the offset of the next sub-chunk
                // header within the array.
                int size = bytes.length;

                // first check for 'INFO'
                f.read(content);
                if (!fourccEquals(content, 'I', 'N', 'F', 'O')) {
                    String err = String.format(Locale.UK, "load: Bad file start, got %c%c%c%c (0x%02x%02x%02x%02x), expected INFO (0x494E464F).", content[0], content[1], content[2], content[3], content[0], content[1], content[2], content[3]);
                    Log.e(LOG_TAG, err);
                    return false;
                }
                size -= 4;

                // process the sub-chunks
                int position = 4;
                // A sub-chunk needs more than an 8-byte header, so 8 or fewer remaining bytes end
                // the walk.
                while (size > 8) {
                    // chunk type
                    f.read(content);
                    final int headerSize = readLittleEndianInt(f);
                    // RIFF data is word aligned, so an odd size is followed by one pad byte. The
                    // size from the header, without the pad, is what is stored as the chunk
                    // length.
                    int chunkSize = headerSize + (headerSize % 2); // round up
                    // A negative size, or one that runs past the end of the array, stops the walk.
                    // The bytes from that point on are then counted as padding below.
                    if (headerSize < 0 || 8 + chunkSize > size) {
                        String err = "Info tag " + String.format(Locale.UK, "%c%c%c%c", content[0], content[1], content[2], content[3]) + " at offset " + position + " invalid length " + chunkSize + " remaining " + size;
                        Log.w(LOG_TAG, err);
                        break;
                    }
                    final WavChunk info = new WavChunk();
                    // Here the offset stored is where the sub-chunk header starts within the INFO
                    // body, unlike file chunks, whose offset is where their data starts.
                    info.readHeader(headerSize, content, position);
                    // load chunk content
                    info.data = new byte[chunkSize];
                    f.read(info.data);
                    infoTags.addChunk(info);
                    position += 8 + chunkSize;  // Position for next chunk will be at the next 2 byte boundary
                    size -= 8 + chunkSize;
                }
                if (size > 0) {
                    // leftover bytes, assume padding
                    infoTags.setPadding(size);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            logTags();
            return true;
        }

        /**
         * An absent tag reads as an empty string, so the setters below treat "absent" and "empty"
         * as equal.
         */
        public String getTextById(int id) {
            int index = indexOfChunk(id);
            if (index >= 0) {
                return chunks.get(index).getText();
            } else {
                return "";
            }
        }

        /**
         * Builds a fresh chunk whose data is the encoded text followed by zero bytes up to the
         * padded length, so "Pop" is stored as P o p 0 with length 4. An existing chunk with the
         * same id is replaced in place, which keeps the order; otherwise the chunk is appended.
         */
        public void setTextChunk(final int id, final String s) {
            WavChunk ci = new WavChunk();

            final byte[] bytes = encodeText(s);
            ci.length = paddedLength(bytes);
            ci.setChunkId(id);
            ci.data = new byte[ci.length];

            System.arraycopy(bytes, 0, ci.data, 0, bytes.length);
            int index = indexOfChunk(id);
            if (index < 0) {
                chunks.add(ci);
            } else {
                chunks.set(index, ci);
            }

        }

        /**
         * Each setter below skips a value equal to the current text, so an unchanged tag keeps its
         * original chunk and size. This keeps the size differences measured by updateMetadata to
         * real changes.
         */
        public void setTitle(final String s) {
            if (getTitle().equals(s)) {
                return; // they are the same, no point setting
            }
            setTextChunk(ID_TITLE, s);
        }

        public void setAlbum(final String s) {
            if (getAlbum().equals(s)) {
                return; // they are the same, no point setting
            }
            setTextChunk(ID_ALBUM, s);
        }

        public void setArtist(final String s) {
            if (getArtist().equals(s)) {
                return; // they are the same, no point setting
            }
            setTextChunk(ID_ARTIST, s);
        }

        public void setAlbumArtist(final String s) {
            if (getAlbumArtist().equals(s)) {
                return; // they are the same, no point setting
            }
            setTextChunk(ID_ALBUM_ARTIST, s);
        }

        public void setTrackNumber(final String s) {
            if (getTrackNumber().equals(s)) {
                return; // they are the same, no point setting
            }
            setTextChunk(ID_TRACK_NUMBER, s);
        }

        public void setGenre(final String s) {
            if (getGenre().equals(s)) {
                return; // they are the same, no point setting
            }
            setTextChunk(ID_GENRE, s);
        }

        public void setYear(final String s) {
            if (getYear().equals(s)) {
                return; // they are the same, no point setting
            }
            setTextChunk(ID_YEAR, s);
        }

        public void setExtraText(final String s) {
            if (getExtraText().equals(s)) {
                return; // they are the same, no point setting
            }
            setTextChunk(ID_EXTRA_TEXT, s);
        }

        /**
         * Logs each sub-chunk's fourcc, offset, header length, stored byte count and decoded text.
         */
        public void logTags() {
            for (WavChunk ci: chunks) {
                Log.i(LOG_TAG, "tag " + ci.fourccAsString() + "" + ci.offset + " len " + ci.length + "(" + ci.data.length + ") " + ci.getText());
            }

        }

        public String getTitle() {
            return getTextById(ID_TITLE);
        }

        public String getAlbum() {
            return getTextById(ID_ALBUM);
        }

        public String getArtist() {
            return getTextById(ID_ARTIST);
        }

        public String getAlbumArtist() {
            return getTextById(ID_ALBUM_ARTIST);
        }

        public String getTrackNumber() {
            return getTextById(ID_TRACK_NUMBER);
        }

        public String getGenre() {
            return getTextById(ID_GENRE);
        }

        public String getYear() {
            return getTextById(ID_YEAR);
        }

        public String getExtraText() {
            return getTextById(ID_EXTRA_TEXT);
        }

        /**
         * Applies the non-empty values only; tags already present and not given keep their values.
         * Genre is normalized and year is cut to four characters first. composer, numCd,
         * trackTotal and picture are not stored in INFO. Returns totalSize, which does not include
         * padding.
         */
        public int applyTags(final String title, final String artist, final String album, final String albumArtist, final String composer, String genre, String year, final String numCd, String trackNum, final int trackTotal, String picture) {
            // An empty genre or year is turned into null so that the checks below skip it.
            if (genre != null && genre.length() > 0) {
                genre = normalizeGenre(genre);
            } else {
                genre = null;
            }

            if (year != null && year.length() > 0) {
                year = truncateYear((year));
            } else {
                year = null;
            }

            if (title != null && title.length() > 0) {
                setTitle(title);
            }
            if (album != null && album.length() > 0) {
                setAlbum(album);
            }
            if (artist != null && artist.length() > 0) {
                setArtist(artist);
            }
            if (trackNum != null && trackNum.length() > 0) {
                setTrackNumber(trackNum);
            }
            if (albumArtist != null && albumArtist.length() > 0) {
                setAlbumArtist(albumArtist);
            }
            if (genre != null && genre.length() > 0) {
                setGenre(genre);
            }
            if (year != null && year.length() > 0) {
                setYear(year);
            }
            return totalSize();
        }

    }

    // Start of File
    //  'RIFF'
    //  FILESIZE - 8
    //  'WAVE'

    private static final int ID_RIFF = 0;
    /**
     * Internal chunk ids, mapped to fourcc codes by chunkIdToFourcc. Only their distinctness
     * matters.
     */
    private static final int ID_FORMAT = 1;
    private static final int ID_DATA = 2;
    private static final int ID_INFO_CONTAINER = 3;
    private static final int ID_ID3 = 4;
    private static final int ID_PADDING = 5;
    private static final int ID_CODEPAGE = 6;

    /**
     * Given to a LIST chunk once its list type is found to be INFO. ID_INFO_CONTAINER is the raw
     * LIST fourcc.
     */
    private static final int ID_INFO = 7;
    private static final int ID_TITLE = 11;
    private static final int ID_ARTIST = 12;
    private static final int ID_ALBUM = 13;
    private static final int ID_TRACK_NUMBER = 14;
    private static final int ID_GENRE = 15;
    private static final int ID_YEAR = 16;
    private static final int ID_ALBUM_ARTIST = 17;
    private static final int ID_EXTRA_TEXT = 18;
    private static final int ID_OTHER_TEXT = 19;

    /**
     * Used as the "no code page" value of codePage, not as a chunk id. It shares the value 0 with
     * ID_RIFF.
     */
    private static final int ID_NONE = 0;
    private static final int UNKNOWN_ID = -1;

    /**
     * Block size of the scratch buffer that skipBytes reads into.
     */
    private final static int SKIP_BUFFER_SIZE = 512;

    private byte[] buffer;

    /**
     * Block size for copyData. It is also the base size for the WavOutputStream sample buffer.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Both header sizes are 8 bytes: a 4-byte fourcc followed by a 4-byte little-endian length.
     */
    private static final int HEADER_SIZE = 2 * 4;  // fourcc and length
    private static final int CHUNK_HEADER_SIZE = 2 * 4;  // fourcc and length
    /**
     * Body size of a PCM fmt chunk: format tag, channels, sample rate, byte rate, block align and
     * bits per sample.
     */
    private static final int FMT_CHUNK_SIZE = 16;

    private int position = 0;

    /**
     * Shared by the text encoding and decoding in both tag classes. It is set from a CSET chunk by
     * readMetadata, or to 1252 by writeHeaders. Any value other than 1252 falls back to
     * ISO-8859-1.
     */
    private int codePage = ID_NONE;

    // used for both read and write
    private ArrayList<WavChunk> chunks = new ArrayList<WavChunk>();
    /**
     * Null until readMetadata finds an id3 chunk, or until updateMetadata or writeHeaders creates
     * a tag.
     */
    private Id3Tag id3Tags;
    /**
     * Null until readMetadata finds a LIST/INFO chunk, or until one of the header writers builds
     * it.
     */
    private WavInfoTags infoTags;

    /**
     * readHeader compares a fourcc against every id in this list. An id left out here would always
     * be read as UNKNOWN_ID.
     */
    private int knownChunkIds[] = {ID_RIFF, ID_FORMAT, ID_DATA, ID_INFO_CONTAINER, ID_ID3, ID_PADDING, ID_CODEPAGE, ID_INFO, ID_TITLE, ID_ARTIST, ID_ALBUM, ID_TRACK_NUMBER, ID_GENRE, ID_YEAR, ID_ALBUM_ARTIST, ID_EXTRA_TEXT, ID_OTHER_TEXT};

    /**
     * Sequential reader for a fixed layout. The fields come from fixed offsets in the first 44
     * bytes. The chunk whose size sits at bytes 40 to 43 is skipped, and the next 8 bytes are
     * taken as the data chunk header. Call readHeader before any read of samples.
     */
    public class WavInputStream extends FileInputStream {

        /**
         * pcmBuffer bounds how many packed 24-bit bytes one readPcmFramesExpanded call can take.
         */
        public WavInputStream(File file, int size) throws FileNotFoundException {
            super(file);
            pcmBuffer = new byte[size];
            fileName = file.getName();
        }

        int channels;
        int sampleRate;
        int bitsPerSample;
        int dataLength;
        byte pcmBuffer[];
        String fileName;

        /**
         * channels and bitsPerSample take only the low byte of their 16-bit fields. The 32-bit
         * fields are little-endian, so their bytes are passed to bigEndianToInt in reverse: 44 AC
         * 00 00 gives 44100. If the file length does not match the sizes found, dataLength is
         * derived from the file length instead. With a 1052-byte file and nothing skipped, that
         * gives 1052 - 52 = 1000. An early end of file leaves the fields at their earlier values.
         */
        public void readHeader(long fileLen) throws IOException {
            // Read the first 44 bytes of the header
            final int normalHeaderSize = 44 + 8;
            byte header[] = new byte[normalHeaderSize];
            if (read(header, 0, 44) == -1) {
                return;
            }

            channels = header[22];
            sampleRate = bigEndianToInt(header[27], header[26], header[25], header[24]);
            bitsPerSample = header[34];

            final int infoLength = bigEndianToInt(header[43], header[42], header[41], header[40]);
            // skip the bytes whose length is given at the end of the header
            if (skipBytes(infoLength) == -1) {
                return;
            }

            // read next 8 bytes, should be 'data' and chunk length
            if (read(header, 44, 8) == -1) {
                return;
            }

            dataLength = bigEndianToInt(header[51], header[50], header[49], header[48]);

            final int expectedFileLength = dataLength + normalHeaderSize + infoLength;

            // Check file length matches
            if (expectedFileLength != (int) fileLen) {
                Log.d(LOG_TAG, "WavFileInputStream: readHeader - file " + fileName + ", dataLen (" + dataLength + ") did not match fileLen - header (" + fileLen + " - " + (infoLength + normalHeaderSize) + ")");
                dataLength = (int) fileLen - normalHeaderSize - infoLength; // use the value derived from file length
            }

        }

        public int getChannels() {
            return channels;
        }

        public int getDataLength() {
            return dataLength;
        }

        public int getBitsPerSample() {
            return bitsPerSample;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        /**
         * At 16 bits the bytes are read straight into pcm. At 24 bits the packed samples go into
         * pcmBuffer, and each sample is then written to pcm as four bytes: its three bytes plus a
         * sign byte, so 00 00 80 becomes 00 00 80 FF. The return value is the count of packed
         * bytes read, not the expanded count written. Other depths return -1.
         */
        public int readPcmFramesExpanded(byte pcm[], final int bufferOffset, final int framesToRead) throws IOException {

            int toReadBytes;
            int returnedBytes = -1;

            final int bytesPerSample = (bitsPerSample / 8);

            if (bytesPerSample == 2) {
                toReadBytes = framesToRead * channels * bytesPerSample;
                // Check adequate buffer is available
                if ((toReadBytes > (pcm.length - bufferOffset))) {
                    Log.e(LOG_TAG, "readPcmFramesExpFlac: buffer length " + pcm.length + " with offset " + bufferOffset + " too small for " + framesToRead + " frames at 16 bits per sample");
                    return -1;
                }
                returnedBytes = read(pcm, bufferOffset, toReadBytes);
            } else if (bytesPerSample == 3) {
                returnedBytes = -1;
                // read all the data as 24 bit
                toReadBytes = framesToRead * channels * bytesPerSample;
                // Check adequate buffer is available
                if ((framesToRead * channels * 4) > (pcm.length - bufferOffset)) {
                    Log.e(LOG_TAG, "readPcmFramesExpFlac: buffer length " + pcm.length + " with offset " + bufferOffset + " too small for " + framesToRead + " frames expanded to 32 bits per sample");
                    return -1;
                }
                if (toReadBytes > pcmBuffer.length) {
                    Log.e(LOG_TAG, "readPcmFramesExpFlac: frameCount " + framesToRead + " needs " + toReadBytes + " bytes but pcm array size is " + pcmBuffer.length);
                    return -1;
                }

                returnedBytes = read(pcmBuffer, 0, toReadBytes);

                // expand 24bit samples to 32bit by sign extending
                int off = bufferOffset;
                for (int i = 0; i < toReadBytes; i += bytesPerSample) {
                    pcm[off++] = pcmBuffer[i];
                    pcm[off++] = pcmBuffer[i + 1];
                    pcm[off++] = pcmBuffer[i + 2];
                    pcm[off++] = (byte) (((pcmBuffer[i + 2] & 0x80) > 0) ? 0xff : 0); // sign extend to 32 bits
                }
            } else {
                // not valid size
                Log.e(LOG_TAG, "readPcmFramesExpFlac: bitsPerSample=" + bitsPerSample + ", expecting 16 or 24");
            }

            return returnedBytes;
        }

        /**
         * Reads frames without conversion. For example, 100 stereo 16-bit frames are 100 * 2 * 2 =
         * 400 bytes.
         */
        public int readPcm(byte[] b, final int offset, int framesToRead) throws IOException {
            int toReadBytes = framesToRead * channels * (bitsPerSample / 8);

            // Check adequate buffer is available
            if ((toReadBytes > (b.length - offset))) {
                Log.e(LOG_TAG, "readPcm: buffer length " + b.length + " with offset " + offset + " too small for " + toReadBytes + " bytes (" + framesToRead + " frames)");
                return -1;
            }

            return read(b, offset, toReadBytes);
        }

        /**
         * Skips by reading blocks of at most 512 bytes until the full count is consumed. It
         * returns -1 if the file ends first. A count of zero or less reads nothing and returns 0.
         */
        public int skipBytes(int skipBytes) throws IOException {
            // Skip requested number of bytes by reading them
            byte[] b = new byte[SKIP_BUFFER_SIZE];
            int totalSkipped;
            int skipped;
            for (totalSkipped = 0; totalSkipped < skipBytes; totalSkipped += skipped) {
                int requested = (skipBytes-totalSkipped > b.length)?b.length:skipBytes-totalSkipped;
                for (skipped = 0; skipped < requested; ) {
                    int bytesRead = read(b, skipped, requested - skipped);
                    if (bytesRead == -1) {
                        // end of file before end of skip
                        Log.e(LOG_TAG, "WavFileInputStream: skipBytes unexpected end of file");
                        return -1;
                    }
                    skipped += bytesRead;
                }
            }

            // The inner loop stops exactly at each requested block size, so this differs only for
            // a negative request.
            if (totalSkipped != skipBytes) {
                Log.d(LOG_TAG, "WavFileInputStream: skipped too much, req " + skipBytes + ", actual " + totalSkipped);
            }
            return totalSkipped;
        }
    }

    /**
     * Writes a new WAVE file front to back. Because the stream cannot go back, the header methods
     * compute every size in advance. mDataRemaining counts the sample bytes still owed to the
     * declared data size, and flush pays that debt with zeros before appending the ID3 chunk.
     */
    public class WavOutputStream extends FileOutputStream {
        private int mDataRemaining = 0;
        private int bitsPerSample = 0;
        private byte sampleBuffer[];

        /**
         * Sized at 3/2 of the largest input block because 16-bit to 24-bit expansion turns 2 bytes
         * into 3. Packing only shrinks the data. With BUFFER_SIZE this gives 12288 bytes.
         */
        public WavOutputStream(File file, int size) throws FileNotFoundException {
            super(file);
            sampleBuffer = new byte[size * 3 / 2];  // Buffer 3/2 of what will be given, for 16 to 24 bit expansion
        }

        private void writeFourcc(char a, char b, char c, char d) throws IOException {
            byte[] fourcc = new byte[]{(byte) a, (byte) b, (byte) c, (byte) d};
            write(fourcc);
        }

        /**
         * Writes the fourcc for the id, then the size as little-endian.
         */
        private void writeChunkHeader(int id, int size) throws IOException {
            final byte[] bytes = chunkIdToFourcc(id);
            write(bytes);
            writeUint32(size);
        }

        /**
         * Low byte first, so 0x12345678 is written as 78 56 34 12.
         */
        private void writeUint32(int value) throws IOException {
            byte[] b = new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
            write(b);
        }

        private void writeUint16(int value) throws IOException {
            byte[] b = new byte[]{(byte) value, (byte) (value >> 8)};
            write(b);
        }

        /**
         * Writes a JUNK chunk with size zero bytes, taking size + 8 bytes in total.
         */
        private void writePaddingChunk(int size) throws IOException {
            writeChunkHeader(ID_PADDING, size);
            for (int i=0; i<size; i++) {
                write(0);
            }
        }

        /**
         * An 8-byte CSET body made of codePage and three zero words. readMetadata reads only the
         * first word.
         */
        private void writeCodePageChunk() throws IOException {
            writeChunkHeader(ID_CODEPAGE, 4 * 2);   // four 16 bit values
            writeUint16(codePage);
            writeUint16(0);
            writeUint16(0);
            writeUint16(0);
        }


        /**
         * The header size equals the length of toBytes, since both are totalSize plus padding.
         */
        private void writeInfoChunk() throws IOException {
            writeChunkHeader(ID_INFO_CONTAINER, infoTags.totalSize() + infoTags.getPadding());
            write(infoTags.toBytes());
        }

        /**
         * The length covers everything after this 8-byte header, starting with the "WAVE" id.
         */
        private void writeRiffHeader(final int length) throws IOException {
            writeChunkHeader(ID_RIFF, length);
            writeFourcc('W', 'A', 'V', 'E');
        }

        /**
         * The size is computed from computeSize plus getPaddingSize, so toBytes must produce
         * exactly that many bytes. An odd size gets one zero pad byte, and the size written in the
         * header includes that byte.
         */
        private void writeMetadataChunk() throws IOException {
            final int length = id3Tags.computeSize() + id3Tags.getPaddingSize();
            final int pad = length % 2;
            writeChunkHeader(ID_ID3, length + pad);  // write chunk header for the ID3 tag
            write(id3Tags.toBytes());
            if (pad == 1) {
                write(0);   // pad if odd size
            }
        }

        /**
         * Does anything only when an ID3 tag is set. It first writes zeros for any sample bytes
         * not yet supplied, so the data chunk reaches the size declared in the header, then it
         * appends the ID3 chunk counted in the RIFF size. Each call writes again, so call it once,
         * after the last sample. A negative mDataRemaining writes no zeros.
         */
        @Override
        public void flush() throws IOException {
            if (id3Tags != null) {
                Log.i(LOG_TAG, "writing mDataRemaining " + mDataRemaining);
                // write padded zero samples
                for (int i=0; i<mDataRemaining; i++) {
                    write(0);
                }
                writeMetadataChunk();
            }
        }

        /**
         * Writes RIFF, fmt, LIST/INFO with title, album and track number, then the data header. It
         * writes no CSET or JUNK chunk, and it sets neither mDataRemaining nor id3Tags. For stereo
         * 16-bit audio with 1000 frames (4000 data bytes) and an INFO size of 38, the total is 8 +
         * 4 + 46 + 24 + 8 + 4000 = 4090, and 4082 goes into the RIFF header.
         */
        public void writeTaggedHeaders(String title, String album, int trackNum,
                              int sampleRate, int channels, final int bitsPerSample, final int numFrames)
                throws IOException {

            int dataLength = numFrames * (channels * bitsPerSample / 8);
            this.bitsPerSample = bitsPerSample;
            String trackNumText = Integer.toString(trackNum);
            infoTags = new WavFile.WavInfoTags();
            infoTags.setTitle(title);
            infoTags.setAlbum(album);
            infoTags.setTrackNumber(trackNumText);
            final int infoSize = infoTags.totalSize();
            int idSize = (infoSize != 0 ? (CHUNK_HEADER_SIZE + infoSize) : 0);
            final int totalSize = HEADER_SIZE + 4 + idSize + CHUNK_HEADER_SIZE + FMT_CHUNK_SIZE + CHUNK_HEADER_SIZE + dataLength;

            writeRiffHeader(totalSize - HEADER_SIZE);
            writeFormatChunk(sampleRate, channels, bitsPerSample);

            if (infoSize != 0) {
                writeInfoChunk();
            }
            writeChunkHeader(ID_DATA, dataLength);
        }

        /**
         * At 24 bits, each 2-byte little-endian sample gets a zero low byte in front, so 34 12
         * becomes 00 34 12. len must be even and at most the constructor size. mDataRemaining
         * drops by the bytes actually written.
         */
        public void writeExpandedSamples(byte b[], int offset, int len) throws IOException {
            if (bitsPerSample == 24) {
                // convert 16 bit samples to 24 bit samples
                int readPos = 0;
                int writePos = 0;
                int writeLen = len * 3 / 2;
                while (readPos < len) {
                    sampleBuffer[writePos++] = 0;
                    sampleBuffer[writePos++] = b[offset + readPos++];
                    sampleBuffer[writePos++] = b[offset + readPos++];
                }
                write(sampleBuffer, 0, writeLen);
                mDataRemaining -= writeLen;
            } else {
                // already 16 bit samples, use as is
                write(b, offset, len);
                mDataRemaining -= len;
            }
        }

        /**
         * Takes 4-byte little-endian sample containers, such as those produced by
         * readPcmFramesExpanded. At 24 bits it keeps the low three bytes, so 00 00 80 FF becomes
         * 00 00 80. Otherwise it keeps bytes 1 and 2, so AA 34 12 BB becomes 34 12, which is the
         * top 16 bits of a sign-extended 24-bit sample. len must be a multiple of 4.
         */
        public void writePackedSamples(byte b[], int offset, int len) throws IOException {
            int lenBytes;
            int readPos = 0;
            int writePos = 0;
            if (bitsPerSample == 24) {
                // convert 32 bit samples to 24 bit samples
                lenBytes = len * 3 / 4; // take three of every four bytes
                while (readPos < len) {
                    sampleBuffer[writePos++] = b[offset + readPos++];
                    sampleBuffer[writePos++] = b[offset + readPos++];
                    sampleBuffer[writePos++] = b[offset + readPos++];
                    readPos++;  // step over last sample byte
                }
            } else {
                // convert 32 bit samples to 16 bit samples
                // discard leading and trailing bytes
                lenBytes = len/2;
                while (readPos < len) {
                    readPos++;  // skip leading byte
                    sampleBuffer[writePos++] = b[offset + readPos++];
                    sampleBuffer[writePos++] = b[offset + readPos++];
                    readPos++;  // skip trailing byte
                }
            }
            write(sampleBuffer, 0, lenBytes);
            mDataRemaining -= lenBytes;
        }

        public void writeRawSamples(byte b[], int offset, int len) throws IOException {
            // pass samples through unchanged
            write(b, offset, len);
            mDataRemaining -= len;
        }

        /**
         * Format tag 1 is integer PCM. The block align is the bytes per frame, and the byte rate
         * is the sample rate times that. At 44100 Hz, stereo, 16 bits: block align 4, byte rate
         * 176400.
         */
        private void writeFormatChunk(final int sampleRate, final int channels, final int bitsPerSample) throws IOException {
            final int blockAlign = (channels * bitsPerSample / 8);
            writeChunkHeader(ID_FORMAT, FMT_CHUNK_SIZE);
            writeUint16(1);

            writeUint16(channels);
            writeUint32(sampleRate);
            writeUint32(sampleRate * blockAlign);
            writeUint16(blockAlign);
            writeUint16(bitsPerSample);
        }

        /**
         * Sets codePage to 1252 for the whole object, then builds INFO and ID3 tags from the same
         * values. The RIFF size must include the ID3 chunk that flush appends after the samples.
         * For 4000 data bytes, infoSize 30 and metaSize 101: 20 + 38 + 520 = 578, then 578 + 24 +
         * 110 + 8 + 4000 = 4720.
         */
        private void writeHeaders(
                int sampleRate, int channels, final int bitsPerSample, final int numFrames,
                String title,
                String artist,
                String album,
                String albumArtist,
                String composer,
                String genre,
                String year,
                String cd,
                String trackNum,
                final int trackTotal,
                final String pictureFilename,
                byte[] pictureData)
                throws IOException {

            int dataLength = channels * bitsPerSample / 8 * numFrames;
            this.mDataRemaining = dataLength;
            this.bitsPerSample = bitsPerSample;

            codePage = 1252;
            infoTags = new WavInfoTags();
            final int infoSize = infoTags.applyTags(
                    title,
                    artist,
                    album,
                    albumArtist,
                    composer,
                    genre,
                    year,
                    cd,
                    trackNum,
                    trackTotal,
                    pictureFilename);

            id3Tags = new Id3Tag();
            final int metaSize = id3Tags.UpdateAll0(title, artist, album, albumArtist, composer, genre, year, cd, trackNum, trackTotal, pictureFilename, pictureData);
            id3Tags.setPaddingSize(0);

            // header is
            //  RIFF header and WAVE id
            //  code page chunk
            //  info chunk, if there are info tags
            //  padding chunk of 512 bytes
            //  format chunk
            //  data chunk
            //  ID3 chunk, written after the samples

            int idSize = 4 + CHUNK_HEADER_SIZE + 8;          // WAVE id and code page chunk
            if (infoSize != 0) {
                idSize += CHUNK_HEADER_SIZE + infoSize;      // info chunk
            }

            idSize += CHUNK_HEADER_SIZE + 512;               // padding chunk

            int fmtSize = CHUNK_HEADER_SIZE + FMT_CHUNK_SIZE;     // format chunk

            int metaChunkSize = 0;
            if (metaSize != 0) {
                // metaSize is taken as the ID3 body that flush will write. An odd body carries one
                // pad byte.
                metaChunkSize = CHUNK_HEADER_SIZE + metaSize + metaSize % 2;   // with the pad byte of an odd tag
            }

            final int riffSize = idSize + fmtSize + metaChunkSize + CHUNK_HEADER_SIZE + dataLength;

            writeRiffHeader(riffSize); // exclude RIFF id and length

            writeCodePageChunk();
            if (infoSize != 0) {
                writeInfoChunk();
            }
            writePaddingChunk(512);
            writeFormatChunk(sampleRate, channels, bitsPerSample);
            writeChunkHeader(ID_DATA, dataLength);                              // normal Data chunk header
        }

        /**
         * Passes the picture as a file name and no raw picture bytes.
         */
        public void writeHeadersWithTags(
                int sampleRate, int channels, final int bitsPerSample, final int numFrames,
                final String title, final String artist, final String album, final String albumArtist, final String composer, final String genre, final String year, final String numCd, final String trackNum, final int trackTotal, final String picture) throws IOException {
            writeHeaders(sampleRate, channels, bitsPerSample, numFrames, title,
                    artist, album, albumArtist, composer, genre, year, numCd,
                    trackNum, trackTotal, picture, null
            );
        }

        /**
         * Passes raw picture bytes and no picture file name.
         */
        public void writeHeadersWithRawTags(
                int sampleRate, int channels, final int bitsPerSample, final int numFrames,
                final String title, final String artist, final String album, final String albumArtist, final String composer, final String genre, final String year, final String numCd, final String trackNum, final int trackTotal, final byte[] pictureData) throws IOException {
            writeHeaders(sampleRate, channels, bitsPerSample, numFrames, title,
                    artist, album, albumArtist, composer, genre, year, numCd,
                    trackNum, trackTotal, null, pictureData
            );
        }


    }

    /**
     * Compares each byte with the char cast to a byte. A missing array, or one that is not four
     * bytes long, is logged and gives false.
     */
    private boolean fourccEquals(byte a[], char b, char c, char d, char e) {
        if (a == null
            || a.length != 4) {
            Log.w(LOG_TAG, "fourccEquals: Bad fourcc");
            return false;
        }
        if (a[0] == (byte) b) {
            if (a[1] == (byte) c) {
                if (a[2] == (byte) d) {
                    if (a[3] == (byte) e) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns a new array on each call, so callers may keep or change it. An unknown id is logged
     * and gets four spaces.
     */
    public byte[] chunkIdToFourcc(final int chunkId) {
        byte[] b;
        switch(chunkId) {
            case ID_TITLE: b = new byte[]{'I', 'N', 'A', 'M'}; break;
            case ID_ARTIST: b = new byte[]{'I', 'A', 'R', 'T'}; break;
            case ID_ALBUM: b = new byte[]{'I', 'P', 'R', 'D'}; break;
            case ID_TRACK_NUMBER: b = new byte[]{'I', 'T', 'R', 'K'}; break;
            case ID_GENRE: b = new byte[]{'I', 'G', 'N', 'R'}; break;
            case ID_YEAR: b = new byte[]{'I', 'C', 'R', 'D'}; break;
            case ID_ALBUM_ARTIST: b = new byte[]{'I', 'A', 'A', 'R'}; break;
            case ID_EXTRA_TEXT: b = new byte[]{'I', 'C', 'M', 'T'}; break;
            case ID_OTHER_TEXT: b = new byte[]{'I', 'S', 'B', 'J'}; break;
            case ID_DATA: b = new byte[]{'d', 'a', 't', 'a'}; break;
            case ID_FORMAT: b = new byte[]{'f', 'm', 't', ' '}; break;
            case ID_RIFF: b = new byte[]{'R', 'I', 'F', 'F'}; break;
            case ID_INFO: b = new byte[]{'I', 'N', 'F', 'O'}; break;
            case ID_INFO_CONTAINER: b = new byte[]{'L', 'I', 'S', 'T'}; break;
            case ID_ID3: b = new byte[]{'i', 'd', '3', ' '}; break;
            case ID_PADDING: b = new byte[]{'J', 'U', 'N', 'K'}; break;
            case ID_CODEPAGE: b = new byte[]{'C', 'S', 'E', 'T'}; break;
            default:
                Log.w(LOG_TAG, "undefined CKID " + chunkId);
                b = new byte[]{(byte)0x20, (byte)0x20, (byte)0x20, (byte)0x20}; break;
        }
        return b;
    }

    /**
     * Needs output set and input already read by readMetadata. Index 0, the RIFF chunk, is
     * replaced by a new header. The INFO and ID3 chunks are rebuilt from the tag objects, and
     * every other chunk is copied byte for byte from the input. The RIFF size is 4 plus, for each
     * chunk, 8 plus its even-rounded body.
     */
    public boolean writeFromRandomAccess() throws IOException {
        if (input == null
            || output == null) {
            Log.e(LOG_TAG, "writeFromRaf: raf is " + ((input == null)?"null":"") + "" + ((output==null)?"null":""));
            return false;
        }
        if (chunks == null
            || chunks.isEmpty()) {
            Log.e(LOG_TAG, "writeFromRaf: chunkList is " + ((chunks == null)?"null":"empty"));
            return false;
        }

        int totalSize = 4;  // for the WAVE id

        for (int chunkIndex=1; chunkIndex< chunks.size(); chunkIndex++) {
            if (chunks.get(chunkIndex).chunkId == ID_INFO) {
                totalSize += 8 + infoTags.totalSize() + infoTags.getPadding();
            } else if (chunks.get(chunkIndex).chunkId == ID_ID3) {
                // With the ID3 padding set to zero, the pad byte counted here depends only on
                // computeSize, exactly as in writeMetadataChunk.
                id3Tags.setPaddingSize(0);
                totalSize += 8 + id3Tags.computeSize() + id3Tags.getPaddingSize() + id3Tags.computeSize() % 2;
            } else {
                totalSize += 8 + chunks.get(chunkIndex).length + chunks.get(chunkIndex).length %2;
            }
        }

        output.writeRiffHeader(totalSize);

        for (int chunkIndex=1; chunkIndex< chunks.size(); chunkIndex++) {
            if (chunks.get(chunkIndex).chunkId == ID_INFO) {
                output.writeInfoChunk();
            } else if (chunks.get(chunkIndex).chunkId == ID_ID3) {
                output.writeMetadataChunk();
            } else {
                // The offset points at the chunk data, so the copy starts 8 bytes earlier to
                // include the header. For a fmt chunk at offset 20 with length 16, that copies 24
                // bytes from offset 12.
                copyData(chunks.get(chunkIndex).offset-8, chunks.get(chunkIndex).length +chunks.get(chunkIndex).length % 2+8);
            }
        }
        return true;
    }

    /**
     * a is the most significant byte. The masks drop the sign extension of each byte, so (0, 0,
     * 0x01, 0xF4) gives 500.
     */
    private int bigEndianToInt(byte a, byte b, byte c, byte d) {
        return (( (a << 24) & 0xff000000) |
                ( (b << 16) & 0x00ff0000) |
                ( (c << 8)  & 0x0000ff00) |
                ( d         & 0x000000ff));
    }

    /**
     * Seeks the input, then copies in blocks of up to 8192 bytes. For example, 20000 bytes go as
     * 8192, 8192 and 3616.
     */
    private void copyData(final long offset, long length) throws IOException {
        byte buffer[] = new byte[BUFFER_SIZE];
        input.seek(offset);

        while (length > 0) {
            int blockSize;
            if (length > BUFFER_SIZE) {
                blockSize = BUFFER_SIZE;
            } else {
                blockSize = (int) length;
            }
            input.read(buffer, 0, blockSize);
            output.write(buffer, 0, blockSize);
            length -= blockSize;
        }
    }

    /**
     * Opened read-write so that updateMetadata can rewrite the chunks in front of the sample data
     * in place. It fills the enclosing chunks, codePage, infoTags and id3Tags fields.
     */
    public class WavRandomAccess extends RandomAccessFile {
        public WavRandomAccess(File f) throws FileNotFoundException {
            super(f, "rw");
        }

        private int indexOfChunkId(int id) {
            for (int i = 0; i< chunks.size(); i++) {
                if (chunks.get(i).chunkId== id) {
                    return i;
                }
            }
            return -1;  // not found
        }

        /**
         * Reads two bytes low byte first.
         */
        private int readUint16() throws IOException {
            byte[] b2 = new byte[2];
            read(b2);
            return bigEndianToInt((byte) 0, (byte) 0, b2[1], b2[0]);  // little to big endian
        }

        /**
         * Reads four bytes low byte first.
         */
        private int readUint32() throws IOException {
            byte[] b4 = new byte[4];
            read(b4);
            return bigEndianToInt(b4[3],b4[2],b4[1],b4[0]);  // little to big endian
        }

        /**
         * Checks for RIFF, then WAVE, and records every chunk after them with its data offset.
         * CSET sets codePage. The first LIST whose type is INFO, and which fits in the file, is
         * loaded and parsed. The first id3 chunk that fits is loaded and parsed. After each chunk
         * the file pointer moves to the next even boundary, whatever was read. Returns false on a
         * bad start or a short read.
         */
        public boolean readMetadata(boolean importing) throws  IOException {
            final int fileLength;
            final byte fourcc[] = new byte[4];   // used to check file contents

            seek(0);                                // start at beginning of file

            int read = read(fourcc);            // read chunk
            if (!fourccEquals(fourcc, 'R', 'I', 'F', 'F')) {
                String err = String.format(Locale.UK, "readMetadata: Bad file start, got (0x%02x%02x%02x%02x), expected RIFF (0x52494646).", fourcc[0], fourcc[1], fourcc[2], fourcc[3]);
                Log.e(LOG_TAG, err);
                return false;
            }

            // next int is the RIFF chunk length
            fileLength = readUint32();   // read chunk length

            // Clearing lets a repeated call start over. Index 0 is always the RIFF chunk, which is
            // why later loops start at 1.
            chunks.clear();

            // First chunk is 'RIFF' header
            WavChunk chunkData = new WavChunk();
            // The RIFF chunk offset is 8, where "WAVE" begins, and its length is the RIFF size
            // field.
            chunkData.readHeader(fileLength, fourcc, getFilePointer());
            chunks.add(chunkData);

            read = read(fourcc);            // read chunk
            if (!fourccEquals(fourcc, 'W', 'A', 'V', 'E')) {
                String err = String.format(Locale.UK, "readMetadata: Bad file type, got (0x%02x%02x%02x%02x), expected WAVE (0x57415645).", fourcc[0], fourcc[1], fourcc[2], fourcc[3]);
                Log.e(LOG_TAG, err);
                return false;
            }

            int end = fileLength;
            boolean hasId3Tags = false;
            boolean hasInfoTags = false;
            while (getFilePointer() < end) {
                read = read(fourcc);                // Check four character id
                if (4 == read) {
                    // four characters read
                    final int headerSize = readUint32();    // read header size
                    // The chunk is followed by a pad byte when its size is odd.
                    int chunkSize = headerSize + (headerSize % 2);
                    WavChunk info = new WavChunk();
                    info.readHeader(headerSize, fourcc, getFilePointer());
                    info.marker = 0;
                    chunks.add(info);

                    Log.i(LOG_TAG, "Chunk " + info.fourccAsString() + "" + info.offset + " length " + info.length);
                    switch (info.chunkId) {
                        case ID_CODEPAGE:
                            codePage = readUint16();
                            if (codePage == 1252) {
                                Log.w(LOG_TAG, "codePage " + codePage);
                            } else if (codePage != ID_NONE) {
                                Log.w(LOG_TAG, "codePage " + codePage + " unknown, using default");
                                codePage = ID_NONE;
                            }
                            break;

                        case ID_INFO_CONTAINER:
                            // read the full list
                            read(fourcc);
                            // The size must leave room for the list type, and the rest of the body
                            // must lie within the file.
                            if (fourccEquals(fourcc, 'I', 'N', 'F', 'O') && !hasInfoTags && (headerSize > 4)
                                && (headerSize - 4 <= length() - getFilePointer())) {
                                // This also changes the stored fourcc from LIST to INFO. The
                                // writers rebuild the LIST header through writeInfoChunk.
                                info.setChunkId(ID_INFO);
                                info.data = new byte[headerSize];
                                System.arraycopy(fourcc, 0, info.data, 0, 4);
                                read(info.data, 4, headerSize - 4);
                                infoTags = new WavInfoTags();
                                infoTags.parseInfoChunk(info.data);
                                hasInfoTags = true;
                            }
                            break;
                        case ID_ID3:
                            if (!hasId3Tags && headerSize >= 0 && headerSize <= length() - getFilePointer()) {
                                // load data chunk into buffer
                                info.data = new byte[headerSize];
                                read(info.data);
                                id3Tags = new Id3Tag();
                                id3Tags.parseTag(info.data);
                                hasId3Tags = true;
                            }
                            break;

                    }

                    // always jump to next chunk start
                    seek(info.offset + chunkSize);
                } else {
                    // A chunk id cut short by the end of the file ends the scan. The chunks found
                    // so far stay in the list.
                    Log.e(LOG_TAG, "failed to read chunk at " + getFilePointer());
                    return false;
                }
            }
            return true;
        }

        /**
         * Rewrites the tags without moving the sample data. Growth in chunks before the data must
         * fit into the ID3 padding, INFO padding or JUNK space in front of it, so every byte
         * before the data keeps its position. Growth in chunks after the data just enlarges the
         * RIFF size. Returns 1 once rewritten and 0 when nothing is written, though the in-memory
         * tags and sizes may already have changed by then.
         */
        public int updateMetadata(HashMap<String,String> metadata, final String picture ) throws IOException {

            // The INFO size here leaves out the padding. The ID3 size includes the 8-byte header
            // but not the padding.
            int infoSizeBefore = 0;
            if (infoTags!= null) {
                infoSizeBefore = infoTags.totalSize();
            }

            int id3SizeBefore = 0;
            if (id3Tags != null) {
                id3SizeBefore = id3Tags.computeSize() + 8;
            }

            // Add chunks if required
            if ((id3Tags ==null)
                && (picture != null || infoTags == null)) {
                // no ID3 tag exists, create one
                id3Tags = new Id3Tag();
                // add a chunk for the ID3 tag
                WavChunk id3Chunk = new WavChunk();
                id3Chunk.setChunkId(ID_ID3);
                chunks.add(id3Chunk);
            }

            if (picture != null) {
                id3Tags.setPictureFromFile(picture);
            }

            // Each entry goes to every tag set present. Keys that a set does not handle are
            // ignored; disc_number reaches only the ID3 tag.
            for (String key: metadata.keySet()) {
                Log.i(LOG_TAG, "changing " + key + "" + metadata.get(key));

                if (infoTags != null) {
                    applyToInfo(key, metadata.get(key));
                }
                if (id3Tags != null) {
                    applyToEncoder(key, metadata.get(key));
                }
            }
            // This is negative when the text got shorter.
            int extraInfoSize = 0;
            if (infoTags!= null) {
                extraInfoSize = infoTags.totalSize() - infoSizeBefore;
            }

            int extraId3Size = 0;
            if (id3Tags != null) {
                extraId3Size = id3Tags.computeSize() + 8 - id3SizeBefore;
            }
            // Rounds to even away from zero, as Java's % keeps the sign: 5 becomes 6 and -3
            // becomes -4.
            extraId3Size += (extraId3Size % 2);

            Log.i(LOG_TAG, "extra length: info " + extraInfoSize + "" + extraId3Size);

            final int dataIndex = indexOfChunkId(ID_DATA);
            Log.i(LOG_TAG, "data chunk " + dataIndex);
            // Without a data chunk there is no fixed point to rewrite around.
            if (dataIndex < 0) {
                return 0;   // no data, don't touch it
            }

            final int infoIndex = indexOfChunkId(ID_INFO);
            final int id3Index = indexOfChunkId(ID_ID3);

            // extra space required vs spare
            int extra = 0;
            int spare = 0;
            int riffExtraSpace = 0;

            // Tags before the data add to what must fit, and their padding adds to the spare room.
            // Tags after the data add only to the RIFF size.
            if (id3Tags != null) {
                if (id3Index < dataIndex) {
                    spare += id3Tags.getPaddingSize();
                    extra += extraId3Size;
                } else {
                    riffExtraSpace += extraId3Size;
                }
            }
            if (infoTags != null) {
                if (infoIndex < dataIndex) {
                    spare += infoTags.getPadding();
                    extra += extraInfoSize;
                } else {
                    riffExtraSpace += extraInfoSize;
                }
            }
            // add the free space in the padding chunks before the data
            for (int i = 1; i< dataIndex; i++) {
                if (chunks.get(i).chunkId == ID_PADDING) {
                    spare += (chunks.get(i).length - 2);
                }
            }

            Log.i(LOG_TAG, "extra space for tags " + extra + " spare " + spare);

            // see if there is room to write the tags on same chunk
            if (extra > spare) {
                // not enough room
                return 0;
            }

            // remove the spare space in the ID3 chunk if present and before DATA
            if ((id3Tags != null)
                && (id3Index < dataIndex)) {
                // either update the padding size or reclaim it
                if (id3Tags.getPaddingSize() >= extra) {
                    id3Tags.setPaddingSize(id3Tags.getPaddingSize() - extra);
                    extra = 0;
                } else {
                    extra -= id3Tags.getPaddingSize();
                    id3Tags.setPaddingSize(0);
                }
            }
            // remove the spare space in the info tag if present and before DATA
            if ((infoTags != null)
                && (infoIndex < dataIndex)
                && (infoTags.getPadding() > 0)) {
                // get rid of the value, it will be discarded when re-written
                Log.i(LOG_TAG, "reclaiming " + infoTags.getPadding() + " from INFO tag");
                // The INFO padding is dropped entirely, which can turn extra negative, meaning
                // there are surplus bytes. Padding 20 with extra 8 leaves -12.
                extra -= infoTags.getPadding();
                infoTags.setPadding(0);
            }
            // remove the spare space in early padding chunks
            if (extra > 0) {
                // Takes the rest from JUNK chunks in file order. A larger chunk shrinks by extra,
                // so 512 with 40 becomes 472. Otherwise the chunk is cut to 2 bytes and the search
                // goes on.
                for (int i = 1; i < dataIndex; i++) {
                    if (chunks.get(i).chunkId == ID_PADDING) {
                        if (chunks.get(i).length > extra) {
                            chunks.get(i).length-=extra;
                            extra = 0;
                        } else {
                            // use all the padding but 2 bytes
                            extra-= chunks.get(i).length - 2;
                            chunks.get(i).length = 2;
                        }
                    }
                }
                // Only reached if the JUNK space ran out, which the earlier spare check should
                // prevent.
                if (extra != 0) {
                    Log.w(LOG_TAG, "not enough spare " + riffExtraSpace);
                    return 0;
                }
            } else if (extra < 0) {
                // there is spare space not needed in the mid section of file
                for (int i = 1; i< dataIndex; i++) {
                    if (chunks.get(i).chunkId == ID_PADDING) {
                        // expand
                        chunks.get(i).length-=extra;
                        extra = 0;
                        break;
                    }
                }
                if (extra < 0 && extra > -10) {
                    Log.w(LOG_TAG, "spare too small " + riffExtraSpace);
                    return 0;
                }
            }

            // Read chunk data for rewrite
            final int max = 100 * 1024;
            for (int i = 1; i< chunks.size(); i++) {
                final WavChunk chunk = chunks.get(i);
                // skip INFO chunks, ID3 chunks - these are always updated and rewritten with new sizes
                if ((i == id3Index)
                    || (chunk.chunkId == ID_INFO)
                    || (chunk.chunkId == ID_DATA)
                    || (chunk.chunkId == ID_PADDING)) {
                    continue;
                }

                // Do not load huge chunks
                if (chunk.length > max || chunk.length < 0) {
                    return 0;
                }

                // Loads the pad byte as well, so writeChunk rewrites the chunk at its full even
                // size.
                chunk.data = new byte[chunk.length + chunk.length % 2];
                seek(chunk.offset);
                read(chunk.data);
            }

            // treat the original insufficient space as if it was already added to the new size
            seek(0);
            // Bytes before the data were balanced by the padding changes, so only growth after the
            // data changes the RIFF size.
            int sizeWithExtra = (int) chunks.get(0).length + riffExtraSpace;
            writeRiffHeader(sizeWithExtra);

            for (int i = 1; i< chunks.size(); i++) {
                if (chunks.get(i).chunkId == ID_INFO) {
                    // The surplus becomes a JUNK chunk placed just before INFO. A surplus of 20
                    // gives a 12-byte body plus an 8-byte header, exactly filling the freed bytes.
                    if (extra <= -10) {
                        // add a padding chunk for the additional spare space,
                        // leaving 8 bytes for its id and length
                        extra += 8;
                        writePaddingChunk(-extra);
                    }
                    // write the INFO chunk with correct padding
                    writeInfoChunk();
                } else if (i == id3Index) {
                    writeMetadataChunk();
                } else if (chunks.get(i).chunkId == ID_DATA) {
                    // move to end of data chunk and its pad byte, don't bother writing header
                    seek(chunks.get(i).offset + chunks.get(i).length + chunks.get(i).length % 2);
                } else if (chunks.get(i).chunkId == ID_PADDING) {
                    // output the padding chunk with new length
                    writePaddingChunk(chunks.get(i).length);
                } else {
                    writeChunk(i);
                }
            }

            return 1;
        }

        private void writeFourcc(char a, char b, char c, char d) throws IOException {
            byte[] fourcc = new byte[]{(byte) a, (byte) b, (byte) c, (byte) d};
            write(fourcc);
        }

        /**
         * Writes the stored fourcc and header length, followed by the loaded data including any
         * pad byte.
         */
        private void writeChunk(int i) throws IOException {
            write(chunks.get(i).fourcc);
            writeUint32(chunks.get(i).length);
            write(chunks.get(i).data);
        }

        /**
         * This and the writers below match the WavOutputStream versions but write at the current
         * file pointer.
         */
        private void writeChunkHeader(int id, int size) throws IOException {
            final byte[] bytes = chunkIdToFourcc(id);
            write(bytes);
            writeUint32(size);
        }

        private void writeUint32(int value) throws IOException {
            byte b[] = new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
            write(b);
        }

        private void writePaddingChunk(int size) throws IOException {
            writeChunkHeader(ID_PADDING, size);
            for (int i=0; i<size; i++) {
                write(0);
            }
        }

        private void writeInfoChunk() throws IOException {
            writeChunkHeader(ID_INFO_CONTAINER, infoTags.totalSize() + infoTags.getPadding());
            write(infoTags.toBytes());
        }

        private void writeRiffHeader(final int length) throws IOException {
            writeChunkHeader(ID_RIFF, length);
            writeFourcc('W', 'A', 'V', 'E');
        }

        private void writeMetadataChunk() throws IOException {
            final int length = id3Tags.computeSize() + id3Tags.getPaddingSize();
            final int pad = length % 2;
            writeChunkHeader(ID_ID3, length + pad);  // write chunk header for the ID3 tag
            write(id3Tags.toBytes());
            if (pad == 1) {
                write(0);
            }
        }

        /**
         * Maps edit keys to INFO setters. Other keys, including disc_number, are ignored.
         */
        private void applyToInfo(String tagId, String tagValue) {
            if (tagId.equals("track_title")) {
                infoTags.setTitle(tagValue);
            } else if (tagId.equals("artist")) {
                infoTags.setArtist(tagValue);
            } else if (tagId.equals("album")) {
                infoTags.setAlbum(tagValue);
            } else if (tagId.equals("album_artist")) {
                infoTags.setAlbumArtist(tagValue);
            } else if (tagId.equals("track_number")) {
                infoTags.setTrackNumber(tagValue);
            } else if (tagId.equals("genre")) {
                infoTags.setGenre(tagValue);
            }
        }

        /**
         * Maps edit keys to ID3 setters. album_artist goes to setBand and disc_number to
         * setPartOfSet.
         */
        private void applyToEncoder(String tagId, String tagValue) {
            // now apply the tag to be edited
            if (tagId.equals("track_title")) {
                id3Tags.setTitle(tagValue);
            } else if (tagId.equals("artist")) {
                id3Tags.setArtist(tagValue);
            } else if (tagId.equals("album")) {
                id3Tags.setAlbum(tagValue);
            } else if (tagId.equals("album_artist")) {
                id3Tags.setBand(tagValue);
            } else if (tagId.equals("track_number")) {
                id3Tags.setTrack(tagValue);
            } else if (tagId.equals("disc_number")) {
                id3Tags.setPartOfSet(tagValue);
            } else if (tagId.equals("genre")) {
                id3Tags.setGenre(tagValue);
            }
        }

        /**
         * Returns the shared ID3 tag, which is null until it is read or created.
         */
        public Id3Tag getMetadata() {
            return id3Tags;
        }
    }

    /**
     * FileOutputStream creates or truncates the file. The 8192 size gives a sample buffer of 12288
     * bytes.
     */
    public void setOutputFile(File file) throws FileNotFoundException {
        output = new WavOutputStream(file, BUFFER_SIZE);
    }

    /**
     * The "rw" mode of RandomAccessFile creates the file if it does not exist.
     */
    public void setInputFile(File file) throws FileNotFoundException {
        input = new WavRandomAccess(file);
    }

    /**
     * Used directly by writeFromRandomAccess and copyData. Both are null until set.
     */
    public WavOutputStream output = null;
    public WavRandomAccess input = null;

    /**
     * Errors on close are ignored. Both fields are set to null afterwards, so a second call does
     * nothing.
     */
    public void closeStreams() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
        }
        output = null;
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        input = null;
    }
}
