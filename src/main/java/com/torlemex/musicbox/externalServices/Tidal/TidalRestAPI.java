/*
 * Declares Retrofit endpoint methods for the Tidal REST service: Retrofit turns each method into
 * an HTTP request whose path, query, form body and headers come from the annotations, and each
 * returns a Call that sends nothing until it is executed or enqueued. Two credential headers
 * appear: X-Tidal-Token on catalogue reads such as featured, genre, mood, search and artist or
 * album lookups, and X-Tidal-SessionId on user-bound calls such as favorites, own playlists,
 * stream URLs and subscription. A session id comes from login, which the existing comment marks as
 * getting a new one, so session-header calls depend on it; logout ends it. Paged reads take offset
 * and limit, for example offset 50 and limit 50 for the second page of fifty.
 */
package com.torlemex.musicbox.externalServices.Tidal;

import com.torlemex.musicbox.externalServices.Tidal.data.AlbumPage;
import com.torlemex.musicbox.externalServices.Tidal.data.ArtistPage;
import com.torlemex.musicbox.externalServices.Tidal.data.Biography;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoriteAlbumPage;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoriteArtistPage;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoriteIds;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoritePlaylistPage;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoriteTrackPage;
import com.torlemex.musicbox.externalServices.Tidal.data.FeedPage;
import com.torlemex.musicbox.externalServices.Tidal.data.Genre;
import com.torlemex.musicbox.externalServices.Tidal.data.MixedItemPage;
import com.torlemex.musicbox.externalServices.Tidal.data.Playlist;
import com.torlemex.musicbox.externalServices.Tidal.data.PlaylistPage;
import com.torlemex.musicbox.externalServices.Tidal.data.SearchResult;
import com.torlemex.musicbox.externalServices.Tidal.data.SessionInfo;
import com.torlemex.musicbox.externalServices.Tidal.data.SessionInfo2;
import com.torlemex.musicbox.externalServices.Tidal.data.StreamInfo;
import com.torlemex.musicbox.externalServices.Tidal.data.StreamUrl;
import com.torlemex.musicbox.externalServices.Tidal.data.TrackPage;
import com.torlemex.musicbox.externalServices.Tidal.data.TrackPage2;
import com.torlemex.musicbox.externalServices.Tidal.data.UserSubscription;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit builds the implementation from these annotations at runtime; each returned Call can run
 * only once, so a retry needs clone().
 */
public interface TidalRestAPI {

//  get all albums added to user favorites
    @GET("users/{userId}/favorites/albums?order=NAME&orderDirection=ASC")
    Call<MixedItemPage> getFavAlbums(@Header("X-Tidal-SessionId") String accessToken,
                                     @Path("userId") String userId,
                                     @Query("countryCode") String countryCode,
                                     @Query("offset") long offset,
                                     @Query("limit") long limit);

//  get all artist added to user favorites
    @GET("users/{userId}/favorites/artists?order=NAME&orderDirection=ASC")
    Call<FavoriteArtistPage> getFavArtists(@Header("X-Tidal-SessionId") String accessToken,
                                    @Path("userId") String userId,
                                    @Query("countryCode") String countryCode,
                                    @Query("offset") long offset,
                                    @Query("limit") long limit);

//  all tracks added to user favorites
    @GET("users/{userId}/favorites/tracks?order=NAME&orderDirection=ASC")
    Call<FavoriteAlbumPage> getFavTracks(@Header("X-Tidal-SessionId") String accessToken,
                                       @Path("userId") String userId,
                                       @Query("countryCode") String countryCode,
                                       @Query("offset") long offset,
                                       @Query("limit") long limit);

//  get playlists added to user favorites
    @GET("users/{userId}/favorites/playlists?order=NAME&orderDirection=ASC")
    Call<FavoritePlaylistPage> getFavPlaylists(@Header("X-Tidal-SessionId") String accessToken,
                                       @Path("userId") String userId,
                                       @Query("countryCode") String countryCode,
                                       @Query("offset") long offset,
                                       @Query("limit") long limit);

//  get videos added to user favorites
    @GET("users/{userId}/favorites/videos?order=NAME&orderDirection=ASC")
    Call<FavoriteTrackPage> getFavVideos(@Header("X-Tidal-SessionId") String accessToken,
                                        @Path("userId") String userId,
                                        @Query("countryCode") String countryCode,
                                        @Query("offset") long offset,
                                        @Query("limit") long limit);

//  ids of the items added to user favorites
    @GET("users/{userId}/favorites/ids")
    Call<FavoriteIds> getFavIds(@Header("X-Tidal-SessionId") String accessToken,
                                @Path("userId") String userId);

