/*
 * Each method returns an unstarted Retrofit Call, and nothing is sent until the caller executes or
 * enqueues it. Query keys fixed in a path, such as part=snippet or type=video, are sent together
 * with the @Query arguments and the options entries, so an options map should not repeat them.
 * Retrofit rejects a null options map or a null value inside it. Call<Void> methods decode no
 * body, so their success shows only in the response code.
 */
package com.torlemex.musicbox.externalServices.YouTube;

import java.util.Map;

import model.ChannelActivity;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import youtube.model.BasicResource;
import youtube.model.Channel;
import youtube.model.ChannelSnippet;
import youtube.model.ListResponse;
import youtube.model.Playlist;
import youtube.model.PlaylistItem;
import youtube.model.PlaylistSnippet;
import youtube.model.Subscription;
import youtube.model.Video;
import youtube.model.VideoCategory;
import youtube.model.VideoRating;
import youtube.model.VideoSnippet;
import youtube.model.YouTubeChannelSection;
import youtube.model.YouTubeSearchResponse;

/**
 * The calls of the YouTube Data API that YouTubeUtils makes. Paths are relative to the base URL
 * that YouTubeApiProvider gives Retrofit; options carry the query keys (part, id, mine,
 * pageToken, maxResults, ...).
 */
public interface YouTubeRestAPI {

    /**
     * Takes no options; the part is fixed in the path.
     */
    @GET("i18nRegions?part=snippet")
    Call<ListResponse<BasicResource>> getRegions();

    /**
     * The options map must supply part and the selection keys, since the path fixes none.
     */
    @GET("videos")
    Call<ListResponse<Video>> getVideos(@QueryMap Map<String, Object> options);

    @GET("channels")
    Call<ListResponse<Channel>> getChannels(@QueryMap Map<String, Object> options);

    @GET("playlists")
    Call<ListResponse<Playlist>> getPlaylists(@QueryMap Map<String, Object> options);

    @GET("playlistItems")
    Call<ListResponse<PlaylistItem>> getPlaylistItems(@QueryMap Map<String, Object> options);

    /**
     * mine=true is fixed, so this lists only the token owner's subscriptions.
     */
    @GET("subscriptions?mine=true")
    Call<ListResponse<Subscription>> getMySubscriptions(@QueryMap Map<String, Object> options);

    @GET("activities")
    Call<ListResponse<ChannelActivity>> getActivityItems(@QueryMap Map<String, Object> options);

    /**
     * The part list and the channel id are the only inputs; there is no paging map.
     */
    @GET("channelSections?part=snippet,contentDetails")
    Call<ListResponse<YouTubeChannelSection>> getChannelSections(@Query("channelId") String channelId);

    /**
     * Answers 304 with no body while the sections still have this etag.
     */
    @GET("channelSections?part=snippet,contentDetails")
    Call<ListResponse<YouTubeChannelSection>> checkChannelSectionsChanged(@Header("If-None-Match") String etag,
                                                                         @Query("channelId") String channelId);

    /**
     * Each result wraps its snippet type, here VideoSnippet, in a YouTubeSearchResponse.
     */
    @GET("search?part=snippet&type=video")
    Call<ListResponse<YouTubeSearchResponse<VideoSnippet>>> searchVideos(@Query("q") String query, @QueryMap Map<String, Object> options);

    @GET("search?part=snippet&type=channel")
    Call<ListResponse<YouTubeSearchResponse<ChannelSnippet>>> searchChannels(@Query("q") String query, @QueryMap Map<String, Object> options);

    @GET("search?part=snippet&type=playlist")
    Call<ListResponse<YouTubeSearchResponse<PlaylistSnippet>>> searchPlaylists(@Query("q") String query, @QueryMap Map<String, Object> options);

    /**
     * A video search by channel with order=date fixed, so results are sorted by date.
     */
    @GET("search?part=snippet&type=video&order=date")
    Call<ListResponse<YouTubeSearchResponse<VideoSnippet>>> getChannelVideos(@Query("channelId") String channelId, @QueryMap Map<String, Object> options);

    /**
     * The same video search as searchVideos, filtered by topic id instead of a text query.
     */
    @GET("search?part=snippet&type=video")
    Call<ListResponse<YouTubeSearchResponse<VideoSnippet>>> getTopicVideos(@Query("topicId") String topicId, @QueryMap Map<String, Object> options);

    /**
     * getVideoCategories below decodes into the same VideoCategory type from a different path.
     */
    @GET("guideCategories?part=snippet")
    Call<ListResponse<VideoCategory>> getGuideCategories(@QueryMap Map<String, Object> options);

    @GET("videoCategories?part=snippet")
    Call<ListResponse<VideoCategory>> getVideoCategories(@QueryMap Map<String, Object> options);

    /**
     * Decodes the ratings into a ListResponse of VideoRating.
     */
    @GET("videos/getRating")
    Call<ListResponse<VideoRating>> getVideoRating(@Query("id") String videoId);

    /**
     * The rating goes as a query string with no body, and nothing is decoded from the answer.
     */
    @POST("videos/rate")
    Call<Void> rateVideo(@Query("id") String videoId, @Query("rating") String rating);

    /**
     * The part list in the path names the parts the Gson-serialized Playlist body carries.
     */
    @POST("playlists?part=snippet,status")
    Call<Playlist> insertPlaylist(@Body Playlist playlist);

    /**
     * Deletes by playlist id alone; nothing is decoded from the answer.
     */
    @DELETE("playlists")
    Call<Void> deletePlaylist(@Query("id") String playlistId);

    /**
     * Decodes the created item as returned.
     */
    @POST("playlistItems?part=snippet")
    Call<PlaylistItem> insertPlaylistItem(@Body PlaylistItem playlistItem);

    /**
     * PUT replaces the snippet of the item whose id the body carries.
     */
    @PUT("playlistItems?part=snippet")
    Call<PlaylistItem> updatePlaylistItem(@Body PlaylistItem playlistItem);

    /**
     * Takes the playlist item id, not the video id.
     */
    @DELETE("playlistItems")
    Call<Void> deletePlaylistItem(@Query("id") String playlistItemId);

    /**
     * The body is a Subscription serialized with Gson, and the created one is decoded back.
     */
    @POST("subscriptions?part=snippet")
    Call<Subscription> addSubscription(@Body Subscription subscription);

    /**
     * Takes the subscription id, not the channel id.
     */
    @DELETE("subscriptions")
    Call<Void> removeSubscription(@Query("id") String subscriptionId);
}
