/*
 * Runs the Tidal backend of MediaQueryAsyncHandler against stubbed web services: searching,
 * browsing an artist, a genre and its albums, and a playlist that no longer exists. The client is
 * swapped once per class by reflection in @BeforeClass, since every test uses that same shared
 * instance. Each test logs in, points a handler at a parent id or a search term, and waits for the
 * status listener's count before checking the list the handler filled.
 */
package com.torlemex.musicbox.MediaQuery;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.Tidal.TidalClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class TidalQueryHandlerTest {

    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
        // the shared client may have been built before the stand-in was named
        java.lang.reflect.Field instance = TidalClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new TidalClient());
    }

    @Test
    public void searchForAWordReturnsTheCataloguesMatchingAlbums() throws Exception {
        // Logs in on every test, so the tests do not depend on the order they run in.
        TidalClient.getInstance().syncLogin("ann@example.org", "harbour");
        ArrayList<MediaItem> results = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(RuntimeEnvironment.getApplication(), results, "tidal");
        MediaQueryAsyncHandler.QueryParams params = query.new QueryParams(0, 50, 0);
        params.setSearchTerm("harbour");
        AtomicReference<Long> done = new AtomicReference<>();
        query.setStatusListener((handler, p, count) -> done.set(count));
        // browseTopTracks with a search term returns the matching albums, two for this word.
        query.browseTopTracks(params);
        waitFor(done::get);
        // done holds a Long, so the expected count is boxed as a Long to compare equal.
        assertEquals(Long.valueOf(2), done.get());
        // For these search results, getParentId holds the album title.
        assertEquals("Night Harbour", results.get(0).getParentId());
        assertEquals("Harbour Dawn", results.get(1).getParentId());
    }

    /** The items the handler lists under a path, as a browse fragment asks for them. */
    private static ArrayList<MediaItem> browse(String parentId) throws Exception {
        // Each call logs in and uses a new handler and list, so browses do not share results.
        TidalClient.getInstance().syncLogin("ann@example.org", "harbour");
        ArrayList<MediaItem> results = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(RuntimeEnvironment.getApplication(), results, "tidal");
        MediaQueryAsyncHandler.QueryParams params = query.new QueryParams(0, 50, 0);
        params.setParentId(parentId);
        AtomicReference<Long> done = new AtomicReference<>();
        query.setStatusListener((handler, p, count) -> done.set(count));
        query.browseTracks(params);
        waitFor(done::get);
        return results;
    }

    @Test
    public void anArtistListsItsAlbums() throws Exception {
        // Item ids extend the parent path with the child's id: "tidal/search/artists/11" plus
        // "/102" for the artist's second album.
        ArrayList<MediaItem> results = browse("tidal/search/artists/11");
        assertEquals(2, results.size());
        assertEquals("tidal/search/artists/11/102", results.get(1).getItemId());
    }

    @Test
    public void aPlaylistThatIsGoneEndsWithAnError() throws Exception {
        TidalClient.getInstance().syncLogin("ann@example.org", "harbour");
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(RuntimeEnvironment.getApplication(), new ArrayList<>(), "tidal");
        MediaQueryAsyncHandler.QueryParams params = query.new QueryParams(0, 50, 0);
        // No playlist with the id "gone" exists, so the listing fails.
        params.setParentId("tidal/my/playlists/gone");
        AtomicReference<Long> done = new AtomicReference<>();
        query.setStatusListener((handler, p, count) -> done.set(count));
        query.browseTracks(params);
        waitFor(done::get);
        // The failure is read from the params' error code once the listener has fired.
        assertEquals(MediaQueryAsyncHandler.ErrorCode.UNKNOWN, params.getErrorCode());
    }

    @Test
    public void genreSectionListsTheGenresAndTheirAlbums() throws Exception {
        ArrayList<MediaItem> genres = browse("tidal/genres");
        assertEquals(3, genres.size());
        // Genre ids follow the same pattern: the second of three genres is "tidal/genres/jazz".
        assertEquals("tidal/genres/jazz", genres.get(1).getItemId());
        // Appending "/albums" to a genre id lists that genre's albums.
        ArrayList<MediaItem> albums = browse("tidal/genres/jazz/albums");
        assertEquals(1, albums.size());
        assertEquals("Brass at Night", albums.get(0).getParentId());
    }
}
