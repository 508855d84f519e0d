/*
 * Builds the Retrofit proxy for QobuzRestAPI once, when the client is constructed. Requests go
 * through an OkHttp client whose interceptor adds an X-App-Id header, and responses are parsed
 * with a default Gson. Callbacks of enqueued calls are handed to
 * MusicBoxApplication::runOnMainThread. The base URL comes from the system property
 * musicbox.qobuz.url when it is set, and from BASE_URL otherwise.
 */
package com.torlemex.musicbox.externalServices.Qobuz;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.utils.ApiCredentials;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class QobuzApiClient {
    private final static String LOG_TAG = "QobuzApi";
    private static final String BASE_URL = "https://www.qobuz.com/api.json/0.2/";
    private QobuzRestAPI api;
    public QobuzApiClient() {
        this.api = this.createApi();
    }

    private QobuzRestAPI createApi() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(new AppIdInterceptor());

        Gson gson = new GsonBuilder()
                .create();

        return new Retrofit.Builder()
                .callbackExecutor(MusicBoxApplication::runOnMainThread)
                .baseUrl(System.getProperty("musicbox.qobuz.url", BASE_URL))
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build().create(QobuzRestAPI.class);
    }

    // Adds the app id header to every request
    private class AppIdInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder builder = request.newBuilder();
            // addHeader appends rather than replaces, so a request that already carried X-App-Id
            // would send two of them.
            builder.addHeader("X-App-Id", ApiCredentials.joinPair(1));
            return chain.proceed(builder.build());
        }
    }




    /**
     * Returns the same value that the interceptor puts in the X-App-Id header.
     */
    public String getAppId() {
        return ApiCredentials.joinPair(1);
    }


    public QobuzRestAPI getApi() {
        return this.api;
    }
}
