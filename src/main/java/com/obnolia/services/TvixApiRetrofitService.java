/*
 * Declares the Retrofit HTTP calls: two GETs that pass a token (and a date for EPG) as query
 * parameters, and two form-encoded POSTs that send device fields; each returns a raw ResponseBody
 * call for the caller to run and parse.
 */
package com.obnolia.services;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TvixApiRetrofitService {

    @GET("/api/playlist")
    Call<ResponseBody> getPlaylist(@Query("token") String token);


    @GET("/api/epg")
    Call<ResponseBody> getEpg(@Query("token") String token, @Query("date") String date);

    @FormUrlEncoded
    @POST("/api/login")
    Call<ResponseBody> login(
            @Field("mac") String macAddress,
            @Field("device") String deviceInfo,
            @Field("version") String version
    );

    /**
     * Without a leading slash this path resolves relative to the base URL's path, whereas the
     * slash-prefixed paths above resolve from the host root.
     */
    @FormUrlEncoded
    @POST("playlist_information")
    Call<ResponseBody> getPlaylistInformation(
            @Field("mac_address") String macAddress,
            @Field("app_type") String appType,
            @Field("version") String version
    );
}