    /**
     * Needs only the session header; no user id or countryCode is sent.
     */
    @GET("sessions")
    Call<SessionInfo> getSessions(@Header("X-Tidal-SessionId") String accessToken);

    /**
     * Reads the user's own playlists rather than the favorites list. The sort order is fixed in
     * the relative URL, and Retrofit appends countryCode, offset and limit after those fixed
     * parameters.
     */
    @GET("users/{userId}/playlists?order=NAME&orderDirection=ASC")
    Call<PlaylistPage> getMyPlaylists(@Header("X-Tidal-SessionId") String accessToken,
                                      @Path("userId") String userId,
                                      @Query("countryCode") String countryCode,
                                      @Query("offset") long offset,
                                      @Query("limit") long limit);

    /**
     * The fixed query pins the usage mode to streaming and the asset presentation to full, so only
     * the audio quality varies. Unlike most track calls, no countryCode is sent.
     */
    @GET("tracks/{trackId}/urlpostpaywall?urlusagemode=STREAM&assetpresentation=FULL")
    Call<StreamInfo> getTrackStreamurl(@Header("X-Tidal-SessionId") String accessToken,
                                       @Path("trackId") String trackId,
                                       @Query("audioquality") String audioquality
    );

    /**
     * The quality parameter here is named videoQuality, while the track stream call uses lowercase
     * audioquality, so the two names are not interchangeable.
     */
    @GET("videos/{videoId}/streamurl")
    Call<StreamUrl> getVideoStreamurl(@Header("X-Tidal-SessionId") String accessToken,
                                      @Path("videoId") String videoId,
                                      @Query("videoQuality") String videoQuality);


    @FormUrlEncoded
    @POST("users/{userId}/favorites/playlists")
    Call<Void> addFavPlaylist(@Header("X-Tidal-SessionId") String accessToken,
                             @Path("userId") String userId,
                             @Query("countryCode") String countryCode,
                             @Field("uuids") String uuids);

    /**
     * Removal carries the id in the path instead of a form field and sends no countryCode; with
     * Call<Void>, only the response status matters.
     */
    @DELETE("users/{userId}/favorites/playlists/{uuid}")
    Call<Void> delFavPlaylist(@Header("X-Tidal-SessionId") String accessToken,
                             @Path("userId") String userId,
                             @Path("uuid") String uuid);

    /**
     * artistIds is a single String, so Retrofit sends it exactly as given, without splitting or
     * joining several ids.
     */
    @FormUrlEncoded
    @POST("users/{userId}/favorites/artists")
    Call<Void> addFavArtist(@Header("X-Tidal-SessionId") String accessToken,
                                @Path("userId") String userId,
                                @Query("countryCode") String countryCode,
                                @Field("artistIds") String artistIds);

    /**
     * Same removal pattern as delFavPlaylist, keyed by artist id in the path.
     */
    @DELETE("users/{userId}/favorites/artists/{artistId}")
    Call<Void> delFavArtist(@Header("X-Tidal-SessionId") String accessToken,
                            @Path("userId") String userId,
                            @Path("artistId") String artistId);


    /**
     * Album favorite add; the id string travels in the albumIds form field.
     */
    @FormUrlEncoded
    @POST("users/{userId}/favorites/albums")
    Call<Void> addFavAlbum(@Header("X-Tidal-SessionId") String accessToken,
                            @Path("userId") String userId,
                            @Query("countryCode") String countryCode,
                            @Field("albumIds") String albumIds);

