/*
 * Provides media browsing, search, favourites and playlist editing for the YouTube service.
 * startBrowse splits a slash-separated media id that begins with "youtube" into segments and
 * routes it to a browse method; each browse method makes an asynchronous YouTubeUtils request and
 * maps the results to media items under a path that startBrowse can route again. Result callbacks
 * end in onQueryComplete or finishWithStatus, which update the shared QueryParams paging state,
 * append items to the cached list given at construction, and notify the listener set by
 * setStatusListener. The helper handler classes in this package call back into the package-private
 * item builders and completion methods.
 */
package com.torlemex.musicbox.MediaQuery;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.OnQueryCompleteListener;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.QueryParams;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.ErrorCode;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.MatchType;
import com.torlemex.musicbox.MediaView.ChannelItem;
import com.torlemex.musicbox.MediaView.ContainerItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.externalServices.YouTube.YouTubeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import youtube.model.Channel;
import youtube.model.NamedImage;
import youtube.model.Playlist;
import youtube.model.Subscription;
import youtube.model.ThumbnailSet;
import youtube.model.Video;
import youtube.model.VideoCategory;

public class YouTubeQueryHandler implements MediaQueryBackend {
    private static final String LOG_TAG = "YouTubeQueryHandler";
    private Context mContext;
    /**
     * Receives every completion. It is used without a null check, so setStatusListener must be
     * called before any query finishes.
     */
    private OnQueryCompleteListener mListener;
    /**
     * Passed back to the listener with each completion so it can tell which query source reported.
     */
    private MediaQueryAsyncHandler mMediaQuery;

    /**
     * Route words matched against path segments in startBrowse and used when building section item
     * paths.
     */
    private static final String FEATURED = "featured";
    private static final String MULTI = "multi";
    private static final String VIDEOS = "videos";
    private static final String PLAYLISTS = "playlists";
    /**
     * Upper bound on the next request size computed in onQueryComplete, and the padding added when
     * the service reports items with a zero total.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Parses publish timestamps with a literal Z and fractional seconds; the static block sets UTC
     * so parsing does not follow the device's time zone. One instance is shared by every call of
     * toVideoItem.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * cachedResults is kept as given, not copied; onQueryComplete appends every delivered item to
     * it.
     */
    public YouTubeQueryHandler(Context context, MediaQueryAsyncHandler mediaQuery, ArrayList<MediaItem> cachedResults) {
        mItems = cachedResults;
        mContext = context;
        mMediaQuery = mediaQuery;
    }

    @Override
    public void setStatusListener(OnQueryCompleteListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void removeFavourite(final MediaItem item, final QueryCallback callback) {
        boolean res = true;
        // The service id is the text after the last slash in the media id.
        String itemId = lastPathSegment(item.getItemId());
        if (itemId != null) {

            YouTubeUtils.RequestCallback fcb = new YouTubeUtils.RequestCallback() {
                @Override
                public void onSuccess(int result, String token) {
                    if (callback != null)
                        callback.onResult(null);
                }

                @Override
                public void onFailure(Throwable t) {
                    if (callback != null)
                        callback.onError(-1, t.getMessage());
                }
            };

            if (item instanceof ChannelItem) {
                Log.v(LOG_TAG, "fav channel: " + item.getItemId());
                YouTubeUtils.getInstance().removeFavourite(itemId, fcb);
            } else if (item instanceof VideoItem) {
                Log.v(LOG_TAG, "fav video: " + item.getItemId());
                YouTubeUtils.getInstance().rateVideo(itemId, "none", fcb);
            } else res = false;
        } else res = false;
        if (!res) {
            Log.i(LOG_TAG, "Invalid item " + item.getItemId());
            if (callback != null)
                callback.onError(-1, "Invalid item");
        }
    }

    @Override
    public void fetchItemDetails(final MediaItem item, final MediaItemListener listener) {
        String itemId = lastPathSegment(item.getItemId());
        if (itemId != null) {
            if (item instanceof ChannelItem) {
                Log.i(LOG_TAG, "getChannelDetails: " + item.getItemId());
                YouTubeUtils.getInstance().getChannel(itemId, new YouTubeUtils.ChannelCallback() {
                    @Override
                    public void onSuccess(Channel result) {
                        if (listener != null) {
                            // getArtist is passed as the base path, so the refreshed item's path
                            // is that value followed by the channel id.
                            MediaItem channelItem = toChannelItem(result, item.getArtist());
                            if (channelItem == null) channelItem = item;
                            listener.onItemResult(channelItem);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (listener != null)
                            listener.onItemResult(item);
                    }
                });
            } else if (listener != null)
                listener.onItemResult(item);
        } else if (listener != null)
            listener.onItemResult(item);
    }

    /**
     * Mirror of removeFavourite that sets the favourite state: channels are added to favourites
     * and videos are rated "like".
     */
    @Override
    public void addFavourite(MediaItem item, final QueryCallback callback) {
        boolean res = true;
        String itemId = lastPathSegment(item.getItemId());
        if (itemId != null) {

            YouTubeUtils.RequestCallback fcb = new YouTubeUtils.RequestCallback() {
                @Override
                public void onSuccess(int result, String token) {
                    if (callback != null)
                        callback.onResult(null);
                }

                @Override
                public void onFailure(Throwable t) {
                    if (callback != null)
                        callback.onError(-1, t.getMessage());
                }
            };

            if (item instanceof ChannelItem) {
                Log.v(LOG_TAG, "fav channel: " + item.getItemId());
                YouTubeUtils.getInstance().addFavourite(itemId, fcb);
            } else if (item instanceof VideoItem) {
                Log.v(LOG_TAG, "fav video: " + item.getItemId());
                YouTubeUtils.getInstance().rateVideo(itemId, "like", fcb);
            } else res = false;
        } else res = false;
        if (!res) {
            Log.i(LOG_TAG, "Invalid item " + item.getItemId());
            if (callback != null)
                callback.onError(-1, "Invalid item");
        }
    }

    public void loadChildren(MediaItem item, final MediaItemListener listener) {
    }

    public void loadSiblings(MediaItem item, final MediaItemListener listener) {
    }

    @Override
    public void deleteItem(MediaItem item, final QueryCallback callback) {
        if (item instanceof PlaylistItem) {
            Log.v(LOG_TAG, "delete item: " + item.getItemId());
            String id = lastPathSegment(item.getItemId());
            YouTubeUtils.getInstance().deletePlaylist(id, new YouTubeUtils.RequestCallback() {
                @Override
                public void onSuccess(int result, String token) {
                    if (callback != null)
                        callback.onResult(null);
                }

                @Override
                public void onFailure(Throwable t) {
                    if (callback != null)
                        callback.onError(-1, t.getMessage());
                }
            });
        } else
            Log.i(LOG_TAG, "Invalid item '" + item.getItemId() + "' - only USER playlists can be deleted");
    }

    /**
     * Asks whether the item is a favourite and passes the service token to the callback as the
     * result; getMenuItems treats "yes" as favourited. Unsupported item types get the token
     * "unsupported media type" through the same success path, so they read as not favourited.
     * Failures report error code 1.
     */
    @Override
    public void getFavourite(MediaItem item, final QueryCallback callback) {
        String itemId = lastPathSegment(item.getItemId());
        if (itemId != null) {
            YouTubeUtils.RequestCallback fcb = new YouTubeUtils.RequestCallback() {
                @Override
                public void onSuccess(int result, String token) {
                    if (callback != null) {
                        Log.i(LOG_TAG, "getFavourite: " + token);
                        callback.onResult(token);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    if (callback != null)
                        callback.onError(1, "error");
                }
            };

            if (item instanceof ChannelItem) {
                Log.v(LOG_TAG, "fav channel: " + item.getItemId());
                YouTubeUtils.getInstance().checkChannelFavourite(itemId, fcb);
            } else if (item instanceof VideoItem) {
                Log.v(LOG_TAG, "fav video: " + item.getItemId());
                YouTubeUtils.getInstance().getVideoRating(itemId, fcb);
            } else fcb.onSuccess(1, "unsupported media type");
        }
    }

    @Override
    public void browseAlbums(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startVideoTrackFromChannelIDSearch: " + "ID: " + query
                + ":" + mode
                + " : " + offset);
        startBrowse(state, query, mode, offset);
    }

    @Override
    public void browseArtists(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startVideoTracksSearch");

        // Free-text video search; mode and offset are passed to the service search unchanged.
        searchVideoResults(state, query, mode, offset);
    }

    @Override
    public void browseTracks(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startAudioAlbumFromArtistSearch: " + query);
        startBrowse(state, query, mode, offset);
    }

    @Override
    public void browseFolders(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startAudioAlbumArtistSearch: " + mode
                + " : " + offset);
        // Not supported for this service: the query ends at once with NO_MATCHES.
        finishWithStatus(state, ErrorCode.NO_MATCHES);
    }

    @Override
    public void browseGenres(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startAudioTrackFromArtistSearch: " + query);
        // Not supported here either, but this one ends with UNKNOWN rather than NO_MATCHES.
        finishWithStatus(state, ErrorCode.UNKNOWN);
    }

    @Override
    public void browseTopTracks(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startAudioAlbumsSearch: " + mode
                + " : " + offset);
        finishWithStatus(state, ErrorCode.NO_MATCHES);
    }

