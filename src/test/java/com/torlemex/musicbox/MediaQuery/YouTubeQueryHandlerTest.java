/*
 * Runs a YouTube search through MediaQueryAsyncHandler against stubbed web services. A fresh
 * YouTubeUtils is first written into its private static "instance" field by reflection. The test
 * then checks that the one match comes back with its play URI.
 */
package com.torlemex.musicbox.MediaQuery;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.YouTube.YouTubeUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class YouTubeQueryHandlerTest {

    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
    }

    @Test
    public void videoSearchListsTheMatchingVideosWithTheirPlayUri() throws Exception {
        // the shared client may have been built before the stand-in was named
        java.lang.reflect.Field instance = YouTubeUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The null target works because the field is static; setAccessible was needed because it
        // is private.
        instance.set(null, new YouTubeUtils());
        ArrayList<MediaItem> results = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(RuntimeEnvironment.getApplication(), results, "youtube");
        MediaQueryAsyncHandler.QueryParams params = query.new QueryParams(0, 50, 0);
        params.setSearchTerm("night");
        AtomicReference<Long> done = new AtomicReference<>();
        query.setStatusListener((handler, p, count) -> done.set(count));
        // With a search term set, browseArtists returns the matching videos on the YouTube
        // backend.
        query.browseArtists(params);
        waitFor(done::get);
        assertEquals(1, results.size());
        // The resource name is "youtube:" followed by the video id.
        assertEquals("youtube:vid-march", results.get(0).getResourceName());
    }
}