    /**
     * Removes one album from favorites by the id in the path.
     */
    @DELETE("users/{userId}/favorites/albums/{albumId}")
    Call<Void> delFavAlbum(@Header("X-Tidal-SessionId") String accessToken,
                            @Path("userId") String userId,
                            @Path("albumId") String albumId);

    /**
     * Track favorite add; the body field is trackIds, and countryCode stays in the query.
     */
    @FormUrlEncoded
    @POST("users/{userId}/favorites/tracks")
    Call<Void> addFavTrack(@Header("X-Tidal-SessionId") String accessToken,
                           @Path("userId") String userId,
                           @Query("countryCode") String countryCode,
                           @Field("trackIds") String trackIds);

    /**
     * Removes one track from favorites; no countryCode is sent.
     */
    @DELETE("users/{userId}/favorites/tracks/{trackId}")
    Call<Void> delFavTrack(@Header("X-Tidal-SessionId") String accessToken,
                            @Path("userId") String userId,
                            @Path("trackId") String trackId);

    /**
     * Video favorite add; the body field is videoIds.
     */
    @FormUrlEncoded
    @POST("users/{userId}/favorites/videos")
    Call<Void> addFavVideo(@Header("X-Tidal-SessionId") String accessToken,
                            @Path("userId") String userId,
                            @Query("countryCode") String countryCode,
                            @Field("videoIds") String videoIds);

    /**
     * Removes one video from favorites by the id in the path.
     */
    @DELETE("users/{userId}/favorites/videos/{videoId}")
    Call<Void> delFavVideo(@Header("X-Tidal-SessionId") String accessToken,
                           @Path("userId") String userId,
                           @Path("videoId") String videoId);


    /**
     * Inserts items into a playlist: itemIds and the target position toIndex go in the form body,
     * and the etag argument is passed in If-None-Match as given. Retrofit leaves a header out when
     * its argument is null.
     */
    @FormUrlEncoded
    @POST("playlists/{uuid}/items")
    Call<Void> addPlaylistItems(@Header("X-Tidal-SessionId") String accessToken,
                                @Header("If-None-Match") String etag,
                                @Path("uuid") String uuid,
                                @Field("itemIds") String itemIds,
                                @Field("toIndex") String toIndex);

    /**
     * The items path segment names the entries to remove; Retrofit URL-encodes path values by
     * default because encoded is not set here.
     */
    @DELETE("playlists/{uuid}/items/{items}")
    Call<Void> delPlaylistItems(@Header("X-Tidal-SessionId") String accessToken,
                                @Header("If-None-Match") String etag,
                                @Path("uuid") String uuid,
                                @Path("items") String items);

    /**
     * Moves entries by POSTing to the same items path used for deletion, with the target position
     * toIndex in the form body; like the other playlist edits, it sends the etag header.
     */
    @FormUrlEncoded
    @POST("playlists/{uuid}/items/{items}")
    Call<Void> movePlaylistItems(@Header("X-Tidal-SessionId") String accessToken,
                                @Header("If-None-Match") String etag,
                                @Path("uuid") String uuid,
                                @Path("items") String items,
                                @Field("toIndex") String toIndex);

    //  get a playlist by its uuid
    @GET("playlists/{uuid}")
    Call<Playlist> getPlaylist(@Header("X-Tidal-SessionId") String accessToken,
                               @Path("uuid") String uuid,
                               @Query("countryCode") String countryCode);


    /**
     * Unlike getPlaylist, this paged item read sends the credential in X-Tidal-Token rather than
     * X-Tidal-SessionId.
     */
    @GET("playlists/{uuid}/items")
    Call<FeedPage> getPlaylistItems(@Header("X-Tidal-Token") String accessToken,
                                    @Path("uuid") String uuid,
                                    @Query("countryCode") String countryCode,
                                    @Query("offset") long offset,
                                    @Query("limit") long limit);

