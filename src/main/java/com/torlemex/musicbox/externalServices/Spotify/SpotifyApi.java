/*
 * An OkHttp interceptor reads the token when each request goes out, so a token the auth manager
 * replaces after construction is used by later calls. Retrofit decodes JSON bodies with Gson and
 * hands callbacks to MusicBoxApplication::runOnMainThread as its executor.
 */
package com.torlemex.musicbox.externalServices.Spotify;

import com.torlemex.musicbox.MusicBoxApplication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the SpotifyService, sending the auth manager's current token with every call. The system
 * property musicbox.spotify.url points it at another server.
 */
public class SpotifyApi {

    /**
     * Retrofit requires a base URL that ends in a slash so the relative paths in SpotifyService
     * resolve under v1/; an override passed through the property must end in one too.
     */
    public static final String SPOTIFY_WEB_API_ENDPOINT = "https://api.spotify.com/v1/";

    private final SpotifyService service;

    public SpotifyApi(SpotifyAuthManager authManager) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            // Read per request, not cached at construction.
            String token = authManager.getAccessToken();
            // With no token, the request goes out with no Authorization header at all, not an
            // empty one.
            if (token != null)
                request.header("Authorization", "Bearer " + token);
            return chain.proceed(request.build());
        }).build();
        // Built once here; getService hands out this same proxy on each call.
        service = new Retrofit.Builder()
                .callbackExecutor(MusicBoxApplication::runOnMainThread)
                .baseUrl(System.getProperty("musicbox.spotify.url", SPOTIFY_WEB_API_ENDPOINT))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SpotifyService.class);
    }

    public SpotifyService getService() {
        return service;
    }
}
