/*
 * Each method returns an unstarted Retrofit Call, and nothing is sent until the caller executes or
 * enqueues it. Entries in an options map become query parameters key by key. A path with a fixed
 * query such as "?type=artist" keeps it alongside the @Query arguments. Methods that take ids bind
 * them to a single ids parameter, so several ids must already be joined into one string.
 */
package com.torlemex.musicbox.externalServices.Spotify;

import com.torlemex.musicbox.externalServices.Spotify.data.Album;
import com.torlemex.musicbox.externalServices.Spotify.data.AlbumsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.ArtistsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.CategoriesResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.CreatedPlaylist;
import com.torlemex.musicbox.externalServices.Spotify.data.DevicesResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.FeaturedPlaylistsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.FollowedArtistsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.Paging;
import com.torlemex.musicbox.externalServices.Spotify.data.PlaylistItem;
import com.torlemex.musicbox.externalServices.Spotify.data.PlaylistSnapshot;
import com.torlemex.musicbox.externalServices.Spotify.data.PlaylistTrackItem;
import com.torlemex.musicbox.externalServices.Spotify.data.PlaylistsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.PrivateUser;
import com.torlemex.musicbox.externalServices.Spotify.data.SavedAlbumItem;
import com.torlemex.musicbox.externalServices.Spotify.data.SavedTrackItem;
import com.torlemex.musicbox.externalServices.Spotify.data.SearchAlbumsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.SearchArtistsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.SearchTracksResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.TopTracksResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.TrackList;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The calls of the Spotify Web API that SpotifyClient makes. Paths are relative to the base URL
 * that SpotifyApi gives Retrofit.
 */
public interface SpotifyService {

    /**
     * Returns whichever user the interceptor's token belongs to.
     */
    @GET("me")
    Call<PrivateUser> getMe();

    /**
     * Retrofit rejects a null options map or a null value inside it, so pass an empty map when
     * there are no options.
     */
    @GET("browse/new-releases")
    Call<AlbumsResponse> getNewReleases(@QueryMap Map<String, Object> options);

    @GET("browse/featured-playlists")
    Call<FeaturedPlaylistsResponse> getFeaturedPlaylists(@QueryMap Map<String, Object> options);

    /**
     * Retrofit URL-encodes the category id before placing it in the path.
     */
    @GET("browse/categories/{category_id}/playlists")
    Call<PlaylistsResponse> getPlaylistsForCategory(@Path("category_id") String categoryId, @QueryMap Map<String, Object> options);

    @GET("browse/categories")
    Call<CategoriesResponse> getCategories(@QueryMap Map<String, Object> options);

    @GET("albums/{id}")
    Call<Album> getAlbum(@Path("id") String albumId, @QueryMap Map<String, Object> options);

    /**
     * Takes no options map; the artist id is the only input.
     */
    @GET("artists/{id}/related-artists")
    Call<ArtistsResponse> getRelatedArtists(@Path("id") String artistId);

    @GET("artists/{id}/top-tracks")
    Call<TopTracksResponse> getArtistTopTrack(@Path("id") String artistId, @Query("country") String country);

    /**
     * Gson takes the item type from the Paging<Album> return type, so the page items decode as
     * Album.
     */
    @GET("artists/{id}/albums")
    Call<Paging<Album>> getArtistAlbums(@Path("id") String artistId, @QueryMap Map<String, Object> options);

    /**
     * The fixed type=artist query is sent together with whatever the options map adds.
     */
    @GET("me/following?type=artist")
    Call<FollowedArtistsResponse> getFollowedArtists(@QueryMap Map<String, Object> options);

    /**
     * The JSON array of booleans decodes into Boolean[], read by position against the ids sent.
     */
    @GET("me/following/contains?type=artist")
    Call<Boolean[]> isFollowingArtists(@Query("ids") String ids);

    /**
     * Call<Void> decodes no body, so success shows only in the response code.
     */
    @PUT("me/following?type=artist")
    Call<Void> followArtists(@Query("ids") String ids);

    @DELETE("me/following?type=artist")
    Call<Void> unfollowArtists(@Query("ids") String ids);

    /**
     * Same shape as the artist calls, but type=user targets users.
     */
    @PUT("me/following?type=user")
    Call<Void> followUsers(@Query("ids") String ids);

    @DELETE("me/following?type=user")
    Call<Void> unfollowUsers(@Query("ids") String ids);

    /**
     * Pages through the token owner's playlists; getPlaylists below does the same for a given user
     * id.
     */
    @GET("me/playlists")
    Call<Paging<PlaylistItem>> getMyPlaylists(@QueryMap Map<String, Object> options);

    @GET("users/{user_id}/playlists")
    Call<Paging<PlaylistItem>> getPlaylists(@Path("user_id") String userId, @QueryMap Map<String, Object> options);