    /**
     * Creates a playlist under the user and returns the resulting Playlist; Retrofit leaves a null
     * title or description out of the form body.
     */
    @FormUrlEncoded
    @POST("users/{userId}/playlists")
    Call<Playlist> addPlaylist(@Header("X-Tidal-SessionId") String accessToken,
                               @Path("userId") String userId,
                               @Field("title") String title,
                               @Field("description") String description);

    /**
     * Same form shape as addPlaylist, but addressed by playlist uuid instead of user id, and it
     * returns the updated Playlist.
     */
    @FormUrlEncoded
    @POST("playlists/{uuid}")
    Call<Playlist> updatePlaylist(@Header("X-Tidal-SessionId") String accessToken,
                               @Path("uuid") String uuid,
                               @Field("title") String title,
                               @Field("description") String description);

    /**
     * Deletes the playlist itself, whereas delFavPlaylist only removes it from the user's
     * favorites.
     */
    @DELETE("playlists/{uuid}")
    Call<Void> delPlaylist(@Header("X-Tidal-SessionId") String accessToken,
                           @Path("uuid") String uuid);


    /**
     * The response is a plain JSON array parsed into a List of Genre rather than a page, so there
     * is no offset or limit.
     */
    @GET("featured")
    Call<List<Genre>> getFeatured(@Header("X-Tidal-Token") String accessToken,
                                       @Query("countryCode") String countryCode);

    /**
     * featuredType fills the {path} segment; the four featured calls share this form and differ
     * only in the item kind after it.
     */
    @GET("featured/{path}/albums")
    Call<AlbumPage> getFeaturedAlbums(@Header("X-Tidal-Token") String accessToken,
                                      @Path("path") String featuredType,
                                      @Query("countryCode") String countryCode,
                                      @Query("offset") long offset,
                                      @Query("limit") long limit);

    /**
     * Featured playlists for the given featured path, returned as a PlaylistPage.
     */
    @GET("featured/{path}/playlists")
    Call<PlaylistPage> getFeaturedPlaylists(@Header("X-Tidal-Token") String accessToken,
                                      @Path("path") String featuredType,
                                      @Query("countryCode") String countryCode,
                                      @Query("offset") long offset,
                                      @Query("limit") long limit);

    /**
     * Featured tracks for the given featured path, returned as a TrackPage.
     */
    @GET("featured/{path}/tracks")
    Call<TrackPage> getFeaturedTracks(@Header("X-Tidal-Token") String accessToken,
                                      @Path("path") String featuredType,
                                      @Query("countryCode") String countryCode,
                                      @Query("offset") long offset,
                                      @Query("limit") long limit);

    /**
     * Featured videos are parsed into TrackPage2, not TrackPage.
     */
    @GET("featured/{path}/videos")
    Call<TrackPage2> getFeaturedVideos(@Header("X-Tidal-Token") String accessToken,
                                       @Path("path") String featuredType,
                                       @Query("countryCode") String countryCode,
                                       @Query("offset") long offset,
                                       @Query("limit") long limit);

    /**
     * No path parameter: this rising list is fixed to new albums.
     */
    @GET("rising/new/albums")
    Call<AlbumPage> getRisingNewAlbums(@Header("X-Tidal-Token") String accessToken,
                                       @Query("countryCode") String countryCode,
                                       @Query("offset") long offset,
                                       @Query("limit") long limit);

    /**
     * Rising new tracks, paged, with the same parameters as getRisingNewAlbums.
     */
    @GET("rising/new/tracks")
    Call<TrackPage> getRisingNewTracks(@Header("X-Tidal-Token") String accessToken,
                                       @Query("countryCode") String countryCode,
                                       @Query("offset") long offset,
                                       @Query("limit") long limit);

    /**
     * genre fills one path segment; the genre and mood families mirror each other, each offering
     * tracks, albums, playlists and videos.
     */
    @GET("genres/{genre}/tracks")
    Call<TrackPage> getTracksByGenre(@Header("X-Tidal-Token") String accessToken,
                                     @Path("genre") String genre,
                                     @Query("countryCode") String countryCode,
                                     @Query("offset") long offset,
                                     @Query("limit") long limit);

