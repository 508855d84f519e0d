/*
 * Exercises QobuzClient under Robolectric, so that Android's main looper is available in a JVM
 * test, against the services WebServices brings up. Each asynchronous call gets a callback that
 * fills an AtomicReference on success or on failure. await then drives the main looper until that
 * reference is set or 30 seconds pass. Library tests log in first and chain their calls, waiting
 * on each before the next, so an add has finished before the list that should show it is read.
 * Track file lookups answer synchronously, and the article test only parses JSON with Gson.
 */
package com.torlemex.musicbox.externalServices.Qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.gson.Gson;
import com.torlemex.musicbox.externalServices.Qobuz.data.AlbumSummary;
import com.torlemex.musicbox.externalServices.Qobuz.data.Article;
import com.torlemex.musicbox.externalServices.Qobuz.data.ArticleSearchResult;
import com.torlemex.musicbox.externalServices.Qobuz.data.Playlist;
import com.torlemex.musicbox.externalServices.Qobuz.data.Track;
import com.torlemex.musicbox.externalServices.Qobuz.data.TrackFileUrl;
import com.torlemex.musicbox.utils.TimeUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class QobuzClientTest {


    /**
     * Runs once, before the first test; every QobuzClient used below is built inside a test, after
     * this has run.
     */
    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
    }

    /** Runs the main looper, where Retrofit hands its answers, until one arrives. */
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // The deadline is 30000 ms from now. Each pass idles the main looper so that queued
        // callbacks run, then sleeps 5 ms. A stored null means "no answer yet", so the loop keeps
        // going until a non-null value arrives; on timeout it returns null and the caller's next
        // dereference or assertion fails.
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    private static Object login(QobuzClient client, String password) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        // The password goes through TimeUtils.encodePassword before the call. Success stores the
        // user id and failure stores the Throwable, so callers tell the outcomes apart by type: a
        // String such as the "2001" checked later, or a Throwable.
        client.login("bob@example.org", TimeUtils.encodePassword(password), new QobuzClient.LoginCallback() {
            public void onResult(String token, String countryCode, String id) { result.set(id); }
            public void onError(Throwable err) { result.set(err); }
        });
        return await(result);
    }

    /**
     * Records the numeric status, boxed as an Integer so that assertEquals(200, ...) compares it
     * equal, or records the error itself.
     */
    private static QobuzClient.ActionCallback action(AtomicReference<Object> result) {
        return new QobuzClient.ActionCallback() {
            public void onResult(int status, String message) { result.set(status); }
            public void onError(Throwable err) { result.set(err); }
        };
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // Uses a different password from the one the other tests log in with, and expects login's
        // error branch.
        assertTrue(login(new QobuzClient(), "cello") instanceof Throwable);
    }

    @Test
    public void searchFindsTheCataloguesAlbums() throws Exception {
        AtomicReference<List<AlbumSummary>> found = new AtomicReference<>();
        // Search runs without a login, from offset 0 with a limit of 10. On error an empty list is
        // stored so await returns at once, and the size check then fails with 0 instead of after a
        // 30-second wait.
        new QobuzClient().searchAlbums("blue", 0, 10, new QobuzClient.AlbumListCallback() {
            public void onResult(int total, List<AlbumSummary> albums) { found.set(albums); }
            public void onError(Throwable err) { found.set(new ArrayList<>()); }
        });
        assertEquals(1, await(found).size());
        assertEquals("Blue Hours", found.get().get(0).getTitle());
    }

    /**
     * Returns either the album list or the Throwable; callers cast to the type they expect.
     */
    private static Object favouriteAlbums(QobuzClient client) throws InterruptedException {
        AtomicReference<Object> favourites = new AtomicReference<>();
        client.getFavAlbums(0, 50, new QobuzClient.AlbumListCallback() {
            public void onResult(int total, List<AlbumSummary> albums) { favourites.set(albums); }
            public void onError(Throwable err) { favourites.set(err); }
        });
        return await(favourites);
    }

    @Test
    public void favouriteAddedIsListedUntilRemoved() throws Exception {
        QobuzClient client = new QobuzClient();
        assertEquals("2001", login(client, "violin"));
        AtomicReference<Object> added = new AtomicReference<>();
        // Each call waits on its own reference before the next starts, so the add has completed
        // before the favourites are listed.
        client.addFavAlbum("q-alb-2", action(added));
        assertEquals(200, await(added));
        // The cast assumes the list branch; an error result would throw ClassCastException here
        // and fail the test.
        assertEquals("Quartets at Dusk", ((List<AlbumSummary>) favouriteAlbums(client)).get(0).getTitle());

        AtomicReference<Object> removed = new AtomicReference<>();
        client.removeFavAlbum("q-alb-2", action(removed));
        assertEquals(200, await(removed));
        assertTrue(((List<AlbumSummary>) favouriteAlbums(client)).isEmpty());
    }

    @Test
    public void loggedOutClientIsRefusedTheLibrary() throws Exception {
        QobuzClient client = new QobuzClient();
        login(client, "violin");
        // Logout follows a successful login, so the failed library call below is caused by the
        // logout and not by a missing login.
        client.logout();
        assertTrue(favouriteAlbums(client) instanceof Throwable);
    }

    @Test
    public void ownPlaylistIsMadeAndFilled() throws Exception {
        QobuzClient client = new QobuzClient();
        login(client, "violin");
        AtomicReference<List<Playlist>> made = new AtomicReference<>();
        client.addPlaylist("Road trip", "for the car", new QobuzClient.PlaylistListCallback() {
            public void onResult(int total, List<Playlist> playlists) { made.set(playlists); }
            public void onError(Throwable err) { made.set(new ArrayList<>()); }
        });
        // addPlaylist answers with a list, and the new playlist is taken as its first entry.
        String id = await(made).get(0).getId();
        AtomicReference<Object> added = new AtomicReference<>();
        // Two track ids go in one comma-separated string, and the third argument is null. The
        // listing below expects them back in that order: q-trk-4's track first and q-trk-1's
        // second.
        client.addPlaylistTrack(id, "q-trk-4,q-trk-1", null, action(added));
        assertEquals(200, await(added));

        AtomicReference<List<Track>> tracks = new AtomicReference<>();
        client.getPlaylistTracks(id, 0, 50, new QobuzClient.TrackListCallback() {
            public void onResult(int total, List<Track> list) { tracks.set(list); }
            public void onError(Throwable err) { tracks.set(new ArrayList<>()); }
        });
        assertEquals("Blue Hour", await(tracks).get(0).getTitle());
        assertEquals("Sonata No. 1", tracks.get().get(1).getTitle());
    }

    @Test
    public void trackUriResolvesToServedMedia() throws Exception {
        QobuzClient client = new QobuzClient();
        login(client, "violin");
        // The quality is set on the class, not on this client, before the URL is resolved; the
        // 96.0 sampling rate asserted below is the one expected at this setting.
        QobuzClient.setAudioQuality(2);
        // getTrackFileUrl answers synchronously and takes the URI that buildTrackUri makes from a
        // track id.
        TrackFileUrl file = client.getTrackFileUrl(QobuzClient.buildTrackUri("q-trk-3"));
        assertNotNull(file);
        assertEquals(96.0, file.getSamplingRate(), 0);
        // Opens the returned URL and reads its first four bytes, which must spell RIFF in ASCII;
        // try-with-resources closes the stream even if an assertion fails.
        try (InputStream in = new URL(file.getUrl()).openStream()) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            assertEquals("RIFF", new String(head, "US-ASCII"));
        }
        // An id the services do not know gives null, not an exception.
        assertNull(client.getTrackFileUrl(QobuzClient.buildTrackUri("q-trk-99")));
    }

    @Test
    public void featuredAlbumsOfAGenreAndTheirTracksAreBrowsed() throws Exception {
        QobuzClient client = new QobuzClient();
        AtomicReference<List<AlbumSummary>> featured = new AtomicReference<>();
        // The genre id and the type constant are passed as they stand, from offset 0 with a limit
        // of 10.
        client.getFeaturedAlbumsByGenre("20", QobuzClient.NEW_RELEASES_TYPE, 0, 10, new QobuzClient.AlbumListCallback() {
            public void onResult(int total, List<AlbumSummary> albums) { featured.set(albums); }
            public void onError(Throwable err) { featured.set(new ArrayList<>()); }
        });
        assertEquals("Blue Hours", await(featured).get(0).getTitle());
        assertEquals(1, featured.get().size());

        AtomicReference<List<Track>> tracks = new AtomicReference<>();
        // The album id comes from the first featured result, so this call only makes sense if the
        // previous one succeeded.
        client.getAlbumTracks(featured.get().get(0).getId(), 0, 10, new QobuzClient.TrackListCallback() {
            public void onResult(int total, List<Track> list) { tracks.set(list); }
            public void onError(Throwable err) { tracks.set(new ArrayList<>()); }
        });
        assertEquals("Violet Blue", await(tracks).get(1).getTitle());
    }

    @Test
    public void articleSearchPageReadsArticles() {
        // Parsed straight from a JSON string, with no network and no looper involved.
        ArticleSearchResult result = new Gson().fromJson("{\"articles\":{\"items\":[{\"id\":\"7\",\"title\":\"On tour\",\"author\":\"Ann\"}],\"total\":1}}", ArticleSearchResult.class);
        // Held as Object so that the cast below is checked at runtime. It passes only if Gson
        // built Article instances for the items and not its generic map type.
        Object first = result.getArticles().getItems().get(0);
        assertEquals("On tour", ((Article) first).getTitle());
    }
}
