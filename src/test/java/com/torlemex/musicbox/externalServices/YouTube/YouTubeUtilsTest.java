/*
 * Exercises one YouTubeUtils instance, kept in a static field and built lazily before the first
 * test, after WebServices.start has run. Asynchronous calls fill AtomicReferences through small
 * callback helpers while await idles the main looper, so answers delivered there are seen by the
 * test thread. signedIn authenticates and then waits for the private feed cache to finish loading
 * before the test continues. A test that signs out leaves the shared instance signed out until the
 * next signedIn. The tests cover search, subscriptions and the feed, ratings, playlist order,
 * signed-out behaviour and channel sections.
 */
package com.torlemex.musicbox.externalServices.YouTube;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import webstubs.WebServices;
import youtube.model.Playlist;
import youtube.model.Subscription;
import youtube.model.Video;

@RunWith(RobolectricTestRunner.class)
public class YouTubeUtilsTest {


    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
    }

    @Before
    public void buildClient() {
        // Runs in the first test's @Before, after @BeforeClass has started the services; every
        // later test reuses the instance because the field is static.
        if (youTube == null)
            youTube = new YouTubeUtils();
    }

    /** Built here, so that it talks to the stand-in whatever built the shared one. */
    private static YouTubeUtils youTube;

    /**
     * Returns the first non-null value, idling the main looper and sleeping 5 ms between checks,
     * or null once 30000 ms have passed.
     */
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    private static YouTubeUtils.VideoListCallback videos(AtomicReference<List<Video>> result) {
        return new YouTubeUtils.VideoListCallback() {
            // Keeps only the items and ignores the next-page token. Failure stores an empty list
            // so that await returns at once.
            public void onSuccess(int total, List<Video> items, String next) { result.set(items); }
            public void onFailure(Throwable t) { result.set(new ArrayList<>()); }
        };
    }

    private static YouTubeUtils.RequestCallback request(AtomicReference<Object> result) {
        return new YouTubeUtils.RequestCallback() {
            // Stores the success message, such as "ok", or the Throwable on failure.
            public void onSuccess(int total, String message) { result.set(message); }
            public void onFailure(Throwable t) { result.set(t); }
        };
    }

    private static YouTubeUtils signedIn() throws Exception {
        AtomicReference<String> token = new AtomicReference<>();
        // Passes false as startAuth's flag. A failure stores "none", so await ends and the
        // assertion shows that value instead of waiting 30 seconds.
        youTube.startAuth(false, new YouTubeUtils.TokenCallback() {
            public void onTokenReceived(String accessToken, boolean firstLogin) { token.set(accessToken); }
            public void onError(Throwable error) { token.set("none"); }
        });
        assertEquals("token-erin", await(token));
        // A first sign-in reloads the subscriptions. A channel subscribed while that reload is
        // answered ends up twice in the cache's list: as a user would, let the reload's answer
        // come on the main looper first.
        java.lang.reflect.Field cache = YouTubeUtils.class.getDeclaredField("cache");
        cache.setAccessible(true);
        YouTubeUtils.FeedCache feed = (YouTubeUtils.FeedCache) cache.get(youTube);
        waitFor(() -> feed.loaded);
        return youTube;
    }

    @Test
    public void searchFindsVideosByTitle() throws Exception {
        AtomicReference<List<Video>> found = new AtomicReference<>();
        // Passes no page token, with a limit of 10.
        youTube.searchVideos("tide", null, 10, videos(found));
        assertEquals(1, await(found).size());
        assertEquals("vid-tide", found.get().get(0).getId());
        // For this id, toVideoUrl puts "youtube:" in front of it.
        assertEquals("youtube:vid-tide", YouTubeUtils.toVideoUrl("vid-tide"));
    }

    private static List<Subscription> subscriptions(YouTubeUtils youTube) throws InterruptedException {
        AtomicReference<List<Subscription>> list = new AtomicReference<>();
        // Failure stores an empty list, so callers cannot tell a failed call from an empty
        // subscription list.
        youTube.getMySubscriptions(null, 10, new YouTubeUtils.SubscriptionListCallback() {
            public void onSuccess(int total, List<Subscription> items, String next) { list.set(items); }
            public void onFailure(Throwable t) { list.set(new ArrayList<>()); }
        });
        return await(list);
    }

    @Test
    public void subscribedChannelIsListedUntilUnsubscribed() throws Exception {
        YouTubeUtils youTube = signedIn();
        AtomicReference<Object> done = new AtomicReference<>();
        youTube.addFavourite("UCbrass", request(done));
        assertEquals("ok", await(done));
        assertEquals("UCbrass", subscriptions(youTube).get(0).getSnippet().getResourceId().getChannelId());
        // the feed gathers the subscribed channels' uploads
        AtomicReference<List<Video>> feed = new AtomicReference<>();
        youTube.getMyFeed(null, 10, videos(feed));
        assertEquals("vid-march", await(feed).get(0).getId());

        AtomicReference<Object> removed = new AtomicReference<>();
        youTube.removeFavourite("UCbrass", request(removed));
        // Awaited only so that the unsubscribe has finished before the list is read again.
        await(removed);
        assertTrue(subscriptions(youTube).isEmpty());
    }

    /** A channel's menu is shown from its subscribed state: on the main thread, as on a device. */
    @Test
    public void aChannelsSubscribedStateComesOnTheMainThread() throws Exception {
        AtomicReference<Thread> thread = new AtomicReference<>();
        // Both branches record the current thread, so the delivery thread is checked whatever the
        // outcome.
        signedIn().checkChannelFavourite("UCaurora", new YouTubeUtils.RequestCallback() {
            public void onSuccess(int total, String message) { thread.set(Thread.currentThread()); }
            public void onFailure(Throwable t) { thread.set(Thread.currentThread()); }
        });
        assertSame(Looper.getMainLooper().getThread(), await(thread));
    }

    @Test
    public void likedVideoIsListed() throws Exception {
        YouTubeUtils youTube = signedIn();
        AtomicReference<Object> done = new AtomicReference<>();
        youTube.rateVideo("vid-march", YouTubeUtils.LIKE, request(done));
        // The rating result is not checked; waiting only orders the rating before the liked list
        // is read.
        await(done);
        AtomicReference<List<Video>> liked = new AtomicReference<>();
        youTube.getMyLikedVideos(null, 10, videos(liked));
        assertEquals("Night March", await(liked).get(0).getSnippet().getTitle());
    }

    @Test
    public void ownPlaylistTakesVideos() throws Exception {
        YouTubeUtils youTube = signedIn();
        AtomicReference<List<Playlist>> made = new AtomicReference<>();
        youTube.addPlaylist("Mix", new YouTubeUtils.PlaylistListCallback() {
            public void onSuccess(int total, List<Playlist> items, String next) { made.set(items); }
            public void onFailure(Throwable t) { made.set(new ArrayList<>()); }
        });
        String id = await(made).get(0).getId();
        AtomicReference<Object> added = new AtomicReference<>();
        youTube.insertPlaylistItem(id, "vid-harbour", 0, request(added));
        await(added);
        AtomicReference<Object> first = new AtomicReference<>();
        // Both inserts use position 0, so the second goes in front of the first: the listing
        // expects vid-march at index 0 and vid-harbour at index 1.
        youTube.insertPlaylistItem(id, "vid-march", 0, request(first));
        await(first);
        AtomicReference<List<Video>> items = new AtomicReference<>();
        // The new playlist's id is browsed as a section.
        youTube.browseSectionVideos(id, null, 10, videos(items));
        assertEquals("vid-march", await(items).get(0).getId());
        assertEquals("vid-harbour", items.get().get(1).getId());
    }

    @Test
    public void signedOutLibraryCallIsRefused() throws Exception {
        // Signs out the shared instance; later tests that need a session call signedIn.
        youTube.logout(true);
        AtomicReference<List<Video>> liked = new AtomicReference<>();
        youTube.getMyLikedVideos(null, 10, new YouTubeUtils.VideoListCallback() {
            public void onSuccess(int total, List<Video> items, String next) { liked.set(items); }
            // A failure stores its Throwable in the field done. A success never sets done, so
            // await waits the full 30 seconds, returns null and the check fails.
            public void onFailure(Throwable t) { liked.set(null); done.set(t); }
        });
        assertTrue(await(done) instanceof Throwable);
    }

    /**
     * An instance field: JUnit builds a new test object for each test method, so it starts empty
     * every time. Only signedOutLibraryCallIsRefused uses it, because the other tests declare
     * local variables with the same name.
     */
    private final AtomicReference<Throwable> done = new AtomicReference<>();

    @Test
    public void signedOutSubscriptionListStillAnswers() throws Exception {
        signedIn().logout(true);
        // Both the success and the failure branch of the helper store a list, so this checks only
        // that an answer arrives before await's 30-second limit.
        assertTrue(subscriptions(youTube) != null);
    }

    @Test
    public void channelDetailListsItsSections() throws Exception {
        AtomicReference<youtube.model.Channel> channel = new AtomicReference<>();
        // Failure stores an empty Channel so that await returns at once.
        youTube.getChannel("UCaurora", new YouTubeUtils.ChannelCallback() {
            public void onSuccess(youtube.model.Channel result) { channel.set(result); }
            public void onFailure(Throwable t) { channel.set(new youtube.model.Channel()); }
        });
        assertTrue(await(channel).getBrandingSettings().getChannel().getShowBrowseView());
        AtomicReference<List<youtube.model.YouTubeChannelSection>> sections = new AtomicReference<>();
        youTube.getChannelSections("UCaurora", new YouTubeUtils.SectionListCallback() {
            public void onSuccess(int total, List<youtube.model.YouTubeChannelSection> items, String next) { sections.set(items); }
            public void onFailure(Throwable t) { sections.set(new ArrayList<>()); }
        });
        // The first section is checked by its playlist ids and the second by its channel ids.
        assertEquals("PLlive", await(sections).get(0).getContentDetails().getPlaylistIds().get(0));
        assertEquals("UCbrass", sections.get().get(1).getContentDetails().getChannelIds().get(0));
    }
}