    /**
     * Albums for a genre, paged, returned as an AlbumPage.
     */
    @GET("genres/{genre}/albums")
    Call<AlbumPage> getAlbumsByGenre(@Header("X-Tidal-Token") String accessToken,
                                     @Path("genre") String genre,
                                     @Query("countryCode") String countryCode,
                                     @Query("offset") long offset,
                                     @Query("limit") long limit);

    /**
     * Playlists for a genre, paged, returned as a PlaylistPage.
     */
    @GET("genres/{genre}/playlists")
    Call<PlaylistPage> getPlaylistsByGenre(@Header("X-Tidal-Token") String accessToken,
                                     @Path("genre") String genre,
                                     @Query("countryCode") String countryCode,
                                     @Query("offset") long offset,
                                     @Query("limit") long limit);

    /**
     * Genre videos are parsed into TrackPage2, like the other video lists.
     */
    @GET("genres/{genre}/videos")
    Call<TrackPage2> getVideosByGenre(@Header("X-Tidal-Token") String accessToken,
                                     @Path("genre") String genre,
                                     @Query("countryCode") String countryCode,
                                     @Query("offset") long offset,
                                     @Query("limit") long limit);

    /**
     * Mood counterpart of getTracksByGenre; mood fills the {mood} segment.
     */
    @GET("moods/{mood}/tracks")
    Call<TrackPage> getTracksByMood(@Header("X-Tidal-Token") String accessToken,
                                     @Path("mood") String mood,
                                     @Query("countryCode") String countryCode,
                                     @Query("offset") long offset,
                                     @Query("limit") long limit);

    /**
     * Albums for a mood, paged, returned as an AlbumPage.
     */
    @GET("moods/{mood}/albums")
    Call<AlbumPage> getAlbumsByMood(@Header("X-Tidal-Token") String accessToken,
                                     @Path("mood") String mood,
                                     @Query("countryCode") String countryCode,
                                     @Query("offset") long offset,
                                     @Query("limit") long limit);

    /**
     * Playlists for a mood, paged, returned as a PlaylistPage.
     */
    @GET("moods/{mood}/playlists")
    Call<PlaylistPage> getPlaylistsByMood(@Header("X-Tidal-Token") String accessToken,
                                    @Path("mood") String mood,
                                    @Query("countryCode") String countryCode,
                                    @Query("offset") long offset,
                                    @Query("limit") long limit);

    /**
     * Mood videos, parsed into TrackPage2.
     */
    @GET("moods/{mood}/videos")
    Call<TrackPage2> getVideosByMood(@Header("X-Tidal-Token") String accessToken,
                                    @Path("mood") String mood,
                                    @Query("countryCode") String countryCode,
                                    @Query("offset") long offset,
                                    @Query("limit") long limit);

////  genre list
    @GET("genres")
    Call<List<Genre>> getGenres(@Header("X-Tidal-Token") String accessToken,
                                       @Query("countryCode") String countryCode);

////  mood list
    @GET("moods")
    Call<List<Genre>> getMoods(@Header("X-Tidal-Token") String accessToken,
                                    @Query("countryCode") String countryCode);

    /**
     * Unlike most catalogue reads, recommendations send the session header; the seed track id
     * fills the path.
     */
    @GET("tracks/{trackId}/recommendations")
    Call<TrackPage> getRecommendedTracks(@Header("X-Tidal-SessionId") String accessToken,
                                         @Path("trackId") String trackId,
                                         @Query("countryCode") String countryCode,
                                         @Query("offset") long offset,
                                         @Query("limit") long limit);

    /**
     * Video counterpart of getRecommendedTracks, using the session header and returning
     * TrackPage2.
     */
    @GET("videos/{videoId}/recommendations")
    Call<TrackPage2> getRecommendedVideos(@Header("X-Tidal-SessionId") String accessToken,
                                         @Path("videoId") String videoId,
                                         @Query("countryCode") String countryCode,
                                         @Query("offset") long offset,
                                         @Query("limit") long limit);

