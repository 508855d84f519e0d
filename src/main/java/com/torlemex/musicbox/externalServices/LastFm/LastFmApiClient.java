package com.torlemex.musicbox.externalServices.LastFm;

import com.torlemex.musicbox.MusicBoxApplication;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit interface of the Last.fm web service. The system property
 * musicbox.lastfm.url points it at another server.
 */
public class LastFmApiClient {

    public static final String BASE_URL = "https://ws.audioscrobbler.com/2.0/";

    private LastFmRestAPI api;

    public LastFmRestAPI getApi() {
        if (api == null) {
            api = new Retrofit.Builder()
                    .callbackExecutor(MusicBoxApplication::runOnMainThread)
                    .baseUrl(System.getProperty("musicbox.lastfm.url", BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(LastFmRestAPI.class);
        }
        return api;
    }
}
