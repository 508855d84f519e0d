/*
 * Declares the Last.fm calls as a Retrofit interface. Each method issues a GET whose method and
 * format=json parameters come from its annotation, and its arguments are added as query
 * parameters. The method returns an unstarted Call that the caller must enqueue or execute.
 */
package com.torlemex.musicbox.externalServices.LastFm;

import app.lastfm.ArtistResponse;
import app.lastfm.SimilarArtistsResponse;
import app.lastfm.TopAlbums;
import app.lastfm.TrackResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LastFmRestAPI {

    @GET("?method=artist.getinfo&format=json")
    Call<ArtistResponse> getArtistInfo(@Query("artist") String artist);

    @GET("?method=artist.getsimilar&format=json")
    Call<SimilarArtistsResponse> getSimilarArtists(@Query("artist") String artistId , @Query("limit") long limit);

    @GET("?method=artist.gettopalbums&format=json")
    Call<TopAlbums> getArtistTopAlbums(@Query("artist") String artistId , @Query("limit") long limit);

    @GET("?method=track.getinfo&format=json")
    Call<TrackResponse> getTrackInfo(@Query("artist") String artistId, @Query("track") String track);

}