    /**
     * The Java parameter is named trackId but fills {artistId}; Retrofit binds by the annotation
     * value, so an artist id belongs here.
     */
    @GET("artists/{artistId}/bio")
    Call<Biography> getArtistBio(@Header("X-Tidal-Token") String accessToken,
                                @Path("artistId") String trackId,
                                @Query("countryCode") String countryCode);

    /**
     * Subscription lookup for the user, sent with the session header and without countryCode.
     */
    @GET("users/{userId}/subscription")
    Call<UserSubscription> getSubscription(@Header("X-Tidal-SessionId") String accessToken,
                                           @Path("userId") String userId);

    /**
     * Albums by an artist, paged, sent with the token header.
     */
    @GET("artists/{artistId}/albums")
    Call<AlbumPage> getArtistAlbums(@Header("X-Tidal-Token") String accessToken,
                                     @Path("artistId") String artistId,
                                     @Query("countryCode") String countryCode,
                                     @Query("offset") long offset,
                                     @Query("limit") long limit);

    /**
     * The parameter named trackId fills {albumId}, so an album id is what belongs here.
     */
    @GET("albums/{albumId}/tracks")
    Call<TrackPage> getAlbumTracks(@Header("X-Tidal-Token") String accessToken,
                                    @Path("albumId") String trackId,
                                    @Query("countryCode") String countryCode,
                                    @Query("offset") long offset,
                                    @Query("limit") long limit);

    /**
     * Album reviews are parsed into the same Biography type as artist bios, and trackId again
     * fills {albumId}.
     */
    @GET("albums/{albumId}/review")
    Call<Biography> getAlbumReview(@Header("X-Tidal-Token") String accessToken,
                                   @Path("albumId") String trackId,
                                   @Query("countryCode") String countryCode);

    /**
     * An artist's top tracks, paged; the parameter named trackId fills {artistId}.
     */
    @GET("artists/{artistId}/toptracks")
    Call<TrackPage> getArtistTracks(@Header("X-Tidal-Token") String accessToken,
                                    @Path("artistId") String trackId,
                                    @Query("countryCode") String countryCode,
                                    @Query("offset") long offset,
                                    @Query("limit") long limit);


    /**
     * Related artists are returned as an ArtistPage and paged like the other lists.
     */
    @GET("artists/{artistId}/related")
    Call<ArtistPage> getRelatedArtists(@Header("X-Tidal-Token") String accessToken,
                                    @Path("artistId") String artistId,
                                    @Query("countryCode") String countryCode,
                                    @Query("offset") long offset,
                                    @Query("limit") long limit);


    /**
     * Albums similar to the one in the path, returned as an AlbumPage.
     */
    @GET("albums/{albumId}/similar")
    Call<AlbumPage> getSimilarAlbums(@Header("X-Tidal-Token") String accessToken,
                                      @Path("albumId") String albumId,
                                      @Query("countryCode") String countryCode,
                                      @Query("offset") long offset,
                                      @Query("limit") long limit);

    /**
     * Retrofit URL-encodes query and types, so free text from the user needs no escaping by the
     * caller; types is sent as one string, as given.
     */
    @GET("search")
    Call<SearchResult> search(@Header("X-Tidal-Token") String accessToken,
                              @Query("query") String query,
                              @Query("types") String types,
                              @Query("countryCode") String countryCode,
                              @Query("offset") long offset,
                              @Query("limit") long limit);

    //  get a new user sessionId
    @FormUrlEncoded
    @POST("login/username")
    Call<SessionInfo2> login(@Header("X-Tidal-Token") String accessToken,
                             @Field("username") String username,
                             @Field("password") String password);

    @POST("users/{username}/recoverpassword")
    Call<Void> recoverpassword(@Header("X-Tidal-Token") String accessToken,
                               @Path("username") String username);

    /**
     * Ends the session named in the header; unlike the other mutations, it asks for a String body
     * rather than Void.
     */
    @POST("logout")
    Call<String> logout(@Header("X-Tidal-SessionId") String accessToken);

}
