/*
 * Turns an ID3v2 tag's bytes into an ordered list of frames (id, flags, decoded data), undoing
 * unsynchronisation and mapping v2.2 ids to v2.3 ones, then writes that list back with sizes
 * recomputed. A 128-byte ID3v1 block is only stored in separate fields until copyFromV1Tag makes
 * frames from them. Setters encode text as Latin-1 or UTF-16 and replace the first frame with that
 * id; null leaves the frame alone and an empty string deletes it. The usual order is parseTag on
 * an existing tag, then setters, then computeSize or toBytes. The version stays 3 unless a v2.4
 * tag was parsed.
 */
package com.torlemex.musicbox.mediaFormats;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * ID3 tag: reads v1 and v2.2/2.3/2.4 tags, and writes v2.3 (or v2.4 when read as such).
 * Frames not set through this class are kept as read.
 */
public class Id3Tag {
    private static final String TAG = "Id3Tag";
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF16 = Charset.forName("UTF-16");
    private static final Charset UTF16BE = Charset.forName("UTF-16BE");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * One stored frame: id is always a four-character v2.3/v2.4 id, flags are the two flag bytes
     * toBytes writes back, and data is the frame body with any unsynchronisation already undone.
     */
    private static class Frame {
        String id;
        int flags;
        byte[] data;

        Frame(String id, int flags, byte[] data) {
            this.id = id;
            this.flags = flags;
            this.data = data;
        }
    }

    /**
     * Frames kept in the order they were read or added; setters replace the first match in place,
     * so the order and any later duplicates survive.
     */
    private final ArrayList<Frame> frames = new ArrayList<Frame>();
    /**
     * Set to 4 by parseTag only for a v2.4 tag; it selects TDRC over TYER and synchsafe frame
     * sizes on output.
     */
    private int version = 3;
    private int paddingSize = 0;

    // ID3v1 fields, kept apart until copyFromV1Tag
    private String v1Title, v1Artist, v1Album, v1Year, v1Comment;
    private int v1Track = 0;
    /**
     * 255 is the v1 code for no genre, so copyFromV1Tag then writes no TCON.
     */
    private int v1Genre = 255;

    /**
     * Besides "ID3", both version bytes must differ from 0xff and each size byte must have its top
     * bit clear, as a synchsafe size needs; the flags byte is not checked.
     */
    public static boolean hasV2Header(byte[] header) {
        return header != null && header.length >= 10 && header[0] == 'I' && header[1] == 'D'
                && header[2] == '3' && header[3] != (byte) 0xff && header[4] != (byte) 0xff
                && (header[6] & 0x80) == 0 && (header[7] & 0x80) == 0
                && (header[8] & 0x80) == 0 && (header[9] & 0x80) == 0;
    }

    public static boolean hasV1Header(byte[] tag) {
        return tag != null && tag.length >= 128 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G';
    }

    /** Size of the tag after its 10-byte header, footer included. */
    public static int getTagSize(byte[] header) {
        int size = synchsafe(header, 6);
        if (header[3] == 4 && (header[5] & 0x10) != 0) {
            size += 10;
        }
        return size;
    }

