/*
 * Declares the server's Retrofit endpoints, each a form-encoded POST; the download service fetches
 * a track with downloadFile and reports its delivery with confirmDownload.
 */
package com.torlemex.musicbox.externalServices.highResAudio;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface HighResAudioRestAPI {

    @FormUrlEncoded
    @POST("api/getAccountDetails.php")
    Call<String> login(@Field("username") String username,
                 @Field("password") String password);

    /**
     * userData is marked encoded, so Retrofit sends it as given without encoding it again.
     */
    @FormUrlEncoded
    @POST("api/getRevisionID.php")
    Call<String> revisionPool(@Field(value = "userData", encoded = true) String userData);

    @FormUrlEncoded
    @POST("api/ok.php")
    Call<String> confirmDownload(@Field(value = "userData", encoded = true) String userData,
                           @Field("album") int albumID,
                           @Field("track") int trackID,
                           @Field("format") int formatID,
                           @Field("paid") int paidID);

    @FormUrlEncoded
    @POST("download.php")
    @Streaming
    Call<ResponseBody> downloadFile(
            @Field(value = "userData", encoded = true) String userData,
            @Field("trackID") int trackID,
            @Field("formatID") int formatID,
            @Field("paidID") int paidID);

    @FormUrlEncoded
    @POST("api/listMedia.php")
    Call<String> downloadMediaList(@Field(value="userData", encoded = true) String userData);


}
