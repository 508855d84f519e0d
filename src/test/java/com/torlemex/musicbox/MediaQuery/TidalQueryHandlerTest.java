package com.torlemex.musicbox.MediaQuery;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.Tidal.TidalClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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
        TidalClient.getInstance().syncLogin("ann@example.org", "harbour");
        ArrayList<MediaItem> results = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(RuntimeEnvironment.getApplication(), results, "tidal");
        MediaQueryAsyncHandler.QueryParams params = query.new QueryParams(0, 50, 0);
        params.setSearchTerm("harbour");
        AtomicReference<Long> done = new AtomicReference<>();
        query.setStatusListener((handler, p, count) -> done.set(count));
        query.browseTopTracks(params);
        long end = System.currentTimeMillis() + 10000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(Long.valueOf(2), done.get());
        assertEquals("Night Harbour", results.get(0).getParentId());
        assertEquals("Harbour Dawn", results.get(1).getParentId());
    }

    @Test
    public void anArtistListsItsAlbums() throws Exception {
        TidalClient.getInstance().syncLogin("ann@example.org", "harbour");
        ArrayList<MediaItem> results = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(RuntimeEnvironment.getApplication(), results, "tidal");
        MediaQueryAsyncHandler.QueryParams params = query.new QueryParams(0, 50, 0);
        params.setParentId("tidal/search/artists/11");
        AtomicReference<Long> done = new AtomicReference<>();
        query.setStatusListener((handler, p, count) -> done.set(count));
        query.browseTracks(params);
        long end = System.currentTimeMillis() + 10000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(Long.valueOf(2), done.get());
        assertEquals("tidal/search/artists/11/102", results.get(1).getItemId());
    }
}