    @Override
    public void browseFavorites(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startAudioTrackFromMoodSearch: " + query);
        finishWithStatus(state, ErrorCode.UNKNOWN);
    }

    @Override
    public void browseHistory(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startAudioTrackFromStringSearch: " + query);
        finishWithStatus(state, ErrorCode.NO_MATCHES);
    }

    @Override
    public void browseByRelease(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startAudioArtistSearch: " + query);
        finishWithStatus(state, ErrorCode.NO_MATCHES);
    }

    @Override
    public void browseRecent(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startAudioArtistAlbumsSearch");
        finishWithStatus(state, ErrorCode.UNKNOWN);
    }

    @Override
    public void browseRadio(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startPlaylistSearch: " + query);
        // Free-text playlist search.
        searchPlaylistResults(state, query, mode, offset);
    }

    @Override
    public void searchAlbums(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startChannelSearch: " + query);
        // Free-text channel search.
        searchChannelResults(state, query, mode, offset);
    }

    @Override
    public void searchArtists(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startAudioAlbumGenreSearch: " + mode
                + " : " + offset);
        finishWithStatus(state, ErrorCode.UNKNOWN);
    }

    @Override
    public void searchByArtistName(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startAudioTrackFromAlbumIDSearch: " + "ID: " + query
                + ":" + mode
                + " : " + offset);
        // Another media-id browse through startBrowse, with the same parameter mapping as
        // browseAlbums.
        startBrowse(state, query, mode, offset);
    }

    @Override
    public void searchByGenre(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startAudioTrackFromGenreSearch: " + query);
        finishWithStatus(state, ErrorCode.UNKNOWN);
    }

    @Override
    public void browseSimilar(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startItemFromPlaylistIDSearch: " + "ID: " + query
                + ":" + mode
                + " : " + offset);
        startBrowse(state, query, mode, offset);
    }

    @Override
    public void searchPlaylists(QueryParams state, MatchType queryType, String query, String mode, long offset) {
        Log.v(LOG_TAG, "startAudioAlbumFromIdSearch: " + mode
                + " : " + offset);
        finishWithStatus(state, ErrorCode.UNKNOWN);
    }

    /**
     * Fetches another page of the user's own playlists, using mode as the page token. The items
     * are marked editable, so getMenuItems offers delete on them when logged in. offset is passed
     * to onQueryComplete as the batch count.
     */
    @Override
    public void queryNextPage(QueryParams state, final String mode, final long offset) {
        YouTubeUtils.getInstance().getMyPlaylists(mode, offset, new YouTubeUtils.PlaylistListCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> result, String prev) {
                ArrayList<MediaItem> remaining = new ArrayList<>();
                if (result != null) {
                    for (Playlist p : result) {
                        // Items under youtube/my/playlists route to browseSectionVideos when
                        // opened.
                        PlaylistItem item = createPlaylistItem(p, "youtube/my/playlists");
                        item.setEditable(true);
                        remaining.add(item);
                    }
                }
                // The last callback argument is the service's next-page token, even though it is
                // named prev, and it becomes the bookmark.
                onQueryComplete(state, offset, total, remaining, prev);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Inserts the keys one at a time, starting each insert only from the previous one's success
     * callback, so the service receives them in list order. The first failure stops the chain and
     * is reported; callback.onResult fires once, after the last key. A negative position stays -1
     * for every key; otherwise each key goes one slot after the previous one, so position 3 with
     * three keys inserts at 3, 4 and 5.
     */
    private void addPlaylistItem(final int index, final String id, final ArrayList<String> keys, final int position, final QueryCallback callback) {
        Log.v(LOG_TAG, "addPlaylistItem: " + keys.get(index));

        YouTubeUtils.getInstance().insertPlaylistItem(id, keys.get(index), position, new YouTubeUtils.RequestCallback() {
            @Override
            public void onSuccess(int result, String token) {
                if (index + 1 < keys.size()) {
                    addPlaylistItem(index + 1, id, keys, position < 0 ? -1 : position + 1, callback);
                } else if (callback != null)
                    callback.onResult(null);
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onError(-1, t.getMessage());
            }
        });
    }

    /**
     * Moves the keys in list order with the same success chaining, to position, position + 1 and
     * so on; two keys moved to 0 land at 0 and 1. Here a negative position is incremented like any
     * other, so -1 is followed by 0.
     */
    private void movePlaylistItem(final int index, final String id, final ArrayList<String> keys, final int position, final QueryCallback callback) {
        Log.v(LOG_TAG, "movePlaylistItem: " + keys.get(index) + " to " + position);

        YouTubeUtils.getInstance().setPlaylistItemPosition(id, keys.get(index), position, new YouTubeUtils.RequestCallback() {
            @Override
            public void onSuccess(int result, String token) {
                if (index + 1 < keys.size()) {
                    movePlaylistItem(index + 1, id, keys, position + 1, callback);
                } else if (callback != null)
                    callback.onResult(null);
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onError(-1, t.getMessage());
            }
        });
    }

    @Override
    public void addItemsToPlaylist(String id, List<MediaItem> items, long position, QueryCallback callback) {
        // Null or empty input returns without calling the callback; the same holds for moves and
        // deletes below.
        if (items == null || items.size() == 0) return;
        Log.v(LOG_TAG, "addPlaylistItems: ID: " + id + " : #" + items.size()
                + " : " + position);

        String playlistId = lastPathSegment(id);
        ArrayList<String> keys = new ArrayList<>();
        // Each item contributes the last segment of its media id, which is the bare video id for a
        // video path.
        for (MediaItem item : items) keys.add(lastPathSegment(item.getItemId()));
        // The long position is narrowed to int for the insert chain.
        addPlaylistItem(0, playlistId, keys, (int)position, callback);
    }

    @Override
    public void movePlaylistItems(String id, List<QueryItem> items, long position, QueryCallback callback) {
        if (items == null || items.size() == 0) return;
        Log.v(LOG_TAG, "movePlaylistItems: ID: " + id + " : #" + items.size()
                + " : " + position);

        String playlistId = lastPathSegment(id);
        ArrayList<String> keys = new ArrayList<>();
        // For moves and deletes the key is each QueryItem's label rather than a path segment.
        for (QueryItem item : items) keys.add(item.label);
        movePlaylistItem(0, playlistId, keys, (int)position, callback);
    }

    /**
     * Deletes the keys one by one in list order with the same success chaining; a failure stops
     * the remaining deletes and is reported once.
     */
    private void deletePlaylistItem(final int index, final String id, final ArrayList<String> keys, final QueryCallback callback) {
        Log.v(LOG_TAG, "delPlaylistItem: " + keys.get(index));

        YouTubeUtils.getInstance().deletePlaylistItem(id, keys.get(index), new YouTubeUtils.RequestCallback() {
            @Override
            public void onSuccess(int result, String token) {
                if (index + 1 < keys.size()) {
                    deletePlaylistItem(index + 1, id, keys, callback);
                } else if (callback != null)
                    callback.onResult(null);
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onError(-1, t.getMessage());
            }
        });
    }

    @Override
    public void deletePlaylistItems(String id, List<QueryItem> items, QueryCallback callback) {
        if (items == null || items.size() == 0) return;
        Log.v(LOG_TAG, "deletePlaylistItems: ID: " + id + " : #" + items.size());

        String playlistId = lastPathSegment(id);
        ArrayList<String> keys = new ArrayList<>();
        for (QueryItem item : items) keys.add(item.label);
        deletePlaylistItem(0, playlistId, keys, callback);
    }

    /**
     * Cache shared with the caller; onQueryComplete appends to it and nothing here clears it.
     */
    private ArrayList<MediaItem> mItems;

    @Override
    public void startBrowse(QueryParams state, String mediaId, String mode, long offset) {
        Log.v(LOG_TAG, "startBrowse: " + mediaId + ": " + mode
                + " : " + offset);

        if (mediaId == null) {
            finishWithStatus(state, ErrorCode.UNKNOWN);
            return;
        }
        if (mediaId.isEmpty()) {
            mediaId = "youtube";
        } else if (!mediaId.startsWith("youtube")) {
            finishWithStatus(state, ErrorCode.UNKNOWN);
            return;
        }

        // split("/+") treats runs of slashes as one separator, so "youtube//my/playlists" gives
        // [youtube, my, playlists].
        String [] segments = mediaId.split("/+");
        if (mediaId.equals("youtube")) {
            browseRootFolders(state, mediaId, mode, offset);
        } else if (mediaId.equals("youtube/trending")) {
            browseTrending(state, mediaId, mode, offset);
        } else if (mediaId.equals("youtube/popular")) {
            browsePopularFolders(state, mediaId, mode, offset);
        } else if (mediaId.equals("youtube/music")) {
            browseTopicFolders(state, mediaId, mode, offset);
        } else if (mediaId.equals("youtube/my")) {
            // The exact youtube/my path is tested before the youtube/my prefix branch, which
            // handles only deeper paths.
            browseMyTopics(state, mediaId, mode, offset);
        } else if (mediaId.startsWith("youtube/my")) {
            // youtube/my/categories lists the categories, a fourth segment is a category, a fifth
            // is a channel, and the sixth selects the channel's view; for example,
            // youtube/my/categories/c/ch/videos browses the videos of ch.
            if (mediaId.startsWith("youtube/my/categories")) {
                if (segments.length == 3) {
                    browseVideoFolders(state, mediaId, mode, offset);
                } else if (segments.length == 4) {
                    String categoryId = segments[3];
                    browseCategoryChannels(state, mediaId, categoryId, mode, offset);
                } else if (segments.length == 5) {
                    String channelId = segments[4];
                    browseChannelDetails(state, mediaId, channelId, mode, offset);
                } else if (PLAYLISTS.equals(segments[5])) {
                    if (segments.length == 6) {
                        String channelId = segments[4];
                        browseChannelPlaylists(state, mediaId, channelId, mode, offset);
                    } else {
                        String playlistId = segments[6];
                        browseSectionVideos(state, mediaId, playlistId, mode, offset);
                    }
                } else if (VIDEOS.equals(segments[5])) {
                    String channelId = segments[4];
                    browseChannelVideos(state, mediaId, channelId, mode, offset);
                } else if (FEATURED.equals(segments[5])) {
                    String channelId = segments[4];
                    browseFeaturedChannels(state, mediaId, channelId, mode, offset);
                } else if (MULTI.equals(segments[5]) && segments.length == 7) {
                    String channelId = segments[4];
                    String sectionId = segments[6];
                    browseChannelSections(state, mediaId, channelId, sectionId, mode, offset);
                }
            } else if (mediaId.startsWith("youtube/my/playlists")) {
                if (segments.length == 3) {
                    Log.v(LOG_TAG, "My playlists");
                    browseMyPlaylists(state, mediaId, mode, offset);
                } else {
                    String playlistId = segments[3];
                    browseSectionVideos(state, mediaId, playlistId, mode, offset);
                }
            } else if (mediaId.startsWith("youtube/my/channels")) {
                if (segments.length == 3) {
                    Log.v(LOG_TAG, "My getChannels");
                    browseMyChannels(state, mediaId, mode, offset);
                } else {
                    String channelId = segments[3];
                    browseChannelVideos(state, mediaId, channelId, mode, offset);
                }
            } else if (mediaId.startsWith("youtube/my/subscriptions")) {
                if (segments.length == 3) {
                    browseMySubscriptions(state, mediaId, mode, offset);
                } else if (segments.length == 4) {
                    String channelId = segments[3];
                    browseChannelDetails(state, mediaId, channelId, mode, offset);
                } else if (PLAYLISTS.equals(segments[4])) {
                    if (segments.length == 5) {
                        String channelId = segments[3];
                        browseChannelPlaylists(state, mediaId, channelId, mode, offset);
                    } else {
                        String playlistId = segments[5];
                        browseSectionVideos(state, mediaId, playlistId, mode, offset);
                    }
                } else if (VIDEOS.equals(segments[4])) {
                    String channelId = segments[3];
                    browseChannelVideos(state, mediaId, channelId, mode, offset);
                } else if (FEATURED.equals(segments[4])) {
                    String channelId = segments[3];
                    browseFeaturedChannels(state, mediaId, channelId, mode, offset);
                } else if (MULTI.equals(segments[4]) && segments.length == 6) {
                    String channelId = segments[3];
                    String sectionId = segments[5];
                    browseChannelSections(state, mediaId, channelId, sectionId, mode, offset);
                }
            } else if (mediaId.startsWith("youtube/my/liked")) {
                // Liked videos and the feed ignore any deeper segments.
                browseMyLikedVideos(state, mediaId, mode, offset);
            } else if (mediaId.startsWith("youtube/my/feed")) {
                browseMyFeed(state, mediaId, mode, offset);
            }
        } else if (mediaId.startsWith("youtube/popular")) {
            // youtube/popular/<category> browses the popular videos of the category in segment 2.
            String contentId = segments[2];
            browseVideoCategory(state, mediaId, contentId, mode, offset);
        } else if (mediaId.startsWith("youtube/music")) {
            Log.v(LOG_TAG, "Music topic search: " + segments[2]);
            // youtube/music/<topic> browses the music videos of the topic in segment 2.
            browseMusicVideos(state, mediaId, segments[2], mode, offset);
        } else if (mediaId.startsWith("youtube/search")) {
            // Search-result channel routes mirror the subscription routes, with the channel id in
            // segment 3.
            if (mediaId.startsWith("youtube/search/channels")) {
                if (segments.length == 4) {
                    String channelId = segments[3];
                    browseChannelDetails(state, mediaId, channelId, mode, offset);
                } else if (PLAYLISTS.equals(segments[4])) {
                    if (segments.length == 5) {
                        String channelId = segments[3];
                        browseChannelPlaylists(state, mediaId, channelId, mode, offset);
                    } else {
                        String playlistId = segments[5];
                        browseSectionVideos(state, mediaId, playlistId, mode, offset);
                    }
                } else if (VIDEOS.equals(segments[4])) {
                    String channelId = segments[3];
                    browseChannelVideos(state, mediaId, channelId, mode, offset);
                } else if (FEATURED.equals(segments[4])) {
                    String channelId = segments[3];
                    browseFeaturedChannels(state, mediaId, channelId, mode, offset);
                } else if (MULTI.equals(segments[4])) {
                    String channelId = segments[3];
                    String sectionId = segments[5];
                    browseChannelSections(state, mediaId, channelId, sectionId, mode, offset);
                }
            } else if (mediaId.startsWith("youtube/search/playlists")) {
                // Playlists from search results open straight to their videos.
                String playlistId = segments[3];
                browseSectionVideos(state, mediaId, playlistId, mode, offset);
            } else if (mediaId.startsWith("youtube/search/videos")) {
            }
        } else {
            Log.v(LOG_TAG, "Unknown browse: " + segments);
        }
    }

    /**
     * Index given to every PlaylistItem built in this class.
     */
    private static final int NO_INDEX = -1;
    /**
     * Ends a query with an error code and tells the listener there are zero new items.
     * onQueryComplete uses limit for the items left and page timeout for the next request size, so
     * zeroing both stops further paging. It is package-private so the helper handlers can end
     * queries too.
     */
    final void finishWithStatus(MediaQueryAsyncHandler.QueryParams state, MediaQueryAsyncHandler.ErrorCode status) {

        state.setLimit(0);
        state.setPageTimeout(0);
        state.setErrorCode(status);
        mListener.onQueryComplete(mMediaQuery, state, 0L);

    }

    /**
     * Merges one page of results into the query state and notifies the listener. numResults is the
     * count the caller reports, totalResults the service total, and pageToken is stored as the
     * bookmark for the next page.
     */
    final void onQueryComplete(QueryParams state, long numResults, long totalResults, ArrayList<MediaItem> items, String pageToken) {

        // A null state is passed to the listener as is, and no paging is done.
        if (state == null) {
            mListener.onQueryComplete(mMediaQuery, state, 0L);
            return;
        }

        // A query cancelled through cancelQuery drops this late page without notifying the
        // listener, and zeroing limit and page timeout keeps it from paging further.
        if (state.isFinished()) {
            state.setLimit(0);
            state.setPageTimeout(0);
            return;
        }

        long progress = state.getProgress();
        // When items arrive with a zero total, the total is padded so paging continues; progress 0
        // with 20 results gives 0 + 20 + 50 = 70.
        if (numResults > 0 && totalResults == 0) {
            Log.e(LOG_TAG, "Search result inconsistent: count " + numResults
                    + " total " + totalResults);
            totalResults = progress + numResults + PAGE_SIZE;
        }
        // Only a first page with an empty total counts as no matches; on later pages an empty
        // response falls through with nothing left to fetch.
        if (totalResults == 0 && progress == 0) {
            Log.e(LOG_TAG, "Search failed: No matches: ");
            state.setLimit(0);
            state.setPageTimeout(0);
            state.setErrorCode(MediaQueryAsyncHandler.ErrorCode.NO_MATCHES);
            mListener.onQueryComplete(mMediaQuery, state, 0L);
            return;
        }

        long newItems = 0;
        // Every item is appended to the shared cache. newItems counts them and can differ from
        // numResults when the caller passes another count, as queryNextPage does with offset.
        for(MediaItem item: items) {
            newItems++;
            mItems.add(item);
        }

        // setOffset receives this page's item count, not a position.
        state.setOffset(newItems);
        // progress accumulates numResults across all pages of the query.
        long cnt = state.getProgress() + numResults;
        state.setProgress(cnt);
        long pos = state.getRangeStart();
        Log.v(LOG_TAG, "onQueryComplete search, returning (unfiltered): " + numResults + " of: " + totalResults + " starting at: " + pos);
        // rangeStart advances by numResults and wraps to 0 when it lands exactly on the total;
        // start 40 plus 10 results with total 50 gives 0.
        pos += numResults;

        if (pos == totalResults) {
            pos = 0;
        }
        state.setRangeStart(pos);

        long left;
        long nxtCount;
        // A zero total here is possible only when a later page returned nothing; nothing is then
        // left to fetch.
        if (totalResults == 0) {
            nxtCount = left = 0;
        } else {
            // With total 120, running count 100 and pos 100, left is 20 and nxtCount is min(20,
            // 50) = 20, and total - pos (also 20) does not lower it. With total 300, count 50 and
            // pos 50, left is 250 and nxtCount is 50.
            left = totalResults - cnt;
            nxtCount = (left > PAGE_SIZE) ? PAGE_SIZE : left;
            long diff = totalResults - pos;
            if (nxtCount > diff) nxtCount = diff;
            Log.v(LOG_TAG, "Total: " + totalResults + "; Running: " + cnt + "; left: " + left
                    + "; nxtCount: " + nxtCount + "; Start: " + pos);
        }

        state.setLimit(left);
        state.setPageTimeout(nxtCount);
        // The bookmark carries the service page token, or null when the service reports no further
        // page.
        state.setBookmarkId(pageToken);
        if (left == 0 && state.getProgress() == 0) {
            Log.e(LOG_TAG, "Search failed: No matches: " + pos);
            state.setLimit(0);
            state.setPageTimeout(0);
            state.setErrorCode(MediaQueryAsyncHandler.ErrorCode.NO_MATCHES);
            mListener.onQueryComplete(mMediaQuery, state, 0L);
            return;
        }

        // The listener receives the number of items appended to the cache on this call.
        mListener.onQueryComplete(mMediaQuery, state, newItems);
    }

    @Override
    public void cancelQuery(QueryParams state) {
        // Only flags the state; requests already in flight still call back, and onQueryComplete
        // discards their pages once it sees the flag.
        if (state != null)
            state.markFinished();
    }

    @Override
    public boolean isFavourite(MediaItem item) {
        // Returns false for every item; getMenuItems asks the service through getFavourite
        // instead.
        return false;
    }

    @Override
    public void getMenuItems(final MediaItem item, final SparseResultListener listener) {
        final SparseArray<String> sa = new SparseArray<>();
        boolean auth = YouTubeUtils.getInstance().isLoggedIn();
        // Delete is offered only for editable playlists while logged in; in this class only
        // browseMyPlaylists and queryNextPage build editable playlists.
        if (auth && item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_PLAYLIST &&
                ((PlaylistItem) item).isEditable()) {
            sa.put(R.id.mediaitem_delete, null);
        }
        switch (item.getType()) {
            // There is no break, so tracks continue into the playlist and video entries.
            case MEDIA_ITEM_TRACK: {
                sa.put(R.id.mediaitem_showMetadata, null);
            }
            case MEDIA_ITEM_PLAYLIST:
            case MEDIA_ITEM_VIDEO: {
                sa.put(R.id.mediaitem_addToPlaylist,
                        MusicBoxApplication.getAppContext().getString(R.string.add_to_service_playlist, MusicBoxApplication.getProductName()));
                // Adding to a service playlist needs a signed-in account, so it is offered only
                // when logged in.
                if (auth)
                    sa.put(R.id.mediaitem_addToServicePlaylist,
                            MusicBoxApplication.getAppContext().getString(R.string.add_to_service_playlist, "YouTube"));
                sa.put(R.id.mediaitem_playMenu, null);
                // The subtitle holds the channel search path set by toVideoItem, so show-channel
                // appears only when the video's channel id was known.
                if (item.getSubtitle() != null)
                    sa.put(R.id.mediaitem_showArtist,
                            MusicBoxApplication.getAppContext().getString(R.string.mediaSelectDialog_showChannel));
                // Playlists get no like or subscribe entry and return here.
                if (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_PLAYLIST) {
                    listener.onSparseResult(sa);
                    return;
                }
            }
            case MEDIA_ITEM_CHANNEL: {
                // Videos fall through to here after their entries; without login there is no
                // favourite lookup, so the menu is delivered as built.
                if (!auth) {
                    listener.onSparseResult(sa);
                    return;
                }
                getFavourite(item, new QueryCallback() {
                    @Override
                    public void onResult(String result) {
                        // The answer "yes" means favourited, so unlike is offered, or unsubscribe
                        // for channels; any other answer offers like, or subscribe for channels.
                        if ("yes".equals(result)) {
                            String title = MusicBoxApplication.getAppContext().getString(R.string.unlike);
                            if (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_CHANNEL)
                                title = MusicBoxApplication.getAppContext().getString(R.string.unsubscribe);
                            sa.put(R.id.mediaitem_deleteFavourite, title);
                        } else {
                            String title = MusicBoxApplication.getAppContext().getString(R.string.like);
                            if (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_CHANNEL)
                                title = MusicBoxApplication.getAppContext().getString(R.string.subscribe);
                            sa.put(R.id.mediaitem_addFavourite, title);
                        }
                        listener.onSparseResult(sa);
                    }

                    @Override
                    public void onError(int error, String details) {
                        // A failed lookup still delivers the menu, just without a favourite entry.
                        listener.onSparseResult(sa);
                    }
                });
                break;
            }
            default: {
                listener.onSparseResult(sa);
                break;
            }
        }
    }

    /**
     * Builds a channel item at basePath/channelId. The subscriber count is -1 when no statistics
     * came back; otherwise the count string is parsed as a long and narrowed to int. A thumbnail
     * is added as album art only when a non-empty URL is found.
     */
    final ChannelItem toChannelItem(Channel channel, String basePath) {
        String title = channel.getSnippet().getTitle();
        String relPath = basePath + "/" + channel.getId();
        int subscribers = -1;
        if (channel.getStatistics() != null) {
            subscribers = (int)Long.parseLong(channel.getStatistics().getSubscriberCount());
        }

        ChannelItem res = new ChannelItem(relPath, title, basePath, subscribers);
        res.setChannelUrl(channel.getSnippet().getCustomUrl());
        String thumbUrl = extractThumbnailUrl(channel.getSnippet().getThumbnails());
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            res.addEntry(new AlbumArtUri(thumbUrl, null));
        }
        return res;
    }

    /**
     * A subscription carries the subscribed channel's id in its resource id, so the path leads to
     * that channel; subscriptions have no statistics, so the count is -1.
     */
    private ChannelItem toSubscriptionItem(Subscription channel, String basePath) {
        String title = channel.getSnippet().getTitle();
        String relPath = basePath + "/" + channel.getSnippet().getResourceId().getChannelId();
        int subscribers = -1;

        ChannelItem res = new ChannelItem(relPath, title, basePath, subscribers);
        res.setChannelUrl(channel.getSnippet().getCustomUrl());
        String thumbUrl = extractThumbnailUrl(channel.getSnippet().getThumbnails());
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            res.addEntry(new AlbumArtUri(thumbUrl, null));
        }
        return res;
    }

    @Override
    public void createPlaylist(String title, final QueryCallback callback) {
        YouTubeUtils.getInstance().addPlaylist(title, new YouTubeUtils.PlaylistListCallback() {
            @Override
            public void onSuccess(int result, List<Playlist> items, String token) {
                if (callback != null) {
                    if (items != null && !items.isEmpty()) {
                        String playlistId = "youtube/my/playlists/" + items.get(0).getId();
                        callback.onResult(playlistId);
                    } else {
                        callback.onError(-1, "Failed to add playlist");
                    }
                }
            }
            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onError(-1, t.getMessage());
            }
        });
    }

    /**
     * Results go under youtube/search/channels, so opening one reaches browseChannelDetails.
     */
    private void  searchChannelResults(final QueryParams state, String query, String mode, long offset) {
        YouTubeUtils.getInstance().searchChannels(query, mode, offset, new YouTubeUtils.ChannelListCallback() {
            @Override
            public void onSuccess(int total, List<Channel> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Channel res : result) {
                    ChannelItem item = toChannelItem(res, "youtube/search/channels");
                    items.add(item);
                }
                onQueryComplete(state, items.size(), total, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Placeholder playlist with only an id and a name: its path is basePath/playlists/id, it has
     * no thumbnail and it is not editable. SectionListHandler later swaps these for full items by
     * matching the path's last segment.
     */
    final PlaylistItem createPlaylistLinkItem(final String id, final String name, final String basePath) {
        final String relPath = basePath + "/" + PLAYLISTS + "/" + id;

        final PlaylistItem res = new PlaylistItem(relPath, name, null, NO_INDEX, basePath);
        res.setEditable(false);
        return res;
    }

    /**
     * Builds a playable video item at parentId/videoId with one MP4 resource whose URL comes from
     * YouTubeUtils.toVideoUrl.
     */
    private VideoItem toVideoItem(Video video, String parentId) {
        VideoItem res;
        String relPath = parentId + "/" + video.getId();
        String title = video.getSnippet().getTitle();
        String description = video.getSnippet().getDescription();
        String channel = video.getSnippet().getChannelTitle();
        res = new VideoItem(relPath, title, description, null, channel, parentId, null, null);
        // Stores the channel's search path, which getMenuItems uses to offer the channel.
        if (video.getSnippet().getChannelId() != null) {
            res.setSubtitle("youtube/search/channels/" + video.getSnippet().getChannelId());
        }
        String thumbUrl = extractThumbnailUrl(video.getSnippet().getThumbnails());
        if (thumbUrl != null) {
            res.addEntry(new AlbumArtUri(thumbUrl, null));
        }
        // A missing or unparseable publish time leaves the release date null.
        Date date = null;
        try {
            if (video.getSnippet().getPublishedAt() != null)
                date = DATE_FORMAT.parse(video.getSnippet().getPublishedAt());
        } catch (Exception e) {}
        res.setReleaseDate(date);
        // Five minutes is assumed when content details are absent. The duration is stored in
        // milliseconds, so "PT4M10S" gives 250 seconds and 250000 ms.
        int duration = 5 * 60;
        if (video.getContentDetails() != null)
            duration = parseIsoDurationSeconds(video.getContentDetails().getDuration());
        String url = YouTubeUtils.toVideoUrl(video.getId());
        res.addResource(new MediaResource(url, "http-get:*:video/mp4:*",
                0L, duration*1000, 1000000L, 2, 48000, 16, null));
        // The snippet title set above is replaced by the video's label.
        res.setTitle(video.getLabel());
        return res;
    }

    private void searchVideoResults(final QueryParams state, String query, String mode, long offset) {
        YouTubeUtils.getInstance().searchVideos(query, mode, offset, new YouTubeUtils.VideoListCallback() {
            @Override
            public void onSuccess(int total, List<Video> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Video res : result) {
                    // Search results go under youtube/search/videos.
                    VideoItem item = toVideoItem(res, "youtube/search/videos");
                    items.add(item);
                }
                onQueryComplete(state, items.size(), total, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    private void searchPlaylistResults(final QueryParams state, String query, String mode, long offset ) {
        YouTubeUtils.getInstance().searchPlaylists(query, mode, offset, new YouTubeUtils.PlaylistListCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist res : result) {
                    // Results go under youtube/search/playlists, which startBrowse routes to
                    // browseSectionVideos.
                    PlaylistItem item = createPlaylistItem(res, "youtube/search/playlists");
                    items.add(item);
                }
                onQueryComplete(state, items.size(), total, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * The third argument carries the channel id from startBrowse; FeaturedChannelHandler completes
     * the query.
     */
    private void browseFeaturedChannels(final QueryParams state, String basePath, String mediaId, String mode, long offset) {
        YouTubeUtils.getInstance().getChannel(mediaId, new FeaturedChannelHandler(this, state));
    }

    /**
     * Full playlist item at parentId/playlistId with its thumbnail, built not editable; callers
     * that own the playlist mark it editable afterwards.
     */
    final PlaylistItem createPlaylistItem(final Playlist playlist, String parentId) {
        String relPath = parentId + "/" + playlist.getId();
        String title = playlist.getSnippet().getTitle();

        String thumbUrl = extractThumbnailUrl(playlist.getSnippet().getThumbnails());
        final PlaylistItem res = new PlaylistItem(relPath, title, thumbUrl, NO_INDEX, parentId);
        res.setEditable(false);
        return res;
    }

    /**
     * Only the channel id, the section id and pageSize reach the handlers; pageSize limits the
     * later batch fetch.
     */
    private void browseChannelSections(final QueryParams state, String mediaId, String channelId, String sectionId, final String pageToken, long pageSize) {
        YouTubeUtils.getInstance().getChannel(channelId, new ChannelSectionsHandler(this, state, channelId, sectionId, pageSize));
    }

    /**
     * The items go under youtube/search/playlists rather than basePath, so opening one routes to
     * browseSectionVideos.
     */
    private void browseChannelPlaylists(final QueryParams state, final String basePath, String channelId, final String pageToken, long pageSize) {
        YouTubeUtils.getInstance().browsePlaylistsById(channelId, pageToken, pageSize, new YouTubeUtils.PlaylistListCallback() {
            @Override
            public void onSuccess(int count, List<Playlist> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist res : result) {
                    PlaylistItem item = YouTubeQueryHandler.this.createPlaylistItem(res, "youtube/search/playlists");
                    items.add(item);
                }
                onQueryComplete(state, items.size(), count, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * basePath becomes the parent of every section item, so deeper routes keep the same prefix,
     * such as youtube/my/subscriptions/ch/videos.
     */
    private void browseChannelDetails(final QueryParams state, final String basePath, String channelId, final String pageToken, long pageSize) {
        YouTubeUtils.getInstance().getChannel(channelId, new ChannelDetailsHandler(this, channelId, pageToken,
                pageSize, basePath, state));
    }

    private void browseChannelVideos(final QueryParams state, final String basePath, String channelId, final String pageToken, long pageSize) {
        // Videos are placed under basePath, the channel's videos route.
        YouTubeUtils.getInstance().browseChannelVideos(channelId, pageToken, pageSize, new YouTubeUtils.VideoListCallback() {
            @Override
            public void onSuccess(int count, List<Video> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Video res : result) {
                    VideoItem item = YouTubeQueryHandler.this.toVideoItem(res, basePath);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), count, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Container at parentId/mediaId. mediaId is a route word such as playlists, videos or
     * featured, or multi/<section>, which startBrowse matches on the next browse.
     */
    final ContainerItem createSectionItem(String mediaId, String title, String parentId) {
        String relPath = parentId + "/" + mediaId;

        return new ContainerItem(relPath, title, parentId, 0);
    }

    /**
     * Category container at basePath/categoryId, which the popular and category routes read back
     * from the last segment.
     */
    private ContainerItem createCategoryItem(VideoCategory item, String basePath) {
        String relPath = basePath + "/" + item.getId();
        String title = item.getSnippet().getTitle();

        return new ContainerItem(relPath, title, basePath, 0);
    }

    private void browseVideoFolders(final QueryParams state, final String basePath, String pageToken, long pageSize) {
        YouTubeUtils.getInstance().browseVideoFolders(basePath, pageToken, pageSize, new YouTubeUtils.FolderListCallback() {
            @Override
            public void onSuccess(int total, List<VideoCategory> result) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (VideoCategory res : result) {
                    ContainerItem item = createCategoryItem(res, basePath);
                    items.add(item);
                }
                // The folder callback gives no page token, so the bookmark is null.
                onQueryComplete(state, items.size(), total, items, null);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    private void browseCategoryChannels(final QueryParams state, final String basePath, String categoryId, final String pageToken, long pageSize) {
        YouTubeUtils.getInstance().browseCategoryChannels(categoryId, pageToken, pageSize, new YouTubeUtils.ChannelListCallback() {
            @Override
            public void onSuccess(int total, List<Channel> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Channel res : result) {
                    ChannelItem item = YouTubeQueryHandler.this.toChannelItem(res, basePath);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), total, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Container at basePath plus the image's path, with the image as album art when present.
     */
    private ContainerItem createTopicItem(NamedImage item, String basePath) {
        String relPath = basePath + "/" + item.getPath();
        String title = item.getName();

        ContainerItem res = new ContainerItem(relPath, title, basePath, 0);
        String thumbUrl = item.getImage();
        if (thumbUrl != null) {
            res.addEntry(new AlbumArtUri(thumbUrl, null));
        }
        return res;
    }

    private void browseMusicVideos(final QueryParams state, final String basePath, String topicId, final String pageToken, long pageSize) {
        YouTubeUtils.getInstance().browseMusicVideos(topicId, pageToken, pageSize, new YouTubeUtils.VideoListCallback() {
            @Override
            public void onSuccess(int count, List<Video> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Video res : result) {
                    VideoItem item = YouTubeQueryHandler.this.toVideoItem(res, basePath);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), count, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Topics become containers under youtube/music, whose children route to browseMusicVideos.
     */
    private void browseTopicFolders(final QueryParams state, final String basePath, String pageToken, long pageSize) {
        YouTubeUtils.getInstance().browseTopics(basePath, pageToken, pageSize, new YouTubeUtils.TopicListCallback() {
            @Override
            public void onSuccess(int total, List<NamedImage> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (NamedImage res : result) {
                    ContainerItem item = YouTubeQueryHandler.this.createTopicItem(res, basePath);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), total, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    private void browseMyChannels(final QueryParams state, final String basePath, final String pageToken, long pageSize) {
        YouTubeUtils.getInstance().getMyChannels(pageToken, pageSize, new YouTubeUtils.ChannelListCallback() {
            @Override
            public void onSuccess(int total, List<Channel> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Channel res : result) {
                    ChannelItem item = YouTubeQueryHandler.this.toChannelItem(res, basePath);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), total, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    private void browseMyFeed(final QueryParams state, final String basePath, final String pageToken, long pageSize) {
        YouTubeUtils.getInstance().getMyFeed(pageToken, pageSize, new YouTubeUtils.VideoListCallback() {
            @Override
            public void onSuccess(int count, List<Video> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Video res : result) {
                    VideoItem item = YouTubeQueryHandler.this.toVideoItem(res, basePath);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), count, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    private void browseMyTopics(final QueryParams state, final String basePath, String pageToken, long pageSize) {
        YouTubeUtils.getInstance().getMyTopics(basePath, pageToken, pageSize, new YouTubeUtils.TopicListCallback() {
            @Override
            public void onSuccess(int total, List<NamedImage> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (NamedImage res : result) {
                    ContainerItem item = YouTubeQueryHandler.this.createTopicItem(res, basePath);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), total, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    private void browseMyLikedVideos(final QueryParams state, final String basePath, final String pageToken, long pageSize) {
        YouTubeUtils.getInstance().getMyLikedVideos(pageToken, pageSize, new YouTubeUtils.VideoListCallback() {
            @Override
            public void onSuccess(int count, List<Video> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Video res : result) {
                    VideoItem item = YouTubeQueryHandler.this.toVideoItem(res, basePath);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), count, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * The user's own playlists are editable, which enables delete in getMenuItems.
     */
    private void browseMyPlaylists(final QueryParams state, final String basePath, String pageToken, long pageSize) {
        YouTubeUtils.getInstance().getMyPlaylists(pageToken, pageSize, new YouTubeUtils.PlaylistListCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist res : result) {
                    PlaylistItem item = YouTubeQueryHandler.this.createPlaylistItem(res, basePath);
                    item.setEditable(true);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), total, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Subscriptions become channel items under youtube/my/subscriptions, which route to
     * browseChannelDetails when opened.
     */
    private void browseMySubscriptions(final QueryParams state, final String basePath, String pageToken, long pageSize) {
        YouTubeUtils.getInstance().getMySubscriptions(pageToken, pageSize, new YouTubeUtils.SubscriptionListCallback() {
            @Override
            public void onSuccess(int total, List<Subscription> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Subscription res : result) {
                    ChannelItem item = YouTubeQueryHandler.this.toSubscriptionItem(res, basePath);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), total, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Lists a playlist's videos under basePath, so their paths extend the route used to reach the
     * playlist.
     */
    private void browseSectionVideos(final QueryParams state, final String basePath, String playlistId, final String pageToken, long pageSize) {
        YouTubeUtils.getInstance().browseSectionVideos(playlistId, pageToken, pageSize, new YouTubeUtils.VideoListCallback() {
            @Override
            public void onSuccess(int count, List<Video> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Video res : result) {
                    VideoItem item = YouTubeQueryHandler.this.toVideoItem(res, basePath);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), count, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Root entries become containers under youtube, which startBrowse routes again when they are
     * opened.
     */
    private void browseRootFolders(final QueryParams state, final String basePath, String pageToken, long pageSize) {
        YouTubeUtils.getInstance().browseRootFolders(basePath, pageToken, pageSize, new YouTubeUtils.TopicListCallback() {
            @Override
            public void onSuccess(int total, List<NamedImage> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (NamedImage res : result) {
                    ContainerItem item = YouTubeQueryHandler.this.createTopicItem(res, basePath);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), total, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    private void browseTrending(final QueryParams state, final String basePath, String pageToken, long pageSize) {
        YouTubeUtils.getInstance().browseTrending(pageToken, pageSize, new YouTubeUtils.VideoListCallback() {
            @Override
            public void onSuccess(int count, List<Video> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Video res : result) {
                    VideoItem item = YouTubeQueryHandler.this.toVideoItem(res, basePath);
                    items.add(item);
                }
                onQueryComplete(state, items.size(), count, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Categories go under youtube/popular and route to browseVideoCategory with the id in segment
     * 2.
     */
    private void browsePopularFolders(final QueryParams state, final String basePath, String pageToken, long pageSize) {
        YouTubeUtils.getInstance().browsePopularFolders(basePath, pageToken, pageSize, new YouTubeUtils.FolderListCallback() {
            @Override
            public void onSuccess(int total, List<VideoCategory> result) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (VideoCategory res : result) {
                    ContainerItem item = YouTubeQueryHandler.this.createCategoryItem(res, basePath);
                    items.add(item);
                }
                // As with the video categories, no page token is available.
                onQueryComplete(state, items.size(), total, items, null);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    private void browseVideoCategory(final QueryParams state, final String basePath, String categoryId, final String pageToken, long pageSize) {
        YouTubeUtils.getInstance().browsePopularVideos(categoryId, pageToken, pageSize, new YouTubeUtils.VideoListCallback() {
            @Override
            public void onSuccess(int count, List<Video> result, String nextToken) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Video res : result) {
                    items.add(YouTubeQueryHandler.this.toVideoItem(res, basePath));
                }
                onQueryComplete(state, items.size(), count, items, nextToken);
            }

            @Override
            public void onFailure(Throwable t) {
                finishWithStatus(state, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Returns the text after the last slash, or an empty string for null or slash-free input,
     * never null; "youtube/my/playlists/abc" gives "abc" and "abc" gives "".
     */
    private String lastPathSegment(String mediaId) {
        if (mediaId != null) {
            int last = mediaId.lastIndexOf('/');
            if (last >= 0)
                return mediaId.substring(last + 1);
        }
        return "";
    }

    // Converts an ISO 8601 duration such as "PT1H2M3S" into seconds; returns 0 on malformed input.
    private int parseIsoDurationSeconds(String duration) {
        int res = 0;
        try {
            int unitMultiplier = 0;
            int lastIdx = 0;
            // Scans right to left. Each unit letter adds the digits between it and the previous
            // letter, times that previous letter's unit, so "PT1H2M3S" gives 3 + 2*60 + 1*3600 =
            // 3723.
            for (int i = duration.length()-1; i >= 0; i--) {
                if (duration.charAt(i) == 'S') {
                    lastIdx = i;
                    unitMultiplier = 1;
                    continue;
                } else if (duration.charAt(i) == 'M') {
                    if (i < lastIdx) {
                        res += unitMultiplier * Integer.parseInt(duration.substring(i+1, lastIdx));
                    }
                    lastIdx = i;
                    unitMultiplier = 60;
                    continue;
                } else if (duration.charAt(i) == 'H') {
                    if (i < lastIdx) {
                        res += unitMultiplier * Integer.parseInt(duration.substring(i+1, lastIdx));
                    }
                    lastIdx = i;
                    unitMultiplier = 60*60;
                    continue;
                } else if (duration.charAt(i) == 'T' || duration.charAt(i) == 'P') {
                    if (i < lastIdx)
                    res += unitMultiplier * Integer.parseInt(duration.substring(i+1, lastIdx));
                    return res;
                }
            }
        } catch (Exception e) {
            // A null duration also ends up here and yields 0.
            return 0;
        }
        return res;
    }

    /**
     * Prefers the medium size, then high, then default, and returns null when none is present or
     * the set is null.
     */
    private String extractThumbnailUrl(ThumbnailSet thumbnails) {
        if (thumbnails != null) {
            if (thumbnails.getMedium() != null)
                return thumbnails.getMedium().getUrl();
            if (thumbnails.getHigh() != null)
                return thumbnails.getHigh().getUrl();
            if (thumbnails.getDefaultThumbnail() != null)
                return thumbnails.getDefaultThumbnail().getUrl();
        }
        return null;
    }
}
