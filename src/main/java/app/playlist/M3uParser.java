/*
 * Reads an M3U playlist from a url and collects every line that contains "http", cut so it starts
 * at that text. parse opens a connection and passes it to readEntries. readEntries returns null
 * when opening the input stream throws an IOException, and parse then returns a one-element list
 * holding the url it was given. Read and close errors are only logged and leave the entries read
 * so far in the result.
 */
package app.playlist;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class M3uParser {

        private static final String TAG = "M3UParser";

        private URLConnection openConnection(String url) throws IOException {
            // The 3 s connect and 5 s read timeouts surface in readEntries when the stream is
            // opened or read: opening gives no list, so parse falls back to the url; reading
            // gives a partial list.
            final URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            return conn;
        }

        private String extractUrl(String line) {
            if (line == null) {
                return null;
            }

            line = line.trim();


            if (line.indexOf("http")>=0)
            {
            line = line.substring(line.indexOf("http"));
            } else
            {
            line = "";
            }
            return line;
        }




    public LinkedList<String> parse(String url)
    {
        LinkedList<String> playlistEntries = null;

        try {
            final URLConnection conn = openConnection(url);
            playlistEntries = readEntries(conn);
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

    public LinkedList<String> readEntries(URLConnection urlConn) {
        final LinkedList<String> playlistEntries = new LinkedList<String>();
        URLConnection conn = urlConn;

        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    final String entryUrl = extractUrl(line);
                    if (entryUrl != null && !entryUrl.equals("")) {
                        Log.v(TAG,"Adding URL: " + entryUrl);
                        playlistEntries.add(entryUrl);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            } finally {
                // Close has its own try, so a failing close is only logged and cannot reach the
                // outer catch that would turn the collected list into null.
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }

        } catch (MalformedURLException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }


        return playlistEntries;
    }

    }
