package com.torlemex.musicbox.http;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.playlist.PlaylistManager;
import com.torlemex.musicbox.utils.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * The box's file server on NetUtils.WEB_PORT, answering the URLs that ContentDirectoryProvider
 * hands out: ext/orig/{audio,video,image,thumb,album,artist,playlist}/<id>... gives the file of
 * that media store row (album art, artist and playlist images by album, artist and playlist id),
 * ext/trans/audio/<id>.<codec> the track as AudioTranscoder writes it, and any other path the local
 * file of that path (NetUtils.getUrl). All serve byte ranges.
 */
public class MediaHttpServer extends NanoHTTPD {

    private static final String LOG_TAG = "MediaHttpServer";
    /** ext/<orig|trans>/<kind>/<id>.<extension, codec, or "id/<file name>"> */
    private static final Pattern PATH = Pattern.compile("/ext/(orig|trans)/(\\w+)/(\\d+)\\.(\\w+)(/.*)?");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** The codecs AudioTranscoder writes; a transcode to any other is not found. */
    private static final String TRANSCODES = "lpcm|flac|adts|mp3";

    private interface Source {
        InputStream open(long start, long end) throws IOException;
    }

    public MediaHttpServer() {
        super(NetUtils.WEB_PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Matcher m = PATH.matcher(session.getUri());
        String[] row = m.matches() ? row(m.group(2), Long.parseLong(m.group(3))) : new String[]{session.getUri()};
        if (row == null || row[0] == null || !new File(row[0]).isFile()
                || m.matches() && m.group(1).equals("trans") && !m.group(4).matches(TRANSCODES)) {
            Log.w(LOG_TAG, "not found: " + session.getUri());
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        final File file = new File(row[0]);
        String range = session.getHeaders().get("range");
        try {
            if (m.matches() && m.group(1).equals("trans")) {
                AudioTranscoder transcoder = AudioTranscoder.getInstance(Long.parseLong(m.group(3)), m.group(4), file);
                long length = transcoder.getLength();
                return send(transcoder.getMimeType(), length == Long.MAX_VALUE ? -1 : length, range, transcoder::openRange);
            }
            return send(row.length > 1 ? row[1] : getMimeTypeForFile(file.getName()), file.length(), range, (start, end) -> {
                FileInputStream in = new FileInputStream(file);
                in.skip(start);
                return in;
            });
        } catch (IOException e) {
            Log.e(LOG_TAG, "serve " + session.getUri() + ": " + e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }

    /**
     * The whole (200) or the range asked as "bytes=a-b" or "bytes=a-" (206) of a body of the given
     * length, -1 while it is unknown (then sent chunked).
     */
    private static Response send(String mime, long length, String range, Source source) throws IOException {
        Matcher r = RANGE.matcher(range == null ? "" : range);
        boolean partial = r.matches();
        long start = partial ? Long.parseLong(r.group(1)) : 0;
        long end = partial && !r.group(2).isEmpty() ? Long.parseLong(r.group(2)) : -1;
        InputStream in = source.open(start, end);
        if (length >= 0 && (end < 0 || end >= length)) {
            end = length - 1;
        }
        Response.Status status = partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK;
        Response response = end < 0 ? newChunkedResponse(status, mime, in) : newFixedLengthResponse(status, mime, in, end - start + 1);
        if (partial && end >= 0) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + (length < 0 ? "*" : length));
        }
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /** The file (and, for media rows, the type) behind a URL of the given kind and id, or null. */
    private static String[] row(String kind, long id) {
        switch (kind) {
            case "audio":
                return query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", id, "_data", "mime_type");
            case "video":
                return query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", id, "_data", "mime_type");
            case "image":
                return query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", id, "_data", "mime_type");
            case "thumb":
                return query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, "video_id", id, "_data");
            case "album":
                return query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", id, "album_art");
            case "artist":
                return query(DatabaseProvider.ARTISTS_URI, "artist_id", id, "artist_image");
            case "playlist":
                return new String[]{PlaylistManager.getInstance().getPlaylistImagePath((int) id)};
            default:
                return null;
        }
    }

    private static String[] query(Uri table, String idColumn, long id, String... columns) {
        try (Cursor c = MusicBoxApplication.getAppContext().getContentResolver().query(table, columns,
                idColumn + "=?", new String[]{Long.toString(id)}, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = c.getString(i);
            }
            return values;
        }
    }
}
