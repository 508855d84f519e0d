/*
 * Tests the Spotify backend of MediaQueryAsyncHandler against stubbed web services, with the token
 * set on the shared client deciding the answer. A valid token gets search results with their track
 * URIs, and an expired one makes a playlist listing end in an error. Each test builds a
 * SpotifyClient it never keeps, so it relies on the constructor's effect on the client that
 * getInstance returns.
 */
package com.torlemex.musicbox.MediaQuery;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.Spotify.SpotifyClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class SpotifyQueryHandlerTest {

    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
    }

    @Test
    public void trackSearchListsTheMatchingTracksWithTheirPlayUri() throws Exception {
        // the shared client may have been built before the stand-in was named
        new SpotifyClient();
        // The token set here decides which answer the stubbed service gives.
        SpotifyClient.getInstance().setToken("token-carol");
        ArrayList<MediaItem> results = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(RuntimeEnvironment.getApplication(), results, "spotify");
        MediaQueryAsyncHandler.QueryParams params = query.new QueryParams(0, 50, 0);
        params.setSearchTerm("glass");
        AtomicReference<Long> done = new AtomicReference<>();
        query.setStatusListener((handler, p, count) -> done.set(count));
        // With a search term set, browseHistory runs a track search on the Spotify backend.
        query.browseHistory(params);
        waitFor(done::get);
        // Each track's resource name is its Spotify track URI.
        assertEquals("spotify:track:st3", results.get(0).getResourceName());
    }

    @Test
    public void aRefusedPlaylistListingEndsWithAnError() throws Exception {
        new SpotifyClient();
        // An expired token makes the service refuse the request.
        SpotifyClient.getInstance().setToken("token-expired");
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(RuntimeEnvironment.getApplication(), new ArrayList<>(), "spotify");
        MediaQueryAsyncHandler.QueryParams params = query.new QueryParams(0, 50, 0);
        AtomicReference<Long> done = new AtomicReference<>();
        query.setStatusListener((handler, p, count) -> done.set(count));
        // The failure is recorded on the params, and the status listener still fires, which ends
        // the wait.
        query.queryNextPage(params);
        waitFor(done::get);
        assertEquals(MediaQueryAsyncHandler.ErrorCode.UNKNOWN, params.getErrorCode());
    }
}
