/*
 * Declares the Qobuz endpoints as a Retrofit interface, resolved against the base URL from
 * QobuzApiClient, whose interceptor adds the app id header. Arguments become query parameters, and
 * fixed parameters written into a path, such as extra=albums or source=favorites, are sent with
 * them. Calls made for a user take the token as an X-User-Auth-Token header on each call; Retrofit
 * leaves out a header or query parameter whose value is null. Paged calls send index as offset and
 * number as limit. Each method returns an unstarted Call, and Call<Void> ones discard the response
 * body.
 */
package com.torlemex.musicbox.externalServices.Qobuz;

import com.torlemex.musicbox.externalServices.Qobuz.data.Album;
import com.torlemex.musicbox.externalServices.Qobuz.data.AlbumPage;
import com.torlemex.musicbox.externalServices.Qobuz.data.AlbumSearchResult;
import com.torlemex.musicbox.externalServices.Qobuz.data.ArtistDetail;
import com.torlemex.musicbox.externalServices.Qobuz.data.ArtistsResponse;
import com.torlemex.musicbox.externalServices.Qobuz.data.FavoriteContent;
import com.torlemex.musicbox.externalServices.Qobuz.data.GenreHierarchy;
import com.torlemex.musicbox.externalServices.Qobuz.data.LoginResult;
import com.torlemex.musicbox.externalServices.Qobuz.data.Playlist;
import com.torlemex.musicbox.externalServices.Qobuz.data.PlaylistsResponse;
import com.torlemex.musicbox.externalServices.Qobuz.data.SearchResult;
import com.torlemex.musicbox.externalServices.Qobuz.data.TrackFileUrl;
import com.torlemex.musicbox.externalServices.Qobuz.data.TrackPage;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface QobuzRestAPI {

    /**
     * Username and password travel as query parameters of a GET request.
     */
    @GET ("user/login")
    Call<LoginResult> login(
            @Query("username") String username,
            @Query("password") String password,
            @Query("device_manufacturer_id") String device_manufacturer_id);



    @GET("genre/list")
    Call<GenreHierarchy> getGenres();



    /**
     * Example: an index of 20 and a number of 10 add offset=20&limit=10 to the query string.
     */
    @GET ("artist/search")
    Call<ArtistsResponse> searchArtists(@Query("query") String title, @Query("offset") long index , @Query("limit") long number);


    @GET ("artist/get")
    Call<ArtistDetail> getArtist(@Query("artist_id") String artistId);


    /**
     * The fixed extra=albums is merged with the artist_id, offset and limit parameters; getArtist
     * returns the same ArtistDetail type without them.
     */
    @GET ("artist/get?extra=albums")
    Call<ArtistDetail> getArtistWithAlbums(@Query("artist_id") String artistId, @Query("offset") long index,  @Query("limit") long number);


    @GET ("artist/getSimilarArtists")
    Call<ArtistsResponse> getSimilarArtists(@Query("artist_id") String artistId, @Query("offset") long index, @Query("limit") long number);



    @GET ("album/search")
    Call<AlbumSearchResult> searchAlbums(@Query("query") String title, @Query("offset") long index, @Query("limit") long number);

    @GET ("album/get")
    Call<Album> getAlbumWithTracks(@Header("X-User-Auth-Token") String userAuthToken, @Query("album_id") String albumId);

    /**
     * Each map entry becomes a query parameter named by its key; Retrofit rejects a map with a
     * null key or value with an exception.
     */
    @GET ("album/getFeatured")
    Call<AlbumSearchResult> getFeaturedAlbums(@QueryMap Map<String, Object> queryMap);



    /**
     * Collection favorites take a free-text query in addition to paging, unlike the
     * favorite/getUserFavorites calls below.
     */
    @GET ("collection/getAlbums?source=favorites")
    Call<AlbumPage> getCollectionFavAlbums(@Header("X-User-Auth-Token") String userAuthToken, @Query("query") String query, @Query("offset") long index, @Query("limit") long number);


    @GET ("collection/getTracks?source=favorites")
    Call<TrackPage> getCollectionFavTracks(@Header("X-User-Auth-Token") String userAuthToken, @Query("query") String query, @Query("offset") long index, @Query("limit") long number);



    /**
     * One endpoint serves all three types; the fixed type parameter selects which, and the
     * response class differs with it.
     */
    @GET ("favorite/getUserFavorites?type=albums")
    Call<AlbumSearchResult> getFavAlbums(@Header("X-User-Auth-Token") String userAuthToken, @Query("offset") long index, @Query("limit") long number);

    @GET ("favorite/getUserFavorites?type=artists")
    Call<ArtistsResponse> getFavArtists(@Header("X-User-Auth-Token") String userAuthToken, @Query("offset") long index, @Query("limit") long number);

    @GET ("favorite/getUserFavorites?type=tracks")
    Call<SearchResult> getFavTracks(@Header("X-User-Auth-Token") String userAuthToken, @Query("offset") long index, @Query("limit") long number);




    /**
     * The three create calls share one path, and so do the three delete calls; only the name of
     * the ids parameter (album_ids, artist_ids or track_ids) tells the service what fid refers to.
     */
    @GET ("favorite/create")
    Call<Void> addFavAlbum(@Header("X-User-Auth-Token") String userAuthToken, @Query("album_ids") String fid);

    @GET ("favorite/create")
    Call<Void> addFavArtist(@Header("X-User-Auth-Token") String userAuthToken, @Query("artist_ids") String fid);

    @GET ("favorite/create")
    Call<Void> addFavTrack(@Header("X-User-Auth-Token") String userAuthToken, @Query("track_ids") String fid);


    @GET ("favorite/delete")
    Call<Void> delFavAlbum(@Header("X-User-Auth-Token") String userAuthToken, @Query("album_ids") String fid);

    @GET ("favorite/delete")
    Call<Void> delFavArtist(@Header("X-User-Auth-Token") String userAuthToken, @Query("artist_ids") String fid);

    @GET ("favorite/delete")
    Call<Void> delFavTrack(@Header("X-User-Auth-Token") String userAuthToken, @Query("track_ids") String fid);


    @GET ("track/search")
    Call<SearchResult> searchTracks(@Query("query") String title, @Query("offset") long index, @Query("limit") long number);

    /**
     * request_ts and request_sig are sent exactly as given; computing the signature is up to the
     * caller.
     */
    @GET ("track/getFileUrl")
    Call<TrackFileUrl> getFileUrl(@Header("X-User-Auth-Token") String userAuthToken, @Query("request_ts") String requestTimestamp, @Query("request_sig") String requestSignature, @Query("track_id") String trackId, @Query("format_id") String formatId );


    /**
     * Both streaming reports are POSTs that carry the events string as a query parameter and send
     * no body.
     */
    @POST("track/reportStreamingStart")
    Call<Void> reportStreamingStart( @Query("events") String events);


    @POST("track/reportStreamingEnd")
    Call<Void> reportStreamingEnd( @Query("events") String events);




    @GET ("playlist/search")
    Call<PlaylistsResponse> searchPlaylists(@Query("query") String title, @Query("offset") long index, @Query("limit") long number);

    @GET ("playlist/get")
    Call<Playlist> getPlaylist(@Header("X-User-Auth-Token") String userAuthToken, @Query("playlist_id") String playlistId);

    /**
     * Same request as getPlaylist plus the fixed extra=tracks parameter.
     */
    @GET ("playlist/get?extra=tracks")
    Call<Playlist> getPlaylistWithTracks(@Header("X-User-Auth-Token") String userAuthToken, @Query("playlist_id") String playlistId);

    @GET ("playlist/getFeatured")
    Call<PlaylistsResponse> getFeaturedPlaylists(@QueryMap Map<String, Object> queryMap);

    @GET ("playlist/getUserPlaylists")
    Call<PlaylistsResponse> getMyPlaylists(@Header("X-User-Auth-Token") String userAuthToken, @Query("offset") long index, @Query("limit") long number);

    @GET ("playlist/subscribe")
    Call<Void> subscribePlaylist(@Header("X-User-Auth-Token") String userAuthToken, @Query("playlist_id") String playlistId);

    @GET ("playlist/unsubscribe")
    Call<Void> unsubscribePlaylist(@Header("X-User-Auth-Token") String userAuthToken, @Query("playlist_id") String playlistId);


    /**
     * Create and update are GET requests with name and description as query parameters; both
     * return the resulting Playlist.
     */
    @GET ("playlist/create")
    Call<Playlist> addPlaylist(@Header("X-User-Auth-Token") String userAuthToken, @Query("name") String name, @Query("description") String description);

    @GET ("playlist/delete")
    Call<Void> delPlaylist(@Header("X-User-Auth-Token") String userAuthToken, @Query("playlist_id") String playlistId);

    @GET ("playlist/update")
    Call<Playlist> updatePlaylist(@Header("X-User-Auth-Token") String userAuthToken, @Query("playlist_id") String playlistId, @Query("name") String name, @Query("description") String description);


    @GET ("playlist/addTracks")
    Call<Void> addPlaylistTracks(@Header("X-User-Auth-Token") String userAuthToken, @Query("playlist_id") String playlistId, @Query("track_ids") String trackIds);

    /**
     * The argument named offset is sent as insert_before, and trackIds as playlist_track_ids, the
     * same parameter delPlaylistTracks uses, not the track_ids of addPlaylistTracks.
     */
    @GET ("playlist/updateTracksPosition")
    Call<Void> movePlaylistTracks(@Header("X-User-Auth-Token") String userAuthToken, @Query("playlist_id") String playlistId, @Query("playlist_track_ids") String trackIds, @Query("insert_before") String offset);

    @GET ("playlist/deleteTracks")
    Call<Void> delPlaylistTracks(@Header("X-User-Auth-Token") String userAuthToken, @Query("playlist_id") String playlistId, @Query("playlist_track_ids") String trackIds);

    @GET ("purchase/getUserPurchasesIds")
    Call<FavoriteContent> getPurchasedIds(@Header("X-User-Auth-Token") String userAuthToken);

    /**
     * getPurchasedTracks calls the same endpoint with flat=1 and parses the answer as SearchResult
     * instead of AlbumSearchResult.
     */
    @GET ("purchase/getUserPurchases")
    Call<AlbumSearchResult> getPurchasedAlbums(@Header("X-User-Auth-Token") String userAuthToken);

    @GET ("purchase/getUserPurchases?flat=1")
    Call<SearchResult> getPurchasedTracks(@Header("X-User-Auth-Token") String userAuthToken);
}
