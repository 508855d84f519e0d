/*
 * Runs MediaDownloadThread on the test thread against a local HTTP server that answers every
 * request with the bytes of its own path, so a saved file's contents show which URL it came from.
 * A listener records each progress percentage and the final status. One test checks progress,
 * status and where a track file lands, and the other checks that a relative path climbing out of
 * the download folder fails and writes nothing.
 */
package com.torlemex.musicbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import com.torlemex.musicbox.MediaView.MediaItem.MediaItemType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadThreadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Integer.MIN_VALUE means onComplete has not been called yet.
     */
    private int status = Integer.MIN_VALUE;

    private final DownloadListener listener = new DownloadListener() {
        @Override
        public void onProgress(String playlistName, int percent) {
            progress.add(percent);
        }

        @Override
        public void onComplete(int result, String playlistName, int mediaTypeCode) {
            status = result;
        }
    };

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // For a request to /b.flac the body is the seven bytes of "/b.flac".
            byte[] body = exchange.getRequestURI().getPath().getBytes("UTF-8");
            // The declared length matches the body exactly, so the client reads those bytes and
            // stops.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private MediaDownloadThread session() {
        // The name "list" is the playlist name the thread passes back to the listener.
        MediaDownloadThread thread = new MediaDownloadThread(listener, RuntimeEnvironment.getApplication(), "list");
        thread.setDirectory(folder.getRoot().getAbsolutePath());
        return thread;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void eachItemIsSavedAndProgressEndsAtAHundred() throws Exception {
        MediaDownloadThread thread = session();
        thread.addItem(url("/a.flac"), MediaItemType.MEDIA_ITEM_TRACK, "Album/a.flac");
        thread.addItem(url("/b.flac"), MediaItemType.MEDIA_ITEM_TRACK, "Album/b.flac");
        // run() is called directly rather than start(), so the whole download finishes before the
        // assertions.
        thread.run();

        assertEquals(DownloadListener.STATUS_OK, status);
        // With two items, progress is reported after each one: 1 of 2 gives 50, then 2 of 2 gives
        // 100.
        assertEquals(List.of(50, 100), progress);
        // A track item given "Album/b.flac" is expected under the movies subfolder of the set
        // directory.
        assertArrayEquals("/b.flac".getBytes("UTF-8"),
                Files.readAllBytes(new File(folder.getRoot(), "movies/Album/b.flac").toPath()));
    }

    @Test
    public void aPathOutsideTheDownloadFolderFails() {
        MediaDownloadThread thread = session();
        thread.addItem(url("/x.flac"), MediaItemType.MEDIA_ITEM_TRACK, "../x.flac");
        thread.run();

        assertEquals(DownloadListener.STATUS_FAILED, status);
        // Under movies, "../x.flac" resolves to the temporary folder's root, so no file may appear
        // there.
        assertFalse(new File(folder.getRoot(), "x.flac").exists());
    }
}
