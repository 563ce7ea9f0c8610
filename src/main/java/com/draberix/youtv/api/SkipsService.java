/*
 * Declares Retrofit calls that read and add skip ranges for a broadcast, with the broadcast id in
 * the path.
 */
package com.draberix.youtv.api;

import com.draberix.youtv.models.Ad;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SkipsService {
    @GET("/api/v2/broadcasts/{id}/skips.json")
    Call<Ad.Collection> getSkips(@Path("id") int broadcastId);

    /**
     * The bounds go out as the skip[from] and skip[to] form fields, in whatever units the caller
     * uses. The response body is discarded.
     */
    @FormUrlEncoded
    @POST("/api/v2/broadcasts/{id}/skips.json")
    Call<Void> addSkip(@Path("id") int broadcastId,
                       @Field("skip[from]") int from,
                       @Field("skip[to]") int to) ;
}
