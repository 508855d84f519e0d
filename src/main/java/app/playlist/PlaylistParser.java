/*
 * Decides what a url points to and returns the addresses to play from it. parse opens a connection
 * with 3 s connect and 10 s read timeouts and hands it to parseConnection, which connects, reads
 * the content type and final URL, and disconnects. It then picks a playlist type from the content
 * type, or else from the URL text. Playlists go to PlsParser, AshxParser or M3uParser, each
 * fetching the URL again on its own connection. parseConnection logs its failures and always
 * returns a list, so parse's url fallback needs openConnection itself to throw.
 */
package app.playlist;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class PlaylistParser {

    private static final String TAG = "PlaylistParser";
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_PLS = 1;
    private static final int TYPE_ASX = 2;
    private static final int TYPE_M3U = 3;

    private URLConnection openConnection(String url) throws IOException {
        final URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(10000);
        return conn;
    }

    public LinkedList<String> parse(String url)
    {
        LinkedList<String> playlistEntries = null;
        try {
            final URLConnection conn = openConnection(url);
            playlistEntries = parseConnection(conn);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        // on a connection failure the given url itself is the only entry
        if (playlistEntries == null)
        {
            playlistEntries = new LinkedList<String>();
            playlistEntries.add(url);
        }

        return playlistEntries;
    }

    public LinkedList<String> parseConnection(URLConnection urlConn)
    {
        LinkedList<String> playlistEntries = new LinkedList<String>();
        URLConnection conn = urlConn;

        try {
            conn.connect();
            String mimeType = conn.getContentType();
            String urlString;
            URL url;
            // A server that sends no Content-Type gives null. Replacing it with a placeholder
            // keeps the contains checks below from throwing and makes them all fail, leaving the
            // URL text to decide.
            if (mimeType == null) mimeType = "missing";
            // This is read after connect, so for an HTTP connection it can be the address reached
            // after redirects rather than the one requested. It is this string that the
            // sub-parsers fetch.
            url = conn.getURL();
            Log.i(TAG,"Playlist with mimeType " + mimeType + " connected as " + url);
            urlString = url.toString();
            if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
            int type = TYPE_UNKNOWN;
            if (type == TYPE_UNKNOWN)    {
                // Content-type matches come first and win over the URL text; for example, a .m3u
                // URL served as audio/x-scpls is parsed as PLS. Because these are contains tests,
                // values with parameters such as audio/x-mpegurl; charset=utf-8 also match.
                if ((mimeType.contains("audio/x-scpls"))||(mimeType.contains("application/pls") ))
                type = TYPE_PLS;
            }
            if (type == TYPE_UNKNOWN)    {
                if ((mimeType.contains("video/x-ms-asf")))
                    type = TYPE_ASX;
            }
            if (type == TYPE_UNKNOWN)    {
                if ((mimeType.contains("audio/x-mpegurl")))
                    type = TYPE_M3U;
            }
            if (type == TYPE_UNKNOWN) {
                // These are plain substring tests anywhere in the URL, so a query such as ?f=a.pls
                // counts, and .m3u also matches .m3u8.
                if (urlString.contains(".pls")) type = TYPE_PLS;
            }
            if (type == TYPE_UNKNOWN) {
                if ((urlString.contains(".asf"))||(urlString.contains(".asx"))) type = TYPE_ASX;
            }
            if (type == TYPE_UNKNOWN) {
                if ((urlString.contains(".m3u"))) type = TYPE_M3U;
            }
            if (type == TYPE_UNKNOWN)
            {
                // This is also a substring test, so audio/mpegurl, which contains audio/mpeg,
                // lands here as a direct stream when the URL has no .m3u. Any other unknown type
                // returns an empty list.
                if (mimeType.contains("audio/mpeg")||mimeType.contains("audio/aac"))
                {
                    Log.i(TAG,mimeType + " for url " + urlString);
                    playlistEntries.add(urlString);
                }
                else {
                    Log.i(TAG,"unknown type ("+mimeType+")for url " + urlString);
                }
            }
            else
            {
                if (type==TYPE_PLS)
                {
                    Log.i(TAG,"type_pls (" + mimeType+")for url " + urlString);
                    PlsParser p = new PlsParser();
                    playlistEntries = p.parse(urlString);
                    // A non-empty result gets its first entry appended again, so [a, b] becomes
                    // [a, b, a] and a one-entry fallback [u] becomes [u, u]. An empty result stays
                    // empty.
                    if (playlistEntries.size()>0) {playlistEntries.add(playlistEntries.get(0));}

                } else
                if (type==TYPE_ASX)
                {
                    Log.i(TAG,"type_asx (" + mimeType+")for url " + urlString);
                    AshxParser p = new AshxParser();
                    playlistEntries = p.parse(urlString);
                    if (playlistEntries.size()>0) {playlistEntries.add(playlistEntries.get(0));}
                } else
                if (type==TYPE_M3U)
                {
                    Log.i(TAG,"type_m3u (" + mimeType +")for url " + urlString);
                    M3uParser p = new M3uParser();
                    playlistEntries = p.parse(urlString);
                    if (playlistEntries.size()>0) {playlistEntries.add(playlistEntries.get(0));}
                }

            }
        } catch (MalformedURLException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return playlistEntries;
    }


}
