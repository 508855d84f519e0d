/*
 * Exercises the shared SpotifyClient returned by getInstance under Robolectric, and signs in
 * before every test so that each test starts from an accepted login. Every asynchronous call gets
 * a callback that fills an AtomicReference, and await idles the main looper until that reference
 * is filled or 30 seconds pass. Because a stored null means "no answer yet", the helpers turn a
 * null token or status into a non-null marker. Tests that log out leave the shared client signed
 * out, and the next test's signIn logs it in again.
 */
package com.torlemex.musicbox.externalServices.Spotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.torlemex.musicbox.externalServices.Spotify.data.Playlist;
import com.torlemex.musicbox.externalServices.Spotify.data.SimpleTrack;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class SpotifyClientTest {

    private SpotifyClient client;

    /**
     * Runs once, before any test touches the shared client.
     */
    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
        // points the shared client's service at the stand-in, whatever built it
        new SpotifyClient();
    }

    /**
     * Runs before each test on the one shared instance. initialize gets an Activity that
     * Robolectric has created but not set up. The assertion stops the test early if the accepted
     * token is not handed back.
     */
    @Before
    public void signIn() throws Exception {
        client = SpotifyClient.getInstance();
        client.initialize(Robolectric.buildActivity(Activity.class).get());
        assertEquals("token-carol", login("token-carol"));
    }

    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Polls the same way as in the other client tests: a 30000 ms deadline, and on each pass
        // the main looper is idled and the thread sleeps 5 ms. It returns null on timeout.
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    private Object login(String token) throws InterruptedException {
        // The property is set before login is called, and onSuccess is expected to return the same
        // token. A second login within one test overwrites the earlier value.
        System.setProperty("musicbox.spotify.token", token);
        AtomicReference<Object> result = new AtomicReference<>();
        client.login(true, new SpotifyClient.AuthListener() {
            // A null token is stored as "refused", because a stored null would leave await waiting
            // the full 30 seconds.
            public void onSuccess(String t) { result.set(t == null ? "refused" : t); }
            public void onError(Throwable error) { result.set(error); }
        });
        return await(result);
    }

    /**
     * On error an empty list is stored, so await returns at once and the test then fails on get(0)
     * or on the size check.
     */
    private static SpotifyClient.TracksCallback tracks(AtomicReference<List<SimpleTrack>> result) {
        return new SpotifyClient.TracksCallback() {
            public void onSuccess(int total, List<SimpleTrack> list) { result.set(list); }
            public void onError(Throwable error) { result.set(Arrays.asList()); }
        };
    }

    private static SpotifyClient.ResultCallback result(AtomicReference<Object> result) {
        return new SpotifyClient.ResultCallback() {
            // A null status becomes an empty string for the same reason, and errors are stored as
            // the Throwable.
            public void onSuccess(int total, String status) { result.set(status == null ? "" : status); }
            public void onError(Throwable error) { result.set(error); }
        };
    }

    @Test
    public void accountWithoutPremiumIsRefused() throws Exception {
        // This login runs after signIn has already succeeded, so a null access token shows that
        // the refused login does not keep the earlier token.
        assertEquals("refused", login("token-dave"));
        assertNull(client.getAccessToken());
    }

    @Test
    public void searchFindsTracksByName() throws Exception {
        AtomicReference<List<SimpleTrack>> found = new AtomicReference<>();
        client.searchTracks("glass", 0, 10, tracks(found));
        assertEquals("Glass Rain", await(found).get(0).name);
        assertEquals(1, found.get().size());
    }

    @Test
    public void savedTrackIsInTheLibraryUntilRemoved() throws Exception {
        AtomicReference<Object> saved = new AtomicReference<>();
        // The result is awaited but not checked; the wait only ensures the save has finished
        // before the library is read.
        client.saveTracks("st4", result(saved));
        await(saved);
        AtomicReference<List<SimpleTrack>> library = new AtomicReference<>();
        client.getMySavedTracks(0, 20, tracks(library));
        assertEquals("Heath Song", await(library).get(0).name);

        AtomicReference<Object> removed = new AtomicReference<>();
        client.removeSavedTracks("st4", result(removed));
        await(removed);
        AtomicReference<List<SimpleTrack>> after = new AtomicReference<>();
        client.getMySavedTracks(0, 20, tracks(after));
        assertTrue(await(after).isEmpty());
    }

    /** An item's menu is shown from the saved state's answer: on the main thread, as on a device. */
    @Test
    public void theSavedStateForAnItemsMenuComesOnTheMainThread() throws Exception {
        AtomicReference<Thread> thread = new AtomicReference<>();
        // Both branches record the current thread, so the check covers the delivery thread whether
        // the call succeeds or fails.
        client.isAlbumSaved("sal1", new SpotifyClient.ResultCallback() {
            public void onSuccess(int total, String status) { thread.set(Thread.currentThread()); }
            public void onError(Throwable error) { thread.set(Thread.currentThread()); }
        });
        assertSame(Looper.getMainLooper().getThread(), await(thread));
    }

    @Test
    public void loggedOutLibraryCallIsRefused() throws Exception {
        // logout(false) leaves the shared client signed out for the rest of this test only,
        // because the next test's signIn logs in again.
        client.logout(false);
        AtomicReference<Object> library = new AtomicReference<>();
        client.getMySavedTracks(0, 20, new SpotifyClient.TracksCallback() {
            public void onSuccess(int total, List<SimpleTrack> list) { library.set(list); }
            public void onError(Throwable error) { library.set(error); }
        });
        assertTrue(await(library) instanceof Throwable);
    }

    @Test
    public void loggedOutSaveIsReportedAsFailed() throws Exception {
        client.logout(false);
        AtomicReference<Object> saved = new AtomicReference<>();
        // Through result(), a failed save stores its Throwable, which is what this test expects.
        client.saveTracks("st4", result(saved));
        assertTrue(await(saved) instanceof Throwable);
    }

    @Test
    public void createdPlaylistTakesTracks() throws Exception {
        AtomicReference<List<Playlist>> made = new AtomicReference<>();
        // The created playlist is taken as the first entry of the list passed to onSuccess.
        client.createPlaylist("Trip", new SpotifyClient.PlaylistsCallback() {
            public void onSuccess(int total, List<Playlist> playlists) { made.set(playlists); }
            public void onError(Throwable error) { made.set(Arrays.asList()); }
        });
        String id = await(made).get(0).id;
        AtomicReference<Object> added = new AtomicReference<>();
        // Two ids go in a list with -1 as the position argument. The listing below expects the two
        // tracks in the order they were given.
        client.addTracksToPlaylist("carol", id, Arrays.asList("st3", "st1"), -1, result(added));
        await(added);
        AtomicReference<List<SimpleTrack>> tracks = new AtomicReference<>();
        client.getPlaylistTracks("carol", id, 0, 20, tracks(tracks));
        assertEquals("Glass Rain", await(tracks).get(0).name);
        assertEquals("Echo Valley", tracks.get().get(1).name);
    }

    @Test
    public void newReleasesAndAnAlbumsTracksAreBrowsed() throws Exception {
        AtomicReference<List<com.torlemex.musicbox.externalServices.Spotify.data.Album2>> releases = new AtomicReference<>();
        client.getNewReleases(0, 10, new SpotifyClient.AlbumsCallback() {
            public void onSuccess(int total, List<com.torlemex.musicbox.externalServices.Spotify.data.Album2> albums) { releases.set(albums); }
            public void onError(Throwable error) { releases.set(Arrays.asList()); }
        });
        assertEquals("Northern Echo", await(releases).get(0).name);
        assertEquals("Open Heath", releases.get().get(1).name);

        AtomicReference<List<SimpleTrack>> tracks = new AtomicReference<>();
        // A fixed album id is used, not one taken from the releases above.
        client.getAlbumTracks("sal1", 0, 10, tracks(tracks));
        assertEquals("Fjord Light", await(tracks).get(1).name);
    }
}
