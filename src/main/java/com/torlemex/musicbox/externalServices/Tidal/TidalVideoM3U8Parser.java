/*
 * Downloads an HLS master playlist and records each variant stream's URL together with its
 * BANDWIDTH and RESOLUTION attributes, so callers can choose one. parse must run first because it
 * rebuilds the list; each getter returns null before then or when nothing matches. Parsing pairs
 * each #EXT-X-STREAM-INF line with the next line that starts with "http". Read errors are logged,
 * and whatever streams were read up to that point are kept.
 */
package com.torlemex.musicbox.externalServices.Tidal;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class TidalVideoM3U8Parser {
    private static final String LOG_TAG = "TidalVideoM3U8Parser";

    /**
     * Compared as exact strings against the RESOLUTION attribute text by getUrlByResolution.
     */
    public static final String RESOLUTION_1080P = "1920x1080";
    public static final String RESOLUTION_720P = "1280x720";
    public static final String RESOLUTION_540P = "960x540";
    public static final String RESOLUTION_360P = "640x360";
    public static final String RESOLUTION_270P = "480x270";
    public static final String RESOLUTION_180P = "320x180";

    /**
     * Thresholds for getUrlByBandwidth, in the bits per second that HLS uses for BANDWIDTH.
     */
    public static final int BANDWIDTH_HIGHEST = 9500000;
    public static final int BANDWIDTH_HIGH = 5500000;
    public static final int BANDWIDTH_MEDIUM = 3000000;
    public static final int BANDWIDTH_LOW = 1600000;

    private static final String STREAM_INF_TAG = "#EXT-X-STREAM-INF:";
    private static final String BANDWIDTH_ATTR = "BANDWIDTH=";
    private static final String RESOLUTION_ATTR = "RESOLUTION=";

    /**
     * One variant stream. bandwidth is 0 when the attribute is missing or unparsable, and
     * resolution is null when it is absent.
     */
    private class StreamInfo {
        String url;
        int bandwidth;
        String resolution;
    }

    /**
     * Null until parse is first called, then replaced on each call.
     */
    private ArrayList<StreamInfo> streams;   // Parsed results

    private URLConnection openConnection(String uriSource) throws MalformedURLException, IOException {
        URLConnection connection = new URL(uriSource).openConnection();
        // Both timeouts are in milliseconds. The connection is only made later, when parsePlaylist
        // calls getInputStream.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);


        return connection;
    }

    private void parsePlaylist(URLConnection contentStream) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(contentStream.getInputStream()));

            String line;
            // Carry the attributes from a tag line to the URL line that follows it, and are reset
            // after each stream is added.
            int bandwidth = 0;
            String resolution = null;
            boolean newStream = false;

            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(STREAM_INF_TAG)) {
                    String value = line.substring(STREAM_INF_TAG.length());
                    // parse the line with the stream info
                    String[] attributes = value.split(",");
                    // Parse each attribute:
                    for (String attribute : attributes) {
                        attribute = attribute.trim();
                        if (attribute.startsWith(BANDWIDTH_ATTR)) {
                            try {
                                // A non-numeric or out-of-range value, such as "BANDWIDTH=abc",
                                // falls back to 0.
                                bandwidth = Integer.valueOf(attribute.substring(BANDWIDTH_ATTR.length()));
                            } catch (Exception e) {
                                bandwidth = 0;
                            }
                        } else if (attribute.startsWith(RESOLUTION_ATTR)) {
                            resolution = attribute.substring(RESOLUTION_ATTR.length());
                        }
                    }
                    newStream = true;
                } else if (line.startsWith("http")) {
                    // A URL line with no pending tag before it is ignored.
                    if (newStream) {
                        StreamInfo streamInfo = new StreamInfo();
                        streamInfo.url = line;
                        streamInfo.bandwidth = bandwidth;
                        streamInfo.resolution = resolution;
                        Log.i(LOG_TAG, "Adding streamInfo: bandwidth " + bandwidth + " resolution " + resolution);
                        bandwidth = 0;
                        resolution = null;

                        newStream = false;
                        streams.add(streamInfo);
                    }
                }
                // else it's just a comment or EXTM3U tags
            }
        } catch (MalformedURLException me) {
            Log.e(LOG_TAG, me.toString());
        } catch (IOException ioe) {
            Log.e(LOG_TAG, ioe.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void parse(String m3u8Uri) {
        // A new list is created before fetching, so earlier results are dropped even if this fetch
        // fails.
        streams = new ArrayList<StreamInfo>();
        try {
            parsePlaylist(openConnection(m3u8Uri));
        } catch (MalformedURLException me) {
            Log.e(LOG_TAG, me.toString());
        } catch (IOException ioe) {
            Log.e(LOG_TAG, ioe.toString());
        }
    }

    /**
     * Only the upper bound is checked, so the index must not be negative.
     */
    public String getUrlByIndex(int index) {
        if (streams != null && index < streams.size()){
            StreamInfo streamInfo = streams.get(index);
            Log.i(LOG_TAG,"selected "+index+" bandwidth "+streamInfo.bandwidth+" resolution "+streamInfo.resolution);
            return streamInfo.url;
        }
        return null;
    }

    /**
     * Picks the stream with the highest bandwidth that does not exceed the request. For example,
     * with streams at 1600000, 3000000 and 5500000, BANDWIDTH_MEDIUM gives the 3000000 one, while
     * 1000000 gives null unless some stream recorded 0.
     */
    public String getUrlByBandwidth(int reqBandwidth) {
        StreamInfo selected = null;
        if (streams != null){
            for (StreamInfo streamInfo : streams) {
                if(streamInfo.bandwidth <= reqBandwidth ) {
                    // The strict comparison keeps the first stream among equal bandwidths.
                    if (selected == null || selected.bandwidth < streamInfo.bandwidth){
                        selected = streamInfo;
                    }
                }

            }
        }
        if (selected != null){
            Log.i(LOG_TAG,"selectedByBandwidth: reqBandwidth "+reqBandwidth+" bandwidth "+selected.bandwidth+" resolution "+selected.resolution);
            return selected.url;
        }
        return null;
    }

    public String getUrlByResolution(String resolution) {
        if (streams != null){
            for (StreamInfo streamInfo : streams) {
                // equals is called on the argument, so resolution must not be null; the first
                // stream with an exact match wins.
                if(resolution.equals(streamInfo.resolution)){
                    Log.i(LOG_TAG,"selectedByRes: bandwidth "+streamInfo.bandwidth+" resolution "+streamInfo.resolution);
                    return streamInfo.url;
                }
            }
        }
        return null;
    }
}
