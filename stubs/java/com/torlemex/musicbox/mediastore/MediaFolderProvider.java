// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not have.
// It serves the media files of one folder: the system property musicbox.media.dir, by default
// stubs/data/media. Music lies under music/<genre>/<artist>/<album>/<NN title>.<ext>, videos under
// Movies/ and pictures under Pictures/; tags come from those names, sizes and dates from the files,
// playing times from their own headers (MP3 frames, the FLAC stream info, the MP4 movie header,
// the WAV data chunk).
package com.torlemex.musicbox.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Answers MediaStore queries (audio media, albums, artists, an artist's albums, genres, their
 * members and an item's genres, video, video thumbnails, images, all files) from an in-memory database filled by scanning the
 * folder when the provider is created. Selections, arguments and sort orders are SQL as on a
 * device. Inserted media rows (a file the scanner found later) and album art are kept.
 */
public class MediaFolderProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, mime_type TEXT,"
                + " title TEXT, title_key TEXT, album TEXT, album_id INTEGER, album_key TEXT, artist TEXT,"
                + " artist_id INTEGER, artist_key TEXT, album_artist TEXT, composer TEXT, track INTEGER,"
                + " year INTEGER, duration INTEGER, genre_id INTEGER, genre TEXT, date_added INTEGER)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, mime_type TEXT,"
                + " title TEXT, album TEXT, artist TEXT, description TEXT, resolution TEXT, duration INTEGER,"
                + " mini_thumb_magic INTEGER, date_added INTEGER)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, mime_type TEXT,"
                + " title TEXT, description TEXT, width INTEGER, height INTEGER, orientation INTEGER,"
                + " datetaken INTEGER, date_added INTEGER)");
        db.execSQL("CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, COUNT(*) AS numsongs,"
                + " albumart._data AS album_art, artist_id FROM audio LEFT JOIN albumart USING (album_id) GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio GROUP BY genre_id");
        db.execSQL("CREATE VIEW thumbnails AS SELECT _id, _id AS video_id, _data FROM video");
        // MediaStore.Files: every media file with its type (1 image, 2 audio, 3 video) and the id of its table
        db.execSQL("CREATE VIEW files AS SELECT _id, _data, 2 AS media_type FROM audio"
                + " UNION ALL SELECT _id, _data, 3 FROM video UNION ALL SELECT _id, _data, 1 FROM images");
        File root = new File(System.getProperty("musicbox.media.dir", "stubs/data/media"));
        scanMusic(new File(root, "music"));
        scanFiles(new File(root, "Movies"), "video");
        scanFiles(new File(root, "Pictures"), "images");
        return true;
    }

    /** Each album, artist and genre gets an id on its first file; ids follow the sorted paths. */
    private void scanMusic(File music) {
        for (File genre : sorted(music))
            for (File artist : sorted(genre))
                for (File album : sorted(artist))
                    for (File track : sorted(album))
                        add("audio", track, null);
    }

    private void scanFiles(File folder, String table) {
        for (File f : sorted(folder))
            add(table, f, null);
    }

    /**
     * Adds a file's row: size, type and title from the file, a track's tags from its folders
     * (<genre>/<artist>/<album>/<NN title>), then the values given, which win.
     */
    private long add(String table, File f, ContentValues given) {
        String name = f.getName().replaceFirst("\\.[^.]*$", "");
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("_size", f.length());
        v.put("mime_type", mimeType(f.getName()));
        v.put("date_added", f.lastModified() / 1000);
        v.put("title", table.equals("audio") ? name.replaceFirst("^\\d+\\s*", "") : name);
        if (table.equals("images"))
            v.put("datetaken", f.lastModified());
        else
            v.put("duration", duration(f));
        if (table.equals("audio")) {
            File album = f.getAbsoluteFile().getParentFile(), artist = album.getParentFile(), genre = artist.getParentFile();
            String number = name.replaceFirst("^(\\d+).*", "$1");
            v.put("title_key", name.toLowerCase());
            v.put("track", number.equals(name) ? 0 : Integer.parseInt(number));
            v.put("album", album.getName());
            v.put("album_key", album.getName().toLowerCase());
            v.put("album_id", id("album_id", "album", album.getName()));
            v.put("artist", artist.getName());
            v.put("album_artist", artist.getName());
            v.put("artist_key", artist.getName().toLowerCase());
            v.put("artist_id", id("artist_id", "artist", artist.getName()));
            v.put("genre", genre.getName());
            v.put("genre_id", id("genre_id", "genre", genre.getName()));
        }
        if (given != null)
            v.putAll(given);
        return db.insert(table, null, v);
    }

    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /**
     * The playing time of a media file in ms, as a device's scanner finds it: an MP3's Layer III
     * frames counted after its ID3v2 tag, a FLAC's stream info (samples over rate), an MP4's movie
     * header (duration over time scale), a WAV's data chunk (its size over the fmt chunk's byte
     * rate); 0 for anything else or a file it can't read.
     */
    static long duration(File f) {
        String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            if (ext.equals("flac")) {
                in.seek(18);        // "fLaC", the block header, the block and frame sizes
                long info = in.readLong();  // rate: 20 bits, channels: 3, bits: 5, samples: 36
                return (info & 0xFFFFFFFFFL) * 1000 / (info >>> 44);
            }
            if (ext.equals("mp4") || ext.equals("m4a"))
                for (long at = 0, end = in.length(); at + 8 <= end; ) {
                    in.seek(at);
                    long size = in.readInt() & 0xFFFFFFFFL;
                    int type = in.readInt();
                    if (type == 0x6D6F6F76) {           // moov: its boxes follow
                        at += 8;
                    } else if (type == 0x6D766864) {    // mvhd
                        boolean wide = in.readInt() >>> 24 == 1;
                        in.skipBytes(wide ? 16 : 8);
                        long scale = in.readInt(), length = wide ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                        return length * 1000 / scale;
                    } else {
                        at = size < 8 ? end : at + size;    // a box to the end or of 64-bit size: no header after it here
                    }
                }
            if (ext.equals("wav"))
                for (long at = 12, rate = 0, end = in.length(); at + 8 <= end; ) {
                    in.seek(at);
                    int type = in.readInt();
                    long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;   // RIFF sizes are little-endian
                    if (type == 0x666D7420) {           // fmt: format, channels, rate, then the byte rate
                        in.skipBytes(8);
                        rate = Integer.reverseBytes(in.readInt());
                    } else if (type == 0x64617461) {    // data
                        return size * 1000 / rate;
                    }
                    at += 8 + size + (size & 1);        // chunks are padded to an even size
                }
            if (ext.equals("mp3")) {
                byte[] id3 = new byte[10];
                in.readFully(id3);
                long at = id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3'
                        ? 10 + ((id3[6] & 0x7F) << 21 | (id3[7] & 0x7F) << 14 | (id3[8] & 0x7F) << 7 | id3[9] & 0x7F) : 0;
                long samples = 0;
                int rate = 0;
                while (at + 4 <= in.length()) {
                    in.seek(at);
                    int head = in.readInt(), version = head >>> 19 & 3, kbps = (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[head >>> 12 & 15];
                    if (head >>> 21 != 0x7FF || version == 1 || (head >>> 17 & 3) != 1 || kbps == 0 || (head >>> 10 & 3) == 3)
                        break;      // not a Layer III frame
                    rate = new int[]{44100, 48000, 32000}[head >>> 10 & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                    int frameSamples = version == 3 ? 1152 : 576;
                    samples += frameSamples;
                    at += frameSamples / 8 * kbps * 1000 / rate + (head >>> 9 & 1);
                }
                return rate == 0 ? 0 : samples * 1000 / rate;
            }
        } catch (IOException | RuntimeException e) {
            // not a media file of its kind: no playing time
        }
        return 0;
    }

    /** The id already given to this name, or the next free one. */
    private long id(String idColumn, String nameColumn, String name) {
        try (Cursor c = db.rawQuery("SELECT " + idColumn + " FROM audio WHERE " + nameColumn + " = ?"
                + " UNION ALL SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio", new String[]{name})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static File[] sorted(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return new File[0];
        java.util.Arrays.sort(files);
        return files;
    }

    public static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "flac": return "audio/flac";
            case "m4a": return "audio/mp4";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            case "png": return "image/png";
            case "gif": return "image/gif";
            default: return "image/jpeg";
        }
    }

    /** Maps external/audio/media[/<id>/genres], …/albums, …/artists[/<id>/albums], …/genres[/<id>/members], external/video/media, …/thumbnails, external/images/media and external/file; a last segment <id> picks that row. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> p = uri.getPathSegments();
        String table = p.get(1).equals("file") ? "files" : p.get(1).equals("images") ? "images" : p.get(2).equals("thumbnails") ? "thumbnails"
                : p.get(1).equals("video") ? "video" : p.get(2).equals("media") ? "audio" : p.get(2);
        if (p.size() == 5) {
            long id = Long.parseLong(p.get(3));
            if (p.get(2).equals("artists"))
                table = "(SELECT album_id AS _id, album, artist, COUNT(*) AS numsongs_by_artist, albumart._data AS album_art"
                        + " FROM audio LEFT JOIN albumart USING (album_id) WHERE artist_id = " + id + " GROUP BY album_id)";
            else if (p.get(2).equals("media"))
                table = "(SELECT genre_id AS _id, genre AS name FROM audio WHERE _id = " + id + ")";
            else
                table = "(SELECT * FROM audio WHERE genre_id = " + id + ")";
        } else if (p.size() == 4) {
            selection = DatabaseUtils.concatenateWhere("_id = " + Long.parseLong(p.get(3)), selection);
        }
        // A device hands MediaStore rows across processes in a cursor that finds columns whatever
        // their case; a MatrixCursor does the same.
        try (Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder)) {
            MatrixCursor rows = new MatrixCursor(c.getColumnNames());
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
                rows.addRow(row);
            }
            return rows;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * An external/audio/albumart row (album_id, _data) gives its album that picture; a row of
     * external/{audio,video,images}/media keeps the values given and takes the rest from its file
     * (_data), as the scan does. Answers the new row's uri.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = mediaTable(uri);
        long id = uri.getLastPathSegment().equals("albumart") ? db.replace("albumart", null, values)
                : table == null ? -1 : add(table, new File(values.getAsString("_data")), values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows of the media tables go, all that match or the one whose id ends the uri; the album,
        // artist and genre views follow them.
        String table = mediaTable(uri);
        if (table == null)
            return 0;
        if (uri.getPathSegments().size() == 4)
            return db.delete(table, "_id = ?", new String[]{uri.getLastPathSegment()});
        return db.delete(table, selection, selectionArgs);
    }

    /** Changes rows of the media tables as delete picks them; other tables are not kept here. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = mediaTable(uri);
        if (table == null)
            return 0;
        if (uri.getPathSegments().size() == 4)
            return db.update(table, values, "_id = ?", new String[]{uri.getLastPathSegment()});
        return db.update(table, values, selection, selectionArgs);
    }

    /** The table of external/{audio,video,images}/media[/<id>], else null. */
    private static String mediaTable(Uri uri) {
        List<String> p = uri.getPathSegments();
        if (p.size() < 3 || p.size() > 4 || !p.get(2).equals("media"))
            return null;
        return p.get(1).equals("images") ? "images" : p.get(1).equals("video") ? "video" : "audio";
    }
}