    /**
     * Gson serializes the map as the JSON request body.
     */
    @POST("users/{user_id}/playlists")
    Call<CreatedPlaylist> createPlaylist(@Path("user_id") String userId, @Body Map<String, Object> body);

    /**
     * Sends a JSON body and decodes no response body.
     */
    @PUT("users/{user_id}/playlists/{playlist_id}")
    Call<Void> changePlaylistDetails(@Path("user_id") String userId, @Path("playlist_id") String playlistId, @Body Map<String, Object> body);

    @GET("users/{user_id}/playlists/{playlist_id}/tracks")
    Call<Paging<PlaylistTrackItem>> getPlaylistTracks(@Path("user_id") String userId, @Path("playlist_id") String playlistId, @QueryMap Map<String, Object> options);

    /**
     * Carries both query options and a JSON body, and decodes the returned snapshot id.
     */
    @POST("users/{user_id}/playlists/{playlist_id}/tracks")
    Call<PlaylistSnapshot> addTracksToPlaylist(@Path("user_id") String userId, @Path("playlist_id") String playlistId, @QueryMap Map<String, Object> options, @Body Map<String, Object> body);

    /**
     * The move to make is described entirely by the JSON body.
     */
    @PUT("users/{user_id}/playlists/{playlist_id}/tracks")
    Call<PlaylistSnapshot> reorderPlaylistTracks(@Path("user_id") String userId, @Path("playlist_id") String playlistId, @Body Map<String, Object> body);

    @HTTP(method = "DELETE", path = "users/{user_id}/playlists/{playlist_id}/tracks", hasBody = true)
    Call<PlaylistSnapshot> removeTracksFromPlaylist(@Path("user_id") String userId, @Path("playlist_id") String playlistId, @Body TrackList tracks);

    /**
     * The ids are the users checked against the playlist's followers, decoded by position into
     * Boolean[].
     */
    @GET("users/{user_id}/playlists/{playlist_id}/followers/contains")
    Call<Boolean[]> areFollowingPlaylist(@Path("user_id") String userId, @Path("playlist_id") String playlistId, @Query("ids") String ids);

    /**
     * Takes no body and no query; both ids go in the path.
     */
    @PUT("users/{user_id}/playlists/{playlist_id}/followers")
    Call<Void> followPlaylist(@Path("user_id") String userId, @Path("playlist_id") String playlistId);

    @DELETE("users/{user_id}/playlists/{playlist_id}/followers")
    Call<Void> unfollowPlaylist(@Path("user_id") String userId, @Path("playlist_id") String playlistId);

    /**
     * Takes no options; lists the devices the response reports for the token's user.
     */
    @GET("me/player/devices")
    Call<DevicesResponse> getDevices();

    /**
     * Each saved item pairs an album with the time it was added.
     */
    @GET("me/albums")
    Call<Paging<SavedAlbumItem>> getMySavedAlbums(@QueryMap Map<String, Object> options);

    /**
     * One Boolean per id sent, read in order.
     */
    @GET("me/albums/contains")
    Call<Boolean[]> containsMySavedAlbums(@Query("ids") String ids);

    @PUT("me/albums")
    Call<Void> addToMySavedAlbums(@Query("ids") String ids);

    @DELETE("me/albums")
    Call<Void> removeFromMySavedAlbums(@Query("ids") String ids);

    /**
     * Each saved item pairs a track with the time it was added.
     */
    @GET("me/tracks")
    Call<Paging<SavedTrackItem>> getMySavedTracks(@QueryMap Map<String, Object> options);

    /**
     * One Boolean per id sent, read in order.
     */
    @GET("me/tracks/contains")
    Call<Boolean[]> containsMySavedTracks(@Query("ids") String ids);

    @PUT("me/tracks")
    Call<Void> addToMySavedTracks(@Query("ids") String ids);

    @DELETE("me/tracks")
    Call<Void> removeFromMySavedTracks(@Query("ids") String ids);

    /**
     * The fixed type query selects albums; q and the options map are added to it.
     */
    @GET("search?type=album")
    Call<SearchAlbumsResponse> searchAlbums(@Query("q") String q, @QueryMap Map<String, Object> options);

    @GET("search?type=artist")
    Call<SearchArtistsResponse> searchArtists(@Query("q") String q, @QueryMap Map<String, Object> options);

    /**
     * Decodes into the same PlaylistsResponse type that getPlaylistsForCategory uses.
     */
    @GET("search?type=playlist")
    Call<PlaylistsResponse> searchPlaylists(@Query("q") String q, @QueryMap Map<String, Object> options);

    /**
     * Decodes matching tracks into a Paging<Track> inside SearchTracksResponse.
     */
    @GET("search?type=track")
    Call<SearchTracksResponse> searchTracks(@Query("q") String q, @QueryMap Map<String, Object> options);
}
