/*
 * getInstance returns one lazily created shared client. fetchUrl rewrites a directory URL onto
 * baseUrl(), starts a new thread that opens the connection and parses the OPML through fetch, and
 * then posts either the status with the node tree or the exception to a main-looper handler. fetch
 * builds the tree with two stacks that move in step: one marks which open outline tags are
 * categories, the other holds the list that new nodes go into.
 */
package com.torlemex.musicbox.externalServices.TuneIn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.radio.Category;
import app.radio.Item;
import app.radio.Node;
import app.radio.Station;

/**
 * Client of the OPML radio directory: fetches a page and hands its entries to the callback on the
 * main thread. The system property "musicbox.radio.url" points the directory at another server.
 */
public class TuneInClient {
    /**
     * Serves as both the log tag and the worker thread name.
     */
    private static final String TAG = "TuneInClient";
    /**
     * Both the default base and the exact prefix that fetchUrl swaps for baseUrl().
     */
    public static final String DIRECTORY_URL = "http://opml.radiotime.com";

    private static TuneInClient instance;

    /**
     * Bound to the main looper, so posted callbacks run on the main thread whichever thread called
     * fetchUrl.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface TuneInCallback {
        void onSuccess(int status, List<Node> children);

        void onError(Throwable t);
    }

    /**
     * Synchronized so two first calls racing each other cannot create two instances.
     */
    public static synchronized TuneInClient getInstance() {
        if (instance == null) {
            instance = new TuneInClient();
        }
        return instance;
    }

    /**
     * Reads the property on each call, so a change takes effect on the next fetch.
     */
    public static String baseUrl() {
        return System.getProperty("musicbox.radio.url", DIRECTORY_URL);
    }

    public void fetchUrl(final String url, final TuneInCallback callback) {
        final String target = url.startsWith(DIRECTORY_URL) ? baseUrl() + url.substring(DIRECTORY_URL.length()) : url;
        // Starts a new thread for each call, with no pooling or limit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Filled only by the worker and handed to the main thread in the posted
                    // Runnable.
                    final List<Node> children = new ArrayList<Node>();
                    final int status = fetch(target, children);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(status, children);
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "fetchUrl " + target + ": " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }, TAG).start();
    }

    public void search(String query, TuneInCallback callback) {
        try {
            // The query is URL-encoded as UTF-8, and the formats parameter asks the directory for
            // aac and mp3 results only.
            fetchUrl(DIRECTORY_URL + "/Search.ashx?formats=aac,mp3&query=" + URLEncoder.encode(query, "UTF-8"), callback);
        } catch (java.io.UnsupportedEncodingException e) {
            callback.onError(e);
        }
    }

    /** Reads the OPML page into children and returns the status it gives (200 if none). */
    private int fetch(String url, List<Node> children) throws Exception {
        // An HTTP error status surfaces as an IOException from getInputStream and reaches
        // fetchUrl's catch.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds: 10 seconds to connect and 15 seconds between reads.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        // Stays 200 when the page has no status element.
        int status = 200;
        try (InputStream in = conn.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Stack of target lists: the last one receives new nodes, and it starts with the
            // caller's list.
            List<List<Node>> levels = new ArrayList<List<Node>>();
            levels.add(children);
            // One entry per outline tag still open, null unless that outline is a category, so
            // each end tag knows whether to pop levels.
            List<Category> open = new ArrayList<Category>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "status".equals(parser.getName())) {
                    // A later status element overrides an earlier one; text that is not a number
                    // throws NumberFormatException and fails the whole fetch.
                    status = Integer.parseInt(parser.nextText().trim());
                } else if (event == XmlPullParser.START_TAG && "outline".equals(parser.getName())) {
                    // Pushed before the type is known, so every start tag has an entry for its end
                    // tag to remove.
                    open.add(null);
                    String text = parser.getAttributeValue(null, "text");
                    String type = parser.getAttributeValue(null, "type");
                    String link = parser.getAttributeValue(null, "URL");
                    Node node;
                    // The type attribute picks the node kind: link gives Item, audio gives
                    // Station, none gives Category, and anything else gives a plain Node.
                    if ("link".equals(type)) {
                        node = new Item(text, link);
                    } else if ("audio".equals(type)) {
                        node = new Station(text, link, parser.getAttributeValue(null, "image"),
                                parser.getAttributeValue(null, "subtext"), parser.getAttributeValue(null, "bitrate"));
                    } else if (type == null) {
                        // an outline without a type heads a group of entries
                        Category category = new Category(text);
                        open.set(open.size() - 1, category);
                        node = category;
                    } else {
                        node = new Node(text);
                    }
                    // Added to the innermost open category, or to the caller's list at top level.
                    levels.get(levels.size() - 1).add(node);
                    // A category's children become the new target, so for an untyped Music outline
                    // holding an audio outline, children gets the Music category and the station
                    // goes into its children.
                    if (node instanceof Category) {
                        levels.add(((Category) node).getChildren());
                    }
                } else if (event == XmlPullParser.END_TAG && "outline".equals(parser.getName())) {
                    // Only a category pops levels, which keeps the two stacks in step.
                    if (open.remove(open.size() - 1) != null) {
                        levels.remove(levels.size() - 1);
                    }
                }
            }
        } finally {
            // Runs after try-with-resources has closed the stream, and also when parsing fails.
            conn.disconnect();
        }
        // A status other than 200 from the page still comes back through onSuccess, so callers
        // must check it.
        return status;
    }
}
