/*
 * An OkHttp interceptor reads the token when each request goes out, so a token the auth manager
 * replaces after construction is used by later calls. Retrofit decodes JSON bodies with Gson and
 * hands callbacks to MusicBoxApplication::runOnMainThread as its executor.
 */
package com.torlemex.musicbox.externalServices.YouTube;

import com.torlemex.musicbox.MusicBoxApplication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the YouTubeRestAPI, sending the auth manager's current token with every call. The system
 * property musicbox.youtube.url points it at another server.
 */
public class YouTubeApiProvider {

    /**
     * Must end in a slash so that Retrofit resolves the relative paths in YouTubeRestAPI under
     * v3/; an override passed through the property must end in one too.
     */
    public static final String BASE_URL = "https://www.googleapis.com/youtube/v3/";

    private final YouTubeRestAPI api;

    public YouTubeApiProvider(YouTubeAuthManager authManager) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            String token = authManager.getAccessToken();
            // With no token, the request goes out with no Authorization header at all.
            if (token != null)
                request.header("Authorization", "Bearer " + token);
            return chain.proceed(request.build());
        }).build();
        // Built once here; getApi hands out this same proxy each time.
        api = new Retrofit.Builder()
                .callbackExecutor(MusicBoxApplication::runOnMainThread)
                .baseUrl(System.getProperty("musicbox.youtube.url", BASE_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(YouTubeRestAPI.class);
    }

    public YouTubeRestAPI getApi() {
        return api;
    }
}
