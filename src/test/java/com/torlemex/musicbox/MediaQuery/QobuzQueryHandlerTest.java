/*
 * Runs the Qobuz backend of MediaQueryAsyncHandler against stubbed web services: a track search
 * through browseHistory, and an album's track listing through browseTracks. Each test first puts a
 * new QobuzClient into the client's private static holder field by reflection. It then starts the
 * query and waits for the status listener to report a count before reading the list the handler
 * filled.
 */
package com.torlemex.musicbox.MediaQuery;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.Qobuz.QobuzClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class QobuzQueryHandlerTest {

    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
    }

    @Test
    public void trackSearchListsTheMatchingTracksWithTheirPlayUri() throws Exception {
        // the shared client may have been built before the stand-in was named
        java.lang.reflect.Field instance = QobuzClient.class.getDeclaredField("instanceHolder");
        // The field is private, so access must be opened; the null target works because the field
        // is static.
        instance.setAccessible(true);
        instance.set(null, new QobuzClient());
        
        ArrayList<MediaItem> results = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(RuntimeEnvironment.getApplication(), results, "qobuz");
        // QueryParams is an inner class, so it is created through the handler instance it belongs
        // to.
        MediaQueryAsyncHandler.QueryParams params = query.new QueryParams(0, 50, 0);
        params.setSearchTerm("sonata");
        AtomicReference<Long> done = new AtomicReference<>();
        // The listener's third argument is the item count; storing it makes done non-null, which
        // ends the wait.
        query.setStatusListener((handler, p, count) -> done.set(count));
        query.browseHistory(params);
        // waitFor polls until the supplier returns non-null, here until the listener has fired.
        waitFor(done::get);
        // Each track's resource name is its Qobuz play URI, carrying the track id.
        assertEquals("qobuz://track?version=2&trackId=q-trk-1", results.get(0).getResourceName());
    }

    @Test
    public void anAlbumListsItsTracks() throws Exception {
        java.lang.reflect.Field instance = QobuzClient.class.getDeclaredField("instanceHolder");
        instance.setAccessible(true);
        instance.set(null, new QobuzClient());
        ArrayList<MediaItem> results = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(RuntimeEnvironment.getApplication(), results, "qobuz");
        MediaQueryAsyncHandler.QueryParams params = query.new QueryParams(0, 50, 0);
        // The parent id names album q-alb-1 under the search/albums path.
        params.setParentId("qobuz/search/albums/q-alb-1");
        AtomicReference<Long> done = new AtomicReference<>();
        query.setStatusListener((handler, p, count) -> done.set(count));
        query.browseTracks(params);
        waitFor(done::get);
        // done holds a Long, so the expected value must also be a Long; a boxed Integer 2 would
        // not be equal to it.
        assertEquals(Long.valueOf(2), done.get());
        assertEquals("qobuz://track?version=2&trackId=q-trk-2", results.get(1).getResourceName());
    }
}
