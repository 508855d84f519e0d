/*
 * Wraps YouTube Data API calls made through Retrofit and keeps a cached feed of the signed-in
 * user's subscriptions. Most public methods fill an options map, enqueue a call on the REST
 * interface from YouTubeApiProvider, and answer through a typed callback's onSuccess or onFailure.
 * The feed path runs getMyFeed → refreshCache → loadSubscriptions, which pages subscriptions into
 * FeedCache, and then refreshFeed, which walks the subscriptions round-robin under a fetch budget.
 * Each fetch merges videos into that subscription's own list and into the shared newest-first
 * feedItems list, then calls refreshFeed again until the budget or the subscriptions run out.
 * Callers share one object through getInstance, which holds the feed cache, an LRU cache of
 * channel details and sections, the static menu lists and the static pending sign-in callback.
 */
package com.torlemex.musicbox.externalServices.YouTube;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.util.LruCache;

import com.torlemex.musicbox.MusicBoxApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;

import youtube.model.BasicResource;
import youtube.model.Channel;
import model.ChannelActivity;
import youtube.model.ChannelSnippet;
import youtube.model.ListResponse;
import youtube.model.NamedImage;
import youtube.model.Playlist;
import youtube.model.PlaylistItem;
import youtube.model.PlaylistItemSnippet;
import youtube.model.PlaylistSnippet;
import youtube.model.RegionSupport;
import youtube.model.ResourceId;
import youtube.model.Subscription;
import youtube.model.SubscriptionSnippet;
import youtube.model.ThumbnailSet;
import youtube.model.Video;
import youtube.model.VideoCategory;
import youtube.model.VideoRating;
import youtube.model.VideoSnippet;
import youtube.model.YouTubeChannelSection;
import youtube.model.YouTubeSearchResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class YouTubeUtils {

    /**
     * Browse paths for the three search kinds under the youtube root; toSearchString builds a
     * channel search path from the channel one.
     */
    public static final String SEARCH_PATH = "youtube/search";
    public static final String SEARCH_CHANNELS_PATH = "youtube/search/channels";
    public static final String SEARCH_PLAYLISTS_PATH = "youtube/search/playlists";
    public static final String SEARCH_VIDEOS_PATH = "youtube/search/videos";

    public static final String ALL_PLAYLISTS = "allPlaylists";
    public static final String SINGLE_PLAYLIST = "singlePlaylist";
    public static final String MULTIPLE_PLAYLISTS = "multiplePlaylists";
    public static final String MULTIPLE_CHANNELS = "multipleChannels";
    public static final String POPULAR_UPLOADS = "popularUploads";
    public static final String RECENT_UPLOADS = "recentUploads";
    public static final String LIKES = "likes";

    /**
     * The only ratings rateVideo will send; getVideoRating also compares the reply against LIKE to
     * answer "yes" or "no".
     */
    public static final String LIKE = "like";
    public static final String DISLIKE = "dislike";
    public static final String NONE = "none";

    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_FINISHED = 2;
    /**
     * Cap on the page size of the paged requests: each of them puts Math.min(limit, 50), so a
     * limit of 200 asks for 50 items and the caller fetches the rest with nextPageToken.
     * loadSubscriptions also passes it as its own page size.
     */
    private static final int MAX_RESULTS = 50;
    /**
     * Region code kept when the device locale's country is not in the service's region list or
     * that list can't be read; searchChannels sends it in place of countryCode.
     */
    private static final String DEFAULT_COUNTRY = "GB";
    /**
     * Parts and field mask for the video list calls: snippet and contentDetails are asked for, and
     * the reply is trimmed to paging data, ids, snippets and durations.
     */
    private static final String SNIPPET_CONTENT_PARTS = "snippet,contentDetails";
    private static final String VIDEO_FIELDS = "nextPageToken,pageInfo,items/id,items/snippet," +
            "items/contentDetails/duration";
    private static final String MUSIC_CHANNEL_ID = "UC-9-kyTW8ZkZNDHQJ6FgpwQ";
    /**
     * Static, yet assigned by the constructor; getInstance builds one object, so one manager
     * serves the token calls of every method here.
     */
    private static YouTubeAuthManager authManager;
    /**
     * Cap on cache.feedItems; addToFeedCache drops the oldest item once the list reaches it and
     * moves cache.oldestDate forward.
     */
    private static final int MAX_CACHED_ITEMS = 500;
    private static YouTubeUtils instance;
    /**
     * Source of the REST interface; every request goes through getRestApi, which asks this
     * provider each time.
     */
    private YouTubeApiProvider apiProvider;
    private static final String TAG = "YouTube";
    public static final String SERVICE_NAME = "YouTube";
    public static final String YOUTUBE_ROOT = "youtube";

    /**
     * Prefix that turns a service id into the id the app stores, e.g. "abc" becomes "youtube:abc".
     */
    public static final String ID_PREFIX = "youtube:";
    public static final String CATEGORIES = "categories";
    public static final String CHANNELS = "channels";
    public static final String PLAYLISTS = "playlists";
    public static final String FEED = "feed";
    public static final String LIKED = "liked";
    public static final String SUBSCRIPTIONS = "subscriptions";
    public static final String VIDEOS = "videos";
    public static final String TRENDING_PATH = YOUTUBE_ROOT + "/trending";
    public static final String MUSIC_PATH = YOUTUBE_ROOT + "/music";
    public static final String POPULAR_PATH = YOUTUBE_ROOT + "/popular";
    public static final String MY_PATH = YOUTUBE_ROOT + "/my";
    public static final String TOPIC_PREFIX = "/m/";

    public static final String MY_CATEGORIES_PATH = MY_PATH + "/" + CATEGORIES;
    public static final String MY_PLAYLISTS_PATH = MY_PATH + "/" + PLAYLISTS;
    public static final String MY_CHANNELS_PATH = MY_PATH + "/" + CHANNELS;
    public static final String MY_SUBSCRIPTIONS_PATH = MY_PATH + "/" + SUBSCRIPTIONS;
    public static final String MY_LIKED_PATH = MY_PATH + "/" + LIKED;

    /**
     * Starts at the default code, is replaced by the locale's country in the constructor, and is
     * put back to the default by useDefaultCountry when loadRegions can't confirm the locale's
     * country.
     */
    private String countryCode = DEFAULT_COUNTRY;
    /**
     * Up to 50 channels keyed by channel id, with their details from getChannel and their filtered
     * sections from getChannelSections; the least recently used entry is dropped first.
     */
    private LruCache<String, ChannelEntry> channelCache = new LruCache<>(50);
    /**
     * Shared feed state that getMyFeed, getMySubscriptions, checkChannelFavourite, addFavourite
     * and removeFavourite read and change.
     */
    private FeedCache cache = new FeedCache();
    /**
     * Non-null only while loadSubscriptions runs for refreshCache; callbacks that arrive meanwhile
     * queue here and are all called when that load ends.
     */
    private ArrayList<DoneCallback> loadCallbacks = null;
    public static final String MY_FEED_PATH = MY_PATH + "/" + FEED;
    /**
     * Static menu lists filled by initCategories; sendPage hands them out for the explore, genre
     * and library menus.
     */
    private static ArrayList<NamedImage> exploreItems = new ArrayList();
    private static ArrayList<NamedImage> genreItems = new ArrayList();
    private static ArrayList<NamedImage> libraryItems = new ArrayList();

    /**
     * Callback given to the latest startAuth call; the auth manager's token callback set in the
     * constructor forwards each token or error to it.
     */
    private static TokenCallback pendingTokenCallback = null;

    private NamedImage createNamedImage(String id, String name, String image) {
        NamedImage item = new NamedImage();
        item.setPath(id);
        item.setName(name);
        item.setImage(image);
        return item;
    }

    /**
     * Sets up sign-in, the REST provider and the static menus, takes the country from the device
     * locale, then checks that country against the service's region list in the background.
     */
    public YouTubeUtils() {
        authManager = new YouTubeAuthManager();
        // Runs for each token the auth manager obtains, so the feed cache follows whichever
        // account has just signed in.
        authManager.setTokenCallback(new TokenCallback() {
            @Override
            public void onTokenReceived(String accessToken, boolean firstLogin) {
                // On a first sign-in the subscription list is reloaded with force, so the cache
                // reads the new account's channels and not what was loaded before.
                if (firstLogin) {
                    Log.i(TAG, "first login");
                    if (cache != null)
                        refreshCache(true, null);
                }

                // The caller of startAuth learns of the token after the cache reload has been
                // started, not after it has finished.
                if (pendingTokenCallback != null)
                    pendingTokenCallback.onTokenReceived(accessToken, firstLogin);
            }

            @Override
            public void onError(Throwable error) {
                if (pendingTokenCallback != null)
                    pendingTokenCallback.onError(error);
            }
        });
        apiProvider = new YouTubeApiProvider(authManager);
        initCategories();
        // The locale's country may be empty or not a region the service knows; loadRegions sets
        // the default code in either case.
        countryCode = MusicBoxApplication.getAppContext().getResources()
                .getConfiguration().locale.getCountry();

        Log.i(TAG, "CountryCode: " + countryCode);
        loadRegions();
    }

    /**
     * Drops a channel from the id list, the entry map and the shared feed; returns true only when
     * the map held an entry for it, which removeFavourite reports as "yes".
     */
    private boolean removeCachedSubscription(String channelId) {
        cache.subscriptionIds.remove(channelId);
        SubscriptionEntry entry = cache.subscriptions.remove(channelId);
        if (entry != null) {
            // Feed items are removed by List.remove, so the very objects stored in entry.items are
            // taken out of cache.feedItems.
            for (FeedItem item: entry.items)
                cache.feedItems.remove(item);
            Log.i(TAG, "removed cached subscription " + channelId);
            return true;
        }

        return false;
    }

    /**
     * Fetches the next page of the channel's uploads playlist, merges its videos into entry.items
     * and the shared feed, then goes back to refreshFeed. Setting loading first is what lets
     * getFetchMode choose a different mode for this entry next time.
     */
    private boolean fetchVideoInfo(SubscriptionEntry entry, DoneCallback callback) {
        entry.loading = true;
        // Page size comes from cache.maxResults, which getMyFeed sets to 30 before each round.
        fetchVideoInfoPage(entry.uploadsPlaylistId, entry.nextPageToken, cache.maxResults, new PlaylistItemListCallback() {
            @Override
            public void onSuccess(int totalItems, List<PlaylistItem> items, String nextPageToken) {
                // Saving the token lets the next visit to this entry continue with the following
                // page; a null token makes getFetchMode stop paging it.
                entry.nextPageToken = nextPageToken;
                for (PlaylistItem item : items) {
                    FeedItem fitem = toFeedItem(item);
                    if (fitem == null)
                        continue;

                    boolean done = false;
                    boolean isDuplicate = false;
                    // entry.items is kept newest first, so the walk starts at the oldest end and
                    // moves toward newer items until it finds one that the new item is older than.
                    // With items [Mar 3, Mar 1], Feb 28 goes after Mar 1, Mar 2 goes after Mar 3,
                    // and Mar 5 finds no such item and falls to the add at index 0.
                    ListIterator<FeedItem> it = entry.items.listIterator(entry.items.size());
                    while (it.hasPrevious()) {
                        FeedItem prev = it.previous();
                        if (fitem.publishedAt.before(prev.publishedAt)) {
                            // Steps forward past prev again so that add places the new item right
                            // after it, that is, just below the next newer item.
                            it.next();
                            it.add(fitem);
                            done = true;
                            break;
                        }

                        // Same time and same title counts as a video already held; it is neither
                        // placed again nor given to the shared feed a second time.
                        if (fitem.publishedAt.equals(prev.publishedAt) &&
                                fitem.title.equals(prev.title)) {
                            isDuplicate = true;
                            break;
                        }
                    }

                    if (isDuplicate)
                        continue;
                    if (!done)
                        entry.items.add(0, fitem);
                    // Only items newly placed in entry.items reach the shared feed, so the feed
                    // holds no second copy of a video its subscription already held.
                    addToFeedCache(fitem);
                }

                // Success and failure both continue the round, so one channel's error never ends a
                // getMyFeed request.
                refreshFeed(callback);
            }

            @Override
            public void onFailure(Throwable t) {
                refreshFeed(callback);
            }
        });

        // Always true: the fetch has been started and its callback will call refreshFeed, so
        // refreshFeed has to return and not start a second fetch.
        return true;
    }

    /**
     * Copies a playlist item's snippet into a FeedItem. Any missing part or an unparsable date
     * throws, and the item comes back null so the caller skips it; position -1 marks it as not yet
     * handed out by getMyFeed.
     */
    private FeedItem toFeedItem(PlaylistItem item) {
        try {
            FeedItem fitem = new FeedItem();
            fitem.publishedAt = cache.dateFormat.parse(item.getSnippet().getPublishedAt());
            fitem.videoId = item.getSnippet().getResourceId().getVideoId();
            fitem.channelId = item.getSnippet().getChannelId();
            fitem.channelTitle = item.getSnippet().getChannelTitle();
            fitem.title = item.getSnippet().getTitle();
            fitem.description = item.getSnippet().getDescription();
            fitem.thumbnails = item.getSnippet().getThumbnails();
            fitem.position = -1;
            return fitem;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Spends cache.fetchBudget on fetches, taking subscriptions in turn from subscriptionCursor. A
     * fetch returns at once and its callback calls this method again, so only one fetch of this
     * chain is under way at a time and the callback is called once the chain stops. With 3
     * subscriptions needing a page, a budget of 3 and cursor 0, entries 0, 1 and 2 are fetched
     * over three calls, then the budget is 0 and the callback runs.
     */
    private void refreshFeed(DoneCallback callback) {
        if (!cache.exhausted) {
            while (cache.fetchBudget > 0) {
                // On passing the end the cursor goes back to 0; a second pass over the end with no
                // fetch between sets exhausted, which ends this loop when every entry reports mode
                // 0. An empty list reaches this case twice in a row, so it ends without fetching.
                if (cache.subscriptionCursor >= cache.subscriptionIds.size()) {
                    cache.subscriptionCursor = 0;
                    if (cache.wrapped) {
                        cache.exhausted = true;
                        break;
                    }
                    cache.wrapped = true;
                }

                if (cache.subscriptionIds.size() > 0) {
                    String channelId = cache.subscriptionIds.get(cache.subscriptionCursor);
                    cache.subscriptionCursor++;

                    SubscriptionEntry entry = cache.subscriptions.get(channelId);
                    // Mode 0 costs no budget, so the loop moves straight on to the next
                    // subscription.
                    int fetch = getFetchMode(entry);
                    if (fetch == 1) {
                        cache.fetchBudget--;
                        if (fetchVideoInfo(entry, callback))
                            return;
                    } else if (fetch == 2) {
                        cache.fetchBudget--;
                        if (fetchVideoUploads(entry, callback))
                            return;
                    }
                }
            }
        }
        // Reached when the budget is used up, the subscriptions are exhausted, or they already
        // were; a started fetch returns above and reaches this point from its own callback
        // instead.
        if (callback != null)
            callback.onDone();
    }

    /**
     * Asks the channel's activity list for uploads newer than the entry's newest item, or newer
     * than cache.oldestDate when the entry has none, and merges them into entry.items and the
     * shared feed before going back to refreshFeed.
     */
    private boolean fetchVideoUploads(SubscriptionEntry entry, DoneCallback callback) {
        Date lastDate;
        if (!entry.items.isEmpty())
            lastDate = entry.items.get(0).publishedAt;
        else
            lastDate = cache.oldestDate;
        String publishedAfter = cache.dateFormat.format(lastDate);
        // The channel id is rebuilt from the uploads playlist id by swapping its first two
        // characters back to "UC": "UUabc" gives "UCabc".
        String channelId = "UC" + entry.uploadsPlaylistId.substring(2);
        // The lower bound is held in a final copy because the callback compares each item with it.
        final Date marker = lastDate;
        getChannelActivities(channelId, publishedAfter, null, cache.maxResults, new ActivityListCallback() {
            @Override
            public void onSuccess(int totalItems, List<ChannelActivity> items, String nextPageToken) {
                for (ChannelActivity item : items) {
                    // Activities of other kinds are ignored; only uploads carry a video for the
                    // feed.
                    if (("upload").equals(item.getSnippet().getType())) {
                        FeedItem fitem = toFeedItem(item);
                        if (fitem == null)
                            continue;

                        boolean done = false;
                        // Only items strictly newer than the bound are merged. The walk starts at
                        // the newest end and puts the item in front of the first older one: with
                        // [Mar 3, Mar 1] and bound Mar 3, Mar 5 goes to index 0. When no older
                        // item is found, including in an empty list, done stays false and the item
                        // is skipped.
                        if (fitem.publishedAt.after(marker)) {
                            ListIterator<FeedItem> it = entry.items.listIterator();
                            while (it.hasNext()) {
                                FeedItem prev = it.next();
                                if (fitem.publishedAt.after(prev.publishedAt)) {
                                    it.previous();
                                    it.add(fitem);
                                    done = true;
                                    break;
                                }
                            }
                        }

                        if (!done)
                            continue;
                        // Only items placed in entry.items are added to the shared feed.
                        addToFeedCache(fitem);
                    }
                }

                refreshFeed(callback);
            }

            @Override
            public void onFailure(Throwable t) {
                refreshFeed(callback);
            }
        });

        return true;
    }

    /**
     * Same mapping as for playlist items, except that the video id comes from the activity's
     * upload details; a missing part throws and gives null, which the caller skips.
     */
    private FeedItem toFeedItem(ChannelActivity item) {
        try {
            FeedItem fitem = new FeedItem();
            fitem.publishedAt = cache.dateFormat.parse(item.getSnippet().getPublishedAt());
            fitem.videoId = item.getContentDetails().getUpload().getVideoId();
            fitem.channelId = item.getSnippet().getChannelId();
            fitem.channelTitle = item.getSnippet().getChannelTitle();
            fitem.title = item.getSnippet().getTitle();
            fitem.description = item.getSnippet().getDescription();
            fitem.thumbnails = item.getSnippet().getThumbnails();
            fitem.position = -1;
            return fitem;
        } catch (Exception e) {
            return null;
        }
    }

    // 1: page through the uploads playlist, 2: query activities since the newest item, 0: nothing to fetch
    private int getFetchMode(SubscriptionEntry entry) {
        // A new entry, not yet fetched, always gets mode 1, so its first visit reads the uploads
        // playlist.
        int fetch = 1;
        if (entry.loading) {
            // The entry's etag, updated by loadSubscriptions, no longer matches the stored
            // subscription's, so the channel changed: an activity query (2) reads what is new, the
            // page token is cleared, and the stored etag is updated so the next visit goes to the
            // other branch.
            if (!entry.etag.equals(entry.subscription.getEtag())) {
                fetch = 2;
                entry.nextPageToken = null;
                entry.subscription.setEtag(entry.etag);
            } else {
                int lastIndex = entry.items.size();
                FeedItem last = (lastIndex != 0) ? entry.items.get(lastIndex - 1) : null;
                // Paging ends when there is no next page, no items, or the oldest item is older
                // than cache.oldestDate, the date of the oldest item the shared feed still holds.
                if (entry.nextPageToken == null || last == null
                        || last.publishedAt.before(cache.oldestDate)) {
                    // Prunes old items that the shared feed no longer holds, leaving index 0 and
                    // the last index untouched: fetchVideoUploads takes its lower bound from the
                    // newest item and this method checks the oldest. With 5 items, indexes 3, 2
                    // and 1 are checked; with fewer than 3 items nothing is checked.
                    for (int ii = lastIndex - 2; ii >= 1; ii--) {
                        FeedItem item = entry.items.get(ii);
                        if (item.publishedAt.before(cache.oldestDate)) {
                            if (!cache.feedItems.contains(item))
                                entry.items.remove(ii);
                        }
                    }
                    // Mode 0: nothing to fetch for this entry until its etag changes.
                    fetch = 0;
                }
            }
        }
        return fetch;
    }

    private void useDefaultCountry() {
        Log.i(TAG, "Setting default country code");
        countryCode = DEFAULT_COUNTRY;
    }

    /**
     * The uploads playlist id is derived from the channel id by replacing its "UC" start with
     * "UU", e.g. "UCabc" gives "UUabc"; any other channel id leaves it null. Taking the etag from
     * the subscription sets the baseline that getFetchMode compares later etags with.
     */
    private SubscriptionEntry createSubscriptionEntry(String channelId, Subscription subscription) {
        SubscriptionEntry entry = new SubscriptionEntry();
        entry.subscription = subscription;
        entry.etag = subscription.getEtag();
        if (channelId.startsWith("UC")) {
            entry.uploadsPlaylistId = "UU" + channelId.substring(2);
        }
        entry.items = new ArrayList<FeedItem>();

        return entry;
    }
    /**
     * Builds the topic path that browseMusicVideos requests, e.g. "abc" gives "/m/abc".
     */
    private String toTopicPath(String topicId) {
        return TOPIC_PREFIX + topicId;
    }

    public static String toEntityId(String apiId) {
        return ID_PREFIX + apiId;
    }

    /**
     * The uri the box plays a video by: "youtube:" and the video id.
     */
    public static String toVideoUrl(String videoId) {
        return toEntityId(videoId);
    }

    /**
     * The channel search path of a channel item, from the channel id that ends its item id.
     */
    public static String toSearchString(String channelItemId) {
        // Keeps what follows the last slash, e.g. "youtube/my/channels/UCabc" gives
        // "youtube/search/channels/UCabc"; an id without a slash is used whole.
        return SEARCH_CHANNELS_PATH + "/" + channelItemId.substring(channelItemId.lastIndexOf('/') + 1);
    }

    /**
     * Reads every page of the user's subscriptions into the cache, calling itself with each
     * next-page token. Each channel seen is appended to subscriptionIds; a channel with no entry
     * gets a new one, a known channel is taken off oldSubscriptionIds and given the latest etag.
     * After the last page, channels left on the old list are no longer subscribed and are removed
     * from the cache.
     */
    private void loadSubscriptions(String nextPageToken, final DoneCallback callback) {
        requestSubscriptions(nextPageToken, MAX_RESULTS, new SubscriptionListCallback() {
            @Override
            public void onSuccess(int totalItems, List<Subscription> items, String nextToken) {
                for (Subscription item : items) {
                    // Subscriptions without a channel id can't be keyed, so they are not cached at
                    // all.
                    if (item.getSnippet() == null || item.getSnippet().getResourceId() == null
                            || item.getSnippet().getResourceId().getChannelId() == null)
                        continue;

                    String channelId = item.getSnippet().getResourceId().getChannelId();
                    String etag = item.getEtag();
                    cache.subscriptionIds.add(channelId);
                    SubscriptionEntry entry = cache.subscriptions.get(channelId);
                    if (entry == null) {
                        cache.subscriptions.put(channelId, createSubscriptionEntry(channelId, item));
                        // A new entry already carries this etag, so the matching and update below
                        // are not needed for it.
                        continue;
                    }

                    // still subscribed, so it is not removed from the cache at the end
                    if (cache.oldSubscriptionIds != null) {
                        ListIterator<String> it = cache.oldSubscriptionIds.listIterator();
                        while (it.hasNext()) {
                            if (it.next().equals(channelId)) {
                                it.remove();
                                break;
                            }
                        }
                    }
                    // Only the entry's etag changes here; the subscription keeps its old one, and
                    // getFetchMode sees the difference on its next visit.
                    entry.etag = etag;
                    if (!etag.equals(entry.subscription.getEtag()))
                        Log.i(TAG, "sub: channelId " + channelId + " latest etag diff from "
                                + entry.subscription.getEtag());
                }

                if (nextToken != null) {
                    loadSubscriptions(nextToken, callback);
                } else {
                    // Set only after the last page, so a failed load leaves loaded false and the
                    // next refreshCache reloads even without force.
                    cache.loaded = true;
                    if (cache.oldSubscriptionIds != null) {
                        for (String channelId : cache.oldSubscriptionIds)
                            removeCachedSubscription(channelId);
                    }
                    if (callback != null)
                        callback.onDone();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onDone();
            }
        });
    }

    private YouTubeRestAPI getRestApi() {
        return apiProvider.getApi();
    }

    /**
     * Inserts the item into cache.feedItems, kept newest first, in front of the first older item,
     * and appends it at the end when it is the oldest and there is room. feedItem is set to null
     * to record that it was placed.
     */
    private void addToFeedCache(FeedItem feedItem) {
        ListIterator<FeedItem> it = cache.feedItems.listIterator();
        while (it.hasNext()) {
            FeedItem prev = it.next();
            if (feedItem.publishedAt.after(prev.publishedAt)) {
                it.previous();
                it.add(feedItem);
                feedItem = null;
                break;
            }
        }

        int count = cache.feedItems.size();
        // At the cap the last item is dropped and oldestDate becomes the date of the new last one.
        // With 499 items an insertion makes 500, which is not below 500, so the item at index 499
        // goes and oldestDate takes index 498's date, leaving 499 items; an item older than all of
        // them is then dropped as well.
        if (count < MAX_CACHED_ITEMS) {
            if (feedItem != null)
                cache.feedItems.add(feedItem);
        } else {
            cache.feedItems.remove(count - 1);
            cache.oldestDate = cache.feedItems.get(count - 2).publishedAt;
        }
    }

    /**
     * Appends to the static lists; getInstance calls the constructor only once, so each entry
     * appears once. The genre paths are what browseTopics hands out, the library paths are names
     * under MY_PATH and the explore paths are names under the youtube root.
     */
    private void initCategories() {
        genreItems.add(createNamedImage("064t9", "Pop"));
        genreItems.add(createNamedImage("0g293", "Latin"));
        genreItems.add(createNamedImage("02lkt", "Electronic"));
        genreItems.add(createNamedImage("06by7", "Rock"));
        genreItems.add(createNamedImage("0glt670", "Hip Hop"));
        genreItems.add(createNamedImage("06j6l", "Rhythm & Blues"));
        genreItems.add(createNamedImage("01lyv", "Country"));
        genreItems.add(createNamedImage("028sqc", "Asian"));
        genreItems.add(createNamedImage("06cqb", "Reggae"));
        genreItems.add(createNamedImage("02mscn", "Christian"));
        genreItems.add(createNamedImage("0gywn", "Soul"));
        genreItems.add(createNamedImage("0ggq0m", "Classical"));
        genreItems.add(createNamedImage("03_d0", "Jazz"));
        genreItems.add(createNamedImage("05rwpb", "Independent"));

        libraryItems.add(createNamedImage(CATEGORIES, "Categories"));
        libraryItems.add(createNamedImage(PLAYLISTS, "Created playlists"));
        libraryItems.add(createNamedImage(SUBSCRIPTIONS, "Subscribed channels"));
        libraryItems.add(createNamedImage(LIKED, "Liked videos"));
        libraryItems.add(createNamedImage(FEED, "Subscription feed"));

        exploreItems.add(createNamedImage("trending", "Trending"));
        exploreItems.add(createNamedImage("popular", "Popular"));
        exploreItems.add(createNamedImage("music", "Music"));
        exploreItems.add(createNamedImage("my", "My YouTube"));
     }

    /**
     * Rebuilds a Video from a cached feed item for getMyFeed, writing the date back with the same
     * UTC format the cache parses with; no duration is set.
     */
    private Video toVideo(FeedItem feedItem) {
        VideoSnippet snippet = new VideoSnippet();
        snippet.setTitle(feedItem.title);
        snippet.setThumbnails(feedItem.thumbnails);
        snippet.setChannelId(feedItem.channelId);
        snippet.setChannelTitle(feedItem.channelTitle);
        snippet.setDescription(feedItem.description);
        snippet.setPublishedAt(cache.dateFormat.format(feedItem.publishedAt));
        Video video = new Video();
        video.setId(feedItem.videoId);
        video.setSnippet(snippet);

        return video;
    }

    /**
     * Keeps the locale's country only when the service lists it as a region; a failed call, an
     * empty reply or an unlisted country all switch to the default code.
     */
    private void loadRegions() {
        Call<ListResponse<BasicResource>> call = getRestApi().getRegions();
        call.enqueue(new Callback<ListResponse<BasicResource>>() {

            @Override
            public void onFailure(Call<ListResponse<BasicResource>> call, Throwable t) {
                Log.i(TAG, "rspRegions: " + t);
                useDefaultCountry();
            }

            @Override
            public void onResponse(Call<ListResponse<BasicResource>> call, Response<ListResponse<BasicResource>> response) {
                ListResponse<BasicResource> body = response.body();
                if (body == null || body.getItems() == null) {
                    logError("rspRegions: ", response.errorBody());
                    useDefaultCountry();
                    return;
                }

                for (BasicResource region : body.getItems()) {
                    if (countryCode.equals(region.getId()))
                        return;
                }
                useDefaultCountry();
            }
        });
    }

    /**
     * Comma-joins the ids for one videos request, e.g. ids a, b and c give "a,b,c"; an empty list
     * gives null, which fetchVideoDetails avoids by answering before it calls this.
     */
    private String joinVideoIds(ArrayList<Video> items) {
        String ids = null;
        for (Video item : items) {
            if (ids == null)
                ids = item.getId();
            else
                ids += "," + item.getId();
        }

        return ids;
    }

    private void refreshCache(boolean force, final DoneCallback callback) {
        // Not loaded means either nothing has been read yet or a read is still under way. In the
        // second case the caller waits for that read.
        if (cache.loaded && !force) {
            if (callback != null)
                callback.onDone();
            return;
        }

        // A load is already running: the callback waits with the others, and no second load starts
        // even when force is set.
        if (loadCallbacks != null) {
            if (callback != null)
                loadCallbacks.add(callback);
            return;
        }

        // Fresh state: the current id list becomes the old list so channels missing from the new
        // load are removed from the cache afterwards.
        if (cache.feedItems == null) {
            cache.subscriptionsPageToken = null;
            cache.loaded = false;
            cache.subscriptions = new HashMap<>();
            cache.oldestDate = new Date(0);
            cache.subscriptionCursor = 0;
            cache.wrapped = false;
            cache.exhausted = false;
            cache.feedItems = new ArrayList<>();
            cache.oldSubscriptionIds = cache.subscriptionIds;
            cache.subscriptionIds = new ArrayList<>();
        } else if (cache.loaded) {
            cache.loaded = false;
            cache.oldSubscriptionIds = cache.subscriptionIds;
            cache.subscriptionIds = new ArrayList<>();
            cache.subscriptionCursor = 0;
            cache.exhausted = false;
        }

        loadCallbacks = new ArrayList<>();
        if (callback != null)
            loadCallbacks.add(callback);
        loadSubscriptions(null, new DoneCallback() {
            @Override
            public void onDone() {
                // The list is taken and the field cleared before the calls, so a callback that
                // calls refreshCache starts or joins a new load and is not added to the list being
                // walked.
                ArrayList<DoneCallback> callbacks = loadCallbacks;
                loadCallbacks = null;
                for (DoneCallback cb : callbacks)
                    cb.onDone();
            }
        });
    }

    /**
     * Creates the object on the first call, which also starts the region check, and returns the
     * same one afterwards.
     */
    public static YouTubeUtils getInstance() {
        if (instance == null)
            instance = new YouTubeUtils();
        return instance;
    }

    /**
     * Logs the error body; if reading it throws, or the body is null, the exception is logged
     * instead.
     */
    private void logError(String msg, ResponseBody body) {
        try {
            Log.w(TAG, msg + ": error " + body.string());
        } catch (Exception e) {
            Log.w(TAG, msg + ": " + e);
        }
    }

    /**
     * Requests one page of a playlist's items with snippets; an empty or unreadable body goes to
     * onFailure with the error body logged.
     */
    private void fetchVideoInfoPage(String playlistId, String nextPageToken, long maxResults,
                                    final PlaylistItemListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("playlistId", playlistId);
        options.put("part", "snippet");
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        // The page size is clamped to 50 here, so cache.maxResults of 30 is sent unchanged.
        options.put("maxResults", Math.min(maxResults, MAX_RESULTS));

        Call<ListResponse<PlaylistItem>> call = getRestApi().getPlaylistItems(options);
        call.enqueue(new Callback<ListResponse<PlaylistItem>>() {
            @Override
            public void onFailure(Call<ListResponse<PlaylistItem>> call, Throwable t) {
                Log.i(TAG, "errVideoDetails: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<PlaylistItem>> call, Response<ListResponse<PlaylistItem>> response) {
                ListResponse<PlaylistItem> body = response.body();
                if (body == null || body.getItems() == null) {
                    logError("rspPlaylistItems: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse ItemRsp"));
                    return;
                }
                callback.onSuccess(body.getPageInfo().getTotalResults(), body.getItems(), body.getNextPageToken());
            }
        });
    }

    /**
     * Requests one page of the signed-in user's subscriptions; loadSubscriptions calls it once per
     * page and getMySubscriptions calls it directly when there is no cache.
     */
    private void requestSubscriptions(String nextPageToken, long limit, final SubscriptionListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("part", "id,snippet,contentDetails");
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<Subscription>> call = getRestApi().getMySubscriptions(options);
        call.enqueue(new Callback<ListResponse<Subscription>>() {
            @Override
        public void onFailure(Call<ListResponse<Subscription>> call, Throwable t) {
            Log.i(TAG, "errMySubscriptions: " + t);
            callback.onFailure(t);
        }

        @Override
        public void onResponse(Call<ListResponse<Subscription>> call, Response<ListResponse<Subscription>> response) {
            ListResponse<Subscription> body = response.body();
            if (body == null || body.getItems() == null) {
                logError("rspMySubscriptions: ", response.errorBody());
                callback.onFailure(new Throwable("failed to parse SubscriptionRsp"));
                return;
            }
            callback.onSuccess(body.getPageInfo().getTotalResults(), body.getItems(), body.getNextPageToken());
            }
        });
    }

    /**
     * Adds durations to videos built from playlist items: one videos call for all ids, then each
     * returned item's content details are copied onto the video with the same id. Videos missing
     * from the reply keep no details, and an empty list answers at once without a request.
     */
    private void fetchVideoDetails(final int totalItems, final ArrayList<Video> videos, final String nextPageToken,
                                   final VideoListCallback callback) {
        if (videos.isEmpty()) {
            callback.onSuccess(totalItems, videos, nextPageToken);
            return;
        }
        Map<String, Object> options = new HashMap<>();
        options.put("id", joinVideoIds(videos));
        options.put("part", "contentDetails");
        options.put("fields", "items/id,items/contentDetails/duration");
        Call<ListResponse<Video>> call = getRestApi().getVideos(options);
        call.enqueue(new Callback<ListResponse<Video>>() {

            @Override
            public void onFailure(Call<ListResponse<Video>> call, Throwable t) {
                Log.i(TAG, "errVideoDetails: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<Video>> call, Response<ListResponse<Video>> response) {
                ListResponse<Video> body = response.body();
                if (body == null || body.getItems() == null) {
                    logError("rspVideoDetails: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse VideoRsp"));
                    return;
                }

                for (Video item : body.getItems()) {
                    for (Video video : videos) {
                        if (video.getId().equals(item.getId())) {
                            video.setContentDetails(item.getContentDetails());
                            break;
                        }
                    }
                }
                callback.onSuccess(totalItems, videos, nextPageToken);
            }
        });
    }

    /**
     * A null targeting, or a null list inside it, counts as no limit; otherwise countryCode must
     * appear in every list that is given.
     */
    private boolean isRegionSupported(RegionSupport section) {
        if (section != null) {
            if (section.getCountries() != null && !section.getCountries().contains(countryCode))
                return false;
            if (section.getRegions() != null && !section.getRegions().contains(countryCode))
                return false;
        }

        return true;
    }

    public void rateVideo(String videoId, String rating, final RequestCallback callback) {
        // Only like, dislike and none are sent. Any other value makes no request and reports code
        // 1 through onSuccess, not onFailure.
        if (!LIKE.equals(rating) && !DISLIKE.equals(rating) && !NONE.equals(rating)) {
            callback.onSuccess(1, "invalid rating");
            return;
        }

        Call<Void> call = getRestApi().rateVideo(videoId, rating);
        call.enqueue(new Callback<Void>() {

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(TAG, "errRateVideo: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A reply without a success code is a failure even though the body is empty by
                // design; the HTTP code goes into the message.
                if (!response.isSuccessful()) {
                    logError("rspRateVideo: ", response.errorBody());
                    callback.onFailure(new Throwable("rating failed: " + response.code()));
                    return;
                }
                callback.onSuccess(0, "ok");
                return;
            }
        });
    }

    /**
     * Deletes a playlist by its id; any success code answers "yes", anything else fails with the
     * HTTP code.
     */
    public void deletePlaylist(String playlistId, final RequestCallback callback) {
        Call<Void> call = getRestApi().deletePlaylist(playlistId);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    logError("rspRemovePlaylist: ", response.errorBody());
                    callback.onFailure(new Throwable("remove playlist failed: " + response.code()));
                    return;
                }
                Log.i(TAG, "okRemovePlaylist");
                callback.onSuccess(0, "yes");
                return;
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(TAG, "errRemovePlaylist: " + t);
                callback.onFailure(t);
            }
        });
    }

    /**
     * The unsubscribe call needs the subscription's own id, not the channel id, so it is looked up
     * in the cached entry for the channel.
     */
    public void removeFavourite(String channelId, final RequestCallback callback) {
        String subscriptionId = null;
        if (cache != null) {
            SubscriptionEntry entry = cache.subscriptions.get(channelId);
            if (entry != null)
                subscriptionId = entry.subscription.getId();
        }
        if (subscriptionId == null) {
            Log.i(TAG, "Subscription not found for " + channelId);
            return;
        }

        final String srchId = channelId;
        Call<Void> call = getRestApi().removeSubscription(subscriptionId);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    logError("rspRemoveSubscription: ", response.errorBody());
                    callback.onFailure(new Throwable("remove subscription failed: " + response.code()));
                    return;
                }
                Log.i(TAG, "okRemoveSubscription");
                // Success is "yes" when the cache held the channel and it was removed, "no" when
                // the unsubscribe worked but the cache had no entry for it.
                if (removeCachedSubscription(srchId))
                    callback.onSuccess(0, "yes");
                else
                    callback.onSuccess(0, "no");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(TAG, "errRemoveSubscription: " + t);
                callback.onFailure(t);
            }
        });

    }

    /**
     * Search results are converted to Channel objects carrying the channel id and snippet; results
     * without an id part are left out, so the list can be shorter than the page.
     */
    public void searchChannels(String queryStr, String nextPageToken, long limit,
                               final ChannelListCallback callback) {
        final ArrayList<Channel> videos = new ArrayList<>();
        Map<String, Object> options = new HashMap<>();
        options.put("regionCode", DEFAULT_COUNTRY);
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<YouTubeSearchResponse<ChannelSnippet>>> call = getRestApi()
                .searchChannels(queryStr, options);
        call.enqueue(new Callback<ListResponse<YouTubeSearchResponse<ChannelSnippet>>>() {

            @Override
            public void onFailure(
                    Call<ListResponse<YouTubeSearchResponse<ChannelSnippet>>> call,
                    Throwable t) {
                Log.i(TAG, "rspListChannels: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(
                    Call<ListResponse<YouTubeSearchResponse<ChannelSnippet>>> call,
                    Response<ListResponse<YouTubeSearchResponse<ChannelSnippet>>> response) {
                ListResponse<YouTubeSearchResponse<ChannelSnippet>> body = response
                        .body();
                if (body == null) {
                    logError("rspListChannels: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse ChannelRsp"));
                    return;
                }

                for (YouTubeSearchResponse<ChannelSnippet> item : body.getItems()) {
                    Channel channel = new Channel();
                    if (item.getId() != null) {
                        channel.setId(item.getId().getChannelId());
                        channel.setSnippet(item.getSnippet());
                        videos.add(channel);
                    }
                }
                callback.onSuccess(body.getPageInfo().getTotalResults(), videos, body.getNextPageToken());
            }
        });
    }

    /**
     * A null query logs a warning and returns without calling the callback.
     */
    public void searchPlaylists(String searchStr, String nextPageToken,
                                long limit, final PlaylistListCallback callback) {
        if (searchStr == null) {
            Log.w(TAG, "searchPlaylists: searchStr is null");
            return;
        }

        final ArrayList<Playlist> videos = new ArrayList<>();

        Map<String, Object> options = new HashMap<>();
        options.put("regionCode", countryCode);
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<YouTubeSearchResponse<PlaylistSnippet>>> call = getRestApi()
                .searchPlaylists(searchStr, options);
        call.enqueue(new Callback<ListResponse<YouTubeSearchResponse<PlaylistSnippet>>>() {

            @Override
            public void onFailure(
                    Call<ListResponse<YouTubeSearchResponse<PlaylistSnippet>>> call,
                    Throwable t) {
                Log.i(TAG, "errSearchVideos: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(
                    Call<ListResponse<YouTubeSearchResponse<PlaylistSnippet>>> call,
                    Response<ListResponse<YouTubeSearchResponse<PlaylistSnippet>>> response) {
                ListResponse<YouTubeSearchResponse<PlaylistSnippet>> body = response
                        .body();
                if (body == null) {
                    logError("rspSearchVideos: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse VideoRsp"));
                    return;
                }

                // Each result becomes a Playlist with its playlist id and snippet; results without
                // an id part are left out.
                for (YouTubeSearchResponse<PlaylistSnippet> item : body.getItems()) {
                    Playlist video = new Playlist();
                    if (item.getId() != null) {
                        video.setId(item.getId().getPlaylistId());
                        video.setSnippet(item.getSnippet());
                        videos.add(video);
                    }
                }
                callback.onSuccess(body.getPageInfo().getTotalResults(), videos, body.getNextPageToken());
            }
        });
    }

    /**
     * A null query logs a warning and returns without calling the callback; each result becomes a
     * Video with its video id and snippet.
     */
    public void searchVideos(String searchStr, String nextPageToken, long limit,
                             final VideoListCallback callback) {
        if (searchStr == null) {
            Log.w(TAG, "searchVideos searchStr is null");
            return;
        }

        final ArrayList<Video> videos = new ArrayList<>();

        Map<String, Object> options = new HashMap<>();
        options.put("regionCode", countryCode);
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<YouTubeSearchResponse<VideoSnippet>>> call = getRestApi()
                .searchVideos(searchStr, options);
        call.enqueue(new Callback<ListResponse<YouTubeSearchResponse<VideoSnippet>>>() {

            @Override
            public void onFailure(
                    Call<ListResponse<YouTubeSearchResponse<VideoSnippet>>> call,
                    Throwable t) {
                Log.i(TAG, "errSearchVideos: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(
                    Call<ListResponse<YouTubeSearchResponse<VideoSnippet>>> call,
                    Response<ListResponse<YouTubeSearchResponse<VideoSnippet>>> response) {
                ListResponse<YouTubeSearchResponse<VideoSnippet>> body = response
                        .body();
                if (body == null) {
                    logError("rspSearchVideos: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse VideoRsp"));
                    return;
                }

                for (YouTubeSearchResponse<VideoSnippet> item : body.getItems()) {
                    Video video = new Video();
                    if (item.getId() != null) {
                        video.setId(item.getId().getVideoId());
                        video.setSnippet(item.getSnippet());
                        videos.add(video);
                    }
                }
                callback.onSuccess(body.getPageInfo().getTotalResults(), videos, body.getNextPageToken());
            }
        });
    }

    /**
     * The request names only the playlist item's own id; playlistId is not sent.
     */
    public void deletePlaylistItem(String playlistId, String nativeId, final RequestCallback callback) {
        Call<Void> call = getRestApi().deletePlaylistItem(nativeId);
        call.enqueue(new Callback<Void>() {

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(TAG, "errAddPlaylistItem: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    logError("rspRemovePlaylistItem: ", response.errorBody());
                    callback.onFailure(new Throwable("remove playlist item failed: " + response.code()));
                    return;
                }
                callback.onSuccess(0, "ok");
            }
        });
    }

    /**
     * Pages through a channel's activities, optionally only those after publishedAfter, a
     * timestamp in the cache's date format; fetchVideoUploads uses it to find new uploads.
     */
    public void getChannelActivities(String channelId, String publishedAfter, String nextPageToken,
                                     long limit, final ActivityListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("channelId", channelId);
        options.put("part", "id,snippet,contentDetails");
        if (publishedAfter != null)
            options.put("publishedAfter", publishedAfter);
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<ChannelActivity>> call = getRestApi().getActivityItems(options);
        call.enqueue(new Callback<ListResponse<ChannelActivity>>() {

            @Override
            public void onFailure(Call<ListResponse<ChannelActivity>> call, Throwable t) {
                Log.i(TAG, "errActivities: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<ChannelActivity>> call, Response<ListResponse<ChannelActivity>> response) {
                ListResponse<ChannelActivity> body = response.body();
                if (body == null || body.getItems() == null) {
                    logError("rspActivities: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse ActivityRsp"));
                    return;
                }
                callback.onSuccess(body.getPageInfo().getTotalResults(), body.getItems(), body.getNextPageToken());
            }


        });
    }

    /**
     * Lists channels of a category with snippet and branding settings.
     */
    public void browseCategoryChannels(String categoryId, String nextPageToken, long limit,
                                final ChannelListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("categoryId", categoryId);
        options.put("part", "snippet,brandingSettings");
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<Channel>> call = getRestApi().getChannels(options);
        call.enqueue(new Callback<ListResponse<Channel>>() {
            @Override
            public void onFailure(Call<ListResponse<Channel>> call, Throwable t) {
                Log.i(TAG, "errSearchVideos: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<Channel>> call, Response<ListResponse<Channel>> response) {
                ListResponse<Channel> body = response.body();
                if (body == null) {
                    logError("rspSearchChannels: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse ChannelRsp"));
                    return;
                }

                callback.onSuccess(body.getPageInfo().getTotalResults(), body.getItems(), body.getNextPageToken());
            }
        });
    }

    /**
     * Reads the most popular videos of a category in the current region; publishedAt is cleared on
     * each snippet before the list goes out, as in the other browse lists.
     */
    public void browsePopularVideos(String categoryId, String nextPageToken, long limit,
                                     final VideoListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("chart", "mostPopular");
        options.put("videoCategoryId", categoryId);
        options.put("regionCode", countryCode);
        options.put("part", SNIPPET_CONTENT_PARTS);
        options.put("fields", VIDEO_FIELDS);
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<Video>> call = getRestApi().getVideos(options);
        call.enqueue(new Callback<ListResponse<Video>>() {

            @Override
            public void onFailure(Call<ListResponse<Video>> call, Throwable t) {
                Log.i(TAG, "errCategoryVideos: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<Video>> call,
                                   Response<ListResponse<Video>> response) {
                ListResponse<Video> body = response.body();
                if (body == null || body.getItems() == null) {
                    logError("rspCategoryVideos: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse VideoRsp"));
                    return;
                }

                for (Video video: body.getItems())
                    video.getSnippet().setPublishedAt(null);
                callback.onSuccess(body.getPageInfo().getTotalResults(), body.getItems(), body.getNextPageToken());
            }
        });
    }

    /**
     * Answers from channelCache when the channel is there, without a request. A fetched channel is
     * cached with no sections and no sections etag, which getChannelSections fills later.
     */
    public void getChannel(String channelId, final ChannelCallback callback) {
        if (channelCache != null) {
            ChannelEntry entry = channelCache.get(channelId);
            if (entry != null) {
                if (callback != null)
                    callback.onSuccess(entry.channel);
                return;
            }
        }

        Map<String, Object> options = new HashMap<>();
        options.put("id", channelId);
        options.put("part", "snippet,brandingSettings");
        Call<ListResponse<Channel>> call = getRestApi().getChannels(options);
        call.enqueue(new Callback<ListResponse<Channel>>() {
            @Override
            public void onFailure(Call<ListResponse<Channel>> call, Throwable t) {
                Log.i(TAG, "errChannelDetails: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<Channel>> call, Response<ListResponse<Channel>> response) {
                ListResponse<Channel> body = response.body();
                // An empty item list counts as a failure because the first item is what gets
                // cached and returned.
                if (body == null || body.getItems() == null || body.getItems().isEmpty()) {
                    logError("rspChannelDetails: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse ChannelRsp"));
                    return;
                }

                if (channelCache != null) {
                    ChannelEntry entry = new ChannelEntry();
                    entry.channel = body.getItems().get(0);
                    entry.sectionsEtag = null;
                    channelCache.put(channelId, entry);
                }

                callback.onSuccess(body.getItems().get(0));
            }
        });
    }

    public void browsePlaylistsById(String channelId, String nextPageToken, long limit, final PlaylistListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("channelId", channelId);
        options.put("part", "snippet");
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<Playlist>> call = getRestApi().getPlaylists(options);
        call.enqueue(new Callback<ListResponse<Playlist>>() {
            @Override
            public void onFailure(Call<ListResponse<Playlist>> call, Throwable t) {
                Log.i(TAG, "errChannelPlaylists: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<Playlist>> call, Response<ListResponse<Playlist>> response) {
                ListResponse<Playlist> body = response.body();
                if (body == null) {
                    logError("rspChannelPlaylists: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse PlaylistRsp"));
                    return;
                }

                callback.onSuccess(body.getPageInfo().getTotalResults(), body.getItems(), body.getNextPageToken());
            }
        });
    }

    /**
     * Cached sections answer at once. Otherwise a first request sends the cached sections etag, if
     * any, with the channel id, and its reply supplies the etag to store; a second request then
     * reads the sections, and those not targeted at countryCode are dropped.
     */
    public void getChannelSections(final String channelId, final SectionListCallback callback) {
        ChannelEntry entry = null;
        if (channelCache != null) {
            entry = channelCache.get(channelId);
            if (entry != null && entry.sections != null) {
                if (callback != null)
                    callback.onSuccess(entry.sections.size(), entry.sections, null);
                return;
            }
        }

        String etag = null;
        if (entry != null)
            etag = entry.sectionsEtag;
        final ChannelEntry cachedEntry = entry;
        Call<ListResponse<YouTubeChannelSection>> call = getRestApi().checkChannelSectionsChanged(etag, channelId);
        call.enqueue(new Callback<ListResponse<YouTubeChannelSection>>() {
            @Override
            public void onFailure(Call<ListResponse<YouTubeChannelSection>> call, Throwable t) {
                Log.i(TAG, "errChannelSections: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<YouTubeChannelSection>> call, Response<ListResponse<YouTubeChannelSection>> response) {
                ListResponse<YouTubeChannelSection> body = response.body();
                if (body == null || body.getItems() == null) {
                    logError("rspChannelSections: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse SectionRsp"));
                    return;
                }

                // The sections are always read by this second call once the first one has
                // succeeded.
                Call<ListResponse<YouTubeChannelSection>> sectionsCall = getRestApi().getChannelSections(channelId);
                sectionsCall.enqueue(new Callback<ListResponse<YouTubeChannelSection>>() {
                    @Override
                    public void onFailure(Call<ListResponse<YouTubeChannelSection>> call, Throwable t) {
                        Log.i(TAG, "errChannelSections: " + t);
                        callback.onFailure(t);
                    }

                    @Override
                    public void onResponse(Call<ListResponse<YouTubeChannelSection>> call, Response<ListResponse<YouTubeChannelSection>> response) {
                        ListResponse<YouTubeChannelSection> sectionsBody = response.body();
                        if (sectionsBody == null || sectionsBody.getItems() == null) {
                            logError("rspChannelSections: ", response.errorBody());
                            callback.onFailure(new Throwable("failed to parse SectionRsp"));
                            return;
                        }

                        ArrayList<YouTubeChannelSection> sections = new ArrayList<>();
                        for (YouTubeChannelSection section : sectionsBody.getItems()) {
                            if (isRegionSupported(section.getTargeting()))
                                sections.add(section);
                        }
                        // Results are cached only when getChannel had already cached the channel;
                        // otherwise they go to the caller without being stored.
                        if (cachedEntry != null) {
                            cachedEntry.sections = sections;
                            cachedEntry.sectionsEtag = body.getEtag();
                        }
                        callback.onSuccess(sections.size(), sections, null);
                    }
                });
            }
        });
    }

    /**
     * Reads a channel's videos in the current region; results without an id part are left out and
     * publishedAt is cleared on each snippet.
     */
    public void browseChannelVideos(String channelId, String nextPageToken, long limit, final VideoListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("part", "snippet");
        options.put("regionCode", countryCode);
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<YouTubeSearchResponse<VideoSnippet>>> call = getRestApi().getChannelVideos(channelId, options);
        call.enqueue(new Callback<ListResponse<YouTubeSearchResponse<VideoSnippet>>>() {
            @Override
            public void onFailure(Call<ListResponse<YouTubeSearchResponse<VideoSnippet>>> call, Throwable t) {
                Log.i(TAG, "errSearchVideos: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<YouTubeSearchResponse<VideoSnippet>>> call,
                                   Response<ListResponse<YouTubeSearchResponse<VideoSnippet>>> response) {
                ListResponse<YouTubeSearchResponse<VideoSnippet>> body = response
                        .body();
                if (body == null) {
                    logError("rspSearchVideos: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse VideoRsp"));
                    return;
                }

                final ArrayList<Video> videos = new ArrayList<>();
                for (YouTubeSearchResponse<VideoSnippet> item : body.getItems()) {
                    Video video = new Video();
                    if (item.getId() != null) {
                        video.setId(item.getId().getVideoId());
                        item.getSnippet().setPublishedAt(null);
                        video.setSnippet(item.getSnippet());
                        videos.add(video);
                    }
                }
                callback.onSuccess(body.getPageInfo().getTotalResults(), videos, body.getNextPageToken());
            }
        });
    }

    /**
     * Reads channels by id with their snippets, one page at a time.
     */
    public void getChannelsById(String channelId, String nextPageToken, long limit,
                                   final ChannelListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("id", channelId);
        options.put("part", "snippet");
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<Channel>> call = getRestApi().getChannels(options);
        call.enqueue(new Callback<ListResponse<Channel>>() {
            @Override
            public void onFailure(Call<ListResponse<Channel>> call, Throwable t) {
                Log.i(TAG, "errSearchVideos: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<Channel>> call, Response<ListResponse<Channel>> response) {
                ListResponse<Channel> body = response.body();
                if (body == null) {
                    logError("rspSearchChannels: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse ChannelRsp"));
                    return;
                }

                callback.onSuccess(body.getPageInfo().getTotalResults(), body.getItems(), body.getNextPageToken());
            }
        });
    }

    /**
     * Reads the service's guide categories for the region; the total passed on is the size of this
     * reply, not a count over all pages, and no page size is sent.
     */
    public void browseVideoFolders(String parentId, String nextPageToken, long limit,
                                        final FolderListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("regionCode", countryCode);
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        Call<ListResponse<VideoCategory>> call = getRestApi().getGuideCategories(options);
        call.enqueue(new Callback<ListResponse<VideoCategory>>() {

            @Override
            public void onFailure(Call<ListResponse<VideoCategory>> call, Throwable t) {
                Log.i(TAG, "errGetGuideCategories: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<VideoCategory>> call, Response<ListResponse<VideoCategory>> response) {
                ListResponse<VideoCategory> body = response.body();
                if (body == null) {
                    logError("rspGetGuideCategories: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse CategoriesRsp"));
                    return;
                }
                callback.onSuccess(body.getItems().size(), body.getItems());
            }
        });
    }

    /**
     * Lists the channels owned by the signed-in user.
     */
    public void getMyChannels(String nextPageToken, long limit, final ChannelListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("mine", true);
        options.put("part", "snippet");
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<Channel>> call = getRestApi().getChannels(options);
        call.enqueue(new Callback<ListResponse<Channel>>() {
            @Override
            public void onFailure(Call<ListResponse<Channel>> call, Throwable t) {
                Log.i(TAG, "errMyVideos: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<Channel>> call,
                                   Response<ListResponse<Channel>> response) {
                ListResponse<Channel> body = response.body();
                if (body == null) {
                    logError("rspMyChannels: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse ChannelRsp"));
                    return;
                }

                callback.onSuccess(body.getPageInfo().getTotalResults(), body.getItems(), body.getNextPageToken());
            }
        });
    }

    /**
     * Serves the feed from the cache, using a decimal offset into cache.feedItems as page token. A
     * first page (null token) forces a reload of the subscription list, resets every item's
     * position to -1 and limits the round to 3 fetches; later pages only wait for a load that is
     * still running.
     */
    public void getMyFeed(final String nextPageToken, final long limit,
                                 final VideoListCallback callback) {
        if (cache != null) {
            refreshCache(nextPageToken == null, new DoneCallback() {
                @Override
                public void onDone() {
                    if (nextPageToken == null) {
                        for (FeedItem item : cache.feedItems)
                            item.position = -1;
                    }

                    int start = (nextPageToken == null) ? 0 : Integer.parseInt(nextPageToken);
                    // Later pages get 2 fetches plus one per 8 subscriptions: 40 subscriptions
                    // give 2 + 5 = 7, and the first page's cap turns that into 3.
                    cache.fetchBudget = 2 + cache.subscriptionIds.size() / 8;
                    if (nextPageToken == null) { // first page: cap the fetch budget at 3
                        if (cache.fetchBudget > 3)
                            cache.fetchBudget = 3;
                    }
                    cache.maxResults = 30;

                    final int startCopy = start;
                    refreshFeed(new DoneCallback() {
                        @Override
                        public void onDone() {
                            int count = cache.feedItems.size();
                            int position = startCopy;
                            String nextToken;
                            int newCount;
                            // The last position of this page is start + limit when that is below
                            // the feed size, else the feed size with no next token. With 45 items
                            // and a limit of 20: start 0 gives 20 and token "20", start 20 gives
                            // 40 and "40", start 40 gives 45 and null.
                            if ((int) limit + position < count) {
                                newCount = position + (int) limit;
                                nextToken = Integer.toString(newCount);
                            } else {
                                newCount = count;
                                nextToken = null;
                            }

                            ArrayList<Video> videos = new ArrayList<>();
                            // Only items not yet handed out (position -1) are taken, numbered from
                            // the start offset. Videos merged in newer than those already sent
                            // land on a later page, not among the ones already seen.
                            for (FeedItem item : cache.feedItems) {
                                if (item.position >= 0)
                                    continue;

                                item.position = position++;
                                videos.add(toVideo(item));

                                if (position >= newCount)
                                    break;
                            }

                            // The total passed on is the feed size when the page was built, which
                            // can grow between pages.
                            if (callback != null)
                                callback.onSuccess(count, videos, nextToken);
                        }
                    });
                }
            });
        } else {
            if (callback != null)
                callback.onFailure(new Exception("uncached feeds not supported"));
        }
    }

    /**
     * Lists videos the signed-in user rated "like", with durations; publishedAt is cleared on each
     * snippet.
     */
    public void getMyLikedVideos(String nextPageToken, long limit,
                                   final VideoListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("myRating", "like");
        options.put("part", SNIPPET_CONTENT_PARTS);
        options.put("fields", VIDEO_FIELDS);
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<Video>> call = getRestApi().getVideos(options);
        call.enqueue(new Callback<ListResponse<Video>>() {
            @Override
            public void onFailure(Call<ListResponse<Video>> call, Throwable t) {
                Log.i(TAG, "errLikedVideos: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<Video>> call,
                                   Response<ListResponse<Video>> response) {
                ListResponse<Video> body = response.body();
                if (body == null) {
                    logError("rspLikedVideos: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse VideoRsp"));
                    return;
                }

                for (Video item: body.getItems())
                    item.getSnippet().setPublishedAt(null);
                callback.onSuccess(body.getPageInfo().getTotalResults(), body.getItems(), body.getNextPageToken());
            }
        });
    }

    /**
     * Lists playlists owned by the signed-in user.
     */
    public void getMyPlaylists(final String nextPageToken, final long limit,
                                   final PlaylistListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("mine", "true");
        options.put("part", "snippet");
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<Playlist>> call = getRestApi().getPlaylists(options);
        call.enqueue(new Callback<ListResponse<Playlist>>() {
            @Override
            public void onFailure(Call<ListResponse<Playlist>> call, Throwable t) {
                Log.i(TAG, "errMyPlaylists: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<Playlist>> call,
                                   Response<ListResponse<Playlist>> response) {
                ListResponse<Playlist> body = response.body();
                if (body == null) {
                    logError("rspMyPlaylists: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse PlaylistRsp"));
                    return;
                }

                callback.onSuccess(body.getPageInfo().getTotalResults(), body.getItems(), body.getNextPageToken());
            }
        });
    }

    /**
     * With the cache, pages through the cached id list using a decimal offset as token, reloading
     * the list first when there is no token. With 120 channels and a limit of 50, no token gives
     * items 0 to 49 and "50"; "100" gives 100 to 119 and null. An offset outside the list gives an
     * empty list and no token.
     */
    public void getMySubscriptions(final String nextPageToken, long limit, final SubscriptionListCallback callback) {
        if (cache != null) {
            final long max = limit;
            refreshCache(nextPageToken == null, new DoneCallback() {
                @Override
                public void onDone() {
                    int count = cache.subscriptionIds.size();
                    int position = (nextPageToken == null) ? 0 : Integer.parseInt(nextPageToken);
                    ArrayList<Subscription> list = new ArrayList<>();
                    String retToken = null;
                    if (position >= 0 && position < count) {
                        int last = (int)max + position;
                        if (last > count)
                            last = count;
                        while (position < last) {
                            String channelId = cache.subscriptionIds.get(position++);
                            SubscriptionEntry entry = cache.subscriptions.get(channelId);
                            // Ids without a usable entry are skipped but still use up a place, so
                            // a page can hold fewer than limit items.
                            if (entry == null || entry.subscription == null)
                                continue;

                            list.add(entry.subscription);
                        }
                        if (position < count)
                            retToken = Integer.toString(position);
                    }

                    callback.onSuccess(count, list, retToken);
                }
            });
        } else {
            Log.i(TAG, "subsCache null");
            // Without a cache the service's own paging is used and tokens come from the service.
            requestSubscriptions(nextPageToken, limit, callback);
        }
    }

    /**
     * Turns playlist items into Videos with their snippets, then fetchVideoDetails adds the
     * durations.
     */
    public void browseSectionVideos(String playlistId, String nextPageToken, long limit,
                                       final VideoListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("playlistId", playlistId);
        options.put("part", "id,snippet");
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<PlaylistItem>> call = getRestApi().getPlaylistItems(options);
        call.enqueue(new Callback<ListResponse<PlaylistItem>>() {

            @Override
            public void onFailure(Call<ListResponse<PlaylistItem>> call, Throwable t) {
                Log.i(TAG, "errPlaylistVideos: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<PlaylistItem>> call, Response<ListResponse<PlaylistItem>> response) {
                ListResponse<PlaylistItem> body = response.body();
                if (body == null) {
                    logError("rspPlaylistVideos: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse VideoRsp"));
                    return;
                }

                final ArrayList<Video> videos = new ArrayList<>(body.getItems().size());
                for (PlaylistItem item : body.getItems()) {
                    Video video = new Video();
                    VideoSnippet snippet = new VideoSnippet();
                    snippet.setTitle(item.getSnippet().getTitle());
                    snippet.setThumbnails(item.getSnippet().getThumbnails());
                    snippet.setChannelId(item.getSnippet().getChannelId());
                    snippet.setChannelTitle(item.getSnippet().getChannelTitle());
                    snippet.setDescription(item.getSnippet().getDescription());
                    video.setSnippet(snippet);
                    video.setId(item.getSnippet().getResourceId().getVideoId());
                    // The label carries the playlist item's own id, which differs from the video
                    // id set just above.
                    video.setLabel(item.getId());
                    videos.add(video);
                }
                fetchVideoDetails(body.getPageInfo().getTotalResults(), videos, body.getNextPageToken(), callback);
            }
        });
    }

    /**
     * The id sent is matched against playlist ids, so this returns the playlists it names.
     */
    public void getPlaylistsById(String channelId, String nextPageToken, long limit,
                                       final PlaylistListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("id", channelId);
        options.put("part", "snippet");
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<Playlist>> call = getRestApi().getPlaylists(options);
        call.enqueue(new Callback<ListResponse<Playlist>>() {
            @Override
            public void onFailure(Call<ListResponse<Playlist>> call, Throwable t) {
                Log.i(TAG, "errChannelPlaylists: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<Playlist>> call,
                                   Response<ListResponse<Playlist>> response) {
                ListResponse<Playlist> body = response.body();
                if (body == null) {
                    logError("rspChannelPlaylists: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse PlaylistRsp"));
                    return;
                }

                callback.onSuccess(body.getPageInfo().getTotalResults(), body.getItems(), body.getNextPageToken());
            }
        });
    }

    /**
     * Reads videos for a topic path built by toTopicPath in the current region; results without an
     * id part are left out and publishedAt is cleared.
     */
    public void browseMusicVideos(String topicId, String nextPageToken,
                                   long limit, final VideoListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("regionCode", countryCode);
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<YouTubeSearchResponse<VideoSnippet>>> call = getRestApi()
                .getTopicVideos(toTopicPath(topicId), options);
        call.enqueue(new Callback<ListResponse<YouTubeSearchResponse<VideoSnippet>>>() {
            @Override
            public void onFailure(
                    Call<ListResponse<YouTubeSearchResponse<VideoSnippet>>> call,
                    Throwable t) {
                Log.i(TAG, "errSearchVideos: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(
                    Call<ListResponse<YouTubeSearchResponse<VideoSnippet>>> call,
                    Response<ListResponse<YouTubeSearchResponse<VideoSnippet>>> response) {
                ListResponse<YouTubeSearchResponse<VideoSnippet>> body = response
                        .body();
                if (body == null) {
                    logError("rspSearchVideos: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse VideoRsp"));
                    return;
                }

                final ArrayList<Video> videos = new ArrayList<>();
                for (YouTubeSearchResponse<VideoSnippet> item : body.getItems()) {
                    Video video = new Video();
                    if (item.getId() != null) {
                        video.setId(item.getId().getVideoId());
                        item.getSnippet().setPublishedAt(null);
                        video.setSnippet(item.getSnippet());
                        videos.add(video);
                    }
                }
                callback.onSuccess(body.getPageInfo().getTotalResults(), videos, body.getNextPageToken());
            }
        });
    }

    /**
     * Appends the playlists segment to a path, e.g. "youtube/my" gives "youtube/my/playlists".
     */
    public static String toPlaylistsPath(String path) {
        return path + "/" + PLAYLISTS;
    }

    /**
     * Reads the most popular videos of the region with durations; publishedAt is cleared on each
     * snippet.
     */
    public void browseTrending(String nextPageToken, long limit,
                                  final VideoListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("chart", "mostPopular");
        options.put("order", "date");
        options.put("regionCode", countryCode);
        options.put("part", SNIPPET_CONTENT_PARTS);
        options.put("fields", VIDEO_FIELDS);
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        options.put("maxResults", Math.min(limit, MAX_RESULTS));
        Call<ListResponse<Video>> call = getRestApi().getVideos(options);
        call.enqueue(new Callback<ListResponse<Video>>() {

            @Override
            public void onFailure(Call<ListResponse<Video>> call, Throwable t) {
                Log.i(TAG, "errTrendingVideos: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<Video>> call,
                                   Response<ListResponse<Video>> response) {
                ListResponse<Video> body = response.body();
                if (body == null) {
                    logError("rspTrendingVideos: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse VideoRsp"));
                    return;
                }

                for (Video item: body.getItems())
                    item.getSnippet().setPublishedAt(null);
                callback.onSuccess(body.getPageInfo().getTotalResults(), body.getItems(), body.getNextPageToken());
            }
        });
    }

    /**
     * Reads the video categories of the region; as with browseVideoFolders, the total is the size
     * of this reply.
     */
    public void browsePopularFolders(String parentId, String nextPageToken, long limit,
                                        final FolderListCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("regionCode", countryCode);
        if (nextPageToken != null)
            options.put("pageToken", nextPageToken);
        Call<ListResponse<VideoCategory>> call = getRestApi().getVideoCategories(options);
        call.enqueue(new Callback<ListResponse<VideoCategory>>() {

            @Override
            public void onFailure(Call<ListResponse<VideoCategory>> call, Throwable t) {
                Log.i(TAG, "errGetPlaylists: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<VideoCategory>> call, Response<ListResponse<VideoCategory>> response) {
                ListResponse<VideoCategory> body = response.body();
                if (body == null) {
                    logError("rspGetVideoCategories: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse CategoriesRsp"));
                    return;
                }
                callback.onSuccess(body.getItems().size(), body.getItems());
            }
        });
    }

    /**
     * Answers "yes" only when the rating is "like"; dislike and none both give "no".
     */
    public void getVideoRating(String videoId, final RequestCallback callback) {
        Call<ListResponse<VideoRating>> call = getRestApi().getVideoRating(videoId);
        call.enqueue(new Callback<ListResponse<VideoRating>>() {

            @Override
            public void onFailure(Call<ListResponse<VideoRating>> call, Throwable t) {
                Log.i(TAG, "errVideoRating: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<VideoRating>> call, Response<ListResponse<VideoRating>> response) {
                ListResponse<VideoRating> body = response.body();
                if (body != null && body.getItems() != null && !body.getItems().isEmpty()) {
                    VideoRating rsp = body.getItems().get(0);
                    callback.onSuccess(0, LIKE.equals(rsp.getRating()) ? "yes" : "no");
                } else {
                    logError("rspVideoRating: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse VideoRatingRsp"));
                }
            }
        });
    }

    /**
     * Forces a reload of the subscription list on every call before checking it for the channel;
     * without a cache the answer is "no".
     */
    public void checkChannelFavourite(final String channelId, final RequestCallback callback) {
       if (cache != null) {
           refreshCache(true, new DoneCallback() {
               @Override
               public void onDone() {
                   if (cache.subscriptions.containsKey(channelId))
                       callback.onSuccess(0, "yes");
                   else
                       callback.onSuccess(0, "no");
               }
           });
       } else {
           callback.onSuccess(0, "no");
       }
    }

    /**
     * Creates a playlist with only a title and passes the created playlist back as a one-item
     * list.
     */
    public void addPlaylist(String playlistName, final PlaylistListCallback callback) {
        PlaylistSnippet playlistSnippet = new PlaylistSnippet();
        playlistSnippet.setTitle(playlistName);
        Playlist playlist = new Playlist();
        playlist.setSnippet(playlistSnippet);

        Call<Playlist> call = getRestApi().insertPlaylist(playlist);
        call.enqueue(new Callback<Playlist>() {

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                Log.i(TAG, "errAddPlaylist: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                Playlist body = response.body();
                if (body == null) {
                    logError("rspAddPlaylist: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse PlaylistRsp"));
                    return;
                }
                ArrayList<Playlist> list = new ArrayList<>();
                list.add(body);
                callback.onSuccess(1, list, null);
            }
        });
    }

    /**
     * A negative position leaves the position unset in the request.
     */
    public void insertPlaylistItem(String playlistId, String videoId, int position,
                                        final RequestCallback callback) {
        ResourceId resourceId = new ResourceId();
        resourceId.setKind("youtube#video");
        resourceId.setVideoId(videoId);

        PlaylistItemSnippet itemSnippet = new PlaylistItemSnippet();
        itemSnippet.setPlaylistId(playlistId);
        if (position >= 0)
            itemSnippet.setPosition(position);
        itemSnippet.setResourceId(resourceId);

        PlaylistItem playlistItem = new PlaylistItem();
        playlistItem.setSnippet(itemSnippet);


        Call<PlaylistItem> call = getRestApi().insertPlaylistItem(playlistItem);
        call.enqueue(new Callback<PlaylistItem>() {

            @Override
            public void onFailure(Call<PlaylistItem> call, Throwable t) {
                Log.i(TAG, "errAddPlaylistItem: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<PlaylistItem> call, Response<PlaylistItem> response) {
                PlaylistItem body = response.body();
                if (body == null || body.getSnippet() == null) {
                    logError("rspAddPlaylistItem: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse PlaylistItem"));
                    return;
                }

                callback.onSuccess(0, "ok");
            }
        });
    }

    /**
     * Gives the auth manager the Activity it works with for sign-in.
     */
    public void setActivity(Activity activity) {
        authManager.attach(activity);
    }

    /**
     * The callback is stored even when a token is already held, so later tokens from the auth
     * manager also reach it. Without force and with a token, it gets that token with firstLogin
     * false and no sign-in starts.
     */
    public void startAuth(boolean force, TokenCallback tokenCallback) {
        pendingTokenCallback = tokenCallback;
        if (!force && getAccessToken() != null) {
            if (tokenCallback != null)
                tokenCallback.onTokenReceived(getAccessToken(), false);
        } else {
            authManager.startAuthIfNeeded(force);
        }
    }

    /**
     * Subscribes to a channel and, on success, puts it first in the cached list with an entry
     * built from the returned subscription.
     */
    public void addFavourite(final String channelId, final RequestCallback callback) {
        ResourceId resourceId = new ResourceId();
        resourceId.setKind("youtube#channel");
        resourceId.setChannelId(channelId);

        SubscriptionSnippet snippet = new SubscriptionSnippet();
        snippet.setResourceId(resourceId);

        final Subscription subscription = new Subscription();
        subscription.setSnippet(snippet);

        Call<Subscription> call = getRestApi().addSubscription(subscription);
        call.enqueue(new Callback<Subscription>() {
            @Override
            public void onResponse(Call<Subscription> call, Response<Subscription> response) {
                Subscription addedSubscription = response.body();
                if (addedSubscription == null) {
                    logError("rspAddSubscription: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse SubscriptionRsp"));
                    return;
                }
                if (cache != null) {
                    // Adding at index 0 puts the new channel at the top of the first page of
                    // getMySubscriptions.
                    cache.subscriptionIds.add(0, channelId);
                    cache.subscriptions.put(channelId, createSubscriptionEntry(channelId, addedSubscription));
                }

                callback.onSuccess(0, "ok");
            }

            @Override
            public void onFailure(Call<Subscription> call, Throwable t) {
                Log.i(TAG, "errMySubscriptions: " + t);
                callback.onFailure(t);
            }
        });
    }

    /**
     * Signs out through the auth manager.
     */
    public void logout(final boolean full) {
        Log.i(TAG, "logout");
        authManager.signOut();
    }

    /**
     * Reads the playlist item first so the update sends its full snippet, then sets the id and,
     * when position is not negative, the new position before writing it back.
     */
    public void setPlaylistItemPosition(String playlistId, String nativeId, int position, final RequestCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("id", nativeId);
        options.put("part", "snippet");
        Call<ListResponse<PlaylistItem>> call = getRestApi().getPlaylistItems(options);
        call.enqueue(new Callback<ListResponse<PlaylistItem>>() {

            @Override
            public void onFailure(Call<ListResponse<PlaylistItem>> call, Throwable t) {
                Log.i(TAG, "errMovePlaylistItem: " + t);
                callback.onFailure(t);
            }

            @Override
            public void onResponse(Call<ListResponse<PlaylistItem>> call, Response<ListResponse<PlaylistItem>> response) {
                ListResponse<PlaylistItem> body = response.body();
                if (body == null || body.getItems() == null || body.getItems().isEmpty()) {
                    logError("rspMovePlaylistItem: ", response.errorBody());
                    callback.onFailure(new Throwable("failed to parse PlaylistItem"));
                    return;
                }

                PlaylistItem item = body.getItems().get(0);
                if (item != null) {
                    item.setId(nativeId);
                    if (position >= 0)
                        item.getSnippet().setPosition(position);
                }

                Call<PlaylistItem> updateCall = getRestApi().updatePlaylistItem(item);
                updateCall.enqueue(new Callback<PlaylistItem>() {

                    @Override
                    public void onFailure(Call<PlaylistItem> call, Throwable t) {
                        Log.i(TAG, "errMovePlaylistItem: " + t);
                        callback.onFailure(t);
                    }

                    @Override
                    public void onResponse(Call<PlaylistItem> call, Response<PlaylistItem> response) {
                        PlaylistItem item = response.body();
                        if (item == null || item.getSnippet() == null) {
                            logError("rspMovePlaylistItem: ", response.errorBody());
                            callback.onFailure(new Throwable("failed to parse PlaylistItem"));
                            return;
                        }

                        callback.onSuccess(0, "ok");
                    }
                });
            }
        });
    }

    /**
     * Builds a menu entry without an image.
     */
    private NamedImage createNamedImage(String id, String name) {
        return createNamedImage(id, name, null);
    }

    public String getAccessToken() {
        return authManager.getAccessToken();
    }

    /**
     * The token is ignored and the list always starts at 0, so the whole menu comes as one page
     * capped by limit.
     */
    public void browseTopics(String parentId, String nextPageToken, long limit,
                              final TopicListCallback callback) {
        sendPage(genreItems, 0, limit, callback);
    }

    public void browseRootFolders(String parentId, String nextPageToken, long limit,
                                    final TopicListCallback callback) {
        sendPage(exploreItems, 0, limit, callback);
    }

    /**
     * Copies up to limit items from start onward; the total is the full list size and there is
     * never a next token. With the 14 genres and a limit of 5 the callback gets 5 items and a
     * total of 14.
     */
    private void sendPage(ArrayList<NamedImage> items, long start, long limit,
                              final TopicListCallback callback) {
        final ArrayList<NamedImage> list = new ArrayList<>();
        long count = items.size();
        long position = 0;
        while (position < limit && start < count) {
            list.add(items.get((int)start));
            position++;
            start++;
        }
        if (callback != null)
            callback.onSuccess((int)count, list, null);
    }

    /**
     * Without an access token, sign-in starts first and the list is sent once a token arrives. An
     * auth error goes to onFailure.
     */
    public void getMyTopics(String parentId, String nextPageToken, long limit,
                                    final TopicListCallback callback) {
        // A null or empty token counts as not signed in.
        if (getAccessToken() == null || getAccessToken().isEmpty()) {
            startAuth(false, new TokenCallback() {
                @Override
                public void onTokenReceived(String token, boolean firstLogin) {
                    Log.i(TAG, "onAccessResponse");
                    sendPage(libraryItems, 0, limit, callback);
                }

                @Override
                public void onError(Throwable error) {
                    Log.i(TAG, "onErrorResponse: ");
                    callback.onFailure(error);
                }
            });
            return;
        }
        sendPage(libraryItems, 0, limit, callback);
    }

    public String getUsername() {
        return authManager.getUserName();
    }

    public boolean handleIntent(Intent intent) {
        return authManager.handleRedirect(intent);
    }

    /**
     * Being logged in is judged by a non-empty user name from the auth manager, not by the token.
     */
    public boolean isLoggedIn() {
        return (authManager.getUserName() != null) && !authManager.getUserName().isEmpty();
    }

    /**
     * The cache's record of one subscribed channel and the videos read from its uploads.
     */
    public class SubscriptionEntry {
        Subscription subscription;

        /**
         * Latest etag seen for the subscription; getFetchMode compares it with the stored
         * subscription's etag.
         */
        String etag;
        /**
         * Null when the channel id does not start with "UC".
         */
        String uploadsPlaylistId;
        /**
         * Page token into the uploads playlist; null when paging ended or the etag changed.
         */
        String nextPageToken;
        /**
         * Set by the first fetch and never cleared; it makes getFetchMode consider the entry's
         * state.
         */
        boolean loading;
        /**
         * Newest first; shares item objects with cache.feedItems.
         */
        ArrayList<FeedItem> items;
    }

    /**
     * Feed state shared by the loading and fetching methods: the subscription list, the
     * round-robin position and the merged feed.
     */
    public class FeedCache {
        /**
         * Fetches left in the current round; getMyFeed sets it and refreshFeed spends it.
         */
        int fetchBudget;
        /**
         * Page size for feed fetches; getMyFeed sets it to 30.
         */
        int maxResults;
        /**
         * Channel ids from the previous load; those not seen again are removed when the load ends.
         */
        ArrayList<String> oldSubscriptionIds;
        /**
         * Set when the cursor wraps once; a second wrap in refreshFeed ends the round as
         * exhausted.
         */
        boolean wrapped;
        boolean exhausted;
        /**
         * The API's timestamps end in a literal Z, so the format's zone is set to UTC in the
         * initializer below.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        String subscriptionsPageToken = null;
        /**
         * True only after every subscription page loaded; refreshCache reloads when it is false.
         */
        boolean loaded = false;
        int subscriptionCursor = 0;
        /**
         * Channel ids in the order they were loaded, with additions at the front;
         * getMySubscriptions pages through it.
         */
        ArrayList<String> subscriptionIds = new ArrayList<>();
        HashMap<String, SubscriptionEntry> subscriptions = new HashMap<>();
        /**
         * Items older than this are pruned by getFetchMode; addToFeedCache moves it forward when
         * the feed is full.
         */
        Date oldestDate = new Date();
        /**
         * Newest first, at most 500 items.
         */
        ArrayList<FeedItem> feedItems = new ArrayList<>();
    }

    public class FeedItem {
        Date publishedAt;
        String videoId;
        String channelId;
        String channelTitle;
        String title;
        String description;
        ThumbnailSet thumbnails;
        /**
         * -1 until getMyFeed hands the item out; then its place in the pages sent.
         */
        int position;
    }

    /**
     * What channelCache holds per channel: the details and, once read, the region-filtered
     * sections with the etag of the reply that came before them.
     */
    public class ChannelEntry {
        Channel channel;
        String sectionsEtag;
        ArrayList<YouTubeChannelSection> sections;
    }

    /**
     * Receives each token from the auth manager, with firstLogin true on a new sign-in, or the
     * error.
     */
    public interface TokenCallback {
        public void onTokenReceived(String accessToken, boolean firstLogin);
        public void onError(Throwable error);
    }

    /**
     * Result of a single action: a number and a short text such as "ok", "yes" or "no".
     */
    public interface RequestCallback {
        public void onSuccess(int totalItems, String message);
        public void onFailure(Throwable t);
    }

    public interface TopicListCallback {
        public void onSuccess(int totalItems, List<NamedImage> items, String nextPageToken);
        public void onFailure(Throwable t);
    }

    public interface FolderListCallback {
        public void onSuccess(int totalItems, List<VideoCategory> items);
        public void onFailure(Throwable t);
    }

    public interface ChannelListCallback {
        public void onSuccess(int totalItems, List<Channel> items, String nextPageToken);
        public void onFailure(Throwable t);
    }

    public interface PlaylistListCallback {
        public void onSuccess(int totalItems, List<Playlist> items, String nextPageToken);
        public void onFailure(Throwable t);
    }

    public interface VideoListCallback {
        public void onSuccess(int totalItems, List<Video> items, String nextPageToken);
        public void onFailure(Throwable t);
    }

    public interface SubscriptionListCallback {
        public void onSuccess(int totalItems, List<Subscription> items, String nextPageToken);
        public void onFailure(Throwable t);
    }

    public interface ActivityListCallback {
        public void onSuccess(int totalItems, List<ChannelActivity> items, String nextPageToken);
        public void onFailure(Throwable t);
    }

    public interface SectionListCallback {
        public void onSuccess(int totalItems, List<YouTubeChannelSection> items, String nextPageToken);
        public void onFailure(Throwable t);
    }

    public  interface ChannelCallback {
        public void onSuccess(Channel channel);
        public void onFailure(Throwable t);
    }

    public interface PlaylistItemListCallback {
        public void onSuccess(int totalItems, List<PlaylistItem> items, String nextPageToken);
        public void onFailure(Throwable t);
    }

    /**
     * Signals that a load or fetch round ended, successful or not.
     */
    public  interface DoneCallback {
        public void onDone();
    }
}