    /**
     * Joins the low 7 bits of four bytes into 28 bits: 00 00 02 01 gives (2 << 7) | 1 = 257.
     */
    private static int synchsafe(byte[] b, int off) {
        return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14) | ((b[off + 2] & 0x7f) << 7)
                | (b[off + 3] & 0x7f);
    }

    /**
     * With count 4 and a first byte of 0x80 or more the result is negative, which the frame loop
     * rejects as a bad size.
     */
    private static int bigEndian(byte[] b, int off, int count) {
        int v = 0;
        for (int i = 0; i < count; i++) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    /**
     * Drops each zero that follows 0xff, so FF 00 E0 becomes FF E0 and FF 00 00 keeps one zero;
     * the result may be shorter than len.
     */
    private static byte[] removeUnsynchronisation(byte[] b, int off, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(len);
        for (int i = off; i < off + len; i++) {
            out.write(b[i]);
            if (b[i] == (byte) 0xff && i + 1 < off + len && b[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }

    /** Parses a whole v2 tag, header included. */
    public void parseTag(byte[] tag) {
        // Reset first so a missing header leaves no frames from an earlier parse; version keeps
        // its old value.
        frames.clear();
        paddingSize = 0;
        if (!hasV2Header(tag)) {
            Log.w(TAG, "parseTag: no ID3v2 header");
            return;
        }
        int major = tag[3];
        int flags = tag[5] & 0xff;
        // Clamped so a size field larger than the array cannot read past it.
        int end = Math.min(tag.length, 10 + synchsafe(tag, 6));
        byte[] body;
        // Whole-tag unsynchronisation applies only before v2.4; v2.4 marks it per frame, handled
        // in the loop.
        if ((flags & 0x80) != 0 && major < 4) {
            body = removeUnsynchronisation(tag, 10, end - 10);
        } else {
            body = new byte[end - 10];
            System.arraycopy(tag, 10, body, 0, body.length);
        }
        int pos = 0;
        // Skips the extended header: a v2.4 size is synchsafe and counts its own four bytes, a
        // v2.3 size is plain and excludes them, hence the added 4.
        if ((flags & 0x40) != 0 && major >= 3 && body.length >= 4) {
            // extended header
            pos = (major == 4) ? synchsafe(body, 0) : bigEndian(body, 0, 4) + 4;
        }
        version = (major == 4) ? 4 : 3;
        int idLength = (major == 2) ? 3 : 4;
        int headerLength = (major == 2) ? 6 : 10;
        // A zero where an id would start marks the padding; too few bytes left for a frame header
        // also ends the loop.
        while (pos + headerLength <= body.length && body[pos] != 0) {
            String id = new String(body, pos, idLength, LATIN1);
            int size;
            int frameFlags = 0;
            // v2.2 frames have a 3-byte id, a 3-byte size and no flags; v2.3 sizes are plain, v2.4
            // sizes synchsafe.
            if (major == 2) {
                size = bigEndian(body, pos + 3, 3);
                id = fromV22(id);
            } else {
                size = (major == 4) ? synchsafe(body, pos + 4) : bigEndian(body, pos + 4, 4);
                frameFlags = bigEndian(body, pos + 8, 2);
            }
            pos += headerLength;
            // A negative or overrunning size stops the parse, keeping the frames read so far.
            if (size < 0 || pos + size > body.length) {
                Log.w(TAG, "parseTag: frame " + id + " size " + size + " overruns the tag");
                break;
            }
            byte[] data = new byte[size];
            System.arraycopy(body, pos, data, 0, size);
            // The v2.4 unsynchronisation flag is cleared once undone, because toBytes writes the
            // data as stored.
            if (major == 4 && (frameFlags & 0x02) != 0) {
                data = removeUnsynchronisation(data, 0, data.length);
                frameFlags &= ~0x02;
            }
            // A null id is an unmapped v2.2 frame; it is dropped, but pos still moves past its
            // data.
            if (id != null) {
                frames.add(new Frame(id, frameFlags, data));
            }
            pos += size;
        }
        // Padding is what the read body leaves after the frames as toBytes would write them, so
        // unchanged frames serialise to the same body length unless they alone exceed it. Example:
        // a 1000-byte body with frames of 20 and 30 data bytes gives computeSize 80 and padding
        // 1000 - 70 = 930.
        paddingSize = Math.max(0, (end - 10) - (computeSize() - 10));
    }

    private static String fromV22(String id) {
        String[][] map = {{"TT2", "TIT2"}, {"TP1", "TPE1"}, {"TP2", "TPE2"}, {"TAL", "TALB"},
                {"TRK", "TRCK"}, {"TPA", "TPOS"}, {"TCO", "TCON"}, {"TYE", "TYER"},
                {"TCM", "TCOM"}, {"TP3", "TPE3"}, {"COM", "COMM"}};
        for (String[] pair : map) {
            if (pair[0].equals(id)) {
                return pair[1];
            }
        }
        return null;    // other v2.2 frames can't be written back as v2.3
    }

    /**
     * Reads fixed offsets of the 128-byte v1 layout, so tag needs at least 128 bytes; the "TAG"
     * marker is not checked here.
     */
    public void loadV1Tag(byte[] tag) {
        v1Title = v1Text(tag, 3, 30);
        v1Artist = v1Text(tag, 33, 30);
        v1Album = v1Text(tag, 63, 30);
        v1Year = v1Text(tag, 93, 4);
        // v1.1 form: a zero at byte 125 followed by a nonzero byte means byte 126 is a track
        // number, so the comment shrinks to 28 bytes.
        if (tag[125] == 0 && tag[126] != 0) {
            v1Comment = v1Text(tag, 97, 28);
            v1Track = tag[126] & 0xff;
        } else {
            v1Comment = v1Text(tag, 97, 30);
        }
        v1Genre = tag[127] & 0xff;
    }

    /**
     * Stops at the first zero or after len bytes and trims the space padding; an all-zero field
     * gives "".
     */
    private static String v1Text(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, LATIN1).trim();
    }

    /** Makes v2 frames from the v1 fields loaded by loadV1Tag. */
    public void copyFromV1Tag() {
        // An empty v1 field arrives as "", which deletes the matching v2 frame; if loadV1Tag never
        // ran, the null fields change nothing.
        setText("TIT2", v1Title);
        setText("TPE1", v1Artist);
        setText("TALB", v1Album);
        setText("TYER", v1Year);
        setComment(v1Comment);
        if (v1Track != 0) {
            setText("TRCK", Integer.toString(v1Track));
        }
        if (v1Genre != 255) {
            // Written as a numeric reference, so genre 17 becomes "(17)".
            setText("TCON", "(" + v1Genre + ")");
        }
    }

    private int indexOf(String id) {
        for (int i = 0; i < frames.size(); i++) {
            if (frames.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * null removes the first matching frame; otherwise that frame is replaced in place with flags
     * reset to 0, or a new one is appended.
     */
    private void putFrame(String id, byte[] data) {
        int index = indexOf(id);
        if (data == null) {
            if (index >= 0) {
                frames.remove(index);
            }
        } else if (index >= 0) {
            frames.set(index, new Frame(id, 0, data));
        } else {
            frames.add(new Frame(id, 0, data));
        }
    }

    private static boolean isLatin1(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xff) {
                return false;
            }
        }
        return true;
    }

    /** Encoding byte and the text in that encoding. */
    private static byte[] encodeText(String s, boolean terminate) {
        // Text outside Latin-1 gets encoding 1, and the UTF-16 charset prefixes a byte-order mark.
        // The terminator bytes are the array's zero defaults, so "Abc" with terminate gives {0,
        // 'A', 'b', 'c', 0}.
        boolean latin = isLatin1(s);
        byte[] text = s.getBytes(latin ? LATIN1 : UTF16);
        int terminator = terminate ? (latin ? 1 : 2) : 0;
        byte[] b = new byte[1 + text.length + terminator];
        b[0] = (byte) (latin ? 0 : 1);
        System.arraycopy(text, 0, b, 1, text.length);
        return b;
    }

    /**
     * Encoding 0 and any unknown value decode as Latin-1.
     */
    private static Charset charsetOf(int encoding) {
        switch (encoding) {
            case 1: return UTF16;
            case 2: return UTF16BE;
            case 3: return UTF8;
            default: return LATIN1;
        }
    }

    /** End of a string that starts at off, terminator excluded. */
    private static int textEnd(byte[] b, int off, int encoding) {
        // Two-byte encodings look for a 00 00 pair at even steps from off, so a zero byte inside a
        // character does not end the text; with no terminator the array length is returned.
        int step = (encoding == 1 || encoding == 2) ? 2 : 1;
        int i = off;
        while (i + step - 1 < b.length) {
            if (b[i] == 0 && (step == 1 || b[i + 1] == 0)) {
                return i;
            }
            i += step;
        }
        return b.length;
    }

    private void setText(String id, String value) {
        if (value == null) {
            return;
        }
        // No terminator is written.
        putFrame(id, value.isEmpty() ? null : encodeText(value, false));
    }

    private String getText(String id) {
        int index = indexOf(id);
        if (index < 0 || frames.get(index).data.length < 1) {
            return null;
        }
        byte[] data = frames.get(index).data;
        int encoding = data[0];
        // Only the first string is returned when a frame holds several.
        return new String(data, 1, textEnd(data, 1, encoding) - 1, charsetOf(encoding));
    }

    private void setComment(String comment) {
        // Unlike setText, an empty comment leaves an existing COMM frame in place.
        if (comment == null || comment.isEmpty()) {
            return;
        }
        byte[] text = encodeText(comment, false);
        // Layout is encoding, three-byte language, an empty description that is just its
        // terminator, then the text. Example: "hi" encodes as {0, 'h', 'i'}, giving 3 + 3 + 1 = 7
        // bytes: 0, 'e', 'n', 'g', 0, 'h', 'i'.
        byte[] data = new byte[text.length + 3 + (text[0] == 0 ? 1 : 2)];
        data[0] = text[0];
        data[1] = 'e';
        data[2] = 'n';
        data[3] = 'g';
        System.arraycopy(text, 1, data, data.length - (text.length - 1), text.length - 1);
        putFrame("COMM", data);
    }

    public void setTrackTitle(String value) {
        setText("TIT2", value);
    }

    /**
     * Alias; setBand, setTrack and setPartOfSet pair with their setters the same way.
     */
    public void setTitle(String value) {
        setTrackTitle(value);
    }

    public void setArtist(String value) {
        setText("TPE1", value);
    }

    public void setAlbum(String value) {
        setText("TALB", value);
    }

    public void setAlbumArtist(String value) {
        setText("TPE2", value);
    }

    public void setBand(String value) {
        setAlbumArtist(value);
    }

    public void setTrackNumber(String value) {
        setText("TRCK", value);
    }

    public void setTrack(String value) {
        setTrackNumber(value);
    }

    public void setDiscNumber(String value) {
        setText("TPOS", value);
    }

    public void setPartOfSet(String value) {
        setDiscNumber(value);
    }

    public void setGenre(String value) {
        setText("TCON", value);
    }

    /**
     * Each getter reads the first frame of its id through getText and gives null when that frame
     * is absent.
     */
    public String getTitle() {
        return getText("TIT2");
    }

    public String getArtist() {
        return getText("TPE1");
    }

    public String getAlbum() {
        return getText("TALB");
    }

    public String getBand() {
        return getText("TPE2");
    }

    public String getTrack() {
        return getText("TRCK");
    }

    public String getPartOfSet() {
        return getText("TPOS");
    }

    public String getGenre() {
        return getText("TCON");
    }

    /** The picture data of the first attached picture, or null. */
    public byte[] getPicture() {
        int index = indexOf("APIC");
        if (index < 0) {
            return null;
        }
        // APIC layout: encoding, Latin-1 MIME type ending in a zero, one picture-type byte, a
        // description in the frame's encoding with its terminator, then the image bytes.
        byte[] data = frames.get(index).data;
        int encoding = data[0];
        int pos = textEnd(data, 1, 0) + 1;          // MIME type, always Latin-1
        pos += 1;                                   // picture type
        // A description without its terminator leaves pos past the data, and null is returned.
        pos = textEnd(data, pos, encoding) + ((encoding == 1 || encoding == 2) ? 2 : 1);
        if (pos > data.length) {
            return null;
        }
        byte[] picture = new byte[data.length - pos];
        System.arraycopy(data, pos, picture, 0, picture.length);
        return picture;
    }

    /** Sets the front cover picture from image data. */
    public void setPicture(byte[] picture, String mimeType) {
        if (picture == null) {
            return;
        }
        byte[] mime = mimeType.getBytes(LATIN1);
        // Encoding 0 means the MIME type and the empty description each end in one zero byte, left
        // from allocation. Example: "image/png" with 100 image bytes gives 1 + 9 + 1 + 1 + 1 + 100
        // = 113 bytes.
        byte[] data = new byte[1 + mime.length + 1 + 1 + 1 + picture.length];
        int pos = 1;                                // encoding 0
        System.arraycopy(mime, 0, data, pos, mime.length);
        pos += mime.length + 1;
        data[pos++] = 3;                            // front cover
        pos++;                                      // empty description
        System.arraycopy(picture, 0, data, pos, picture.length);
        putFrame("APIC", data);
    }

    public boolean setPictureFromFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            Log.w(TAG, "setPictureFromFile: no file " + path);
            return false;
        }
        // Sized from the file length; if the stream ends early, the rest stays zero and is still
        // stored.
        byte[] picture = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < picture.length) {
                int n = in.read(picture, read, picture.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            Log.w(TAG, "setPictureFromFile: " + e.getMessage());
            return false;
        }
        // Only the extension decides: ".png" in any letter case means PNG, and anything else is
        // labelled JPEG.
        setPicture(picture, path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        return true;
    }

    public void updateAll(String trackTitle, String leadArtist, String albumTitle,
                          String albumArtist, String composer, String conductor,
                          String releaseTime, String trackGenre, String trackPosition,
                          int discPosition, String comment, String pictureFilename) {
        // Each text goes through setText, so null keeps a frame and "" deletes it; a failed
        // picture read is ignored.
        setText("TIT2", trackTitle);
        setText("TPE1", leadArtist);
        setText("TALB", albumTitle);
        setText("TPE2", albumArtist);
        setText("TCOM", composer);
        setText("TPE3", conductor);
        setText(version == 4 ? "TDRC" : "TYER", releaseTime);
        setText("TCON", trackGenre);
        setText("TRCK", trackPosition);
        // A disc position of zero or below leaves TPOS unchanged.
        if (discPosition > 0) {
            setText("TPOS", Integer.toString(discPosition));
        }
        setComment(comment);
        if (pictureFilename != null) {
            setPictureFromFile(pictureFilename);
        }
    }

    /** Sets all fields at once and returns the tag size without padding. */
    public int UpdateAll0(String title, String artist, String album, String albumArtist,
                          String composer, String genre, String year, String cd, String trackNum,
                          int trackTotal, String pictureFilename, byte[] pictureData) {
        setText("TIT2", title);
        setText("TPE1", artist);
        setText("TALB", album);
        setText("TPE2", albumArtist);
        setText("TCOM", composer);
        setText("TCON", genre);
        setText(version == 4 ? "TDRC" : "TYER", year);
        setText("TPOS", cd);
        // Appends the total, so "3" with 12 gives "3/12"; without both a number and a positive
        // total the value is used as given.
        if (trackNum != null && !trackNum.isEmpty() && trackTotal > 0) {
            trackNum = trackNum + "/" + trackTotal;
        }
        setText("TRCK", trackNum);
        if (pictureFilename != null) {
            // A filename takes priority over pictureData; if that file cannot be read, the bytes
            // are not used instead.
            setPictureFromFile(pictureFilename);
        } else if (pictureData != null) {
            // PNG data begins with 0x89 followed by "PNG", so bytes 1 and 2 identify it.
            boolean png = pictureData.length > 3 && pictureData[1] == 'P' && pictureData[2] == 'N';
            setPicture(pictureData, png ? "image/png" : "image/jpeg");
        }
        // Includes the 10-byte tag header but not the padding.
        return computeSize();
    }

    public int getPaddingSize() {
        return paddingSize;
    }

    public void setPaddingSize(int paddingSize) {
        this.paddingSize = Math.max(0, paddingSize);
    }

    /** Header and frames, padding excluded. */
    public int computeSize() {
        // Every frame counts a 10-byte header, whatever version it was read from: frames of 5 and
        // 7 bytes give 10 + 15 + 17 = 42.
        int size = 10;
        for (Frame frame : frames) {
            size += 10 + frame.data.length;
        }
        return size;
    }

    /**
     * Synchsafe output keeps 7 bits per byte, so only sizes below 2^28 fit: 257 becomes 00 00 02
     * 01, against 00 00 01 01 when plain.
     */
    private static void putSize(ByteArrayOutputStream out, int size, boolean synchsafe) {
        if (synchsafe) {
            out.write((size >> 21) & 0x7f);
            out.write((size >> 14) & 0x7f);
            out.write((size >> 7) & 0x7f);
            out.write(size & 0x7f);
        } else {
            out.write(size >>> 24);
            out.write(size >> 16);
            out.write(size >> 8);
            out.write(size);
        }
    }

    /** The whole tag: header, frames and padding. */
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(computeSize() + paddingSize);
        out.write('I');
        out.write('D');
        out.write('3');
        out.write(version);
        out.write(0);
        // Zero flags claim no unsynchronisation, extended header or footer, which matches the
        // frames being stored decoded.
        out.write(0);                               // flags
        // The size counts the frames and padding but not this 10-byte header.
        putSize(out, computeSize() - 10 + paddingSize, true);
        for (Frame frame : frames) {
            byte[] id = frame.id.getBytes(LATIN1);
            out.write(id, 0, 4);
            // Synchsafe only for v2.4, plain big-endian for v2.3.
            putSize(out, frame.data.length, version == 4);
            out.write(frame.flags >> 8);
            out.write(frame.flags);
            out.write(frame.data, 0, frame.data.length);
        }
        for (int i = 0; i < paddingSize; i++) {
            out.write(0);
        }
        return out.toByteArray();
    }
}
