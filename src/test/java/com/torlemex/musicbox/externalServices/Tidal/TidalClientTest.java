/*
 * Exercises one TidalClient, built after WebServices.start and kept in a static field for all
 * tests; only the playlist test builds a second client. signedIn logs in synchronously on every
 * use and checks the user id, so each test starts logged in even after an earlier test logged out.
 * Asynchronous calls fill an AtomicReference through their callbacks while await idles the main
 * looper; stream URL lookups and logins return directly. The playlist test checks that an edit
 * based on a read older than another client's edit is answered with status 412.
 */
package com.torlemex.musicbox.externalServices.Tidal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.torlemex.musicbox.externalServices.Tidal.data.Album;
import com.torlemex.musicbox.externalServices.Tidal.data.BaseEntity;
import com.torlemex.musicbox.externalServices.Tidal.data.Playlist;
import com.torlemex.musicbox.externalServices.Tidal.data.Track;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class TidalClientTest {


    @BeforeClass
    public static void startServices() throws Exception {
        // The services are started first and the client is built afterwards, in that order.
        WebServices.start();
        client = new TidalClient();
    }

    /** Built here, so that it talks to the stand-in whatever built the shared one. */
    private static TidalClient client;

    /**
     * Returns the first non-null value, idling the main looper and sleeping 5 ms between checks,
     * or null after 30000 ms.
     */
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    private static TidalClient signedIn() {
        // syncLogin blocks and returns the session. The user id check fails the calling test at
        // once if the login was not accepted, and every call logs in again on the shared client.
        assertEquals("501", client.syncLogin("ann@example.org", "harbour").getUserId());
        return client;
    }

    private static TidalClient.AlbumsCallback albums(AtomicReference<List<Album>> result) {
        return new TidalClient.AlbumsCallback() {
            // Failure stores an empty list so that await returns at once rather than after the
            // 30-second limit.
            public void onSuccess(int total, List<Album> list) { result.set(list); }
            public void onError(Throwable err) { result.set(new ArrayList<>()); }
        };
    }

    private static TidalClient.ResultCallback result(AtomicReference<Object> result) {
        return new TidalClient.ResultCallback() {
            // Stores the code as an Integer, so it compares equal to a boxed literal such as 200
            // or 412; failures store the Throwable.
            public void onSuccess(int code, String message) { result.set(code); }
            public void onError(Throwable err) { result.set(err); }
        };
    }

    @Test
    public void searchReturnsTheMatchingAlbums() throws Exception {
        AtomicReference<List<Album>> found = new AtomicReference<>();
        // Offset 0 and a limit of 10. Two albums match, and the first is checked by its title.
        signedIn().searchAlbums("harbour", 0, 10, albums(found));
        assertEquals(2, await(found).size());
        assertEquals("Night Harbour", found.get().get(0).getTitle());
    }

    @Test
    public void favouriteAlbumIsListedUntilRemoved() throws Exception {
        TidalClient client = signedIn();
        AtomicReference<Object> added = new AtomicReference<>();
        client.addFavAlbum("103", result(added));
        assertEquals(200, await(added));
        AtomicReference<List<Album>> favourites = new AtomicReference<>();
        client.getFavAlbums(0, 10, albums(favourites));
        assertEquals("Brass at Night", await(favourites).get(0).getTitle());

        AtomicReference<Object> removed = new AtomicReference<>();
        client.removeFavAlbum("103", result(removed));
        // Awaited without a check, only so that the removal finishes before the list is read; the
        // empty list then shows it took effect.
        await(removed);
        AtomicReference<List<Album>> after = new AtomicReference<>();
        client.getFavAlbums(0, 10, albums(after));
        assertEquals(0, await(after).size());
    }

    @Test
    public void ownPlaylistTakesItemsWithItsETag() throws Exception {
        TidalClient client = signedIn();
        AtomicReference<List<Playlist>> made = new AtomicReference<>();
        client.addPlaylist("Road", "car songs", new TidalClient.PlaylistsCallback() {
            public void onSuccess(int total, List<Playlist> list) { made.set(list); }
            public void onError(Throwable err) { made.set(new ArrayList<>()); }
        });
        // The new playlist's uuid is taken from the first entry of the answer list.
        String uuid = await(made).get(0).getUuid();
        // The playlist is read by this client before its first edit.
        client.syncSelectPlaylist(uuid);
        AtomicReference<Object> added = new AtomicReference<>();
        // Two item ids go in one comma-separated string, and the third argument is passed as it
        // stands.
        client.addPlaylistItems(uuid, "1004,7002", "FAIL", result(added));
        assertEquals(200, await(added));

        AtomicReference<List<BaseEntity>> items = new AtomicReference<>();
        client.getPlaylistItems(uuid, 0, 10, new TidalClient.ItemsCallback() {
            public void onSuccess(int total, List<BaseEntity> list) { items.set(list); }
            public void onError(Throwable err) { items.set(new ArrayList<>()); }
        });
        // Items come back as BaseEntity. The first is cast to Track for its title, and the second
        // is checked only by its id, 7002, which is the second id in the string above.
        assertEquals("Night March", ((Track) await(items).get(0)).getTitle());
        assertEquals(Integer.valueOf(7002), items.get().get(1).getId());

        // an edit from a client whose read predates another client's edit is refused
        TidalClient other = new TidalClient();
        // The second client reads the playlist before the first client moves an item, so its read
        // becomes the older one; if it read after the move, its add would not be expected to fail.
        other.syncSelectPlaylist(uuid);
        AtomicReference<Object> moved = new AtomicReference<>();
        // Moves the item at index "1" to index "0", with both passed as strings.
        client.movePlaylistItems(uuid, "1", "0", result(moved));
        assertEquals(200, await(moved));
        AtomicReference<Object> stale = new AtomicReference<>();
        other.addPlaylistItems(uuid, "1005", "FAIL", result(stale));
        // 412 is HTTP's Precondition Failed status. It arrives through onSuccess, because result()
        // stores a code only there.
        assertEquals(412, await(stale));
    }

    /** The album page shows the review where it comes: on the main thread, as on a device. */
    @Test
    public void anAlbumReviewComesOnTheMainThread() throws Exception {
        AtomicReference<Thread> thread = new AtomicReference<>();
        // Both branches record the current thread, so the delivery thread is checked whatever the
        // outcome.
        signedIn().getAlbumReview("101", new TidalClient.ReviewCallback() {
            public void onSuccess(String review) { thread.set(Thread.currentThread()); }
            public void onError(Throwable err) { thread.set(Thread.currentThread()); }
        });
        assertSame(Looper.getMainLooper().getThread(), await(thread));
    }

    @Test
    public void anArtistBiographyComesWithItsText() throws Exception {
        AtomicReference<String> bio = new AtomicReference<>();
        signedIn().getArtistBio("13", new TidalClient.ReviewCallback() {
            // String.valueOf turns a null text into the string "null", so await still returns and
            // the equality check reports the value.
            public void onSuccess(String text) { bio.set(String.valueOf(text)); }
            public void onError(Throwable err) { bio.set("error"); }
        });
        assertEquals("Folk duo.", await(bio));
    }

    @Test
    public void loggedOutClientResolvesNoStream() {
        TidalClient client = signedIn();
        // Logs out the shared client; the next test's signedIn logs it back in.
        client.logout();
        // Answers synchronously, with null once logged out.
        assertNull(client.getStreamUrl("tidal://track?version=1&trackId=1002"));
    }

    @Test
    public void trackUriResolvesToAServedStream() {
        TidalClient client = signedIn();
        // The track id is the trackId query parameter of the URI, and the resolved URL ends with a
        // path that names the same id, 1002. An id the services do not know, 999, gives null.
        assertTrue(client.getStreamUrl("tidal://track?version=1&trackId=1002").endsWith("media/track/1002.wav"));
        assertNull(client.getStreamUrl("tidal://track?version=1&trackId=999"));
    }
}
