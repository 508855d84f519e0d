/*
 * Checks MediaQueryAsyncHandler against web service stubs started once per class. One test adds
 * and removes a favourite through the Tidal backend and confirms each step by reading the
 * favourite albums back. The other checks the static mapping from item ids to service keys.
 * Asynchronous results land in AtomicReferences, and the await helper pumps the main looper while
 * waiting, so callbacks posted to it under Robolectric get to run.
 */
package com.torlemex.musicbox.MediaQuery;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.torlemex.musicbox.MediaView.AlbumItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.Tidal.TidalClient;
import com.torlemex.musicbox.externalServices.Tidal.data.Album;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class MediaQueryAsyncHandlerTest {

    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
    }

    /**
     * Polls for at most 30 seconds, idling the main looper and sleeping 5 ms each pass; on timeout
     * it returns null, so the caller's assertion fails instead of the test hanging.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    /**
     * Turns the callback into a string: "ok" on success, or "error " followed by the message, so a
     * failure's message appears in the assertion output.
     */
    private static String favourite(MediaQueryAsyncHandler handler, MediaItem item, boolean add) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        QueryCallback callback = new QueryCallback() {
            public void onResult(String resultId) { result.set("ok"); }
            public void onError(int code, String message) { result.set("error " + message); }
        };
        if (add)
            handler.addFavourite(item, callback);
        else
            handler.removeFavourite(item, callback);
        return await(result);
    }

    /**
     * Reads up to 50 favourite albums starting at 0; an error yields an empty list, so await still
     * gets a non-null value and returns.
     */
    private static List<Album> favouriteAlbums() throws Exception {
        AtomicReference<List<Album>> result = new AtomicReference<>();
        TidalClient.getInstance().getFavAlbums(0, 50, new TidalClient.AlbumsCallback() {
            public void onSuccess(int total, List<Album> list) { result.set(list); }
            public void onError(Throwable err) { result.set(new ArrayList<>()); }
        });
        return await(result);
    }

    /** The context menu's add and remove favourite reach the service through the handler's backend. */
    @Test
    public void favouriteAddedAndRemovedThroughTheTidalBackend() throws Exception {
        // The client must be logged in before the handler can change favourites.
        TidalClient.getInstance().syncLogin("ann@example.org", "harbour");
        // The key "tidal" selects the backend, and the empty list receives any browse results.
        MediaQueryAsyncHandler handler = new MediaQueryAsyncHandler(RuntimeEnvironment.getApplication(), new ArrayList<>(), "tidal");
        // The id starts with the tidal prefix, so the favourite calls go to the Tidal backend.
        AlbumItem album = new AlbumItem("tidal/new/albums/new/102", "tidal/new/albums/new", "Harbour Dawn", null, 1, "Aurora Lane");

        assertEquals("ok", favourite(handler, album, true));
        // After the add, the album shows up first in the service's favourite list.
        assertEquals("Harbour Dawn", favouriteAlbums().get(0).getTitle());

        assertEquals("ok", favourite(handler, album, false));
        // After the remove, the favourite list is empty again.
        assertEquals(0, favouriteAlbums().size());
    }

    /** Ids that name a streaming service go to its backend; anything else is the selected server's. */
    @Test
    public void aServicePrefixPicksTheBackendAndAnythingElseIsLocal() {
        // The key is the leading path segment when it names a service; "Mu/Al/1" names none and
        // gives the empty string.
        assertEquals("tidal", MediaQueryAsyncHandler.getServiceKey("tidal/my/playlists/pl-1"));
        assertEquals("", MediaQueryAsyncHandler.getServiceKey("Mu/Al/1"));
        assertEquals(true, MediaQueryAsyncHandler.isLocalService("Mu/Al/1"));
        // A null id counts as local.
        assertEquals(true, MediaQueryAsyncHandler.isLocalService(null));
        assertEquals(false, MediaQueryAsyncHandler.isLocalService("youtube/search/channels/UCaurora"));
    }
}
