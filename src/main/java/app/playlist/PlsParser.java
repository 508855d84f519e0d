package app.playlist;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class PlsParser {

        private static final String TAG = "PLSParser";

        private URLConnection openConnection(String url) throws IOException {
            final URLConnection conn  = new URL(url).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            return conn;
        }

        /**
         * Lines without "http" become the empty string, which readEntries treats as no entry. Text
         * after the address is kept, so only the trim removes trailing spaces.
         */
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

            // readEntries returns null when the stream can't be opened, so the url-only fallback
            // applies then too.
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

        public LinkedList<String> readEntries(URLConnection urlConn)
        {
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
                    // Close is not guarded here, so if it throws, the outer catch returns null.
                    // The entries already read are then discarded in favour of parse's url-only
                    // result.
                    reader.close();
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
