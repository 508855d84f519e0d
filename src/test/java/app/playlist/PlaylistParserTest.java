/*
 * Runs the playlist parsers against a local RadioDirectoryServer serving stubs/data/radio, started
 * once for the class on a free port and stopped after all tests. It checks that pls, m3u and asx
 * files expand to their stream URLs, that a tune link and a plain stream each give one entry, and
 * how unknown, missing and refused URLs fall back.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import webstubs.RadioDirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {
    private static RadioDirectoryServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new RadioDirectoryServer(new File("stubs/data/radio"));
        // start(0) lets the server take any free port and returns the base URL every test builds
        // on.
        base = server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void streamFilesAreReadByContentTypeThenExtension() {
        PlaylistParser parser = new PlaylistParser();
        // Repeated entries are kept, and the order is compared exactly.
        assertEquals(Arrays.asList(base + "/stream/s101", base + "/stream/s101b", base + "/stream/s101"),
                parser.parse(base + "/files/s101.pls"));
        assertEquals(Arrays.asList(base + "/stream/s102", base + "/stream/s102"), parser.parse(base + "/files/s102.m3u"));
        assertEquals(Arrays.asList(base + "/stream/s201", base + "/stream/s201"), parser.parse(base + "/files/s201.asx"));
        // a station's tune link lists its stream; a plain stream is its own entry
        assertEquals(Arrays.asList(base + "/files/s101.pls"), new AshxParser().parse(base + "/Tune.ashx?id=s101"));
        assertEquals(Arrays.asList(base + "/stream/s301"), parser.parse(base + "/stream/s301"));
    }

    @Test
    public void unreachableOrUnknownGivesFallbacks() {
        PlaylistParser parser = new PlaylistParser();
        // A scheme that cannot be fetched is returned as the only entry, while a missing path on
        // the reachable server gives an empty list.
        assertEquals(Arrays.asList("nothing://here"), parser.parse("nothing://here"));
        assertEquals(0, parser.parse(base + "/missing").size());
    }

    @Test
    public void aPlaylistServerRefusingTheConnectionGivesTheUrl() throws Exception {
        // Binding to port 0 and closing at once leaves a port with nothing listening, so
        // connecting is refused and each parser returns the URL it was given.
        ServerSocket socket = new ServerSocket(0);
        String url = "http://127.0.0.1:" + socket.getLocalPort() + "/s101";
        socket.close();
        assertEquals(Arrays.asList(url + ".pls"), new PlsParser().parse(url + ".pls"));
        assertEquals(Arrays.asList(url + ".m3u"), new M3uParser().parse(url + ".m3u"));
    }
}
